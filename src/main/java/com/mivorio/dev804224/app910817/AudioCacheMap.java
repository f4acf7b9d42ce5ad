package com.mivorio.dev804224.app910817;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The audio cache: a thread-safe map, least recently used first, from a url to its CacheItem and a
 * stored play position. When it grows past its size it drops the oldest entry, and deletes the
 * entry's file if it was cached.
 */
public class AudioCacheMap {

	/**
	 * With size 0 every put evicts at once, so this map never keeps an entry.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Told of the file deleted for an evicted entry. */
	public interface CacheDeleteCallback {
		void onDeleteComplete(String key, String path, boolean success);
	}

	/**
	 * Volatile so a listener can be swapped without the lock; each call reads it once.
	 */
	public volatile AudioCacheListener.StatusListener statusListener;
	public volatile CacheDeleteCallback deleteCallback;

	private final LinkedHashMap<String, Entry> entries;

	private static class Entry {
		/**
		 * Each entry owns its item; copy() gives callers a separate one, so they never change the
		 * map's item outside the lock.
		 */
		final CacheItem item = CacheItem.empty();
		int position;

		Entry copy() {
			final Entry copy = new Entry();
			copy.item.isCached = item.isCached;
			copy.item.fileName = item.fileName;
			copy.item.status = item.status;
			copy.position = position;
			return copy;
		}
	}

