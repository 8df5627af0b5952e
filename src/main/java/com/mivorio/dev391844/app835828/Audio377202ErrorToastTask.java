/*
 * Runnable that closes dialog 3 of Audio377202 and shows unable_to_get_track_info as a long toast;
 * the track-info fields keep their values.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class Audio377202ErrorToastTask implements Runnable {
    final Audio377202 owner;

    Audio377202ErrorToastTask(Audio377202 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
