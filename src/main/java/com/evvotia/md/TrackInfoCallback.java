package com.evvotia.md;

/**
 * Passes fetch results for one item back to the activity.
 */
final class TrackInfoCallback implements MetadataTask.Callback {
	final AudioItem item;
	
	TrackInfoCallback(Audio600070 activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void onResult(LookupResult result) {
		activity.showTrackInfo(item, result);
	}
	
	@Override
	public final void onError(String url, int code) {
		// Codes -3 and -1 record the URL in lastBadUrl. All other codes are ignored.
		switch (code) {
		case -3:
		case -1:
			activity.lastBadUrl = url;
			break;
		default:
			return;
		}
	}
	
	final Audio600070 activity;
}
