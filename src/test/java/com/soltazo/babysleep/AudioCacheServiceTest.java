/*
 * Robolectric tests for AudioCacheService and AudioCacheMap. Each test starts a loopback HTTP
 * server, gets the service from Host and records every cache broadcast in arrival order. After
 * each request it calls host.run() and then checks the recorded steps, the files on disk and the
 * service's answers. The tests cover downloading, errors, cancelling, deleting, saving, loading
 * and merging cache files, and dropping the least recently used entry of a full map.
 */
package com.soltazo.babysleep;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Must equal the extra prefix FileDownloader uses, or the FROM_URI and other extras would not
	 * be found.
	 */
	static final String EXTRA = "com.soltazo.babysleep.extra.";
	static final String CACHE = "com.soltazo.babysleep.AudioCache.";
	/**
	 * Body of every .wav except page.wav; tests compare the saved file and the progress count with
	 * it.
	 */
	static final byte[] AUDIO = "RIFF-placeholder-audio".getBytes();

	private final Application application = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private HttpServer server;
	private String base;
	private Host host;
	private AudioCacheService service;

	/** A loopback HTTP server: /*.wav is audio, /page.wav is a web page, anything else is missing. */
	static HttpServer serveAudio() throws IOException {
		// Port 0 lets the system pick a free port; setUp reads the port back to build base.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			boolean page = path.equals("/page.wav");
			// missing.mp3 gets a 404, while page.wav gets a 200 with an HTML type, so its error
			// must come from the type check.
			int code = path.endsWith(".wav") ? 200 : 404;
			byte[] body = page ? "<html></html>".getBytes() : AUDIO;
			exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/wav");
			// The body length becomes Content-Length, which FileDownloader reports as TOTAL_BYTES.
			exchange.sendResponseHeaders(code, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}

	@Before
	public void setUp() throws IOException {
		server = serveAudio();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		host = new Host();
		service = host.service(AudioCacheService.class);
		IntentFilter filter = filter();
		// Only cache broadcasts are recorded here; FileDownloader's own events are watched
		// separately where a test needs them.
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
				"STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED"}) {
			filter.addAction(CACHE + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	static IntentFilter filter(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A filter may hold categories the intent lacks, but not the reverse, so adding
		// CATEGORY_DEFAULT lets these filters match FileDownloader's broadcasts as well as intents
		// without a category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// The prefix is cut off and a STATUS_CHANGE is replaced by its STATUS extra, so a
			// status change to QUEUED appears as QUEUED.
			String action = intent.getAction().substring((CACHE + "broadcast.").length());
			actions.add(action.equals("STATUS_CHANGE") ? intent.getStringExtra(EXTRA + "STATUS") : action);
		}
		return actions;
	}

	private Intent action(String action) {
		// Explicit intent for the service, with the action name, such as DOWNLOAD, after the cache
		// action prefix.
		return new Intent(CACHE + "action." + action, null, application, AudioCacheService.class);
	}

	@Test
	public void downloadCachesTheFileTellsEachStepAndAutoplays() throws IOException {
		String uri = base + "/rain.wav";
		PendingIntent autoplay = PendingIntent.getBroadcast(application, 0, new Intent("test.AUTOPLAY"),
				PendingIntent.FLAG_IMMUTABLE);
		List<Notification> shown = new ArrayList<>();
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// after the service's own receiver has shown the progress
				shown.add(shadowOf(application.getSystemService(NotificationManager.class))
						.getNotification(R.id.audio_download_notification));
			}
		}, filter("com.soltazo.babysleep.FileDownloader.broadcast.PROGRESS"));
		application.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri)
				.putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay));
		host.run();

		// QUEUED shows once while DOWNLOADING and DOWNLOADED show twice, because the list mixes
		// status values with event broadcasts.
		assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED"), actions());
		assertTrue(service.hasCachedFile(uri));
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
		assertEquals("test.AUTOPLAY", shadowOf(application).getBroadcastIntents().get(0).getAction());
		// The body is shorter than FileDownloader's 16384-byte buffer, and the first progress
		// shown already equals its full length.
		assertEquals(AUDIO.length, shown.get(0).extras.getInt(Notification.EXTRA_PROGRESS));
		assertTrue(shadowOf(service).isForegroundStopped());

		broadcasts.clear();
		// A second request for the cached URI still returns true but yields no download steps.
		assertTrue(service.startDownload(uri));
		host.run();
		assertEquals(List.of("READY", "ALREADY_IN_CACHE"), actions());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aDownloadForAnotherCacheFileLeavesTheForegroundToOwnDownloads() {
		String shared = base + "/white_noise.wav";
		service.switchTo("now.cache");
		// Marks the shared URI in this service's cache before the other service, which works on
		// another cache file, downloads it.
		service.setStatus(shared, CacheItem.Status.READY);
		AudioCacheService other = Robolectric.buildService(AudioCacheService.class).create().get();
		other.switchTo("another.cache");
		host.run();
		other.startDownload(shared);
		service.startDownload(base + "/rain.wav");
		List<Boolean> stopped = new ArrayList<>();
		LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Samples this service's foreground state only when the shared URI finishes.
				if (shared.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
					stopped.add(shadowOf(service).isForegroundStopped());
				}
			}
		}, filter("com.soltazo.babysleep.FileDownloader.broadcast.DOWNLOADED"));
		host.run();

		// The other download ended while this service's own was still queued.
		assertEquals(List.of(false), stopped);
		// Once its own download is done, this service has left the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void unacceptableTypeAndHttpFailureGiveErrors() {
		// The first URI fails on its HTML type and the second on the 404; both give the same
		// steps.
		for (String uri : new String[] {base + "/page.wav", base + "/missing.mp3"}) {
			broadcasts.clear();
			assertTrue(service.startDownload(uri));
			host.run();
			assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADING", "ERROR", "ERROR"), actions());
			// The last ERROR names the failed URI in its FILE extra.
			assertTrue(broadcasts.get(4).getStringExtra(EXTRA + "FILE").contains(uri));
			assertFalse(service.hasCachedFile(uri));
			// No file may remain at the cache path after an error.
			assertFalse(new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsAQueuedDownload() {
		String uri = base + "/rain.wav";
		service.startDownload(uri);
		// Cancelled before host.run, so the download is still queued when the cancel arrives.
		service.cancelDownload(uri);
		host.run();

		assertEquals(CacheItem.Status.CANCELLED, service.getItem(uri).status);
		assertFalse(service.hasCachedFile(uri));
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String uri = base + "/rain.wav";
		service.startDownload(uri);
		host.run();
		String path = service.getFilePath(uri);
		assertTrue(new File(path).exists());

		broadcasts.clear();
		// Deletion is requested by intent here, not by a direct call.
		application.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", uri));
		host.run();

		assertFalse(new File(path).exists());
		assertFalse(service.hasCachedFile(uri));
		assertEquals(List.of("READY", "DELETED"), actions());
		// The DELETED broadcast carries the removed file's path as TO_PATH.
		assertEquals(path, broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
	}

	@Test
	public void savedCacheFileLoadsIntoANewService() {
		String uri = base + "/rain.wav";
		service.switchTo("saved.cache");
		service.startDownload(uri);
		host.run();
		broadcasts.clear();
		application.startService(action("SAVE_CACHE"));
		host.run();
		assertEquals(List.of("SAVED"), actions());

		AudioCacheService.registerCache("saved.cache", null);
		ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
		second.get().switchTo("saved.cache");
		host.run();
		// The second service finds the entry right after switching, before any LOAD_CACHE request.
		assertTrue(second.get().hasCachedFile(uri));

		broadcasts.clear();
		second.withIntent(action("LOAD_CACHE")).startCommand(0, 1);
		host.run();
		// LOAD_CACHE reports LOADED first and keeps the entry.
		assertEquals("LOADED", actions().get(0));
		assertTrue(second.get().hasCachedFile(uri));
	}

	@Test
	public void loadAndMergeTakesInAnotherFileAndRemembersMissingOnes() throws IOException {
		service.switchTo("current.cache");
		host.run();
		AudioCacheMap old = new AudioCacheMap(10, null);
		old.setFileName("old-track", "old.wav");
		old.setCached("old-track", true);
		old.write(application, "old.cache");

		service.loadAndMerge("old.cache");
		host.run();
		assertTrue(service.hasCachedFile("old-track"));
		// Merging deletes the merged cache file.
		assertFalse(application.getFileStreamPath("old.cache").exists());

		service.loadAndMerge("missing.cache");
		host.run();
		service.loadAndMerge("missing.cache");
		service.loadAndMerge("old.cache");
		// After one attempt at missing.cache, neither it nor the already merged old.cache starts
		// the service again.
		assertNull(shadowOf(application).peekNextStartedService());
	}

	@Test
	public void firstSwitchKeepsTheEntriesInUseAndAnotherFileLoadsAgain() throws IOException {
		String uri = base + "/rain.wav";
		service.startDownload(uri);
		host.run();
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setFileName("saved-track", "saved.wav");
		saved.setCached("saved-track", true);
		saved.write(application, "first.cache");
		saved.write(application, "second.cache");

		service.switchTo("first.cache");
		host.run();
		// The entry downloaded before the first switch is kept alongside those read from the file.
		assertTrue(service.hasCachedFile(uri));
		assertTrue(service.hasCachedFile("saved-track"));

		// A file that is not the current one is read again on each request.
		for (int i = 0; i < 2; i++) {
			AudioCacheMap before = AudioCacheService.findCache("second.cache");
			application.startService(action("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "second.cache"));
			host.run();
			assertNotSame(before, AudioCacheService.findCache("second.cache"));
		}
	}

	@Test
	public void downloadForAnotherCacheFileUpdatesThatFile() throws IOException {
		String uri = base + "/rain.wav";
		service.switchTo("other.cache");
		host.run();
		service.startDownload(uri);
		service.switchTo("now.cache");
		host.run();

		// The download finished after the switch, so it went to other.cache, which is read
		// straight from disk to check.
		assertFalse(service.isCached(uri));
		assertTrue(AudioCacheMap.read(application, "other.cache").hasCachedFile(uri));
		assertTrue(actions().contains("DOWNLOADED"));
	}

	@Test
	public void fullMapDropsTheLeastRecentlyUsedItemAndItsFile() throws IOException {
		List<String> deleted = new ArrayList<>();
		// Room for two entries; the callback records each dropped key with the result of deleting
		// its file.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + result));
		new File(map.getDirectory()).mkdirs();
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			String key = "track" + i;
			if (i == 2) {
				// Touching track0 before the third insert leaves track1 least recently used: with
				// the order track1, track0, adding track2 pushes track1 out.
				map.getItem("track0");
			}
			map.setFileName(key, map.createFileName(base + "/" + key + ".wav"));
			map.setCached(key, true);
			paths[i] = map.getFilePath(key);
			// Real files are created so the drop has something to delete.
			new File(paths[i]).createNewFile();
		}
		// Drains the main looper so the delete callback's result is in deleted before the
		// assertions run.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of("track1 true"), deleted);
		assertFalse(new File(paths[1]).exists());
		assertTrue(new File(paths[0]).exists() && new File(paths[2]).exists());
		assertFalse(map.contains("track1"));
	}
}
