/*
 * Runs playlist work one request at a time on the IntentService worker thread. An ACTION_LOAD
 * intent reads a playlist file, ACTION_EXPAND builds a larger playlist from the loaded one plus
 * string-array resources, and ACTION_SAVE writes the current playlist to a file. Results go out as
 * local broadcasts carrying the filename, playlist id or status name. The static currentPlaylist
 * is shared state: a successful load or expand replaces it, and expand and save read it, so one of
 * those or setCurrentPlaylist must come first. Each step records its PlaylistStatus in shared
 * preferences, so readStatus and the is* helpers can report progress from any context, while
 * ACTION_CANCEL is acted on from onStartCommand on the main thread.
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

/*
 * Loads, expands and saves playlists on a background worker thread.
 */
public class Podcast38582_PlaylistManager extends IntentService {
    /*
    ******************************************************************************
    * Public Static Constants
    ******************************************************************************
    */

    public static final String ACTION_PREFIX	            = "com.E.L.I.lab.dev3939.andapps101.Podcast38582" + ".PlaylistManager.";
    /**
     * Action strings that onHandleIntent dispatches on; createLoadIntent builds an ACTION_LOAD
     * intent.
     */
    public static final String ACTION_LOAD		        = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND		        = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE		        = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL		        = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extra keys read from request intents; EXTRA_FILENAME, EXTRA_STATUS and EXTRA_PLAYLIST_ID are
     * also put on the outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME	            = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS    = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS               = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID	        = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID		    = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID		    = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID  = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Actions of the local broadcasts, all sent with CATEGORY_DEFAULT; BROADCAST_ERROR carries the
     * status name plus whichever of filename and playlist id is known.
     */
    public static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    /**
     * Preferences file and key where setStatus stores the status name and readStatus reads it
     * back.
     */
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    /*
    ******************************************************************************
    * Private Static Members
    ******************************************************************************
    */

    private static Playlist currentPlaylist = null;

    /*
    ******************************************************************************
    * Private Members
    ******************************************************************************
    */

    private LocalBroadcastManager broadcastManager;

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
     * on the main thread.
     */
    private volatile PlaylistStatus status	= PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set by an ACTION_CANCEL and never cleared, so any later request this instance handles takes
     * its cancelled path.
     */
    private volatile boolean cancelled;

    /*
    ******************************************************************************
    * Private Methods
    ******************************************************************************
    */

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a saved file of any age
        // is accepted.
        Intent intent = new Intent(
                Podcast38582_PlaylistManager.ACTION_LOAD, null, context, Podcast38582_PlaylistManager.class);
        intent.putExtra(Podcast38582_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Podcast38582_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained here, before the first onHandleIntent call, which needs it for its result
        // broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) && 
            (playlistFile.isPending() || playlistFile.isRunning())) {
            // Note: no cancellation for a part of saving a Playlist
            playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        // Unlike the loader, a pending or running expander is cancelled whatever the status is.
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    // Operations done within this (worker) thread.
    
    @SuppressWarnings("null")

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This default applies only when the extra is absent; a value of zero or less disables
            // the age check.
            final long maxAgeMillisecs = 
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                    86400000L);

