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
        // Removes dialog 3, then reports the failure in a long toast, using owner as the Context.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
