package com.evvotia.md;

final class ResetTrackRunnable implements Runnable {
	final AudioItem item;
	
	ResetTrackRunnable(Audio600070 activity, AudioItem item) {
		this.item = item;
		outer = activity;
	}
	
	@Override
	public final void run() {
		outer.removeDialog(3);
		Audio600070.access$5300(outer);
		Audio600070.access$5500(outer);
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio600070.access$5100(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio600070 outer;
}
