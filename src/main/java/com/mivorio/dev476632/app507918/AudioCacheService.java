/*
 * Keeps one current map of cached audio files, starts downloads and deletions for its keys, and
 * reports every result to the rest of the app as local broadcasts. Requests arrive through the
 * control methods or as start-command actions, and downloads are handed to FileDownloader. An
 * inner receiver handles the downloader's broadcasts, updating the map, the progress notification
 * and the count of active downloads. Named cache files are loaded and saved by separate services
 * whose replies are matched against loadingFilename and pendingSaveFile. Maps are shared by file
 * name through a static registry. When the last active download ends, the map is saved if it
 * changed and the service leaves the foreground.
 */
package com.mivorio.dev476632.app507918;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Most control methods forward to cacheMap. While cacheMap is null, which it is after onDestroy,
 * each returns a fallback instead: -1, NONE, an empty string, false or an empty item.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
    /**
     * Name of the private shared-preferences file that holds the notfound_ flags, which
     * markNotFound writes and mergeCacheFile reads.
     */
    private static final String PREFS_NAME = "AudioCacheService";

    /**
     * Handles replies from AudioCacheUpdater, which receives the DOWNLOADED results that belong to
     * a cache file other than the current one. Each branch ends a tracked download the same way:
     * the key leaves downloadingUris, the set returns to null once empty, and activeDownloads
     * drops by one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Autoplay is fired before any bookkeeping. DOWNLOADED is broadcast whether or not the
            // key is still tracked, but only a tracked key lowers the download count.
            if ("com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.KEY");
                if( key != null && key.length() > 0 ) {
                    String path = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.PATH");

                    // A PendingIntent that was already cancelled is ignored, so playback simply
                    // does not start and the rest of the branch still runs.
                    if( intent.getBooleanExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", false) ) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY_INTENT");
                        if( pendingIntent != null ) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    // Only a key still listed as downloading lowers activeDownloads, so a repeated
                    // SAVED for the same key cannot be counted twice.
                    if (isDownloading(key)) {
                        if( downloadingUris != null ) {
                            downloadingUris.remove(key);
                            // Returning the set to null when it empties matches the rest of the
                            // class: isDownloading treats null as empty, and addDownloading
                            // creates a new set when needed.
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }

                        broadcastDownloaded(key, path);

                        // Clamping at zero keeps the count from going negative when more ends
                        // arrive than starts. For example, two started downloads give 2, the first
                        // end gives 1, and the second gives 0, which saves a changed map and
                        // removes the foreground notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.KEY");
                if( key != null && key.length() > 0 && isDownloading(key) ) {
                    if( downloadingUris != null ) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.KEY");
                if( key != null && key.length() > 0 && isDownloading(key) ) {
                    if( downloadingUris != null ) {
                        downloadingUris.remove(key);
                        if (downloadingUris.isEmpty()) {
                            downloadingUris = null;
                        }
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies the downloader's broadcasts to cacheMap. A broadcast applies when its
     * AUDIO_CACHE_FILENAME names the current cache file or when its key is already in cacheMap. A
     * DOWNLOADED result for another cache file is also forwarded to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // isCurrentFile is true only when the request was tagged with the file that is current
            // now. A download started before setCurrentFile switched files carries the old name
            // and yields false.
            String fileNamePath = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = false;
            if( fileNamePath != null && fileNamePath.equals(currentFilename) ) {
                isCurrentFile = true;
            }

            if ("com.mivorio.dev476632.app507918.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if( key != null && key.length() > 0 ) {
                    if( isCurrentFile || cacheMap.containsKey(key) ) {
                        String toPath = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.TO_PATH");

                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADING);

                        // Listing the key lets its later CANCELLED, ERROR or DOWNLOADED broadcast
                        // release a download slot. Adding a key that is already in the set changes
                        // nothing.
                        addDownloading(key);

                        broadcastDownloading(key, toPath);
                    }
                }
            }

            // This test is a separate if rather than an else-if, so it is also checked after the
            // DOWNLOADING branch. Since the actions differ, at most one of the two matches.
            if ("com.mivorio.dev476632.app507918.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if( key != null && key.length() > 0 ) {
                    if( isCurrentFile || cacheMap.containsKey(key) ) {
                        String toPath = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.TO_PATH");

                        // The finished file is pinned and marked DOWNLOADED in the map before the
                        // DOWNLOADED broadcast below is sent.
                        cacheMap.setPinned(key, true);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                        if (intent.getBooleanExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // decrementDownloads starts as isCurrentFile and also becomes true when
                        // the key is still listed. A download for the current file therefore
                        // releases its slot even if its key was never listed.
                        boolean decrementDownloads = isCurrentFile;
                        if( isCurrentFile || isDownloading(key) ) {
                            decrementDownloads = true;
                        }

                        // The key is removed whether or not it counted, so isDownloading reports
                        // false for it from here on.
                        if( downloadingUris != null ) {
                            downloadingUris.remove(key);
                            if (downloadingUris.isEmpty()) {
                                downloadingUris = null;
                            }
                        }
                        broadcastDownloaded(key, toPath);

                        if (decrementDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs for every DOWNLOADED broadcast with a non-empty key whose file is
                    // not the current one, even when the key is absent from cacheMap. That is how
                    // results for other cache files reach AudioCacheUpdater.
                    if( !isCurrentFile ) { // save download to specified cache map
                        String toPath = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.TO_PATH");

                        // All three values must be non-empty. Otherwise the result for the other
                        // cache file is dropped without any broadcast.
                        if( fileNamePath != null && !fileNamePath.isEmpty() && key != null && !key.isEmpty() && toPath != null && !toPath.isEmpty() ) {
                            // send to AudioCacheUpdater
                            Intent serviceIntent = new Intent("com.mivorio.dev476632.app507918.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if( intent != null ) {
                                // Copying all extras carries AUTOPLAY and AUTOPLAY_INTENT with the
                                // request. The puts that follow add the KEY and PATH names read by
                                // the updater path and override any extras with the same names.
                                serviceIntent.putExtras(intent.getExtras()); // copy extras
                            }
                            serviceIntent.putExtra("com.mivorio.dev476632.app507918.extra.AUDIO_CACHE_FILENAME", fileNamePath);
                            serviceIntent.putExtra("com.mivorio.dev476632.app507918.extra.KEY", key);
                            serviceIntent.putExtra("com.mivorio.dev476632.app507918.extra.PATH", toPath);
                            // ContextCompat uses startForegroundService on Android O and later,
                            // and plain startService on older versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String key = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if( key != null && key.length() > 0 ) {
                    if( isCurrentFile || cacheMap.containsKey(key) ) {
                        // Both counts default to 0 when missing. Progress 0 of a maximum of 0 with
                        // indeterminate false removes the progress bar from the notification.
                        long progress = intent.getLongExtra("com.mivorio.dev476632.app507918.extra.PROGRESS_BYTES", 0L);
                        long maxProgress = intent.getLongExtra("com.mivorio.dev476632.app507918.extra.TOTAL_BYTES", 0L);
                        String toPath = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.TO_PATH");
                        // Only the last path segment is shown: /data/cache/track.mp3 becomes
                        // track.mp3. A backslash is looked for only when no slash is found, and a
                        // null path leaves the text empty.
                        String displayName = "";
                        if (toPath != null) {
                            displayName = toPath;
                            int lastPathSeparator = displayName.lastIndexOf('/');
                            if (lastPathSeparator < 0) {
                                lastPathSeparator = displayName.lastIndexOf('\\');
                            }
                            if (lastPathSeparator >= 0) {
                                displayName = displayName.substring(lastPathSeparator + 1);
                            }
                        }

                        // The builder is shared, so the text set here stays on it until the next
                        // PROGRESS or until a new download resets it to empty. The casts keep
                        // exact byte counts only up to Integer.MAX_VALUE.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) maxProgress, (int) progress, false)
                                .build();

                        // Posting under the same id that startForeground used replaces the
                        // foreground notification in place rather than adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                // The status becomes CANCELLED whenever the broadcast applies. The slot is
                // released only for the current file or for a key still listed as downloading.
                String key = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if( key != null && key.length() > 0 ) {
                    if( isCurrentFile || cacheMap.containsKey(key) ) {
                        cacheMap.setStatus(key, CacheItem.CacheStatus.CANCELLED);

                        if( isCurrentFile || isDownloading(key) ) {
                            if( downloadingUris != null ) {
                                downloadingUris.remove(key);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ( "com.mivorio.dev476632.app507918.FileDownloader.broadcast.ERROR".equals(action) ) {
                // The map entry is marked ERROR and listeners get exactly one ERROR broadcast:
                // with the message and key when a message is present, otherwise the generic one.
                String errorKey = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI");
                if( errorKey != null && errorKey.length() > 0 ) {
                    String errorMsg;

                    if( isCurrentFile || cacheMap.containsKey(errorKey) ) {
                        cacheMap.setStatus(errorKey, CacheItem.CacheStatus.ERROR);

                        errorMsg = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.ERROR_MESSAGE");

                        // A non-empty message is sent in ERROR_MESSAGE, with the key in FILE,
                        // as broadcastErrorMessage does.
                        if( errorMsg != null && errorMsg.length() > 0 ) {
                            final Intent errorIntent = new Intent();
                            errorIntent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
                            errorIntent.putExtra("com.mivorio.dev476632.app507918.extra.ERROR_MESSAGE", errorMsg);
                            errorIntent.putExtra("com.mivorio.dev476632.app507918.extra.FILE", errorKey);
                            localBroadcast.sendBroadcast(errorIntent);
                        } else {
                            // Without a message the generic error carries an empty FILE, so the
                            // failing key is not reported in that case.
                            broadcastError();
                        }


                        // The same release rule as for CANCELLED applies, so an error for an
                        // unlisted key of another file leaves activeDownloads untouched.
                        if( isCurrentFile || isDownloading(errorKey) ) {
                            if( downloadingUris != null ) {
                                downloadingUris.remove(errorKey);
                                if (downloadingUris.isEmpty()) {
                                    downloadingUris = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheSaver. A reply counts only when its FILENAME equals
     * pendingSaveFile, the one save outstanding. Each counted reply clears pendingSaveFile, so
     * startSave can send that name again, and then starts any load waiting in queuedFilename.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
                if( filename != null && filename.equals(pendingSaveFile) ) {
                    // Only a successful save moves lastSaveTime. After CANCELLED or ERROR,
                    // hasChangedSinceSave stays true and the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();

                    broadcastSaved(filename);

                    pendingSaveFile = "";

                    if( queuedFilename != null && queuedFilename.length() > 0 ) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
                if( filename != null && filename.equals(pendingSaveFile) ) {
                    broadcastCancelled(filename);

                    pendingSaveFile = "";

                    if( queuedFilename != null && queuedFilename.length() > 0 ) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
                if( filename != null && filename.equals(pendingSaveFile) ) {
                    broadcastError();

                    pendingSaveFile = "";

                    if( queuedFilename != null && queuedFilename.length() > 0 ) {
                        loadFile(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles replies from AudioCacheLoader for two kinds of request. Plain loads come from
     * loadFile and are matched through currentFilename and loadingFilename. Merge loads come from
     * mergeCacheFile, carry MERGE_AND_DELETE, and are matched by name only.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
                if( filename != null && filename.length() > 0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev476632.app507918.extra.MERGE_AND_DELETE", false);
                    // A merge folds the current map into the map registered under filename and
                    // makes that map current under currentFilename. It then deletes the merged
                    // file from app storage and flags its name as not found.
                    if( mergeAndDelete ) {
                        boolean merged = false;
                        // A merge reply naming the current file is ignored, since it would merge a
                        // map with itself.
                        if( !filename.equals(currentFilename) ) {
                            // getCacheMap returns null when no map is registered under filename.
                            // In that case nothing is merged and no LOADED broadcast is sent.
                            AudioCacheMap oldCacheMap = getCacheMap(filename);
                            if (oldCacheMap != null) {
                                merged = true;
                                // The listeners move to the map that becomes current, so its
                                // status changes and deletion results still reach this service's
                                // broadcasts.
                                oldCacheMap.deleteListener = deleteListener;
                                oldCacheMap.statusListener = cacheStatusListener;

                                if( oldCacheMap != cacheMap && cacheMap != null ) {
                                    oldCacheMap.mergeFrom(cacheMap);
                                }

                                cacheMap = oldCacheMap;

                                // Registering under currentFilename lets later saves and lookups
                                // of the current name find the merged map. The merged name's own
                                // entry is removed further down.
                                registerCacheMap(currentFilename, cacheMap);

                                // the merged cache file is no longer needed
                                File cacheFile = getFileStreamPath(filename);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete task's callback ignores the outcome.
                                String cacheFilePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    FileDeleteCallback callback = new FileDeleteCallback(AudioCacheService.this, cacheFilePath);
                                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                    deleteTask.execute(cacheFilePath);
                                }

                                // The flag makes mergeCacheFile skip this name from now on.
                                // Nothing in this class clears it.
                                markNotFound(AudioCacheService.this, filename);

                                if (cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                            }

                            if( merged ) {
                                // Bumping lastChangeTime marks the merged map as unsaved, so the
                                // next saveIfChanged writes it under currentFilename.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    } else if( filename.equals(currentFilename) ) {
                        // A plain LOADED reply counts only for the current file. loadingFilename
                        // is cleared only after this call, so if no map is registered and
                        // switchCacheFile calls loadFile, that call sees the name still loading
                        // and does not start a second load.
                        switchCacheFile(filename, true);

                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                // Only the load that is in flight is reported as cancelled; a reply for any other
                // name is ignored.
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
                if( filename != null && filename.equals(loadingFilename) ) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }

            } else if ("com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                // For a merge request the missing file is flagged so that mergeCacheFile stops
                // asking for it; a null name writes no flag. For a plain load of the file in
                // flight, a generic error is broadcast instead.
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev476632.app507918.extra.MERGE_AND_DELETE", false);
                if( mergeAndDelete ) {
                    // remember that this cache file does not exist
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ( "com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                // Merge failures are silent and leave no flag, so a later mergeCacheFile for the
                // same name tries again.
                String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev476632.app507918.extra.MERGE_AND_DELETE", false);
                if( !mergeAndDelete ) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * The size passed to every AudioCacheMap created here; its unit is whatever AudioCacheMap
     * defines.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;

    static int defaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Both are times from System.currentTimeMillis. The map counts as unsaved while lastChangeTime
     * is later than lastSaveTime, and both start at 0, so a new instance has nothing to save until
     * a status change or merge.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    private AudioCacheListener statusListener;
    /**
     * Attached to every map this service creates or adopts. It turns a deletion result into a
     * DELETED broadcast, or into an ERROR broadcast with a message naming the file.
     */
    private AudioCacheMap.DeleteResultListener deleteListener = new AudioCacheMap.DeleteResultListener() {
        @Override
        public void onDeleteResult(String key, String filePath, boolean success) {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    }
    ;

    /**
     * The map that every control call works on. It starts as an empty map without a status
     * listener, which onCreate attaches. switchCacheFile or a merge replaces it, and onDestroy
     * sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);

    /**
     * Keys with a download started or reported by this service that has not yet ended. Null stands
     * for empty, so every removal is followed by a reset to null once the set empties.
     */
    private Set<String> downloadingUris;
    /**
     * Raised once per started download in showForegroundNotification and lowered once per ended
     * one. Reaching zero saves a changed map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * An empty string means no cache file has been chosen yet. setCurrentFile relies on this to
     * merge, not save, on its first call.
     */
    private String currentFilename = "";
    /**
     * The one plain load in flight, or empty. onCreate sets it to empty, and loadFile refuses to
     * start a second load for the same name.
     */
    private String loadingFilename;
    /**
     * The one save in flight, or empty. startSave drops requests for this name until a saver reply
     * clears it.
     */
    private String pendingSaveFile;
    /**
     * A file name whose load waits for the current save to finish. The saver receiver starts the
     * load and clears the name.
     */
    private String queuedFilename = "";

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to the current map. Each reported status change marks the map unsaved, sends
     * STATUS_CHANGE, and then tells statusListener if one is set.
     */
    private AudioCacheListener cacheStatusListener = new AudioCacheListener() {
        @Override
        public void onStatusChanged(String uri, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();

            broadcastStatusChange(uri, status);

            if( statusListener != null ) {
                statusListener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * Set in onCreate. Every broadcast method uses it, so none of them may run before onCreate.
     */
    LocalBroadcastManager localBroadcast;

    private NotificationManager notificationManager;

    /**
     * Created on first use by getNotificationBuilder and reused for every later notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The count rises on every call, even when the service is already in the foreground.
     * startForeground with the same id then only updates the notification.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A static registry of maps by cache file name, shared across service instances and created
     * lazily on the first registration. As a ConcurrentHashMap it allows lookups and puts from
     * several threads without extra locking.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * A null map removes the entry instead, which is needed because ConcurrentHashMap rejects null
     * values. A null or empty name is ignored.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {
        if( fileName != null && fileName.length() > 0 ) {
            if( cacheMaps == null ) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if( cacheMaps != null ) {
                if( map != null ) {
                    cacheMaps.put(fileName, map);
                } else {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }

    /**
     * Stores true under "notfound_" plus the name, for example notfound_cache2 for cache2. apply
     * writes the preference to disk asynchronously.
     */
    private static void markNotFound(Context context, String fileName) {
        if( fileName != null && fileName.length() > 0 ) {
            final SharedPreferences sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                final SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    final String notFoundKey = "notfound_" + fileName;
                    editor.putBoolean(notFoundKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * With a running instance it saves directly. Otherwise it starts the service with SAVE_CACHE
     * and ONLY_IF_CHANGED. A service that was not running starts with both timestamps at 0, so
     * hasChangedSinceSave is false and nothing is saved.
     */
    static void requestSaveCache(Context context, AudioCacheService service) {
        if( service != null ) {
            service.saveIfChanged();
        } else {
            Intent saveIntent = new Intent("com.mivorio.dev476632.app507918.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev476632.app507918.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * Saves the current map under the given name, which need not be currentFilename.
     * setCurrentFile calls it with the old name before switching.
     */
    private void saveFile(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * The map is registered under the name before the saver starts, so getCacheMap(fileName)
     * returns it from then on. A second request for the name already being saved is dropped until
     * a saver reply clears pendingSaveFile.
     */
    private void startSave(String fileName, AudioCacheMap map) {
        if( fileName != null && fileName.length() > 0 && map != null && !fileName.equals(pendingSaveFile) ) {
            Intent saveIntent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            saveIntent.putExtra("com.mivorio.dev476632.app507918.extra.FILENAME", fileName);
            pendingSaveFile = fileName;
            ContextCompat.startForegroundService(this, saveIntent);
        }
    }

    /**
     * Unlike saves, loads are started with plain startService. A null or empty name, or the name
     * already loading, starts nothing.
     */
    private void loadFile(String fileName) {
        if( fileName != null && fileName.length() > 0 && !fileName.equals(loadingFilename) ) {
            Intent loadIntent = new Intent(this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev476632.app507918.extra.FILENAME", fileName);
            loadingFilename = fileName;
            startService(loadIntent);
            if( fileName.equals(queuedFilename) ) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Without a registered map, an empty map becomes current at once and a load is started to fill
     * it. With one, that map is adopted and, when mergeExisting is true, absorbs the old map's
     * entries. Because the empty map is registered right away, a later call for the same name
     * finds that same object and merges nothing.
     */
    private void switchCacheFile(String filename, boolean mergeExisting) {
        AudioCacheMap availableMap = getCacheMap(filename);

        if( availableMap == null ) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);

            loadFile(filename);
        } else {
            AudioCacheMap oldAudioCacheMap = cacheMap;
            availableMap.deleteListener = deleteListener;
            availableMap.statusListener = cacheStatusListener;

            if( mergeExisting ) {
                if (oldAudioCacheMap != null && availableMap != oldAudioCacheMap) {
                    availableMap.mergeFrom(oldAudioCacheMap);
                }
            }

            cacheMap = availableMap;
        }

        currentFilename = filename;
    }

    /**
     * Returns null for a null or empty name, before the registry exists, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if( filename != null && filename.length() > 0 ) {
            if( cacheMaps != null ) {
                return cacheMaps.get(filename);
            }
        }

        return null;
    }

    /**
     * Saves under currentFilename. While that name is empty, startSave ignores the request.
     */
    private void saveIfChanged() {
        if( hasChangedSinceSave() ) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * ArraySet is a compact set suited to the few downloads usually running at once.
     */
    private void addDownloading(String fromUri) {
        if( downloadingUris == null ) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * Sends the status as its enum constant name and the key under FILE. status must not be null,
     * since name() is called on it. Every broadcast in this class goes through
     * LocalBroadcastManager, so only receivers inside this app process see it.
     */
    void broadcastStatusChange(String key, CacheItem.CacheStatus status) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FILE", key);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDownloading(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app507918.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDownloaded(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app507918.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Sent instead of DOWNLOADED when startDownloadWithIntent finds the file already on disk.
     */
    void broadcastAlreadyInCache(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app507918.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastDeleted(String key, String path) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.DELETED");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", key);
        intent.putExtra("com.mivorio.dev476632.app507918.extra.TO_PATH", path);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.SAVED");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.LOADED");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The comparison is strict. For example, lastChangeTime 1000 and lastSaveTime 1000 give false,
     * so a change in the same millisecond as the last save counts as saved.
     */
    boolean hasChangedSinceSave() {
        if( lastChangeTime > lastSaveTime ) {
            return true;
        }
        return false;
    }

    void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.CANCELLED");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FILENAME", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastErrorMessage, but with an empty FILE and no
     * ERROR_MESSAGE, so receivers must accept a missing message.
     */
    void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.ERROR");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FILE", "");
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * Carries a readable message together with the key or file it concerns under FILE.
     */
    void broadcastErrorMessage(String filename, String message) {
        final Intent intent = new Intent();
        intent.setAction("com.mivorio.dev476632.app507918.AudioCache.broadcast.ERROR");
        intent.addCategory( android.content.Intent.CATEGORY_DEFAULT );
        intent.putExtra("com.mivorio.dev476632.app507918.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev476632.app507918.extra.FILE", filename);
        localBroadcast.sendBroadcast(intent);
    }

    /**
     * The channel id audio_cache must match the channel created in onCreate on Android O and
     * later. Callers change only the content text and the progress.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**************************************
     * AudioCacheControl
     **************************************/
    @Override
    public final int getProgress(String key) {
        // The -1 fallback applies only when no map exists. Unknown keys are answered by cacheMap
        // itself.
        if( cacheMap != null ) {
            return cacheMap.getProgress(key);
        }
        return -1;
    }

    public final void setProgress(String key, int progress) {
        if( cacheMap != null ) {
            cacheMap.setProgress(key, progress);
        }
    }

    public final void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        if( cacheMap != null ) {
            cacheMap.setProgressWithStatus(key, progress, status);
        }
    }

    public final void setStatus(String key, CacheItem.CacheStatus status) {
        if( cacheMap != null ) {
            cacheMap.setStatus(key, status);
        }
    }

    /**
     * Starts a download without overwriting and without a PendingIntent.
     */
    public final boolean startDownload(String fromUri, boolean autoPlay) {
        return startDownloadWithIntent(fromUri, false, autoPlay, null);
    }

    /**
     * Returns true when a download is already running, when the file is already cached, or when a
     * new download was handed to FileDownloader. It returns false for a null or empty source, a
     * null map, or a missing connection when the file is not cached.
     */
    public final boolean startDownloadWithIntent(String sourcePath, boolean overWriteFile, boolean autoPlay, PendingIntent downloadIntent) {
        boolean downloadStarted = false;

        // The running check comes before the argument checks. A null path is never listed, so it
        // falls through to those checks.
        if( isDownloading(sourcePath) ) {
            return true;
        }

        if( cacheMap != null && sourcePath != null && sourcePath.length() > 0 ) {
            boolean alreadyCached = false;

            // With overWriteFile false and the file still on disk, the item is marked READY,
            // reported as already cached, and no download starts. A cached entry whose file is
            // gone falls through to a new download.
            if( !overWriteFile ) {
                if( cacheMap.hasCachedFile(sourcePath) ) {
                    String toPath = cacheMap.getFilePath(sourcePath);
                    File cacheFile = new File(toPath);
                    if (cacheFile.exists()) {
                        cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.READY);
                        broadcastAlreadyInCache(sourcePath, toPath);
                        downloadStarted = true;
                        alreadyCached = true;
                    }
                }
            }

            // Without a connection nothing is queued and the status is left as it was.
            if( !alreadyCached && ConnectivityChecker.isConnected() ) {
                cacheMap.setStatus(sourcePath, CacheItem.CacheStatus.QUEUED);

                // mkdirs returns false when the directory already exists. The result is not
                // needed, since the downloader writes inside it either way.
                File dir = new File(cacheMap.getCachePath());
                dir.mkdirs();

                String toPath = cacheMap.buildDownloadPath(sourcePath);
                cacheMap.setDownloadPath(sourcePath, toPath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", sourcePath);
                // The path is read back from the map after setDownloadPath, so the downloader
                // receives the path as the map stores it.
                toPath = cacheMap.getFilePath(sourcePath);
                intent.putExtra("com.mivorio.dev476632.app507918.extra.TO_PATH", toPath);
                intent.putExtra("com.mivorio.dev476632.app507918.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", autoPlay);
                // Tagging the request with currentFilename lets the receivers decide, when results
                // arrive, whether the download still belongs to the current file.
                intent.putExtra("com.mivorio.dev476632.app507918.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev476632.app507918.extra.TIMESTAMP", System.currentTimeMillis());
                if (downloadIntent != null) {
                    intent.putExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY_INTENT", downloadIntent);
                }
                intent.putExtra("com.mivorio.dev476632.app507918.extra.OVERWRITE", overWriteFile);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev476632.app507918.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                // Only a download that starts raises activeDownloads; its end lowers it again.
                showForegroundNotification( getNotificationBuilder().setContentText("").build() );
                // The notification is shown, raising activeDownloads, before the downloader
                // service is started.
                startService(intent);

                // Listing the source makes a repeated call return true at once instead of starting
                // a second download.
                addDownloading(sourcePath);
                downloadStarted = true;
            }
        }

        return downloadStarted;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String key) {
        if( cacheMap != null ) {
            return cacheMap.getStatus(key);
        }
        return CacheItem.CacheStatus.NONE;
    }

    public final String getCachePath() {
        if( cacheMap != null ) {
            return cacheMap.getCachePath();
        }

        return "";
    }

    public final void setPinned(String key, boolean pinned) {
        if( cacheMap != null ) {
            cacheMap.setPinned(key, pinned);
        }
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE;
     * AudioCacheLoaderReceiver handles the reply. Unlike loadFile, this does not set
     * loadingFilename, so a merge can run beside a plain load.
     */
    public final void mergeCacheFile(String filename) {
        // filename must not be null, since its length is read before anything else.
        if( filename.length()>0 ) {
            boolean isMarkedNotFound = false;
            if( filename != null && filename.length() > 0 ) {
                final SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                if (sharedPrefs != null) {
                    // For filename cache2 the key read is notfound_cache2, with false when it was
                    // never written.
                    final String notFoundKey = "notfound_" + filename;
                    isMarkedNotFound = sharedPrefs.getBoolean(notFoundKey, false);
                }
            }
            // Names that were flagged as not found, and the current file itself, are skipped
            // without starting the loader.
            if( !isMarkedNotFound && !filename.equals(currentFilename) ) {
                // load the file so that it is merged into the current cache
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev476632.app507918.extra.FILENAME", filename);
                loadIntent.putExtra("com.mivorio.dev476632.app507918.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * Returns true as soon as a cached file is recorded for the key, before the delete has
     * finished. The outcome arrives later as a DELETED or ERROR broadcast. When the file is
     * already gone, the item is only unpinned and reset to READY, with no broadcast.
     */
    public final boolean deleteCachedFile(String key) {
        if( cacheMap != null ) {
            // Returns false for an empty key, or when nothing is cached for it.
            if (key != null && key.length() > 0 && cacheMap.hasCachedFile(key)) {
                final String path = cacheMap.getFilePath(key);
                if( path != null && path.length() > 0) {
                    File cacheFile = new File(path);
                    if (cacheFile.exists()) {
                        // Runs once the delete task finishes. On success the entry is unpinned and
                        // reset to READY before DELETED is broadcast.
                        FileDeleteTask.FileDeleteListener resultListener = new FileDeleteTask.FileDeleteListener() {
                            @Override
                            public void onDeleteFinished(boolean wasDeleted) {
                                if (wasDeleted) {
                                    cacheMap.setPinned(key, false);
                                    cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                    broadcastDeleted(key, path);
                                } else {
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        };
                        FileDeleteTask deleteTask = new FileDeleteTask(resultListener);
                        deleteTask.execute(path);
                    } else {
                        cacheMap.setPinned(key, false);
                        cacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * A null set or a null uri both count as not downloading.
     */
    private boolean isDownloading(String uri) {
        if( downloadingUris != null && uri != null && downloadingUris.contains(uri) ) {
            return true;
        }
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled, and nothing changes here directly. The
     * downloader's CANCELLED broadcast later sets the status and releases the slot.
     */
    public final void cancelDownload(String key) {
        if( cacheMap != null && key != null && key.length() > 0 ) {
            CacheItem.CacheStatus status = cacheMap.getStatus(key);
            if( status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING ) {
                Intent cancelIntent = new Intent("com.mivorio.dev476632.app507918.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                cancelIntent.putExtra("com.mivorio.dev476632.app507918.extra.FROM_URI", key);
                cancelIntent.putExtra("com.mivorio.dev476632.app507918.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.mivorio.dev476632.app507918.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(cancelIntent);
            }
        }
    }

    /**
     * filename must not be null, and repeating the current name does nothing. On the first call
     * currentFilename is empty, so the new name adopts the entries gathered so far by merging.
     * Later calls register and save the old map under the old name, then switch without merging,
     * for example "a" then "b" saves under a and loads b.
     */
    public final void setCurrentFile(String filename) {
        if( filename.length() > 0 ) {
            if( cacheMap != null ) {
                if (filename.equals(currentFilename)) {
                    return;
                }

                if (currentFilename != null && currentFilename.length() > 0) {
                    registerCacheMap(currentFilename, cacheMap);
                    saveFile(currentFilename);
                } else {
                    switchCacheFile(filename, true);
                    return;
                }
            }

            // Reached after saving the old file, or when cacheMap is null. There is no merge, so
            // the new file's map does not receive the old entries.
            switchCacheFile(filename, false);
        }
    }

    /**
     * An empty item is returned only when no map exists.
     */
    public final CacheItem getCacheItem(String key) {
        if( cacheMap != null ) {
            return cacheMap.getCacheItem(key);
        }
        return CacheItem.emptyItem();
    }

    public final boolean containsKey(String key) {
        if( cacheMap != null ) {
            return cacheMap.containsKey(key);
        }
        return false;
    }

    public final boolean hasCachedFile(String key) {
        if( cacheMap != null ) {
            return cacheMap.hasCachedFile(key);
        }
        return false;
    }

    public final String getFilePath(String key) {
        if( cacheMap != null ) {
            return cacheMap.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if( cacheMap != null ) {
            return cacheMap.getFileName(key);
        }
        return "";
    }

    /*************************************************************************
     * Service
     *************************************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Each receiver is created and registered only while its field is null. Registering the saver
     * and loader receivers resets pendingSaveFile and loadingFilename to empty, so no stale
     * request blocks startSave or loadFile.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcast = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist from Android O. This one is low importance, hidden on the
        // lock screen, and uses no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // The test is by identity against AudioCacheMap.emptyMap.
        if( cacheMap == null || cacheMap == AudioCacheMap.emptyMap ) { // replace empty map
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }

        // The map from the field initializer has no status listener until it is attached here.
        cacheMap.statusListener = cacheStatusListener;

        if( downloaderReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev476632.app507918.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev476632.app507918.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev476632.app507918.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507918.FileDownloader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcast.registerReceiver(downloaderReceiver, filter);
            }
        }

        if( saverReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcast.registerReceiver(saverReceiver, filter);
                pendingSaveFile = "";
            }
        }

        if( loaderReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcast.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if( updaterReceiver == null ) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev476632.app507918.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(android.content.Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcast.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so later replies from the saver, loader and downloader are
     * no longer handled.
     */
    @Override
    public void onDestroy() {
        if( downloaderReceiver != null ) {
            localBroadcast.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if( saverReceiver != null ) {
            localBroadcast.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // pendingSaveFile is cleared before the final saveIfChanged, so an outstanding save
            // for the same name does not block it.
            pendingSaveFile = "";
        }

        if( loaderReceiver != null ) {
            localBroadcast.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if( updaterReceiver != null ) {
            localBroadcast.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detaching the listeners stops a map kept in the static registry from calling back into
        // this destroyed instance. Afterwards the control methods return their fallbacks.
        if( cacheMap != null ) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, which is compared directly, so the intent and its action
     * must be non-null. START_NOT_STICKY means the system does not restart the service after
     * killing it, so no null intent is redelivered.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();

        // START needs no further work: starting the service is enough to run onCreate and register
        // the receivers.
        if( action.equals("com.mivorio.dev476632.app507918.AudioCache.action.START") ) {
            // starting the service is all that is needed
        } else if( action.equals("com.mivorio.dev476632.app507918.AudioCache.action.SAVE_CACHE") ) {
            // When FILENAME is missing or empty, currentFilename is used. If both are empty,
            // saveFile ignores the empty name.
            String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
            if( filename == null || filename.length() == 0 ) {
                if( currentFilename != null && currentFilename.length() > 0 ) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED false, the save runs even when nothing changed since the last
            // one.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev476632.app507918.extra.ONLY_IF_CHANGED", false);
            if( !onlyIfChanged || hasChangedSinceSave() ) {
                saveFile(filename);
            }
        } else if( action.equals("com.mivorio.dev476632.app507918.AudioCache.action.LOAD_CACHE") ) {
            // Uses the same fallback to currentFilename as SAVE_CACHE. loadFile ignores an empty
            // name or the name already loading.
            String filename = intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FILENAME");
            if( filename == null || filename.length() == 0 ) {
                if( currentFilename != null && currentFilename.length() > 0 ) {
                    filename = currentFilename;
                }
            }
            loadFile(filename);
        } else if( action.equals("com.mivorio.dev476632.app507918.AudioCache.action.SET_ITEM") ) {
            // not handled
        } else if( action.equals("com.mivorio.dev476632.app507918.AudioCache.action.DOWNLOAD") ) {
            // The boolean result is dropped; callers learn the outcome from the ALREADY_IN_CACHE,
            // DOWNLOADING, DOWNLOADED or ERROR broadcasts.
            startDownloadWithIntent(intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev476632.app507918.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.mivorio.dev476632.app507918.extra.AUTOPLAY_INTENT"));
        } else if( action.equals("com.mivorio.dev476632.app507918.AudioCache.action.DELETE") ) {
            // A missing FROM_URI is passed on as null, and deleteCachedFile then does nothing.
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev476632.app507918.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again. onRebind is not
     * overridden here.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

}
