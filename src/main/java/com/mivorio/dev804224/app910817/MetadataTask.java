package com.mivorio.dev804224.app910817;

import android.os.AsyncTask;

/**
 * A background lookup of a track's metadata.
 */
public abstract class MetadataTask<P, R> extends AsyncTask<P, Void, R> {

	/**
	 * The task's progress type is Void, so listeners hear only of the finished track.
	 */
	public interface Listener {
		void onMetadataLoaded(Track track);
	}
}
