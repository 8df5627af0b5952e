/*
 * LOADING, EXPANDING and SAVING mark work in progress; the values after each are that job's
 * outcomes.
 */
package com.mivorio.dev391844.app835828;

/**
 * The progress of a PlaylistManager's LOAD, EXPAND and SAVE jobs; stored by name in its preferences
 * and sent by name in its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
