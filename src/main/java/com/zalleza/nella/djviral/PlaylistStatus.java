package com.zalleza.nella.djviral;

/**
 * Where a playlist manager's last load, expansion or save stands.
 */
public enum PlaylistStatus {
    /**
     * Loading and expansion can end cancelled; saving has no cancelled state.
     */
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
