package com.evvotia.md;

import android.widget.Toast;

final class Audio548436$19 implements Runnable {
	final Audio548436 owner;

	Audio548436$19(Audio548436 audio548436) {
		owner = audio548436;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
