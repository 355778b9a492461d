/*
 * Relays one item's metadata lookup outcome to its owner. A result is passed with the item to
 * showTrackInfo. An error overwrites the owner's lastBadUrl only for codes -3 and -1, and any
 * other code returns without touching it.
 */
package com.evvotia.md;

final class Audio548435_TrackLookupCallback implements MetadataTask.Callback {
	final Audio548435 owner;
	
	final AudioItem item;
	
	Audio548435_TrackLookupCallback(
			Audio548435 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	/** 
	 * Show the looked up results
	 * 
	 * @param result The lookup result.
	 */
	@Override
	public final void onResult(
			LookupResult result) {
		this.owner.showTrackInfo(this.item, result);
	}

	/** 
	 * Receives the stream's URL together with an error code.
	 * 
	 * @param url The stream's URL.
	 * @param code The error code.
	 */
	@Override
	public final void onError(
			String url,
			int code) {
		// only the codes -3 and -1 keep the URL
		if (code != -3 && code != -1) {
			return;
		}
		
		// For other codes lastBadUrl keeps the URL from the most recent -3 or -1 result.
		this.owner.lastBadUrl = url;
	}
}
