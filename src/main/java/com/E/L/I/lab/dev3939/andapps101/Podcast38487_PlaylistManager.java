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
import java.util.concurrent.TimeUnit;

/**
 * Manages loading, expanding and saving {@link Playlist}s.
 * These operations do nontrivial work, so they run on the service's worker thread.
 */
public class Podcast38487_PlaylistManager extends IntentService {
	
	/**
	 * Volatile because onStartCommand() and onDestroy() read and cancel these on the main thread
	 * while onHandleIntent() replaces them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// setting the status field should always be accompanied 
	// by an update of the status stored in shared prefs via setStatus()
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true here, in onStartCommand(). Once set, every later LOAD or EXPAND
	 * handled by this instance is reported as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so it outlives a single service instance. EXPAND and SAVE both read it, and are
	 * reported as errors while it is still null.
	 */
	private static Playlist currentPlaylist; // set from initial load; replaced after expanding
	private LocalBroadcastManager broadcastManager;

	/**
	 * The prefix minus its trailing dot also serves as the shared prefs file name in getStatus()
	 * and setStatus().
	 */
	public static String getPrefix() {
		return "com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.";
	}

	/**
	 * The name passed to super names the worker thread.
	 */
	public Podcast38487_PlaylistManager() {
		super("Podcast38487_PlaylistManager");
	}

	/**
	 * Creates an intent for the LOAD action with the {@link #EXTRA_FILENAME} extra already embedded.
	 * 
	 * @param context  Context for new intent.
	 * @param filename Name of file to load from.
	 * @return Fully configured intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        // The max age of 0 set below turns off the staleness check in loadPlaylist(). Intents
        // without the extra default to one day instead.
        final Intent playlistIntent =
        		new Intent(ACTION_LOAD,
        				null, context, Podcast38487_PlaylistManager.class);
		
		// embed filename
		playlistIntent.putExtra(Podcast38487_PlaylistManager.EXTRA_FILENAME, filename);
		// indicate that a stale file is acceptable (to avoid unwanted reload)
		playlistIntent.putExtra(Podcast38487_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);

		return playlistIntent;
	}

	/**
	 * Loads the filename into a playlist, and returns it.
	 * 
	 * @param filename
	 * @param maxAgeMillisecs
	 * @return null if not loaded
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;

		// Instanciate the loader, which will back load the playlist.
		// Loading is synchronous, on the worker thread.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// Timestamp taken before loading, so the time spent loading does not count toward
				// the file's age.
				long timeBeforeLoading = System.currentTimeMillis();
				loader.load(this, filename);

				// get out if Playlist loader cancelled or failed
				if (loader.isCancelled() || loader.hasFailed()) {
					// Returns null; a failed load is recorded as ERROR_LOADING. onHandleIntent()
					// then broadcasts either the cancel or PLAYLIST_NOT_LOADED.
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}

				// get file age
				long fileAgeMillisecs = timeBeforeLoading - loader.timestamp;

				// A max age of zero or less skips the check. A negative age means a file timestamp
				// in the future, which counts as stale. Example: max 86,400,000 ms (one day), age
				// 90,000,000 ms gives STALE and null.
				if(maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent() stores the playlist in
				// currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);

			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is an IOException, so this catch must stay ahead of the
				// general one.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}		
		}
		return playlist;
	}
	
	// Accessors

	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// The prefs file name must match the one setStatus() writes, or UNKNOWN is always
		// returned.
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		
		// get app prefs for this service
		final SharedPreferences playlistManagerPrefs =
				contextWrapper.getSharedPreferences(Podcast38487_PlaylistManager.getPrefix().substring(0, 
						Podcast38487_PlaylistManager.getPrefix().length() - 1), MODE_PRIVATE);
		
		// abort if no prefs set
		if (playlistManagerPrefs != null) {
			// check for status key
			if(playlistManagerPrefs.contains("STATUS")) {
				final String statusString = 
						playlistManagerPrefs.getString("STATUS",
								PlaylistStatus.UNKNOWN.name());
				
				// valueOf() throws IllegalArgumentException if the stored string is not the name
				// of a current enum constant.
				playlistStatus = PlaylistStatus.valueOf(statusString);
			}
		}
		
		return playlistStatus;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves playlist to file. Called on the worker thread from onHandleIntent().
	 * @param playlist
	 * @param filename
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// The status is set before broadcasting because broadcastError() sends the current status.
		// The filename in the broadcast may be null or empty.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} 
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		
		if (loader == null) {
			return;
		}
		
		try {
			loader.save(this, filename);
			
			// broadcast that playlist was saved and the filename
			setStatus(PlaylistStatus.SAVED);
			
			final Intent savedIntent = new Intent();
			savedIntent.setAction(ACTION_PLAYLIST_SAVED);
			savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
			savedIntent.putExtra(EXTRA_FILENAME, filename);
			// broadcastManager is assigned in onCreate(), which runs before any intent reaches the
			// worker thread.
			broadcastManager.sendBroadcast(savedIntent);
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Note service is not in a synchronized block. Centralizes all status change operations. Ensures that
	 * every status change is immediately recorded.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// commit() writes synchronously, so getStatus() from another component sees the new value
		// as soon as this returns.
		final SharedPreferences playListManagerPrefs = this.getSharedPreferences(
				Podcast38487_PlaylistManager.getPrefix().substring(0, 
						Podcast38487_PlaylistManager.getPrefix().length() - 1), MODE_PRIVATE);
		
		if (playListManagerPrefs != null) {
			final SharedPreferences.Editor editor = playListManagerPrefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}
	
	/**
	 * Broadcast playlist error.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries whatever status was set last, so callers must call setStatus() before this.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status, so it works even when no service instance is running.
		return (getStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus==PlaylistStatus.LOADING
				|| currentStatus==PlaylistStatus.EXPANDING);
	}
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		final PlaylistStatus currentStatus = getStatus(contextWrapper);
		return (currentStatus==PlaylistStatus.SAVING
				|| currentStatus==PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Clean up when service is no longer needed.
	 */
	@Override
	public void onDestroy() {
		// clean up
		if (status != PlaylistStatus.SAVING) {			

			// cancel playlist loader
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}					
		}

