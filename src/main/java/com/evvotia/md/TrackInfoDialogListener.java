package com.evvotia.md;

final class TrackInfoDialogListener implements DialogResultListener
{
  final Audio548433 owner;

  final AudioItem item;

  TrackInfoDialogListener(final Audio548433 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  /**
   * Closes dialog 3 and opens dialog 2 with the returned details. A null result blanks artist,
   * album and year so values from an earlier track are not shown.
   */
  @Override
  public final void onResult(final TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.resetTrackInfo();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    } else {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    // Runs after every field is set so the dialog shows the complete data.
    owner.updateTrackInfo();
    owner.showingTrackInfo = true;
    owner.clearSavedDialog();
    owner.showDialog(2);
  }
}
