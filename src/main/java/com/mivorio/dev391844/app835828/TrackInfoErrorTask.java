package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
    final Audio368811 owner;

    TrackInfoErrorTask(Audio368811 audio) {
        this.owner = audio;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        // Only dialog 3 is removed, and the task dialog is not cancelled.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