	public AudioCacheMap(final int maxEntries, CacheDeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
		// Access order: every get or put moves the key to the end, so the head is least recently
		// used. 16 and 0.75 are the HashMap defaults.
		entries = new LinkedHashMap<String, Entry>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, Entry> eldest) {
				// Checked after each insert, so at most one entry goes per put; e.g. maxEntries 2
				// with 3 entries drops the head.
				if (size() <= maxEntries) {
					return false;
				}
				final CacheItem item = eldest.getValue().item;
				// Runs inside put while the caller holds this map's lock, so the file delete and
				// callback block other users.
				if (item.isCached) {
					final String path = pathOf(item);
					final boolean deleted = new File(path).delete();
					final CacheDeleteCallback callback = AudioCacheMap.this.deleteCallback;
					if (callback != null) {
						callback.onDeleteComplete(eldest.getKey(), path, deleted);
					}
				}
				// The entry is dropped even when the file delete failed; the callback only reports
				// it.
				return true;
			}
		};
	}

	/** Copies every entry of other into this map; other's entry wins for a key both hold. */
	public void merge(AudioCacheMap other) {
		// Copies are taken under other's lock and put under this one, never holding both, so two
		// maps merging into each other cannot deadlock.
		final Map<String, Entry> copies = new LinkedHashMap<String, Entry>();
		synchronized (other) {
			for (Map.Entry<String, Entry> entry : other.entries.entrySet()) {
				copies.put(entry.getKey(), entry.getValue().copy());
			}
		}
		synchronized (this) {
			// Put in other's order, so its entries become the most recent and this map's oldest
			// are evicted first.
			entries.putAll(copies);
		}
	}

	public synchronized boolean containsItem(String key) {
		// containsKey is not an access, so the order is unchanged.
		return entries.containsKey(key);
	}

	public synchronized boolean isCached(String key) {
		// get counts as an access: even read-only calls move the key to the most recent end.
		final Entry entry = entries.get(key);
		return entry != null && entry.item.isCached;
	}

	/** Returns a copy of the key's item, or an empty one. */
	public synchronized CacheItem getItem(String key) {
		final Entry entry = entries.get(key);
		// A missing key adds nothing to the map.
		return entry != null ? entry.copy().item : CacheItem.empty();
	}

	/** Returns the key's file path in getDirectory(), or "" if it has none. */
	public synchronized String getPath(String key) {
		final Entry entry = entries.get(key);
		return entry != null ? pathOf(entry.item) : "";
	}

	/** Sets the key's file, which must lie in getDirectory(); only its name is kept. */
	public synchronized void setPath(String key, String path) {
		// Creates the entry if missing. pathOf rebuilds the path from the current directory, so a
		// path elsewhere is not kept.
		entry(key).item.fileName = new File(path).getName();
	}

	/** Returns a new, unused file path in getDirectory() with the url's file extension. */
	public String generatePath(String key) {
		final String name = Uri.parse(key).getLastPathSegment();
		final int dot = name != null ? name.lastIndexOf('.') : -1;
		return new File(getDirectory(), UUID.randomUUID() + (dot >= 0 ? name.substring(dot) : "")).getPath();
	}

	/** Returns the file a download writes to; FileDownloader writes straight to getPath. */
	public String getTempPath(String key) {
		return getPath(key);
	}

	public String getDirectory() {
		return CacheSettings.getDirectory();
	}

	public synchronized CacheItem.CacheItemStatus getStatus(String key) {
		final Entry entry = entries.get(key);
		return entry != null ? entry.item.status : CacheItem.CacheItemStatus.NONE;
	}

	/**
	 * The listener runs after the lock is released, so it may call back into this map.
	 */
	public void setStatus(String key, CacheItem.CacheItemStatus status) {
		synchronized (this) {
			entry(key).item.status = status;
		}
		statusChanged(key, status);
	}

	public synchronized void setCached(String key, boolean cached) {
		entry(key).item.isCached = cached;
	}

	/** Stores a play position for the key. */
	public synchronized void setPosition(String key, int position) {
		entry(key).position = position;
	}

	/**
	 * Position and status change together under one lock; the listener runs after, outside it.
	 */
	public void setPositionAndStatus(String key, int position, CacheItem.CacheItemStatus status) {
		synchronized (this) {
			final Entry entry = entry(key);
			entry.position = position;
			entry.item.status = status;
		}
		statusChanged(key, status);
	}

	/** Writes the entries as JSON, least recently used first. */
	synchronized void save(OutputStream out) throws IOException, JSONException {
		final JSONArray json = new JSONArray();
		for (Map.Entry<String, Entry> entry : entries.entrySet()) {
			final Entry stored = entry.getValue();
			// JSONObject.put drops a null file name, and load's optString reads the absent key
			// back as null. "value" holds the position.
			json.put(new JSONObject().put("key", entry.getKey()).put("cached", stored.item.isCached)
					.put("file", stored.item.fileName).put("status", stored.item.status.name()).put("value", stored.position));
		}
		// Iteration is no access, so the order is kept: oldest first, and reloading restores the
		// same recency.
		out.write(json.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Adds the entries that save wrote. */
	synchronized void load(InputStream in) throws IOException, JSONException {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final byte[] buffer = new byte[8192];
		// Reads until read returns -1 at end of stream.
		for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
			bytes.write(buffer, 0, n);
		}
		final JSONArray json = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
		for (int i = 0; i < json.length(); i++) {
			final JSONObject saved = json.getJSONObject(i);
			// Entries are added on top of existing ones; a repeated key updates one entry, later
			// values winning. A parse error part way keeps earlier entries.
			final Entry entry = entry(saved.getString("key"));
			entry.item.isCached = saved.getBoolean("cached");
			entry.item.fileName = saved.optString("file", null);
			entry.item.status = CacheItem.CacheItemStatus.valueOf(saved.getString("status"));
			entry.position = saved.getInt("value");
		}
	}

	/**
	 * The caller must hold the lock. A new key is put, which may evict the eldest entry.
	 */
	private Entry entry(String key) {
		Entry entry = entries.get(key);
		if (entry == null) {
			entry = new Entry();
			entries.put(key, entry);
		}
		return entry;
	}

	private String pathOf(CacheItem item) {
		// Joined with the current directory on every call, so changing the directory moves every
		// path.
		return item.fileName != null ? new File(getDirectory(), item.fileName).getPath() : "";
	}

	private void statusChanged(String key, CacheItem.CacheItemStatus status) {
		final AudioCacheListener.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}
}
