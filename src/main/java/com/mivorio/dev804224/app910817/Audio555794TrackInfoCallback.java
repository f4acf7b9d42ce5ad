/*
 * Track info callback that replaces the owner's dialog 3 with dialog 2, which shows the item's
 * title and description plus any artist, album and year it received.
 */
package com.mivorio.dev804224.app910817;

final class Audio555794TrackInfoCallback implements TrackInfoCallback {

    final Audio555794 owner;
    final AudioItem item;

    Audio555794TrackInfoCallback(Audio555794 aOwner, AudioItem aItem) {
        this.owner = aOwner;
        this.item = aItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearTrackInfoFields();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.fillTrackInfoView();
        owner.showingTrackInfo = true;
        owner.scrollTrackInfoToTop();
        owner.showDialog(2);
    }
}
