package com.evvotia.md;

final class TrackInfoResultListener implements DialogResultListener {
	final AudioItem item;
	
	TrackInfoResultListener(Audio600070 activity, AudioItem item) {
		this.item = item;
		outer = activity;
	}
	
	@Override
	public final void onResult(TrackInfo info) {
		outer.removeDialog(3);
		Audio600070.access$5300(outer);
		
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio600070.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio600070.access$5500(outer);
		outer.showDialog(2);
	}
	
	final Audio600070 outer;
}
