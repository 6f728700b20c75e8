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

public class Podcast38485_PlaylistManager extends IntentService
{
	/**
	 * Suffixes only; the actions matched and sent are getActionPrefix() plus one of these.
	 */
	private static final String ACTION_LOAD = "action.LOAD";
	private static final String ACTION_SAVE = "action.SAVE";
	private static final String ACTION_EXPAND = "action.EXPAND";
	private static final String ACTION_CANCEL = "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "broadcast.ERROR";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS";
	/**
	 * Preferences file holding the status name that setStatus writes and getStatus reads.
	 */
	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Static, so it outlives a service instance and is shared with other classes; it is replaced
	 * only after a successful load or expansion, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can reach the job currently running;
	 * savePlaylist also reuses loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcaster;


	public Podcast38485_PlaylistManager()
	{
		super("Podcast38485_PlaylistManager");
	}


	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);
	}


	@Override
	public void onDestroy()
	{
		// While saving, the loader wraps the save, so it is not marked cancelled; the expander is
		// cancelled either way.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}

		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ((getActionPrefix() + ACTION_LOAD).equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default is 24 hours, which is 86,400,000 ms; createLoadIntent passes 0, and
				// that turns the age check in loadPlaylist off.
				long maxPlaylistAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

				// A null filename is broadcast without a filename extra.
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMillis);

				// A failed loader is also reported here as CANCELLED_LOADING rather than through
				// NOT_LOADED.
				if (cancelled || (loader != null && loader.hasFailed()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting, so receivers that call getCurrentPlaylist
						// get the new playlist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status here is the one loadPlaylist left, such as STALE, NOT_FOUND or
					// ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if ((getActionPrefix() + ACTION_EXPAND).equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = currentPlaylist;
				boolean saveAfterExpanding = false;
				if (playlist != null)
				{
					String playlistId = playlist.id;
					// All four ids are needed, because getStringArray throws
					// Resources.NotFoundException for an id that does not exist.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist later rejects it and reports
					// ERROR_SAVING.
					if (!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// The expander gets id and title through its constructor and the other
							// metadata copied below; expand takes the four arrays as parallel
							// lists and build returns a new playlist.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);

							if (expander != null)
							{
								String[] files = resources.getStringArray(filesResId),
										titles = resources.getStringArray(titlesResId),
										descriptions = resources.getStringArray(descriptionsResId),
										trackTypes = resources.getStringArray(trackTypesResId);

								expander.url = playlist.url;
								expander.category = playlist.category;
								expander.imageUrl = playlist.imageUrl;
								expander.language = playlist.language;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
							else
							{
								playlist = null;
							}
						}
						else
						{
							playlist = null;
						}
					}

					// A cancel that arrives during expand() is caught only here, and the built
					// playlist is discarded.
					if (expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}

					if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// currentPlaylist is still the playlist from before expansion at this
						// point; it is replaced a few lines below.
						AudioService.onPlaylistExpanded(currentPlaylist);

						if (playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding)
						{
							// Saves to the filename from the EXPAND intent, not one from a later
							// SAVE.
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ((getActionPrefix() + ACTION_SAVE).equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// savePlaylist checks both arguments and broadcasts an error if either is missing.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if ((getActionPrefix() + ACTION_CANCEL).equals(action))
			{
				// Nothing to do here; onStartCommand already handled the cancel before this intent
				// was queued.
				;
			}
		}
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// This runs on the main thread, so the cancel reaches the worker while it is busy. The
			// super call still queues this intent, and onHandleIntent ignores it.
			if ((getActionPrefix() + ACTION_CANCEL).equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * Returns null on failure, cancel, staleness or I/O error, and sets the matching status. Age
	 * is the start time minus the stored timestamp. Example: with the 86,400,000 ms limit, a file
	 * saved 90,000,000 ms earlier is STALE. A timestamp in the future gives a negative age, which
	 * also counts as stale. A limit of 0 or less skips the check.
	 */
	private Playlist loadPlaylist(String uri, long maxPlaylistAgeMillis)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				// Taken before load, so the time spent loading does not count toward the age.
				long startTimeMillis = System.currentTimeMillis();
				loader.load(this, uri);

				if (loader.hasFailed() || loader.isCancelled())
				{
					return playlist;
				}

				final long ageMillis = startTimeMillis - loader.timestamp;

				if (maxPlaylistAgeMillis > 0L)
				{
					if (ageMillis < 0L || ageMillis > maxPlaylistAgeMillis)
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
				}

				playlist = loader.createPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService learns of the playlist before onHandleIntent broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException e)
			{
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
	 * Any invalid argument or IOException falls through to ERROR_SAVING and an error broadcast;
	 * only a successful save returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Replacing loader while status is SAVING keeps onDestroy from cancelling this save.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null)
			{
				return;
			}

			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}


	/**
	 * Receivers must register for this prefix plus a broadcast suffix, and callers must build
	 * actions the same way.
	 */
	public static String getActionPrefix()
	{
		return "com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.";
	}


	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(getActionPrefix() + ACTION_LOAD, null, context, Podcast38485_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	/**
	 * Reads the persisted status, so it works without a running service. valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStatus(ContextWrapper cw)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings == null)
		{
			return status;
		}

		if (settings.contains(PREF_STATUS))
		{
			status = PlaylistStatus.valueOf(settings.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}


	static boolean isLoadingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}


	static boolean isExpanding(ContextWrapper cw)
	{
		return (getStatus(cw) == PlaylistStatus.EXPANDING);
	}


	static boolean isSavingOrExpanding(ContextWrapper cw)
	{
		PlaylistStatus status = getStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}


	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}


	/**
	 * commit() writes synchronously, so once this returns, getStatus already sees the new value.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}


	/**
	 * The status extra always comes from the field; filename and playlist id are added only when
	 * non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(getActionPrefix() + BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}
}
