/*
 * Runs on the IntentService worker thread, one request at a time. Each request reads the named
 * cache file into a fresh AudioCacheMap and hands the complete map to AudioCacheService. The
 * result goes out as a local broadcast whose extras repeat the request's, so the receiver can tell
 * which file it concerns. Destroying the service cancels a load in progress through the shared
 * token.
 */
package com.mivorio.dev476632.app507918;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map saved in the file named by FILENAME, registers it with AudioCacheService
 * under that name, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the request's
 * extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    public static final String EXTRA_FILENAME = "com.mivorio.dev476632.app507918.extra.FILENAME";

    public static final String BROADCAST_LOADED = "com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.ERROR";

    /**
     * The worker thread writes this and onDestroy reads it on the main thread, hence volatile. It
     * is null when no load runs.
     */
    private volatile CancelToken task;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        CancelToken running = task;
        if (running != null) {
            running.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        // A missing or empty name reports ERROR without opening any file.
        if (filename == null || filename.length() == 0) {
            result = BROADCAST_ERROR;
        } else {
            // The map has no delete listener, so entries evicted while loading delete their files
            // with no one told.
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            CancelToken token = new CancelToken();
            task = token;
            try {
                map.load(this, filename, token);
                // A cancelled load may have read only part of the file, so the map is dropped
                // rather than registered.
                if (token.isCancelled()) {
                    result = BROADCAST_CANCELLED;
                } else {
                    AudioCacheService.registerCacheMap(filename, map);
                    result = BROADCAST_LOADED;
                }
            } catch (FileNotFoundException ex) {
                result = BROADCAST_FILE_NOT_FOUND;
            } catch (IOException ex) {
                ex.printStackTrace();
                result = BROADCAST_ERROR;
            }
            task = null;
        }
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies FILENAME, MERGE_AND_DELETE and any other extra of the request into the result.
        broadcastIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
