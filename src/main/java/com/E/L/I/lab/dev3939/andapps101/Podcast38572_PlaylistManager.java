/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, handing results to other components through the static sPlaylist and through
 * local broadcasts. Each step records a PlaylistStatus both in a field and in shared preferences,
 * so the static readStatus, isLoading, isSaving and isExpanding helpers can report progress
 * without a reference to the service. Expand and save work on whatever playlist is in sPlaylist,
 * so a load or setCurrentPlaylist has to come first. A cancel intent is caught in onStartCommand
 * on the main thread, before queueing, and sets flags and loader or expander state that the
 * running handler checks.
 */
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
 * An {@link IntentService} subclass for loading/expanding/saving playlists in a background thread.
 */
public class Podcast38572_PlaylistManager extends IntentService {
	public Podcast38572_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Podcast38572_PlaylistManager");
	}
	/**
	 * Static, so it outlives a single service instance: a successful load or expand replaces it,
	 * and expand and save read it.
	 */
	private static Playlist sPlaylist = null;  //current open playlist
	/**
	 * Utility method for generating a load-playlist intent
	 */
	static Intent newLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, because that check only
		// runs when maxAge is greater than 0.
		Intent result = new Intent(Constants.ACTION_LOAD, null, context, Podcast38572_PlaylistManager.class);
		result.putExtra(Extras.FILENAME, filename);
		result.putExtra(Extras.MAX_AGE_MILLISECS, 0L);
		return result;
	}

	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread; savePlaylist also replaces it with a saving loader.
	 */
	private volatile Playlist.PlaylistLoader storage;
	private volatile Playlist.PlaylistExpander expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Read back by broadcastError and by the not-loaded broadcast, so it must be set before either
	 * of them is sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set to true only by a cancel intent, and checked by the load and expand handlers after or
	 * before their blocking work.
	 */
	private volatile boolean cancelled;
	static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.";
	/**
	 * Action names that intents and broadcasts use; the ACTION_PREFIX here is a copy of the outer
	 * constant, so both build the same strings.
	 */
	interface Constants {
		static final String ACTION_PREFIX = Podcast38572_PlaylistManager.ACTION_PREFIX;
		static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager";
		static final String BROADCAST_ACTION_PREFIX = Constants.ACTION_PREFIX + "broadcast.";
		static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
		static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
		static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
		static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
		static final String BROADCAST_ERROR = BROADCAST_ACTION_PREFIX + "ERROR";
		static final String ACTION_LOAD = Constants.ACTION_PREFIX + "action.LOAD";
		static final String ACTION_EXPAND = Constants.ACTION_PREFIX + "action.EXPAND";
		static final String ACTION_SAVE = Constants.ACTION_PREFIX + "action.SAVE";
		static final String ACTION_CANCEL = Constants.ACTION_PREFIX + "action.CANCEL";
	}
	/**
	 * Keys of the intent extras; note that this prefix differs from the action prefix.
	 */
	interface Extras {
		static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.";
		static final String FILENAME = Extras.EXTRA_PREFIX + "FILENAME";
		static final String PLAYLIST_ID = Extras.EXTRA_PREFIX + "PLAYLIST_ID";
		static final String STATUS = Extras.EXTRA_PREFIX + "STATUS";
		static final String FILES_RES_ID = Extras.EXTRA_PREFIX + "FILES_RES_ID";
		static final String TITLES_RES_ID = Extras.EXTRA_PREFIX + "TITLES_RES_ID";
		static final String DESCRIPTIONS_RES_ID = Extras.EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
		static final String TRACK_TYPES_RES_ID = Extras.EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
		static final String SAVE_AFTER_EXPANDING = Extras.EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
		static final String MAX_AGE_MILLISECS = Extras.EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored value is turned back into the
	 * enum with valueOf, so it has to be a constant name, as setStatus writes.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				result = PlaylistStatus.valueOf(s);
			}
		}
		return result;
	}

	/**
	 * Whether a playlist is currently being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return Podcast38572_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here, and isSaving counts it as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = Podcast38572_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = Podcast38572_PlaylistManager.readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	public static String getActionPrefix() {
		return Constants.ACTION_PREFIX;
	}

	/**
	 * Sets the playlist that the expand and save actions work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast38572_PlaylistManager.sPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return Podcast38572_PlaylistManager.sPlaylist;
	}
 
	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast manager is always set
		// before a handler sends anything.
		this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, so only a load in progress is cancelled when the
		// service is destroyed.
		if (this.status != PlaylistStatus.SAVING && this.storage != null) {
			if (this.storage.isRunning() || this.storage.isPending()) {
				this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		// The expander is cancelled in every status, including during a save that follows an
		// expand.
		if (this.expander != null) {
			if (this.expander.isRunning() || this.expander.isPending()) {
				this.expander.cancel();
			}
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Defaults to one day
				final long maxAge = intent.getLongExtra(Extras.MAX_AGE_MILLISECS, 86400000L);
				Playlist playlist = null;

				// === LOAD ===
				if (filename == null || "".equals(filename)) {
					// No filename, no loading
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
				} else {
					// Load, check cancelled, if not then broadcast result
					playlist = this.loadPlaylist(filename, maxAge);
					// Any one of three signals counts as a cancel: the service flag, a cancelled
					// loader, or an expander that is still cancelled from an earlier expand.
					if (this.cancelled || (this.storage != null && this.storage.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						this.broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent localIntent = new Intent();
							localIntent.setAction(Constants.BROADCAST_PLAYLIST_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
							// sPlaylist is replaced only after a successful, uncancelled load, so
							// expand and save then work on the new playlist.
							Podcast38572_PlaylistManager.sPlaylist = playlist; 
							localIntent.putExtra(Extras.FILENAME, filename);
							localIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
							this.broadcastManager.sendBroadcast(localIntent);
						}
					} else {
						// The status sent here was set by loadPlaylist: STALE, NOT_FOUND or
						// ERROR_LOADING.
						Intent localIntent = new Intent();
						localIntent.setAction(Constants.BROADCAST_PLAYLIST_NOT_LOADED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						localIntent.putExtra(Extras.STATUS, this.status.name());
						localIntent.putExtra(Extras.FILENAME, filename);
						this.broadcastManager.sendBroadcast(localIntent);
					}
				}
			} else if (Constants.ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = Podcast38572_PlaylistManager.sPlaylist;

				// === EXPAND ==
				if (playlist == null) {
					// Nothing to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String)null, (String)null);
					return;
				}
				// Each of these is an array resource id that is passed straight to getStringArray
				// below.
				final int filesIndex = intent.getIntExtra(Extras.FILES_RES_ID, 0);
				final int titlesIndex = intent.getIntExtra(Extras.TITLES_RES_ID, 0);
				final int descsIndex = intent.getIntExtra(Extras.DESCRIPTIONS_RES_ID, 0);
				final int typesIndex = intent.getIntExtra(Extras.TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				// Only the flag and an empty filename are checked here; a null filename still
				// passes, and savePlaylist then ends with ERROR_SAVING.
				final boolean saveAfterExpanding = intent.getBooleanExtra(Extras.SAVE_AFTER_EXPANDING, false) && !"".equals(filename);
				// Kept because playlist is reassigned to the expanded result, while the error
				// broadcasts below name the original id.
				final String prevPlaylistId = (playlist == null) ? null : playlist.id;

				// 1. Expand
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError((String)null, playlist.id);
					playlist = null;
					return;
				} else if (playlist != null) {
					// playlist != null
					final Resources resources = this.getResources();
					if (resources != null) {
						// The expander takes the id and title at construction and copies the rest
						// of the metadata before expand runs.
						this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						if (this.expander != null) {
							final String[] files = resources.getStringArray(filesIndex);
							final String[] titles = resources.getStringArray(titlesIndex);
							final String[] descriptions = resources.getStringArray(descsIndex);
							final String[] trackTypes = resources.getStringArray(typesIndex);
							this.expander.description = playlist.description;
							this.expander.language = playlist.language;
							this.expander.category = playlist.category;
							this.expander.imageUrl = playlist.imageUrl;
							playlist = this.expander.expand(files, titles, descriptions, trackTypes).build();  // expand blocks this thread			
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				}

				// A cancel during expansion wins over any result, so a built playlist is dropped
				// and sPlaylist keeps the old one.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError((String)null, prevPlaylistId);
				} else					
				if (playlist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// This gets the playlist from before expansion, since sPlaylist is only
					// replaced a few lines below.
					AudioService.onPlaylistExpanded(Podcast38572_PlaylistManager.sPlaylist);
					
					// 2. Broadcast
					if (playlist != null) {
						Intent localIntent = new Intent();
						localIntent.setAction(Constants.BROADCAST_PLAYLIST_EXPANDED);
						localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
						Podcast38572_PlaylistManager.sPlaylist = playlist;
						localIntent.putExtra(Extras.PLAYLIST_ID, playlist.id);
						this.broadcastManager.sendBroadcast(localIntent);
	
						// 3. And save the card, if wanted
						if (saveAfterExpanding) {
							// savePlaylist moves the status on to SAVING and then SAVED or
							// ERROR_SAVING, so EXPANDED does not stay the final status.
							this.savePlaylist(playlist, filename);
						}
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError((String)null, prevPlaylistId);
				}
			} else if (Constants.ACTION_SAVE.equals(action)) {
				// Saves the shared playlist; if none is set, savePlaylist reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(Extras.FILENAME);
				final Playlist playlist = Podcast38572_PlaylistManager.sPlaylist;
				this.savePlaylist(playlist, filename);
			} else if (Constants.ACTION_CANCEL.equals(action)) {
				// === CANCEL === (handled in onStartCommand)
			}
		}
	}


	/**
	 * Returns null on cancel, failure, staleness, a missing file or an I/O error, and records a
	 * status for each case except cancel, which onHandleIntent reports. An age below zero, a
	 * timestamp later than the start, also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		this.storage = new Playlist.PlaylistLoader();
		if (this.storage != null) {
			try {
				PlaylistStatus failStatus = null;

				// Taken before load, so the age is measured from when loading began.
				long startTime = System.currentTimeMillis();
				this.storage.load(this, filename);
				if (this.storage.isCancelled() || this.storage.hasFailed()) {
					// Nothing loaded. A failed load records ERROR_LOADING; a cancelled one is
					// left to the caller.
					if (this.storage.hasFailed()) {
						this.setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return result;
				} else {
					long playlistAge = startTime - this.storage.timestamp;
					if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge)) {
						failStatus = PlaylistStatus.STALE;
					}
				}
				if (failStatus == null) {
					// The playlist is built only when the data is fresh enough; a stale load
					// returns null.
					result = this.storage.createPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				} else {
					this.setStatus(failStatus);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}
	
	
	/**
	 * Rejects a null playlist and a null or empty filename with ERROR_SAVING. Otherwise it saves
	 * through a loader that wraps the playlist and broadcasts either the saved filename or an
	 * error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} else {
			this.setStatus(PlaylistStatus.SAVING);
			// Storing the saving loader in the field lets a cancel intent reach it through
			// onStartCommand.
			this.storage = new Playlist.PlaylistLoader(playlist);
			if (this.storage != null) {
				try {
					this.storage.save(this, filename);
					this.setStatus(PlaylistStatus.SAVED);
					// 2. And broadcast that it's saved.
					Intent localIntent = new Intent();
					localIntent.setAction(Constants.BROADCAST_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT); 
					localIntent.putExtra(Extras.FILENAME, filename);
					this.broadcastManager.sendBroadcast(localIntent);
				} catch (IOException e) {
					e.printStackTrace();
					this.setStatus(PlaylistStatus.ERROR_SAVING);
					this.broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Store the status value in a field and also in shared preferences.
	 */
	private void setStatus(PlaylistStatus value) {
		this.status = value;
		SharedPreferences prefs = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", value.name());
				// commit writes synchronously, so readStatus called from another component sees
				// the new value once this returns.
				editor.commit();
			}
		}
	}
	
	
	/**
	 * Broadcast an error - at least the status is broadcast. 
	 * @param filename Optional.  Omitted if null.
	 * @param playlistId Optional.  Omitted if null.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sends whatever status was set last, so every caller sets an error status before calling
		// this.
		Intent localIntent = new Intent();

		localIntent.setAction(Constants.BROADCAST_ERROR);
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);

		localIntent.putExtra(Extras.STATUS, this.status.name());
		if (filename != null) {
			localIntent.putExtra(Extras.FILENAME, filename);
		}
		if (playlistId != null) {
			localIntent.putExtra(Extras.PLAYLIST_ID, playlistId);
		}

		this.broadcastManager.sendBroadcast(localIntent);
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {		
		// Runs on the main thread before the intent is queued, so a cancel takes effect while an
		// earlier intent is still being handled; super still queues the cancel, and onHandleIntent
		// then does nothing with it.
		if (intent != null) {
			String action = intent.getAction();
			if (Constants.ACTION_CANCEL.equals(action)) {
				this.cancelled = true;
				
				if (this.storage != null) {
					// Tell the loader to stop what it's doing: either stop loading or saving.
					this.storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (this.expander != null) {
					this.expander.cancel();
				}
				// Once the service stops, onDestroy cancels any loader or expander that is still
				// running or pending.
				this.stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);		
	}
}
