package com.evvotia.md;

final class Audio548435$18 implements Runnable {
	final Audio548435 outer;

	final AudioItem item;

	Audio548435$18(
			Audio548435 audio548435,
			AudioItem audioItem) {
		this.outer = audio548435;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);

		this.outer.stopTrackInfoLookup();

		this.outer.prepareTrackInfoDialog();

		// Fills the same fields as a lookup with no match: the item's title and description,
		// everything else blank.
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;

		this.outer.bindTrackInfoViews();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
