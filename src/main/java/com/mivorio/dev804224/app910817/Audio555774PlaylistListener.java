package com.mivorio.dev804224.app910817;

/**
 * Playlist callback for one audio item; hands the result back to the activity.
 */
final class Audio555774PlaylistListener implements ShoutcastMetadataTask.PlaylistListener {
	    final Audio555788 audio;
	    final AudioItem   item;

	    Audio555774PlaylistListener(Audio555788 audio, AudioItem audioItem) {
	        this.audio = audio;
	        this.item = audioItem;
	    }

	    @Override
	    public   final   void   onResult(Track playlistResult) {
	        this.audio.fetchTrackInfo(this.item, playlistResult);
	    }

	    @Override
	    public   final   void   onError(String url, int pos) {
	        // Status codes -3 and -1 record the url as failed; other codes are ignored.
	        if (pos == -3 || pos == -1) {
	            this.audio.lastBadHtml = url;
	        }
	    }

}
