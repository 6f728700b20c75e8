/*
 * Drives a podcast episode screen. It builds or loads the episode playlist, shows it in a
 * RecyclerView, and lets the user play, stream, download, rewind, delete or share episodes from a
 * per-row context menu and from the options menu. Playback goes through a bound AudioService and
 * downloads through a bound AudioCacheService. Loading, expanding from resource arrays and saving
 * the playlist go through the Podcast38580_PlaylistManager service, whose results come back as
 * local broadcasts. The playlist field is the shared state: manager broadcasts replace it,
 * syncServicePlaylist and playFromIndex hand it to the player, and the adapter redraws from it.
 * onStart binds both services and registers four receivers, and onStop saves, unbinds and
 * unregisters, so the receivers are live only between those two calls.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the click listener for the player buttons (onClick) and as both adapter listeners.
 * refreshPlaylistView passes this activity three times to the PodcastListAdapter constructor, so
 * row clicks arrive in onEpisodeClick and per-row context menus are built in
 * onCreateItemContextMenu.
 */
public class Podcast38580 extends AndromoActivity implements View.OnClickListener,
		PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener
{
	/******************************************************************/
	// Constants

	private static final String PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity";
	/**
	 * The playlist manager loads from this file in requestPlaylistLoad, writes to it in
	 * savePlaylistToFile and after an expand, and createPlayIntent names it in the nested load
	 * intent. Changing it orphans any playlist already saved under the old name.
	 */
	private static final String PLAYLIST_FILE = "Podcast38580_playlist.json";
	/**
	 * Preloaded into the cache service next to "audio_cache.dat". The LOADED broadcast is acted on
	 * only when its FILENAME extra equals one of these two names.
	 */
	private static final String CACHE_FILENAME = "Podcast38580_cache.dat";
	/**
	 * Ids of the two managed dialogs. Showing 3 puts up a progress spinner, and its
	 * onPrepareDialog step starts the metadata fetch. When the fetch finishes, showTrackInfo
	 * removes 3 and shows 2 with the result.
	 */
	private static final int DIALOG_TYPE_TRACK_INFO = 2;
	private static final int DIALOG_TYPE_METADATA_FETCH_PROGRESS = 3;


	/******************************************************************/
	// Static fields

	private static boolean downloadEnabled = true;

	/**
	 * Static, so one checker is shared by every instance of this activity. isParentReachable asks
	 * it with the "material" key.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	/******************************************************************/
	// Fields

	// Track info
	int themeColor = -1;
	/**
	 * Vertical scroll of the track-info ScrollView. onSaveInstanceState captures it only while
	 * dialog 2 is showing, onCreate restores it, and onPrepareDialog scrolls back to it after
	 * layout.
	 */
	int trackInfoScrollY;
	/**
	 * The six trackInfo strings fill dialog 2. A null or empty value hides that section's heading,
	 * line and text in onPrepareDialog. All six are saved to and restored from the instance
	 * bundle.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched, or null. It is saved under "GettingTrackInfo", and on
	 * restore its presence sets wasPausedWhileLoading, which makes onCreate skip the stale-age
	 * check on the playlist load.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Holds the string passed to the last metadata download error. hasNewBadHtml returns false for
	 * a uri equal to it, and the dialog then shows without a fresh fetch. It is persisted under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * Remembers a ringtone request across the settings screen, the permission dialog and the
	 * permission result. -1 means none. Types are 1 ringtone, 2 notification and 3 alarm, and the
	 * type is also used as the permission request code.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills it on each show, and
	 * onSaveInstanceState reads its scroll position.
	 */
	private View trackInfoView;

	// Player
	protected RecyclerView recyclerView;
	/**
	 * Its first fully visible position is stored as "listIndex" by savePlayerPrefs, and
	 * refreshPlaylistView scrolls back to that position.
	 */
	protected LinearLayoutManager layoutManager;
	private TextView trackTitleView;
	private TextView currentTimeView;
	private SeekBar seekBar;
	/**
	 * The list shown and played. PLAYLIST_LOADED and PLAYLIST_EXPANDED replace it;
	 * onServiceConnected may swap in the service's own instance when it is the same playlist.
	 * Every read checks for null, because it stays null until the first load or build finishes.
	 */
	private Playlist playlist;
	/**
	 * Reloaded from PodcastPreferences on every onStart, so a change made on the preferences
	 * screen applies when the user returns.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * A single Toast reused by setRepeatMode, so quick taps on the repeat indicator replace the
	 * message instead of queueing several toasts.
	 */
	private Toast toast = null;
	private int primaryTextColor = -536870913;
	private int secondaryTextColor = -536870913;
	private int toolbarColor;
	private AudioService audioService;
	/**
	 * serviceBound becomes true when onServiceConnected runs; serviceStarting is set as soon as a
	 * bind is requested. onStart uses the pair to avoid a second bind, and onStop uses it to
	 * decide whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private AudioCacheService audioCacheService;
	/**
	 * Same pattern for the cache service: audioCacheStarted marks a requested start and bind, and
	 * audioCacheBound marks a completed connection.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	private CacheSnapshot pendingCacheListener;
	private CacheRefreshTask refreshTask;
	/**
	 * autoPlayTrack comes from the launching intent's "AutoPlayTrack" extra, -1 meaning none.
	 * onServiceConnected or refreshPlaylistView consumes it once and resets it. pendingAutoPlay
	 * asks for track 0 instead.
	 */
	private boolean pendingAutoPlay;
	private int autoPlayTrack = -1;
	private int rotation = -1;

	// Receivers
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainingInstance;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the refresh
	 * action is removed. showRefreshSpinner records a deferred request in refreshInProgress while
	 * this is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Last text put in the track title view; saved under "StatusText" and reapplied by onCreate.
	 */
	private String statusText;

	// Context menu options
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareEnabled = true;
	private boolean shareInActionBar = true;

	/**
	 * Flipped on every tick of blinkTimer to alternate the current-time view between visible and
	 * invisible.
	 */
	private boolean blinkVisible = false;
	private final Handler handler = new Handler();
	boolean showingTrackInfo;
	/**
	 * Whether the options menu keeps the refresh item. onCreate sets it to true whenever the
	 * playlist is expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Set when a spinner was requested before the refresh menu item existed, so
	 * onCreateOptionsMenu can replay it. Also saved under "StartProgressWhenActionReady".
	 */
	private boolean refreshInProgress;
	/**
	 * Computed from the track type and file resource arrays. It decides whether the playlist is
	 * loaded and expanded through the manager or built directly in onCreate, and whether onStop
	 * and onRestart talk to the manager.
	 */
	private boolean playlistExpandable;

	// Runnables
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The view is looked up elsewhere, so ticks before it exists do nothing. The
			// visibility is set before the flag flips, so the first tick hides nothing while
			// blinkVisible starts false... the first tick sets INVISIBLE and then makes the flag
			// true.
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service for the playback position and schedules itself again after 1000 ms on the
	 * seek bar, but only while the service reports playing. Pausing therefore stops the loop until
	 * something posts it again. It returns before any scheduling when the service or the seek bar
	 * is missing.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService == null)
				return;

			if (seekBar == null)
			{
				hasSeekBar();
				return;
			}

			// A position of -1 means the service has none. The bar is still set to it and the time
			// text falls back to "0:00".
			int pos = audioService.getPosition();
			if (pos != -1)
			{
				seekBar.setProgress(pos);
				if (currentTimeView == null)
				{
					// Looked up lazily and cached in the field, so the lookup happens once per
					// view instance.
					currentTimeView = (TextView) findViewById(
							com.E.L.I.lab.dev3939.andapps101.R.id.time_current);
				}
				if (currentTimeView != null)
					currentTimeView.setText(TimeFormatter.formatMillis(pos));
			}
			else
			{
				seekBar.setProgress(pos);
				if (currentTimeView == null)
				{
					currentTimeView = (TextView) findViewById(
							com.E.L.I.lab.dev3939.andapps101.R.id.time_current);
				}
				if (currentTimeView != null)
					currentTimeView.setText("0:00");
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	// Service connections
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Runs on each successful bind. It stores the service, reconciles playlists, starts a
		// cache status refresh and plays any pending auto-play track. A playlist that is not yet
		// loaded skips the reconciliation; the PLAYLIST_LOADED receiver syncs it later through
		// syncServicePlaylist.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			hasSeekBar();

			if (playlist != null && audioService != null)
			{
				Playlist playerPlaylist = audioService.getPlaylist();

				// When the service already holds a non-empty playlist that isSamePlaylist matches,
				// the service's instance is adopted so the current index and state match the
				// player. A different non-empty playlist in the service is left untouched. An
				// empty or missing one is replaced with ours.
				if (playerPlaylist != null && playerPlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(playerPlaylist))
					{
						playlist = playerPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(usesAudioCache());
						usesAudioCache();
						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playerPlaylist);
					}
				}
				else
				{
					// Player type 2 is set with every playlist hand-off in this class. The intents
					// built here also carry 2 in their PLAYER_TYPE extra.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(usesAudioCache());
				}
				usesAudioCache();

				// A new refresh task is started so cache rows pick up the player's PLAYING,
				// STREAMING or PAUSED status now that the service is known.
				refreshTask = new CacheRefreshTask();
				if (refreshTask != null)
					refreshTask.execute();

				// A specific track from the launch intent wins over pendingAutoPlay. Both are
				// cleared, so a later reconnect does not start playback again.
				if (autoPlayTrack >= 0)
				{
					playFromIndex(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playFromIndex(0);
					pendingAutoPlay = false;
				}
			}
			// Rebuilds the menu so onPrepareOptionsMenu can recompute the visibility of
			// goto_current_track now that the service is reachable.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag is cleared; the audioService field keeps the old reference until
			// onDestroy nulls it.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Connects the cache service: it selects and preloads the cache files, hands the cache to
		// the adapter so rows can show download status, and starts a refresh task. The LOADED
		// broadcast for those files triggers a second refresh once preloading finishes.
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			audioCacheBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(CACHE_FILENAME);
			usesAudioCache();

			// Re-enables auto play on the player only while it is playing this same playlist.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setAutoPlay(true);
			}

			// recyclerView is set in onCreate before any bind, so it is not null here; the
			// adapter, however, is created only after the first playlist arrives.
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(audioCacheService);

			refreshTask = new CacheRefreshTask();
			if (refreshTask != null)
				refreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// The adapter drops the cache so rows stop querying it, but audioCacheService is only
			// nulled in onStop, so other code paths may still call it.
			audioCacheBound = false;
			pendingCacheListener = null;
			usesAudioCache();
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
				adapter.setCache(null);
		}
	};

	/******************************************************************/
	// Helpers

	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex,
			String trackTitle, int requestCode)
	{
		// Builds a PLAY request for AudioService that carries the track index, player type 2, the
		// playlist id, the manager's action prefix, an optional title, and a nested PendingIntent
		// that asks the manager to load PLAYLIST_FILE. Case 11 of onContextItemSelected passes the
		// result to the cache service as the auto-play intent of a download.
		Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
		if (playlist != null)
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38580_PlaylistManager.getActionPrefix());
		if (trackTitle != null && !trackTitle.isEmpty())
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", trackTitle);
		// The nested load intent gets its own code from RequestCodes.next(). Android treats
		// PendingIntents as equal when their intents match apart from extras and their request
		// codes match, and flag 0 reuses an existing match with its old extras, so distinct codes
		// keep each request separate.
		Intent loadIntent = Podcast38580_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
		PendingIntent loadPendingIntent = PendingIntent.getService(
				context, RequestCodes.next(), loadIntent, 0);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		// The caller supplies the outer request code. Case 11 draws a new one for each download,
		// so two queued downloads keep different track indexes.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the share text for one track. With a title, the non-empty album, artist and date
	 * follow in parentheses, comma-separated, then a space and the uri. For example, title Intro
	 * and artist Sam with no album or date give "Intro (Sam) " followed by the uri. The date
	 * string is parsed with DateParser and shown as an abbreviated date. Without a title only the
	 * uri is used. A non-empty label is passed to the listening_to format string; an empty one is
	 * returned as is, so callers fall back to the app name.
	 */
	private String buildTrackLabel(AudioItem item)
	{
		String label = "";
		if (item != null)
		{
			if (item.title != null && item.title.length() > 0)
			{
				String title = item.title;
				String album = item.album;
				String artist = item.artist;
				String year = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasAlbum || hasArtist || hasYear)
				{
					// The first field present opens the parentheses without a comma. For example,
					// album Live with a date gives "Intro (Live, <date>)", and a date alone gives
					// "Intro (<date>)".
					title += " (";
					if (hasAlbum)
					{
						title += album;
						if (hasArtist)
							title += ", " + artist;
						if (hasYear)
							title += ", " + DateUtils.formatDateTime(this,
									DateParser.parse(year).getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					else
					{
						if (hasArtist)
						{
							title += artist;
							if (hasYear)
								title += ", " + DateUtils.formatDateTime(this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
						else
						{
							if (hasYear)
								title += DateUtils.formatDateTime(this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					title += ")";
				}

				// The title is never empty in this branch, so a space always separates it from the
				// uri.
				label = title.length() > 0 ? title + " " : title;
				label += item.uri;
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				label = item.uri;
			}
		}

		return label.length() > 0 ? getString(com.E.L.I.lab.dev3939.andapps101.R.string.listening_to, label) : label;
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. Without it, the method shows a
	 * rationale dialog or asks directly, using the type as the request code that
	 * onRequestPermissionsResult switches on. With it, the method applies the sound at once and
	 * clears the pending request.
	 */
	private void applyRingtoneWithPermission(int type, int trackIndex)
	{
		pendingRequestType = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(
						getString(com.E.L.I.lab.dev3939.andapps101.R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										// Uses the stored pendingRequestType rather than the
										// parameter, because the dialog callback runs later, after
										// the parameter is gone.
										ActivityCompat.requestPermissions(Podcast38580.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;
									// The negative button falls through to default, so both it and
									// any other button clear the pending request.
									case DialogInterface.BUTTON_NEGATIVE:

									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						});

			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			}
		}
		else
		{
			// 1 maps to ringtone, 2 to notification and 3 to alarm. Any other type applies
			// nothing, but the pending request is still cleared.
			switch (type)
			{
				case 1:
					applyAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					applyAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					applyAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load PLAYLIST_FILE, passing maxAgeMillis through unchanged.
	 * onCreate and onRestart pass 24 hours (86,400,000 ms) when checking staleness, and onCreate
	 * passes 0 when restoring a track-info state. The outcome returns as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
	 */
	private void requestPlaylistLoad(long maxAgeMillis)
	{
		Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.action.LOAD",
				null, this, Podcast38580_PlaylistManager.class);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAgeMillis);
		startService(loadIntent);
	}

	/**
	 * Called from the metadata download listener. The dialog work is posted to handler, which was
	 * created with the activity, so it runs on that thread. It removes the progress dialog, fills
	 * the track-info fields and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		clearTrackInfo();
		if (handler != null)
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_TYPE_METADATA_FETCH_PROGRESS);

					String downloadTrackInfo = "";

					// The comparison with DownloadResult.empty() uses reference identity, so only
					// the exact empty instance, or null, takes the title-only branch.
					if (result != null && result != DownloadResult.empty())
					{
						String eol = System.getProperty("line.separator");
						// The song title goes after a blank line. For example, item title Radio
						// and song Tune give "Radio", two line separators, then "Tune".
						trackInfoTitle = result.getSongTitle().length() > 0 ?
								item.title + eol + eol + result.getSongTitle() : item.title;
						downloadTrackInfo = getString(
								result.status != 0 ? com.E.L.I.lab.dev3939.andapps101.R.string.metadata_status_online :
										com.E.L.I.lab.dev3939.andapps101.R.string.metadata_status_offline) +
							eol + getString(
							com.E.L.I.lab.dev3939.andapps101.R.string.metadata_current_listeners,
							result.currentListeners, result.uniqueListeners) +
							eol + getString(
							com.E.L.I.lab.dev3939.andapps101.R.string.metadata_peak_listeners,
							result.peakListeners) +
							eol + getString(
							com.E.L.I.lab.dev3939.andapps101.R.string.metadata_max_listeners,
							result.maxListeners) + eol +
						getString(
							com.E.L.I.lab.dev3939.andapps101.R.string.metadata_bitrate,
							result.bitrate);
					}
					else
						trackInfoTitle = item.title;

					trackInfoShoutcast = downloadTrackInfo;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(DIALOG_TYPE_TRACK_INFO);
					hasNewBadHtml(item.uri);
				}
			});
	}

	/**
	 * Clears the pending track info request.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New info is shown from the top of the dialog.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing is kept aside before dialog 2: onSaveInstanceState writes the track-info fields.
	 */
	void prepareTrackInfoDialog()
	{
	}

	/**
	 * Applies the mode to the player and the local playlist, then persists its enum name under
	 * "REPEAT_MODE" in PREFS_NAME. The PLAYLIST_LOADED and PLAYLIST_EXPANDED handlers read it back
	 * with valueOf, so stored names must stay valid RepeatMode constants.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if (audioService != null)
			audioService.setRepeatMode(repeatMode);
		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// These preferences are the shared PREFS_NAME file, not the activity-private store that
		// savePlayerPrefs writes. commit writes synchronously before the toast appears.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Options-menu changes pass null and stay silent; the repeat indicator passes a message
		// and shows it.
		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the which argument.
	 * Back or an outside tap reaches only the cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener onClickListener,
			DialogInterface.OnCancelListener onCancelListener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create().show();
	}

	private static boolean hasSeekBar()
	{
		return false;
	}

	private static boolean showsNowPlayingText()
	{
		return false;
	}

	private static boolean usesAudioCache()
	{
		return true;
	}

	private static boolean autoPlaysOnLoad()
	{
		return false;
	}

	/**
	 * Returns false for a null uri or one equal to lastBadHtml, and true for any other uri. For
	 * example, with lastBadHtml "x", "x" gives false and "y" gives true.
	 */
	private boolean hasNewBadHtml(String testString)
	{
		return testString != null && !testString.equals(lastBadHtml);
	}

	/**
	 * Opens the system screen that grants WRITE_SETTINGS to this package, with request code 50.
	 * onActivityResult re-enters applyRingtoneWithPermission when the grant is present and clears
	 * the pending request otherwise.
	 */
	private void requestWriteSettingsPermission(int type, int index)
	{
		pendingRequestType = type;
		pendingTrackIndex = index;

		showConfirmDialog(
				getString(com.E.L.I.lab.dev3939.andapps101.R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:"
										+ "com.E.L.I.lab.dev3939.andapps101"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE:

							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	// Hands the freshly loaded playlist to the audio service, keeping the track it is playing.
	private void syncServicePlaylist(Playlist newPlaylist)
	{
		if (audioService == null || newPlaylist == null)
			return;

		Playlist serPlaylist = audioService.getPlaylist();
		if (serPlaylist != null)
		{
			// The playlist class is made ready before any comparison or index lookup below.
			Playlist.ensureLoaded();
			// If the service already holds a playlist equal to the field, the new list simply
			// replaces it and keeps its own index. Otherwise a non-matching playlist makes the
			// method return, leaving the service untouched.
			if (!serPlaylist.isEqualTo(playlist))
			{
				if (!serPlaylist.isSamePlaylist(newPlaylist))
					return;

				// Recovers the playing track in the new list. The service playlist's index is kept
				// while it still points at the service's current item; otherwise the item is
				// searched by identity and then by uri. For example, uri X playing at index 3 and
				// found at index 5 in the new list sets index 5.
				int incoming = serPlaylist.getCurrentIndex();
				if (incoming == -1 ||
						!AudioItem.areSame(serPlaylist.getItem(incoming),
						audioService.getCurrentItem()))
				{
					AudioItem curItem = audioService.getCurrentItem();
					if (curItem != null)
					{
						incoming = newPlaylist.indexOf(curItem);
						if (incoming == -1)
							incoming = newPlaylist.indexOfUri(curItem.uri);
					}
					else
						incoming = -1;
				}
				if (newPlaylist.isValidIndex(incoming))
					newPlaylist.setCurrentIndex(incoming);
			}

			// The new list takes the player's state, so the context menu, which reads
			// playlist.state, matches the player.
			newPlaylist.state = audioService.getState();
		}

		// Reached when the service had no playlist or passed the checks above.
		audioService.setPlaylist(newPlaylist);
		audioService.playerType = 2;
	}

	/**
	 * The text is kept in statusText for the instance bundle even when the view is missing.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(
					com.E.L.I.lab.dev3939.andapps101.R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(text);
	}

	/**
	 * Moves the playlist to index and asks the service to play it, resuming from the cache's
	 * stored position for the item's uri when that is 0 or more. Nothing is sent when the adapter
	 * has no item there or the service is not bound yet.
	 */
	private void playFromIndex(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		// The item comes from the adapter, not the playlist, so an adapter that has not been
		// created yet blocks playback.
		AudioItem item = null;
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null)
			item = adapter.getItem(index);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			// startService is sent before any bind, so the player keeps running after the activity
			// unbinds in onStop.
			Intent serviceIntent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
			{
				int position = audioCacheService.getIndex(item.uri);
				if (position >= 0)
					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
			}

			startService(serviceIntent);
			// Clears the cached title view so the next setStatusText looks it up again.
			trackTitleView = null;
			if (!serviceBound)
			{
				serviceStarting = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks external storage, then the playlist, the index, live-stream status and telephony, and
	 * shows a long toast for the first check that fails. When all pass, SetRingtoneService does
	 * the work, and its RINGTONE_SET or ERROR result returns as a broadcast.
	 */
	private void applyAudioAsRingtone(int index, int ringtoneType)
	{
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			Toast.makeText(this,
					getString(com.E.L.I.lab.dev3939.andapps101.R.string.unable_to_set_no_external_storage,
							getRingtoneTypeLabel(ringtoneType)),
					Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null)
		{
			AudioItem item = null;
			if (playlist.isValidIndex(index))
				item = playlist.getItem(index);

			if (item != null)
			{
				if (item.type.isLiveStream())
				{
					Toast.makeText(this,
							getString(com.E.L.I.lab.dev3939.andapps101.R.string.unable_to_set_live_stream,
									getRingtoneTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					return;
				}

				TelephonyManager tm = (TelephonyManager) getSystemService(
						Context.TELEPHONY_SERVICE);
				// A missing TelephonyManager counts as telephony present. On a device whose phone
				// type is NONE, only the ringtone type is refused; notification and alarm sounds
				// still go through.
				boolean hasTelephony = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

				if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE)
				{
					Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
					setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", item);
					setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER",
							playlist.folder);
					setRingtoneIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE",
							ringtoneType);
					startService(setRingtoneIntent);
				}
				else
					Toast.makeText(this,
							com.E.L.I.lab.dev3939.andapps101.R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(this,
						com.E.L.I.lab.dev3939.andapps101.R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(this,
					com.E.L.I.lab.dev3939.andapps101.R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager type constants to their labels and throws for any other
	 * value. The callers in this class pass only those three constants.
	 */
	private String getRingtoneTypeLabel(int ringtoneType)
	{
		int messageId;

		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				messageId = com.E.L.I.lab.dev3939.andapps101.R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				messageId = com.E.L.I.lab.dev3939.andapps101.R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				messageId = com.E.L.I.lab.dev3939.andapps101.R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}

		return getString(messageId);
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getAnalyticsEventName()
	{
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(com.E.L.I.lab.dev3939.andapps101.R.array.activity_000_classes);
	}

	/**
	 * Registers an empty playlist with the manager, with the same id as the directly built
	 * playlist in onCreate, manual type, the current shuffle mode, repeat OFF and the episode item
	 * class. It then sends EXPAND with the four track resource arrays and asks for a save
	 * afterwards. The result arrives as PLAYLIST_EXPANDED or ERROR, and either one hides the
	 * spinner shown here.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast38580_PlaylistManager.class
		);

		Playlist.PlaylistExpander e = new Playlist.PlaylistExpander(this);
		e.id = "Podcast38580/podcast_playlist_1015392_57219_38580";
		e.type = Playlist.PlaylistType.MANUAL;
		e.shuffleMode = getShuffleMode();
		e.repeatMode = Playlist.RepeatMode.OFF;
		e.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38580_Episode";
		Podcast38580_PlaylistManager.setCurrentPlaylist(e.build());

		// The four resource arrays are read in parallel, so their entries must line up index by
		// index.
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
				com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_files);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
				com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_titles);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_descriptions);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_types);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		expandIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);
		showRefreshSpinner();
	}

	/**
	 * Creates the adapter the first time, with this activity as all three listeners, and
	 * afterwards only swaps in the playlist and cache. It then restores the saved scroll position
	 * and runs any pending auto-play. Auto-play is skipped while the service is not connected;
	 * onServiceConnected handles that case.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist,
					audioCacheService,
					com.E.L.I.lab.dev3939.andapps101.R.layout.podcast_list_row_podcast38580));
		}
		else
		{
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null)
					adapter.setCache(audioCacheService);
			}
		}

		// Reads the activity-private preferences that savePlayerPrefs writes. 0 is the default
		// when nothing is stored.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			final int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				// Auto-play starts only when the player is stopped, or paused on a different
				// playlist, so it never interrupts playback in progress.
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesService))
				{
					playFromIndex(autoPlayTrack);
				}
				// Cleared even when playback was not started, so the request is used up by the
				// first refresh that has a service.
				autoPlayTrack = -1;
			}
			else if (pendingAutoPlay)
			{
				boolean matchesService = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() ||
						(audioService.isPaused() && !matchesService))
				{
					playFromIndex(0);
				}
			}
			pendingAutoPlay = false;
		}
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, the playlist state name and the current track into the
	 * activity-private preferences. It runs on every onPause and before a manual refresh. Nothing
	 * is saved while the layout manager is missing.
	 */
	private void savePlayerPrefs()
	{
		if (layoutManager != null)
		{
			// NO_POSITION, for example with an empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
				listIndex = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * True only while the bound service plays the same playlist as this screen.
	 * AudioServiceReceiver ignores broadcasts otherwise, and prev and next pick the service or the
	 * local playlist with it.
	 */
	private boolean isPlaybackActive()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/******************************************************************/
	// onXXX(...) overrides

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(com.E.L.I.lab.dev3939.andapps101.R.layout.audio_main);
	}

	/**
	 * Sets up the list, restores saved state and reads the auto-play extra, then obtains a
	 * playlist in one of three ways. If the manager is already loading or expanding, the result
	 * arrives by broadcast. An expandable playlist is requested from the file. Otherwise the list
	 * is built straight from resources and shown.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(com.E.L.I.lab.dev3939.andapps101.R.string.Podcast38580_activity_title);

		recyclerView = (RecyclerView) findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The value is passed to AppUtils.getAppName when share text falls back to the app name.
		if (themeColor == -1)
			themeColor = AppUtils.getAppNameId(this);

		boolean wasPausedWhileLoading = false;

		if (savedInstanceState != null)
		{
			showingTrackInfo =  savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml =  savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem =  savedInstanceState.getParcelable("GettingTrackInfo");
			// True when a track-info fetch was in progress when the state was saved; it turns off
			// the stale check below.
			wasPausedWhileLoading = pendingTrackInfoItem != null;
			trackInfoTitle =  savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum =  savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist =  savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear =  savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription =  savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY =  savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setStatusText(statusText);

			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent startIntent = getIntent();
		if (startIntent != null)
		{
			autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}
		pendingAutoPlay = false;
		// The manager is busy, so no new request is made; its broadcast will deliver the playlist.
		if (Podcast38580_PlaylistManager.isLoadingOrExpanding(
				this))
		{
			// Flags are computed only on a fresh start; after a restore they come from the bundle
			// read above.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(
						this,
						com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_types,
						com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_files
				);
				needRefreshAction = playlistExpandable;
			}

			if (Podcast38580_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(
					this,
					com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_types,
					com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_files
			);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				// While restoring track info, the load uses max age 0 instead of 24 hours, 24 ×
				// 3600 × 1000 = 86,400,000 ms.
				boolean checkStale = !showingTrackInfo && !wasPausedWhileLoading;
				requestPlaylistLoad(checkStale ? 24L * 3600L * 1000L : 0L);
			}
			else
			{
				// A non-expandable playlist is built synchronously from the same four resource
				// arrays and shown at once; no broadcast follows.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast38580/podcast_playlist_1015392_57219_38580";
				Playlist.PlaylistExpander e = builder.addTracks(
						this,
						com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_files,
						com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_titles,
						com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_descriptions,
						com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38580_track_types
				);
				e.type = Playlist.PlaylistType.MANUAL;
				e.shuffleMode = getShuffleMode();
				e.repeatMode = Playlist.RepeatMode.OFF;
				e.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38580_Episode";
				playlist = e.build();

				refreshPlaylistView();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this,
				(LinearLayout) findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			rotation = display.getRotation();
	}

	/**
	 * Called by showDialog the first time an id is shown. Later shows reuse the dialog and go
	 * through onPrepareDialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dlg;

		switch (id)
		{
			case DIALOG_TYPE_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(
						com.E.L.I.lab.dev3939.andapps101.R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);

				dlg = builder
						.setTitle(com.E.L.I.lab.dev3939.andapps101.R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							// Both closing paths clear showingTrackInfo, so onSaveInstanceState
							// stops saving the scroll and a restore does not bring the dialog
							// back.
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// Cancelling the spinner cancels the running fetch and forgets the pending item, so a
			// late result cannot open dialog 2. It is removed, not dismissed, so the next request
			// goes through onCreateDialog again.
			case DIALOG_TYPE_METADATA_FETCH_PROGRESS:
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(
						com.E.L.I.lab.dev3939.andapps101.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								if (trackInfoTask != null)
								{
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									pendingTrackInfoItem = null;
									removeDialog(DIALOG_TYPE_METADATA_FETCH_PROGRESS);
								}
							}
						});
				dlg = progressDialog;
				break;

			default:
				dlg = super.onCreateDialog(id);
				break;
		}

		return dlg;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Keys must match those read in onCreate exactly, including "LastBad7Html". The scroll offset
	 * is taken from the live view only while dialog 2 is showing; otherwise no scroll key is
	 * written and the restore reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(
					com.E.L.I.lab.dev3939.andapps101.R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Reloads the play mode, binds the player and the cache, or preloads the cache files again
	 * when still bound, and registers the four local receivers. Each receiver is registered only
	 * when its field is null, and onStop nulls the fields, so each start registers once.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The START intent only binds; the player is started with startService later, in
		// playFromIndex.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;
			Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound with BIND_IMPORTANT, so it keeps running
		// after onStop unbinds.
		if (!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
			Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START",
					null,
					getApplicationContext(),
					AudioCacheService.class
			);
			startService(startIntent);
			bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE |
					Context.BIND_IMPORTANT);
		}
		else if (audioCacheBound && audioCacheService != null)
		{
			// Still bound from a previous start, so only the cache files are selected and
			// preloaded again.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(CACHE_FILENAME);
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter serviceFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(
						audioServiceReceiver, serviceFilter);
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");

			ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");

			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistFilter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction(
					"com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction(
					"com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction(
					"com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction(
					"com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();

			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	/**
	 * Saves the playlist, stops the refresh task, detaches the cache from the adapter and saves
	 * it, then unbinds both services and unregisters all four receivers. Cached views are dropped
	 * and the spinner hidden, so the next start begins clean.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Skipped while the manager is saving or expanding, so an in-flight write is not raced by
		// another.
		if (playlistExpandable &&
				!Podcast38580_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}

		if (refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}

		// Unbinds also when only a bind was requested, because bindService registered the
		// connection either way.
		if (serviceBound || serviceStarting)
		{
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// The adapter drops the cache before the cache is saved and unbound, so rows never query a
		// service that is going away.
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null)
			adapter.setCache(null);
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioCacheBound || audioCacheStarted)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(
					audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshSpinner();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Only an expandable playlist is revisited. Status EXPANDED runs a new expand, SAVED reloads
	 * with the 24-hour limit, and any other status does nothing here.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onRestart();

			PlaylistStatus status = Podcast38580_PlaylistManager.getStatus(
					this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				requestPlaylistLoad(24L * 3600L * 1000L);
			}
		}
	}

	/**
	 * Cancels a running info fetch so its result cannot show a dialog on a destroyed activity.
	 */
	@Override
	protected void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Saves the list position and player state each time the activity leaves the foreground, and
	 * ends the retained-instance window.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlayerPrefs();
		retainingInstance = false;
	}

	/**
	 * Opens the episode screen for the row, reusing it through CLEAR_TOP. The playlist is passed
	 * through the manager's shared current playlist, not in the intent. The launch waits for the
	 * interstitial through ActivityLauncher. Negative indexes are ignored.
	 */
	@Override
	public void onEpisodeClick(int index)
	{
		if (index < 0)
			return;

		Intent i = new Intent(this, Podcast38580_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", index);
		Podcast38580_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, i));
	}

	/**
	 * Builds a row's context menu. Each item's group id selects the action and its item id carries
	 * the row index, which onContextItemSelected reads back. Without a bound cache service only
	 * the share entry is added. Remote items not yet cached get download, stream, pause, stop and
	 * rewind choices based on cache status; other items get play, pause, stop, rewind and delete.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem item = playlist.getItem(index);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
			{
				menu.setHeaderTitle(com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_title);
			}

			if (audioCacheService != null)
			{
				if (item != null && item.isRemote() && !item.isLocalFile() &&
						!audioCacheService.isInCache(item.uri))
				{
					if (downloadEnabled)
					{
						boolean canDownload = false;

						if (audioCacheService != null)
						{
							CacheItem.CacheStatus status =
									audioCacheService.getStatus(
											item.uri);

							// Download is refused while the item is queued, downloading,
							// downloaded or playing. For example, a STREAMING item passes this
							// check but the next one drops "download and play", so it gets only
							// "download".
							canDownload = !(
									status == CacheItem.CacheStatus.QUEUED ||
											status == CacheItem.CacheStatus.DOWNLOADING ||
											status == CacheItem.CacheStatus.DOWNLOADED ||
											status == CacheItem.CacheStatus.PLAYING);
						}

						if (canDownload)
						{
							if (audioCacheService.getStatus(
									item.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(11, index, 0,
										com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_download_and_play);
							}

							menu.add(12, index, 0,
									com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_download);
						}
					}

					// Cancel is offered only while the status is DOWNLOADING.
					boolean canCancelDownload = false;

					if (audioCacheService != null)
					{
						canCancelDownload =
								audioCacheService.getStatus(
										item.uri) == CacheItem.CacheStatus.DOWNLOADING;
					}

					if (canCancelDownload)
					{
						menu.add(13, index, 0,
								com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_cancel_download);
					}

					boolean canStream = false;

					if (audioCacheService != null)
					{
						CacheItem.CacheStatus status =
								audioCacheService.getStatus(
										item.uri);

						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing; a QUEUED item can still be streamed.
						canStream = !(
								status == CacheItem.CacheStatus.STREAMING ||
										status == CacheItem.CacheStatus.DOWNLOADING ||
										status == CacheItem.CacheStatus.DOWNLOADED ||
										status == CacheItem.CacheStatus.PLAYING);
					}

					if (canStream)
					{
						menu.add(14, index, 0,
								com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_stream);
					}

					boolean isCurSong = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					// The outer check guarantees playlist is not null here. A row counts as
					// selected only when the service plays this playlist and the row is its
					// current index.
					boolean isSelSong = isCurSong && playlist.isCurrentIndex(index);

					if (isSelSong && audioService.isPlaying())
					{
						menu.add(16, index, 0,
								com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_pause);
					}

					if (isSelSong && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, index, 0,
								com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_stop);
						boolean isPlaying =
								audioService != null &&
										audioService.getPosition() > 0;
						if (isPlaying)
						{
							menu.add(18, index, 0,
									com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						// For a row that is not playing, rewind is offered when the cache holds a
						// stored position above 0 for its uri.
						if (audioCacheService.getIndex(item.uri) > 0)
						{
							menu.add(18, index, 0,
									com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_rewind);
						}
					}
				}
				else
				{
					// This branch reads the playlist's saved state rather than asking the service.
					// syncServicePlaylist keeps the two aligned.
					boolean isCurSong = audioService != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isSelSong = isCurSong && playlist.isCurrentIndex(index);
					final AudioService.PlaybackState state = playlist.state;

					// Play is offered unless this row is the current track and already Playing.
					if (!isSelSong || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, index, 0,
								com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_play);
					}

					if (isSelSong)
					{
						if (state == AudioService.PlaybackState.Playing ||
								state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, index, 0,
									com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, index, 0,
									com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_stop);
						}
						boolean isPlaying =
								audioService != null &&
										audioService.getPosition() > 0;
						if (isPlaying)
						{
							menu.add(18, index, 0,
									com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_rewind);
						}
					}
					else
					{
						if (audioCacheService.getIndex(item.uri) > 0)
						{
							menu.add(18, index, 0,
									com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_rewind);
						}
					}

					if (item != null && audioCacheService.isInCache(item.uri))
					{
						menu.add(19, index, 0,
								com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_delete);
					}
				}
			}
			// Share is added for every valid row, even when no cache service is bound.
			if (shareEnabled)
			{
				menu.add(4, index, 0,
						com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Share is pinned to the action bar. The refresh item stays only while needRefreshAction is
	 * set, and a spinner requested before the menu existed is started now. The base-class overload
	 * receives commonOptions true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.E.L.I.lab.dev3939.andapps101.R.menu.podcast_list_options_menu, menu);

		boolean commonOptions = true;

		if (shareInActionBar)
		{
			MenuItem shareItem = menu.findItem(
					com.E.L.I.lab.dev3939.andapps101.R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(com.E.L.I.lab.dev3939.andapps101.R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(com.E.L.I.lab.dev3939.andapps101.R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(com.E.L.I.lab.dev3939.andapps101.R.id.refresh);
			if (refreshInProgress)
				showRefreshSpinner();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.E.L.I.lab.dev3939.andapps101.R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, commonOptions);
	}

	/**
	 * Without the menu item yet, the request is recorded in refreshInProgress for
	 * onCreateOptionsMenu to replay. With it, the item's action view is expanded and the flag is
	 * cleared, because the request is fulfilled.
	 */
	private void showRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshInProgress = false;
		}
		else
			refreshInProgress = true;
	}

	/**
	 * The flag is cleared even when no item exists, so a stale request is not replayed later.
	 */
	private void hideRefreshSpinner()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshInProgress = false;
	}

	/**
	 * Code 50 is the WRITE_SETTINGS screen opened by requestWriteSettingsPermission. With the
	 * grant, the pending ringtone request continues and may still ask for storage permission;
	 * without it, the request is dropped. Every result also reaches the base class.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			if (canWriteSystemSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
					applyRingtoneWithPermission(pendingRequestType, pendingTrackIndex);
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean canWriteSystemSettings()
	{
		// Before API 23, WRITE_SETTINGS is not granted at runtime, so the check passes.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		else
			return true;
	}

	/**
	 * Request codes 1, 2 and 3 are the ringtone types used by applyRingtoneWithPermission. A grant
	 * applies the sound for pendingTrackIndex. The pending request is cleared afterwards whatever
	 * the outcome, including a denial or an empty result array.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case 3:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			case 2:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					applyAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * -1 is ignored, so the last real toolbar colour is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if (color != -1)
			toolbarColor = color;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(
				com.E.L.I.lab.dev3939.andapps101.R.string.Podcast38580_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this,
				(LinearLayout) findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Dispatches a context-menu choice. The item id is the row index set in
	 * onCreateItemContextMenu and the group id selects the action. An id of -1 and unknown groups
	 * go to the base class, and every handled group returns true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		switch (groupId)
		{
			case 11: // Download and play
			{
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);

					if (downloadItem != null && downloadItem.isRemote() &&
							!downloadItem.type.isLiveStream())
					{
						// Each download-and-play gets a new request code, so its auto-play
						// PendingIntent does not overwrite one from an earlier queued download.
						int requestCode = RequestCodes.next();
						PendingIntent autoPlayIntent = createPlayIntent(
								this, playlist, index, downloadItem.title, requestCode);

						if (autoPlayIntent == null)
						{
							Toast.makeText(this,
									com.E.L.I.lab.dev3939.andapps101.R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							break;
						}

						// With the cache bound the download starts directly; otherwise the same
						// request goes to the cache service as a DOWNLOAD intent carrying uri,
						// auto-play flag and intent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(
									downloadItem.uri,
									false, true, autoPlayIntent);
						}
						else
						{
							Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", downloadItem.uri);
							i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(i);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast38580");
					}
				}
				break;
			}
			case 12: // Download
			{
				if (playlist != null)
				{
					AudioItem downloadItem = playlist.getItem(index);

					if (downloadItem != null && downloadItem.isRemote() &&
							!downloadItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(downloadItem.uri, false);
						}
						else
						{
							Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", downloadItem.uri);
							i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
							startService(i);
						}
					}
				}
				break;
			}
			case 13: // Cancel download
			{
				if (playlist != null && audioCacheService != null)
				{
					AudioItem cancelItem = playlist.getItem(index);

					if (cancelItem != null)
					{
						audioCacheService.cancelDownload(cancelItem.uri);
					}
				}
				break;
			}
			case 14: // Stream
			case 15: // Play
			{
				playFromIndex(index);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast38580");

				break;
			}
			case 16: // Pause
			{
				boolean isCurSong = audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);

				if (isCurSong)
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent service = new Intent(
							audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(service);
				}
				break;
			}
			case 17: // Stop
			{
				boolean isCurSong = audioService != null &&
						playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index);

				if (isCurSong)
				{
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					Intent service = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(service);
				}
				break;
			}
			case 18: // Rewind
			{
				if (audioService != null && playlist != null)
				{
					boolean isCurSong = playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index);

					boolean doUpdate = false;

					// The current track is rewound in the player and its stored cache position
					// reset. Other rows reset only the stored position, and only when the cache is
					// bound. The list redraws after either change.
					if (isCurSong)
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setIndex(playlist.getUri(index), 0);
						}
						doUpdate = true;
					}
					else
					{
						if (audioCacheService != null)
						{
							audioCacheService.setIndex(playlist.getUri(index), 0);
							doUpdate = true;
						}
					}

					if (doUpdate)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
			}
			case 19: // Delete
			{
				if (playlist != null)
				{
					AudioItem i = playlist.getItem(index);
					if (i != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(i.uri);
						}
						else
						{
							Intent deleteIntent = new Intent(
									"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class
							);
							deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
									i.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			case 4: // Share
			{
				// The row's label is built by buildTrackLabel; an empty label falls back to the
				// listening_to string with the app name.
				if (shareEnabled)
				{
					String shareText = "";

					if (playlist != null)
					{
						AudioItem shareItem = playlist.getItem(index);
						if (shareItem != null)
						{
							shareText = buildTrackLabel(shareItem);
							if (shareText.length() == 0)
								shareText = getString(com.E.L.I.lab.dev3939.andapps101.R.string.listening_to,
										AppUtils.getAppName(this, themeColor));
						}
						else
						{
							Toast.makeText(this,
									com.E.L.I.lab.dev3939.andapps101.R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
							break;
						}
					}
					else
					{
						Toast.makeText(this,
								com.E.L.I.lab.dev3939.andapps101.R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
						break;
					}

					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
					startActivity(shareIntent);
				}
				break;
			}
			case 1: // Ringtone
			{
				// Groups 1 to 3 first need WRITE_SETTINGS, then storage permission in
				// applyRingtoneWithPermission. Each step keeps the request in the pending fields.
				if (ringtoneAllowed)
				{
					if (canWriteSystemSettings())
						applyRingtoneWithPermission(1, index);
					else
						requestWriteSettingsPermission(1, index);
				}
				break;
			}
			case 3: // Alarm
			{
				if (alarmAllowed)
				{
					if (canWriteSystemSettings())
						applyRingtoneWithPermission(3, index);
					else
						requestWriteSettingsPermission(3, index);
				}
				break;
			}
			case 2: // Notification
			{
				if (notificationAllowed)
				{
					if (canWriteSystemSettings())
						applyRingtoneWithPermission(2, index);
					else
						requestWriteSettingsPermission(2, index);
				}
				break;
			}
			case 6: // Track info
			{
				if (playlist != null)
				{
					AudioItem i = playlist.getItem(index);
					if (i != null)
					{
						boolean hasService = i.type.isLiveStream();
						// Only the item is recorded here. Showing dialog 3 runs onPrepareDialog,
						// which picks the fetch task from the item's type.
						pendingTrackInfoItem = i;
						showDialog(DIALOG_TYPE_METADATA_FETCH_PROGRESS);
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	/**
	 * Handles options-menu actions and returns true for those it handles. Repeat choices apply
	 * only when a playlist exists, and anything left unhandled goes to the base class.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId)
		{
			case com.E.L.I.lab.dev3939.andapps101.R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case com.E.L.I.lab.dev3939.andapps101.R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case com.E.L.I.lab.dev3939.andapps101.R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case com.E.L.I.lab.dev3939.andapps101.R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case com.E.L.I.lab.dev3939.andapps101.R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case com.E.L.I.lab.dev3939.andapps101.R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			}
			// Opens the episode screen only while the service plays this playlist at a valid
			// index; otherwise a toast says there is no current track.
			case com.E.L.I.lab.dev3939.andapps101.R.id.goto_current_track:
			{
				boolean matchesCurrent = playlist != null &&
						audioService != null &&
						playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist == null ? -1 : playlist.getCurrentIndex();
				if (matchesCurrent && currentTrack != -1)
				{
					Intent intent = new Intent(this, Podcast38580_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrack);
					Podcast38580_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
					Toast.makeText(this,
							com.E.L.I.lab.dev3939.andapps101.R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case com.E.L.I.lab.dev3939.andapps101.R.id.stop:
			{
				if (audioService != null)
				{
					Intent service = new Intent(
							audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(service);
				}
				handled = true;
				break;
			}
			case com.E.L.I.lab.dev3939.andapps101.R.id.share:
			{
				String shareText = "";

				// With an active player, the text is its now-playing title, skipped when it equals
				// the no_track string, followed by the item's uri. For example, "Song A" with uri
				// u gives the listening_to text for "Song A", a space, then u.
				boolean matchesService =
						audioService != null && audioService.isActive();
				if (matchesService)
				{
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(com.E.L.I.lab.dev3939.andapps101.R.string.no_track)))
					{
						shareText = getString(com.E.L.I.lab.dev3939.andapps101.R.string.listening_to, title);
					}

					AudioItem i = audioService.getCurrentItem();
					if (i != null)
					{
						if (shareText.length() > 0)
							shareText += " ";
						shareText += i.uri;
					}
				}
				else if (playlist != null)
				{
					// Without an active player, the local playlist's current item is labelled; no
					// current index leaves the text empty for the fallback below.
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						shareText = buildTrackLabel(currentItem);
					}
				}

				if (shareText.length() == 0)
					shareText = getString(com.E.L.I.lab.dev3939.andapps101.R.string.listening_to,
							AppUtils.getAppName(this, themeColor));

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case com.E.L.I.lab.dev3939.andapps101.R.id.refresh:
			{
				// The list position is saved first, so refreshPlaylistView can scroll back once
				// the expanded playlist arrives.
				savePlayerPrefs();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast38580");

				handled = true;
				break;
			}
		}
		if (!handled)
		{
			if (super.onOptionsItemSelected(item))
				handled = true;
		}

		return handled;
	}

	/**
	 * goto_current_track is shown only under the same condition the option itself checks, so it is
	 * hidden rather than answering with the no-track toast.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(com.E.L.I.lab.dev3939.andapps101.R.id.goto_current_track);
		if (menuItem != null)
		{
			boolean visible = playlist != null &&
					audioService != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) &&
					playlist.getCurrentIndex() != -1;
			menuItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Runs before every show of a managed dialog. For dialog 2 it fills each section and hides
	 * those with no text. For dialog 3 it starts the info fetch for pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case DIALOG_TYPE_TRACK_INFO:
				// Also stops a restored dialog 2 from being filled after its OK or cancel has
				// already cleared showingTrackInfo.
				if (!showingTrackInfo || trackInfoView == null)
					return;
				TextView titleText = (TextView) trackInfoView.findViewById(
						com.E.L.I.lab.dev3939.andapps101.R.id.title_text);
				if (titleText != null)
				{
					String text = trackInfoTitle;

					if (text == null || text.length() == 0)
						text = getString(com.E.L.I.lab.dev3939.andapps101.R.string.track_has_no_title);

					titleText.setText(text);
				}

				View artistHeading = trackInfoView.findViewById(
						com.E.L.I.lab.dev3939.andapps101.R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(
						com.E.L.I.lab.dev3939.andapps101.R.id.artist_text);
				// Each section follows the same rule: heading, divider and text are shown with
				// non-empty text and set to GONE otherwise. showTrackInfo leaves artist, album and
				// year empty, so that path shows only title, server data and description.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.VISIBLE);
					if (artistLine != null)
						artistLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
						artistHeading.setVisibility(View.GONE);
					if (artistLine != null)
						artistLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				View albumHeading = trackInfoView.findViewById(
						com.E.L.I.lab.dev3939.andapps101.R.id.album_heading);
				View albumLine = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.VISIBLE);
					if (albumLine != null)
						albumLine.setVisibility(View.VISIBLE);
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
						albumHeading.setVisibility(View.GONE);
					if (albumLine != null)
						albumLine.setVisibility(View.GONE);
					if (albumText != null)
						albumText.setVisibility(View.GONE);
				}

				View yearHeading = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.year_heading);
				View yearLine = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.VISIBLE);
					if (yearLine != null)
						yearLine.setVisibility(View.VISIBLE);
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
						yearHeading.setVisibility(View.GONE);
					if (yearLine != null)
						yearLine.setVisibility(View.GONE);
					if (yearText != null)
						yearText.setVisibility(View.GONE);
				}

				View shoutcastHeading = trackInfoView.findViewById(
						com.E.L.I.lab.dev3939.andapps101.R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(
						com.E.L.I.lab.dev3939.andapps101.R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.VISIBLE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.VISIBLE);
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
						shoutcastHeading.setVisibility(View.GONE);
					if (shoutcastLine != null)
						shoutcastLine.setVisibility(View.GONE);
					if (shoutcastText != null)
						shoutcastText.setVisibility(View.GONE);
				}

				View descriptionHeading = trackInfoView.findViewById(
						com.E.L.I.lab.dev3939.andapps101.R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.VISIBLE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.VISIBLE);
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
								com.E.L.I.lab.dev3939.andapps101.R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the new text is laid out; an
							// immediate scrollTo would be clamped to the old content height.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
						descriptionHeading.setVisibility(View.GONE);
					if (descriptionLine != null)
						descriptionLine.setVisibility(View.GONE);
					if (descriptionText != null)
						descriptionText.setVisibility(View.GONE);
				}
				break;

			case DIALOG_TYPE_METADATA_FETCH_PROGRESS:
				final AudioItem ti = pendingTrackInfoItem;
				// With no item to fetch, for example after a cancel or a restore without one, the
				// spinner is removed. The removal is posted so it does not happen while the dialog
				// is being prepared.
				if (ti == null)
				{
					if (handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								removeDialog(DIALOG_TYPE_METADATA_FETCH_PROGRESS);
							}
						});
					return;
				}

				// Live streams query the stream server for its metadata unless hasNewBadHtml
				// rejects the uri, in which case the dialog shows with an empty result.
				if (ti.type.isLiveStream())
				{
					if (hasNewBadHtml(ti.uri))
					{
						pendingTrackInfoItem = ti;

						Downloader.DownloadListener cb = new Downloader.DownloadListener()
						{
							public void onDownloaded(DownloadResult result)
							{
								showTrackInfo(ti, result);
							}

							public void onDownloadError(String badHtml, int errorCode)
							{
								if (badHtml != null)
								{
									lastBadHtml = badHtml;
								}
							}
						};
						MetadataFetchTask shoutcastTask = new MetadataFetchTask(cb);
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[] {ti.uri});
					}
					else
					{
						showTrackInfo(ti, DownloadResult.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = ti;

					TrackInfoCallback cb = new TrackInfoCallback()
					{
						public void onTrackInfo(TrackInfo info)
						{
							new Podcast38580$16(Podcast38580.this, ti).onTrackInfo(info);
						}
					};
					// Bundled assets are read through a file descriptor from the asset manager.
					// Other items are fetched from their uri by StreamInfoTask.
					if (ti.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(cb);
						trackInfoTask = assetTask;
						try
						{
							String filename = ti.uri;

							// A non-empty playlist folder is prefixed. For example, folder "audio"
							// and uri "ep1.mp3" open "audio/ep1.mp3".
							String folder = playlist.folder;
							if (folder != null && !"".equals(folder))
								filename = folder + "/" + filename;
							AssetFileDescriptor afd = getAssets().openFd(filename);
							assetTask.execute(new AssetFileDescriptor[] {afd});
						}
						catch (IOException e)
						{
							e.printStackTrace();

							// When the asset cannot be opened, the fetch is dropped and dialog 2
							// is shown with just the title and description.
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null)
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(DIALOG_TYPE_METADATA_FETCH_PROGRESS);

										trackInfoTitle = ti.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = ti.description;
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(DIALOG_TYPE_TRACK_INFO);
									}
								});
						}
					}
					else
					{
						StreamInfoTask streamTask = new StreamInfoTask(cb);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] {ti.uri});
					}
				}
				break;
		}
	}

	/**
	 * Handles the player buttons. Play sends the playlist's current index, or 0 without a
	 * playlist. Prev and next go to the service only while it plays this playlist; otherwise they
	 * move the local index and redraw.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		final int id = view.getId();

		if (id == com.E.L.I.lab.dev3939.andapps101.R.id.play)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent play = new Intent(
						audioService.getPlayAction(),
						null,
						this,
						audioService.getClass());
				// The current index may be -1 when nothing is selected; it is sent as is.
				play.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", playlist != null ?
						playlist.getCurrentIndex() : 0);
				play.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				startService(play);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast38580");
			}
		}
		else
		{
			if (id == com.E.L.I.lab.dev3939.andapps101.R.id.pause)
			{
				if (audioService != null)
				{
					Intent pause = new Intent(
							audioService.getPauseAction(),
							null,
							this,
							audioService.getClass());
					startService(pause);
				}
			}
			else
			{
				if (id == com.E.L.I.lab.dev3939.andapps101.R.id.stop)
				{
					if (audioService != null)
					{
						Intent stop = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(stop);
					}
				}
				else
				{
					if (id == com.E.L.I.lab.dev3939.andapps101.R.id.prev)
					{
						if (isPlaybackActive())
						{
							Intent prev = new Intent(audioService.getPreviousAction(), null, this,
									audioService.getClass());
							startService(prev);
						}
						else
						{
							if (playlist != null)
							{
								playlist.previous();
								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
							else
							{
								Toast.makeText(this,
										com.E.L.I.lab.dev3939.andapps101.R.string.error_no_playlist,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					else
					{
						if (id == com.E.L.I.lab.dev3939.andapps101.R.id.next)
						{
							if (isPlaybackActive())
							{
								Intent next = new Intent(audioService.getNextAction(), null, this,
										audioService.getClass());
								startService(next);
							}
							else
							{
								if (playlist != null)
								{
									playlist.advance(
											Playlist.AdvanceReason.MANUAL);
									RecyclerView.Adapter adapter = recyclerView.getAdapter();
									if (adapter != null)
										adapter.notifyDataSetChanged();
								}
								else
								{
									Toast.makeText(this,
											com.E.L.I.lab.dev3939.andapps101.R.string.error_no_playlist,
											Toast.LENGTH_LONG).show();
								}
							}
						}
						else
						{
							if (id == com.E.L.I.lab.dev3939.andapps101.R.id.indicator_shuffle)
							{
								boolean local = getShuffleMode() ==
										Playlist.ShuffleMode.SEQUENTIAL;

								Playlist.ShuffleMode shuffleMode =
										local ?
												Playlist.ShuffleMode.SHUFFLE :
												Playlist.ShuffleMode.SEQUENTIAL;
								String toastMessage =
										getString(
												local ?
														com.E.L.I.lab.dev3939.andapps101.R.string.audio_shuffle_is_on :
														com.E.L.I.lab.dev3939.andapps101.R.string.audio_shuffle_is_off);
							}
							else
							{
								if (id == com.E.L.I.lab.dev3939.andapps101.R.id.indicator_repeat)
								{
									Playlist.RepeatMode current = playlist != null ?
											playlist.repeatMode : Playlist.RepeatMode.OFF;

									// Each tap steps OFF to ONE_TRACK to ALL_TRACKS and back to
									// OFF, and shows a toast for the new mode.
									switch (current)
									{
										case OFF:
											setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
													getString(
															com.E.L.I.lab.dev3939.andapps101.R.string.repeating_current_song));
											break;

										case ONE_TRACK:
											setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
													getString(
															com.E.L.I.lab.dev3939.andapps101.R.string.repeating_all_songs));
											break;

										case ALL_TRACKS:
											setRepeatMode(Playlist.RepeatMode.OFF,
													getString(
															com.E.L.I.lab.dev3939.andapps101.R.string.repeat_is_off));
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Brings cache entries in line with files on disk and with the player, and reports whether the
	 * list needs a redraw. It checks isCancelled each iteration, and onStop cancels it.
	 * onPostExecute redraws only when it finished uncancelled and something changed.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// Fields are copied to locals once, so a disconnect midway does not swap the service
			// under the loop.
			Playlist pl = playlist;
			AudioCacheService audioCacheService = Podcast38580.this.audioCacheService;

			boolean refresh = false;

			if (pl != null && audioCacheService != null)
			{
				boolean extStorageIsAvailable =
						StorageUtils.isExternalStorageAvailable();
				boolean extStorageIsWritable =
						StorageUtils.isExternalStorageAvailable();

				if (audioService != null)
				{
					// With a player, statuses are also matched to playback. Without one, the else
					// branch below only checks files.
					boolean matchesService = pl.isSamePlaylist(audioService.getPlaylist());

					// When the service plays a different playlist, the empty item is the
					// comparison target, and isCurrent is ignored anyway because matchesService is
					// false.
					AudioItem curItem =
							matchesService ?
									audioService.getCurrentItem() :
									AudioItem.empty();

					int trackCount = pl.size();
					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = pl.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;
						boolean isCurrent = audioItem.isSameAs(curItem);

						if (audioCacheService.hasEntry(uri))
						{
							CacheItem cacheItem =
									audioCacheService.getItem(
											uri);

							// A kept entry whose file is gone loses keepCached. A downloaded,
							// not-kept entry becomes kept when its file exists and reverts to NONE
							// when it does not. For example, DOWNLOADED with the file present sets
							// keepCached; the next run finds nothing to change.
							if (cacheItem.keepCached)
							{
								boolean fileExists = false;

								File file;
								// Files are checked only when external storage is available;
								// otherwise fileExists stays false and the entry is treated as
								// missing.
								if (extStorageIsAvailable && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									fileExists = (file = new File(
											audioCacheService.getFilePath(
													cacheItem.fileName))).exists();
								}

								if (!fileExists)
								{
									audioCacheService.setKeepCached(
											uri, false);
									refresh = true;
								}
							}
							else
							{
								if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean fileExists = false;

									File file;
									if (extStorageIsAvailable && audioCacheService != null &&
											cacheItem.fileName != null && cacheItem.fileName.length() > 0)
									{
										fileExists = (file = new File(
												audioCacheService.getFilePath(
														cacheItem.fileName))).exists();
									}

									if (fileExists)
									{
										audioCacheService.setKeepCached(
												uri, true);
									}
									else
									{
										audioCacheService.setStatus(
												uri,
												CacheItem.CacheStatus.NONE);
									}
									refresh = true;
								}
							}

							CacheItem.CacheStatus status = cacheItem.status;

							// A QUEUED remote, non-live item is downloaded again.
							if (extStorageIsWritable && status == CacheItem.CacheStatus.QUEUED)
							{
								if (audioItem.isRemote() &&
										!audioItem.type.isLiveStream())
								{
									audioCacheService.download(
											audioItem.uri, false);
								}
							}
							else
							{
								// Only PLAYING and STREAMING are reconsidered; other statuses are
								// left alone.
								if (!(status == CacheItem.CacheStatus.PLAYING ||
										status == CacheItem.CacheStatus.STREAMING))
								{
									status = null;
								}

								if (status != null)
								{
									// A playing or streaming mark on any item other than the
									// player's current one is reset to STOPPED.
									if (!matchesService ||
											!isCurrent)
									{
										audioCacheService.setStatus(
												uri,
												CacheItem.CacheStatus.STOPPED);
										refresh = true;
									}
								}
							}
						}

						// The current item's status follows the player: STREAMING or PLAYING while
						// playing, PAUSED while paused, and no change otherwise.
						if (matchesService && isCurrent)
						{
							CacheItem.CacheStatus status = null;

							if (audioService.isPlaying())
							{
								if (audioService.isStreaming())
								{
									status = CacheItem.CacheStatus.STREAMING;
								}
								else
								{
									status = CacheItem.CacheStatus.PLAYING;
								}
							}
							else if (audioService.isPaused())
							{
								status = CacheItem.CacheStatus.PAUSED;
							}

							if (status != null)
							{
								audioCacheService.setStatus(
										uri,
										status);
								refresh = true;
							}
						}
					}
				}
				else
				{
					for (int i = 0, total = pl.size(); i < total; i++)
					{
						if (isCancelled())
							break;

						AudioItem audioItem = pl.getItem(i);
						if (audioItem == null)
							continue;

						String uri = audioItem.uri;

						if (!audioCacheService.hasEntry(uri))
							continue;

						CacheItem cacheItem =
								audioCacheService.getItem(uri);

						// Same file checks as above. continue skips the redraw flag when nothing
						// changed.
						if (cacheItem.keepCached)
						{
							boolean fileExists = false;

							File file;
							if (extStorageIsAvailable && audioCacheService != null &&
									cacheItem.fileName != null && cacheItem.fileName.length() > 0)
							{
								fileExists = (file = new File(
										audioCacheService.getFilePath(cacheItem.fileName))).exists();
							}

							if (fileExists)
								continue;

							audioCacheService.setKeepCached(
									uri, false);
						}
						else
						{
							if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								boolean fileExists = false;

								File file;
								if (extStorageIsAvailable && audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0)
								{
									fileExists = (file = new File(
											audioCacheService.getFilePath(cacheItem.fileName))).exists();
								}

								if (fileExists)
								{
									audioCacheService.setKeepCached(
											uri, true);
								}
								else
								{
									audioCacheService.setStatus(
											uri,
											CacheItem.CacheStatus.NONE);
								}
							}
							else
							{
								continue;
							}
						}

						refresh = true;
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return new Boolean(refresh);
		}

		@Override
		protected void onPostExecute(Boolean refresh)
		{
			if (!isCancelled())
			{
				// recyclerView is checked again because the result arrives later on the main
				// thread.
				if (refresh && recyclerView != null)
				{
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/******************************************************************/
	// BroadcastReceivers

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		/**
		 * Applies playlist manager results. LOADED and EXPANDED replace the playlist, apply the
		 * stored repeat and current shuffle modes, sync the player and redraw. NOT_LOADED falls
		 * back to an expand from resources. An ERROR with status ERROR_EXPANDING only hides the
		 * spinner.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action))
			{
				// Computed before the field is replaced, because it compares the player's playlist
				// with the old one; a player with no playlist counts as playing it.
				boolean wasPlayingPlaylist =
						audioService != null &&
								(audioService.getPlaylist() == null ||
										audioService.getPlaylist().isSamePlaylist(
												playlist));

				// A loaded playlist starts with the stored repeat mode (OFF when none is stored) and
				// the shuffle mode from getShuffleMode.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
						getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Podcast38580_PlaylistManager.getCurrentPlaylist();

				// No playlist from the manager leaves the current one in place.
				if (newPlaylist == null)
					return;

				playlist = newPlaylist;
				playlist.repeatMode = repeatMode;
				playlist.shuffleMode = shuffleMode;

				syncServicePlaylist(playlist);

				refreshPlaylistView();
				// A freshly loaded list is saved back at once. The EXPANDED branch skips this,
				// because the expand request already asked to save afterwards.
				savePlaylistToFile();
				// Runs after syncServicePlaylist, so the player gets the new list even when the
				// sync returned early on a playlist mismatch.
				if (wasPlayingPlaylist)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				autoPlaysOnLoad();
				hasSeekBar();
				usesAudioCache();
				supportInvalidateOptionsMenu();
			}
			else
			{
				if ("com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
						.equals(action))
				{
					expandPlaylist();
				}
				else
				{
					if ("com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
							.equals(action))
					{
						// Same steps as PLAYLIST_LOADED, without the save, and the spinner is
						// hidden on every path.
						boolean wasPlayingPlaylist =
								audioService != null &&
										(audioService.getPlaylist() == null ||
												audioService.getPlaylist().isSamePlaylist(
														playlist));

						Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
								getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
						Playlist.ShuffleMode shuffleMode = getShuffleMode();

						Playlist newPlaylist = Podcast38580_PlaylistManager.getCurrentPlaylist();
						if (newPlaylist == null)
						{
							hideRefreshSpinner();
							return;
						}

						playlist = newPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;

						syncServicePlaylist(playlist);

						refreshPlaylistView();
						if (wasPlayingPlaylist)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
						usesAudioCache();
						supportInvalidateOptionsMenu();

						hideRefreshSpinner();
					}
					else
					{
						if ("com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.PLAYLIST_SAVED"
								.equals(action))
						{
						}
						else
						{
							if ("com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.broadcast.ERROR"
									.equals(action))
							{
								String statusString = intent.getStringExtra(
										"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
								if (statusString != null)
								{
									PlaylistStatus status = PlaylistStatus.valueOf(statusString);

									switch (status)
									{
										// Only an expand failure has visible state to undo: the
										// refresh spinner.
										case ERROR_EXPANDING:
											hideRefreshSpinner();
											break;

										case ERROR_SAVING:
										case ERROR_LOADING:
											break;
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * The intent carries only the file name; the playlist itself goes through the manager's shared
	 * current playlist, so that is set before the service starts. Completion returns as
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylistToFile()
	{
		Intent saveIntent = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38580.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast38580_PlaylistManager.class
		);
		saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Podcast38580_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Redraws the list on cache status changes. It restarts the refresh task when one of this
	 * screen's two cache files finishes loading and shows toasts for deletions and errors.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			usesAudioCache();
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
						"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
				{
					String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
					if (uri != null && uri.length() > 0 && playlist != null)
						playlist.indexOfUri(uri);
				}
				else
				{
					// The cache service is shared, so the deletion toast appears only when the uri
					// belongs to this playlist.
					if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
					{
						String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
						if (uri != null && uri.length() > 0 && playlist != null &&
								playlist.indexOfUri(uri) != -1)
						{
							Toast.makeText(Podcast38580.this,
									com.E.L.I.lab.dev3939.andapps101.R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						// Only the two cache files preloaded by this screen start a refresh.
						if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
						{
							String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
							if (filename != null &&
									(filename.equals("audio_cache.dat") ||
											filename.equals(CACHE_FILENAME)))
							{
								refreshTask = new CacheRefreshTask();
								if (refreshTask != null)
									refreshTask.execute();

								RecyclerView.Adapter adapter = recyclerView.getAdapter();
								if (adapter != null)
									adapter.notifyDataSetChanged();
							}
						}
						else
						{
							if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
							{
							}
							else
							{
								// Messages are shown only when present and non-empty.
								if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
								{
									String errorMessage =
											intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
									if (errorMessage != null && errorMessage.length() > 0)
									{
										Toast.makeText(Podcast38580.this,
												errorMessage,
												Toast.LENGTH_LONG).show();
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to player broadcasts while the player runs this screen's playlist. STATE_CHANGED
	 * redraws the rows, POSITION_CHANGED moves the seek bar and time, and ERROR puts the message
	 * in the title view.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Broadcasts about another playlist are dropped before any action is checked.
			if (!isPlaybackActive())
				return;

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType =
						intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
			{
				// The position extra defaults to 0 when missing.
				if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						int seekPos =
								intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

						seekBar.setProgress(seekPos);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(
									com.E.L.I.lab.dev3939.andapps101.R.id.time_current);
						}
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatMillis(seekPos));
					}
					else
					{
						hasSeekBar();
					}
				}
				else
				{
					if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
					{
						showsNowPlayingText();
					}
					else
					{
						if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
						{
						}
						else
						{
							// A missing message is ignored, but an empty one still replaces the
							// status text.
							if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
							{
								String errorMessage =
										intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
								if (errorMessage != null)
									setStatusText(errorMessage);
							}
						}
					}
				}
			}
		}
	}
}
