/*
 * Keeps an in-memory AudioCacheMap of audio URIs for one current cache file and drives helper
 * services around it: FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write the map of a named file, and AudioCacheUpdater records a finished download in a file that
 * isn't current. Their results come back as local broadcasts to four inner receivers. These update
 * the map, the set of URIs in flight and the foreground notification, then send AudioCache events
 * to the rest of the app. A static registry keyed by file name holds the map handed to a save and
 * is read back when a load finishes. The service stays in the foreground while activeDownloads is
 * above zero. When the last download ends, the current file is saved if its map changed since the
 * last save.
 */
package com.E.L.I.lab.dev3939.andapps101;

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
 * Bound clients call the public methods through ServiceBinder, and other code reaches the same
 * paths with start intents handled in onStartCommand; CacheSnapshot queries are answered from the
 * current map.
 */
@SuppressWarnings("ConstantConditions")
public class AudioCacheService extends Service implements CacheSnapshot {

    /**
     * Handles FileDownloader events for one URI. An event counts when its AUDIO_CACHE_FILENAME
     * names the current file (thisCache) or when the current map already holds the URI; other
     * events are dropped. DOWNLOADED is the exception: it is also forwarded so the named cache
     * file can record it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            AudioCacheMap cacheMap;
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUDIO_CACHE_FILENAME");
            // False when the extra is missing, so a download started without a file name is
            // matched only through the current map's entries.
            boolean thisCache = (filename != null) && (filename.equals(AudioCacheService.this.currentFile));
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                // The URI is added to downloadingUris here as well, so a download started
                // elsewhere also counts; startDownload adds it too, and the set keeps one copy.
                if ((fromUri != null) && (fromUri.length() > 0)
                    && (thisCache || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH");
                    cacheMap = AudioCacheService.this.cacheMap;
                    cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    AudioCacheService.this.addDownloading(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    if (thisCache || AudioCacheService.this.cacheMap.hasEntry(fromUri)) {
                        String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH");
                        AudioCacheMap cacheMap1 = AudioCacheService.this.cacheMap;
                        // A finished download is flagged to keep; deleteCachedFile clears the flag
                        // again.
                        cacheMap1.setKeepCached(fromUri, true);
                        cacheMap = AudioCacheService.this.cacheMap;
                        cacheMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Autoplay fires after the map shows the file as downloaded; a cancelled
                        // PendingIntent is ignored and the rest of the handler still runs.
                        if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        // Read before removeDownloading below, which would make it false. With
                        // thisCache true the counter is lowered even when this URI was never in
                        // the set.
                        boolean wasDownloading = (thisCache || AudioCacheService.this.isDownloading(fromUri));
                        AudioCacheService.this.removeDownloading(fromUri);
                        broadcastDownloaded(fromUri, toPath);
                        if (wasDownloading) {
                            AudioCacheService.this.finishDownload();
                        }
                    }

                    // Runs whenever the event names another file or none, even if the block above
                    // already updated the current map. requestSetDownloaded returns early on an
                    // empty name, so a nameless event goes no further.
                    if (!thisCache) {
                        String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH");
                        AudioCacheService.this.requestSetDownloaded(filename, fromUri, toPath, intent);
                    }
                }
            }
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                    && (thisCache || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    // Missing extras give 0. Both values are cast to int for setProgress; e.g.
                    // 512000 of 1024000 bytes draws a half-full bar.
                    long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH");
                    String filename1 = "";
                    if (toPath != null) {
                        // Only the last path segment is shown, e.g. /sdcard/podcasts/ep1.mp3 gives
                        // ep1.mp3.
                        filename1 = AudioCacheService.getFileName(toPath);
                    }
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                        .setContentText(filename1)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                    // Uses the same id as startForeground in startDownload, so this replaces the
                    // foreground notification in place rather than adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                    && (thisCache || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    AudioCacheMap cacheMap1 = AudioCacheService.this.cacheMap;
                    cacheMap1.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Only a URI this service counted lowers activeDownloads, so a cancel for a
                    // URI it never started leaves the foreground state as it is.
                    boolean wasDownloading = (thisCache || AudioCacheService.this.isDownloading(fromUri));
                    if (wasDownloading) {
                        AudioCacheService.this.removeDownloading(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                    && (thisCache || AudioCacheService.this.cacheMap.hasEntry(fromUri))) {
                    AudioCacheMap cacheMap1 = AudioCacheService.this.cacheMap;
                    cacheMap1.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        Intent errorIntent = new Intent();
                        // A downloader message travels in the FILE and ERROR_MESSAGE extras, with
                        // the episode's FROM_URI. Without one, broadcastError sends an empty FILE.
                        errorIntent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE", errorMessage);
                        errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", fromUri);
                        AudioCacheService.this.broadcaster.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    // Same counting rule as for a cancel: the counter moves only for the current
                    // file or a URI in the set.
                    boolean wasDownloading = (thisCache || AudioCacheService.this.isDownloading(fromUri));
                    if (wasDownloading) {
                        AudioCacheService.this.removeDownloading(fromUri);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }

    }

    /**
     * Handles replies from AudioCacheUpdater, which records a download into a cache file other
     * than the current one. The KEY extra carries the URI that requestSetDownloaded sent.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.PATH");
                    if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // The downloader receiver has already removed the URI when the current map
                    // holds it. Otherwise the URI is still in the set, and this is where it is
                    // removed and activeDownloads drops. Either way listeners get DOWNLOADED.
                    if (AudioCacheService.this.isDownloading(key)) {
                        AudioCacheService.this.removeDownloading(key);
                        AudioCacheService.this.broadcastDownloaded(key, path);
                        AudioCacheService.this.finishDownload();
                    } else {
                        AudioCacheService.this.broadcastDownloaded(key, path);
                    }

                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isDownloading(key)) {
                        AudioCacheService.this.removeDownloading(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.KEY");
                if ((key != null) && (key.length() > 0)) {
                    if (AudioCacheService.this.isDownloading(key)) {
                        AudioCacheService.this.removeDownloading(key);
                        AudioCacheService.this.finishDownload();
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheLoader replies. MERGE_AND_DELETE marks a preload started by preloadFile,
     * whose result is merged into the current map. Other replies count only for the file being
     * loaded or made current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.extra.MERGE_AND_DELETE", false)) {
                        // A merged preload stamps lastChangeMillis so that the next saveIfChanged
                        // writes the combined map.
                        if (mergeCache(filename)) {
                            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(AudioCacheService.this.currentFile)) {
                        // Called again with isEmpty true, it finds whatever map is registered
                        // under this name. When that map differs from the one in use, the entries
                        // of the map in use are merged into it.
                        switchCurrentFile(filename, true);
                        if (filename.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }
                        // The load counts as a change, so the next saveIfChanged writes this file
                        // back.
                        AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Clearing the name lets startLoader load this file again later.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if (filename != null) {
                    // A cancel for a file that is no longer the one loading is dropped without any
                    // broadcast.
                    if (filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastCancelled(filename);
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.extra.MERGE_AND_DELETE", false)) {
                    // A missing preload file is remembered in preferences so preloadFile won't ask
                    // for it again; no error is sent for it.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null) {
                    if (filename.equals(AudioCacheService.this.loadingFile)) {
                        broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                // Errors of a preload are ignored and the current map stays as it is.
                if (!intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null) {
                        if (filename.equals(AudioCacheService.this.loadingFile)) {
                            broadcastError();
                            AudioCacheService.this.loadingFile = "";
                        }
                    }
                }
            }
        }

    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFile; replies for any other name are
     * ignored. Each outcome frees savingFile and then starts the load of queuedFile, if one is
     * waiting, so that load begins only after the save has ended.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    if (filename.equals(AudioCacheService.this.currentFile)) {
                        // The save's start time, not now, becomes the save time, so a change made
                        // while the save ran still counts as unsaved. E.g. the save starts at
                        // 1000, a change comes at 1500 and SAVED arrives at 2000: lastSaveMillis
                        // 1000 < lastChangeMillis 1500, so saveIfChanged saves again.
                        AudioCacheService.this.lastSaveMillis = AudioCacheService.this.saveStartMillis;
                    }
                    broadcastSaved(filename);
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0)) {
                        startLoader(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    broadcastCancelled(filename);
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0)) {
                        startLoader(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if ((filename != null) && filename.equals(AudioCacheService.this.savingFile)) {
                    broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if ((AudioCacheService.this.queuedFile != null) && (AudioCacheService.this.queuedFile.length() > 0)) {
                        startLoader(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }
        }

    }

    private NotificationManager notificationManager;

    /**
     * Static registry of maps by cache file name. It is shared by every instance in the process,
     * created on first registration and not cleared in onDestroy.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, AudioCacheMap> cacheMaps = null;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads holding the foreground. It is raised only in startDownload and lowered in
     * finishDownload, which clamps it at zero.
     */
    private int activeDownloads;

