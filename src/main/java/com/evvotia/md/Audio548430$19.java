package com.evvotia.md;

import android.widget.Toast;

final class Audio548430$19
  implements Runnable
{
  final Audio548430 activity;

  Audio548430$19(Audio548430 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
  }
}
