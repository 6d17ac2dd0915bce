/*
 * Turns each queued intent into one HTTP download on the IntentService worker thread. Cancels
 * bypass the queue in onStartCommand and land in a shared set. The worker checks that set before
 * starting and between chunks. Every broadcast copies the request's extras, so receivers can tell
 * which download it belongs to.
 */
package com.soltazo.babysleep;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one intent at a time, and tells how it goes by local
 * broadcast: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. CANCEL stops the download
 * of its FROM_URI, whether running or still queued.
 */
public class FileDownloader extends IntentService {

	static final String ACTION_CANCEL = "com.soltazo.babysleep.FileDownloader.action.CANCEL";
	/**
	 * The event name is appended to this prefix; for example, the PROGRESS event is sent with
	 * action BROADCAST plus PROGRESS.
	 */
	private static final String BROADCAST = "com.soltazo.babysleep.FileDownloader.broadcast.";
	private static final String EXTRA = "com.soltazo.babysleep.extra.";

	// Source URIs whose download was cancelled; set on the main thread, read by the worker.
	private final Set<String> cancelled = ConcurrentHashMap.newKeySet();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Acted on at once: through the queue a cancel would come after the download it stops.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
		}
		// The cancel is still queued as well; onHandleIntent then returns on it without doing any
		// work.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		// remove both checks and clears the entry, so one cancel stops at most one request for the
		// URI.
		if (cancelled.remove(fromUri)) {
			broadcast("CANCELLED", intent);
			return;
		}
		broadcast("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		File file = new File(toPath);
		try {
			connection = (HttpURLConnection) new URL(fromUri).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// A status outside 200 to 299, such as 404, becomes an IOException and takes the ERROR
			// path.
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) {
				throw new IOException("HTTP " + code + " for " + fromUri);
			}
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared: text/html; charset=utf-8 is
			// checked as text/html.
			if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable type " + type + " for " + fromUri);
			}
			// This is -1 when the server sends no length; it is passed on unchanged as
			// TOTAL_BYTES.
			long total = connection.getContentLengthLong();
			long done = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				for (int count; (count = in.read(buffer)) > 0; ) {
					if (cancelled.remove(fromUri)) {
						// Closed before the delete so the partial file is no longer open; the
						// later automatic close then does nothing more.
						out.close();
						file.delete();
						broadcast("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, count);
					done += count;
					// putExtra changes the request intent itself, so DOWNLOADED and ERROR also
					// carry the last byte counts.
					broadcast("PROGRESS", intent.putExtra(EXTRA + "PROGRESS_BYTES", done)
							.putExtra(EXTRA + "TOTAL_BYTES", total));
				}
			}
			broadcast("DOWNLOADED", intent);
		} catch (IOException e) {
			// Also runs for failures before the output was opened, so any file already at TO_PATH
			// is removed.
			file.delete();
			broadcast("ERROR", intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
		} finally {
			// A cancel that came too late must not stop a later download of the same URI.
			cancelled.remove(fromUri);
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends the named broadcast with the extras of the download request, among them FROM_URI,
	 * TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT.
	 */
	private void broadcast(String name, Intent request) {
		Intent broadcast = new Intent(BROADCAST + name);
		// Receivers must list CATEGORY_DEFAULT in their filters, because a filter matches only if
		// it holds every category of the intent.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
