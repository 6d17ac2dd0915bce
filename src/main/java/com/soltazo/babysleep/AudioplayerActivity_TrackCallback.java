/*
 * Links the lookup to applyTrackDetails: a found result is passed on together with the item, while
 * an error only records its text in the activity.
 */
package com.soltazo.babysleep;

/**
 * Carries the item the lookup was made for, since the callback itself only receives the result.
 */
final class AudioplayerActivity_TrackCallback implements AudioCallbacks.TrackCallback {

	final AudioplayerActivity outer;
	final AudioItem audioItem;

	AudioplayerActivity_TrackCallback( 
		final AudioplayerActivity activity, 
		final AudioItem item
	) {
		outer = activity;
		audioItem = item;
	}

	@Override
	public void onTrackLoaded( TrackDetails track ) {
		// applyTrackDetails chooses the metadata read when the result has a filePath, and the
		// fallback when it is null.
		outer.applyTrackDetails(audioItem, track);
	}

	@Override
	public void onError( String error, int code ) {
		// Only error codes -3 and -1 keep their message.
		if ( code == -3
		|| code == -1 ) {
			// Any other code leaves mTrackError as it was.
			outer.mTrackError = error;
 		}
	}

}
