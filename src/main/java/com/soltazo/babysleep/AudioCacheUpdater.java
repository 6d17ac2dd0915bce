/*
 * Records a finished download in a cache file. The map comes from AudioCacheService.findCache, or
 * else from the file, or else is a new map of the default size. The file name, cached flag and
 * DOWNLOADED status are set on it before it is written back under the same name. Intents with any
 * other action are ignored and nothing is broadcast.
 */
package com.soltazo.babysleep;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY cached and downloaded at PATH in the cache file AUDIO_CACHE_FILENAME
 * (its registered map, else the file, else a new map) and saves that file. Broadcasts SAVED with
 * the extras it was given, or ERROR. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA = "com.soltazo.babysleep.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, AudioCacheSaver.foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.soltazo.babysleep.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String path = intent.getStringExtra(EXTRA + "PATH");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.findCache(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.read(this, filename);
				} catch (FileNotFoundException e) {
					// A new map has no delete listener, so if it trims an item, the file is
					// deleted without any report.
					map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
				}
			}
			// Only the last name element of PATH is kept: a PATH ending in "/audio/x.mp3" stores
			// "x.mp3", which getFilePath later joins to getDirectory.
			map.setFileName(key, new File(path).getName());
			map.setCached(key, true);
			// Status is set last, so a status listener on the map already sees the file name and
			// the cached flag.
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.write(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.soltazo.babysleep.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so receivers get KEY, PATH and
		// AUDIO_CACHE_FILENAME back.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
