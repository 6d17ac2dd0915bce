/*
 * Ties one item to the activity for an asynchronous track lookup, so each result is applied to the
 * item the lookup was started for.
 */
package com.soltazo.babysleep;

final class Audioplayer_1587856899_009d2e9f3c_TrackCallback
	implements AudioCallbacks.TrackCallback
{
	/**
	 * Loads the details into the item this callback was created with.
	 */
	@Override
	public final void onTrackLoaded(TrackDetails track_details) {
		audioplayer.applyTrackDetails(audioItem, track_details);
	}
	
	/**
	 * Only codes -1 and -3 record the message. Other codes are ignored.
	 */
	@Override
	public final void onError(String message, int code) {
		if(code == -1 || code == -3)
			audioplayer.mTrackError = message;
	}

	/**
	 * Both references are fixed at construction, so every call of this callback reports to the
	 * same activity and item.
	 */
	final AudioplayerActivity audioplayer;
	final AudioItem audioItem;
	
	Audioplayer_1587856899_009d2e9f3c_TrackCallback(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this.audioplayer = audioplayer;
		audioItem = audioitem;
	}
}
