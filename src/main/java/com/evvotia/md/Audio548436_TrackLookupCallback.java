/*
 * Gets the result or error of one item's track lookup. A result goes to owner.showTrackInfo
 * together with that item. An error with code -3 or -1 stores its URL in owner.lastBadUrl.
 */
package com.evvotia.md;

/**
 * Bound to one item, so the track result is handed back to the owner for that item.
 */
final class Audio548436_TrackLookupCallback implements MetadataTask.Callback {
	final AudioItem item;
	final Audio548436 owner;

	Audio548436_TrackLookupCallback(Audio548436 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onError(String url, int errorCode) {
		// Only codes -3 and -1 keep the URL. Other codes leave lastBadUrl unchanged.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadUrl = url;
	}

	// The track result
	@Override
	public final void onResult(LookupResult trackResult) {
		owner.showTrackInfo(item, trackResult);
	}
}
