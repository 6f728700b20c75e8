package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles SET_DOWNLOADED: records a finished download in a cache file that is not the current
 * one. The entry KEY gets PATH, is kept and becomes DOWNLOADED, and the file is saved. Every reply
 * carries KEY, since AudioCacheService counts its downloads down on them.
 */
public class AudioCacheUpdater extends IntentService {

    public static final String BROADCAST_SAVED = "com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.CANCELLED";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.E.L.I.lab.dev3939.andapps101.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.E.L.I.lab.dev3939.andapps101.extra.KEY";
    public static final String EXTRA_PATH = "com.E.L.I.lab.dev3939.andapps101.extra.PATH";
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.buildNotification(this));
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDefaultDirectory(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent requestIntent) {
        String filename = requestIntent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = requestIntent.getStringExtra(EXTRA_KEY);
        String path = requestIntent.getStringExtra(EXTRA_PATH);
        String action = BROADCAST_CANCELLED;
        if (!cancelled) {
            try {
                // A map the service holds is updated in place; otherwise the file is read, and a
                // missing file starts an empty map. A map read here is not registered.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    try {
                        cacheMap = AudioCacheMap.load(this, filename);
                    } catch (FileNotFoundException e) {
                        cacheMap = new AudioCacheMap(null);
                    }
                }
                cacheMap.setFilePath(key, path);
                cacheMap.setKeepCached(key, true);
                cacheMap.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
                cacheMap.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        // The request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT...) travel back.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtras(requestIntent);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
