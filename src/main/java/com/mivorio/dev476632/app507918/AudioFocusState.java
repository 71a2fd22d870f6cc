package com.mivorio.dev476632.app507918;

/**
 * Whether the player service currently holds audio focus.
 */
public enum AudioFocusState {
    Focused,
    NoFocus
}
