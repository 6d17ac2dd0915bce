/*
 * Lets a client of the audio cache start, cancel and delete downloads of files keyed by their
 * source URI, choose or merge a cache file by name, and read or set each item's progress, status,
 * cached flag and file. StatusListener is the callback type that AudioCacheMap keeps in its
 * statusListener field and calls from setStatus with the key and the new status.
 */
package com.soltazo.babysleep;

import android.app.PendingIntent;

/**
 * What a client of the audio cache can ask of it: downloads, deletes, the cache file in use and
 * the state of each cached item, keyed by the item's source URI.
 */
interface AudioCacheController {

	/**
	 * Told of every status change of a cached item.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}

	String getCacheDirectory();

	boolean startDownload(String fromUri);

	boolean downloadFile(String fromUri, boolean overwrite, boolean playNow, PendingIntent autoplayIntent);

	void cancelDownload(String fromUri);

	boolean deleteCached(String key);

	CacheItem getItem(String key);

	boolean isCached(String key);

	boolean hasCachedFile(String key);

	String getFilePath(String key);

	String getFileName(String key);

	void setProgress(String key, int progress);

	void setProgressStatus(String key, int progress, CacheItem.Status status);

	void setStatus(String key, CacheItem.Status status);

	void setCached(String key, boolean cached);

	void switchTo(String filename);

	void loadAndMerge(String filename);
}
