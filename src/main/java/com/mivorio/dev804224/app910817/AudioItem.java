package com.mivorio.dev804224.app910817;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is the asset file name for assets, else the url; it is also
 * the track's key in the audio cache.
 */
public class AudioItem implements Parcelable {
	/**
	 * Shared instance: changing its fields changes it for every caller of empty().
	 */
	private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.FILE);

	String uri;
	String title;
	String description;
	String artist;
	String album;
	String year;
	TrackType trackType;

	AudioItem(String uri, String title, String description, TrackType trackType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}

	static AudioItem empty() {
		return EMPTY;
	}

	static boolean areSame(AudioItem a, AudioItem b) {
		// Two nulls match; null and non-null never do. An item with a null uri matches nothing,
		// not even itself.
		return a == null ? b == null : a.isSameTrack(b);
	}

	boolean isAsset() {
		return trackType == TrackType.ASSET;
	}

	/** The asset's path under the playlist's asset folder, or its bare name without a folder. */
	String assetPath(String folder) {
		// e.g. folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives
		// "a.mp3".
		return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
	}

	boolean isDownloadable() {
		return trackType == TrackType.FILE;
	}

	boolean isShareableUrl() {
		// Only http and https prefixes, compared case-sensitively.
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	boolean isSameTrack(AudioItem other) {
		return other != null && uri != null && uri.equals(other.uri);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match createFromParcel. trackType must not be null, or name() throws.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		out.writeString(trackType.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The three strings are read in writing order; trackType is set from the parcel below.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			// valueOf throws for a name not in TrackType.
			item.trackType = TrackType.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
