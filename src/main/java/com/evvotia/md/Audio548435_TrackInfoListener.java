/*
 * Turns a finished metadata lookup for one item into the owner's track info dialog. The progress
 * dialog is removed and the lookup stopped first. The track fields are then filled and bound to
 * the views, and the dialog is prepared and finally shown, even when trackInfo is null.
 */
package com.evvotia.md;

final class Audio548435_TrackInfoListener implements
		MetadataListener {
	final Audio548435 owner;

	final AudioItem item;

	Audio548435_TrackInfoListener(
			Audio548435 owner,
			AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Handle the track info.
	 *
	 * @param trackInfo
	 *            Receives the trackInfo.
	 */
	@Override
	public final void onTrackInfo(
			TrackInfo trackInfo) {
		owner.removeDialog(Audio548435.DIALOG_GET_TRACK_INFO);

		owner.stopTrackInfoLookup();

		// The title comes from the item, not trackInfo, so it is filled even without a match.
		owner.trackInfoTitle = item.title;

		// check here if we got a match
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// With no match the dialog still opens, but blank fields replace any values left from
			// an earlier track.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// The shoutcast field is blanked for matched and unmatched lookups alike.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;

		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		// Here the dialog is prepared after the views are bound, the reverse of the order in
		// Audio548435_ShowTrackInfoRunnable.
		owner.prepareTrackInfoDialog();

		owner.showDialog(Audio548435.DIALOG_TRACK_INFO);
	}
}
