/*
 * A Runnable that closes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.evvotia.md;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
  final Audio548433 owner;

  UnableToGetTrackInfoRunnable(final Audio548433 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
