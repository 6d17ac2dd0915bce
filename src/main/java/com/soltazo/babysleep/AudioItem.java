/*
 * A plain serializable record; the player screen uses location as the track's key in the audio
 * cache.
 */
package com.soltazo.babysleep;

import java.io.Serializable;

/**
 * One track of a playlist: where its audio is and what to show for it.
 */
class AudioItem implements Serializable {

	private static final long serialVersionUID = 1L;

	int trackNumber;
	String title;
	String description;
	String location;
	String type;
	// Duration in milliseconds, 0 while unknown.
	long duration;
}
