package com.mivorio.dev476632.app507918;

/**
 * What the episode list asks of the audio cache for each row.
 */
public interface AudioCacheControl {
    /**
     * Read access to a row's download progress and cache status, by key.
     */
    int getProgress(String key);

    CacheItem.CacheStatus getStatus(String key);
}
