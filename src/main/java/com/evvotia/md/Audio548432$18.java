package com.evvotia.md;

final class Audio548432$18
    implements Runnable
{

    final Audio548432 this$0;
    final AudioItem val$a;

    Audio548432$18(Audio548432 audio548432, AudioItem audioitem)
    {
        this$0 = audio548432;
        val$a = audioitem;
    }

    @Override
    public final void run()
    {
        // Shows only the title and description. Here prepareTrackInfoDialog runs before the fields
        // are set, unlike in Audio548432$17.
        this$0.removeDialog(3);
        this$0.stopTrackInfoLookup();
        this$0.prepareTrackInfoDialog();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.bindTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
