/*
 * Shows the episode list of one podcast and drives its playback, downloads, sharing, ringtone
 * setting and track-info dialogs through a bound audio service and a bound audio cache service.
 * onCreate either asks the playlist manager service to load or expand the playlist, or builds it
 * straight from resource arrays. The manager's answers come back as local broadcasts, and
 * PlaylistManagerReceiver installs the result in the playlist field, hands it to the audio service
 * and rebuilds the list. onStart binds both services and registers four local receivers, and
 * onStop saves, cancels, unbinds and unregisters them again. The playlist field is shared between
 * the list adapter, the audio service and the manager's shared-playlist slot, and CacheSyncTask
 * reconciles each track's cache status with the files and the player after service connects and
 * cache loads.
 */
package com.E.L.I.lab.dev3939.andapps101;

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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Context menu entries carry the action as their group id and the track position as their item id;
 * onCreateItemContextMenu writes that pairing and onContextItemSelected reads it back. Player
 * commands go to the audio service as started-service intents rather than direct calls, except for
 * setPlaylist, setAutoPlay, seekTo and the repeat mode, which use the bound reference.
 */
public class Podcast38578 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {
	/**
	 * Vertical scroll of the track-info dialog, read from the live scroll view in
	 * onSaveInstanceState, restored after layout in onPrepareDialog, and set back to 0 by
	 * updateTrackInfoViews whenever new info arrives.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are the texts of dialog DIALOG_TRACK_INFO; a null or empty one hides
	 * its heading, divider and text views, and all of them go through the instance bundle so a
	 * recreated activity can show the same dialog.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info the progress dialog should fetch; it is set before
	 * showDialog(DIALOG_GETTING_TRACK_INFO), consumed in onPrepareDialog, parcelled on save so a
	 * recreated activity restarts the lookup, and cleared by clearTrackInfo or a cancel.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoLoader;
	/**
	 * A live-stream uri equal to this value makes isNewHtml false, so onPrepareDialog skips the
	 * metadata fetch and shows an empty result instead; it is saved under the key "LastBad7Html".
	 */
	volatile String lastBadHtml;
	/**
	 * -1 until onCreate fills it from AppUtils.getAppNameId; share actions use it to fetch the app
	 * name as fallback text.
	 */
	int artworkId = -1;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * True while the track-info dialog is up: onPrepareDialog only fills the views when it is set,
	 * OK or cancel clears it, and onCreate treats a restored true value as a reason to pass a max
	 * age of 0 to loadPlaylist.
	 */
	boolean showingTrackInfo;
	/**
	 * Static switch for the Download and Download-and-play context menu entries.
	 */
	private static boolean downloadOptionsEnabled = true;
	private static NavigationChecker parentChecker = new NavigationChecker();
	private Playlist playlist;
	private CacheSnapshot cacheInfo;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView trackTitleView;
	/**
	 * Last text put in the track_title view, kept so onSaveInstanceState can hand it back to
	 * onCreate.
	 */
	private String statusText;
	private View trackInfoView;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when the resource arrays need expansion by the playlist manager; it decides between
	 * loading and building in onCreate, whether onStop saves the playlist and whether onRestart
	 * reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, the first track is played once both the audio service and the playlist are ready;
	 * each consumer clears it after one attempt, and onCreate starts it as false.
	 */
	private boolean playFirstPending;
	/**
	 * Keeps the Refresh entry in the options menu; only expandable playlists need it, and it is
	 * saved across recreation.
	 */
	private boolean needsRefresh;
	private boolean retainingConfig;
	private MenuItem refreshMenuItem;
	/**
	 * True when startRefreshProgress ran before the menu existed; onCreateOptionsMenu starts the
	 * spinner once it has found the refresh item.
	 */
	private boolean progressWhenReady;
	/**
	 * Holds one of the three request codes while a storage-permission or write-settings flow is in
	 * progress and -1 otherwise; pendingTrackIndex pairs with it and both are cleared together on
	 * every exit from the flow.
	 */
	private int pendingPermissionRequest = -1;
	/**
	 * The three codes are also the permission request codes passed to requestPermissions and
	 * matched again in onRequestPermissionsResult; 50 is only used for the write-settings screen
	 * in startActivityForResult.
	 */
	private static final int RINGTONE_REQUEST_CODE = 1;
	private static final int NOTIFICATION_REQUEST_CODE = 2;
	private static final int ALARM_REQUEST_CODE = 3;
	private static final int SYSTEM_SETTINGS_REQUEST_CODE = 50;
	private int pendingTrackIndex = -1;
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	private Toast toast = null;
	private int initialFlags = -536870913;
	private int resetFlags = -536870913;
	/**
	 * audioServiceBinding is true from bindService until onStop and audioServiceBound from the
	 * connect callback; startAudioService checks both so it never binds twice, and onStop unbinds
	 * when either is set.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private int toolbarColor;
	/**
	 * Same pairing for the cache service: cacheStartRequested guards the start and bind in
	 * onStart, and onStop unbinds when either flag is set.
	 */
	private boolean cacheServiceBound;
	private boolean cacheStartRequested;
	/**
	 * These three switches gate context groups 1, 2 and 3 (ringtone, notification and alarm) in
	 * onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	/**
	 * shareEnabled gates the Share context entry (group 4) and its handling; showShareAction keeps
	 * the share action in the options menu as an always-shown icon.
	 */
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private boolean blinkVisible = false;
	/**
	 * Created while the activity is constructed, so posted work runs on the main thread; lookup
	 * callbacks use it to switch dialogs there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Latest cache reconciliation task, replaced on each service connect or cache load and
	 * cancelled in onStop.
	 */
	private Podcast38578.CacheSyncTask cacheSyncTask;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of the
	 * audio connection or refreshList finds both playlist and service first plays it once and
	 * resets it to -1.
	 */
	private int autoPlayTrack = -1;
    private ServiceConnection audioConnection = new ServiceConnection() {
		// Adopts the service's playlist when it is the same playlist, so its current index and
		// state appear in the list; a different non-empty service playlist is left alone, and an
		// empty or missing one receives ours. Then it starts a cache sync and plays any pending
		// auto-play track.
		@Override
		public final void onServiceConnected(final ComponentName serviceName, final IBinder service) {
			audioService = (AudioService)((ServiceBinder) service).serviceReference.get();
			audioServiceBound = true;
			if(playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// A non-empty service playlist that isSamePlaylist rejects falls through
				// untouched, so whatever the service is playing keeps playing.
				if(servicePlaylist != null && servicePlaylist.size() != 0) {
					if(playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						// Player type 2 is the same value this activity puts on every intent and
						// assignment to the service.
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if(adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				cacheSyncTask = new CacheSyncTask();
				if(cacheSyncTask != null) {
					cacheSyncTask.execute();
				}
				// autoPlayTrack takes priority over playFirstPending, and both are cleared so the
				// play happens once; unlike refreshList, this path does not check whether the
				// service is already playing.
				if(autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				}
				else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			// Rebuilds the options menu so goto_current_track visibility reflects the newly bound
			// service.
			supportInvalidateOptionsMenu();
		}

		// Only the bound flag drops; audioService keeps its reference until onDestroy.
		@Override
		public final void onServiceDisconnected(final ComponentName serviceName) {
			audioServiceBound = false;
		}
	};
    private ServiceConnection cacheConnection = new ServiceConnection() {
		// Points the cache service at the shared cache file and preloads this screen's file, hands
		// the cache to the list adapter, and starts a sync; the end of each file load arrives
		// later as a LOADED broadcast, which starts another sync.
		@Override
		public final void onServiceConnected(final ComponentName serviceName, final IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38578_cache.dat");
			if(audioService != null && playlist != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					audioService.setAutoPlay(true);
				}
			}
			// The adapter reads download status per row from the cache service; refreshList also
			// passes it when it creates the adapter later.
			final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCache(audioCacheService);
			}
			cacheSyncTask = new CacheSyncTask();
			if(cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		// Clearing the adapter's cache stops rows from querying a service that is gone.
		@Override
		public final void onServiceDisconnected(final ComponentName serviceName) {
			cacheServiceBound = false;
			cacheInfo = null;
			final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setCache(null);
			}
		}
	};
	/**
	 * Each tick shows or hides the current-time view and then flips blinkVisible, so consecutive
	 * ticks alternate between visible and invisible.
	 */
	private BlinkTimer blinkScheduler = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if(timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reads the service position once; -1 means no position, which sets the bar to -1 and the text
	 * to "0:00". The runnable reposts itself every second only while the service reports playing,
	 * so it stops by itself on pause or stop and must be posted again to restart.
	 */
	private Runnable seekBarUpdater = new Runnable() {
		@Override
		public final void run() {
			if(audioService != null) {
				if(seekBar != null) {
					final int position = audioService.getPosition();
					if(position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Keep updating while playing
					if(audioService.isPlaying()) {
						seekBar.postDelayed(Podcast38578.this.seekBarUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds a service PendingIntent that, when fired, plays track `track` of playlist p with
	 * player type 2; case 11 of onContextItemSelected hands it to the cache service as the
	 * autoplay action after a download. A nested PendingIntent lets the service load the saved
	 * playlist file itself.
	 */
	static PendingIntent buildPlayIntent(final Context context, final Playlist p, final int track, final String title, final int id) {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", track);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
		if(p != null) {
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", p.id);
		}
		// The manager's action prefix tells the service which playlist manager to talk to.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX", Podcast38578_PlaylistManager.getActionPrefix());
		if(title != null && !title.isEmpty()) {
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", title);
		}

		// Intent that lets the service load the saved playlist
		Intent loadIntent = Podcast38578_PlaylistManager.buildLoadIntent(context, "Podcast38578_playlist.json");
		// With flags 0 an existing PendingIntent with the same request code and equal intent is
		// returned with its old extras, so a fresh code from RequestCodes.next() keeps each load
		// intent separate.
		final PendingIntent pendingLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

		// The caller's id is the request code of the outer intent; case 11 passes a fresh
		// RequestCodes.next() value so earlier download-and-play intents are not reused.
		return PendingIntent.getService(context, id, intent, 0);
	}

	/**
	 * Builds the share text. For example, title "Ep 1", artist "Ann", no album, no date and uri U
	 * give "Ep 1 (Ann) U". Without a title only the uri is used, and a null item yields an empty
	 * part. A non-empty result is wrapped in the listening_to string; an empty one is returned as
	 * is, so callers can fall back to the app name.
	 */
	private String describeTrack(AudioItem item) {
		// Starts empty so a null item, or an item with neither title nor uri, returns an empty
		// string.
		String result = "";
		if(item != null) {
			String title = item.title;
			if(title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String releaseDate = item.date;
				boolean isArtistSet = (artist != null && artist.length() > 0);
				boolean isAlbumSet = (album != null && album.length() > 0);
				boolean isReleaseDateSet = (releaseDate != null && releaseDate.length() > 0);
				// The bracket lists what is set in the order artist, album, date, comma-separated:
				// artist "Ann" with album "Best" gives " (Ann, Best)", album "Best" with a date
				// gives " (Best, " plus the formatted date and ")", and a date alone gives just
				// the date in brackets.
				if(isArtistSet || isAlbumSet || isReleaseDateSet) {
					title += " (";
					if(isArtistSet) {
						title += artist;
						if(isAlbumSet) {
							title += ", " + album;
						}
						if(isReleaseDateSet) {
							Date date = DateParser.parse(releaseDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(isAlbumSet) {
						title += album;
						if(isReleaseDateSet) {
							Date date = DateParser.parse(releaseDate);
							title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if(isReleaseDateSet) {
						Date date = DateParser.parse(releaseDate);
						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title += ")";
				}

				result = "";
				if(title.length() > 0) {
					result += title + " ";
				}

				result += item.uri;
			}
			else {
				String location = item.uri;
				if(location != null && location.length() > 0) {
					result = item.uri;
				}
			}
		}

		// getString formats the listening_to resource with the built text as its argument.
		return (result.length() > 0) ? getString(R.string.listening_to, result) : result;
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38578_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	/**
	 * Delegates to the shared static checker, which is asked about the "material" parent.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	/**
	 * Stores request and track first so that the permission result, the rationale dialog and
	 * onActivityResult can all finish the job later. With storage write already granted, it sets
	 * the sound at once with the RingtoneManager type matching the code and clears the pending
	 * pair; without it, it shows a rationale dialog or requests the permission directly.
	 */
	private void saveWithPermission(final int request, final int trackIndex) {
		pendingPermissionRequest = request;
		pendingTrackIndex = trackIndex;

		// Do we have permission?
		boolean havePermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
		if(!havePermission) {

			// No, should we explain why we need it?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(final DialogInterface dialog, final int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									// Uses the stored field, which still equals request here
									// because the dialog is the only thing between storing and
									// requesting.
									ActivityCompat.requestPermissions(Podcast38578.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingPermissionRequest = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(final DialogInterface dialog) {
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
						}
					}
				);
			}
			else {

				// No - request permission
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
			}
		}
		else {
			// Request codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any
			// other code does nothing but still clears the pending pair.
			switch(request) {
				case RINGTONE_REQUEST_CODE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST_CODE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST_CODE:
					setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, passing the age limit as
	 * an extra; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter leads
	 * to expandPlaylist.
	 */
	private void loadPlaylist(final long maxAgeMilliseconds) {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.LOAD", null, this, Podcast38578_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38578_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Called from lookup callbacks and error paths, it swaps the progress dialog for the info
	 * dialog on the handler's thread. A null result, or the DownloadResult.empty() instance
	 * itself, shows only the item title and an empty stream-status text, which hides that section;
	 * otherwise the song title is appended and five status lines are built.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result) {
		// Clearing first means a later prepare of the progress dialog finds no pending item and
		// does not start another lookup.
		clearTrackInfo();
		if(handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					if(result == null || result == DownloadResult.empty()) {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else {
						String newline = System.getProperty("line.separator");
						// Item "Radio" with song "Tune" gives "Radio", two line separators, then
						// "Tune"; an empty song title leaves just "Radio".
						trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
						trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
							+ getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
							+ getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
							+ getString(R.string.metadata_max_listeners, result.maxListeners) + newline
							+ getString(R.string.metadata_bitrate, result.bitrate);
					}
					// Artist, album and year are emptied so their rows stay hidden; only title,
					// stream status and description are filled here.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished lookup, so a later prepare of the progress dialog does not start it again.
	 */
	void clearTrackInfo() {
		trackInfoLoader = null;
		pendingTrackInfoItem = null;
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

	// Hands the given playlist to the audio service, keeping its current track
	private void syncServicePlaylist(final Playlist newPlaylist) {
		// Callers assign newPlaylist to the playlist field first, so the check against playlist
		// compares the service's playlist with the new one. A null service playlist skips the
		// index handling and the new playlist is handed over as it is.
		if(audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service holds a different but same-identity playlist, its current track
				// index is carried over; when it holds another playlist altogether the method
				// returns so that playback is not replaced.
				if(!servicePlaylist.isEqualTo(playlist)) {
					if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's own index is kept only while it still points at the service's
					// current item; otherwise the current item is searched in the new list by
					// equality, then by uri, so a track that moved from position 3 to 5 after a
					// refresh is found at 5.
					int index = servicePlaylist.getCurrentIndex();
					if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem current = audioService.getCurrentItem();
						if(current != null) {
							index = newPlaylist.indexOf(current);
							if(index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						}
						else {
							index = -1;
						}
					}
					if(newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Copying the player state lets list rows and the context menu show playing or
				// paused without asking the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and the playlist and persists it under REPEAT_MODE, the key
	 * PlaylistManagerReceiver reads back when a playlist is loaded or expanded. A null or empty
	 * message, as the options menu passes, shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if(audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if(playlist != null) {
			playlist.repeatMode = mode;
		}
		// The preferences file is shared by name with other screens; commit writes synchronously
		// before the toast.
		final SharedPreferences sp = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE);
		if(sp != null) {
			final SharedPreferences.Editor spe = sp.edit();
			if(spe != null) {
				spe.putString("REPEAT_MODE", mode.name());
				spe.commit();
			}
		}

		// Show a toast
		if(message != null && message.length() > 0) {
			if(message != null && message.length() > 0) {
				// One Toast is reused so quick taps replace its text instead of queueing several
				// toasts.
				if(toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if(toast != null) {
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Both buttons get the same listener, which tells them apart by `which`; the cancel listener
	 * covers the back key and taps outside the dialog.
	 */
	private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, listener)
		.setNegativeButton(android.R.string.cancel, listener)
		.setOnCancelListener(cancelListener)
		.create()
		.show();
	}

	/**
	 * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
	 */
	private boolean isNewHtml(final String html) {
		boolean result = ((html != null) && (!html.equals(lastBadHtml)));
		return result;
	}

	/**
	 * Stores request and track, then on OK opens the system write-settings screen for this package
	 * with request code 50; onActivityResult checks the grant and continues into
	 * saveWithPermission. Negative or cancel clears the pending pair.
	 */
	private void requestWriteSettings(final int request, final int trackIndex) {
		pendingPermissionRequest = request;
		pendingTrackIndex = trackIndex;

		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(final DialogInterface dialog, final int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							{
								final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + "com.E.L.I.lab.dev3939.andapps101"));
								startActivityForResult(intent, SYSTEM_SETTINGS_REQUEST_CODE);
							}
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingPermissionRequest = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(final DialogInterface dialog) {
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
			}
		);
	}

	/**
	 * Looks the view up lazily because it can be dropped in onStop and playTrack; the text is
	 * stored even when the view is missing so onSaveInstanceState still has it.
	 */
	private void setStatusText(final String status) {
		statusText = status;
		if(trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null) {
			trackTitleView.setText(status);
		}
	}

	private void setCurrentTimeText(final String time) {
		if(timeCurrentView == null) {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
		}
		if(timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Sets the playlist index first, then takes the item from the adapter; without an adapter item
	 * or a bound service nothing is sent, though the index has already moved. Otherwise it hands
	 * the playlist to the service, sends a play intent, and binds if the service is not bound yet.
	 */
	private void playTrack(final int trackIndex) {
		if(playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		AudioItem item = null;
		if(adapter != null) {
			item = adapter.getItem(trackIndex);
		}
		if(item != null && audioService != null) {

			// Set the playlist
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;

			// Sync
			audioService.setAutoPlay(true);

			// Play the track
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);

			// Resume from the saved position
			if(audioCacheService != null) {
				// getIndex returns the per-uri resume value the cache service stores; rewind sets
				// it to 0, and a negative value sends no SEEK_TO extra.
				final int seekTo = audioCacheService.getIndex(item.uri);
				if (seekTo >= 0) {
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
				}
			}

			startService(intent);

			// Dropping the cached title view forces setStatusText to look it up again.
			trackTitleView = null;
			// Binding with the play intent lets audioConnection run its auto-play handling once
			// the service connects.
			if(!audioServiceBound) {
				audioServiceBinding = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid index and a non-live item,
	 * with a toast for each failure; the work itself is done by SetRingtoneService, whose
	 * RINGTONE_SET or ERROR reply reaches SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int trackIndex, final int type) {
		final boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		if(externalStorageAvailable) {
			if(playlist != null) {
				AudioItem item = null;
				if(playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if(item != null) {
					if(!item.type.isLiveStream()) {
						boolean onWiFi = false;
						final TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
						if(manager != null) {
							// onWiFi is true when the device reports PHONE_TYPE_NONE; in that case
							// only TYPE_RINGTONE is refused, while notification and alarm sounds
							// still go to the service.
							onWiFi = (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
						}
						if(!onWiFi || type != RingtoneManager.TYPE_RINGTONE) {

							// Update the ringtone using a service
							final Intent intent = new Intent(this, SetRingtoneService.class);
							// The item is passed whole together with the playlist folder, so the
							// service can locate bundled files under that folder.
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types have labels; any other type throws
	 * IllegalArgumentException, and the only callers pass one of the three.
	 */
	private String getRingtoneLabel(final int ringtoneType) {
		int labelId;
		switch(ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				labelId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(labelId);
	}

	/**
	 * Builds "podcast_event": "Podcast" lower-cased to "podcast" plus "_event".
	 */
	private static String getEventName() {
		String eventName = "" + "Podcast";
		eventName = eventName.toLowerCase();
		eventName += "_event";
		return eventName;
	}

	/**
	 * Puts an empty playlist shell in the manager's shared slot, then has the manager fill it from
	 * the four resource arrays and save it to the JSON file; the result arrives as
	 * PLAYLIST_EXPANDED. The refresh spinner starts here and stops on EXPANDED or ERROR_EXPANDING.
	 */
	private void expandPlaylist() {

		// Build an intent
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38578_PlaylistManager.class);

		// Create and populate a playlist builder
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		// Same id string as the directly built playlist in onCreate.
		builder.id = "Podcast38578" + "/" + "podcast_playlist_1015392_57219_38578";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38578_Episode";

		// Initialize the playlist
		Podcast38578_PlaylistManager.setSharedPlaylist(builder.build());

		// Populate the playlist-building parameters
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38578_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38578_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38578_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38578_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38578_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Start resource expansion
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter once and later only swaps in the playlist and cache, then scrolls to the
	 * position saved by saveListState. A pending auto-play runs only when the service is stopped,
	 * or paused on another playlist, so this playlist's own session is never restarted; the
	 * pending flags are cleared either way.
	 */
	private void refreshList() {
		if(recyclerView == null) {
			return;
		}

		// Create an adapter
		if(recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38578));
		}

		// Update the display
		else {
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist);
				if(audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		// Go to the previous position
		final SharedPreferences sp = getPreferences(MODE_PRIVATE);
		if(sp != null) {
			int listIndex = sp.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Play a track if necessary
		if(playlist != null && audioService != null) {
			if(autoPlayTrack >= 0) {
				final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay track 2 while the service is playing another playlist: isStopped and
				// isPaused are both false, so nothing plays and autoPlayTrack still returns to -1.
				if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstPending = false;
			}
			else if(playFirstPending) {
				final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
					playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	/**
	 * Yields SEQUENTIAL, which built, expanded and loaded playlists all take as their shuffle
	 * mode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if(result == null) {
			if(playlist != null) {
				result = playlist.shuffleMode;
			}
			else if(audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return result;
	}

	/**
	 * Records the first fully visible row, plus the playlist's state name and current index, in
	 * the activity's private preferences; refreshList reads "listIndex" back.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION comes back when no row is completely visible, for example with an empty
			// list, and is stored as 0.
			if (firstVisiblePosition == RecyclerView.NO_POSITION) {
				firstVisiblePosition = 0;
			}
			SharedPreferences sp = getPreferences(MODE_PRIVATE);
			if (sp != null) {
				SharedPreferences.Editor spe = sp.edit();
				if (spe != null) {
					spe.putInt("listIndex", firstVisiblePosition);
					if (playlist != null) {
						spe.putString("playerState", playlist.state.name());
						spe.putInt("currentTrack", playlist.getCurrentIndex());
					}
					spe.commit();
				}
			}
		}
	}

	/**
	 * True only when the bound service holds a playlist that isSamePlaylist matches; prev, next
	 * and AudioServiceReceiver depend on it.
	 */
	private boolean isPlayingThisPlaylist() {
		final boolean result = (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		return result;
	}

	/**
	 * From API 23 the WRITE_SETTINGS grant must be checked at run time; earlier releases grant it
	 * at install, so true is returned.
	 */
	private boolean canWriteSettings() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * Expands the refresh item's action view as a spinner; before the menu exists it only sets
	 * progressWhenReady, and onCreateOptionsMenu starts it later.
	 */
	private void startRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			progressWhenReady = false;
		}
		else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshProgress() {
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		progressWhenReady = false;
	}

	/**
	 * The manager reads the shared slot when it handles SAVE, so the slot is filled before
	 * startService.
	 */
	private void savePlaylist() {

		// Build an intent
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.action.SAVE", null, this, Podcast38578_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38578_playlist.json");

		// Populate the playlist
		Podcast38578_PlaylistManager.setSharedPlaylist(playlist);

		// Save the playlist
		startService(intent);
	}

	/**
	 * Negative positions are ignored. The episode screen receives the playlist through the
	 * manager's shared slot and the index through TRACK_INDEX, and the launch is handed to
	 * AdManager.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override
	public final void onEpisodeClick(final int pos) {
		if(pos < 0) {
			return;
		}

		// Create and launch intent
		final Intent i = new Intent(this, Podcast38578_Episode.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		i.putExtra("TRACK_INDEX", pos);
		Podcast38578_PlaylistManager.setSharedPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, i));
	}

	/**
	 * Builds entries whose group id is the action and whose item id is pos, so the selection
	 * handler needs no other state. Remote, non-live, uncached tracks get download, cancel, stream
	 * and playback entries; live, local or cached tracks get play, pause, stop, rewind and delete
	 * by playlist state; Share is added whenever shareEnabled, with or without a cache service.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, int pos) {
		if(playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}
		AudioItem item = playlist.getItem(pos);
		if(item != null) {
			menu.setHeaderTitle(item.title);
		}
		else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Cache-dependent entries need the bound cache service; without it only Share can appear.
		if(audioCacheService != null) {

			// Remote track that is not cached yet
			if(item != null && item.isRemote() && !item.isLiveStream() && !audioCacheService.isInCache(item.uri)) {

				// Download
				if(downloadOptionsEnabled) {
					final String fromUri = item.uri;
					boolean enableDownload = false;
					if(audioCacheService != null) {
						final CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
						// Download is offered unless the uri is queued, downloading, downloaded or
						// playing; Download and play is also withheld while it streams.
						enableDownload = !(status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
					}
					if(enableDownload) {
						if(audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
							menu.add(11, pos, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(12, pos, 0, R.string.audio_context_menu_download);
					}
				}

				// Cancel download
				final String fromUri = item.uri;
				// Cancel appears only during an active download.
				final boolean isDownloading = (audioCacheService != null && audioCacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING);
				if(isDownloading) {
					menu.add(13, pos, 0, R.string.audio_context_menu_cancel_download);
				}

				// Stream
				final String fromUri2 = item.uri;
				{
					boolean enableStream = false;
					if(audioCacheService != null) {
						final CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri2);
						// Stream is offered unless the uri is already streaming, downloading,
						// downloaded or playing.
						enableStream = !(status == CacheItem.CacheStatus.STREAMING || status == CacheItem.CacheStatus.DOWNLOADING || status == CacheItem.CacheStatus.DOWNLOADED || status == CacheItem.CacheStatus.PLAYING);
					}
					if(enableStream) {
						menu.add(14, pos, 0, R.string.audio_context_menu_stream);
					}
				}

				// A track counts as current only when the service holds this playlist and pos is
				// its current index.
				final boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(pos);

				// Pause
				if(isCurrentTrack && audioService.isPlaying()) {
					menu.add(16, pos, 0, R.string.audio_context_menu_pause);
				}

				// Stop
				if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					// Stop appears for a current track that is playing or paused, with Rewind when
					// the service position is past 0; a non-current track gets Rewind when its
					// stored resume value is above 0.
					menu.add(17, pos, 0, R.string.audio_context_menu_stop);

					// Rewind
					if(audioService != null && audioService.getPosition() > 0) {
						menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Rewind
				else if(audioCacheService.getIndex(item.uri) > 0) {
					menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
				}
			}

			// Live streams, local or cached tracks
			else {
				// This branch reads the copied playlist state instead of asking the service, so it
				// depends on syncServicePlaylist having copied that state.
				final boolean isCurrentTrack = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(pos);

				// Play
				final AudioService.PlaybackState state = playlist.state;
				// Play stays available unless this exact track is current and playing.
				if(!isCurrentTrack || state != AudioService.PlaybackState.Playing) {
					menu.add(15, pos, 0, R.string.audio_context_menu_play);
				}

				if(isCurrentTrack) {

					// Pause
					if(state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
						menu.add(16, pos, 0, R.string.audio_context_menu_pause);
					}

					// Stop
					if(state != AudioService.PlaybackState.Stopped) {
						menu.add(17, pos, 0, R.string.audio_context_menu_stop);
					}

					// Rewind
					if(audioService != null && audioService.getPosition() > 0) {
						menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
					}
				}

				// Rewind
				else if(audioCacheService.getIndex(item.uri) > 0) {
					menu.add(18, pos, 0, R.string.audio_context_menu_rewind);
				}

				// Delete
				if(item != null && audioCacheService.isInCache(item.uri)) {
					// Delete is offered only for tracks that are in the cache.
					menu.add(19, pos, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// Share
		if (shareEnabled) {
			// Group 4 is handled in onContextItemSelected, which builds the share text with
			// describeTrack.
			menu.add(4, pos, 0, R.string.audio_context_menu_share);
		}
	}

    /**
     * Reads the track position back from the item id and the action from the group id; handled
     * groups return true and unknown groups fall through to the superclass.
     */
    @Override
	public boolean onContextItemSelected(final MenuItem item) {
		final int position = item.getItemId();
		// Rewind (18) also works on tracks that are not current: it only resets the stored resume
		// value, so the next playTrack sends SEEK_TO 0.
		if(position != AdapterView.INVALID_POSITION) {
			Intent shareIntent = null;
			switch(item.getGroupId()) {

				// Download and play
				case 11:
					{
						if(playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if(trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
								final int requestCode = RequestCodes.next();
								// A fresh request code keeps this play intent apart from earlier
								// ones with equal intents.
								final PendingIntent pendingPlayIntent = buildPlayIntent(this, playlist, position, trackItem.title, requestCode);
								if(pendingPlayIntent != null) {
									// With the cache bound the download is started directly with
									// the play intent as autoplay; otherwise the cache service is
									// started with a DOWNLOAD intent carrying the same extras, so
									// the request is not lost while it is unbound.
									if(audioCacheService != null) {

										// Download with autoplay through the bound service
										audioCacheService.startDownload(trackItem.uri, false, true, pendingPlayIntent);
									}
									else {

										// Start the service and then download in its process
										final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										// AUTOPLAY and AUTOPLAY_INTENT make the cache service fire
										// the play intent when the file is ready.
										intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", trackItem.uri);
										intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
										intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingPlayIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Podcast", "Play", "Podcast38578");
								}
								else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					break;

				// Download
				case 12:
					{
						if(playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if(trackItem != null && trackItem.isRemote() && !trackItem.type.isLiveStream()) {
								if(audioCacheService != null) {

									// Download through the bound service
									audioCacheService.download(trackItem.uri, false);
								}
								else {

									// Start the service and then download in its process
									final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", trackItem.uri);
									intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					break;

				// Cancel download
				case 13:
					if(playlist != null && audioCacheService != null) {
						final AudioItem trackItem = playlist.getItem(position);
						if(trackItem != null) {
							audioCacheService.cancelDownload(trackItem.uri);
						}
					}
					break;

				// Stream
				case 14:

				// Play
				case 15:
					// Stream (14) falls through to Play (15): both call playTrack, and which file
					// is played is decided by the service and the cache.
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast38578");
					break;

				// Pause
				case 16:
					if(audioService != null && playlist != null) {
						final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// Pause and Stop act only on the current track of this playlist; for any
						// other track the entry is ignored.
						if(playingThisPlaylist && playlist.isCurrentIndex(position)) {

							// Sync
							audioService.playerType = 2;
							audioService.setAutoPlay(true);

							final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Stop
				case 17:
					if(audioService != null && playlist != null) {
						final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						if(playingThisPlaylist && playlist.isCurrentIndex(position)) {

							// Sync
							audioService.playerType = 2;
							audioService.setAutoPlay(true);

							final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;

				// Rewind
				case 18:
					if(audioService != null && playlist != null) {
						boolean didRewind = false;
						final boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
						// For the current track the player seeks to 0 and the stored resume value
						// is reset, so a later playTrack does not jump back.
						if(playingThisPlaylist && playlist.isCurrentIndex(position)) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);
							if(audioCacheService != null) {
								audioCacheService.setIndex(playlist.getUri(position), 0);
							}
							didRewind = true;
						}
						else if(audioCacheService != null) {
							// Rows show the resume position, so they are redrawn after any rewind.
							audioCacheService.setIndex(playlist.getUri(position), 0);
							didRewind = true;
						}
						if(didRewind) {
							final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;

				// Delete
				case 19:
					if(playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if(trackItem != null) {
							if(audioCacheService != null) {
								audioCacheService.deleteCachedFile(trackItem.uri);
							}
							else {
								final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", trackItem.uri);
								startService(intent);
							}
						}
					}
					break;

				// Set as ringtone
				case 1:
					if (ringtoneEnabled) {
						// Without the write-settings grant, the user is first sent to the settings
						// screen; on return onActivityResult continues into saveWithPermission,
						// whose storage permission result ends in setAsRingtone.
						if (canWriteSettings()) {
							saveWithPermission(RINGTONE_REQUEST_CODE, position);
						} else {
							requestWriteSettings(RINGTONE_REQUEST_CODE, position);
						}
					}
					break;

				// Set as notification sound
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(NOTIFICATION_REQUEST_CODE, position);
						} else {
							requestWriteSettings(NOTIFICATION_REQUEST_CODE, position);
						}
					}
					break;

				// Set as alarm sound
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							saveWithPermission(ALARM_REQUEST_CODE, position);
						} else {
							requestWriteSettings(ALARM_REQUEST_CODE, position);
						}
					}
					break;

				// Share
				case 4:
					if(shareEnabled) {
						int messageId = -1;
						if(playlist != null) {
							AudioItem trackItem = playlist.getItem(position);
							if(trackItem != null) {
								String message = describeTrack(trackItem);
								// An empty description falls back to the listening_to text with
								// the app name.
								final String simpleShare = (message.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, artworkId)) : message;
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, simpleShare);
							}
							else {
								messageId = R.string.error_could_not_get_selected_item;
							}
						}
						else {
							messageId = R.string.error_no_playlist;
						}
						if(shareIntent != null) {
							startActivity(shareIntent);
						}
						else if(messageId != -1) {
							Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
						}
					}
					break;

				// Track info
				case 6:
					if(playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if(trackItem != null) {
							trackItem.type.isLiveStream();
							// The progress dialog's onPrepareDialog starts the lookup for this
							// pending item.
							pendingTrackInfoItem = trackItem;
							showDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;

				default:
					return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

    /**
     * Play sends the playlist's current index, or 0 without a playlist. Prev and next go to the
     * service only when it is playing this playlist; otherwise they move the playlist's own index
     * and redraw the rows, changing the selection without starting playback.
     */
    @Override
	public void onClick(final View view) {
		if(view != null) {
			switch(view.getId()) {
				case R.id.play:
					if(audioService != null) {

						// Set the playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;

						final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
						intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
						intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

						startService(intent);
						getEventName();
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast", "Play", "Podcast38578");
					}
					break;
				case R.id.pause:
					if(audioService != null) {
						final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if(audioService != null) {
						final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					if(isPlayingThisPlaylist()) {
						final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if(playlist != null) {
							playlist.previous();
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if(isPlayingThisPlaylist()) {
						final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					}
					else {
						if(playlist != null) {
							playlist.advance(Playlist.AdvanceReason.MANUAL);
							final RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if(adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					final Playlist.ShuffleMode mode = getShuffleMode();
					if(mode == Playlist.ShuffleMode.SEQUENTIAL) {
						final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
						final String message = getString(R.string.audio_shuffle_is_on);
					}
					else {
						final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
						final String message = getString(R.string.audio_shuffle_is_off);
					}
					break;
				case R.id.indicator_repeat:
					// A null repeat mode is treated as OFF; each tap steps OFF to ONE_TRACK to
					// ALL_TRACKS and back to OFF, with a toast naming the new mode.
					final Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					switch(repeatMode) {
						case OFF:
							{
								final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
								final String message = getString(R.string.repeating_current_song);
								setRepeatMode(newMode, message);
							}
							break;
						case ONE_TRACK:
							{
								final Playlist.RepeatMode newMode = Playlist.RepeatMode.ALL_TRACKS;
								final String message = getString(R.string.repeating_all_songs);
								setRepeatMode(newMode, message);
							}
							break;
						case ALL_TRACKS:
							{
								final Playlist.RepeatMode newMode = Playlist.RepeatMode.OFF;
								final String message = getString(R.string.repeat_is_off);
								setRepeatMode(newMode, message);
							}
							break;
					}
					break;
			}
		}
	}

    /**
     * Managed dialogs: the track-info view is inflated per creation and kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState. The progress dialog's cancel stops the lookup and
     * removes the dialog, so a recreated activity does not show it again.
     */
    @Override
	protected Dialog onCreateDialog(final int id) {
		switch(id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case DIALOG_GETTING_TRACK_INFO:
				{
					final ProgressDialog dlg = new ProgressDialog(this);
					dlg.setMessage(getString(R.string.getting_track_info));
					dlg.setIndeterminate(true);
					dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							// Nothing happens when no loader is running, for example when the
							// lookup failed before a task started.
							if(trackInfoLoader != null) {
								trackInfoLoader.cancel(true);
								trackInfoLoader = null;
								pendingTrackInfoItem = null;
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
					});
					return dlg;
				}
			default:
				return super.onCreateDialog(id);
		}
	}

    /**
     * Runs before every showing of a managed dialog, including one re-shown after recreation.
     * Track info fills five sections from the trackInfo fields, each shown only when its text is
     * non-empty. The progress dialog starts the lookup for pendingTrackInfoItem; with no item it
     * dismisses itself.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch(id) {
			case DIALOG_TRACK_INFO:
				if(showingTrackInfo && trackInfoView != null) {
					{
						TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(titleText != null) {
							// An empty title shows the track_has_no_title text.
							titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
						}
					}
					{
						View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
						View artistLine = trackInfoView.findViewById(R.id.artist_line);
						TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if(trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if(artistHeading != null) {
								artistHeading.setVisibility(View.VISIBLE);
							}
							if(artistLine != null) {
								artistLine.setVisibility(View.VISIBLE);
							}
							if(artistText != null) {
								artistText.setText(trackInfoArtist);
								artistText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(artistHeading != null) {
								artistHeading.setVisibility(View.GONE);
							}
							if(artistLine != null) {
								artistLine.setVisibility(View.GONE);
							}
							if(artistText != null) {
								artistText.setVisibility(View.GONE);
							}
						}
					}
					{
						View albumHeading = trackInfoView.findViewById(R.id.album_heading);
						View albumLine = trackInfoView.findViewById(R.id.album_line);
						TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
						if(trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if(albumHeading != null) {
								albumHeading.setVisibility(View.VISIBLE);
							}
							if(albumLine != null) {
								albumLine.setVisibility(View.VISIBLE);
							}
							if(albumText != null) {
								albumText.setText(trackInfoAlbum);
								albumText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(albumHeading != null) {
								albumHeading.setVisibility(View.GONE);
							}
							if(albumLine != null) {
								albumLine.setVisibility(View.GONE);
							}
							if(albumText != null) {
								albumText.setVisibility(View.GONE);
							}
						}
					}
					{
						View yearHeading = trackInfoView.findViewById(R.id.year_heading);
						View yearLine = trackInfoView.findViewById(R.id.year_line);
						TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
						if(trackInfoYear != null && trackInfoYear.length() > 0) {
							if(yearHeading != null) {
								yearHeading.setVisibility(View.VISIBLE);
							}
							if(yearLine != null) {
								yearLine.setVisibility(View.VISIBLE);
							}
							if(yearText != null) {
								yearText.setText(trackInfoYear);
								yearText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(yearHeading != null) {
								yearHeading.setVisibility(View.GONE);
							}
							if(yearLine != null) {
								yearLine.setVisibility(View.GONE);
							}
							if(yearText != null) {
								yearText.setVisibility(View.GONE);
							}
						}
					}
					{
						View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
						View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if(shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.VISIBLE);
							}
							if(shoutcastLine != null) {
								shoutcastLine.setVisibility(View.VISIBLE);
							}
							if(shoutcastText != null) {
								shoutcastText.setText(trackInfoShoutcast);
								shoutcastText.setVisibility(View.VISIBLE);
							}
						}
						else {
							if(shoutcastHeading != null) {
								shoutcastHeading.setVisibility(View.GONE);
							}
							if(shoutcastLine != null) {
								shoutcastLine.setVisibility(View.GONE);
							}
							if(shoutcastText != null) {
								shoutcastText.setVisibility(View.GONE);
							}
						}
					}
					{
						View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
						View descriptionLine = trackInfoView.findViewById(R.id.description_line);
						TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
						if(trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if(descriptionHeading != null) {
								descriptionHeading.setVisibility(View.VISIBLE);
							}
							if(descriptionLine != null) {
								descriptionLine.setVisibility(View.VISIBLE);
							}
							if(descriptionText != null) {
								descriptionText.setText(trackInfoDescription);
								descriptionText.setVisibility(View.VISIBLE);

								// Restore the saved scroll position once laid out
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null) {
									// Posted so the scroll runs after the new text is laid out;
									// scrolling earlier would be limited by the old content
									// height.
									scrollView.post(new Runnable() {
										@Override
										public final void run() {
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else {
							if(descriptionHeading != null) {
								descriptionHeading.setVisibility(View.GONE);
							}
							if(descriptionLine != null) {
								descriptionLine.setVisibility(View.GONE);
							}
							if(descriptionText != null) {
								descriptionText.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_GETTING_TRACK_INFO:
				// An item restored from the bundle restarts its lookup here after recreation.
				final AudioItem item = pendingTrackInfoItem;
				if(item != null) {
					if(item.type.isLiveStream()) {
						// A live stream whose uri equals lastBadHtml is not fetched and goes
						// straight to an empty result.
						final boolean handledCallback = isNewHtml(item.uri);
						if(handledCallback) {
							pendingTrackInfoItem = item;
							final Downloader.DownloadListener callback = new Downloader.DownloadListener() {
								@Override
								public final void onDownloaded(final DownloadResult result) {
									showTrackInfo(item, result);
								}
							};
							// The fetch result reaches showTrackInfo, which clears the pending
							// item and swaps dialogs.
							trackInfoLoader = new MetadataFetchTask(callback);
							((MetadataFetchTask)trackInfoLoader).execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, DownloadResult.empty());
						}
					}
					else {
						pendingTrackInfoItem = item;
						final TrackInfoCallback callback = new TrackInfoCallback() {
							@Override
							public final void onTrackInfo(final TrackInfo info) {
								showTrackInfo(item, null);
							}
						};

						// This is a bundled asset
						if(item.isAsset()) {
							// Bundled assets live under the playlist folder: folder "audio" with
							// uri "a.mp3" opens "audio/a.mp3", and an empty or null folder uses
							// the uri alone.
							trackInfoLoader = new AssetInfoTask(callback);
							try {
								String path = item.uri;
								if(playlist.folder != null && !"".equals(playlist.folder)) {
									path = playlist.folder + "/" + path;
								}
								((AssetInfoTask)trackInfoLoader).execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch(IOException e) {
								e.printStackTrace();
								// On a failed open, the title and description still show through a
								// null result, posted so the dialog switch runs after this prepare
								// finishes.
								trackInfoLoader = null;
								pendingTrackInfoItem = null;
								if(handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						}

						// This is a stream
						else {
							// Remote non-live tracks are read by StreamInfoTask from the uri.
							trackInfoLoader = new StreamInfoTask(callback);
							((StreamInfoTask)trackInfoLoader).execute(new String[]{item.uri});
						}
					}
				}
				else if(handler != null) {
					// Posted because dismissing from inside the prepare of the same dialog would
					// run before it is shown.
					handler.post(new Runnable() {
						@Override
						public final void run() {
							dismissDialog(DIALOG_GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}

    /**
     * The share item is always shown as an icon when showShareAction is set, and otherwise
     * removed. Refresh stays only when needsRefresh, and its item is kept so the spinner can be
     * started and stopped.
     */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if(showShareAction) {
			final MenuItem share = menu.findItem(R.id.share);
			if(share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// Store the Refresh menu item because we need to add it/remove it based on dynamic conditions
		if(needsRefresh) {
			// A spinner requested before the menu existed is started now.
			refreshMenuItem = menu.findItem(R.id.refresh);

			// See if we should start the progress
			if(progressWhenReady) {
				startRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

    /**
     * found tracks whether the item was handled; unhandled items go to the superclass, and an
     * intent built by a case is started afterwards and counts as handled.
     */
    @Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean found = true;
		Intent intent = null;
		switch(item.getItemId()) {
			case R.id.goto_current_track:
				{
					Playlist activePlaylist = playlist;
					boolean playingThisPlaylist = ((activePlaylist != null) && (audioService != null) && activePlaylist.isSamePlaylist(audioService.getPlaylist()));
					// Opens the current episode only when the service is playing this playlist and
					// has a current index; otherwise a toast says there is none.
					final int currentIndex = (playingThisPlaylist && activePlaylist != null) ? activePlaylist.getCurrentIndex() : -1;
					if(playingThisPlaylist && currentIndex != -1) {
						final Intent detailsIntent = new Intent(this, Podcast38578_Episode.class);
						detailsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						detailsIntent.putExtra("TRACK_INDEX", currentIndex);
						Podcast38578_PlaylistManager.setSharedPlaylist(activePlaylist);
						intent = detailsIntent;
					}
					else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.refresh:
				// Saves the list position first, so the rebuilt list scrolls back to it.
				saveListState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast38578");
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.shuffle_mode_off:
				{
					final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
				found = false;
				break;
			case R.id.shuffle_mode_on:
				{
					final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
				}
				found = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					// Repeat items apply without a toast; without a playlist they are passed to
					// the superclass.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					found = false;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					found = false;
				}
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					found = false;
				}
				break;
			case R.id.stop:
				if(audioService != null) {
					final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			case R.id.share:
				String artistName;
				String trackTitle = "";
				Playlist activePlaylist = playlist;
				// While the service is active, now-playing text "Ep 1" with uri U gives the
				// listening_to text for "Ep 1", a space, then U; text equal to no_track is
				// skipped, leaving only the uri.
				if(audioService != null && audioService.isActive()) {
					artistName = audioService.getNowPlayingText();
					if(artistName != null && artistName.length() > 0 && !artistName.equals(getString(R.string.no_track))) {
						trackTitle = getString(R.string.listening_to, artistName);
					}
					final AudioItem trackItem = audioService.getCurrentItem();
					if(trackItem != null) {
						if(trackTitle.length() > 0) {
							trackTitle += " ";
						}
						trackTitle += trackItem.uri;
					}
				}
				else if(activePlaylist != null && activePlaylist.getCurrentIndex() != -1) {
					// When the service is idle, the playlist's current item is described instead;
					// an empty result falls back to the app name.
					artistName = describeTrack(playlist.getCurrentItem());
					trackTitle = artistName;
				}
				final String message = (trackTitle.length() == 0) ? getString(R.string.listening_to, AppUtils.getAppName(this, artworkId)) : trackTitle;
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, message);
				startActivity(shareIntent);
				break;
			default:
				found = false;
				break;
		}
		if(found == false) {
			if(super.onOptionsItemSelected(item)) {
				found = true;
			}
		}
		if(intent != null) {
			startActivity(intent);
			found = true;
		}
		return found;
	}

    /**
     * Shows goto_current_track under the same condition that its handler checks.
     */
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if(item != null) {
			Playlist activePlaylist = playlist;
			boolean playingThisPlaylist = ((activePlaylist != null) && (audioService != null) && activePlaylist.isSamePlaylist(audioService.getPlaylist()));
			final int currentIndex = (playingThisPlaylist && activePlaylist != null) ? activePlaylist.getCurrentIndex() : -1;
			item.setVisible((playingThisPlaylist && currentIndex != -1));
		}
		return super.onPrepareOptionsMenu(menu);
	}

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Only code 50 is handled here. When the grant is now present and a request is pending,
     * saveWithPermission continues with the stored request and track; without it the pending pair
     * is cleared.
     */
    @Override
    protected void onActivityResult(final int request, final int result, final Intent response) {
        if(request == SYSTEM_SETTINGS_REQUEST_CODE) {
            if(canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(request, result, response);
    }

    /**
     * An empty grantResults array, which comes back when the request is interrupted, counts as a
     * denial. The pending pair is cleared for every code, including ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int request, final String[] permissions, final int[] grantResults) {
        switch(request) {
            case RINGTONE_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(request, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

	/**
	 * Sets up the list, restores dialog and refresh state from the bundle, and reads the auto-play
	 * extra. When the manager is idle it either loads the saved playlist or builds it from
	 * resources; while the manager is busy, its broadcast will deliver the playlist later.
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		super.onCreate(bundle);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the title
        setToolbarTitle(R.string.Podcast38578_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// -1 is the not-yet-set marker for the app name id.
		if(artworkId == -1) {
			artworkId = AppUtils.getAppNameId(this);
		}
		boolean restoringTrackInfo = false;
		if(bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
			// The keys read here must match those written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			// A parcelled pending item counts as restoring track info, even when no info dialog
			// was showing.
			pendingTrackInfoItem = bundle.getParcelable("GettingTrackInfo");
			if(pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");
			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if(statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needsRefresh = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		// Check our arguments
		final Intent intent = getIntent();
		if(intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		playFirstPending = false;

		// Skipped while the manager is loading or expanding, so a second request is not started on
		// top of the first.
		if(!Podcast38578_PlaylistManager.isLoadingOrExpanding(this)) {

			// Is there any content to expand?
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38578_track_types, R.array.Podcast38578_track_files);
			if(playlistExpandable) {
				needsRefresh = true;
				// 86,400,000 ms is one day (24 × 60 × 60 × 1000); a 0 age limit is passed instead
				// while track info is being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else {

				// Build the playlist directly from the resources
				final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				// Built with the same id, type, shuffle, repeat and item class as expandPlaylist,
				// and shown at once because no manager round trip is needed.
				builder.id = "Podcast38578" + "/" + "podcast_playlist_1015392_57219_38578";
				final Playlist.PlaylistExpander trackBuilder = builder.addTracks(this, R.array.Podcast38578_track_files, R.array.Podcast38578_track_titles, R.array.Podcast38578_track_descriptions, R.array.Podcast38578_track_types);
				trackBuilder.type = Playlist.PlaylistType.MANUAL;
				trackBuilder.shuffleMode = getShuffleMode();
				trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
				trackBuilder.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38578_Episode";
				playlist = trackBuilder.build();
				refreshList();
			}
		}
		else {
			// On a fresh start during a busy manager the flags are recomputed; after recreation
			// the bundle has already restored them.
			if(bundle == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38578_track_types, R.array.Podcast38578_track_files);
				needsRefresh = playlistExpandable;
			}
			if(Podcast38578_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		final Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Ids for showDialog, removeDialog and onCreateDialog; 2 is the info dialog and 3 the progress
	 * dialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Saves the list position on each pause, and clears retainingConfig, which
	 * onRetainCustomNonConfigurationInstance sets during a configuration change.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		saveListState();
		retainingConfig = false;
	}

	/**
	 * Binds with a START intent and BIND_AUTO_CREATE, which creates the service when needed; the
	 * two flags prevent a second bind before onStop.
	 */
	private void startAudioService() {
		if(!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);

			// Set the player type
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Cancels a running lookup so its callback does not touch this activity after it is gone.
	 */
	@Override
	protected void onDestroy() {
		if(trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Reads the default play mode, binds the audio service, starts and binds the cache service,
	 * and registers the four local receivers; onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		streamMode = PodcastPreferences.getDefaultPlayMode(this);
		startAudioService();

		if(!cacheServiceBound && !cacheStartRequested) {
			cacheStartRequested = true;
			final Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Starting the cache service before binding keeps it running after onStop unbinds, so
			// downloads can continue.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		// Normal resume
		else if(cacheServiceBound && audioCacheService != null) {
			// When the cache is still bound from before, the same two files are set and preloaded
			// again.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38578_cache.dat");
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and sets
		// the field back to null, so each start registers exactly once.
		if(audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Register to receive messages
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if(ringtoneReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if(ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if(playlistReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if(playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding it, then
	 * cancels the sync task, unbinds both services, unregisters the receivers and drops cached
	 * views.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if(playlistExpandable) {
			if(!Podcast38578_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(audioServiceBound || audioServiceBinding) {
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The adapter loses the cache before the unbind so rows stop using it.
		final PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if(adapter != null) {
			adapter.setCache(null);
		}
		// The cache state is saved while the service reference is still set, before it is dropped.
		AudioCacheService.saveCache(this, audioCacheService);
		if(cacheServiceBound || cacheStartRequested) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheStartRequested = false;
			audioCacheService = null;
		}
		if(audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Stop listening for messages
		if(audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if(playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		// Collapses the spinner and clears progressWhenReady, so a later onStart does not restart
		// it by itself.
		stopRefreshProgress();
	}

	/**
	 * Writes the keys onCreate reads; the scroll position is read from the live view only while
	 * the info dialog is showing, otherwise the previous value is not written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outstate) {
		super.onSaveInstanceState(outstate);
		if(pendingTrackInfoItem != null) {
			outstate.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outstate.putString("LastBad7Html", lastBadHtml);
		outstate.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if(scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outstate.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outstate.putString("TrackInfoTitle", trackInfoTitle);
		outstate.putString("TrackInfoAlbum", trackInfoAlbum);
		outstate.putString("TrackInfoArtist", trackInfoArtist);
		outstate.putString("TrackInfoYear", trackInfoYear);
		outstate.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outstate.putString("TrackInfoDescription", trackInfoDescription);
		outstate.putBoolean("StartProgressWhenActionReady", progressWhenReady);
		outstate.putBoolean("NeedRefreshAction", needsRefresh);
		outstate.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outstate.putString("StatusText", statusText);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * For expandable playlists, follows the manager's last status: EXPANDED expands again and
	 * SAVED reloads a file up to a day old; other statuses leave the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if(playlistExpandable) {
			AdManager.onRestart();
			final PlaylistStatus status = Podcast38578_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if(status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

    /**
     * retainingConfig is true between a configuration change and the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	/**
	 * -1 means no color was found, so the earlier toolbar color is kept.
	 */
	@Override
	protected void onToolbarSwatchReady(final int defaultColor, final int position) {
		if(defaultColor != -1) {
			toolbarColor = defaultColor;
		}
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	// Brings the cache state of the playlist's tracks in line with the files and the player
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Runs on a worker thread. For each track with a cache entry, a kept file that is missing,
		 * or unreadable media, drops keepCached, and a DOWNLOADED entry either gains keepCached
		 * when its file exists or falls back to NONE. Queued remote tracks start downloading, and
		 * the current track's entry mirrors the player. Returns whether anything changed.
		 */
		@Override
		protected final Object doInBackground(final Object[] values) {

			// Sanity check
			boolean changed = false;
			// The field is read once into a local so the loop keeps one service even if onStop
			// clears the field.
			final AudioCacheService audioCacheService = Podcast38578.this.audioCacheService;
			if (playlist != null && audioCacheService != null) {
				final boolean haveExternalMedia = StorageUtils.isExternalStorageReadable();
				final boolean haveExternalStorage = StorageUtils.isExternalStorageAvailable();
				if (audioService != null) {
					boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, the empty item stands in for the
					// current track.
					final AudioItem current = (playingThisPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					final int total = playlist.size();
					for (int index = 0; index < total && !isCancelled(); ++index) {
						final AudioItem encode = playlist.getItem(index);
						if (encode != null) {
							final String fromUri = encode.uri;
							final boolean isCurrentTrack = encode.isSameAs(current);
							if (audioCacheService.hasEntry(fromUri)) {
								final CacheItem item = audioCacheService.getItem(fromUri);
								// Example: a kept entry whose file "x.mp3" no longer exists loses
								// keepCached, changed becomes true and the rows redraw afterwards.
								if (item.keepCached) {
									final boolean exists = (haveExternalMedia && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());
									if (!exists) {
										audioCacheService.setKeepCached(fromUri, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									// A file exists only if external media is readable and the
									// stored name is non-empty.
									final boolean exists = (haveExternalMedia && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());
									if (exists) {
										audioCacheService.setKeepCached(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}

								// Conditionally start downloading files
								final CacheItem.CacheStatus status = item.status;
								// Queued downloads start only with writable external storage and
								// only for remote, non-live items.
								if (haveExternalStorage && status == CacheItem.CacheStatus.QUEUED) {
									final boolean downloadable = encode.isRemote() && !encode.type.isLiveStream();
									if (downloadable) {
										audioCacheService.download(encode.uri, false);
									}
								} else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!playingThisPlaylist || !isCurrentTrack)) {
									// A PLAYING or STREAMING mark left on a track that is no
									// longer current is reset to STOPPED.
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}
							// The current track's entry is set to STREAMING, PLAYING or PAUSED
							// from the service state.
							if (playingThisPlaylist && isCurrentTrack) {

								// Reflect the player state in the cache
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									}
									changed = true;
								} else if (audioService.isPaused()) {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// Without the audio service, only the file checks run; queue and player state
					// are left as they are.
					final int total = playlist.size();
					for (int index = 0; index < total && !isCancelled(); ++index) {
						final AudioItem encode = playlist.getItem(index);
						if (encode != null) {
							final String fromUri = encode.uri;
							if (audioCacheService.hasEntry(fromUri)) {
								final CacheItem item = audioCacheService.getItem(fromUri);
								if (item.keepCached) {
									final boolean exists = (haveExternalMedia && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());
									if (!exists) {
										audioCacheService.setKeepCached(fromUri, false);
										changed = true;
									}
								} else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
									final boolean exists = (haveExternalMedia && audioCacheService != null && item.fileName != null && item.fileName.length() > 0 && (new File(audioCacheService.getFilePath(item.fileName))).exists());
									if (exists) {
										audioCacheService.setKeepCached(fromUri, true);
									} else {
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (playlist != null) {
				final AudioCacheService service = audioCacheService;
			}
			// The loop also stops when isCancelled becomes true, so onStop's cancel ends the task
			// early.
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(final Object result) {
			final Boolean changed = (Boolean)result;
			// Rows redraw only for an uncancelled run that changed something.
			if (!isCancelled() && changed.booleanValue()) {
				if (recyclerView != null) {
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Applies the manager's results: a loaded or expanded playlist replaces the field, takes the
	 * stored repeat mode, is synced with the service and redrawn; NOT_LOADED falls back to
	 * expanding from resources, and ERROR_EXPANDING stops the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// samePlaylist is computed against the old playlist field before it is replaced; it is
			// true when the service has no playlist or the same one.
			if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Should the service take over the new playlist?
				final boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Podcast38578.this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the loaded playlist
				final Playlist loadedPlaylist = Podcast38578_PlaylistManager.getSharedPlaylist();
				// A null shared slot leaves the current playlist in place.
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					// Loaded and expanded playlists take the stored repeat mode (OFF when none is
					// stored) and the shuffle mode from getShuffleMode.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// syncServicePlaylist copies the service's index and state before the rows are
					// rebuilt.
					syncServicePlaylist(playlist);
					refreshList();

					// Save the current state
					savePlaylist();
					// The service is handed the new instance when it was idle or already on this
					// playlist.
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

				// Get a new playlist
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// Should the service take over the new playlist?
				final boolean samePlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

				// An expanded playlist is not saved again here because expandPlaylist asked the
				// manager to save after expanding.
				final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Podcast38578.this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Get the new playlist
				Playlist newPlaylist = Podcast38578_PlaylistManager.getSharedPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (samePlaylist) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}

				// Stop the progress wheel
				stopRefreshProgress();
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38578.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The STATUS extra carries a PlaylistStatus name that valueOf turns back into the
				// enum.
				final String errorStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
				if (errorStr != null) {
					final PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
					switch (status) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error stops the spinner that expandPlaylist
							// started.
							stopRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		public AudioCacheServiceReceiver() {
		}

		/**
		 * STATUS_CHANGE redraws the rows, DELETED shows a toast for files of this playlist, LOADED
		 * of either cache file starts a new sync, and ERROR shows the service's message.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && playlist != null) {
					playlist.indexOfUri(fromUri);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {

				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				// The toast appears only when the deleted uri belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOfUri(fromUri) != -1) {
					Toast.makeText(Podcast38578.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				if (filename != null) {
					// These are the two files set and preloaded in onStart and the cache
					// connection; loads of any other file are ignored.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast38578_cache.dat")) {
						cacheSyncTask = new CacheSyncTask();
						if (cacheSyncTask != null) {
							cacheSyncTask.execute();
						}

						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				// An empty or missing message shows nothing.
				String errorStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if (errorStr != null && errorStr.length() > 0) {
					Toast.makeText(Podcast38578.this, errorStr, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {
		}

		/**
		 * Acts only while the service plays this playlist: state changes redraw rows, position
		 * updates move the seek bar and time text, and errors replace the status text.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Sanity check
			if (!isPlayingThisPlaylist()) {
				// Broadcasts about another playlist are dropped, so this screen's controls do not
				// follow another screen's playback.
				return;
			}

			// Rows show the play state per track, so any state change redraws them all.
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {

				// Update the list state here
				final String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				final int type = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {

				// Update the seekbar position here
				if (seekBar != null) {
					// Position is in milliseconds, formatted by TimeFormatter as in
					// seekBarUpdater; a missing extra counts as 0.
					final int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView)findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						final String timeString = TimeFormatter.formatMillis(position);
						timeCurrentView.setText(timeString);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				String errorStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				// The error text goes into the track title line.
				if (errorStr != null) {
					setStatusText(errorStr);
				}
			}
		}
	}
}
