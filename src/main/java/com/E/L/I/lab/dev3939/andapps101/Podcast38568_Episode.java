/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services: AudioService plays audio, and AudioCacheService handles downloads, per-URI
 * status and saved positions. onStart loads the shared playlist, renders the chosen track with
 * showTrack, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds the services and unregisters the receivers, so every service field can be null
 * between those calls and each use checks it first. Playback commands go to AudioService as
 * intents. The receivers turn state, position, download and cache broadcasts into updates of the
 * seek bar, status text, play/pause buttons and menu items. trackIndex is the track on screen,
 * which can differ from the track the service is playing, so most updates apply only when a
 * broadcast's URI or the service's playlist and index match this screen.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Activity for a single episode screen; the view fields below are looked up lazily with
 * findViewById on first use, and statusText and seekBar are cleared in onStop so they are fetched
 * again after the next start.
 */
public class Podcast38568_Episode extends AndromoActivity {
	/**
	 * Obtained in onCreate; the receivers registered in onStart and unregistered in onStop must
	 * use this same manager instance.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Handles the AudioService broadcasts STATE_CHANGED, POSITION_CHANGED, TRACK_CHANGED and
	 * ERROR, which arrive through the local broadcast manager on the main thread, so UI calls are
	 * made directly.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				String newState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				// Defaults to 0 when the extra is missing, so such a broadcast fails the check
				// below; 2 is the same value this activity writes into audioService.playerType and
				// into its PLAYER_TYPE extras.
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

				// Only react to state changes of this playlist's current track
				if (playerType == 2 && playlist != null && item != null
					&& playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {

					// Enum.valueOf throws IllegalArgumentException for a name that is not a
					// PlaybackState constant and NullPointerException for a null extra, so the
					// service must always send a valid state name.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);

					// The pause button is shown only for Playing; Paused, Stopped and Preparing
					// all show the play button.
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					CacheItem.CacheStatus fallback;
					CacheItem.CacheStatus resolvedStatus;

					// In the Playing case the cache status wins over the fallback whenever it is
					// not NONE. For example, a track the cache reports as DOWNLOADED shows that
					// label, while one the cache has never seen (NONE) shows PLAYING.
					if (state == AudioService.PlaybackState.Playing) {
						syncProgressUi();
						startBlinking();
						fallback = CacheItem.CacheStatus.PLAYING;
						resolvedStatus = resolveCacheState(getCurrentUri(), fallback);
						updateStatusText(resolvedStatus);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();
						resolvedStatus = CacheItem.CacheStatus.PAUSED;
						updateStatusText(resolvedStatus);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						startBlinking();
						fallback = CacheItem.CacheStatus.STOPPED;
						resolvedStatus = resolveCacheState(getCurrentUri(), fallback);
						updateStatusText(resolvedStatus);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem currentAudio = playlist.getItem(trackIndex);

							if (currentAudio != null && currentAudio.isRemote()
								&& (audioCacheService == null || !audioCacheService.isInCache(currentAudio.uri))) {

								setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// The go-to-current-track menu item is only re-evaluated once playback has
					// actually started.
					if (state == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					startBlinking();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				// Positions are matched by file URI rather than by playlist index, so an update
				// for a different track is ignored.
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						// getSeekBar() has just filled the seekBar field, so it is safe to use the
						// field directly here.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}

					// Storing every reported position keeps the cache's saved index current, which
					// restoreSavedProgress and syncProgressUi read back when the episode is shown
					// again.
					if (audioCacheService != null)
						audioCacheService.setIndex(filename, seekPosition);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
				// The screen follows the service when it moves to another track; a missing extra
				// gives -1, and showTrack returns without changes if the playlist yields no item
				// for it.
				int newTrackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

				if (newTrackIndex != trackIndex)
					showTrack(newTrackIndex);
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the service is bound; the broadcast carries
				// no URI, so it is not checked against the shown track.
				if (audioService != null)
					updateStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Handles AudioCacheService broadcasts; every branch except LOADED acts only when the
	 * broadcast's URI equals the URI of the track on screen.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");

				// LOADED is accepted for either cache file that this activity selects or preloads
				// in onStart and in audioCacheConnection, since either can change what the menu
				// should offer.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38568_cache.dat")))
					updateMenuItems();
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				// A null or empty URI is rejected before comparing, so a broadcast without a URI
				// never counts as one for the track on screen.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()))
					updateMenuItems();
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				// Both a finished download and a request for a file already cached end in the same
				// DOWNLOADED display and stored status.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateMenuItems();
					updateStatusText(CacheItem.CacheStatus.DOWNLOADED);

					if (audioCacheService != null && playlist != null) {
						// -1 means there is no live position for this track. In that case only the
						// status is written, so a position saved earlier is kept.
						int seekPosition = -1;

						// A live position exists only when the service holds this same playlist
						// and is on the shown track; otherwise seekPosition stays -1.
						if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
							seekPosition = audioService.getPosition();

						if (seekPosition != -1)
							audioCacheService.setIndexAndStatus(fromUri, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				// A deleted download first shows a "deleted" message and a toast, and the normal
				// status is restored later by the delayed runnable.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));

					if (uiHandler != null) {
						// Replace the "deleted" message with the current status after a while
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								CacheItem.CacheStatus status;

								if (audioService != null) {
									if (audioService.isPlaying()) {
										status = CacheItem.CacheStatus.PLAYING;
										updateStatusText(status);
									} else if (audioService.isPaused()) {
										status = CacheItem.CacheStatus.PAUSED;
										updateStatusText(status);
									} else if (audioCacheService != null) {
										status = audioCacheService.getStatus(getCurrentUri());
										updateStatusText(status);
									}
								} else {
									if (audioCacheService != null) {
										status = audioCacheService.getStatus(getCurrentUri());
										updateStatusText(status);
									}
								}

								updateMenuItems();
							}
						}, 4500L);
					}

					// The toast appears at once, while the status line keeps the deleted message
					// until the delayed runnable runs.
					Toast.makeText(Podcast38568_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				// A cancelled cache request shows CANCELLED and brings back the download menu item
				// through updateMenuItems.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					// A non-empty error message from the service is shown inside
					// R.string.error_message; otherwise the generic ERROR label is used.
					String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);

					updateMenuItems();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Unlike the other cache branches, STATUS_CHANGE carries its URI in the FILE
				// extra, not FROM_URI.
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String newStatus = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");

					if (newStatus != null) {
						// valueOf throws for a name that is not a CacheStatus constant; a null
						// status is skipped by the check above.
						CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(newStatus);
						updateStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Handles FileDownloader progress, cancellation and error broadcasts for the track on screen,
	 * driving the download progress bar and status text.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);

					// With a known total the status reads "x of y" and the bar is updated; with a
					// total of 0 or a missing extra only the downloaded size is shown and the bar
					// is left as it is.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both byte counts go through the same conversion, so progress and max
						// stay on one scale for the bar.
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// The bar hides itself once progress reaches max; for example,
							// progress equal to max sets it to GONE.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					// Refreshing the menu during progress lets the cancel item appear once the
					// cache reports DOWNLOADING.
					updateMenuItems();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

					if (errorMessage != null && errorMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						updateStatusText(CacheItem.CacheStatus.ERROR);

					// Errors, like cancellations, hide the progress bar so a partial download does
					// not leave it on screen.
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	/**
	 * Tap handler for play: plays using the mode read from preferences in onStart, then logs an
	 * analytics event.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			playWithMode(playerMode);

			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38568");
		}
	}

	/**
	 * Tap handler for pause; pausePlayback ignores it unless the service is on the shown track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}

	/**
	 * -1 until onCreate looks up this activity's index; it is used to build the analytics event
	 * name in showTrack.
	 */
	int analyticsId = -1;
	/**
	 * Non-null only between onServiceConnected and either onServiceDisconnected or onStop.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	/**
	 * cacheBound is set when the cache connection arrives and cacheStarted when onStart issues the
	 * bind; together they stop a second bind while one is pending, and onStop clears both.
	 */
	private boolean cacheBound;
	private boolean cacheStarted;
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	/**
	 * -1 means no track is shown yet; it is saved under "Track" in onSaveInstanceState and read
	 * back in onCreate.
	 */
	private int trackIndex = -1;
	private boolean showShareItem = true;
	/**
	 * Replaced in onStart from PodcastPreferences; the play button and context item 15 use it,
	 * while item 14 always streams.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;
	/**
	 * Created on the thread that builds the activity, so the delayed status refresh after a
	 * deletion runs on that thread.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * Start value only; applyThemeColor overwrites it from the toolbar theme or the swatch text
	 * color.
	 */
	private int themeColor = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Static, so it applies to every instance; it gates the download items in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadAllowed = true;
	/**
	 * These menu item references are null until onCreateOptionsMenu runs; each update method
	 * checks them before use.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Shared across instances; used by isParentReachable with the "material" key.
	 */
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * serviceBound means connected; serviceBindRequested means a bind was issued and not yet
	 * undone, so onStart and startAudioService do not bind twice.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	/**
	 * The playlist shown; either the shared one from Podcast38568_PlaylistManager or, on
	 * connection, the service's own copy when both are the same playlist.
	 */
	private Playlist playlist;

