/*
 * Tests the playlist manager services through intents and broadcasts alone: each request is an
 * intent whose action is a manager's prefix plus "action." and a name, with its arguments in
 * extras under EXTRA, and Host delivers it and runs the service's worker. Every local broadcast of
 * the seven managers and of the audio cache is collected in order, and the checks read the last
 * one's action and STATUS extra, the status each manager stores, and the static playlists the
 * managers and AudioService hold. AudioplayerPlaylistManager is tested in depth; the others share
 * one expand, save and load round trip and one failure round.
 */
package com.soltazo.babysleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagersTest {

	/**
	 * Prefix of every extra key, the same for all managers.
	 */
	private static final String EXTRA = "com.soltazo.babysleep.PlaylistManager.extra.";
	/**
	 * Action and broadcast prefix of AudioplayerPlaylistManager; the other managers' prefixes
	 * differ only in the id segment.
	 */
	private static final String MAIN = "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c.PlaylistManager.";

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Filled by the receiver as broadcasts arrive, so it keeps them in the order they were
	 * delivered.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private Host host;

	@Before
	public void listen() {
		// Host must come first: its constructor discards the old LocalBroadcastManager, which
		// would drop a receiver registered before it.
		host = new Host();
		AudioplayerPlaylistManager.setLoadedPlaylist(null);
		// AudioService.playlist is static and receives the managers' playlists, so it is cleared
		// as well.
		AudioService.playlist = null;
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter());
	}

	private static IntentFilter filter() {
		IntentFilter filter = AudioCacheServiceTest.filter();
		// Seven ids times five names add 35 actions, one for each broadcast name of each manager
		// id, on top of the cache's own actions.
		for (String id : new String[] {"1587856899_009d2e9f3c", "1587856836_9b85c8a0e1", "1587856801_fe0435f17a",
				"1587856869_cfcbe6cb2c", "1587856957_e73d76cd9d", "1587857003_551bf1d3d9", "1587857399_d28c71503f"}) {
			for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
					"PLAYLIST_SAVED", "ERROR"}) {
				filter.addAction("com.soltazo.babysleep.Audioplayer_" + id + ".PlaylistManager.broadcast." + name);
			}
		}
		return filter;
	}

	/** Starts the intents as the app would and lets the host run them. */
	private void handle(Intent... intents) {
		for (Intent intent : intents) {
			// startService only records the intent under Robolectric; Host.run() then delivers all
			// of them together.
			context.startService(intent);
		}
		host.run();
	}

	private Intent action(String prefix, String action, String filename) {
		// Addressed to AudioplayerPlaylistManager by default; the other managers' checks retarget
		// it with setClass.
		Intent intent = new Intent(prefix + "action." + action, null, context, AudioplayerPlaylistManager.class);
		// CANCEL passes null and so carries no FILENAME extra.
		if (filename != null) {
			intent.putExtra(EXTRA + "FILENAME", filename);
		}
		return intent;
	}

	private Intent expand(String prefix, String saveAs) {
		// Array resource ids for the track files, titles, descriptions and types, plus the flag
		// that makes the expand end in a save under saveAs.
		return action(prefix, "EXPAND", saveAs)
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	private void assertLast(String broadcast, PlaylistStatus status) {
		assertEquals(MAIN + "broadcast." + broadcast, last().getAction());
		// A null status checks the action alone; otherwise the broadcast's STATUS extra and the
		// stored status must both match it.
		if (status != null) {
			assertEquals(status.name(), last().getStringExtra(EXTRA + "STATUS"));
			assertEquals(status, AudioplayerPlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		}
	}

	private void savePlaylist(String filename) {
		Playlist playlist = new Playlist("saved", "Saved");
		// One empty track is enough for the save to succeed and leave a file to load.
		playlist.tracks.add(new AudioItem());
		AudioplayerPlaylistManager.setLoadedPlaylist(playlist);
		handle(action(MAIN, "SAVE", filename));
		assertLast("PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void loadOfAFreshFileHandsThePlaylistOn() {
		savePlaylist("fresh.playlist");
		AudioplayerPlaylistManager.setLoadedPlaylist(null);

		handle(AudioplayerPlaylistManager.makeLoadIntent(context, "fresh.playlist"));

		assertLast("PLAYLIST_LOADED", null);
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		assertEquals("saved", AudioplayerPlaylistManager.getLoadedPlaylist().id);
		// The manager's loaded playlist and the audio service's playlist are the same object, not
		// a copy.
		assertSame(AudioplayerPlaylistManager.getLoadedPlaylist(), AudioService.playlist);
	}

	@Test
	public void loadRefusesStaleMissingAndUnnamedFiles() throws InterruptedException {
		savePlaylist("old.playlist");
		AudioplayerPlaylistManager.setLoadedPlaylist(null);
		// Sleeping 20 ms before a load allowed 10 ms of age makes the saved file older than the
		// limit, so the load reports STALE.
		Thread.sleep(20);

		handle(action(MAIN, "LOAD", "old.playlist").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
		assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);

		handle(action(MAIN, "LOAD", "missing.playlist"));
		assertLast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		// An empty filename is treated as an error, sending ERROR with ERROR_LOADING rather than
		// PLAYLIST_NOT_LOADED.
		handle(action(MAIN, "LOAD", ""));
		assertLast("ERROR", PlaylistStatus.ERROR_LOADING);

		// None of the three failed loads set a playlist anywhere.
		assertNull(AudioplayerPlaylistManager.getLoadedPlaylist());
		assertNull(AudioService.playlist);
	}

	@Test
	public void expandAddsTheArraysKeepsAttributesAndSaves() {
		Playlist playlist = new Playlist("main", "Main");
		playlist.author = "author";
		AudioplayerPlaylistManager.setLoadedPlaylist(playlist);

		// With SAVE_AFTER_EXPANDING set, one intent yields PLAYLIST_EXPANDED first and
		// PLAYLIST_SAVED last.
		handle(expand(MAIN, "main.playlist"));

		assertEquals(MAIN + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertLast("PLAYLIST_SAVED", null);
		assertEquals(PlaylistStatus.SAVED, AudioplayerPlaylistManager.readStatus(RuntimeEnvironment.getApplication()));
		Playlist expanded = AudioplayerPlaylistManager.getLoadedPlaylist();
		assertSame(expanded, AudioService.playlist);
		assertEquals("author", expanded.author);
		// The three arrays give three tracks while the playlist's author is kept; track numbers
		// start at 1, so the second track is number 2.
		assertEquals(3, expanded.tracks.size());
		AudioItem second = expanded.tracks.get(1);
		assertEquals(2, second.trackNumber);
		assertEquals("http://localhost:8000/white_noise.wav", second.location);
		assertEquals("White noise", second.title);
		assertEquals("noise", second.type);

		AudioplayerPlaylistManager.setLoadedPlaylist(null);
		// Reloading from the saved file shows the name and descriptions were written out, not only
		// kept in memory.
		handle(AudioplayerPlaylistManager.makeLoadIntent(context, "main.playlist"));
		Playlist loaded = AudioplayerPlaylistManager.getLoadedPlaylist();
		assertEquals("Main", loaded.name);
		assertEquals(3, loaded.tracks.size());
		assertEquals("A slow, quiet tune", loaded.tracks.get(2).description);
	}

	@Test
	public void expandAndSaveWithoutAPlaylistFail() {
		// With no playlist loaded, expanding and saving each end in ERROR with their own status.
		handle(expand(MAIN, "none.playlist"));
		assertLast("ERROR", PlaylistStatus.ERROR_EXPANDING);

		handle(action(MAIN, "SAVE", "none.playlist"));
		assertLast("ERROR", PlaylistStatus.ERROR_SAVING);
	}

	@Test
	public void cancelStopsAQueuedLoad() {
		savePlaylist("queued.playlist");
		AudioplayerPlaylistManager.setLoadedPlaylist(null);
		// The host hands both intents to the service before its worker takes the load.
		handle(AudioplayerPlaylistManager.makeLoadIntent(context, "queued.playlist"), action(MAIN, "CANCEL", null));

		// The load ends in ERROR with CANCELLED_LOADING and sets no playlist.
		assertLast("ERROR", PlaylistStatus.CANCELLED_LOADING);
		assertNull(AudioplayerPlaylistManager.getLoadedPlaylist());
	}

	private void expandSaveAndLoad(Class<? extends IntentService> type, String id, Consumer<Playlist> setCurrent) {
		// Every manager's actions and broadcasts follow this pattern, differing only in the id.
		String prefix = "com.soltazo.babysleep.Audioplayer_" + id + ".PlaylistManager.";
		broadcasts.clear();
		AudioService.playlist = null;
		// setCurrent writes the manager's own static playlist, the one the expand adds tracks to.
		setCurrent.accept(new Playlist(id, id));
		// setClass retargets the intent from AudioplayerPlaylistManager to the manager under test.
		handle(expand(prefix, id + ".playlist").setClass(context, type));
		assertEquals(prefix + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(prefix + "broadcast.PLAYLIST_SAVED", last().getAction());
		assertEquals(type.getSimpleName(), 3, AudioService.playlist.tracks.size());

		// Clearing both statics makes the load read the file that the expand saved.
		setCurrent.accept(null);
		AudioService.playlist = null;
		handle(action(prefix, "LOAD", id + ".playlist").setClass(context, type));
		assertEquals(type.getSimpleName(), prefix + "broadcast.PLAYLIST_LOADED", last().getAction());
		// The status is kept in shared preferences named by the prefix without its final dot, so
		// the name ends in ".PlaylistManager", under the key STATUS.
		assertEquals(PlaylistStatus.FRESH.name(), context.getSharedPreferences(prefix.substring(0, prefix.length() - 1),
				Context.MODE_PRIVATE).getString("STATUS", null));
		assertNotNull(AudioService.playlist);
		assertEquals(3, AudioService.playlist.tracks.size());
	}

	/**
	 * A file that holds no playlist ends a load in ERROR_LOADING; after a cancel, an expansion
	 * reports CANCELLED_EXPANDING once.
	 */
	private void failLoadThenCancelExpand(Class<? extends IntentService> type, String id, Consumer<Playlist> setCurrent) {
		String prefix = "com.soltazo.babysleep.Audioplayer_" + id + ".PlaylistManager.";
		// The load reports PLAYLIST_NOT_LOADED with ERROR_LOADING, unlike the empty filename,
		// which sends ERROR.
		handle(action(prefix, "LOAD", "other.data").setClass(context, type));
		assertEquals(type.getSimpleName(), prefix + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals(type.getSimpleName(), PlaylistStatus.ERROR_LOADING.name(), last().getStringExtra(EXTRA + "STATUS"));

		// Cleared so the size check below counts only what the cancel and the expand send.
		broadcasts.clear();
		setCurrent.accept(new Playlist(id, id));
		// CANCEL is started before EXPAND, and Host delivers both before the worker runs either.
		handle(action(prefix, "CANCEL", null).setClass(context, type), expand(prefix, id + ".playlist").setClass(context, type));
		// A single broadcast means the cancelled expansion sent neither PLAYLIST_EXPANDED nor
		// PLAYLIST_SAVED.
		assertEquals(type.getSimpleName(), 1, broadcasts.size());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), last().getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Bundles a manager class with the id in its action prefix and its static playlist setter.
	 */
	private record Manager(Class<? extends IntentService> type, String id, Consumer<Playlist> setCurrent) {
	}

	/**
	 * Every manager but AudioplayerPlaylistManager, which the other tests cover on its own.
	 */
	private static final List<Manager> OTHERS = List.of(
			new Manager(PlaylistManager.class, "1587856836_9b85c8a0e1", PlaylistManager::setCurrentPlaylist),
			new Manager(Audioplayer_1587856801_fe0435f17a_PlaylistManager.class, "1587856801_fe0435f17a",
					Audioplayer_1587856801_fe0435f17a_PlaylistManager::setCurrentPlaylist),
			new Manager(Audioplayer_1587856869_cfcbe6cb2c_PlaylistManager.class, "1587856869_cfcbe6cb2c",
					Audioplayer_1587856869_cfcbe6cb2c_PlaylistManager::setCurrentPlaylist),
			new Manager(Audioplayer_1587856957_e73d76cd9d_PlaylistManager.class, "1587856957_e73d76cd9d",
					Audioplayer_1587856957_e73d76cd9d_PlaylistManager::setCurrentPlaylist),
			new Manager(Audioplayer_1587857003_551bf1d3d9_PlaylistManager.class, "1587857003_551bf1d3d9",
					Audioplayer_1587857003_551bf1d3d9_PlaylistManager::setCurrentPlaylist),
			new Manager(Audioplayer_1587857399_d28c71503f_PlaylistManager.class, "1587857399_d28c71503f",
					Audioplayer_1587857399_d28c71503f_PlaylistManager::setCurrentPlaylist));

	@Test
	public void everyManagerReportsAFailedLoadAndACancelledExpansion() throws IOException {
		// A current time first, then a String object, so the file reads as new but holds no
		// playlist.
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput("other.data", Context.MODE_PRIVATE))) {
			out.writeLong(System.currentTimeMillis());
			out.writeObject("not a playlist");
		}
		// AudioplayerPlaylistManager goes through the same helper first, then the six others.
		failLoadThenCancelExpand(AudioplayerPlaylistManager.class, "1587856899_009d2e9f3c",
				AudioplayerPlaylistManager::setLoadedPlaylist);
		for (Manager manager : OTHERS) {
			failLoadThenCancelExpand(manager.type(), manager.id(), manager.setCurrent());
		}
	}

	@Test
	public void theOtherManagersExpandSaveAndLoadUnderTheirOwnActions() {
		for (Manager manager : OTHERS) {
			expandSaveAndLoad(manager.type(), manager.id(), manager.setCurrent());
		}
	}
}
