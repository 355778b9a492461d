package com.evvotia.md;

final class Audio548430$17
  implements MetadataListener
{
  final Audio548430 activity;
  final AudioItem item;

  Audio548430$17(Audio548430 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before the track info dialog 2 is shown.
    activity.removeDialog(3);
    Audio548430.access$5300(activity);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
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
    Audio548430.access$5100(activity);
    activity.showingTrackInfo = true;
    Audio548430.access$5500(activity);
    activity.showDialog(2);
  }
}
