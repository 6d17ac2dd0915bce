/*
 * Runs the player screen. onCreate registers local receivers for playlist and cache broadcasts,
 * starts a worker HandlerThread, binds AudioCacheService and asks AudioplayerPlaylistManager to
 * load the saved playlist. The playlist receiver fills the tracks list that TrackAdapter shows,
 * and each cell shows a cache status read from audioCache, which stays null until the service
 * connects. A long press runs a chain: showTrackInfo finds the cached file on the worker thread, a
 * track callback passes the result to applyTrackDetails, and the metadata or fallback step sets
 * the mTrack fields, calls refreshTrackViews and shows dialog 2.
 */
package com.soltazo.babysleep;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: a grid of the playlist's tracks with the cache status of
 * each track's file. A tap on a track downloads its file; a long press shows its track info.
 */
public class AudioplayerActivity extends Activity {

	static final String PLAYLIST_FILENAME = "babysleep.playlist";
	static final String CACHE_FILENAME = "babysleep.cache";

	/**
	 * Prefix of the cache broadcast actions this screen listens for; onCreate adds the suffixes.
	 */
	private static final String CACHE_BROADCAST = "com.soltazo.babysleep.AudioCache.broadcast.";

	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final TrackAdapter adapter = new TrackAdapter();
	private AudioCacheService audioCache;
	private LocalBroadcastManager broadcastManager;

	// The track info that dialog 2 shows: the fields that hold a value.
	int mTrackNumber;
	String mTrackTitle;
	String mTrackArtist;
	String mTrackAlbum;
	String mTrackGenre;
	String mTrackName;
	String mTrackDescription;
	String mTrackComment;
	String mTrackLocation;
	// In milliseconds.
	long mTrackDuration;
	// Set once track info was shown: its track's cell is marked.
	boolean mUpdateCurrentTrack;
	String mTrackError;

