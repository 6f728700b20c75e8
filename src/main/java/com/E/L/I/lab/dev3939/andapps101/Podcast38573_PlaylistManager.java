/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time. onHandleIntent dispatches on the LOAD, EXPAND and SAVE actions to loadPlaylist
 * and savePlaylist, or does the expansion itself. Each result is announced as a local broadcast,
 * or through broadcastError. Every step records a PlaylistStatus in SharedPreferences via
 * setStatus, so the static readStatus helpers can report progress from any context. Successful
 * loads and expansions replace the static currentPlaylist, which a later EXPAND or SAVE then uses.
 * CANCEL is acted on in onStartCommand, on the main thread, so it can reach a loader or expander
 * that is still running.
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

/**
 * An IntentService that loads, expands and saves playlists in the background and reports its
 * progress through local broadcasts.
 */
public class Podcast38573_PlaylistManager extends IntentService {
    /** The most recently loaded or expanded playlist, shared by all instances of this service. */
    private static Playlist currentPlaylist;

    /** The PlaylistLoader most recently used to load or save (or null if none). */
    private volatile Playlist.PlaylistLoader loader;
    /** The PlaylistExpander most recently used (or null if none). */
    private volatile Playlist.PlaylistExpander expander;

    /** Set once a CANCEL action has been received. */
    private volatile boolean cancelled;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * broadcastError copies this value into its STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** The local intent broadcaster used to tell the rest of the application what's occurring. */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * The name passed to super names the IntentService's worker thread.
     */
    public Podcast38573_PlaylistManager() {
        super("Podcast38573_PlaylistManager");
    }

