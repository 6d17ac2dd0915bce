/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: load reads a
 * stored playlist if it is new enough, expand builds a larger playlist from four string-array
 * resources plus the loaded one's metadata, and save writes the loaded playlist to a file. Loaded
 * and expanded results go to AudioService and into the static loadedPlaylist, so expand and save
 * only work after a load or setLoadedPlaylist. Every status change is written to
 * SharedPreferences, so the static helpers can read it without a service instance. Cancel requests
 * are caught in onStartCommand on the main thread before they reach the queue.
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

/**
 * Handles loading, expanding and saving playlists in the background.
 * Results and errors are sent as local broadcasts, and the latest status
 * is kept in SharedPreferences.
 */
public class AudioplayerPlaylistManager extends IntentService {
	static final String PREF_KEY_STATUS = "STATUS";
	// Key name that will be used when saving latest playlist status into SharedPreferences.
	
	static final String PREFERENCES_NAME 
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
		   ".PlaylistManager";

	/**
	 * Sent after a fresh playlist was read, with EXTRA_FILENAME and EXTRA_PLAYLIST_ID.
	 */
	static final String BROADCAST_PLAYLIST_LOADED 
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
		      ".PlaylistManager.broadcast.PLAYLIST_LOADED";

	/**
	 * Sent when a load ends without a playlist and was not cancelled, with EXTRA_STATUS (for
	 * example STALE or NOT_FOUND) and EXTRA_FILENAME.
	 */
	static final String BROADCAST_PLAYLIST_NOT_LOADED
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
		      ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Carries only EXTRA_PLAYLIST_ID of the new playlist.
	 */
	static final String BROADCAST_PLAYLIST_EXPANDED
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
		      ".PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
		      ".PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * Always carries EXTRA_STATUS; filename and playlist id are added only when they are non-null.
	 */
	static final String BROADCAST_ERROR
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
			  ".PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME             
		= "com.soltazo.babysleep.PlaylistManager.extra.FILENAME";

	/**
	 * Zero or less turns the age check off; if the extra is absent, onHandleIntent uses one day.
	 */
	static final String EXTRA_MAX_AGE_MILLISECS    
		= "com.soltazo.babysleep.PlaylistManager.extra.MAX_AGE_MILLISECS";

	static final String EXTRA_STATUS               
		= "com.soltazo.babysleep.PlaylistManager.extra.STATUS";

	static final String EXTRA_PLAYLIST_ID          
		= "com.soltazo.babysleep.PlaylistManager.extra.PLAYLIST_ID";

	/**
	 * Ignored when EXTRA_FILENAME is the empty string; a null filename still passes, and
	 * savePlaylist then reports ERROR_SAVING.
	 */
	static final String EXTRA_SAVE_AFTER_EXPANDING 
		= "com.soltazo.babysleep.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String ACTION_LOAD                
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
			  ".PlaylistManager.action.LOAD";

	/**
	 * Acted on in onStartCommand; the queued copy does nothing in onHandleIntent.
	 */
	static final String ACTION_CANCEL              
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
			  ".PlaylistManager.action.CANCEL";

	static final String ACTION_EXPAND              
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
			  ".PlaylistManager.action.EXPAND";

	static final String ACTION_SAVE                
		= "com.soltazo.babysleep.Audioplayer_1587856899_009d2e9f3c" +
		      ".PlaylistManager.action.SAVE";

	/**
	 * This and the next three name string-array resources that supply the expanded tracks; each
	 * defaults to 0 when the extra is missing, so callers must set all four.
	 */
	static final String EXTRA_FILES_RES_ID = "com.soltazo.babysleep" +
		".PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RES_ID = "com.soltazo.babysleep" +
			".PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.soltazo.babysleep" +
			".PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RES_ID = "com.soltazo.babysleep" +
			".PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Written on the worker thread and read by onDestroy on the main thread, hence volatile;
	 * broadcasts report its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set by onStartCommand on the main thread and only ever set to true.
	 */
	private volatile boolean cancelled = false;

