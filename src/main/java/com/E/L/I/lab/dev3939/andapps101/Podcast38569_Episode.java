/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stream, download, cancel,
 * rewind, delete or share it. In onStart the activity binds to AudioService for playback and to
 * AudioCacheService for downloads and remembered positions, and it registers three local broadcast
 * receivers; onStop releases all of them. m_playlist and m_trackIndex pick the episode shown, and
 * loadTrack fills the views from that item. The service connections, receivers and menu handlers
 * then compare the shown playlist and index with the service's current ones. They use the result
 * to update the seek bar, the play/pause buttons, the status text and the menu items.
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
 * Shows a single podcast episode with playback and download controls.
 */
public class Podcast38569_Episode extends AndromoActivity
{
	// ************************************************************************
	// *** Static Values ***
	// ************************************************************************
	// region Static Values

	// Can the user tap Download and save episode files?
	private static boolean s_downloadingEnabled = true;

	// endregion

	// ************************************************************************
	// *** Members ***
	// ************************************************************************
	// region Members

	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Flipped on each blinker tick, so it decides whether the next tick shows or hides the
	 * current-time text.
	 */
	private boolean m_blinkState;
	/**
	 * Set only by m_audioConnection once the binder yields a live reference, and cleared on
	 * disconnect and in onStop. Every caller checks it for null because the screen is usable
	 * before the bind completes.
	 */
	private AudioService m_audioService;
	private ImageButton m_playButton;
	private ImageButton m_pauseButton;
	private View m_musicControls;
	private Playlist m_playlist;
	/**
	 * Index of the shown episode in m_playlist, where -1 means none is chosen yet. In that case
	 * onStart falls back to the launching intent's TRACK_INDEX. loadTrack sets it only after the
	 * item is found, and onCreate restores it from the saved "Track" value.
	 */
	private int m_trackIndex = -1;
	private boolean m_shareEnabled = true;
	/**
	 * Starts as STREAM and is replaced in onStart by the saved preference. The play button and
	 * context item 15 pass it to playTrack, while item 14 always streams.
	 */
	private PlaybackMode m_playerMode = PlaybackMode.STREAM;
	private LocalBroadcastManager m_broadcastManager;
	private ProgressBar m_downloadProgressBar;
	private SeekBar m_seekBar;
	private TextView m_currentTimeTextView;
	private TextView m_totalTimeTextView;
	private TextView m_statusText;
	private int m_toolbarColor;
	/**
	 * Tint for the play/pause icons and the header texts. applyToolbarColor overwrites it with the
	 * theme's title color or the toolbar swatch's title color, so this starting value applies only
	 * when neither is available.
	 */
	private int m_AutoColor = 0xdfffffff;
	final private Handler m_handler = new Handler();
	/**
	 * m_audioBound turns true in the connection callback, while m_audioRequestedBind turns true as
	 * soon as bindService is called. onStart checks both so that a second onStart before the
	 * callback does not bind twice, and onStop unbinds if either is set.
	 */
	private boolean m_audioBound;
	private boolean m_audioRequestedBind;
	/**
	 * Stays -1 until onCreate resolves the activity index. loadTrack uses that index to name the
	 * analytics category.
	 */
	int m_analyticsID = -1;
	private PlayClickListener m_playClickListener = new PlayClickListener();
	private PauseClickListener m_pauseClickListener = new PauseClickListener();
	private AudioServiceReceiver m_audioReceiver;
	private FileDownloaderReceiver m_fileDownloaderReceiver;
	private AudioCacheService m_cacheService;
	/**
	 * Paired like the audio flags: m_cacheStarting marks a start-and-bind still waiting for its
	 * callback so onStart does not repeat it. onStop unbinds when either flag is set.
	 */
	private boolean m_cacheBound;
	private boolean m_cacheStarting;
	private AudioCacheServiceReceiver m_audioCacheReceiver;
	/**
	 * Captured in onCreateOptionsMenu and null until the options menu is first built, so every
	 * visibility updater checks each one for null before use.
	 */
	private MenuItem m_gotoMenuItem;
	private MenuItem m_downloadMenuItem;
	private MenuItem m_cancelDownloadMenuItem;
	private MenuItem m_deleteMenuItem;
	/**
	 * On connect, reconciles the shown playlist with the service's. It adopts the service's copy
	 * if both are the same playlist, and installs ours if the service has none or is idle. When
	 * this activity has no playlist yet, it takes over the service's playlist if that playlist
	 * belongs to this activity.
	 */
	private ServiceConnection m_audioConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			// If the binder's reference is already cleared, m_audioBound stays false.
			// m_audioRequestedBind stays true, so onStop still unbinds.
			m_audioService = (AudioService) binder.serviceReference.get();
			if (m_audioService == null)
				return;
			m_audioBound = true;

			// Refreshes the seek bar and play/pause buttons against the newly bound service, and
			// installs the seek listener before any playlist work.
			updateSeekBar();

