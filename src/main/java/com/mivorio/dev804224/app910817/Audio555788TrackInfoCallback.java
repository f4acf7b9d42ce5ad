/*
 * Callback that gets looked-up metadata for one audio item and shows it in the activity's
 * track-info dialog, using empty artist, album and year when the lookup hands back null.
 */
package com.mivorio.dev804224.app910817;

final class Audio555788TrackInfoCallback implements com.mivorio.dev804224.app910817.TrackInfoCallback {

	final com.mivorio.dev804224.app910817.Audio555788 outer;
	final com.mivorio.dev804224.app910817.AudioItem item;

	Audio555788TrackInfoCallback(com.mivorio.dev804224.app910817.Audio555788 outer, com.mivorio.dev804224.app910817.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is closed before dialog 2 opens; the fields are cleared, set, and then
		// filled into the view.
		outer.removeDialog(Audio555788.DIALOG_TRACK_FETCH);
		outer.clearTrackInfoFields();
		outer.trackInfoTitle = item.title;
		// A null result still opens the dialog, with only the item's title and description filled
		// in.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		// The shoutcast field is always blanked on this path, even when metadata arrived.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.fillTrackInfoView();
		outer.showingTrackInfo = true;
		// The scroll comes after the view is filled, unlike the Runnable variant.
		outer.scrollTrackInfoToTop();
		outer.showDialog(Audio555788.DIALOG_TRACK_INFO);
	}
}
