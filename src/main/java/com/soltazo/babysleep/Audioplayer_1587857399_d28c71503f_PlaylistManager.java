/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD opens storage, checks
 * the stored timestamp against a maximum age, reads the playlist and passes it to AudioService and
 * a static current playlist. EXPAND builds a new playlist from four string-array resources while
 * carrying over the current playlist's track, repeat, shuffle and volume, and can then save it.
 * SAVE writes the current playlist. Every step records a PlaylistStatus in a volatile field and in
 * SharedPreferences, so static checks can read progress from any ContextWrapper, and each outcome
 * goes out as a local broadcast carrying a filename, a playlist id or a status name.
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

/** An {@link IntentService} that handles LOAD, EXPAND, SAVE and CANCEL actions. 
 * 
 * LOAD: Loads a {@link Playlist} instance from local storage.
 * EXPAND: Expands a Playlist to include all available audio tracks in the app.
 * SAVE: Saves a Playlist instance to local storage.
 * CANCEL: Cancels a previous LOADING, EXPANDING or SAVING command.
 * 
 * When a Playlist has loaded or expanded, {@link AudioService} is notified via its 
 * static methods.
 */
public class Audioplayer_1587857399_d28c71503f_PlaylistManager extends IntentService {
	
	/**
	 * Obtained in onCreate; every result broadcast goes through it, so the broadcasts reach only
	 * receivers registered in this app's process.
	 */
	private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives a single service instance. EXPAND and SAVE both read it, so a LOAD or
     * a setCurrentPlaylist call must come first, or they end in ERROR_EXPANDING or ERROR_SAVING.
     */
    private static Playlist currentPlaylist;
    
    /**
     * These four fields are volatile because onHandleIntent writes them on the worker thread while
     * onStartCommand and onDestroy read or change them on the main thread.
     */
    private volatile Playlist.PlaylistStorage playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
	/**
	 * Every action string in this class is built from this prefix, so a receiver elsewhere has to
	 * rebuild the broadcast action names from it to match them.
	 */
	public static String getActionPrefix() {
    	return "com.soltazo.babysleep.Audioplayer_1587857399_d28c71503f.PlaylistManager.";
    }
	
	/**
	 * These static initializers call getActionPrefix when the class is initialised, so the names
	 * are fixed for the life of the process.
	 */
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The extra keys use a different prefix from the actions, so senders and receivers must use
     * these exact strings.
     */
    private static final String EXTRA_FILENAME = "com.soltazo.babysleep.PlaylistManager.extra.FILENAME";
    /**
     * These four extras hold resource IDs of string arrays, which are read as 0 when absent.
     */
    private static final String EXTRA_FILES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The maximum age is in milliseconds, and a value of 0 or less turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.babysleep.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.soltazo.babysleep.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_PLAYLIST_ID = "com.soltazo.babysleep.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.babysleep.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * The status is persisted in this preference file under the single key STATUS.
     */
    private static final String SHARED_PREF_NAME = "com.soltazo.babysleep.Audioplayer_1587857399_d28c71503f.PlaylistManager";
    private static final String SHARED_PREF_STATUS = "STATUS";
    /**
     * The product 24 × 60 × 60 × 1000 = 86,400,000 fits in an int, so it does not overflow before
     * it is widened to long.
     */
    private static final long PLAYLIST_MAX_AGE_DEFAULT = 24 * 60 * 60 * 1000; // Default is 1 day
    
    /**
     * With a maximum age of 0 this load never turns out STALE; a LOAD intent built without the
     * extra gets the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1587857399_d28c71503f_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // Never too old to load
    	return intent;
    }
    
    /**
     * The name given to super is used for the worker thread that runs onHandleIntent.
     */
    public Audioplayer_1587857399_d28c71503f_PlaylistManager() {
        super("Audioplayer_1587857399_d28c71503f_PlaylistManager");
    }
    
