package com.evvotia.md;

/**
 * Used when no track result is available. Only the title and description come from the item.
 */
final class Audio548436$18 implements Runnable {
	final AudioItem item;
	final Audio548436 owner;

	Audio548436$18(Audio548436 audio548436, AudioItem audioitem) {
		owner = audio548436;
		item = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio548436.access$5300(owner);
		Audio548436.access$5500(owner);
		owner.trackInfoTitle = item.title;
		// Cleared so that dialog 2 shows no leftover values from a previous track.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio548436.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
