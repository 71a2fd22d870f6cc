/*
 * Subclasses supply doInBackground, which may return null on failure; onPostExecute, which
 * AsyncTask runs on the main thread, swaps that null for the shared empty status before calling
 * the handler.
 */
package com.mivorio.dev476632.app507918;

import android.os.AsyncTask;

/**
 * Looks up a track's status off the main thread and hands it to the handler; a failed lookup
 * answers ShoutcastStatus.empty(). A cancelled task answers nothing.
 */
public abstract class TrackInfoTask<Params> extends AsyncTask<Params, Void, ShoutcastStatus> {
    private final TrackInfoResponseHandler handler;

    protected TrackInfoTask(TrackInfoResponseHandler handler) {
        this.handler = handler;
    }

    @Override
    protected void onPostExecute(ShoutcastStatus status) {
        handler.onResponse(status != null ? status : ShoutcastStatus.empty());
    }
}
