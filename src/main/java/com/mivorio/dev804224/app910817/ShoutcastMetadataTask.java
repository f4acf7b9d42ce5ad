/*
 * Fetches a live stream's status page off the main thread and turns it into a Track.
 * doInBackground passes the stream URL to readStatus and records ERROR_IO or ERROR_UNPARSEABLE in
 * the error field, and onPostExecute then reports to the listener. After a failed lookup the
 * listener gets onError first, and onResult follows in every case, with the shared Track.empty()
 * when there is no status, so listeners can test for it by identity.
 */
package com.mivorio.dev804224.app910817;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a live stream's SHOUTcast status page, scheme://host:port/7.html, whose body is
 * "current,status,peak,max,unique,bitrate,song".
 */
public class ShoutcastMetadataTask extends MetadataTask<String, Track> {
	/**
	 * Negative codes for onError; the error field starts at 0, which means no failure.
	 */
	static final int ERROR_IO = -1;
	static final int ERROR_UNPARSEABLE = -3;

	public interface PlaylistListener {
		void onResult(Track track);

		void onError(String url, int status);
	}

	private final PlaylistListener listener;
	private String streamUrl;
	/**
	 * Set in doInBackground and read in onPostExecute, which runs after it.
	 */
	private int error;

	public ShoutcastMetadataTask(PlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected Track doInBackground(String... urls) {
		// Only the first URL is used.
		streamUrl = urls[0];
		try {
			final Track track = readStatus(streamUrl);
			if (track == null) {
				error = ERROR_UNPARSEABLE;
			}
			return track;
		} catch (IOException e) {
			error = ERROR_IO;
			return null;
		}
	}

	@Override
	protected void onPostExecute(Track track) {
		if (error != 0) {
			listener.onError(streamUrl, error);
		}
		listener.onResult(track != null ? track : Track.empty());
	}

	/**
	 * @return the stream's status, or null when the host's page is not a status page
	 */
	static Track readStatus(String streamUrl) throws IOException {
		final URL stream = new URL(streamUrl);
		final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		final String page;
		try (InputStream in = connection.getInputStream()) {
			final ByteArrayOutputStream out = new ByteArrayOutputStream();
			final byte[] buffer = new byte[4096];
			for (int count = in.read(buffer); count > 0; count = in.read(buffer)) {
				out.write(buffer, 0, count);
			}
			page = new String(out.toByteArray(), StandardCharsets.UTF_8);
		} finally {
			connection.disconnect();
		}
		// Strips HTML comments and tags, then splits into at most seven fields so commas in the
		// song stay in the last one, e.g. "<body>3,1,5,32,2,128,A, B</body>" gives listeners 3,
		// peak 5, max 32, unique 2, bitrate 128 and song "A, B".
		final String[] fields = page.replaceAll("(?s)<!--.*?-->|<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven fields means the page is not a status page.
		if (fields.length < 7) {
			return null;
		}
		try {
			final Track track = new Track();
			track.currentListeners = Integer.parseInt(fields[0].trim());
			track.serverStatus = Integer.parseInt(fields[1].trim());
			track.peakListeners = Integer.parseInt(fields[2].trim());
			track.maxListeners = Integer.parseInt(fields[3].trim());
			track.uniqueListeners = Integer.parseInt(fields[4].trim());
			track.bitrate = Integer.parseInt(fields[5].trim());
			track.songTitle = fields[6].trim();
			return track;
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
