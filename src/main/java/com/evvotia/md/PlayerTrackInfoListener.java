/*
 * Callback for a finished metadata lookup that closes dialog 3, stops the lookup, fills the
 * activity's track info fields from the item and the TrackInfo result, binds them to the views,
 * marks track info as showing and opens dialog 2.
 */
package com.evvotia.md;

/**
 * Fills the activity's track info fields from a metadata result, then swaps dialog 3 for dialog 2.
 */
final class PlayerTrackInfoListener implements MetadataListener {
	PlayerTrackInfoListener(PlayerActivity activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.trackInfoTitle = item.title;
		// A null result clears artist, album and year so the previous item's values don't show.
		if (result != null) {
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Shoutcast text is cleared whether or not a result arrived.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// The text is updated before the dialog is prepared and shown.
		activity.bindTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	final PlayerActivity activity;
	final AudioItem item;
}