		// cancel playlist expander
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/**
	 * Parses intent and launches appropriate background task.
	 * Note: This method is invoked on the separate worker thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time, in order, on a single worker thread.
		if (intent != null) {
			final String action = intent.getAction();

			/**
			 * Load action
			 */
			if (ACTION_LOAD.equals(action)) {

				// LOADING is recorded before the filename is checked, so status queries report
				// LOADING even for a request that fails validation.
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// find out how much time is allowed for resuming from a persisted playlist file
				final long maxFileAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS,
						TimeUnit.DAYS.toMillis(1)
						);

				/**
				 * Don't have a filename? Can't do anything.
				 */
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {

					/**
					 * Have a filename? Load it.
					 */
					Playlist playlist = loadPlaylist(filename, maxFileAgeMillisecs);

					// the user cancelled the load
					if (cancelled == true ||
							(loader != null && loader.isCancelled()) || 
							(expander != null && expander.isCancelled())) {
						// Any earlier cancel, or a cancelled loader or expander from before, makes
						// this load report as cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}

					/** 
					 * Failure. Playlist object did not load.
					 * Playlist === null	
					 */					
					if (playlist == null) {
						// Action is complete. There was an error and load failed. Broadcast result.
						final Intent notFoundIntent = new Intent();
						notFoundIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
						notFoundIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notFoundIntent.putExtra(EXTRA_STATUS, status.name());
						notFoundIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notFoundIntent);
						return;
					}

					/**
					 * Success. Do what we have to do when playlist object DID load.
					 * Playlist !== null
					 */			
					if (playlist != null) {

						// Action is complete. There was success and load succeeded. Broadcast result.
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// Stored before broadcasting, so receivers of PLAYLIST_LOADED can read it
						// through getCurrentPlaylist().
						currentPlaylist = playlist;									

						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);

						return;
					}										
				}
			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				String filename;

				// get current playlist. Will be expanded according to expandee
				final Playlist oldest = currentPlaylist;

				if (oldest == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}								

				// oldest should never be null here
				String idOfPlaylistBeingExpanded = oldest.id;

				// get expansion arrays
				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID,0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				// boolean indicates whether to save after expanding. If no filename - don't bother
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename is not "", so the extra still decides. savePlaylist() then
				// rejects it with ERROR_SAVING.
				final boolean saveAfterExpanding = 
						(("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))); 

				Playlist expanded = null;

				if (cancelled == true) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldest.id);
					return;
				} else if (oldest != null) {

					final Resources resources = this.getResources();
					if (resources != null) {

						// The expander reuses the old playlist's id and name, so the expanded
						// playlist keeps the same id.
						expander = new Playlist.PlaylistExpander(oldest.id, oldest.title);

						if (expander != null) {
							// getStringArray() throws Resources.NotFoundException for an id that
							// is missing, including the default 0.
							final String[] files = resources.getStringArray(filesResourceId);
							final String[] titles = resources.getStringArray(titlesResourceId);
							final String[] descriptions = resources.getStringArray(descriptionsResourceId);
							final String[] trackTypes = resources.getStringArray(trackTypesResourceId);

							// setup expander with delegate data
							expander.shuffleMode = oldest.shuffleMode;
							expander.repeatMode = oldest.repeatMode;

							expanded = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// user cancelled expander
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, idOfPlaylistBeingExpanded);
					return;
				} else if (expanded != null) {
					// expanding succeeded and produced a product

					setStatus(PlaylistStatus.EXPANDED);

					// pass to audio service
					AudioService.onPlaylistExpanded(oldest);

					/**
					 * Broadcast that playlist was expanded and pass its id.
					 */
					if (expanded != null) {
						// Action is complete. There was success and expand succeeded. Broadcast result.
						final Intent expandedIntent = new Intent();
						expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);		

						// Replaced only after AudioService was handed the old playlist, and before
						// the broadcast, so receivers see the expanded one.
						currentPlaylist = expanded;

						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}

					/**
					 * Flag is set! Expansion succeeded. Save to file...
					 */
					if(saveAfterExpanding) {
						// The save runs within the same intent, so the status moves from EXPANDED
						// on to SAVING and then SAVED or ERROR_SAVING.
						savePlaylist(expanded, filename);
					}

				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, idOfPlaylistBeingExpanded);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is recorded before the null check in savePlaylist(). A missing current
				// playlist then becomes ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				// get current playlist. Will be saved to to file.
				final Playlist playlist = currentPlaylist;								

				String filename = null;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel is handled in onStartCommand()

			}
		}
	}

	
	/**
	 * Handles the cancel action immediately, before the intent is queued for the worker thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Runs on the main thread before the intent is queued, so a cancel reaches work that is
		// already running. The cancel intent still goes to super and is ignored in
		// onHandleIntent().
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// react to cancel									
			cancelled = true;

			// cancel playlist loader
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}					

			// cancel playlist expander
			if ( expander != null) {
				expander.cancel();
			}					
			// Triggers onDestroy(), which does its own cancel checks.
			stopSelf();					
		}				
				
		return super.onStartCommand(intent, flags, startId);
	}

	// Intent actions
	public static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";
	public static final String ACTION_LOAD = getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE = getPrefix() + "action.SAVE";
	
	// Broadcast actions
	public static final String ACTION_PLAYLIST_LOADED = getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED = getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR = getPrefix() + "broadcast.ERROR"; // does not provide error detail

	// Extras
	public static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS";
	/**
	 * Extra keys use their own fixed prefix rather than getPrefix(), so senders and receivers must
	 * use these constants.
	 */
	public static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID";

}
