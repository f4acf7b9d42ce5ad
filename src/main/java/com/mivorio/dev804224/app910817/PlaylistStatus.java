package com.mivorio.dev804224.app910817;

/**
 * The state of a playlist manager, stored in preferences by name.
 */
public enum PlaylistStatus {
	/**
	 * Stored by name, so renaming a constant orphans saved values.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
