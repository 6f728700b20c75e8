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
 * Runs one queued intent at a time on a worker thread. Status is stored in shared preferences so
 * the static isLoading, isSaving and isExpanding checks work from other components without a
 * running instance.
 */
public class Podcast38575_PlaylistManager extends IntentService {
	/** Prefix for all Actions for the PlaylistManager */
    public static String getActionPrefix() {
        // Only the ACTION_ strings are built from this prefix. BROADCAST_PREFIX, the EXTRA_ keys
        // and PREFERENCE_NAME are literal strings, so changing it renames only the actions.
        return ("com.E.L.I.lab.dev3939.andapps101.Podcast38575.PlaylistManager.");
    }

    public static final String ACTION_LOAD_PLAYLIST
            = (getActionPrefix() + "action.LOAD");

    public static final String ACTION_SAVE_PLAYLIST
            = (getActionPrefix() + "action.SAVE");

    public static final String ACTION_EXPAND_PLAYLIST
            = (getActionPrefix() + "action.EXPAND");

    public static final String ACTION_CANCEL
            = (getActionPrefix() + "action.CANCEL");
    
    public static final String BROADCAST_PREFIX
            = ("com.E.L.I.lab.dev3939.andapps101.Podcast38575.PlaylistManager.broadcast.");
    
    /**
     * Action to be used in the Broadcast intent for playlist loading complete
     */
    public static final String BROADCAST_PLAYLIST_LOADED
            = (BROADCAST_PREFIX + "PLAYLIST_LOADED");
    
    /**
     * Action to be used in the Broadcast intent for playlist expansion complete
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED
            = (BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
    
    /**
     * Action to be used in the Broadcast intent for playlist saving complete
     */
    public static final String BROADCAST_PLAYLIST_SAVED
            = (BROADCAST_PREFIX + "PLAYLIST_SAVED");

    /**
     * Action to be used in the Broadcast intent if error loading a playlist
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED
            = (BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
    
    /**
     * Action to be used in the Broadcast intent if an error or cancellation
     * occurred
     */
    public static final String BROADCAST_ERROR
            = (BROADCAST_PREFIX + "ERROR");
    
    static final String EXTRA_FILENAME
            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
    static final String EXTRA_STATUS
            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");

    static final String EXTRA_PLAYLIST_ID
            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID");

    static final String EXTRA_FILES_RES_ID
            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID");

    static final String EXTRA_TITLES_RES_ID
            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID");

    static final String EXTRA_DESCRIPTIONS_RES_ID
            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID");

    static final String EXTRA_TRACK_TYPES_RES_ID
            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID");

    /**
     * Private, so among these callers only createLoadIntent sets it. Every other load intent gets
     * the one-day default in onHandleIntent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS
            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS");
    
    /**
     * If set to true and playlist expanding, then the new expanded playlist
     * will be automatically saved. Other extras must be
     * set for this to work
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING
                            = ("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING");
    /**
     * readStatus and setStatus must use the same file name, or status reads fall back to UNKNOWN.
     */
    static final String PREFERENCE_NAME
                            = ("com.E.L.I.lab.dev3939.andapps101.Podcast38575.PlaylistManager");

    private static final String PREF_STATUS = ("STATUS");

    /**
     * Static because IntentService stops itself once its queue is empty. The next intent gets a
     * new instance, yet must still see the playlist loaded earlier.
     */
    private static Playlist currentPlaylist;

    /**
     * Load and save playlist task
     */
    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Playlist expanding task
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Sends the local broadcasts of this service
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Written by the worker thread and read by onDestroy on the main thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Set in onStartCommand on the main thread and read by the worker in onHandleIntent.
     */
    private volatile boolean cancelled;

