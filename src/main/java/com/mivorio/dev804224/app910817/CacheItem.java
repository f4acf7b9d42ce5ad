package com.mivorio.dev804224.app910817;

/**
 * One entry of the audio cache: whether its file is cached, the file's name inside the cache
 * directory, and its download or playback status.
 */
public class CacheItem {

	public enum CacheItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	public boolean isCached;
	public String fileName;
	public CacheItemStatus status = CacheItemStatus.NONE;

	/**
	 * Returns a fresh entry each call: not cached, null fileName, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
