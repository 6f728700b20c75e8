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
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on its worker thread. The
 * status is also written to shared preferences, so the static isLoading/isSaving/isExpanding
 * checks can read it without a service instance. CANCEL is acted on in onStartCommand, which runs
 * on the main thread while a queued intent may still be running.
 */
public class Podcast38584_PlaylistManager extends IntentService {
	static final String EXTRA_PREFIX = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + ".FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".MAX_AGE_MILLISECS";
	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".SAVE_AFTER_EXPANDING";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".PLAYLIST_ID";
	static final String EXTRA_STATUS = EXTRA_PREFIX + ".STATUS";

	static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.action.CANCEL";

	/**
	 * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance and stays available to getCurrentPlaylist()
	 * after the service stops.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set from onStartCommand on the main thread and read by the worker thread.
	 */
	private volatile boolean cancelled;
	/**
	 * Assigned on the worker thread and cancelled from the main thread in onStartCommand and
	 * onDestroy.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader pf;

	public Podcast38584_PlaylistManager() {
		super("Podcast38584_PlaylistManager");
	}

	/**
	 * Creates an intent that asks this service to load a playlist from
	 * the given file regardless of the age of that file.
	 *
	 * @see IntentService
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(Podcast38584_PlaylistManager.ACTION_LOAD, null,
				context, Podcast38584_PlaylistManager.class);
		intent.putExtra(Podcast38584_PlaylistManager.EXTRA_FILENAME, filename);
		// 0 turns off the age check in loadPlaylist. Without this extra, onHandleIntent falls back
		// to one day.
		intent.putExtra(Podcast38584_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads a playlist. If any problem occurs the status of the loading
	 * process is set.
	 *
	 * @param filename
	 *            the filename the playlist shall be read from
	 * @param maxAgeMillisecs
	 *            the maximum age in milliseconds of a playlist file.
	 *            If it is greater than 0 and the playlist file is older
	 *            than <code>maxAgeMillisecs</code> or dated in the future
	 *            then <code>null</code> is returned.
	 *
	 * @return The loaded playlist or <code>null</code>.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;

		pf = new Playlist.PlaylistLoader();

		if (pf != null) {
			try {
				// Taken before the read, so the time spent reading does not count toward the
				// file's age.
				long now = System.currentTimeMillis();

				pf.load(this, filename);

				// On a cancelled read no status is set here and null is returned; the caller checks
				// for cancellation. A failed read gives ERROR_LOADING.
				if (!pf.isCancelled() && !pf.hasFailed()) {
					long delta = now - pf.timestamp;

					// A maxAgeMillisecs of 0 or less skips the check. Example: with 86,400,000
					// (one day) and a file modified 25 h ago, delta is 90,000,000, which gives
					// STALE. A negative delta means a future-dated file, which is also STALE.
					if ((maxAgeMillisecs > 0) && ((delta < 0) || (delta > maxAgeMillisecs))) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}

					playlist = pf.createPlaylist(this);

					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (pf.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	/**
	 * Stores a playlist. If any problem occurs the status of the saving
	 * process is set.
	 *
	 * @param playlist
	 *            the playlist to be stored
	 * @param filename
	 *            the filename the playlist shall be saved to
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing or empty filename is reported as ERROR_SAVING before any write is attempted.
		if ((playlist == null) || (filename == null) || filename.equals("")) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in pf like a loader, but onDestroy leaves it alone while the status is SAVING, so a
		// write is not cut off.
		pf = new Playlist.PlaylistLoader(playlist);

		if (pf != null) {
			try {
				pf.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				// Broadcast the fact that the playlist has been saved.
				Intent i = new Intent();
				i.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.broadcast.PLAYLIST_SAVED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(Podcast38584_PlaylistManager.EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(i);
			} catch (IOException e) {
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	/**
	 * Returns the current status of the playlist manager from the
	 * shared preferences.
	 *
	 * @param context
	 *            the current context the preferences shall be retrieved from
	 *
	 * @return the current status of the playlist manager
	 *         (<code>PlaylistStatus.UNKNOWN</code> if no status is found)
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preference file name and the "STATUS" key must match setStatus.
		SharedPreferences preferences = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager", MODE_PRIVATE);

		if ((preferences != null) && preferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text no longer names a
			// PlaylistStatus constant, for example after a constant is renamed.
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current status of the playlist manager and stores it
	 * in the shared preferences.
	 *
	 * @param status
	 *            the status of the playlist manager
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager", MODE_PRIVATE);

		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() is synchronous, so readStatus in another component sees the new value
				// as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts an error occurrence regarding the playlist manager.
	 *
	 * @param filename
	 *            (optional) the filename the playlist should be read
	 *            from / saved to
	 * @param playlistId
	 *            (optional) the ID of the playlist the occurred error is
	 *            associated with
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is sent, so callers must call setStatus before broadcastError.
		i.putExtra(Podcast38584_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null) i.putExtra(Podcast38584_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null) i.putExtra(Podcast38584_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		localBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Returns the current playlist.
	 *
	 * @return the current playlist or null if no playlist is loaded or expanded
	 *         currently
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns whether the playlist manager is currently expanding a playlist.
	 *
	 * @param context
	 *            the context to be used for obtaining the current status
	 *
	 * @return true if the stored status is <code>EXPANDING</code>
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		// EXPANDING also counts as saving because an expand may be followed by savePlaylist.
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * ACTION_* and broadcast action strings start with this prefix; the EXTRA_* keys do not.
	 */
	public static String getActionPrefix() {
		return "com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.";
	}

