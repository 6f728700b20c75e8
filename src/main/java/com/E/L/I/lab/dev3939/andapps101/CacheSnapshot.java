package com.E.L.I.lab.dev3939.andapps101;

/**
 * Read-only view of the audio cache, implemented by AudioCacheService and handed to the list
 * adapters.
 */
public interface CacheSnapshot {

    /**
     * Told of every change to an entry that must be saved.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    CacheItem.CacheStatus getStatus(String uri);

    int getIndex(String uri);

}
