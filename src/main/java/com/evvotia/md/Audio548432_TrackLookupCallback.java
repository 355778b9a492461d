/*
 * Holds the activity and item for one MetadataTask run. Neither callback touches dialogs itself,
 * and onError with a code other than the two checked leaves lastBadUrl as it was.
 */
package com.evvotia.md;

/**
 * Same as TrackLookupListener, for Audio548432. Only codes -3 and -1 store the feed URL in
 * lastBadUrl, and onResult forwards item with the result.
 */
final class Audio548432_TrackLookupCallback implements MetadataTask.Callback
{

    final Audio548432 owner;
    final AudioItem item;

    Audio548432_TrackLookupCallback(Audio548432 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result)
    {
        owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String feedUrl, int responseCode)
    {
        if (responseCode == -3 || responseCode == -1)
        {
            owner.lastBadUrl = feedUrl;
        }
    }
}
