/*
 * Failure runnable for Audio377192; the toast uses the activity as its context and the
 * unable_to_get_track_info string, and no info field or flag is touched.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast instead of opening the track-info dialog.
 */
final class Audio377192ErrorToastTask implements Runnable {
   final Audio377192 activity;

   Audio377192ErrorToastTask(Audio377192 audio) {
      this.activity = audio;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
