/*
 * Takes the outcome of a track info lookup for one item and fills owner's track info fields from
 * it. Artist, album and year come from the TrackInfo when there is one. The title and description
 * always come from the item.
 */
package com.evvotia.md;

/**
 * Closes dialog 3 and fills the track info fields before showing dialog 2.
 */
final class Audio548436_TrackInfoListener implements MetadataListener {
	final AudioItem item;
	final Audio548436 owner;

	Audio548436_TrackInfoListener(Audio548436 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.trackInfoTitle = item.title;
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			// Without a result the fields are blanked, so values from an earlier track are not
			// shown.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast is cleared even when a TrackInfo arrived.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		// Prepared after the views are bound, the reverse of the order in
		// Audio548436_ShowTrackInfoRunnable.
		owner.prepareTrackInfoDialog();
		// Shown last, after every field it displays has been set.
		owner.showDialog(2);
	}
}
