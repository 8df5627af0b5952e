/*
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
