package com.evvotia.md;

final class Audio548435$16 implements MetadataTask.Callback {
	final Audio548435 outer;
	
	final AudioItem item;
	
	Audio548435$16(
			Audio548435 audio548435,
			AudioItem audioItem) {
		this.outer = audio548435;
		this.item = audioItem;
	}
	
	/** 
	 * Show the looked up results
	 * 
	 * @param result The lookup result.
	 */
	@Override
	public final void onResult(
			LookupResult result) {
		this.outer.showTrackInfo(this.item, result);
	}

	/** 
	 * Receives the returned data together with a result code.
	 * 
	 * @param data The returned data.
	 * @param code The result code.
	 */
	@Override
	public final void onError(
			String data,
			int code) {
		// only the codes -3 and -1 keep the returned data
		if (code != -3 && code != -1) {
			return;
		}
		
		// For other codes lastHtml keeps the data from the most recent -3 or -1 result.
		this.outer.lastHtml = data;
	}
}
