/*
 * Loads a cache file in the background, one start intent at a time on the IntentService worker
 * thread. AudioCacheMap.read reads the map and AudioCacheService.registerCache is handed it. The
 * outcome goes out as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR,
 * carrying FILENAME and the caller's MERGE_AND_DELETE flag, which is false when absent.
 */
package com.soltazo.babysleep;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME into a map and registers it under that name, then broadcasts
 * LOADED; FILE_NOT_FOUND or ERROR when it cannot. MERGE_AND_DELETE is passed back as it came.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
		String result;
		try {
			AudioCacheService.registerCache(filename, AudioCacheMap.read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught first because it is an IOException too, so a missing
			// file is told apart from other failures, including an unknown class, which read wraps
			// into an IOException.
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.soltazo.babysleep.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.babysleep.extra.FILENAME", filename);
		broadcast.putExtra("com.soltazo.babysleep.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.soltazo.babysleep.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
