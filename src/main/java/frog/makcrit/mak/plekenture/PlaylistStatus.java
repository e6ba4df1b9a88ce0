package frog.makcrit.mak.plekenture;

/**
 * Where a playlist manager is with its playlist. The managers store it by name in their shared
 * preferences and send the name in their broadcasts, so the names must stay as they are.
 */
public enum PlaylistStatus {
	/**
	 * Also what readStatus returns when nothing was stored.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
