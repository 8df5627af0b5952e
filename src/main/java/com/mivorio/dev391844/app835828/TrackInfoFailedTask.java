/*
 * Removes dialog 3 from the parent, then shows a long toast telling the user that track info for
 * this item could not be retrieved.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class TrackInfoFailedTask implements Runnable {

    /**
     * Serves as the toast's context as well as the owner of the dialog being removed.
     */
    private final Audio442520 parent;

    TrackInfoFailedTask(Audio442520 parent) {
        super();
        this.parent = parent;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final void run() {

        this.parent.removeDialog(3);

        // Cannot retrieve track info for this item.
        Toast.makeText(this.parent, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
