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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * Acts as the row click listener and the context-menu builder for PodcastListAdapter, which
 * receives this activity for both roles when updateRecyclerAdapter creates it.
 */
public class Podcast38567 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener
{
	/**
	 * Bundle keys written by onSaveInstanceState and read back in onCreate; a key renamed in one
	 * place but not the other silently restores null, false or 0.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	/**
	 * Holds lastBadHtml, so a stream whose metadata request failed is still skipped after the
	 * activity is recreated.
	 */
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	/**
	 * Keeps a refresh progress request that was made before the options menu existed, so it
	 * survives recreation and onCreateOptionsMenu can start it.
	 */
	private static final String START_PROGRESS_WHEN_ACTION_READY_KEY = "StartProgressWhenActionReady";
	private static final String STATUS_TEXT_KEY = "StatusText";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	/**
	 * Read from the launching intent's extras, not from the saved bundle; a missing extra gives
	 * -1, meaning no track to auto-play.
	 */
	private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
	/**
	 * Preference key, not a bundle key: savePreferences stores the playlist's current index under
	 * it.
	 */
	private static final String CURRENT_TRACK_KEY = "currentTrack";

	/**
	 * Managed dialog ids used with showDialog and removeDialog; onCreateDialog and onPrepareDialog
	 * switch on them. Dialog 2 shows the result and dialog 3 is the progress dialog that also
	 * starts the lookup.
	 */
	private static final int TRACK_INFO_DIALOG_ID = 2;
	private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

	/**
	 * When false, onCreateItemContextMenu leaves out the download and download-and-play entries
	 * for remote items.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Stays -1 until onCreate fills it from AppUtils.getAppNameId; the share fallback text uses it
	 * to fetch the app name.
	 */
	private int podcastIndex = -1;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Bound means onServiceConnected has run; requested means bindService has been called. onStart
	 * binds only when both are false, and onStop unbinds when either is true.
	 */
	private boolean audioCacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**Task to synchronize the file cache with the playlist if the files change, which can happen
	 * if cache file is deleted or corrupted.
	 */
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Vertical offset of the track-info scroll view. It is captured in onSaveInstanceState,
	 * reapplied by onPrepareDialog and reset to 0 for each new lookup result.
	 */
	int trackInfoScrollY;
	/**
	 * Texts shown in dialog 2. updateTrackInfo fills them, onPrepareDialog hides each section
	 * whose text is null or empty, and they are saved across recreation.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Item whose info is being fetched. Non-null means a lookup is pending; it is saved in the
	 * bundle, and onCreate treats its presence as a restore.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running lookup task. It is cancelled by the progress dialog's cancel and by onDestroy, and
	 * cleared when a result arrives.
	 */
	TrackInfoTask trackInfoTask;
	/**If the last request for the 7.html file didn't get anything, we won't try to reload it
	 * as long as we're still playing the same stream.
	 */
	volatile String lastBadHtml;
	/**
	 * playlistExpandable is true when the resource arrays describe a playlist the manager must
	 * expand; it decides whether onCreate loads from file, whether onStop saves and whether
	 * onRestart re-reads status. playFirstOnConnect makes the first connection play track 0.
	 * retainingConfig marks a configuration-change retain.
	 */
	private boolean playlistExpandable, playFirstOnConnect, retainingConfig;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until onCreateOptionsMenu finds the refresh item, and null again when the item is
	 * removed; startRefreshProgress falls back to a flag while it is null.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * needRefresh decides whether the refresh menu item is kept. startProgressWhenReady remembers
	 * a progress request made before that item existed.
	 */
	private boolean startProgressWhenReady, needRefresh;
	/**
	 * True while dialog 2 should show its result; the dialog's OK button and its cancel clear it,
	 * and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist shown in the list. Load and expand broadcasts replace it, and onServiceConnected
	 * swaps in the service's own instance when both are the same playlist.
	 */
	private Playlist playlist;
	private CacheSnapshot cacheSnapshot;
	private SeekBar seekBar;
	/**
	 * Looked up lazily by setCurrentTimeText and toggled by blinkTimer.
	 */
	private TextView currentTimeText;
	private TextView trackTitleText;
	/**
	 * Keeps the last title color reported by onToolbarSwatchReady.
	 */
	private int toolbarColor;
	/**
	 * Last status message shown in the title view; it is saved in the bundle and re-shown in
	 * onCreate.
	 */
	private String statusText;
	/**Keeps track of a pending request if we've asked for permission.*/
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode this pair records a ringtone request waiting on a
	 * permission. Both -1 means nothing is pending. Codes 1, 2 and 3 stand for ringtone,
	 * notification sound and alarm sound.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Static, so all instances share one checker; isParentReachable consults it.
	 */
	private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Refreshed in onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;

	/**
	 * Created once and reused by setRepeatMode, so repeated taps replace the text of one toast
	 * instead of queueing new ones.
	 */
	private Toast toast = null;
	private int defaultSentinel = -536870913, defaultSentinel2 = -536870913;
	/** Set to true when the background service is bound to the activity. */
	private boolean audioServiceBound = false;
	/** Set to true when we request binding to the background service. */
	private boolean audioServiceBindRequested = false;
	/**
	 * These flags gate the context-menu groups: 1, 2 and 3 for ringtone, notification and alarm, 4
	 * for share. shareEnabled also gates both adding and handling share.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
	 */
	private boolean showShareAction = true;
	private boolean blinkVisible = false;
	/**
	 * Built with the no-argument constructor during activity construction, so it is tied to the
	 * main looper; task callbacks post through it to touch views and dialogs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Rotation of the default display recorded in onCreate; -1 until then.
	 */
	private int displayRotation = -1;

	/** Connection to the background service. */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
			// The binder is a ServiceBinder whose serviceReference supplies the service; get() may
			// yield null, so the code below checks audioService before use.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			audioServiceBound = true;

