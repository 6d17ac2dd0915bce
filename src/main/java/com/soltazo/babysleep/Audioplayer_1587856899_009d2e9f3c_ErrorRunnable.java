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
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final AudioplayerActivity this$0;
	
	Audioplayer_1587856899_009d2e9f3c_ErrorRunnable(AudioplayerActivity audioplayer_1587856899_009d2e9f3c)
	{
		this$0 = audioplayer_1587856899_009d2e9f3c;
	}
}
