/*
 * Runnable that swaps the fetch-progress dialog for the track-info dialog, filling it only from
 * the item's own title and description and leaving artist, album, year and shoutcast blank.
 */
package com.mivorio.dev804224.app910817;

final class Audio555788ShowTrackInfoTask implements Runnable {

	final com.mivorio.dev804224.app910817.Audio555788 outer;
	final com.mivorio.dev804224.app910817.AudioItem item;

	Audio555788ShowTrackInfoTask(com.mivorio.dev804224.app910817.Audio555788 outer, com.mivorio.dev804224.app910817.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio555788.DIALOG_TRACK_FETCH);
        outer.clearTrackInfoFields();

        // Scrolling runs before the fields are set here, while the callback variant scrolls after
        // filling the view.
        outer.scrollTrackInfoToTop();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.fillTrackInfoView();
        // The flag is raised only once the view already holds the new values.
        outer.showingTrackInfo = true;
        outer.showDialog(Audio555788.DIALOG_TRACK_INFO);
	}
}