			if (m_playlist != null)
			{
				Playlist playlist = m_audioService.getPlaylist();
				if (playlist != null && playlist.size() != 0)
				{
					// Using the service's own instance makes getCurrentIndex and the playback
					// state follow the service's progress instead of a stale copy.
					if (m_playlist.isSamePlaylist(playlist))
						m_playlist = playlist;
					else
					{
						// A playlist that is preparing, playing or paused is left in place, so
						// another screen's playback is not replaced. In that case this screen
						// shows its episode without owning the service.
						if ((playlist.state != AudioService.PlaybackState.Preparing) &&
						    (playlist.state != AudioService.PlaybackState.Playing) &&
						    (playlist.state != AudioService.PlaybackState.Paused))
						{
							// Previous playlist is idle; switch the service to ours
							m_audioService.setPlaylist(m_playlist);
							// Player type 2 is the value that the STATE_CHANGED receiver and the
							// ownership check below require before they treat the service's
							// playback as this activity's.
							m_audioService.playerType = 2;
						}
					}
				}
				else
				{
					// No playlist previously in place, so load our playlist
					m_audioService.setPlaylist(m_playlist);
					m_audioService.playerType = 2;
				}

				// The "Go to" item depends on the service's playlist, which is only known once the
				// service is bound.
				supportInvalidateOptionsMenu();

				if ((m_audioService != null) && (m_playlist.getCurrentIndex() == m_trackIndex))
				{
					// Check if paused and currently loaded file matches the one shown
					if (m_audioService.state == AudioService.PlaybackState.Paused)
					{
						AudioItem audioItem = m_playlist.getCurrentItem();
						if (audioItem != null)
						{
							// The service is paused on exactly the shown item, so blinking stops
							// and the paused position stays steady.
							if (audioItem.isSameAs(m_audioService.getCurrentItem()))
								stopBlink();
						}
					}
				}
			}
			else
			{
				Playlist playlist = m_audioService.getPlaylist();
				if (playlist != null && playlist.size() > 0)
				{
					// With no playlist of its own, the activity adopts the service's playlist only
					// when the service runs player type 2 and the owner matches. The match is
					// equal to this class's full name, or this class name contains ownerName. It
					// then shows the service's current track.
					if (m_audioService.playerType == 2)
					{
						// Is this playlist for this activity?
						final String activityName = getClass().getName();
						if (activityName.equals(playlist.ownerClassName) || activityName.contains(playlist.ownerName))
						{
							// Switch to the service's playlist
							m_playlist = playlist;
							loadTrack(m_playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0)
		{
			// Called when the connection to the service drops unexpectedly. Normal unbinding in
			// onStop clears the same fields itself.
			m_audioBound = false;
			m_audioService = null;
		}
	};
	/**
	 * On connect, selects the cache files and then shows the cache status of the displayed
	 * episode. Unless the audio service is already playing that episode, it also shows the
	 * position the cache remembers for it.
	 */
	private ServiceConnection m_cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// We've bound to the service, cast the IBinder and get the service instance
			ServiceBinder binder = (ServiceBinder) service;
			m_cacheService = (AudioCacheService) binder.serviceReference.get();
			// Marked bound even if the reference is already gone, so onStop still unbinds. The
			// null check below skips every use in that case.
			m_cacheBound = true;

			if (m_cacheService != null)
			{
				// These two file names are the only ones the LOADED broadcast handler accepts, so
				// they must change together.
				m_cacheService.setCurrentFile("audio_cache.dat");
				m_cacheService.preloadFile("Podcast38569_cache.dat");

				if (m_playlist != null)
				{
					AudioItem audioItem = m_playlist.getItem(m_trackIndex);
					if (audioItem != null)
					{
						refreshCacheStatus(audioItem.uri);

						// Is the service playing this track? No? Then show the position remembered by the cache service
						boolean isCurrentTrack = ((m_audioService != null) &&
								                          ((m_playlist.isSamePlaylist(m_audioService.getPlaylist())) && (m_audioService.currentIndex == m_trackIndex)));
						// When the audio service is playing this track, its live position is used.
						// Otherwise the stored index is shown, so the bar shows where playback
						// would resume.
						if (!isCurrentTrack)
							restoreCachedProgress(audioItem.uri);
					}

					// Download, cancel and delete visibility depends on cache state that is only
					// readable now.
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(final ComponentName arg0)
		{
			m_cacheBound = false;
			m_cacheService = null;
		}
	};
	/**
	 * Each BlinkTimer tick toggles the current-time view between visible and invisible. startBlink
	 * and stopBlink run the timer, and nothing happens on a tick while the view has not been
	 * looked up yet.
	 */
	private BlinkTimer m_blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			// Toggle the current time text on each tick
			if (m_currentTimeTextView != null)
			{
				m_currentTimeTextView.setVisibility(m_blinkState ? View.VISIBLE : View.INVISIBLE);
				m_blinkState = !m_blinkState;
			}
		}
	});
	/**
	 * Polls the service position once a second while the shown track plays. It returns without
	 * rescheduling when the seek bar is gone (onStop clears it) or the service is unbound. It
	 * reposts itself only while playing, so pausing or stopping ends the loop until updateSeekBar
	 * posts it again.
	 */
	private Runnable m_progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (m_seekBar == null)
				return;
			if (m_audioService == null)
				return;
			if ((m_audioService.isPlaying()) || m_audioService.isPaused())
			{
				// The bar is moved only when the service's playlist and index match the shown
				// episode. If another track is playing, the loop keeps running but leaves the bar
				// alone.
				boolean isCurrentTrack = (((m_playlist != null) && (m_playlist.isSamePlaylist(m_audioService.getPlaylist()))) && (m_audioService.currentIndex == m_trackIndex));
				if (isCurrentTrack)
				{
					int pos = m_audioService.getPosition();
					// A reported position of 0 or below is shown as 0:00 at the start of the bar.
					if (pos > 0)
					{
						m_seekBar.setProgress(pos);
						setCurrentTime(TimeFormatter.formatMillis(pos));
					}
					else
					{
						m_seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (m_audioService.isPlaying())
					m_seekBar.postDelayed(m_progressUpdater, 1000); // Update every second
			}
		}
	};
	// endregion

	// region Activity Overrides

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38569_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activity class names come from a resource array. isParentReachable asks the
		// shared static checker whether one of them can be reached.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	/**
	 * Handles the long-press menu built in onCreateContextMenu, so these numeric ids must match
	 * the ones passed to addMenuItem there. Handled ids return true and all others go to the
	 * superclass.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11: // Download and play
				if (m_playlist != null)
				{
					AudioItem audioItem = m_playlist.getItem(m_trackIndex);
					if (audioItem != null)
					{
						// Create a new request code and associate with playable intent
						int mediaId = RequestCodes.next();
						PendingIntent piPlay = Podcast38569.createPlayIntent(this, m_playlist, m_trackIndex, audioItem.title, mediaId);

						// When bound, the cache service is called directly. Otherwise the same
						// URI, AUTOPLAY flag and play PendingIntent go as extras on a DOWNLOAD
						// intent, and startService creates the service if needed.
						if (m_cacheService != null)
							m_cacheService.startDownload(getCurrentFileUri(), false, true, piPlay);
						else
						{
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", piPlay);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast38569");
					}
				}
				break;
			case 12: // Download
				// Plain download without autoplay, split between bound and unbound the same way as
				// the case above.
				if (m_cacheService != null)
				{
					m_cacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			case 13: // Cancel download
				// Cancel needs the bound service. Without a binding the tap does nothing, but it
				// still counts as handled.
				if (m_cacheService != null)
					m_cacheService.cancelDownload(getCurrentFileUri());
				break;
			case 19: // Delete
				if (m_cacheService != null)
					m_cacheService.deleteCachedFile(getCurrentFileUri());
				else
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				break;
			case 14: // Stream
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38569");
				break;
			case 15: // Play using the saved setting of the podcast player
				playTrack(m_playerMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38569");
				break;
			case 17: // Stop
				// Stop is sent only while this activity's playlist is the one loaded in the
				// service, so it never stops another screen's playback.
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				break;
			case 18: // Rewind
				if (isPlaylistActive())
				{
					// Rewind seeks the service to 0 and clears the stored index of the service's
					// current item. It resets the seek bar only when the shown episode is the one
					// playing, because otherwise the bar shows another track's stored position.
					m_audioService.seekTo(0);
					if (m_cacheService != null && m_playlist != null)
					{
						AudioItem audioItem = m_playlist.getCurrentItem();
						if (audioItem != null)
							m_cacheService.setIndex(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						m_seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			case 16: // Pause
				// Pause applies only while the shown episode is the service's current track.
				// pause() checks this again itself.
				if (isCurrentTrackActive())
					pause();
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager instance
		m_broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38569_activity_title);

		// Inflate music control layout
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			// The stub is replaced by the episode controls layout. NO_ID keeps the inflated root's
			// own id instead of giving it the stub's id.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (m_playButton == null)
			m_playButton = (ImageButton) findViewById(R.id.play);
		if (m_playButton != null)
		{
			m_playButton.setOnClickListener(m_playClickListener);
			// A long press on the play button, pause button or control area opens the
			// state-dependent context menu, while a short tap goes to the click listeners.
			registerForContextMenu(m_playButton);
		}

		if (m_pauseButton == null)
			m_pauseButton = (ImageButton) findViewById(R.id.pause);
		if (m_pauseButton != null)
		{
			m_pauseButton.setOnClickListener(m_pauseClickListener);
			registerForContextMenu(m_pauseButton);
		}

		if (m_musicControls == null)
			m_musicControls = findViewById(R.id.buttons);
		if (m_musicControls != null)
		{
			registerForContextMenu(m_musicControls);
		}

		if (m_analyticsID == -1)
			m_analyticsID = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38569");

		// Restore the selected track
		if (savedInstanceState != null)
		{
			// Bundle.getInt returns 0 when the key is absent. onSaveInstanceState always writes
			// it, though. A restored index is not -1, so onStart loads it instead of reading
			// TRACK_INDEX from the intent.
			m_trackIndex = savedInstanceState.getInt("Track");
			if ((m_playlist != null) && (m_trackIndex != -1))
				loadTrack(m_trackIndex);
		}

		if ((m_playlist != null) && (m_trackIndex == -1))
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				m_playlist = Podcast38569_PlaylistManager.getLastPlaylist();
				loadTrack(trackIndex);
			}
		}

		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, mainLayout);

		// Hardware volume keys adjust the music stream on this screen, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing -1 makes applyToolbarColor use the theme's title color. onToolbarSwatchReady may
		// repaint later with the swatch color.
		applyToolbarColor(-1);
	}

	/**
	 * Builds the long-press menu from the current cache and playback state. If the cache service
	 * is unbound or there is no playlist, only the header is set. Otherwise one of three branches
	 * runs: downloadable and not cached (download, cancel, stream, pause, stop), audio service
	 * unbound (play), or anything else (play, pause, stop). Rewind and delete are then added to
	 * any branch.
	 */
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info)
	{
		super.onCreateContextMenu(menu, view, info);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (m_cacheService != null && m_playlist != null)
		{
			AudioItem audioItem = m_playlist.getItem(m_trackIndex);
			if ((audioItem != null) && (audioItem.isDownloadable()) && (!m_cacheService.isInCache(getCurrentFileUri())))
			{
				// Downloadable track that is not cached yet
				if (s_downloadingEnabled && canDownload(getCurrentFileUri()))
				{
					// Download entries need downloading enabled and a status that canDownload
					// accepts. A file that is queued, downloading, downloaded or playing gets no
					// second download.
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFileUri()))
				{
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				String fileUri = getCurrentFileUri();
				if (m_cacheService != null)
				{
					CacheItem.CacheStatus cacheStatus = m_cacheService.getStatus(fileUri);
					// Streaming is hidden while the file is already streaming, downloading,
					// downloaded, playing or paused, so the same file is not opened a second way.
					boolean isCurrentFileStatus = ((cacheStatus == CacheItem.CacheStatus.STREAMING) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) || (cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.PAUSED));
					if (!isCurrentFileStatus)
					{
						// Not already in use, so the file can be streamed
						addMenuItem(menu, 14, R.string.audio_context_menu_stream);
					}
				}

				// Pause and stop here need the shown track to be the service's current track, and
				// then follow whether it plays or is paused.
				if (isCurrentTrackActive() && m_audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isCurrentTrackActive() && (m_audioService.isPlaying() || m_audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else if (m_audioService == null)
			{
				// The service is unbound here, so isCurrentTrackActive is false and the condition
				// short-circuits without reading the service. Play is therefore always added.
				if (!isCurrentTrackActive() || !m_audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			else
			{
				if (!isCurrentTrackActive() || !m_audioService.isPlaying())
					addMenuItem(menu, 15, R.string.audio_context_menu_play);

				if (isCurrentTrackActive() && m_audioService.isPlaying())
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isCurrentTrackActive() && (m_audioService.isPlaying() || m_audioService.isPaused()))
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}

			// Let user rewind track if not at beginning of file
			if (m_seekBar != null && m_seekBar.getProgress() > 0)
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

			// Allow user to delete current file from disk cache
			if (m_cacheService.isInCache(getCurrentFileUri()))
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		} // if()
	}

	/**
	 * Keeps the "Go to", download, cancel and delete items for later visibility updates. The share
	 * item is either pinned to the toolbar with its icon or removed, depending on m_shareEnabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		m_gotoMenuItem = menu.findItem(R.id.goto_current_track);

		m_downloadMenuItem = menu.findItem(R.id.download);
		m_cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		m_deleteMenuItem = menu.findItem(R.id.delete);

		if (m_shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else // !m_shareEnabled
			menu.removeItem(R.id.share);

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		final LinearLayout mainLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, mainLayout);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * A relaunch such as a notification tap reuses this instance. The new intent is stored so that
	 * getIntent reads it from now on, and the manager's latest playlist replaces the current one.
	 * The given track is then shown, and -1 keeps the current episode.
	 */
	@Override
	protected void onNewIntent(final Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// Reload playlist in case we're resuming a playback from notification
			Playlist playlist = Podcast38569_PlaylistManager.getLastPlaylist();
			if (playlist != null)
				m_playlist = playlist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}
	}

	/**
	 * Download, cancel, delete, go-to, stop and rewind act and return at once. Preferences and
	 * share only build an Intent, which the common tail after the switch starts.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		Intent intent;
		switch (item.getItemId())
		{
			// options menu
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;

			case R.id.download:
				if (m_cacheService != null)
				{
					m_cacheService.download(getCurrentFileUri(), false);
				}
				else
				{
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(i);
				}
				return true;
			case R.id.cancel_download:
				// Stop download
				if (m_cacheService != null)
					m_cacheService.cancelDownload(getCurrentFileUri());
				return true;
			case R.id.delete:
				if (m_cacheService != null)
					m_cacheService.deleteCachedFile(getCurrentFileUri());
				else
				{
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					startService(i);
				}
				return true;

			// Moves the display to the playlist's current index. -1 means nothing is current and
			// is reported with a toast, and a missing playlist gets its own toast.
			case R.id.goto_current_track: // Go to the current track if different
				if (m_playlist != null)
				{
					int trackIndex = m_playlist.getCurrentIndex();
					if (trackIndex != -1)
					{
						loadTrack(trackIndex);
						return true;
					}
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;

			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(i);
				}
				return true;

			case R.id.rewind:
				if (isPlaylistActive())
				{
					m_audioService.seekTo(0);
					if (m_cacheService != null && m_playlist != null)
					{
						AudioItem audioItem = m_playlist.getCurrentItem();
						if (audioItem != null)
							m_cacheService.setIndex(audioItem.uri, 0);
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						m_seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share:
				// Example: with title T, artist A, album B and a parsable date D, the text is "T
				// (A, B, D) uri". With only a date it is "T (D) uri", and with none of the three
				// it is "T uri". A date DateParser cannot parse is left out. Without a playlist
				// the activity title is shared instead.
				String trackTitle = "";
				String msg = getTitle().toString();

				if (m_playlist != null)
				{
					AudioItem audioItem = m_playlist.getItem(m_trackIndex);
					if (audioItem != null)
					{
						trackTitle = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String pubDate = audioItem.date;
						boolean hasArtist = ((artist != null) && (artist.length() > 0));
						boolean hasAlbum = ((album != null) && (album.length() > 0));
						boolean hasPubDate = ((pubDate != null) && (pubDate.length() > 0));
						if (hasArtist || hasAlbum || hasPubDate)
						{
							trackTitle += " (";
							if (hasArtist)
							{
								trackTitle += artist;

								if (hasAlbum)
									trackTitle += ", " + album;

								if (hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										trackTitle += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasAlbum)
							{
								trackTitle += album;

								if (hasPubDate)
								{
									Date date = DateParser.parse(pubDate);
									if (date != null)
										trackTitle += ", " + android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasPubDate)
							{
								Date date = DateParser.parse(pubDate);
								if (date != null)
									trackTitle += android.text.format.DateUtils.formatDateTime(this, date.getTime(), android.text.format.DateUtils.FORMAT_ABBREV_ALL | android.text.format.DateUtils.FORMAT_SHOW_DATE);
							}

							trackTitle += ')';
						}
						trackTitle += ' ';
						trackTitle += audioItem.uri;
					}
					msg = trackTitle;
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The composed text is placed into the listening_to format string and sent as
				// plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, msg));
				break;
			default:
				return super.onOptionsItemSelected(item);
		}

		startActivity(intent);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Recomputes visibility each time the menu is prepared. "Go to" shows when the service holds
	 * this playlist and its current index is another track. Download needs a downloadable,
	 * uncached, idle file, cancel needs a queued or downloading file, and delete needs a cached
	 * file. All three are hidden when downloading is disabled, the cache is unbound or there is no
	 * playlist.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		if (m_gotoMenuItem != null)
		{
			if (m_playlist != null && m_audioService != null)
			{
				boolean matchesService = m_playlist.isSamePlaylist(m_audioService.getPlaylist());
				int playingIndex = m_playlist.getCurrentIndex();
				// Show "Go to" option when another track of this playlist is playing
				m_gotoMenuItem.setVisible((matchesService) && (playingIndex != -1) && (playingIndex != m_trackIndex));
			}
			else
				m_gotoMenuItem.setVisible(false);
		}
		if (s_downloadingEnabled && m_cacheService != null && m_playlist != null)
		{
			// Show download options if the file can be downloaded and is not cached yet
			String currentFile = getCurrentFileUri();
			AudioItem audioItem = m_playlist.getItem(m_trackIndex);
			boolean canDownload = ((audioItem != null) && (audioItem.isDownloadable()) && (!m_cacheService.isInCache(currentFile)));

			if (m_downloadMenuItem != null)
				m_downloadMenuItem.setVisible((canDownload) && (canDownload(currentFile)));
			if (m_cancelDownloadMenuItem != null)
				m_cancelDownloadMenuItem.setVisible((canDownload) && (isQueuedOrDownloading(currentFile)));
			if (m_deleteMenuItem != null)
				m_deleteMenuItem.setVisible(m_cacheService.isInCache(getCurrentFileUri()));
		}
		else
		{
			if (m_downloadMenuItem != null)
				m_downloadMenuItem.setVisible(false);
			if (m_cancelDownloadMenuItem != null)
				m_cancelDownloadMenuItem.setVisible(false);
			if (m_deleteMenuItem != null)
				m_deleteMenuItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		// Save track user selected
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", m_trackIndex);
	}

	/**
	 * Picks the playlist from the manager and shows a track, using the saved index first and the
	 * intent's second. It then reads the play-mode preference, starts and binds both services
	 * once, and registers the three receivers. onStop undoes the bindings and the receivers, so
	 * each start/stop pair stays balanced.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		if (m_playlist == null)
			m_playlist = Podcast38569_PlaylistManager.getLastPlaylist();

		if (m_playlist != null)
		{
			int trackIndex;
			if (m_trackIndex != -1)
				trackIndex = m_trackIndex;
			else
			{
				Intent intent = getIntent();
				if (intent != null)
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				else
					trackIndex = -1;
			}
			if (trackIndex != -1)
				loadTrack(trackIndex);
		}

		// Play or Stream option
		m_playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!m_audioBound && !m_audioRequestedBind)
		{
			// The flag is set before bindService, so an onStart that comes again before the
			// connection callback skips binding.
			m_audioRequestedBind = true;
			Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(startIntent, m_audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (!m_cacheBound && !m_cacheStarting)
		{
			m_cacheStarting = true;
			Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started before binding, the cache service keeps running after onStop unbinds.
			// BIND_IMPORTANT raises its priority while this activity is bound.
			startService(startIntent);
			bindService(startIntent, m_cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (m_cacheBound)
		{
			// Already bound from an earlier start, so it only selects the cache files again, as
			// the connection callback does on a fresh bind.
			if (m_cacheService != null)
			{
				m_cacheService.setCurrentFile("audio_cache.dat");
				m_cacheService.preloadFile("Podcast38569_cache.dat");
			}
		}

		// Each receiver is registered only when its field is null. onStop unregisters and nulls
		// them, so every onStart registers a fresh set.
		if (m_audioReceiver == null)
		{
			// Register to receive playback notifications from the AudioService
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			m_audioReceiver = new AudioServiceReceiver();
			if (m_audioReceiver != null)
				m_broadcastManager.registerReceiver(m_audioReceiver, filter);
		} // if

		// Listen for notifications from the file downloader
		if (m_fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			m_fileDownloaderReceiver = new FileDownloaderReceiver();
			if (m_fileDownloaderReceiver != null)
				m_broadcastManager.registerReceiver(m_fileDownloaderReceiver, filter);
		} // if

		// Listen for status from AudioCacheService
		if (m_audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			m_audioCacheReceiver = new AudioCacheServiceReceiver();
			if (m_audioCacheReceiver != null)
				m_broadcastManager.registerReceiver(m_audioCacheReceiver, filter);
		} // if

		// Needed after a restart because onStop dropped m_seekBar. It does nothing until the audio
		// service is bound.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// Saves the cache while m_cacheService is still set, because the reference is cleared a
		// few lines below.
		AudioCacheService.saveCache(this, m_cacheService);

		// Release services
		if (m_audioBound || m_audioRequestedBind)
		{
			// Unbinds even when only a bind request is pending, then resets both flags so the next
			// onStart binds again.
			unbindService(m_audioConnection);
			m_audioBound = false;
			m_audioRequestedBind = false;
			m_audioService = null;
		}

		if (m_cacheBound || m_cacheStarting)
		{
			unbindService(m_cacheConnection);
			m_cacheBound = false;
			m_cacheStarting = false;
			m_cacheService = null;
		}

		if (m_audioReceiver != null)
		{
			m_broadcastManager.unregisterReceiver(m_audioReceiver);
			m_audioReceiver = null;
		}

		if (m_fileDownloaderReceiver != null)
		{
			m_broadcastManager.unregisterReceiver(m_fileDownloaderReceiver);
			m_fileDownloaderReceiver = null;
		}

		if (m_audioCacheReceiver != null)
		{
			m_broadcastManager.unregisterReceiver(m_audioCacheReceiver);
			m_audioCacheReceiver = null;
		}

		// Dropping the cached views makes getSeekBar and setStatusText look them up again. The
		// progress updater also stops once it sees the null seek bar.
		m_statusText = null;
		m_seekBar = null;
	}

	/**
	 * A background color of -1 leaves the control and header backgrounds unchanged. A title color
	 * of -1 makes applyToolbarColor fall back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(final int toolbarBackgroundColor, final int toolbarTitleColor)
	{
		// Apply new toolbar color to our music control background
		if (toolbarBackgroundColor != -1)
		{
			m_toolbarColor = toolbarBackgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(m_toolbarColor);
			LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(m_toolbarColor);
		}
		applyToolbarColor(toolbarTitleColor);
	}

	@Override
	protected void setContentView()
	{
		// Supplies the layout that holds the music-controls stub and the episode views looked up
		// throughout this activity.
		setContentView(R.layout.audio_episode_main);
	}
	// endregion

	// region Private Methods

	// Get the SeekBar control, remembering for future calls.
	// @return A valid SeekBar control to use, or null on failure.
	private SeekBar getSeekBar()
	{
		// The lookup is cached in m_seekBar. onStop clears it, so the first call after a restart
		// finds the view again.
		if (m_seekBar == null)
		{
			m_seekBar = (SeekBar) findViewById(R.id.seekbar);
		} // if
		return m_seekBar;
	} // getSeekBar()

	/**
	 * Returns the cache service's status unless it is NONE, in which case the fallback is
	 * returned. An unbound service counts as NONE. Example: unbound with fallback PLAYING gives
	 * PLAYING, and bound with a DOWNLOADED file gives DOWNLOADED.
	 */
	private CacheItem.CacheStatus pickCacheStatus(final String fileUri, final CacheItem.CacheStatus fallback)
	{
		CacheItem.CacheStatus cacheStatus = m_cacheService != null ? m_cacheService.getStatus(fileUri) : CacheItem.CacheStatus.NONE;
		return cacheStatus != CacheItem.CacheStatus.NONE ? cacheStatus : fallback;
	}

	/**
	 * -1 means use the toolbar theme's text color. A theme attribute that resolves to 0 keeps the
	 * previous m_AutoColor. The color is applied to both icons with SRC_IN, which keeps their
	 * shape and replaces their color, and to the time, status, track and date texts.
	 */
	private void applyToolbarColor(final int toolbarTitleColor)
	{
		if (toolbarTitleColor == -1)
		{
			// Use the title color of the toolbar theme, if any
			int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeResId != 0)
				m_AutoColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
		}
		else
		{
			m_AutoColor = toolbarTitleColor;
		}

		ImageView imageView;
		imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null)
			imageView.setColorFilter(m_AutoColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null)
			imageView.setColorFilter(m_AutoColor, PorterDuff.Mode.SRC_IN);

		TextView textView;
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(m_AutoColor);

		textView = (TextView) findViewById(R.id.status_text);
		if (textView != null)
			textView.setTextColor(m_AutoColor);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(m_AutoColor);

		textView = (TextView) findViewById(R.id.track_text);
		if (textView != null)
			textView.setTextColor(m_AutoColor);

		textView = (TextView) findViewById(R.id.date_text);
		if (textView != null)
			textView.setTextColor(m_AutoColor);
	}

