/*
 * Shows the track info dialog for one item when no lookup data is used. It removes the
 * get-track-info progress dialog, stops the running lookup and prepares the dialog before filling
 * the fields. It then binds the fields to the views and marks the dialog as showing.
 */
package com.evvotia.md;

final class Audio548435_ShowTrackInfoRunnable implements Runnable {
	final Audio548435 owner;

	final AudioItem item;

	Audio548435_ShowTrackInfoRunnable(
			Audio548435 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(Audio548435.DIALOG_GET_TRACK_INFO);

		this.owner.stopTrackInfoLookup();

		this.owner.prepareTrackInfoDialog();

		// Fills the same fields as a lookup with no match: the item's title and description,
		// everything else blank.
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;

		this.owner.bindTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(Audio548435.DIALOG_TRACK_INFO);
	}
}
