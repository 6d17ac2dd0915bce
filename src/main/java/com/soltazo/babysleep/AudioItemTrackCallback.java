/*
 * Passes loaded track details, paired with their audio item, to the activity's applyTrackDetails.
 * An error only ever sets the activity's track error text, and other codes leave any earlier text
 * in place.
 */
package com.soltazo.babysleep;

final class AudioItemTrackCallback implements AudioCallbacks.TrackCallback
{

	private final AudioplayerActivity mActivity;

	private final AudioItem mAudioItem;

	AudioItemTrackCallback(AudioplayerActivity activity, AudioItem mAudioItem)
	{
		this.mActivity = activity;
		this.mAudioItem = mAudioItem;
	}

	@Override
	public final void onTrackLoaded(TrackDetails trackDetails)
	{
		mActivity.applyTrackDetails(mAudioItem, trackDetails);
	}

	@Override
	public final void onError(String errorMessage, int errorCode)
	{
		// only these error codes keep their message
		if (-3 == errorCode || -1 == errorCode)
		{
			mActivity.mTrackError = errorMessage;
		}
	}
}
