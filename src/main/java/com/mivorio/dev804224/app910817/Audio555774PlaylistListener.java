/*
 * Receives the outcome of a Shoutcast metadata task for one captured audio item. A result is
 * passed to the activity's `showTrackInfo` for that item. An unparseable or I/O error records the
 * failing URL in the activity's `lastFailedUrl`, and any other error status is ignored.
 */
package com.mivorio.dev804224.app910817;

final class Audio555774PlaylistListener implements ShoutcastMetadataTask.PlaylistListener {
	    final Audio555788 audio;
	    final AudioItem   item;

	    Audio555774PlaylistListener(Audio555788 audio, AudioItem audioItem) {
	        this.audio = audio;
	        this.item = audioItem;
	    }

	    @Override
	    public   final   void   onResult(Track playlistResult) {
	        this.audio.showTrackInfo(this.item, playlistResult);
	    }

	    @Override
	    public   final   void   onError(String url, int status) {
	        if (status == ShoutcastMetadataTask.ERROR_UNPARSEABLE || status == ShoutcastMetadataTask.ERROR_IO) {
	            this.audio.lastFailedUrl = url;
	        }
	    }

}
