package com.evvotia.md;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be read; dialog 2 is not
 * shown.
 */
final class Audio548430_TrackInfoFailedRunnable
  implements Runnable
{
  final Audio548430 activity;

  Audio548430_TrackInfoFailedRunnable(Audio548430 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
