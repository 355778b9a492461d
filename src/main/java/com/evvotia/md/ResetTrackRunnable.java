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
		outer.stopTrackInfoLookup();
		outer.prepareTrackInfoDialog();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.bindTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
	
	final Audio600070 outer;
}
