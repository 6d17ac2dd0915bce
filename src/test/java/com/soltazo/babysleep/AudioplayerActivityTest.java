package com.soltazo.babysleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private Host host;

	@Before
	public void setUp() {
		host = new Host();
		AudioplayerPlaylistManager.setLoadedPlaylist(null);
	}

	private ActivityController<AudioplayerActivity> start() {
		ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
		host.run();
		return controller;
	}

	static View cell(AudioplayerActivity activity, int position) {
		RecyclerView tracks = activity.findViewById(R.id.tracks);
		return tracks.findViewHolderForAdapterPosition(position).itemView;
	}

	static String cellText(AudioplayerActivity activity, int position, int id) {
		return ((TextView) cell(activity, position).findViewById(id)).getText().toString();
	}

	@Test
	public void firstStartExpandsAndSavesTheSecondLoads() {
		ActivityController<AudioplayerActivity> first = start();
		RecyclerView tracks = first.get().findViewById(R.id.tracks);
		assertEquals(3, tracks.getAdapter().getItemCount());
		assertEquals("White noise", cellText(first.get(), 1, R.id.track_title));
		assertEquals("Not downloaded", cellText(first.get(), 1, R.id.track_status));
		assertTrue(application.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
		first.destroy();

		AudioplayerPlaylistManager.setLoadedPlaylist(null);
		ActivityController<AudioplayerActivity> second = start();
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(application));
		assertEquals("Lullaby", cellText(second.get(), 2, R.id.track_title));
	}

	@Test
	public void tapOnACellDownloadsItsTrack() throws IOException {
		HttpServer server = AudioCacheServiceTest.serveAudio();
		try {
			Playlist playlist = new Playlist("saved", "Saved");
			AudioItem track = new AudioItem();
			track.title = "Rain";
			track.location = "http://127.0.0.1:" + server.getAddress().getPort() + "/rain.wav";
			playlist.tracks.add(track);
			new Playlist.PlaylistStorage(playlist).save(application, AudioplayerActivity.PLAYLIST_FILENAME);

			AudioplayerActivity activity = start().get();
			cell(activity, 0).performClick();
			host.run();

			assertTrue(host.service(AudioCacheService.class).hasCachedFile(track.location));
			assertEquals("Downloaded", cellText(activity, 0, R.id.track_status));
		} finally {
			server.stop(0);
		}
	}
}
