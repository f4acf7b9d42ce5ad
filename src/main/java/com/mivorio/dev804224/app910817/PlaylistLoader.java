package com.mivorio.dev804224.app910817;

/**
 * The type of Audio555788's playlistLoader field, which is only ever cleared.
 */
class PlaylistLoader {
}
