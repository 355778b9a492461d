package com.evvotia.md;

/**
 * Closes dialog 3 and fills the track info fields before showing dialog 2.
 */
final class Audio548436$17 implements DialogResultListener {
	final AudioItem item;
	final Audio548436 owner;

	Audio548436$17(Audio548436 audio548436, AudioItem audioitem) {
		owner = audio548436;
		item = audioitem;
		
		
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		owner.removeDialog(3);
		Audio548436.access$5300(owner);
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
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio548436.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio548436.access$5500(owner);
		// Shown last, after every field it displays has been set.
		owner.showDialog(2);
	}
}
