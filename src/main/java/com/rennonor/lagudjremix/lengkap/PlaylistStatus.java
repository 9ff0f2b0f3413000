package com.rennonor.lagudjremix.lengkap;

/**
 * Where a playlist manager's last load, expansion or save stands. The managers keep its name in
 * their preferences, so renaming a constant makes stored values unreadable.
 */
public enum PlaylistStatus {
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
