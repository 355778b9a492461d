/*
 * Routes one item's lookup outcome back to the owner. A result goes with the item to
 * showTrackInfoDialog. An error records its URL only for codes -3 and -1, and any other code
 * leaves lastBadUrl as it was.
 */
package com.evvotia.md;

final class Audio548434_TrackLookupCallback implements MetadataTask.Callback {
	final Audio548434 owner;
	final AudioItem item;
	
	Audio548434_TrackLookupCallback(final Audio548434 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final LookupResult result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(final String url, final int errorCode) {
		switch (errorCode) {
		// Only codes -3 and -1 keep the URL in lastBadUrl. Other errors are dropped.
		case -3:
		case -1:
			owner.lastBadUrl = url;
			break;
		}
	}
}
