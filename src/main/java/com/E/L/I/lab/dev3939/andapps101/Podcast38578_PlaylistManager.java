/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * keeps the current playlist in a static field and reports each outcome as a local broadcast. A
 * LOAD reads a file through a PlaylistLoader and accepts it only if its timestamp falls within the
 * requested age. An EXPAND builds a new playlist from four string-array resources with a
 * PlaylistExpander and can chain into a save, while a SAVE writes the shared playlist to a file.
 * Outcomes are recorded as a PlaylistStatus, both in a field and in private shared preferences, so
 * the static query methods can report progress to other components. A CANCEL intent is intercepted
 * in onStartCommand on the main thread, where it flags the running loader or expander while the
 * worker is still busy.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results through local broadcasts.
 */
public class Podcast38578_PlaylistManager extends IntentService {
    /**
     * Set only by a CANCEL intent and never reset, so it stays true for the rest of this service
     * instance's life; volatile because it is written on the main thread and read on the worker.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy, on the
     * main thread, can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Carries the playlist object between requests and to other classes, because the broadcasts
     * carry only its filename and ID.
     */
    private static Playlist sharedPlaylist;
    /** PlaylistStatus indicating the status of the manager. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /** Broadcast manager; set in onCreate() and then used for broadcast PlaylistLoaded, etc. */
    private LocalBroadcastManager broadcastManager;


    public Podcast38578_PlaylistManager() {
        super("Podcast38578_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Action strings start with this prefix, but extra keys use a different one without
     * "Podcast38578", so extra keys cannot be built from it.
     */
    public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.";
    }

    /**
     * Explicit intent aimed at this service; a max age of 0 makes loadPlaylist skip the staleness
     * check.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.LOAD",
                null,
                context,
                Podcast38578_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L); // no age limit
        return intent;
    }

	/**
	 * Reads the same preferences file and STATUS key that setStatus writes, returning UNKNOWN when
	 * nothing has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(
	            "com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager", Context.MODE_PRIVATE);
	    if (prefs != null) {
	        if (prefs.contains("STATUS")) {
	            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
	        }
	    }
	    return result;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Podcast38578_PlaylistManager.sharedPlaylist = playlist;
	}

	/** Returns true if a playlist is being expanded. */
	static boolean isExpanding(ContextWrapper context) {
		// These checks use the persisted status, so they report the last status written, not
		// whether the service is running.
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

    /** Returns true if a playlist is being loaded or expanded. */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /** Returns true if a playlist is being saved or expanded. */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called on the worker thread with one queued intent at a time; each branch sets a status
     * before it broadcasts.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is recorded before the filename is checked, so isLoadingOrExpanding is
                // already true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                final long maxAge = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if ((filename == null) || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                // Returns null for every outcome except a fresh playlist, and leaves the reason in
                // status.
                Playlist playlist = loadPlaylist(filename, maxAge);
                    // A cancel from onStartCommand wins over the load result, replacing whatever
                    // status loadPlaylist set, even when a playlist was read.
                    if (cancelled || ((loader != null) && (loader.isCancelled())) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is stored before the broadcast is sent, so
                                // receivers can fetch it with getSharedPlaylist.
                                Podcast38578_PlaylistManager.setSharedPlaylist(playlist);
                                broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        } else {
                            // STATUS carries whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.EXPAND".equals(action)) {
                // Expands whatever playlist the static field holds, normally the one stored by an
                // earlier LOAD.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = sharedPlaylist;
                if (playlist != null) {
                    String playlistId = playlist.id;
                    // A missing resource ID extra reads as 0.
                    final int filesId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, but savePlaylist then rejects it and
                    // reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename) && (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)));
                    Playlist expandedPlaylist = null;
                    // A CANCEL handled before this request began ends it here; the return skips
                    // the status checks below.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before expand() runs, so a cancel arriving
                            // during expansion can reach it.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesId);
                                String[] titles = resources.getStringArray(titlesId);
                                String[] descriptions = resources.getStringArray(descriptionsId);
                                String[] trackTypes = resources.getStringArray(trackTypesId);
                                expander.description = playlist.description;
                                expander.category = playlist.category;
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during expand() is reported even if a playlist was built.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one before the broadcast and
                        // is also what gets saved below.
                        Podcast38578_PlaylistManager.setSharedPlaylist(expandedPlaylist);
                        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                        // The save runs on the same worker, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No shared playlist exists, so the error broadcast carries neither filename
                    // nor ID.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.SAVE".equals(action)) {
                // A null shared playlist or an empty filename is turned into ERROR_SAVING by
                // savePlaylist.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.CANCEL".equals(action)) {
                // Do nothing - handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
     * effect while the worker is still inside an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    // The loader is cancelled by setting its state directly, which it reports
                    // through isCancelled().
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, where it
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader created for a save is left alone, so a save in progress is not marked cancelled
        // when the service stops.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Worked example: maxAge 86400000 ms (24 hours), now 100000000 and timestamp 50000000 give dt
     * 50000000, which is within range, so the playlist is built and FRESH; a timestamp later than
     * now gives a negative dt and STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load() runs, so the read time is not counted toward the playlist's
                // age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed read returns null with CANCELLED_LOADING or ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dt = (now - loader.timestamp);
                    if ((maxAge <= 0) || ((dt >= 0)&&(dt <= maxAge))) {
                        result = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    	// AudioService is notified only of a fresh playlist, not a stale or failed
                    	// one.
                    	AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else {
                    setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
	private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the field with a loader that wraps the playlist, so a CANCEL during the
            // save also sets this loader's state.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcast);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}
	
    /** Sets the current status of the manager and persist it to shared preferences for later retrieval. */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /** Broadcasts an error message regarding the playlist with the requested filename or ID. */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS comes from the field, so every caller sets the status before calling this.
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcast.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Returns the last playlist loaded or expanded, or null if none has been stored.
     */
    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }
}
