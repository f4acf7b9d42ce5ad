package com.mivorio.dev804224.app910817;

/**
 * Playlist callback for one audio item; hands the result back to the activity.
 */
final class Audio555774$16 implements PlaylistResolver.PlaylistListener {
	    final Audio555774 audio;
	    final AudioItem   item;

	    Audio555774$16(Audio555774 audio, AudioItem audioItem) {
	        this.audio = audio;
	        this.item = audioItem;
	    }

	    @Override
	    public   final   void   onResult(PlaylistResult playlistResult) {
	        Audio555774.access$2900(this.audio, this.item, playlistResult);
	    }

	    @Override
	    public   final   void   onStatus(String url, int pos) {
	        // Status codes -3 and -1 record the url as failed; other codes are ignored.
	        if (pos == -3 || pos == -1) {
	            this.audio.failedUrl = url;
	        }
	    }

}
