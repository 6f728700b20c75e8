/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread. Each outcome is reported through a LocalBroadcastManager broadcast and a status string
 * persisted in private SharedPreferences. onHandleIntent picks loadPlaylist, the resource-driven
 * expansion or savePlaylist by intent action; successful loads and expansions replace the static
 * currentPlaylist. Cancellation arrives through onStartCommand on the main thread, which sets
 * volatile flags that the worker checks after each step. setStatus must run before broadcastError,
 * because error broadcasts carry the current status.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast38577_PlaylistManager extends IntentService {
	static final String ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String EXTRA_ACTION_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_ACTION_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_ACTION_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_ACTION_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_ACTION_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_ACTION_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_ACTION_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_ACTION_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_ACTION_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_ACTION_PREFIX + "PLAYLIST_ID";

	private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

	/**
	 * One preferences file holds the status, so the static query methods can read it from any
	 * context without a running service instance.
	 */
	static final String  SHARED_PREF_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38577." +
			"PlaylistManager";

	private static final String SHARED_PREF_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives a single intent or service instance; EXPAND works on
	 * whatever this holds and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the loader during a load and the saver during a save; volatile because onStartCommand
	 * and onDestroy touch it from the main thread while the worker uses it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Nothing in this class clears it once set, so later load and expand requests still queued on
	 * this instance end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * The zero max age turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * a LOAD intent without this extra gets a one-day limit instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast38577_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}

	/**
	 * Returns the parsed playlist, or null when the load was cancelled, failed, or found the file
	 * missing or stale; every null case except cancellation records its reason in the status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist p = null;

		this.playlistFile = new Playlist.PlaylistLoader();

		if ( null != this.playlistFile ) {
			try {
				long now = System.currentTimeMillis();
				this.playlistFile.load(this, filename);

				// A cancelled load sets no status here; onHandleIntent then sets CANCELLED_LOADING
				// itself.
				if ( playlistFile.isCancelled() || playlistFile.hasFailed() ) {
					p = null;
					if ( !playlistFile.isCancelled() ) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					// Example: with the one-day default, a file stamped 25 hours ago has an age
					// above 86,400,000 ms and is STALE; a timestamp later than now gives a
					// negative age, also STALE.
					long age = now - playlistFile.timestamp;
					// a max age of zero or less disables the age check
					if ( maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis) ) {
						p = playlistFile.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(p);
					} else {
						p = null;
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch ( FileNotFoundException e ) {
				// This catch must come before the IOException one, since FileNotFoundException is
				// its subclass; only here does a missing file get NOT_FOUND.
				p = null;
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch ( IOException e ) {
				p = null;
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return p;
	}

	public Podcast38577_PlaylistManager() {
		super("Podcast38577_PlaylistManager");
	}

	/**
	 * Reads the persisted status, so it reflects the last setStatus of any service instance, even
	 * one no longer running; UNKNOWN when nothing was stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if ( null != prefs && prefs.contains(SHARED_PREF_STATUS) ) {
			s = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}

	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast; otherwise the status goes SAVING then SAVED or ERROR_SAVING, and success
	 * broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		if ( null == p || null == filename || "".equals(filename) ) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			this.playlistFile = new Playlist.PlaylistLoader(p);

			if ( null != this.playlistFile ) {
				try {
					this.playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent);
				} catch ( IOException ioex ) {
					ioex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader still pending or running is marked cancelled, except while SAVING, when this
		// field holds the saver.
		if ( this.status != PlaylistStatus.SAVING && null != this.playlistFile && (
			playlistFile.isPending() ||
				playlistFile.isRunning()) ) {
			this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if ( null != this.playlistExpander && (
			this.playlistExpander.isPending() ||
				this.playlistExpander.isRunning()) ) {
			this.playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time in arrival order, so a queued SAVE sees
		// the playlist set by an earlier LOAD or EXPAND.
		if ( intent != null ) {
			final String action = intent.getAction();
			Playlist playlist = null;

			if ( ACTION_LOAD.equals(action) ) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if ( filename != null && !"".equals(filename) ) {
					playlist = loadPlaylist(filename, maxAge);

					// Any of the three cancel signals outranks the result, even a playlist that
					// loaded fine, and currentPlaylist is then left unchanged.
					if ( this.cancelled ||
							(null != this.playlistFile && this.playlistFile.isCancelled()) ||
							(null != this.playlistExpander && this.playlistExpander.isCancelled()) ) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if ( null != playlist ) {
						if (null != playlist) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// The status extra tells receivers whether the file was NOT_FOUND, STALE
						// or hit ERROR_LOADING.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);

						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ( ACTION_EXPAND.equals(action) ) {
				setStatus(PlaylistStatus.EXPANDING);
				// Copied to a local once, so the whole expansion uses one playlist even if
				// setCurrentPlaylist changes the static meanwhile.
				final Playlist currPlaylist = currentPlaylist;

				if ( null != currPlaylist ) {
					final String currentPlaylistId = currPlaylist.id;
					// Each extra is a string-array resource id; the four arrays are handed in this
					// order to PlaylistExpander.expand.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename still passes this test; savePlaylist then ends with
					// ERROR_SAVING instead of writing.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

			    	Playlist expandedPlaylist = null;
			    
			    	if ( this.cancelled ) {
			    		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		broadcastError(null, currPlaylist.id);
			    	} else {
			    		if ( null != currPlaylist ) {
			    			Resources res = getResources();
			    			
			        		if ( null != res ) {
			        			
			        			this.playlistExpander = 
			    					new Playlist.PlaylistExpander(currPlaylist.id, currPlaylist.title);
			        			
			        			if ( null != this.playlistExpander ) {
			        				String[] files = res.getStringArray(filesResId);
			        				String[] titles = res.getStringArray(titlesResId);
			        				String[] descriptions = res.getStringArray(descriptionsResId);
			        				String[] trackTypes = res.getStringArray(trackTypesResId);

			        				// The expanded playlist keeps the original's author, link,
			        				// description and image URL; only id and title go through the
			        				// constructor.
			        				this.playlistExpander.author = currPlaylist.author;
			        				this.playlistExpander.link = currPlaylist.link;
			        				this.playlistExpander.description = currPlaylist.description;
			        				this.playlistExpander.imageUrl = currPlaylist.imageUrl;
			        				expandedPlaylist = 
			        					this.playlistExpander.
			        						expand(files, titles, descriptions, trackTypes).build();
			        			}
			        		}
			    		}
			    	}

					// A cancel seen during expansion outranks any result, and a null result
					// without a cancel becomes ERROR_EXPANDING.
					if ( this.status == PlaylistStatus.CANCELLED_EXPANDING ) {
						// cancellation was already reported before expanding
					} else if ( null != this.playlistExpander && this.playlistExpander.isCancelled() ) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if ( null != expandedPlaylist ) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService gets the playlist as it was before expansion;
						// currentPlaylist switches to the expanded one only in the block below.
						AudioService.onPlaylistExpanded(currPlaylist);

						if (null != expandedPlaylist) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so receivers see the
						// expansion first and PLAYLIST_SAVED or an error afterwards.
						if ( saveAfterExpanding ) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ( ACTION_SAVE.equals(action) ) {
				// savePlaylist sets SAVING again and fails with ERROR_SAVING if currentPlaylist is
				// still null.
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			} else if ( ACTION_CANCEL.equals(action) ) {
				// do nothing here: handled in
				// onStartCommand
			}
		}
	}

	/**
	 * Updates the field and commits synchronously, so getStatus elsewhere sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);

		if ( null != prefs ) {
			SharedPreferences.Editor ed = prefs.edit();

			if ( null != ed ) {
				ed.putString(SHARED_PREF_STATUS, status.name());
				ed.commit();
			}
		}
	}

	/**
	 * Filename and playlist id are attached only when non-null, so receivers must treat both
	 * extras as optional.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());

		if ( null != filename ) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}

		if ( null != playlistId ) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving, as an expand request can end with a save; isLoading counts
	 * it the same way.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel takes effect while a
		// request is still running on the worker; super.onStartCommand still queues the intent,
		// and onHandleIntent then ignores it.
		if ( null != intent ) {
			if ( ACTION_CANCEL.equals(intent.getAction()) ) {
				this.cancelled = true;

				if ( null != this.playlistFile ) {
					this.playlistFile.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}

				if ( null != this.playlistExpander ) {
					this.playlistExpander.cancel();
				}

				// Stopping leads to onDestroy, which again cancels any loader or expander still
				// pending or running.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
