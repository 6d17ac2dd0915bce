package com.soltazo.babysleep;

final class AudioplayerActivity$18 implements Runnable {

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity$18( 
			final AudioplayerActivity this$0, 
			final AudioItem val$audioItem
		) {
		outer = this$0;
		audioItem = val$audioItem;
	}
	
	@Override
	public void run() {
		outer.removeDialog(3);
	
		AudioplayerActivity.access$5300(outer);
	
		AudioplayerActivity.access$5500(outer);
	
		outer.trackLocation = audioItem.location;
		outer.trackTitle = "";
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackComment = "";
		outer.trackDescription = audioItem.description;
	
		AudioplayerActivity.access$5100(outer);
	
		outer.trackInfoShown = true;
	
		outer.showDialog(2);
	}

}
