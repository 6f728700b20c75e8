package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;

/**
 * One entry of an AudioCacheMap, keyed by the remote URL. The fields are public and mutable, so
 * the map hands out copies.
 */
public class CacheItem {

    /**
     * The names travel as text in STATUS broadcasts and the cache file, so they must not change.
     * READY means idle: set after a delete or when a download finds the file already cached.
     */
    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, PAUSED, STOPPED, STREAMING;

        /**
         * The status text the screens show.
         */
        public String getLabel(Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                case READY:
                    return context.getString(R.string.status_ready);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                case STOPPED:
                    return context.getString(R.string.status_stopped);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                default:
                    return context.getString(R.string.status_none);
            }
        }
    }

    public String uri;
    // The stored local path; callers pass it back to getFilePath.
    public String fileName;
    public CacheStatus status;
    // The file is complete and pinned.
    public boolean keepCached;
    // Resume position in milliseconds.
    public int index;

    CacheItem(String uri) {
        this.uri = uri;
        this.fileName = "";
        this.status = CacheStatus.NONE;
    }

    CacheItem(CacheItem other) {
        this.uri = other.uri;
        this.fileName = other.fileName;
        this.status = other.status;
        this.keepCached = other.keepCached;
        this.index = other.index;
    }

    /**
     * A new instance each call, since the fields are mutable.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }

}