	/**
	 * Static so the playlist outlives a single service instance; the load and expand paths replace
	 * it.
	 */
	private static Playlist loadedPlaylist = null;

	/**
	 * Replaced by each load and save, so a cancel request reaches whichever storage is current.
	 */
	private volatile Playlist.PlaylistStorage playlistFile = null;

	/**
	 * Kept in a field only so onStartCommand and onDestroy can cancel an expansion in progress.
	 */
	private volatile Playlist.PlaylistExpander expander = null;

	/** 
	 * Local broadcasts stay within the app.
	 */
	private LocalBroadcastManager broadcastManager = null;

	public AudioplayerPlaylistManager() {
		// Name for the IntentService worker thread.
		super("Audioplayer_1587856899_009d2e9f3c_PlaylistManager");
	}

	/**
	 * Build an intent that loads the given playlist file without an age limit.
	 */
	static Intent makeLoadIntent( Context context, String filename ) {
		Intent intent = new Intent( ACTION_LOAD, null, context, AudioplayerPlaylistManager.class );

		intent.putExtra( EXTRA_FILENAME, filename );
		// 0 disables the age check, so any stored playlist is accepted.
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );

		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Mark loading or expanding for cancellation, so can shutdown gracefully.
		if ( status != PlaylistStatus.SAVING
		&& playlistFile != null && ( playlistFile.isRunning() || playlistFile.isPending() ) ) {
			// A save in progress is left to finish; only loads get a cancel reason.
			playlistFile.cancelReason = Playlist.PlaylistStorage.CancelReason.CANCELLED;
		}
		if ( expander != null && ( expander.isRunning() || expander.isPending() ) ) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Execute the requested load, expand or save operation.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// The system may pass a null intent; it is ignored.
		if ( intent != null ) {
			String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (  filename == null || "".equals( filename ) ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
				} else {
					// This local hides the static field; the static is only updated in
					// broadcastPlaylistLoaded.
					Playlist loadedPlaylist
						= loadPlaylist( filename, maxAge );

					// Cancellation wins over a returned playlist, even though loadPlaylist may
					// already have passed it to AudioService.
					if ( cancelled || ( playlistFile != null && playlistFile.isCancelled() )
					|| (expander != null && expander.isCancelled()) ) {
						setStatus( PlaylistStatus.CANCELLED_LOADING );
						broadcastError( filename, null );
					} else if ( loadedPlaylist != null ) {
						// Note that loadPlaylist also hands the playlist to AudioService only if a
						// valid and up-to-date playlist was successfully loaded.
						broadcastPlaylistLoaded( filename, loadedPlaylist );
					} else {
						broadcastPlaylistNotLoaded( filename );
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus( PlaylistStatus.EXPANDING );

				int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				String saveFilename = intent.getStringExtra( EXTRA_FILENAME );

				// Example: "" gives false; "a.pls" with the extra true gives true; the extra
				// absent gives false.
				boolean saveAfterExpanding
					= ! "".equals( saveFilename )
					&& intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

				// Each break below leaves the block after a status and an error broadcast,
				// skipping the later steps.
				expanding: {
					Playlist playlist = loadedPlaylist;
						// Grab a local reference in case the static member changes later.

					String playlistId;
					Playlist expandedPlaylist = null;

					if ( playlist == null ) {
						playlistId = null;

						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, null );

						break expanding;
					} else {
						playlistId = playlist.id;
					}

					if ( cancelled ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlist.id );

						break expanding;
					} else {
						if ( playlist != null ) {
							Resources res = getResources();

							if ( res != null ) {
								// Set before reading resources so a cancel that arrives during
								// addTracks or build can reach it.
								expander = new Playlist.PlaylistExpander( playlist.id, playlist.name );

								if ( expander != null ) {
									String[] itemFiles = res.getStringArray( filesResId );
									String[] itemTitles = res.getStringArray( titlesResId );
									String[] itemDescriptions = res.getStringArray( descriptionsResId );
									String[] itemTypes = res.getStringArray( trackTypesResId );

									// Id and name go to the constructor; the remaining metadata is
									// copied so the expanded playlist keeps it.
									expander.description = playlist.description;
									expander.version = playlist.version;
									expander.author = playlist.author;
									expander.language = playlist.language;

									expandedPlaylist
										= expander
											.addTracks(
												itemFiles, itemTitles, itemDescriptions, itemTypes
											)
											.build();
								}
							}
						}
					}

					// Checked after build, since a cancel from the main thread can land while the
					// tracks are added.
					if ( expander != null && expander.isCancelled() ) {
						setStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );

						break expanding;
					}

					if ( expandedPlaylist != null ) {
						setStatus( PlaylistStatus.EXPANDED );

						// Receives the expanded playlist, which also replaces loadedPlaylist below.
						AudioService.onPlaylistExpanded( expandedPlaylist );

						if ( expandedPlaylist != null ) {
							Intent broadcast = new Intent();

							broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );

							// Also update loadedPlaylist member to be used when saving and other
							// future actions.
							loadedPlaylist = expandedPlaylist;

							// Listeners get only the id and fetch the playlist through
							// getLoadedPlaylist.
							broadcast.putExtra(  EXTRA_PLAYLIST_ID, expandedPlaylist.id );

							broadcastManager.sendBroadcast( broadcast );
						}

						// Runs after the expanded broadcast, so listeners see the expansion before
						// the saved or error broadcast.
						if ( saveAfterExpanding ) {
							// If saving of the expanded playlist is requested, do it at the
							// very end of the process.
							savePlaylist( expandedPlaylist, saveFilename );
						}
					} else {
						setStatus( PlaylistStatus.ERROR_EXPANDING );
						broadcastError( null, playlistId );

						break expanding;
					}
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {
				// savePlaylist sets the status again, or sets ERROR_SAVING if the playlist or
				// filename is missing.
				setStatus( PlaylistStatus.SAVING );

				Playlist playlist = loadedPlaylist;
					// Grab a local reference in case the static member changes later.

				String filename = intent.getStringExtra( EXTRA_FILENAME );

				savePlaylist( playlist, filename );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// Nothing to do here; cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns a playlist only when the file opened without failure or cancellation and its
	 * timestamp is within maxAge; otherwise returns null and leaves FAILED-type, STALE or
	 * NOT_FOUND in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;

	    playlistFile = new Playlist.PlaylistStorage();

		if ( playlistFile != null ) {
			try {
				// Taken before open, so the time spent opening does not count toward the age.
				long now = System.currentTimeMillis();

				playlistFile.open( this, filename );

				// If the storage is cancelled or reports an error without throwing, null is
				// returned; an error sets ERROR_LOADING.
				if ( playlistFile.hasFailed() ) {
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
				if ( ! playlistFile.isCancelled() && ! playlistFile.hasFailed() ) {
					// Example: maxAge 86,400,000 and elapsed 89,999,000 gives STALE; a timestamp
					// later than now makes elapsed negative, which is also STALE unless maxAge is
					// 0 or less.
					long elapsed = now - playlistFile.timestamp;

					if ( maxAge <= 0 || ( elapsed >= 0 && elapsed <= maxAge ) ) {
						playlist = playlistFile.readPlaylist( this );

						setStatus( PlaylistStatus.FRESH );

						// Hand the newly loaded (and fresh) playlist to AudioService.
						AudioService.onPlaylistLoaded( playlist );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			} catch ( FileNotFoundException e ) {
				// Checked before IOException because FileNotFoundException is its subclass.
				setStatus( PlaylistStatus.NOT_FOUND );
			} catch ( IOException e ) {
				e.printStackTrace();

				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; either way ends with a saved or error
	 * broadcast, and during the write onDestroy leaves the storage uncancelled because status is
	 * SAVING.
	 */
	private void savePlaylist( Playlist playlist, String filename ) {
		if ( playlist == null || filename == null || "".equals( filename ) ) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		} else {
			setStatus( PlaylistStatus.SAVING );

		    // Replacing the field points later cancel requests at this save.
		    playlistFile = new Playlist.PlaylistStorage( playlist );

			if ( playlistFile != null ) {
				try {
					playlistFile.save( this, filename );

					setStatus( PlaylistStatus.SAVED );
					broadcastPlaylistSaved( filename );
				} catch (IOException e) {
					e.printStackTrace();

					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}

	/**
	 * Must run before any broadcast, since the broadcasts read status.name(); commit writes
	 * synchronously, so readStatus sees the new value at once.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;

		saveStatusPref( PREF_KEY_STATUS, status );
	}

	private void broadcastPlaylistLoaded(String filename, Playlist loadedPlaylist) {
		Intent broadcast = new Intent();

		broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );

		// Also update loadedPlaylist member to be used when expanding or saving.
		this.loadedPlaylist = loadedPlaylist;

		broadcast.putExtra( EXTRA_FILENAME, filename );
		broadcast.putExtra( EXTRA_PLAYLIST_ID, loadedPlaylist.id );

		broadcastManager.sendBroadcast( broadcast );
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent broadcast = new Intent();

		broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );

		broadcast.putExtra( EXTRA_STATUS, status.name() );
		broadcast.putExtra( EXTRA_FILENAME, filename );

		broadcastManager.sendBroadcast( broadcast );
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();

		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra( EXTRA_FILENAME, filename );

		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();

		intent.setAction( BROADCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );

		// Tells receivers which step failed, such as ERROR_LOADING or CANCELLED_EXPANDING.
		intent.putExtra( EXTRA_STATUS, status.name() );

		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}

		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}

		broadcastManager.sendBroadcast( intent );
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ( intent != null ) {
			if ( ACTION_CANCEL.equals( intent.getAction() ) ) {
				cancelled = true;

				if ( playlistFile != null ){
					playlistFile.cancelReason = Playlist.PlaylistStorage.CancelReason.CANCELLED;
				}
				if ( expander != null ){
					expander.cancel();
				}

				this.stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

	/**
	 * Lets other components supply the playlist that expand and save use.
	 */
	static void setLoadedPlaylist( Playlist playlist ) {
		loadedPlaylist = playlist;
	}

	/**
	 * Get the Playlist dataset that was loaded into memory.  Note that the original
	 * data may have subsequently been expanded, so this will return the
	 * playlist still in memory.
	 * 
	 * @return Loaded Playlist.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These helpers read the preference rather than the field, so they work with no running
	 * instance and report the last status written.
	 */
	static boolean isExpanding( ContextWrapper c ) {
		return readStatus( c ) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding( ContextWrapper c ) {
		PlaylistStatus status = readStatus(c);
		
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSavingOrExpanding( ContextWrapper c ) {
		PlaylistStatus status = readStatus(c);
		
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * Save playlist status in shared preferences so it may be read without
	 * an instance of this service.
	 */
	private void saveStatusPref( String name, PlaylistStatus status ) {
		SharedPreferences prefs = getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE );

		if ( prefs != null ) {
			SharedPreferences.Editor editor = prefs.edit();

			if ( editor != null ) {
				editor.putString( name, status.name() );

				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status was ever written; valueOf throws IllegalArgumentException if
	 * the stored text is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus( ContextWrapper c ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs 
			= c.getSharedPreferences( PREFERENCES_NAME, MODE_PRIVATE );
		
		if ( prefs != null && prefs.contains( PREF_KEY_STATUS) ) {
			status 
				= PlaylistStatus
				    .valueOf( 
				    	prefs
				    	    .getString( 
				    	    	PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()
				    	    ) 
				    )
			;
		}

		return status;
	}

	public static String getPrefix(){
		// The preferences name followed by a dot.
		return(PREFERENCES_NAME + ".");
	}

}
