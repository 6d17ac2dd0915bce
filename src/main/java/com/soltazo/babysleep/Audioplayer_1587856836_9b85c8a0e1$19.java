package com.soltazo.babysleep;

import android.widget.Toast;

final class Audioplayer_1587856836_9b85c8a0e1$19 implements Runnable
{
    final Audioplayer_1587856836_9b85c8a0e1 audioplayer;
	
	Audioplayer_1587856836_9b85c8a0e1$19(Audioplayer_1587856836_9b85c8a0e1 audioplayer)
	{
		this.audioplayer = audioplayer;
	}
	
	/**
	 * The info fields and infoReady are left unchanged. Only the toast reports the failure.
	 */
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		Toast.makeText(audioplayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
