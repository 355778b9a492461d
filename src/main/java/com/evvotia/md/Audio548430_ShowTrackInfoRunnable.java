/*
 * Shows dialog 2 for an item without reading any metadata. It drops any pending lookup, resets the
 * dialog state, copies only the title and description onto the activity, and binds the views
 * before showing.
 */
package com.evvotia.md;

final class Audio548430_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio548430 activity;
  final AudioItem item;

  Audio548430_ShowTrackInfoRunnable(Audio548430 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, so it is not left open under dialog 2.
    activity.removeDialog(3);
    activity.stopTrackInfoLookup();
    activity.prepareTrackInfoDialog();
    // Only the item's title and description are shown; every other field is cleared so no earlier
    // track's values remain.
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.bindTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
