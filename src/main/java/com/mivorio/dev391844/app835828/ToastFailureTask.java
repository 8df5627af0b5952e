/*
 * Closes dialog 3 on the owner activity and shows a long toast saying track info could not be
 * retrieved.
 */
package com.mivorio.dev391844.app835828;

import android.widget.Toast;

final class ToastFailureTask implements Runnable
{
	final Audio377203 owner;
    ToastFailureTask(Audio377203 owner)
    {
    	this.owner = owner;
    }
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
	}
}
