/*
 * Reads the artist, album and year tags from an asset's file descriptor in doInBackground, and
 * onPostExecute hands the resulting TrackInfo to the callback given at construction. The callback
 * gets null when none of the three tags is found or reading fails.
 */
package com.mivorio.dev804224.app910817;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of an asset.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, TrackInfo> {
	private final TrackInfoCallback callback;

	public AssetMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(AssetFileDescriptor... files) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		// Only files[0] is read, and try-with-resources closes that descriptor on every path, so
		// the caller must not use it afterwards.
		try (AssetFileDescriptor file = files[0]) {
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			final TrackInfo info = new TrackInfo();
			info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
			info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
			info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
			return info.artist == null && info.album == null && info.year == null ? null : info;
		} catch (IOException | RuntimeException e) {
			return null;
		} finally {
			try {
				// Placed in finally, so the retriever is released after success, after a caught
				// failure and after an early return alike.
				retriever.release();
			} catch (IOException e) {
				// nothing left to free
			}
		}
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		callback.onTrackInfo(info);
	}
}
