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
 * Detail screen for a single episode of the Podcast, with playback and download controls.
 */
public class Podcast38488_Episode extends AndromoActivity
{
	// Determines whether the parent activity can be navigated to.
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

	/**
	 * Static switch for the download features. When false, the download, cancel and delete options
	 * menu items stay hidden, and the context menu offers no download entries.
	 */
	private static boolean downloadsEnabled = true;

	// Bound AudioService used for audio playback.
	private AudioService audioService;

	// A flag indicating whether the audioService is bound.
	private boolean audioServiceBound;

	// AudioServiceReceiver for receiving broadcasts from AudioService.
	private AudioServiceReceiver audioServiceReceiver;

	// Audio cache service; bound so that it can be used to check the current status of the item being played.
	private AudioCacheService audioCacheService;

	// Receiver for receiving status and progress broadcasts from the Audio Cache background service.
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	// BroadcastReceiver for receiving status and progress broadcasts from the File Downloader background service.
	private FileDownloaderReceiver fileDownloaderReceiver;

	// Service connection to retrieve the AudioService object.
	private ServiceConnection audioConnection;

	// Service Connection to retrieve the AudioCacheService object.
	private ServiceConnection audioCacheConnection;

	/**
	 * Last swatch color applied to the music controls and episode header. It is only set when the
	 * toolbar reports a color other than -1.
	 */
	private int toolbarColor;

	// Local broadcast manager used to register the broadcast receivers.
	private LocalBroadcastManager localBroadcastManager;
	
	// The playlist
	private Playlist playlist;

	// Menu item used to navigate to the track that is currently playing in the playlist.
	private MenuItem gotoCurrentItem;

	// Menu item used to download the current item.
	private MenuItem downloadItem;

	// Menu item used to cancel a current download.
	private MenuItem cancelDownloadItem;

	// Menu item used to delete the current cached file.
	private MenuItem deleteItem;

	/**
	 * Container around the play and pause buttons. Its click listener is swapped with the playback
	 * state, so a tap anywhere on it toggles play or pause.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	// Progress bar for downloading files.
	private ProgressBar downloadProgress;
	
	/**
	 * Seek bar in milliseconds. onStop clears it and it is looked up again lazily, for example by
	 * getSeekBar or refreshPlaybackUi.
	 */
	private SeekBar seekBar;
	
	// TextViews for time current, total, and status.
	private TextView currentTimeText;
	private TextView totalTimeText;
	/**
	 * Looked up lazily by setStatusText. onStop clears it and it is found again on the next status
	 * update.
	 */
	private TextView statusText;
	
	// Flag toggled by the blink timer to alternate the visibility of currentTimeText.
	private boolean blinkVisible;

	// Flags tracking whether the services have been started and bound.
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	/**
	 * Set while a bindService call for AudioService is pending, so a second onStart before
	 * onServiceConnected does not bind twice.
	 */
	private boolean audioServiceBinding;

	private Podcast38488_Episode.PlayClickListener playClickListener;
	private Podcast38488_Episode.PauseClickListener pauseClickListener;

	// Handler used to post delayed runnables to the looper.
	private final Handler handler = new Handler();

	// Timer that toggles the visibility of currentTimeText.
	private BlinkTimer blinkTimer;
	
	// Current track index.
	private int trackIndex = -1;

	// Tint color for the playback controls and texts.
	private int tintColor = -536870913;

	// Flag to determine whether to show a share menu item.
	private boolean showShareItem = false;
	
	// Play mode used when the play button is pressed.
	private PlaybackMode playMode = PlaybackMode.STREAM;

	/**
	 * -1 until resolved once in onCreate. It is used for the screen name in the analytics event of
	 * loadTrack.
	 */
	int screenId = -1;

	{
		// The listeners, blink timer and service connections are built in an instance initializer,
		// so they exist before onCreate registers the buttons and before onStart binds the
		// services.
		playClickListener = new PlayClickListener();
		pauseClickListener = new PauseClickListener();
		blinkTimer = new BlinkTimer(new Runnable() {
				@Override
				public void run() {
					if (currentTimeText != null) {
						currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			});
		audioServiceBound = false;
		audioConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					// If the binder's reference yields no service, the bound flag stays false and
					// the screen keeps working without playback state.
					audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
					if (audioService == null) {
						return;
					}
					audioServiceBound = true;

					// Update the UI.
					refreshPlaybackUi();

					// With a playlist already shown, reconcile it with the service. Without one,
					// the else branch tries to adopt the service's playlist instead.
					if (playlist != null) {
						// Handle the playlist being changed.
						Playlist sPlaylist = audioService.getPlaylist();
						// If the service playlist was empty, it will need to be initialized.
						if (sPlaylist == null || sPlaylist.size() == 0) {
							// Initialize the playlist.
							audioService.setPlaylist(playlist);
							// 2 is the player type this activity sends with every request to
							// AudioService. The broadcast filter and the reconnect check below
							// only accept a service or broadcast carrying this same value.
							audioService.playerType = 2;
						} else {
							// A matching playlist is swapped for the service's own copy, so
							// current index and state come from the service. A different playlist
							// only replaces the service's one while that one is not preparing,
							// playing or paused, so playback started elsewhere is not cut off.
							if (playlist.isSamePlaylist(sPlaylist)) {
								// Use the service's copy of the playlist.
								playlist = sPlaylist;
							} else if (sPlaylist.state != AudioService.PlaybackState.Preparing &&
									sPlaylist.state != AudioService.PlaybackState.Playing &&
									sPlaylist.state != AudioService.PlaybackState.Paused) {
								// Replace the service playlist.
								audioService.setPlaylist(playlist);
								audioService.playerType = 2;
							}
						}

						// In case the menubar has been loaded, redraw it.
						supportInvalidateOptionsMenu();

						if (audioService != null) {
							// Only when the service is paused on the very track shown here is
							// blinking stopped. This matches the Paused handling in the receiver
							// and in loadTrack.
							if (playlist.getCurrentIndex() != trackIndex ||
									audioService.state != AudioService.PlaybackState.Paused) {
								return;
							}
							AudioItem song = playlist.getCurrentItem();
							if (song != null) {
								// The service is paused on this track.
								if (song.isSameAs(audioService.getCurrentItem())) {
									stopBlinking();
								}
							}
						}
					} else {
						// playlist == null; get the playlist from the service and load up the view with it.
						Playlist sPlaylist = audioService.getPlaylist();
						// The service playlist is adopted only if it is non-empty, was set for
						// player type 2, and its owner matches this class, either by exact class
						// name or because the class name contains the owner name.
						if (sPlaylist != null && sPlaylist.size() > 0 &&
								audioService.playerType == 2) {
							String className = getClass().getName();
							if (className.equals(sPlaylist.ownerClassName) ||
									className.contains(sPlaylist.ownerName)) {
								// The service playlist belongs to this activity, so use it.
								playlist = sPlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					audioServiceBound = false;
					audioService = null;
				}
			};
		audioCacheConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
					cacheServiceBound = true;
					if (audioCacheService != null) {
						// The shared audio cache file becomes the current file. The podcast's own
						// cache file is preloaded next to it.
						String currentFile = "audio_cache.dat";
						// Set the current cache file and preload the podcast's cache file.
						audioCacheService.setCurrentFile(currentFile);
						audioCacheService.preloadFile("Podcast38488_cache.dat");
						if (playlist != null) {
							AudioItem song = playlist.getItem(trackIndex);
							if (song != null) {
								// Set/update the status text.
								refreshCacheStatus(song.uri);
	
								// If the audio service is playing this track, the actual playback position
								// should override the cached value, so don't set it here.
								boolean serviceIsActive = false;
								// When the service is on this playlist and this track, its live
								// position wins over the cached one. Restoring the cached index
								// here would make the seek bar jump back.
								if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
										&& audioService.currentIndex == trackIndex) {
									serviceIsActive = true;
								}
								if (serviceIsActive == false) {
									// Restore the seek progress, if present.
									restoreSeekProgress(song.uri);
								}
							}
							updateOptionsMenuItems();
						}
					}
				}
				@Override
				public void onServiceDisconnected(ComponentName name) {
					cacheServiceBound = false;
					audioCacheService = null;
				}
			};
		cacheServiceBound = false;
		cacheServiceStarted = false;
		audioServiceBinding = false;
	}