	private boolean blinkVisible;
	private int toolbarColor;

	/**
	 * Connection to AudioService: it aligns this screen's playlist with the service's and
	 * refreshes progress, buttons and menu.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The binder's referenced service can come back null, in which case the connection is
			// not marked bound and nothing else happens.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();

			if (audioService != null) {
				serviceBound = true;
				syncProgressUi();

				if (playlist != null) {
					Playlist currentPlaylist = audioService.getPlaylist();

					// If the service already has a non-empty playlist, the same playlist is
					// adopted from the service, so its current index and state are used here; a
					// different playlist is replaced only when idle.
					if (currentPlaylist != null && currentPlaylist.size() != 0) {
						if (playlist.isSamePlaylist(currentPlaylist)) {
							playlist = currentPlaylist;
						} else {
							// Only replace the service's playlist when it isn't busy with another one
							if (currentPlaylist.state != AudioService.PlaybackState.Preparing && currentPlaylist.state != AudioService.PlaybackState.Playing && currentPlaylist.state != AudioService.PlaybackState.Paused) {
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}
					} else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					// Rebuilds the options menu so the go-to-track and download items reflect the
					// newly bound service.
					supportInvalidateOptionsMenu();

					// When the service is paused on exactly the shown track, stopBlinking is
					// called, the same call the Paused branch of the state receiver makes.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
						AudioItem currentAudio = playlist.getCurrentItem();

						if (currentAudio != null && currentAudio.isSameAs(audioService.getCurrentItem()))
							stopBlinking();
					}
				} else {
					// The activity has no playlist of its own: the service's playlist is adopted
					// when its owner class name equals this class or its ownerName is a substring
					// of this class's full name, and its current track is shown.
					Playlist currentPlaylist = audioService.getPlaylist();

					if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
						String currentClass = getClass().getName();

						if (currentClass.equals(currentPlaylist.ownerClassName) || currentClass.contains(currentPlaylist.ownerName)) {
							playlist = currentPlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to AudioCacheService: it selects the cache files, then fills in the status, saved
	 * position and menu for the shown track.
	 */
	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			// cacheBound is set even if the reference is null, which stops onStart from binding
			// again until onStop resets it.
			cacheBound = true;

