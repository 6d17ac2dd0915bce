/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so other components can query it through the
 * static readStatus helpers. A loaded or expanded playlist is kept in the static currentPlaylist,
 * which the save and expand actions read back, so expansion needs an earlier load or
 * setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread, before they
 * are queued, and flag the storage and expander that the worker checks after each long step.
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

public class PlaylistManager extends IntentService
{

	private static final String ACTIONS_PREFIX = "com.soltazo.babysleep.Audioplayer_1587856836_9b85c8a0e1.PlaylistManager.";

	private static final String PREFS_NAME = "com.soltazo.babysleep.Audioplayer_1587856836_9b85c8a0e1.PlaylistManager";

	private static final String STATUS_PREF_KEY = "STATUS";

	private static final String LOAD_ACTION = ACTIONS_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTIONS_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTIONS_PREFIX + "action.SAVE";
	private static final String CANCEL_ACTION = ACTIONS_PREFIX + "action.CANCEL";

	private static final String BROADCASTS_PREFIX = ACTIONS_PREFIX + "broadcast.";

	final static String PLAYLIST_LOADED_ACTION = BROADCASTS_PREFIX + "PLAYLIST_LOADED";
	final static String PLAYLIST_NOT_LOADED_ACTION = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String PLAYLIST_SAVED_ACTION = BROADCASTS_PREFIX + "PLAYLIST_SAVED";
	private final static String PLAYLIST_EXPANDED_ACTION = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";
	final static String ERROR_ACTION = BROADCASTS_PREFIX + "ERROR";

	/**
	 * Extras use a different prefix from actions and broadcasts, so receivers must use these
	 * constants rather than build keys from getActionPrefix.
	 */
	final static String EXTRA_ACTIONS_PREFIX = "com.soltazo.babysleep.PlaylistManager.extra.";

	final static String STATUS_EXTRA = EXTRA_ACTIONS_PREFIX + "STATUS";
	final static String FILENAME_EXTRA = EXTRA_ACTIONS_PREFIX + "FILENAME";
	final static String PLAYLIST_ID_EXTRA = EXTRA_ACTIONS_PREFIX + "PLAYLIST_ID";
	final static String MAX_AGE_EXTRA = EXTRA_ACTIONS_PREFIX + "MAX_AGE_MILLISECS";
	private final static String FILES_RESID_EXTRA = EXTRA_ACTIONS_PREFIX + "FILES_RES_ID";
	private final static String TITLES_RESID_EXTRA = EXTRA_ACTIONS_PREFIX + "TITLES_RES_ID";
	private final static String DESCRIPTIONS_RESID_EXTRA = EXTRA_ACTIONS_PREFIX + "DESCRIPTIONS_RES_ID";
	private final static String TRACK_TYPES_RESID_EXTRA = EXTRA_ACTIONS_PREFIX + "TRACK_TYPES_RES_ID";
	private final static String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_ACTIONS_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Shared by every instance of the service and by callers; within this class it is set by
	 * broadcastLoaded, broadcastExpanded and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Replaced for each load and each save; the main thread sets its cancelReason while the worker
	 * is using it.
	 */
	private volatile Playlist.PlaylistStorage storage;

	private volatile Playlist.PlaylistExpander expander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * Never reset in this class, so after a cancel, later load and expand intents handled by the
	 * same instance report cancellation.
	 */
	private volatile boolean cancelled;

