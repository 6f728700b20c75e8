/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread, and
 * reports each outcome through local broadcasts under PREFIX. Progress is kept in status and also
 * committed to private SharedPreferences, so other components can query it through readStatus and
 * the is* helpers without binding. The static lastPlaylist links the steps: successful load and
 * expand broadcasts store it, while expand and save read it as their input. A cancel request is
 * acted on in onStartCommand, on the main thread, by flagging the service and cancelling the
 * current loader or expander. onHandleIntent checks those flags once the work returns.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.AlarmManager;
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
 * Requests run in the order they were started; only cancel takes effect before reaching the queue.
 */
public class Podcast38569_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives each service instance and is shared with callers of getLastPlaylist
     * and setLastPlaylist.
     */
    private static Playlist lastPlaylist;
    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Also replaced by savePlaylist, so during a save it holds the saving loader rather than a
     * loading one.
     */
    private volatile Playlist.PlaylistLoader loader;
    private LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * Mirrors the last value committed to preferences and is sent as the reason in error and
     * not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private static final String PREFIX = "com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.";

    private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    private static final String ACTION_LOAD = PREFIX + "action.LOAD";

    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    /**
     * Zero disables the age check; when the extra is absent, onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Package-visible so receivers can read the filename that every load, save and most error
     * broadcasts carry.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    private static final String SP_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager";
    private static final String SP_KEY_STATUS = "STATUS";

    public Podcast38569_PlaylistManager() {
        super("Podcast38569_PlaylistManager");
    }

    /**
     * Passes a max age of 0, so the playlist is accepted however old its stored timestamp is.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38569_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, failure, staleness, a missing file or an IO error. On cancel the
     * status is left as it was; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if ( loader!=null )
            try {
                // Taken before load, so time spent reading the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if ( loader.isCancelled() ) return playlist;
                if ( loader.hasFailed() ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // With a one-day maximum (86,400,000 ms), a timestamp 90,000,000 ms old is STALE;
                // a timestamp in the future gives a negative age and is STALE too.
                long ageMillis = now - loader.timestamp;
                // a max age of zero or less accepts a playlist of any age
                if ( maxAgeMillis>0L && (ageMillis<0 || ageMillis>maxAgeMillis) ) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is told before onHandleIntent sends the loaded broadcast.
                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever stored; a stored string that names no PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if ( sharedPreferences!=null && sharedPreferences.contains(SP_KEY_STATUS) )
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(SP_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return playlistStatus;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setLastPlaylist(final Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * commit writes synchronously, so readStatus sees the new value once this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
        if ( sharedPreferences!=null ) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if ( editor!=null ) {
                editor.putString(SP_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers tell failures apart by the status name; filename and playlist id are added only
     * when known.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if ( filename!=null ) intent.putExtra(EXTRA_FILENAME, filename);
        if ( playlistId!=null ) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLastPlaylist() {
        return lastPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper)==PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand may end in a
     * save.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ( playlistStatus==PlaylistStatus.LOADING || playlistStatus==PlaylistStatus.EXPANDING );
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return ( playlistStatus==PlaylistStatus.SAVING || playlistStatus==PlaylistStatus.EXPANDING );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper uses this manager, so they rely on onCreate having run first.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through loader, so it is left to finish while status is SAVING; any
        // other pending or running load is cancelled.
        if ( status!=PlaylistStatus.SAVING && loader!=null && (loader.isRunning() || loader.isPending()) )
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if ( expander!=null && (expander.isPending() || expander.isRunning()) )
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if ( intent!=null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals(action) ) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);
                // An empty or missing filename fails at once without touching the loader.
                if ( filename==null || "".equals(filename) ) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation wins even after a successful load; loadPlaylist may already have
                // set FRESH and notified AudioService.
                if ( cancelled || isPlaylistLoadCancelled() || isPlaylistExpandCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // A null result covers STALE, NOT_FOUND and ERROR_LOADING, which the not-loaded
                // broadcast carries as its status.
                if ( playlist!=null )
                    broadcastPlaylistLoaded(filename, playlist);
                else
                    broadcastPlaylistNotLoaded(filename);
            }
            else if ( ACTION_EXPAND.equals(action) ) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot, so a setLastPlaylist call during the expand does not change the input.
                Playlist previousPlaylist = lastPlaylist;
                if ( previousPlaylist==null ) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = previousPlaylist.id;
                // A missing id stays 0, which getStringArray rejects with
                // Resources.NotFoundException.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; if the save flag is set, savePlaylist then
                // reports ERROR_SAVING.
                boolean savePlaylist = !"".equals(filename);
                savePlaylist = savePlaylist && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist playlist;
                if ( cancelled ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, previousPlaylist.id);
                    playlist = null;
                    return;
                }
                else
                    playlist = getUpdatedPlaylist(previousPlaylist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
                if ( isPlaylistExpandCancelled() ) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // The expanded broadcast, which also stores lastPlaylist, goes out before the
                // save, so listeners get the playlist even if saving fails.
                if ( playlist!=null ) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(previousPlaylist);
                    broadcastPlaylistExpanded(playlist);
                    if ( savePlaylist )
                        savePlaylist(playlist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
            else if ( ACTION_SAVE.equals(action) ) {
                // Saves whatever lastPlaylist holds; a null playlist or filename ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = lastPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
            else if ( ACTION_CANCEL.equals(action) ) {
                // cancelling is done in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if ( intent!=null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals(action) ) {
                cancelled = true;
                if ( loader!=null ) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if ( expander!=null ) {
                    expander.cancel();
                }
                // Passing the intent to super still queues it, and the queued cancel is then
                // handled as a no-op.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isPlaylistLoadCancelled() {
        return (loader!=null && loader.isCancelled());
    }

    private boolean isPlaylistExpandCancelled() {
        return (expander!=null && expander.isCancelled());
    }

    /**
     * Bad arguments and an IOException share the single ERROR_SAVING path below; only a completed
     * save returns early.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if ( playlist!=null && filename!=null && !"".equals(filename) ) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if ( loader==null ) return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Copies the previous playlist's id, author, title, description, link and image URL, then
     * expands with the four resource arrays. The expander is kept in the field so a cancel can
     * reach it.
     */
    private Playlist getUpdatedPlaylist(final Playlist previousPlaylist, final int filesResId, final int titlesResId, final int descriptionsResId, final int trackTypesResId) {
        Playlist playlist = null;
        Resources resources = getResources();
        if ( resources!=null ) {
            expander = new Playlist.PlaylistExpander(previousPlaylist.id, previousPlaylist.author);
            if ( expander!=null ) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander playlistExpander = expander;
                playlistExpander.title = previousPlaylist.title;
                playlistExpander.description = previousPlaylist.description;
                playlistExpander.link = previousPlaylist.link;
                playlistExpander.imageUrl = previousPlaylist.imageUrl;
                // Any resource lookup that fails throws out of here, leaving status at EXPANDING.
                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
            }
        }
        return playlist;
    }

    private void broadcastPlaylistExpanded(final Playlist playlist) {
        if ( playlist!=null ) {
            Intent intent = new Intent();
            intent.setAction(PREFIX + "broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Stored before sending, so a receiver calling getLastPlaylist sees the new playlist.
            lastPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Set before sending for the same reason as the expanded broadcast.
        lastPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

}
