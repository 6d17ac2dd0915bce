/*
 * Fills dialog 2 on the main thread from the tags read off a track's file. The old fields are
 * cleared, the tags or blanks are set, the dialog text is rebuilt, and the grid is redrawn with
 * mUpdateCurrentTrack set before the dialog is shown.
 */
package com.soltazo.babysleep;

final class AudioplayerActivity_MetadataCallback implements MetadataCallback {

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity_MetadataCallback( 
			final AudioplayerActivity activity, 
			final AudioItem item
		) {
		outer = activity;
		audioItem = item;
	}
	
	@Override
	public void onMetadataLoaded( TrackMetadata metadata ) {
		outer.removeDialog(3);
	
		outer.clearPlaybackInfo();
	
		outer.mTrackLocation = audioItem.location;
	
		// Without metadata the fields are blanked rather than left holding the previous track's
		// values.
		if ( metadata != null ) {
			outer.mTrackTitle 
				= metadata.title; 
			outer.mTrackArtist = metadata.artist;
			outer.mTrackAlbum = metadata.album;
		} else {
			outer.mTrackTitle = "";
			outer.mTrackArtist = "";
			outer.mTrackAlbum = "";
		}
	
		// Always cleared; location and description always come from the item.
		outer.mTrackComment = "";
		outer.mTrackDescription = audioItem.description;
	
		outer.refreshTrackViews();
	
		outer.mUpdateCurrentTrack = true;
	
		// The redraw comes after mUpdateCurrentTrack is set to true, so cells are marked against
		// the new fields.
		outer.refreshControls();
	
		outer.showDialog(2);
	}

}
