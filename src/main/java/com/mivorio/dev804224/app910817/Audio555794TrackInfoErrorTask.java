/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.mivorio.dev804224.app910817;

import android.widget.Toast;

final class Audio555794TrackInfoErrorTask implements Runnable {

    final Audio555794 owner;

    Audio555794TrackInfoErrorTask(Audio555794 aOwner) {
        this.owner = aOwner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
