/*
 * Turns a finished metadata lookup for one item into the owner's track info dialog. The title and
 * description always come from the item. Artist, album and year come from trackInfo, or are
 * blanked when it is null, so values from an earlier track never reach the dialog.
 */
package com.evvotia.md;

final class Audio548434_TrackInfoListener implements MetadataListener {
	final Audio548434 owner;
	final AudioItem item;
	
	Audio548434_TrackInfoListener(final Audio548434 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// 3: track menu dialog, 2: track info dialog
		owner.removeDialog(3);
		
		owner.stopTrackInfoLookup();
		owner.trackTitle = item.title;
		if (trackInfo != null) {
			owner.trackArtist = trackInfo.artist;
			owner.trackAlbum = trackInfo.album;
			owner.trackYear = trackInfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.bindTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
