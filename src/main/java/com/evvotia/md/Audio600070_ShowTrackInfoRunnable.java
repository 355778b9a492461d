/*
 * Does the same work as Audio548436_ShowTrackInfoRunnable, for Audio600070. It closes
 * DIALOG_GETTING_TRACK_INFO, stops the lookup, fills the track info fields from the item's title
 * and description with the rest blank, binds the views and shows DIALOG_TRACK_INFO.
 */
package com.evvotia.md;

final class Audio600070_ShowTrackInfoRunnable implements Runnable {
	final AudioItem item;
	
	Audio600070_ShowTrackInfoRunnable(Audio600070 activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void run() {
		activity.removeDialog(Audio600070.DIALOG_GETTING_TRACK_INFO);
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
		activity.showDialog(Audio600070.DIALOG_TRACK_INFO);
	}
	
	/**
	 * Set only in the constructor, like item.
	 */
	final Audio600070 activity;
}
