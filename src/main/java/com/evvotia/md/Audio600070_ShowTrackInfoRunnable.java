package com.evvotia.md;

final class Audio600070_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	
	Audio600070_ShowTrackInfoRunnable(Audio600070 activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.stopTrackInfoLookup();
		activity.prepareTrackInfoDialog();
		
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
	
	final Audio600070 activity;
}