	// Looks tracks up and reads their files off the main thread.
	private HandlerThread trackInfoThread;
	private Handler trackInfoHandler;
	private TextView trackInfoView;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// Nothing saved yet: make the playlist from the app's arrays and save it.
				AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
				// The expansion gets the four resource arrays and is asked to save its result
				// under PLAYLIST_FILENAME, where later loads look for it.
				startService(new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, AudioplayerActivity.this,
						AudioplayerPlaylistManager.class)
						.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
						.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
						.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
						.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
						.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
						.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			} else {
				// LOADED and EXPANDED both end here: the whole list is replaced from the manager's
				// loaded playlist and every cell is redrawn.
				tracks.clear();
				tracks.addAll(AudioplayerPlaylistManager.getLoadedPlaylist().tracks);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Redraws the cells of the track whose file the broadcast is about.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The changed file's key comes as FROM_URI or, failing that, FILE. A null key matches
			// no track, and every track with that location is redrawn.
			String key = intent.getStringExtra("com.soltazo.babysleep.extra.FROM_URI");
			if (key == null) {
				key = intent.getStringExtra("com.soltazo.babysleep.extra.FILE");
			}
			for (int i = 0; i < tracks.size(); i++) {
				if (tracks.get(i).location.equals(key)) {
					adapter.notifyItemChanged(i);
				}
			}
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder is cast unchecked to ServiceBinder of AudioCacheService. The switch to
			// CACHE_FILENAME comes first; then all cells are redrawn, because cells bound before
			// the connection show an empty status.
			audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
			audioCache.switchTo(CACHE_FILENAME);
			adapter.notifyDataSetChanged();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			audioCache = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audioplayer);
		RecyclerView trackGrid = findViewById(R.id.tracks);
		trackGrid.setLayoutManager(new ColumnGridLayoutManager(this, 2));
		trackGrid.setAdapter(adapter);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		IntentFilter playlistFilter = new IntentFilter(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_LOADED);
		playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		playlistFilter.addAction(AudioplayerPlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST + "STATUS_CHANGE");
		cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADED");
		cacheFilter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
		cacheFilter.addAction(CACHE_BROADCAST + "DELETED");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		// One worker thread serves both the cache lookup and the metadata read, so these run in
		// the order they were posted.
		trackInfoThread = new HandlerThread("TrackInfo");
		trackInfoThread.start();
		trackInfoHandler = new Handler(trackInfoThread.getLooper());

		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(AudioplayerPlaylistManager.makeLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		// Playlist work still running is cancelled, since its broadcasts would find no receiver
		// once this screen is gone.
		if (AudioplayerPlaylistManager.isLoadingOrExpanding(this)) {
			startService(new Intent(AudioplayerPlaylistManager.ACTION_CANCEL, null, this, AudioplayerPlaylistManager.class));
		}
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		trackInfoThread.quit();
		super.onDestroy();
	}

	/**
	 * Shows dialog 3 while the track's downloaded file is looked up in the audio cache.
	 */
	private void showTrackInfo(final AudioItem item) {
		// Dialog 3 stays up until an error, fallback or metadata step removes it.
		showDialog(3);
		final AudioCallbacks.TrackCallback callback = new AudioItemTrackCallback(this, item);
		trackInfoHandler.post(() -> {
			// audioCache is read once, because onServiceDisconnected may set the field to null on
			// the main thread while this runs.
			AudioCacheService cache = audioCache;
			if (cache == null) {
				runOnUiThread(() -> {
					// Without the service, the lookup fails with code -1 and the error step runs
					// on the main thread.
					callback.onError(getString(R.string.unable_to_get_track_info), -1);
					new TrackInfoErrorRunnable(this).run();
				});
			} else {
				// A path is given only when hasCachedFile holds, that is, when the item is marked
				// cached and has a file name; otherwise null selects the fallback in
				// applyTrackDetails.
				String path = cache.hasCachedFile(item.location) ? cache.getFilePath(item.location) : null;
				runOnUiThread(() -> callback.onTrackLoaded(new TrackDetails(path)));
			}
		});
	}

	/**
	 * Reads the tags and duration of the track's file off the main thread for dialog 2; a track
	 * without a downloaded file shows the item's own values.
	 */
	void applyTrackDetails(final AudioItem item, final TrackDetails details) {
		if (details.filePath == null) {
			// The fallback runs at once on the calling thread, which is the main thread when this
			// is reached through showTrackInfo's callback.
			new AudioItemFallbackRunnable(this, item).run();
			return;
		}
		trackInfoHandler.post(() -> {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(details.filePath);
				TrackMetadata metadata = new TrackMetadata();
				metadata.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
				metadata.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
				metadata.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
				metadata.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
				String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				// The duration comes as text in milliseconds, such as "125000"; when the file has
				// none, the item's duration becomes 0, which means unknown.
				item.duration = duration != null ? Long.parseLong(duration) : 0;
				runOnUiThread(() -> new AudioItemMetadataCallback(this, item).onMetadataLoaded(metadata));
			} catch (RuntimeException e) {
				// Any RuntimeException, such as a failed setDataSource or a duration that
				// parseLong rejects, goes to the error step instead of the metadata step.
				runOnUiThread(new TrackInfoErrorRunnable(this));
			} finally {
				try {
					// Released in finally, so the retriever is freed on both the success path and
					// the error path.
					retriever.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Resets every info field except mUpdateCurrentTrack and mTrackError; callers then set only
	 * the fields they have.
	 */
	void clearPlaybackInfo() {
		mTrackNumber = 0;
		mTrackTitle = null;
		mTrackArtist = null;
		mTrackAlbum = null;
		mTrackGenre = null;
		mTrackName = null;
		mTrackDescription = null;
		mTrackComment = null;
		mTrackLocation = null;
		mTrackDuration = 0;
	}

	/**
	 * Puts the track info fields that hold a value into dialog 2.
	 */
	void refreshTrackViews() {
		if (trackInfoView == null) {
			return;
		}
		// Labels and values are matched by index, so track_info_labels must list ten entries in
		// this order: number, title, artist, album, genre, name, description, comment, location,
		// duration.
		String[] labels = getResources().getStringArray(R.array.track_info_labels);
		// A number of 0 and a duration of 0 count as empty. For example, 125000 ms becomes 125 s,
		// which formatElapsedTime writes as 2:05.
		String[] values = {mTrackNumber > 0 ? String.valueOf(mTrackNumber) : null, mTrackTitle, mTrackArtist,
				mTrackAlbum, mTrackGenre, mTrackName, mTrackDescription, mTrackComment, mTrackLocation,
				mTrackDuration > 0 ? DateUtils.formatElapsedTime(mTrackDuration / 1000) : null};
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			// Null and empty strings are both skipped, so fields that the callbacks set to ""
			// never show a line.
			if (values[i] != null && values[i].length() > 0) {
				text.append(labels[i]).append(": ").append(values[i]).append('\n');
			}
		}
		trackInfoView.setText(text.toString().trim());
	}

	void refreshControls() {
		adapter.notifyDataSetChanged();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Callers remove dialog 3 rather than dismiss it, so each showDialog(3) builds a fresh
		// progress dialog.
		if (id == 3) {
			ProgressDialog progress = new ProgressDialog(this);
			progress.setMessage(getString(R.string.getting_track_info));
			return progress;
		}
		if (id == 2) {
			// onCreateDialog runs only while dialog 2 has not been built, so later showDialog(2)
			// calls rely on refreshTrackViews having been called first to update the text.
			View info = getLayoutInflater().inflate(R.layout.track_info, null);
			trackInfoView = info.findViewById(R.id.track_info);
			refreshTrackViews();
			return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(info)
					.setPositiveButton(android.R.string.ok, null).create();
		}
		return super.onCreateDialog(id);
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = tracks.get(position);
			// A cell is marked only after track info was shown, and only when its trackNumber
			// equals mTrackNumber.
			holder.itemView.setActivated(mUpdateCurrentTrack && item.trackNumber == mTrackNumber);
			holder.title.setText(item.title);
			if (audioCache == null) {
				holder.status.setText("");
			} else {
				// A cached file shows as DOWNLOADED whatever the stored status. The status ordinal
				// indexes cache_status_labels, so that array must follow the enum's order.
				CacheItem.Status status = audioCache.hasCachedFile(item.location)
						? CacheItem.Status.DOWNLOADED : audioCache.getItem(item.location).status;
				holder.status.setText(getResources().getStringArray(R.array.cache_status_labels)[status.ordinal()]);
			}
		}

		@Override
		public int getItemCount() {
			return tracks.size();
		}
	}

	private final class TrackHolder extends RecyclerView.ViewHolder
			implements View.OnClickListener, View.OnLongClickListener {

		final TextView title;
		final TextView status;

		TrackHolder(View cell) {
			super(cell);
			title = cell.findViewById(R.id.track_title);
			status = cell.findViewById(R.id.track_status);
			cell.setOnClickListener(this);
			cell.setOnLongClickListener(this);
		}

		@Override
		public void onClick(View cell) {
			// getAdapterPosition is NO_POSITION while the cell's position is unknown, and a tap
			// then does nothing.
			int position = getAdapterPosition();
			if (audioCache != null && position != RecyclerView.NO_POSITION) {
				audioCache.downloadFile(tracks.get(position).location, false, false, null);
			}
		}

		@Override
		public boolean onLongClick(View cell) {
			int position = getAdapterPosition();
			if (position != RecyclerView.NO_POSITION) {
				showTrackInfo(tracks.get(position));
			}
			// Returning true consumes the long press, so no click follows it.
			return true;
		}
	}
}
