/*
 * Runs playlist jobs on the IntentService worker thread, one queued intent at a time. LOAD reads a
 * stored playlist and checks its age. EXPAND adds tracks from four string-array resources to the
 * current playlist and can then save it. SAVE writes the current playlist to a file. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, and results go
 * out as local broadcasts. The loaded or expanded playlist is kept in a static field that EXPAND
 * and SAVE start from, so a load or setCurrentPlaylist must come first, while CANCEL is acted on
 * in onStartCommand on the main thread.
 */
package com.soltazo.babysleep;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587857003_551bf1d3d9_PlaylistManager extends IntentService
{
    /**
     * Intent extra keys shared by the request intents this service reads and the broadcasts it
     * sends; STATUS holds a PlaylistStatus name.
     */
    public static interface Extras
    {
        public static final String FILENAME = "com.soltazo.babysleep.PlaylistManager.extra.FILENAME";
        /**
         * Read as a long; zero or less means no age limit, and a LOAD intent without this extra
         * gets a limit of one day.
         */
        public static final String MAX_AGE_MILLISECS = "com.soltazo.babysleep.PlaylistManager.extra.MAX_AGE_MILLISECS";
        /**
         * EXPAND reads all four resource IDs as string arrays, so all four must be supplied; a
         * missing one defaults to 0, which is never a valid resource ID, and getStringArray then
         * throws Resources.NotFoundException.
         */
        public static final String FILES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.FILES_RES_ID";
        public static final String TITLES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.TITLES_RES_ID";
        public static final String DESCRIPTIONS_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        public static final String TRACK_TYPES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.TRACK_TYPES_RES_ID";
        public static final String PLAYLIST_ID = "com.soltazo.babysleep.PlaylistManager.extra.PLAYLIST_ID";
        public static final String STATUS = "com.soltazo.babysleep.PlaylistManager.extra.STATUS";
        /**
         * Boolean; saving after EXPAND also needs a FILENAME extra that is not the empty string.
         */
        public static final String SAVE_AFTER_EXPANDING = "com.soltazo.babysleep.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static interface Broadcasts
    {
        /**
         * Each broadcast is sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry the
         * STATUS name that gives the reason.
         */
        public static final String PLAYLIST_LOADED = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String PLAYLIST_NOT_LOADED = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String PLAYLIST_SAVED = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String PLAYLIST_EXPANDED = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ERROR = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.broadcast.ERROR";
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String ACTION_LOAD = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.action.EXPAND";
    /**
     * CANCEL takes effect in onStartCommand as soon as it arrives, not when the worker reaches it
     * in the queue.
     */
    private static final String ACTION_CANCEL = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.action.CANCEL";
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private static final String KEY_PREFIX = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager.";
    /**
     * Private preferences file holding KEY_STATUS; every status change is committed here so the
     * static query methods can read it from any Context.
     */
    private static final String PREFS_NAME = "com.soltazo.babysleep.Audioplayer_1587857003_551bf1d3d9.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread; broadcastError sends this value, so callers set the error status before
     * broadcasting.
     */
    private volatile PlaylistStatus status;
    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Holds the storage object of the latest load or save so the cancel paths on the main thread
     * can reach it.
     */
    private volatile Playlist.PlaylistStorage loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so the playlist outlives this service instance and is shared with other classes
     * through the getter and setter.
     */
    private static Playlist currentPlaylist;
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public Audioplayer_1587857003_551bf1d3d9_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1587857003_551bf1d3d9_PlaylistManager");
        // This in-memory UNKNOWN is not written to preferences, so getStatus still returns
        // whatever was last committed.
        status = PlaylistStatus.UNKNOWN;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    static Intent createLoadIntent(Context context, String filename) {
        Intent load = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1587857003_551bf1d3d9_PlaylistManager.class);
        load.putExtra(Extras.FILENAME, filename);
        // Zero turns off the age check in loadPlaylist, so a file of any age is used.
        load.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
        return load;
    }//createLoadIntent
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        //Create a Playlist.PlaylistStorage object to handle the loading of the file
        Playlist playlist = null;
        // Assigned to the field before opening so a cancel arriving on the main thread can reach
        // it.
        loader = new Playlist.PlaylistStorage();
        if (null == loader) {
            return playlist;
        }
        try {
            long startTimeMillis = System.currentTimeMillis();
            loader.open(this, filename);
            // Returns null; a failure sets ERROR_LOADING, and a cancel leaves the caller's
            // LOADING status in place.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } else {
                //Check the file's age
                long lastModified = loader.timestamp;
                long age = startTimeMillis - lastModified;
                // Example: a start of 10,000 ms and a file timestamp of 4,000 give an age of
                // 6,000; with a limit of 5,000 the file is STALE, with 0 it is read. A negative
                // age, from a timestamp later than the start, is also STALE whenever a limit is
                // set.
                if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                    //There is no age limit or the file is recent enough.  Use the playlist.
                    playlist = loader.readPlaylist(this);
                    // The status becomes FRESH before AudioService is told about the playlist.
                    setStatus(PlaylistStatus.FRESH);
                    //Notify AudioService of the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    //The file read was too old.
                    setStatus(PlaylistStatus.STALE);
                }//if age
                // A STALE result returns null, which onHandleIntent reports as
                // PLAYLIST_NOT_LOADED.
                return playlist;
            }//if cancelled/failed
        } catch (FileNotFoundException e) {
            //The file does not exist
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }//try
        // Reached only from the two catch blocks, always with null and with NOT_FOUND or
        // ERROR_LOADING already set.
        return playlist;
    }//loadPlaylist
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    static PlaylistStatus getStatus(ContextWrapper context) {
        //Get the playlist status from preferences
        final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
        // Static so callers without a service instance can query progress; it reads the committed
        // preference, not the status field.
        SharedPreferences playlistPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((playlistPrefs != null) && playlistPrefs.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for text that is not a PlaylistStatus name;
            // putStatus stores only values from status.name().
            return PlaylistStatus.valueOf(playlistPrefs.getString(KEY_STATUS, defaultStatus.name()));
        } else {
            // Missing preferences and a status never written both give UNKNOWN.
            return PlaylistStatus.UNKNOWN;
        }
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    public static String getKeyPrefix() {
        return KEY_PREFIX;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        // Replaces the playlist that EXPAND and SAVE start from; with null, EXPAND reports
        // ERROR_EXPANDING and SAVE reports ERROR_SAVING.
        Audioplayer_1587857003_551bf1d3d9_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist covers a SAVE with nothing loaded; the error broadcast includes the
        // filename only when it is not null.
        if ((playlist == null) || (filename == null) || ("".equals(filename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // On the EXPAND path this moves the status from EXPANDED to SAVING, and while it holds,
        // onDestroy leaves the loader alone.
        setStatus(PlaylistStatus.SAVING);
        //Serialize the playlist to file
        loader = new Playlist.PlaylistStorage(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            // SAVED is committed before the broadcast, so a receiver that calls getStatus sees it.
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }//try
    }//savePlaylist
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // The field and the preference change together: the field feeds broadcastError and
        // onDestroy, the preference feeds the static queries.
        putStatus(KEY_STATUS, status);
    }//setStatus
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void broadcastPlaylistSaved(String filename) {
        Intent loaded = new Intent();
        loaded.setAction(Broadcasts.PLAYLIST_SAVED);
        loaded.addCategory(Intent.CATEGORY_DEFAULT);
        loaded.putExtra(Extras.FILENAME, filename);
        broadcastManager.sendBroadcast(loaded);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void putStatus(String key, PlaylistStatus status) {
        //Set the playlist status in preferences and commit the change
        SharedPreferences playlistPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (playlistPrefs == null) {
            return;
        }
        SharedPreferences.Editor prefsEditor = playlistPrefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString(key, status.name());
            // commit writes synchronously, so the new status is stored before the worker moves to
            // its next step.
            prefsEditor.commit();
        }//if
    }//putStatus
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(Broadcasts.ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        // Reads the status field, which is why every caller sets the error status first.
        error.putExtra(Extras.STATUS, status.name());
        if (filename != null) {
            error.putExtra(Extras.FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(Extras.PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }//getCurrentPlaylist
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    static boolean isExpanding(ContextWrapper context) {
        return (PlaylistStatus.EXPANDING == getStatus(context));
    }//isExpanding
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the persisted status, so it reflects the last step committed by any instance of
        // this service, or UNKNOWN before the first.
        PlaylistStatus playlistStatus = getStatus(context);
        return (PlaylistStatus.LOADING == playlistStatus)
                || (PlaylistStatus.EXPANDING == playlistStatus);
    }//isLoadingOrExpanding
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = getStatus(context);
        return (PlaylistStatus.SAVING == playlistStatus)
                || (PlaylistStatus.EXPANDING == playlistStatus);
    }//isSavingOrExpanding
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onCreate() {
        super.onCreate();
        // Created here rather than in the constructor, because the service has no usable Context
        // until it is attached before onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }//onCreate
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public void onDestroy() {
        //cancel loading, unless saving
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.cancelReason = Playlist.PlaylistStorage.CancelReason.CANCELLED;
            }
        }//if not saving
        //cancel expanding, if any
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        // Called last, after any job is flagged; IntentService then quits the worker's looper, so
        // intents still queued are not handled.
        super.onDestroy();
    }//onDestroy
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before the filename is checked, so isLoadingOrExpanding turns
            // true as soon as the worker picks up the request.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Extras.FILENAME);
            final long maxAgeMillis = intent.getLongExtra(Extras.MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
            if ((filename == null) || ("".equals(filename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }//if not filename
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns, so a CANCEL that arrived during it overrides the
            // status the load set, and neither loaded nor not-loaded is broadcast. A cancelled
            // expander left from an earlier EXPAND in this instance also makes the load count as
            // cancelled.
            if (cancelled || ((loader != null) && (loader.isCancelled()))
                    || ((expander != null) && (expander.isCancelled()))) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }//if cancelled
            if (playlist != null) {
                //Broadcast the new playlist
                if (playlist != null) {
                    Intent loaded = new Intent();
                    loaded.setAction(Broadcasts.PLAYLIST_LOADED);
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist is replaced before the broadcast, so a receiver calling
                    // getCurrentPlaylist gets this one; the broadcast itself carries only the
                    // filename and id.
                    setCurrentPlaylist(playlist);
                    loaded.putExtra(Extras.FILENAME, filename);
                    loaded.putExtra(Extras.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(loaded);
                }
            } else {
                Intent notLoaded = new Intent();
                notLoaded.setAction(Broadcasts.PLAYLIST_NOT_LOADED);
                notLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                // The status gives the reason: NOT_FOUND, STALE or ERROR_LOADING.
                notLoaded.putExtra(Extras.STATUS, status.name());
                notLoaded.putExtra(Extras.FILENAME, filename);
                broadcastManager.sendBroadcast(notLoaded);
            }//if playlist
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING is committed first, so even the missing-playlist error below passes
            // through it.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = getCurrentPlaylist();
            String playlistId = null;
            if (playlist != null) {
                playlistId = playlist.id;
            } else {
                // With no prior load or setCurrentPlaylist there is nothing to expand, and this
                // error broadcast has neither filename nor id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }//if playlist
            final int filesResId = intent.getIntExtra(Extras.FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
            final String filename = intent.getStringExtra(Extras.FILENAME);
            // Example: a FILENAME of "" turns saving off, but a missing FILENAME is null, passes
            // this test, and with the flag set reaches savePlaylist, which records ERROR_SAVING.
            final boolean save = (!"".equals(filename))
                    && intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false);
            // A CANCEL seen before expanding stops here, and the error carries the id of the
            // playlist that would have been expanded.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (playlist != null) {
                final Resources res = getResources();
                if (res != null) {
                    // Assigned to the field before the arrays are read so a CANCEL on the main
                    // thread can call cancel on it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                        final String[] tracks = res.getStringArray(filesResId);
                        final String[] titles = res.getStringArray(titlesResId);
                        final String[] descriptions = res.getStringArray(descriptionsResId);
                        final String[] trackTypes = res.getStringArray(trackTypesResId);
                        // The builder starts from the current playlist's id, name, description,
                        // tracks, thumbnail and extra, then takes the four resource arrays; build
                        // returns a new playlist that replaces the local one.
                        expander.description = playlist.description;
                        expander.tracks = playlist.tracks;
                        expander.thumbnail = playlist.thumbnail;
                        expander.extra = playlist.extra;
                        playlist = expander.addTracks(tracks, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }//if expander
                } else {
                    playlist = null;
                }//if res
            } else {
                playlist = null;
            }//if cancelled and playlist
            // Checked after build, so a cancel during expansion discards the result and the shared
            // playlist stays as it was.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // For an expand that saves, the status runs EXPANDED, then SAVING, then SAVED or
                // ERROR_SAVING, so the last stored status is the save's result.
                setStatus(PlaylistStatus.EXPANDED);
                //Notify AudioService that the playlist was expanded
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    //Broadcast the new playlist
                    Intent expanded = new Intent();
                    expanded.setAction(Broadcasts.PLAYLIST_EXPANDED);
                    expanded.addCategory(Intent.CATEGORY_DEFAULT);
                    // The shared playlist becomes the expanded one before the broadcast and before
                    // saving, and savePlaylist writes this same object.
                    setCurrentPlaylist(playlist);
                    expanded.putExtra(Extras.PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expanded);
                }
                if (save) {
                    savePlaylist(playlist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }//if playlist
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again and reports a null current playlist, or a null or
            // empty filename, as ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            final String filename = intent.getStringExtra(Extras.FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            //Cancelling is handled in onStartCommand
        }//if action
    }//onHandleIntent
    ////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        final String action = intent.getAction();
        // Runs on the main thread as the intent arrives, while the worker may still be busy with
        // an earlier request; that request reads these flags when its load or expansion returns.
        if (ACTION_CANCEL.equals(action)) {
            cancelled = true;
            if (loader != null) {
                loader.cancelReason = Playlist.PlaylistStorage.CancelReason.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf without an id stops the service even with requests still queued; onDestroy
            // follows and flags any running job as well.
            stopSelf();
        }//if
        // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }//onStartCommand
}//class Audioplayer_1587857003_551bf1d3d9_PlaylistManager
