package com.soltazo.babysleep;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Keeps the current audio cache map and coordinates downloading cached items
 * as well as loading, saving and merging cache files through helper services.
 */
public class AudioCacheService extends Service implements AudioCacheController
{
    /**
     * Static registry of cache maps keyed by cache filename, shared by every instance of this
     * service in the process. It stays null until the first registerCache call. A helper service
     * finds the map it must write or merge through this registry, so a map has to be registered
     * under its filename before that service is started.
     */
    private static Map<String, AudioCacheMap> cacheRegistry = null;
    private static final int DEFAULT_CACHE_SIZE = 1024;
    private String currentFilename = "";
    private String pendingFilename = "";

    private int foregroundCount;

    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.soltazo.babysleep.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
                // Only the outcome of the save this instance started is handled. Broadcasts for
                // any other filename are ignored.
                if (filename != null && filename.equals(savingFilename))
                {
                    lastSaveTime = System.currentTimeMillis();

                    // Broadcast that the save is done
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.soltazo.babysleep.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(savedIntent);

                    // Clearing savingFilename lets startSaver accept the same filename again.
                    // startSaver refuses while a save of that file is recorded as in progress.
                    savingFilename = "";

                    // Check to see if there is a pending file that needs to be loaded.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        // The load that waited for the save starts only after the save has
                        // finished, been cancelled or failed.
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.soltazo.babysleep.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    // Check to see if there is a pending file that needs to be loaded.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if ("com.soltazo.babysleep.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename))
                {
                    broadcastError();

                    savingFilename = "";

                    // Check to see if there is a pending file that needs to be loaded.
                    if (pendingFilename != null && pendingFilename.length() > 0)
                    {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.soltazo.babysleep.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
                // MERGE_AND_DELETE is set only by loadAndMerge. It separates a merge load from a
                // load of the current cache file.
                boolean loadAndDelete = intent.getBooleanExtra("com.soltazo.babysleep.extra.MERGE_AND_DELETE", false);

                if (filename != null && filename.length() > 0)
                {
                    if (loadAndDelete)
                    {
                        // Merge the loaded cache into the current cache map, then delete its file.
                        if (mergeAndDelete(filename))
                        {
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                    }
                    else
                    {
                        // A load for a file that is no longer current is dropped without a
                        // broadcast. Either way the load is over, so the file may be loaded again.
                        if (filename.equals(currentFilename))
                        {
                            // Use the loaded cache as the current one.
                            setCurrentFile(filename, true);

                            if (filename.equals(pendingFilename))
                            {
                                pendingFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();

                            broadcastLoaded(filename);
                        }
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.soltazo.babysleep.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            }
            else if ("com.soltazo.babysleep.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
                boolean loadAndDelete = intent.getBooleanExtra("com.soltazo.babysleep.extra.MERGE_AND_DELETE", false);
                // A missing file from a merge load is recorded in preferences so that loadAndMerge
                // skips it later. No error is broadcast for it.
                if (loadAndDelete)
                {
                    // Remember that this file does not exist
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename))
                {
                    broadcastError();

                    loadingFilename = "";
                }
            }
            else if ("com.soltazo.babysleep.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
                boolean loadAndDelete = intent.getBooleanExtra("com.soltazo.babysleep.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored, and only a load of the current file reports
                // an error.
                if (!loadAndDelete)
                {
                    if (filename != null && filename.equals(loadingFilename))
                    {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }


    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Get the filename from the intent, if it exists, compare it to the current audio cache filename
            String intentFilename = intent.getStringExtra("com.soltazo.babysleep.extra.AUDIO_CACHE_FILENAME");
            // Downloads started by this service carry currentFilename. Events tagged with another
            // cache file are still handled here whenever their key exists in the current map.
            boolean intentFilenameIsCurrent = (intentFilename != null && intentFilename.equals(currentFilename));

            if ("com.soltazo.babysleep.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromPath = intent.getStringExtra("com.soltazo.babysleep.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && (intentFilenameIsCurrent
                        || cacheMap.contains(fromPath)))
                {
                    String toPath = intent.getStringExtra("com.soltazo.babysleep.extra.TO_PATH");

                    // Set the status to downloading and notify any observers about the change
                    cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADING);

                    // Set this file path as pending, unless the download belongs to another
                    // cache file: its end must not undo this service's foreground count
                    if (intentFilenameIsCurrent)
                    {
                        addPendingDownload(fromPath);
                    }

                    // Send a broadcast to indicate the progress
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra("com.soltazo.babysleep.extra.FROM_URI", fromPath);
                    downloadingIntent.putExtra("com.soltazo.babysleep.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // The action holds a single value, so at most one of these branches matches, even
            // though this branch starts with a plain if rather than else if.
            if ("com.soltazo.babysleep.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromPath = intent.getStringExtra("com.soltazo.babysleep.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (intentFilenameIsCurrent || cacheMap.contains(fromPath))
                    {
                        String toPath = intent.getStringExtra("com.soltazo.babysleep.extra.TO_PATH");

                        // Set the status to downloaded and notify any observers about the change
                        cacheMap.setCached(fromPath, true);
                        cacheMap.setStatus(fromPath, CacheItem.Status.DOWNLOADED);

                        // If we were supposed to play it, play it now
                        boolean playNow = intent.getBooleanExtra("com.soltazo.babysleep.extra.AUTOPLAY", false);
                        if (playNow)
                        {
                            PendingIntent playIntent = intent.getParcelableExtra("com.soltazo.babysleep.extra.AUTOPLAY_INTENT");
                            if (playIntent != null)
                            {
                                try
                                {
                                    playIntent.send();
                                }
                                catch(PendingIntent.CanceledException ex)
                                {
                                }
                            }
                        }

                        // Leave the foreground afterwards if this download belongs to this service
                        boolean stopForeground = intentFilenameIsCurrent || isPending(fromPath);

                        // We no longer need to track this file's status locally
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that the download is done
                        broadcastDownloaded(fromPath, toPath);

                        // If we were in foreground mode, the download has finished so stop foreground
                        if (stopForeground)
                        {
                            // Each finished download that this service counted undoes one
                            // showForegroundNotification. The clamp to zero keeps an extra
                            // finishing event from driving the count negative. Foreground mode
                            // ends only when no counted download remains.
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                // Automatically save the cache if we had a change
                                saveIfChanged();

                                // We are no longer in the foreground
                                stopForeground(true);
                            }
                        }
                    }
                    // The download belongs to a different cache file, so that file's record is
                    // updated by AudioCacheUpdater rather than in this map. This runs even when
                    // the key also exists in cacheMap.
                    if (!intentFilenameIsCurrent)
                    {
                        // Update the file record in the cache map in the intent for the associated
                        // cache file, if it exists
                        String toPath = intent.getStringExtra("com.soltazo.babysleep.extra.TO_PATH");

                        if (intentFilename != null && !intentFilename.isEmpty()
                                && fromPath != null && !fromPath.isEmpty()
                                && toPath != null && !toPath.isEmpty())
                        {

                            final Context applicationContext = getApplicationContext();
                            Intent updaterIntent = new Intent(
                                    "com.soltazo.babysleep.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, applicationContext, AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                Bundle extras = intent.getExtras();
                                // All extras from the downloader broadcast are copied, including
                                // AUTOPLAY and AUTOPLAY_INTENT, so they travel with the update
                                // request. The explicit puts below replace any copied values with
                                // the same names.
                                updaterIntent.putExtras(extras);
                            }
                            updaterIntent.putExtra("com.soltazo.babysleep.extra.AUDIO_CACHE_FILENAME", intentFilename);
                            updaterIntent.putExtra("com.soltazo.babysleep.extra.KEY", fromPath);
                            updaterIntent.putExtra("com.soltazo.babysleep.extra.PATH", toPath);

                            // On Android O and later the started service has to call
                            // startForeground shortly after it is started this way.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            else if ("com.soltazo.babysleep.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromPath = intent.getStringExtra("com.soltazo.babysleep.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && (intentFilenameIsCurrent
                        || cacheMap.contains(fromPath)))
                {
                    long progressBytes = intent.getLongExtra("com.soltazo.babysleep.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.soltazo.babysleep.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.soltazo.babysleep.extra.TO_PATH");
                    String displayName = (toPath != null) ? getBaseName(toPath) : "";

                    Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                    // This uses the same id as the foreground notification, so each update
                    // replaces that notification instead of adding a new one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            else if ("com.soltazo.babysleep.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromPath = intent.getStringExtra("com.soltazo.babysleep.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && (intentFilenameIsCurrent
                        || cacheMap.contains(fromPath)))
                {
                    cacheMap.setStatus(fromPath, CacheItem.Status.CANCELLED);

                    boolean stopForeground = intentFilenameIsCurrent || isPending(fromPath);

                    // We no longer need to track this file's status locally
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromPath);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // If we were in foreground mode, the download has finished so stop foreground
                    if (stopForeground)
                    {
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            // Automatically save the cache if we had a change
                            saveIfChanged();

                            // We are no longer in the foreground
                            stopForeground(true);
                        }
                    }
                }
            }

            else if ("com.soltazo.babysleep.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromPath = intent.getStringExtra("com.soltazo.babysleep.extra.FROM_URI");
                if (fromPath != null && fromPath.length() > 0 && (intentFilenameIsCurrent
                        || cacheMap.contains(fromPath)))
                {
                    cacheMap.setStatus(fromPath, CacheItem.Status.ERROR);

                    // Get the error message, if any, and broadcast it
                    String errorMessage = intent.getStringExtra("com.soltazo.babysleep.extra.ERROR_MESSAGE");
                    // The message goes in ERROR_MESSAGE and the key in FILE.
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        broadcastErrorMessage(fromPath, errorMessage);
                    }
                    else
                    {
                        // Broadcast an empty file error by itself
                        broadcastError();
                    }

                    boolean stopForeground = intentFilenameIsCurrent || isPending(fromPath);

                    // We no longer need to track this file's status locally
                    if (pendingDownloads != null)
                    {
                        pendingDownloads.remove(fromPath);
                        if (pendingDownloads.isEmpty())
                        {
                            pendingDownloads = null;
                        }
                    }

                    // If we were in foreground mode, the download has finished so stop foreground
                    if (stopForeground)
                    {
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;

                            // Automatically save the cache if we had a change
                            saveIfChanged();

                            // We are no longer in the foreground
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }


    /**
     * Receives results for downloads that belonged to another cache file and were passed to
     * AudioCacheUpdater. Only keys still in pendingDownloads affect the foreground count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.soltazo.babysleep.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String fromPath = intent.getStringExtra("com.soltazo.babysleep.extra.KEY");
                if (fromPath != null && fromPath.length() > 0)
                {
                    String toPath = intent.getStringExtra("com.soltazo.babysleep.extra.PATH");

                    // If we were supposed to play it, play it now
                    boolean playNow = intent.getBooleanExtra("com.soltazo.babysleep.extra.AUTOPLAY", false);
                    if (playNow)
                    {
                        PendingIntent playIntent = intent.getParcelableExtra("com.soltazo.babysleep.extra.AUTOPLAY_INTENT");
                        if (playIntent != null)
                        {
                            try
                            {
                                playIntent.send();
                            }
                            catch(PendingIntent.CanceledException ex)
                            {
                            }
                        }
                    }

                    // Leave the foreground afterwards if this download is tracked locally
                    boolean stopForeground = isPending(fromPath);
                    if (isPending(fromPath))
                    {
                        // We no longer need to track this file's status locally
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast that the download is done
                        broadcastDownloaded(fromPath, toPath);

                        // If we were in foreground mode, the download has finished so stop foreground
                        if (stopForeground)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                // Automatically save the cache if we had a change
                                saveIfChanged();

                                // We are no longer in the foreground
                                stopForeground(true);
                            }
                        }
                    }
                    else
                    {
                        // Broadcast that the download is done
                        broadcastDownloaded(fromPath, toPath);
                    }
                }
                // Each updater action is handled once and then the method returns, so later checks
                // never see it.
                return;
            }

            // A cancelled update sends no broadcast. It only undoes the local tracking and the
            // foreground count.
            if ("com.soltazo.babysleep.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String fromPath = intent.getStringExtra("com.soltazo.babysleep.extra.KEY");
                if (fromPath != null && fromPath.length() > 0)
                {
                    if (isPending(fromPath))
                    {
                        boolean stopForeground = isPending(fromPath);

                        // We no longer need to track this file's status locally
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // If we were in foreground mode, the download has finished so stop foreground
                        if (stopForeground)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                // Automatically save the cache if we had a change
                                saveIfChanged();

                                // We are no longer in the foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }

            // A failed update sends no error broadcast. It only undoes the local tracking and the
            // foreground count.
            if ("com.soltazo.babysleep.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String fromPath = intent.getStringExtra("com.soltazo.babysleep.extra.KEY");
                if (fromPath != null && fromPath.length() > 0) {
                    if (isPending(fromPath))
                    {

                        boolean stopForeground = isPending(fromPath);

                        // We no longer need to track this file's status locally
                        if (pendingDownloads != null)
                        {
                            pendingDownloads.remove(fromPath);
                            if (pendingDownloads.isEmpty())
                            {
                                pendingDownloads = null;
                            }
                        }

                        // If we were in foreground mode, the download has finished so stop foreground
                        if (stopForeground)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;

                                // Automatically save the cache if we had a change
                                saveIfChanged();

                                // We are no longer in the foreground
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Every call adds one to foregroundCount, and each one must be balanced by a finishing
     * download event. Repeated calls reuse one notification id, so they update a single
     * notification.
     */
    private void showForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null or empty filename is ignored. A null map removes the entry for filename, and any
     * other map replaces what is already there. The registry is created on first use.
     */
    public static void registerCache(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0)
        {
            if (cacheRegistry == null)
            {
                cacheRegistry = new ConcurrentHashMap<>();
            }
            if (cacheRegistry != null)
            {
                if (map != null)
                {
                    cacheRegistry.put(filename, map);
                }
                else
                {
                    cacheRegistry.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, for an unused name, or before anything has been registered.
     */
    public static AudioCacheMap findCache(String filename)
    {
        if (filename == null || filename.length() == 0 || cacheRegistry == null)
        {
            return null;
        }
        return cacheRegistry.get(filename);
    }

    /**
     * Records in private preferences that filename should not be loaded for merging. For example,
     * "a.cache" is stored as the key "notfound_a.cache" with the value true. apply() writes in the
     * background.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null)
            {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    String prefName = "notfound_" + filename;
                    editor.putBoolean(prefName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Replaces the current map with the loaded map for filename after folding the current entries
     * into it, then deletes the loaded file and forgets it. It refuses the current file itself,
     * and it returns false and leaves the file alone when nothing is registered under filename. In
     * that case the caller sends no LOADED broadcast.
     */
    private boolean mergeAndDelete(String filename)
    {
        if (filename == null || filename.length() == 0 || filename.equals(currentFilename))
        {
            return false;
        }
        AudioCacheMap map = findCache(filename);
        if (map == null)
        {
            return false;
        }
        if (map != null)
        {
            map.deleteListener = deleteListener;
            map.statusListener = statusListener;

            if (map != cacheMap && cacheMap != null)
            {
                // The current map's entries go into the loaded map, and the loaded map then
                // becomes the current one. A map merged with itself is skipped.
                map.merge(cacheMap);
            }
            cacheMap = map;
            // The merged map is now the one registered under the current cache filename, so a
            // later save writes the combined contents.
            registerCache(currentFilename, cacheMap);
        }

        // Delete the file from the disk cache
        File file = getFileStreamPath(filename);
        String path = file.getAbsolutePath();
        if (file.exists())
        {
            FileDeleteTask deleteTask = new FileDeleteTask(deleteResult -> {
            });
            deleteTask.execute(path);
        }

        // Mark this filename as not found, so it is not loaded again
        markNotFound(this, filename);

        // Remove this cache from the registry
        if (filename != null && filename.length() > 0 && cacheRegistry != null)
        {
            cacheRegistry.remove(filename);
        }

        return true;
    }
    /**
     * Starts a save of the current file only when a status change is newer than the last completed
     * save.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Holds the source URIs of downloads this instance started and has not yet seen finish. It is
     * null whenever empty.
     */
    private Set<String> pendingDownloads;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    static int getDefaultCacheSize()
    {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Does nothing for an empty filename, for a null map, or while a save of the same filename is
     * already in progress. savingFilename is set before the saver starts so that its completion
     * broadcast can be matched.
     */
    private void startSaver(String filename, AudioCacheMap writeMap)
    {
        if (filename == null || filename.length() == 0 || writeMap == null)
        {
            return;
        }
        if (filename.equals(savingFilename))
        {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);

        // Pass the cache to the service that will write it
        registerCache(filename, writeMap);

        intent.putExtra("com.soltazo.babysleep.extra.FILENAME", filename);

        savingFilename = filename;

        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * A second request for the file already loading is ignored. loadingFilename is cleared again
     * by the loader receiver. Starting a load also satisfies a pending request for the same file.
     */
    final void startLoader(String filename)
    {
        if (filename == null || filename.length() == 0)
        {
            return;
        }
        if (filename.equals(loadingFilename))
        {
            return;
        }
        Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);

        intent.putExtra("com.soltazo.babysleep.extra.FILENAME", filename);

        loadingFilename = filename;

        startService(intent);

        if (filename.equals(pendingFilename))
        {
            pendingFilename = "";
        }
    }

    /**
     * A failed delete is reported as an error message that includes the path, and a successful one
     * as DELETED.
     */
    private AudioCacheMap.FileDeleteListener deleteListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String key, String path, boolean result) {
            if (result) {
                // Broadcast that the cached file's key has been deleted
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run in the order they are written, so deleteListener must stay declared
     * above this line or the map would be built with a null listener. statusListener is declared
     * below and is still null here, which is why onCreate attaches it afterwards.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);

    /**
     * Every status change advances lastChangeTime, which makes hasPendingChanges true until the
     * next completed save. The status is sent as the enum constant's name.
     */
    private AudioCacheController.StatusListener statusListener = new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            // Record the time that this change was made
            lastChangeTime = System.currentTimeMillis();

            // Broadcast the key whose status changed as well as how it changed
            Intent intent = new Intent();
            intent.setAction("com.soltazo.babysleep.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.soltazo.babysleep.extra.STATUS", status.name());
            intent.putExtra("com.soltazo.babysleep.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            // Notify the override observer as well
            if (externalListener != null) {
                externalListener.onStatusChanged(key, status);
            }
        }
    };

    private AudioCacheController.StatusListener externalListener;

    /**
     * These stay null until onCreate sets them to "". A null value never equals a filename, so
     * startSaver and startLoader behave the same either way.
     */
    private String savingFilename;
    private String loadingFilename;
    /**
     * Both times start at zero, so a new instance has no pending changes until the first status
     * change.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;



    /**
     * One builder is created and reused, so progress updates change the same notification. The
     * channel id must match the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
                    ;
        }
        return notificationBuilder;
    }

    /**
     * Gets a filename out of the URI, path, URL, or other base URI string.
     * @param uri URI
     * @return The file's base name
     */
    static String getBaseName(String uri)
    {
        if (uri == null)
        {
            return "";
        }
        int lastSlashPos = uri.lastIndexOf('/');
        if (lastSlashPos < 0)
        {
            lastSlashPos = uri.lastIndexOf('\\');
        }
        if (lastSlashPos >= 0)
        {
            return uri.substring(lastSlashPos + 1);
        }
        return uri;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward. This channel uses low importance
        // and has no lights, vibration, badge or lock-screen content.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Create the media cache map
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
        {
            cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // statusListener is attached here rather than in the initializer because, in declaration
        // order, it does not exist yet when cacheMap is first built.
        cacheMap.statusListener = statusListener;

        // Only create the downloader receiver if it is not already running
        if (downloaderReceiver == null)
        {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.soltazo.babysleep.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.soltazo.babysleep.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.soltazo.babysleep.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.soltazo.babysleep.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.soltazo.babysleep.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
            }
        }

        // Only create the saver receiver if it is not already running
        if (saverReceiver == null)
        {
            IntentFilter saverIntentFilter = new IntentFilter("com.soltazo.babysleep.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.soltazo.babysleep.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.soltazo.babysleep.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
                // This turns the initial null into "" so that later comparisons see no save in
                // progress.
                savingFilename = "";
            }
        }

        // Only create the loader receiver if it is not already running
        if (loaderReceiver == null)
        {
            IntentFilter loaderIntentFilter = new IntentFilter("com.soltazo.babysleep.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.soltazo.babysleep.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.soltazo.babysleep.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.soltazo.babysleep.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
                loadingFilename = "";
            }
        }

        // Only create the updater receiver if it is not already running
        if (updaterReceiver == null)
        {
            IntentFilter updaterIntentFilter = new IntentFilter("com.soltazo.babysleep.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.soltazo.babysleep.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.soltazo.babysleep.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // The receivers are unregistered first, so the save started below finishes without this
        // instance hearing about it.
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // The map may still be held in the static registry, so its listeners are detached to stop
        // it reporting into a destroyed service.
        if (cacheMap != null)
        {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START_NOT_STICKY below means the system never restarts this service with a null intent.
        String action = intent.getAction();
        if (action.equals("com.soltazo.babysleep.AudioCache.action.START"))
        {
            // Do nothing
        }
        else if (action.equals("com.soltazo.babysleep.AudioCache.action.SAVE_CACHE"))
        {
            String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
            // A missing filename falls back to the current cache file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.soltazo.babysleep.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED the save runs even when nothing has changed.
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCache(filename);
            }
        }
        else if (action.equals("com.soltazo.babysleep.AudioCache.action.LOAD_CACHE"))
        {
            String filename = intent.getStringExtra("com.soltazo.babysleep.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
            {
                filename = currentFilename;
            }

            startLoader(filename);
        }
        else if (action.equals("com.soltazo.babysleep.AudioCache.action.SET_ITEM"))
        {
            // Do nothing
        }
        else if (action.equals("com.soltazo.babysleep.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.soltazo.babysleep.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.soltazo.babysleep.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.soltazo.babysleep.extra.AUTOPLAY", false);

            PendingIntent autoplayIntent = intent.getParcelableExtra("com.soltazo.babysleep.extra.AUTOPLAY_INTENT");

            downloadFile(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.soltazo.babysleep.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.soltazo.babysleep.extra.FROM_URI");
            deleteCached(fromUri);
        }

        // Do not restart the service if it is killed
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent)
    {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     * Adds a file path to the list of "pending" downloads for this controller.
     * @param filePath File path
     */
    private void addPendingDownload(String filePath)
    {
        if (pendingDownloads == null)
        {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(filePath);
    }

    /**
     * Returns true if the file downloader is currently downloading the file specified.
     * @param filePath File path
     * @return True if already pending download in the local tracker list.
     */
    final boolean isPending(String filePath)
    {
        return pendingDownloads != null && filePath != null
                && pendingDownloads.contains(filePath);
    }

    // Override methods of the AudioCacheController interface

    @Override
    public final String getCacheDirectory() {
        String directory = "";
        if (cacheMap != null) {
            directory = cacheMap.getDirectory();
        }
        return directory;
    }

    @Override
    public final boolean startDownload(String fromUri)
    {
        return downloadFile(fromUri, false, false, null);
    }

    @Override
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean playNow, PendingIntent autoplayIntent)
    {
        // A download already tracked returns true without counting a second foreground request.
        if (isPending(fromUri))
        {
            return true;
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            // Check if it's already downloaded and exists in storage
            if (!overwrite && cacheMap.hasCachedFile(fromUri))
            {
                String toPath = cacheMap.getFilePath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists())
                {
                    // Skip downloading the file again since it already exists
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);

                    broadcastAlreadyInCache(fromUri, toPath);

                    return true;
                }
            }

            // Otherwise, go ahead and download it again
            if (NetworkUtil.isNetworkAvailable())
            {
                // Mark the item as queued for download
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                // Make the directory for the cache file if it doesn't exist
                File downloadFolder = new File(cacheMap.getDirectory());
                downloadFolder.mkdirs();

                // Get the filename and add it to the cache item
                String cacheFilename = cacheMap.createFileName(fromUri);
                cacheMap.setFileName(fromUri, cacheFilename);

                Intent intent = new Intent(this, FileDownloader.class);

                // The data source URI to download from
                intent.putExtra("com.soltazo.babysleep.extra.FROM_URI", fromUri);

                // The data target is the local cache path
                intent.putExtra("com.soltazo.babysleep.extra.TO_PATH", cacheMap.getFilePath(fromUri));

                // The accept header restricts the types of files to be downloaded
                intent.putExtra("com.soltazo.babysleep.extra.ACCEPT_HEADER", "audio/*");

                // If service should play this file after it's downloaded
                intent.putExtra("com.soltazo.babysleep.extra.AUTOPLAY", playNow);

                // Tells the downloader what cache this file needs to be added to
                intent.putExtra("com.soltazo.babysleep.extra.AUDIO_CACHE_FILENAME", currentFilename);

                // Set the current timestamp
                intent.putExtra("com.soltazo.babysleep.extra.TIMESTAMP", System.currentTimeMillis());

                // An optional intent supplied by the caller to start playing the audio
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.soltazo.babysleep.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                // Do not overwrite an existing file
                intent.putExtra("com.soltazo.babysleep.extra.OVERWRITE", false);

                // Tell the downloader which mime types are not acceptable
                ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.soltazo.babysleep.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a download that starts counts for the foreground. Clearing the content
                // text keeps the previous file's name from showing.
                notificationBuilder = getNotificationBuilder().setContentText("");
                showForegroundNotification(getNotificationBuilder().build());

                startService(intent);

                // Track this download locally
                addPendingDownload(fromUri);

                return true;
            }
        }
        return false;
    }

    @Override
    public final void cancelDownload(String fromUri)
    {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            // Only queued or downloading items are sent a cancel request. Any other status is left
            // alone.
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
            {
                Intent intent = new Intent("com.soltazo.babysleep.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                // The data source URI of the download to cancel
                intent.putExtra("com.soltazo.babysleep.extra.FROM_URI", fromUri);

                // Time of the cancel request
                intent.putExtra("com.soltazo.babysleep.extra.TIMESTAMP", System.currentTimeMillis());

                // Tells the downloader what cache this file belongs to
                intent.putExtra("com.soltazo.babysleep.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    @Override
    public final boolean deleteCached(String key)
    {
        if (cacheMap == null || key == null || key.length() == 0 || !cacheMap.hasCachedFile(key))
        {
            return false;
        }
        // Invalidate the cache status and delete it from storage
        final String path = cacheMap.getFilePath(key);
        // An entry without a path reports success without changing its cached flag.
        if (path == null || path.length() == 0)
        {
            return true;
        }

        File file = new File(path);

        if (file.exists())
        {
            // The map is updated only after the background delete reports its result. A file that
            // is already missing is marked uncached immediately, and no DELETED broadcast is sent
            // for it.
            FileDeleteTask deleteTask = new FileDeleteTask((boolean result) -> {
                if (result)
                {
                    cacheMap.setCached(key, false);
                    cacheMap.setStatus(key, CacheItem.Status.READY);
                    broadcastDeleted(key, path);

                }
                else
                {
                    broadcastErrorMessage(key,
                            getString(R.string.unable_to_delete_file, path));
                }
            });
            deleteTask.execute(path);
        }
        else
        {
            cacheMap.setCached(key, false);
            cacheMap.setStatus(key, CacheItem.Status.READY);
        }
        return true;
    }

    @Override
    public final CacheItem getItem(String key)
    {
        CacheItem item;
        if (cacheMap != null)
        {
            item = cacheMap.getItem(key);
        }
        else
        {
            item = CacheItem.empty();
        }
        return item;
    }

    @Override
    public final boolean isCached(String key)
    {
        boolean result = false;
        if (cacheMap != null)
        {
            result = cacheMap.contains(key);
        }
        return result;
    }

    @Override
    public final boolean hasCachedFile(String key)
    {
        boolean result = false;
        if (cacheMap != null)
        {
            result = cacheMap.hasCachedFile(key);
        }
        return result;
    }

    @Override
    public final String getFilePath(String key)
    {
        String result = "";
        if (cacheMap != null)
        {
            result = cacheMap.getFilePath(key);
        }
        return result;
    }

    @Override
    public final String getFileName(String key)
    {
        String result = "";
        if (cacheMap != null)
        {
            result = cacheMap.getFileName(key);
        }
        return result;
    }

    // Set the progress of an item
    @Override
    public final void setProgress(String key, int progress)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgress(key, progress);
        }
    }

    // Used to manually set the progress and the status of an item
    @Override
    public final void setProgressStatus(String key, int progress, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setProgressStatus(key, progress, status);
        }
    }

    // Set the status of an item
    @Override
    public final void setStatus(String key, CacheItem.Status status)
    {
        if (cacheMap != null)
        {
            cacheMap.setStatus(key, status);
        }
    }

    @Override
    public final void setCached(String key, boolean cached)
    {
        if (cacheMap != null)
        {
            cacheMap.setCached(key, cached);
        }
    }

    /**
     * filename must not be null. Switching to the current file does nothing.
     */
    @Override
    public final void switchTo(String filename)
    {
        if (filename.length() == 0)
        {
            return;
        }
        if (cacheMap != null)
        {
            if (filename.equals(currentFilename))
            {
                return;
            }
            // Without a current cache file, merge the current map into the new cache
            if (currentFilename == null || currentFilename.length() <= 0)
            {
                setCurrentFile(filename, true);
                return;
            }
            // Save the current cache before switching to the new one
            registerCache(currentFilename, cacheMap);
            saveCache(currentFilename);
        }
        setCurrentFile(filename, false);
    }

    /**
     * An unregistered filename gets a placeholder map, registered at once, while the loader reads
     * the file: the current map when merge is set, so that its entries are merged in later, else an
     * empty one. The later LOADED event calls back here with merge set. A registered map is reused,
     * and its listeners are pointed at this service.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap nextMap = findCache(filename);
        if (nextMap == null)
        {
            if (!merge || cacheMap == null)
            {
                cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            }
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);

            // Have the loading service load the cache from storage
            startLoader(filename);
        }
        else
        {
            // Use the registered cache and point its listeners to this service.
            nextMap.deleteListener = deleteListener;
            nextMap.statusListener = statusListener;

            if (merge && cacheMap != null && nextMap != cacheMap)
            {
                nextMap.merge(cacheMap);
            }

            cacheMap = nextMap;
        }
        currentFilename = filename;
    }

    /**
     * The request is skipped for a file already recorded as missing and for the current file. The
     * result arrives with MERGE_AND_DELETE and is handled by mergeAndDelete. loadingFilename is
     * not set, so repeated merge requests are not deduplicated.
     */
    @Override
    public final void loadAndMerge(String filename)
    {
        // Checks to see if the file requested has already been proven not to exist on disk
        if (filename.length() > 0)
        {
            boolean notFound = false;
            if (filename.length() > 0)
            {
                SharedPreferences preferences = getSharedPreferences(
                        "AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null)
                {
                    String prefName = "notfound_" + filename;
                    notFound = preferences.getBoolean(prefName, false);
                }
            }

            // Load the file to merge it into the current cache, unless it is the current cache itself.
            if (!notFound && !filename.equals(currentFilename))
            {
                Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                intent.putExtra("com.soltazo.babysleep.extra.FILENAME", filename);
                intent.putExtra("com.soltazo.babysleep.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    // Local broadcasts
    final void broadcastDownloaded(String fromPath, String toPath)
    {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.soltazo.babysleep.extra.FROM_URI", fromPath);
        downloadedIntent.putExtra("com.soltazo.babysleep.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        // Broadcast that the file is already available
        Intent availableIntent = new Intent();
        availableIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.ALREADY_IN_CACHE");
        availableIntent.addCategory(Intent.CATEGORY_DEFAULT);
        availableIntent.putExtra("com.soltazo.babysleep.extra.FROM_URI", fromUri);
        availableIntent.putExtra("com.soltazo.babysleep.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(availableIntent);
    }

    final void broadcastLoaded(String filename)
    {
        // Broadcast that the file has been loaded
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.soltazo.babysleep.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    final void broadcastCancelled(String filename)
    {
        // Broadcast that loading or saving the file has been cancelled
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.soltazo.babysleep.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    final void broadcastDeleted(String key, String path)
    {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.soltazo.babysleep.extra.FROM_URI", key);
        deletedIntent.putExtra("com.soltazo.babysleep.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastError()
    {
        // Broadcast an error without details
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // This error names no file, so FILE is sent empty.
        errorIntent.putExtra("com.soltazo.babysleep.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String file, String message)
    {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.soltazo.babysleep.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

        errorIntent.putExtra("com.soltazo.babysleep.extra.ERROR_MESSAGE", message);

        errorIntent.putExtra("com.soltazo.babysleep.extra.FILE", file);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * A change in the same millisecond as the last completed save counts as saved. For example, a
     * change at 1000 and a save at 1000 gives false. lastSaveTime advances only on a SAVED
     * broadcast for the file being saved.
     */
    private boolean hasPendingChanges()
    {
        return (lastChangeTime > lastSaveTime);
    }
    /**
     * This is set in onCreate. Every broadcast this service sends or receives goes through this
     * process-local manager.
     */
    LocalBroadcastManager broadcastManager;
}
