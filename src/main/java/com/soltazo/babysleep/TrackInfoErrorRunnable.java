/*
 * Run on the activity, it removes dialog 3 and shows a long toast saying the track info could not
 * be read.
 */
package com.soltazo.babysleep;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

	TrackInfoErrorRunnable(AudioplayerActivity audioplayer)
	{
		_audioplayer = audioplayer;
	}

	private final AudioplayerActivity _audioplayer;

	@Override
	public final void run()
	{
		_audioplayer.removeDialog(3);
		Toast.makeText(_audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
