/*
 * Shows dialog 2 for an item without reading tags: it takes only the location and title from the
 * item and blanks title, artist, album and comment.
 */
package com.soltazo.babysleep;

final class Audioplayer_1587857003_551bf1d3d9_FallbackRunnable implements Runnable
{
	final AudioplayerActivity outer;//outer class
	final AudioItem item;//item
	
	Audioplayer_1587857003_551bf1d3d9_FallbackRunnable(AudioplayerActivity activity, AudioItem audioItem)
	{
		outer = activity;//outer class
		item = audioItem;//item
	}

	/**
	 * Same as the metadata path with every text field blank, except that refreshControls runs
	 * before the fields are filled rather than after refreshTrackViews.
	 */
	public final void run()
	{
		outer.removeDialog(3);
		outer.clearPlaybackInfo();
		outer.refreshControls();
		outer.mTrackLocation = item.location;
		outer.mTrackTitle = "";
		outer.mTrackArtist = "";
		outer.mTrackAlbum = "";
		outer.mTrackComment = "";
		// The item's title goes to mTrackName, while mTrackTitle stays empty.
		outer.mTrackName = item.title;
		outer.refreshTrackViews();
		outer.mUpdateCurrentTrack = true;
		outer.showDialog(2);
	}
}
