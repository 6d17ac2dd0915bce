/*
 * Error path of reading track info, bound to the activity, which is both the owner of dialog 3 and
 * the Context the toast needs.
 */
package com.soltazo.babysleep;

import android.widget.Toast;

final class Audioplayer_1587857003_551bf1d3d9_ErrorRunnable implements Runnable
{
	final AudioplayerActivity outer;//outer class
	
	Audioplayer_1587857003_551bf1d3d9_ErrorRunnable(AudioplayerActivity activity)
	{
		outer = activity;//outer class
	}

	/**
	 * Closes dialog 3 and tells the user in a long toast that track info could not be read.
	 */
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
