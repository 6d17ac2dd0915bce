package com.soltazo.babysleep;

final class Audioplayer_1587856899_009d2e9f3c_FallbackRunnable
	implements Runnable
{
	/**
	 * Same steps as the metadata callback with no metadata, except that refreshControls runs
	 * before the fields are set.
	 */
	@Override
	public final void run() {
		this$0.removeDialog(3);
        this$0.clearPlaybackInfo();
        this$0.refreshControls();
        this$0.mTrackLocation = audioItem.location;
        this$0.mTrackArtist = "";
        this$0.mTrackAlbum = "";
        this$0.mTrackTitle = "";
        this$0.mTrackComment = "";
        this$0.mTrackDescription = audioItem.description;
        this$0.refreshTrackViews();
        this$0.mUpdateCurrentTrack = true;
        this$0.showDialog(2);
	}

	final AudioplayerActivity this$0;
	final AudioItem audioItem;
	
	Audioplayer_1587856899_009d2e9f3c_FallbackRunnable(AudioplayerActivity audioplayer_1587856899_009d2e9f3c, AudioItem audioitem)
	{
		this$0 = audioplayer_1587856899_009d2e9f3c;
		audioItem = audioitem;
	}
}
