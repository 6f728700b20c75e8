/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the ACTION_ constants. Each outcome goes to local broadcast receivers as a BROADCAST_
 * action with filename, playlist id or status extras. Progress is written as a PlaylistStatus name
 * to private shared preferences, so other components can query it through readStatus and the
 * is...() helpers even when no instance is alive. The loaded or expanded playlist is kept in a
 * static field, and an expand request works on whatever a load or setCurrentPlaylist last stored
 * there. Cancel requests are acted on in onStartCommand, which flags the current loader and
 * expander so the worker sees the cancellation when its step returns.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.E.L.I.lab.dev3939.andapps101.Playlist.PlaylistExpander;
import com.E.L.I.lab.dev3939.andapps101.Playlist.PlaylistLoader;
import com.E.L.I.lab.dev3939.andapps101.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38567_PlaylistManager extends IntentService {
	/**
	 * The action and extra prefixes differ, so an extra key must be built from EXTRA_PREFIX to
	 * match what this service reads.
	 */
	private static final String ACTION_PREFIX =
			"com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.";
	private static final String EXTRA_PREFIX =
			"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.";
	/**
	 * The status is kept in this preferences file under PREF_STATUS as an enum name, so it
	 * outlives the service instance.
	 */
	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	public static final String BROADCAST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	/**
	 * Static so other components and later service instances see the playlist after this instance
	 * stops; it is set by a successful load or expand and by setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread, and all of them touch these fields.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	private volatile boolean cancelled;
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Reads the persisted status, so it reflects the last step any instance reached, not only one
	 * that is still running.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads;
	 * without the extra, the handler would default to one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast38567_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

		return intent;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if ((null != prefs) && prefs.contains(PREF_STATUS)) {
			String station = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(station);
		}
		return status;
	}
	/**
	 * In-memory copy of the last value passed to setStatus; broadcasts and onDestroy read it
	 * instead of the preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	public Podcast38567_PlaylistManager() {
		super("Podcast38567_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A save in progress is left to finish, so its loader is not marked cancelled; the expander is
	 * cancelled whatever the status.
	 */
	@Override
	public void onDestroy() {
		// If we're not busy saving the playlist, cancel any pending or running loader
		if ((PlaylistStatus.SAVING != status) && (null != loader)
			&& (loader.isRunning() || loader.isPending())
			) {
			loader.state = LoadState.CANCELLED;
		}
		if ((null != expander)
			&& (expander.isRunning() || expander.isPending())
			) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Each step sets its status before doing work, so readStatus callers see LOADING or
		// EXPANDING while it runs.
		if (null != intent) {
			final String actionName = intent.getAction();
			if (ACTION_LOAD.equals(actionName)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// defaults to one day
				final long maxAgeMillis =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				Playlist list = null;

				if ((null != filename) && !"".equals(filename)) {
					list = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked first because a cancelled loader also makes
					// loadPlaylist return null; in the other order a cancel would be reported as
					// PLAYLIST_NOT_LOADED.
					if (cancelled
						|| ((null != loader) && loader.isCancelled())
						|| ((null != expander) && expander.isCancelled())
						) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (null != list) {
						if (null != list) {
							final Intent broadcCastIntent = new Intent();
							broadcCastIntent.setAction(Podcast38567_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
							broadcCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so receivers calling
							// getCurrentPlaylist see the new list.
							currentPlaylist = list;
							broadcCastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcCastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							broadcastManager.sendBroadcast(broadcCastIntent);
						}
					} else {
						// A null list without cancellation means STALE, NOT_FOUND or
						// ERROR_LOADING, and EXTRA_STATUS lets receivers tell them apart.
						final Intent broadcCastIntent = new Intent();
						broadcCastIntent.setAction(Podcast38567_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcCastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcCastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcCastIntent);
					}
				} else {
					// A null or empty filename is reported as an error without attempting a load.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(actionName)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion needs the shared playlist set by an earlier load or
				// setCurrentPlaylist; without it the result is ERROR_EXPANDING with no ids.
				final Playlist original = currentPlaylist;
				Playlist list = null;

				if (null != original) {
					final String playlistId = original.id;
					// Missing resource-id extras default to 0, which is not a valid resource id
					// for getStringArray.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int typesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty check here; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else if (null != original) {
						final Resources res = getResources();
						if (null != res) {
							// Kept in the field so onStartCommand and onDestroy can cancel it
							// while expand runs.
							expander = new PlaylistExpander(original.id, original.title);
							if (null != expander) {
								final String[] resFiles = res.getStringArray(filesResourceId);
								final String[] resTitles = res.getStringArray(titlesResourceId);
								final String[] resDescriptions = res.getStringArray(descriptionsResourceId);
								final String[] resTypes = res.getStringArray(typesResourceId);
								expander.title = original.title;
								expander.description = original.description;
								expander.author = original.author;
								expander.url = original.url;
								list = expander.expand(resFiles, resTitles, resDescriptions, resTypes).build();
							}
						}
					}
					if (PlaylistStatus.CANCELLED_EXPANDING == status) {
						// cancellation was already reported above
					} else if ((null != expander) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (null != list) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, not the expanded one.
						AudioService.onPlaylistExpanded(original);

						if (null != list) {
							final Intent broadcCastIntent = new Intent();
							broadcCastIntent.setAction(Podcast38567_PlaylistManager.BROADCAST_EXPANDED);
							broadcCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = list;
							broadcCastIntent.putExtra(EXTRA_PLAYLIST_ID, list.id);
							broadcastManager.sendBroadcast(broadcCastIntent);
						}
						// Saves the expanded list, which is now also the current playlist; if the
						// save fails, the status moves from EXPANDED to ERROR_SAVING.
						if (save) {
							savePlaylist(list, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(actionName)) {
				// Saves whatever getCurrentPlaylist holds; a missing playlist or filename ends as
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist list = Podcast38567_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(list, filename);
			} else if (ACTION_CANCEL.equals(actionName)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, in error or cancelled. A loader
	 * error or cancellation sets ERROR_LOADING; a cancel is then reported as CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Replacing the field lets a cancel request reach this particular load.
		loader = new PlaylistLoader();
		Playlist list = null;
		if (null != loader) {
			try {
				// The clock is read before loading, so the time the load itself takes does not
				// count toward the file's age.
				final long epoch = System.currentTimeMillis();

				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = epoch - loader.timestamp;

					// Example: with maxAgeMillis 86400000 and a timestamp 90000000 ms before
					// epoch, age is 90000000, which exceeds the limit, so the status is STALE and
					// null is returned. A negative age (timestamp after epoch) is also stale, and
					// maxAgeMillis of 0 or less skips the check.
					if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						list = loader.createPlaylist(this);

						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent checks for
						// cancellation.
						AudioService.onPlaylistLoaded(list);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return list;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if ((null != playlist) && (null != filename) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field now holds the writer, and onDestroy skips cancelling it while the
			// status is SAVING.
			loader = new PlaylistLoader(playlist);
			final Intent broadcCastIntent = new Intent();
			final PlaylistLoader filer = loader;
			if (null != filer) {
				try {
					filer.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcCastIntent.setAction(Podcast38567_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
					broadcCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcCastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcCastIntent);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Null arguments and an IOException both skip the SAVED broadcast and end here as
		// ERROR_SAVING with the filename.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			final String actionName = intent.getAction();

			if (ACTION_CANCEL.equals(actionName)) {
				// cancel any pending or running load
				cancelled = true;
				final PlaylistLoader aLoader = loader;
				if (null != aLoader) {
					aLoader.state = LoadState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which ends IntentService's worker
				// queue.
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The field is set first for broadcastError; commit() writes synchronously, so readStatus sees
	 * the new value once this returns.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
				getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor edit = prefs.edit();
			if (null != edit) {
				edit.putString(PREF_STATUS, newStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Always carries the current status name; filename and playlist id are added only when
	 * non-null, so receivers must allow for either to be absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent broadcCastIntent = new Intent();
		broadcCastIntent.setAction(Podcast38567_PlaylistManager.BROADCAST_ERROR);
		broadcCastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcCastIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcCastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlistId) {
			broadcCastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcCastIntent);
	}


}