	/**
	 * The task of this method is to keep the currently loaded playlist
	 * set in the playlist manager.
	 *
	 * @param playlist
	 *            the playlist to be set
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Podcast38584_PlaylistManager.currentPlaylist = playlist;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// Created before any onHandleIntent call, all of which use it.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.IntentService#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// A save in progress is never cancelled here; loads and expansions are.
		if (status != PlaylistStatus.SAVING) {
			if ((pf != null) && (pf.isPending() || pf.isRunning())) {
				pf.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				Playlist playlist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Default when the extra is absent is 24*60*60*1000 = 86,400,000 ms.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				} else {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
				}

				// Cancellation wins over any result, including a STALE or NOT_FOUND one.
				if (cancelled ||
						((pf != null) && pf.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);

					return;
				}

				// The status already carries the reason: STALE, NOT_FOUND or ERROR_LOADING.
				if (playlist == null) {
					Intent i = new Intent();
					i.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Podcast38584_PlaylistManager.EXTRA_STATUS, status.name());
					i.putExtra(Podcast38584_PlaylistManager.EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(i);
				} else {
					// Set before the broadcast so receivers calling getCurrentPlaylist() get the
					// new playlist.
					setCurrentPlaylist(playlist);

					Intent i = new Intent();
					i.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					i.putExtra(Podcast38584_PlaylistManager.EXTRA_FILENAME, filename);
					i.putExtra(Podcast38584_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
					localBroadcastManager.sendBroadcast(i);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist returnPlaylist;
				// Expansion works on the already loaded playlist. If none is loaded, the result is
				// ERROR_EXPANDING with no playlist id.
				Playlist playlist = Podcast38584_PlaylistManager.currentPlaylist;
				String playlistId = null;

				if (playlist != null) {
					playlistId = playlist.id;

					// All four ids are needed. 0 is not a valid resource id, and getStringArray
					// throws Resources.NotFoundException for it.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it with
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(Podcast38584_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						returnPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						Resources resources = getResources();

						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// The expander is built from id and name only, so the remaining
								// metadata is copied over here.
								expander.description = playlist.description;
								expander.category = playlist.category;
								expander.author = playlist.author;
								expander.language = playlist.language;

								returnPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else {
								returnPlaylist = null;
							}
						} else {
							returnPlaylist = null;
						}
					} else {
						returnPlaylist = null;
					}

					// A cancel that arrives during expansion discards any result.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (returnPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (returnPlaylist != null) {
							Intent i = new Intent();
							i.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38584.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers see the expanded playlist.
							setCurrentPlaylist(returnPlaylist);
							i.putExtra(Podcast38584_PlaylistManager.EXTRA_PLAYLIST_ID, returnPlaylist.id);
							localBroadcastManager.sendBroadcast(i);
						}

						// Runs after the EXPANDED broadcast, so the final status becomes SAVED or
						// ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(returnPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				savePlaylist(Podcast38584_PlaylistManager.currentPlaylist, intent.getStringExtra(Podcast38584_PlaylistManager.EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand.
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread while onHandleIntent may be busy, so the flags reach the work in
		// progress. stopSelf() without a start id stops the service, which leads to onDestroy.
		if ((intent != null) && Podcast38584_PlaylistManager.ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (pf != null) {
				pf.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}

			stopSelf();
		}

		// The CANCEL intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
