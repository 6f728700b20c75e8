/*
 * Runs playlist loading, expansion and saving as queued background work on a single worker thread,
 * and reports each outcome through in-process local broadcasts. Callers start it with intents
 * whose actions share the ACTIONS prefix; onHandleIntent sends LOAD to loadPlaylist, EXPAND to a
 * PlaylistExpander fed from string-array resources, and SAVE to savePlaylist. The current playlist
 * lives in the static loadedPlaylist, which other classes reach through its getter and setter.
 * Progress is kept both in the volatile status field and in private SharedPreferences, so other
 * components can query it through readStatus and the is… helpers. A CANCEL intent is handled on
 * the main thread in onStartCommand, which flags the loader and expander that the worker thread is
 * using.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38576_PlaylistManager extends IntentService {
    /**
     * Prefix shared by the request actions and the outgoing broadcast actions; getActionPrefix
     * exposes it so receivers can match on it.
     */
    private static final String ACTIONS = "com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.";
    
    private static final String ACTION_LOAD = ACTIONS + "action.LOAD";
    private static final String ACTION_EXPAND = ACTIONS + "action.EXPAND";
    private static final String ACTION_SAVE = ACTIONS + "action.SAVE";
    private static final String ACTION_CANCEL = ACTIONS + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = ACTIONS + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTIONS + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTIONS + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTIONS + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTIONS + "broadcast.ERROR";
    
    private static final String STATUS = "STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Used for LOAD intents that omit the max-age extra: 86,400,000 ms, so a file written more
     * than one day before the load began is reported STALE.
     */
    private static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Sends only within this app's process; it is set in onCreate, so it is ready before any
     * intent reaches onHandleIntent.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent reads and writes them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent; LOAD checks it after loading and EXPAND checks it before it starts.
     */
    private volatile boolean cancelled;

    public Podcast38576_PlaylistManager() { super("Podcast38576_PlaylistManager"); }

    /**
     * Static, so it outlives any one service instance and is what EXPAND and SAVE act on; a
     * successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist;

    static Playlist getLoadedPlaylist() { return loadedPlaylist; }

    static void setLoadedPlaylist(final Playlist playlist) { loadedPlaylist = playlist; }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
     * accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38576_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Reads from the same preferences file that setStatus writes, so it works from any component
     * without a running service. Returns UNKNOWN when nothing has been stored; a stored name must
     * match a PlaylistStatus constant, because valueOf throws on any other string.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    
    /**
     * Keeps the field, which broadcastError reads, and the stored copy in step. commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
       
        final SharedPreferences prefs = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS, status.name());
                editor.commit();
            }
        }
    }
    
    /**
     * These helpers read the persisted status, not the field, so they answer for whatever state
     * the last run left behind.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) { return readStatus(contextWrapper) == PlaylistStatus.EXPANDING; }

    static public String getActionPrefix() { return ACTIONS; }

    @Override
    public void onCreate() {
        super.onCreate();
        
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, a loader used for saving is left running so that destruction
        // does not abort a write; pending or running loads and expansions are cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Runs on the single worker thread, one intent at a time, so LOAD, EXPAND and SAVE never
        // overlap. Each branch sets status before broadcasting, because every broadcast copies
        // status.name().
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast that carries no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAge);
                // This is checked before the result, so a cancel that arrives mid-load gives
                // CANCELLED_LOADING even when a playlist came back. After a plain cancel,
                // loadPlaylist leaves status at LOADING, so this step is what records the cancel.
                if (cancelled || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(Podcast38576_PlaylistManager.ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static is replaced only on success, so a failed or stale load leaves
                        // the previous playlist in place.
                        loadedPlaylist = playlist;
                        broadcastIntent.putExtra(Podcast38576_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(Podcast38576_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Podcast38576_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is the status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Captured once, so a setLoadedPlaylist call from another thread during expansion
                // does not change which playlist is expanded.
                final Playlist currentPlaylist = loadedPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    Playlist playlist = null;
                    // Each extra is the resource id of a string array, and the four arrays are
                    // passed to expand together.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING extra set to true and
                    // a filename other than the empty string.
                    final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources resources = this.getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                            if (expander != null) {
                                final String[] urls = resources.getStringArray(filesId);
                                final String[] titles = resources.getStringArray(titlesId);
                                final String[] descriptions = resources.getStringArray(descsId);
                                final String[]trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = currentPlaylist.description;
                                expander.imageUrl = currentPlaylist.imageUrl;
                                expander.author = currentPlaylist.author;
                                expander.link = currentPlaylist.link;
                                playlist = expander.expand(urls, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expansion wins over any result and gives CANCELLED_EXPANDING
                    // with the id of the playlist as it was before expansion.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(currentPlaylist);
                            if (playlist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(Podcast38576_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                loadedPlaylist = playlist;
                                broadcastIntent.putExtra(Podcast38576_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                                broadcaster.sendBroadcast(broadcastIntent);
                            }
                            // Saving happens after the expanded broadcast, so receivers see
                            // EXPANDED before SAVING or SAVED; savePlaylist sends its own saved or
                            // error broadcast.
                            if (save) savePlaylist(playlist, filename);
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        } 
                    }
                } else {
                    // With no loaded playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist is currently loaded; savePlaylist reports ERROR_SAVING
                // when it is null.
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * Returns the playlist only when loading succeeded, was not cancelled and the file is young
     * enough. Every null return sets a status except a plain cancel, which the caller detects
     * through loader.isCancelled().
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so the file's age is measured from when the request started
                // rather than from when reading finished.
                final long startTime = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long fileAge = startTime - loader.timestamp;
                // Example: with maxAge 86,400,000 and a timestamp 90,000,000 ms before startTime,
                // fileAge exceeds maxAge and the result is STALE. A timestamp later than startTime
                // gives a negative age, which is also STALE. A maxAge of 0 or less skips this
                // check.
                if (maxAge > 0L && (fileAge < 0L  || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                final Playlist playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
    /**
     * Requires a non-null playlist and a non-empty filename. If either is missing, or if save
     * throws, it ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader marks the save as the current operation, and onDestroy skips
            // cancelling it while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(Podcast38576_PlaylistManager.ACTION_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(Podcast38576_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    // Returns early so the shared failure tail below runs only when saving did not
                    // complete.
                    return;
                } catch (final IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Carries the current status name, so callers must set the failure status first; the filename
     * and playlist id are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Podcast38576_PlaylistManager.ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(Podcast38576_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(Podcast38576_PlaylistManager.EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(Podcast38576_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int arg2) {
        // Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
        // worker thread is still busy with an earlier intent. The flags set here are the ones that
        // loadPlaylist, onHandleIntent and the expander check. The CANCEL intent is still passed
        // to super, which queues it, and onHandleIntent then does nothing with it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null) expander.cancel();
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, arg2);
    }
}
