package com.evvotia.md;

import android.widget.Toast;

final class Audio548435$19 implements Runnable {
	final Audio548435 outer;

	Audio548435$19(
			Audio548435 audio548435) {
		this.outer = audio548435;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed in each of these handlers before the outcome is shown.
		this.outer.removeDialog(3);

		Toast.makeText(
				this.outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
