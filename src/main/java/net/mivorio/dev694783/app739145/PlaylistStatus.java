/*
 * Names each stage of a playlist request and its outcomes, from loading through expanding to
 * saving.
 */
package net.mivorio.dev694783.app739145;

/**
 * The state of the playlist manager's last request, kept in its shared preferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