			if (audioCacheService != null) {
				// These are the same two file names the LOADED branch of the cache receiver
				// checks.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38568_cache.dat");

				if (playlist != null) {
					AudioItem audio = playlist.getItem(trackIndex);

					if (audio != null) {
						updateStatusFor(audio.uri);
						// A saved position is restored only when the service is not on this track;
						// for the live track, syncProgressUi and progressUpdater show the real
						// position instead.
						boolean isNowPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

						if (!isNowPlaying)
							restoreSavedProgress(audio.uri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Each tick of the timer flips the current time label between VISIBLE and INVISIBLE; the tick
	 * interval is set inside BlinkTimer.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and moves the seek bar while the shown track is the live
	 * one. It reschedules itself only while playing, so after a pause the last position stays on
	 * screen.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					int seekPosition;
					boolean isNowPlaying = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex);
					
					if (isNowPlaying) {
						seekPosition = audioService.getPosition();

						// A position of 0 or below is shown as 0:00 rather than formatted.
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTime(TimeFormatter.formatMillis(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * onCreateContextMenu can ask for the same ID twice, for example 16 and 17 in the remote
	 * branch, and this check keeps each item single; all items use order 0, so they appear in
	 * insertion order.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu, int itemId, int titleResId) {
		if (menu.findItem(itemId) == null)
			menu.add(0, itemId, 0, titleResId);
	}

	/**
	 * Without a cache service nothing can be downloaded. Otherwise any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING allows it; for example NONE, CANCELLED or ERROR returns
	 * true.
	 */
	private boolean canDownload(String fromUri) {
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);

		return !(status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING
				|| status == CacheItem.CacheStatus.DOWNLOADED
				|| status == CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * Returns an empty string when no playlist is loaded or the index has no item; callers use
	 * this value as the cache key for the shown track.
	 */
	private String getCurrentUri() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) return item.uri;
		}
		return "";
	}

	/**
	 * The seek bar's progress is in milliseconds (showTrack sets its max to the duration in
	 * seconds times 1000); it is sent as SEEK_TO and returns 0 when the bar is missing.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null)
			return getSeekBar().getProgress();
		else
			return 0;
	}

	/**
	 * Looks up the progress bar lazily, like the other view accessors, so it works before any
	 * PROGRESS broadcast has arrived.
	 */
	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	/**
	 * True only for a non-empty filename equal to the shown track's URI.
	 */
	private boolean isCurrentFile(String filename) {
		return (filename != null && filename.length() > 0 && filename.equals(getCurrentUri()));
	}

	/**
	 * Stricter than isPlaylistActive: the service must hold this same playlist and also be
	 * positioned on the shown track.
	 */
	private boolean isCurrentTrackActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
	}

	/**
	 * Used by stop and rewind, which act even when the service is on a different track of this
	 * playlist.
	 */
	private boolean isPlaylistActive() {
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Unlike canDownload, this is true only for a request that is queued or in progress, which is
	 * when a cancel item is offered.
	 */
	private boolean isQueuedOrDownloading(String fromUri) {
		if (audioCacheService == null) return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fromUri);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * The PAUSED status is written to the cache before the intent is sent, so the stored status is
	 * already PAUSED when the service's own broadcast arrives.
	 */
	private void pausePlayback() {
		if (!isCurrentTrackActive()) return;

		if (audioCacheService != null)
			audioCacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);

		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	/**
	 * Installs this playlist in a bound service first, so the TRACK_INDEX sent in the PLAY intent
	 * refers to it. The method then plays directly, plays from the cache, streams, or starts a
	 * download, depending on the item and mode.
	 */
	private void playWithMode(PlaybackMode mode) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) return;

		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) return;

		// Local items and live streams play directly; remote items are played from the cache, streamed or downloaded
		if (item.isLocalFile() || item.isResource() || item.isLiveStream()) {
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			// The current seek bar position is sent as the start point and also stored in the
			// cache, so the two agree when playback begins.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
				audioCacheService.setIndex(item.uri, seekPosition);
			updateStatusText(CacheItem.CacheStatus.PLAYING);
			startAudioService(intent);
		} else if (!item.isLiveStream() && item.isRemote()) {
			// Remote items need the cache service to check for a local copy, so without it the
			// user gets a toast and nothing plays.
			if (audioCacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioCacheService.isInCache(item.uri)) {
				Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
				audioCacheService.setIndex(item.uri, seekPosition);
				CacheItem.CacheStatus newStatus;
				// The label is STREAMING only if the service is already streaming this same file;
				// otherwise a cached file is shown as PLAYING.
				boolean isNowStreaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());
				newStatus = isNowStreaming ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
				updateStatusText(newStatus);
				startAudioService(intent);
			} else if (mode == PlaybackMode.STREAM) {

					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
					audioCacheService.setIndex(item.uri, seekPosition);
					CacheItem.CacheStatus newStatus;
					boolean isNowPlaying = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache());
					newStatus = isNowPlaying ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING;
					updateStatusText(newStatus);
					startAudioService(intent);
			} else if (canDownload(item.uri)) {
				String path = item.uri;

				if (path != null && path.length() > 0) {
					// Downloads are only attempted when external storage is available; otherwise a
					// toast explains why nothing happens.
					if (StorageUtils.isExternalStorageAvailable()) {
						audioCacheService.setIndex(item.uri, getSeekPosition());

						if (!audioCacheService.download(path, true))
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	/**
	 * Clears the visible progress only; the position saved in the cache is left unchanged.
	 */
	private void resetProgress() {
		if (getSeekBar() != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Only a positive saved position is applied; 0 or a missing entry leaves the bar where it is.
	 */
	private void restoreSavedProgress(String filename) {
		if (audioCacheService == null) return;

		int savedPosition = audioCacheService.getIndex(filename);

		if (savedPosition > 0 && getSeekBar() != null) {
			seekBar.setProgress(savedPosition);
			setCurrentTime(TimeFormatter.formatMillis(savedPosition));
		}
	}

	/**
	 * The service is started before it is bound, so it keeps running after onStop unbinds. If it
	 * is already bound, progress syncs at once; otherwise onServiceConnected does that.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else
			syncProgressUi();
	}

	/**
	 * The cache status wins unless it is NONE or there is no cache service. For example, with
	 * fallback PLAYING, a DOWNLOADED file yields DOWNLOADED and an unknown one yields PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState(String currentFile, CacheItem.CacheStatus fallback) {
		CacheItem.CacheStatus result;
		
		if (audioCacheService != null)
			result = audioCacheService.getStatus(currentFile);
		else
			result = CacheItem.CacheStatus.NONE;

		return result != CacheItem.CacheStatus.NONE ? result : fallback;
	}

	/**
	 * Caches the current-time view on first use; the blink runnable also reads this field, so it
	 * acts only once the view has been looked up.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Sets free text on the status line, unlike updateStatusText, which shows the label for a
	 * CacheStatus.
	 */
	private void setStatusMessage(String statusMessage) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(statusMessage);
	}

	/**
	 * Cached view lookup for the total duration label, set by showTrack and syncProgressUi.
	 */
	private void setTotalTime(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Makes index the shown track and fills every view from its AudioItem. It then applies cache
	 * status, duration, saved position, menu items and the service state, and logs a Show Track
	 * event. It returns without changes when there is no playlist or no item at index.
	 */
	private void showTrack(int index) {
		if (playlist == null) return;
		AudioItem audio = playlist.getItem(index);
		if (audio == null) return;

		trackIndex = index;
		String title = audio.title;
		String description = audio.description;
		String date = "";

		// A parseable date is shown relative to now with minute granularity and abbreviations; an
		// unparseable one is shown as the raw string.
		if (audio.date != null && audio.date.length() > 0) {
			Date rawDate = DateParser.parse(audio.date);
			Date currentDate = new Date();

			if (rawDate != null)
				date = DateUtils.getRelativeTimeSpanString(rawDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = audio.date;
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null) titleText.setText(title);

		TextView trackText = (TextView)findViewById(R.id.track_text);

		if (trackIndex != -1 && playlist != null) {
			// The numbers are 1-based, so index 0 of a 12-track playlist passes 1 and 12 to
			// R.string.x_of_y.
			String trackIndexText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (trackText != null) {
				trackText.setText(trackIndexText);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) trackText.setVisibility(View.GONE);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);

		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		// A null description shows the no_description text instead of leaving the previous track's
		// text.
		if (descriptionText != null)
			descriptionText.setText(description == null ? getString(R.string.no_description) : description);

		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView)findViewById(R.id.artist_text);
		String podcastAuthor = "";

		if (podcastAuthor.length() > 0) {
			if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

			if (artistText != null) {
				artistText.setText(podcastAuthor);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) artistHeading.setVisibility(View.GONE);
			if (artistLine != null) artistLine.setVisibility(View.GONE);
			if (artistText != null) artistText.setVisibility(View.GONE);
		}

		updateStatusFor(audio.uri);
		CacheItem.CacheStatus status;

		if (audioCacheService != null)
			status = audioCacheService.getStatus(audio.uri);
		else
			status = CacheItem.CacheStatus.NONE;

		// The download bar stays visible only while the new track is downloading; a missing cache
		// service counts as NONE, so the bar is hidden.
		if (status != CacheItem.CacheStatus.DOWNLOADING) hideDownloadProgress();

		String durationText;
		// audio.duration is in seconds, while the seek bar works in milliseconds: 1800 s gives a
		// max of 1,800,000. A duration of 0 or below leaves the previous max and total label in
		// place.
		if (audio.duration > 0) {
			durationText = TimeFormatter.formatSeconds(audio.duration);
			setTotalTime(durationText);

			if (getSeekBar() != null)
				seekBar.setMax(audio.duration * 1000);
		}

		// The saved position is restored after the max, so it is not clamped.
		restoreSavedProgress(audio.uri);

		updateGotoTrackItem();
		updateMenuItems();

		// Applies the service's current state the same way the STATE_CHANGED receiver does, so a
		// screen opened during playback starts out correct.
		if (audioService != null) {
			boolean playing = audioService.isPlaying();
			updatePlayPauseButtons(playing);

			AudioService.PlaybackState state = audioService.getState();

			if (state == AudioService.PlaybackState.Playing) {
                syncProgressUi();
				startBlinking();
				status = CacheItem.CacheStatus.PLAYING;
				status = resolveCacheState(getCurrentUri(), status);
				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				status = CacheItem.CacheStatus.PAUSED;
				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Stopped) {
				resetProgress();
				startBlinking();
				status = CacheItem.CacheStatus.STOPPED;
				status = resolveCacheState(getCurrentUri(), status);
				updateStatusText(status);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();

					if (playlist != null) {
						AudioItem currentAudio = playlist.getItem(trackIndex);

						if (currentAudio != null && currentAudio.isRemote()
							&& (audioCacheService == null || !audioCacheService.isInCache(currentAudio.uri))) {

							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}

		// The analytics category includes this activity's name, looked up with analyticsId, and
		// the label is the track title.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
	}

	private void stopBlinking() {
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void startBlinking() {
		if (blinkTimer == null || currentTimeText == null)
			return;

		blinkTimer.stop();
		currentTimeText.setVisibility(View.VISIBLE);
	}

	/**
	 * The go-to-current-track item is shown only when the service is bound, a track is shown, this
	 * playlist is active and the playlist's current track differs from the one on screen. The menu
	 * is invalidated only when visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (gotoCurrentTrackItem == null) return;

		boolean visible = gotoCurrentTrackItem.isVisible();
		boolean shouldShow = true;

		if (audioService == null || trackIndex == -1 || !isPlaylistActive()
			|| (playlist != null && playlist.getCurrentIndex() == trackIndex))

			shouldShow = false;

		if (visible != shouldShow) {
			gotoCurrentTrackItem.setVisible(shouldShow);
			supportInvalidateOptionsMenu();
		}
	}

	private void updateMenuItems() {
		// Without a cache service or playlist, all three download-related items are hidden,
		// invalidating the menu only if one of them was visible.
		if (audioCacheService == null || playlist == null) {
			boolean shouldInvalidate = false;

			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				shouldInvalidate = true;
			}

			if (shouldInvalidate) supportInvalidateOptionsMenu();
			return;
		}

		String currentUri = getCurrentUri();
		AudioItem item = playlist.getItem(trackIndex);
		// Downloadable means a remote item not yet in the cache; local files and cached copies
		// never offer download or cancel.
		boolean isDownloadable = (item != null && item.isRemote() && !audioCacheService.isInCache(currentUri));
		boolean shouldInvalidate = false;

		if (downloadItem != null) {
			boolean visible = downloadItem.isVisible();
			boolean shouldShow = (isDownloadable && canDownload(currentUri))
				? true
				: false;

			if (visible != shouldShow) {
				downloadItem.setVisible(shouldShow);
				shouldInvalidate = true;
			}
		}

		if (cancelDownloadItem != null) {
			boolean visible = cancelDownloadItem.isVisible();
			// The cancel item here requires DOWNLOADING, while onPrepareOptionsMenu, which runs
			// after the invalidation, also shows it for QUEUED.
			boolean shouldShow = (isDownloadable && audioCacheService != null && audioCacheService.getStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING)
				? true
				: false;

			if (visible != shouldShow) {
				cancelDownloadItem.setVisible(shouldShow);
				shouldInvalidate = true;
			}
		}

		if (deleteItem != null) {
			boolean visible = deleteItem.isVisible();
			boolean shouldShow = (item != null && item.isRemote() && audioCacheService.isInCache(currentUri))
				? true
				: false;

			if (visible != shouldShow) {
				deleteItem.setVisible(shouldShow);
				shouldInvalidate = true;
			}
		}

		// One invalidation covers all changed items; it rebuilds the menu, and
		// onPrepareOptionsMenu sets the final visibility.
		if (shouldInvalidate) supportInvalidateOptionsMenu();
	}

	/**
	 * Besides swapping which button is visible, this replaces the click listener on the shared
	 * buttons container, so tapping that area pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Does nothing without a cache service, leaving the current label in place.
	 */
	private void updateStatusFor(String filename) {
		if (audioCacheService == null) return;

		CacheItem.CacheStatus status = audioCacheService.getStatus(filename);
		updateStatusText(status);
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label from
	 * CacheStatus.getLabel.
	 */
	private void updateStatusText(CacheItem.CacheStatus status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText == null) return;

		if (status == CacheItem.CacheStatus.STOPPED
			|| status == CacheItem.CacheStatus.READY) {

			statusText.setText("");
		} else {
			statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Lazy lookup; callers that get a non-null result then use the seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Always looks up the seek bar again, since onStop clears the field. For the live track it
	 * shows the service's duration and position and starts the one-second poll; otherwise it shows
	 * the position saved in the cache. It reinstalls the seek listener and updates the buttons.
	 */
	private void syncProgressUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) return;

		boolean isNowPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex;

		if (audioService.isPrepared() && isNowPlaying) {
			// The service's duration becomes the max here, replacing the estimate showTrack
			// derived from the item's duration.
			seekBar.setMax(audioService.getDuration());
			int seekPosition = audioService.getPosition();

			if (seekPosition > 0) {
				seekBar.setProgress(seekPosition);
				setCurrentTime(TimeFormatter.formatMillis(seekPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}

			int durationSeconds = audioService.getDuration();
			// getDuration is formatted as milliseconds, the same unit as the positions.
			setTotalTime(durationSeconds > 0 ? TimeFormatter.formatMillis(durationSeconds) : "0:00");

			// progressUpdater keeps itself going only while the service stays playing, so it is
			// started here only when playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		} else {
			AudioItem audio = null;

			if (playlist != null)
				audio = playlist.getItem(trackIndex);

			if (audioCacheService != null && audio != null) {
				int savedPosition = audioCacheService.getIndex(audio.uri);

				if (savedPosition > 0) {
					seekBar.setProgress(savedPosition);
					setCurrentTime(TimeFormatter.formatMillis(savedPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				// Without a cache or a track the bar is zeroed but the time label is left as it
				// was.
				seekBar.setProgress(0);
			}
		}

		// Only user drags act: the service seeks only when it is on this track, but the position
		// is always saved, so dragging a stopped episode sets where the next PLAY starts through
		// getSeekPosition.
		seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (!fromUser || audioService == null) return;

				boolean isNowPlaying = (playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentIndex == trackIndex);

				if (isNowPlaying)
					audioService.seekTo(progress);

				setCurrentTime(TimeFormatter.formatMillis(progress));

				if (audioCacheService != null)
					audioCacheService.setIndex(getCurrentUri(), progress);
			}
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
		});

		// The pause button shows only when the service is playing this exact track, not just any
		// track.
		boolean playing = audioService.isPlaying();
		boolean isCurrentAudio = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

		updatePlayPauseButtons(playing && isCurrentAudio);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38568_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * The class names this activity treats as its navigation parents come from the
	 * activity_000_classes resource array.
	 */
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared static checker with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	/**
	 * Item IDs 11 to 19 are the ones onCreateContextMenu adds. Download actions go straight to a
	 * bound cache service, or are sent as AudioCacheService intents when it is not bound.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		int itemId = item.getItemId();

		switch (itemId) {
			case 11:
				if (playlist == null) return true;
				AudioItem audio = playlist.getItem(trackIndex);
				if (audio == null) return true;

				// A fresh request code keeps this PendingIntent from being merged with one built
				// earlier for another track.
				int requestCode = RequestCodes.next();
				PendingIntent playPendingIntent =
					Podcast38568.buildPlayPendingIntent(this, playlist, trackIndex, audio.title, requestCode);

				// Download-and-play passes the PendingIntent so the cache can start playback once
				// the file arrives; the unbound path carries it in AUTOPLAY_INTENT.
				if (audioCacheService != null) {
					audioCacheService.startDownload(getCurrentUri(), false, true, playPendingIntent);
				} else {
					Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
					serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playPendingIntent);
					startService(serviceIntent);
				}

				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38568");
				break;

			case 12:

				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(intent);
				}

				break;

			case 13:

				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());

				break;

			case 15:
				// Plays in the preferred mode, while item 14 below always streams.
				playWithMode(playerMode);

				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38568");
				break;

			case 14:
				playWithMode(PlaybackMode.STREAM);

				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38568");
				break;

			case 16:

				// Pause is sent only when the service is on the shown track, which pausePlayback
				// also checks.
				if (isCurrentTrackActive()) pausePlayback();

				break;

			case 17:

				// Stop applies whenever this playlist is active, even if the service is on a
				// different track than the one shown.
				if (isPlaylistActive()) {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				break;

			case 18:

				if (isPlaylistActive()) {
					// Rewind seeks the live track to 0 and clears the saved position of the
					// playlist's current item; the shown seek bar is reset only if that item is
					// also the track on screen.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentAudio = playlist.getCurrentItem();

						if (currentAudio != null)
							audioCacheService.setIndex(currentAudio.uri, 0);
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				break;

			case 19:

				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				break;

			default:
				return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The base class is set up before any view lookups; the layout comes from setContentView
		// below.
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38568_activity_title);

		// Inflates the episode controls into the stub; setInflatedId(ViewStub.NO_ID) lets the
		// inflated layout keep its own root ID.
		ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);

		if (musicControlsView != null) {
			musicControlsView.setLayoutResource(R.layout.episode_controls);
			musicControlsView.setInflatedId(ViewStub.NO_ID);
			View inflatedView = musicControlsView.inflate();
			if (inflatedView == null) musicControlsView.setVisibility(View.GONE);
		}

		// The play, pause and container views are registered for the context menu, so a long press
		// opens the playback options.
		if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) registerForContextMenu(buttonsView);

		if (analyticsId == -1)
			analyticsId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38568");

		// Only trackIndex is restored here; onStart loads the playlist and then shows that saved
		// track.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();

			if (intent != null) {
				int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38568_PlaylistManager.getCurrentPlaylist();
				showTrack(intentIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Makes the hardware volume keys adjust music volume while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 asks applyThemeColor to read the text color from the toolbar theme.
		applyThemeColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		// Without a cache service or playlist the menu has only its header, because every item
		// depends on knowing the cache status.
		if (audioCacheService == null || playlist == null) return;
		AudioItem audio = playlist.getItem(trackIndex);

		// Remote files not yet cached get download, cancel and stream items; local or already
		// cached files go to the else branch with plain play, pause and stop.
		if (audio != null && audio.isRemote() && !audioCacheService.isInCache(getCurrentUri())) {
			if (downloadAllowed && canDownload(getCurrentUri())) {
				addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentUri()))
				addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);

			String currentUri = getCurrentUri();
			CacheItem.CacheStatus status = null;
			boolean canStream = false;

			if (audioCacheService != null)
				status = audioCacheService.getStatus(currentUri);

			// Streaming is offered for any status other than these five, for example NONE, QUEUED,
			// CANCELLED or ERROR.
			canStream = (status != CacheItem.CacheStatus.STREAMING
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING
				&& status != CacheItem.CacheStatus.PAUSED);

			if (canStream)
				addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);

			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService == null) {
				// When audioService is null, isCurrentTrackActive() is false, so the condition is
				// true and isPlaying is never reached.
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);

				if (isCurrentTrackActive() && audioService.isPlaying())
					addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
			}
		}

		// Rewind is offered only after the bar has moved past zero.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);

		// audioCacheService is non-null here because of the early return above; delete is offered
		// only for a cached copy.
		if (audioCacheService.isInCache(getCurrentUri()))
			addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		// The item references are kept for updateMenuItems and updateGotoTrackItem; invalidating
		// the menu runs this method again and replaces them.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// With sharing enabled the share item is always shown in the toolbar with the share icon;
		// otherwise it is removed from the menu.
		if (showShareItem) {
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Handles a new intent when the activity is reused: the manager's current playlist is adopted
	 * if present, and the intent's track is shown; a missing TRACK_INDEX (-1) leaves the screen
	 * unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent == null) return;

		setIntent(intent);
		Playlist newPlaylist = Podcast38568_PlaylistManager.getCurrentPlaylist();

		if (newPlaylist != null)
			playlist = newPlaylist;

		int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (intentIndex != -1) showTrack(intentIndex);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		int itemId = item.getItemId();

		switch (itemId) {
			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				break;

			case R.id.goto_current_track:

				if (playlist != null) {
					int index = playlist.getCurrentIndex();

					if (index != -1) {
						showTrack(index);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				break;

			// Builds the share text as the title, then an optional parenthesised part, then the
			// URI. For example, title T, artist A and album B give "T (A, B) <uri>"; a date alone
			// goes in the brackets without a comma, and an unparseable date adds nothing.
			case R.id.share:
				String message = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem audio = playlist.getItem(trackIndex);

					if (audio != null) {
						String audioTitle = audio.title;
						String audioArtist = audio.artist;
						String audioAlbum = audio.album;
						String audioDateString = audio.date;

						boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
						boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
						boolean hasDate = (audioDateString != null && audioDateString.length() > 0);

						if (hasArtist || hasAlbum || hasDate) {
							audioTitle += " (";

							if (hasArtist) {
								audioTitle += audioArtist;

								if (hasAlbum)
									audioTitle += ", " + audioAlbum;

								if (hasDate) {
									Date rawDate = DateParser.parse(audioDateString);

									if (rawDate != null)
										audioTitle += ", " + DateUtils.formatDateTime(this, rawDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasAlbum) {
								audioTitle += audioAlbum;

								if (hasDate) {
									Date rawDate = DateParser.parse(audioDateString);

									if (rawDate != null)
										audioTitle += ", " + DateUtils.formatDateTime(this, rawDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							} else if (hasDate) {
								Date rawDate = DateParser.parse(audioDateString);
								if (rawDate != null) audioTitle += DateUtils.formatDateTime(this, rawDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}

							audioTitle += ")";
						}

						audioTitle += " ";
						audioTitle += audio.uri;
						message = audioTitle;
					}

					title = message;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The assembled text is wrapped by R.string.listening_to before it is handed to a
				// plain-text ACTION_SEND chooser.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				break;

			case R.id.download:

				if (audioCacheService != null) {
					audioCacheService.download(getCurrentUri(), false);
				} else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(intent);
				}

				break;

			case R.id.cancel_download:

				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentUri());

				break;

			case R.id.rewind:

				// Same rewind as context item 18: the saved position is cleared for the playlist's
				// current item, and the UI is reset only if that item is the one on screen.
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null) {
						AudioItem currentAudio = playlist.getCurrentItem();

						if (currentAudio != null)
							audioCacheService.setIndex(currentAudio.uri, 0);
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				break;

			case R.id.delete:

				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
					startService(intent);
				}

				break;

			case R.id.stop:

				// The service is stopped only when this playlist is the active one, so another
				// playlist's playback is never stopped from here.
				if (isPlaylistActive()) {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}

				break;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Runs after every invalidation and sets the final visibility of the items updated elsewhere.
	 * The go-to item needs this playlist active with a current index other than the shown one, and
	 * the cancel item shows for both QUEUED and DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isNowPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));
				int index = playlist.getCurrentIndex();
				boolean visible = (isNowPlaying && index != -1 && index != trackIndex);
				gotoCurrentTrackItem.setVisible(visible);
			} else {
				gotoCurrentTrackItem.setVisible(false);
			}
		}

		// The static downloadAllowed flag, a bound cache and a playlist are all needed; otherwise
		// the download, cancel and delete items are hidden.
		if (downloadAllowed && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem audio = playlist.getItem(trackIndex);
			boolean isDownloadable = (audio != null && audio.isRemote() && !audioCacheService.isInCache(uri));

			if (downloadItem != null)
				downloadItem.setVisible(isDownloadable && canDownload(uri));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));

			if (deleteItem != null)
				deleteItem.setVisible(audio != null && audio.isRemote() && audioCacheService.isInCache(uri));
		} else {
			if (downloadItem != null) downloadItem.setVisible(false);
			if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
			if (deleteItem != null) deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only the index is saved; the playlist itself is reloaded from
		// Podcast38568_PlaylistManager in onStart.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// An existing playlist is kept across stops, so one adopted from the service in
		// onServiceConnected stays in use.
		if (playlist == null)
			playlist = Podcast38568_PlaylistManager.getCurrentPlaylist();

		if (playlist != null) {
			// A restored or previously shown track takes priority over the intent's TRACK_INDEX.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			} else {
				Intent intent = getIntent();

				if (intent != null) {
					int intentIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentIndex != -1) showTrack(intentIndex);
				}
			}
		}

		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// The player is bound without being started, so it stops with its last client unless
		// playback started it through startAudioService.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound, so it outlives this activity. If it is
		// already bound, only the current and preloaded cache files are selected again.
		if (!cacheBound && !cacheStarted) {
			cacheStarted = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheBound && audioCacheService != null) {
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38568_cache.dat");
		}

		// Each receiver is registered only when its field is null; onStop unregisters it and nulls
		// the field, so each start registers exactly once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		// Runs even before the services connect: it then finds the seek bar and returns early
		// because audioService is null, and the connection calls it again later.
		syncProgressUi();
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// The cache is saved before the reference is cleared below, while audioCacheService may
		// still be set.
		AudioCacheService.saveCache(this, audioCacheService);

		// A pending bind is also undone, since bindService was already called for it; then the
		// flags are reset so the next onStart binds again.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheStarted) {
			unbindService(audioCacheConnection);
			cacheBound = false;
			cacheStarted = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// These cached views are dropped so the next start looks them up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int baseColor, int textColor) {
		// A base color of -1 leaves the controls and header backgrounds unchanged, while the text
		// color is still applied.
		if (baseColor != -1) {
			toolbarColor = baseColor;

			LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor);

			LinearLayout episodeHeaderLayout = (LinearLayout)findViewById(R.id.episode_header);

			if (episodeHeaderLayout != null)
				episodeHeaderLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColor(textColor);
	}

	/**
	 * With -1 the text color of the toolbar theme is used, and if there is no toolbar_theme
	 * attribute the previous themeColor stays. The color then tints the play and pause icons with
	 * SRC_IN and colors the time, status, track and date labels.
	 */
	private void applyThemeColor(int prospectiveColor) {
		// -1 means: take the color from the toolbar theme
		if (prospectiveColor == -1) {
			int styleResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (styleResId != 0) {
				Context themedContext = ThemeUtils.createThemedContext(this, styleResId);
				prospectiveColor = ThemeUtils.getTextColor(themedContext);
				themeColor = prospectiveColor;
			}
		} else {
			themeColor = prospectiveColor;
		}

		ImageView playButtonView = (ImageView)findViewById(R.id.play);
		if (playButtonView != null)
			playButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseButtonView = (ImageView)findViewById(R.id.pause);
		if (pauseButtonView != null)
			pauseButtonView.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) currentTimeView.setTextColor(themeColor);

		TextView statusTextView = (TextView)findViewById(R.id.status_text);
		if (statusTextView != null) statusTextView.setTextColor(themeColor);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) totalTimeView.setTextColor(themeColor);

		TextView trackTextView = (TextView)findViewById(R.id.track_text);
		if (trackTextView != null) trackTextView.setTextColor(themeColor);

		TextView dateTextView = (TextView)findViewById(R.id.date_text);
		if (dateTextView != null) dateTextView.setTextColor(themeColor);
	}

	@Override
	protected void setContentView() {
		// Supplies the episode layout to the base activity's setContentView hook.
		setContentView(R.layout.audio_episode_main);
	}
}
