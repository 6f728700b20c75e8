/*
 * Each request runs on the worker thread. The map AudioCacheService holds for FILENAME is written
 * with AudioCacheMap.save, under a per-file lock and through AtomicFile. The outcome is reported
 * as SAVED, ERROR or CANCELLED in a local broadcast that carries FILENAME. buildNotification
 * supplies the foreground notification shared with the updater service.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that app-private file. Started
 * with startForegroundService, so it goes foreground at once, under its own notification id so
 * that its end does not remove the download notification.
 */
public class AudioCacheSaver extends IntentService {

    public static final String BROADCAST_SAVED = "com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.SAVED";
    public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.CANCELLED";
    public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps101.extra.FILENAME";
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * On the channel AudioCacheService creates. Also used by AudioCacheUpdater.
     */
    static Notification buildNotification(Context context) {
        // The channel id must match the one AudioCacheService registers. setOnlyAlertOnce and
        // setShowWhen(false) keep reposts under the same id quiet and without a timestamp.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setCategory(Notification.CATEGORY_SERVICE)
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Done first in onCreate, before any request is handled, so the service is in the
        // foreground as startForegroundService requires.
        startForeground(R.id.audio_cache_saver_notification, buildNotification(this));
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        AudioCacheMap.setDefaultDirectory(this);
    }

    @Override
    public void onDestroy() {
        // A request that has not yet reached the check in onHandleIntent then reports CANCELLED
        // without writing.
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent requestIntent) {
        String filename = requestIntent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Nothing registered under the name: nothing to save.
        String action = BROADCAST_CANCELLED;
        // The flag is checked once, before writing, so a save already under way runs to its end.
        if ((cacheMap != null) && !cancelled) {
            try {
                cacheMap.save(this, filename);
                action = BROADCAST_SAVED;
            } catch (IOException e) {
                e.printStackTrace();
                action = BROADCAST_ERROR;
            }
        }
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME travels back, so receivers match replies to requests by file name alone.
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
