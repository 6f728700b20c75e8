/*
 * Runs playlist load, expand and save requests one after another on the worker thread of an
 * IntentService, choosing the work by the intent action. Each step writes its PlaylistStatus to a
 * field and to shared preferences, so other components can poll it through the static status
 * helpers. The outcome goes out as a local broadcast whose action starts with the shared prefix. A
 * successful load or expand is kept in the static loadedPlaylist, which later EXPAND and SAVE
 * requests read, so a playlist must be loaded or set before those can work. CANCEL is acted on in
 * onStartCommand on the main thread, which flags the loader and expander that the worker thread
 * checks.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Background service that loads, expands and saves the podcast playlist, one request at a time,
 * keeping its status in shared preferences and reporting results through local broadcasts.
 */
public class Podcast38574_PlaylistManager extends IntentService {

    /**
     * Shared by every instance of the service in the process, so it outlives a single service run.
     * It is written after a successful load or expand, or through setLoadedPlaylist, and is read
     * by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Latest status for this instance. broadcastError copies its name into the error broadcast, so
     * setStatus must run before broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Volatile because onStartCommand and onDestroy, on the main thread, reach into the loader and
     * expander that the worker thread is driving.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent and never cleared, so once it is set every later load or expand
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Constructor
     */
    public Podcast38574_PlaylistManager() {
        // The name labels the single worker thread; IntentService hands queued intents to
        // onHandleIntent one at a time on it.
        super("Podcast38574_PlaylistManager");
    }

    /**
     * Every action and broadcast string of this service is built from this prefix, so senders and
     * receivers must use the same value.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.";
    }

    /**
     * Passes a maximum age of 0, which turns off the staleness check in loadPlaylist, so a file of
     * any age is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD",
                null, context, Podcast38574_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * EXPANDING counts as both loading and saving, so while an expand runs, isLoading and isSaving
     * both return true.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the value that setStatus committed, so it reflects the last step taken by any instance
     * in the process, or UNKNOWN if nothing was stored yet. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager", MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            status = PlaylistStatus.valueOf(settings.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name()));
        }
        return(status);
    }

    static Playlist getLoadedPlaylist() {
        return(loadedPlaylist);
    }

    /**
     * Lets other code replace the playlist that later EXPAND and SAVE requests will use.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the playlist only when the load finished, was not cancelled and is fresh enough;
     * otherwise it returns null and leaves the reason in status. A cancelled load sets no status
     * here and leaves that to onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() so the time spent opening does not add to the file's age.
                long current = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // This is the file's age. For example, current 100000000 and timestamp
                    // 10000000 give 90000000 ms, which is above the 86400000 default maximum, so
                    // status becomes STALE and null is returned. A negative age, from a timestamp
                    // ahead of the clock, also counts as stale.
                    long lastModifiedTime = current - loader.timestamp;
                    if (maxAgeMillis > 0 && (lastModifiedTime < 0 || lastModifiedTime > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Hand the loaded playlist to the audio service
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other read failures, so the not-loaded
                // broadcast carries NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return(playlist);
    }

    /**
     * Rejects a null playlist or a null or empty filename without touching storage. On success it
     * sends PLAYLIST_SAVED with the filename; on any failure it sets ERROR_SAVING and calls
     * broadcastError.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean error = false;
        if (playlist == null || filename == null || "".equals(filename)) {
            error = true;
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The save reuses the loader field, and onDestroy leaves that loader running while
            // status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        }
        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            Intent intent = new Intent();
            intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * commit writes synchronously, so by the time a following broadcast is sent, getStatus in
     * another component already returns the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences settings = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * FILENAME and PLAYLIST_ID are added only when non-null, so receivers must treat them as
     * optional; STATUS is always present.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Local broadcasts stay inside this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            // Stop a loader that is still busy, unless a save is in progress.
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // The expander is stopped whatever the status, even while a save is in progress.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, one intent at a time. LOAD sends PLAYLIST_LOADED,
     * PLAYLIST_NOT_LOADED or an error. EXPAND sends PLAYLIST_EXPANDED or an error and may then
     * save. SAVE sends PLAYLIST_SAVED or an error.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                // Defaults to one day when the extra is absent, but createLoadIntent always
                // supplies 0 instead.
                long maxAgeMillis = intent.getLongExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                Playlist playlist = null;
                // An empty name fails at once with ERROR_LOADING, before any file access.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // The expander check also catches an expander left cancelled by an earlier
                    // EXPAND on this instance.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        // Loading was cancelled, so the playlist is not published.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    } else if (playlist == null) {
                        Intent intentRet = new Intent();
                        intentRet.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        intentRet.addCategory(Intent.CATEGORY_DEFAULT);
                        intentRet.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS",
                                status.name());
                        intentRet.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcastManager.sendBroadcast(intentRet);
                        return;
                    }
                }
                if (playlist != null) {
                    // This is the proper completion.
                    Intent intentRet = new Intent();
                    intentRet.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                    intentRet.addCategory(Intent.CATEGORY_DEFAULT);
                    // This static is vital to allow us to get hold of our loaded playlist
                    loadedPlaylist = playlist;
                    intentRet.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                            filename);
                    intentRet.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID",
                            playlist.id);
                    broadcastManager.sendBroadcast(intentRet);
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the playlist from the last successful load or expand. If there is none,
                // it falls through to ERROR_EXPANDING with no id in the broadcast.
                Playlist playlist = loadedPlaylist;
                Playlist expanded;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    expanded = null;
                    // Each of these ids must name a string-array resource. An absent extra gives
                    // 0, for which getStringArray throws Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                            0);
                    int trackTypesResId = intent.getIntExtra(
                            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra(
                            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so with SAVE_AFTER_EXPANDING set the save
                    // is still attempted, and savePlaylist then reports ERROR_SAVING.
                    boolean savePlaylist = (!"".equals(filename)
                            && intent.getBooleanExtra(
                            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false));
                    // Catches a CANCEL received before this request began, because the flag is
                    // never reset.
                    if (cancelled) {
                        // Expanding was cancelled, so the expanded playlist is not published.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Copied before expand, so the built playlist carries the same
                                // image and description as the loaded one.
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expanded = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during the expand takes precedence over any result, so nothing is
                    // published or saved.
                    if (expander != null && expander.isCancelled()) {
                        // Expanding was cancelled, so the expanded playlist is not published.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            // This is the proper completion.
                            Intent intentRet = new Intent();
                            intentRet.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            intentRet.addCategory(Intent.CATEGORY_DEFAULT);
                            // This static is vital to allow us to get hold of our updated playlist
                            loadedPlaylist = expanded;
                            intentRet.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID",
                                    expanded.id);
                            broadcastManager.sendBroadcast(intentRet);
                        }
                        // The save runs after PLAYLIST_EXPANDED is sent, moving status from
                        // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (savePlaylist) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ((getActionPrefix() + "action.SAVE").equals(action)) {
                // Saves whatever loadedPlaylist holds; if nothing is loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread when the intent arrives, before it joins the worker queue, so CANCEL
     * can reach a request that is already running. It flags the current loader and expander, which
     * the worker checks, then asks the service to stop, which leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
