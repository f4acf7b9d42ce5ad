/*
 * Callback that turns a track info lookup for one audio item into the track info dialog. It
 * dismisses the fetch dialog and copies the item's title and description into the activity. It
 * adds artist, album and year from the lookup, then fills the view, marks the info as showing,
 * scrolls to the top and opens the dialog.
 */
package com.mivorio.dev804224.app910817;

final class Audio555774TrackInfoCallback implements TrackInfoCallback {
	    final Audio555788 audio;
	    final AudioItem   item;

	    Audio555774TrackInfoCallback(Audio555788 audio, AudioItem audioItem) {
	        this.audio = audio;
	        this.item = audioItem;
	    }

	    @Override
	    public   final   void   onTrackInfo(TrackInfo trackInfo) {
	        this.audio.removeDialog(Audio555788.DIALOG_TRACK_FETCH);
	        this.audio.clearTrackInfoFields();
	        this.audio.trackInfoTitle = this.item.title;
	        // A null lookup result leaves the artist, album and year as empty strings rather than
	        // null, so the view still gets text for every field.
	        if (trackInfo != null) {
	            this.audio.trackInfoArtist = trackInfo.artist;
	            this.audio.trackInfoAlbum = trackInfo.album;
	            this.audio.trackInfoYear = trackInfo.year;
	        } else {
	            this.audio.trackInfoYear = "";
	            this.audio.trackInfoAlbum = "";
	            this.audio.trackInfoArtist = "";
	        }
	        this.audio.trackInfoShoutcast = "";
	        this.audio.trackInfoDescription = this.item.description;
	        this.audio.fillTrackInfoView();
	        this.audio.showingTrackInfo = true;
	        this.audio.scrollTrackInfoToTop();
	        this.audio.showDialog(Audio555788.DIALOG_TRACK_INFO);
	    }

}
