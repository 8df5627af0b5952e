/*
 * Runnable for a failed track-info fetch on Audio442518: it removes dialog 3 and shows
 * unable_to_get_track_info as a long toast.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class Audio442518ErrorToastTask implements Runnable {

	final Audio442518 outer;

	Audio442518ErrorToastTask(Audio442518 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		// This only closes dialog 3 and shows a toast. The track-info fields are left untouched.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info,
		    Toast.LENGTH_LONG).show();
	}
}