	public PlaylistManager()
	{
		super("Audioplayer_1587856836_9b85c8a0e1_PlaylistManager");
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// The broadcasts sent through this manager stay inside the app process.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// stop any loading or saving still in progress, unless a save was requested
		if (PlaylistStatus.SAVING != status && null != storage && (storage.isRunning() || storage.isPending()))
		{
			storage.cancelReason = Playlist.PlaylistStorage.CancelReason.STOPPED;
		}
		// The expander is cancelled whatever the status, including while a save that follows an
		// expansion is in progress.
		if (null != expander && (expander.isPending() || expander.isRunning()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if (null != intent)
		{
			// Handled here, on the main thread, because the worker runs intents one at a time and
			// a cancel queued behind a long load would only be seen after that load finished.
			if (CANCEL_ACTION.equals(intent.getAction()))
			{
				cancelled = true;
				if (null != storage)
				{
					storage.cancelReason = Playlist.PlaylistStorage.CancelReason.STOPPED;
				}
				if (null != expander)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still passed on and so reaches onHandleIntent, where its branch
		// does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent)
	{
		if (null != intent)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// one day by default
				final long maxAge = intent.getLongExtra(MAX_AGE_EXTRA, DateUtils.DAY_IN_MILLIS);
				Playlist playlist = null;
				// A null or empty name ends the load with ERROR_LOADING before any storage is
				// created.
				if (null != fileName && !"".equals(fileName))
				{
					playlist = loadPlaylist(fileName, maxAge);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
					return;
				}
				// Checked after loadPlaylist returns, so a cancel during the read wins over a
				// loaded playlist: no LOADED broadcast is sent and currentPlaylist is not
				// replaced.
				if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
					return;
				}

				// A null result carries the status set by loadPlaylist in the NOT_LOADED
				// broadcast, so receivers can tell a stale file from a missing or unreadable one.
				if (null != playlist)
				{
					broadcastLoaded(playlist, fileName);
				}
				else
				{
					broadcastNotLoaded(fileName);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist currentPlaylistExpanding = getCurrentPlaylist();
				// With no current playlist, the expand fails at once with no id in the error
				// broadcast.
				if (null == currentPlaylistExpanding)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String currentPlaylistId = currentPlaylistExpanding.id;
				final int filesArrayResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
				final int titlesArrayResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
				final int descriptionsArrayResId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
				final int trackTypesArrayResId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// A null filename passes this test; if the flag is set, savePlaylist then reports
				// ERROR_SAVING after the EXPANDED broadcast has already been sent.
				final boolean saveExpandedPlaylist = !"".equals(filename)
						&& intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
				Playlist expandedPlaylist = null;
				// cancelling while expanding
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistExpanding.id);
					return;
				}
				else
				{
					// expand the preloaded playlist
					if (null != currentPlaylistExpanding)
					{
						final Resources res = getResources();
						if (null != res)
						{
							// Stored in the field before tracks are added so a cancel from
							// onStartCommand can reach it.
							expander = new Playlist.PlaylistExpander(currentPlaylistExpanding.id, currentPlaylistExpanding.name);
							if (null != expander)
							{
								final String[] filesArray = res.getStringArray(filesArrayResId);
								final String[] titlesArray = res.getStringArray(titlesArrayResId);
								final String[] descriptionsArray = res.getStringArray(descriptionsArrayResId);
								final String[] trackTypesArray = res.getStringArray(trackTypesArrayResId);
								final Playlist.PlaylistExpander newExpander = expander;
								// Category, source, options and tag are copied from the playlist
								// being expanded, while id and name went to the constructor.
								newExpander.category = currentPlaylistExpanding.category;
								newExpander.source = currentPlaylistExpanding.source;
								newExpander.options = currentPlaylistExpanding.options;
								newExpander.tag = currentPlaylistExpanding.tag;
								expandedPlaylist = newExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
							}
						}
					}
				}
				// while expanding, a stop was requested
				if (null != expander && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
					return;
				}
				// if the expansion was not a success, the action is done
				// else, broadcast the expansion received, then save if requested
				if (null != expandedPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService gets the expanded playlist before broadcastExpanded makes it
					// currentPlaylist.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					broadcastExpanded(expandedPlaylist);
					// The save changes the status from EXPANDED to SAVING, then to SAVED or
					// ERROR_SAVING.
					if (saveExpandedPlaylist)
					{
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String fileName = intent.getStringExtra(FILENAME_EXTRA);
				// Saves whatever currentPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				final Playlist playlist = getCurrentPlaylist();
				savePlaylist(playlist, fileName);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. Status is set
	 * for the failed, stale, missing and unreadable cases. The field is assigned before open, so a
	 * cancel can reach this storage.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillisecs)
	{
		Playlist playlist = null;
		Playlist.PlaylistStorage newStorage = new Playlist.PlaylistStorage();
		storage = newStorage;
		if (null != storage)
		{
			try
			{
				// Read before open, so a file's age is measured from the start of the load.
				final long now = System.currentTimeMillis();
				newStorage.open(this, fileName);
				// A cancel returns null without setting a status, leaving LOADING until
				// onHandleIntent reports CANCELLED_LOADING.
				if (newStorage.isCancelled() || newStorage.hasFailed())
				{
					if (newStorage.hasFailed())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				final long age = now - newStorage.timestamp;
				// With the default one-day limit of 86,400,000 ms, a file written two days ago has
				// an age of 172,800,000 and is STALE; a timestamp in the future gives a negative
				// age and is also STALE; a limit of 0 or below skips the check.
				if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return playlist;
				}
				playlist = storage.readPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService learns of the playlist here, before the cancel check in
				// onHandleIntent, so it can be told even when the LOADED broadcast is then
				// suppressed.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void setStatus(final PlaylistStatus status)
	{
		// The field serves this instance; the preference copy is what the static readStatus
		// helpers see, even after this service is destroyed.
		this.status = status;
		writeStatus(STATUS_PREF_KEY, status);
	}

	private void writeStatus(final String key, final PlaylistStatus status)
	{
		SharedPreferences statePrefs = getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		if (null != statePrefs)
		{
			SharedPreferences.Editor editor = statePrefs.edit();
			if (null != editor)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so the status is stored before
				// the broadcast that follows it is sent.
				editor.commit();
			}
		}
	}

	private void broadcastLoaded(final Playlist playlist, final String fileName)
	{
		if (null == playlist)
		{
			return;
		}
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_LOADED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Made current before the broadcast is sent, so a receiver calling getCurrentPlaylist sees
		// this playlist.
		currentPlaylist = playlist;
		broadcast.putExtra(FILENAME_EXTRA, fileName);
		broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastNotLoaded(final String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_NOT_LOADED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(STATUS_EXTRA, status.name());
		broadcast.putExtra(FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastExpanded(final Playlist playlist)
	{
		if (null == playlist)
		{
			return;
		}
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_EXPANDED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		broadcast.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastSaved(final String fileName)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(PLAYLIST_SAVED_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(FILENAME_EXTRA, fileName);
		broadcastManager.sendBroadcast(broadcast);
	}

	private void broadcastError(final String fileName, String playlistId)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The status extra is added every time, while filename and id are added only when not
		// null, so receivers must treat those two as optional.
		broadcast.putExtra(STATUS_EXTRA, status.name());
		if (null != fileName)
		{
			broadcast.putExtra(FILENAME_EXTRA, fileName);
		}
		if (null != playlistId)
		{
			broadcast.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	private void savePlaylist(final Playlist playlistToSave, final String fileName)
	{
		// A missing playlist or an empty or null name fails before any new storage is created.
		if (null == playlistToSave || null == fileName || "".equals(fileName))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// use a new storage to save the playlist, not the one used to load it
		storage = new Playlist.PlaylistStorage(playlistToSave);
		if (null == storage)
		{
			return;
		}
		try
		{
			storage.save(this, fileName);
			setStatus(PlaylistStatus.SAVED);
			broadcastSaved(fileName);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	public static String getActionPrefix()
	{
		return ACTIONS_PREFIX;
	}

	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences statePrefs = contextWrapper.
				getSharedPreferences(PREFS_NAME, android.content.Context.MODE_PRIVATE);
		// Without a stored key the result is UNKNOWN; valueOf throws IllegalArgumentException if
		// the stored name matches no constant.
		return null != statePrefs && statePrefs.contains(STATUS_PREF_KEY)
				? PlaylistStatus.valueOf(statePrefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()))
				: playlistStatus;
	}

	static boolean isLoading(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as loading here and as busy in isBusy, so both hold during an expand,
		// while SAVING is busy but not loading.
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isBusy(ContextWrapper contextWrapper)
	{
		final PlaylistStatus status = readStatus(contextWrapper);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	static Intent createLoadIntent(final Context context, final String filename)
	{
		Intent intent = new Intent(LOAD_ACTION, null, context, PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		// a max age of 0 disables the staleness check
		intent.putExtra(MAX_AGE_EXTRA, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		// Lets callers set the playlist that the expand and save actions work on without running a
		// load.
		currentPlaylist = playlist;
	}

}
