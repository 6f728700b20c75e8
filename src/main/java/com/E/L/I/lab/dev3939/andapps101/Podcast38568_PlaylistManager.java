/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * stores it in shared preferences, so the static readStatus, isLoading, isSavingOrExpanding and
 * isExpanding helpers can read it from other components without a service instance. The static
 * currentPlaylist links the jobs: a successful load sets it, expand reads it as its source and
 * replaces it with the result, and save writes it out, so expand and save need a prior load or
 * setCurrentPlaylist. Cancel intents are caught in onStartCommand on the main thread, which marks
 * the running loader or expander so that the worker's checks see the cancel.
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

public class Podcast38568_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * setCurrentPlaylist and getCurrentPlaylist in the same process.
     */
    private static Playlist currentPlaylist;


    // Used to save and restore shared state between invocations of the class
    private static final String SHARED_PREFERENCES_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38568.PlaylistManager";
    /**
     * Key under which setStatus stores the enum constant name of the status.
     */
    private static final String SHARED_PREFERENCES_STATUS = "STATUS";

    /**
     * In-memory copy of the status, kept equal to the stored value by setStatus; broadcastError
     * and the not-loaded broadcast read it for EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and expander of the current job are volatile because onStartCommand and onDestroy
     * run on the main thread and reach into them to cancel a job running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent in onStartCommand and checked by onHandleIntent after a load and
     * before an expand.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, so every broadcast depends on onCreate having run first.
     */
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps101.Podcast38568.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.";

    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * The broadcast actions are package-visible so that receivers in this package can build
     * filters; every one is sent with CATEGORY_DEFAULT.
     */
    static final String BROADCAST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";


    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }


    /**
     * Returns null if the read was cancelled or failed, the file is stale or missing, or an I/O
     * error occurred. A maxAge of 0 or less disables the age check. Cancelled or failed reads
     * set ERROR_LOADING; onHandleIntent then reports a cancel as CANCELLED_LOADING.
     */
    private Playlist loadPlaylist (String filename, long maxAge) {
        Playlist playlist;
        long startTime;
        long fileAge;

        playlist = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {
            try {
                // The start time is taken before the read, so the file's age is measured against
                // the moment the load began.
                startTime = System.currentTimeMillis();
                // Runs synchronously on this thread; a cancel from onStartCommand sets the loader
                // state to CANCELLED, which isCancelled then reports.
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return (null);
                }

                // For example, a timestamp 90,000 ms before startTime with maxAge 60,000 gives
                // fileAge 90,000 > 60,000, which yields STALE; with maxAge 0 the same file loads.
                fileAge = startTime - playlistStore.timestamp;
                // We abort the load if the max_age is set (greater than zero),
                // and the file age is either less than zero (suggesting that the file's created
                // date is sometime in the future), or more than the max age.
                // If the max_age is zero or less, then no age limit will be enforced.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return (null);
                } else {
                    playlist = playlistStore.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);

                    return (playlist);
                }
            } catch (FileNotFoundException fileException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();

                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        // Reached only after an exception, so playlist is still null here.
        return (playlist);
    }


    /**
     * A null or empty filename or a null playlist gives ERROR_SAVING and an error broadcast
     * without touching storage; success gives SAVED and BROADCAST_SAVED carrying the filename.
     * playlistStore is replaced by the saver, which is why onDestroy leaves it alone while the
     * status is SAVING.
     */
    private void savePlaylist (Playlist playlist, String filename) {
        Intent intent;

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        playlistStore = new Playlist.PlaylistLoader(playlist);

        if (playlistStore == null) {
            return;
        }

        try {
            playlistStore.save(this, filename);
            setStatus(PlaylistStatus.SAVED);

            intent = new Intent();
            intent.setAction(BROADCAST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra(EXTRA_FILENAME, filename);

            broadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }


    /**
     * commit() writes synchronously, so a readStatus on another thread right after this returns
     * sees the new value; this blocks only the worker thread.
     */
    private void setStatus (PlaylistStatus newStatus) {
        SharedPreferences preferences;
        SharedPreferences.Editor editor;

        status = newStatus;

        preferences = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            editor = preferences.edit();
            if (editor != null) {
                editor.putString(SHARED_PREFERENCES_STATUS, status.name());

                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has been stored; valueOf throws IllegalArgumentException if
     * the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus (ContextWrapper contextWrapper) {
        PlaylistStatus status;
        SharedPreferences preferences;

        status = PlaylistStatus.UNKNOWN;

        preferences = contextWrapper.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(SHARED_PREFERENCES_STATUS)) {
                status = PlaylistStatus.valueOf(
                        preferences.getString(
                                SHARED_PREFERENCES_STATUS,
                                PlaylistStatus.UNKNOWN.name()));
            }
        }

        return (status);
    }


    /**
     * Sends the status most recently set, so callers set the error status before calling this;
     * filename and identifier are added only when non-null.
     */
    private void broadcastError (String filename, String identifier) {
        Intent intent;

        intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The status name lets receivers tell apart causes that share BROADCAST_ERROR, such as
        // CANCELLED_LOADING and ERROR_SAVING.
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (identifier != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, identifier);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * A max age of 0 disables the staleness check; an intent without this extra would fall back to
     * the 86400000 ms default in onHandleIntent.
     */
    static Intent createLoadIntent (Context context, String filename) {
        Intent intent;

        intent = new Intent(ACTION_LOAD, null, context, Podcast38568_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return (intent);
    }


    static void setCurrentPlaylist (Playlist playlist) {
        Podcast38568_PlaylistManager.currentPlaylist = playlist;
    }


    static Playlist getCurrentPlaylist () {
        return (Podcast38568_PlaylistManager.currentPlaylist);
    }


    static boolean isLoading (ContextWrapper contextWrapper) {
        PlaylistStatus status;
        boolean isLoading;
        status = readStatus(contextWrapper);
        // EXPANDING also counts as loading, so an expand job reports true here as well as in
        // isExpanding and isSavingOrExpanding.
        isLoading = (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

        return (isLoading);
    }


    // Returns true if the playlist is either saving or in the process of expanding
    static boolean isSavingOrExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status;
        boolean isSaving;

        isSaving = false;

        status = readStatus(contextWrapper);

        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            isSaving = true;
        }

        return (isSaving);
    }

    static boolean isExpanding (ContextWrapper contextWrapper) {
        PlaylistStatus status;
        boolean isExpanding;
        status = readStatus(contextWrapper);
        isExpanding = (status == PlaylistStatus.EXPANDING);

        return (isExpanding);
    }


    public Podcast38568_PlaylistManager() {
        super("Podcast38568_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Use this to send local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, playlistStore holds the saver, so the loader cancel is skipped; the
        // expander is cancelled only if it is still pending or running.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (
                    playlistStore.isPending() || playlistStore.isRunning())) {
                playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent resultIntent;
        Playlist playlist;
        Playlist sourcePlaylist;
        String playlistId;
        boolean saveAfterExpanding;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;
        Resources resources;
        String[] files;
        String[] titles;
        String[] trackTypes;
        String[] descriptions;
        String filename;
        String action;
        long maxAge;

        playlist = null;

        if (intent != null) {
            action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so isLoading is true for the
                // whole job.
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the age limit is 86400000 ms (24 hours); createLoadIntent
                // always passes 0.
                maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                playlist = loadPlaylist(filename, maxAge);
                // loadPlaylist reports a cancelled read as ERROR_LOADING, so this check overrides
                // that with CANCELLED_LOADING before the error broadcast.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (expander != null && expander.isCancelled())) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist == null) {
                        // Here the status is STALE, NOT_FOUND or ERROR_LOADING, as set by
                        // loadPlaylist.
                        resultIntent = new Intent();
                        resultIntent.setAction(BROADCAST_NOT_LOADED);
                        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        resultIntent.putExtra(EXTRA_STATUS, status.name());
                        resultIntent.putExtra(EXTRA_FILENAME, filename);

                        broadcastManager.sendBroadcast(resultIntent);
                    } else {
                        if (playlist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_LOADED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced only on success, so a failed load keeps
                            // the previous playlist.
                            currentPlaylist = playlist;

                            resultIntent.putExtra(EXTRA_FILENAME, filename);
                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand works on the playlist left by a prior load or setCurrentPlaylist; its
                // absence ends the job with ERROR_EXPANDING.
                sourcePlaylist = currentPlaylist;
                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                playlistId = sourcePlaylist.id;

                // The four array resource IDs default to 0, which is never a valid resource ID, so
                // getStringArray below throws Resources.NotFoundException unless the intent
                // supplies all four.
                filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                saveAfterExpanding = false;
                // An empty filename turns saving off; a null filename with the flag set still
                // reaches savePlaylist, which then reports ERROR_SAVING.
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else {
                    if (sourcePlaylist != null) {
                        resources = getResources();
                        if (resources != null) {
                            // Use the playlist to populate the expand task parameters
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                files = resources.getStringArray(filesResId);
                                titles = resources.getStringArray(titlesResId);
                                descriptions = resources.getStringArray(descriptionsResId);
                                trackTypes = resources.getStringArray(trackTypesResId);

                                // Metadata is copied from the source onto the expander so that the
                                // playlist it builds carries it.
                                expander.description = sourcePlaylist.description;
                                expander.category = sourcePlaylist.category;
                                expander.author = sourcePlaylist.author;

                                // Since we're not asynchronous, a separate thread (within the service) will need to make
                                // calls to this class to cancel the playlist.
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                }

                // Cancellation is checked before the result, so a cancelled expand is reported as
                // CANCELLED_EXPANDING even if it produced a playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Hand the playlist that was expanded to the audio service
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (playlist != null) {
                            resultIntent = new Intent();
                            resultIntent.setAction(BROADCAST_EXPANDED);
                            resultIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            resultIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcastManager.sendBroadcast(resultIntent);
                        }

                        // The save starts only after the expanded broadcast, moving the status
                        // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; setting it here first marks the job as saving
                // before the playlist and filename are read.
                setStatus(PlaylistStatus.SAVING);

                playlist = currentPlaylist;
                filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Do nothing. Cancelling is handled in onStartCommand.
            }
        }
    }


    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a job already
     * running on the worker thread; the cancel intent is still passed to super and later reaches
     * the no-op branch in onHandleIntent.
     */
    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // If the method was called as a result of a cancel intent,
        // then immediately set the cancelled state.
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        return(super.onStartCommand(intent, flags, startId));
    }
}
