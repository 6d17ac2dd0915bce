/*
 * Plain mutable holder; the callbacks copy its fields into the activity.
 */
package com.soltazo.babysleep;

/**
 * The tags of a track's file; null where the file has none.
 */
class TrackMetadata {
	String title;
	String artist;
	String album;
	String genre;
}
