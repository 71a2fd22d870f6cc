/*
 * Callback that TrackInfoTask calls with a status that is never null.
 */
package com.mivorio.dev476632.app507918;

/**
 * Receives the result of a TrackInfoTask on the main thread.
 */
public interface TrackInfoResponseHandler {
    void onResponse(ShoutcastStatus status);
}
