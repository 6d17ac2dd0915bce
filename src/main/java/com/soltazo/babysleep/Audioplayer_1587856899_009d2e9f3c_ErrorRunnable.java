/*
 * Failure step of the track-info lookup. Dialog 3 is removed rather than dismissed, so
 * onCreateDialog builds it again the next time it is shown.
 */
package com.soltazo.babysleep;

import android.widget.Toast;

final class Audioplayer_1587856899_009d2e9f3c_ErrorRunnable
	implements Runnable
{
	/**
	 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
	 */
	@Override
	public final void run() {
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final AudioplayerActivity audioplayer;
	
	Audioplayer_1587856899_009d2e9f3c_ErrorRunnable(AudioplayerActivity audioplayer)
	{
		this.audioplayer = audioplayer;
	}
}
