/*
 * Shows a podcast playlist in a RecyclerView and controls playback, caching and sharing for it.
 * onCreate either builds the playlist at once from resource arrays or asks
 * Podcast38571_PlaylistManager to load or expand it, and PlaylistManagerReceiver adopts the
 * result. onStart binds AudioService and AudioCacheService and registers four local broadcast
 * receivers, and onStop undoes all of this after saving the playlist and cache. When a service
 * connects, CacheSyncTask reconciles cache entries with stored files and playback state. Menu
 * picks become service intents; ringtone picks pass through write-settings and storage permission
 * checks, and a two-dialog flow fetches and shows track info.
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
import android.support.v4.content.LocalBroadcastManager;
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

import com.E.L.I.lab.dev3939.andapps101.Playlist.PlaylistType;
import com.E.L.I.lab.dev3939.andapps101.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps101.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Receives clicks from the player buttons through onClick, and episode clicks and context-menu
 * creation from PodcastListAdapter. The adapter gets this activity as both listeners in setupList.
 */
public class Podcast38571 extends AndromoActivity implements View.OnClickListener,
		PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {


	/**
	 * The playlist the list shows. It is replaced by the service's own instance when the service
	 * holds the same playlist, and by the manager's instance after a load or expand broadcast.
	 */
	private Playlist playlist;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Resource id of the app name, looked up once in onCreate. Share text falls back to
	 * listening_to with this name when no track text can be built.
	 */
	int fallbackTitleIndex = -1;
	/**
	 * Carries a ringtone, notification or alarm request across the write-settings screen and the
	 * storage permission dialog. Both fields hold -1 when nothing is pending, and every outcome
	 * path resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlaybackMode streamingMode = PlaybackMode.STREAM;

	private LocalBroadcastManager localBroadcastManager;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private TextView timeCurrentView;
	private SeekBar seekBar;
	private TextView trackTitleView;
	private String statusText;

	private boolean shareEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * Static, so it is shared by all instances. When false, onCreateItemContextMenu leaves out the
	 * two download entries.
	 */
	private static boolean cacheMenuEnabled = true;

	private Toast toast = null;
	private int sentinelA = -1 & ~0x20000000;
	private int secondarySentinel = -1 & ~0x20000000;
	private boolean playlistExpandable;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheSnapshot cacheSnapshot;
	/**
	 * The latest CacheSyncTask. Each service connection and each cache LOADED broadcast replaces
	 * it with a new task, and onStop cancels whichever one it holds.
	 */
	private CacheSyncTask cacheTask;
	private int toolbarColor;
	/**
	 * serviceBound is set in onServiceConnected. serviceBindRequested is set as soon as
	 * bindService is called, so a second onStart before the connection arrives does not bind
	 * twice. onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	/**
	 * Set in onRetainCustomNonConfigurationInstance during a configuration change and cleared
	 * again in onPause.
	 */
	private boolean configChanging;
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	/**
	 * These follow the same bound and requested pattern as serviceBound and serviceBindRequested,
	 * but for the cache connection.
	 */
	private boolean boundAudioCacheService;
	private boolean bindingAudioCacheService;
	/**
	 * These gate the RINGTONE, NOTIFICATION and ALARM context-menu cases. While one is false, its
	 * case does nothing but still reports the pick as handled.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	/**
	 * True when the refresh spinner should run but the menu item did not exist yet.
	 * onCreateOptionsMenu starts the spinner later. The value also survives recreation under the
	 * key StartProgressWhenActionReady.
	 */
	private boolean refreshSpinning;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * Track index from the AutoPlayTrack extra, or -1 for none. setupList or onServiceConnected
	 * consumes it once and then resets it to -1.
	 */
	private int autoPlayTrack = -1;
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Text for the info dialog's sections. These fields are written by setTrackInfo or the tag
	 * callback, and saved and restored across recreation so a showing dialog can be rebuilt.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The item whose info is being fetched. When it is still non-null in saved state, the fetch
	 * was interrupted, and onCreate then asks for a fresh playlist load.
	 */
	AudioItem trackInfoItem;
	TrackInfoTask trackInfoTask;
	/**
	 * Content view of the info dialog, inflated in onCreateDialog. onPrepareDialog fills it, and
	 * onSaveInstanceState reads its scroll offset.
	 */
	private View infoDialogView;
	/**
	 * Compared by isNewBadHtml. When it equals a live stream's URI, the metadata download is
	 * skipped for that stream.
	 */
	volatile String lastBadHtml;
	/**
	 * When true once the audio service is known, track 0 starts. onCreate clears it, and each
	 * auto-play path clears it after use.
	 */
	private boolean startPlaybackPending;
	/**
	 * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
	 */
	private static final int INFO_DIALOG_ID = 2;
	private static final int WAITING_DIALOG_ID = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int REQUEST_SETTINGS_APP = 50;
	static final String EVENT_TYPE = "Podcast";
	private MenuItem refreshItem;

	/**
	 * The visibility that labelBlinker applies on its next run. Each run flips it afterwards.
	 */
	private boolean blinkVisible = false;

	/**
	 * Delegates to TimeFormatter. It is used for the elapsed-time label next to the seek bar.
	 */
	static String createTimeLabel(int milliseconds) {
		return TimeFormatter.formatMillis(milliseconds);
	}

	/**
	 * Builds a service PendingIntent that tells AudioService to PLAY the given track under player
	 * type 2. The intent carries the playlist id when a playlist is given, the manager's prefix
	 * and an optional title. It also nests a second PendingIntent that runs the manager's load of
	 * Podcast38571_playlist.json. STREAM_PREPROCESS_DOWNLOAD hands the result to the cache
	 * service.
	 */
	static PendingIntent createPlayIntent(Context context, Playlist playlist, int track, String title, int requestCode)
	{
		Intent mediaIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context,
				AudioService.class);

		mediaIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", track);
		mediaIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			mediaIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
		}
		mediaIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast38571_PlaylistManager.getPrefix());
		// An empty title is left out, the same as a null one.
		if (title != null && !title.isEmpty()) {
			mediaIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", title);
		}

		Intent loadIntent = Podcast38571_PlaylistManager.createLoadIntent(context,
				"Podcast38571_playlist.json");
		// The nested load intent takes its own code from RequestCodes.next(), so it is kept apart
		// from the code the caller passes in.
		PendingIntent createNewPlaylist = PendingIntent.getService(context,
				RequestCodes.next(), loadIntent, 0);
		mediaIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", createNewPlaylist);

		// With flags 0, Android hands back an existing PendingIntent whose request code and intent
		// match, keeping that one's old extras. This is why the caller passes a fresh request code
		// each time.
		PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, mediaIntent, 0);
		return pendingIntent;
	}

	/**
	 * Title "Intro", artist "Ann", no album or date gives "Intro (Ann) " followed by the uri, then
	 * wrapped in listening_to. An item without a title uses its uri alone. A null item, or one
	 * with neither title nor uri, gives an empty string, so callers fall back to the app name.
	 */
	private String getNowPlayingText(AudioItem song) {
		String songTitle = "";
		if (song != null) {
			String title = song.title;
			if (title != null && title.length() > 0) {
				String artist = song.artist;
				String album = song.album;
				String date = song.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				// The parentheses open only when there is an artist, album or date to put inside
				// them.
				if (hasArtist || hasAlbum || hasDate) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasDate) {
							// The date string goes through DateParser, and the date is shown as an
							// abbreviated month with its year, after a comma that follows the
							// artist or album.
							Date releaseDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasDate) {
							Date releaseDate = DateParser.parse(date);
							title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(),
									DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
						}
					}
					else if (hasDate) {
						Date releaseDate = DateParser.parse(date);
						title += DateUtils.formatDateTime(this, releaseDate.getTime(),
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_YEAR);
					}
					title += ")";
				}
				// The title is non-empty at this point, so a single space always separates the
				// text from the uri.
				if (title.length() > 0) {
					title += " ";
				}
				title += song.uri;
				songTitle = title;
			} else {
				String path = song.uri;
				if (path != null && path.length() > 0) {
					songTitle = song.uri;
				}
			}
		}
		if (songTitle.length() > 0) {
			songTitle = getString(
					R.string.listening_to,
					songTitle);
		}
		return songTitle;
	}

	/**
	 * Records the request first, because the permission callbacks read pendingTrackIndex rather
	 * than receiving the position. When WRITE_EXTERNAL_STORAGE is already granted, it sets the
	 * sound at once and clears the pending pair. Otherwise it requests the permission, using the
	 * type as the request code, so onRequestPermissionsResult can switch on it and finish the job.
	 */
	private void setSoundWithPermission(int type, int position) {
		boolean needed = false;

		pendingRequestCode = type;
		pendingTrackIndex = position;

		int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// When the system asks for a rationale, the request is made only after OK. Cancel,
				// or dismissing the dialog, drops the pending pair.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								switch (whichButton) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Podcast38571.this,
											new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(
									DialogInterface dialogInterface) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						type);
			}
			needed = true;
		}

		// The pending pair is cleared only when the sound was set here. If a permission request is
		// open, it stays set for the callback.
		if (!needed) {
			switch (type) {
			case STORAGE_PERMISSION_SET_RINGTONE: {
				setAsSound(position, RingtoneManager.TYPE_RINGTONE);
				break;
			}

			case STORAGE_PERMISSION_SET_NOTIFICATION: {
				setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}

			case STORAGE_PERMISSION_SET_ALARM: {
				setAsSound(position, RingtoneManager.TYPE_ALARM);
				break;
			}

			default:
				break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the manager service to load Podcast38571_playlist.json, with a maximum age in
	 * milliseconds. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
	 * PlaylistManagerReceiver.
	 */
	private void loadPlaylist(long maxAge) {
		Intent expand = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.action.LOAD", null, this,
				Podcast38571_PlaylistManager.class);
		expand.putExtra(
				"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
				"Podcast38571_playlist.json");
		expand.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(expand);
	}

	/**
	 * Called with a live stream's metadata result. The dialog work is posted to the activity's
	 * Handler, which was made on the main thread, so the dialogs are touched there whichever
	 * thread delivered the result.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult metadata) {
		clearTrackInfo();
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The waiting dialog is removed rather than dismissed, so the next showDialog
					// for it builds a new instance through onCreateDialog.
					removeDialog(WAITING_DIALOG_ID);
					setTrackInfo(item, metadata);
					updateTrackInfoViews();
					showingTrackInfo = true;
					showDialog(INFO_DIALOG_ID);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished lookup, so a later cancel of the waiting dialog finds nothing to cancel.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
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
	 * DownloadResult.empty() is compared by reference. A song title "X" gives item.title, two line
	 * separators, then "X". Artist, album and year are cleared, so onPrepareDialog hides those
	 * rows.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult metadata) {
		String shoutcastInfo;
		if (metadata != null && metadata != DownloadResult.empty()) {
			String newline = System.getProperty("line.separator");
			trackInfoTitle = metadata.getSongTitle().length() > 0
					? item.title + newline + newline + metadata.getSongTitle()
					: item.title;
			// The status line reads online for any non-zero status. It is followed by lines for
			// current and unique listeners, peak listeners, maximum listeners and bitrate,
			// separated by the platform line separator.
			shoutcastInfo = new StringBuilder()
					.append(getString(metadata.status != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(newline)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(metadata.currentListeners),
							Integer.valueOf(metadata.uniqueListeners))).append(newline)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(metadata.peakListeners))).append(newline)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(metadata.maxListeners))).append(newline)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(metadata.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			shoutcastInfo = "";
		}
		trackInfoShoutcast = shoutcastInfo;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Applies the mode to the service and to the shown playlist, and stores its name under
	 * REPEAT_MODE, which getRepeatMode reads. A non-empty message is shown in one Toast that is
	 * reused, so rapid taps change its text instead of stacking new toasts.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		SharedPreferences prefs = getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if (edit != null) {
				edit.putString("REPEAT_MODE", mode.name());
				// commit writes synchronously, so the mode is stored before a playlist broadcast
				// can read it back.
				edit.commit();
			}
		}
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

	/**
	 * Gives false when there is no cache service or file name. Otherwise it checks that the cache
	 * service's path for the file exists on disk.
	 */
	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands newPlaylist to the service while keeping the track position the service is playing. If
	 * the service's playlist differs from the shown one and is another playlist altogether, it
	 * returns without touching the service. If it is the same playlist, the index is carried over.
	 * For example, when the service plays index 3 but the new list has one episode inserted at the
	 * top, indexOf finds the item at 4.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist current = audioService.getPlaylist();
			if (current != null) {
				Playlist.ensureLoaded();
				if (!current.isEqualTo(playlist)) {
					if (!current.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = current.getCurrentIndex();
					// The service's index is trusted only when its item is still the one the
					// service is playing. Otherwise the item is searched for by identity first and
					// then by uri.
					if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// When the item cannot be found, the index stays -1 and the new playlist keeps
					// its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The playback state is copied so that the context menu, which reads
				// playlist.state, matches the service.
				newPlaylist.state = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Returns the REPEAT_MODE stored by setRepeatMode, or OFF when none is stored, for every
	 * loaded or expanded playlist.
	 */
	private RepeatMode getRepeatMode() {
		return RepeatMode.valueOf(getSharedPreferences(
				"com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
				.getString("REPEAT_MODE", RepeatMode.OFF.name()));
	}

	/**
	 * Reconciles each cache entry of the playlist with the files on storage and with the service,
	 * on a background thread. Kept entries whose file is gone lose keepCached. DOWNLOADED entries
	 * become kept when their file exists and reset to NONE when it does not. When the service is
	 * known, QUEUED remote non-live items are downloaded again, and stale PLAYING or STREAMING
	 * marks become STOPPED. The result says whether the list needs redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {

		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed = false;
			// The field is copied into a local, so onStop setting it to null during the run does
			// not affect this pass.
			final AudioCacheService audioCacheService = Podcast38571.this.audioCacheService;

			if (playlist != null && audioCacheService != null) {
				boolean hasExternalStorage = StorageUtils.isExternalStorageAvailable();
				boolean allowDownloads = StorageUtils.isExternalStorageAvailable();

				if (audioService != null) {
					boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When another playlist is playing, AudioItem.empty() is used as the current
					// item. isCurrent is read only together with playlistIsPlaying, so it cannot
					// mark anything here.
					AudioItem currentItem = playlistIsPlaying
							? audioService.getCurrentItem()
							: AudioItem.empty();
					int count = playlist.size();
					// isCancelled is checked for each item, so a cancel from onStop ends the pass
					// early.
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent
									= item.isSameAs(currentItem);

							boolean inCache = audioCacheService.hasEntry(uri);
							if (inCache) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.keepCached) {
									if (!(hasExternalStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setKeepCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (hasExternalStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeepCached(uri, true);
									}
									else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
								CacheItem.CacheStatus status = cacheItem.status;
								if (allowDownloads && status == CacheItem.CacheStatus.QUEUED) {
									// Live streams are not downloaded, even when they are queued.
									if (item.isRemote() && !item.type.isLiveStream()) {
										audioCacheService.download(item.uri, false);
									}
								}
								else if (status == CacheItem.CacheStatus.PLAYING
										|| status == CacheItem.CacheStatus.STREAMING) {
									// A PLAYING or STREAMING mark is kept only on the item the
									// service is actually playing from this playlist.
									if (!playlistIsPlaying || !isCurrent) {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.STOPPED);
										changed = true;
									}
								}
							}
							// The current item is re-marked from the service's live state:
							// STREAMING or PLAYING while playing, and PAUSED while paused. In any
							// other state, its entry is left as it is.
							if (playlistIsPlaying && isCurrent) {
								if (audioService.isPlaying()) {
									CacheItem.CacheStatus newStatus
											= audioService.isStreaming()
											? CacheItem.CacheStatus.STREAMING
											: CacheItem.CacheStatus.PLAYING;
									audioCacheService.setStatus(uri, newStatus);
									changed = true;
								}
								else if (audioService.isPaused()) {
									CacheItem.CacheStatus newStatus
											= CacheItem.CacheStatus.PAUSED;
									audioCacheService.setStatus(uri, newStatus);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean inCache = audioCacheService.hasEntry(uri);
							if (inCache) {
								CacheItem cacheItem = audioCacheService.getItem(uri);
								if (cacheItem.keepCached) {
									if (!(hasExternalStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
										audioCacheService.setKeepCached(uri, false);
										changed = true;
									}
								}
								else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
									if (hasExternalStorage && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
										audioCacheService.setKeepCached(uri, true);
									}
									else {
										audioCacheService.setStatus(uri,
												CacheItem.CacheStatus.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (playlist != null) {
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled()) {
				// The adapter is redrawn only when the pass changed at least one entry.
				if (changed && recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Keeps the text in statusText, so onSaveInstanceState can restore it. The view is looked up
	 * lazily and is skipped when the layout has no track_title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private final Handler handler = new Handler();
	/**
	 * The display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Makes position current and starts it on the service, resuming from the offset the cache
	 * service stored for that uri when it is 0 or more. It binds again if the service is not
	 * bound. It does nothing when the adapter has no item there or the service is not connected
	 * yet. In that case, callers rely on the auto-play fields instead.
	 */
	private void playTrackAt(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		AudioItem currentItem = null;
		if (adapter != null) {
			currentItem = adapter.getItem(position);
		}
		if (currentItem != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);

				Intent intent = new Intent(
						audioService.getPlayAction(),
						null, this,
						audioService.getClass());

				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", position);

				if (audioCacheService != null) {
					// getIndex gives the resume offset stored for the uri. REWIND sets it to 0,
					// which makes the next play start at the beginning.
					int seekTo = audioCacheService.getIndex(currentItem.uri);
					if (seekTo >= 0) {
						intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
					}
				}

				startService(intent);
				// The view reference is dropped so setTrackTitle finds it again.
				trackTitleView = null;
				if (!serviceBound) {
					serviceBindRequested = true;
					// The play intent also serves as the bind intent when the earlier binding was
					// lost.
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Validates the request before starting SetRingtoneService with the item, the playlist folder
	 * and the RingtoneManager type. It checks for mounted external storage, a playlist, a valid
	 * index and a non-live item, and for a ringtone also a phone radio. Each failed check shows a
	 * toast and stops. The service reports back through the SetRingtoneReceiver broadcasts.
	 */
	private void setAsSound(int index, int type) {

		String state = Environment.getExternalStorageState();

		boolean hasExternalStorage = Environment.MEDIA_MOUNTED
				.equals(state);

		if (!hasExternalStorage) {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeLabel(type)),
				Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem thisItem = null;
		if (playlist != null) {
			if (playlist.isValidIndex(index)) {
				thisItem = playlist.getItem(index);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		if (thisItem != null) {
			if (thisItem.type.isLiveStream()) {
				Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
						getSoundTypeLabel(type)),
						Toast.LENGTH_LONG).show();
				return;
			}
			TelephonyManager tm = (TelephonyManager) this
					.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing TelephonyManager counts as a phone network. A device whose phone type is
			// PHONE_TYPE_NONE can still set notification and alarm sounds, but not a ringtone.
			boolean isOnPhoneNetwork = tm == null
					|| tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			if (!isOnPhoneNetwork && type == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
						Toast.LENGTH_LONG).show();
				return;
			}
			Intent intent = new Intent(this,
					SetRingtoneService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", thisItem);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER",
					playlist.folder);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", type);
			startService(intent);
			return;
		} else {
			Toast.makeText(this, R.string.error_could_not_get_selected_item,
					Toast.LENGTH_LONG).show();
			return;
		}
	}

	/**
	 * Label for the three RingtoneManager types. Any other type throws IllegalArgumentException,
	 * and setAsSound passes only these three.
	 */
	private String getSoundTypeLabel(int type) {
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			return getString(R.string.ringtone);

		case RingtoneManager.TYPE_NOTIFICATION:
			return getString(R.string.notification_sound);

		case RingtoneManager.TYPE_ALARM:
			return getString(R.string.alarm_sound);

		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
	}

	/**
	 * Lower-cases the fixed title and appends _event, which gives podcast_event.
	 */
	private static String buildEventName() {
		String podcastTitle =  "Podcast";
		String eventName = podcastTitle.toLowerCase() + "_event";
		return eventName;
	}

	/**
	 * Handles the return from the write-settings screen. When the grant now holds and a request is
	 * pending, the flow continues with the storage permission step. When it does not hold, the
	 * pending pair is dropped. Other request codes pass straight to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		case REQUEST_SETTINGS_APP:
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}

			break;

		default:
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		String title = getString(R.string.Podcast38571_activity_title);
		return title;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return EVENT_TYPE;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The saved state is restored before any playlist work, because the fields it brings back,
	 * showingTrackInfo and playlistExpandable, decide the load path below. The RecyclerView and
	 * its layout manager are set up here, so setupList and saveListState can rely on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38571_activity_title);
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (fallbackTitleIndex == -1) {
			fallbackTitleIndex = AppUtils.getAppNameId(this);
		}

		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key LastBad7Html must match the one written in onSaveInstanceState.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved item means a track-info fetch was running when the activity was torn down.
			if (trackInfoItem != null) {
				showTrackInfo = true;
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
				setTrackTitle(statusText);
			}
			refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// AutoPlayTrack defaults to -1, meaning no track is played automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		startPlaybackPending = false;

		// When the manager is idle, the playlist comes either straight from resources or from the
		// manager. When the manager is busy, its result broadcast will deliver the playlist.
		if (!Podcast38571_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist
					.isExpandable(this,
							R.array.Podcast38571_track_types,
							R.array.Podcast38571_track_files);
			// A non-expandable playlist is built from the four resource arrays and shown at once.
			// Its repeat mode starts OFF here, unlike the stored mode that the broadcast path
			// applies.
			if (!playlistExpandable) {
				{
					Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
					expander.id = "Podcast38571/podcast_playlist_1015392_57219_38571";
					expander = expander.addTracks(this,
							R.array.Podcast38571_track_files,
							R.array.Podcast38571_track_titles,
							R.array.Podcast38571_track_descriptions,
							R.array.Podcast38571_track_types);

					expander.type = PlaylistType.MANUAL;
					expander.shuffleMode = getPlayMode();
					expander.repeatMode = RepeatMode.OFF;
					expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38571_Episode";
					playlist = expander.build();

					setupList();
				}
			}
			else {
				needRefreshAction = true;
				// The saved playlist may be one day old, but the age is 0 when a track-info dialog
				// was showing or being fetched.
				long maxAge = showingTrackInfo || showTrackInfo
						? 0L : DateUtils.DAY_IN_MILLIS;

				loadPlaylist(maxAge);
			}
		}
		else {
			// On a fresh start while the manager is busy, the refresh action is shown only for an
			// expandable playlist. After recreation, the restored flags are kept.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast38571_track_types,
						R.array.Podcast38571_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast38571_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}
		// Hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, (LinearLayout) adLayout);

		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		// getDefaultDisplay is deprecated, so the warning is suppressed on this local only.
		@SuppressWarnings("deprecation") Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Gives SEQUENTIAL on every call, because playMode starts non-null and the null branch is not
	 * entered.
	 */
	private ShuffleMode getPlayMode() {
		ShuffleMode playMode = ShuffleMode.SEQUENTIAL;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					playMode = audioService.getShuffleMode();
				} else {
					playMode = ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return playMode;
	}

	/**
	 * Attaches the playlist to the list. The adapter is created on first use, and later calls swap
	 * in the playlist and cache. The scroll position saved as listIndex by saveListState is
	 * restored. With a connected service, a pending auto-play track, or track 0, starts only when
	 * the service is stopped, or paused on another playlist. For example, a service paused on this
	 * same playlist is left paused, but autoPlayTrack is still cleared.
	 */
	private void setupList()
	{
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(
					new PodcastListAdapter(
							this, this, this, playlist, audioCacheService,
							R.layout.podcast_list_row_podcast38571));
		}
		else {
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCache(audioCacheService);
				}
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int value = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(value);
			}
		}

		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so this reads as stopped, or paused while playing
				// another playlist.
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
					playTrackAt(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (startPlaybackPending) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !isPlaying) {
					playTrackAt(0);
				}
			}
			else {
				// With nothing pending, it returns before clearing startPlaybackPending, which is
				// already false.
				return;
			}
			startPlaybackPending = false;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the static NavigationChecker whether a parent screen can be reached with the
		// material key.
		boolean retValue = parentChecker.isReachable(this, "material");
		return retValue;
	}


	/**
	 * On connect, a service that already holds a non-empty copy of this playlist has its instance
	 * adopted, so the list shows live state. A service with an empty or missing playlist receives
	 * ours. A different playlist that is playing is left alone. A cache sync then runs, and any
	 * pending auto-play starts without the stopped-or-paused check that setupList applies.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null) {
				Playlist playing = audioService.getPlaylist();
				boolean isPlaying = playing != null && playing.size() != 0;
				if (isPlaying) {
					if (playlist.isSamePlaylist(playing)) {
						playlist = playing;
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(playing);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				cacheTask = new CacheSyncTask();
				if (cacheTask != null) {
					cacheTask.execute();
				}

				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					startPlaybackPending = false;
				} else if (startPlaybackPending) {
					playTrackAt(0);
					startPlaybackPending = false;
				}

			}
			// Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
			// that the service is known.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared. audioService keeps its reference until onDestroy.
			serviceBound = false;
		}
	};



	/**
	 * On connect, the cache service is pointed at audio_cache.dat and preloads this playlist's
	 * cache file. Its LOADED broadcast later starts another sync. The adapter gets the service so
	 * rows can show cache status, and a sync runs at once.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			boundAudioCacheService = true;

			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(PLAYLIST_CACHE_FILE);

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setAutoPlay(true);
				}
			}

			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			cacheTask = new CacheSyncTask();
			if (cacheTask != null) {
				cacheTask.execute();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			boundAudioCacheService = false;
			// The adapter drops the cache, so rows stop reading a service that has gone.
			cacheSnapshot = null;
			PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Opens the episode screen for the clicked row. Negative positions are ignored. The playlist
	 * is placed in Podcast38571_PlaylistManager first, and the launch runs through AdManager's
	 * interstitial with an ActivityLauncher.
	 */
	@Override
	public void onEpisodeClick(int position)
	{
		if (position < 0) {
			return;
		}
		Intent intent = new Intent(this, Podcast38571_Episode.class);
		// CLEAR_TOP reuses a running episode screen in the task and closes the screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("TRACK_INDEX", position);
		Podcast38571_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Each entry uses the row position as its item id and an action group id, which
	 * onContextItemSelected reads back. Remote, non-local items that are not cached get download,
	 * stream and transport entries. Others get play, transport and delete entries. Share is added
	 * whenever shareEnabled, even without a cache service.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if(playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				boolean mayStream = item != null && item.isRemote()
						&& !item.isLocalFile()
						&& !audioCacheService.isInCache(item.uri);

				if (mayStream) {
					if (cacheMenuEnabled) {
						CacheItem.CacheStatus status;
						// The status is assigned inside the condition, so it is read once for all
						// four comparisons.
						boolean canDownloadUri = audioCacheService != null
								&& (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
								&& status != CacheItem.CacheStatus.DOWNLOADING
								&& status != CacheItem.CacheStatus.DOWNLOADED
								&& status != CacheItem.CacheStatus.PLAYING;
						if (canDownloadUri) {
							// Download-and-play is hidden while the item is already streaming.
							// Plain download is still offered.
							if (audioCacheService.getStatus(item.uri)
									!= CacheItem.CacheStatus.STREAMING) {
								menu.add(
										STREAM_PREPROCESS_DOWNLOAD_GROUP_ID, position, 0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(
									DOWNLOAD_GROUP_ID, position, 0,
									R.string.audio_context_menu_download);
						}
					}
					boolean cancelEnabled = audioCacheService != null
							&& audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if (cancelEnabled) {
						menu.add(
								CANCEL_DOWNLOAD_GROUP_ID, position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheStatus streamStatus;
					boolean streamEnabled = audioCacheService != null
							&& (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
							&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
							&& streamStatus != CacheItem.CacheStatus.PLAYING;
					if (streamEnabled) {
						menu.add(
								STREAM_GROUP_ID, position, 0,
								R.string.audio_context_menu_stream);
					}
					// Transport entries apply only to the row the service is playing from this
					// playlist.
					boolean controlsEnabled
							= audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position);
					if (controlsEnabled && audioService.isPlaying()) {
						menu.add(
								PAUSE_GROUP_ID, position, 0,
								R.string.audio_context_menu_pause);
					}
					// Stop needs an item that is playing or paused. Rewind needs a position past
					// 0. For other rows, Rewind appears when the cache holds a resume offset above
					// 0.
					if (controlsEnabled && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(
								STOP_GROUP_ID, position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
									REWIND_GROUP_ID, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int index = audioCacheService.getIndex(item.uri);
						if (index > 0) {
							menu.add(
									REWIND_GROUP_ID, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				}
				else {
					boolean controlsEnabled
							= audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
									&& playlist.isCurrentIndex(position);
					// The state comes from playlist.state, which syncServicePlaylist copies from
					// the service, and not from the service directly.
					AudioService.PlaybackState state = playlist.state;
					// Play is offered unless this row is the one currently playing.
					if (!controlsEnabled
							|| state != AudioService.PlaybackState.Playing) {
						menu.add(
								PLAY_GROUP_ID, position, 0,
								R.string.audio_context_menu_play);
					}
					if (controlsEnabled) {
						if (state == AudioService.PlaybackState.Playing
								|| state == AudioService.PlaybackState.Preparing) {
							menu.add(
									PAUSE_GROUP_ID, position, 0,
									R.string.audio_context_menu_pause);
						}
						if (state != AudioService.PlaybackState.Stopped) {
							menu.add(
									STOP_GROUP_ID, position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null && audioService.getPosition() > 0) {
							menu.add(
									REWIND_GROUP_ID, position, 0,
									R.string.audio_context_menu_rewind);
						}
					} else {
						int index = audioCacheService.getIndex(item.uri);
						if (index > 0) {
							menu.add(
									REWIND_GROUP_ID, position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
					if (item != null) {
						// Delete is offered only for items that have a cached file.
						if (audioCacheService.isInCache(item.uri)) {
							menu.add(
									DELETE_GROUP_ID, position, 0,
									R.string.audio_context_menu_delete);
						}
					}
				}
			}
			if (shareEnabled) {
				menu.add(SHARE_GROUP_ID, position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Menu group ids tell onContextItemSelected which action was picked. The row position travels
	 * separately as the item id.
	 */
	private static final int RINGTONE_GROUP_ID = 1;
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID = 3;
	private static final int SHARE_GROUP_ID = 4;

	private static final int DOWNLOAD_GROUP_ID = 12;
	private static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
	private static final int STREAM_GROUP_ID = 14;
	private static final int STREAM_PREPROCESS_DOWNLOAD_GROUP_ID = 11;
	private static final int PLAY_GROUP_ID = 15;
	private static final int PAUSE_GROUP_ID = 16;
	private static final int STOP_GROUP_ID = 17;
	private static final int REWIND_GROUP_ID = 18;
	private static final int DELETE_GROUP_ID = 19;
	private static final int TRACK_INFO_GROUP_ID = 6;

	/**
	 * These are the permission request codes and the pending codes. They share numbers with the
	 * first three group ids but are never compared with them.
	 */
	private static final int STORAGE_PERMISSION_SET_RINGTONE = 1;
	private static final int STORAGE_PERMISSION_SET_NOTIFICATION = 2;
	private static final int STORAGE_PERMISSION_SET_ALARM = 3;

	/**
	 * True while the info dialog is showing. It is cleared by OK or cancel, and drives both
	 * onPrepareDialog and the saved scroll offset.
	 */
	boolean showingTrackInfo;

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		View adLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, (LinearLayout) adLayout);
	}

	/**
	 * Interrupts a running track-info lookup and drops the references, so late callbacks find
	 * nothing to show for this instance.
	 */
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

	/**
	 * From API 23, changing system sounds needs the WRITE_SETTINGS grant from the settings screen.
	 * Earlier versions grant it at install time, so true is returned.
	 */
	private boolean canWriteSettings() {
		boolean canWrite;
		if (Build.VERSION.SDK_INT >= 23) {
			canWrite = Settings.System.canWrite(this);
		}
		else {
			canWrite = true;
		}
		return canWrite;
	}

	/**
	 * Stores the pending request, then offers to open the manage-write-settings screen for this
	 * package. onActivityResult resumes the flow with REQUEST_SETTINGS_APP. Cancel or dismiss
	 * drops the pending pair.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {

		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		showConfirmDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
						case DialogInterface.BUTTON_POSITIVE: {
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
							startActivityForResult(intent, REQUEST_SETTINGS_APP);
							break;
						}

						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
		return;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The scroll position, player state and current track are stored on each pause, so
		// setupList can restore the list after any exit.
		saveListState();
		configChanging = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The request code is the sound type that setSoundWithPermission passed in, and the track is
	 * read from pendingTrackIndex. An empty grantResults array, which the platform gives when the
	 * request is interrupted, counts as denied. The pending pair is cleared on every path,
	 * including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		boolean callSuper = false;
		switch (requestCode) {
			case STORAGE_PERMISSION_SET_RINGTONE: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case STORAGE_PERMISSION_SET_NOTIFICATION: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case STORAGE_PERMISSION_SET_ALARM: {
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default: {
				callSuper = true;
				break;
			}
		}
		if (callSuper) {
			super.onRequestPermissionsResult(requestCode, permissions,
					grantResults);
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Runs only for expandable playlists. A manager status of EXPANDED triggers a full re-expand.
	 * SAVED reloads the saved file when it is at most one day old. Other statuses change nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.onRestart();
			PlaylistStatus status = Podcast38571_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				refreshPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Binds both services and registers the receivers, in a form that is safe to repeat. Each step
	 * is guarded by its own flag or null reference, and onStop resets all of them.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The default play mode is re-read here so that changes made in the preferences screen
		// apply on return.
		streamingMode = PodcastPreferences.getDefaultPlayMode(this);

		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			// Binding with the START action and player type 2 lets the service create itself with
			// BIND_AUTO_CREATE, before any track is chosen.
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START",
					null, this,
					AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		if (!boundAudioCacheService && !bindingAudioCacheService) {
			bindingAudioCacheService = true;
			Intent intent = new Intent(
					"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START",
					null, getApplicationContext(),
					AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_NOT_FOREGROUND keeps this binding from raising its priority.
			startService(intent);
			bindService(intent, cacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND);
		} else if (boundAudioCacheService && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile(PLAYLIST_CACHE_FILE);
		}

		// The receivers are registered through LocalBroadcastManager, so they only get broadcasts
		// sent inside this process.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver,
						filter);
			}
		}
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver,
						filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver,
						filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(
					"com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver,
						filter);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * The keys mirror the reads in onCreate. The scroll offset is taken from the live dialog only
	 * while it shows, and otherwise the key is left out, so onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo",
				trackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && infoDialogView != null) {
			View scrollview = infoDialogView.findViewById(R.id.scrollview);
			if (scrollview != null) {
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady",
				refreshSpinning);
		savedInstanceState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable",
				playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * When the refresh item exists, the spinner starts now and the flag clears. Otherwise the flag
	 * stays true, and onCreateOptionsMenu starts it once the item exists.
	 */
	private void startRefreshSpinner() {
		refreshSpinning = true;
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			refreshSpinning = false;
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshSpinning = false;
	}

	/**
	 * Ordering matters here. The playlist is saved while the manager is idle. The sync task is
	 * cancelled before the cache service reference is dropped. The adapter is detached from the
	 * cache before that service is saved and unbound. The receivers are unregistered last, and the
	 * view references are dropped so onStart finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (playlistExpandable && !Podcast38571_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// The requested flag covers a bind that was requested but had not connected yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCache(null);
		}
		AudioCacheService.saveCache(this,
				audioCacheService);

		if (boundAudioCacheService || bindingAudioCacheService) {
			unbindService(cacheConnection);
			boundAudioCacheService = false;
			bindingAudioCacheService = false;
			audioCacheService = null;
		}
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;

		stopRefreshSpinner();
	}

	/**
	 * Creates the managed dialogs. The info dialog inflates a new content view each time it is
	 * created and keeps it in infoDialogView. The waiting dialog is an indeterminate progress
	 * dialog, and cancelling it interrupts the running lookup and removes it, so the next request
	 * builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case INFO_DIALOG_ID:
			infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			return new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(infoDialogView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();

		case WAITING_DIALOG_ID: {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.getting_track_info));
			dialog.setIndeterminate(true);
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					// Without a running task, cancel only closes the dialog. The managed instance
					// is kept for reuse.
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackInfoItem = null;
						removeDialog(WAITING_DIALOG_ID);
					}
				}
			});
			return dialog;
		}

		default:
			return super.onCreateDialog(id);
		}
	}

	/**
	 * onPrepareDialog runs on each showDialog. For the info dialog it fills five sections, hiding
	 * each heading, line and text when its value is empty. For the waiting dialog it starts the
	 * lookup. A live stream fetches stream metadata. An asset is read from its file descriptor.
	 * Anything else is read from its URI. Each path ends by showing the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == INFO_DIALOG_ID) {
			// After recreation the dialog can be restored before showingTrackInfo is set, in which
			// case the fields are left as they are.
			if (showingTrackInfo && infoDialogView != null) {
				TextView titleText = (TextView) infoDialogView.findViewById(R.id.title_text);
				if (titleText != null) {
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}

				View artistHeading = infoDialogView.findViewById(R.id.artist_heading);
				View artistLine = infoDialogView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) infoDialogView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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

				View albumHeading = infoDialogView.findViewById(R.id.album_heading);
				View albumLine = infoDialogView.findViewById(R.id.album_line);
				TextView albumText = (TextView) infoDialogView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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

				View yearHeading = infoDialogView.findViewById(R.id.year_heading);
				View yearLine = infoDialogView.findViewById(R.id.year_line);
				TextView yearText = (TextView) infoDialogView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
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

				View shoutcastHeading = infoDialogView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = infoDialogView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) infoDialogView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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

				View descriptionHeading = infoDialogView.findViewById(R.id.description_heading);
				View descriptionLine = infoDialogView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) infoDialogView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) infoDialogView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// restore the scroll position once the dialog has been laid out
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						// Scroll is restored only when there is a description, because it is the
						// only section that can make the dialog tall.
						return;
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
				return;
			}
		} else if (id == WAITING_DIALOG_ID) {
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// When the stream's URI matches lastBadHtml, the metadata download is skipped
					// and the info shows with DownloadResult.empty(), which leaves out the
					// listener lines.
					if (isNewBadHtml(item.uri)) {
						trackInfoItem = item;
						Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
							@Override
							public void onDownloaded(DownloadResult metadata) {
								showTrackInfo(item, metadata);
							}
						};
						MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, DownloadResult.empty());
					return;
				}
				trackInfoItem = item;
				TrackInfoCallback listener = new TrackInfoCallback() {
					@Override
					public void onTrackInfo(final TrackInfo trackInfo) {
						// A null trackInfo is a file without readable tags.
						final String title = trackInfo != null ? trackInfo.title : null;
						final String album = trackInfo != null ? trackInfo.album : "";
						final String artist = trackInfo != null ? trackInfo.artist : "";
						final String year = trackInfo != null ? trackInfo.year : "";
						// The task and item are cleared before posting, so a later cancel of the
						// waiting dialog finds nothing to interrupt.
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(WAITING_DIALOG_ID);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(INFO_DIALOG_ID);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String fileName = item.uri;
						String folder = playlist.folder;
						// The folder prefixes the asset name, so folder audio and uri ep1.mp3 give
						// audio/ep1.mp3. A null or empty folder leaves the uri as it is.
						String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(WAITING_DIALOG_ID);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(INFO_DIALOG_ID);
								}
							});
						}
						return;
					}
				}
				StreamInfoTask urlTask = new StreamInfoTask(listener);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{item.uri});
				return;
			}
			// Without an item there is nothing to look up, so the waiting dialog is removed at
			// once.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(WAITING_DIALOG_ID);
					}
				});
			}
		}
	}

	/**
	 * Cases that leave retval false fall through to super, including the repeat items when no
	 * playlist is loaded and both shuffle items.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retval = true;
		Intent intent;
		switch (item.getItemId()) {

		case R.id.preferences:
			intent = new Intent(this,
					PodcastPreferences.class);
			startActivity(intent);
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
			} else {
				retval = false;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
			} else {
				retval = false;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
			} else {
				retval = false;
			}
			break;

		case R.id.shuffle_mode_on:
			retval = false;
			break;

		case R.id.shuffle_mode_off:
			retval = false;
			break;

		// With an active service, the text is listening_to wrapped around the service's
		// now-playing text, unless that text is no_track, followed by a space and the playing
		// item's uri. Otherwise it is built from the playlist's current item. An empty result
		// falls back to the app name.
		case R.id.share: {
			String songTitle = "";
			if (audioService != null && audioService.isActive()) {
				String title = audioService.getNowPlayingText();
				if (title != null && title.length() > 0) {
					if (!title.equals(getString(R.string.no_track))) {
						songTitle = getString(
							R.string.listening_to, title);
					}
				}
				AudioItem song = audioService.getCurrentItem();
				if (song != null) {
					if (songTitle.length() > 0) {
						songTitle += " ";
					}
					songTitle += song.uri;
				}
			}
			else {
				int curPosition = playlist != null ? playlist.getCurrentIndex() : -1;
				if (curPosition != -1) {
					songTitle = getNowPlayingText(playlist.getCurrentItem());
				}
			}
			if (songTitle.length() == 0) {
				songTitle = getString(R.string.listening_to,
						AppUtils.getAppName(this, fallbackTitleIndex));
			}
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
			startActivity(shareIntent);
			break;
		}

		// The episode screen opens only for the track the service is playing from this playlist.
		// Otherwise a no_current_track toast is shown. It returns directly and skips the super
		// fallback.
		case R.id.goto_current_track: {
			boolean retval2 = true;
			boolean isPlaying = playlist != null && audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			int curPosition = playlist != null ? playlist.getCurrentIndex() : -1;
			if (!isPlaying || curPosition == -1) {
				Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			} else {
				intent = new Intent(this, Podcast38571_Episode.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("TRACK_INDEX", curPosition);
				Podcast38571_PlaylistManager.setCurrentPlaylist(playlist);
				startActivity(intent);
			}
			return retval2;
		}

		// The scroll position is saved before the expand replaces the playlist, so setupList can
		// restore it.
		case R.id.refresh:
			saveListState();
			refreshPlaylist();
			buildEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent(EVENT_TYPE, "Refresh", "Podcast38571");
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent action = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
				startService(action);
			}
			break;

		default:
			retval = false;
			break;
		}
		if (!retval) {
			retval = super.onOptionsItemSelected(item);
		}
		return retval;
	}

	/**
	 * True when the connected service's playlist is this one, which isSamePlaylist decides.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Play hands the whole playlist to the service and starts the current index, or 0 when there
	 * is no playlist. Prev and next go through the service while it plays this playlist. Otherwise
	 * they move the playlist's own index and redraw, without starting playback.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}
		switch (v.getId()) {

		case R.id.play:
			if (audioService != null) {

				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				Intent action = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());

				action.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				action.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				startService(action);
				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(EVENT_TYPE, "Play", "Podcast38571");
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent action = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(action);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent action = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(action);
			}
			break;

		case R.id.prev:
			if (isPlayingThisPlaylist()) {
				Intent action = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
				startService(action);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.next:
			if (isPlayingThisPlaylist()) {
				Intent action = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(action);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
			break;

		case R.id.indicator_shuffle:
			if (getPlayMode() == ShuffleMode.SEQUENTIAL) {
				getString(R.string.audio_shuffle_is_on);
			}
			else {
				getString(R.string.audio_shuffle_is_off);
			}
			break;

		case R.id.indicator_repeat:
			// A null playlist or repeat mode counts as OFF. Each tap advances the cycle from OFF
			// to ONE_TRACK, then ALL_TRACKS, then OFF, with a toast naming the new mode.
			switch (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : RepeatMode.OFF) {
			case OFF:
				setRepeatMode(RepeatMode.ONE_TRACK,
					getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(RepeatMode.ALL_TRACKS,
					getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(RepeatMode.OFF,
					getString(R.string.repeat_is_off));
				break;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The item id is the row position set in onCreateItemContextMenu. An id of -1 and unknown
	 * groups go to super, and every handled group reports true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int position = id;
		switch (item.getGroupId()) {
			// A ringtone pick needs the write-settings grant first and then the storage
			// permission, before setAsSound runs. The notification and alarm cases follow the same
			// chain.
			case RINGTONE_GROUP_ID: {
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(STORAGE_PERMISSION_SET_RINGTONE, position);
					}
					else {
						requestWriteSettingsPermission(STORAGE_PERMISSION_SET_RINGTONE, position);
					}
				}
				break;
			}

			case NOTIFICATION_GROUP_ID: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(STORAGE_PERMISSION_SET_NOTIFICATION, position);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSION_SET_NOTIFICATION, position);
					}
				}
				break;
			}

			case ALARM_GROUP_ID: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						setSoundWithPermission(STORAGE_PERMISSION_SET_ALARM, position);
					} else {
						requestWriteSettingsPermission(STORAGE_PERMISSION_SET_ALARM, position);
					}
				}
				break;
			}

			// The share text for the row comes from getNowPlayingText, which falls back to the app
			// name when it is empty. A missing playlist or item gives a toast instead.
			case SHARE_GROUP_ID: {
				Intent shareIntent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem song = playlist.getItem(position);
						if (song != null) {
							String songTitle = getNowPlayingText(song);
							if (songTitle.length() == 0) {
								songTitle = getString(R.string.listening_to,
										AppUtils.getAppName(this,
												fallbackTitleIndex));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
						} else {
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			}

			// Only the item is stored here. showDialog then calls onPrepareDialog, which starts
			// the lookup for it.
			case TRACK_INFO_GROUP_ID:
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (item2.type.isLiveStream()) {
							trackInfoItem = item2;
							showDialog(WAITING_DIALOG_ID);
						}
						else {
							trackInfoItem = item2;
							showDialog(WAITING_DIALOG_ID);
						}
					}
				}
				break;

			// Downloads go straight to the bound cache service when there is one, and otherwise
			// through a DOWNLOAD intent with AUTOPLAY false, so the pick still works before the
			// binding connects. Live streams and local items are skipped.
			case DOWNLOAD_GROUP_ID: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isRemote()) {
						if (!item2.type.isLiveStream()) {
							if (audioCacheService != null) {
								audioCacheService
										.download(item2.uri,
												false);
							} else {
								Intent cache = new Intent(
										"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(),
										AudioCacheService.class);
								cache.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
										item2.uri);
								cache.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
										false);
								startService(cache);
							}
						}
					}
				}
				break;
			}

			case CANCEL_DOWNLOAD_GROUP_ID: {
				if (playlist != null && audioCacheService != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						audioCacheService.cancelDownload(item2.uri);
					}
				}
				break;
			}

			// Like download, delete uses the bound service when present and otherwise a DELETE
			// intent.
			case DELETE_GROUP_ID: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(item2.uri);
						} else {
							Intent cache = new Intent(
									"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
									null, getApplicationContext(),
									AudioCacheService.class);
							cache.putExtra(
									"com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
									item2.uri);
							startService(cache);
						}
					}
				}
				break;
			}

			// Stream and play share one path. The stream mode versus cached playback is left to
			// the services.
			case STREAM_GROUP_ID:
			case PLAY_GROUP_ID: {
				playTrackAt(position);

				buildEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent(EVENT_TYPE, "Play", "Podcast38571");
				break;
			}

			// Downloads the episode and plays it from the cache. A fresh request code goes into a
			// play PendingIntent for this track. That intent reaches the cache service through
			// startDownload when it is bound, or as AUTOPLAY_INTENT on a DOWNLOAD intent
			// otherwise.
			case STREAM_PREPROCESS_DOWNLOAD_GROUP_ID: {
				if (playlist != null) {
					AudioItem item2 = playlist.getItem(position);
					if (item2 != null && item2.isRemote()) {
						if (!item2.type.isLiveStream()) {
							int requestCode = RequestCodes.next();
							PendingIntent autoplayIntent
									= Podcast38571.createPlayIntent(
											this,
											playlist, position, item2.title,
											requestCode);
							// When no PendingIntent was built, a toast is shown and nothing is
							// downloaded.
							if (autoplayIntent != null) {
								if (audioCacheService != null) {
									audioCacheService
											.startDownload(item2.uri,
													false, true,
													autoplayIntent);
								}
								else {
									Intent cache = new Intent(
											"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(),
											AudioCacheService.class);
									cache.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
											item2.uri);
									cache.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
											true);
									cache.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
											autoplayIntent);
									startService(cache);
								}
								buildEventName();
								getActivityTitleForAnalytics();
								Analytics.logEvent(EVENT_TYPE, "Play", "Podcast38571");
							}
							else {
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
				break;
			}

			// Pause and stop act only on the row the service is playing from this playlist. Picks
			// on other rows are handled but do nothing.
			case PAUSE_GROUP_ID:
				if (audioService != null && playlist != null && playlist
						.isSamePlaylist(audioService.getPlaylist())) {
					if (playlist.isCurrentIndex(position)) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						Intent action = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(action);
					}
				}
				break;

			case STOP_GROUP_ID: {
				if (audioService != null && playlist != null && playlist
						.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(position)) {
					audioService.playerType = 2;
					audioService.setAutoPlay(true);

					Intent action = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
					startService(action);
				}
				break;
			}

			// For the row playing now, the service seeks to 0 and the cache's resume offset is
			// reset. For any other row, only the offset is reset, so playTrackAt later sends
			// SEEK_TO 0. The list is redrawn when something changed.
			case REWIND_GROUP_ID: {
				boolean updateList = false;

				if (audioService != null && playlist != null) {
					boolean controlsEnabled = playlist
							.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(position);
					if (controlsEnabled) {
						audioService.playerType = 2;
						audioService.setAutoPlay(true);

						audioService.seekTo(0);

						if (audioCacheService != null) {
							String uri = playlist.getUri(position);
							audioCacheService.setIndex(uri, 0);
						}
						updateList = true;
					} else if (audioCacheService != null) {
						String uri = playlist.getUri(position);
						audioCacheService.setIndex(uri, 0);
						updateList = true;
					}
					if (updateList) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
		return true;
	}

	/**
	 * Broadcasts are ignored unless the service plays this playlist. STATE_CHANGED redraws the
	 * list. POSITION_CHANGED moves the seek bar and time label when a seek bar exists. ERROR shows
	 * its message in the track title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					seekBar.setProgress(pos);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(createTimeLabel(pos));
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if (msg != null) {
					setTrackTitle(msg);
				}
			}
		}

	}

	/**
	 * Registered in onStart for the two SetRingtoneService result actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR"
					.equals(action)) {
			}
		}

	}

	/**
	 * Places the playlist in the manager first, because the SAVE intent carries only the file
	 * name. The manager answers with PLAYLIST_SAVED or an ERROR broadcast.
	 */
	private void savePlaylist() {

		Intent saveIntent = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.action.SAVE", null, this,
				Podcast38571_PlaylistManager.class);
		saveIntent.putExtra(
				"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
				"Podcast38571_playlist.json");
		Podcast38571_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	/**
	 * Stores the first fully visible row, and 0 when no row is fully visible and the layout
	 * manager gives -1. It also stores the playlist's state name and current index. setupList
	 * reads back listIndex.
	 */
	private void saveListState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putInt("listIndex", index);
					if (playlist != null) {
						edit.putString("playerState",
							playlist.state.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					edit.commit();
				}
			}
		}
	}

	/**
	 * LOADED and EXPANDED both adopt the manager's current playlist with the stored repeat mode and
	 * shuffle SEQUENTIAL, sync it with the service and rebind the list. LOADED also saves it back.
	 * EXPANDED skips that because the expand request already asks for a save, and stops the
	 * spinner. NOT_LOADED falls back to expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// fixService is decided before the playlist is replaced, so it compares the
				// service's playlist with the old one.
				boolean fixService = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getPlayMode();
				Playlist p = Podcast38571_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					setupList();
					savePlaylist();
					if (fixService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				refreshPlaylist();
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean fixService = audioService != null
						&& (audioService.getPlaylist() == null
								|| audioService.getPlaylist().isSamePlaylist(playlist));
				RepeatMode repeat = getRepeatMode();
				ShuffleMode shuffle = getPlayMode();
				Playlist p = Podcast38571_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;
					syncServicePlaylist(playlist);
					setupList();
					if (fixService) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshSpinner();
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.broadcast.ERROR".equals(action)) {
				String s = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
				if (s != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// have.
					PlaylistStatus status = PlaylistStatus.valueOf(s);
					switch(status) {
					case ERROR_LOADING:
						break;

					case ERROR_SAVING:
						break;

					case ERROR_EXPANDING:
						stopRefreshSpinner();
						break;

					default:
						break;
					}
				}
			}
		}

	}

	/**
	 * STATUS_CHANGE redraws the rows. DELETED shows a toast only for URIs in this playlist. LOADED
	 * for either cache file starts a new sync and redraws. ERROR shows any non-empty message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String uri = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(uri);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				String uri = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(uri) != -1) {
							Toast.makeText(Podcast38571.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				if (filename != null
						&& (filename
								.equals("audio_cache.dat") || filename
								.equals(PLAYLIST_CACHE_FILE))) {
					// A load of either file can change cache entries, so the reconciliation runs
					// again.
					cacheTask = new CacheSyncTask();
					if (cacheTask != null) {
						cacheTask.execute();
					}
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				String message = intent
						.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast38571.this,
							message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}


	/**
	 * goto_current_track shows only while the service plays this playlist and a current index is
	 * set. supportInvalidateOptionsMenu calls re-evaluate this.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			boolean isPlaying = playlist != null && audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist());
			int curPosition = playlist != null ? playlist.getCurrentIndex() : -1;
			boolean enabled = isPlaying && curPosition != -1;
			item.setVisible(enabled);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Share is pinned to the toolbar with its icon, or removed when shareMenuVisible is false. The
	 * refresh item is kept only when needRefreshAction is set, and a spinner deferred earlier
	 * starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		if (shareMenuVisible) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				menuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshSpinning) {
				startRefreshSpinner();
			}
		}
		else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		boolean retval = true;
		return super.onCreateOptionsMenu(inflater, menu, retval);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Places a fresh playlist in the manager, built without addTracks, then sends EXPAND with the
	 * four resource array ids, the file name and SAVE_AFTER_EXPANDING. The spinner runs until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast stops it.
	 */
	private void refreshPlaylist() {
		Intent expand = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38571.PlaylistManager.action.EXPAND", null,
				getApplicationContext(),
				Podcast38571_PlaylistManager.class);
		{
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
			expander.id = "Podcast38571/podcast_playlist_1015392_57219_38571";
			expander.type = PlaylistType.MANUAL;
			expander.shuffleMode = getPlayMode();
			expander.repeatMode = RepeatMode.OFF;
			expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38571_Episode";
			Podcast38571_PlaylistManager.setCurrentPlaylist(expander.build());
		}
		expand.putExtra(
				"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast38571_track_files);
		expand.putExtra(
				"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast38571_track_titles);
		expand.putExtra(
				"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast38571_track_descriptions);
		expand.putExtra(
				"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast38571_track_types);
		expand.putExtra(
				"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
				"Podcast38571_playlist.json");
		expand.putExtra(
				"com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true);
		startService(expand);
		startRefreshSpinner();
	}
	/**
	 * An rgb of -1 leaves the stored toolbar colour unchanged.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int bodyColor) {
		if (rgb != -1) {
			toolbarColor = rgb;
		}
	}

	/**
	 * The same click listener handles both buttons and switches on which one was pressed.
	 * Dismissing the dialog goes to the separate cancel listener.
	 */
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener listener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Gives false for a null URI or for the one stored in lastBadHtml.
	 */
	private boolean isNewBadHtml(String trackUri) {
		return trackUri != null && !trackUri.equals(lastBadHtml);
	}

	/**
	 * Each run applies the visibility in blinkVisible and then flips it, so successive runs show
	 * and hide the time label. It does nothing before the label has been found.
	 */
	private BlinkTimer labelBlinker = new BlinkTimer(
			new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView == null) {
				return;
			}
			if (blinkVisible) {
				timeCurrentView.setVisibility(View.VISIBLE);
			}
			else {
				timeCurrentView.setVisibility(View.INVISIBLE);
			}
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Copies the service's position to the seek bar and time label. It posts itself again after
	 * 1000 ms on the seek bar while the service is playing, so the updates stop when playback
	 * stops, the seek bar is null or the service is gone.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService == null) {
				return;
			}
			if (seekBar != null) {
				int seekPosition = audioService.getPosition();
				if (seekPosition != -1) {
					seekBar.setProgress(seekPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText(
								createTimeLabel(seekPosition));
					}
				} else {
					// A position of -1 is passed to the SeekBar, which clamps it to 0, and the
					// label reads 0:00.
					seekBar.setProgress(seekPosition);
					if (timeCurrentView == null) {
						timeCurrentView = (TextView) findViewById(R.id.time_current);
					}
					if (timeCurrentView != null) {
						timeCurrentView.setText("0:00");
					}
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Preloaded alongside audio_cache.dat. A LOADED broadcast for either file restarts the cache
	 * sync.
	 */
	private static final String PLAYLIST_CACHE_FILE = "Podcast38571_cache.dat";
}
