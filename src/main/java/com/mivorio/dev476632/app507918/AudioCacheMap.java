/*
 * Stores one CacheItem per url in an access-ordered LinkedHashMap. Every get moves an entry to the
 * newest end, and eviction picks from the oldest end. Setters create the entry on first use, which
 * can evict another entry and start an asynchronous delete of its file. load and save read and
 * write a versioned binary file, and mergeFrom folds a newer map into this one. Every access to
 * items holds the map's own lock, and listeners are called outside it.
 */
package com.mivorio.dev476632.app507918;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache's entries, keyed by the file's url. It holds at most capacity entries: a new key
 * drops the least recently used unpinned entry (the least recently used one when all are pinned),
 * deletes that entry's file and reports it to deleteListener. Status changes go to statusListener.
 * The maps are shared between the main thread and the loader and saver threads.
 */
public class AudioCacheMap {

    public interface DeleteResultListener {
        void onDeleteResult(String key, String filePath, boolean success);
    }

    /**
     * A shared map with default capacity and no listeners.
     */
    public static final AudioCacheMap emptyMap = new AudioCacheMap();

    /**
     * save writes this first and load checks it first. A file with any other version fails to
     * load.
     */
    private static final int FILE_VERSION = 1;

    public DeleteResultListener deleteListener;
    public AudioCacheListener statusListener;

