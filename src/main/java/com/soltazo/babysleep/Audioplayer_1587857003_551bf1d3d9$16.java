package com.soltazo.babysleep;

/**
 * Forwards track results for one item to the activity.
 */
final class Audioplayer_1587857003_551bf1d3d9$16 implements AudioCallbacks.TrackCallback
{
	final Audioplayer_1587857003_551bf1d3d9 outer;//outer class
	final AudioItem item;//item
	
	Audioplayer_1587857003_551bf1d3d9$16(Audioplayer_1587857003_551bf1d3d9 activity, AudioItem audioItem)
	{
		outer = activity;//outer class
		item = audioItem;//item
	}

	public final void onTrackDetails(TrackDetails trackDetails)
	{
		Audioplayer_1587857003_551bf1d3d9.handleTrackDetails(outer, item, trackDetails);
	}

	public final void onStatus(String message, int code)
	{
		// Only codes -3 and -1 store the message as trackError; other codes are ignored.
		if ((code == -3) || (code == -1))
			outer.trackError = message;
	}
}
