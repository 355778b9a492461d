/*
 * Runnable that stops the track info lookup and swaps dialog 3 for dialog 2, filling the
 * activity's track info fields from the item alone: title and description come from the item, and
 * every other field is cleared to an empty string so no earlier values remain.
 */
package com.evvotia.md;

/**
 * Shows track info using only the item's title and description, with the other fields empty.
 */
final class PlayerShowTrackInfoRunnable implements Runnable {
	PlayerShowTrackInfoRunnable(PlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		// Unlike PlayerTrackInfoListener, this prepares the dialog before the fields are set.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final PlayerActivity activity;
	final AudioItem item;
}