	private void startAndBindService(final Intent playIntent)
	{
		// Starting the service before binding keeps it running after unbinding. A new bind is made
		// only when none exists; otherwise the seek bar is refreshed against the already bound
		// service.
		startService(playIntent);
		if (!m_audioBound)
		{
			m_audioRequestedBind = true;
			bindService(playIntent, m_audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
			updateSeekBar();
	}

	/**
	 * Returns without adding when an item with that id is already in the menu.
	 */
	private static void addMenuItem(final ContextMenu menu, final int menuId, final int textId)
	{
		// Do not add menu items that already exist
		if (menu.findItem(menuId) == null)
		{
			menu.add(Menu.NONE, menuId, Menu.NONE, textId);
		}
	}

	private void showStatus(final CacheItem.CacheStatus status)
	{
		// STOPPED and READY blank the status text, and every other status shows its label. The
		// view lookup is cached and is cleared in onStop.
		if (m_statusText == null)
		{
			m_statusText = (TextView) findViewById(R.id.status_text);
		}
		if (m_statusText != null)
		{
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY))
				// Blank out status when idle
				m_statusText.setText("");
			else
				m_statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * The bar shows only while progress is below max. Example: 40 of 100 shows it, while 100 of
	 * 100 or 0 of 0 hides it.
	 */
	private void updateDownloadControls(final int progress, final int max)
	{
		if (m_downloadProgressBar == null)
			m_downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		if (m_downloadProgressBar != null)
		{
			m_downloadProgressBar.setMax(max);
			m_downloadProgressBar.setProgress(progress);
			// Hide the progress bar once the download is complete
			m_downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
		}
	}

	// Remember the current playback position (if known) together with the new cache status
	private void saveCacheStatus(final String fileUri, final CacheItem.CacheStatus status)
	{
		// Stores the position together with the status when the shown episode is the service's
		// current track and is playing or paused. Example: paused at 125000 ms gives
		// setIndexAndStatus(uri, 125000, DOWNLOADED), and in any other case only the status is
		// set. -1 marks an unknown position.
		if (fileUri != null && m_cacheService != null && m_playlist != null)
		{
			// -1 means no position of this track is known, so only the status is stored.
			int position = isCurrentTrackActive() && (m_audioService.isPlaying() || m_audioService.isPaused()) ? m_audioService.getPosition() : -1;
			if (position != -1)
			{
				m_cacheService.setIndexAndStatus(fileUri, position, status);
				return;
			}
			m_cacheService.setStatus(fileUri, status);
		}
	}

	private void playTrack(final PlaybackMode playMode)
	{
		// Without a playlist, or with an index the playlist rejects, nothing happens.
		if ((m_playlist == null) || (!m_playlist.isValidIndex(m_trackIndex)))
			return;

		// Make sure our playlist is loaded into service
		if (m_audioService != null)
		{
			m_audioService.setPlaylist(m_playlist);
			m_audioService.playerType = 2;
			m_audioService.setAutoPlay(true);
		}

		AudioItem audioItem = m_playlist.getItem(m_trackIndex);
		if (audioItem == null)
			return;

		// Local files and live streams skip all cache checks and play directly. Items that are
		// neither local, live nor downloadable reach no branch and do nothing.
		if ((audioItem.isLocalFile()) || (audioItem.isLiveStream()))
		{
			Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", m_trackIndex);
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			// The resume point is the seek bar's current value in milliseconds, which holds either
			// the live position or the remembered one. It is also written to the cache so the
			// position persists.
			int resumePosition = getSeekPosition();
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", resumePosition);
			if (m_cacheService != null)
				m_cacheService.setIndex(audioItem.uri, resumePosition);
			showStatus(CacheItem.CacheStatus.PLAYING);
			startAndBindService(playIntent);
		}
		else if (!audioItem.isLocalFile() && audioItem.isDownloadable())
		{
			if (m_cacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			// Already cached? Then play it immediately
			if (m_cacheService.isInCache(audioItem.uri))
			{
				Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", m_trackIndex);
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				int resumePosition = getSeekPosition();
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", resumePosition);
				m_cacheService.setIndex(audioItem.uri, resumePosition);
				showStatus((m_audioService != null) && isCurrentFile(m_audioService.getCurrentItem().uri) && m_audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
				startAndBindService(playIntent);
				return;
			}

			// Stream mode plays without caching first. The status shows PLAYING only if the
			// service is already playing this file from cache, and STREAMING otherwise.
			if (playMode == PlaybackMode.STREAM)
			{
				Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", m_trackIndex);
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				int resumePosition = getSeekPosition();
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", resumePosition);
				m_cacheService.setIndex(audioItem.uri, resumePosition);
				showStatus((m_audioService != null) && isCurrentFile(m_audioService.getCurrentItem().uri) && m_audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
				startAndBindService(playIntent);
				return;
			} // if (PlaybackMode.STREAM == playMode)

			// Download the file instead of streaming it
			if (canDownload(audioItem.uri))
			{
				String url = audioItem.uri;

				if (url != null && url.length() > 0)
				{
					if (StorageUtils.isExternalStorageAvailable())
					{
						m_cacheService.setIndex(audioItem.uri, getSeekPosition());
						if (!m_cacheService.download(url, true))
						{
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						} // if
						return;
					} // if
					// Reached only when external storage is unavailable, because the successful
					// path and a failed start both return above.
					Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
				} // if(url != null)
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible at a time. A tap anywhere on the
	 * control area goes to pause while playing and to play otherwise.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// Views may need to be looked up again
		if (m_playButton == null)
			m_playButton = (ImageButton) findViewById(R.id.play);
		if (m_pauseButton == null)
			m_pauseButton = (ImageButton) findViewById(R.id.pause);
		if (m_musicControls == null)
			m_musicControls = findViewById(R.id.buttons);

		if (m_musicControls != null)
			m_musicControls.setOnClickListener(isPlaying ? m_pauseClickListener : m_playClickListener);

		if (m_playButton != null)
			m_playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);

		if (m_pauseButton != null)
			m_pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns false when the cache service is unbound, and true for any status other than QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING, NONE included.
	 */
	private boolean canDownload(final String fileName)
	{
		if (m_cacheService == null)
			return false;
		CacheItem.CacheStatus cacheStatus = m_cacheService.getStatus(fileName);
		return ((cacheStatus != CacheItem.CacheStatus.QUEUED) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) && (cacheStatus != CacheItem.CacheStatus.DOWNLOADED) && (cacheStatus != CacheItem.CacheStatus.PLAYING));
	}

	/**
	 * Shows the item at trackIndex. If there is no playlist or no such item, it returns before
	 * changing m_trackIndex, so the previous episode stays selected. The order is texts, cache
	 * status, download bar, duration and progress, menu items, playback controls, then analytics.
	 */
	private void loadTrack(final int trackIndex)
	{
		if (m_playlist == null)
			return;

		AudioItem audioItem = m_playlist.getItem(trackIndex);
		if (audioItem == null)
			return;

		m_trackIndex = trackIndex;

		TextView textView;

		String title = audioItem.title;
		String description = audioItem.description;
		String date = "";
		String pubDate = audioItem.date;
		// A parsable date is shown relative to now, such as a span in minutes, hours or days, with
		// abbreviated units and month. A date DateParser rejects is shown as the raw string.
		if ((pubDate != null) && (pubDate.length() > 0))
		{
			Date pubDateParsed = DateParser.parse(pubDate);
			Date today = new Date();
			if (pubDateParsed != null)
				date = android.text.format.DateUtils.getRelativeTimeSpanString(pubDateParsed.getTime(), today.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = pubDate;
		}
		String artist = "";

		textView = (TextView) findViewById(R.id.title_text);
		if (textView != null)
			textView.setText(title);

		// Show current selected track number if valid
		textView = (TextView) findViewById(R.id.track_text);
		if ((m_trackIndex != -1) && (m_playlist != null))
		{
			// Example: index 0 in a 12-item playlist is formatted with 1 and 12.
			String trackText = getString(R.string.x_of_y, m_trackIndex + 1, m_playlist.size());
			if (textView != null)
			{
				textView.setText(trackText);
				textView.setVisibility(View.VISIBLE);
			}
		} // if(m_trackIndex != -1)
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.date_text);
		if ((date != null) && (date.length() > 0))
		{
			if (textView != null)
			{
				textView.setText(date);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (textView != null)
				textView.setVisibility(View.GONE);
		}

		textView = (TextView) findViewById(R.id.description_text);
		// A null description falls back to the no_description string, while an empty one is shown
		// as empty.
		if (textView != null)
			textView.setText(description != null ? description : getString(R.string.no_description));

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		textView = (TextView) findViewById(R.id.artist_text);
		if (artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (textView != null)
			{
				textView.setText(artist);
				textView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (textView != null)
			{
				textView.setVisibility(View.GONE);
			}
		}

		refreshCacheStatus(audioItem.uri);

		String mp3FileUri = audioItem.uri;
		// Hide download progress if not downloading this file
		if (getCacheStatus(mp3FileUri) != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// Duration is in seconds, while the seek bar works in milliseconds. Example: 95 s gives a
		// max of 95000. A duration of 0 or less leaves the previous max and total time in place.
		if (audioItem.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
			if (getSeekBar() != null)
				m_seekBar.setMax(audioItem.duration * 1000); // Requires milliseconds
		}

		// Restore progress from last cached position, after the max so it is not clamped
		restoreCachedProgress(audioItem.uri);

		updateGotoItemVisibility();
		updateMenuItems();

		// Make sure correct controls are displayed
		if (m_audioService != null)
		{
			// Buttons and status follow the service's overall playback state here, whichever track
			// it holds.
			updatePlayPauseButtons(m_audioService.isPlaying());
			AudioService.PlaybackState state = m_audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				updateSeekBar();

				startBlink();
				showStatus(pickCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
				stopBlink();

				showStatus(CacheItem.CacheStatus.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();

				startBlink();
				showStatus(pickCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
				startBlink();

				if (m_playlist != null)
				{
					AudioItem currentTrackAudioItem = m_playlist.getItem(m_trackIndex);
					if (currentTrackAudioItem != null)
					{
						// While preparing a downloadable file that is not cached yet, "buffering"
						// replaces the status text.
						if ((currentTrackAudioItem.isDownloadable()) && !(m_cacheService != null && m_cacheService.isInCache(currentTrackAudioItem.uri)))
						{
							// The file is not cached yet
							setStatusText(getString(R.string.buffering));
						}
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, m_analyticsID) + ")", "Show Track", title);
	}

	private boolean isPlaylistActive()
	{
		// Is our playlist the one active in AudioService?
		return ((m_audioService != null) && (m_playlist != null) && (m_playlist.isSamePlaylist(m_audioService.getPlaylist())));
	}

	private boolean isQueuedOrDownloading(final String fileUri)
	{
		if (m_cacheService == null)
			return false;
		CacheItem.CacheStatus cacheStatus = m_cacheService.getStatus(fileUri);
		// True only for QUEUED and DOWNLOADING. This gates the context menu's cancel entry and the
		// options menu's cancel item in onPrepareOptionsMenu.
		return ((cacheStatus == CacheItem.CacheStatus.QUEUED) || (cacheStatus == CacheItem.CacheStatus.DOWNLOADING));
	}

	// Is current playlist active and our track the service's current track?
	private boolean isCurrentTrackActive()
	{
		// The shown episode counts as current only when both the playlist and the service's index
		// match. Pause, stop, rewind and status saving depend on this.
		return ((m_audioService != null) && (m_playlist != null) && (m_playlist.isSamePlaylist(m_audioService.getPlaylist())) &&
				        m_audioService.currentIndex == m_trackIndex);
	}

	private CacheItem.CacheStatus getCacheStatus(final String fileUri)
	{
		// An unbound cache service reports NONE, so callers treat it as a file with no cache
		// entry.
		if (m_cacheService != null)
			return m_cacheService.getStatus(fileUri);
		return CacheItem.CacheStatus.NONE;
	}

	private boolean isCurrentFile(final String sourceUrl)
	{
		// Null or empty URLs are rejected before comparing, so with no shown item no broadcast's
		// file ever counts as current.
		if ((sourceUrl == null) || (sourceUrl.length() <= 0))
			return false;
		return (sourceUrl.equals(getCurrentFileUri()));
	}

	private void pause()
	{
		// Does nothing unless the service is bound with this playlist and sits on the shown track.
		// The PAUSED status is stored in the cache before the PAUSE intent reaches the service.
		if ((m_audioService == null) || (m_playlist == null))
			return;

		// Make sure this playlist is the current service playlist
		boolean isActive = (m_playlist.isSamePlaylist(m_audioService.getPlaylist()));
		if (!isActive)
			return;

		// Make sure this track is current track
		if (m_audioService.currentIndex != m_trackIndex)
			return;

		if (m_cacheService != null)
			m_cacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
		startService(intent);
	}

	private void setStatusText(final String msg)
	{
		// Shows free text such as progress or error messages. Unlike showStatus, it does not map
		// statuses to labels.
		if (m_statusText == null)
		{
			m_statusText = (TextView) findViewById(R.id.status_text);
		}
		if (m_statusText != null)
			m_statusText.setText(msg);
	}

	private int getSeekPosition()
	{
		// Returns the seek bar value in milliseconds, or 0 when the bar cannot be found. playTrack
		// uses it as the resume position.
		return getSeekBar() != null ? getSeekBar().getProgress() : 0;
	}

	private void refreshCacheStatus(final String fileUri)
	{
		CacheItem.CacheStatus cacheStatus;
		// When the cache service is unbound, the status text is left as it was.
		if (m_cacheService != null)
		{
			cacheStatus = m_cacheService.getStatus(fileUri);
			showStatus(cacheStatus);
		}
	}

	private String getCurrentFileUri()
	{
		// Returns the shown item's URI, or an empty string when there is no playlist or item.
		// Every download, cancel, delete and match check uses this value.
		if (m_playlist != null)
		{
			AudioItem audioItem = m_playlist.getItem(m_trackIndex);
			if (audioItem != null)
				return audioItem.uri;
		}
		return "";
	}

	private void restoreCachedProgress(final String fileUri)
	{
		if (m_cacheService != null)
		{
			// Restore cursor to saved position
			int seekTimeMs = m_cacheService.getIndex(fileUri);
			// Only positive stored positions move the bar. 0 leaves the bar and time text
			// untouched.
			if (seekTimeMs > 0 && getSeekBar() != null)
			{
				m_seekBar.setProgress(seekTimeMs);
				setCurrentTime(TimeFormatter.formatMillis(seekTimeMs));
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (m_downloadProgressBar == null)
			m_downloadProgressBar = (ProgressBar) findViewById(R.id.download_progress);
		if (m_downloadProgressBar != null)
			m_downloadProgressBar.setVisibility(View.GONE);
	}

	private void setTotalTime(final String time)
	{
		if (m_totalTimeTextView == null)
			m_totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (m_totalTimeTextView != null)
			m_totalTimeTextView.setText(time);
	}

	private void updateGotoItemVisibility()
	{
		if (m_gotoMenuItem != null)
		{
			// Shows "Go to" when this playlist is active in the service and its current index
			// differs from the shown track. The menu is changed and invalidated only when the
			// wanted visibility differs from the current one.
			boolean showMenu = ((m_gotoMenuItem != null) && (m_gotoMenuItem.isVisible()));
			// Show "Go to" option when another track of our playlist is playing
			boolean showGotoItem = ((m_audioService != null) && (m_trackIndex != -1) && (isPlaylistActive()));
			if (showGotoItem && (m_playlist != null) && (m_playlist.getCurrentIndex() == m_trackIndex))
				showGotoItem = false;

			if (showMenu != showGotoItem)
			{
				if (m_gotoMenuItem != null)
				{
					m_gotoMenuItem.setVisible(showGotoItem);
					supportInvalidateOptionsMenu();
				}
			}
		}
	}

	private void setCurrentTime(final String time)
	{
		if (m_currentTimeTextView == null)
			m_currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (m_currentTimeTextView != null)
			m_currentTimeTextView.setText(time);
	}

	private void updateMenuItems()
	{
		// Applies the same visibility rules as onPrepareOptionsMenu for download, cancel and
		// delete, but invalidates the options menu only when at least one visibility actually
		// changed. This avoids a rebuild on every progress broadcast. Here cancel shows only while
		// the file is DOWNLOADING.
		boolean needsOptionsInvalidate = false;

		if (m_cacheService != null && m_playlist != null)
		{
			String currentFile = getCurrentFileUri();
			boolean canDownload;
			// Show download options if the file can be downloaded and is not cached yet
			AudioItem audioItem = m_playlist.getItem(m_trackIndex);
			canDownload = ((audioItem != null) && (audioItem.isDownloadable()) && (!m_cacheService.isInCache(currentFile)));

			if (m_downloadMenuItem != null)
			{
				boolean needMenuUpdate = (m_downloadMenuItem.isVisible() != ((canDownload) && (canDownload(currentFile))));
				if (needMenuUpdate)
				{
					m_downloadMenuItem.setVisible((canDownload) && (canDownload(currentFile)));
					needsOptionsInvalidate = true;
				}
			}
			if (m_cancelDownloadMenuItem != null)
			{
				boolean needMenuUpdate = (m_cancelDownloadMenuItem.isVisible() != ((canDownload && (m_cacheService != null && m_cacheService.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING))));
				if (needMenuUpdate)
				{
					m_cancelDownloadMenuItem.setVisible((canDownload) && (m_cacheService != null && m_cacheService.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING));
					needsOptionsInvalidate = true;
				}
			}
			if (m_deleteMenuItem != null)
			{
				boolean needMenuUpdate = (m_deleteMenuItem.isVisible() != (m_cacheService.isInCache(getCurrentFileUri())));
				if (needMenuUpdate)
				{
					m_deleteMenuItem.setVisible(m_cacheService.isInCache(getCurrentFileUri()));
					needsOptionsInvalidate = true;
				}
			}
		} // if(m_cacheService != null)
		else
		{
			if (m_downloadMenuItem != null)
			{
				if (m_downloadMenuItem.isVisible())
				{
					m_downloadMenuItem.setVisible(false);
					needsOptionsInvalidate = true;
				}
			}

			if (m_cancelDownloadMenuItem != null)
			{
				if (m_cancelDownloadMenuItem.isVisible())
				{
					m_cancelDownloadMenuItem.setVisible(false);
					needsOptionsInvalidate = true;
				}
			}

			if (m_deleteMenuItem != null)
			{
				if (m_deleteMenuItem.isVisible())
				{
					m_deleteMenuItem.setVisible(false);
					needsOptionsInvalidate = true;
				}
			}
		}

		if (needsOptionsInvalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void resetSeekBar()
	{
		// Moves the seek bar to 0 if it exists and always resets the time text to 0:00.
		if (getSeekBar() != null)
			m_seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void updateSeekBar()
	{
		// Always looks the view up again instead of using getSeekBar's cached value, so it works
		// on the current layout after a restart.
		m_seekBar = (SeekBar) findViewById(R.id.seekbar);
		if ((m_seekBar == null) || (m_audioService == null))
			return;

		boolean isCurrentTrack = ((((m_playlist != null) && (m_playlist.isSamePlaylist(m_audioService.getPlaylist()))) && (m_audioService.currentIndex == m_trackIndex)));
		// Live branch: the service is prepared on the shown track. The max comes from the
		// service's duration in milliseconds and replaces the value loadTrack derived from
		// seconds. The once-a-second updater is posted only while playing.
		if (m_audioService.isPrepared() && (isCurrentTrack))
		{
			m_seekBar.setMax(m_audioService.getDuration());
			int pos = m_audioService.getPosition();
			if (pos > 0)
			{
				m_seekBar.setProgress(pos);
				setCurrentTime(TimeFormatter.formatMillis(pos));
			}
			else
			{
				m_seekBar.setProgress(0);
				setCurrentTime("0:00");
			} // if(pos)

			pos = m_audioService.getDuration();
			setTotalTime(pos > 0 ? TimeFormatter.formatMillis(pos) : "0:00");

			if (m_audioService.isPlaying())
				// Update the progress bar every second.
				m_seekBar.postDelayed(m_progressUpdater, 1000);
		}
		else
		{
			// Show the position remembered by the cache service
			AudioItem audioItem = m_playlist != null ? m_playlist.getItem(m_trackIndex) : null;
			// Not the live track, so the position comes from the cache index. 0 or no stored value
			// resets the bar, and an unbound cache or missing item only zeroes the bar.
			if ((m_cacheService != null) && (audioItem != null))
			{
				int seekTimeMs = m_cacheService.getIndex(audioItem.uri);
				if (seekTimeMs > 0)
				{
					m_seekBar.setProgress(seekTimeMs);
					setCurrentTime(TimeFormatter.formatMillis(seekTimeMs));
				}
				else
				{
					m_seekBar.setProgress(0);
					setCurrentTime("0:00");
				} // if
			} // if
			else
				m_seekBar.setProgress(0);
		} // if

		// Seek when #m_seekBar slider is moved
		m_seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override
			public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser)
			{
				if (fromUser && m_audioService != null)
				{
					// Is this activity displaying current track?
					boolean isCurrentTrack = (((m_playlist != null) && (m_playlist.isSamePlaylist(m_audioService.getPlaylist()))) && (m_audioService.currentIndex == m_trackIndex));
					// Only the service's current track is sought. For other tracks the drag only
					// updates the stored index, which playTrack later reads back through
					// getSeekPosition.
					if (isCurrentTrack)
					{
						m_audioService.seekTo(progress);
					}

					setCurrentTime(TimeFormatter.formatMillis(progress));

					// Remember the new position for this file
					if (m_cacheService != null)
						m_cacheService.setIndex(getCurrentFileUri(), progress);
				}
			}

			@Override
			public final void onStartTrackingTouch(final SeekBar seekBar)
			{
			}

			@Override
			public final void onStopTrackingTouch(final SeekBar seekBar)
			{
			}
		});

		// Make sure correct controls are displayed
		boolean isPlaying = (m_audioService.isPlaying() && (isCurrentTrack));
		updatePlayPauseButtons(isPlaying);
	}

	private void stopBlink()
	{
		// Halts the blink timer. Nothing here resets the current-time view's visibility.
		if (m_blinker != null)
			m_blinker.stop();
	}

	private void startBlink()
	{
		// Starts blinking only once the current-time view has been looked up, which setCurrentTime
		// does. The view is made visible so the first tick starts from a shown state.
		if ((m_blinker != null) && (m_currentTimeTextView != null))
		{
			m_blinker.start();

			m_currentTimeTextView.setVisibility(View.VISIBLE);
		}
	}
	// endregion

	// ************************************************************************
	// *** Sub-Classes ***
	// ************************************************************************
	// region Sub-Classes

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View v)
		{
			// Plays the shown episode with the preferred mode, then logs a play event.
			playTrack(m_playerMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38569");
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick(final View v)
		{
			// Sends a pause only when the shown episode is the service's current track; pause()
			// checks this.
			pause();
		}
	}

	/**
	 * Receives playback notifications from the AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles playback broadcasts. STATE_CHANGED drives the buttons, blinking and status, and
		 * POSITION_CHANGED moves the bar and stores the position. TRACK_CHANGED shows the new
		 * track, and ERROR shows an error status while the service is bound.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem audioItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

				// Is the service currently playing our track?
				boolean isCurrentTrack = (playerType == 2) && (m_playlist != null) && (audioItem != null)
						&& (m_playlist.getCurrentIndex() == m_trackIndex) && (audioItem.isSameAs(m_playlist.getCurrentItem()));
				// A state for any other player type, playlist position or item makes the screen
				// show the idle look: bar reset, play button, blinking time.
				if (!isCurrentTrack)
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					startBlink();
					return;
				}

				// The state extra must be the name of a PlaybackState constant, because valueOf
				// throws for any other string.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

				updatePlayPauseButtons(playbackState == AudioService.PlaybackState.Playing);
				if (playbackState == AudioService.PlaybackState.Playing)
				{
					updateSeekBar();
					startBlink();
					showStatus(pickCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
				}
				else if (playbackState == AudioService.PlaybackState.Paused)
				{
					stopBlink();
					showStatus(CacheItem.CacheStatus.PAUSED);
				}
				else if (playbackState == AudioService.PlaybackState.Stopped)
				{
					resetSeekBar();
					startBlink();
					showStatus(pickCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
				} // if
				else if (playbackState == AudioService.PlaybackState.Preparing)
				{
					startBlink();

					if (m_playlist != null)
					{
						AudioItem currentTrackAudioItem = m_playlist.getItem(m_trackIndex);
						if (currentTrackAudioItem != null)
						{
							if ((currentTrackAudioItem.isDownloadable()) && !(m_cacheService != null && m_cacheService.isInCache(currentTrackAudioItem.uri)))
							{
								// The file is not cached yet
								setStatusText(getString(R.string.buffering));
							}
						}
					}
				}

				if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
					updateGotoItemVisibility();
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				// Only positions for the shown file are applied. They move the bar and also update
				// the cache index, so the position is kept across restarts.
				if (isCurrentFile(filename))
				{
					int curPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						m_seekBar.setProgress(curPosition);
						setCurrentTime(TimeFormatter.formatMillis(curPosition));
					} // if

					// Remember the position for this file
					if (m_cacheService != null)
						m_cacheService.setIndex(filename, curPosition);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
			{
				int trackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

				// Playback moved on, so the display follows the service unless it already shows
				// that track.
				if (trackIndex != m_trackIndex)
					loadTrack(trackIndex);
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
			{
				if (m_audioService != null)
				{
					showStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		} // onReceive
	} // AudioServiceReceiver

	/**
	 * Receives download notifications from the file downloader.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts only to broadcasts whose FROM_URI matches the shown file. Broadcasts with a
		 * missing or empty URI are dropped before the comparison.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
					return;
				if (fromUri.equals(getCurrentFileUri()))
				{
					long bytesDownloaded = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
					// With a known total, the text reads "x of y" and the bar gets progress and
					// max converted to the int units the ProgressBar takes. With an unknown total,
					// only the downloaded size is shown and the bar is left as it was.
					if (totalBytes > 0)
					{
						setStatusText(TimeFormatter.formatByteProgress(context, bytesDownloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						updateDownloadControls(TimeFormatter.toProgressUnits(bytesDownloaded), TimeFormatter.toProgressUnits(totalBytes));
					}
					else
					{
						setStatusText(TimeFormatter.formatSize(context, bytesDownloaded, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			} // if
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
					return;
				if (fromUri.equals(getCurrentFileUri()))
				{
					showStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} // if
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
					return;
				if (fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
					// A non-empty error message is shown as text, and an empty or missing one
					// falls back to the generic ERROR status label. Either way the progress bar is
					// hidden.
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheItem.CacheStatus.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			} // if
		} // onReceive
	} // FileDownloaderReceiver

	/**
	 * Receives status notifications from the AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles cache broadcasts for the shown file. Each one refreshes the menu items, and some
		 * also update the status, progress bar or stored position; LOADED is matched by cache file
		 * name instead of URI.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				// Only the two cache files chosen in the connection callback and in onStart
				// trigger a refresh.
				if ((fileName != null) && ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast38569_cache.dat"))))
				{
					updateMenuItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
					return;
				if (fromUri.equals(getCurrentFileUri()))
				{
					updateMenuItems();
				}
			} // if
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					         "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
					return;
				if (fromUri.equals(getCurrentFileUri()))
				{
					// DOWNLOADED and ALREADY_IN_CACHE are handled alike. The bar is hidden, delete
					// replaces download in the menu, and the status is stored in the cache.
					hideDownloadProgress();
					updateMenuItems();
					showStatus(CacheItem.CacheStatus.DOWNLOADED);
					// The current playback position is stored with the DOWNLOADED status when the
					// service is playing or paused on this track.
					saveCacheStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
				}
			} // else if
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
					return;
				if (fromUri.equals(getCurrentFileUri()))
				{
					setStatusText(context.getString(R.string.status_deleted));
					// Shows "deleted" and, 4500 ms later, the usual status: PLAYING or PAUSED from
					// the service if bound, otherwise the file's cache status. The menu is then
					// refreshed. The delayed task runs even if the user has switched tracks, and
					// then reports on the newly shown file.
					if (m_handler != null)
					{
						// Restore the regular status after a while
						m_handler.postDelayed(new Runnable()
						{
							@Override
							public final void run()
							{
								if (m_audioService != null)
								{
									if (m_audioService.isPlaying())
									{
										showStatus(CacheItem.CacheStatus.PLAYING);
									}
									else if (m_audioService.isPaused())
									{
										showStatus(CacheItem.CacheStatus.PAUSED);
									}
									else if (m_cacheService != null)
									{
										showStatus(m_cacheService.getStatus(getCurrentFileUri()));
									}
								}
								else if (m_cacheService != null)
									showStatus(m_cacheService.getStatus(getCurrentFileUri()));
								updateMenuItems();
							}
						}, 4500);
					}

					Toast.makeText(Podcast38569_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} // else if
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
					return;
				if (fromUri.equals(getCurrentFileUri()))
				{
					showStatus(CacheItem.CacheStatus.CANCELLED);

					updateMenuItems();
				}
			} // if
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0))
					return;
				if (fromUri.equals(getCurrentFileUri()))
				{
					String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						showStatus(CacheItem.CacheStatus.ERROR);

					updateMenuItems();
				}
			} // if
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				if ((fileUri != null) && (fileUri.length() > 0) && (fileUri.equals(getCurrentFileUri())))
				{
					// Status of the shown episode changed, update UI with new status
					String statusStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
					if (statusStr != null)
					{
						// The status extra must be the name of a CacheStatus constant, because
						// valueOf throws for any other string.
						CacheItem.CacheStatus state = CacheItem.CacheStatus.valueOf(statusStr);
						showStatus(state);
						updateMenuItems();
					}
				}
			}
		} // onReceive
	} // AudioCacheServiceReceiver
	// endregion
}
