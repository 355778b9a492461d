package com.evvotia.md;

/**
 * Bound to one item, so the track result is handed back to the owner for that item.
 */
final class Audio548436$16 implements MetadataTask.Callback {
	final AudioItem item;
	final Audio548436 owner;

	Audio548436$16(Audio548436 audio548436, AudioItem audioitem) {
		owner = audio548436;
		item = audioitem;
		
		
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only codes -3 and -1 keep the html. Other codes leave lastBadHtml unchanged.
		if (errorCode == -3 || errorCode == -1)
			owner.lastBadHtml = html;
	}

	// The track result
	@Override
	public final void onResult(LookupResult trackResult) {
		owner.showTrackInfo(item, trackResult);
	}
}
