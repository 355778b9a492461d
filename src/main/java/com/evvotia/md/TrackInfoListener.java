/*
 * Receives a metadata lookup result for one audio item and shows the track info dialog on the
 * owner activity. Artist, album and year come from the result when one arrives and are blanked
 * when it is null. Title and description always come from the item, and the shoutcast field is
 * blank on both paths.
 */
package com.evvotia.md;

final class TrackInfoListener implements MetadataListener
{

    final Audio548431 owner;
    final AudioItem item;

    TrackInfoListener(Audio548431 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

	@Override
    public final void onTrackInfo( TrackInfo trackInfo )
    {
        // The progress dialog is removed first. The track info dialog is shown only after every
        // field is set and the views are bound.
        owner.removeDialog(Audio548431.DIALOG_GETTING_TRACK_INFO);

        owner.stopTrackInfoLookup();

        owner.trackInfoTitle = item.title;
        if ( trackInfo != null )
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoYear = trackInfo.year;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoShoutcast = "";
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
        }

        owner.trackInfoDescription = item.description;

        owner.bindTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(Audio548431.DIALOG_TRACK_INFO);
    }

}
