/*
 * Runnable that closes the track-fetch progress dialog and shows a long toast saying the track
 * info could not be got.
 */
package com.mivorio.dev804224.app910817;

import android.widget.Toast;

final class Audio555793TrackInfoErrorTask implements Runnable {
	final com.mivorio.dev804224.app910817.Audio555788 outer;

	Audio555793TrackInfoErrorTask(com.mivorio.dev804224.app910817.Audio555788 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio555788.DIALOG_TRACK_FETCH);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
