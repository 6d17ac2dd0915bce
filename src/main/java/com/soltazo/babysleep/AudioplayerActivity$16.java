package com.soltazo.babysleep;

/**
 * Carries the item the lookup was made for, since the callback itself only receives the result.
 */
final class AudioplayerActivity$16 implements TrackInfoLoader.Callback {

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity$16( 
		final AudioplayerActivity activity, 
		final AudioItem item
	) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public void onTrackInfo( TrackDetails track ) {
		AudioplayerActivity.access$3300( outer, audioItem, track );
	}

	@Override
	public void onError( String error, int code ) {
		// Only error codes -3 and -1 keep their message.
		if ( code == -3
		|| code == -1 ) {
			// Any other code leaves trackError as it was.
			outer.trackError = error;
 		}
	}

}
