/*
 * Runs playlist loading, expansion and saving as queued background work in an IntentService. Each
 * outcome is reported both as a PlaylistStatus kept in private SharedPreferences and as a local
 * broadcast. onHandleIntent switches on the intent action: LOAD goes through loadPlaylist, EXPAND
 * builds a playlist from four string-array resources and may then call savePlaylist, and SAVE
 * writes the shared currentPlaylist. CANCEL is acted on in onStartCommand, which sets the volatile
 * cancelled flag and signals the loader and expander that the worker thread may be using. Other
 * components read progress through the static getStatus helpers and getCurrentPlaylist.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38583_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it on success, and
     * EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy touch these from the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the last value passed to setStatus; broadcastError and the not-loaded broadcast copy
     * its name into their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared, so any LOAD or EXPAND handled later by the
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Podcast38583_PlaylistManager() {
        super("Podcast38583_PlaylistManager");
    }

    /**
     * The max-age extra is 0, which loadPlaylist treats as no age limit; the 24-hour default in
     * onHandleIntent applies only when the extra is absent.
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.LOAD", null, context, Podcast38583_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null after setting STALE, NOT_FOUND or ERROR_LOADING. On
     * cancellation it returns null and leaves the status as LOADING, so onHandleIntent can detect
     * the cancel. The loader goes into the field so that a CANCEL can reach it.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist playlist = null;
        try {
            // Taken before load, so the age is measured from when loading started.
            long currentTime = System.currentTimeMillis();
            loader.load(this, fileName);
            if (!loader.isCancelled()) {
                if (!loader.hasFailed()) {
                    long age = currentTime - loader.timestamp;
                    // A maxAge of zero or less turns the check off, and a timestamp in the future
                    // (negative age) also counts as stale. Example: with maxAge 86,400,000 and a
                    // timestamp 25 hours old, age is 90,000,000, so the status becomes STALE and
                    // null is returned.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }
        catch (FileNotFoundException fex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch (IOException iox) {
            iox.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so callers without a service reference can
     * see it; returns UNKNOWN when nothing was stored. valueOf would throw on a string that is not
     * a constant name, and setStatus avoids that by writing name().
     */
    static PlaylistStatus getStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefsName() {
        return "com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Checks its input, then writes the playlist through a PlaylistLoader that wraps it. The
     * loader field is reused for this, and onDestroy does not cancel it while the status is
     * SAVING. Success sends PLAYLIST_SAVED with the file name; every failure path sends the ERROR
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            // setStatus must come before broadcastError, because the broadcast copies the current
            // status into its STATUS extra.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent saveBroadcast = new Intent();
                saveBroadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                saveBroadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(saveBroadcast);
            } catch(IOException iox) {
                iox.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * commit writes synchronously, so a getStatus call made right after this returns the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends ERROR with the current status name, and adds the file name and playlist id extras only
     * when they are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, so they describe the work in progress or the last
     * one finished, not intents still waiting in the queue.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return getStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so only receivers inside this app process
        // get them.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left running during a save so the file is not cut off part-way; loading
        // and expansion are cancelled when the service is destroyed.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if ("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
            // When the extra is missing the max age defaults to 24 hours (86,400,000 ms).
            long maxAge = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            Playlist playlist = loadPlaylist(fileName, maxAge);
            // Cancellation takes priority over any result: even a playlist that finished loading
            // is dropped and CANCELLED_LOADING is reported. The expander check can also trigger
            // from an earlier expansion that was cancelled.
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent loadBroadcast = new Intent();
                    loadBroadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is updated before the broadcast, so receivers calling
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    loadBroadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", fileName);
                    loadBroadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    broadcastManager.sendBroadcast(loadBroadcast);
                }
                return;
            }
            // Reached with the status STALE, NOT_FOUND or ERROR_LOADING, as left by loadPlaylist.
            Intent noLoadBroadcast = new Intent();
            noLoadBroadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            noLoadBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
            noLoadBroadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
            noLoadBroadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", fileName);
            broadcastManager.sendBroadcast(noLoadBroadcast);
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = playlist.id;
            // Resource ids of the four string arrays passed to the expander; each defaults to 0
            // when its extra is missing.
            int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", 0);
            int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", 0);
            int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
            String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
            // A null file name passes the empty-string test, so saving still follows the flag and
            // savePlaylist then reports ERROR_SAVING; only an empty name turns saving off.
            boolean save = (!"".equals(fileName)) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            Playlist expandedPlaylist = null;
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // Stored in the field before expanding so that a CANCEL arriving during expand
                    // can reach it.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.url = playlist.url;
                        Playlist pl = expander.expand(files, titles, descriptions, trackTypes).build();
                        if (pl != null) {
                            expandedPlaylist = pl;
                        }
                    }
                }
            }
            // Checked after expansion, because a cancel during expand is signalled only through
            // the expander.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist as it was before expansion, and is called before
                // currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(playlist);
                if (expandedPlaylist != null) {
                    Intent expBroadcast = new Intent();
                    expBroadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    expBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    expBroadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                    broadcastManager.sendBroadcast(expBroadcast);
                }
                // Saving runs after the EXPANDED broadcast, so the status then moves on to SAVING
                // and ends as SAVED or ERROR_SAVING.
                if (save) {
                    savePlaylist(expandedPlaylist, fileName);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        if ("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.SAVE".equals(action)) {
            // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
            savePlaylist(currentPlaylist, fileName);
        }
        if ("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.CANCEL".equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread when an intent arrives, before the intent is queued, which lets
     * CANCEL interrupt work already running on the worker thread. The CANCEL intent is still
     * passed to the superclass and later reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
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
        return super.onStartCommand(intent, flags, startId);
    }
}
