package com.evvotia.md;

/**
 * Same as TrackLookupListener, for Audio548432. Only codes -3 and -1 store the feed URL in
 * lastBadHtml, and onResult forwards val$a with the result.
 */
final class Audio548432$16 implements MetadataTask.Callback
{

    final Audio548432 this$0;
    final AudioItem val$a;

    Audio548432$16(Audio548432 audio548432, AudioItem audioitem)
    {
        this$0 = audio548432;
        val$a = audioitem;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        this$0.showTrackInfo(val$a, result);
    }

    @Override
    public final void onError(String feedUrl, int responseCode)
    {
        if (responseCode != -3 && responseCode != -1)
        {
            return;
        } else
        {
            this$0.lastBadHtml = feedUrl;
            return;
        }
    }
}
