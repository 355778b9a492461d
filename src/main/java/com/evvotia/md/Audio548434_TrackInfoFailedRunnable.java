/*
 * Reports a failed track info lookup by removing the owner's dialog 3 and showing a long toast
 * with the unable-to-get-track-info message.
 */
package com.evvotia.md;

import android.widget.Toast;

final class Audio548434_TrackInfoFailedRunnable implements Runnable {
	final Audio548434 owner;
	
	Audio548434_TrackInfoFailedRunnable(final Audio548434 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		// 3: track menu dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
