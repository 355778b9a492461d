/*
 * Ends a track info request with a failure: dialog 3 is dropped and a long toast reports that the
 * info is unavailable; dialog 2 is not shown.
 */
package com.evvotia.md;

import android.widget.Toast;

final class Audio548432_TrackInfoFailedRunnable
    implements Runnable
{

    final Audio548432 owner;

    Audio548432_TrackInfoFailedRunnable(Audio548432 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the toast.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
