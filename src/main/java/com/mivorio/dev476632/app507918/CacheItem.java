/*
 * Holds the state of one cached remote file, with a status drawn from a fixed set of labelled
 * values; the copy constructor lets a caller work on a snapshot apart from the shared item.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;

/**
 * The cache entry of one remote file. fileName is the entry's key (the file's url); path is where
 * the file is, or is being, downloaded; progress is the saved play position in milliseconds.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(R.string.status_none),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        READY(R.string.status_ready),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        /**
         * String resource id of the status label, looked up through a Context each time so the
         * text follows the current locale.
         */
        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }

    public final String fileName;
    public String path = "";
    public boolean pinned;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Copies every field, so changing the copy leaves the original untouched and the reverse.
     */
    CacheItem(CacheItem other) {
        this(other.fileName);
        path = other.path;
        pinned = other.pinned;
        status = other.status;
        progress = other.progress;
    }

    public static CacheItem emptyItem() {
        return new CacheItem("");
    }
}
