package com.evvotia.md;

/**
 * Shows the track info dialog with only the title and description. Unlike TrackInfoListener,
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
        owner.removeDialog(Audio548431.DIALOG_GETTING_TRACK_INFO);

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
        owner.showDialog(Audio548431.DIALOG_TRACK_INFO);
    }

}
