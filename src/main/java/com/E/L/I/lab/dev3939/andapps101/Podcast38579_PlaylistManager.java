/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one request at a
 * time, and reports each outcome as a local broadcast. Requests arrive as LOAD, EXPAND, SAVE or
 * CANCEL intents. CANCEL is handled at once in onStartCommand by flagging the loader and expander
 * that the worker thread is using. The latest playlist lives in the static currentPlaylist, which
 * a successful load or expansion replaces and a save reads. Each step writes a PlaylistStatus to
 * private shared preferences, so the static helpers can report progress to other components
 * without a reference to the service.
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

public class Podcast38579_PlaylistManager extends IntentService {

    /**
     * Prefix of the intent actions; with its trailing dot removed it also names the shared
     * preferences file that holds the status.
     */
    private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Broadcast actions sent back to receivers; PLAYLIST_LOADED and PLAYLIST_EXPANDED carry only
     * the playlist id, so receivers read the playlist itself from getCurrentPlaylist().
     */
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Age limit for a loaded playlist; 0 or less turns the age check off, and when the extra is
     * absent onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    private static final long ONE_DAY_MILLISECS = 86400000L;   // 24 hrs (24 * 60 * 60 * 1000)

    /**
     * Static, so it survives the service being destroyed between requests and can be read by other
     * classes in the package.
     */
    private static Playlist currentPlaylist;             //reference to the current in-memory playlist

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile boolean cancelRequested;            //true once a Cancel request has been sent to the IntentService
    private volatile Playlist.PlaylistLoader loader;     //reference to the PlaylistLoader while loading or saving is in progress
    private volatile Playlist.PlaylistExpander expander; //reference to the PlaylistExpander while expansion is in progress
    /**
     * In-memory copy of the last status; setStatus keeps it in step with the stored one, and the
     * broadcasts send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the stored status rather than the status field, so it works from any component with a
     * Context, even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return (readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences pref = wrapper.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            if (pref.contains("STATUS")) {
                String name = pref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(name);
            }
        }
        return status;
    }


    public Podcast38579_PlaylistManager() {
        super("Podcast38579_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with a max age of 0, which turns off the staleness check in
     * loadPlaylist so any saved copy is accepted.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38579_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any request is handled, as every broadcast goes through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running load is marked cancelled so it can stop early, but not while saving, so a save
        // that uses the loader is not cut short.
        if ((status != PlaylistStatus.SAVING) && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued; handling CANCEL here is what lets
        // it interrupt the job the worker thread is busy with, since queued intents wait their
        // turn.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent always sends
                // 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after the load returns, so a cancelled load reports
                // CANCELLED_LOADING even if loadPlaylist stored another status or returned a
                // playlist.
                if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }//if...else
                }//if...else
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static reference so a change to currentPlaylist during
                // expansion does not affect this request.
                final Playlist sourcePlaylist = currentPlaylist;
                String sourcePlaylistId = null;
                Playlist expandedPlaylist = null;
                if (sourcePlaylist != null) {
                    sourcePlaylistId = sourcePlaylist.id;
                    // Resource ids of parallel string arrays chosen by the caller; they are passed
                    // to the expander together with the source playlist's url and folder.
                    int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true gives true here, and
                    // savePlaylist then reports ERROR_SAVING; an empty filename gives false and no
                    // save is tried.
                    boolean save_after_expanding = !("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
                            if (expander != null) {
                                String[] playlist_files = resources.getStringArray(files_res_id);
                                String[] track_titles = resources.getStringArray(titles_res_id);
                                String[] track_descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                expander.url = sourcePlaylist.url;
                                expander.folder = sourcePlaylist.folder;
                                expandedPlaylist = expander.expand(playlist_files, track_titles, track_descriptions, track_types).build();
                            }
                        }
                    }
                    // The expander may have been cancelled from onStartCommand or onDestroy while
                    // expand ran; that outcome wins over any playlist it built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // The status is stored first, then AudioService is told with the
                            // source playlist, and only afterwards does broadcastPlaylistExpanded
                            // swap currentPlaylist for the expanded one.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(sourcePlaylist);
                            broadcastPlaylistExpanded(expandedPlaylist);
                            // Saving happens in the same worker job, after receivers have been
                            // told of the expansion.
                            if (save_after_expanding) {
                                savePlaylist(expandedPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, sourcePlaylistId);
                        }
                    }
                } else {
                    // Expanding needs a playlist already loaded or set through setCurrentPlaylist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current at this moment; a null one ends in
                // ERROR_SAVING.
                savePlaylist(Podcast38579_PlaylistManager.currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing to do here: cancelling is handled in onStartCommand()
            }//if...else
        }//if
    }//onHandleIntent()

    /**
     * Carries the status name so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Publishing the playlist is a side effect of this broadcast, done before sending so
            // receivers that call getCurrentPlaylist() find it.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, currentPlaylist is replaced before the broadcast is sent.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * The playlist argument only gates the broadcast; receivers get just the filename.
     */
    private void broadcastPlaylistSaved(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            localBroadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Used for every failure and cancellation; the stored status name tells receivers which one,
     * and filename or id are added only when known.
     */
    private void broadcastError(String filename, String playlistowId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistowId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistowId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the playlist only when the load succeeds and its saved copy is fresh enough; every
     * other outcome returns null and leaves the reason in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field so a CANCEL arriving on the main thread can flag this loader while
        // load() runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading so the load's own duration does not count
                // toward the age.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = (currentTime - loader.timestamp);
                    // Example: maxAgeMillis 86400000 and a copy saved 90000000 ms before
                    // currentTime gives an age past the limit, so STALE; a timestamp after
                    // currentTime gives a negative age and is stale too.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }//if
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }//if
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }//try...catch
        }//if
        return playlist;
    }//loadPlaylist()

    /**
     * Checks its inputs first, so both the SAVE action and save-after-expanding get the same
     * ERROR_SAVING broadcast for a null playlist or a null or empty filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }//if
        // Set here as well because the expand path arrives with status EXPANDED; SAVING also tells
        // onDestroy to leave the loader alone.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so onStartCommand and onDestroy see this loader while the
        // save runs.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename, playlist);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }//try...catch
        }//if
    }//savePlaylist()

    /**
     * Updates both the field and the stored copy; commit() writes synchronously, so a readStatus
     * call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences pref = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }//if
        }//if
    }//setStatus()

}//class Podcast38579_PlaylistManager
