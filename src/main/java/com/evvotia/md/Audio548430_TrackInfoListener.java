package com.evvotia.md;

/**
 * Turns the result of a metadata read into the activity's dialog fields. Title and description
 * come from the item, and artist, album and year come from the TrackInfo when there is one. The
 * dialog then opens through showDialog(2).
 */
final class Audio548430_TrackInfoListener
  implements MetadataListener
{
  final Audio548430 activity;
  final AudioItem item;

  Audio548430_TrackInfoListener(Audio548430 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before the track info dialog 2 is shown.
    activity.removeDialog(3);
    activity.stopTrackInfoLookup();
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      // The fields are copied as given, so a null field inside trackInfo reaches the activity as
      // null.
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      // With no metadata the fields are cleared, so values from an earlier track never show.
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    // The Shoutcast field is always cleared.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.bindTrackInfoViews();
    activity.showingTrackInfo = true;
    // Here prepareTrackInfoDialog runs after the views are bound, just before the dialog is shown.
    activity.prepareTrackInfoDialog();
    activity.showDialog(2);
  }
}
