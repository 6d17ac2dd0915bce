/*
 * Runs playlist loading, saving and expanding as queued jobs on the IntentService worker thread.
 * Each job reports its outcome as a local broadcast and records a status both in a field and in
 * SharedPreferences, which the static helpers read. Loading and expanding put their result into
 * the static current playlist, which later SAVE and EXPAND jobs read. CANCEL is acted on in
 * onStartCommand on the main thread, where it flags the storage or expander the worker may be
 * using.
 */
package com.soltazo.babysleep;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587856869_cfcbe6cb2c_PlaylistManager extends IntentService {
    /**
     * Also names the SharedPreferences file that holds the status, so getStatus and putStatusPref
     * must keep using the same name.
     */
    private static final String PREFIX = "com.soltazo.babysleep.Audioplayer_1587856869_cfcbe6cb2c.PlaylistManager";
    public static final String ACTION_LOAD = PREFIX + ".action.LOAD",
                               ACTION_SAVE = PREFIX + ".action.SAVE",
                               ACTION_EXPAND = PREFIX + ".action.EXPAND",
                               ACTION_CANCEL = PREFIX + ".action.CANCEL",
                               BROADCAST_PLAYLIST_SAVED = PREFIX + ".broadcast.PLAYLIST_SAVED",
                               BROADCAST_PLAYLIST_LOADED = PREFIX + ".broadcast.PLAYLIST_LOADED",
                               BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + ".broadcast.PLAYLIST_NOT_LOADED",
                               BROADCAST_PLAYLIST_EXPANDED = PREFIX + ".broadcast.PLAYLIST_EXPANDED",
                               BROADCAST_ERROR = PREFIX + ".broadcast.ERROR";
    private static final String EXTRA_PREFIX = "com.soltazo.babysleep.PlaylistManager";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME",
                               EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS",
                               EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID",
                               EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID",
                               EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID",
                               EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID",
                               EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING",
                               EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS",
                               EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Static, so it outlives this service instance; it is replaced only by a successful load or
     * expand broadcast or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once set every later job in this same
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    /**
     * A maximum age of 0 makes loadPlaylist accept a file of any age; an intent without this extra
     * would instead get the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587856869_cfcbe6cb2c_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name must match a
     * PlaylistStatus constant or Enum.valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = ctx.getSharedPreferences(PREFIX, MODE_PRIVATE);
        if(prefs != null && prefs.contains(Keys.STATUS))
            ret = PlaylistStatus.valueOf(prefs.getString(Keys.STATUS, PlaylistStatus.UNKNOWN.name()));
        return ret;
    }

    /**
     * Gives PREFIX with a trailing dot appended.
     */
    public static String getPrefix() {
        return PREFIX + ".";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audioplayer_1587856869_cfcbe6cb2c_PlaylistManager() {
        super("Audioplayer_1587856869_cfcbe6cb2c_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            // IntentService hands intents to onHandleIntent one at a time, so a CANCEL is handled
            // here, before it would queue behind the running job.
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(loader != null)
                    loader.cancelReason = Playlist.PlaylistStorage.CancelReason.REQUESTED;
                if(expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super, so it later reaches onHandleIntent, which
        // does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for a save is left running so that an in-progress write is not interrupted
        // when the service stops.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelReason = Playlist.PlaylistStorage.CancelReason.REQUESTED;

        if(expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent == null)
            return;

        final String action = intent.getAction();
        if(ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra the limit is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
            final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
            // The error broadcast carries status ERROR_LOADING; a null filename is left out of it.
            if(filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            }
            else {
                // Returns null for a stale, missing or unreadable file, and loadPlaylist has
                // already stored the matching status for the not-loaded broadcast.
                final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
                // Cancellation is checked after loading, so even a playlist that was read is
                // reported as CANCELLED_LOADING and is not made current.
                if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else if(playlist != null)
                    broadcastPlaylistLoaded(playlist, filename);
                else
                    broadcastPlaylistNotLoaded(filename);
            }
        }
        else if(ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // SAVE writes the static current playlist and takes only a filename from the intent;
            // savePlaylist reports ERROR_SAVING if there is none.
            final Playlist playlist = getCurrentPlaylist();
            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        }
        else if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            final Playlist playlist = getCurrentPlaylist();
            if(playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // The id is kept so that every later error broadcast can name the playlist.
            final String plid = playlist.id;
            // A missing extra gives 0, and getStringArray(0) throws Resources.NotFoundException,
            // so callers must pass all four array ids.
            final int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this test, but savePlaylist then rejects it with
            // ERROR_SAVING.
            final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            final Playlist expandedPlaylist;
            // A CANCEL that arrived before this job started stops it before any resources are
            // read.
            if(cancelled) {
                expandedPlaylist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else {
                if (playlist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // The expander copies the id, name and metadata from the current playlist,
                        // then gets the four string arrays in the order files, titles,
                        // descriptions, track types.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (expander != null) {
                            final String[] files = res.getStringArray(files_res_id);
                            final String[] titles = res.getStringArray(titles_res_id);
                            final String[] descriptions = res.getStringArray(descriptions_res_id);
                            final String[] track_types = res.getStringArray(track_types_res_id);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.version = playlist.version;
                            expandedPlaylist = expander
                                    .addTracks(files, titles, descriptions, track_types)
                                    .build();
                        } else
                            expandedPlaylist = null;
                    } else
                        expandedPlaylist = null;
                } else
                    expandedPlaylist = null;
            }
            // Cancellation that happened while building wins over a built result, so that result
            // is dropped.
            if(expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, plid);
            }
            else if(expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told first; the broadcast then makes the expanded playlist
                // current, so a later SAVE writes it.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                broadcastPlaylistExpanded(expandedPlaylist);
                // Saving runs after the expanded broadcast and moves the status on through SAVING
                // to SAVED or ERROR_SAVING.
                if(save)
                    savePlaylist(expandedPlaylist, filename);
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, plid);
            }
        }
        else if(ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand()
        }
    }

    /**
     * Returns a playlist only when the file opens and is young enough; every other path returns
     * null and leaves a status such as STALE, NOT_FOUND or ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long max_age_millisecs) {
        Playlist playlist = null;
        // Stored in the field so that onStartCommand and onDestroy can set its cancelReason while
        // it runs.
        loader = new Playlist.PlaylistStorage();
        if(loader != null) {
            try {
                // The time is read before opening, so the time spent opening does not count toward
                // the file's age.
                final long time_now = System.currentTimeMillis();
                loader.open(this, filename);
                if(loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // For example, a file stamped 3,600,000 ms ago with the one-day limit has age
                    // 3,600,000, which is within 86,400,000 and accepted; a stamp in the future
                    // gives a negative age, which is rejected unless the limit is 0 or less.
                    final long age = time_now - loader.timestamp;
                    // A non-positive maximum age accepts a playlist of any age
                    if (max_age_millisecs <= 0 || (age >= 0 && age <= max_age_millisecs)) {
                        playlist = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch(FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if(playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The storage for saving replaces the loader field, which makes onDestroy see SAVING and
        // leave it alone.
        loader = new Playlist.PlaylistStorage(playlist);
        if(loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * The field feeds the status extra of this instance's broadcasts, and the preference feeds the
     * static getters.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(Keys.STATUS, status);
    }

    private void putStatusPref(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFIX, MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the new status can be read as soon as setStatus
                // returns; this runs on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if(playlist != null) {
            final Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The current playlist is replaced only here and in broadcastPlaylistExpanded, so a
            // failed load keeps the previous one.
            setCurrentPlaylist(playlist);
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast_intent);
        }
    }

    private void broadcastError(String filename, String plid) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_ERROR);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the last status set, so callers set the status before calling this.
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        if(plid != null)
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, plid);
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent broadcast_intent = new Intent();
        broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast_intent.putExtra(EXTRA_STATUS, status.name());
        broadcast_intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast_intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if(playlist != null) {
            final Intent broadcast_intent = new Intent();
            broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            setCurrentPlaylist(playlist);
            broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast_intent);
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status and not the instance field, so it works without a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status.equals(PlaylistStatus.LOADING) || status.equals(PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status.equals(PlaylistStatus.SAVING) || status.equals(PlaylistStatus.EXPANDING));
    }

    static boolean isExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status.equals(PlaylistStatus.EXPANDING));
    }

    /**
     * Holds the preference key for the stored status.
     */
    private class Keys {
        private static final String STATUS = "STATUS";
    }
}
