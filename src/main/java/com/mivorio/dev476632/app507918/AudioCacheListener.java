package com.mivorio.dev476632.app507918;

public interface AudioCacheListener {
    /**
     * Callback for a cache entry whose status changed, with the new status.
     */
    void onStatusChanged(String key, CacheItem.CacheStatus status);
}
