/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * status field and in private SharedPreferences, so other components can poll it through getStatus
 * and the is… helpers. The loaded or expanded playlist is held in the static currentPlaylist,
 * which EXPAND reads as its input and SAVE writes out. A CANCEL intent is handled on the main
 * thread in onStartCommand, where it sets a flag and cancels whatever storage or expander the
 * worker is using.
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

public class Audioplayer_1587856957_e73d76cd9d_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance and by the static accessors. It is replaced after a successful load
	 * or expansion, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
	 * sendErrorBroadcast and the not-loaded broadcast report its value.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by a CANCEL in onStartCommand. Once set, it stays true for the rest of this instance, so
	 * every later request that checks it treats itself as cancelled.
	 */
	private volatile boolean cancelled;
	/**
	 * The storage and expander used by the current or last request. They are kept in fields so
	 * onStartCommand and onDestroy can cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistStorage storage;
	private volatile Playlist.PlaylistExpander expander;
	
	public Audioplayer_1587856957_e73d76cd9d_PlaylistManager()
	{
		super("Audioplayer_1587856957_e73d76cd9d_PlaylistManager");
	}

	/**
	 * Returns null unless the file loaded, was neither cancelled nor failed, and passed the age
	 * check. A maxAge of zero or less disables the age check. If storage fails without throwing,
	 * the status is ERROR_LOADING; if it is cancelled, the status is left as the caller set it.
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	  {
	    Playlist playlist = null;
	    // Stored in the field before opening, so a CANCEL arriving during the open can reach it.
	    this.storage = new Playlist.PlaylistStorage();
	    if (this.storage != null)
	      try
	      {
	        long now = System.currentTimeMillis();
	        this.storage.open(this, fileName);
	        if (this.storage.hasFailed())
	          setStatus(PlaylistStatus.ERROR_LOADING);
	        if ((!this.storage.isCancelled()) && (!this.storage.hasFailed()))
	        {
	          // The time is taken before the open, so time spent opening does not count toward the
	          // age. Example: with maxAge of one day (86,400,000 ms) and a save 25 hours earlier,
	          // age is 90,000,000, which is larger, so the result is STALE and null.
	          long age = now - this.storage.timestamp;
	          // with a positive maxAge, a playlist saved too long ago (or in the future) is stale
	          if ((maxAge > 0L) && ((age < 0L) || (age > maxAge)))
	          {
	            setStatus(PlaylistStatus.STALE);
	            return playlist;
	          }
	          playlist = this.storage.readPlaylist(this);
	          setStatus(PlaylistStatus.FRESH);
	          // AudioService is told before onHandleIntent stores the result in currentPlaylist
	          // and broadcasts it.
	          AudioService.onPlaylistLoaded(playlist);
	        }
	        return playlist;
	      }
	      catch (FileNotFoundException notFound)
	      {
	        // Falls through to return null. onHandleIntent then sends PLAYLIST_NOT_LOADED carrying
	        // this NOT_FOUND status.
	        setStatus(PlaylistStatus.NOT_FOUND);
	      }
	      catch (IOException ioException)
	      {
	        ioException.printStackTrace();
	        setStatus(PlaylistStatus.ERROR_LOADING);
	      }
	    return playlist;
	  }

	  static Intent createLoadIntent(Context context, String fileName)
	  {
	    // The LOAD branch of onHandleIntent reads the extras built here. A max age of 0 turns the
	    // age check off; without this extra, onHandleIntent would use one day.
	    Intent intent = new Intent("com.soltazo.babysleep.Audioplayer_1587856957_e73d76cd9d.PlaylistManager.action.LOAD", null, context, Audioplayer_1587856957_e73d76cd9d_PlaylistManager.class);
	    intent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.FILENAME", fileName);
	    intent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
	    return intent;
	  }
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	  {
	    PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
	    // Reads the value that setStatus persists. It is UNKNOWN when nothing has been stored yet.
	    SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.soltazo.babysleep.Audioplayer_1587856957_e73d76cd9d.PlaylistManager", Context.MODE_PRIVATE);
	    if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
	      playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	    return playlistStatus;
	  }

	  /**
	   * Shared start of the action and broadcast names. For example, this plus "action.LOAD"
	   * equals the action set in createLoadIntent.
	   */
	  public static String getPrefix()
	  {
	    return "com.soltazo.babysleep.Audioplayer_1587856957_e73d76cd9d.PlaylistManager.";
	  }
	
	static void setCurrentPlaylist(Playlist playlist)
	  {
	    currentPlaylist = playlist;
	  }

	private void savePlaylist(Playlist playlist, String fileName)
	  {
	    // A null playlist, or a null or empty file name, skips saving and goes straight to
	    // ERROR_SAVING.
	    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
	    {
	      setStatus(PlaylistStatus.SAVING);
	      this.storage = new Playlist.PlaylistStorage(playlist);
	      if (this.storage == null)
	        return;
	      try
	      {
	        this.storage.save(this, fileName);
	        setStatus(PlaylistStatus.SAVED);
	        // Success returns here. An IOException falls through to the same ERROR_SAVING report
	        // as bad arguments.
	        sendSavedBroadcast(fileName);
	        return;
	      }
	      catch (IOException ioException)
	      {
	        ioException.printStackTrace();
	      }
	    }
	    // The status is set before the broadcast because sendErrorBroadcast copies the current
	    // status into it.
	    setStatus(PlaylistStatus.ERROR_SAVING);
	    sendErrorBroadcast(fileName, null);
	  }

	private void sendSavedBroadcast(String fileName)
	  {
	    Intent intent = new Intent();
	    intent.setAction(getPrefix() + "broadcast.PLAYLIST_SAVED");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    intent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.FILENAME", fileName);
	    this.broadcastManager.sendBroadcast(intent);
	  }
	
	private void sendErrorBroadcast(String fileName, String playlistId)
	  {
	    Intent intent = new Intent();
	    intent.setAction(getPrefix() + "broadcast.ERROR");
	    intent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The reported status is whatever the caller set just before, for example
	    // CANCELLED_LOADING or ERROR_EXPANDING.
	    intent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.STATUS", this.status.name());
	    if (fileName != null)
	      intent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.FILENAME", fileName);
	    if (playlistId != null)
	      intent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    this.broadcastManager.sendBroadcast(intent);
	  }
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status, so any component with a context can query progress
	 * without holding a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	  {
	    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	  }

	  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	  {
	    PlaylistStatus playlistStatus = getStatus(contextWrapper);
	    return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
	  }

	  static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	  {
	    PlaylistStatus playlistStatus = getStatus(contextWrapper);
	    return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
	  }

	  private void saveStatus(String key, PlaylistStatus playlistStatus)
	  {
	    SharedPreferences sharedPreferences = getSharedPreferences("com.soltazo.babysleep.Audioplayer_1587856957_e73d76cd9d.PlaylistManager", MODE_PRIVATE);
	    if (sharedPreferences != null)
	    {
	      SharedPreferences.Editor editor = sharedPreferences.edit();
	      if (editor != null)
	      {
	        editor.putString(key, playlistStatus.name());
	        // commit writes synchronously. Every caller runs on the worker thread, so the wait
	        // does not hold up the main thread.
	        editor.commit();
	      }
	    }
	  }
	
	private void setStatus(PlaylistStatus playlistStatus)
	  {
	    this.status = playlistStatus;
	    // Keeps the field and the persisted copy in step. Callers of getStatus see only the
	    // persisted copy.
	    saveStatus("STATUS", playlistStatus);
	  }
	
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast in this class goes through this manager, so it must be set before any
		// request is handled.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	public void onDestroy()
	{
		// A save in progress is left to finish. A pending or running load is marked cancelled, and
		// so is any pending or running expansion.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && ((storage.isPending()) || (storage.isRunning())))
			storage.cancelReason = Playlist.PlaylistStorage.CancelReason.REQUESTED;
		if ((expander != null) && ((expander.isPending()) || (expander.isRunning())))
			expander.cancel();
		super.onDestroy();
	}
	
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
	      String action = intent.getAction();
	      if ((getPrefix() + "action.LOAD").equals(action))
	      {
	        // Set first, so isLoadingOrExpanding reports true for the whole load.
	        setStatus(PlaylistStatus.LOADING);
	        String fileName = intent.getStringExtra("com.soltazo.babysleep.PlaylistManager.extra.FILENAME");
	        long maxAge = intent.getLongExtra("com.soltazo.babysleep.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
	        if ((fileName != null) && (!"".equals(fileName)))
	        {
	          Playlist playlist = loadPlaylist(fileName, maxAge);
	          // Any of three signals counts as a cancel: the service-wide flag, the storage's own
	          // flag, or a cancelled expander left in the field by an earlier EXPAND request.
	          if ((!this.cancelled) && ((this.storage == null) || (!this.storage.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
	          {
	            if (playlist != null)
	            {
	              Intent loadedIntent = new Intent();
	              loadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_LOADED");
	              loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	              currentPlaylist = playlist;
	              loadedIntent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.FILENAME", fileName);
	              loadedIntent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
	              this.broadcastManager.sendBroadcast(loadedIntent);
	              return;
	            }
	            // Reached when nothing was loaded and nothing was cancelled. The status stays as
	            // loadPlaylist left it.
	            Intent notLoadedIntent = new Intent();
	            notLoadedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
	            notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            notLoadedIntent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.STATUS", this.status.name());
	            notLoadedIntent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.FILENAME", fileName);
	            this.broadcastManager.sendBroadcast(notLoadedIntent);
	            return;
	          }
	          setStatus(PlaylistStatus.CANCELLED_LOADING);
	          sendErrorBroadcast(fileName, null);
	          return;
	        }
	        // Reached when the file name is null or empty.
	        setStatus(PlaylistStatus.ERROR_LOADING);
	        sendErrorBroadcast(fileName, null);
	        return;
	      }
	      if ((getPrefix() + "action.EXPAND").equals(action))
	      {
	        setStatus(PlaylistStatus.EXPANDING);
	        // EXPAND works on whatever the last load or expansion left in currentPlaylist. With
	        // none, it ends at ERROR_EXPANDING with no playlist id.
	        Playlist originalPlaylist = currentPlaylist;
	        if (originalPlaylist != null)
	        {
	          String playlistId = originalPlaylist.id;
	          boolean saveAfterExpanding = false;
	          // Each id names a string array resource. The four arrays are passed together to
	          // addTracks.
	          int filesResId = intent.getIntExtra("com.soltazo.babysleep.PlaylistManager.extra.FILES_RES_ID", 0);
	          int titlesResId = intent.getIntExtra("com.soltazo.babysleep.PlaylistManager.extra.TITLES_RES_ID", 0);
	          int descriptionsResId = intent.getIntExtra("com.soltazo.babysleep.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	          int trackTypesResId = intent.getIntExtra("com.soltazo.babysleep.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	          String fileName = intent.getStringExtra("com.soltazo.babysleep.PlaylistManager.extra.FILENAME");
	          // Saving afterwards needs both the extra set to true and a file name that is not
	          // empty.
	          if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.soltazo.babysleep.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)))
	            saveAfterExpanding = true;
	          Playlist expandedPlaylist = null;
	          // A CANCEL that came before this request started stops it before any work is done.
	          if (this.cancelled)
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            sendErrorBroadcast(null, originalPlaylist.id);
	            return;
	          }
	          else
	          {
	            Resources resources = getResources();
	            if (resources != null)
	            {
	              this.expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
	              if (this.expander != null)
	              {
	                String[] files = resources.getStringArray(filesResId);
	                String[] titles = resources.getStringArray(titlesResId);
	                String[] descriptions = resources.getStringArray(descriptionsResId);
	                String[] trackTypes = resources.getStringArray(trackTypesResId);
	                Playlist.PlaylistExpander playlistExpander = this.expander;
	                // The expanded playlist keeps the original's id, name and metadata; only the
	                // tracks come from resources.
	                playlistExpander.description = originalPlaylist.description;
	                playlistExpander.version = originalPlaylist.version;
	                playlistExpander.author = originalPlaylist.author;
	                playlistExpander.created = originalPlaylist.created;
	                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
	              }
	            }
	          }
	          // A cancel during addTracks or build is checked only here, after build has returned,
	          // so its result is dropped.
	          if ((this.expander != null) && (this.expander.isCancelled()))
	          {
	            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            sendErrorBroadcast(null, playlistId);
	            return;
	          }
	          if (expandedPlaylist != null)
	          {
	            setStatus(PlaylistStatus.EXPANDED);
	            // Receives the expanded playlist, before it replaces currentPlaylist.
	            AudioService.onPlaylistExpanded(expandedPlaylist);
	            Intent expandedIntent = new Intent();
	            expandedIntent.setAction(getPrefix() + "broadcast.PLAYLIST_EXPANDED");
	            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            // Replaced before the broadcast, so receivers that call getCurrentPlaylist get the
	            // expanded playlist.
	            currentPlaylist = expandedPlaylist;
	            expandedIntent.putExtra("com.soltazo.babysleep.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
	            this.broadcastManager.sendBroadcast(expandedIntent);
	            if (saveAfterExpanding)
	            {
	              // The save overwrites the EXPANDED status with SAVING, then with SAVED or
	              // ERROR_SAVING.
	              savePlaylist(expandedPlaylist, fileName);
	              return;
	            }
	          }
	          else
	          {
	            setStatus(PlaylistStatus.ERROR_EXPANDING);
	            sendErrorBroadcast(null, playlistId);
	          }
	          return;
	        }
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        sendErrorBroadcast(null, null);
	        return;
	      }
	      if ((getPrefix() + "action.SAVE").equals(action))
	      {
	        // savePlaylist sets SAVING again and reports ERROR_SAVING if there is no current
	        // playlist.
	        setStatus(PlaylistStatus.SAVING);
	        savePlaylist(currentPlaylist, intent.getStringExtra("com.soltazo.babysleep.PlaylistManager.extra.FILENAME"));
	        return;
	      }
	      // cancelling is handled in onStartCommand
	      if ((getPrefix() + "action.CANCEL").equals(action))
	        return;
	    }
	}
	
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread as each intent arrives, before it is queued. A CANCEL therefore
		// reaches the worker's running storage or expander at once instead of waiting its turn.
		if ((intent != null) && ((getPrefix() + "action.CANCEL").equals(intent.getAction())))
	    {
	      this.cancelled = true;
	      if (this.storage != null)
	        this.storage.cancelReason = Playlist.PlaylistStorage.CancelReason.REQUESTED;
	      if (this.expander != null)
	        this.expander.cancel();
	      stopSelf();
	    }
	    // The CANCEL intent is still queued here, and onHandleIntent ignores it.
	    return super.onStartCommand(intent, flags, startId);
	}
}
