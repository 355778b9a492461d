/*
 * Shows dialog 2 for an item using only the item's own title and description, with artist, album,
 * year and shoutcast cleared. Before that it closes dialog 3 and stops any track info lookup on
 * owner.
 */
package com.evvotia.md;

/**
 * Used when no track result is available. Only the title and description come from the item.
 */
final class Audio548436_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	final Audio548436 owner;

	Audio548436_ShowTrackInfoRunnable(Audio548436 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		// Unlike Audio548436_TrackInfoListener, this prepares the dialog before setting the
		// fields, not after binding them.
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Cleared so that dialog 2 shows no leftover values from a previous track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
