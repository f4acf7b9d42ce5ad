package com.mivorio.dev804224.app910817;

/**
 * Fills the track info fields for one item and shows dialog 2 once the lookup returns.
 */
final class Audio555774$17 implements TrackInfoCallback {
	    final Audio555774 audio;
	    final AudioItem   item;

	    Audio555774$17(Audio555774 audio, AudioItem audioItem) {
	        this.audio = audio;
	        this.item = audioItem;
	    }

	    @Override
	    public   final   void   onTrackInfo(TrackInfo trackInfo) {
	        this.audio.removeDialog(3);
	        Audio555774.access$4500(this.audio);
	        this.audio.infoTitle = this.item.title;
	        // A null result still shows the dialog, with empty artist, album and genre.
	        if (trackInfo != null) {
	            this.audio.infoArtist = trackInfo.artist;
	            this.audio.infoAlbum = trackInfo.album;
	            this.audio.infoGenre = trackInfo.genre;
	        } else {
	            this.audio.infoGenre = "";
	            this.audio.infoAlbum = "";
	            this.audio.infoArtist = "";
	        }
	        this.audio.infoComment = "";
	        this.audio.infoUrl = this.item.url;
	        Audio555774.access$4300(this.audio);
	        // The ready flag is set before the dialog is shown so that building it sees the new
	        // fields.
	        this.audio.trackInfoReady = true;
	        Audio555774.access$4700(this.audio);
	        this.audio.showDialog(2);
	    }

}
