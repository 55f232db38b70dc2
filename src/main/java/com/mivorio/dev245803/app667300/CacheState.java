/*
 * Names fifteen states: the loading, expanding and saving phases, each with a done, cancelled and
 * error outcome, plus fresh, stale, not found and unknown.
 */
package com.mivorio.dev245803.app667300;

public enum CacheState {
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    EXPANDING,
    EXPANDED,
    SAVING,
    SAVED,
    CANCELLED_LOADING,
    CANCELLED_EXPANDING,
    CANCELLED_SAVING,
    ERROR_LOADING,
    ERROR_EXPANDING,
    ERROR_SAVING,
    UNKNOWN;
}
