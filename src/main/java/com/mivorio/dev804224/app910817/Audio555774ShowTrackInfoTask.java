/*
 * Runnable that shows the track info dialog for one audio item using only its title and
 * description. It first dismisses the fetch dialog and resets the view, then blanks the year,
 * album, artist and Shoutcast fields. It fills the view and sets `showingTrackInfo` before opening
 * the info dialog.
 */
package com.mivorio.dev804224.app910817;

final class Audio555774ShowTrackInfoTask implements Runnable {
	    final Audio555788 audio;
	    final AudioItem   item;

	    Audio555774ShowTrackInfoTask(Audio555788 audio, AudioItem audioItem) {
	        this.audio = audio;
	        this.item = audioItem;
	    }

	    @Override
	    public   final   void   run() {
	        this.audio.removeDialog(Audio555788.DIALOG_TRACK_FETCH);
	        this.audio.clearTrackInfoFields();
	        this.audio.scrollTrackInfoToTop();
	        // Fields are assigned before `fillTrackInfoView`, which reads them to populate the
	        // view.
	        this.audio.trackInfoTitle = this.item.title;
	        this.audio.trackInfoYear = "";
	        this.audio.trackInfoAlbum = "";
	        this.audio.trackInfoArtist = "";
	        this.audio.trackInfoShoutcast = "";
	        this.audio.trackInfoDescription = this.item.description;
	        this.audio.fillTrackInfoView();
	        this.audio.showingTrackInfo = true;
	        this.audio.showDialog(Audio555788.DIALOG_TRACK_INFO);
	    }

}
