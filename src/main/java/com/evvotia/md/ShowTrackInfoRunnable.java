/*
 * A Runnable that closes dialog 3, ends any track info lookup and shows dialog 2 for an item,
 * using only the item's title and description and blanking the artist, album, year and shoutcast
 * fields.
 */
package com.evvotia.md;

final class ShowTrackInfoRunnable implements Runnable
{
  final Audio548433 owner;

  final AudioItem item;

  ShowTrackInfoRunnable(final Audio548433 owner, final AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.stopTrackInfoLookup();
    owner.prepareTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.bindTrackInfoViews();
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