	/**
	 * BroadcastReceiver subclass for receiving playback updates from the Audio Service.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				// Update the play/pause buttons and the status for the new state.
				String toState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

				// Ensure that this state change is relevant for the current activity.
				if (playerType != 2
						|| playlist == null || currentItem == null
						|| playlist.getCurrentIndex() != trackIndex
						|| !currentItem.isSameAs(playlist.getCurrentItem())) {
					// Any state change from another player type, another playlist or another track
					// leaves this screen showing a stopped track.
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlinking();

					return;
				}
				// toState must be the exact name of a PlaybackState constant. valueOf throws on an
				// unknown name or null.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(toState);
				updatePlayPauseButtons((state == AudioService.PlaybackState.Playing));
				if (state == AudioService.PlaybackState.Playing) {
					refreshPlaybackUi();
					startBlinking();
					CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUrl(),
							CacheItem.CacheStatus.PLAYING);
					setStatusText(cacheStatus);
				} else if (state == AudioService.PlaybackState.Paused) {
					stopBlinking();
					setStatusText(CacheItem.CacheStatus.PAUSED);
				} else if (state == AudioService.PlaybackState.Stopped) {
					// Clear out the playback UI.
					resetSeekBar();
					startBlinking();
					CacheItem.CacheStatus cacheStatus = resolveCacheStatus(getCurrentFileUrl(),
							CacheItem.CacheStatus.STOPPED);
					setStatusText(cacheStatus);
				}
				else if (state == AudioService.PlaybackState.Preparing) {
					startBlinking();
					// If the item is not in the cache, show that it is buffering.
					if (playlist != null) {
						AudioItem song = playlist.getItem(trackIndex);
						if (song != null && song.isRemote()) {
							if (audioCacheService == null || !audioCacheService.isInCache(song.uri)) {
								String buffering = getString(R.string.buffering);
								setStatusText(buffering);
							}
						}
					}
				}
				// The goto item depends on the service's current index, which has just changed to
				// this track.
				if (state == AudioService.PlaybackState.Playing) {
					// Now that the button has been changed, handle the menu items that need updating.
					updateGotoCurrentItem();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				int seekPosition;
				String audioFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				// Ensure that this change is relevant for the current activity.
				boolean matchedUrl = isCurrentFile(audioFile);
				if (!matchedUrl) {
					return;
				}

				// The position is in milliseconds, the same unit as the seek bar. A missing extra
				// reads as 0.
				seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
				if (getSeekBar() != null) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				// Remember the last play position so that playback can continue from there later.
				if (audioCacheService != null) {
					// The latest position is stored per file, so reopening the episode, or playing
					// it later, resumes from here.
					audioCacheService.setIndex(audioFile, seekPosition);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Ignore the changed now playing text for this activity, since it doesn't have one.
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
				// This local index shadows the field. The comparison uses the outer field, so the
				// track is only reloaded when the service moves to a different one.
				int trackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast38488_Episode.this.trackIndex) {
					loadTrack(trackIndex);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				// Errors are only shown while the audio service is bound.
				if (audioService == null) {
					return;
				}
				setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	/**
	 * Lazily finds the seek bar. It returns null when the layout has none, and callers check for
	 * that.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38488_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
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
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int color, int titleTextColor) {
		// -1 means no swatch color. The backgrounds then keep their layout color, but the text
		// tint is still applied.
		if (color != -1) {
			toolbarColor = color;
			// Set the music controls and episode header backgrounds to the suggested color.
			LinearLayout parent = (LinearLayout)findViewById(R.id.music_controls);
			if (parent != null) {
				parent.setBackgroundColor(toolbarColor);
			}
			parent = (LinearLayout)findViewById(R.id.episode_header);
			if (parent != null) {
				parent.setBackgroundColor(toolbarColor);
			}
		}

		// Set the text color.
		applyTint(titleTextColor);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast38488_activity_title);

		final ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		if (musicStub != null) {
			// Inflate the episode controls into the stub.
			musicStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID keeps the stub's id off the inflated view. Afterwards R.id.music_controls no
			// longer resolves to the stub.
			musicStub.setInflatedId(View.NO_ID);
			View inflatedView = musicStub.inflate();
			if (inflatedView == null) {
				// No layout was inflated.
				musicStub.setVisibility(View.GONE);
			}
		}

		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		// The screen id is resolved only once per instance.
		if (screenId == -1) {
			screenId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38488");
		}

		if (savedInstanceState != null) {
			// Bundle.getInt returns 0 for a missing key. A saved -1 means no track was loaded.
			trackIndex = savedInstanceState.getInt("Track");

			// Now load the track at the correct position.
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		if (playlist != null && trackIndex == -1) {
			// Get the playlist and track index from the intent.
			Intent intent = getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38488_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdManager.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTint to use the toolbar theme's text color. onToolbarSwatchReady may later
		// tint again with the swatch text color.
		applyTint(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// If the playlist isn't set, try to look it up from the playlist manager.
		if (playlist == null) {
			playlist = Podcast38488_PlaylistManager.getCurrentPlaylist();
		}

		// Index precedence: an index already held by the activity, from saved state or an earlier
		// load, beats the intent's TRACK_INDEX. -1 from both leaves the screen empty.
		if (playlist != null) {
			int trackIndex;
			if (this.trackIndex != -1) {
				// Load the track referenced in the saved instance state.
				trackIndex = this.trackIndex;
			} else {
				// Get the track index from the intent.
				Intent intent = getIntent();
				if (intent != null) {
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				} else {
					trackIndex = -1;
				}
			}
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Retrieve the play mode.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind the audio playback service if it isn't already bound.
		if (!audioServiceBound && !audioServiceBinding) {
			// The flag is raised before bindService. It is cleared either when onStop unbinds or
			// by a later successful connection.
			audioServiceBinding = true;
			Intent startBindIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START",
					null, getApplicationContext(), AudioService.class);
			startBindIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(startBindIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent startBindIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START",
					null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it. Downloads can therefore continue while this screen is hidden.
			startService(startBindIntent);
			bindService(startBindIntent, audioCacheConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			// Already bound from an earlier start: only the cache files are set and preloaded
			// again, since onServiceConnected will not fire again.
			if (cacheServiceBound && audioCacheService != null) {
				// Reload the cache files.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38488_cache.dat");
			}
		}

		// Register the broadcast receivers.
		if (audioServiceReceiver == null) {
			// Each receiver is registered only while its field is null. onStop unregisters it and
			// clears the field, so every onStart registers exactly one instance.
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
			}
		}
	
		// Refresh the playback UI.
		refreshPlaybackUi();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Save the cache to disk.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbind from the services.
		if (audioServiceBound || audioServiceBinding) {
			// saveCache runs above while audioCacheService still refers to the bound service.
			// Unbinding and clearing the references must come after it.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(audioCacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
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

		// Clear out the bound copies of the UI components.
		statusText = null;
		// Both views are looked up again lazily on next use, so any views set later are picked up.
		seekBar = null;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// -1 is saved when no track is loaded. onCreate then skips loading a track.
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Applies the given tint color to the playback controls and texts.
	 * With -1, the text color of the toolbar theme is used, if there is one.
	 */
	private void applyTint(int color) {
		// -1 selects the toolbar theme's text color. If the theme attribute is missing (id 0), the
		// previous tintColor is kept and reapplied.
		if (color == -1) {
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
				tintColor = color;
			}
		} else {
			tintColor = color;
		}
		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			// SRC_IN recolors the icon's opaque pixels and keeps their shape.
			playImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(tintColor);
		}
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null) {
			statusView.setTextColor(tintColor);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(tintColor);
		}
		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackView != null) {
			trackView.setTextColor(tintColor);
		}
		TextView dateView = (TextView)findViewById(R.id.date_text);
		if (dateView != null) {
			dateView.setTextColor(tintColor);
		}
	}

	/**
	 * Ensures that the UI doesn't show a playing track or position within it
	 * if the track is not playing anymore.
	 */
	private void refreshPlaybackUi() {
		// Get the seekbar object.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		// Without a seek bar or a bound service nothing changes, including the play and pause
		// buttons.
		if (seekBar != null && audioService != null) {
			// Ensure that the service state is relevant for the current activity.
			boolean matchedList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentItem = matchedList && audioService.currentIndex == trackIndex;
			// Live position and duration are only taken from the service when it is prepared and
			// on this playlist and this track. Otherwise the cached position for the shown track
			// is used.
			if (audioService.isPrepared() && isCurrentItem) {
				seekBar.setMax(audioService.getDuration());

				// Get the current position, playing or not.
				int currentPosition = audioService.getPosition();
				String currentTimeText;
				// A position of zero or below shows "0:00" at the start of the bar.
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					currentTimeText = TimeFormatter.formatMillis(currentPosition);
				} else {
					seekBar.setProgress(0);
					currentTimeText = "0:00";
				}
				setCurrentTimeText(currentTimeText);

				// Get the total duration from the audio service.
				int duration = audioService.getDuration();
				String totalTimeText;
				if (duration > 0) {
					totalTimeText = TimeFormatter.formatMillis(duration);
				}
				else {
					totalTimeText = "0:00";
				}
				setTotalTimeText(totalTimeText);

				// If it's playing, start the periodic progress updates.
				if (audioService.isPlaying()) {
					// The first update comes 1000 ms later. progressUpdater then reschedules
					// itself for as long as the service keeps playing.
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				AudioItem song = null;
				if (playlist != null) {
					song = playlist.getItem(trackIndex);
				}
				// Restore the cached seek position, if present.
				if (audioCacheService != null && song != null) {
					// Cached positions are in milliseconds, as stored by the seek bar listener and
					// the position broadcasts.
					int cachedProgress = audioCacheService.getIndex(song.uri);
					String currentTimeText;
					if (cachedProgress > 0) {
						seekBar.setProgress(cachedProgress);
						currentTimeText = TimeFormatter.formatMillis(cachedProgress);
					} else {
						seekBar.setProgress(0);
						currentTimeText = "0:00";
					}
					setCurrentTimeText(currentTimeText);
				} else {
					seekBar.setProgress(0);
				}
			}

			// Add the seek bar change listener to maintain current position and handle seek.
			seekBar.setOnSeekBarChangeListener(
				new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progress, boolean fromUser) {
						// Only user drags are handled. Programmatic setProgress calls from
						// broadcasts and the updater would otherwise seek the service back to
						// where it already is.
						if (fromUser && audioService != null) {
							// Only seek in the audio service if the current track is the one being played.
							boolean matchedList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
							boolean isCurrentItem = matchedList && audioService.currentIndex == trackIndex;
							if (isCurrentItem) {
								// Seeking in the service happens only when it plays this exact
								// track. A drag on another track only moves the bar and stores the
								// position, which playTrack later sends as SEEK_TO.
								audioService.seekTo(progress);
							}
							String currentTimeText = TimeFormatter.formatMillis(progress);
							setCurrentTimeText(currentTimeText);
							if (audioCacheService != null) {
								// Save the last play position for the current item.
								audioCacheService.setIndex(getCurrentFileUrl(), progress);
							}
						}
					}
				});

			// The pause button shows only when the service is playing this track of this playlist.
			boolean pauseVisible = audioService.isPlaying() && isCurrentItem;
			updatePlayPauseButtons(pauseVisible);
		}
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdManager.loadAd(this,
				(LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the old one, so a later onStart reads the new TRACK_INDEX. A
		// null intent changes nothing.
		if (intent != null) {
			// Handle the new intent.
			setIntent(intent);
		} else {
			return;
		}

		// Get the playlist from the playlist manager.
		Playlist sPlaylist = null;
		sPlaylist = Podcast38488_PlaylistManager.getCurrentPlaylist();
		// The current playlist is kept when the playlist manager has none.
		if (sPlaylist != null) {
			playlist = sPlaylist;
		}

		// Get the current track index from the intent.
		int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
		if (trackIndex != -1) {
			loadTrack(trackIndex);
		}
	}

	@Override
	public void onBackPressed() {
		// Close the Activity completely.
		finish();
		super.onBackPressed();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When showShareItem is false, the share item is removed from the inflated menu rather
		// than hidden.
		if (showShareItem == true) {
			// Always show the share item as an action.
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					// Make sure the icon is visible too.
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			// Hide the share menu item.
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoCurrentItem != null) {
			// The goto item shows only when the service holds this playlist, the playlist has a
			// current track (index not -1), and that track differs from the one shown.
			if (playlist != null && audioService != null) {
				// Show the item only if the service plays another track of this playlist.
				boolean audioServiceContainsPlaylistsTracks
					= playlist.isSamePlaylist(audioService.getPlaylist());
				int currentSongIndex = playlist.getCurrentIndex();
				gotoCurrentItem.setVisible(audioServiceContainsPlaylistsTracks
					&& currentSongIndex != -1 && currentSongIndex != trackIndex);
			} else {
				gotoCurrentItem.setVisible(false);
			}
		}
		// A track counts as downloadable only when it is remote and not in the cache. Download
		// also requires canDownload; cancel requires a queued or running download.
		if (downloadsEnabled && audioCacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null
					&& item.isRemote()
					&& !audioCacheService.isInCache(fileUrl));
			if (downloadItem != null) {
				downloadItem.setVisible(downloadable && canDownload(fileUrl));
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(downloadable
						&& isDownloadingOrQueued(fileUrl));
			}
			if (deleteItem != null) {
				deleteItem.setVisible(audioCacheService.isInCache(getCurrentFileUrl()));
			}
		} else {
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
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;
		switch (item.getItemId())
		{
		// Cancel the current file download, if in progress.
		case R.id.cancel_download:
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case R.id.delete:
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
			} else {
				intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUrl());
				startService(intent);
			}
			return true;
		case R.id.download:
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
			} else {
				// Download the current item in the background.
				intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUrl());
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
				startService(intent);
			}
			return true;
		case R.id.goto_current_track:
			int errorText;
			// -1 from getCurrentIndex means the playlist has no current track. A toast is shown
			// instead of loading one.
			if (playlist != null) {
				int currentIndex = playlist.getCurrentIndex();
				if (currentIndex != -1) {
					// Load the current track of the playlist.
					loadTrack(currentIndex);
					return true;
				}
				errorText = R.string.no_current_track;
			} else {
				errorText = R.string.error_no_playlist;
			}
			Toast.makeText(this, errorText, Toast.LENGTH_LONG).show();
			return true;
		case R.id.preferences:
			intent = new Intent(this, PodcastPreferences.class);
			startActivity(intent);
			return true;
		case R.id.rewind:
			// Rewind to the start of the track.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem song = playlist.getCurrentItem();
					if (song != null) {
						audioCacheService.setIndex(song.uri, 0);
					}
				}
				if (getSeekBar() != null) {
					// Ensure the seek bar is updated as well.
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
			}
			return true;
		case R.id.share:
			String shareText = "";
			String titleToShare = getTitle().toString();

			// Build a share string for the current podcast episode.
			if (playlist != null) {
				AudioItem episode = playlist.getItem(trackIndex);
				if (episode != null) {
					String share = episode.title;
					String artist = episode.artist;
					String album = episode.album;
					String recordingDateStr = episode.date;
					
					boolean hasArtist = artist != null && artist.length() > 0;
					boolean hasAlbum = album != null && album.length() > 0;
					boolean hasRecordingDate = recordingDateStr != null && recordingDateStr.length() > 0;
					
					// Worked example: title "Ep 5", artist "Host", album "Show" and no date give
					// "Ep 5 (Host, Show) " followed by the episode URL. A date that DateParser
					// cannot parse is left out.
					if (hasArtist || hasAlbum || hasRecordingDate) {
						int dateFormatFlags = DateUtils.FORMAT_SHOW_DATE
								| DateUtils.FORMAT_ABBREV_ALL;

						share += " (";
						Date recordingDate;
						if (hasArtist) {
							share += artist;
							if (hasAlbum) {
								share += ", " + album;
							}
							if (hasRecordingDate) {
								recordingDate = DateParser.parse(recordingDateStr);
								if (recordingDate != null) {
									share += ", " + DateUtils.formatDateTime(
										this,
										recordingDate.getTime(),
										dateFormatFlags);
								}
							}
						}
						else if (hasAlbum) {
							share += album;
							if (hasRecordingDate) {
								recordingDate = DateParser.parse(recordingDateStr);
								if (recordingDate != null) {
									share += ", " + DateUtils.formatDateTime(
										this,
										recordingDate.getTime(),
										dateFormatFlags);
								}
							}
						}
						else if (hasRecordingDate) {
							recordingDate = DateParser.parse(recordingDateStr);
							if (recordingDate != null) {
								share += DateUtils.formatDateTime(
									this,
									recordingDate.getTime(),
									dateFormatFlags);
							}
						}
						share += ")";
					}
					share += " ";
					share += episode.uri;
					shareText = share;
				}
				// With a playlist but no item at trackIndex, the shared text is empty. Only with
				// no playlist at all does the activity title get shared.
				titleToShare = shareText;
			}

			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			// The composed text is passed as the argument of the listening_to string resource.
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, titleToShare));
			startActivity(intent);
			return true;
		case R.id.stop:
			// Ask the service to stop playback.
			if (isPlaylistActive()) {
				intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		boolean temp;

		// The header is set even when the services or the playlist are missing. The menu then has
		// a title but no entries.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}
		String fileUrl = getCurrentFileUrl();
		
		AudioItem song = playlist.getItem(trackIndex);

		// Remote items that are not in the cache get the download and stream options.
		temp = song != null && song.isRemote() && !audioCacheService.isInCache(fileUrl);
		if (temp == true) {
			if (downloadsEnabled == true) {
				// Ids 11 to 19 must match the cases in onContextItemSelected.
				if (canDownload(getCurrentFileUrl())) {
					// Download and play.
					addMenuItem(menu, 11,
							R.string.audio_context_menu_download_and_play);
					// Download.
					addMenuItem(menu, 12,
							R.string.audio_context_menu_download);
				}
			}
			if (isDownloadingOrQueued(getCurrentFileUrl())) {
				// Cancel download, only if currently downloading or queued.
				addMenuItem(menu, 13,
						R.string.audio_context_menu_cancel_download);
			}
			CacheItem.CacheStatus status;
			// Streaming is only offered when the file is not already streaming, downloading,
			// downloaded, playing or paused.
			temp = audioCacheService != null
					&& (((status = audioCacheService.getStatus(fileUrl)) != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING
						&& status != CacheItem.CacheStatus.PAUSED));
			if (temp == true) {
				// Stream option.
				addMenuItem(menu, 14,
						R.string.audio_context_menu_stream);
			}

			if (isCurrentTrackActive() && audioService.isPlaying()) {
				// Pause.
				addMenuItem(menu, 16,
						R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				// Stop.
				addMenuItem(menu, 17,
						R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					// Play.
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
			} else {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItem(menu, 15,
							R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItem(menu, 16,
							R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17,
							R.string.audio_context_menu_stop);
				}
			}
		}
		// Rewind to the beginning of the track.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18,
				R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.isInCache(getCurrentFileUrl())) {
			// Delete, if the item was downloaded.
			addMenuItem(menu, 19,
					R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		switch (item.getItemId()) {
		case 11:
			// Download and play.
			if (playlist != null) {
				AudioItem song = playlist.getItem(trackIndex);
				if (song != null) {
					// Each download-and-play request gets a fresh request id, so its PendingIntent
					// is not merged with one created earlier for another track.
					int requestId = RequestCodes.next();
					PendingIntent playIntent = Podcast38488.buildPlayPendingIntent(this, playlist, trackIndex,
							song.title, requestId);
					if (audioCacheService != null) {
						audioCacheService.startDownload(getCurrentFileUrl(), false, true, playIntent);
					} else {
						intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUrl());
						intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
						intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
						startService(intent);
					}
					// Only this break, and the breaks of the stream and play cases, reach the
					// analytics event after the switch. Every other case returns early.
					break;
				}
			}
			return true;
		case 12:
			// Download.
			if (audioCacheService != null) {
				audioCacheService.download(getCurrentFileUrl(), false);
				return true;
			}
			intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
					null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUrl());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
			startService(intent);
			return true;
		case 13:
			// Cancel download.
			if (audioCacheService != null) {
				audioCacheService.cancelDownload(getCurrentFileUrl());
			}
			return true;
		case 14:
			// Stream.
			playTrack(PlaybackMode.STREAM);
			break;
		case 15:
			// Play.
			playTrack(playMode);
			break;
		case 16:
			// Pause.
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			return true;
		case 17:
			// Stop.
			if (isPlaylistActive()) {
				intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP",
						null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			return true;
		case 18:
			// Rewind.
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (audioCacheService != null && playlist != null) {
					AudioItem song = playlist.getCurrentItem();
					if (song != null) {
						audioCacheService.setIndex(song.uri, 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;
		case 19:
			// Delete.
			if (audioCacheService != null) {
				audioCacheService.deleteCachedFile(getCurrentFileUrl());
				return true;
			}
			intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
					null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUrl());
			startService(intent);
			return true;
		default:
			return super.onContextItemSelected(item);
		}
		// Reached only by the download-and-play, stream and play entries. They are tracked as one
		// "Play" event.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast38488");
		return true;
	}
	
	private boolean isCurrentFile(String checkFile) {
		// An empty URL, which getCurrentFileUrl returns when no track is loaded, never counts as
		// the current file.
		if (checkFile != null && checkFile.length() > 0) {
			String currentFileUrl = getCurrentFileUrl();
			return (checkFile.equals(currentFileUrl));
		} else {
			return false;
		}
	}

	/**
	 * True only when the service holds this playlist and its current index equals the track shown.
	 */
	private boolean isCurrentTrackActive() {
		boolean isCurrentItem = false;
		if (audioService != null && playlist != null) {
			boolean matchedList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (matchedList && audioService.currentIndex == trackIndex) {
				isCurrentItem = true;
			}
		}
		return isCurrentItem;
	}

	/**
	 * True when the service holds this playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive() {
		boolean active = false;
		if (audioService != null && playlist != null) {
			boolean matchedList = playlist.isSamePlaylist(audioService.getPlaylist());
			if (matchedList) {
				active = true;
			}
		}
		return active;
	}

	private void updateOptionsMenuItems() {
		// Menu items are changed only when their visibility differs, and the menu is invalidated
		// only then. Progress broadcasts call this on every update.
		boolean optionsMenuUpdated = false;
		if (audioCacheService != null && playlist != null) {
			String fileUrl = getCurrentFileUrl();
			AudioItem item = playlist.getItem(trackIndex);
			boolean downloadable = (item != null
					&& item.isRemote()
					&& !audioCacheService.isInCache(fileUrl));
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean itemVisible = downloadable && canDownload(fileUrl);
				if (visible != itemVisible) {
					downloadItem.setVisible(itemVisible);
					optionsMenuUpdated = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				// Here cancel depends on DOWNLOADING alone. onPrepareOptionsMenu also counts
				// QUEUED.
				boolean itemVisible = downloadable && audioCacheService != null
						&& audioCacheService.getStatus(fileUrl) == CacheItem.CacheStatus.DOWNLOADING;
				if (visible != itemVisible) {
					cancelDownloadItem.setVisible(itemVisible);
					optionsMenuUpdated = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean itemVisible = audioCacheService.isInCache(getCurrentFileUrl());
				if (visible != itemVisible) {
					deleteItem.setVisible(itemVisible);
					optionsMenuUpdated = true;
				}
			}
		} else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					optionsMenuUpdated = true;
				}
			}
			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					optionsMenuUpdated = true;
				}
			}
			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					optionsMenuUpdated = true;
				}
			}
		}
		if (optionsMenuUpdated) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Queued, downloading, downloaded and playing files are excluded. Paused, streaming, cancelled
	 * and error states still allow a download.
	 */
	private boolean canDownload(String fileUrl) {
		if (audioCacheService == null) {
			// When the service is not available, assume the feature is not available.
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
		// Files that are queued, downloading, downloaded or playing can't be downloaded again.
		return (status != CacheItem.CacheStatus.QUEUED
				&& status != CacheItem.CacheStatus.DOWNLOADING
				&& status != CacheItem.CacheStatus.DOWNLOADED
				&& status != CacheItem.CacheStatus.PLAYING);
	}

	private boolean isDownloadingOrQueued(String fileUrl) {
		if (audioCacheService == null) {
			// When the service is not available, assume the feature is not available.
			return false;
		}
		CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
		return (status == CacheItem.CacheStatus.QUEUED
				|| status == CacheItem.CacheStatus.DOWNLOADING);
	}

	private String getCurrentFileUrl() {
		// Returns "" when there is no playlist or no item at trackIndex. Callers compare against
		// it, and an empty string never matches a broadcast URL.
		String url = "";
		if (playlist != null) {
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null) {
				url = track.uri;
			}
		}
		return url;
	}

	/**
	 * Sets up all the details specific to the audio item.
	 *
	 * @param trackIndex the index to a particular audio item (track) in the playlist.
	 */
	private void loadTrack(int trackIndex) {
		// An index with no item is ignored, so trackIndex and the views keep showing the previous
		// track.
		if (playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);
		if (audioItem == null) {
			return;
		}
		// The field is set before anything else reads the current file URL, so every lookup below
		// refers to the new track.
		this.trackIndex = trackIndex;

		String title = audioItem.title;
		String episodeDescription = audioItem.description;

		// Determine the release date of this podcast item.
		String recordingDate = "";
		if (audioItem.date != null && audioItem.date.length() > 0) {
			// A parsed date shows relative to now at minute resolution, in the abbreviated
			// relative format. An unparsable date string is shown as it stands.
			Date parsedDate = DateParser.parse(audioItem.date);
			Date currentDate = new Date();
			if (parsedDate != null) {
				// Show the relative time span string.
				recordingDate = DateUtils.getRelativeTimeSpanString(
						parsedDate.getTime(),
						currentDate.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE
						| DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				recordingDate = audioItem.date;
			}
		}

		// Author is always blank for Podcast episodes.
		final String author = "";

		TextView titleTextView = (TextView)findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}

		// Set the "X of Y" text.
		TextView audioTrackTextView = (TextView)findViewById(R.id.track_text);
		if (this.trackIndex != -1 && playlist != null) {
			// x_of_y is one-based. Index 0 in a playlist of 12 shows "1 of 12".
			String trackXofY = getString(R.string.x_of_y,
					this.trackIndex + 1, playlist.size());
			if (audioTrackTextView != null) {
				audioTrackTextView.setText(trackXofY);
				audioTrackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (audioTrackTextView != null) {
				audioTrackTextView.setVisibility(View.GONE);
			}
		}

		TextView recordingDateTextView = (TextView)findViewById(R.id.date_text);
		if (recordingDate != null && recordingDate.length() > 0) {
			if (recordingDateTextView != null) {
				recordingDateTextView.setText(recordingDate);
				recordingDateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (recordingDateTextView != null) {
				recordingDateTextView.setVisibility(View.GONE);
			}
		}

		TextView descriptionTextView = (TextView)findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			if (episodeDescription == null) {
				episodeDescription = getString(R.string.no_description);
			}
			descriptionTextView.setText(episodeDescription);
		}

		// Show the author heading and text only if there is an author.
		TextView authorHeadingTextView = (TextView)findViewById(R.id.artist_heading);
		View authorLineTextView = findViewById(R.id.artist_line);
		TextView authorTextView = (TextView)findViewById(R.id.artist_text);
		// The author is always empty here, so the author heading, line and text are always hidden.
		if (author.length() > 0) {
			if (authorHeadingTextView != null)
				authorHeadingTextView.setVisibility(View.VISIBLE);
			if (authorLineTextView != null)
				authorLineTextView.setVisibility(View.VISIBLE);
			if (authorTextView != null) {
				authorTextView.setText(author);
				authorTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (authorHeadingTextView != null)
				authorHeadingTextView.setVisibility(View.GONE);
			if (authorLineTextView != null)
				authorLineTextView.setVisibility(View.GONE);
			if (authorTextView != null)
				authorTextView.setVisibility(View.GONE);
		}

		// Update the status string.
		refreshCacheStatus(audioItem.uri);

		// Hide the progress bar unless the file is downloading.
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(audioItem.uri);
		}
		// The download progress bar stays visible only while this file is DOWNLOADING. Progress
		// broadcasts update it.
		if (status != CacheItem.CacheStatus.DOWNLOADING) {
			hideDownloadProgress();
		}

		// Example: a duration of 1800 seconds shows as 30 minutes and sets the seek bar max to
		// 1,800,000 ms. A duration of 0 or less leaves the previous max and total text.
		if (audioItem.duration > 0) {
			// The duration is in seconds.
			String totalTimeText = TimeFormatter.formatSeconds(audioItem.duration);
			setTotalTimeText(totalTimeText);
			if (getSeekBar() != null) {
				// The seek bar max is in milliseconds.
				seekBar.setMax(audioItem.duration * 1000);
			}
		}

		// Set the seek position to the last known seek point, after the max is raised.
		restoreSeekProgress(audioItem.uri);

		// Update the menu items.
		updateGotoCurrentItem();
		updateOptionsMenuItems();

		// Update the state of the playback buttons if necessary.
		if (audioService != null) {
			// The buttons follow whether the service is playing anything. The state branches below
			// then set the blinking and status text.
			updatePlayPauseButtons(audioService.isPlaying());
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				startBlinking();
				String fileUrl = getCurrentFileUrl();
				CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileUrl,
						CacheItem.CacheStatus.PLAYING);
				setStatusText(cacheStatus);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				// Reset the seekBar.
				resetSeekBar();
				startBlinking();
				String fileUrl = getCurrentFileUrl();
				CacheItem.CacheStatus cacheStatus = resolveCacheStatus(fileUrl,
						CacheItem.CacheStatus.STOPPED);
				setStatusText(cacheStatus);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();
				// If the item is not in the cache, show that it is buffering.
				if (playlist != null) {
					AudioItem song = playlist.getItem(this.trackIndex);
					if (song != null && song.isRemote()) {
						if (audioCacheService == null || !audioCacheService.isInCache(song.uri)) {
							String buffering = getString(R.string.buffering);
							setStatusText(buffering);
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		String screenName = "Podcast" + " (" + AppUtils.getActivityName(this, screenId) + ")";
		// The screen name reads "Podcast (" + screen name + ")" and the event label is the episode
		// title.
		Analytics.logEvent(screenName, "Show Track", title);
	}

	/**
	 * Sets the status text to whatever is appropriate for the status of the given file.
	 * @param audioFile The file for which the status is shown.
	 */
	private void refreshCacheStatus(String audioFile) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(audioFile);
			setStatusText(status);
		}
	}

	/**
	 * Returns the cached status of the given file, or defaultStatus if it has none.
	 * @param audioFile The file to look up.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String audioFile,
			CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(audioFile);
		} else {
			status = CacheItem.CacheStatus.NONE;
		}
		// NONE, or an unbound cache service, falls back to the default. For example, an uncached
		// file that is playing shows PLAYING, while a cached one shows its cache status, such as
		// DOWNLOADED.
		if (status == CacheItem.CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	private void updatePlayPauseButtons(boolean audioIsPlaying) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			// Swapping the container's listener makes a tap on the container do the same as
			// tapping the visible button.
			buttonsView.setOnClickListener((audioIsPlaying) ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility((audioIsPlaying) ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility((audioIsPlaying) ? View.VISIBLE : View.GONE);
		}
	}

	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			// STOPPED and READY show an empty status line. Every other status shows its display
			// text.
			if (status == CacheItem.CacheStatus.STOPPED
					|| status == CacheItem.CacheStatus.READY) {
				// Show a blank status string for the ready and stopped states.
				statusText.setText("");
			} else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void setStatusText(String status) {
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(status);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * Restores the seek position from the cache service and updates the current time text.
	 * @param audioFile the file path to restore the index for.
	 */
	private void restoreSeekProgress(String audioFile) {
		if (audioCacheService != null) {
			int cachedProgress = audioCacheService.getIndex(audioFile);
			if (cachedProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(cachedProgress);
				setCurrentTimeText(TimeFormatter.formatMillis(cachedProgress));
			}
		}
	}

	private int getSeekPosition() {
		int seekPosition = 0;
		if (getSeekBar() != null) {
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	/**
	 * An entry whose id already exists is not added again, so building the menu twice cannot
	 * duplicate entries.
	 */
	private static void addMenuItem(ContextMenu menu, int menuItem, int textRes) {
		if (menu.findItem(menuItem) == null)
			menu.add(0, menuItem, 0, textRes);
	}

	/**
	 * The service is started so playback outlives unbinding. If it is already bound,
	 * onServiceConnected will not fire again, so the UI is refreshed here instead.
	 */
	private void startAudioService(Intent startServiceIntent) {
		startService(startServiceIntent);
		if (audioServiceBound == false) {
			audioServiceBinding = true;
			bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			refreshPlaybackUi();
		}
	}

	/**
	 * The menu is invalidated only when the goto item's visibility actually changes.
	 */
	private void updateGotoCurrentItem() {
		if (gotoCurrentItem != null) {
			boolean oldVisible = gotoCurrentItem.isVisible();
			boolean visible = (audioService != null && trackIndex != -1 && isPlaylistActive()
					&& (playlist == null || (playlist.getCurrentIndex() != trackIndex)));
			if (oldVisible != visible) {
				gotoCurrentItem.setVisible(visible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void playTrack(PlaybackMode playbackMode) {
		// An invalid track index leaves playback untouched.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// The playlist goes to the service before any PLAY intent, so the TRACK_INDEX sent with it
		// refers to this playlist.
		if (audioService != null) {
			// Always hand this playlist to the service.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem song = playlist.getItem(trackIndex);

		if (song == null)
			return;

		// Local and asset files go straight to the service without asking the cache service.
		if (song.isLocalFile() || song.isAsset()) {
			// Play the local file directly.
			Intent startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
				null, getApplicationContext(), AudioService.class);
			startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
			startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			// The seek bar position becomes both SEEK_TO and the stored cache index, so the two
			// agree when playback starts.
			int seekPosition = getSeekPosition();
			startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null) {
				audioCacheService.setIndex(song.uri, seekPosition);
			}
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startAudioService(startServiceIntent);
			return;
		}

		// Content URIs, and other tracks that are not remote, are not played at all.
		if (song.isLocalFile() || !song.isRemote()) {
			return;
		}
		// Remote file: play it from the cache, stream it, or download it first.
		AudioCacheService cacheService = audioCacheService;
		// A remote track needs the cache service both to look up a cached copy and to download
		// one. Without it the user gets a toast.
		if (cacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}
		else {
			// A cached file is always played, whatever playbackMode says.
			if (cacheService.isInCache(song.uri)) {
				// Play from the cache.
				Intent startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
						null, getApplicationContext(), AudioService.class);
				startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
				startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				int seekPosition = getSeekPosition();
				startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
				cacheService.setIndex(song.uri, seekPosition);
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
						&& audioService.isStreaming())
				{
					setStatusText(CacheItem.CacheStatus.STREAMING);
				} else {
					setStatusText(CacheItem.CacheStatus.PLAYING);
				}
				startAudioService(startServiceIntent);
				return;
			} else {
				// Only a remote, uncached track in STREAM mode is streamed. Any other mode
				// downloads the track first.
				if (playbackMode == PlaybackMode.STREAM) {
					Intent startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
							null, getApplicationContext(), AudioService.class);
					startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
					cacheService.setIndex(song.uri, seekPosition);
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
							&& audioService.isPlayingFromCache()) {
						setStatusText(CacheItem.CacheStatus.PLAYING);
					} else {
						setStatusText(CacheItem.CacheStatus.STREAMING);
					}
					startAudioService(startServiceIntent);
					return;
				} else {
					// It is not in the cache, so go through the cache service to download it to the cache.
					if (canDownload(song.uri)) {
						// A download is started only for a non-empty URL and when external storage
						// is available. Otherwise a toast explains why.
						String url = song.uri;
						if (url != null && url.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								// Remember the seek position for the item.
								int seekPos = getSeekPosition();
								cacheService.setIndex(song.uri, seekPos);
								boolean result = cacheService.download(url, true);
								if (!result) {
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	private void startBlinking() {
		// Nothing starts until currentTimeText has been looked up, which setCurrentTimeText does
		// lazily on first use.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the seek bar and current time from the audio service once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			// Paused playback still gets one last position update. Only the playing state
			// schedules the next one.
			if (seekBar != null && audioService != null
					&& (audioService.isPlaying()
					|| audioService.isPaused())) {
				// Only update the position if the service is playing this track of this playlist.
				boolean isActive = playlist != null &&
						playlist.isSamePlaylist(audioService != null ? audioService.getPlaylist() : null);
				boolean matchedUrl = isActive
						&& (audioService != null ? audioService.currentIndex : -1)
						== trackIndex;
				// The position is only shown when the service is on this playlist and this track.
				if (isActive && matchedUrl) {
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}

				// Keep updating while playing.
				if (audioService.isPlaying()) {
					// The updater reschedules itself every 1000 ms while the service plays and
					// stops once it no longer does.
					seekBar.postDelayed(this, 1000);
				}
			}
		}
	};

	/**
	 * Starts playback of the current track with the preferred play mode.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Podcast38488_Episode.this.playTrack(Podcast38488_Episode.this.playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38488");
		}
	}

	/**
	 * Pauses playback of the current track.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			Podcast38488_Episode.this.pausePlayback();
		}
	}

	private void pausePlayback() {
		// Pause the playback.
		if (isCurrentTrackActive()) {
			if (audioCacheService != null) {
				audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
			}
			Intent startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE",
						null, getApplicationContext(), AudioService.class);
			startService(startServiceIntent);
		}
	}

	/**
	 * Handles the local broadcasts sent from the AudioCacheService to keep the state of this activity
	 * up to date with the cache status of the current file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				// A cache file has been loaded.
				String fileLoaded = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				if (fileLoaded != null) {
					if (fileLoaded.equals("audio_cache.dat")
							|| fileLoaded.equals("Podcast38488_cache.dat")) {
						// Show the correct action menu items.
						updateOptionsMenuItems();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				// The file download has started.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				// Only broadcasts about the file shown here change this screen.
				if (fromUri != null && fromUri.length() > 0) {
					String currentFileUrl = getCurrentFileUrl();
					if (fromUri.equals(currentFileUrl)) {
						// The current file is being downloaded, so adjust the available menu items.
						updateOptionsMenuItems();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The current file is in the cache.
						hideDownloadProgress();

						updateOptionsMenuItems();

						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						// Save the status, along with the playback position if the service has one.
						if (audioCacheService != null && playlist != null) {
							// When the service is bound and on this track, its current playback
							// position is stored together with the DOWNLOADED status. Otherwise
							// only the status is stored.
							int currentIndex = -1;
							if (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.currentIndex == trackIndex) {
								currentIndex = audioService.getPosition();
							}

							if (currentIndex != -1) {
								audioCacheService.setIndexAndStatus(fromUri, currentIndex, CacheItem.CacheStatus.DOWNLOADED);
							} else {
								audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// The current file was deleted from the cache.
						setStatusText(context.getString(R.string.status_deleted));
						// The "deleted" text stays for 4500 ms. After that the playback status is
						// shown, or the cache status when the service is neither playing nor
						// paused.
						if (handler != null) {
							// After a delay, show the playback or cache status again.
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusText(CacheItem.CacheStatus.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusText(CacheItem.CacheStatus.PAUSED);
										} else {
											if (audioCacheService != null) {
												setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
											}
										}
									} else {
										if (audioCacheService != null) {
											setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
									updateOptionsMenuItems();
								}
							}, 4500L);
						}
						Toast.makeText(Podcast38488_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// Set the status text to reflect the cancellation.
						setStatusText(CacheItem.CacheStatus.CANCELLED);

						updateOptionsMenuItems();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorReportLine = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
						if (errorReportLine != null && errorReportLine.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorReportLine));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}

						updateOptionsMenuItems();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fileUrl = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				if (fileUrl != null && fileUrl.length() > 0) {
					if (fileUrl.equals(getCurrentFileUrl())) {
						// Show the new status of the current file.
						String fileStatus = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
						if (fileStatus != null) {
							// The STATUS extra must be the exact name of a CacheStatus constant.
							// valueOf throws on any other string.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(fileStatus);
							setStatusText(status);

							updateOptionsMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles the local broadcasts sent from the FileDownloader to keep the state of this activity
	 * up to date with the download progress of the current file.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Update the progress message and progress bar.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						long downloadBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
						// A total of 0 bytes means the size is unknown. Only the downloaded byte
						// count is shown then, and the progress bar is left as it is.
						if (totalBytes > 0) {
							String statusLine = TimeFormatter.formatByteProgress(context, downloadBytes, totalBytes,
									context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusText(statusLine);
							// Show a progress bar with the actual progress.
							int progress = TimeFormatter.toProgressUnits(downloadBytes);
							int max = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress.setMax(max);
								downloadProgress.setProgress(progress);
								// The bar hides itself once progress reaches max.
								downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
							}
						} else {
							String statusLine = TimeFormatter.formatSize(context, downloadBytes,
									context.getString(R.string.downloading_x_bytesize));
							setStatusText(statusLine);
						}

						updateOptionsMenuItems();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						// Set the status text to reflect the cancellation.
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();

						updateOptionsMenuItems();
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
				// Show an error in the status.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUrl())) {
						String errorReportLine = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
						if (errorReportLine != null && errorReportLine.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorReportLine));
						} else {
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						// On failure the progress bar is hidden and the menu items are refreshed,
						// so the download can be offered again.
						hideDownloadProgress();

						updateOptionsMenuItems();
					}
				}
			}
		}
	}
}
