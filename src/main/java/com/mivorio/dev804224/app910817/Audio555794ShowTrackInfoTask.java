/*
 * Runnable that replaces the owner's dialog 3 with dialog 2, scrolled to the top and filled with
 * the item's title and description only.
 */
package com.mivorio.dev804224.app910817;

final class Audio555794ShowTrackInfoTask implements Runnable {

    final Audio555794 owner;
    final AudioItem item;

    Audio555794ShowTrackInfoTask(Audio555794 aOwner, AudioItem aItem) {
        this.owner = aOwner;
        this.item = aItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.scrollTrackInfoToTop();
        owner.trackInfoTitle = item.title;
        // These fields are set to empty strings rather than left at their previous values.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
