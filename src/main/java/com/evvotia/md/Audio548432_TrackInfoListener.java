/*
 * Metadata listener for Audio548432. It writes the track fields onto the activity from the item
 * and an optional TrackInfo, then shows dialog 2, using the activity and item fixed at
 * construction.
 */
package com.evvotia.md;

final class Audio548432_TrackInfoListener implements MetadataListener
{

    final Audio548432 owner;
    final AudioItem item;

    Audio548432_TrackInfoListener(Audio548432 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removes dialog 3, fills the track fields, binds the views, then shows dialog 2. A null
        // trackInfo leaves artist, year and album blank, and shoutcast is always cleared.
        owner.removeDialog(3);
        owner.stopTrackInfoLookup();
        owner.trackInfoTitle = item.title;
        if (trackInfo != null)
        {
            // Values are copied as given, so a null artist, year or album inside trackInfo reaches
            // the activity as null, not as an empty string.
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoYear = trackInfo.year;
            owner.trackInfoAlbum = trackInfo.album;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.bindTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
