/*
 * Holds a screen's tracks with the index of the current one, and moves through them in a play
 * order set by the shuffle and repeat modes. The items keep their display order; a separate array
 * of display indices holds the shuffled order, used only under SHUFFLE and only while its length
 * matches the item count. PlaylistExpander builds a Playlist from parallel string arrays, fetching
 * remote .m3u or .pls lists in place of playlist entries, and can be cancelled from another
 * thread. PlaylistFile writes a Playlist to a private JSON file and reads it back, with a state
 * field that loaders and cancellers share.
 */
package com.mivorio.dev804224.app910817;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with a current track, a play order and repeat and shuffle modes.
 * The display order never changes; under SHUFFLE the tracks play in a random order.
 */
public class Playlist {

	public enum ExpansionMode { AUTOMATIC }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum AdvanceType { MANUAL, AUTOMATIC }

	private static final String TYPE_PLAYLIST = "playlist";

	String id;
	String assetFolder;
	String activityClassName;
	RepeatMode repeatMode = RepeatMode.OFF;
	ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	String title;
	TrackType trackType;
	String creator;
	/**
	 * Running count set by PlaylistExpander.createPlaylist to the builder's previous value plus
	 * this playlist's item count.
	 */
	int lastId;
	long created;

	/**
	 * Kept by reference as passed in; its size is what every index check and both order arrays are
	 * measured against.
	 */
	private final List<AudioItem> items;
	/** Display indices in shuffled play order. */
	private int[] order;
	/**
	 * -1 means no current track; setCurrentIndex keeps it either -1 or a valid display index.
	 */
	private int currentIndex = -1;

	Playlist(String id, List<AudioItem> items, long created) {
		this.id = id;
		this.items = items;
		this.created = created;
		// Starts sequential, so SHUFFLE plays in display order until shuffle() or a loaded order
		// replaces this.
		order = sequentialOrder();
		// An id such as "Audio555788/playlist_1" names the screen and its asset folder.
		if (id != null) {
			// Without a slash the whole id is taken as the screen name.
			final String screen = id.indexOf('/') >= 0 ? id.substring(0, id.indexOf('/')) : id;
			assetFolder = screen;
			activityClassName = Playlist.class.getPackage().getName() + "." + screen;
		}
	}