    /** Create an intent to invoke this Service to load a Playlist from the given filename. */
    static Intent createLoadIntent(Context iContext, String iFilename) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.LOAD", null,
                iContext, Podcast38573_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", iFilename);
        // A maximum age of 0 disables the staleness check, overriding the 24-hour default:
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return intent;
    }

    /** 
     * Read the last status stored in SharedPreferences by any instance of this Service.
     */
    static PlaylistStatus readStatus(ContextWrapper iContextWrapper) {
        // Falls back to UNKNOWN when nothing has been stored yet, so callers always get a non-null
        // status.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs =
        	iContextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager",
        	        Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains("STATUS")) {
            String strStatus = sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            // The stored string comes only from setStatus's name(), so valueOf maps it back to the
            // same constant; any other stored name would make valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(strStatus);
        }
        return result;
    }

    /**
     * @return The common prefix of this Service's action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.";
    }

    /**
     * Replace the current playlist from outside this Service.
     */
    static void setCurrentPlaylist(Playlist iPlaylist) {
        currentPlaylist = iPlaylist;
    }

    /**
     * Save a playlist to the given file, broadcasting PLAYLIST_SAVED on success or an error otherwise.
     * @param iPlaylist The playlist to serialize; null is reported as an error.
     * @param iFilename The file within which the serialized playlist will be stored; null or empty is
     *  reported as an error.
     */
    private void savePlaylist(Playlist iPlaylist, String iFilename) {
        // Invalid input still records ERROR_SAVING before broadcasting, because broadcastError
        // reads the status field.
        if ((iPlaylist == null) || (iFilename == null) || ("".equals(iFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(iFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the loader field so that onDestroy sees the save in progress; the SAVING status
        // stops onDestroy from cancelling it.
        loader = new Playlist.PlaylistLoader(iPlaylist);
        if (loader == null) {
            return;
        }
        
        try {
            loader.save(this, iFilename);
            // SAVED is set and the broadcast sent only when save returns without an IOException; a
            // failure falls through to ERROR_SAVING instead.
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", iFilename);
            broadcastManager.sendBroadcast(broadcastIntent);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(iFilename, null);
        }
    }

    /*
     * Loading:
     * a. Try to load the file from the given filename;
     * b. If it is missing, unreadable or older than the maximum age, record that status and return null;
     * c. If it was cancelled or failed, return null;
     * d. Otherwise record it as fresh and return the newly loaded playlist.
     */
    private Playlist loadPlaylist(String iFilename, long iMaxAgeMillisecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load, so the age measures the saved timestamp against
                // when loading began, not when it ended.
                long savedLatestUpdate, lastUpdateAge, loadingTime = System.currentTimeMillis();
                loader.load(this, iFilename);
                // A cancelled load returns with the status still LOADING; a failed one records
                // ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                savedLatestUpdate = loader.timestamp;
                lastUpdateAge = loadingTime - savedLatestUpdate;
                // A max age of 0 or less skips this check. Example with the 24-hour default of
                // 86400000: a timestamp 90000000 ms before loadingTime gives an age above the
                // limit, so the result is STALE. A timestamp later than loadingTime gives a
                // negative age, which is also STALE.
                if ((iMaxAgeMillisecs > 0) && ((lastUpdateAge < 0) || (lastUpdateAge > iMaxAgeMillisecs))) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is told only after FRESH is recorded; the caller in onHandleIntent
                // stores the result in currentPlaylist.
                result = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Writes both the in-memory field, read by broadcastError and onDestroy, and the shared
     * preference, read by the static helpers in other components.
     */
    private void setStatus(PlaylistStatus iNuStatus) {
        status = iNuStatus;
        SharedPreferences sharedPrefs = 
        	getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", iNuStatus.name());
                // commit writes synchronously, so a readStatus call made right after this returns
                // sees the new value.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Callers must call setStatus first, since the STATUS extra is taken from the current status
     * field; null filename or id leaves that extra out.
     */
    private void broadcastError(String iFilename, String iPlaylistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
        if (iFilename != null) {
            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", iFilename);
        }
        if (iPlaylistId != null) {
            broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", iPlaylistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper iContext) {
        return readStatus(iContext) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both checks go through SharedPreferences, not the instance field, so they work without a
     * reference to a running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper iContext) {
        PlaylistStatus myStatus = readStatus(iContext);
        return ((myStatus == PlaylistStatus.LOADING) || (myStatus == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper iContext) {
        PlaylistStatus myStatus = readStatus(iContext);
        return ((myStatus == PlaylistStatus.SAVING) || (myStatus == PlaylistStatus.EXPANDING));
    }

    // Main methods:

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish, so the file is not left half written; loads are
        // cancelled by setting the loader state directly.
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent iIntent) {
        // A null intent is ignored.
        if (iIntent != null) {
            String action = iIntent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = iIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                // With no MAX_AGE extra the limit is 24 hours; createLoadIntent passes 0, so its
                // loads skip the staleness check.
                long maxAgeMillisecs = iIntent.getLongExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // LOADING is already recorded at this point, so an empty name moves the status
                // straight to ERROR_LOADING.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loaded = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after loadPlaylist returns, because a cancelled loader
                // returns null with the status still LOADING; without this check it would be
                // reported as PLAYLIST_NOT_LOADED.
                if (cancelled || 
                        ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loaded != null) {
                    if (loaded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes only on a successful load, so a failed or stale
                        // load keeps the previous playlist.
                        currentPlaylist = loaded;
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING, as set in loadPlaylist.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on the current static playlist, so a LOAD or setCurrentPlaylist must have
                // provided one first.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = playlist.id;
                Playlist expanded = null;
                // The four extras are resource ids of string arrays that give the files, titles,
                // descriptions and track types used to expand the playlist.
                int filenamesId = iIntent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesId = iIntent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsId = iIntent.getIntExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesId = iIntent.getIntExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = iIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                // An empty filename turns off saving after expansion. A null filename with the
                // flag set still reaches savePlaylist, which then records ERROR_SAVING.
                boolean saveAfter = (("".equals(filename) == false) && iIntent.getBooleanExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and title, and its
                        // metadata fields are copied over before expand runs.
                        expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                        if (expander != null) {
                            expander.author = playlist.author;
                            expander.link = playlist.link;
                            expander.description = playlist.description;
                            expander.imageUrl = playlist.imageUrl;
                            String[] fileNames = resources.getStringArray(filenamesId),
                            titles = resources.getStringArray(titlesId),
                            descriptions = resources.getStringArray(descriptionsId),
                            trackTypes = resources.getStringArray(trackTypesId);
                            expanded = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand is caught here and reported with the id
                // taken before expansion began.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                if (expanded != null) {
                    // EXPANDED is recorded and broadcast before any save, so with saveAfter set,
                    // savePlaylist then moves the status on to SAVING and then to SAVED or
                    // ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expanded != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist also sets SAVING; setting it here first keeps the status correct
                // for a null or empty filename, where savePlaylist replaces it with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = iIntent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent iIntent, int iFlags, int iStartId) {
        if (iIntent != null) {
            String action = iIntent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so cancellation
            // reaches an operation the worker thread is still running.
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or expander still pending
                // or running.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent ignores it; the
        // cancelled flag belongs to this instance and starts false in each new instance.
        return super.onStartCommand(iIntent, iFlags, iStartId);
    }
}
