/*
 * The metadata passed may be null, and each implementation shown tests for it.
 */
package com.soltazo.babysleep;

/**
 * Told the tags read from a track's file.
 */
interface MetadataCallback {
	void onMetadataLoaded(TrackMetadata metadata);
}