	static boolean isExpandable(Context context, int typesId, int filesId) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesId);
		final String[] files = resources.getStringArray(filesId);
		// Only positions present in both arrays are checked: with 3 types and 2 files the third
		// type is ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (TYPE_PLAYLIST.equals(types[i])) {
				return true;
			}
		}
		return false;
	}

	static void verifyState() {
		// Nothing to prepare: playlists compare by id, order and identity directly.
	}

	int size() {
		return items.size();
	}

	int getCurrentIndex() {
		return currentIndex;
	}

	void setCurrentIndex(int index) {
		// Example: on a 3-track list 2 stays 2, while 3 or -5 become -1.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	boolean isCurrent(int index) {
		// The -1 check keeps an unset current track from matching a -1 position.
		return index != -1 && index == currentIndex;
	}

	AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	int indexOf(AudioItem item) {
		return items.indexOf(item);
	}

	int indexOf(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Items without a uri are skipped, and when uris repeat the first match wins.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	String getEntry(int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	/**
	 * Draws a new play order. The current track stays current and comes first in the new order.
	 */
	void shuffle() {
		final List<Integer> shuffled = new ArrayList<Integer>();
		for (int i = 0; i < items.size(); i++) {
			shuffled.add(i);
		}
		Collections.shuffle(shuffled);
		// Example: current 2 of 4 and a draw of 3,0,2,1 gives 2,3,0,1. With no current track the
		// draw stands as it is.
		if (isValidIndex(currentIndex)) {
			shuffled.remove(Integer.valueOf(currentIndex));
			shuffled.add(0, currentIndex);
		}
		// This runs whatever the shuffle mode; the stored order only takes effect under SHUFFLE.
		order = new int[shuffled.size()];
		for (int i = 0; i < order.length; i++) {
			order[i] = shuffled.get(i);
		}
	}

	/**
	 * Steps back in play order. At the first track it wraps only when repeating all tracks.
	 */
	boolean moveToPrevious() {
		if (items.isEmpty()) {
			return false;
		}
		final int[] playOrder = playOrder();
		final int position = positionOf(currentIndex);
		// Example, sequential order of 3: from 2 go to 1; with no current track go to 0; from 0 go
		// to 2 only under ALL_TRACKS, otherwise stay. True comes back even when nothing moved;
		// only an empty list gives false.
		if (position > 0) {
			currentIndex = playOrder[position - 1];
		} else if (position < 0) {
			currentIndex = playOrder[0];
		} else if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[playOrder.length - 1];
		}
		return true;
	}

	/**
	 * Steps forward in play order. A manual step wraps at the end; an automatic one (a track
	 * ended) replays under ONE_TRACK, wraps under ALL_TRACKS and returns false at the end under OFF.
	 */
	boolean moveToNext(AdvanceType advanceType) {
		if (items.isEmpty()) {
			return false;
		}
		final int[] playOrder = playOrder();
		final int position = positionOf(currentIndex);
		// ONE_TRACK replays only when a track is current; with none, the step below starts at the
		// first track, since position -1 plus 1 is 0.
		if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && position >= 0) {
			return true;
		}
		if (position + 1 < playOrder.length) {
			currentIndex = playOrder[position + 1];
			return true;
		}
		// Example, 3 tracks at the last one: MANUAL or ALL_TRACKS goes to the first; AUTOMATIC
		// under OFF returns false and leaves the current track as it was.
		if (advanceType == AdvanceType.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = playOrder[0];
			return true;
		}
		return false;
	}

	boolean isSamePlaylist(Playlist other) {
		// Two playlists with null ids never count as the same.
		return other != null && id != null && id.equals(other.id);
	}

	boolean isSameOrder(Playlist other) {
		// Compares effective play orders, so two SEQUENTIAL lists of equal size match whatever
		// their stored shuffle is.
		return other != null && Arrays.equals(playOrder(), other.playOrder());
	}

	boolean isSameObject(Object other) {
		return this == other;
	}

	private int[] playOrder() {
		// A stored order of the wrong length, as when the item count has changed since it was
		// drawn, falls back to display order.
		return shuffleMode == ShuffleMode.SHUFFLE && order.length == items.size() ? order : sequentialOrder();
	}

	private int positionOf(int index) {
		final int[] playOrder = playOrder();
		for (int i = 0; i < playOrder.length; i++) {
			if (playOrder[i] == index) {
				return i;
			}
		}
		// -1 for an index not in the order, including when no track is current.
		return -1;
	}

	private int[] sequentialOrder() {
		final int[] sequential = new int[items.size()];
		for (int i = 0; i < sequential.length; i++) {
			sequential[i] = i;
		}
		return sequential;
	}

	/**
	 * Builds a playlist from parallel arrays of files, titles, descriptions and track types, at
	 * once with {@link #build()} or, fetching each remote "playlist" entry, with
	 * {@link #expand(String[], String[], String[], String[])}.
	 */
	static class PlaylistExpander {
		String id;
		ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		RepeatMode repeatMode = RepeatMode.OFF;
		String activityClassName;
		String title;
		TrackType trackType;
		String creator;
		int lastId;

		/**
		 * Copied into every playlist this builder makes.
		 */
		private final long created;
		private String[] files = new String[0];
		private String[] titles = new String[0];
		private String[] descriptions = new String[0];
		private String[] types = new String[0];
		/**
		 * Shared with cancel(), which may run on another thread; volatile so the running expansion
		 * sees a cancel.
		 */
		private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;
		/**
		 * The fetch in progress, published so cancel() can disconnect it from another thread.
		 */
		private volatile HttpURLConnection connection;
		private Playlist playlist;

		/**
		 * The context is not used; the playlist gets no id and the current time as its creation
		 * time.
		 */
		PlaylistExpander(Context context) {
			this(null, System.currentTimeMillis());
		}

		PlaylistExpander(String id, long created) {
			this.id = id;
			this.created = created;
		}

		/**
		 * The four arrays are read as parallel: entry i of each describes one item.
		 */
		PlaylistExpander fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
			final Resources resources = context.getResources();
			files = resources.getStringArray(filesId);
			titles = resources.getStringArray(titlesId);
			descriptions = resources.getStringArray(descriptionsId);
			types = resources.getStringArray(typesId);
			return this;
		}

		/**
		 * Builds the playlist from the arrays as they stand, without fetching anything.
		 */
		Playlist build() {
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < files.length; i++) {
				// All four arrays are indexed up to the files count, so the others must be at
				// least as long or this throws.
				items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
			}
			playlist = createPlaylist(items);
			state = PlaylistFile.LoaderState.DONE;
			return playlist;
		}

		/**
		 * Blocks while each "playlist" entry is fetched and replaced by a file item per listed url.
		 * On failure or cancellation {@link #getPlaylist()} is null.
		 */
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
			// A cancel before the start leaves the builder unchanged and without a playlist.
			if (state == PlaylistFile.LoaderState.CANCELLED) {
				return this;
			}
			state = PlaylistFile.LoaderState.RUNNING;
			final List<AudioItem> items = new ArrayList<AudioItem>();
			try {
				// Works on the arrays passed in, not on those loaded by fromResources.
				for (int i = 0; i < files.length; i++) {
					if (TYPE_PLAYLIST.equals(types[i])) {
						for (String[] entry : fetchList(files[i])) {
							// A fetched entry keeps the title the list gave it, otherwise it takes
							// the entry's title; all get the entry's description and type FILE.
							items.add(new AudioItem(entry[0], entry[1] != null ? entry[1] : titles[i], descriptions[i], TrackType.FILE));
						}
					} else {
						items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
					}
				}
			} catch (IOException | RuntimeException e) {
				// A cancel disconnects a running fetch, which may surface as either kind.
				if (state != PlaylistFile.LoaderState.CANCELLED) {
					e.printStackTrace();
					state = PlaylistFile.LoaderState.ERROR;
				}
				return this;
			}
			// A cancel landing after the last fetch leaves state CANCELLED, so no playlist is
			// built.
			if (state == PlaylistFile.LoaderState.RUNNING) {
				playlist = createPlaylist(items);
				state = PlaylistFile.LoaderState.DONE;
			}
			return this;
		}

		Playlist getPlaylist() {
			return state == PlaylistFile.LoaderState.DONE ? playlist : null;
		}

		boolean isPending() {
			return state == PlaylistFile.LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == PlaylistFile.LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == PlaylistFile.LoaderState.CANCELLED;
		}

		void cancel() {
			state = PlaylistFile.LoaderState.CANCELLED;
			// Reads the field once, because fetchList clears it in its finally block, possibly at
			// the same moment.
			final HttpURLConnection current = connection;
			if (current != null) {
				current.disconnect();
			}
		}

		private Playlist createPlaylist(List<AudioItem> items) {
			final Playlist result = new Playlist(id, items, created);
			result.shuffleMode = shuffleMode;
			result.repeatMode = repeatMode;
			if (activityClassName != null) {
				result.activityClassName = activityClassName;
			}
			result.title = title;
			result.trackType = trackType;
			result.creator = creator;
			// Numbering goes on after the entries the earlier playlist had.
			result.lastId = lastId + items.size();
			// Shuffled after the modes are set; with no current track yet the whole order is drawn
			// at random.
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				result.shuffle();
			}
			return result;
		}

		/**
		 * Reads an .m3u or .pls list into {url, title or null} pairs; relative urls resolve
		 * against the list's own url.
		 */
		private List<String[]> fetchList(String listUrl) throws IOException {
			final URL url = new URL(listUrl);
			final HttpURLConnection http = (HttpURLConnection) url.openConnection();
			// Published before any network wait, so a cancel can break a blocked connect or read.
			connection = http;
			// Connect and read each give up after 15 seconds with an IOException.
			http.setConnectTimeout(15000);
			http.setReadTimeout(15000);
			final List<String[]> entries = new ArrayList<String[]>();
			try {
				// Only 200 is accepted here; any other status, even 204, fails the whole
				// expansion.
				if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + http.getResponseCode() + " for " + listUrl);
				}
				final BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
				String title = null;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					// An #EXTINF line such as #EXTINF:-1,Morning Show sets the title for the next
					// plain url line only.
					if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
						title = line.substring(line.indexOf(',') + 1).trim();
					} else if (line.matches("(?i)File\\d+=.*")) {
						// A .pls FileN= line adds its url, resolved against the list's url. The N
						// numbers are not matched, so a TitleN= line fills the title of whichever
						// file was added last.
						entries.add(new String[]{new URL(url, line.substring(line.indexOf('=') + 1)).toString(), null});
					} else if (line.matches("(?i)Title\\d+=.*") && !entries.isEmpty()) {
						entries.get(entries.size() - 1)[1] = line.substring(line.indexOf('=') + 1);
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[")
							&& !line.matches("(?i)(NumberOfEntries|Version|Length\\d+)=.*")) {
						// Any other non-blank line that is not a comment, a [section] header or a
						// .pls count, version or length line is taken as a url; a bare file name
						// resolves to the list's own folder.
						entries.add(new String[]{new URL(url, line).toString(), title});
						title = null;
					}
				}
			} finally {
				http.disconnect();
				connection = null;
			}
			// A cancel seen after the read still fails the fetch, so expand() builds nothing.
			if (state == PlaylistFile.LoaderState.CANCELLED) {
				throw new IOException("cancelled");
			}
			return entries;
		}
	}

	/**
	 * Saves a playlist to, and loads one from, a JSON file in the app's files folder, with the time
	 * it was saved.
	 */
	static class PlaylistFile {

		enum LoaderState { PENDING, RUNNING, DONE, ERROR, CANCELLED }

		/**
		 * Read by other threads to watch progress or cancel a load; LoaderState is also the state
		 * type PlaylistExpander uses.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		/**
		 * Time of the last save, written into the file and restored by load.
		 */
		long timestamp;
		private Playlist playlist;

		PlaylistFile() {
		}

		PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isPending() {
			return state == LoaderState.PENDING;
		}

		boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		boolean hasError() {
			return state == LoaderState.ERROR;
		}

		/**
		 * @throws FileNotFoundException when no such file was saved
		 */
		void load(Context context, String filename) throws IOException {
			// A cancelled loader never starts reading.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try (InputStream in = context.openFileInput(filename)) {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
				final StringBuilder text = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					text.append(line).append('\n');
				}
				final Playlist loaded = fromJson(new JSONObject(text.toString()));
				// A cancel during the read discards the parsed playlist and leaves state
				// CANCELLED.
				if (state == LoaderState.RUNNING) {
					playlist = loaded;
					state = LoaderState.DONE;
				}
			} catch (JSONException e) {
				// Bad JSON or a missing required key is reported as an IOException, with state
				// ERROR.
				state = LoaderState.ERROR;
				throw new IOException(e);
			} catch (IOException e) {
				// Any read failure also leaves state ERROR before being rethrown.
				state = LoaderState.ERROR;
				throw e;
			}
		}

		void save(Context context, String filename) throws IOException {
			state = LoaderState.RUNNING;
			// Stamped before writing, so the file carries the time of this save.
			timestamp = System.currentTimeMillis();
			// MODE_PRIVATE replaces any earlier file of the same name instead of appending.
			try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				out.write(toJson().toString().getBytes(StandardCharsets.UTF_8));
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.ERROR;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoaderState.ERROR;
				throw e;
			}
		}

		Playlist createPlaylist(Context context) {
			// Null until a load completes, unless a playlist was passed to the constructor; the
			// context is not used.
			return playlist;
		}

		private JSONObject toJson() throws JSONException {
			final JSONObject json = new JSONObject();
			// org.json drops a key whose value is null, so unset fields are absent from the file;
			// text() and isNull read absent keys back as null.
			json.put("timestamp", timestamp);
			json.put("id", playlist.id);
			json.put("assetFolder", playlist.assetFolder);
			json.put("activityClassName", playlist.activityClassName);
			json.put("repeatMode", playlist.repeatMode.name());
			json.put("shuffleMode", playlist.shuffleMode.name());
			json.put("playbackState", playlist.playbackState.name());
			json.put("title", playlist.title);
			json.put("trackType", playlist.trackType != null ? playlist.trackType.name() : null);
			json.put("creator", playlist.creator);
			json.put("lastId", playlist.lastId);
			json.put("created", playlist.created);
			json.put("currentIndex", playlist.currentIndex);
			final JSONArray order = new JSONArray();
			for (int index : playlist.order) {
				order.put(index);
			}
			json.put("order", order);
			final JSONArray items = new JSONArray();
			for (AudioItem item : playlist.items) {
				final JSONObject entry = new JSONObject();
				entry.put("uri", item.uri);
				entry.put("title", item.title);
				entry.put("description", item.description);
				entry.put("artist", item.artist);
				entry.put("album", item.album);
				entry.put("year", item.year);
				// Each item must have a track type here, while the playlist's own track type may
				// be null.
				entry.put("trackType", item.trackType.name());
				items.put(entry);
			}
			json.put("items", items);
			return json;
		}

		private Playlist fromJson(JSONObject json) throws JSONException {
			timestamp = json.getLong("timestamp");
			final JSONArray entries = json.getJSONArray("items");
			final List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < entries.length(); i++) {
				final JSONObject entry = entries.getJSONObject(i);
				final AudioItem item = new AudioItem(text(entry, "uri"), text(entry, "title"),
						text(entry, "description"), TrackType.valueOf(entry.getString("trackType")));
				item.artist = text(entry, "artist");
				item.album = text(entry, "album");
				item.year = text(entry, "year");
				items.add(item);
			}
			// The constructor derives the asset folder and class name from the id; the saved
			// values then replace them, nulls included.
			final Playlist loaded = new Playlist(text(json, "id"), items, json.getLong("created"));
			loaded.assetFolder = text(json, "assetFolder");
			loaded.activityClassName = text(json, "activityClassName");
			loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			loaded.playbackState = AudioService.PlaybackState.valueOf(json.getString("playbackState"));
			loaded.title = text(json, "title");
			loaded.trackType = json.isNull("trackType") ? null : TrackType.valueOf(json.getString("trackType"));
			loaded.creator = text(json, "creator");
			loaded.lastId = json.getInt("lastId");
			final JSONArray order = json.getJSONArray("order");
			// A saved order whose length does not match the items is ignored, leaving display
			// order.
			if (order.length() == items.size()) {
				for (int i = 0; i < order.length(); i++) {
					loaded.order[i] = order.getInt(i);
				}
			}
			// An out-of-range saved index becomes -1.
			loaded.setCurrentIndex(json.getInt("currentIndex"));
			return loaded;
		}

		private static String text(JSONObject json, String key) throws JSONException {
			// Missing keys and JSON nulls both give null.
			return json.isNull(key) ? null : json.getString(key);
		}
	}
}
