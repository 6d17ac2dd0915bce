/*
 * Fills the info dialog for a track without a downloaded file: it clears the fields, redraws the
 * grid, takes the location and description from the item with blank tags, and shows dialog 2.
 */
package com.soltazo.babysleep;

final class AudioplayerActivity_FallbackRunnable implements Runnable {

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity_FallbackRunnable( 
			final AudioplayerActivity activity, 
			final AudioItem item
		) {
		outer = activity;
		audioItem = item;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
	
		outer.clearPlaybackInfo();
	
		outer.refreshControls();
	
		outer.mTrackLocation = audioItem.location;
		outer.mTrackTitle = "";
		outer.mTrackArtist = "";
		outer.mTrackAlbum = "";
		outer.mTrackComment = "";
		outer.mTrackDescription = audioItem.description;
	
		// The text is set before showDialog(2), because a dialog that is already built is shown as
		// it is.
		outer.refreshTrackViews();
	
		outer.mUpdateCurrentTrack = true;
	
		outer.showDialog(2);
	}

}
