/*
 * Run on the activity, it closes dialog 3, clears playback info and fills the track fields from
 * the audio item alone: number and duration are kept, the text fields are blanked, then the views
 * are refreshed and dialog 2 opens.
 */
package com.soltazo.babysleep;

final class AudioItemFallbackRunnable implements Runnable
{

	private final AudioplayerActivity mActivity;

	private final AudioItem mAudioItem;

	AudioItemFallbackRunnable(AudioplayerActivity activity, AudioItem mAudioItem)
	{
		this.mActivity = activity;
		this.mAudioItem = mAudioItem;
	}

	@Override
	public final void run()
	{
		mActivity.removeDialog(3);
		mActivity.clearPlaybackInfo();
		mActivity.refreshControls();
		mActivity.mTrackNumber = mAudioItem.trackNumber;
		mActivity.mTrackArtist = "";
		mActivity.mTrackAlbum = "";
		mActivity.mTrackTitle = "";
		mActivity.mTrackDescription = "";
		mActivity.mTrackDuration = mAudioItem.duration;
		mActivity.refreshTrackViews();
		mActivity.mUpdateCurrentTrack = true;
		mActivity.showDialog(2);
	}
}
