package com.evvotia.md;

import android.widget.Toast;

final class LookupFailureRunnable implements Runnable
{

    final Audio548431 owner;

    LookupFailureRunnable(Audio548431 owner) {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        // Removes the progress dialog, then reports the failure in a long toast, using owner as the
        // Context.
        owner.removeDialog(Audio548431.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