    private final int capacity;
    /**
     * With access order on, get and put move the key to the end, while containsKey leaves the
     * order alone.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap() {
        this(AudioCacheService.defaultCacheSize(), null);
    }

    public AudioCacheMap(int capacity, DeleteResultListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the entries saved in the app's private file. Stops early when the token is cancelled.
     */
    public void load(Context context, String file, CancelToken token) throws IOException {
        // openFileInput throws FileNotFoundException when the file is absent, which
        // AudioCacheLoader reports apart from other errors.
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(file)));
        try {
            if (in.readInt() != FILE_VERSION) {
                throw new IOException("Unknown cache file version");
            }
            // Fields are read in the order save writes them: url, path, pinned, status name,
            // progress. A file shorter than its count ends in EOFException.
            for (int i = 0, count = in.readInt(); i < count; i++) {
                if (token != null && token.isCancelled()) {
                    return;
                }
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.pinned = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                // The lock is taken per entry, so readers on other threads see the map grow while
                // it loads.
                synchronized (this) {
                    put(item);
                }
            }
        } catch (IllegalArgumentException ex) {
            throw new IOException("Bad cache file", ex);
        } finally {
            in.close();
        }
    }

    /**
     * Writes the entries to the app's private file. A cancelled save leaves the file as it was.
     */
    public void save(Context context, String file, CancelToken token) throws IOException {
        // The copies are taken under the lock, so the slow write below runs without holding it and
        // still sees one consistent set of entries.
        List<CacheItem> snapshot = new ArrayList<>();
        synchronized (this) {
            for (CacheItem item : items.values()) {
                snapshot.add(new CacheItem(item));
            }
        }
        File target = context.getFileStreamPath(file);
        // Writing goes to a side file that replaces the target only when complete, so a failed or
        // cancelled save never leaves a half-written cache file.
        File temp = new File(target.getPath() + ".tmp");
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(temp)));
        try {
            out.writeInt(FILE_VERSION);
            // The count is the full snapshot size even when a cancel breaks the loop. In that case
            // the side file is deleted, so such a count never reaches the target.
            out.writeInt(snapshot.size());
            for (CacheItem item : snapshot) {
                if (token != null && token.isCancelled()) {
                    break;
                }
                out.writeUTF(item.fileName);
                out.writeUTF(item.path);
                out.writeBoolean(item.pinned);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
        if (token != null && token.isCancelled()) {
            temp.delete();
        } else if (!temp.renameTo(target)) {
            // A failed rename surfaces as an IOException, so AudioCacheSaver reports ERROR.
            throw new FileNotFoundException("Unable to write " + target);
        }
    }

    public synchronized boolean containsKey(String key) {
        return key != null && items.containsKey(key);
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        // A missing key gives CacheItem.emptyItem() rather than null.
        return item != null ? item : CacheItem.emptyItem();
    }

    /**
     * The folder that downloads go to: the app's own podcast folder on external storage, which
     * needs no storage permission (the screens ask for none before a download).
     */
    public String getCachePath() {
        File folder = ConnectivityChecker.application().getExternalFilesDir(Environment.DIRECTORY_PODCASTS);
        // getExternalFilesDir returns null when external storage is unavailable, and the path is
        // then empty.
        return folder != null ? folder.getPath() : "";
    }

    /**
     * The url's file name in the cache folder, behind a hash of the url, so that equal names from
     * different folders do not meet.
     */
    public String buildDownloadPath(String url) {
        // The name is the hex of url.hashCode(), an underscore, and the name URLUtil.guessFileName
        // derives from the url, placed under getCachePath().
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getCachePath(), name).getPath();
    }

    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    public String getFileName(String key) {
        // An unknown key has path "", so its name is "" as well.
        return new File(getFilePath(key)).getName();
    }

    public synchronized boolean hasCachedFile(String key) {
        CacheItem item = items.get(key);
        // Only a pinned entry with a path counts as downloaded. AudioService also checks that the
        // file exists before playing it.
        return item != null && item.pinned && item.path.length() > 0;
    }

    public synchronized int getProgress(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress) {
        // getOrCreate returns null for a null or empty key, so such calls change nothing.
        CacheItem item = getOrCreate(key);
        if (item != null) {
            item.progress = progress;
        }
    }

    public void setProgressWithStatus(String key, int progress, CacheItem.CacheStatus status) {
        setProgress(key, progress);
        setStatus(key, status);
    }

    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.status : CacheItem.CacheStatus.NONE;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        AudioCacheListener listener;
        synchronized (this) {
            // Setting the status an entry already has is ignored and not reported. The listener is
            // read under the lock and called after it, so listener code never runs while the map
            // is locked.
            CacheItem item = getOrCreate(key);
            if (item == null || item.status == status) {
                return;
            }
            item.status = status;
            listener = statusListener;
        }
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setPinned(String key, boolean pinned) {
        CacheItem item = getOrCreate(key);
        if (item != null) {
            item.pinned = pinned;
        }
    }

    public synchronized void setDownloadPath(String key, String path) {
        CacheItem item = getOrCreate(key);
        if (item != null) {
            item.path = path != null ? path : "";
        }
    }

    /**
     * Takes the entries of other, which are newer than this map's. What other has not set (no
     * path, status NONE, no play position) keeps this map's value.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        List<CacheItem> newer = new ArrayList<>();
        // The two maps are never locked at once. The copy is made under other's lock and applied
        // under this one, so two maps merging each other cannot deadlock.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                newer.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : newer) {
                CacheItem older = items.get(item.fileName);
                // Example: older has path "/a.mp3", pinned, PAUSED and progress 5000, while newer
                // has path "", NONE and progress 0. The merged entry keeps "/a.mp3", pinned,
                // PAUSED and 5000.
                if (older != null) {
                    if (item.path.length() == 0) {
                        item.path = older.path;
                        item.pinned = older.pinned;
                    }
                    if (item.status == CacheItem.CacheStatus.NONE) {
                        item.status = older.status;
                    }
                    if (item.progress == 0) {
                        item.progress = older.progress;
                    }
                }
                // Merged entries replace the old ones without notifying statusListener. A key new
                // to this map may evict another entry.
                put(item);
            }
        }
    }

    /**
     * Because entries are created on first use, any setter call can grow the map to capacity and
     * evict another entry.
     */
    private CacheItem getOrCreate(String key) {
        if (key == null || key.length() == 0) {
            return null;
        }
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            put(item);
        }
        return item;
    }

    private void put(CacheItem item) {
        // Replacing an existing key never evicts. Example: with capacity 3 holding A (pinned), B
        // and C, adding D drops B, the oldest unpinned entry. With capacity 0 or less, each new
        // key empties the map before it is added.
        if (!items.containsKey(item.fileName)) {
            while (!items.isEmpty() && items.size() >= capacity) {
                drop(eldest());
            }
        }
        items.put(item.fileName, item);
    }

    private String eldest() {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getValue().pinned) {
                return entry.getKey();
            }
        }
        // Reached only when every entry is pinned. put calls this only while the map is non-empty.
        return items.keySet().iterator().next();
    }

    private void drop(final String key) {
        final CacheItem item = items.remove(key);
        // An entry without a file on disk is removed with no delete and no callback.
        if (item.path.length() > 0 && new File(item.path).exists()) {
            FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                @Override
                public void onDeleteFinished(boolean wasDeleted) {
                    // The listener is read when the delete finishes, so a listener set after the
                    // drop still hears the result.
                    DeleteResultListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleteResult(key, item.path, wasDeleted);
                    }
                }
            });
            deleteTask.execute(item.path);
        }
    }
}
