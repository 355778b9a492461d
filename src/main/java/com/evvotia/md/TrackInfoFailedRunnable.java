package com.evvotia.md;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
	TrackInfoFailedRunnable(PlayerActivity callee) {
		activity = callee;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final PlayerActivity activity;
}
