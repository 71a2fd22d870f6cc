/*
 * Two ways to play an uncached episode: stream it, or download it and then play it.
 */
package com.mivorio.dev476632.app507918;

/**
 * How the podcast screens play an episode that is not cached: the DEFAULT_PLAY_MODE preference
 * names one of these constants.
 */
public enum PlaybackMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
