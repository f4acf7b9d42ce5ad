/*
 * Runnable that dismisses the track fetch dialog and shows a long toast saying that track info
 * could not be fetched.
 */
package com.mivorio.dev804224.app910817;

import android.widget.Toast;

final class Audio555774TrackInfoErrorTask implements Runnable {
	    final Audio555788 audio;

	    Audio555774TrackInfoErrorTask(Audio555788 audio) {
	        this.audio = audio;
	    }

	    @Override
	    public   final   void   run() {
	        this.audio.removeDialog(Audio555788.DIALOG_TRACK_FETCH);
	        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	    }

}
