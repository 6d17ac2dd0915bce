/*
 * Fallback step for a track with no downloaded file. The location and description come from the
 * item, the tags stay blank and so are hidden, and dialog 2 is shown with mUpdateCurrentTrack set.
 */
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
		audioplayer.removeDialog(3);
        audioplayer.clearPlaybackInfo();
        // This redraw sees the cleared fields, with mTrackNumber at 0.
        audioplayer.refreshControls();
        audioplayer.mTrackLocation = audioItem.location;
        audioplayer.mTrackArtist = "";
        audioplayer.mTrackAlbum = "";
        audioplayer.mTrackTitle = "";
        audioplayer.mTrackComment = "";
        audioplayer.mTrackDescription = audioItem.description;
        // The text must be rebuilt before showDialog(2), which does not rebuild a dialog it has
        // already made.
        audioplayer.refreshTrackViews();
        audioplayer.mUpdateCurrentTrack = true;
        audioplayer.showDialog(2);
	}

	final AudioplayerActivity audioplayer;
	final AudioItem audioItem;
	
	Audioplayer_1587856899_009d2e9f3c_FallbackRunnable(AudioplayerActivity audioplayer, AudioItem audioitem)
	{
		this.audioplayer = audioplayer;
		audioItem = audioitem;
	}
}
