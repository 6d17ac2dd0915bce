/*
 * Immutable holder whose one field is set in the constructor.
 */
package com.soltazo.babysleep;

/**
 * What the lookup of a track found: the path of its downloaded file, or null when it has none.
 */
class TrackDetails {

	final String filePath;

	TrackDetails(String filePath) {
		this.filePath = filePath;
	}
}
