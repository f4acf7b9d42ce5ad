package com.mivorio.dev804224.app910817;

/**
 * Shows the info dialog with only the title and url when no track info can be fetched.
 */
final class Audio555774$18 implements Runnable {
	    final Audio555774 audio;
	    final AudioItem   item;

	    Audio555774$18(Audio555774 audio, AudioItem audioItem) {
	        this.audio = audio;
	        this.item = audioItem;
	    }

	    @Override
	    public   final   void   run() {
	        this.audio.removeDialog(3);
	        Audio555774.access$4500(this.audio);
	        Audio555774.access$4700(this.audio);
	        this.audio.infoTitle = this.item.title;
	        this.audio.infoGenre = "";
	        this.audio.infoAlbum = "";
	        this.audio.infoArtist = "";
	        this.audio.infoComment = "";
	        this.audio.infoUrl = this.item.url;
	        Audio555774.access$4300(this.audio);
	        this.audio.trackInfoReady = true;
	        this.audio.showDialog(2);
	    }

}
