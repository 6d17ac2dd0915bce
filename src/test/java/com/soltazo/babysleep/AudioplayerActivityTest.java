/*
 * Drives the player screen under Robolectric together with Host, which hands the intents the
 * screen starts to their services and runs their threads, so each assertion sees the work already
 * done. Every test begins with no playlist in memory and an HTTP server from
 * AudioCacheServiceTest, which tearDown stops. start() builds the activity and then runs the host,
 * and download() and longPress() likewise run the host after each click. The tests cover the track
 * list over a first and a second start, downloads, and the track info dialog filled from metadata
 * given to the shadow retriever.
 */
package com.soltazo.babysleep;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {

	private final Application application = RuntimeEnvironment.getApplication();
	private Host host;
	private HttpServer server;

	@Before
	public void setUp() throws IOException {
		// A new Host per test discards the shared local broadcast manager and binds a fresh
		// AudioCacheService, so receivers and services from an earlier test don't leak in.
		host = new Host();
		server = AudioCacheServiceTest.serveAudio();
		// The loaded playlist is static; clearing it makes start() go through loading or expanding
		// rather than reuse a playlist left by an earlier test.
		AudioplayerPlaylistManager.setLoadedPlaylist(null);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private ActivityController<AudioplayerActivity> start() {
		// setup() takes the activity through create, start and resume, which only records its
		// service starts; host.run() then delivers them and idles every looper until nothing more
		// is started.
		ActivityController<AudioplayerActivity> controller = Robolectric.buildActivity(AudioplayerActivity.class).setup();
		host.run();
		return controller;
	}

	/**
	 * Assumes the row is bound: findViewHolderForAdapterPosition returns null for a position that
	 * isn't laid out, and the dereference then throws.
	 */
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
		// Three tracks on the first start, and a saved file right after, show the playlist was
		// built and written out within that single start.
		assertEquals(3, tracks.getAdapter().getItemCount());
		assertEquals("White noise", cellText(first.get(), 1, R.id.track_title));
		assertEquals("Not downloaded", cellText(first.get(), 1, R.id.track_status));
		assertTrue(application.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILENAME).exists());
		first.destroy();

		// Clearing the static playlist again forces the second start to read the file saved by the
		// first, which the FRESH status confirms.
		AudioplayerPlaylistManager.setLoadedPlaylist(null);
		ActivityController<AudioplayerActivity> second = start();
		assertEquals(PlaylistStatus.FRESH, AudioplayerPlaylistManager.readStatus(application));
		assertEquals("Lullaby", cellText(second.get(), 2, R.id.track_title));
	}

	/** Starts the screen on a saved playlist of one track, served by the test's HTTP server. */
	private AudioplayerActivity startWithOneTrack() throws IOException {
		Playlist playlist = new Playlist("saved", "Saved");
		AudioItem track = new AudioItem();
		track.trackNumber = 1;
		track.title = "Rain";
		track.description = "Soft rain";
		// The track points at the test's own server on the loopback interface and its chosen port,
		// so the download needs no outside network.
		track.location = "http://127.0.0.1:" + server.getAddress().getPort() + "/rain.wav";
		playlist.tracks.add(track);
		// Saved before start(), so the screen finds this one-track playlist in the file instead of
		// building the default one.
		new Playlist.PlaylistStorage(playlist).save(application, AudioplayerActivity.PLAYLIST_FILENAME);
		return start().get();
	}

	/** Taps the track's cell to download it; returns the downloaded file's path. */
	private String download(AudioplayerActivity activity) {
		cell(activity, 0).performClick();
		host.run();
		// The cache service is the instance Host created, so it knows where it stored the file for
		// this track's location.
		return host.service(AudioCacheService.class).getFilePath(location(activity));
	}

	private static String location(AudioplayerActivity activity) {
		// Reads the first track of the static playlist the screen loaded, which is the one saved
		// by startWithOneTrack.
		return AudioplayerPlaylistManager.getLoadedPlaylist().tracks.get(0).location;
	}

	private void longPress(AudioplayerActivity activity) {
		// Running the host after the long press lets any work the press starts finish before the
		// dialog is checked.
		cell(activity, 0).performLongClick();
		host.run();
	}

	private static String trackInfo() {
		// Only the most recent alert dialog is checked, and it must still be showing.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return ((TextView) dialog.findViewById(R.id.track_info)).getText().toString();
	}

	@Test
	public void tapOnACellDownloadsItsTrack() throws IOException {
		AudioplayerActivity activity = startWithOneTrack();
		download(activity);

		// Both the cache and the cell's status text must reflect the finished download.
		assertTrue(host.service(AudioCacheService.class).hasCachedFile(location(activity)));
		assertEquals("Downloaded", cellText(activity, 0, R.id.track_status));
	}

	@Test
	public void trackInfoOfADownloadedTrackShowsItsTags() throws IOException {
		AudioplayerActivity activity = startWithOneTrack();
		String path = download(activity);
		// The tags are registered under the downloaded file's path, the path getFilePath reported
		// for this track.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Rain at night");
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Clouds");
		// Duration is in milliseconds: 125000 ms is 125 s, that is 2 min 5 s, which the assertion
		// below expects as 02:05.
		ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");

		longPress(activity);

		// The track number comes from the item; the title, artist and duration come from the
		// registered tags.
		assertEquals("Track: 1\nTitle: Rain at night\nArtist: The Clouds\nDuration: 02:05", trackInfo());
		// The long-pressed cell stays activated while its info is shown.
		assertTrue(cell(activity, 0).isActivated());
		assertNull(shadowOf(activity).getDialogById(3));
	}

	@Test
	public void trackInfoWithoutADownloadShowsTheItemAlone() throws IOException {
		AudioplayerActivity activity = startWithOneTrack();

		longPress(activity);

		// Without a download there are no tags to read, so the item's track number is the whole
		// text.
		assertEquals("Track: 1", trackInfo());
	}

	@Test
	public void failedReadClosesTheProgressAndToasts() throws IOException {
		AudioplayerActivity activity = startWithOneTrack();
		String path = download(activity);
		// Registers an exception for that data source, so reading its metadata fails.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(path), new IllegalArgumentException());

		longPress(activity);

		assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getDialogById(3));
		assertEquals(1, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void aCopyUnderAnotherNameFillsTheTrackInfo() throws IOException {
		AudioplayerActivity activity = startWithOneTrack();
		AudioItem item = AudioplayerPlaylistManager.getLoadedPlaylist().tracks.get(0);
		TrackMetadata metadata = new TrackMetadata();
		metadata.artist = "The Clouds";

		// Calls the callback directly with metadata holding only an artist, without a long press
		// or the retriever.
		new AudioplayerActivity_MetadataCallback(activity, item).onMetadataLoaded(metadata);

		// The expected text has no Track or Title line; the description and location come from the
		// item.
		assertEquals("Artist: The Clouds\nDescription: Soft rain\nLocation: " + item.location, trackInfo());
	}
}
