/*
 * Failure runnable for Audio377180 that removes dialog 3, then shows a long toast built from the
 * unable_to_get_track_info string resource.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

/**
 * Only closes dialog 3 and shows a message; the stored info fields are left unchanged.
 */
final class Audio377180ErrorToastTask implements Runnable {
	final Audio377180 audio;
	Audio377180ErrorToastTask(Audio377180 activity) {
		this.audio = activity;
	}
	
	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