    /**
     * Returns null when storage is cancelled or failed, stale, missing or unreadable. A cancelled
     * open returns without changing the status, so it stays LOADING; a failed one sets
     * ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	PlaylistStatus errorStatus = null;
    	Playlist playlist = null;
    	playlistStorage = new Playlist.PlaylistStorage();
    	if (playlistStorage == null) return playlist;
    	try {
    		// Detect if the playlist is too old
    		long now = System.currentTimeMillis();
			// Because now is taken before open, the time spent opening does not add to the
			// measured age.
			playlistStorage.open(this, filename);
			if (playlistStorage.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			// A cancelled open leaves the status at LOADING here, and onHandleIntent then sees
			// isCancelled and records CANCELLED_LOADING.
			if (playlistStorage.isCancelled() || playlistStorage.hasFailed()) return playlist;
			long age = now - playlistStorage.timestamp;
			// With maxAge 86,400,000 and a timestamp 90,000,000 ms old, age exceeds maxAge, so the
			// result is STALE and the playlist is never read. A negative age, where the timestamp
			// is later than now, is also STALE.
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				setStatus(PlaylistStatus.STALE);
			} else {
				// Load fresh playlist
				playlist = playlistStorage.readPlaylist(this);
				// FRESH is stored before AudioService is told about the playlist.
				setStatus(PlaylistStatus.FRESH);
				//pass the playlist to the AudioService
				AudioService.onPlaylistLoaded(playlist);
			}
		} catch (FileNotFoundException e) {
			// This catch must stay before the IOException one: FileNotFoundException is a
			// subclass, and putting it after would report NOT_FOUND as ERROR_LOADING.
			errorStatus = PlaylistStatus.NOT_FOUND;
		} catch (IOException e) {
			e.printStackTrace();
			errorStatus = PlaylistStatus.ERROR_LOADING;
		}
    	// The error status is written once, after both catches, so only one status write happens
    	// per failure.
    	if (errorStatus != null) {
    		setStatus(errorStatus);
    	}
    	return playlist;
    }

    /**
     * A null playlist or an empty or null filename fails at once with ERROR_SAVING, and storage is
     * never touched. On success the status becomes SAVED and the filename is broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
		boolean error = false;
		if (playlist == null || filename == null || "".equals(filename)) {
			error = true;
			
		} else {
	    	// While the status is SAVING, onDestroy does not cancel the storage, so a save already
	    	// under way can finish.
	    	setStatus(PlaylistStatus.SAVING);
	    	playlistStorage = new Playlist.PlaylistStorage(playlist);
	    	if (playlistStorage == null) return;
			try {
				playlistStorage.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				error = true;
			}
		}
		if (error) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	// broadcastError reads the status field, so ERROR_SAVING has to be set before this
	    	// call for the broadcast to carry it.
	    	broadcastError(filename, null);
		}
    }
    
    private void broadcastPlaylistSaved(String filename) {
    	Intent intent = new Intent();
	    intent.setAction(Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_BROADCAST_PLAYLIST_SAVED);
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_FILENAME, filename);
	    broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status name is always included, while the filename and the playlist id are added only
     * when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
 	    intent.setAction(Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_BROADCAST_ERROR);
 	    intent.addCategory(Intent.CATEGORY_DEFAULT);
 	    // The broadcast reports whatever status was last set, so every caller sets the failure
 	    // status first.
 	    intent.putExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_STATUS, status.name());
 	    if (filename != null) {
 	    	intent.putExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_FILENAME, filename);
 	    }
 	    if (playlistId != null) {
 	    	intent.putExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
 	    }
 	    broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * commit writes synchronously, so the static readers see the new status as soon as setStatus
     * returns.
     */
    private void saveStatus(String key, PlaylistStatus thestatus) {
    	SharedPreferences pref = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString(key, thestatus.name());
				edit.commit();
			}
		}
    }
    
    /**
     * Returns UNKNOWN when no status has been stored. A stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
    	PlaylistStatus returnvalue = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref = cw.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
		if (pref != null && pref.contains(SHARED_PREF_STATUS)) {
			returnvalue = PlaylistStatus.valueOf(pref.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		} 
		return returnvalue;
    }
    
    /**
     * Keeps the in-memory field, which is used by broadcasts and onDestroy, in step with the
     * persisted value, which is used by the static checks.
     */
    private void setStatus(PlaylistStatus thestatus) {
    	this.status = thestatus;
		saveStatus(SHARED_PREF_STATUS, this.status);
    }
    
    /**
     * These checks read the persisted status, not the field, so they work without a running
     * service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper cw) {
    	PlaylistStatus status = readStatus(cw);
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist thisplaylist) {
    	currentPlaylist = thisplaylist;
    }

    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Must run before any intent is handled, because every broadcast method dereferences
    	// broadcastManager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    		String action = intent.getAction();
    		if (Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_CANCEL.equals(action)) {
    			cancelled = true;
    			if (playlistStorage != null) playlistStorage.cancelReason = Playlist.PlaylistStorage.CancelReason.CANCELLED;
    			if (playlistExpander != null) playlistExpander.cancel();
    			// Stopping the service leads to onDestroy, which cancels any storage or expander
    			// that is still running or pending.
    			stopSelf();
    		}
    	}
    	return super.onStartCommand(intent, flags, startId);
    }
    
    @Override
    public void onDestroy()
    {
        // Cancel any still-running LOADING operations
    	// SAVING operations are allowed to complete on the background thread
        if (status != PlaylistStatus.SAVING) {
        	// Only a running or pending storage is flagged, and only when no save is in progress.
        	if (playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending())) {
        		playlistStorage.cancelReason = Playlist.PlaylistStorage.CancelReason.CANCELLED;
        	}
        }
        // Unlike storage, the expander is cancelled whatever the status is.
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
        	playlistExpander.cancel();
        }
        super.onDestroy();            
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
        	Intent broadcastIntent;
            final String action = intent.getAction();
            if (Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_LOAD.equals(action)) {
            	// LOADING is persisted before the filename is checked, so static checks report
            	// loading as soon as the worker starts on this intent.
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_FILENAME);
            	// When the extra is absent, the one-day default applies.
            	long maxAge = intent.getLongExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_DEFAULT);
            	if (filename == null || "".equals(filename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(filename, null);
            		return;
            	}
            	Playlist playlist = loadPlaylist(filename, maxAge);
            	// Cancellation is checked first: even if a playlist came back, it is reported as
            	// CANCELLED_LOADING and never becomes the current playlist.
            	if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            		
            	} else if (playlist != null) {
            		if (playlist != null) {
					    broadcastIntent = new Intent();
					    broadcastIntent.setAction(Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_BROADCAST_PLAYLIST_LOADED);
					    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // The current playlist is set before the broadcast, so receivers calling
					    // getCurrentPlaylist see the new one.
					    setCurrentPlaylist(playlist);
					    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					    broadcastManager.sendBroadcast(broadcastIntent);
            		}
            	} else {
	               	broadcastIntent = new Intent();
	         	    broadcastIntent.setAction(Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
	         	    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	         	    // The status here is STALE, NOT_FOUND or ERROR_LOADING.
	         	    broadcastIntent.putExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_STATUS, status.name());
	         	    broadcastIntent.putExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_FILENAME, filename);
	         	    broadcastManager.sendBroadcast(broadcastIntent);
            	}
            } else if (Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_EXPAND.equals(action)) {
    			// EXPANDING is persisted before the current playlist is checked; without a current
    			// playlist the result is ERROR_EXPANDING.
    			setStatus(PlaylistStatus.EXPANDING);
                // Expand the playlist
    			Playlist playlist = getCurrentPlaylist();
    			Playlist newplaylist = null;
    			if (playlist == null) {
    				setStatus(PlaylistStatus.ERROR_EXPANDING);
    				broadcastError(null, null);
    				return;
    			}
    			String playlistid = playlist.id;
    			Resources resources;
    			int filesid = intent.getIntExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_FILES_RES_ID, 0);
    			int titlesid = intent.getIntExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
    			int descriptionsid = intent.getIntExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
    			int tracktypesid = intent.getIntExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
    			String filename = intent.getStringExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_FILENAME);
    			// A null filename passes the empty-string test, so with the flag true saveafter is
    			// true and the later save ends in ERROR_SAVING just after the EXPANDED broadcast.
    			boolean saveafter = !"".equals(filename) && intent.getBooleanExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
    			// A cancel that arrived before this point stops the expansion before any resources
    			// are read.
    			if (cancelled) {
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    				broadcastError(null, playlist.id);
    				return;
    			} else {
    				if (playlist != null && (resources = getResources()) != null) {
    					// The expander takes the current playlist's id and name, and the following
    					// lines copy playback settings so that the new playlist resumes the same
    					// state.
    					playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
    					if (playlistExpander != null) {
    						// All four IDs are required: an ID missing from the intent reads as 0,
    						// and getStringArray throws Resources.NotFoundException for it.
    						String[] files = resources.getStringArray(filesid);
    						String[] titles = resources.getStringArray(titlesid);
    						String[] descriptions = resources.getStringArray(descriptionsid);
    						String[] tracktypes = resources.getStringArray(tracktypesid);
    						playlistExpander.currentTrack = playlist.currentTrack;
    						playlistExpander.repeat = playlist.repeat;
    						playlistExpander.shuffle = playlist.shuffle;
    						playlistExpander.volume = playlist.volume;
    						newplaylist = playlistExpander.addTracks(files, titles, descriptions, tracktypes).build();
    					}
    				}
    			}
    			// This catches a cancel made while addTracks or build was running, which
    			// onStartCommand or onDestroy forwards to the expander.
    			if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        			broadcastError(null, playlistid);
        			
    			} else if (newplaylist != null) {
        			// On success the order is EXPANDED, then AudioService is notified, then the
        			// playlist becomes current and its id is broadcast, and only then is the
        			// optional save run.
        			setStatus(PlaylistStatus.EXPANDED);
    	        	//pass the playlist to the AudioService
    	        	AudioService.onPlaylistExpanded(newplaylist);
            		if (newplaylist != null) {
    				    broadcastIntent = new Intent();
    				    broadcastIntent.setAction(Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_BROADCAST_PLAYLIST_EXPANDED);
    				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    				    setCurrentPlaylist(newplaylist);
    				    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newplaylist.id);
    				    broadcastManager.sendBroadcast(broadcastIntent);
            		}
        			if (saveafter) {
        				// The save runs after the expanded broadcast, so receivers get
        				// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error broadcast.
        				savePlaylist(newplaylist, filename);
        			}
    			} else {
        			setStatus(PlaylistStatus.ERROR_EXPANDING);
        			broadcastError(null, playlist.id);
    			}
            	
            } else if (Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_SAVE.equals(action)) {
    			// savePlaylist sets SAVING again for valid input, and invalid input turns this
    			// status into ERROR_SAVING.
    			setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra(Audioplayer_1587857399_d28c71503f_PlaylistManager.EXTRA_FILENAME);
    			savePlaylist(getCurrentPlaylist(), filename);
    			
            } else if (Audioplayer_1587857399_d28c71503f_PlaylistManager.ACTION_CANCEL.equals(action)) {
        		// Handled in onStartCommand()

            }
        }
    }
}
