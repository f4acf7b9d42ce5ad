package com.mivorio.dev804224.app910817;

/**
 * Forwards playlist lookup events for one item to its owning Audio555794 screen.
 */
final class Audio555794PlaylistListener implements
        ShoutcastMetadataTask.PlaylistListener {

    final Audio555794 owner;
    final AudioItem item;

    Audio555794PlaylistListener(Audio555794 aOwner, AudioItem aItem) {
        this.owner = aOwner;
        this.item = aItem;
    }

    @Override
    public final void onResult(Track track) {
        owner.showTrackInfo(item, track);
    }

    @Override
    public final void onError(String url, int status) {
        // keep the response only for codes -3 and -1
        if (status == ShoutcastMetadataTask.ERROR_UNPARSEABLE
                || status == ShoutcastMetadataTask.ERROR_IO) {
            // Only these two codes store the stream url; other codes leave the earlier value in place.
            owner.lastFailedUrl = url;
        }
    }
}
