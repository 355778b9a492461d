/*
 * Handles a track-info lookup result. It closes the progress dialog, stops the lookup, fills the
 * activity's track-info fields from the item and the result, using empty strings for artist, album
 * and year when the result is null, then binds the views and shows the track-info dialog.
 */
package com.evvotia.md;

final class TrackInfoResultListener implements MetadataListener {
	final AudioItem item;
	
	TrackInfoResultListener(Audio600070 activity, AudioItem item) {
		this.item = item;
		this.activity = activity;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Audio600070.DIALOG_GETTING_TRACK_INFO);
		activity.stopTrackInfoLookup();
		
		activity.trackInfoTitle = item.title;
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.bindTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(Audio600070.DIALOG_TRACK_INFO);
	}
	
	final Audio600070 activity;
}
