/*
 * Failure step of the track-info lookup. Dialog 3 is discarded rather than hidden, so the next
 * showDialog(3) builds a new progress dialog, and a long toast tells the user.
 */
package com.soltazo.babysleep;

import android.widget.Toast;

final class Audioplayer_1587856836_9b85c8a0e1_ErrorRunnable implements Runnable
{
    final AudioplayerActivity audioplayer;
	
	Audioplayer_1587856836_9b85c8a0e1_ErrorRunnable(AudioplayerActivity audioplayer)
	{
		this.audioplayer = audioplayer;
	}
	
	/**
	 * The info fields and mUpdateCurrentTrack are left unchanged. Only the toast reports the failure.
	 */
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
