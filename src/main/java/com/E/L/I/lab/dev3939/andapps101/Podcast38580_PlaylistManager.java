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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * 
 */
public class Podcast38580_PlaylistManager extends IntentService {

	/**
	 * The shared-preferences name is this prefix minus its trailing dot; getStatus and setStatus
	 * must strip the same single character to use the same file.
	 */
	private static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.";
	private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "broadcast.";
	/**
	 * Extras use a different prefix from actions, so senders must use the EXTRA_ constants rather
	 * than build keys from ACTION_PREFIX.
	 */
	private static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.";
	
	//-------------- Actions the PlaylistManager can accept ----------------

	/**
	 * Loads the specified playlist and sets it to be the current playlist.
	 * The extra EXTRA_FILENAME specifies the filename to be loaded.
	 */
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Expands the playlist currently loaded by PlaylistManager, the newly
	 * expanded playlist becomes the new "current" playlist.
	 */
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	 * Saves the currently-loaded playlist.
	 * The extra EXTRA_FILENAME specifies the filename to save as.
	 */
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Immediately cancels a loadPlaylist or expandPlaylist operation if
	 * one is in progress, aborting all playlist loading/expanding activity.
	 */
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	//-------------- Broadcasts PlaylistManager can send ----------------
	
	/**
	 * Broadcast indicating playlist was successfully loaded. Provides new
	 * PLAYLIST_ID and the PLAYLIST_FILENAME that was loaded.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";

	/**
	 * Broadcast indicating playlist was not loaded
	 */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast indicating playlist was successfully expanded. Provides new
	 * PLAYLIST_ID of the newly-expanded playlist.
	 */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
	
	/**
	 * General error broadcast. Includes the status of PlaylistManager at time
	 * of failure, plus any PLAYLIST_ID or FILENAME subject of the failure, if
	 * those are known.
	 */
	public static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

	/**
	 * Broadcast indicating playlist was successfully saved.
	 */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
	
	//-------------- Extras that can be passed to or received from PlaylistManager ----------------
	
	/**
	 * The filename to load a playlist from or to save a playlist to
	 */
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

	/**
	 * The resource ID of a string array with the files to expand a playlist from
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * The resource ID of a string array with the titles for the files to expand the playlist from.
	 * Needs to be an string array of the playlist titles.
	 */
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

	/**
	 * The resource ID of a string array with the descriptions for the files to expand the playlist from.
	 * Needs to be an string array of the playlist descriptions.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

	/**
	 * The resource ID of a string array with the track types for the files to expand the playlist from.
	 * Needs to be an string array of the playlist track types.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	
	/**
	 * Specifies whether to save the playlist after expanding it.
	 * If true, filename must also be provided.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The maximum age of a saved-playlist file in milliseconds. If the saved playlist
	 * file is older than this, PlaylistManager will consider it to be "stale"
	 * and will refuse to load it.  Set to 0 to disable staleness-checking.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * An extra provided in a broadcast indicating the current status
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	
	/**
	 * An extra provided in broadcasts indicating a playlist ID,
	 * either a playlist loaded, expanded or saved successfully.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	
	/**
	 * Static so the loaded playlist outlives this service instance, which stops once its queue is
	 * empty; EXPAND and SAVE both read it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;

	/** Whether an active operation has been cancelled. */
	private volatile boolean cancelled;
	
	/**
	 * Broadcast Manager for sending broadcasts about load-result
	 * activities back to the calling activity.
	 */
	private LocalBroadcastManager broadcaster;
	
	/** Private variable to hold the current playlist status */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	

	public Podcast38580_PlaylistManager() {
		super("Podcast38580_PlaylistManager");
	}
	