    /**
     * URIs with a download in flight. It is null rather than empty when none are, which
     * isDownloading treats as no entry.
     */
    private Set<String> downloadingUris;

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Optional listener that statusListener forwards each status change to when set.
     */
    private CacheSnapshot.StatusListener listener;

    /**
     * Asks AudioCacheUpdater to mark uri as downloaded to path inside the cache file filename; any
     * empty argument drops the request. The downloader broadcast's extras are copied first, so
     * AUTOPLAY and AUTOPLAY_INTENT ride along, and the three puts after them replace any copies of
     * those keys. On Android O and above a service started this way must call startForeground soon
     * after it starts.
     */
    private void requestSetDownloaded(String filename, String uri, String path, Intent autoplayIntent) {
        if ((filename == null) || filename.isEmpty()) return;
        if ((uri == null) || uri.isEmpty()) return;
        if ((path == null) || path.isEmpty()) return;
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.action.SET_DOWNLOADED",
            null,
            getApplicationContext(),
            AudioCacheUpdater.class);
        if (autoplayIntent != null) {
            intent.putExtras(autoplayIntent.getExtras());
        }
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUDIO_CACHE_FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.KEY", uri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PATH", path);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * A null map removes the name, since ConcurrentHashMap holds no null values; a null or empty
     * name does nothing.
     */
    public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * lastSaveMillis and lastChangeMillis both start at 0, so a new instance counts as unchanged
     * until a status change, load or merge stamps lastChangeMillis.
     */
    private long lastSaveMillis;

    /**
     * Time at which startSaver began the running save; it is copied to lastSaveMillis when that
     * save succeeds.
     */
    private long saveStartMillis;

    private long lastChangeMillis;

    /**
     * Given to every map this service uses. Each deletion a map reports here becomes a DELETED
     * broadcast, or an ERROR broadcast whose message names the path.
     */
    final private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String file, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(file, path);
            } else {
                broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Map of currentFile. It is replaced when the current file changes or a preload is merged, and
     * is null after onDestroy, which turns the delegate methods into no-ops.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Name of the file the saver is writing, or empty; startSaver checks it so a second save of
     * the same name isn't started.
     */
    private String savingFile;

    /**
     * Name of the file this instance's loader is reading, or empty; preloads don't set it.
     */
    private String loadingFile;

    /**
     * Empty until setCurrentFile sets it; startSaver and startLoader skip an empty name.
     */
    private String currentFile = "";

    /**
     * File to load once the running save ends; cleared when that load starts.
     */
    private String queuedFile = "";

    /**
     * Saves the current file only if something changed after the last finished save began;
     * startSaver drops the call when currentFile is empty or already being saved.
     */
    private void saveIfChanged() {

        if (isChangedSinceSave()) {
            long now = System.currentTimeMillis();
            startSaver(currentFile, cacheMap);
        }
    }

    /**
     * Set on the current map. Each status change stamps lastChangeMillis, so the next
     * saveIfChanged writes the file, and is sent out as a STATUS_CHANGE broadcast.
     */
    final private CacheSnapshot.StatusListener statusListener = new CacheSnapshot.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeMillis = System.currentTimeMillis();
            broadcastStatusChanged(file, status);
            if (listener != null) {
                listener.onStatusChanged(file, status);
            }
        }
    };

    /**
     * With a live instance the save runs in place. Otherwise the service is started with
     * SAVE_CACHE and ONLY_IF_CHANGED but no FILENAME, so onStartCommand falls back to currentFile.
     * A freshly created instance has an empty currentFile and equal timestamps, so it saves
     * nothing.
     */
    static void saveCache(Context context, AudioCacheService service) {
        if (context != null) {
            if (service != null) {
                service.saveIfChanged();
            } else {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.SAVE_CACHE",
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.ONLY_IF_CHANGED", true);
                context.startService(intent);
            }
        }
    }

    /**
     * Stores notfound_<filename> = true in the private AudioCacheService preferences, and apply
     * writes it in the background; preloadFile reads the same key to skip the file.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean(notFoundKeyFromFilename(filename), true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The map is put in the static registry under filename before the saver starts, and the intent
     * carries only the name. A request for the name already being saved is dropped, not queued, so
     * changes made in the meantime wait for the next save.
     */
    private void startSaver(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0) && (cacheMap != null)) {
            if (!filename.equals(this.savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                registerCacheMap(filename, cacheMap);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME", filename);
                this.savingFile = filename;
                this.saveStartMillis = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    private static String notFoundKeyFromFilename(String filename) {
        return "notfound_" + filename;
    }

    /**
     * With no map registered for filename, a fresh empty map (or, when isEmpty is true, the map in
     * use) becomes current, is registered, and a load starts. The LOADED broadcast then calls this
     * again and finds the map the loader
     * registered. When isEmpty is true, the entries of the map being left are merged into the new
     * one, so items added before the file was loaded are kept.
     */
    private void switchCurrentFile(String filename, boolean isEmpty) {
        AudioCacheMap newMap = AudioCacheService.getCacheMap(filename);
        if (newMap == null) {
            if (!isEmpty || (this.cacheMap == null)) {
                this.cacheMap = new AudioCacheMap(deleteListener);
            }
            this.cacheMap.statusListener = this.statusListener;
            registerCacheMap(filename, this.cacheMap);
            // Does nothing if this name is already loading.
            startLoader(filename);
        } else {
            newMap.deleteListener = deleteListener;
            newMap.statusListener = statusListener;
            if (isEmpty && (this.cacheMap != null) && (newMap != this.cacheMap)) {
                newMap.mergeFrom(this.cacheMap);
            }
            this.cacheMap = newMap;
        }
        // Set in both branches before the loader replies, so a LOADED reply for this name is
        // handled as the current file's load.
        this.currentFile = filename;
    }

    private boolean isChangedSinceSave() {
        return this.lastChangeMillis > this.lastSaveMillis;
    }

    /**
     * Folds a preloaded file into the current one. The map registered under filename takes the
     * current map's entries, becomes the current map and is registered under currentFile; the
     * preloaded file is then deleted from app storage, marked not found and dropped from the
     * registry. Returns false and changes nothing when filename is empty or current, or has no map
     * registered.
     */
    private boolean mergeCache(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(this.currentFile)) {
                AudioCacheMap otherMap = AudioCacheService.getCacheMap(filename);
                if (otherMap != null) {
                    if (otherMap != null) {
                        otherMap.deleteListener = deleteListener;
                        otherMap.statusListener = statusListener;
                        // Merging is skipped when both names already point at the same map.
                        if ((otherMap != this.cacheMap) && (this.cacheMap != null)) {
                            otherMap.mergeFrom(this.cacheMap);
                        }
                        this.cacheMap = otherMap;
                        registerCacheMap(this.currentFile, this.cacheMap);
                    }
                    Context context = this;
                    // getFileStreamPath resolves the name in the app's private files directory.
                    // The delete runs in FileDeleter and its result is ignored; the not-found mark
                    // below is set either way.
                    File file = context.getFileStreamPath(filename);
                    String path = file.getAbsolutePath();
                    if (file.exists()) {
                        new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                            }
                        }).execute(path);
                    }
                    markNotFound(this, filename);
                    if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                        // Without this, a later getCacheMap of the preloaded name would return the
                        // map that is now current.
                        cacheMaps.remove(filename);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Built once and reused, so callers set the content text on the shared builder before each
     * build. It posts to the audio_cache channel created in onCreate, and setOnlyAlertOnce keeps
     * progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "audio_cache")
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

    /**
     * Null for a null or empty name, before anything is registered, or for an unregistered name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap cacheMap = null;
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps != null) {
                cacheMap = cacheMaps.get(filename);
            }
        }
        return cacheMap;
    }

    private void addDownloading(String fromUri) {
        if (downloadingUris == null) {
            downloadingUris = new ArraySet<>();
        }
        downloadingUris.add(fromUri);
    }

    /**
     * The set is dropped when it empties, and addDownloading makes a new one for the next
     * download.
     */
    private void removeDownloading(String fromUri) {
        if (downloadingUris != null) {
            downloadingUris.remove(fromUri);
            if (downloadingUris.isEmpty()) {
                downloadingUris = null;
            }
        }
    }

    /**
     * Clamped at zero so that an extra call can't leave the count negative. E.g. with two
     * downloads the count goes 2, 1, 0; only the second finish saves and calls
     * stopForeground(true), which also removes the notification.
     */
    private void finishDownload() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Takes the text after the last '/', or after the last backslash when there is no '/'. E.g.
     * a/b/c.mp3 gives c.mp3, c.mp3 stays c.mp3, and null gives the empty string.
     */
    private static String getFileName(String path) {
        String filename = "";

        if (path != null) {
            int slash = path.lastIndexOf('/');
            if (slash < 0) {
                slash = path.lastIndexOf('\\');
            }
            filename = (slash >= 0) ? path.substring(slash + 1) : path;
        }

        return filename;
    }

    /**
     * Saves the current map under the given name even if it isn't currentFile, and registers the
     * map under that name; SAVE_CACHE with an explicit FILENAME comes here.
     */
    private void requestSave(String file) {
        startSaver(file, this.cacheMap);
    }

    @Override
    public final int getIndex(String uri) {
        // -1 when no map is in use.
        int index = -1;
        if (this.cacheMap != null) {
            index = this.cacheMap.getIndex(uri);
        }
        return index;
    }

    /**
     * Generic error with no ERROR_MESSAGE extra.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE", "");
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Like the other setters below, does nothing once onDestroy has cleared the map.
     */
    public final void setIndex(String uri, int index) {
        if (this.cacheMap != null) {
            this.cacheMap.setIndex(uri, index);
        }
    }

    public final void setIndexAndStatus(String uri, int index, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setIndexAndStatus(uri, index, status);
        }
    }

    public final void setStatus(String uri, CacheItem.CacheStatus status) {
        if (this.cacheMap != null) {
            this.cacheMap.setStatus(uri, status);
        }
    }

    /**
     * Tells listeners that the file for uri is at path; both the downloader and the updater
     * receivers send it.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", uri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        this.broadcaster = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O on; the channel is made silent,
        // badge-free and hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            String name = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, name, importance);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            this.notificationManager.createNotificationChannel(notificationChannel);
        }

        // EMPTY is a shared static map, so it is replaced rather than given this service's
        // listeners.
        if ((this.cacheMap == null) || (this.cacheMap == AudioCacheMap.EMPTY)) {
            this.cacheMap = new AudioCacheMap(deleteListener);
        }
        this.cacheMap.statusListener = this.statusListener;
        // Each receiver is made and registered once per instance, guarded by its field.
        if (this.downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcaster.registerReceiver(this.downloaderReceiver, filter);
            }
        }
        if (this.saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcaster.registerReceiver(this.saverReceiver, filter);
                // savingFile starts out empty, meaning no save is running.
                this.savingFile = "";
            }
        }
        if (this.loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcaster.registerReceiver(this.loaderReceiver, filter);
                // loadingFile starts out empty, meaning no load is running.
                this.loadingFile = "";
            }
        }
        if (this.updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcaster.registerReceiver(this.updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers go first. savingFile is then cleared so the final saveIfChanged can't be blocked
     * by a save still in progress; the reply to that save arrives after the receivers are gone, so
     * this instance never sees it.
     */
    @Override
    public final void onDestroy() {

        if (this.downloaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcaster.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }
        if (this.loaderReceiver != null) {
            this.broadcaster.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }
        if (this.updaterReceiver != null) {
            this.broadcaster.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        saveIfChanged();

        // The listeners are detached because the map can stay in the static registry after the
        // service ends.
        if (this.cacheMap != null) {
            this.cacheMap.statusListener = null;
            this.cacheMap.deleteListener = null;
        }
        // With no map, the public delegates return their defaults.
        this.cacheMap = null;
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Starts a load of another cache file with MERGE_AND_DELETE, so AudioCacheLoaderReceiver
     * merges it into the current map and deletes it. Files marked not found and the current file
     * are skipped. loadingFile is not set, so the preload is not taken for the current file's
     * load.
     */
    public final void preloadFile(String file) {
        if (file.length() > 0) {
            boolean notFound = false;
            if (file.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean(notFoundKeyFromFilename(file), false);
                }
            }

            if (!notFound) {
                if (!file.equals(this.currentFile)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME", file);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * The same name does nothing. With no current name yet, the map in use becomes the new file's
     * map, keeping entries added before any file was chosen. Otherwise the old map is registered
     * and saved under the old name before a fresh or registered map takes over. With no map (after
     * onDestroy) the save is skipped.
     */
    public final void setCurrentFile(String file) {
        if (file.length() > 0) {
            if (this.cacheMap != null) {
                if (file.equals(this.currentFile)) {
                    return;
                }
                if ((this.currentFile == null) || (this.currentFile.length() <= 0)) {
                    switchCurrentFile(file, true);
                    return;
                }
                registerCacheMap(this.currentFile, this.cacheMap);
                this.requestSave(this.currentFile);
            }
            switchCurrentFile(file, false);
        }
    }

    /**
     * Dropped if the same name is already loading. The loader receiver matches its CANCELLED,
     * FILE_NOT_FOUND and ERROR replies against loadingFile.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            if (!filename.equals(this.loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME", filename);
                this.loadingFile = filename;
                startService(intent);
                if (filename.equals(this.queuedFile)) {
                    this.queuedFile = "";
                }
            }
        }
    }

    final boolean isDownloading(String fromUri) {
        return ((this.downloadingUris != null)
            && (fromUri != null)
            && this.downloadingUris.contains(fromUri));
    }

    /**
     * Only a QUEUED or DOWNLOADING item is cancelled. This only sends the request; the status and
     * the counter change when FileDownloaderReceiver gets a CANCELLED broadcast.
     */
    public final void cancelDownload(String uri) {
        if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            CacheItem.CacheStatus status = this.cacheMap.getStatus(uri);
            if ((status == CacheItem.CacheStatus.QUEUED)
                || (status == CacheItem.CacheStatus.DOWNLOADING)) {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.FileDownloader.action.CANCEL",
                    null,
                    getApplicationContext(),
                    FileDownloader.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", uri);
                long now = System.currentTimeMillis();
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TIMESTAMP", now);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    final void broadcastErrorMessage(String filename, String error) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns true as soon as uri is in the cache and external storage is available, before the
     * delete finishes; the real outcome arrives later as DELETED or ERROR. An item whose file is
     * already gone is reset at once, with no broadcast. An empty path changes nothing but still
     * returns true.
     */
    public final boolean deleteCachedFile(String uri) {
        boolean updated = false;
        if ((this.cacheMap != null) && (uri != null) && (uri.length() > 0)) {
            if (StorageUtils.isExternalStorageAvailable()) {
                if (this.cacheMap.isInCache(uri)) {
                    final String filepath = this.cacheMap.getFilePath(uri);

                    if (filepath != null && filepath.length() > 0) {
                        File target = new File(filepath);
                        if (target.exists()) {
                            // The callback updates the map that was current when the delete began,
                            // even if another map has since taken its place.
                            final AudioCacheMap map = this.cacheMap;
                            new FileDeleter(new FileDeleter.DeleteCallback() {
                                @Override
                                public void onDeleted(boolean result) {
                                    if (result) {
                                        map.setKeepCached(uri, false);
                                        map.setStatus(uri, CacheItem.CacheStatus.READY);
                                        broadcastDeleted(uri, filepath);
                                    } else {
                                        broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, filepath));
                                    }
                                }
                            }).execute(filepath);
                        } else {
                            this.cacheMap.setKeepCached(uri, false);
                            this.cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                        }
                    }
                    updated = true;
                }
            }
        }
        return updated;
    }

    final void broadcastDeleted(String file, String path) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", file);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Shorthand for a download that keeps an existing cached file and has no PendingIntent for
     * autoplay.
     */
    public final boolean download(String uri, boolean autoplay) {
        return startDownload(uri, false, autoplay, null);
    }

    /**
     * Returns true when the download is queued, already running or already cached. Returns false
     * when the map is gone, uri is empty or external storage is unavailable.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {

        if (isDownloading(uri)) {
            return true;
        }

        // The service goes foreground before any check below. activeDownloads is lowered only by
        // finishDownload, which each early return below calls.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        if ((this.cacheMap == null) || (uri == null) || (uri.length() <= 0)) {
            finishDownload();
            return false;
        }

        // overwrite only decides whether this check runs; FileDownloader gets OVERWRITE false
        // below in every case. An entry whose file is missing falls through to a new download.
        if (!overwrite) {
            if (this.cacheMap.isInCache(uri)) {
                final String filepath = this.cacheMap.getFilePath(uri);
                File target = new File(filepath);
                if (target.exists()) {
                    this.cacheMap.setStatus(uri, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", uri);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH", filepath);
                    this.broadcaster.sendBroadcast(intent);
                    finishDownload();
                    return true;
                }
            }
        }

        if (!StorageUtils.isExternalStorageAvailable()) {
            finishDownload();
            return false;
        }

        // QUEUED is one of the two states cancelDownload accepts, so a download can be cancelled
        // before the downloader reports DOWNLOADING.
        this.cacheMap.setStatus(uri, CacheItem.CacheStatus.QUEUED);

        File dir = new File(this.cacheMap.getDirectory());
        // Creates the cache directory and any missing parents; an existing directory is fine.
        dir.mkdirs();

        // The new path is stored in the map and read back for TO_PATH, so the downloader is told
        // the same path the map holds.
        String filepath = this.cacheMap.createPath(uri);
        this.cacheMap.setFilePath(uri, filepath);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",   uri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH",
            this.cacheMap.getFilePath(uri));
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUDIO_CACHE_FILENAME", this.currentFile);
        long now = System.currentTimeMillis();
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TIMESTAMP", now);
        if (autoplayIntent != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.OVERWRITE", false);

        ArrayList<String> badTypes = new ArrayList<>();
        badTypes.add("text/html");
        intent.putStringArrayListExtra("com.E.L.I.lab.dev3939.andapps101.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
        startService(intent);

        // Added after startService. The DOWNLOADING broadcast adds the URI again, which the set
        // absorbs, and the early isDownloading check makes a second call for this URI return true
        // at once.
        addDownloading(uri);

        return true;

    }

    @Override
    public final CacheItem.CacheStatus getStatus(String uri) {
        // NONE when no map is in use.
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (this.cacheMap != null) {
            status = this.cacheMap.getStatus(uri);
        }
        return status;
    }

    final void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", uri);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH", path);
        this.broadcaster.sendBroadcast(intent);
    }

    public final void setKeepCached(String uri, boolean keepCached) {
        if (this.cacheMap != null) {
            this.cacheMap.setKeepCached(uri, keepCached);
        }
    }

    final void broadcastStatusChanged(String uri, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status travels as its enum name string, next to the URI in FILE.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS", status.name());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE", uri);
        this.broadcaster.sendBroadcast(intent);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, for later binds once all
        // clients have unbound.
        return true;
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // START and SET_ITEM only bring the service up. START_NOT_STICKY keeps the system from
        // restarting the service after killing it, so each intent here is one that a caller sent.
        final String action = intent.getAction();
        if (action.equals("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START")) {
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
            // With no FILENAME the current file is used; if that is empty too, the empty or null
            // name reaches startSaver and nothing is saved.
            if (((filename == null) || (filename.length() == 0))
                && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE saves even when nothing
            // changed.
            boolean onlyIfChanged = intent.getBooleanExtra(
                "com.E.L.I.lab.dev3939.andapps101.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                requestSave(filename);
            }
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0))
                && (this.currentFile != null) && (this.currentFile.length() > 0)) {
                filename = this.currentFile;
            }
            startLoader(filename);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT");
            // Takes the same path as a bound caller, including the foreground start.
            this.startDownload(uri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
            this.deleteCachedFile(uri);
        }
        return START_NOT_STICKY;
    }

    public final CacheItem getItem(String uri) {
        if (this.cacheMap != null) {
            return this.cacheMap.getItem(uri);
        }
        // A service with no map answers with CacheItem.empty() instead of null.
        return CacheItem.empty();
    }

    public final boolean hasEntry(String uri) {
        boolean hasEntry = false;
        if (this.cacheMap != null) {
            hasEntry = this.cacheMap.hasEntry(uri);
        }
        return hasEntry;
    }

    public final boolean isInCache(String uri) {
        boolean isInCache = false;
        if (this.cacheMap != null) {
            isInCache = this.cacheMap.isInCache(uri);
        }
        return isInCache;
    }

    public final String getFilePath(String uri) {
        // Empty string, not null, when no map is in use; otherwise the map's own answer is passed
        // through.
        String path = "";
        if (this.cacheMap != null) {
            path = this.cacheMap.getFilePath(uri);
        }
        return path;
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME", filename);
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast and receiver here goes through this local manager, so these
     * events stay inside the app's process.
     */
    LocalBroadcastManager broadcaster;
}
