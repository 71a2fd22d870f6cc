/*
 * NONE before any request, three in-progress states, and the outcomes of load, save and expand.
 */
package com.mivorio.dev476632.app507918;

/**
 * What Podcast15119_PlaylistManager is doing, or the outcome of its last request.
 */
public enum PlaylistManagerStatus {
    NONE,
    LOADING,
    LOADED,
    NOT_LOADED,
    ERROR_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING
}
