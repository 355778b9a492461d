package com.evvotia.md;

final class Audio548434$16 implements MetadataTask.Callback {
	final Audio548434 owner;
	final AudioItem item;
	
	Audio548434$16(final Audio548434 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(final LookupResult result) {
		owner.showTrackInfoDialog(item, result);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		switch (errorCode) {
		// Only codes -3 and -1 keep the returned html in lastBadHtml. Other errors are dropped.
		case -3:
		case -1:
			owner.lastBadHtml = html;
			break;
		}
	}
}