	/** Creates an intent for use by the UI thread
	 * @param filename The filename to load the playlist from
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38580_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so this load accepts a saved file of any
		// age; without the extra the default is one day.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return intent;
	}
	
	/** Returns our ACTION_PREFIX */
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Convenience method for broadcast receivers and others who want to know
	 * the playlist status. Fetches the information from shared preferences.
	 * @param context ContextWrapper (e.g., Activity) to read preferences from
	 * @return the current status of the playlist.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Stays UNKNOWN when no status has been stored yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp  = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains("STATUS")) {
				String statusName = sp.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException if the stored name matches no
				// PlaylistStatus constant, e.g. after one is renamed.
				status = PlaylistStatus.valueOf(statusName);
			}
		}

		return status;
	}
	
	
	static void setCurrentPlaylist(Playlist currentlyLoadedPlaylist) {
		currentPlaylist = currentlyLoadedPlaylist;
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// A new loader per load, kept in the field so a cancel from onStartCommand or onDestroy
		// can reach it.
		storage = new Playlist.PlaylistLoader();
		Playlist playlist = null;
		if (storage != null) {
			try {
				// The time is taken before load, so the measured age excludes the time spent
				// reading the file.
				long currentTimeMillis = System.currentTimeMillis();
				storage.load(this, filename);
				
				// If the loader was cancelled or failed without throwing, null is returned with
				// CANCELLED_LOADING or ERROR_LOADING.
				if (!storage.isCancelled() && !storage.hasFailed()) {
					// Example: saved at 1,000 ms and now 86,401,000 ms gives an age of 86,400,000,
					// equal to the one-day default and still fresh; one millisecond more is stale.
					long ageInMillis = currentTimeMillis - storage.timestamp;
					// A negative age means the stored timestamp is ahead of the clock and is
					// treated as stale too; a maxAgeMillis of 0 or less skips both checks.
					if ((maxAgeMillis > 0) && ((ageInMillis < 0L) || ageInMillis > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = storage.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before the caller sends the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else {
					setStatus(storage.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fe) {
				// FileNotFoundException is an IOException, so it is handled first to report
				// NOT_FOUND rather than ERROR_LOADING.
				playlist = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				io.printStackTrace();
				playlist = null;
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/** Returns true if the last operation was ACTION_EXPAND 
	 * and it is still in progress */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/** Returns true if the last operation was ACTION_LOAD or ACTION_EXPAND 
	 * and it is still in progress */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	/** Returns true if the last operation was ACTION_SAVE or ACTION_EXPAND 
	 * and it is still in progress */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename fails at once; the error broadcast omits a
		// null filename.
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in storage, where onDestroy checks the SAVING status before deciding whether to
			// cancel it.
			storage = new Playlist.PlaylistLoader(playlist);
			if (storage != null) {
				try {
					storage.save(this, filename);

					// SAVED is stored before the broadcast so receivers calling getStatus see it.
					setStatus(PlaylistStatus.SAVED);
					// send an intent letting UI know the new filename
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * This method ensures that all status changes are consistently stored
	 * in private variable and preference database.
	 * @param newStatus
	 */
	private void setStatus(PlaylistStatus newStatus) {
		// The field is set first because broadcastError reads it right after a failed step.
		status = newStatus;
		// store the status in the preference database so
		// that other components can find out if activity
		// is in progress
		SharedPreferences sp  = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the new status is on disk before any broadcast
				// that follows; with apply a receiver calling getStatus could read the previous
				// value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Broadcast an error with the current status included, plus any parameters
	 * known. Accepts null for filename and for recordId.
	 * @param filename
	 * @param recordId
	 */
	private void broadcastError(String filename, String recordId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the value last passed to setStatus, so callers set the error status before
		// calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (recordId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, recordId);
		}
		broadcaster.sendBroadcast(intent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Needed before any intent is handled, since every result is reported through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// cancel a pending load unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if ((storage != null) && (storage.isPending() || storage.isRunning())) {
				// Setting the state marks the loader cancelled; onHandleIntent checks isCancelled
				// after load returns.
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		// cancel a pending expansion
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// With no max-age extra the limit is one day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// send an intent letting UI know the new playlist
							// was loaded.
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced only on success, so a failed or stale load leaves the
							// previous playlist current.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(loadedIntent);
						}
					} else {
						// Carries the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcaster.sendBroadcast(notLoadedIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				/** set up a reference to the currently-loaded playlist
				 * so we can expand from it; in particular, it contains
				 * the record ID we will pass to expander.
				 */
				Playlist loadedPlaylist = currentPlaylist;
				if (loadedPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					String recordId = loadedPlaylist.id;
					String filename;
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					// Each id must name a string array resource; getStringArray throws
					// Resources.NotFoundException for 0 or any unknown id.
					int recId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int tiId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int deId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int ttId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// Only an empty filename suppresses saving; a null one with the flag set
					// reaches savePlaylist, which reports ERROR_SAVING.
					boolean saveOnCompletion = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist mergedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedPlaylist.id);
						return;
					}
					else if (loadedPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.title);
							if (expander != null) {
								files = res.getStringArray(recId);
								titles = res.getStringArray(tiId);
								descriptions = res.getStringArray(deId);
								trackTypes = res.getStringArray(ttId);

								// Shuffle and repeat are copied from the loaded playlist.
								expander.shuffleMode = loadedPlaylist.shuffleMode;
								expander.repeatMode = loadedPlaylist.repeatMode;
								mergedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// As in LOAD, cancellation takes precedence over the result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, recordId);
					} else if (mergedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, recordId);
					} else {
						// send a status that the playlist was successfully
						// expanded
						setStatus(PlaylistStatus.EXPANDED);
						// tell AudioService its playlist has changed externally
						AudioService.onPlaylistExpanded(loadedPlaylist);
						if (mergedPlaylist != null) {
							// send an intent letting UI know the playlist
							// was expanded.
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The merged playlist becomes current only after EXPANDED is stored.
							currentPlaylist = mergedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, mergedPlaylist.id);
							broadcaster.sendBroadcast(expandedIntent);
						}
						if (saveOnCompletion) {
							// Runs on the same worker thread, so status goes EXPANDED, SAVING,
							// then SAVED or ERROR_SAVING.
							savePlaylist(mergedPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here because ACTION_CANCEL is handled
				// in onStartCommand.
			}
		}
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so a cancel takes effect while
    	// onHandleIntent is still busy with an earlier intent.
    	if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
    		// set a flag that we have been cancelled, so that onHandleIntent
    		// can check it and return with status CANCELLED_LOADING instead
    		// of ERROR_LOADING.
    		cancelled = true;
    		if (storage != null) {
				storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    		}
    		if (expander != null) {
    			expander.cancel();
    		}
    		// stop the service
    		stopSelf();
    	}
        // The cancel intent is still queued; onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
