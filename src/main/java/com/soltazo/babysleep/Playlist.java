/*
 * Holds a playlist's tracks and attributes, plus two helpers. PlaylistStorage saves a playlist
 * with Java serialization as a long timestamp followed by the object, and reads them back in the
 * same order. PlaylistExpander appends tracks made from parallel arrays, then build copies
 * everything into a plain Playlist. Both helpers track progress as pending, running and done.
 */
package com.soltazo.babysleep;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with the attributes the playlist managers carry over when expanding it.
 */
class Playlist implements Serializable {

	/**
	 * Changing this makes files saved before unreadable: readObject then throws
	 * InvalidClassException, an IOException that leaves open without setting failed.
	 */
	private static final long serialVersionUID = 1L;

	String id;
	String name;
	/**
	 * Serialized with the playlist, so save needs every AudioItem to be Serializable, or
	 * writeObject throws NotSerializableException.
	 */
	List<AudioItem> tracks = new ArrayList<AudioItem>();

	String description;
	String version;
	String author;
	String language;
	String category;
	String source;
	String options;
	String tag;
	String mode;
	boolean shuffle;
	boolean repeat;
	int volume;
	long created;
	String thumbnail;
	String extra;
	int currentTrack;

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	private enum Progress { PENDING, RUNNING, DONE }

	/**
	 * Writes a playlist to a private file of the app and reads it back. The file holds the time of
	 * the save followed by the playlist. A storage marked cancelled does no further work.
	 */
	static class PlaylistStorage {

		enum CancelReason { CANCELLED, STOPPED, REQUESTED }

		/**
		 * Any non-null reason counts as cancelled; open and save check it only at their start.
		 */
		volatile CancelReason cancelReason;

		// When the playlist that was opened had been saved, in milliseconds since the epoch.
		long timestamp;

		private Playlist playlist;

		private volatile Progress progress = Progress.PENDING;

		private volatile boolean failed;

		PlaylistStorage() {
		}

		PlaylistStorage(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file; FileNotFoundException when there is none. A file that holds no playlist
		 * leaves the storage failed.
		 */
		void open(Context context, String filename) throws IOException {
			// A cancelled storage returns before changing progress, so it stays PENDING.
			if (isCancelled()) {
				return;
			}
			progress = Progress.RUNNING;
			try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename))) {
				// The long is read first because save writes it before the object; the two orders
				// must match.
				timestamp = in.readLong();
				playlist = (Playlist) in.readObject();
			} catch (ClassNotFoundException | ClassCastException e) {
				failed = true;
			} finally {
				progress = Progress.DONE;
			}
		}

		/**
		 * The context is not used; this returns null if nothing was opened and no playlist was
		 * given.
		 */
		Playlist readPlaylist(Context context) {
			return playlist;
		}

		void save(Context context, String filename) throws IOException {
			if (isCancelled()) {
				return;
			}
			progress = Progress.RUNNING;
			// MODE_PRIVATE replaces any earlier file of that name.
			try (ObjectOutputStream out = new ObjectOutputStream(
					context.openFileOutput(filename, Context.MODE_PRIVATE))) {
				timestamp = System.currentTimeMillis();
				out.writeLong(timestamp);
				out.writeObject(playlist);
			} finally {
				progress = Progress.DONE;
			}
		}

		boolean isCancelled() {
			return cancelReason != null;
		}

		boolean hasFailed() {
			return failed;
		}

		boolean isPending() {
			return progress == Progress.PENDING;
		}

		boolean isRunning() {
			return progress == Progress.RUNNING;
		}
	}

	/**
	 * Builds a playlist, with the attributes set on it, from the tracks it was given followed by one
	 * track for each entry of the files array. It stops adding tracks once cancelled.
	 */
	static class PlaylistExpander extends Playlist {

		private static final long serialVersionUID = 1L;

		private volatile Progress progress = Progress.PENDING;

		/**
		 * Never reset, so once cancelled, every later addTracks call adds nothing.
		 */
		private volatile boolean cancelled;

		PlaylistExpander(String id, String name) {
			super(id, name);
		}

		PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			progress = Progress.RUNNING;
			List<AudioItem> expanded = new ArrayList<AudioItem>(tracks);
			// titles, descriptions and types are indexed together with files, so each must be at
			// least as long as files.
			for (int i = 0; i < files.length && !cancelled; i++) {
				AudioItem item = new AudioItem();
				// Numbers are 1-based and follow the existing tracks: with two tracks already
				// present, the first file gets 3.
				item.trackNumber = expanded.size() + 1;
				item.location = files[i];
				item.title = titles[i];
				item.description = descriptions[i];
				item.type = types[i];
				expanded.add(item);
			}
			// Assigned even after a cancel, so the tracks added before it are kept.
			tracks = expanded;
			return this;
		}

		Playlist build() {
			Playlist playlist = new Playlist(id, name);
			// A new list, so later addTracks calls do not change a built playlist; the AudioItem
			// objects themselves are shared.
			playlist.tracks = new ArrayList<AudioItem>(tracks);
			playlist.description = description;
			playlist.version = version;
			playlist.author = author;
			playlist.language = language;
			playlist.category = category;
			playlist.source = source;
			playlist.options = options;
			playlist.tag = tag;
			playlist.mode = mode;
			playlist.shuffle = shuffle;
			playlist.repeat = repeat;
			playlist.volume = volume;
			playlist.created = created;
			playlist.thumbnail = thumbnail;
			playlist.extra = extra;
			playlist.currentTrack = currentTrack;
			// Only build reaches DONE; addTracks leaves the expander RUNNING.
			progress = Progress.DONE;
			return playlist;
		}

		void cancel() {
			cancelled = true;
		}

		boolean isCancelled() {
			return cancelled;
		}

		boolean isPending() {
			return progress == Progress.PENDING;
		}

		boolean isRunning() {
			return progress == Progress.RUNNING;
		}
	}
}
