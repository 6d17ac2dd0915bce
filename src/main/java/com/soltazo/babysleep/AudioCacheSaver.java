/*
 * Saves a registered cache map on request. Each intent names a file, AudioCacheService.findCache
 * supplies the map and AudioCacheMap.write stores it. A local broadcast ending in SAVED or ERROR
 * reports the outcome, with FILENAME. The service puts itself in the foreground in onCreate, using
 * the notification from foregroundNotification, which AudioCacheUpdater reuses.
 */
package com.soltazo.babysleep;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME to that private file, then broadcasts SAVED, or
 * ERROR when there is no such map or the write fails. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification a cache file service shows while it is in the foreground.
	 */
	static Notification foregroundNotification(Context context) {
		// The builder gets the channel id "audio_cache" and the platform's download icon.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(R.id.audio_cache_file_notification, foregroundNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.findCache(filename);
		// ERROR is the default, so a missing map and a failed write both end in it; only a
		// completed write changes it.
		String result = "ERROR";
		if (map != null) {
			try {
				map.write(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.soltazo.babysleep.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.soltazo.babysleep.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
