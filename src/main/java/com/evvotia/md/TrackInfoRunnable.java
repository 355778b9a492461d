package com.evvotia.md;

/**
 * Shows dialog 2 with only the title and description. Unlike TrackInfoListener,
 * prepareTrackInfoDialog runs here before the fields are filled.
 */
final class TrackInfoRunnable implements Runnable
{

    final Audio548431 owner;
    final AudioItem item;

    TrackInfoRunnable(Audio548431 owner, AudioItem item)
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
        owner.trackInfoYear = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = item.description;

        owner.bindTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

}
