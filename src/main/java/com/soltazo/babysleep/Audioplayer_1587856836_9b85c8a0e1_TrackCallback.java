/*
 * Carries the item through the lookup: a result goes with it to applyTrackDetails, which reads the
 * file's tags or runs the fallback, while an error only records text.
 */
package com.soltazo.babysleep;

final class Audioplayer_1587856836_9b85c8a0e1_TrackCallback implements AudioCallbacks.TrackCallback
{
    final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	Audioplayer_1587856836_9b85c8a0e1_TrackCallback(AudioplayerActivity audioplayer, AudioItem slSong)
	{
		this.audioplayer = audioplayer;
		item = slSong;
	}
	
	@Override
	public final void onTrackLoaded(TrackDetails result)
	{
		audioplayer.applyTrackDetails(item, result);
	}
	
	@Override
	public final void onError(String error, int kind)
	{
		// Only error kinds -3 and -1 store the error text in mTrackError. Any other kind is ignored.
		if (kind == -3 || kind == -1)
		{
			audioplayer.mTrackError = error;
		}
	}
}
