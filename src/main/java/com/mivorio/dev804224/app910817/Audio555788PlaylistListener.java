package com.mivorio.dev804224.app910817;

/**
 * Playlist callback bound to one item at construction, so a late result still reports for the item
 * it was started for.
 */
final class Audio555788PlaylistListener implements com.mivorio.dev804224.app910817.ShoutcastMetadataTask.PlaylistListener {

	final com.mivorio.dev804224.app910817.Audio555788 outer;
	final com.mivorio.dev804224.app910817.AudioItem item;

	Audio555788PlaylistListener(com.mivorio.dev804224.app910817.Audio555788 outer, com.mivorio.dev804224.app910817.AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(com.mivorio.dev804224.app910817.Track result) {
		// Hands the fetched playlist result back to the activity for the item this listener was
		// created for.
		outer.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int status) {
		// Only statuses -3 and -1 keep the failed stream url on the activity; any other error status
		// is dropped without a trace.
		if (status == ShoutcastMetadataTask.ERROR_UNPARSEABLE || status == ShoutcastMetadataTask.ERROR_IO) {
			// Overwrites any earlier failed url; only the latest is kept.
			outer.lastFailedUrl = url;
		}
	}
}
