/*
 * Holds only the TrackCallback interface; the private constructor keeps the class from being
 * instantiated.
 */
package com.soltazo.babysleep;

/**
 * Callbacks of the player screen's track lookups.
 */
final class AudioCallbacks {

	private AudioCallbacks() {
	}

	/**
	 * Told what the lookup of a track found, or why it failed.
	 */
	interface TrackCallback {
		void onTrackLoaded(TrackDetails trackDetails);

		void onError(String errorMessage, int errorCode);
	}
}
