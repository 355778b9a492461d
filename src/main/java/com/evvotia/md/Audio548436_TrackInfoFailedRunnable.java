/*
 * Closes dialog 3 on owner and shows a long toast saying that track info could not be got.
 */
package com.evvotia.md;

import android.widget.Toast;

final class Audio548436_TrackInfoFailedRunnable implements Runnable {
	final Audio548436 owner;

	Audio548436_TrackInfoFailedRunnable(Audio548436 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed before the message is shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
