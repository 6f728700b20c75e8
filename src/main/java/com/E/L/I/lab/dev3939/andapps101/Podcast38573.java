/*
 * Lists the episodes of one podcast playlist in a RecyclerView and drives playback through a bound
 * AudioService and downloads through a bound AudioCacheService. onStart binds both services and
 * registers four local broadcast receivers; onStop saves the playlist, cancels the background
 * sync, unbinds the services and unregisters the receivers, in roughly the reverse order. The
 * playlist is built directly from resource arrays in onCreate, or loaded and expanded by
 * Podcast38573_PlaylistManager, whose broadcasts replace the playlist field, merge it into the
 * audio service and refresh the adapter. Per-episode context menus choose their actions from cache
 * status and player state. CacheSyncTask reconciles cache entries with files on disk and with the
 * player.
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
import android.support.v4.view.MenuItemCompat;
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
 * The adapter calls back through EpisodeClickListener on a row tap and through ContextMenuListener
 * on a long press, so both reach this activity. View.OnClickListener covers the player-bar buttons
 * in onClick.
 */
public class Podcast38573 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

	/**
	 * Group ids tell onContextItemSelected which action an entry stands for. The item id of each
	 * entry carries the track index, so the group alone picks the action and each group value must
	 * stay distinct.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION = 2;
	private static final int MENU_GROUP_SET_ALARM = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_GET_HTML = 6;
	private static final int MENU_GROUP_PLAY_AND_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * These values serve both as ActivityCompat request codes and as the stored
	 * pendingPermissionType. setSoundWithPermission and onRequestPermissionsResult map each one to
	 * a RingtoneManager sound type.
	 */
	private static final int RINGTONE_PERMISSION_REQUEST = 1;
	private static final int NOTIFICATION_PERMISSION_REQUEST = 2;
	private static final int ALARM_PERMISSION_REQUEST = 3;
	/**
	 * onActivityResult matches this code when the user returns from the system write-settings
	 * screen.
	 */
	private static final int WRITE_SETTINGS_SETTINGS_REQUEST = 50;
	/**
	 * Ids of the managed dialogs. onCreateDialog builds them once, and onPrepareDialog fills them
	 * each time they are shown.
	 */
	private static final int TRACK_INFO_DIALOG = 2;
	private static final int PROGRESS_DIALOG = 3;

	/**
	 * onCreateItemContextMenu reads this flag; when it is false, remote uncached items get no
	 * download entries, only cancel and stream.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * isParentReachable uses this helper.
	 */
	private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

	/**
	 * onServiceConnected sets this field and onDestroy clears it; a disconnect only clears
	 * serviceBound.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * cacheBound turns true once cacheConnection connects. cacheStarted marks that onStart has
	 * already started and bound the cache service, so a second onStart before the connection
	 * arrives does not bind twice.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * The running reconciliation pass. startCacheSync replaces it after cancelling the old one,
	 * and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. setTrackInfo fills them, onPrepareDialog shows them, and
	 * they round-trip through the saved state so the dialog can be rebuilt after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while PROGRESS_DIALOG shows. onPrepareDialog starts the
	 * lookup for it, onSaveInstanceState stores it under GettingTrackInfo, and clearTrackInfo
	 * drops it once the result is shown.
	 */
	AudioItem pendingAudioItem;
	/**
	 * The lookup task, kept so that cancelling the progress dialog or destroying the activity can
	 * stop it.
	 */
	TrackInfoTask pendingTask;
	/**
	 * isNewHtml compares a live-stream URI with this value; an equal URI skips the metadata fetch.
	 * It is saved and restored under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the track resources describe a playlist that the manager service must load or
	 * expand. It decides whether onStop saves the playlist and whether onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Asks updateAdapter or onServiceConnected to play track 0 once both a playlist and the
	 * service exist; both clear it after acting.
	 */
	private boolean startPlayOnLoad;
	/**
	 * onRetainCustomNonConfigurationInstance sets this flag when the activity is being recreated
	 * for a configuration change.
	 */
	private boolean retainingInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The refresh item exists only after onCreateOptionsMenu. refreshSpinning records a spinner
	 * request made before that point, so onCreateOptionsMenu can start it once the item is found.
	 */
	private MenuItem refreshMenuItem;
	private boolean refreshSpinning;
	/**
	 * Keeps the refresh item in the options menu. It is set for expandable playlists and restored
	 * from the saved state.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is visible or about to be shown. The dialog's OK and cancel
	 * handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The playlist this screen shows. It is replaced by the manager's broadcasts, or by the
	 * service's instance when the service already plays the same playlist.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSource;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView titleView;
	private int toolbarColor;
	private String statusText;

	/**
	 * The id used to fetch the app name for share text. It is -1 until onCreate fills it from
	 * AppUtils.getAppNameId.
	 */
	int sharedThemeId = -1;

	/**
	 * A sound request awaiting permission: its request code and track index, both -1 when nothing
	 * is pending. setSoundWithPermission and requestWriteSettingsPermission set them; a permission
	 * result or a dismissed rationale clears them.
	 */
	private int pendingPermissionType = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * onStart overwrites this value from PodcastPreferences each time the activity starts.
	 */
	private PlaybackMode playbackType = PlaybackMode.STREAM;

	/**
	 * A single toast that setRepeatMode reuses, so quick taps update its text instead of stacking
	 * new toasts.
	 */
	private Toast toast = null;
	private int titleTextColor = -536870913;
	private int subtitleTextColor = -536870913;

	/**
	 * serviceBinding turns true when bindService is called, and serviceBound turns true when the
	 * connection arrives. onStop unbinds if either is set, which covers a bind that has not
	 * connected yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * These flags gate the ringtone, notification and alarm context actions. An action proceeds
	 * only when its flag is true.
	 */
	private boolean ringtonePending = false;
	private boolean notificationPending = false;
	private boolean alarmPending = false;
	/**
	 * shareEnabled gates the share entry in the context menu and its handler. shareMenuVisible
	 * decides whether the toolbar share item is kept or removed.
	 */
	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * timeBlinker flips this flag on every tick to alternate the time label's visibility.
	 */
	private boolean blinkVisible = false;

	/**
	 * The Handler is created with the activity on the UI thread, so runnables posted from task
	 * callbacks run where dialogs may be touched.
	 */
	private final Handler handler = new Handler();

	/**
	 * onCreate records the display rotation here.
	 */
	private int rotation = -1;

	/**
	 * The track index from the launching intent's AutoPlayTrack extra, or -1 when there is none.
	 * Whichever of onServiceConnected or updateAdapter first sees both a playlist and the service
	 * plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/**
	 * On connect, adopts the service's playlist when it is the same one, so the current track and
	 * state carry over, or gives an idle service this screen's playlist. It then starts a cache
	 * sync and any pending auto play.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			// The binder carries the service through serviceReference. The null check below covers
			// a get() that yields nothing.
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;
			hasPlayerControls();
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist is replaced only when it is the same playlist. If
				// the service is playing some other playlist, it is left untouched and this screen
				// keeps its own.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Taking the service's instance gives this screen the live current index
						// and playback state, and the adapter is switched to it so rows show them.
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(usesAudioCache());
						usesAudioCache();
						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					// An empty or missing service playlist is replaced by this screen's playlist,
					// so later play intents have tracks to index into.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(usesAudioCache());
				}
				usesAudioCache();
				startCacheSync();
				// A track requested by the intent takes precedence over startPlayOnLoad. Both are
				// cleared so a later reconnection does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startPlayOnLoad = false;
				}
				else if (startPlayOnLoad) {
					playTrack(0);
					startPlayOnLoad = false;
				}
			}
			// Rebuilds the options menu so that goto_current_track follows the new service state
			// in onPrepareOptionsMenu.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// audioService is kept here; only onDestroy sets it to null.
			serviceBound = false;
		}
	};

	/**
	 * Gives the adapter the cache service so rows can show download state, and starts a sync. On
	 * disconnect, the adapter loses the cache.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			// Selects the shared cache file and preloads this screen's own file; onStart repeats
			// these calls when it is already bound. A LOADED broadcast for either name triggers
			// another sync in AudioCacheServiceReceiver.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38573_cache.dat");
			usesAudioCache();
			// When the service already plays this playlist, auto play is turned on for it.
			if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheSource = null;
			usesAudioCache();
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Each run swaps the time label between visible and invisible and then flips the flag, so
	 * successive ticks alternate. BlinkTimer decides when the runs happen.
	 */
	private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's position into the seek bar and time label, then reschedules itself one
	 * second later while the service is playing, so the loop ends after the first tick that finds
	 * playback stopped. A position of -1 means no position: the bar receives -1 and the label
	 * shows 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(formatPosition(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Posting on the seek bar ties the callback to the view's message queue;
						// onStop sets seekBar to null, and the next tick then finds no bar.
						seekBar.postDelayed(Podcast38573.this.progressUpdater, 1000L);
					}
					return;
				}
				hasPlayerControls();
			}
		}
	};

	/**
	 * Builds a PendingIntent that makes AudioService play trackNumber. It carries player type 2,
	 * the playlist id when one is given, the title when it is non-empty, and a nested
	 * PendingIntent that sends the playlist manager a load request for Podcast38573_playlist.json.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackNumber,
			String titleText, int requestCode) {
		Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackNumber);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

		// lets the service ignore the action when another playlist is playing
		if (playlist != null) {
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
		}

		// data needed to reconstruct the playlist
		String pmPrefix = Podcast38573_PlaylistManager.getActionPrefix();
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX", pmPrefix);
		if (titleText != null && !titleText.isEmpty()) {
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", titleText);
		}
		Intent loadPlaylistIntent =
				Podcast38573_PlaylistManager.createLoadIntent(context, "Podcast38573_playlist.json");
		// The nested PendingIntent gets its own code from RequestCodes.next(). PendingIntents that
		// differ only in extras are otherwise matched to one another, so a distinct code keeps it
		// separate.
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));

		// With flags 0, getService returns an existing PendingIntent that has the same intent and
		// request code, keeping its old extras. That is why callers pass a fresh requestCode for
		// each track.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Builds the share sentence: the title, then the artist, album and formatted date that are
	 * present, in parentheses and separated by commas, then the URI, all formatted into the
	 * listening_to string. Example: title "Ep 1", artist "Ann", no album, date present gives "Ep 1
	 * (Ann, <short date>) <uri>". Without a title only the URI is used, and a null item yields an
	 * empty argument.
	 */
	private String describeTrack(AudioItem audioItem) {
		String trackTitle = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The parenthesis is added only when at least one of artist, album or date exists.
				// Commas appear only between parts that are present.
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
							if (hasDate) {
								title += ", " + DateUtils.formatDateTime(this,
										DateParser.parse(date).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else {
							if (hasDate) {
								title += ", " + DateUtils.formatDateTime(this,
										DateParser.parse(date).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					else {
						if (hasAlbum) {
							title += album;
							if (hasDate) {
								title += ", " + DateUtils.formatDateTime(this,
										DateParser.parse(date).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						else {
							if (hasDate) {
								title += DateUtils.formatDateTime(this,
										DateParser.parse(date).getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}
				// title is never empty here because the outer branch required a non-empty title,
				// so a space always separates it from the URI.
				if (title.length() > 0) {
					title += " ";
				}
				trackTitle = title + audioItem.uri;
			}
			else {
				String trackUri = audioItem.uri;
				if (trackUri != null && trackUri.length() > 0) {
					trackTitle = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, trackTitle);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38573_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Negative indexes are ignored. Before launching, this playlist is stored as the manager's
	 * current playlist. AdManager.showInterstitial receives an ActivityLauncher for the episode
	 * intent.
	 */
	@Override
	public final void onEpisodeClick(int trackNumber) {
		if (trackNumber < 0) {
			return;
		}
		Intent episodeActivityIntent = new Intent(this, Podcast38573_Episode.class);
		// CLEAR_TOP reuses an existing episode activity in the task and finishes anything stacked
		// above it, instead of piling up copies.
		episodeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeActivityIntent.putExtra("TRACK_INDEX", trackNumber);
		Podcast38573_PlaylistManager.setCurrentPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, episodeActivityIntent));
	}

	/**
	 * Fills the long-press menu for trackIndex. Items that can play without downloading get player
	 * actions: play, pause, stop, rewind and delete. Remote uncached items get download, cancel
	 * and stream actions chosen by cache status. While the cache service is unbound, only Share
	 * can be added.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
		if (playlist != null) {
			if (playlist.isValidIndex(trackIndex)) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					menu.setHeaderTitle(audioItem.title);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}

				if (cacheService != null) {

					// useExternalPlayer is true when no download is needed: the item is missing,
					// not remote, a local file, or already cached.
					boolean useExternalPlayer = audioItem == null || !audioItem.isRemote()
							|| audioItem.isLocalFile()
							|| cacheService.isInCache(audioItem.uri);
					if (useExternalPlayer) {
						boolean currentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentIndex = currentPlaylist && playlist.isCurrentIndex(trackIndex);
						AudioService.PlaybackState state = playlist.state;
						// Play is offered unless this exact track is the one playing now. Example:
						// when the service is on another playlist, currentIndex is false and Play
						// shows even while audio is playing.
						if (!currentIndex || state != AudioService.PlaybackState.Playing) {
							menu.add(MENU_GROUP_PLAY, trackIndex, 0, R.string.audio_context_menu_play);
						}
						if (currentIndex) {
							if (state == AudioService.PlaybackState.Playing ||
									state == AudioService.PlaybackState.Preparing) {
								menu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
							}
							// Stop appears for the current track in any state except Stopped;
							// Rewind appears only once its position is above 0.
							if (state != AudioService.PlaybackState.Stopped) {
								menu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
							}
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
						else if (cacheService.getIndex(audioItem.uri) > 0) {
							menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
						// Delete is offered only for items that are actually in the cache, not for
						// local or non-remote ones.
						if (audioItem != null && cacheService.isInCache(audioItem.uri)) {
							menu.add(MENU_GROUP_DELETE, trackIndex, 0, R.string.audio_context_menu_delete);
						}
					}
					else {
						if (downloadEnabled) {
							CacheItem.CacheStatus downloadStatus;
							// The assignment inside the condition reads the status once. Download
							// is offered unless the item is queued, downloading, downloaded or
							// playing, and Download-and-play is also hidden while it streams.
							boolean canDownload = cacheService != null
									&& (downloadStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
									&& downloadStatus != CacheItem.CacheStatus.DOWNLOADING
									&& downloadStatus != CacheItem.CacheStatus.DOWNLOADED
									&& downloadStatus != CacheItem.CacheStatus.PLAYING;
							if (canDownload) {
								if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
									menu.add(MENU_GROUP_PLAY_AND_DOWNLOAD, trackIndex, 0,
											R.string.audio_context_menu_download_and_play);
								}
								menu.add(MENU_GROUP_DOWNLOAD, trackIndex, 0,
										R.string.audio_context_menu_download);
							}
						}
						// Cancel appears only for a download in progress; queued items get no
						// cancel entry here.
						if (cacheService != null
								&& cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
							menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, 0,
									R.string.audio_context_menu_cancel_download);
						}
						CacheItem.CacheStatus streamStatus;
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						boolean canStream = cacheService != null
								&& (streamStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
								&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
								&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
								&& streamStatus != CacheItem.CacheStatus.PLAYING;
						if (canStream) {
							menu.add(MENU_GROUP_STREAM, trackIndex, 0, R.string.audio_context_menu_stream);
						}
						boolean currentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
						boolean currentIndex = currentPlaylist && playlist.isCurrentIndex(trackIndex);
						// currentIndex can only be true when audioService is non-null, so the
						// calls below do not need their own null check.
						if (currentIndex && audioService.isPlaying()) {
							menu.add(MENU_GROUP_PAUSE, trackIndex, 0, R.string.audio_context_menu_pause);
						}
						if (currentIndex && (audioService.isPlaying() || audioService.isPaused())) {
							menu.add(MENU_GROUP_STOP, trackIndex, 0, R.string.audio_context_menu_stop);
							if (audioService != null && audioService.getPosition() > 0) {
								menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
							}
						}
						else if (cacheService.getIndex(audioItem.uri) > 0) {
							menu.add(MENU_GROUP_REWIND, trackIndex, 0, R.string.audio_context_menu_rewind);
						}
					}
				}
				// Share is added whether or not the cache service is bound.
				if (shareEnabled) {
					menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	/**
	 * Dispatches on the group id; the item id is the track index stored when the entry was added.
	 * Each handled group returns true even when its checks fail and nothing happens. Download,
	 * delete and play-and-download send an intent to AudioCacheService when the service is not
	 * bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int groupId;
		int itemId = item.getItemId();
		// An item id of -1 carries no track, so it goes straight to super.
		if (itemId != -1) {

			groupId = item.getGroupId();
			switch (groupId) {

			case MENU_GROUP_PLAY:
			case MENU_GROUP_STREAM:
				playTrack(itemId);
				getEventName();
				getActivityTitleForAnalytics();
				// Logs a Play event under the Podcast category with this screen's name.
				Analytics.logEvent("Podcast", "Play", "Podcast38573");
				return true;

			case MENU_GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					// Only remote items that are not live streams can be downloaded.
					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							// The false argument matches the AUTOPLAY false extra of the fallback
							// intent: download without playing.
							cacheService.download(audioItem.uri, false);
						}
						else {
							Intent cacheDownloadIntent = new Intent(
									"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class);
							cacheDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
							cacheDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
							startService(cacheDownloadIntent);
						}
					}
				}
				return true;

			case MENU_GROUP_PLAY_AND_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isRemote()
							&& !audioItem.type.isLiveStream()) {
						// A fresh request code keeps this play intent apart from the ones made for
						// other tracks (see createPlayIntent).
						int localRequestCode = RequestCodes.next();
						PendingIntent playIntent = createPlayIntent(this, playlist, itemId, audioItem.title,
								localRequestCode);
						if (playIntent != null) {
							// The bound service gets the play intent directly. The fallback intent
							// carries it as AUTOPLAY_INTENT with AUTOPLAY set to true.
							if (cacheService != null) {
								cacheService.startDownload(audioItem.uri, false, true, playIntent);
							}
							else {
								Intent cacheDownloadIntent = new Intent(
										"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								cacheDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
								cacheDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
								cacheDownloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
								startService(cacheDownloadIntent);
							}
							getEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast38573");
						}
						else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				return true;

			case MENU_GROUP_CANCEL_DOWNLOAD:
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				return true;

			case MENU_GROUP_STOP:
				if (audioService != null && playlist != null) {
					// Only the track the service is on can be stopped; the entry does nothing for
					// any other index.
					boolean currentPosition = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (currentPosition) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;

			case MENU_GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					boolean currentPosition = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (currentPosition) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
								audioService.getClass());
						startService(serviceIntent);
					}
				}
				return true;

			// For the track the service is on, this seeks to 0 and clears the cached position. For
			// any other track only the cached position is reset, which is the value that made
			// Rewind appear.
			case MENU_GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean currentPosition = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(itemId);
					if (currentPosition) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setIndex(playlist.getUri(itemId), 0);
						}
					}
					else {
						if (cacheService != null) {
							cacheService.setIndex(playlist.getUri(itemId), 0);
						}
					}
					// The list is redrawn whenever something may have been reset, so the rows
					// reflect the new position.
					if (currentPosition || cacheService != null) {
						RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;

			case MENU_GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.uri);
						}
						else {
							Intent cacheDeleteIntent = new Intent(
									"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
							cacheDeleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
							startService(cacheDeleteIntent);
						}
					}
				}
				return true;

			// Shares the track description as text/plain through ACTION_SEND. A missing item or
			// playlist shows an error toast instead.
			case MENU_GROUP_SHARE:
				if (shareEnabled) {
					int toastId = -1;
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String trackTitle = describeTrack(audioItem);
							// describeTrack wraps its text in listening_to; if that text comes out
							// empty, the app name is used in its place.
							if (trackTitle.length() == 0) {
								String trackString = AppUtils.getAppName(this, sharedThemeId);
								trackTitle = getString(R.string.listening_to, trackString);
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						}
						else {
							toastId = R.string.error_could_not_get_selected_item;
						}
					}
					else {
						toastId = R.string.error_no_playlist;
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
					else if (toastId != -1) {
						Toast.makeText(this, toastId, Toast.LENGTH_LONG).show();
					}
				}
				return true;

			// Ringtone, notification and alarm need WRITE_SETTINGS on API 23 and later. Without it
			// the user is sent to the system screen, and the request resumes in onActivityResult.
			case MENU_GROUP_SET_RINGTONE:
				if (ringtonePending) {
					if (canWriteSettings()) {
						setSoundWithPermission(RINGTONE_PERMISSION_REQUEST, itemId);
					}
					else {
						requestWriteSettingsPermission(RINGTONE_PERMISSION_REQUEST, itemId);
					}
				}
				return true;

			case MENU_GROUP_SET_NOTIFICATION:
				if (notificationPending) {
					if (canWriteSettings()) {
						setSoundWithPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
					}
					else {
						requestWriteSettingsPermission(NOTIFICATION_PERMISSION_REQUEST, itemId);
					}
				}
				return true;

			case MENU_GROUP_SET_ALARM:
				if (alarmPending) {
					if (canWriteSettings()) {
						setSoundWithPermission(ALARM_PERMISSION_REQUEST, itemId);
					}
					else {
						requestWriteSettingsPermission(ALARM_PERMISSION_REQUEST, itemId);
					}
				}
				return true;

			// Stores the item and shows PROGRESS_DIALOG. onPrepareDialog then starts the info
			// lookup for pendingAudioItem.
			case MENU_GROUP_GET_HTML:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingAudioItem = audioItem;
						showDialog(PROGRESS_DIALOG);
					}
				}
				return true;

			default:
				return super.onContextItemSelected(item);
			}
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up the list, restores track-info and refresh state from the bundle, reads AutoPlayTrack
	 * from the intent, then obtains the playlist. If the manager is idle, an expandable playlist
	 * is requested from its saved JSON file and arrives by broadcast, while a fixed one is built
	 * from the track resource arrays and shown at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This local flag also turns true when a track-info lookup was pending, without changing
		// the field; it only affects the choice of maxAge below.
		boolean showingTrackInfo = false;

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38573_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// sharedThemeId starts at -1, so it is filled on first creation.
		if (sharedThemeId == -1) {
			sharedThemeId = AppUtils.getAppNameId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = showingTrackInfo;
			// The key must match the one onSaveInstanceState writes, LastBad7Html, letter for
			// letter.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingAudioItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A restored pending item means a lookup was in progress when the state was saved.
			if (pendingAudioItem != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}

			// onCreateOptionsMenu reads refreshSpinning and starts the spinner once the refresh
			// item exists.
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		startPlayOnLoad = false;

		// True when the manager is already working on this playlist; the activity then only waits
		// for its broadcast.
		boolean playlistAvailable = Podcast38573_PlaylistManager.isLoadingOrExpanding(this);
		if (!playlistAvailable) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast38573_track_types,
					R.array.Podcast38573_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// maxAge is passed to the manager as MAX_AGE_MILLISECS: 0 when track info was
				// showing or pending, otherwise 86400000 ms, one day.
				if (this.showingTrackInfo || showingTrackInfo) {
					maxAge = 0;
				}
				else {
					maxAge = 86400000L;
				}
				loadPlaylistFile(maxAge);
			}
			else {
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(
						this);

				// expandPlaylist uses the same id, so the fixed and the expanded paths describe
				// one playlist.
				playlistExpander.id = "Podcast38573/podcast_playlist_1015392_57219_38573";

				Playlist.PlaylistExpander trackExpander = playlistExpander.addTracks(this,
						R.array.Podcast38573_track_files,
						R.array.Podcast38573_track_titles,
						R.array.Podcast38573_track_descriptions,
						R.array.Podcast38573_track_types);
				trackExpander.type = Playlist.PlaylistType.MANUAL;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				trackExpander.shuffleMode = shuffleMode;
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				trackExpander.repeatMode = repeatMode;
				trackExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38573_Episode";

				// No broadcast is involved on this path, so the adapter is filled immediately.
				playlist = trackExpander.build();
				updateAdapter();
			}
		}
		else {
			// Restored instances already have these flags from the bundle, so they are computed
			// only on a fresh start.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast38573_track_types,
						R.array.Podcast38573_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The spinner reflects an expansion already in progress; if the menu item does not
			// exist yet, startRefreshAnimation defers it.
			if (Podcast38573_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// getDefaultDisplay may return null, in which case rotation stays at -1.
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			rotation = display.getRotation();
		}
	}

	/**
	 * TRACK_INFO_DIALOG inflates audio_track_info and clears showingTrackInfo on OK or cancel.
	 * PROGRESS_DIALOG is an indeterminate spinner whose cancel aborts pendingTask. onPrepareDialog
	 * fills both each time they are shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		final Dialog dialog;
		switch (id) {

		case TRACK_INFO_DIALOG:
			LayoutInflater infoInflater = LayoutInflater.from(this);
			// onPrepareDialog and onSaveInstanceState read this view later, to fill the fields and
			// to capture the scroll position.
			trackInfoView = infoInflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Podcast38573.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							Podcast38573.this.showingTrackInfo = false;
						}
					}).create();
			break;

		case PROGRESS_DIALOG:
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancel acts only while a lookup is running. removeDialog discards
							// the managed instance, so the next showDialog builds a new one.
							if (pendingTask != null) {
								pendingTask.cancel(true);
								pendingTask = null;
								pendingAudioItem = null;
								Podcast38573.this.removeDialog(PROGRESS_DIALOG);
							}
						}
					});
			dialog = progressDialog;
			break;

		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	/**
	 * Inflates the options menu. Share is pinned to the toolbar with its icon or removed, and
	 * refresh is kept only when needRefreshAction is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		// A spinner requested before the menu existed starts here, now that refreshMenuItem is
		// available.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Handles each item and sets result to true when it consumes it; anything left false goes to
	 * super.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		Playlist.ShuffleMode shuffleMode;
		switch (item.getItemId()) {

		// The break inside the if skips the no_current_track toast; it is reached only when the
		// service plays this playlist and a current index exists.
		case R.id.goto_current_track:
			if (playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (currentPlaylist && currentIndex != -1) {
					Intent episodeActivityIntent = new Intent(this, Podcast38573_Episode.class);
					episodeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeActivityIntent.putExtra("TRACK_INDEX", currentIndex);
					Podcast38573_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(episodeActivityIntent);
					result = true;
					break;
				}
			}
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			result = true;
			break;

		// The scroll row is saved first, so updateAdapter can restore it when the expanded
		// playlist arrives by broadcast.
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Refresh", "Podcast38573");
			result = true;
			break;

		case R.id.shuffle_mode_off:
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;

		case R.id.shuffle_mode_on:
			shuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;

		// The menu repeat entries pass a null message, so unlike the indicator button they show no
		// toast.
		case R.id.repeat_mode_single:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
				String message = null;
				setRepeatMode(repeatMode, message);
				result = true;
				break;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
				String message = null;
				setRepeatMode(repeatMode, message);
				result = true;
				break;
			}
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				String message = null;
				setRepeatMode(repeatMode, message);
				result = true;
				break;
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent serviceIntent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(serviceIntent);
			}
			result = true;
			break;

		case R.id.preferences:
			Intent prefsIntent = new Intent(this, PodcastPreferences.class);
			startActivity(prefsIntent);
			result = true;
			break;

		// While the service is active, prefers its now-playing text plus the current item's URI,
		// and skips the no_track placeholder. Otherwise it describes the playlist's current item.
		// With nothing usable, the app name fills listening_to.
		case R.id.share:
			String trackTitle = "";
			if (audioService != null && audioService.isActive()) {
				String mediaString = audioService.getNowPlayingText();
				if (mediaString != null && mediaString.length() > 0
						&& !mediaString.equals(getString(R.string.no_track))) {
					trackTitle = getString(R.string.listening_to, mediaString);
				}
				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1) {
				AudioItem audioItem = playlist.getCurrentItem();
				trackTitle = describeTrack(audioItem);
			}
			if (trackTitle.length() == 0) {
				String trackString = AppUtils.getAppName(this, sharedThemeId);
				trackTitle = getString(R.string.listening_to, trackString);
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
			startActivity(shareIntent);
			result = true;
			break;
		}
		// Only items this method did not handle are offered to super.
		if (!result) {
			if (!super.onOptionsItemSelected(item)) {
				result = false;
			}
			else {
				result = true;
			}
		}
		return result;
	}

	/**
	 * On return from the write-settings screen, a granted permission resumes the stored sound
	 * request, and a refusal forgets it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {

		case WRITE_SETTINGS_SETTINGS_REQUEST:
			boolean canWriteSettings = canWriteSettings();
			if (canWriteSettings) {
				// storage permission is still needed
				if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
					// setSoundWithPermission may still raise the storage permission prompt before
					// the sound is set.
					setSoundWithPermission(pendingPermissionType, pendingPermissionTrack);
				}
			}
			else {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stops any track-info lookup so its callback does not post dialogs to a destroyed activity.
	 */
	@Override
	protected void onDestroy() {
		if (pendingTask != null) {
			pendingTask.cancel(true);
			pendingTask = null;
		}
		pendingAudioItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * For TRACK_INFO_DIALOG, copies the track-info fields into the view; each heading, divider and
	 * text is hidden when its value is null or empty, and the title falls back to
	 * track_has_no_title. For PROGRESS_DIALOG, starts the lookup for pendingAudioItem: live
	 * streams fetch server metadata, assets are opened by file descriptor, and other items read
	 * stream info.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == TRACK_INFO_DIALOG) {
			// The views are filled only while the dialog should be visible and the inflated view
			// exists.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title);
					titleView.setText(title);
				}
				boolean hasValue;
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				hasValue = trackInfoArtist != null && trackInfoArtist.length() > 0;
				if (hasValue) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				hasValue = trackInfoAlbum != null && trackInfoAlbum.length() > 0;
				if (hasValue) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				hasValue = trackInfoYear != null && trackInfoYear.length() > 0;
				if (hasValue) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				hasValue = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;
				if (hasValue) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				hasValue = trackInfoDescription != null && trackInfoDescription.length() > 0;
				if (hasValue) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
								R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new text has been laid
							// out. trackInfoScrollY holds the restored offset, or 0 for fresh
							// info.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, Podcast38573.this.trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == PROGRESS_DIALOG) {
			final AudioItem audioItem = pendingAudioItem;
			if (audioItem != null) {
				if (audioItem.type.isLiveStream()) {
					// isNewHtml is false when the URI equals lastBadHtml. The fetch is then
					// skipped, and the dialog opens without server data.
					if (isNewHtml(audioItem.uri)) {
						// keep the item so the request can be cancelled
						pendingAudioItem = audioItem;
						Downloader.DownloadListener callback = new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(DownloadResult result) {
								showTrackInfo(audioItem, result);
							}
						};
						MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
						pendingTask = fetchTask;
						fetchTask.execute(audioItem.uri);
					}
					else {
						// DownloadResult.empty() sends setTrackInfo down its branch that keeps
						// only the title and description.
						showTrackInfo(audioItem, DownloadResult.empty());
					}
				}
				else {
					// keep the item so the request can be cancelled
					pendingAudioItem = audioItem;
					TrackInfoCallback callback = new TrackInfoCallback() {
						@Override
						public void onTrackInfo(TrackInfo result) {
							new Podcast38573$16(Podcast38573.this, audioItem).onTrackInfo(result);
						}
					};
					// Assets open relative to the playlist folder when it has one. Example: folder
					// "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
					if (audioItem.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						pendingTask = assetInfoTask;
						try {
							String resourceName = audioItem.uri;
							String audioFolder = playlist.folder;
							if (audioFolder != null && !"".equals(audioFolder)) {
								resourceName = audioFolder + "/" + resourceName;
							}
							AssetFileDescriptor afd = getAssets().openFd(resourceName);
							assetInfoTask.execute(afd);
						}
						catch (IOException e) {
							// A failed open drops the lookup, and the dialog is shown with empty
							// data instead.
							e.printStackTrace();
							pendingTask = null;
							pendingAudioItem = null;
							// dialogs may only be handled on the UI thread
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(audioItem, DownloadResult.empty());
									}
								});
							}
						}
					}
					else {
						StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
						pendingTask = streamInfoTask;
						streamInfoTask.execute(audioItem.uri);
					}
				}
			}
			else {
				// With no item to look up, the spinner is removed so it does not stay open.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(PROGRESS_DIALOG);
						}
					});
				}
			}
		}
	}

	/**
	 * goto_current_track is visible only when the service plays this playlist and the playlist has
	 * a current index.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem currentTrackItem = menu.findItem(R.id.goto_current_track);
		if (currentTrackItem != null) {
			boolean show = false;
			if (playlist != null && audioService != null) {
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (currentPlaylist && currentIndex != -1) {
					show = true;
				}
			}
			currentTrackItem.setVisible(show);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request code equals the pending type, which maps to a sound type. A denied grant or an
	 * empty result array does nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		switch (requestCode) {
		case RINGTONE_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case NOTIFICATION_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case ALARM_PERMISSION_REQUEST:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setSoundType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared in every case, including denials and codes handled by
		// super.
		pendingPermissionType = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * For expandable playlists, the manager's stored status decides: EXPANDED starts a new
	 * expansion, and SAVED reloads the file with a one-day age limit. Any other status leaves the
	 * list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus playlistStatus = Podcast38573_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylistFile(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the keys that onCreate reads back. The dialog's scroll offset is captured only while
	 * the dialog is showing.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingAudioItem != null) {
			// store audio item currently in use
			outState.putParcelable("GettingTrackInfo", pendingAudioItem);
		}
		// This key must match the one read in onCreate, LastBad7Html.
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

		outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the play mode, binds AudioService with START and player type 2, starts and binds
	 * AudioCacheService, and registers receivers for cache, player, ringtone and playlist-manager
	 * broadcasts. Each step is guarded by a flag or a null receiver, so repeated starts neither
	 * bind twice nor register twice.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		// playbackType is refreshed from preferences on every start.
		playbackType = PodcastPreferences.getDefaultPlayMode(this);

		// connect to the service
		if (!serviceBound) {
			// serviceBinding blocks a second bind while the first connection is still pending.
			if (!serviceBinding) {
				serviceBinding = true;
				Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null,
						this,
						AudioService.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				// BIND_AUTO_CREATE creates the service if needed. The connection result arrives in
				// audioConnection.
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}

		// connect to the audio cache service
		if (!cacheBound) {
			if (!cacheStarted) {
				cacheStarted = true;
				Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
						getApplicationContext(),
						AudioCacheService.class);
				// The service is started as well as bound, so it keeps running after onStop
				// unbinds. BIND_IMPORTANT raises its priority while bound.
				startService(cacheIntent);
				bindService(cacheIntent, cacheConnection,
						Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
			}
		}
		else if (cacheService != null) {
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38573_cache.dat");
		}

		// receive updates from services
		if (cacheReceiver == null) {
			IntentFilter cacheFilter =
					new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter serviceFilter =
					new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			serviceFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, serviceFilter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter =
					new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	/**
	 * Saves an expandable playlist, cancels the sync, unbinds the audio service, detaches the
	 * cache from the adapter, saves cache state, unbinds the cache service, unregisters all four
	 * receivers and drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// save an expandable playlist unless the playlist manager is already saving or expanding it
		if (playlistExpandable && !Podcast38573_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled here because the task reads activity fields and touches the adapter.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// disconnect from services
		if (serviceBound || serviceBinding) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}

		// Called before cacheService is set to null, since the instance is passed in.
		AudioCacheService.saveCache(this, cacheService);
		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Dropped views are looked up again on next use; setStatusText and setCurrentTimeText do
		// this lazily.
		titleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A swatch colour of -1 leaves the previous toolbar colour in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTitleTextColor) {
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return this.getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Play hands this playlist to the service and plays its current index. Prev and next go
	 * through the service only when it plays this playlist; otherwise they move the playlist's
	 * cursor locally and redraw. The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF
	 * again, with a toast each time.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					// With no playlist, the intent asks for track 0.
					int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast38573");
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
							audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev) {
				// Service actions would act on another playlist, so when this playlist is not the
				// one playing only the local cursor moves.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode;
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (id == R.id.indicator_repeat) {
				// No playlist counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Records the request, then checks WRITE_EXTERNAL_STORAGE. When it is granted, the sound is
	 * applied at once and the pending state cleared. Otherwise permission is requested, after a
	 * rationale when the system suggests one, using type as the request code so
	 * onRequestPermissionsResult can map the grant back.
	 */
	private void setSoundWithPermission(int type, int trackPosition) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackPosition;
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showRationale(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Podcast38573.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingPermissionType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionType = -1;
							pendingPermissionTrack = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionType = -1;
						pendingPermissionTrack = -1;
					}
				});
			}
			else {
				// the runtime permission dialog will be shown
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
		}
		else {
			// An unknown type matches no case and applies nothing, but the pending state is still
			// cleared.
			switch (type) {
			case RINGTONE_PERMISSION_REQUEST:
				setSoundType(trackPosition, RingtoneManager.TYPE_RINGTONE);
				break;
			case NOTIFICATION_PERMISSION_REQUEST:
				setSoundType(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case ALARM_PERMISSION_REQUEST:
				setSoundType(trackPosition, RingtoneManager.TYPE_ALARM);
				break;
			}
			pendingPermissionType = -1;
			pendingPermissionTrack = -1;
		}
	}

	/**
	 * Applies the mode to the service and the playlist and saves its name under REPEAT_MODE, which
	 * getDefaultRepeatMode reads back. A non-empty message goes through the single reused toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			if (sharedPreferencesEditor != null) {
				sharedPreferencesEditor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the saved mode is in place before the next
				// getDefaultRepeatMode call.
				sharedPreferencesEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * OK and Cancel share one listener, which tells them apart by which. Dismissing the dialog
	 * without a button calls cancelListener instead.
	 */
	private void showRationale(String message,
			DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Stores a playlist that has only this id, type and modes as the manager's current playlist.
	 * It then asks the manager service to expand the track resource arrays and save the result to
	 * Podcast38573_playlist.json. PLAYLIST_EXPANDED or an ERROR_EXPANDING status stops the spinner
	 * started here.
	 */
	private void expandPlaylist() {
		Intent managerIntent = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast38573_PlaylistManager.class);
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Podcast38573/podcast_playlist_1015392_57219_38573";
		playlistExpander.type = Playlist.PlaylistType.MANUAL;
		Playlist.ShuffleMode shuffleMode = getShuffleMode();
		playlistExpander.shuffleMode = shuffleMode;
		Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
		playlistExpander.repeatMode = repeatMode;
		String audioItemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38573_Episode";
		playlistExpander.itemClassName = audioItemClassName;
		Playlist newPlaylist = playlistExpander.build();
		// The manager receives the playlist through this static hand-off; the intent carries only
		// resource ids and the file name.
		Podcast38573_PlaylistManager.setCurrentPlaylist(newPlaylist);
		managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38573_track_files);
		managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38573_track_titles);
		managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast38573_track_descriptions);
		managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38573_track_types);
		managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
				"Podcast38573_playlist.json");
		managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(managerIntent);
		startRefreshAnimation();
	}

	/**
	 * The SAVE intent carries only the file name, so the playlist is handed over through
	 * setCurrentPlaylist.
	 */
	private void savePlaylist() {
		Intent managerIntent = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast38573_PlaylistManager.class);
		managerIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
				"Podcast38573_playlist.json");
		Podcast38573_PlaylistManager.setCurrentPlaylist(playlist);
		startService(managerIntent);
	}

	/**
	 * The text is kept in statusText so it survives in the saved state, and the title view is
	 * looked up only when no cached reference exists.
	 */
	private void setStatusText(String text) {
		this.statusText = text;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				return playlist.shuffleMode;
			}
			if (audioService != null) {
				return audioService.getShuffleMode();
			}
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Moves the playlist's cursor to index. If the adapter has that row and the service exists,
	 * hands the playlist to the service and sends a play intent; a cached position for the track
	 * becomes SEEK_TO. The cursor moves even while the service is unbound, though nothing plays
	 * then.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioItem currentTrack = null;
		PodcastListAdapter adapter = (PodcastListAdapter) this.recyclerView.getAdapter();
		currentTrack = adapter != null ? adapter.getItem(index) : null;
		if (currentTrack != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int localIndex = cacheService.getIndex(currentTrack.uri);
				// 0 is sent too, so a rewound track starts from the beginning; negative values
				// send no seek.
				if (localIndex >= 0) {
					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", localIndex);
				}
			}
			startService(serviceIntent);
			// The title view is looked up again on the next status update.
			titleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * The refresh item's action view serves as the spinner. Without the item, refreshSpinning
	 * records the request for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			refreshSpinning = false;
		}
		else {
			refreshSpinning = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Asks the manager to load the saved JSON file if it is no older than maxAge. PLAYLIST_LOADED
	 * delivers the result; PLAYLIST_NOT_LOADED makes the receiver call expandPlaylist.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent loadIntent = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast38573_PlaylistManager.class);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
				"Podcast38573_playlist.json");
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Before API 23, WRITE_SETTINGS is granted at install time, so no check is needed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	/**
	 * Stores the request, then after a rationale opens ACTION_MANAGE_WRITE_SETTINGS for this
	 * package. onActivityResult handles the return.
	 */
	private void requestWriteSettingsPermission(int type, int trackNumber) {
		pendingPermissionType = type;
		pendingPermissionTrack = trackNumber;
		String message = getString(R.string.write_settings_permission_request);
		showRationale(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent =
							new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
					startActivityForResult(intent, WRITE_SETTINGS_SETTINGS_REQUEST);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingPermissionType = -1;
					pendingPermissionTrack = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionType = -1;
				pendingPermissionTrack = -1;
			}
		});
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
	 * and the item is not a live stream, then sends the item, folder and type to
	 * SetRingtoneService. Each failed check shows its own toast.
	 */
	private void setSoundType(int trackPosition, int soundType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(trackPosition)) {
					audioItem = playlist.getItem(trackPosition);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						String title = soundTypeName(soundType);
						String message = getString(R.string.unable_to_set_live_stream, title);
						Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
						toast.show();
					}
					else {
						TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
						// Without a phone radio (PHONE_TYPE_NONE) only the ringtone type is
						// refused; notification and alarm sounds still go through. A missing
						// TelephonyManager counts as having telephony.
						boolean deviceHasTelephony =
								tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if (deviceHasTelephony || soundType != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
						else {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		}
		else {
			String typeName = soundTypeName(soundType);
			String message = getString(R.string.unable_to_set_no_external_storage,
					typeName);
			Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
			toast.show();
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws.
	 */
	private String soundTypeName(int soundType) {
		int stringId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(stringId);
	}

	/**
	 * Yields "podcast_event".
	 */
	private static String getEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	// Fixed feature switches of this player screen
	private static boolean hasPlayerControls() {
		return false;
	}

	private static boolean showsNowPlayingText() {
		return false;
	}

	private static boolean usesAudioCache() {
		return true;
	}

	private static boolean isAutoPlayOnLoad() {
		return false;
	}

	/**
	 * The mode setRepeatMode stored under "REPEAT_MODE", or OFF when none is stored.
	 */
	private Playlist.RepeatMode getDefaultRepeatMode() {
		SharedPreferences sharedPreferences =
				getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE);
		String name = (sharedPreferences != null) ? sharedPreferences.getString("REPEAT_MODE", null) : null;
		// valueOf throws IllegalArgumentException for a stored name that matches no RepeatMode
		// constant.
		return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
	}

	private static String formatPosition(int position) {
		return TimeFormatter.formatMillis(position);
	}

	/**
	 * The name is resolved through the cache service's file path, and an empty name counts as
	 * absent.
	 */
	private boolean isCachedFileOnDisk(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * Each call cancels the previous task before starting a new one and replacing the field.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			// AsyncTask.execute uses the serial executor on current platforms, so the new pass
			// starts only after the cancelled one returns.
			cacheSyncTask.execute();
		}
	}

	// Hands the new playlist to the audio service, keeping the service's current track when it plays the same playlist.
	private void mergeWithServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null) {
				Playlist.ensureLoaded();
				// If the service holds a playlist other than this screen's, the new one is handed
				// over only when it is the same playlist. Its index is the service's current index
				// if that still points at the playing item; otherwise the playing item is located
				// in the new list by object, then by URI. Example: the playing item's URI sits at
				// 5 in the new list, so the index becomes 5.
				if (!currentPlaylist.isEqualTo(playlist)) {
					if (!currentPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = currentPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(currentPlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The service's playback state is copied so rows show whether the track is playing
				// or paused.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Creates the adapter on first use, or otherwise swaps in the current playlist and cache. It
	 * then restores the saved scroll row and, with the service connected, runs a pending auto
	 * play. Auto play starts only when the service is stopped, or paused on another playlist, so
	 * it never interrupts what is playing.
	 */
	private void updateAdapter() {
		if (recyclerView == null) {
			return;
		}

		RecyclerView.Adapter adapter = recyclerView.getAdapter();
		if (recyclerView.getAdapter() == null) {
			adapter = new PodcastListAdapter(this, this, this,
					playlist, cacheService,
					R.layout.podcast_list_row_podcast38573);
			recyclerView.setAdapter(adapter);
		}
		else {
			PodcastListAdapter podcastListAdapter = (PodcastListAdapter) adapter;
			if (podcastListAdapter != null) {
				podcastListAdapter.setPlaylist(playlist);
				if (cacheService != null) {
					podcastListAdapter.setCache(cacheService);
				}
			}
		}

		// listIndex is written by saveListPosition before a refresh; 0 is used when nothing is
		// stored.
		SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			int firstVisible = sharedPreferences.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(firstVisible);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				// playlist has loaded and we need to autoplay
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// autoPlayTrack is cleared even when playback was not started, so it is tried only
				// once.
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				if (!startPlayOnLoad) {
					return;
				}
				boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
					playTrack(0);
				}
			}
			startPlayOnLoad = false;
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's state and current track, in this activity's preferences.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == -1) {
				firstVisible = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor sharedPreferencesEditor =
						sharedPreferences.edit();
				if (sharedPreferencesEditor != null) {
					sharedPreferencesEditor.putInt("listIndex", firstVisible);
					if (playlist != null) {
						AudioService.PlaybackState playbackState = playlist.state;
						sharedPreferencesEditor.putString("playerState", playbackState.name());
						int currentTrack = playlist.getCurrentIndex();
						sharedPreferencesEditor.putInt("currentTrack", currentTrack);
					}
					sharedPreferencesEditor.commit();
				}
			}
		}
	}

	/**
	 * For a real result, the title gets the server's song title after a blank line, and the server
	 * block lists online status, listeners, peak, maximum and bitrate, one per line; status 0
	 * reads as offline. Example: title "Radio", song "Tune" gives "Radio", an empty line, then
	 * "Tune". Artist, album and year are always cleared, so their rows are hidden.
	 */
	private void setTrackInfo(AudioItem audioItem, DownloadResult result) {
		String trackInfo;
		if (result != null && result != DownloadResult.empty()) {
			String lineEnd = System.getProperty("line.separator");
			if (result.getSongTitle().length() > 0) {
				trackInfoTitle = audioItem.title + lineEnd + lineEnd + result.getSongTitle();
			}
			else {
				trackInfoTitle = audioItem.title;
			}
			String onlineStatus =
					getString(result.status != 0 ?
							R.string.metadata_status_online :
							R.string.metadata_status_offline);
			trackInfo = onlineStatus + lineEnd;
			trackInfo += getString(R.string.metadata_current_listeners,
					result.currentListeners,
					result.uniqueListeners) + lineEnd;
			trackInfo += getString(R.string.metadata_peak_listeners,
					result.peakListeners) + lineEnd;
			trackInfo += getString(R.string.metadata_max_listeners,
					result.maxListeners) + lineEnd;
			trackInfo += getString(R.string.metadata_bitrate,
					result.bitrate);
		}
		else {
			trackInfoTitle = audioItem.title;
			trackInfo = "";
		}
		trackInfoShoutcast = trackInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * May be called from a background callback. It clears the lookup at once, then, on the UI
	 * thread, replaces the progress dialog with the info dialog scrolled to the top.
	 */
	void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(PROGRESS_DIALOG);
					setTrackInfo(audioItem, result);
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG);
					isNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished lookup, so a later state save does not restore the fetch.
	 */
	void clearTrackInfo() {
		pendingTask = null;
		pendingAudioItem = null;
	}

	/**
	 * New info is shown from the top of the dialog.
	 */
	void updateTrackInfoViews() {
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing is kept aside before dialog 2: onSaveInstanceState writes the track-info fields.
	 */
	void prepareTrackInfoDialog() {
	}

	/**
	 * A null URI never counts as new.
	 */
	private boolean isNewHtml(String html) {
		return html != null && !html.equals(lastBadHtml);
	}

	/**
	 * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
	 * started.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * LOADED and EXPANDED replace the playlist with the manager's current one, apply the stored
	 * repeat mode and the shuffle mode, merge it into the service and refresh the list and menu;
	 * LOADED also saves it again. NOT_LOADED falls back to expanding, and EXPANDED and
	 * ERROR_EXPANDING stop the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// mergeRequired is computed before the field is replaced. It is true when the
				// service has no playlist or plays the old one, so the service is switched to the
				// new instance.
				boolean mergeRequired =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast38573_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();
					if (mergeRequired) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					isAutoPlayOnLoad();
					hasPlayerControls();
					usesAudioCache();
					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean mergeRequired =
						audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist()
								.isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Podcast38573_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergeWithServicePlaylist(playlist);
					updateAdapter();
					if (mergeRequired) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					usesAudioCache();
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38573.PlaylistManager.broadcast.ERROR".equals(action)) {
				String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast when the URI belongs to this playlist.
	 * LOADED for either cache file starts a new sync and redraws. ERROR shows any non-empty
	 * message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			usesAudioCache();
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = Podcast38573.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					int index = playlist.indexOfUri(fromUri);
					if (index != -1) {
						Context activity = Podcast38573.this;
						String message = getString(R.string.downloaded_file_deleted);
						int duration = Toast.LENGTH_LONG;
						Toast.makeText(activity, message, duration).show();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				// Only this screen's two cache files trigger a sync; loads of other files are
				// ignored.
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals(
						"Podcast38573_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast38573.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Ignores every broadcast unless the service plays this playlist. A state change redraws the
	 * rows, a position change moves the seek bar, and an error message becomes the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = Podcast38573.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(formatPosition(position));
				}
				else {
					hasPlayerControls();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				showsNowPlayingText();
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**
	 * A background pass that brings every cache entry of this playlist in line with the files on
	 * disk and with the player, then redraws the list if anything changed.
	 */
	final class CacheSyncTask extends AsyncTask {

		// Taken on the UI thread when the task is created, so the background pass keeps a stable
		// reference even after onStop clears the activity's field.
		private final AudioCacheService cacheService = Podcast38573.this.cacheService;

		/**
		 * Uses the instance captured at creation, which stays valid after onStop clears the
		 * activity's field.
		 */
		private boolean isCachedFileOnDisk(String fileName) {
			return cacheService != null && fileName != null && fileName.length() > 0
					&& new File(cacheService.getFilePath(fileName)).exists();
		}

		@Override
		protected Object doInBackground(Object... objects) {
			boolean changed = false;
			if (playlist != null && cacheService != null) {
				boolean externalStorage = StorageUtils.isExternalStorageReadable();
				boolean storageWritable = StorageUtils.isExternalStorageAvailable();
				if (audioService != null) {
					boolean isThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentAudioItem;
					if (isThisPlaylist) {
						currentAudioItem = audioService.getCurrentItem();
					}
					else {
						// When another playlist is playing, isThisPlaylist is false, which already
						// keeps the current-track branches below from running.
						currentAudioItem = AudioItem.empty();
					}
					int playlistCount = playlist.size();
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							boolean currentItem = audioItem.isSameAs(currentAudioItem);
							if (cacheService.hasEntry(itemUri)) {
								CacheItem cacheItem = cacheService.getItem(itemUri);
								if (cacheItem.keepCached) {
									// Example: a kept entry with external storage unreadable fails
									// this test and loses keepCached, even though its file may
									// still exist.
									if (!(externalStorage && isCachedFileOnDisk(cacheItem.fileName))) {
										cacheService.setKeepCached(itemUri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (externalStorage && isCachedFileOnDisk(cacheItem.fileName)) {
										cacheService.setKeepCached(itemUri, true);
									}
									else {
										cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus cacheStatus = cacheItem.status;
								// Queued downloads restart only when storage is writable. Live
								// streams and local items are never downloaded.
								if (storageWritable && cacheStatus == CacheItem.CacheStatus.QUEUED) {
									if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
										cacheService.download(audioItem.uri, false);
									}
								}
								else if ((cacheStatus == CacheItem.CacheStatus.PLAYING ||
										cacheStatus == CacheItem.CacheStatus.STREAMING)
										&& (!isThisPlaylist || !currentItem)) {
									cacheService.setStatus(itemUri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							if (isThisPlaylist && currentItem) {
								CacheItem.CacheStatus status;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
									else {
										status = CacheItem.CacheStatus.PLAYING;
									}
								}
								else {
									// A stopped player leaves the current track's status as it is.
									if (!audioService.isPaused()) {
										continue;
									}
									status = CacheItem.CacheStatus.PAUSED;
								}
								cacheService.setStatus(itemUri, status);
								changed = true;
							}
						}
					}
				}
				else {
					int playlistCount = playlist.size();
					for (int index = 0; index < playlistCount && !isCancelled(); index++) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							String itemUri = audioItem.uri;
							if (cacheService.hasEntry(itemUri)) {
								CacheItem cacheItem = cacheService.getItem(itemUri);
								if (cacheItem.keepCached) {
									if (externalStorage && isCachedFileOnDisk(cacheItem.fileName)) {
										continue;
									}
									cacheService.setKeepCached(itemUri, false);
								}
								else {
									if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
										continue;
									}
									if (externalStorage && isCachedFileOnDisk(cacheItem.fileName)) {
										cacheService.setKeepCached(itemUri, true);
									}
									else {
										cacheService.setStatus(itemUri, CacheItem.CacheStatus.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null) {
				AudioCacheService service = cacheService;
			}
			// The flag travels to onPostExecute, which redraws only when something changed.
			return new Boolean(changed);
		}

		@Override
		protected void onCancelled() {
		}

		/**
		 * Runs on the UI thread; a cancelled pass or one that changed nothing leaves the list as
		 * it is.
		 */
		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && Podcast38573.this.recyclerView != null) {
				RecyclerView.Adapter adapter = Podcast38573.this.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
