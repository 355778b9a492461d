/*
 * Opens the track info dialog for one item without using lookup data. It first closes the track
 * menu dialog and stops any running lookup, then prepares the dialog. It fills only the title and
 * description from the item and blanks the other fields before binding and showing.
 */
package com.evvotia.md;

final class Audio548434_ShowTrackInfoRunnable implements Runnable {
	final Audio548434 owner;
	final AudioItem item;
	
	Audio548434_ShowTrackInfoRunnable(final Audio548434 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// 3: track menu dialog, 2: track info dialog
		owner.removeDialog(3);
		
		owner.stopTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
