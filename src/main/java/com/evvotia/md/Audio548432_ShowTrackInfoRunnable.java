/*
 * Opens dialog 2 straight from an item, without metadata. Dialog 3 and any pending lookup are
 * dropped, artist, year, album and the trackInfoShoutcast field are blanked, and the views are
 * bound before the dialog shows.
 */
package com.evvotia.md;

final class Audio548432_ShowTrackInfoRunnable
    implements Runnable
{

    final Audio548432 owner;
    final AudioItem item;

    Audio548432_ShowTrackInfoRunnable(Audio548432 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Shows only the title and description. Here prepareTrackInfoDialog runs before the fields
        // are set, unlike in Audio548432_TrackInfoListener.
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
