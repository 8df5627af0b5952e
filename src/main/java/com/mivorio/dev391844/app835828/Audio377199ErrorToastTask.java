/*
 * Runnable that closes dialog 3 of Audio377199 and shows the unable_to_get_track_info text as a
 * long toast, leaving every track-info field as it was.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class Audio377199ErrorToastTask
        implements Runnable {

    Audio377199ErrorToastTask(Audio377199 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final Audio377199 activity;
}
