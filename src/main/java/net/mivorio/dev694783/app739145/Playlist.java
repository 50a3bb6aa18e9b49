/*
 * Holds a playlist's metadata, its audio items, the current track index and its shuffle and repeat
 * modes, and works out which track comes before or after the current one. The play order is either
 * the item indices in sequence or the stored shuffleOrder, which is rebuilt whenever it is missing
 * or its length differs from the item count. Storage reads and writes the whole object as one JSON
 * document, and the Playlist(Storage, Context) constructor needs a Storage whose read has
 * succeeded. Builder assembles a Playlist from parallel track arrays, and PlaylistExpander
 * assembles one from preset fields.
 */
package net.mivorio.dev694783.app739145;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A playlist of audio items with its current track, shuffle order and play modes. Storage keeps it
 * in a JSON file; Builder and PlaylistExpander make one from the track resource arrays.
 */
public class Playlist {
	public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

	public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

	public enum LoadMode {AUTOMATIC}

	/** MANUAL is the user's next; AUTOMATIC is the end of a track, where the repeat mode applies. */
	public enum AdvanceType {MANUAL, AUTOMATIC}

	/**
	 * Shared by all playlists and created lazily by ensureInitialized, which shuffle calls first.
	 */
	private static Random random;

	public String id;
	public String title;
	public String name;
	public String author;
	public String coverArt;
	public String description;
	public String options;
	/** The assets folder that asset items are relative to. */
	public String folder;
	public LoadMode loadMode = LoadMode.AUTOMATIC;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public long lastUpdated;
	public String sourceName;
	/**
	 * Positions in this list are the indices that currentIndex and shuffleOrder hold.
	 */
	public List<AudioItem> items = new ArrayList<>();
	/**
	 * Item indices in shuffled play order. It is null until the first shuffle, or when the stored
	 * order's length did not match the items, and playOrder replaces it whenever its length
	 * differs from size().
	 */
	public List<Integer> shuffleOrder;
	public AudioService.PlaybackState state = AudioService.PlaybackState.Stopped;
	/**
	 * -1 means there is no current track. setCurrentIndex keeps it at -1 or a valid index, while
	 * previous and next take their values from the play order.
	 */
	private int currentIndex = -1;

	private Playlist() {
	}

	/** The playlist that storage has read. */
	public Playlist(Storage storage, Context context) {
		// Uses the json and items that Storage.read filled, so read must have finished first.
		JSONObject json = storage.json;
		id = json.optString("id", null);
		title = json.optString("title", null);
		name = json.optString("name", null);
		author = json.optString("author", null);
		coverArt = json.optString("coverArt", null);
		description = json.optString("description", null);
		options = json.optString("options", null);
		folder = json.optString("folder", null);
		sourceName = storage.sourceName;
		// A file without lastUpdated takes the time at which it was written.
		lastUpdated = json.optLong("lastUpdated", storage.timestamp);
		// valueOf throws IllegalArgumentException for a name that is not one of the constants.
		loadMode = LoadMode.valueOf(json.optString("loadMode", LoadMode.AUTOMATIC.name()));
		shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
		repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
		items = storage.items;
		JSONArray order = json.optJSONArray("shuffleOrder");
		// A stored order of the wrong length is dropped; in SHUFFLE mode, the next playOrder call
		// builds a new one.
		if (order != null && order.length() == items.size()) {
			shuffleOrder = new ArrayList<>();
			for (int i = 0; i < order.length(); i++) {
				shuffleOrder.add(order.optInt(i));
			}
		}
		// Goes through setCurrentIndex, so an index past the loaded items becomes -1.
		setCurrentIndex(json.optInt("currentIndex", -1));
	}

