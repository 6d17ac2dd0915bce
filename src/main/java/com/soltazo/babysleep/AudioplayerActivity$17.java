package com.soltazo.babysleep;

final class AudioplayerActivity$17 implements MetadataCallback {

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity$17( 
			final AudioplayerActivity this$0, 
			final AudioItem val$audioItem
		) {
		outer = this$0;
		audioItem = val$audioItem;
	}
	
	@Override
	public void onMetadata( MediaMetadata metadata ) {
		outer.removeDialog(3);
	
		AudioplayerActivity.access$5300(outer);
	
		outer.trackLocation = audioItem.location;
	
		// Without metadata the fields are blanked rather than left holding the previous track's
		// values.
		if ( metadata != null ) {
			outer.trackTitle 
				= metadata.title; 
			outer.trackArtist = metadata.artist;
			outer.trackAlbum = metadata.album;
		} else {
			outer.trackTitle = "";
			outer.trackArtist = "";
			outer.trackAlbum = "";
		}
	
		// Always cleared; location and description always come from the item.
		outer.trackComment = "";
		outer.trackDescription = audioItem.description;
	
		AudioplayerActivity.access$5100(outer);
	
		outer.trackInfoShown = true;
	
		AudioplayerActivity.access$5500(outer);
	
		outer.showDialog(2);
	}

}
