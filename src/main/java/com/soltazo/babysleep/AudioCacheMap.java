/*
 * Keeps CacheItems per source URI in an access-ordered LinkedHashMap that read, write, merge and
 * the setters share under the map's own lock. Every setter goes through item(), which adds a
 * missing key and then trims, so any write can evict the least recently used entry and start
 * deleting its file; a read through get also counts as a use. Only status changes are reported,
 * via statusListener. Both listeners are transient, so a map returned by read has none until a
 * caller sets them.
 */
package com.soltazo.babysleep;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cached audio items by source URI, at most maxSize of them: adding one more drops the least
 * recently used item and deletes its file. Written to and read from a private cache file without
 * its listeners.
 */
class AudioCacheMap implements Serializable {

	private static final long serialVersionUID = 1L;

	interface FileDeleteListener {
		void onFileDeleted(String key, String path, boolean result);
	}

	/**
	 * With maxSize 0, any item added to EMPTY is trimmed away at once, so setters leave it empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	private final int maxSize;

	// In access order: the least recently used item comes first.
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	transient FileDeleteListener deleteListener;

	transient AudioCacheController.StatusListener statusListener;

	AudioCacheMap(int maxSize, FileDeleteListener deleteListener) {
		this.maxSize = maxSize;
		this.deleteListener = deleteListener;
	}

	/**
	 * Reads back an object stored by write; a missing file surfaces as FileNotFoundException from
	 * openFileInput, and a class that cannot be resolved as an IOException.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
			return (AudioCacheMap) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Synchronized so that no setter changes items while the map is serialized; MODE_PRIVATE
	 * replaces any earlier file of that name.
	 */
	synchronized void write(Context context, String filename) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE))) {
			out.writeObject(this);
		}
	}

	/**
	 * The folder of the cached files. On Android, java.io.tmpdir is the app's own cache folder.
	 */
	String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio").getPath();
	}

	/**
	 * A name for the file of a source URI, unique to that URI and ending in its base name.
	 */
	String createFileName(String uri) {
		// Example: a URI whose hashCode is 255 gives a name that starts with "ff_", followed by
		// the URI's base name.
		return Integer.toHexString(uri.hashCode()) + "_" + AudioCacheService.getBaseName(uri);
	}

	synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	/**
	 * Never returns null: a missing key gives CacheItem.empty(), which is not put into the map,
	 * while a present key moves to the most recently used end.
	 */
	synchronized CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.Status getStatus(String key) {
		return getItem(key).status;
	}

	String getFileName(String key) {
		return getItem(key).fileName;
	}

	String getFilePath(String key) {
		String fileName = getFileName(key);
		return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
	}

	synchronized boolean hasCachedFile(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached && item.fileName.length() > 0;
	}

	synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	synchronized void setCached(String key, boolean cached) {
		item(key).cached = cached;
	}

	synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		// The listener is called after the lock is released, so its code never runs while holding
		// this map's lock. It is read once into a local so that a concurrent change of the field
		// cannot null it between the check and the call.
		AudioCacheController.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}

	void setProgressStatus(String key, int progress, CacheItem.Status status) {
		setProgress(key, progress);
		setStatus(key, status);
	}

	/**
	 * Takes in the other map's items; where both hold a key, the other map's item wins.
	 */
	void merge(AudioCacheMap other) {
		Map<String, CacheItem> taken;
		// The two locks are taken one after the other and never together, so two maps merging into
		// each other cannot wait on each other.
		synchronized (other) {
			taken = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			// putAll counts as access. With maxSize 3, this map's a,b,c and the other map's d,b
			// give the order a,c,d,b, and trim then drops a.
			items.putAll(taken);
			trim();
		}
	}

	/**
	 * The item of key, added when missing.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			trim();
		}
		return item;
	}

	private void trim() {
		while (items.size() > maxSize) {
			Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
			final String key = eldest.getKey();
			// The path must be read before remove, because getFilePath of a removed key is empty
			// and the file would then be kept.
			final String path = getFilePath(key);
			items.remove(key);
			if (path.length() > 0) {
				// The listener is read when the delete reports back, not when the delete starts.
				new FileDeleteTask(result -> {
					FileDeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onFileDeleted(key, path, result);
					}
				}).execute(path);
			}
		}
	}
}