	/** Whether the screen builds this app's playlist through the playlist manager (load, expand and
	 * save a JSON file) rather than in place. It does when a track is remote: playing a download
	 * offline reloads the playlist from that file. */
	public static boolean isExpandable(Context context) {
		// Builds a throwaway AudioItem for each track file only to ask isRemote; the first remote
		// file answers true.
		for (String file : context.getResources().getStringArray(R.array.Audio258148_track_files)) {
			AudioItem.Builder builder = new AudioItem.Builder();
			builder.uri = file;
			if (builder.build().isRemote()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * synchronized, so concurrent first calls create only one Random.
	 */
	public static synchronized void ensureInitialized() {
		if (random == null) {
			random = new Random();
		}
	}

	public boolean isSame(Playlist other) {
		// A playlist without an id matches no playlist, not even itself.
		return other != null && id != null && id.equals(other.id);
	}

	public int size() {
		// A null items list counts as empty, so isValidIndex, getItem and the play order all
		// accept it.
		return items != null ? items.size() : 0;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/** The key of an item in the audio cache: its URI. */
	public String getItemKey(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// Example: with 3 items, setCurrentIndex(3) and setCurrentIndex(-5) both give -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 check keeps isCurrentIndex(-1) false when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Moves to the track before the current one in play order, wrapping at the start. */
	public int previous() {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return -1;
		}
		// indexOf gives -1 when the current index is not in the order; both -1 and 0 wrap to the
		// last position. Example: with order [2,0,1] and current 2, the position is 0, so the new
		// current index is 1.
		int position = order.indexOf(currentIndex);
		position = position <= 0 ? order.size() - 1 : position - 1;
		currentIndex = order.get(position);
		return currentIndex;
	}

	/**
	 * Moves to the next track in play order and returns it. At the end of a track (AUTOMATIC),
	 * ONE_TRACK stays on it and OFF gives -1 after the last track; otherwise the order wraps.
	 */
	public int next(AdvanceType type) {
		List<Integer> order = playOrder();
		if (order.isEmpty()) {
			return -1;
		}
		// Repeating one track applies only to AUTOMATIC advances; a manual next still moves on.
		if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return currentIndex;
		}
		// With no current track, indexOf gives -1, so the first track in the order comes next.
		int position = order.indexOf(currentIndex) + 1;
		if (position >= order.size()) {
			// Example: 3 items in sequence with current index 2. AUTOMATIC with OFF returns -1 and
			// leaves currentIndex at 2, while MANUAL or ALL_TRACKS wraps to index 0.
			if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.OFF) {
				return -1;
			}
			position = 0;
		}
		currentIndex = order.get(position);
		return currentIndex;
	}

	/** A new random play order, starting with the current track. */
	public void shuffle() {
		ensureInitialized();
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		Collections.shuffle(order, random);
		if (isValidIndex(currentIndex)) {
			// remove(Integer) removes by value, whereas remove(int) would remove by position.
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
		// A new list is assigned, so a list handed out earlier by playOrder keeps its old order.
		shuffleOrder = order;
	}

	private List<Integer> playOrder() {
		if (shuffleMode == ShuffleMode.SHUFFLE) {
			// A length mismatch, as after the items change, forces a fresh order.
			if (shuffleOrder == null || shuffleOrder.size() != size()) {
				shuffle();
			}
			return shuffleOrder;
		}
		// SEQUENTIAL builds a new list 0..size()-1 on every call.
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < size(); i++) {
			order.add(i);
		}
		return order;
	}

	/** Reads a playlist from, or writes one to, a JSON file in the app's private files. */
	public static class Storage {
		public enum State {PENDING, RUNNING, CANCELLED, FAILED, FINISHED}

		/**
		 * Another thread can set CANCELLED; read checks it between chunks and between items.
		 */
		public volatile State state = State.PENDING;
		/** When the file was written. */
		public long timestamp;
		private JSONObject json;
		private List<AudioItem> items;
		private String sourceName;
		private Playlist playlist;

		public Storage() {
		}

		public Storage(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Throws FileNotFoundException when there is no such file, IOException when it is not a playlist. */
		public void read(Context context, String filename) throws IOException {
			// Only PENDING moves to RUNNING, so a Storage cancelled before read stays cancelled.
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Throws FileNotFoundException before the state can become FAILED.
			InputStream in = context.openFileInput(filename);
			try {
				byte[] buffer = new byte[8192];
				int n;
				// A cancel stops the copy, and whatever was read is still parsed below.
				while ((n = in.read(buffer)) != -1 && !isCancelled()) {
					bytes.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			try {
				json = new JSONObject(bytes.toString("UTF-8"));
				// timestamp, items, and each item's uri and type are required; a missing one
				// throws JSONException, which is reported as not a playlist.
				timestamp = json.getLong("timestamp");
				items = new ArrayList<>();
				JSONArray array = json.getJSONArray("items");
				for (int i = 0; i < array.length() && !isCancelled(); i++) {
					JSONObject item = array.getJSONObject(i);
					items.add(new AudioItem(item.getString("uri"), item.optString("title", null),
						item.optString("description", null), item.optString("artist", null),
						item.optString("album", null), item.optString("year", null),
						AudioItem.TrackType.valueOf(item.getString("type"))));
				}
				sourceName = filename;
				// A cancel during parsing keeps CANCELLED and leaves a partial item list without
				// throwing.
				if (!isCancelled()) {
					state = State.FINISHED;
				}
			} catch (JSONException | IllegalArgumentException e) {
				// Both missing keys and unknown TrackType names end in FAILED and an IOException
				// that wraps the cause.
				state = State.FAILED;
				throw new IOException(filename + " is not a playlist", e);
			}
		}

		/** Writes the playlist given to the constructor, with the time of writing. */
		public void write(DataOutputStream out) throws IOException {
			try {
				JSONObject json = new JSONObject();
				// The write time, which read stores in timestamp and uses as the default for
				// lastUpdated.
				json.put("timestamp", System.currentTimeMillis());
				// org.json drops a key whose value is null, so unset fields are absent from the
				// file and optString reads them back as null.
				json.put("id", playlist.id);
				json.put("title", playlist.title);
				json.put("name", playlist.name);
				json.put("author", playlist.author);
				json.put("coverArt", playlist.coverArt);
				json.put("description", playlist.description);
				json.put("options", playlist.options);
				json.put("folder", playlist.folder);
				json.put("lastUpdated", playlist.lastUpdated);
				json.put("loadMode", playlist.loadMode.name());
				json.put("shuffleMode", playlist.shuffleMode.name());
				json.put("repeatMode", playlist.repeatMode.name());
				// Written as is; the reading constructor checks it against the items again.
				json.put("currentIndex", playlist.currentIndex);
				if (playlist.shuffleOrder != null) {
					// Written only when one exists, so a sequential playlist stores no order.
					json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
				}
				JSONArray array = new JSONArray();
				for (int i = 0; i < playlist.size(); i++) {
					AudioItem item = playlist.items.get(i);
					array.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("type", item.type.name()));
				}
				json.put("items", array);
				// Encoded as UTF-8 to match read.
				out.write(json.toString().getBytes("UTF-8"));
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}

	/** Builds a playlist from the track resource arrays, as the playlist manager expands one. */
	public static class Builder {
		public enum State {PENDING, RUNNING, CANCELLED, FINISHED}

		/**
		 * Moves from PENDING to RUNNING on the first addTracks, to CANCELLED through cancel, and
		 * to FINISHED on a successful build.
		 */
		public volatile State state = State.PENDING;
		public String author;
		public String coverArt;
		public String description;
		public String options;
		public String folder;
		private final String id;
		private final String title;
		private List<AudioItem> items = new ArrayList<>();

		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		/** Arrays of different lengths, or a type that is no TrackType, leave nothing to build. */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			if (state == State.PENDING) {
				state = State.RUNNING;
			}
			if (files == null || titles == null || descriptions == null || types == null
				|| files.length != titles.length || files.length != descriptions.length || files.length != types.length) {
				// A null items list marks the builder invalid: build returns null, and any later
				// addTracks call adds nothing.
				items = null;
				return this;
			}
			// Several calls append to the same list. Example: with 3 files where the third type is
			// not a TrackType name, two items are added, then items becomes null and the loop
			// ends.
			for (int i = 0; i < files.length && items != null && !isCancelled(); i++) {
				AudioItem.Builder builder = new AudioItem.Builder();
				builder.uri = files[i];
				builder.title = titles[i];
				builder.description = descriptions[i];
				try {
					builder.type = AudioItem.TrackType.valueOf(types[i]);
					items.add(builder.build());
				} catch (IllegalArgumentException e) {
					items = null;
				}
			}
			return this;
		}

		/** The playlist, or null when cancelled or the tracks were not valid. */
		public Playlist build() {
			if (isCancelled() || items == null) {
				return null;
			}
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.title = title;
			playlist.author = author;
			playlist.coverArt = coverArt;
			playlist.description = description;
			playlist.options = options;
			playlist.folder = folder;
			playlist.items = items;
			// lastUpdated is the build time; shuffleMode, repeatMode and currentIndex stay at
			// their defaults.
			playlist.lastUpdated = System.currentTimeMillis();
			state = State.FINISHED;
			return playlist;
		}
	}

	/** The screen's own playlist description: its assets path, id, modes and, when built in place, items. */
	public static class PlaylistExpander {
		public enum State {EXPANDING, EXPANDED, CANCELLED}

		public volatile State state = State.EXPANDING;
		public String path;
		public String id;
		public List<AudioItem> items;
		public long timestamp;
		public LoadMode loadMode = LoadMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		public PlaylistExpander(Context context) {
		}

		public Playlist build() {
			Playlist playlist = new Playlist();
			playlist.id = id;
			playlist.folder = path;
			// A null items list becomes an empty one, so the built playlist holds a list.
			playlist.items = items != null ? items : new ArrayList<AudioItem>();
			// The caller's timestamp, which is 0 when it was never set.
			playlist.lastUpdated = timestamp;
			playlist.loadMode = loadMode;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			return playlist;
		}
	}
}
