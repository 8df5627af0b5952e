/*
 * Failure runnable for Audio377193 that closes dialog 3 and shows a long toast from the
 * unable_to_get_track_info string, with the activity as the toast's context.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class Audio377193ErrorToastTask implements Runnable {
    final Audio377193 owner;

    Audio377193ErrorToastTask(Audio377193 owner) {
        this.owner = owner;
    }

    /**
     * Failure path: removes dialog 3 and shows a toast, leaving the track info fields and dialog 2
     * untouched.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
