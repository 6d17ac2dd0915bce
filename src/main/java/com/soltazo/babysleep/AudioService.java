/*
 * Both callbacks just replace the volatile static playlist, so the latest load or expansion wins
 * and other threads see the new reference.
 */
package com.soltazo.babysleep;

/**
 * The player's side of the playlist managers: it keeps the playlist it was last handed. The
 * player itself (playback) is not part of this code base.
 */
final class AudioService {

	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}
}
