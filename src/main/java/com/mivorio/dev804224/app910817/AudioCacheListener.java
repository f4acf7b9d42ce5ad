package com.mivorio.dev804224.app910817;

/**
 * Listener types of the audio cache.
 */
public interface AudioCacheListener {

	/** Told of every status set on an AudioCacheMap. */
	interface StatusListener {
		/**
		 * Called after the status is stored, outside the map's lock, on the thread that set it.
		 */
		void onStatusChanged(String key, CacheItem.CacheItemStatus status);
	}
}
