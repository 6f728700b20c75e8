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

import com.E.L.I.lab.dev3939.andapps101.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps101.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Activity used to play and download a Podcast episode.
 */
public class Podcast38576_Episode extends AndromoActivity {

	/** Receives playback status and position changes from the audio service. */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// service is reporting its state
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				// The value is 0 when the extra is absent, and 0 never equals the 2 this activity
				// sets on the service, so such broadcasts take the idle branch below.
				final int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

				// if this is the container for the playing track and we're on that index, update the display
				if (playerType == 2 && playlist != null && item != null
						&& playlist.getCurrentIndex() == trackIndex
						&& item.isSameAs(playlist.getCurrentItem())) {
					// state must be the exact name of a PlaybackState constant. Enum.valueOf
					// throws on an unknown name and on a missing (null) extra.
					applyPlaybackState(AudioService.PlaybackState.valueOf(state));
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				}

				else {
					// Any STATE_CHANGED that is not about this exact track resets the screen to
					// its idle look: progress at 0:00, play button shown, time blinking. That
					// covers other player types, other playlist indexes and other items.
					resetProgress();
					setControlsVisible(false);
					startTimeBlink();
				}
			}

			// reports progress while playing
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				if (isCurrentFile(file)) {
					// Positions share the seek bar's units. showTrack sets the bar's max to
					// durationSeconds * 1000, so a 1800 s episode gives a max of 1,800,000.
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					// synchronize cache index while playing
					if (audioCacheService != null) {
						audioCacheService.setIndex(file, position);
					}
				}
			}

			// service is reporting a new track has started
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
				// The index is -1 when the extra is absent. showTrack ignores any index for which
				// the playlist returns no item, so the view then stays as it is.
				int newIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

				// update the view if this is a different track
				if (newIndex != trackIndex) {
					showTrack(newIndex);
				}
			}

			// service is reporting an error
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				// update the status to show this error
				if (audioService != null) {
					// The error is shown only while the audio service is bound.
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}

	/** Receives status updates from the audio cache service. */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();

			// service is reporting that a cache file has been loaded (may not be the one we need)
			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				final String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				if (fileName != null && (fileName.equals("audio_cache.dat")
						|| fileName.equals("Podcast38576_cache.dat"))) {
					updateMenuItems();
				}
			}

			// service is reporting a new download is starting
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				// The length check keeps a broadcast without a URI from matching getCurrentFile,
				// which returns an empty string when no track is selected. The same guard comes
				// before every URI comparison in these receivers.
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					if (fromUri.equals(currentFile)) {
						updateMenuItems();
					}
				}
			}

			// service is reporting a download has finished
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					if (fromUri.equals(currentFile)) {
						// ALREADY_IN_CACHE is handled as a finished download. The bar is hidden,
						// DOWNLOADED is shown, and the status, with the position when the service
						// is on this track, is written to the cache index.
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheStatus.DOWNLOADED);

						// update the active index
						updateCacheStatus(fromUri, CacheStatus.DOWNLOADED);
					}
				}
			}

			// service is reporting that the file has been deleted
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					if (fromUri.equals(currentFile)) {
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null) {
							// The deletion message stays for 4500 ms before the real status
							// replaces it. The services are read when the runnable runs, not now,
							// because onStop may have unbound them in between.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused()) {
											setStatusText(CacheStatus.PAUSED);
										}
										else if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFile()));
										}
									}
									else if (audioCacheService != null) {
										setStatusText(audioCacheService.getStatus(getCurrentFile()));
									}
									updateMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast38576_Episode.this,
								context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}

			// service is reporting that an individual file download has been cancelled
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					if (fromUri.equals(currentFile)) {
						setStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}

			// service is reporting an error for an individual file
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					if (fromUri.equals(currentFile)) {
						String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							// A non-empty message is shown through error_message; otherwise the
							// generic ERROR label is used.
							setStatusMessage(context.getString(R.string.error_message, error));
						}
						else {
							setStatusText(CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}

			// service is reporting an individual file status change
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					// if it's the current track
					if (fromUri.equals(currentFile)) {
						String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
						if (status != null) {
							// The extra must name a CacheStatus constant exactly, or valueOf
							// throws.
							CacheStatus cs = CacheStatus.valueOf(status);
							setStatusText(cs);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/** Receives status updates from the file downloader service. */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					if (fromUri.equals(currentFile)) {
						long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);

						// A total of 0 means the size is unknown. In that case only the byte count
						// is shown and the progress bar keeps its last values. Both numbers go
						// through the same conversion, so the bar's ratio stays progress to total.
						if (total > 0) {
							setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total,
									context.getString(R.string.downloading_x_of_y_bytesize)));
							updateDownloadProgress(TimeFormatter.toProgressUnits(progress),
									TimeFormatter.toProgressUnits(total));
						}
						else {
							setStatusMessage(TimeFormatter
									.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}
						updateMenuItems();
					}
				}
			}

			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					if (fromUri.equals(currentFile)) {
						setStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}

			// file downloader is reporting an error
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					// get the current file name
					String currentFile = getCurrentFile();

					if (fromUri.equals(currentFile)) {
						String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
						if (error != null && error.length() > 0) {
							setStatusMessage(context.getString(R.string.error_message, error));
						}
						else {
							setStatusText(CacheStatus.ERROR);
						}
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}
	private final class PauseClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	private final class PlayClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			playTrack(playbackMode);

			// log the event
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38576");
		}
	}

	/** Whether we can use downloading for the episodes. */
	private static boolean downloadEnabled = true;

	private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean cacheBound;
	private boolean cacheBinding;
	private AudioCacheService audioCacheService;

	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/** Whether the next blink tick shows the time view. */
	private boolean blinkOn;

	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	// The playlist to play.
	private Playlist playlist;

	// Menu items whose state is maintained as the activity state changes.
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/** Progress bar used for showing download progress. */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView statusView;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	private boolean serviceBound;
	private boolean serviceBinding;

	/** The source ID of this podcast, looked up by its class name. */
	int shareSourceId = -1;

	/** The index of the selected track. */
	private int trackIndex = -1;

	/** Whether to show share action. */
	private boolean showShare = true;

	/** The mode to use for playing podcasts. */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/** Used to post delayed status updates. */
	private final Handler handler = new Handler();

	/**
	 * The color for the controls and UI text. Replaced either by the swatch text color
	 * or by the color of the toolbar theme.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	private PlayClickListener playClickListener = new PlayClickListener();

	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ServiceConnection playServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			if (audioService == null) {
				return;
			}

			serviceBound = true;

			// get the seek bar view
			refreshSeekBar();

			// if we have a new playlist and there are no tracks in the current service
			// or the user requested to set the playlist on the existing service
			if (playlist != null) {
				// If the service's list is busy and left alone, this screen keeps its own
				// playlist. isPlaylistPlaying and isCurrentTrackActive then stay false, so the
				// controls here do not act on the other list.
				Playlist svcPl = audioService.getPlaylist();
				if (svcPl == null || svcPl.size() == 0) {
					// we're changing the playlist and type of player
					audioService.setPlaylist(playlist);
					// playerType is written with every playlist this screen installs. The state
					// receiver only updates the display for STATE_CHANGED broadcasts that carry
					// this same value.
					audioService.playerType = 2;
				}
				// if the service's list is the same as the one selected, use the service's list
				else if (playlist.isSamePlaylist(svcPl)) {
					// set our internal playlist to match the other list (to ensure that we get changes
					// to the current index from getCurrentIndex);
					playlist = svcPl;
				}
				else if (svcPl.state == AudioService.PlaybackState.Preparing
						|| svcPl.state == AudioService.PlaybackState.Playing
						|| svcPl.state == AudioService.PlaybackState.Paused) {
					// can't change it right now
				}
				else {
					// replace the service playlist
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// make sure we have current menu
				supportInvalidateOptionsMenu();

				// if this is the track that is loaded in the service and it is paused
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem plItem = playlist.getCurrentItem();
					if (plItem != null) {
						if (plItem.isSameAs(audioService.getCurrentItem())) {
							stopTimeBlink();
						}
					}
				}
			}

			// if we don't have a playlist
			else {
				// if the service has a playlist
				Playlist svcPl = audioService.getPlaylist();
				if (svcPl != null && svcPl.size() > 0) {
					// and it is a podcast, update from the service list
					if (audioService.getPlayerType() == 2) {
						String cls = Podcast38576_Episode.this.getClass().getName();
						// if there's a match
						if (cls.equals(svcPl.ownerClassName) || cls.contains(svcPl.ownerName)) {
							// use that list
							playlist = svcPl;

							// update the current track
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			serviceBound = false;
			audioService = null;
		}
	};
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName cn, IBinder binder) {
			// get the service reference
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			// This is set even when the service reference came back null, so onStart will not bind
			// again until onStop clears it.
			cacheBound = true;

			if (audioCacheService != null) {
				// set the cache files to use
				audioCacheService.setCurrentFile("audio_cache.dat");
				// The same two cache files are set again in onStart when the service is already
				// bound.
				audioCacheService.preloadFile("Podcast38576_cache.dat");

				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						showCacheStatus(item.uri);

						// The stored cache position is applied only when the service is not on
						// this track. Otherwise refreshSeekBar shows the service's live position,
						// which the stored index would overwrite.
						boolean isPlaylistPlaying = false;
						if (audioService != null) {
							Playlist svcPl = audioService.getPlaylist();
							isPlaylistPlaying = playlist.isSamePlaylist(svcPl)
									&& audioService.currentIndex == trackIndex;
						}

						if (!isPlaylistPlaying) {
							restoreProgress(item.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName cn) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/** Timer used to blink the current time view. */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

		@Override
		public void run() {
			if (timeCurrentView != null) {
				// Each tick flips visibility, so one on-off cycle takes two ticks. Without a time
				// view the state does not advance.
				timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/** Used to incrementally refresh the progress bar during playback. */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// The runnable reposts itself every 1000 ms only while playing. Once paused or
			// stopped, the chain ends and refreshSeekBar must start it again. A position of 0 or
			// less shows 0:00.
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isPlaylistPlaying = false;
					if (playlist != null) {
						isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					}

					boolean isTrackPlaying = isPlaylistPlaying && audioService.currentIndex == trackIndex;

					if (isTrackPlaying) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				
					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000L);
					}
				}
			}
		}
	};

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	/**
	 * The cache's status wins unless it is NONE. For example, DOWNLOADED is shown as it is, while
	 * NONE or an unbound cache falls back to def.
	 */
	private CacheStatus resolveCacheStatus(String file, CacheStatus def) {
		CacheStatus status = (audioCacheService != null) ? audioCacheService.getStatus(file) : CacheStatus.NONE;
		return status != CacheStatus.NONE ? status : def;
	}
	private void applyToolbarColor(int swatchTextColor) {
		int color = swatchTextColor;
		// -1 means there is no swatch text color, so the theme's toolbar color is used instead. If
		// the theme attribute does not resolve, toolbarTint keeps its previous value, initially
		// 0xDFFFFFFF.
		if (color == -1) {
			int attr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attr != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, attr));
				toolbarTint = color;
			}
		}
		else {
			toolbarTint = color;
		}

		ImageView imageview = (ImageView) findViewById(R.id.play);
		if (imageview != null) {
			imageview.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		imageview = (ImageView) findViewById(R.id.pause);
		if (imageview != null) {
			imageview.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView textview = (TextView) findViewById(R.id.time_current);
		if (textview != null) {
			textview.setTextColor(toolbarTint);
		}

		textview = (TextView) findViewById(R.id.status_text);
		if (textview != null) {
			textview.setTextColor(toolbarTint);
		}

		textview = (TextView) findViewById(R.id.time_total);
		if (textview != null) {
			textview.setTextColor(toolbarTint);
		}

		textview = (TextView) findViewById(R.id.track_text);
		if (textview != null) {
			textview.setTextColor(toolbarTint);
		}

		textview = (TextView) findViewById(R.id.date_text);
		if (textview != null) {
			textview.setTextColor(toolbarTint);
		}
	}

	/**
	 * Starts the audio service with the given intent and binds to it if not yet bound.
	 * @param svcIntent The intent to send to the service.
	 */
	private void startAndBind(Intent svcIntent) {
		// Starting the service before binding keeps it alive after onStop unbinds it. When the
		// service is already bound, onServiceConnected will not fire again, so the seek bar is
		// refreshed here instead.
		startService(svcIntent);
		if (!serviceBound) {
			serviceBinding = true;
			bindService(svcIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
			return;
		}
		refreshSeekBar();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38576_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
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
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent svcIntent;
		// Item IDs 11 to 19 must match those added in onCreateContextMenu. Only the play actions
		// break out of the switch to log a play event: 11 once a download has been requested, plus
		// 14 and 15. All others return directly.
		switch (item.getItemId()) {
			// download and play
			case 11:
				// we can only prime play if we have a playlist
				if (playlist != null) {
					AudioItem podItem = playlist.getItem(trackIndex);
					if (podItem != null) {
						// assign a new request code to use in playing this track
						int requestCode = RequestCodes.next();

						// set up next action
						PendingIntent nextAction = Podcast38576.createPlayIntent(this, playlist, trackIndex,
								podItem.title, requestCode);

						// download the file and play it
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFile(), false, true, nextAction);
							break;
						}
						// This is the fallback when the cache service is not bound. The same
						// download, with autoplay and the follow-up play intent, is requested
						// through an intent.
						svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
						svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
						svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", nextAction);
						startService(svcIntent);
						break;
					}
				}
				return true;

			// download
			case 12:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFile(), false);
					return true;
				}
				svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
				svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
				startService(svcIntent);
				return true;

			// cancel download
			case 13:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFile());
				}
				return true;

			// stream
			case 14:
				playTrack(PlaybackMode.STREAM);
				break;

			// play using the preferred mode
			case 15:
				playTrack(playbackMode);
				break;

			// pause
			case 16:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;

			// stop
			case 17:
				if (isPlaylistPlaying()) {
					svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(svcIntent);
				}
				return true;

			// rewind
			case 18:
				if (isPlaylistPlaying()) {
					// isPlaylistPlaying has already checked audioService for null. The stored
					// index is cleared for the playlist's current item, while the bar is reset
					// only if that item is also the one shown.
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setIndex(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;

			// delete
			case 19:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFile());
					return true;
				}
				svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
				startService(svcIntent);
				return true;

			default:
				return super.onContextItemSelected(item);
		}

		// log the play event
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast38576");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// let the main class do its thing
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// set activity title
		setToolbarTitle(R.string.Podcast38576_activity_title);

		// inflate the controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflater = stub.inflate();
			if (inflater == null) {
				// set view hidden so that it won't take up space
				stub.setVisibility(View.GONE);
			}
		}

		// get the play view
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		// get the pause view
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		// get the buttons layout view
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// get the source ID of this podcast
		if (shareSourceId == -1) {
			// Looked up once; -1 marks a source ID not yet resolved.
			shareSourceId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38576");
		}

		// if we're repainting
		if (savedInstanceState != null) {
			// get the current track index
			trackIndex = savedInstanceState.getInt("Track");

			// if the playlist was loaded successfully
			if (playlist != null && trackIndex != -1) {
				// show it
				showTrack(trackIndex);
			}
		}

		// if we didn't get a track index
		if (playlist != null && trackIndex == -1) {
			// get track selected from intent passed in
			Intent intent = getIntent();
			if (intent != null) {
				// and show
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38576_PlaylistManager.getLoadedPlaylist();
				showTrack(trackIndex);
			}
		}

		// show the ad
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Volume keys adjust the music stream on this screen, even when nothing is playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set the default colors
		applyToolbarColor(-1);
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Actions are offered only when the cache service is bound and a playlist is loaded;
		// otherwise the menu holds just its header.
		if (audioCacheService != null && playlist != null) {
			AudioItem podItem = playlist.getItem(trackIndex);

			// if the track can't be downloaded or is already in the cache
			if (podItem == null || !podItem.isDownloadable() || audioCacheService.isInCache(getCurrentFile())) {
				if (audioService == null) {
					// offer play unless the current track is already playing
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				}
				else {
					if (!isCurrentTrackActive() || !audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			else {
				if (downloadEnabled && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile())) {
					addMenuItem(menu, 13,
							R.string.audio_context_menu_cancel_download);
				}

				// offer streaming only when the file isn't already streaming, downloading,
				// downloaded, playing or paused
				String file = getCurrentFile();
				CacheStatus cs = audioCacheService != null ? audioCacheService.getStatus(file) : CacheStatus.NONE;
				// Streaming is still offered for statuses outside this list, such as NONE, QUEUED,
				// CANCELLED or ERROR.
				boolean streamable = (cs != CacheStatus.STREAMING && cs != CacheStatus.DOWNLOADING
						&& cs != CacheStatus.DOWNLOADED && cs != CacheStatus.PLAYING && cs != CacheStatus.PAUSED);
				if (streamable) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}

			// Rewind needs a slider position above 0. The handler then acts only if the service is
			// on this playlist.
			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.isInCache(getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so later state changes can toggle these items without rebuilding the menu. They are
		// reassigned whenever the menu is created again.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShare) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				// insist on showing (as action) rather than only populating overflow menu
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
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes onStart read this intent's TRACK_INDEX rather than the one that
			// created the activity.
			setIntent(intent);

			// get the playlist that was selected
			Playlist loadedPlaylist = Podcast38576_PlaylistManager.getLoadedPlaylist();
			// If the manager has no loaded playlist, the current one stays in place.
			if (loadedPlaylist != null) {
				playlist = loadedPlaylist;
			}
		
			// get the track index selected
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

			// update UI if applicable
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		Intent intent = null;
		
		// show activity settings
		if (id == R.id.preferences) {
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		}

		// go to the currently playing or paused episode
		if (id == R.id.goto_current_track) {
			if (playlist != null) {
				// -1 means the playlist has no current track.
				int trackIndex = playlist.getCurrentIndex();
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;
		}

		// download the current track
		if (id == R.id.download) {
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFile(), false);
			}
			else {
				Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
				svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
				startService(svcIntent);
			}
			return true;
		}

		// cancel downloading of the current file
		if (id == R.id.cancel_download) {
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFile());
			}
			return true;
		}

		// delete the current file
		if (id == R.id.delete) {
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFile());
			}
			else {
				Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
				startService(svcIntent);
			}
			return true;
		}

		// share
		if (id == R.id.share) {
			// get a label to use to share the track
			String eventText = "";
			// The share text takes the form "title (name, author, date) uri", dropping absent
			// parts. Only a name gives "Ep 5 (Show) uri", and none of the three gives "Ep 5 uri".
			// Without a playlist or an item, the activity title is shared instead.
			String trackName = getTitle().toString();

			if (playlist != null) {
				AudioItem podItem = playlist.getItem(trackIndex);
				if (podItem != null) {
					String trackTitle = podItem.title;
					String podcastName = podItem.album;
					String podcastAuthor = podItem.artist;
					String pubDate = podItem.date;

					boolean hasPodcastName = (podcastName != null && podcastName.length() > 0);
					boolean hasPodcastAuthor = (podcastAuthor != null && podcastAuthor.length() > 0);
					boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
					if (hasPodcastName || hasPodcastAuthor || hasPubDate) {
						trackTitle += " (";
						if (hasPodcastName) {
							trackTitle += podcastName;
							if (hasPodcastAuthor) {
								trackTitle += ", " + podcastAuthor;
							}
							if (hasPubDate) {
								Date dt = DateParser.parse(pubDate);
								if (dt != null) {
									trackTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasPodcastAuthor) {
							trackTitle += podcastAuthor;
							if (hasPubDate) {
								Date dt = DateParser.parse(pubDate);
								if (dt != null) {
									trackTitle += ", " + DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						}
						else if (hasPubDate) {
							Date dt = DateParser.parse(pubDate);
							if (dt != null) {
								trackTitle += DateUtils.formatDateTime(this, dt.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}
						trackTitle += ")";
					}

					eventText = trackTitle + " ";
					eventText += podItem.uri;
				}
			}
			if (eventText.length() == 0) {
				eventText = trackName;
			}
			
			// send intent to share the label text
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, eventText));
			// start and forget
			startActivity(intent);
			return true;
		}

		// stop playing
		if (id == R.id.stop) {
			if (isPlaylistPlaying()) {
				Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(svcIntent);
			}
			return true;
		}

		// rewind to the beginning of the file
		if (id == R.id.rewind) {
			if (isPlaylistPlaying()) {
				// Same steps as the context menu's rewind.
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null) {
						audioCacheService.setIndex(currentItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// adjust current track button
		if (gotoCurrentItem != null) {
			if (playlist != null && audioService != null) {
				// Go-to-current shows only when the service is on this playlist, has a current
				// track, and that track is not the one shown.
				boolean isPlaylistPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()));

				int currentTrackIndex = playlist.getCurrentIndex();
				boolean enableGotoCurrentItem = isPlaylistPlaying && currentTrackIndex != -1
						&& currentTrackIndex != trackIndex;
				gotoCurrentItem.setVisible(enableGotoCurrentItem);
			}
			else {
				gotoCurrentItem.setVisible(false);
			}
		}

		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String file = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			// if the track can be downloaded and is not in the cache yet
			boolean isDownloadable = item != null && item.isDownloadable()
					&& !audioCacheService.isInCache(file);
			if (downloadItem != null) {
				downloadItem.setVisible(isDownloadable && canDownload(file));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(file));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isInCache(file));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// always call the super implementation
		super.onRestoreInstanceState(savedInstanceState);

		// nothing currently to restore (handled in on-create)
	}
	@Override
	protected void onResume() {
		super.onResume();
	}
	/**
	 * trackIndex is saved under "Track" and read back in onCreate under the same key.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// always call the super implementation
		super.onSaveInstanceState(outState);

		// playing track
		outState.putInt("Track", trackIndex);
	}
	@Override
	protected void onStart() {
		super.onStart();

		// pick up the loaded playlist if we don't have one yet
		if (playlist == null) {
			// The manager's playlist is used only when none is held, so a list adopted from the
			// service in onServiceConnected is kept.
			playlist = Podcast38576_PlaylistManager.getLoadedPlaylist();
		}
		if (playlist != null) {
			int index = -1;
			if (trackIndex != -1) {
				// A restored or previously shown index wins over the intent's TRACK_INDEX.
				index = trackIndex;
				showTrack(index);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		// see if we need to start the podcast service
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// serviceBinding marks a bind in flight, so a second onStart before onServiceConnected
		// does not bind twice. onStop clears both flags. This bind only creates the service;
		// startAndBind starts it once playback is requested.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(svcIntent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// see if we need to start the audio cache service
		if (!cacheBound && !cacheBinding) {
			cacheBinding = true;
			Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			// The service is started as well as bound, so it stays alive after onStop unbinds it.
			// BIND_IMPORTANT raises its priority while bound.
			startService(svcIntent);
			bindService(svcIntent, cacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}

		// if the binder exists
		else if (cacheBound && audioCacheService != null) {
			// set the cache files to use
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38576_cache.dat");
		}

		// register the receivers that are not registered yet
		if (audioServiceReceiver == null) {
			// register a receiver to get notifications about changes to the service state
			IntentFilter receiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			// Receivers are registered once per start. onStop unregisters and nulls them, so the
			// next onStart registers fresh ones. LocalBroadcastManager delivers only broadcasts
			// sent within this process.
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
			}
		}

		// set up the downloader service receiver
		if (fileDownloaderReceiver == null) {
			// register a receiver to get notifications about changes to the downloader service state
			IntentFilter receiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, receiverFilter);
			}
		}

		// set up the audio cache receiver
		if (audioCacheServiceReceiver == null) {
			// register a receiver to get notifications about changes to the audio cache service state
			IntentFilter receiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, receiverFilter);
			}
		}

		// set seek bar listeners
		refreshSeekBar();
	}
	@Override
	protected void onStop() {
		// Runs before the unbind below, which clears audioCacheService. From that point on only
		// null could be passed here.
		super.onStop();

		// persist the cache state
		AudioCacheService.saveCache(this, this.audioCacheService);

		// these services may keep running, but this activity will no longer be able to communicate with them
		if (serviceBound || serviceBinding) {
			unbindService(playServiceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		if (cacheBound || cacheBinding) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBinding = false;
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
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		// Cleared so the next lookup finds the views again instead of holding references across
		// the stop.
		statusView = null;
		seekBar = null;
	}
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {

		// only do this if we were successful getting a swatch
		if (swatchColor != -1) {
			toolbarColor = swatchColor;

			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
			layout = (LinearLayout) findViewById(R.id.episode_header);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColor(swatchTextColor);
	}
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * An ID already in the menu is skipped, so each action appears at most once even when several
	 * branches offer it.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int resId) {
		if (menu.findItem(itemId) == null) {
			menu.add(0, itemId, 0, resId);
		}
	}

	/**
	 * Draws the status text.
	 * @param cacheStatus The current cache status.
	 */
	private void setStatusText(CacheStatus cacheStatus) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}

		if (statusView != null) {
			// STOPPED and READY show no text at all; every other status shows its label.
			if (cacheStatus == CacheStatus.STOPPED || cacheStatus == CacheStatus.READY) {
				statusView.setText("");
			}
			else {
				statusView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Updates the download progress bar.
	 * @param progress The progress.
	 * @param max The maximum number of progress units.
	 */
	private void updateDownloadProgress(int progress, int max) {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			// adjust the progress
			downloadProgress.setMax(max);
			downloadProgress.setProgress(progress);
			// The bar hides itself once progress reaches max. For example, 40 of 100 units shows
			// it and 100 of 100 hides it, so a final progress broadcast alone is enough to hide
			// it.
			downloadProgress.setVisibility((progress < max ? View.VISIBLE : View.GONE));
		}
	}
	private void applyPlaybackState(PlaybackState state) {
		// Mirrors the state handling at the end of showTrack; the two must stay in step.
		setControlsVisible(state == PlaybackState.Playing);
		if (state == PlaybackState.Playing) {
			refreshSeekBar();
			startTimeBlink();
			// While playing, a cache status such as STREAMING or DOWNLOADED is shown in place of
			// plain PLAYING when one exists.
			CacheStatus cs = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
			setStatusText(cs);
		}
		else if (state == PlaybackState.Paused) {
			stopTimeBlink();
			CacheStatus cs = CacheStatus.PAUSED;
			setStatusText(cs);
		}
		else if (state == PlaybackState.Stopped) {
			resetProgress();
			startTimeBlink();

			CacheStatus cs = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
			setStatusText(cs);
		}
		else if (state == PlaybackState.Preparing) {
			startTimeBlink();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				// "Buffering" appears only for downloadable items not yet in the cache. Other
				// items keep their current status text while preparing.
				if (item != null && item.isDownloadable()) {
					if (audioCacheService == null || !audioCacheService.isInCache(item.uri)) {
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}
	}

	/**
	 * Synchronizes the cache index file to the status called out by the caller.
	 * @param file The file with the status change.
	 * @param status The new status for the file.
	 */
	private void updateCacheStatus(String file, CacheStatus status) {
		if (file != null && audioCacheService != null && playlist != null) {
			int position = -1;
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				position = audioService.getPosition();
			}
			// Unless the service is playing or paused on this track the position stays -1 and only
			// the status is written. Otherwise its position, even 0, is stored along with it.
			if (position != -1) {
				// store the playback position along with the status
				audioCacheService.setIndexAndStatus(file, position, status);
			}
			else {
				// just store the status when there is no position
				audioCacheService.setStatus(file, status);
			}
		}
	}
	/**
	 * Needs a playlist that accepts trackIndex. Items that are currently playing or local files
	 * play directly. Otherwise only downloadable, non-streamable items go on: they play from the
	 * cache, stream in STREAM mode, or else start downloading.
	 */
	private void playTrack(PlaybackMode playbackMode) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				// The service gets this playlist and player type before any PLAY intent, so
				// TRACK_INDEX is resolved against this list.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;

				// always play
				audioService.setAutoPlay(true);
			}

			AudioItem pcItem = playlist.getItem(trackIndex);
			if (pcItem != null) {
				if (pcItem.isAsset() || pcItem.isLocalFile() || pcItem.isLiveStream()) {
					// this will trigger the file to play because we just set playOnLoad
					Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

					// set a seek time based on where the slider is at right now
					int position = getSeekPosition();
					// The slider's position becomes the start point. For example, a slider at
					// 30000 sends SEEK_TO 30000, and the same value is stored as the item's cache
					// index.
					svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);

					// set the seek position called out by the caller
					if (audioCacheService != null) {
						audioCacheService.setIndex(pcItem.uri, position);
					}

					setStatusText(CacheStatus.PLAYING);
					startAndBind(svcIntent);
				}
				else {
					boolean downloadable = pcItem.isDownloadable();
					boolean streamable = pcItem.isLiveStream();

					// only files that can be downloaded go through the cache
					if (downloadable && !streamable) {
						// we can only play as local file if the cache supports it
						if (audioCacheService == null) {
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}
						else if (audioCacheService.isInCache(pcItem.uri)) {
							// ask the service to play the cache item
							Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
							svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
							audioCacheService.setIndex(pcItem.uri, position);

							// if the service is streaming this file
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isStreaming()) {
								// show streaming
								setStatusText(CacheStatus.STREAMING);
							}
							else {
								// otherwise show play
								setStatusText(CacheStatus.PLAYING);
							}
							startAndBind(svcIntent);
						}
						else if (playbackMode == PlaybackMode.STREAM) {
							// ask the service to play the URI, which should stream
							Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
									getApplicationContext(), AudioService.class);
							svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
							svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
							int position = getSeekPosition();
							svcIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
							// set the seek position called out by the caller
							audioCacheService.setIndex(pcItem.uri, position);

							// if the service is playing this file locally
							if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
									&& audioService.isPlayingFromCache()) {
								// show playing
								setStatusText(CacheStatus.PLAYING);
							}
							else {
								// otherwise show streaming
								setStatusText(CacheStatus.STREAMING);
							}
							startAndBind(svcIntent);
						}
						else if (canDownload(pcItem.uri)) {
							String uri = pcItem.uri;
							if (uri != null && uri.length() > 0) {
								// make sure we have an external storage device to write to
								if (StorageUtils.isExternalStorageAvailable()) {
									// add a seek record for the item
									int position = getSeekPosition();
									// The index is written before the download is requested, so
									// the cache already holds the slider position for this item.
									audioCacheService.setIndex(pcItem.uri, position);

									// download the file
									if (!audioCacheService.download(uri, true)) {
										// A false result means no download started. Only this
										// toast reports it; the status text is left unchanged.
										Toast.makeText(this, R.string.error_unable_to_start_download,
												Toast.LENGTH_LONG).show();
									}
								}
								else {
									Toast.makeText(this, R.string.error_external_storage_not_available,
											Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}
	private void setControlsVisible(boolean playing) {
		// hide play view
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}

		// show pause view
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// The whole buttons area acts too: it pauses while playing and plays otherwise,
			// matching whichever button is visible.
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}

		if (playButton != null) {
			playButton.setVisibility((!playing) ? View.VISIBLE : View.GONE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Determines if the indicated file can be downloaded.
	 * @param file The file.
	 * @return True if the file can be downloaded; otherwise false.
	 */
	private boolean canDownload(String file) {
		// if there's no audio cache
		if (audioCacheService == null) {
			return false;
		}

		// disable the item when we're already downloading it or we will immediately try to play it
		CacheStatus status = audioCacheService.getStatus(file);
		// Any other status, including NONE, CANCELLED and ERROR, allows a new download, so a
		// cancelled or failed file can be fetched again.
		return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING
				&& status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
	}

	/**
	 * Shows the details for a single track.
	 * @param trackIndex The index of the track.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// trackIndex changes only when the playlist has an item at the new index. An
				// invalid index leaves the whole screen untouched.
				this.trackIndex = trackIndex;
				String title = item.title;

				String description = item.description;
				String pubDateText = "";
				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date now = new Date();
					if (pubDate != null) {
						// Relative dates are abbreviated and measured down to the minute. A date
						// that does not parse is shown as its raw text.
						pubDateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					}
					else {
						pubDateText = item.date;
					}
				}

				TextView textview = (TextView) findViewById(R.id.title_text);
				if (textview != null) {
					textview.setText(title);
				}

				// show track within playlist
				textview = (TextView) findViewById(R.id.track_text);
				if (this.trackIndex != -1 && playlist != null) {
					// Indexes are zero-based, so index 0 of a 12-item list reads as "1 of 12".
					String trackText = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
					if (textview != null) {
						textview.setText(trackText);
						textview.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textview != null) {
						textview.setVisibility(View.GONE);
					}
				}

				// show pub date
				textview = (TextView) findViewById(R.id.date_text);
				if (pubDateText != null && pubDateText.length() > 0) {
					if (textview != null) {
						textview.setText(pubDateText);
						textview.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (textview != null) {
						textview.setVisibility(View.GONE);
					}
				}
				
				// update description view
				textview = (TextView) findViewById(R.id.description_text);
				if (textview != null) {
					// if we didn't get a description, display "no description"
					textview.setText(description != null
							? description : getString(R.string.no_description));
				}

				// leave artist hidden for now
				TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistView = (TextView) findViewById(R.id.artist_text);
				String artist = "";
				if (artist.length() > 0) {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(artist);
						artistView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistLabel != null) {
						artistLabel.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				// get the status for this item from the audio cache
				showCacheStatus(item.uri);

				// hide the download progress bar unless the file is downloading
				String file = item.uri;
				// The bar is left alone only while DOWNLOADING, so progress broadcasts can keep
				// filling it.
				CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(file) : CacheStatus.NONE;
				if (status != CacheStatus.DOWNLOADING) {
					hideDownloadProgress();
				}

				// update the duration label
				if (item.duration > 0) {
					// set the duration string
					this.setTotalTime(TimeFormatter.formatSeconds(item.duration));
					if (getSeekBar() != null) {
						// The seek bar counts milliseconds here: 1800 seconds gives a max of
						// 1,800,000. A duration of 0 or less leaves the previous max and total
						// label in place.
						seekBar.setMax(item.duration * 1000);
					}
				}

				// now that we're showing the current track, look for a seek position
				restoreProgress(item.uri);

				// enable or disable goto-current-item (depending on whether the player is
				// playing, and whether we are still viewing it)
				updateGotoItem();

				// update the menu items in the action bar
				updateMenuItems();

				// The service state is applied after showCacheStatus above, so it decides the
				// final status text.
				if (audioService != null) {
					// adjust the buttons
					setControlsVisible(audioService.isPlaying());

					// get the current state
					PlaybackState state = audioService.getState();
					if (state == PlaybackState.Playing) {
						// refresh seek bar if we're playing
						refreshSeekBar();

						startTimeBlink();
						CacheStatus cs = resolveCacheStatus(getCurrentFile(), CacheStatus.PLAYING);
						setStatusText(cs);
					}
					else if (state == PlaybackState.Paused) {
						stopTimeBlink();
						CacheStatus cs = CacheStatus.PAUSED;
						setStatusText(cs);
					}
					else if (state == PlaybackState.Stopped) {
						resetProgress();
						startTimeBlink();

						CacheStatus cs = resolveCacheStatus(getCurrentFile(), CacheStatus.STOPPED);
						setStatusText(cs);
					}
					else if (state == PlaybackState.Preparing) {
						startTimeBlink();
						if (playlist != null) {
							item = playlist.getItem(this.trackIndex);
							if (item != null && item.isDownloadable()) {
								if (audioCacheService == null || !audioCacheService.isInCache(item.uri)) {
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, shareSourceId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * Determines whether the service has been created and is playing from this list.
	 * @return True if the playlist is loaded; otherwise false.
	 */
	private boolean isPlaylistPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	/**
	 * Determines if the indicated file is queued for download or downloading.
	 * @param file The file.
	 * @return True if the file has been queued for download or if it's actively being downloaded;
	 * false otherwise.
	 */
	private boolean isQueuedOrDownloading(String file) {
		// if there's no audio cache
		if (audioCacheService == null) {
			return false;
		}

		CacheStatus status = audioCacheService.getStatus(file);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	/**
	 * Determines whether the audio service exists, is tracking the current playlist and is playing
	 * this track.
	 * @return True if the track is currently playing; otherwise false.
	 */
	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.currentIndex == trackIndex;
	}
	/**
	 * Determines whether the indicated file is the file of the current track.
	 * @param file The file to check.
	 * @return True if the file is the current track's file.
	 */
	private boolean isCurrentFile(String file) {
		// Null or empty never matches, so when no track is selected no file counts as current.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}
	/**
	 * Pauses the currently playing track.
	 */
	private void pausePlayback() {
		// Pausing acts only when the service is on this playlist and on this track.
		if (audioService != null && playlist != null) {
			// only if the service is playing this track
			boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.currentIndex == trackIndex;
			if (playlistPlaying) {
				// The cache is marked PAUSED before the service is asked to pause, so status
				// lookups already see it.
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
				}
				// send the pause signal
				Intent svcIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(svcIntent);
			}
		}
	}

	/**
	 * Sets the status text to show a message instead of a predefined status value.
	 * @param message The status message to show.
	 */
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView) findViewById(R.id.status_text);
		}
		if (statusView != null) {
			statusView.setText(message);
		}
	}

	/**
	 * Determines the current seek position based on the state of the seek bar.
	 * @return The seek position, or 0 if there is no seek bar.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}

	/**
	 * Reports the cache status for the indicated file to the status bar, if applicable.
	 * @param file The file to show.
	 */
	private void showCacheStatus(String file) {
		if (audioCacheService != null) {
			CacheStatus status = audioCacheService.getStatus(file);
			setStatusText(status);
		}
	}

	/**
	 * Gets the URI of the selected track.
	 * @return The URI, or an empty string if there is no selected track.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		// Callers' emptiness checks on URIs rely on this empty result for "no selected track".
		return "";
	}

	/**
	 * Loads the current track's progress from the audio cache service.
	 * @param file The file to load.
	 */
	private void restoreProgress(String file) {
		if (audioCacheService != null) {
			int index = audioCacheService.getIndex(file);
			// An index of 0, or none at all, leaves the bar as it is rather than resetting it.
			if (index > 0) {
				// show the cache progress
				if (getSeekBar() != null) {
					seekBar.setProgress(index);
					setCurrentTime(TimeFormatter.formatMillis(index));
				}
			}
		}
	}

	/** Hides the download progress bar. */
	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void updateGotoItem() {
		// enable or disable goto-current-item (depending on whether the player is
		// playing, and whether we are still viewing it)
		if (gotoCurrentItem != null) {
			// The menu is invalidated only when visibility actually flips, so repeated playing
			// broadcasts do not rebuild it.
			boolean visible = gotoCurrentItem.isVisible();
			boolean enable = audioService != null && this.trackIndex != -1 && isPlaylistPlaying()
					&& (playlist != null && playlist.getCurrentIndex() != this.trackIndex);
			if (visible != enable) {
				gotoCurrentItem.setVisible(enable);
				supportInvalidateOptionsMenu();
			}
		}
	}
	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Updates the menu items when the state changes.
	 */
	private void updateMenuItems() {
		// Tracks whether any item flipped, so the menu is invalidated at most once per call.
		boolean changed = false;
		// if we have an audio cache service and a playlist
		if (audioCacheService != null && playlist != null) {
			String file = getCurrentFile();

			AudioItem item = playlist.getItem(trackIndex);
			// if the track can be downloaded and is not in the cache yet
			boolean isDownloadable = item != null && item.isDownloadable()
					&& !audioCacheService.isInCache(file);

			if (downloadItem != null) {
				boolean downloadVisibility = downloadItem.isVisible();
				boolean hideDownload = isDownloadable && canDownload(file);
				if (downloadVisibility != hideDownload) {
					downloadItem.setVisible(hideDownload);
					changed = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean cancelVisibility = cancelDownloadItem.isVisible();
				boolean hideCancel = isDownloadable && audioCacheService != null
						&& audioCacheService.getStatus(file) == CacheStatus.DOWNLOADING;
				if (cancelVisibility != hideCancel) {
					cancelDownloadItem.setVisible(hideCancel);
					changed = true;
				}
			}
			if (deleteItem != null) {
				boolean deleteVisibility = deleteItem.isVisible();
				boolean hideDelete = item != null && item.isDownloadable() && audioCacheService.isInCache(file);
				if (deleteVisibility != hideDelete) {
					deleteItem.setVisible(hideDelete);
					changed = true;
				}
			}
		}
		else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Sets the progress bar to 0.
	 */
	private void resetProgress() {
		// set seek bar to 0
		if (getSeekBar() != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Refreshes the seek bar and reconfigures any cache indexing.
	 */
	private void refreshSeekBar() {
		// set the seek listener every time this gets called, just to make sure we
		// overwrite the previous value
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// The view is looked up again on every call because onStop clears the seekBar field. The
		// listener below is set again each time so that a freshly found view also gets one.
		if (seekBar != null && audioService != null) {
			boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isActive = isPlaylistPlaying && audioService.currentIndex == trackIndex;
			// The service's duration and position are used only when it is ready and on this
			// track; otherwise the stored cache index is shown.
			if (audioService.isPrepared() && isActive) {
				seekBar.setMax(audioService.getDuration());
				int currentPos = audioService.getPosition();
				if (currentPos > 0) {
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.formatMillis(currentPos));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int dur = audioService.getDuration();
				this.setTotalTime((dur > 0) ? TimeFormatter.formatMillis(dur) : "0:00");

				if (audioService.isPlaying()) {
					// start a runnable to keep updating periodically
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
			else {
				// set default position
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if (audioCacheService != null && item != null) {
					// pick up current values; should be 0 if we don't have a record to start with
					int index = audioCacheService.getIndex(item.uri);
					if (index > 0) {
						seekBar.setProgress(index);
						setCurrentTime(TimeFormatter.formatMillis(index));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					// we don't have record at all to indicate where we are
					seekBar.setProgress(0);
				}
			}
			// set our own listener to update while scrolling
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Only user drags act here, because setProgress calls made by this class
					// arrive with fromUser false. If the service is bound but on another track,
					// the position is only stored, and getSeekPosition passes it as SEEK_TO on the
					// next play.
					if (fromUser && audioService != null) {
						boolean isPlaylistPlaying = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isActive = isPlaylistPlaying && audioService.currentIndex == trackIndex;
						if (isActive) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));

						// update cache
						if (audioCacheService != null) {
							audioCacheService.setIndex(getCurrentFile(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// show the pause button if this track is currently playing
			setControlsVisible(audioService.isPlaying() && isActive);
		}

	}

	/** Stops the blink timer. */
	private void stopTimeBlink() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/** Starts the blink timer and shows the time view. */
	private void startTimeBlink() {
		// Nothing starts until setCurrentTime has found the time view.
		if (blinkTimer != null && timeCurrentView != null) {
			blinkTimer.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}
}
