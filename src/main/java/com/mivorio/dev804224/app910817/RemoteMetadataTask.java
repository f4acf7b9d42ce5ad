package com.mivorio.dev804224.app910817;

import java.io.IOException;

/**
 * Looks up a remote track's host for a SHOUTcast status page; a track without one gets
 * {@link Track#empty()}.
 */
public class RemoteMetadataTask extends MetadataTask<String, Track> {
	private final MetadataTask.Listener listener;

	public RemoteMetadataTask(MetadataTask.Listener listener) {
		this.listener = listener;
	}

	@Override
	protected Track doInBackground(String... urls) {
		try {
			// A missing status page and an I/O failure both give Track.empty(), so the listener
			// never gets null.
			final Track track = ShoutcastMetadataTask.readStatus(urls[0]);
			return track != null ? track : Track.empty();
		} catch (IOException e) {
			return Track.empty();
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		listener.onMetadataLoaded(track);
	}
}
