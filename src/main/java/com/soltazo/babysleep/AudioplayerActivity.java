package com.soltazo.babysleep;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The player screen and the app's start: a grid of the playlist's tracks with the cache status of
 * each track's file. A tap on a track downloads its file.
 */
public class AudioplayerActivity extends Activity {

	static final String PLAYLIST_FILENAME = "babysleep.playlist";
	static final String CACHE_FILENAME = "babysleep.cache";

	private static final String CACHE_BROADCAST = "com.soltazo.babysleep.AudioCache.broadcast.";

	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private final TrackAdapter adapter = new TrackAdapter();
	private AudioCacheService audioCache;
	private LocalBroadcastManager broadcastManager;

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (AudioplayerPlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction())) {
				// Nothing saved yet: make the playlist from the app's arrays and save it.
				AudioplayerPlaylistManager.setLoadedPlaylist(new Playlist(PLAYLIST_FILENAME, getString(R.string.app_name)));
				startService(new Intent(AudioplayerPlaylistManager.ACTION_EXPAND, null, AudioplayerActivity.this,
						AudioplayerPlaylistManager.class)
						.putExtra(AudioplayerPlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
						.putExtra(AudioplayerPlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
						.putExtra(AudioplayerPlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
						.putExtra(AudioplayerPlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
						.putExtra(AudioplayerPlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME)
						.putExtra(AudioplayerPlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
			} else {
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

		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		startService(AudioplayerPlaylistManager.makeLoadIntent(this, PLAYLIST_FILENAME));
	}

	@Override
	protected void onDestroy() {
		if (AudioplayerPlaylistManager.isLoadingOrExpanding(this)) {
			startService(new Intent(AudioplayerPlaylistManager.ACTION_CANCEL, null, this, AudioplayerPlaylistManager.class));
		}
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

		@Override
		public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
		}

		@Override
		public void onBindViewHolder(TrackHolder holder, int position) {
			AudioItem item = tracks.get(position);
			holder.title.setText(item.title);
			if (audioCache == null) {
				holder.status.setText("");
			} else {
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

	private final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		final TextView title;
		final TextView status;

		TrackHolder(View cell) {
			super(cell);
			title = cell.findViewById(R.id.track_title);
			status = cell.findViewById(R.id.track_status);
			cell.setOnClickListener(this);
		}

		@Override
		public void onClick(View cell) {
			int position = getAdapterPosition();
			if (audioCache != null && position != RecyclerView.NO_POSITION) {
				audioCache.downloadFile(tracks.get(position).location, false, false, null);
			}
		}
	}
}