    public Podcast38575_PlaylistManager () {
        super("Podcast38575_PlaylistManager");
        // Only the in-memory value starts as UNKNOWN. The preference keeps whatever an earlier
        // instance last stored.
        this.status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Helper method to create a valid Intent for queueing the loading
     * of a playlist
     * @param context context to be used for creating the Intent
     * @param filename name of file to be loaded
     * @return a fully formed intent ready for queueing for async start
     */
    static Intent createLoadIntent(final Context context,
            final String filename) {

        // A max age of 0 disables the age check in loadPlaylist. Leaving the extra out would apply
        // the one-day default from onHandleIntent instead.
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                Podcast38575_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // don't care about age
        return intent;
    }

    /**
     * Load playlist called from onHandleIntent()
     * @param filename the file of the playlist to be loaded
     * @param maxAgeMillisecs if >0 then it must not be older
     *          than maxAgeMillisecs in millisecs
     * @return the loaded playlist - null is if an error occurred or it is
     *          too old
     */    
    private Playlist loadPlaylist(final String filename,
        final long maxAgeMillisecs) {

        Playlist playlist = null;
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                // Taken before reading, so the time spent in load does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (playlistStore.isCancelled()
                    || playlistStore.hasFailed()) {
                    // A cancel is reported by onHandleIntent; a failed read is an error.
                    if (playlistStore.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    // Example: a file stamped 2 hours ago gives 7200000 ms, within the default
                    // 86400000, so FRESH. A negative age (stamp later than now) is STALE unless
                    // maxAgeMillisecs is 0 or less.
                    final long loadedDateMS = now - playlistStore.timestamp;
                    if ((maxAgeMillisecs <= 0)
                        || ((loadedDateMS >= 0)
                            && (loadedDateMS <= maxAgeMillisecs))) {
                        // not too old
                        playlist = playlistStore.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // set up new playlist with Audio service
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch(FileNotFoundException fnf) {
                // A missing file gets its own status, so callers can tell it apart from an
                // unreadable one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Called from onHandleIntent()
     * 
     * @param playlist a Playlist to be written to a file
     * @param filename the name of the file to write
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist or a null or empty filename goes straight to ERROR_SAVING without
        // creating a loader.
        final boolean ok = ((playlist != null) && (filename != null)
                                    && !("".equals(filename)));
        try {
            if (ok) {
                setStatus(PlaylistStatus.SAVING);
                playlistStore = new Playlist.PlaylistLoader(playlist);
                if (playlistStore != null) {
                    playlistStore.save(this, filename);
                    // SAVED is set only when save returns without an IOException.
                    setStatus(PlaylistStatus.SAVED);
                    // now broadcast completion of task
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                // Status must be set first, because broadcastError copies it into EXTRA_STATUS.
                broadcastError(filename, null);
            }

        } catch(IOException ioex) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            ioex.printStackTrace();
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // commit() writes synchronously, unlike apply(), so a readStatus from another component
        // sees the new value as soon as this returns.
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(
                                            PREFERENCE_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts details of an error while loading etc.
     * 
     * @param filename the filename of the file if any
     * @param playlistId the playlistId if known
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * @return the currentPlaylist. NB May be null
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Needs no running service. Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(
                PREFERENCE_NAME, MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREF_STATUS)) {
            String statusStr = preferences.getString(PREF_STATUS,
                                            PlaylistStatus.UNKNOWN.name());
            // The value is only ever written from status.name(). A stored name with no matching
            // constant makes valueOf throw IllegalArgumentException, so renaming a PlaylistStatus
            // constant breaks values already stored.
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }
    
    /**
     * Convenience method
     * @return true if the manager is currently expanding the track listing
     */
    static boolean isExpanding(final ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * Convenience method
     * @return true if the manager is currently loading or expanding the track listing
     */
    static boolean isLoading(final ContextWrapper context) {
        // EXPANDING counts as loading here and as saving in isSaving, since an expand can end with
        // a save.
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING)
                    || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Convenience method
     * @return true if the manager is currently saving or expanding the track listing
     */
    static boolean isSaving(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING)
                                        || (status == PlaylistStatus.EXPANDING));
    }

    /**
     * Replaces the playlist that later EXPAND and SAVE intents work on.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, before any onHandleIntent call, so the broadcasting code can rely on it
        // being non-null.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only a load is flagged as cancelled here; a running save is left to finish. The expander
        // is cancelled below whatever the status.
        if (status == PlaylistStatus.SAVING) {
            // leave a running save alone
        } else {
            if ((playlistStore != null)
                && (playlistStore.isPending()
                    || playlistStore.isRunning())) {
                // if loading then it needs to be stopped
                playlistStore.state
                    = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ((expander != null)
            && (expander.isPending()
                || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Null intents are ignored.
        if (intent != null)  {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // A request to load a playlist.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit. A value of 0, as from createLoadIntent,
                // accepts any age.
                final long maxAgeMillis = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        86400000L); // one day
                
                // Rejected before loadPlaylist runs. broadcastError leaves a null filename out of
                // the broadcast.
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    // nothing else to do
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename,
                                                            maxAgeMillis);
                    // A CANCEL handled in onStartCommand during the load shows up here.
                    // Cancellation wins over a successful load, and currentPlaylist is left
                    // unchanged.
                    if (!cancelled
                        && ((playlistStore == null)
                            || !playlistStore.isCancelled())
                        && ((expander == null)
                            || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            // we successfully loaded a playlist
                            if (loadedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = loadedPlaylist;
                                broadcast.putExtra(EXTRA_FILENAME,
                                                    filename);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                            loadedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // failed to load anything
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries the status loadPlaylist left behind, such as NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            broadcast.putExtra(EXTRA_STATUS, status.name());
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // A request to expand a playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is read once, so a setCurrentPlaylist call during the expand
                // does not change the source.
                final Playlist sourcePlaylist = currentPlaylist;
                Playlist expandedPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.id;
                    // Missing resource id extras default to 0, which is never a valid resource id,
                    // so getStringArray would throw Resources.NotFoundException. All four extras
                    // are required.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expanding needs the flag set and a non-empty filename.
                    final boolean save
                        = ((filename != null) && !"".equals(filename)
                            && intent.getBooleanExtra(
                                    EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before expansion started skips the work entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        expandedPlaylist = null;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Built from the source's id and name, so the expanded playlist keeps
                            // the same id.
                            expander = new Playlist.PlaylistExpander(
                                sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                final String[] files = resources
                                    .getStringArray(filesResId);
                                final String[] titles = resources
                                    .getStringArray(titlesResId);
                                final String[] descriptions = resources
                                    .getStringArray(descriptionsResId);
                                final String[] trackTypes = resources
                                    .getStringArray(trackTypesResId);

                                expandedPlaylist = expander.expand(files, titles,
                                                    descriptions, trackTypes)
                                                    .build();
                            } else {
                                // failed to create PlaylistExpander
                                expandedPlaylist = null;
                            }
                        } else {
                            // failed to retrieve resources
                            expandedPlaylist = null;
                        }
                    } else {
                        // tried to expand without having loaded a playlist
                        expandedPlaylist = null;
                    }
                    
                    // A cancel during expand or build is seen through the cancelled flag or the
                    // expander's state, and the result is then discarded.
                    if (!cancelled && ((expander == null)
                        || !expander.isCancelled())) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = expandedPlaylist;
                                broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                                    expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                            // Runs after the EXPANDED broadcast. savePlaylist then moves status on
                            // to SAVED or ERROR_SAVING.
                            if (save) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else if (status != PlaylistStatus.CANCELLED_EXPANDING) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    // There is no loaded playlist to expand, so the error carries neither a
                    // filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever static playlist is current. A null playlist ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as each intent arrives, while onHandleIntent
        // takes them in queue order. Handling CANCEL here reaches a task already running instead
        // of waiting behind it.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistStore != null) {
                playlistStore.state
                    = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Leads to onDestroy, where IntentService quits its looper, so intents still queued
            // are not handled.
            stopSelf();
        }
        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
