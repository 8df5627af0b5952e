/*
 * Failure runnable for Audio377195 that shows a long toast with the unable_to_get_track_info
 * string and leaves every track info field unchanged.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class Audio377195ErrorToastTask
  implements Runnable
{
  final Audio377195 activity;

  Audio377195ErrorToastTask(Audio377195 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // Dialog 3 is removed first.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