			if ((playlist != null) && (audioService != null)) {
				Playlist boundPlaylist = audioService.getPlaylist();
				// If the service has no playlist yet, or an empty one, it takes this activity's
				// list and has auto-play enabled.
				if ((boundPlaylist == null) || (boundPlaylist.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				} else {
					// See if what's playing is the same list.  If so, copy the new playlist
					// and seek index.
					if (playlist.isSamePlaylist(boundPlaylist)) {
						// Adopting the service's instance makes the list show the service's
						// current index and state instead of a separate copy.
						playlist = boundPlaylist;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(boundPlaylist);
						}
					}
				}
				// A sync runs on every connection, so row statuses pick up what the service is now
				// playing.
				startCacheSync();
				// An auto-play request from the launching intent wins over playFirstOnConnect.
				// Both are consumed here, so a later reconnection does not replay; for example
				// AUTO_PLAY_TRACK 2 plays index 2 and autoPlayTrack returns to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					playTrack(0);
					playFirstOnConnect = false;
				}
			}
			// Rebuilding the menu re-runs onPrepareOptionsMenu, whose goto-current-track
			// visibility depends on audioService.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			// Only the flag is cleared; the audioService reference is kept until onDestroy.
			audioServiceBound = false;
		}
	};

	/** Connection to the background service. */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder serviceBinder) {
			// Same binder pattern as the audio service connection.
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			audioCacheBound = true;
			// The cache service is pointed at the shared cache file and preloads this podcast's
			// file; onStart repeats this pair when the service is already bound.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38567_cache.dat");

			// Auto-play is re-enabled only when the service is playing this same playlist.
			if ((audioService != null) && (playlist != null) &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				audioService.setAutoPlay(true);
			}
			// recyclerView is set in onCreate before onStart binds, so it is dereferenced without
			// a null check here and in the other callbacks.
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			audioCacheBound = false;
			// The snapshot is dropped and the adapter loses its cache reference, so rows stop
			// reading from the disconnected service.
			cacheSnapshot = null;
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/** Toggles the visibility of the current time text. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Builds a PendingIntent that sends PLAY to AudioService with the track index, player type 2,
	 * the playlist id when a playlist is given, the manager's action prefix and an optional title.
	 * A second PendingIntent that loads the saved playlist file travels inside it as an extra.
	 * Context group 11 hands the result to the cache service's startDownload.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist,
												 final int trackIndex, final String title,
												 final int requestCode) {
		Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context,
				AudioService.class);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

		// Put in the playlist ID
		if (playlist != null) {
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
		}
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38567_PlaylistManager.getActionPrefix());

		// Store the title for the notification
		if (title != null && !title.isEmpty()) {
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", title);
		}

		// The nested load intent takes a fresh code from RequestCodes.next(), and the outer one
		// uses the caller's requestCode. With flags 0, PendingIntent.getService returns an
		// existing PendingIntent for an equal intent and the same code, keeping its old extras,
		// which is why the codes must differ.
		Intent loadPlaylistIntent = Podcast38567_PlaylistManager.createLoadIntent(context,
				"Podcast38567_playlist.json");
		PendingIntent loadPlaylistPendingIntent = PendingIntent.getService(context,
				RequestCodes.next(), loadPlaylistIntent, 0);
		playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
				loadPlaylistPendingIntent);
		PendingIntent playPendingIntent = PendingIntent.getService(context, requestCode, playIntent,
				0);
		return playPendingIntent;
	}

	/**
	 * Builds the share text. Example: title "Ep 1", album "A", artist "B" and a date give "Ep 1
	 * (A, B, <date>) url". A title with no metadata gives "Ep 1 url". An empty title gives just
	 * the URL, and a null item gives an empty description. A non-empty result is wrapped in the
	 * listening_to string; an empty one is returned as it is.
	 */
	private String formatTrackDescription(final AudioItem audioItem) {
		String trackDescription = "";

		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				// Format the metadata about the track.
				String album = audioItem.album;
				String artist = audioItem.artist;
				String date = audioItem.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// Parentheses are added only when at least one of album, artist or date is
				// present.
				if (hasAlbum || hasArtist || hasDate) {
					// We have some meta-data for the track.  Add it to the track description.
					title += " (";
					if (hasAlbum) {
						title += album;
						if (hasArtist) {
							title += ", " + artist;
						}
						if (hasDate) {
							// The date string goes through DateParser.parse, and its time is
							// formatted as an abbreviated date in the device's locale.
							Date albumDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this,
									albumDate.getTime(),
									DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					} else {
						if (hasArtist) {
							title += artist;
							if (hasDate) {
								Date albumDate = DateParser.parse(date);
								title += ", " + DateUtils.formatDateTime(this,
										albumDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						} else {
							if (hasDate) {
								Date albumDate = DateParser.parse(date);
								title += DateUtils.formatDateTime(this,
										albumDate.getTime(),
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
					}
					title += ")";
				}
				if (title.length() > 0) {
					title += " ";
				}
				title += audioItem.uri;
				trackDescription = title;
			} else {
				// Without a title the URI alone is the description; a null or empty URI leaves the
				// description empty.
				String url = audioItem.uri;
				if ((url != null) && (url.length() > 0)) {
					trackDescription = audioItem.uri;
				}
			}
		}
		return (trackDescription.length() > 0) ? getString(R.string.listening_to, trackDescription) : "";
	}

	/**
	 * Stores the request as pending first, because the rationale dialog's listener and
	 * onRequestPermissionsResult read it later. With storage permission already granted it starts
	 * the action at once and clears the pending pair. Otherwise it either shows the rationale,
	 * whose OK button requests the permission under pendingRequestCode while cancel clears the
	 * pair, or requests the permission directly. In both of those cases onRequestPermissionsResult
	 * finishes the job.
	 */
	private void requestRingtoneSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		int result = ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (result != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions(Podcast38567.this,
												new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;
									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
				// At this point, we wait for the callback on
				// ActivityCompat.OnRequestPermissionsResultCallback and
				// proceed from there.
			}
		} else {
			// Codes match context groups 1 to 3 and the cases in onRequestPermissionsResult; any
			// other code does nothing but still clears the pending pair.
			switch (requestCode) {
				case 1:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager to load Podcast38567_playlist.json under the given maximum age.
	 * The answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED, or as
	 * PLAYLIST_NOT_LOADED, which starts an expansion; the manager decides how maxAge is applied.
	 */
	private void loadPlaylistFromFile(final long maxAge) {
		Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.action.LOAD", null, this,
				Podcast38567_PlaylistManager.class);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
				"Podcast38567_playlist.json");
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * May run on a task's callback thread. It clears the pending task and item right away, then
	 * posts the dialog work to the handler so it runs on the UI thread.
	 */
	void onTrackInfoLoaded(final AudioItem modifiedTrackItem,
								   final DownloadResult modifiedDownloadResult) {
		clearTrackInfo();
		// Final copies so the posted runnable can capture them.
		final AudioItem item = modifiedTrackItem;
		final DownloadResult download = modifiedDownloadResult;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the result dialog is shown.
					// updateTrackInfoViews resets the scroll offset, and showingTrackInfo must be
					// true before showDialog so onPrepareDialog fills the views.
					removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
					updateTrackInfo(item, download);
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(TRACK_INFO_DIALOG_ID);
					shouldFetchMetadata(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished lookup, so the progress dialog's cancel and a saved state no longer find
	 * it.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * A new result always opens at the top.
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
	 * Applies the mode to the service and to the local playlist, then stores its enum name under
	 * REPEAT_MODE in the shared preferences file that getSavedRepeatMode reads. A null or empty
	 * message, as the options-menu callers pass, shows no toast.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode,
							   final String messageToDisplay) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Save the repeat mode for when we next play this playlist
		SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor prefsEd = prefs.edit();
			if (prefsEd != null) {
				prefsEd.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the mode is already stored when a later load
				// handler reads it.
				prefsEd.commit();
			}
		}
		if ((messageToDisplay != null) && (messageToDisplay.length() > 0)) {
			if ((messageToDisplay != null) && (messageToDisplay.length() > 0)) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(messageToDisplay);
					toast.show();
				}
			}
		}
	}

	/**
	 * A non-empty result puts the stream's song title under the item title after two line
	 * separators, so "Show" plus song "Tune" becomes "Show", a blank line, then "Tune". It also
	 * builds the stream block with online or offline status, listener counts, peak, maximum and
	 * bitrate on separate lines. Otherwise only the title is set and the stream block is empty.
	 * Artist, album and year are always cleared, so those dialog sections are hidden.
	 */
	private void updateTrackInfo(final AudioItem audioItem, final DownloadResult info) {
		String shoutcastInfo;
		// DownloadResult.empty() is compared by reference here, not by content.
		if ((info != null) && (info != DownloadResult.empty())) {
			String separator = System.getProperty("line.separator");
			trackInfoTitle = info.getSongTitle().length() > 0 ?
					audioItem.title + separator + separator + info.getSongTitle() : audioItem.title;
			// A non-zero status shows as online and zero shows as offline.
			shoutcastInfo = getString((info.status != 0 ?
					R.string.metadata_status_online : R.string.metadata_status_offline)) +
					separator +
					getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
					separator + getString(R.string.metadata_peak_listeners, info.peakListeners) +
					separator + getString(R.string.metadata_max_listeners, info.maxListeners) + separator +
					getString(R.string.metadata_bitrate, info.bitrate);
		} else {
			trackInfoTitle = audioItem.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = audioItem.description;
	}

	/**
	 * Both buttons share one listener, which tells them apart by which (BUTTON_POSITIVE or another
	 * value). Back or an outside touch goes to cancelListener instead.
	 */
	private void showConfirmDialog(final String message,
								   final DialogInterface.OnClickListener listener,
								   final DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private boolean shouldFetchMetadata(final String url) {
		// The last request (for a different URL presumably) returned an invalid response.
		// If the user tries the same URL again, no point in wasting an HTTP request to see if
		// it returns the messed up HTML again.
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Returns false when the cache service is not bound or the name is null or empty. Otherwise it
	 * resolves the path with getFilePath and checks that the file exists. CacheSyncTask passes a
	 * cache item's fileName here.
	 */
	private boolean isCachedFileExisting(final String fileUrl) {
		AudioCacheService cache = audioCacheService;
		if ((cache == null) || (fileUrl == null) || (fileUrl.length() == 0)) {
			return false;
		} else {
			String fileName = cache.getFilePath(fileUrl);
			File file = new File(fileName);
			return file.exists();
		}
	}

	/**
	 * Records the pending request, then asks the user to allow system setting changes. OK opens
	 * the system write-settings screen for this package with request code 50, and onActivityResult
	 * resumes from there. Any other button, or cancelling, clears the pending pair.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
												final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent manageIntent = new Intent(
										Settings.ACTION_MANAGE_WRITE_SETTINGS);
								manageIntent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
								startActivityForResult(manageIntent, 50);
								break;
							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	/**
	 * The title view is looked up lazily; playTrack and onStop null trackTitleText, so the next
	 * call finds the view again.
	 */
	private void setStatusText(final String newStatusText) {
		statusText = newStatusText;
		if (trackTitleText == null) {
			trackTitleText = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(newStatusText);
		}
	}

	/**Applies the results of playlist expansion to a playlist which was loaded from persistent store.
	 * The AudioService must not have been told that this playlist should be played or be playing
	 * yet otherwise this method will not work right.
	 */
	private void applyExpandedPlaylist(final Playlist expandedPlaylist) {
		if ((audioService != null) && (expandedPlaylist != null)) {
			Playlist oldList = audioService.getPlaylist();
			if (oldList != null) {
				Playlist.ensureLoaded();
				// If the service is on a different list, one that is neither equal to nor the same
				// playlist as the expanded one, the method returns and leaves the service alone.
				if (!oldList.isEqualTo(
						playlist)) {
					if (!oldList.isSamePlaylist(expandedPlaylist)) {
						return;
					}
					// Keeps the playing track selected across the reload. The old index is kept
					// only if the item there is still the service's current item. Otherwise the
					// current item is searched in the new list with indexOf and then by URI; for
					// example, a newly added episode at the top moves the playing one from index 4
					// to 5.
					int currentIndex = oldList.getCurrentIndex();
					if ((currentIndex == -1) || !AudioItem.areSame(oldList.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							// It's possible that though the playlist is the same, the order of
							// the tracks in it can change.
							currentIndex = expandedPlaylist.indexOf(currentItem);
							if (currentIndex == -1) {
								currentIndex = expandedPlaylist.indexOfUri(
										currentItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}
					// A miss (-1) leaves the expanded list's own current index unchanged.
					if (expandedPlaylist.isValidIndex(currentIndex)) {
						expandedPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list inherits the service's playback state, so row statuses stay
				// consistent.
				expandedPlaylist.state = audioService.getState();
			}

			// Set the playlist and allow playback
			audioService.setPlaylist(expandedPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Sets the current index, then reads the item from the adapter, so trackIndex is an adapter
	 * position. Nothing more happens unless both the item and the service exist. In that case the
	 * service gets the playlist with auto-play enabled, receives a play intent, and is bound if it
	 * is not bound yet.
	 */
	private void playTrack(final int trackIndex) {
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;
		if (adapter != null) {
			audioItem = adapter.getItem(trackIndex);
		}
		if ((audioItem != null) && (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
			if (audioCacheService != null) {
				// The value the cache stores for this URI goes out as SEEK_TO when it is zero or
				// more; rewind (group 18) resets it to 0.
				int seekTo = audioCacheService.getIndex(audioItem.uri);
				if (seekTo >= 0) {
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
				}
			}
			startService(playIntent);
			// Dropped so setStatusText finds the title view again.
			trackTitleText = null;

			// Bind to the service if not bound already.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				// The play intent doubles as the bind intent; setting audioServiceBindRequested
				// makes onStop unbind.
				bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Checks in this order, showing a long toast and stopping at the first failure: external
	 * storage is mounted, a playlist exists, the index is valid and the item non-null, the item is
	 * not a live stream, and, for the ringtone type only, the phone has telephony. When all pass
	 * it starts SetRingtoneService with the item, the playlist folder and the type.
	 */
	private void startSetRingtone(final int trackIndex, final int type) {
		boolean isExternalStorageMounted = Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState());
		if (isExternalStorageMounted) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex((trackIndex))) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
						return;
					}
					// Can't set the ringtone on a WIFI phone because ringing requires cellular.
					TelephonyManager telephonyManager =
							(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
					// A missing TelephonyManager counts as capable. PHONE_TYPE_NONE blocks only
					// the ringtone type; notification and alarm sounds are still allowed.
					boolean canSetRingtone =
							(telephonyManager == null) ||
									(telephonyManager.getPhoneType() !=
											TelephonyManager.PHONE_TYPE_NONE);
					if (!canSetRingtone && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this,
							SetRingtoneService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to string resources and throws IllegalArgumentException
	 * for any other value; every caller here passes one of the three.
	 */
	private String getRingtoneTypeName(final int type) {
		int resourceId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				resourceId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resourceId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resourceId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resourceId);
	}

	private static String getAnalyticsEventName() {
		return ("Podcast".toLowerCase()) + "_event";
	}

	/**
	 * Default used when no repeat mode has been saved.
	 */
	private static Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Reads the name that setRepeatMode stored. A missing name or one that is not a constant falls
	 * back to OFF; for example "ONE_TRACK" gives ONE_TRACK and an unknown name gives OFF.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity",
				Context.MODE_PRIVATE);
		String name = (prefs != null) ? prefs.getString("REPEAT_MODE", null) : null;
		if (name != null) {
			try {
				return Playlist.RepeatMode.valueOf(name);
			} catch (IllegalArgumentException ex) {
			}
		}
		return getRepeatMode();
	}

	/**
	 * Registers an empty playlist template (id, manual type, shuffle mode, repeat OFF, item class)
	 * as the manager's current playlist before starting the service. It then sends EXPAND with the
	 * resource array ids for files, titles, descriptions and types, the target file name and the
	 * save-after-expanding flag. The manager answers with PLAYLIST_EXPANDED or ERROR, and both
	 * stop the progress started here.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(), Podcast38567_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the list onCreate builds for non-expandable content.
		expander.id = "Podcast38567/podcast_playlist_1015392_57219_38567";
		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.itemClassName =
                    "com.E.L.I.lab.dev3939.andapps101.Podcast38567_Episode";
		Podcast38567_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38567_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38567_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast38567_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38567_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
				"Podcast38567_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshProgress();
	}

	/**
	 * Creates the adapter once, with this activity as its click and context-menu listener, and
	 * later only swaps the playlist and, when bound, the cache. It then scrolls to the listIndex
	 * saved by savePreferences, 0 when absent.
	 */
	private void updateRecyclerAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PodcastListAdapter(this, this,
					this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38567));
		} else {
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}

		// Scroll to the position the user was at when they exited the activity
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int position = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(position);
			}
		}
		// A pending auto-play or play-first request is consumed only once the service is bound. It
		// plays only if the service is stopped, or paused on a different list, so a session that
		// is playing or paused on this list is not interrupted; for example autoPlayTrack 3 while
		// paused on this list plays nothing and clears the request.
		if (playlist != null) {
			if (audioService != null) {
				if (autoPlayTrack >= 0) {
					boolean isRightList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isRightList)) {
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					playFirstOnConnect = false;
				} else if (playFirstOnConnect) {
					boolean isRightList = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() ||
							(audioService.isPaused() && !isRightList)) {
						playTrack(0);
					}
					playFirstOnConnect = false;
				}
			}
		}
	}

	/**
	 * shuffleMode starts as SEQUENTIAL, so SEQUENTIAL is what this returns.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, under listIndex in this
	 * activity's private preferences. With a playlist it also stores the state name and the
	 * current index. Nothing is saved while layoutManager is null. onPause calls it, and so does
	 * the refresh option before expanding.
	 */
	private void savePreferences() {
		// Remember the current scroll position for when the list is next
		// shown in this activity.
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEd = prefs.edit();
				if (prefsEd != null) {
					prefsEd.putInt("listIndex", listIndex);
					if (playlist != null) {
						prefsEd.putString("playerState", playlist.state.name());
						prefsEd.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
					}
					prefsEd.commit();
				}
			}
		}
	}

	/**
	 * Lazy lookup, like setStatusText.
	 */
	private void setCurrentTimeText(final String newText) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(newText);
		}
	}

	/**
	 * True only when the service reference exists, a playlist is loaded and the service holds the
	 * same playlist. It gates AudioServiceReceiver and the prev and next routing in onClick.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return (audioService != null) && (playlist != null) &&
				playlist.isSamePlaylist(
						audioService.getPlaylist());
	}

	/**Indicates whether the WRITE_SETTINGS permission has been granted.  We need this
	 * permission in order to set the ringtone.
	 *
	 * @return true if it is okay to set the ringtone.
	 */
	private boolean canWriteSettings() {
		// Before API 23 this permission is granted at install, so only newer systems need the
		// check.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**Starts the progress indicator for the refresh button or sets a flag so that it will be started
	 * when the button is created if it's not ready now.
	 *
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			// onCreateOptionsMenu starts the progress once the item exists.
			startProgressWhenReady = true;
		}
	}

	/**Stops the progress indicator for the refresh button.
	 *
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared even without an item, so a menu created later does not start a stale progress.
		startProgressWhenReady = false;
	}

	/**
	 * Each call starts a new task; the field keeps only the latest one, which onStop cancels.
	 */
	private void startCacheSync() {
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute();
		}
	}

	/**
	 * Hands the playlist to the manager as its current playlist, then starts SAVE for the JSON
	 * file; the outcome arrives as PLAYLIST_SAVED or ERROR.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.action.SAVE", null, this,
				Podcast38567_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38567_playlist.json");
		Podcast38567_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Negative positions are ignored. The episode screen gets TRACK_INDEX and CLEAR_TOP, and the
	 * playlist is shared through the manager's static setter. The launch goes through
	 * AdManager.showInterstitial wrapped in an ActivityLauncher.
	 */
	@Override
	public final void onEpisodeClick(int position) {
		if (position < 0) {
			return;
		} else {
			Intent intent = new Intent(this,
                    Podcast38567_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast38567_PlaylistManager.setCurrentPlaylist(playlist);
			AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * Track index from the launching intent, -1 for none. onServiceConnected or
	 * updateRecyclerAdapter consumes it, whichever first finds both a service and a playlist.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Polls the service position into the seek bar and time text. A position of -1 shows "0:00".
	 * It reposts itself every 1000 ms while the service is playing and the seek bar exists, and
	 * stops once playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				// Update the text showing the current time.
				if (seekBar != null) {
					int progress = audioService.getPosition();
					if (progress != -1) {
						seekBar.setProgress(progress);
						setCurrentTimeText(TimeFormatter.formatMillis(progress));
					} else {
						seekBar.setProgress(progress);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						// Reschedule the job.
						seekBar.postDelayed(progressUpdater,1000);
					}
				}
			}
		}
	};

	/**
	 * Reconciles cache entries with files on storage and with the service's playback state off the
	 * UI thread. doInBackground returns a Boolean that is true when any entry changed, and
	 * onPostExecute then refreshes the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object,Integer,Object>
	{
		public CacheSyncTask() {
		}

		@Override
		protected final void onPostExecute(final Object result) {
			// doInBackground returns a Boolean on every path, so the cast and unboxing hold.
			boolean cacheChanged = (Boolean)result;
			if (!isCancelled() && cacheChanged && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(final Object... arg0) {
			boolean cacheChanged = false;
			int count;
			int i;
			AudioItem item;
			// Copied to a local, so the loop keeps one reference even if onStop clears the field
			// meanwhile.
			final AudioCacheService audioCacheService = Podcast38567.this.audioCacheService;
            // With no playlist or no cache there is nothing to reconcile, and the result is false.
            if ((playlist == null) || (audioCacheService == null)) {
                if (playlist != null) {
                    if (audioCacheService != null) {
                    } else {
                    }
                }
                return new Boolean(cacheChanged);
			}
			// When storage is not readable every cached file counts as missing. Queued downloads
			// are restarted only when storage is available.
			boolean cacheIsEnabled = StorageUtils.isExternalStorageReadable();
			boolean runPlaylist = StorageUtils.isExternalStorageAvailable();
            // Without the service only the file checks run; with it, play statuses are also
            // reconciled.
            if (audioService == null) {
				count = playlist.size();
				for (i = 0; (i < count) && !isCancelled(); i++) {
                    item = playlist.getItem(i);
					if (item != null) {
                        String itemUrl = item.uri;
						if (audioCacheService.hasEntry(itemUrl)) {
                            CacheItem cacheItem = audioCacheService.getItem(itemUrl);
							// An entry with keepCached whose file is gone loses keepCached. A
							// DOWNLOADED entry without it gains keepCached when its file exists
							// and is reset to NONE when it does not. Both DOWNLOADED outcomes
							// count as a change.
							if (cacheItem.keepCached) {
								// Cached by file system only.
								boolean fileExists = cacheIsEnabled && isCachedFileExisting(cacheItem.fileName);
								if (!fileExists) {
									audioCacheService.setKeepCached(itemUrl, false);
                                    cacheChanged = true;
								}
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// Cached entry was deleted from the service.
								boolean fileExists = cacheIsEnabled && isCachedFileExisting(cacheItem.fileName);
								if (fileExists) {
									audioCacheService.setKeepCached(itemUrl, true);
								} else {
									audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
								}
                                cacheChanged = true;
							}
						}
					}
				}
			} else {
				// When the service plays another list the current item is AudioItem.empty(), so
				// isSameAs is false for every row.
				boolean onPlaylist = playlist.isSamePlaylist(
						audioService.getPlaylist());
				AudioItem currentItem = null;
				if (onPlaylist) {
					currentItem = audioService.getCurrentItem();
				} else {
					currentItem = AudioItem.empty();
				}
				count = playlist.size();
				for (i = 0; (i < count) && !isCancelled(); i++) {
                    item = playlist.getItem(i);
					if (item != null) {
                        String itemUrl = item.uri;
						boolean isCurrentItem = item.isSameAs(currentItem);
						if (audioCacheService.hasEntry(itemUrl)) {
                            CacheItem cacheItem = audioCacheService.getItem(itemUrl);
							// Same file checks as the branch without a service.
							if (cacheItem.keepCached) {
								// Cached by file system only.
                                boolean fileExists = cacheIsEnabled && isCachedFileExisting(cacheItem.fileName);
								if (!fileExists) {
									audioCacheService.setKeepCached(itemUrl, false);
                                    cacheChanged = true;
								}
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								// Cached entry was deleted from the service.
								boolean fileExists = cacheIsEnabled && isCachedFileExisting(cacheItem.fileName);
								if (fileExists) {
									audioCacheService.setKeepCached(itemUrl, true);
								} else {
									audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.NONE);
								}
                                cacheChanged = true;
							}
							// See if it should be in the cache but isn't.
                            CacheItem.CacheStatus status = cacheItem.status;
							// QUEUED remote items that are not live streams are handed back to
							// download; this alone does not mark the cache as changed.
							if (runPlaylist && (status == CacheItem.CacheStatus.QUEUED)) {
								if (item.isRemote() && !item.type.isLiveStream()) {
									audioCacheService.download(item.uri, false);
                                }
							} else if (((status == CacheItem.CacheStatus.PLAYING) ||
									(status == CacheItem.CacheStatus.STREAMING)) &&
									(!onPlaylist || !isCurrentItem)) {
								audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.STOPPED);
                                cacheChanged = true;
							}
						}

						// If this item is playing, see if the play state needs to be updated.
						if (onPlaylist && isCurrentItem) {
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.STREAMING);
                                    cacheChanged = true;
								} else {
									audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.PLAYING);
                                    cacheChanged = true;
								}
							} else if (audioService.isPaused()) {
								audioCacheService.setStatus(itemUrl, CacheItem.CacheStatus.PAUSED);
								cacheChanged = true;
							}
						}
					}
				}
			}
			return new Boolean(cacheChanged);
		}

		@Override
		protected final void onCancelled() {
		}
	}

	/**Receives events about audio playback progress.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(
					action)) {
				// Update the text view showing how much time has been played.
				if (seekBar != null) {
					int progress =
							intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
					action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(
					action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				String message =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if (message != null) {
					setStatusText(message);
				}
			}
		}
	}

	/**Receives events to know when the status of the cache changes like if a download completes.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUrl =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUrl != null) && (fromUrl.length() > 0)) {
					if (playlist != null) {
						playlist.indexOfUri(fromUrl);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				// Check to see if this is an item of this playlist.
				String fromUrl =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUrl != null) && (fromUrl.length() > 0)) {
					if (playlist != null) {
						if (playlist.indexOfUri(fromUrl) != -1) {
							Toast.makeText(Podcast38567.this, R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				// The cache has been reloaded from external storage.
				String filename =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				if (filename != null) {
					// Only the two cache files this activity points the service at trigger a new
					// sync and refresh.
					boolean checkCache = filename.equals("audio_cache.dat") ||
							filename.equals("Podcast38567_cache.dat");
					if (checkCache) {
						startCacheSync();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				String message =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if ((message != null) && (message.length() > 0)) {
					Toast.makeText(Podcast38567.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**Receives responses from setting the ringtone.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**Receives responses after the playlist load or after the expanded playlist is written
	 * to persistent storage.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isRightList = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				// Copy the repeat mode and shuffle mode.
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast38567_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyExpandedPlaylist(playlist);
					updateRecyclerAdapter();
					// Only the load path saves here; expansion was already asked to save after
					// expanding.
					savePlaylist();
					if (isRightList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// No usable saved file, so the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isRightList = (audioService != null) &&
						((audioService.getPlaylist() == null) ||
								audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getSavedRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast38567_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyExpandedPlaylist(playlist);
					updateRecyclerAdapter();
					if (isRightList) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Ends the progress that expandPlaylist started, whether or not a playlist came
				// back.
				stopRefreshProgress();
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.ERROR".equals(
					action)) {
				String statusName =
						intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Enum.valueOf throws IllegalArgumentException for a status name that is not a
					// PlaylistStatus constant.
					PlaylistStatus status = Enum.valueOf(PlaylistStatus.class,
							statusName);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							// Only an expansion error ends the refresh progress; save and load
							// errors leave the UI unchanged.
							stopRefreshProgress();
							break;
					}
				}
			}
		}
	}

	@Override
	protected void setContentView() {
		// The layout must provide recycler, track_title, time_current and contentAdLayout, which
		// this class looks up by id.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38567_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(final int titleColor, final int bodyColor) {
		// -1 means no color was supplied, and the previous toolbar color is kept.
		if (titleColor != -1) {
			toolbarColor = titleColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Parent activity class names come from the activity_000_classes array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared NavigationChecker with the "material" key as it stands.
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtained before onStart registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38567_activity_title);

		// Must succeed before any other method runs: onClick, playTrack, the receivers and onStop
		// dereference recyclerView without a null check.
		recyclerView =
				(RecyclerView) findViewById(R.id.recycler);

		// Use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView.
		recyclerView.setHasFixedSize(true);

		// Use a linear layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		boolean restoring = false;

		// Filled once per instance.
		if (podcastIndex == -1) {
			podcastIndex = AppUtils.getAppNameId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			trackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			// A pending lookup item in the bundle means a lookup was in flight, and the saved
			// playlist file is then loaded without an age limit.
			restoring = trackInfoItem != null;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(Podcast38567.TRACK_INFO_SCROLL_Y_KEY,0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// setStatusText also writes the text into the title view.
			if (statusText != null) {
				setStatusText(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY);
			needRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		} else {
			restoring = false;
		}

		// Check whether a track should be played right away.
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// A fresh activity never plays track 0 on connect unless another path sets this flag.
		playFirstOnConnect = false;

		// Load the playlist or create it from the resources if not loaded already.
		if (!Podcast38567_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast38567_track_types,
					R.array.Podcast38567_track_files);
			if (playlistExpandable) {
				needRefresh = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms, one day.
				long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				if (showingTrackInfo ||
						restoring) {
					// If the track info was up then we must have already retrieved the
					// playlist so don't need to check if it's recent.
					maxAge = 0;
				}

				// The playlist arrives later through PlaylistManagerReceiver.
				loadPlaylistFromFile(maxAge);
			} else {
				// A non-expandable list is built right away from the four resource arrays and
				// shown without a manager round trip; needRefresh is not set on this path.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast38567/podcast_playlist_1015392_57219_38567";
				expander = expander.addTracks(this,
						R.array.Podcast38567_track_files,
						R.array.Podcast38567_track_titles,
						R.array.Podcast38567_track_descriptions,
						R.array.Podcast38567_track_types);
				expander.type = Playlist.PlaylistType.MANUAL;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.itemClassName =
					"com.E.L.I.lab.dev3939.andapps101.Podcast38567_Episode";
				playlist = expander.build();
				updateRecyclerAdapter();
			}
		} else {
			if ((savedInstanceState == null)) {
				// Chained assignment gives both flags the same value. It runs only on a fresh
				// start, because a restore already brought both back from the bundle.
				needRefresh =
						playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast38567_track_types,
							R.array.Podcast38567_track_files);
			}
			if (Podcast38567_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Get the device rotation so we can know when it changes.
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// getRotation gives one of the Surface rotation constants.
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Dialog 2 inflates a new view each time it is created and keeps it in trackInfoView, where
	 * onPrepareDialog and onSaveInstanceState look up its children. Dialog 3 is an indeterminate
	 * progress dialog. Other ids go to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;

		switch (id) {
			case TRACK_INFO_DIALOG_ID:
				trackInfoView = LayoutInflater.from(this).inflate(
						R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
                                            final DialogInterface dialog,
											final int which) {
										// OK and cancel both clear the flag, so a later recreation
										// does not reopen the result.
										showingTrackInfo = false;
									}
								})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(
                                    final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						}).create();
				break;
			case GETTING_TRACK_INFO_DIALOG_ID:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getString(
						R.string.getting_track_info));
				((ProgressDialog)dialog).setIndeterminate(true);
				((ProgressDialog)dialog).setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(final DialogInterface dialog) {
								if (trackInfoTask != null) {
									trackInfoTask.cancel(true);
									trackInfoTask = null;
									trackInfoItem = null;
									// removeDialog instead of dismiss, so the next showDialog(3)
									// creates a fresh dialog with a fresh cancel listener.
									removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
								}
							}
						});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == TRACK_INFO_DIALOG_ID) {
			// Views are filled only while a result is meant to show, and only once dialog 2 has
			// been created and its view inflated.
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView titleText =
						(TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title shows the track_has_no_title string instead.
					titleText.setText(
							((trackInfoTitle != null) &&
									(trackInfoTitle.length() > 0) ?
									trackInfoTitle : getString(R.string.track_has_no_title)));
				}
				View artistHeading =
						trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
						trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
						(TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, stream info and description each follow one pattern: a
				// non-empty text shows the heading, divider line and text, and an empty or null
				// one hides all three with GONE.
				if ((trackInfoArtist != null) &&
						(trackInfoArtist.length() > 0)) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading =
						trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
						trackInfoView.findViewById(R.id.album_line);
				TextView albumText =
						(TextView)trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading =
						trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
						trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
						(TextView)trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading =
						trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
						trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) &&
						(trackInfoShoutcast.length() > 0)) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading =
						trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
						trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
						(TextView)trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) &&
						(trackInfoDescription.length() > 0)) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(
								trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Posted so the scroll runs after the new text has been laid out; the
						// offset is 0 for a new result and the saved value after recreation.
						final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									// Return to previous scroll position.
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == GETTING_TRACK_INFO_DIALOG_ID) {
			// Start task to retrieve the track info.
			if (trackInfoItem != null) {
				final AudioItem item = trackInfoItem;
				if (item.type.isLiveStream()) {
					if (shouldFetchMetadata(item.uri)) {
						// Kept set while the request is in flight, so onSaveInstanceState can
						// store it.
						trackInfoItem = item;
						Downloader.DownloadListener shoutcastHandler = new Downloader.DownloadListener() {
							public final void onDownloaded(
                                    final DownloadResult info) {
								// A success clears the remembered bad URL, so the same stream is
								// fetched again next time. A failure arrives as null, after
								// onDownloadError.
								if (info != null) {
									lastBadHtml = null;
								}
								onTrackInfoLoaded(item, info);
							}

							public final void onDownloadError(String url, int code) {
								// The URL is recorded, so the next request for this stream skips
								// the HTTP call.
								lastBadHtml = item.uri;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public final void run() {
											String message = getString(
                                                    R.string.warning_metadata_may_not_be_correct);
											Toast.makeText(Podcast38567.this, message, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						};
						MetadataFetchTask metadataTask = new MetadataFetchTask(shoutcastHandler);
						trackInfoTask = metadataTask;
						metadataTask.execute(new String[] { item.uri });
					} else {
						// A URL that failed before gets no network request: the result arrives at
						// once with an empty DownloadResult, which shows only the title and
						// description.
						onTrackInfoLoaded(item, DownloadResult.empty());
					}
				} else {
					// Podcast episodes that are not live streams use the track-info callbacks; a
					// success and a failure both end in onTrackInfoLoaded with an empty
					// DownloadResult.
					trackInfoItem = item;
					TrackInfoCallback podcastHandler = new TrackInfoCallback() {
						public final void onTrackInfo(final TrackInfo info) {
							// A null info is the failure.
							if (info == null) {
								onFailure();
								return;
							}
							onTrackInfoLoaded(item, DownloadResult.empty());
						}

						public final void onFailure() {
							onTrackInfoLoaded(item, DownloadResult.empty());
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										String message = getString(R.string.warning_podcast_may_not_be_correct);
										Toast.makeText(Podcast38567.this, message, Toast.LENGTH_LONG).show();
									}
								});
							}
						}
					};
					// Asset paths are prefixed with the playlist folder when it is set; folder
					// "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(podcastHandler);
						trackInfoTask = assetTask;
						try {
							String assetFileName = item.uri;
							if ((playlist.folder != null) &&
									!"".equals(playlist.folder)) {
								assetFileName = playlist.folder + "/" +
										item.uri;
							}
							AssetFileDescriptor fd = getAssets().openFd(assetFileName);
							assetTask.execute(new AssetFileDescriptor[] { fd });
						} catch (IOException ex) {
							ex.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public final void run() {
										if (item.uri != null) {
											String message = getString(
                                                    R.string.error_track_url, item.uri);
											Toast.makeText(Podcast38567.this, message, Toast.LENGTH_LONG).show();
										}
									}
								});
							}
						}
					} else {
						// Other items are read from their URI by StreamInfoTask.
						StreamInfoTask streamTask = new StreamInfoTask(podcastHandler);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.uri });
					}
				}
			} else {
				// With no item selected, an error toast is posted instead.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							String message = getString(R.string.error_no_track_selected);
							Toast.makeText(Podcast38567.this, message,
									Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	/**
	 * Cancels any pending lookup and drops the service reference; the binding itself was released
	 * in onStop.
	 */
	@SuppressWarnings({"deprecation"})
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * 50 is the code requestWriteSettingsPermission used. The settings screen's result code is not
	 * used: the permission is checked again. If it is granted the pending ringtone request
	 * continues into the storage-permission step; if not the pending pair is cleared.
	 */
	@Override
	protected void onActivityResult(final int requestCode,
									final int resultCode,
									final android.content.Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
					requestRingtoneSet(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/** Called when the user clicks the play, next or previous button. */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();

			// Play sends the service this playlist and a play intent that starts at the playlist's
			// current index, or 0 without a playlist.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
							audioService.getClass());
					int startingTrackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", startingTrackIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
					startService(playIntent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast38567");
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
			} else if (id == R.id.prev) {
				// Previous and next go to the service only while it plays this list; otherwise
				// they move the local current index and refresh the rows, so the next play starts
				// from there.
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this,
							audioService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this,
							audioService.getClass()));
				} else {
					if ((playlist != null)) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				String message = "";
                
                Playlist.ShuffleMode newMode = getShuffleMode() ==
                    Playlist.ShuffleMode.SEQUENTIAL ? Playlist.ShuffleMode.SHUFFLE :
                    Playlist.ShuffleMode.SEQUENTIAL;

				if (newMode == Playlist.ShuffleMode.SHUFFLE) {
					message = getString(R.string.audio_shuffle_is_on);
				} else {
					message = getString(R.string.audio_shuffle_is_off);
				}
				
			} else if (id == R.id.indicator_repeat) {
                // The current mode comes from the playlist or from the saved preference, and each
                // tap moves along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming
                // the new mode.
                Playlist.RepeatMode currentMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : getSavedRepeatMode();
				switch (currentMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Sets handled for each item it acts on; anything not handled goes to the base class. Repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.share:
			{
				String text = "";
				// While the service is active the share text is the now-playing title, unless it
				// equals the no_track string, followed by the current item's URI. Otherwise the
				// playlist's current item is formatted, and an empty result falls back to the app
				// name.
				if ((audioService != null) && audioService.isActive()) {
					String trackName = audioService.getNowPlayingText();
					if ((trackName != null) &&
							(trackName.length() > 0) && !trackName.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackName);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				} else {
					if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						text = formatTrackDescription(playlist.getCurrentItem());
					}
				}
				if (text.length() == 0) {
					text = getString(R.string.listening_to, AppUtils.getAppName(this,
							podcastIndex));
				}
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
				startActivity(sendIntent);
				handled = true;
				break;
			}
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			case R.id.refresh:
				// The scroll position is saved before expanding, so the rebuilt list scrolls back
				// to it.
				savePreferences();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh",
						"Podcast38567");
				handled = true;
				break;
			case R.id.goto_current_track:
			{
				handled = true;
				// Opens the episode screen for the current index only when the service holds this
				// list; otherwise a toast reports that there is no current track.
				if ((playlist != null) && (audioService != null)) {
					boolean playing = playlist.isSamePlaylist(
							audioService.getPlaylist());
					int currentIndex = playlist.getCurrentIndex();
					if (playing && (currentIndex != -1)) {
						intent = new Intent(this,
								Podcast38567_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast38567_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						// Leaves the switch, skipping the toast below.
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this,
							audioService.getClass()));
				}
				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

    /**
     * The refresh item is kept only when needRefresh is set, and its reference is stored for the
     * progress calls; a progress requested earlier starts now. With showShareAction, share is
     * pinned to the toolbar with its icon; otherwise it is removed. The base class's
     * three-argument variant finishes the menu.
     */
    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (showShareAction) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefresh) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		boolean result = super.onCreateOptionsMenu(inflater,menu,true);

		return result;
	}


	/**
	 * goto_current_track is visible only when the service holds this list and the list has a
	 * current index. supportInvalidateOptionsMenu after a connect or load re-runs this check.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		MenuItem gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentItem != null) {
			boolean visible = false;
			if ((playlist != null) && (audioService != null)) {
				boolean playing = playlist.isSamePlaylist(
						audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				if (playing && (currentIndex != -1)) {
					visible = true;
				}
			}
			gotoCurrentItem.setVisible(visible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each entry uses the row position as its item id and an action code as its group id, which
	 * onContextItemSelected reads back. Without the cache service only the header and share are
	 * added. Remote, non-resource items not in the cache get download and stream options; other
	 * items get play, pause, stop, rewind and delete.
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
		if ((playlist != null) && playlist.isValidIndex(position)) {
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				if ((audioItem != null) && audioItem.isRemote() && !audioItem.isResource() &&
						!audioCacheService.isInCache(audioItem.uri)) {
					// Item not already in the cache and not a resource -- can be downloaded.
					if (downloadsEnabled) {
                        String itemUrl = audioItem.uri;
                        boolean enableDownload = false;
						if (audioCacheService != null) {
                            CacheItem.CacheStatus status = audioCacheService.getStatus(itemUrl);
							// Download is offered unless the item is queued, downloading,
							// downloaded or playing; download-and-play is also hidden while it
							// streams.
							enableDownload = (status != CacheItem.CacheStatus.QUEUED) &&
									(status != CacheItem.CacheStatus.DOWNLOADING) &&
									(status != CacheItem.CacheStatus.DOWNLOADED) &&
									(status != CacheItem.CacheStatus.PLAYING);
						}
						if (enableDownload) {
							if (audioCacheService.getStatus(audioItem.uri) !=
									CacheItem.CacheStatus.STREAMING) {
								menu.add(11,
										position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12,
									position, 0,
									R.string.audio_context_menu_download);
						}
					}
                    boolean canCancelDownload = false;
                    String itemUrl = audioItem.uri;
					if (audioCacheService != null) {
                        canCancelDownload = audioCacheService.getStatus(itemUrl) ==
								CacheItem.CacheStatus.DOWNLOADING;
					}
					if (canCancelDownload) {
						menu.add(13,
								position, 0,
								R.string.audio_context_menu_cancel_download);
					}
                    boolean canStream = false;
                    itemUrl = audioItem.uri;
					if (audioCacheService != null) {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(itemUrl);
						// Stream is offered unless the item is streaming, downloading, downloaded
						// or playing.
						canStream = (status != CacheItem.CacheStatus.STREAMING) &&
								(status != CacheItem.CacheStatus.DOWNLOADING) &&
								(status != CacheItem.CacheStatus.DOWNLOADED) &&
								(status != CacheItem.CacheStatus.PLAYING);
					}
					if (canStream) {
						menu.add(14,
								position, 0,
								R.string.audio_context_menu_stream);
					}
					// A row is the current track only when the service holds this list and the
					// row's position is the list's current index.
					boolean isCurrentTrack =
							(audioService != null) &&
									playlist.isSamePlaylist(audioService.getPlaylist()) &&
									playlist.isCurrentIndex(position);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, position, 0,
								R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, position, 0,
								R.string.audio_context_menu_stop);
						// Rewind appears when there is something to rewind: the live position for
						// the current track, or the cache's stored position for other rows.
						if ((audioService != null) &&
								(audioService.getPosition() > 0)) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getIndex(audioItem.uri) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
				} else {
					boolean isThisPlaylistPlaying =
							(audioService != null) &&
									playlist.isSamePlaylist(audioService.getPlaylist());
	                boolean isCurrentTrack =
									isThisPlaylistPlaying &&
											playlist.isCurrentIndex(position);
                    // This branch reads the playlist's own state rather than asking the service.
                    AudioService.PlaybackState status = playlist.state;
					// Play is offered unless this row is current and already Playing; pause
					// appears for Playing or Preparing, and stop for any state other than Stopped.
					if (!isCurrentTrack ||
							(status != AudioService.PlaybackState.Playing)) {
						menu.add(15, position, 0,
								R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if ((status == AudioService.PlaybackState.Playing) ||
								(status == AudioService.PlaybackState.Preparing)) {
							menu.add(16, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (status != AudioService.PlaybackState.Stopped) {
							menu.add(17, position, 0,
									R.string.audio_context_menu_stop);
						}
						if ((audioService != null) &&
								(audioService.getPosition() > 0)) {
							menu.add(18, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else if (audioCacheService.getIndex(audioItem.uri) > 0) {
						menu.add(18, position, 0,
								R.string.audio_context_menu_rewind);
					}
					if (audioItem != null) {
						if (audioCacheService.isInCache(
								audioItem.uri)) {
							// Delete appears only for items the cache holds.
							menu.add(19, position, 0,
									R.string.audio_context_menu_delete);
						}
					}
				}
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position and the group id is the action. An item id of -1, or an
	 * unknown group, goes to the base class.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
    {
		int position = item.getItemId();
		if (position != -1) {
			Intent intent;
			switch (item.getGroupId()) {
				case 12:
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(audioItem.uri, false);
								} else {
									// Without a bound cache service the same request is sent to
									// AudioCacheService as a DOWNLOAD intent.
									Intent downloadIntent = new Intent(
											"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
											audioItem.uri);
									downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
											false);
									startService(downloadIntent);
								}
							}
						}
					}
					break;
				case 11:
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                // A fresh request code keeps this PendingIntent from being merged
                                // with one made earlier.
                                int requestCode = RequestCodes.next();
                                PendingIntent pendingIntent =
										createPlayPendingIntent(this,
												playlist, position,
												audioItem.title, requestCode);
								if (pendingIntent != null) {
									if (audioCacheService != null) {
										// The cache service downloads the item and is given the
										// play PendingIntent; without a bound service, the intent
										// carries AUTOPLAY and the PendingIntent as extras.
										audioCacheService.startDownload(audioItem.uri, false, true,
												pendingIntent);
									} else {
										Intent downloadAndPlayIntent = new Intent(
												"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										downloadAndPlayIntent.putExtra(
												"com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
												audioItem.uri);
										downloadAndPlayIntent.putExtra(
												"com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
										downloadAndPlayIntent.putExtra(
												"com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
												pendingIntent);
										startService(downloadAndPlayIntent);
									}
									getAnalyticsEventName();
									getActivityTitleForAnalytics();
									Analytics.logEvent("Podcast", "Play", "Podcast38567");
								} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service,
											Toast.LENGTH_LONG).show();
									return true;
								}
							}
						}
					}
					break;
				case 15:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast38567");
					break;
				case 17:
					if ((audioService != null) && (playlist != null)) {
                        boolean isCurrentTrack = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								isCurrentTrack = true;
							}
						}
						// Stop and pause act only on the current track of the list the service
						// holds; other rows are ignored.
						if (isCurrentTrack) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							intent = new Intent(audioService.getStopAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 16:
					if ((audioService != null) && (playlist != null)) {
						boolean isCurrentTrack = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								isCurrentTrack = true;
							}
						}
						if (isCurrentTrack) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							intent = new Intent(audioService.getPauseAction(), null, this,
									audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 18:
					if ((audioService != null) && (playlist != null)) {
						boolean isCurrentTrack = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							if (playlist.isCurrentIndex(position)) {
								isCurrentTrack = true;
							}
						}
						boolean rewound = false;
						if (isCurrentTrack) {
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							// The current track is sought back to 0 and its stored position reset.
							// For other rows only the stored position is reset, which playTrack
							// would otherwise send as SEEK_TO.
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setIndex(playlist.getUri(position), 0);
							}
							rewound = true;
						} else {
							if (audioCacheService != null) {
								audioCacheService.setIndex(playlist.getUri(position), 0);
								rewound = true;
							}
						}
						if (rewound) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				case 4:
					if (shareEnabled) {
						if (playlist != null) {
	                        AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String text = formatTrackDescription(audioItem);
								if (text.length() == 0) {
									text = getString(R.string.listening_to, AppUtils.getAppName(this,
											podcastIndex));
								}
								Intent sendIntent = new Intent(Intent.ACTION_SEND);
								sendIntent.setType("text/plain");
								sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
								startActivity(sendIntent);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case 14:
					playTrack(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast38567");
					break;
				case 19:
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedFile(audioItem.uri);
							} else {
								intent = new Intent(
										"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
										audioItem.uri);
								startService(intent);
							}
						}
					}
					break;
				case 6:
					if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							// Must be set before showDialog, because onPrepareDialog reads it to
							// start the lookup.
							trackInfoItem = audioItem;
							showDialog(GETTING_TRACK_INFO_DIALOG_ID);
						}
					}
					break;
				case 13:
					if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					break;
				case 1:
					if (ringtoneEnabled) {
						// WRITE_SETTINGS is checked first; requestRingtoneSet then handles the
						// storage permission.
						if (canWriteSettings()) {
							requestRingtoneSet(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestRingtoneSet(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestRingtoneSet(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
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

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	/**Callback created for permission requests in API 23.
	 *
	 * @param ri       Request code.
	 * @param perms Permissions requested.
	 * @param result   Responses to each permission.
	 */
	@Override
	public void onRequestPermissionsResult(int ri,
										   String[] perms,
										   int[] result) {
		// Cases mirror the request codes 1 to 3, using the track index that requestRingtoneSet
		// stored. Only the first result entry is checked, and an empty result array counts as
		// denied.
		switch (ri) {
			case 1: {
				if ((result.length > 0) && (result[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					// Permission granted.
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				if ((result.length > 0) && (result[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					// Permission granted.
					startSetRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				if ((result.length > 0) && (result[0] ==
						PackageManager.PERMISSION_GRANTED)) {
					// Permission granted.
					startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
				super.onRequestPermissionsResult(ri, perms, result);
		}
		// Cleared after every outcome, including denial and codes passed on to the base class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Refreshes the play mode, then binds AudioService with a START intent without starting it.
	 * AudioCacheService is both started and bound, so unbinding in onStop does not by itself end
	 * it. Each of the four receivers is registered only when its field is null, and onStop nulls
	 * them again.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playMode = PodcastPreferences.getDefaultPlayMode(this);
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (audioCacheBound) {
			// Already bound, so the cache files are set directly, as onServiceConnected does on a
			// new binding.
			if (audioCacheService != null) {
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38567_cache.dat");
			}
		}

		// Register to receive notices from the audio cache service.
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				broadcastManager.registerReceiver(audioCacheServiceReceiver,
						intentFilter);
			}
		}

		// Register to receive notices from the audio service.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver,
						intentFilter);
			}
		}

		// Register to receive notices from the set ringtone service.
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver,
						intentFilter);
			}
		}

		// Register to receive notices when the playlist is loaded.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38567.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver,
						intentFilter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saved only for expandable lists and only when the manager is not already saving or
		// expanding.
		if (playlistExpandable && !Podcast38567_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// If the cache synchronizer is running, stop it.
		if (cacheSyncTask != null) {
			// Cancelled so a sync does not keep running while the activity is stopped.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// If bound or binding to the audio service, unbind from it.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}
        // The adapter loses its cache reference before the cache is saved and unbound, so rows
        // never read from an unbound service.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		AudioCacheService.saveCache(this, audioCacheService);
		if (audioCacheBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			audioCacheBound = false;
			cacheBindRequested = false;
			// With this field null, context actions take the startService fallbacks until the next
			// binding.
			audioCacheService = null;
		}

		// Unregister from broadcasts from the audio cache service.
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Unregister from broadcasts from the audio service.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Unregister from broadcasts from the set ringtone service.
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Unregister from broadcasts from the playlist manager.
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The view references are dropped and looked up again when next needed; the refresh
		// progress is stopped.
		trackTitleText = null;

		seekBar = null;

		stopRefreshProgress();
	}

	/**
	 * Runs on every pause, so the list position is stored whenever the screen is left;
	 * retainingConfig is reset here.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePreferences();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stored only while a lookup is pending, so onCreate can treat its presence as a restore.
		if (trackInfoItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadHtml);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the dialog's scroll view only while the result is
		// showing; otherwise the last stored value is not written.
		if (showingTrackInfo && (trackInfoView != null)) {
			final View scrollView =
					trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(Podcast38567.TRACK_INFO_SCROLL_Y_KEY,
						trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefresh);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Expandable lists re-read the manager's status: EXPANDED starts a new expansion, and SAVED
	 * loads the file with a one-day maximum age. Any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.onRestart();
			// Read the status of the playlist one more time.
			PlaylistStatus status = Podcast38567_PlaylistManager.readStatus(this);
			if (status ==
					PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status ==
					PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000; // 24 hours
				loadPlaylistFromFile(maxAge);
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Marks that state is being retained for a configuration change; onPause clears the flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
}
