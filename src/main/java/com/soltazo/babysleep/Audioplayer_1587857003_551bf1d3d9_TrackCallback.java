/*
 * Track lookup callback for one item. A loaded result goes to applyTrackDetails together with that
 * item. An error message replaces mTrackError only for the two codes checked, and leaves it as it
 * was otherwise.
 */
package com.soltazo.babysleep;

/**
 * Forwards track results for one item to the activity.
 */
final class Audioplayer_1587857003_551bf1d3d9_TrackCallback implements AudioCallbacks.TrackCallback
{
	final AudioplayerActivity outer;//outer class
	final AudioItem item;//item
	
	Audioplayer_1587857003_551bf1d3d9_TrackCallback(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;//outer class
		item = audioItem;//item
	}

	public final void onTrackLoaded(TrackDetails trackDetails)
	{
		outer.applyTrackDetails(item, trackDetails);
	}

	public final void onError(String message, int code)
	{
		// Only codes -3 and -1 store the message as mTrackError; other codes are ignored.
		if ((code == -3) || (code == -1))
			outer.mTrackError = message;
	}
}
