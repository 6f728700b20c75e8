/*
 * Runs playlist work one intent at a time on the IntentService worker thread: LOAD reads a
 * playlist file through PlaylistLoader, EXPAND fills the held playlist with tracks from
 * string-array resources through PlaylistExpander, and SAVE writes the held playlist back to a
 * file. Each outcome goes out as a local broadcast, and each phase is also written to shared
 * preferences so that static helpers such as getStatus and isLoadingOrExpanding can report it from
 * any context. The static currentPlaylist carries a playlist from a successful load, or from
 * setCurrentPlaylist, to a later expand or save, so those two actions need one of these first.
 * ACTION_CANCEL is acted on in onStartCommand, on the main thread, so it can flag a loader or
 * expander that onHandleIntent is still running.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.E.L.I.lab.dev3939.andapps101.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps101.Playlist.PlaylistLoader;
import com.E.L.I.lab.dev3939.andapps101.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38571_PlaylistManager
        extends IntentService {

    /**
     * PREFIX namespaces the action and broadcast names; PREFS_NAME is the preferences file where
     * setStatus stores the phase under PREF_STATUS.
     */
    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.";
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager";

    // Intent extras use a prefix without the "Podcast38571" part.
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.";

    /**
     * Keys for extras that onHandleIntent reads and that the broadcasts carry; the four res-id
     * extras name string-array resources used by EXPAND.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * These fields are volatile because onStartCommand and onDestroy read or change them on the
     * main thread while onHandleIntent works on the worker thread; status mirrors the last value
     * given to setStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    /**
     * Set to true by ACTION_CANCEL and not cleared anywhere in this class, so once it is set,
     * every later LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    /**
     * Public so that other classes can build a cancel intent; the other requests are private.
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    // Broadcast intent actions that this service may send.

    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    /**
     * Extras: LOADED carries filename and playlist id, NOT_LOADED carries status and filename,
     * EXPANDED carries the id, SAVED carries the filename, and ERROR carries the status plus
     * filename or id when known.
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and outlives the service; a successful LOAD or
     * EXPAND and setCurrentPlaylist write it, and EXPAND, SAVE and getCurrentPlaylist read it.
     */
    private static Playlist currentPlaylist;

    public Podcast38571_PlaylistManager() {
        super("Podcast38571_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so a load from this intent
     * never ends as STALE; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                context, Podcast38571_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, stale data, a missing file or an I/O error. Cancel
     * leaves the status unchanged; loader failure sets ERROR_LOADING and the other cases set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

        loader = new PlaylistLoader();
        if (loader == null) {
            return null;
        }
        try {
            Playlist playlist = null;
            // The clock is read before load() runs, so the age compares the loader's timestamp
            // with the time the request began.
            long now = System.currentTimeMillis();
            loader.load(this, filename);

            // Playlist loaded or cancelled.
            long ageMillisecs = 0;
            // If cancelled, return.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            } else { // Not cancelled.
                // Check if the playlist is not too old.
                ageMillisecs = now - loader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before now, age
                // exceeds the limit and the result is STALE; a negative age, meaning a timestamp
                // in the future, is also stale, and a maxAge of 0 or less skips the check.
                if (maxAgeMillisecs > 0
                        && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Create the playlist.
                playlist = loader.createPlaylist(this);
            }
            // FRESH is stored and AudioService is told before the caller gets the playlist.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
            // apart from a read error.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return null;
    }

    /**
     * Reads the value written by setStatus and needs no running service; it gives UNKNOWN when
     * nothing is stored, and valueOf throws if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Used by SAVE and by EXPAND with save-after-expanding; a null playlist or a null or empty
     * filename gives ERROR_SAVING and an ERROR broadcast; otherwise a PlaylistLoader wrapping the
     * playlist writes the file, and SAVED is stored and broadcast with the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Because loader now holds this save and the status is SAVING, onDestroy leaves it running
        // instead of cancelling it.
        loader = new PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Keeps the field and the stored copy in step; commit() writes synchronously, so a getStatus
     * call that follows on any thread sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status extra is how receivers tell causes apart, so callers set the status before they
     * call this.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every outcome in onHandleIntent is broadcast through this manager, so it must exist
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, while a running or pending load and any running or
        // pending expansion are stopped.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    // Service methods

    @Override
    protected void onHandleIntent(Intent intent) {

        // A null intent carries no action, so nothing is done.
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, data older than 24 * 60 * 60 * 1000 = 86,400,000 ms counts as
            // stale.
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    24 * 60 * 60 * 1000);

            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // A cancel can arrive while loadPlaylist runs; this check comes before the null check,
            // so even a playlist that did load is dropped and CANCELLED_LOADING is broadcast as an
            // error.
            if (cancelled
                    || (loader != null && loader.isCancelled())
                    || (expander != null && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The status extra gives the reason that loadPlaylist stored.
            if (playlist == null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                resultIntent.putExtra(EXTRA_STATUS, status.name());
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(resultIntent);
                return;
            }
            if (playlist != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_LOADED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored so that a later EXPAND or SAVE works on this playlist.
                currentPlaylist = playlist;
                resultIntent.putExtra(EXTRA_FILENAME, filename);
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(resultIntent);
            }

        } else if (ACTION_EXPAND.equals(action)) {

            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String playlistId = null;
            Playlist loadedPlaylist = null;

            // EXPAND works only on a playlist already held; with none, ERROR_EXPANDING is
            // broadcast without an id.
            if (currentPlaylist != null) {
                loadedPlaylist = currentPlaylist;
                playlistId = loadedPlaylist.id;
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Missing extras default to 0; the four ids are read as parallel arrays of files,
            // titles, descriptions and track types.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null filename passes this empty check; savePlaylist then rejects it with
            // ERROR_SAVING after the EXPANDED broadcast.
            boolean saveAfterExpanding = !"".equals(filename)
                    && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            // Expand the playlist if it is not cancelled.

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loadedPlaylist.id);
                return;
            } else if (loadedPlaylist != null) {
                Resources r = getResources();
                if (r != null) {
                    // Expand the playlist.

                    expander = new PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
                    if (expander != null) { // expander is volatile
                        // Prepare the string arrays containing the playlist's
                        // tracks.

                        String[] files = r.getStringArray(filesResId);
                        String[] titles = r.getStringArray(titlesResId);
                        String[] descriptions = r.getStringArray(descriptionsResId);
                        String[] trackTypes = r.getStringArray(trackTypesResId);

                        // Configure the expander and expand the playlist.

                        expander.description = loadedPlaylist.description;
                        // Copying the metadata lets the expanded playlist keep the loaded
                        // playlist's description, author, link and image.
                        expander.author = loadedPlaylist.author;
                        expander.link = loadedPlaylist.link;
                        expander.imageUrl = loadedPlaylist.imageUrl;
                        playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // A cancel during expand() wins over any built playlist, as it does for LOAD.
            if (expander != null && expander.isCancelled()) { // expander is volatile
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService gets the playlist as it was before expansion, while currentPlaylist and
            // the broadcast get the expanded one.
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (playlist != null) {
                Intent resultIntent = new Intent();
                resultIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = playlist;
                resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(resultIntent);
            }

            // The save sends its own SAVED or ERROR broadcast after EXPANDED.
            if (saveAfterExpanding) {
                savePlaylist(playlist, filename);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // With no held playlist, savePlaylist gets null and reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            Playlist playlist = null;

            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(playlist, filename);

        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Check for a cancel action.

        if (intent != null) {
            // This runs on the main thread as soon as the intent arrives, so the running loader or
            // expander is flagged at once instead of after the queued work ends.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // The cancel intent is still passed on and queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
