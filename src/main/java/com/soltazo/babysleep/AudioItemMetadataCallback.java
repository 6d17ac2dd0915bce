/*
 * Fills the activity's track fields from loaded metadata plus the audio item's number and
 * duration, refreshes the views, flags the current track for update and opens dialog 2. Unlike the
 * fallback runnable, it refreshes controls only after the track fields are set.
 */
package com.soltazo.babysleep;

final class AudioItemMetadataCallback implements MetadataCallback
{

	private final AudioplayerActivity mActivity;

	private final AudioItem mAudioItem;

	AudioItemMetadataCallback(AudioplayerActivity activity, AudioItem mAudioItem)
	{
		this.mActivity = activity;
		this.mAudioItem = mAudioItem;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata)
	{
		mActivity.removeDialog(3);
		mActivity.clearPlaybackInfo();
		mActivity.mTrackNumber = mAudioItem.trackNumber;
		// A null metadata blanks artist, album and title, the same result as the fallback
		// runnable.
		if (null != metadata)
		{
			mActivity.mTrackArtist = metadata.artist;
			mActivity.mTrackAlbum = metadata.album;
			mActivity.mTrackTitle = metadata.title;
		}
		else
		{
			mActivity.mTrackArtist = "";
			mActivity.mTrackAlbum = "";
			mActivity.mTrackTitle = "";
		}
		mActivity.mTrackDescription = "";
		mActivity.mTrackDuration = mAudioItem.duration;
		mActivity.refreshTrackViews();
		mActivity.mUpdateCurrentTrack = true;
		mActivity.refreshControls();
		mActivity.showDialog(2);
	}
}
