package com.evvotia.md;

final class Audio548435$17 implements
		MetadataListener {
	final Audio548435 outer;

	final AudioItem item;

	Audio548435$17(
			Audio548435 audio548435,
			AudioItem audioItem) {
		this.outer = audio548435;
		this.item = audioItem;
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
		outer.removeDialog(3);

		outer.stopTrackInfoLookup();

		// The title comes from the item, not trackInfo, so it is filled even without a match.
		outer.trackInfoTitle = item.title;

		// check here if we got a match
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			// With no match the dialog still opens, but blank fields replace any values left from
			// an earlier track.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;

		outer.bindTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();

		outer.showDialog(2);
	}
}
