/*
 * Each request runs on the IntentService worker thread, one at a time. The named file is read
 * through AudioCacheMap.load, which holds that file's lock. Unless the service is shutting down,
 * the result is registered under the same name. The outcome is then reported in a local broadcast
 * that echoes the request's extras.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map, registers it with AudioCacheService and then broadcasts
 * LOADED. On failure nothing is registered, so the placeholder map stays.
 */
public class AudioCacheLoader extends IntentService {

    public static final String BROADCAST_LOADED = "com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.LOADED";
    public static final String BROADCAST_FILE_NOT_FOUND = "com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.CANCELLED";
    public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps101.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.E.L.I.lab.dev3939.andapps101.extra.MERGE_AND_DELETE";
    /**
     * Written by onDestroy and read by onHandleIntent on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Fixes the download folder from the Context before any map is used, so relative file
        // names resolve against the app's external podcasts folder.
        AudioCacheMap.setDefaultDirectory(this);
    }

    @Override
    public void onDestroy() {
        // A load still running when the service is stopped ends as cancelled.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent requestIntent) {
        String filename = requestIntent.getStringExtra(EXTRA_FILENAME);
        String action;
        try {
            AudioCacheMap cacheMap = AudioCacheMap.load(this, filename);
            // Checked only after the read has finished, so a load is never cut short; its map is
            // simply dropped instead of registered.
            if (cancelled) {
                action = BROADCAST_CANCELLED;
            } else {
                AudioCacheService.registerCacheMap(filename, cacheMap);
                action = BROADCAST_LOADED;
            }
        } catch (FileNotFoundException e) {
            action = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers tell which file a reply is about by this name.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        // Not used here; it is passed back unchanged, defaulting to false, for the receiver to act
        // on.
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, requestIntent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