            // A null or empty filename skips loading and reports ERROR_LOADING.
            if ((filename != null) && !"".equals(filename)) {
                final Playlist playlist = 
                        loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation counts whether it came from the flag, the loader or an expander
                // left by an earlier request; the result is then dropped and CANCELLED_LOADING is
                // reported instead.
                if (!cancelled 
                    && ((playlistFile == null) || !playlistFile.isCancelled()) 
                    && ((expander == null) || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast =
                                    new Intent();
                            broadcast.setAction(
                                    Podcast38582_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(
                                    Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared one that a later expand or
                            // save works on.
                            currentPlaylist = playlist;
                            broadcast.putExtra(
                                    Podcast38582_PlaylistManager.EXTRA_FILENAME,
                                    filename);
                            broadcast.putExtra(Podcast38582_PlaylistManager.EXTRA_PLAYLIST_ID, 
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        // EXTRA_STATUS tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
                        final Intent broadcast =
                                new Intent();
                        broadcast.setAction(
                                Podcast38582_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(
                                Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(
                                Podcast38582_PlaylistManager.EXTRA_STATUS,
                                status.name());
                        broadcast.putExtra(
                                Podcast38582_PlaylistManager.EXTRA_FILENAME,
                                filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                }
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(filename, null);
            } else {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(filename, null);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            String id = null;
            // Expansion starts from the shared playlist, so a load or setCurrentPlaylist must have
            // set it; if it is null the outer else reports ERROR_EXPANDING with no filename or id.
            final Playlist inputPlaylist = currentPlaylist;
            boolean save = false;
            if (inputPlaylist != null) {
                id = inputPlaylist.id;

                // All four array ids must be supplied: the default 0 names no resource, and
                // getStringArray throws for it.
                final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = 
                    intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both the flag and a non-empty filename; a null filename passes this
                // test, but savePlaylist then reports ERROR_SAVING.
                save = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, 
                            false));

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {
                    final Resources resources = getResources();
                    if ((resources != null) 
                            && (inputPlaylist != null)) {
                        expander = 
                                new Playlist.PlaylistExpander(inputPlaylist.id,
                                    inputPlaylist.title);
                        if (expander != null) {
                            final String[] files = 
                                    resources.getStringArray(filesResId);
                            final String[] titles = 
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions = 
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = 
                                    resources.getStringArray(trackTypesResId);
                            // The expander copies the source playlist's metadata so the built
                            // playlist keeps it.
                            expander.description = 
                                    inputPlaylist.description;
                            expander.author = 
                                    inputPlaylist.author;
                            expander.link = 
                                    inputPlaylist.link;
                            expander.language = 
                                    inputPlaylist.language;
                            playlist =
                                    expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }

            // Checked after expanding because a cancel from onStartCommand can arrive while expand
            // runs; any result is then discarded.
            if (((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, id);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told before the broadcast and before currentPlaylist is
                // replaced, and it receives the source playlist.
                AudioService.onPlaylistExpanded(inputPlaylist);
                if (playlist != null) {
                    final Intent broadcast =
                            new Intent();
                    broadcast.setAction(
                            Podcast38582_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(
                            Intent.CATEGORY_DEFAULT);
                    // The expanded playlist replaces the shared one, so a later ACTION_SAVE writes
                    // it.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, 
                            playlist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                if (save) {
                    // Saving runs after the EXPANDED broadcast, so the stored status ends as SAVED
                    // or ERROR_SAVING rather than EXPANDED.
                    savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, id);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds; a null playlist or empty filename ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand().
        }
    }

    // Cancel requests are handled here, on the main thread, so that they take
    // effect while onHandleIntent() is still busy with a load/expand/save.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && Podcast38582_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns the playlist only when the file loads and is fresh enough, and otherwise null, with
     * the reason left in status. The age is a clock reading taken before the load minus the
     * loader's timestamp: with maxAgeMillis 60000, a file stamped 30000 ms earlier is FRESH and
     * one stamped 90000 ms earlier is STALE. A timestamp later than the clock reading gives a
     * negative age, which counts as STALE unless the check is off. A cancelled load returns null
     * and leaves the status unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Stored in the field so onStartCommand and onDestroy can mark it cancelled mid-load.
        playlistFile = new Playlist.PlaylistLoader();

        if (playlistFile != null) {
            try {
                final long currentTimeMillis = 
                        System.currentTimeMillis();
                playlistFile.load(this, filename);

                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (playlistFile.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }
                final long ageMillis = 
                        (currentTimeMillis - playlistFile.timestamp);
                if ((maxAgeMillis <= 0) || 
                    ((ageMillis >= 0) && (ageMillis <= maxAgeMillis))) {

                    playlist = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist only when it is fresh.
                    AudioService.onPlaylistLoaded(playlist);
                } 
                else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (final FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND rather than as a load error.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader built from it, then sends
     * BROADCAST_PLAYLIST_SAVED with the filename, or BROADCAST_ERROR with ERROR_SAVING when the
     * input is missing or writing throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Replacing playlistFile while status is SAVING keeps onDestroy from cancelling the write.
        playlistFile = new Playlist.PlaylistLoader(playlist);

        if (playlistFile != null) {
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    /**
     * Keeps the status both in the field, for broadcasts, and in preferences for other components;
     * commit() blocks until the write finishes, which happens on the worker thread, since only
     * onHandleIntent and its helpers call this.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences prefs = 
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status held in the field, so callers must set the failure status first; filename
     * and playlist id are added only when not null.
     */
    private void sendError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Podcast38582_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Podcast38582_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns UNKNOWN until setStatus has stored a value in this preferences file.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = 
                cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(STATUS_KEY)) {
            status = 
                    PlaylistStatus.valueOf(
                        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return (Podcast38582_PlaylistManager.ACTION_PREFIX);
    }

    /**
     * The playlist is static, so it outlives one service instance and is shared by all callers in
     * the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return (currentPlaylist);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return (readStatus(cw) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as saving here, and as loading in isLoading.
     */
    static boolean isSaving(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.SAVING) || 
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isLoading(ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return ((status == PlaylistStatus.LOADING) || 
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Required constructor for Service classes (call superclass constructor)
     */
    public Podcast38582_PlaylistManager() {
        // The name is given to the IntentService worker thread, which handles queued intents one
        // at a time.
        super("Podcast38582_PlaylistManager");
    }

}
