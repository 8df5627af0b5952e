package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio442517 owner;

	TrackInfoErrorRunnable(Audio442517 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
