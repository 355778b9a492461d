/*
 * A metadata callback that closes dialog 3 and ends the lookup, then fills the owner's track info
 * fields from the item's title and description. It takes artist, album and year from the result,
 * blanking those three when trackInfo is null, then binds the views, prepares the dialog and shows
 * dialog 2.
 */
package com.evvotia.md;

final class TrackInfoDialogListener implements MetadataListener
{
  final Audio548433 owner;

  final AudioItem item;

  TrackInfoDialogListener(final Audio548433 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.stopTrackInfoLookup();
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
    owner.bindTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.prepareTrackInfoDialog();
    owner.showDialog(2);
  }
}
