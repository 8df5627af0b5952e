/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; Toast needs a
 * thread with a Looper, normally the UI thread.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
   final Audio371033 activity;

   TrackInfoFailedRunnable(Audio371033 audio) {
      this.activity = audio;
   }
   @Override
   public void run() {
      this.activity.removeDialog(3);
      Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
