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
 * Podcast38488_PlaylistManager is a service that receives requests to load, expand, and save playlists
 * and propagates events that would be of interest to any activity using a Playlist.
 * <p/>
 * Loading, expanding, or saving a playlist can be a lengthy operation, so this implementation uses an
 * {@link IntentService} to perform the loading, expanding, and saving of a playlist in the background
 * while notifying listeners of loading, expanding, or saving errors and completions through local
 * broadcasts.  Errors are kept separate from notifications of finished jobs.  Internally, the
 * IntentService methods update a SharedPreferences value to keep track of their state.  Activities
 * that need to know the playlist manager is busy use a {@code static} method that checks the
 * preferences for that state.
 * <p/>
 * There are 4 basic operations: load, expand, save, and cancel.  Each is delivered to
 * Podcast38488_PlaylistManager as an {@link Intent}.
 * <p/>
 * A load requests the IntentService to load a full playlist from a playlist file.  After the
 * playlist is loaded it is cached and used in preference to any older cached playlist.  If a
 * playlist is successfully loaded and loading isn't cancelled, a broadcast is sent and no error is
 * broadcast:
 * BC
 * when a playlist is loaded:<br/>
 * * {@link Podcast38488_PlaylistManager#ACTION_PLAYLIST_LOADED}<br/>
 * when a playlist isn't loaded:<br/>
 * * {@link Podcast38488_PlaylistManager#ACTION_PLAYLIST_NOT_LOADED}<br/>
 * when loading is cancelled or no filename is given:<br/>
 * * {@link Podcast38488_PlaylistManager#ACTION_ERROR}<br/>
 * EC
 * <p/>
 * An expansion requests the IntentService to build a full playlist, starting with the cached
 * abridged playlist.  If the playlist is successfully expanded and expanding isn't cancelled, a
 * broadcast is sent and no error is broadcast.  If the abridged playlist can't be expanded or
 * expanding is cancelled then an error is sent:
 * BC
 * when a playlist is expanded:<br/>
 * * {@link Podcast38488_PlaylistManager#ACTION_PLAYLIST_EXPANDED}<br/>
 * when a playlist isn't expanded:<br/>
 * * {@link Podcast38488_PlaylistManager#ACTION_ERROR}<br/>
 * when expanding is cancelled:<br/>
 * * {@link Podcast38488_PlaylistManager#ACTION_ERROR}<br/>
 * EC
 * <p/>
 * A save requests the IntentService to save the last cached playlist to a playlist file.  If the
 * playlist is successfully saved a broadcast is sent:
 * {@link Podcast38488_PlaylistManager#ACTION_PLAYLIST_SAVED}<br/>
 * Otherwise, the playlist wasn't saved and a broadcast is sent:
 * {@link Podcast38488_PlaylistManager#ACTION_ERROR}
 * <p/>
 * Cancel requests the IntentService to cancel any running load or expansion at the earliest
 * opportunity and to stop.
 * <p/>
 */

public class Podcast38488_PlaylistManager extends IntentService
{
    /**
     * Broadcast messages and extras
     */
    static final String ACTION_PLAYLIST_LOADED   = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED   = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED    = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String EXTRA_PLAYLIST_ID        = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID";

    // Broadcast when there's a load, expand, or save error or cancellation
    static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.ERROR";
    static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME";

    /**
     * Intent actions
     */
    static final String ACTION_LOAD   = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND   = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.action.CANCEL";

    // Expansion extras
    static final String EXTRA_FILES_RES_ID        = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID       = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID  = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    // Save extras
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // Load extras
    // MAX_AGE is the maximum age of a playlist we'll load, where 0 or negative means load
    // any age, a positive value is the maximum age in milliseconds
    static final String EXTRA_MAX_AGE  = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // Default maximum age of a loaded playlist in milliseconds
    private static final long MAX_LIFETIME_MILLISECS = 1000L * 60L * 60L * 24L;

    // Local broadcast manager used to send events to listening components
    private LocalBroadcastManager broadcastManager;
    // Status of this instance, mirrored into the shared preferences
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set this Playlist Loader and the cancel method can find and cancel the loader mid-load
    private volatile Playlist.PlaylistLoader loader;
    // Set a Playlist Expander and the cancel method can cancel the expansion mid-expansion
    private volatile Playlist.PlaylistExpander expander;
    // Set when a cancel request has been received
    private volatile boolean cancelled;
    // Hang onto the playlist from the most recent load or expansion for now
    private static Playlist currentPlaylist;

    /**
     * The name given to super names the worker thread the IntentService uses to run onHandleIntent
     * one request at a time.
     */
    public Podcast38488_PlaylistManager()
    {
        super("Podcast38488_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // Get a local broadcast manager so we can send local broadcasts
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier load or expansion on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if ((ACTION_CANCEL.equals(action)))
            {
                // The flag stays set for this service instance, so a load or expansion that starts
                // later in this instance reports a cancellation.
                cancelled = true;
                if (loader != null)
                {
                    // Marking the loader CANCELLED lets the load in progress stop at its next
                    // check, and loadPlaylist then returns null.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null)
                {
                    expander.cancel();
                }
                // Stopping the service runs onDestroy, which cancels any loader or expander that
                // is still active.
                stopSelf();
            }
        }
        // Every intent, a cancel included, is still passed on and queued; onHandleIntent treats a
        // queued cancel as a no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // A loader that is saving is left alone when the status is SAVING, so a save already under
        // way is not marked cancelled by shutdown.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                ((loader.isRunning()) || (loader.isPending())))
        {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) &&
                ((expander.isPending()) || (expander.isRunning())))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles a queued request
     *
     * @param intent  Intent whose action will set off an action
     *                <ul>
     *                <li>{@link Podcast38488_PlaylistManager#ACTION_LOAD} : load a playlist
     *                </li>
     *                <li>{@link Podcast38488_PlaylistManager#ACTION_EXPAND} : expand a loaded,
     *                abridged playlist
     *                </li>
     *                <li>{@link Podcast38488_PlaylistManager#ACTION_SAVE} : save a playlist
     *                </li>
     *                </ul>
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra, the one-day default applies: 1000 * 60 * 60 * 24 = 86,400,000 ms.
                // newLoadIntent passes 0, which accepts a playlist of any age.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, MAX_LIFETIME_MILLISECS);

                // Give up immediately if we were given a broken filename
                if ((filename == null) || ("".equals(filename)))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, (String) null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);

                // A cancel overrides the result. Even a successful load is not cached or
                // announced; a CANCELLED_LOADING error is broadcast instead.
                if ( ( cancelled )
                        || ( ( loader != null ) && ( loader.isCancelled() ) )
                        || ( ( expander != null ) && ( expander.isCancelled() ) ) )
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );
                    broadcastError( filename, ( String ) null );
                    return;
                }

                if (playlist != null)
                {
                    if (playlist != null)
                    {
                        // Tell any listening components that we have a playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The cached playlist is replaced only by a load that succeeded and was
                        // not cancelled.
                        currentPlaylist = playlist;
                        // the filename is the one we loaded the playlist from
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // Tell any listening components what went wrong
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is the one loadPlaylist left: NOT_FOUND, STALE or
                    // ERROR_LOADING. A failure the loader reported also gives ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Enter the playlist we want to expand
                Playlist abridgedPlaylist = currentPlaylist;
                if (abridgedPlaylist != null)
                {
                    // When we publish our broadcast, we'll need the playlist id
                    String abridgedPlaylistId = abridgedPlaylist.id;
                    // Missing resource ids default to 0, so callers must supply all four array ids
                    // for the expansion to read its track arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save after expanding needs both the flag and a non-empty filename. A null
                    // filename passes this test, and savePlaylist then rejects it.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));
                    Playlist expandedPlaylist = null;

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, abridgedPlaylist.id);
                        return;
                    }
                    else if (abridgedPlaylist != null)
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while build() is running.
                            expander = new Playlist.PlaylistExpander(abridgedPlaylist.id,
                                    abridgedPlaylist.url);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Carry over the file name bits from the abridged playlist
                                expander.folder = abridgedPlaylist.folder;

                                // Expand the abridged playlist with track arrays
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // If we were asked to cancel in the middle of the expansion there's no reason to continue
                    if ((expander != null) && (expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError((String) null, abridgedPlaylistId);
                        return;
                    }
                    if (expandedPlaylist != null)
                    {
                        // EXPANDED is stored before the broadcast, so a listener that checks
                        // isExpanding() on receipt gets false.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(abridgedPlaylist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError((String) null, abridgedPlaylistId);
                    }
                    if (expandedPlaylist != null)
                    {
                        // Tell any listening components that we have a playlist
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the abridged one as the cached playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if ((expandedPlaylist != null) && saveAfterExpanding)
                    {
                        // Saving moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                        // and sends its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                }
                else
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Save always writes the cached playlist. If nothing is cached, savePlaylist
                // broadcasts ERROR_SAVING.
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancellation is handled in onStartCommand()
            }
        }
    }

    /**
     * Builds an intent that asks the service to load a playlist of any age.
     *
     * @param context the context starting the service
     * @param filename the playlist file to load
     * @return the load intent
     */
    static Intent newLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38488_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 disables the age check in loadPlaylist.
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Loads a playlist from a file and hands a fresh playlist to the audio service.
     *
     * @param f the file Podcast38488_PlaylistManager should use for loading a playlist
     * @param maxAge the maximum age of the loaded playlist expressed in milliseconds, 0 or less for any age
     * @return the playlist, or null if it wasn't loaded, was cancelled, or was too old
     */
    private Playlist loadPlaylist( String f, long maxAge )
    {
        // The loader is kept in a field so a cancel can mark it CANCELLED during load().
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null)
        {
            try
            {
                // Load up the existing playlist
                long now = System.currentTimeMillis();
                loader.load( this, f );

                // Were we cancelled?  If so, bail
                if (( loader.isCancelled() ) || ( loader.hasFailed() ))
                {
                    playlist = null;
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
                else
                {
                    // If the file we loaded was too old, we don't use it
                    long age = now - loader.timestamp;
                    // This check applies only when maxAge > 0. A timestamp in the future (age < 0)
                    // also counts as stale. Example: maxAge 86,400,000 with a file 25 hours old
                    // gives age 90,000,000, which is over the limit, so the status is STALE and
                    // null is returned.
                    if ((( maxAge > 0 ) && ( ( age < 0 ) || ( age > maxAge ) )))
                    {
                        setStatus( PlaylistStatus.STALE );
                    }
                    else
                    {
                        playlist = loader.createPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                        // Load up the new one into the audio service
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            }
            catch (FileNotFoundException ignore)
            {
                // A missing file is reported as NOT_FOUND, which differs from an I/O error while
                // reading.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Get the playlist status from the preferences.
     *
     * @param context context the prefs are attached to
     * @return the current playlist status
     */
    static PlaylistStatus getStatus( ContextWrapper context )
    {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && (prefs.contains(STATUS_PREF)))
        {
            // valueOf throws if the stored name matches no constant, so renaming a PlaylistStatus
            // constant breaks reading a value saved under the old name.
            s = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING broadcast below.
        if ((playlist != null) && (filename != null) && (!"".equals(filename)))
        {
            setStatus(PlaylistStatus.SAVING);

            // This replaces the loader field. Because the status is SAVING, onDestroy will not
            // cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
            {
                return;
            }
            try
            {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                // Broadcast to any activities that the playlist has been saved
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error tail, so a successful save never also broadcasts
                // an error.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        //------------------------------------------------
        // We have to have had an exception or something
        // did not go right if we make it this far
        //------------------------------------------------
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, (String)null);
    }

    //--------------------------------------------
    // Interface
    //--------------------------------------------

    private static final String STATUS_PREF = "STATUS";
    private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager";
    /**
     * Set the playlist status after it changes.
     *
     * @param s the new playlist status
     */
    private void setStatus(PlaylistStatus s)
    {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status = s;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString(STATUS_PREF, s.name());
                // commit() writes the value to disk before returning, so the static state checks
                // read the new status.
                edit.commit();
            }
        }
    }

    //--------------------------------------------
    // Helpers
    //--------------------------------------------

    /**
     * Broadcast playlist error
     *
     * @param filename    name of file involved in operation
     * @param playlistId  id of operation's playlist
     */
    private void broadcastError(String filename, String playlistId)
    {
        // Tell any listening components what went wrong
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries the current status, so each caller sets the error or cancel status
        // before calling this.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    //--------------------------------------------
    // State Helpers for static methods
    //--------------------------------------------

    /**
     * Is a playlist expanding?
     *
     * @param context context the prefs API uses
     * @return whether a playlist is expanding
     */
    static boolean isExpanding( ContextWrapper context )
    {
        PlaylistStatus s = getStatus(context);
        return ( ( s == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Is a playlist loading or expanding?
     *
     * @param context context the prefs API uses
     * @return whether a playlist is loading or expanding
     */
    static boolean isLoading( ContextWrapper context )
    {
        PlaylistStatus s = getStatus(context);
        // EXPANDING also counts as loading.
        return ( ( s == PlaylistStatus.LOADING ) || ( s == PlaylistStatus.EXPANDING ) );
    }

    /**
     * Is a playlist saving or expanding?
     *
     * @param context context the prefs API uses
     * @return whether a playlist is saving or expanding
     */
    static boolean isSaving( ContextWrapper context )
    {
        PlaylistStatus s = getStatus(context);
        // EXPANDING also counts as saving, because an expansion may end with a save.
        return ( ( s == PlaylistStatus.SAVING ) || ( s == PlaylistStatus.EXPANDING ) );
    }

    public static String getPrefix()
    {
        // This matches the start of the action strings and PREFS_NAME, but not the extra keys,
        // which lack the Podcast38488 part.
        return "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * The cache is static, so it is shared process-wide and outlives any one service instance.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
}
