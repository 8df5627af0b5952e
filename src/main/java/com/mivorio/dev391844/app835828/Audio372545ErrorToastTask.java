/*
 * Failure runnable for Audio372545: it closes dialog 3 and shows a long toast with the
 * unable_to_get_track_info string, leaving the info fields, the pending lookup state and dialog 2
 * as they were.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

/**
 * A runnable that shows that an error occurred while getting a track's metadata.
 */
final class Audio372545ErrorToastTask implements Runnable
{
    final Audio372545 outer;

    Audio372545ErrorToastTask(Audio372545 audio372545) {
        outer = audio372545;
    }
    @Override
    public final void run() {
        outer.removeDialog(0x3);
        // Dialog 3 is removed first even on error.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
