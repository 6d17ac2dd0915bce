/*
 * Runs playlist jobs on a background worker: it loads a saved playlist from a file, builds an
 * expanded playlist from string-array resources, and saves a playlist to a file. Each step writes
 * its status to shared preferences and reports the outcome through local broadcasts.
 * onHandleIntent dispatches one queued intent at a time. Loading and saving go through a
 * Playlist.PlaylistStorage and expansion goes through a Playlist.PlaylistExpander. The static
 * current playlist is shared state: expand and save read it, and a successful load or expansion
 * replaces it. Cancel requests are handled in onStartCommand on the main thread, so they can reach
 * a job the worker is already running.
 */
package com.soltazo.babysleep;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1587856801_fe0435f17a_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, which runs before any intent is handled; every broadcast helper sends
	 * through it.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread to cancel the running job.
	 */
	private volatile Playlist.PlaylistStorage loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set by a cancel request and never cleared, so every later job handled by this service
	 * instance also sees itself as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; the error and not-loaded broadcasts read its name, so
	 * setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance and is shared with callers through the
	 * getter and setter without synchronization.
	 */
	private static Playlist currentPlaylist;
	 
	private static final String PREF_NAME = "com.soltazo.babysleep.Audioplayer_1587856801_fe0435f17a.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Fallback for getString; the contains check means it is used only if the stored value is
	 * absent.
	 */
	private static final String STATUS_UNKNOWN_VALUE = PlaylistStatus.UNKNOWN.name();
	
	private static final String ACTION_MOD_PREFIX = "com.soltazo.babysleep.Audioplayer_1587856801_fe0435f17a.PlaylistManager.";
	
	private static final String ACTION_LOAD = ACTION_MOD_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_MOD_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_MOD_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_MOD_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_MOD_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_MOD_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_MOD_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_MOD_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_MOD_PREFIX + "broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.soltazo.babysleep.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.soltazo.babysleep.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.babysleep.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_STATUS = "com.soltazo.babysleep.PlaylistManager.extra.STATUS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.soltazo.babysleep.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.soltazo.babysleep.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Lets receivers recognise this service's broadcast actions, which all begin with this prefix.
	 */
	public static String getActionPrefix()
	{
		return ACTION_MOD_PREFIX;
	}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise it parses the name written by
	 * putStatus. The value persists in preferences, so a job that stopped before writing a final
	 * status still reads as in progress.
	 */
	static PlaylistStatus getStatus(ContextWrapper ctxWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistManagerPref = ctxWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if ((playlistManagerPref != null) && playlistManagerPref.contains(STATUS_KEY))
		{
			String status = playlistManagerPref.getString(STATUS_KEY, STATUS_UNKNOWN_VALUE);
			playlistStatus = PlaylistStatus.valueOf(status);
		}
		return playlistStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		boolean loadingOrExpanding = (status == PlaylistStatus.LOADING)
			|| (status == PlaylistStatus.EXPANDING);
		return loadingOrExpanding;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		boolean savingOrExpanding = (status == PlaylistStatus.SAVING)
			|| (status == PlaylistStatus.EXPANDING);
		return savingOrExpanding;
	}
	
	static boolean isExpanding(ContextWrapper ctxWrapper)
	{
		PlaylistStatus status = getStatus(ctxWrapper);
		boolean expanding = (status == PlaylistStatus.EXPANDING);
		return expanding;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * A maximum age of 0 makes the load accept a file of any age; without this extra,
	 * onHandleIntent would apply a one-day limit.
	 */
	static Intent createLoadIntent(Context ctx, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, ctx, Audioplayer_1587856801_fe0435f17a_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public Audioplayer_1587856801_fe0435f17a_PlaylistManager()
	{
		super("Audioplayer_1587856801_fe0435f17a_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// Stop unfinished work, but let a running save complete
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending()))
		{
			loader.cancelReason = Playlist.PlaylistStorage.CancelReason.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs before the intent is queued, so a cancel flags the current job at
		// once instead of waiting behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (loader != null)
			{
				loader.cancelReason = Playlist.PlaylistStorage.CancelReason.CANCELLED;
			}
			if (expander != null)
			{
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
		// it arrives.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is recorded before the file is touched, so isLoadingOrExpanding reports
				// true while the read runs.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
				else
				{
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					
					// The cancel check comes before the result check, so a playlist that finished
					// reading is still reported as cancelled and does not become the current
					// playlist.
					if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else if (playlist != null)
					{
						broadcastPlaylistLoaded(filename, playlist, BROADCAST_PLAYLIST_LOADED);
					}
					else
					{
						// Covers NOT_FOUND, STALE and ERROR_LOADING. For example, a file saved two
						// days ago with a one-day limit ends as STALE and is reported here with
						// STATUS "STALE".
						final String status = this.status.name();
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status);
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The shared playlist is read once, so a setCurrentPlaylist call made during
				// expansion does not change this job's source.
				final Playlist source = currentPlaylist;
				final String sourcePlaylistId = (source != null) ? source.id : null;
				if (source == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
				else
				{
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descrResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving needs the flag and a non-empty filename; a null filename passes this
					// test, but savePlaylist then rejects it with ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// A cancel is checked only here, before building, and afterwards through the
					// expander's own cancelled state.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, source.id);
						return;
					}
					else
					{
						final Resources res = (source != null) ? getResources() : null;
						if (res != null)
						{
							expander = new Playlist.PlaylistExpander(source.id, source.name);
							
							if (expander != null)
							{
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descr = res.getStringArray(descrResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								// Copying these settings lets the expanded playlist keep the
								// source's playback mode, shuffle, repeat and volume.
								expander.mode = source.mode;
								expander.shuffle = source.shuffle;
								expander.repeat = source.repeat;
								expander.volume = source.volume;
								playlist = expander.addTracks(files, titles, descr, trackTypes).build();
							}
						}
					}
					
					// The expander can be cancelled from the main thread while addTracks or build
					// runs.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylistId);
					}
					else if (playlist != null)
					{
						// Order: status, AudioService notification, broadcast (which also replaces
						// the current playlist), and then the optional save of this same playlist.
						setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlist);
							
						broadcastPlaylistLoaded(null, playlist, BROADCAST_PLAYLIST_EXPANDED);
						
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, sourcePlaylistId);
					}
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current when this intent reaches the worker, not when
				// it was sent.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Returns a playlist only when the file opens and is fresh enough; otherwise it returns null
	 * with status NOT_FOUND, STALE or ERROR_LOADING. On cancellation it leaves the status at
	 * LOADING for the caller to resolve.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistStorage();
		if (loader != null)
		{
			try
			{
				// The time is taken before opening, so time spent opening the file does not add to
				// the playlist's age.
				final long timestampCurrentTimeMilis = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					// Example: with now at 100000 and a saved timestamp of 40000, the age is 60000
					// and passes a one-day limit. A negative age, from a timestamp in the future,
					// counts as stale.
					final long ageMillis = timestampCurrentTimeMilis - loader.timestamp;
					// A maximum age of zero or less accepts a playlist of any age
					if ((maxAgeMillis > 0L) && ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
					{
						playlist = null;
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the playlist before onHandleIntent broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
				playlist = null;
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
				playlist = null;
			}
		}
		
		return playlist;
	}
	
	/**
	 * Replaces loader with a storage around the given playlist, so cancel requests and onDestroy
	 * act on this save. onDestroy leaves the save running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);
			
			loader = new Playlist.PlaylistStorage(playlist);
			
			if (loader != null)
			{
				try
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					broadcastPlaylistSaved(filename);
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
					
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Writes both copies: the field feeds this service's broadcasts, and the preference feeds
	 * getStatus for other components.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStatus(STATUS_KEY, status);
	}
	
	private void putStatus(String key, PlaylistStatus status)
	{
		SharedPreferences playlistManagerPref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (playlistManagerPref != null)
		{
			SharedPreferences.Editor editor = playlistManagerPref.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the new status is stored
				// before any broadcast that follows.
				editor.commit();
			}
		}
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		final Intent savedIntent = new Intent();
		savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}
	
	/**
	 * Does nothing for a null playlist. Otherwise it makes the playlist current before sending, so
	 * receivers can fetch it with getCurrentPlaylist and match it by the id extra.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist, String broadcast)
	{
		if (playlist != null)
		{
			final Intent loadedIntent = new Intent();
			loadedIntent.setAction(broadcast);
			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = playlist;
			if (filename != null)
			{
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
			}
			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, (playlist != null) ? playlist.id : null);
			broadcastManager.sendBroadcast(loadedIntent);
		}
	}
	
	/**
	 * The status extra comes from the field, so callers set the status first; filename and id
	 * extras are left out when null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final String status = this.status.name();
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(EXTRA_STATUS, status);
		if (filename != null)
		{
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
}
