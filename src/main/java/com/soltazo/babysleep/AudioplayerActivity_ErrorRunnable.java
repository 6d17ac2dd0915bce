/*
 * Failure step of the player screen's track-info lookup: removing dialog 3, rather than dismissing
 * it, makes the next showDialog(3) build a new progress dialog.
 */
package com.soltazo.babysleep;

import android.widget.Toast;

final class AudioplayerActivity_ErrorRunnable implements Runnable {

	final AudioplayerActivity outer;

	AudioplayerActivity_ErrorRunnable( 
			final AudioplayerActivity activity
		) {
		outer = activity;
	}

	@Override
	public void run() {
		// Only dismisses dialog 3 and reports failure; no track fields are changed.
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
