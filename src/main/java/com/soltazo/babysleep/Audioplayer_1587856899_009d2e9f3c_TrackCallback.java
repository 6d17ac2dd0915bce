package com.soltazo.babysleep;

final class Audioplayer_1587856899_009d2e9f3c_TrackCallback
	implements AudioCallbacks.TrackCallback
{
	/**
	 * Loads the details into the item this callback was created with.
	 */
	@Override
	public final void onTrackLoaded(TrackDetails track_details) {
		this$0.applyTrackDetails(audioItem, track_details);
	}
	
	/**
	 * Only codes -1 and -3 record the message. Other codes are ignored.
	 */
	@Override
	public final void onError(String s, int i) {
		if(i == -1 || i == -3)
			this$0.mTrackError = s;
	}

	final AudioplayerActivity this$0;
	final AudioItem audioItem;
	
	Audioplayer_1587856899_009d2e9f3c_TrackCallback(AudioplayerActivity audioplayer_1587856899_009d2e9f3c, AudioItem audioitem)
	{
		this$0 = audioplayer_1587856899_009d2e9f3c;
		audioItem = audioitem;
	}
}
