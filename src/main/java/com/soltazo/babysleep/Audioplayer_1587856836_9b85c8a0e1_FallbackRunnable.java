/*
 * Fallback step of the track-info lookup for a track with no downloaded file. The item's title
 * becomes the name line and its location the location line, while refreshTrackViews hides the
 * blank tags.
 */
package com.soltazo.babysleep;

final class Audioplayer_1587856836_9b85c8a0e1_FallbackRunnable implements Runnable
{
    final AudioplayerActivity audioplayer;
	final AudioItem item;
	
	Audioplayer_1587856836_9b85c8a0e1_FallbackRunnable(AudioplayerActivity audioplayer, AudioItem slSong)
	{
		this.audioplayer = audioplayer;
		item = slSong;
	}
	
	/**
	 * Fills the info fields with every tag blank, as the metadata callback does without metadata,
	 * except that refreshControls runs before the fields are set.
	 */
	@Override
	public final void run()
	{
		audioplayer.removeDialog(3);
		audioplayer.clearPlaybackInfo();
		audioplayer.refreshControls();
		audioplayer.mTrackName = item.title;
		audioplayer.mTrackTitle = "";
		audioplayer.mTrackArtist = "";
		audioplayer.mTrackAlbum = "";
		audioplayer.mTrackComment = "";
		audioplayer.mTrackLocation = item.location;
		// Rebuilt before showDialog(2), which reuses an already built dialog without running
		// onCreateDialog.
		audioplayer.refreshTrackViews();
		audioplayer.mUpdateCurrentTrack = true;
		audioplayer.showDialog(2);
	}
}
