/*
 * Handles a failed track info lookup on the owner. The get-track-info progress dialog is closed,
 * and a long toast reports that track info could not be obtained.
 */
package com.evvotia.md;

import android.widget.Toast;

final class Audio548435_TrackInfoFailedRunnable implements Runnable {
	final Audio548435 owner;

	Audio548435_TrackInfoFailedRunnable(
			Audio548435 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// The progress dialog is removed in each of these handlers before the outcome is shown.
		this.owner.removeDialog(Audio548435.DIALOG_GET_TRACK_INFO);

		Toast.makeText(
				this.owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
