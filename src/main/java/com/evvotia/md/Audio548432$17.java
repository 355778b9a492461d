package com.evvotia.md;

final class Audio548432$17 implements MetadataListener
{

    final Audio548432 this$0;
    final AudioItem val$a;

    Audio548432$17(Audio548432 audio548432, AudioItem audioitem)
    {
        this$0 = audio548432;
        val$a = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Removes dialog 3, fills the track fields, binds the views, then shows dialog 2. A null
        // trackInfo leaves artist, year and album blank, and shoutcast is always cleared.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.trackInfoTitle = val$a.title;
        if (trackInfo != null)
        {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoYear = trackInfo.year;
            this$0.trackInfoAlbum = trackInfo.album;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.bindTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.prepareTrackInfoDialog();
        this$0.showDialog(2);
    }
}
