/*
 * Shows one podcast episode from a playlist and controls its playback and caching through two
 * bound services: an audio service for play, pause, seek and playback state, and a cache service
 * for downloads, cache status and saved positions. onStart loads the playlist, binds both services
 * and registers three local broadcast receivers, and onStop saves the cache, unbinds and
 * unregisters them, so each start is paired with a stop. showTrack fills the detail views for
 * trackIndex and then matches the controls to the audio service's state. Broadcasts from the
 * services then keep the seek bar, status text, download progress and options menu current. Most
 * of this reads the shared playlist, trackIndex and the two service references, and either
 * reference can be null until its connection arrives.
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

public class Podcast38573_Episode extends AndromoActivity
{
	/**
	 * Playlist shown by this screen. When the audio service already holds the same playlist, the
	 * service's instance replaces this one, so both sides read the same current index and playback
	 * state.
	 */
	private Playlist playlist;
	/**
	 * Index of the episode on display, or -1 when none has been shown yet. Only showTrack assigns
	 * it, and only when the index resolves to an item; it is saved and restored under the "Track"
	 * key.
	 */
	private int trackIndex = -1;
	/**
	 * Looked up once in onCreate while still -1, and used in showTrack to build the analytics
	 * event name.
	 */
	int sharedThemeId = -1;

	/**
	 * Options menu items captured in onCreateOptionsMenu. They stay null until the menu exists, so
	 * every visibility update checks them first.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Tint for the play and pause icons and the control texts; applyColor replaces it with the
	 * toolbar text color.
	 */
	private int tintColor = 0xDFFFFFFF;
	/**
	 * Set only when onToolbarSwatchReady receives a window color other than -1; it then becomes
	 * the background of the controls and the header.
	 */
	private int headerColor;

	/**
	 * When true, the share item is shown as an always-visible action with a share icon; when
	 * false, onCreateOptionsMenu removes it.
	 */
	private boolean shareEnabled = true;

	//region Now Playing
	private boolean audioBound;
	/**
	 * Set when a bind to the audio service is requested and cleared only in onStop. With
	 * audioBound it stops onStart from binding a second time before the connection arrives, and
	 * onStop unbinds when either flag is set.
	 */
	private boolean audioBinding;
	/**
	 * Obtained from the binder in audioConnection; null before the connection, after a disconnect
	 * and after onStop.
	 */
	private AudioService audioService;

	/**
	 * Flipped on each blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkOn;
	/**
	 * Starts as STREAM and is replaced in onStart by the stored preference; the play button and
	 * the context menu's Play entry pass it to playTrack, while Stream always forces STREAM.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;

	/**
	 * Single listener instances, so setPlayPauseVisible can switch buttonsView's click handler
	 * between play and pause without creating new objects.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Views are looked up lazily and cached. onStop clears only statusView and seekBar, so those
	 * two are found again after a restart.
	 */
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView statusView;

	/**
	 * Set in cacheConnection even when the binder's reference yields no service, so code checks
	 * cacheService itself before using it.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	//endregion

	//region Service Receivers
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Each receiver is created and registered in onStart only while its field is null, and onStop
	 * unregisters it and nulls the field, so there is one registration per start.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager localBroadcastManager;
	//endregion

	//region Listeners
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Adopts the running audio service. If the binder's reference yields no service, the
		// callback returns early and audioBound stays false.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();

			if (audioService == null)
				return;

			audioBound = true;

			// If the seek bar is visible, and the audio is playing, make sure the runnable is running.
			updateSeekBar();

			// With its own playlist, the screen adopts the service's instance when it is the same
			// playlist. Otherwise it hands its playlist to the service only when the service holds
			// none, or its playlist is not Preparing, Playing or Paused, so active playback of
			// another playlist is not replaced.
			if (playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();

				if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
				{
					if (playlist.isSamePlaylist(currentPlaylist))
						playlist = currentPlaylist;
					else
					{
						if ((currentPlaylist.state != AudioService.PlaybackState.Preparing) && (currentPlaylist.state != AudioService.PlaybackState.Playing) && (currentPlaylist.state != AudioService.PlaybackState.Paused))
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The goto-track item depends on audioService and the service's playlist, which
				// have just changed.
				supportInvalidateOptionsMenu();

				// When the service is paused on the item this screen shows, the blink timer is
				// stopped so the time text no longer flashes.
				if (audioService != null)
				{
					// check if this playlist is currently paused, and this is the current track
					if ((playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
					{
						// currently paused
						AudioItem currentItem = playlist.getCurrentItem();

						if ((currentItem != null) && (currentItem.isSameAs(audioService.getCurrentItem())))
						{
							// and this is the current item
							// stop the blinking indicator
							stopBlink();
						}
					}
				}
				return;
			}
			else
			{
				// With no playlist of its own, the screen takes the service's playlist only when
				// that playlist has items, the service reports player type 2, and the playlist's
				// owner matches this class by exact class name or because the class name contains
				// ownerName. It then shows the service's current track.
				Playlist currentPlaylist = audioService.getPlaylist();

				if ((currentPlaylist != null) && (currentPlaylist.size() > 0) && (audioService.getPlayerType() == 2))
				{
					String name = Podcast38573_Episode.this.getClass().getName();

					if ((name.equals(currentPlaylist.ownerClassName)) || (name.contains(currentPlaylist.ownerName)))
					{
						playlist = currentPlaylist;
						showTrack(playlist.getCurrentIndex());
						return;
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Clears the reference so that every isCurrentTrack or isPlaylistActive check fails
			// until the service reconnects.
			audioBound = false;
			audioService = null;
		}
	};

	/**
	 * Marks that the cache service was started and a bind was requested in this start cycle, so
	 * onStart does not start it again before cacheConnection fires; onStop clears it.
	 */
	private boolean cacheStarted;

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			cacheBound = true;

			// The same two file names are set again in onStart when the service is already bound,
			// and the LOADED broadcast refreshes the menu only for these two names.
			if (cacheService != null)
			{
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast38573_cache.dat");

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);

					if (currentItem != null)
					{
						// Status text is shown for the displayed track. The saved position is
						// restored only when the audio service is not on this track, because
						// updateSeekBar then shows the live position instead.
						refreshStatus(currentItem.uri);

						boolean isCurrent = false;

						if ((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
						{
							if (audioService.currentIndex == trackIndex)
								isCurrent = true;
						}

						if (!isCurrent)
							restoreProgress(currentItem.uri);
					}

					// The menu items need isInCache and getStatus answers, which only exist now
					// that the cache service is bound.
					updateCacheItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			cacheService = null;
		}
	};
	//endregion

	//+ Activity Overrides ************************************************************************

	@Override
	public String[] getParentClassNamesArray()
	{
		// Parent activities are listed in a string-array resource rather than in code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int windowColor, int titleTextColor)
	{
		// -1 means no color from the swatch; the header and controls then keep their current
		// backgrounds, but the text tint is still applied.
		if (windowColor != -1)
		{
			headerColor = windowColor;

			LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);

			if (controlsLayout != null)
				controlsLayout.setBackgroundColor(headerColor);

			LinearLayout headerLayout = (LinearLayout)findViewById(R.id.episode_header);

			if (headerLayout != null)
				headerLayout.setBackgroundColor(headerColor);
		}

		// titleTextColor may be -1, in which case applyColor resolves the color from the toolbar
		// theme.
		applyColor(titleTextColor);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	//endregion

	//+ Lifecycle and State Methods ***************************************************************

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The toolbar title comes from the podcast's title string, the same string used for
		// analytics.
		setToolbarTitle(R.string.Podcast38573_activity_title);

		// The controls are inflated from a ViewStub with the episode_controls layout. NO_ID keeps
		// the inflated root's own id instead of replacing it with the stub's id.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		// Play, pause and the buttons area are registered for a context menu, so a long press
		// opens the play and download menu built in onCreateContextMenu.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (sharedThemeId == -1)
			sharedThemeId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38573");

		// trackIndex comes back from the saved bundle. The playlist is only loaded in onStart, the
		// service connection or onNewIntent, so when it is still null here the track is shown
		// later by onStart.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");

			if ((playlist != null) && (trackIndex != -1))
				showTrack(trackIndex);
		}

		// If this is a new activity creation and not restoring a saved instance, use the intent to load the correct track.
		if ((playlist != null) && (trackIndex == -1))
		{
			// Reads TRACK_INDEX from the launching intent, takes the manager's current playlist
			// and shows that index; showTrack changes nothing when the index has no item.
			Intent intent = getIntent();

			if (intent != null)
			{
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38573_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		// The same ad layout is loaded again in onDelayedAdLoad.
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);

		// Volume keys on this screen adjust the music stream rather than the ringer.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 makes applyColor read the text color from the toolbar theme, before any swatch color
		// arrives.
		applyColor(-1);
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// trackIndex is stored even when it is -1, so a restored instance falls back to the
		// intent's TRACK_INDEX in onStart.
		bundle.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// onStart is the main place where the playlist is loaded, so a track picked before the
		// playlist existed is displayed here.
		if (playlist == null)
			playlist = Podcast38573_PlaylistManager.getCurrentPlaylist();

		// update the display, in case activity was restarted and things changed,
		// or in case showTrack was called before playlist was loaded
		if (playlist != null)
		{
			if (trackIndex != -1)
				showTrack(trackIndex);
			else
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					// This local shadows the field; showTrack assigns the field when the index
					// resolves to an item.
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1)
						showTrack(trackIndex);
				}
			}
		}

		// Re-read on every start, so a changed default play mode in the preferences screen applies
		// on return.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		// audioBinding is set before bindService, so a second onStart before the connection
		// arrives does not bind again. The START intent carries player type 2, and
		// BIND_AUTO_CREATE creates the service if it is not running.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;

			Intent audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is both started and bound. Starting keeps it running beyond this
		// binding, and BIND_IMPORTANT raises its priority while bound.
		if ((cacheBound == false) && (!cacheStarted))
		{
			cacheStarted = true;
			Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if ((cacheBound == true) && (cacheService != null))
		{
			// already bound and cache loaded, make sure cache file names are set
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38573_cache.dat");
		}

		if (audioServiceReceiver == null)
		{
			// The filters match only the actions handled in each receiver's onReceive.
			// Registration goes through LocalBroadcastManager, so only broadcasts from inside this
			// app reach them.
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

		if (fileDownloaderReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Syncs the seek bar when the audio service is already bound; when it is not,
		// audioConnection calls updateSeekBar once it connects.
		updateSeekBar();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The cache is saved before unbinding, while cacheService still refers to the bound
		// service.
		AudioCacheService.saveCache(this, cacheService);

		// A bind call was made whenever either flag is set, so both are checked before unbinding.
		// Resetting them lets the next onStart bind again.
		if (audioBound || audioBinding)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
			audioService = null;
		}

		if (cacheBound || cacheStarted)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Only these two cached views are dropped, so the next use looks them up again.
		statusView = null;
		seekBar = null;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent newIntent)
	{
		// setIntent makes onStart's fallback read this new intent. The manager's playlist replaces
		// the current one only when it is not null.
		if (newIntent != null)
		{
			setIntent(newIntent);

			Playlist currentPlaylist = Podcast38573_PlaylistManager.getCurrentPlaylist();

			if (currentPlaylist != null)
				playlist = currentPlaylist;

			int trackIndex = newIntent.getIntExtra("TRACK_INDEX", -1);

			if (trackIndex != -1)
				showTrack(trackIndex);
		}
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adLayout);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38573_activity_title);
	}

	//endregion

	//+ ActionBar menu methods ********************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		MenuInflater menuInflater = getMenuInflater();
		// The four item references are kept for onPrepareOptionsMenu, updateCacheItems and
		// updateGotoItem, which change their visibility later.
		menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled)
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
		else
			menu.removeItem(R.id.share);

		// Uses the base class overload that takes the inflater and a flag, set to true here.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Goto-current-track is visible only when the service holds this playlist, the playlist
		// has a current index, and that index differs from the shown one. For example, when the
		// service is on index 3 and the screen shows index 5, the item is visible; when the screen
		// shows index 3, it is hidden.
		if (gotoTrackItem != null)
		{
			if ((playlist == null) || (audioService == null))
				gotoTrackItem.setVisible(false);
			else
			{
				boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				if (isPlaylistActive && (currentTrack != -1) && (currentTrack != trackIndex))
					gotoTrackItem.setVisible(true);
				else
					gotoTrackItem.setVisible(false);
			}
		}

		// A remote file not yet cached gets Download when its cache status allows it and Cancel
		// while it is queued or downloading. A remote file already cached gets Delete. Without the
		// cache service or a playlist, all three are hidden.
		if (downloadAllowed && (cacheService != null) && (playlist != null))
		{
			String item = getCurrentFile();
			AudioItem ai = playlist.getItem(trackIndex);
			boolean remoteFile = false;

			if ((ai != null) && (ai.isRemote()) && (!cacheService.isInCache(item)))
				remoteFile = true;

			if (downloadItem != null)
				downloadItem.setVisible(remoteFile && isDownloadable(item));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(remoteFile && isQueuedOrDownloading(item));

			if (deleteItem != null)
				deleteItem.setVisible((ai != null) && ai.isRemote() && cacheService.isInCache(getCurrentFile()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		// Rewind acts only while the service plays this playlist. It seeks to 0 and clears the
		// saved position of the playlist's current item, but moves the seek bar back only when the
		// shown track is that current item.
		if (id == R.id.rewind)
		{
			if (isPlaylistActive())
			{
				audioService.seekTo(0);

				if (cacheService != null)
				{
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();

						if (audioItem != null)
							cacheService.setIndex(audioItem.uri, 0);
					}
				}

				if (getSeekBar() != null)
				{
					if (isCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}

			return true;
		}

		if (id == R.id.stop)
		{
			if (isPlaylistActive())
			{
				// Stop is sent as a STOP intent to the service rather than through the bound
				// reference.
				Intent audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(audioIntent);
			}

			return true;
		}

		if (id == R.id.goto_current_track)
		{
			// Either shows the playlist's current track, or shows a toast saying there is no
			// playlist or no current track.
			int trackToShow = -1;
			int messageId = R.string.error_no_playlist;

			if (playlist != null)
			{
				trackToShow = playlist.getCurrentIndex();

				if (trackToShow == -1)
					messageId = R.string.no_current_track;
				else
				{
					showTrack(trackToShow);
					return true;
				}
			}

			Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
			return true;
		}

		if (id == R.id.download)
		{
			// When the cache service is not bound, the download is requested by starting the
			// service with the URI and the AUTOPLAY extra set to false.
			if (cacheService != null)
				cacheService.download(getCurrentFile(), false);
			else
			{
				Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
				cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
				startService(cacheIntent);
			}

			return true;
		}

		if (id == R.id.cancel_download)
		{
			// Cancel works only through the bound service; without it, the item does nothing.
			if (cacheService != null)
				cacheService.cancelDownload(getCurrentFile());

			return true;
		}

		if (id == R.id.delete)
		{
			if (cacheService != null)
				cacheService.deleteCachedFile(getCurrentFile());
			else
			{
				Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
				startService(cacheIntent);
			}

			return true;
		}

		if (id == R.id.share)
		{
			// The share text is the title, then a parenthesised list of performer, album and date,
			// then a space and the URI. For example, title "Ep 1", artist "Host", no album and a
			// parseable date give "Ep 1 (Host, <date>) <uri>". A date that fails to parse is left
			// out.
			String url = "";
			String shareText = getTitle().toString();

			if (playlist != null)
			{
				AudioItem audioItem = playlist.getItem(trackIndex);

				if (audioItem != null)
				{
					String title = audioItem.title;
					String performer = audioItem.artist;
					String album = audioItem.album;
					String moreInfo = audioItem.date;

					boolean hasPerformer = ((performer != null) && (performer.length() > 0));
					boolean hasAlbum = ((album != null) && (album.length() > 0));
					boolean hasDate = ((moreInfo != null) && (moreInfo.length() > 0));

					if (hasPerformer || hasAlbum || hasDate)
					{
						title += " (";
						Date releaseDate;

						if (hasPerformer)
						{
							title += performer;

							if (hasAlbum)
								title += ", " + album;

							if (hasDate)
							{
								releaseDate = DateParser.parse(moreInfo);

								if (releaseDate != null)
									title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else
						{
							if (hasAlbum)
							{
								title += album;

								if (hasDate)
								{
									releaseDate = DateParser.parse(moreInfo);

									if (releaseDate != null)
										title += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasDate)
							{
								releaseDate = DateParser.parse(moreInfo);

								if (releaseDate != null)
									title += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}

						title += ")";
					}

					title += " ";

					title += audioItem.uri;

					url = title;
					shareText = url;
				}
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			// Without a shown item, shareText stays the activity title and the share carries no
			// URI.
			shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));

			startActivity(shareIntent);

			return true;
		}

		if (id == R.id.preferences)
		{
			Class<?> clazz = PodcastPreferences.class;
			Intent intent = new Intent(this, clazz);
			startActivity(intent);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	//endregion

	//+ Context menu methods **********************************************************************
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The menu is built only with a bound cache service and a playlist. A remote file not yet
		// cached offers download, cancel, stream, pause and stop choices; any other file offers
		// play, pause and stop. Rewind and delete follow for both.
		if ((cacheService != null) && (playlist != null))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			boolean isRemote = ((audioItem != null) && (audioItem.isRemote()));
			boolean inCache = cacheService.isInCache(getCurrentFile());

			if (isRemote && !inCache)
			{
				if (downloadAllowed && isDownloadable(getCurrentFile()))
				{
					addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueuedOrDownloading(getCurrentFile()))
					addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				CacheItem.CacheStatus streamStatus = cacheService.getStatus(getCurrentFile());

				// Stream is offered only when the cache status is none of streaming, downloading,
				// downloaded, playing or paused.
				if ((streamStatus != CacheItem.CacheStatus.STREAMING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADING) && (streamStatus != CacheItem.CacheStatus.DOWNLOADED) && (streamStatus != CacheItem.CacheStatus.PLAYING) && (streamStatus != CacheItem.CacheStatus.PAUSED))
					addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);

				// isCurrentTrack is true only with a bound service, so isPlaying is reached only
				// when audioService is set.
				if (isCurrentTrack() && audioService.isPlaying())
					addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);

				if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
			}
			else
			{
				// With no service, isCurrentTrack is false, so the condition short-circuits and
				// Play is added without calling the service.
				if (audioService == null)
				{
					if (!isCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
				}
				else
				{
					if (!isCurrentTrack() || !audioService.isPlaying())
						addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);

					if (isCurrentTrack() && audioService.isPlaying())
						addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);

					if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
				}
			}

			// Rewind is offered only when the seek bar shows a position past the start.
			if (seekBar != null)
				if (seekBar.getProgress() > 0)
					addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);

			if (cacheService.isInCache(getCurrentFile()))
				addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case CONTEXT_DOWNLOAD:
				if (cacheService != null)
					cacheService.download(getCurrentFile(), false);
				else
				{
					Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}

				return true;

			case CONTEXT_CANCEL_DOWNLOAD:
				if (cacheService != null)
					cacheService.cancelDownload(getCurrentFile());

				return true;

			case CONTEXT_DELETE:
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFile());
				else
				{
					Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
					startService(cacheIntent);
				}

				return true;

			// Stream forces PlaybackMode.STREAM, whatever the preference; Play uses playMode,
			// which can lead to a download in playTrack.
			case CONTEXT_STREAM:
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38573");
				return true;

			case CONTEXT_PLAY:
				playTrack(playMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38573");
				return true;

			// Builds a play PendingIntent for this track with a fresh request code, so it does not
			// reuse an earlier pending intent with the same code. The intent is passed to the
			// cache service with autoplay true, through the bound service or through the DOWNLOAD
			// intent's AUTOPLAY_INTENT extra.
			case CONTEXT_DOWNLOAD_AND_PLAY:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null)
					{
						String trackName = audioItem.title;
						int uniqueRequestCode = RequestCodes.next();
						PendingIntent pendingIntent = Podcast38573.createPlayIntent(this, playlist, trackIndex, trackName, uniqueRequestCode);

						if (cacheService != null)
							cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
						else
						{
							Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
							cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(cacheIntent);
						}

						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast38573");
					}
				}

				return true;

			// Pause applies only when the service is on the shown track.
			case CONTEXT_PAUSE:
				if (isCurrentTrack())
					pausePlayback();

				return true;

			case CONTEXT_STOP:
				if (isPlaylistActive())
				{
					Intent audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(audioIntent);
				}

				return true;

			// Same steps as the rewind options item.
			case CONTEXT_REWIND:
				if (isPlaylistActive())
				{
					audioService.seekTo(0);

					if (cacheService != null)
					{
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getCurrentItem();

							if (audioItem != null)
								cacheService.setIndex(audioItem.uri, 0);
						}
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrack())
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}

				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	//endregion

	private void updateCacheItems()
	{
		// Uses the same rules as onPrepareOptionsMenu, except that Cancel here depends only on
		// DOWNLOADING and not on QUEUED. The menu is invalidated only when some visibility
		// actually changed, so frequent progress broadcasts do not rebuild it each time.
		boolean menuDirty = false;

		if ((cacheService != null) && (playlist != null))
		{
			String item = getCurrentFile();
			AudioItem ai = playlist.getItem(trackIndex);
			boolean remoteFile = false;

			if ((ai != null) && (ai.isRemote()) && (!cacheService.isInCache(item)))
				remoteFile = true;

			if (downloadItem != null)
			{
				boolean visible = ((remoteFile) && (isDownloadable(item)));

				if (downloadItem.isVisible() != visible)
				{
					downloadItem.setVisible(visible);
					menuDirty = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				boolean visible = ((remoteFile) && (cacheService.getStatus(item) == CacheItem.CacheStatus.DOWNLOADING));

				if (cancelDownloadItem.isVisible() != visible)
				{
					cancelDownloadItem.setVisible(visible);
					menuDirty = true;
				}
			}

			if (deleteItem != null)
			{
				boolean visible = ((ai != null) && (ai.isRemote()) && (cacheService.isInCache(getCurrentFile())));

				if (deleteItem.isVisible() != visible)
				{
					deleteItem.setVisible(visible);
					menuDirty = true;
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					menuDirty = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);
					menuDirty = true;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);
					menuDirty = true;
				}
			}
		}

		if (menuDirty)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Visible when the service is bound, a track is shown, the service holds this playlist, and
	 * its current index differs from trackIndex; the menu is invalidated only on a change.
	 */
	private void updateGotoItem()
	{
		if (gotoTrackItem != null)
		{
			boolean visible = gotoTrackItem.isVisible();
			boolean newVisible = ((audioService != null) && (trackIndex != -1) && (isPlaylistActive()) && ((playlist != null) && (playlist.getCurrentIndex() != trackIndex)));

			if (visible != newVisible)
			{
				gotoTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	//+ Now playing UI methods ********************************************************************

	private boolean isCurrentTrack()
	{
		// True only when the service holds this playlist and its current index is the shown track;
		// playback controls and live position depend on it.
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentIndex == trackIndex));
	}

	private boolean isCurrentFile(String file)
	{
		// A null or empty name never matches, so a broadcast without a file name cannot match the
		// empty result of getCurrentFile.
		return ((file != null) && (file.length() > 0) && (file.equals(getCurrentFile())));
	}

	private String getCurrentFile()
	{
		// The shown item's URI, used as the key for every cache-service call and for matching
		// broadcasts. It is empty when there is no playlist or the index has no item.
		String currentFile = "";

		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
				currentFile = audioItem.uri;
		}

		return currentFile;
	}

	/**
	 * Puts the controls back at the start: progress 0 and "0:00".
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Applies the position the cache service saved for this file, in milliseconds. Only positive
	 * values are applied, so 0 leaves the seek bar as it is. For example, 90500 sets progress
	 * 90500 and the time text to formatMillis(90500).
	 */
	private void restoreProgress(String file)
	{
		if (cacheService != null)
		{
			int index = cacheService.getIndex(file);

			if (index > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(index);
					setCurrentTime(TimeFormatter.formatMillis(index));
				}
			}
		}
	}

	private void refreshStatus(String file)
	{
		if (cacheService != null)
		{
			CacheItem.CacheStatus status = cacheService.getStatus(file);
			showStatus(status);
		}
	}

	/**
	 * STOPPED and READY clear the status text; every other status shows its label.
	 */
	private void showStatus(CacheItem.CacheStatus status)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);

		if (statusView != null)
		{
			if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY) )
				statusView.setText("");
			else
				statusView.setText(status.getLabel(this));
		}
	}

	private void showStatusMessage(String message)
	{
		if (statusView == null)
			statusView = (TextView)findViewById(R.id.status_text);

		if (statusView != null)
			statusView.setText(message);
	}

	private void setCurrentTime(String text)
	{
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTotalTime(String text)
	{
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Starts only when currentTimeView has already been cached by setCurrentTime. The view is made
	 * visible as the blink starts, so the blinker's first tick hides it.
	 */
	private void startBlink()
	{
		if (blinker != null)
		{
			if (currentTimeView != null)
			{
				blinker.start();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void stopBlink()
	{
		if (blinker != null)
			blinker.stop();
	}

	/**
	 * playing = true shows pause, hides play and makes a tap on the buttons area pause; false does
	 * the reverse.
	 */
	private void setPlayPauseVisible(boolean playing)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
	}

	/**
	 * Local files and assets always play. A remote file plays when cached, streams when not cached
	 * in STREAM mode, and otherwise downloads when its status allows. Without the cache service, a
	 * remote file only shows a toast. The playlist is handed to the service with autoplay first,
	 * so the PLAY intent's TRACK_INDEX refers to this playlist.
	 */
	private void playTrack(PlaybackMode playMode)
	{
		boolean isTrackValid = ((playlist != null) && (playlist.isValidIndex(trackIndex)));

		if (isTrackValid)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem audioItem = playlist.getItem(trackIndex);

			if (audioItem != null)
			{
				boolean shouldStartPlayback = false;
				boolean shouldDownload = false;
				CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

				if (audioItem.isLocalFile())
				{
					// local file, always play
					shouldStartPlayback = true;
				}
				else if (audioItem.isAsset())
				{
					// local stored file, always play
					shouldStartPlayback = true;
				}
				else if (!audioItem.isLocalFile() && audioItem.isRemote())
				{
					// remote item, check cache first
					if (cacheService == null)
					{
						// cache service not available
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else
					{
						// Playback of a cached file is shown as STREAMING when the service is
						// already streaming this same file; otherwise it is shown as PLAYING.
						boolean isInCache = cacheService.isInCache(audioItem.uri);

						if (isInCache)
						{
							shouldStartPlayback = true;

							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
								status = CacheItem.CacheStatus.STREAMING;
						}
						else if (playMode == PlaybackMode.STREAM)
						{
							// not cached, stream it
							shouldStartPlayback = true;
							// Playback of an uncached file is shown as STREAMING, unless the
							// service is already playing this same file from the cache.
							status = CacheItem.CacheStatus.STREAMING;

							if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
								status = CacheItem.CacheStatus.PLAYING;
						}
						else if (isDownloadable(audioItem.uri))
						{
							// not cached, download it
							shouldDownload = true;
						}
					}
				}

				if (shouldStartPlayback)
				{
					Intent audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

					// SEEK_TO is the seek bar's position, which was restored from the cache, so
					// playback resumes where the user left off; the same position is saved back to
					// the cache.
					int seekBarPosition = getSeekPosition();
					audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekBarPosition);

					if (cacheService != null)
						cacheService.setIndex(audioItem.uri, seekBarPosition);

					showStatus(status);
					// The status is shown before the PLAY intent is sent.
					startPlayback(audioIntent);
				}
				else
				{
					if (shouldDownload)
					{
						String from = audioItem.uri;

						if ((from != null) && (from.length() > 0))
						{
							// Downloading needs external storage. The current seek position is
							// saved before the download starts, and a false return from download
							// shows a toast.
							boolean storageAvailable = StorageUtils.isExternalStorageAvailable();

							if (storageAvailable)
							{
								int seekBarPosition = getSeekPosition();
								cacheService.setIndex(audioItem.uri, seekBarPosition);
								if (!cacheService.download(from, true))
								{
									Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}

	private void pausePlayback()
	{
		// Pauses only when the service is on the shown track. The cache status is set to PAUSED
		// before the PAUSE intent is sent.
		if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex) ))
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

			Intent audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(audioIntent);
		}
	}

	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition()
	{
		int seekBarPosition = 0;

		if (getSeekBar() != null)
			seekBarPosition = seekBar.getProgress();

		return seekBarPosition;
	}

	/**
	 * The PLAY intent is delivered with startService. When the service is not bound yet, the same
	 * intent is also used to bind, and the connection callback then syncs the seek bar. When it is
	 * already bound, the seek bar is synced at once.
	 */
	private void startPlayback(Intent playIntent)
	{
		startService(playIntent);

		if (!audioBound)
		{
			audioBinding = true;
			bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}

	private boolean isPlaylistActive()
	{
		// True when the service's playlist is the one this screen shows, whatever the track.
		return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
	}

	private void applyColor(int textColor)
	{
		// -1 asks for the toolbar theme's text color; when the theme attribute resolves to 0,
		// tintColor keeps its previous value.
		if (textColor == -1)
		{
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (toolbarTheme != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));

				tintColor = textColor;
			}
		}
		else
			tintColor = textColor;

		// The icons are tinted with SRC_IN, so the tint color replaces their own color. The local
		// views below shadow the cached fields of the same names and leave those fields unchanged.
		ImageView playIcon = (ImageView)findViewById(R.id.play);

		if (playIcon != null)
			playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

		if (pauseIcon != null)
			pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);

		if (currentTimeView != null)
			currentTimeView.setTextColor(tintColor);

		TextView statusTextView = (TextView)findViewById(R.id.status_text);

		if (statusTextView != null)
			statusTextView.setTextColor(tintColor);

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);

		if (totalTimeView != null)
			totalTimeView.setTextColor(tintColor);

		TextView trackTextView = (TextView)findViewById(R.id.track_text);

		if (trackTextView != null)
			trackTextView.setTextColor(tintColor);

		TextView dateTextView = (TextView)findViewById(R.id.date_text);

		if (dateTextView != null)
			dateTextView.setTextColor(tintColor);
	}

	/**
	 * False without a cache service. Otherwise true unless the file is queued, downloading,
	 * downloaded or playing; for example, STREAMING or CANCELLED still allow a download.
	 */
	private boolean isDownloadable(String file)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheStatus status = cacheService.getStatus(file);

		return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
				&& (status != CacheItem.CacheStatus.DOWNLOADED) && (status != CacheItem.CacheStatus.PLAYING);
	}

	/**
	 * False without a cache service; otherwise true for QUEUED or DOWNLOADING only.
	 */
	private boolean isQueuedOrDownloading(String file)
	{
		if (cacheService == null)
			return false;

		CacheItem.CacheStatus status = cacheService.getStatus(file);

		return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
	}

	/**
	 * When the index has no item in the playlist, nothing changes, trackIndex included. Otherwise
	 * it fills title, track number, date, description and artist views, then status, download
	 * progress and seek range, then updates the menu items and matches the play controls to the
	 * service state.
	 */
	private void showTrack(int newTrackIndex)
	{
		String author;
		String title;
		String description;
		int length;
		String moreInfo = "";

		if (playlist != null)
		{
			AudioItem audioItem = playlist.getItem(newTrackIndex);

			if (audioItem != null)
			{
				trackIndex = newTrackIndex;
				title = audioItem.title;
				description = audioItem.description;
				author = "";
				length = audioItem.duration;

				if ((audioItem.date != null) && (audioItem.date.length() > 0))
				{
					Date date = DateParser.parse(audioItem.date);
					Date now = new Date();

					// The date is shown relative to now with minute resolution and abbreviations;
					// a date that fails to parse is shown as its raw text.
					if (date != null)
						moreInfo = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					else
						moreInfo = audioItem.date;
				}

				TextView titleTextView = (TextView)findViewById(R.id.title_text);

				if (titleTextView != null)
					titleTextView.setText(title);

				TextView trackTextView = (TextView)findViewById(R.id.track_text);

				if (trackIndex != -1 && (playlist != null))
				{
					// The track text is one-based: index 4 in a 12-item playlist is formatted as 5
					// of 12.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

					if (trackTextView != null)
					{
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackTextView != null)
						trackTextView.setVisibility(View.GONE);
				}

				TextView dateTextView = (TextView)findViewById(R.id.date_text);

				if ((moreInfo == null) || (moreInfo.length() <= 0))
				{
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
				else
				{
					if (dateTextView != null)
					{
						dateTextView.setText(moreInfo);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}

				TextView descriptionTextView = (TextView)findViewById(R.id.description_text);

				if (descriptionTextView != null)
				{
					String desc;

					if (description == null)
						desc = getString(R.string.no_description);
					else
						desc = description;

					descriptionTextView.setText(desc);
				}

				TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
				View artistLineView = findViewById(R.id.artist_line);
				TextView artistTextView = (TextView)findViewById(R.id.artist_text);

				// author is assigned an empty string above, so this branch hides the artist
				// heading, line and text.
				if (author.length() > 0)
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.VISIBLE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.VISIBLE);

					if (artistTextView != null)
					{
						artistTextView.setText(author);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingView != null)
						artistHeadingView.setVisibility(View.GONE);

					if (artistLineView != null)
						artistLineView.setVisibility(View.GONE);

					if (artistTextView != null)
						artistTextView.setVisibility(View.GONE);
				}

				refreshStatus(audioItem.uri);
				String from = audioItem.uri;

				// NONE stands in when there is no cache service, which also hides the download
				// progress bar.
				CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

				if (cacheService != null)
					status = cacheService.getStatus(from);

				if (status != CacheItem.CacheStatus.DOWNLOADING)
					hideDownloadProgress();

				if (length > 0)
				{
					setTotalTime(TimeFormatter.formatSeconds(length));

					// The duration is in seconds and the seek bar works in milliseconds: 1800
					// seconds gives a maximum of 1,800,000.
					if (getSeekBar() != null)
						seekBar.setMax(length * 1000);
				}

				// Runs after setMax, because a progress bar clamps its progress to its maximum and
				// the saved position must fit the new range.
				restoreProgress(audioItem.uri);

				updateGotoItem();
				updateCacheItems();

				// These state branches match the STATE_CHANGED handling in AudioServiceReceiver. A
				// cache status of NONE is replaced with PLAYING or STOPPED so the status line
				// still shows something.
				if (audioService != null)
				{
					setPlayPauseVisible(audioService.isPlaying());

					// update the controls for the service's playback state
					AudioService.PlaybackState serviceState = audioService.getState();

					if (serviceState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();

						String currentFile = getCurrentFile();
						status = CacheItem.CacheStatus.PLAYING;

						if (cacheService != null)
						{
							status = cacheService.getStatus(currentFile);

							if (status == CacheItem.CacheStatus.NONE)
								status = CacheItem.CacheStatus.PLAYING;
						}

						showStatus(status);
					}
					else
					{
						if (serviceState == AudioService.PlaybackState.Paused)
						{
							// currently paused
							// stop the blinking indicator
							stopBlink();
							showStatus(CacheItem.CacheStatus.PAUSED);
						}
						else if (serviceState == AudioService.PlaybackState.Stopped)
						{
							// stopped
							resetSeekBar();
							startBlink();
							String currentFile = getCurrentFile();
							status = CacheItem.CacheStatus.STOPPED;

							if (cacheService != null)
							{
								status = cacheService.getStatus(currentFile);

								if (status == CacheItem.CacheStatus.NONE)
									status = CacheItem.CacheStatus.STOPPED;
							}

							showStatus(status);
						}
						else if (serviceState == AudioService.PlaybackState.Preparing)
						{
							// buffering
							startBlink();

							if (playlist != null)
							{
								AudioItem currentItem = playlist.getItem(trackIndex);

								if (currentItem != null)
								{
									if (currentItem.isRemote())
									{
										if ((cacheService == null) || (!cacheService.isInCache(currentItem.uri)))
										{
											showStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				// The event name includes the activity name looked up by sharedThemeId.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sharedThemeId) + ")", "Show Track", title);
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void updateSeekBar()
	{
		// The seek bar is looked up again on every call, which refreshes the reference cleared in
		// onStop.
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if ( (seekBar != null) && (audioService != null))
		{
			boolean isCurrentPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = (audioService.currentIndex == trackIndex);

			// With the service prepared on this track, the range and position come from the
			// service in milliseconds. When it is playing, seekRunnable is posted after 1000 ms to
			// keep the bar moving.
			if (audioService.isPrepared() && isCurrentPlaylist && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());

				int position = audioService.getPosition();

				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int totalTime = audioService.getDuration();

				if (totalTime > 0)
					setTotalTime(TimeFormatter.formatMillis(totalTime));
				else
					setTotalTime("0:00");

				if (audioService.isPlaying())
					seekBar.postDelayed(seekRunnable, 1000);
			}
			else
			{
				// Any other case shows the position the cache service saved for the shown file, or
				// 0 when none is saved.
				AudioItem audioItem = null;

				if (playlist != null)
					audioItem = playlist.getItem(trackIndex);

				if ((cacheService != null) && (audioItem != null))
				{
					int index = cacheService.getIndex(audioItem.uri);

					if (index > 0)
					{
						seekBar.setProgress(index);
						setCurrentTime(TimeFormatter.formatMillis(index));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
					seekBar.setProgress(0);
			}

			// A new listener replaces the previous one on each call. A user drag seeks the service
			// only on the current track, but always updates the time text and saves the position,
			// so a later play starts from it through SEEK_TO.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && (audioService != null))
					{
						boolean isCurrentPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
						boolean isCurrentTrack = (audioService.currentIndex == trackIndex);

						if (isCurrentPlaylist && isCurrentTrack)
							audioService.seekTo(progress);

						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (cacheService != null)
							cacheService.setIndex(getCurrentFile(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					// do nothing
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					// do nothing
				}
			});

			// Pause shows only when the service is playing this playlist's shown track; otherwise
			// play shows.
			if (!audioService.isPlaying())
				setPlayPauseVisible(false);
			else
				setPlayPauseVisible(isCurrentPlaylist && isCurrentTrack);
		}
	}

	/**
	 * Polls the service position every 1000 ms while it is playing. When playback is paused it
	 * updates once and does not post again; updateSeekBar restarts the loop.
	 */
	private Runnable seekRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if ((seekBar == null) || (audioService == null))
				return;

			if ((!audioService.isPlaying()) && (!audioService.isPaused()))
				return;

			boolean isCurrentPlaylist = (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
			boolean isCurrentTrack = (audioService.currentIndex == trackIndex);

			if (isCurrentPlaylist && isCurrentTrack)
			{
				int position = audioService.getPosition();

				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(seekRunnable, 1000);
		}
	};

	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			// Uses the preferred play mode, so a tap can stream, play from cache or start a
			// download.
			playTrack(playMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38573");
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Each tick shows or hides the current-time text depending on blinkOn and then flips the flag.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	//endregion

	//+ Broadcast Receivers ***********************************************************************

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Handles the five actions registered in onStart. NOW_PLAYING_TEXT_CHANGED is accepted but
		 * changes nothing.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

				// The controls are reset to idle (progress 0, play button, blinking) when the
				// broadcast is for another player type, has no item, or is not about the shown
				// track as the playlist's current item.
				if ((playerType != 2) || (playlist == null) || (currentItem == null) ||
						(playlist.getCurrentIndex() != trackIndex) || (!currentItem.isSameAs(playlist.getCurrentItem())))
				{
					resetSeekBar();
					setPlayPauseVisible(false);
					startBlink();
				}
				else
				{
					// valueOf throws when the state extra is missing or names no PlaybackState
					// constant.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					setPlayPauseVisible(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBar();
						startBlink();
						String currentFile = getCurrentFile();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

						if (cacheService != null)
						{
							status = cacheService.getStatus(currentFile);

							if (status == CacheItem.CacheStatus.NONE)
								status = CacheItem.CacheStatus.PLAYING;
						}

						showStatus(status);
					}
					else
					{
						if (playbackState == AudioService.PlaybackState.Paused)
						{
							// currently paused
							// stop the blinking indicator
							stopBlink();
							showStatus(CacheItem.CacheStatus.PAUSED);
						}
						else if (playbackState == AudioService.PlaybackState.Stopped)
						{
							// stopped
							resetSeekBar();
							startBlink();
							String currentFile = getCurrentFile();
							CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;

							if (cacheService != null)
							{
								status = cacheService.getStatus(currentFile);

								if (status == CacheItem.CacheStatus.NONE)
									status = CacheItem.CacheStatus.STOPPED;
							}

							showStatus(status);
						}
						else if (playbackState == AudioService.PlaybackState.Preparing)
						{
							// buffering
							startBlink();

							if (playlist != null)
							{
								AudioItem currentItem2 = playlist.getItem(trackIndex);

								if (currentItem2 != null)
								{
									if (currentItem2.isRemote())
									{
										if ((cacheService == null) || (!cacheService.isInCache(currentItem2.uri)))
										{
											showStatusMessage(getString(R.string.buffering));
										}
									}
								}
							}
						}
					}

					// The goto item is refreshed only on Playing, when the service's current index
					// may have moved away from the shown track.
					if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGotoItem();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
			{
				// Only positions for the shown file move the seek bar. The position is also saved
				// in the cache so it can be restored after leaving the screen.
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				if (isCurrentFile(from))
				{
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));

					}

					if (cacheService != null)
						cacheService.setIndex(from, position);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
			{
				// Follows the service to its new track. showTrack changes nothing when the index
				// has no item.
				int currentIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

				if (currentIndex != trackIndex)
					showTrack(currentIndex);
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
				{
					// show error state
					showStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Tracks download progress for the shown file only, matching on the FROM_URI extra against
	 * getCurrentFile.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if ((from != null) && (from.length() > 0) && (from.equals(getCurrentFile())))
				{
					long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);

					// With a known total, both byte counts go through the same toProgressUnits, so
					// the bar's maximum and progress share one scale. A total of 0 means the size
					// is unknown, and only the downloaded amount is shown as text.
					if (total > 0)
					{
						String progressString = TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize));
						showStatusMessage(progressString);

						int progressInt = TimeFormatter.toProgressUnits(progress);
						int totalInt = TimeFormatter.toProgressUnits(total);

						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalInt);
							downloadProgress.setProgress(progressInt);
							// The bar stays visible while progress is below the total, for example
							// 50 of 100, and hides at 100 of 100.
							downloadProgress.setVisibility(progressInt < totalInt ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						String progressString = TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize));
						showStatusMessage(progressString);
					}

					updateCacheItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if ((from != null) && (from.length() > 0) && (from.equals(getCurrentFile())))
				{
					showStatus(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateCacheItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if ((from != null) && (from.length() > 0) && (from.equals(getCurrentFile())))
				{
					String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

					if ((errorMessage != null) && (errorMessage.length() > 0))
					{
						String message = context.getString(R.string.error_message, errorMessage);
						showStatusMessage(message);
					}
					else
						showStatus(CacheItem.CacheStatus.ERROR);

					hideDownloadProgress();
					updateCacheItems();
				}
			}
		}
	}

	/**
	 * Handles cache-service broadcasts and reacts only when they concern this screen's cache files
	 * or its shown URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");

				if (fileName != null)
				{
					// Only the two cache files this screen set in cacheConnection trigger a menu
					// refresh.
					if ((fileName.equals("audio_cache.dat")) || (fileName.equals("Podcast38573_cache.dat")))
						updateCacheItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if ((from != null) && (from.length() > 0))
				{
					if (from.equals(getCurrentFile()))
						updateCacheItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) || ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if ((from != null) && (from.length() > 0))
				{
					if (from.equals(getCurrentFile()))
					{
						hideDownloadProgress();
						updateCacheItems();
						showStatus(CacheItem.CacheStatus.DOWNLOADED);

						// When the service is on this track, its live position is saved with the
						// DOWNLOADED status; otherwise only the status changes.
						int seekPosition = -1;

						if ((from != null) && (cacheService != null) && (playlist != null))
						{
							if (isCurrentTrack())
								seekPosition = audioService.getPosition();

							if (seekPosition != -1)
								cacheService.setIndexAndStatus(from, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
							else
								cacheService.setStatus(from, CacheItem.CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if ((from != null) && (from.length() > 0))
				{
					if (from.equals(getCurrentFile()))
					{
						showStatusMessage(context.getString(R.string.status_deleted));

						// Shows the deleted message, then after 4500 ms (3000 + 1500) replaces it
						// with a status taken from the service state or the cache and refreshes
						// the menu.
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										CacheItem.CacheStatus status;

										if (audioService.isPlaying())
										{
											status = CacheItem.CacheStatus.PLAYING;
											showStatus(status);
										}
										else if (audioService.isPaused())
										{
											status = CacheItem.CacheStatus.PAUSED;
											showStatus(status);
										}
										else
										{
											if (cacheService != null)
											{
												status = cacheService.getStatus(getCurrentFile());
												showStatus(status);
											}
										}
									}
									else
									{
										if (cacheService != null)
										{
											CacheItem.CacheStatus status = cacheService.getStatus(getCurrentFile());
											showStatus(status);
										}
									}

									updateCacheItems();
								}
							}, 3000 + 1500);
						}

						Toast.makeText(Podcast38573_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if ((from != null) && (from.length() > 0))
				{
					if (from.equals(getCurrentFile()))
					{
						showStatus(CacheItem.CacheStatus.CANCELLED);
						updateCacheItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if ((from != null) && (from.length() > 0))
				{
					if (from.equals(getCurrentFile()))
					{
						String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

						if ((errorMessage != null) && (errorMessage.length() > 0))
						{
							String message = context.getString(R.string.error_message, errorMessage);
							showStatusMessage(message);
						}
						else
							showStatus(CacheItem.CacheStatus.ERROR);

						updateCacheItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String from = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				if ((from != null) && (from.length() > 0))
				{
					if (from.equals(getCurrentFile()))
					{
						String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");

						if (statusString != null)
						{
							// valueOf throws when the status string names no CacheStatus constant.
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
							showStatus(status);
							updateCacheItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Created during construction on the thread that builds the activity and bound to that
	 * thread's looper; the DELETED handler posts its delayed status refresh here.
	 */
	private final Handler handler = new Handler();
	//endregion

	//+ Private methods ***************************************************************************

	private static void addMenuItem(ContextMenu menu, int id, int resourceId)
	{
		// Adds an item only when its id is not yet in the menu, so no id appears twice.
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, resourceId);
	}

	/**
	 * Context menu ids, all distinct within 11 to 19, matched in onContextItemSelected.
	 */
	private static final int CONTEXT_PLAY = 15;
	private static final int CONTEXT_PAUSE = 16;
	private static final int CONTEXT_STOP = 17;
	private static final int CONTEXT_REWIND = 18;
	private static final int CONTEXT_DOWNLOAD = 12;
	private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
	private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_DELETE = 19;
	private static final int CONTEXT_STREAM = 14;
	/**
	 * Turns off every download-related menu item when false; download, cancel and delete
	 * visibility all check it first.
	 */
	private static boolean downloadAllowed = true;

	/**
	 * Shared by all instances; isParentReachable queries it with "material".
	 */
	private static NavigationChecker navigationChecker = new NavigationChecker();

	//endregion
}
