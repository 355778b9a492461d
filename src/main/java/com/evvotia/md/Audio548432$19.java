package com.evvotia.md;

import android.widget.Toast;

final class Audio548432$19
    implements Runnable
{

    final Audio548432 this$0;

    Audio548432$19(Audio548432 audio548432)
    {
        this$0 = audio548432;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the toast.
        Toast.makeText(this$0, com.evvotia.md.R.string.unable_to_get_track_info, 1).show();
    }
}
