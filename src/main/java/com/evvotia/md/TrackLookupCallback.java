/*
 * Receives a metadata lookup's outcome for one audio item, passing a result on to the activity and
 * recording the url of some failures there.
 */
package com.evvotia.md;

final class TrackLookupCallback implements MetadataTask.Callback {
    final PlayerActivity activity;
    final AudioItem item;

    TrackLookupCallback(PlayerActivity activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(LookupResult result) {
        // Pairs the result with the item given at construction.
        activity.showTrackInfo(item, result);
    }

    // only error codes -3 and -1 remember the url
    @Override
    public final void onError(String url, int errorCode) {
        if ((errorCode == -3) || (errorCode == -1)) {
            activity.lastBadUrl = url;
        }
    }
}
