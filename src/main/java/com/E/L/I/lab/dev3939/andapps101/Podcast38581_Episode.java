/*
 * Shows one podcast episode from a playlist and controls its playback, download and cached copy.
 * onStart resolves the playlist and track, binds AudioService, starts and binds AudioCacheService,
 * and registers three local broadcast receivers; onStop saves the cache, unbinds both services and
 * unregisters the receivers. The shared fields playlist, trackIndex, audioService and
 * audioCacheService drive every refresh path, which compare this screen's playlist and track with
 * the player's before touching the seek bar, buttons or status text. Commands go straight to a
 * bound service, or as intents through startService when the service is not bound. The playback
 * position of each episode URI is kept in the cache service through setIndex and getIndex, so the
 * seek bar can be restored on a later visit.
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

import com.E.L.I.lab.dev3939.andapps101.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps101.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode; all service handles, views and menu items below live only
 * between the matching onStart and onStop calls.
 */
public class Podcast38581_Episode extends AndromoActivity
{
	/**
	 * Mirrors player broadcasts in this screen's controls; an instance is registered with
	 * LocalBroadcastManager in onStart and dropped in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Each action below is one of the five that onStart adds to this receiver's
			// IntentFilter.
			String action = intent.getAction();
	
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
			{
				String playStateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
				
				// A state change only counts when it comes from player type 2 and carries an item;
				// anything else puts the controls into their idle look: seek bar at zero, play
				// button shown, time blinking.
				if (playerType == 2 && playlist != null && currentItem != null)
				{
					// Both the playlist's current index and the broadcast item must match the
					// displayed track, so news about another episode in the same playlist falls to
					// the idle branch below.
					if (playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem()))
					{
						// Enum.valueOf throws if the extra is missing or names no PlaybackState
						// constant, so the sender must send the constant's exact name.
						PlaybackState playState = PlaybackState.valueOf(playStateString);
						
						updatePlayPauseButtons(playState == PlaybackState.Playing);
						
						if (playState == PlaybackState.Playing)
						{
							updateSeekBar();
							resumeBlinking();
							// The cache status wins when it is set, such as DOWNLOADED; PLAYING is
							// shown only when the cache reports NONE.
							setStatusText(resolveCacheStatus(getCurrentFromUri(), CacheStatus.PLAYING));
						}
						else if (playState == PlaybackState.Paused)
						{
							pauseBlinking();
							// Stopping the blink timer freezes the elapsed time so a paused
							// episode shows a steady position.
							setStatusText(CacheStatus.PAUSED);
						}
						else if (playState == PlaybackState.Stopped)
						{
							// A stopped player has no position, so the bar and elapsed time go
							// back to zero.
							resetSeekBar();
							resumeBlinking();
							setStatusText(resolveCacheStatus(getCurrentFromUri(), CacheStatus.STOPPED));
						}
						else if (playState == PlaybackState.Preparing)
						{
							// The buffering message is shown only for remote items with no cached
							// copy; with the cache service unbound the copy counts as missing.
							resumeBlinking();
	
							if (playlist != null)
							{
								AudioItem currentTrack = playlist.getItem(trackIndex);
								
								if (currentTrack != null && currentTrack.isRemote())
								{
									if (audioCacheService == null || !audioCacheService.isInCache(currentTrack.uri))
									{
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
	
						// Only a playing state can change whether the go-to-current-track item is
						// needed.
						if (playState == PlaybackState.Playing)
						{
							updateGotoTrackItem();
						}
					}
					else
					{
						// The playlist matches but the player is on another track, so this episode
						// is shown as idle.
						resetSeekBar();
						updatePlayPauseButtons(false);
						resumeBlinking();
					}
				}
				else
				{
					resetSeekBar();
					updatePlayPauseButtons(false);
					resumeBlinking();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates name the file they belong to; isCurrentFile drops empty names
				// and files other than the displayed URI.
				String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				
				if (isCurrentFile(currentFile))
				{
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
			
					if (getSeekBar() != null)
					{
						// getSeekBar has just stored the view in seekBar, so the field is non-null
						// here.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					
					if (audioCacheService != null)
					{
						// Storing the position per URI lets restoreProgress and updateSeekBar
						// bring it back after the player moves on.
						audioCacheService.setIndex(currentFile, seekPosition);
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// nothing to update for the now playing text
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
			{
				// A missing extra gives -1; loadTrack does nothing when the playlist has no item
				// at the index it gets.
				int newTrackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
			
				if (newTrackIndex != trackIndex)
				{
					loadTrack(newTrackIndex);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the player is bound.
				if (audioService != null)
				{
					setStatusText(CacheStatus.ERROR);
				}
			}
		}
	}
	
	/**
	 * Pause button handler; pausePlayback does nothing unless this track is the one loaded in the
	 * player.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}
	
	/**
	 * Play button handler; it uses the default mode that onStart reads from the podcast
	 * preferences.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			playTrack(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38581");
		}
	}
	
	/**
	 * Static, so one checker serves every instance of this activity.
	 */
	private static NavigationChecker navigationChecker = new NavigationChecker();
	
	/**
	 * Gates every download, cancel and delete menu item; it is not reassigned in this class.
	 */
	private static boolean downloadsEnabled = true;
	
	/**
	 * View references are looked up lazily by the setters below; onStop clears statusText and
	 * seekBar so the next use finds them again.
	 */
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	/**
	 * Options menu items captured in onCreateOptionsMenu so their visibility can be changed
	 * without a menu rebuild.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private MenuItem gotoTrackItem;
	
	private AudioService audioService;
	/**
	 * audioBinding is set as soon as bindService is called, audioBound only once a live service
	 * arrives; onStop unbinds when either is set.
	 */
	private boolean audioBound;
	private boolean audioBinding;
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioReceiver;
	
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Set when the cache service has been started and a bind requested, so onStart does not start
	 * it twice.
	 */
	private boolean cacheStarted;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	
	/**
	 * -1 until onCreate resolves this activity's index for analytics labels.
	 */
	int analyticsId = -1;
	private Playlist playlist;
	/**
	 * Index of the displayed episode in playlist; -1 means none is shown yet. It is saved under
	 * the "Track" key.
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	/**
	 * Replaced in onStart by the preference default, so STREAM holds only until the first start.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	private int toolbarColor;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Flipped by each blink tick to toggle the elapsed-time view.
	 */
	private boolean blinkOn;
	/**
	 * Color applied to the play and pause icons and the time and status texts by applyTint.
	 */
	private int tintColor = 0xDFFFFFFF;
	
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/**
	 * Bound in onStart and startAudioService; reconciles this screen's playlist with the one the
	 * player already holds.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference that can already be empty; then audioBound stays false
			// (onStop still unbinds, as audioBinding is set) and nothing below runs.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
	
			if (audioService == null)
			{
				return;
			}
			
			// Set only after a live service is in hand, so code that checks audioBound may use
			// audioService.
			audioBound = true;
			updateSeekBar();
	
			// With a playlist of its own, the screen either hands it to an empty player, adopts
			// the player's equal playlist, leaves a different active playlist alone, or replaces
			// one that is stopped.
			if (playlist != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
	
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					// Taking the service's own instance makes getCurrentIndex and state here
					// follow the player.
					playlist = currentPlaylist;
				}
				else if (currentPlaylist.state == PlaybackState.Preparing ||
						currentPlaylist.state == PlaybackState.Playing ||
						currentPlaylist.state == PlaybackState.Paused)
				{
					// another playlist is active, leave it untouched
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
	
				// The go-to-current-track item depends on the service, which has only now become
				// available.
				supportInvalidateOptionsMenu();
	
				// Playback paused on exactly this episode: keep the elapsed time steady instead of
				// blinking.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused)
				{
					AudioItem currentItem = playlist.getCurrentItem();
	
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem()))
					{
						pauseBlinking();
					}
				}
				
				return;
			}
			
			// Without a playlist here, the player's playlist is adopted only if it is a type 2
			// player owned by this activity, matched by owner class name or by the class name
			// containing the owner name.
			Playlist currentPlaylist = audioService.getPlaylist();
	
			if (currentPlaylist != null && currentPlaylist.size() > 0)
			{
				if (audioService.getPlayerType() == 2)
				{
					String activityName = Podcast38581_Episode.this.getClass().getName();
	
					if (activityName.equals(currentPlaylist.ownerClassName) ||
							activityName.contains(currentPlaylist.ownerName))
					{
						playlist = currentPlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			// Cleared together so later code never calls a dead service.
			audioBound = false;
			audioService = null;
		}
	};
	
	/**
	 * Bound in onStart; once the cache is connected, restores status, saved position and menu
	 * state for the shown track.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// Unlike the audio connection, cacheBound is set even if the binder's reference has
			// gone empty.
			cacheBound = true;
	
			if (audioCacheService != null)
			{
				// Points the cache at its shared file and preloads this podcast's own file;
				// onStart repeats this when the service is still bound.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38581_cache.dat");
	
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
	
					if (item != null)
					{
						refreshStatus(item.uri);
	
						// When the player is already on this track of the same playlist,
						// updateSeekBar reads the live position from the player, so the saved
						// index is not applied.
						boolean restored = false;
	
						if (audioService != null)
						{
							Playlist currentPlaylist = audioService.getPlaylist();
	
							if (playlist.isSamePlaylist(currentPlaylist))
							{
								if (audioService.currentIndex == trackIndex)
								{
									restored = true;
								}
							}
						}
	
						if (!restored)
						{
							restoreProgress(item.uri);
						}
					}
					
					// Download, cancel and delete visibility needs the cache service, which has
					// just arrived.
					updateMenuItems();
				}
			}
		}
	
		@Override
		public void onServiceDisconnected(ComponentName arg0)
		{
			cacheBound = false;
			audioCacheService = null;
		}
	};
	/**
	 * Each tick shows or hides the elapsed time and flips blinkOn, making the time blink while it
	 * is not paused.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});
	/**
	 * Polls the player once a second; it reposts itself only while playing, so a pause or stop
	 * ends the loop until updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					// The position is shown only when the player holds this playlist and is on the
					// displayed track.
					boolean isCurrent = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	
					if (isCurrent)
					{
						int currentPosition = audioService.getPosition();
						
						// A position of zero or less is shown as the start, 0:00.
						if (currentPosition > 0)
						{
							seekBar.setProgress(currentPosition);
							setCurrentTime(TimeFormatter.formatMillis(currentPosition));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
	
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38581_activity_title);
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
		// The parent activity classes come from a string array resource.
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
		// Whether the parent screen can be reached is decided by the shared NavigationChecker with
		// the "material" key.
		return navigationChecker.isReachable(this, "material");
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
	 * Handles the long-press menu built in onCreateContextMenu; the numeric ids match the ids
	 * passed to addMenuItem there.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case 11: // download and play
				if (playlist != null)
				{
					AudioItem trackToPlay = playlist.getItem(trackIndex);
					
					if (trackToPlay != null)
					{
						// A new request code from RequestCodes.next is passed to the pending
						// intent that plays this track once the download finishes.
						int oid = RequestCodes.next();
						PendingIntent playIntent = Podcast38581.createPlayPendingIntent(this, playlist, trackIndex, trackToPlay.title, oid);
	
						// A bound cache service is called directly; otherwise the same request
						// travels as a DOWNLOAD intent with the URI, autoplay flag and pending
						// intent as extras.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(getCurrentFromUri(), false, true, playIntent);
						}
						else
						{
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFromUri());
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}
						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast38581");
						return true;
					}
				}
				// Returns true even with no playlist or track, so the click is still reported as
				// handled.
				return true;
	
			case 12: // download
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFromUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFromUri());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
	
			case 13: // cancel download
				if (audioCacheService != null)
				{
					// Cancelling has no intent fallback; it does nothing while the cache service
					// is unbound.
					audioCacheService.cancelDownload(getCurrentFromUri());
				}
				return true;
	
			case 19: // delete file
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFromUri());
				}
				else
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFromUri());
					startService(intent);
				}
				return true;
	
			case 14: // stream
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38581");
				return true;
	
			case 15: // play
				playTrack(playbackMode);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38581");
				return true;
	
			case 16: // pause
				// Pausing is limited to the track the player is actually on.
				if (isCurrentTrack())
				{
					pausePlayback();
				}
				return true;
	
			case 17: // stop
				// Stop is sent whenever the player holds this playlist, whichever of its tracks is
				// playing.
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class); 
					startService(intent);
				}
				return true;
	
			case 18: // rewind
				if (isPlaylistActive())
				{
					// The player returns to the start and the player's current item gets a saved
					// index of 0; the seek bar here resets only if that item is the displayed
					// track.
					audioService.seekTo(0);
	
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
	
						if (currentItem != null)
						{
							audioCacheService.setIndex(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
						return true;
					}
				}
				return true;
		}
		
		return super.onContextItemSelected(item);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast38581_activity_title);
		
		// The controls layout is inflated into the music_controls stub; NO_ID as inflated id lets
		// the inflated root keep its own id.
		ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
		
		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(View.NO_ID);
			if (controlsStub.inflate() == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are registered for a context menu, so a long press opens the audio menu.
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		if (analyticsId == -1)
		{
			// Looked up once; the index labels the Show Track analytics event in loadTrack.
			analyticsId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38581");
		}
	
		if (savedInstanceState != null)
		{
			// Bundle.getInt gives 0 when "Track" is absent, so a bundle without the key shows the
			// first track.
			trackIndex = savedInstanceState.getInt("Track");
	
			if (playlist != null && trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
		
			if (intent != null)
			{		
				// Reads the requested index and the playlist that Podcast38581_PlaylistManager has
				// loaded.
				int playIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38581_PlaylistManager.getLoadedPlaylist();
				loadTrack(playIndex);
			}
		}
		
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Lets the hardware volume keys control the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// -1 makes applyTint use the toolbar theme's text color until a swatch arrives.
		applyTint(-1);
	}

	/**
	 * Builds the long-press menu from the current track, cache and player state; only the header
	 * is added while the cache service or playlist is missing.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
	
		if (menu == null)
		{
			return;
		}
	
		menu.setHeaderTitle(R.string.audio_context_menu_title);
	
		if (audioCacheService == null || playlist == null)
		{
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
			
		// Items that are local or already cached get player commands; remote items without a copy
		// get download commands plus player commands.
		if (item == null || !item.isRemote() || audioCacheService.isInCache(getCurrentFromUri()))
		{
			if (audioService == null)
			{
				if (!isCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!isCurrentTrack() || !audioService.isPlaying())
				{
					addMenuItem(menu, 15, R.string.audio_context_menu_play);
				}
	
				if (isCurrentTrack() && audioService.isPlaying())
				{
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
	
				if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			}
		}
		else
		{
			// Download choices need downloads enabled and a cache status that canDownload accepts.
			if (downloadsEnabled && canDownload(getCurrentFromUri()))
			{
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			
			if (isDownloadPending(getCurrentFromUri()))
			{
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}

			String fromUri = getCurrentFromUri();
			boolean play = false;
			if (audioCacheService != null)
			{
				CacheStatus status = audioCacheService.getStatus(fromUri);
				// Stream is offered only when the cache reports none of streaming, downloading,
				// downloaded, playing or paused, such as NONE or an error.
				if (status != CacheStatus.STREAMING &&
						status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED &&
						status != CacheStatus.PLAYING && status != CacheStatus.PAUSED)
				{
					play = true;
				}
			}
			
			if (play)
			{
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
	
			// isCurrentTrack is false while audioService is null, so the isPlaying calls after it
			// only run on a bound service.
			if (isCurrentTrack() && audioService.isPlaying())
			{
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
	
			if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
			{
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
	
		// Rewind appears only when the bar has moved from the start.
		if (seekBar != null && seekBar.getProgress() > 0)
		{
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete appears for any cached copy of the current URI, in both branches.
		if (audioCacheService.isInCache(getCurrentFromUri()))
		{
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// Inflates the episode menu and keeps the items whose visibility later code changes.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		// Sharing is pinned to the action bar with its own icon; without sharing the item is
		// removed.
		if (showShare)
		{
			final MenuItem item = menu.findItem(R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
	
		// Delegates to the base class overload, passing the inflater and true.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// Loads the ad into the content ad layout again after the delayed ad load.
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * A new intent may carry another playlist and track; an empty playlist lookup keeps the
	 * current one, and a missing index leaves the shown track as it is.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			Playlist newPlaylist = Podcast38581_PlaylistManager.getLoadedPlaylist();
			
			if (newPlaylist != null)
			{
				playlist = newPlaylist;
			}
	
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	
			if (newTrackIndex != -1)
			{
				loadTrack(newTrackIndex);
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
			
			// Jumps to the player's current track in this playlist, or shows a toast when there is
			// none or no playlist.
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					int playIndex = playlist.getCurrentIndex();
					
					if (playIndex != -1)
					{
						loadTrack(playIndex);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			}
				
			case R.id.rewind:
				// Same rewind steps as the context menu: player to 0, saved index of the player's
				// current item to 0, and the bar reset only if that item is the displayed track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
	
					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
	
						if (currentItem != null)
						{
							audioCacheService.setIndex(currentItem.uri, 0);
						}
					}
					
					if (getSeekBar() != null && isCurrentTrack())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			
			case R.id.stop:
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class); 
					startService(intent);
				}
				return true;
				
			// Same download request as the context menu, without autoplay.
			case R.id.download:
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFromUri(), false);
				}
				else
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFromUri());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
				
			case R.id.cancel_download:
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFromUri());
				}
				return true;
				
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFromUri());
				}
				else
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFromUri());
					startService(intent);
				}
				return true;
				
			// Shares "title (artist, album, date) uri"; for example a track with title T, artist
			// A, no album and a parseable date becomes "T (A, date) uri". Empty parts are skipped,
			// and a date that fails to parse is dropped.
			case R.id.share:
				String title = "";
				String originalTitle = getTitle().toString();
				
				// With a playlist but no item at trackIndex, the shared title stays empty; without
				// a playlist it is the activity title.
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					
					if (track != null)
					{
						title = track.title;
						String artist = track.artist;
						String album = track.album;
						String datePublishedString = track.date;
	
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = datePublishedString != null && datePublishedString.length() > 0;
	
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							Date datePublished;
	
							// Artist comes first; album and date follow with ", " only after a
							// part already written.
							if (hasArtist)
							{
								title += artist;
	
								if (hasAlbum)
								{
									title += ", " + album;
								}
								
								if (hasDate)
								{
									datePublished = DateParser.parse(datePublishedString);
									
									if (datePublished != null)
									{
										title = title + ", " + DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum)
							{
								title += album;
								
								if (hasDate)
								{
									datePublished = DateParser.parse(datePublishedString);
									
									if (datePublished != null)
									{
										title = title + ", " + DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate)
							{
								// With only a date, a date that does not parse leaves empty
								// brackets, "T () uri".
								datePublished = DateParser.parse(datePublishedString);
								
								if (datePublished != null)
								{
									title += DateUtils.formatDateTime(this, datePublished.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
	
							title += ")";
						}
	
						title += " ";
						title += track.uri;
					}
				}
				else
				{
					title = originalTitle;
				}
				
				// Plain text send intent; the listening_to string wraps the built title.
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				
				return true;
		}
			
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
	}
	
	/**
	 * Recomputes every menu item's visibility before the menu is shown; updateMenuItems applies
	 * the same rules between rebuilds.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistIndex = playlist.getCurrentIndex();
				// Go-to is offered only when the player holds this playlist, is on some track and
				// that track is not the one shown.
				gotoTrackItem.setVisible(isCurrentPlaylist && playlistIndex != -1 && playlistIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible(false);
			}
		}
	
		// Without downloads, the cache service or a playlist, all three download items stay
		// hidden.
		if (!downloadsEnabled || audioCacheService == null || playlist == null)
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
	
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
	
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		else
		{
			String fromUri = getCurrentFromUri();
	
			AudioItem item = playlist.getItem(trackIndex);
			// Downloadable means a remote item whose URI is not in the cache.
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isInCache(fromUri);
	
			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(fromUri));
			}
	
			if (cancelDownloadItem != null)
			{
				// Here cancel is shown for queued or downloading items through isDownloadPending.
				cancelDownloadItem.setVisible(isDownloadable && isDownloadPending(fromUri));
			}
	
			if (deleteItem != null)
			{
				// Delete is offered only for remote items with a cached copy.
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isInCache(getCurrentFromUri()));
			}
		}
	
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// Saved so onCreate can bring the same episode back after recreation.
		savedInstanceState.putInt("Track", trackIndex);
	}
	
	/**
	 * Order matters: the playlist and track are resolved before binding, so onServiceConnected
	 * finds them when it reconciles with the player.
	 */
	@Override
	protected void onStart() 
	{
		super.onStart();
	
		if (playlist == null)
		{
			// Takes whatever playlist the manager holds when this screen has none.
			playlist = Podcast38581_PlaylistManager.getLoadedPlaylist();
		}
		
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
			
				if (intent != null)
				{		
					int playIndex = intent.getIntExtra("TRACK_INDEX", -1);
					
					if (playIndex != -1)
					{
						loadTrack(playIndex);
					}
				}
			}
		}
	
		// Read on each start, so a change in the preferences screen applies when the user comes
		// back.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
	
		// Guarded by both flags, so a bind already pending is not requested again.
		if (!audioBound && !audioBinding)
		{
			audioBinding = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	
		if (!cacheBound && !cacheStarted)
		{
			cacheStarted = true;
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it.
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38581_cache.dat");
			}
		}
		
		// Each receiver is created and registered once per start and cleared in onStop, so
		// broadcasts are never delivered twice.
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			audioReceiver = new AudioServiceReceiver();
			
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		
		if (downloadReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
	
			downloadReceiver = new FileDownloaderReceiver();
			
			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, filter);
			}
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
			{
				broadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}
		
		// Brings the bar up to date with the player or the saved index at once, without waiting
		// for a broadcast.
		updateSeekBar();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the cache state before the service handle is dropped below.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinds even if only a bind was requested, then resets both flags so the next onStart
		// binds afresh.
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
			audioCacheService = null;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null)
		{
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// Dropped so the next lookups refetch the views.
		statusText = null;
		seekBar = null;
	}
	
	/**
	 * -1 means no swatch color; the controls and header keep their background and only the tint is
	 * updated.
	 */
	@Override
	protected void onToolbarSwatchReady(int rgb, int titleTextColor)
	{
		if (rgb != -1)
		{
			toolbarColor = rgb;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
	
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		
		// A title color of -1 makes applyTint fall back to the theme's text color.
		applyTint(titleTextColor);	
	}
	
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Adds an item only if its id is not in the menu yet, so a rule repeated across branches never
	 * duplicates an entry.
	 */
	private static void addMenuItem(ContextMenu menu, int contextOptions, int stringId)
	{
		if (menu.findItem(contextOptions) == null)
		{
			menu.add(0, contextOptions, 0, stringId);
		}
	}

	/**
	 * False without a cache service; otherwise true unless the URI is queued, downloading,
	 * downloaded or playing, so NONE, PAUSED or an error still allow a download.
	 */
	private boolean canDownload(String fromUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
	
		CacheStatus status = audioCacheService.getStatus(fromUri);
	
		return status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING;
	}
	
	/**
	 * Gives "" when there is no playlist or no item at trackIndex; callers compare broadcast URIs
	 * against this value.
	 */
	private String getCurrentFromUri()
	{
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				return currentItem.uri;
			}
		}
		
		return "";
	}
	
	/**
	 * Finds the seek bar on first use and caches it in seekBar; onStop clears it again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Hides the download progress bar, finding it first if needed.
	 */
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}
	
	/**
	 * An empty or null name never matches, even while getCurrentFromUri returns "".
	 */
	private boolean isCurrentFile(String filename)
	{
		return filename != null && filename.length() > 0 && filename.equals(getCurrentFromUri());
	}
	
	/**
	 * True only when the player holds this playlist and is on the displayed index.
	 */
	private boolean isCurrentTrack()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	
	/**
	 * Pending covers both queued and downloading; false without a cache service.
	 */
	private boolean isDownloadPending(String fromUri)
	{
		if (audioCacheService == null)
		{
			return false;
		}
	
		CacheStatus status = audioCacheService.getStatus(fromUri);
	
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}
	
	/**
	 * Unlike isCurrentTrack, the track index is ignored, so stop and rewind act on whatever track
	 * of this playlist is loaded.
	 */
	private boolean isPlaylistActive()
	{
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Returns before assigning trackIndex when the playlist is missing or has no item at that
	 * index, so a bad index leaves the previous episode on screen.
	 */
	private void loadTrack(int trackIndex)
	{
		if (playlist == null)
		{
			return;
		}
		
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item == null)
		{
			return;
		}
		
		this.trackIndex = trackIndex;
		
		String title = item.title;
		String description = item.description;
	
		String date = "";
	
		// A parseable date is shown as a relative span at minute resolution from now; one that
		// does not parse is shown as stored.
		if (item.date != null && item.date.length() > 0)
		{
			Date datePublished = DateParser.parse(item.date);
			Date now = new Date();
	
			if (datePublished != null)
			{
				date = DateUtils.getRelativeTimeSpanString(datePublished.getTime(),
						now.getTime(),
						DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = item.date;
			}
		}
	
		// Artist is always empty here, so the artist section below is hidden.
		String artist = "";
	
		TextView titleText = (TextView) findViewById(R.id.title_text);
	
		if (titleText != null)
		{
			titleText.setText(title);
		}
	
		TextView trackText = (TextView) findViewById(R.id.track_text);
		
		if (trackIndex != -1 && playlist != null)
		{
			// Shown one-based: index 0 of a 12-item playlist reads as 1 and 12 in the x_of_y
			// string.
			String trackString = getString(R.string.x_of_y, Integer.valueOf(trackIndex + 1), Integer.valueOf(playlist.size()));
			
			if (trackText != null)
			{
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if (trackText != null)
		{
			trackText.setVisibility(View.GONE);
		}
		
		TextView dateText = (TextView) findViewById(R.id.date_text);
	
		if (date != null && date.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else if (dateText != null)
		{
			dateText.setVisibility(View.GONE);
		}
		
		TextView descriptionText = (TextView) findViewById(R.id.description_text);
		
		if (descriptionText != null)
		{
			// A null description shows the no_description string.
			descriptionText.setText(description != null ? description : getString(R.string.no_description));
		}
		
		TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		
		if (artist != null && artist.length() > 0)
		{
			if (artistLabel != null)
			{
				artistLabel.setVisibility(View.VISIBLE);
			}
	
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistLabel != null)
			{
				artistLabel.setVisibility(View.GONE);
			}
	
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}
		
		refreshStatus(item.uri);
	
		// The download bar stays visible only while the cache reports this URI as downloading.
		if (audioCacheService == null || audioCacheService.getStatus(item.uri) != CacheStatus.DOWNLOADING)
		{
			hideDownloadProgress();
		}
	
		// Duration is in seconds but positions are in milliseconds, so a 1800 s episode sets the
		// bar maximum to 1,800,000.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			
			if (getSeekBar() != null)
			{
				seekBar.setMax(item.duration * 1000);
			}
		}
			
		// Applied after the maximum is set, so a saved position is not clamped by an earlier
		// maximum.
		restoreProgress(item.uri);
		
		updateGotoTrackItem();
		updateMenuItems();
		
		// Sets the buttons and status from the player's overall state, with the same per-state
		// steps as the state broadcast handler.
		if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			PlaybackState status = audioService.getState();
			CacheStatus cacheStatus = CacheStatus.NONE;
			
			if (status == PlaybackState.Playing)
			{
				updateSeekBar();
				resumeBlinking();
				cacheStatus = resolveCacheStatus(getCurrentFromUri(), CacheStatus.PLAYING);
				setStatusText(cacheStatus);
			}
			else if (status == PlaybackState.Paused)
			{
				pauseBlinking();
				cacheStatus = CacheStatus.PAUSED;
				setStatusText(cacheStatus);
			}
			else if (status == PlaybackState.Stopped)
			{
				resetSeekBar();
				resumeBlinking();
				cacheStatus = resolveCacheStatus(getCurrentFromUri(), CacheStatus.STOPPED);
				setStatusText(cacheStatus);
			}
			else if (status == PlaybackState.Preparing)
			{
				resumeBlinking();
	
				if (playlist != null)
				{
					AudioItem currentTrack = playlist.getItem(this.trackIndex);
					
					if (currentTrack != null && currentTrack.isRemote())
					{
						if (audioCacheService == null || !audioCacheService.isInCache(currentTrack.uri))
						{
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		}
		
		getActivityTitleForAnalytics();
		// Logs a Show Track event labelled with this activity's name and the episode title.
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", title);
	}
	
	private void pauseBlinking()
	{
		if (blinkTimer != null)
		{
			blinkTimer.stop();
		}
	}
	
	/**
	 * Acts only on the displayed track in the player; the cache records PAUSED before the PAUSE
	 * intent reaches the service.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.currentIndex == trackIndex)
		{
			if (audioCacheService != null)
			{
				audioCacheService.setStatus(getCurrentFromUri(), CacheStatus.PAUSED);
			}
			
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	
	/**
	 * Makes this track the playlist's current one and starts it as local file or asset, cached
	 * copy, stream, or a download; an item that is a resource, or neither local nor remote, starts
	 * nothing.
	 */
	private void playTrack(PlaybackMode mode)
	{
		if (playlist == null)
		{
			return;
		}
		
		// If the playlist refuses the index, nothing is sent to the player.
		if (!playlist.setCurrentIndex(trackIndex))
		{
			return;
		}
		
		// A bound player gets the playlist and autoplay now; the PLAY intent below carries the
		// index in any case.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}
		
		AudioItem track = playlist.getItem(trackIndex);
		
		if (track == null)
		{
			return;
		}
		
		if (track.isLocalFile() || track.isAsset())
		{
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
	
			// The start point is the bar's current progress in milliseconds, and it is also saved
			// as the URI's index.
			int seekPosition = getSeekPosition();
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
			if (audioCacheService != null)
			{
				audioCacheService.setIndex(track.uri, seekPosition);
			}
			setStatusText(CacheStatus.PLAYING);
			startAudioService(intent);
		}
		else if (!track.isResource() && track.isRemote())
		{
			// Remote playback needs the cache service to check for a copy, so its absence stops
			// here with a toast.
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}
			
			if (audioCacheService.isInCache(track.uri))
			{
				Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
	
				int seekPosition = getSeekPosition();
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
				audioCacheService.setIndex(track.uri, seekPosition);
	
				// A cached copy normally shows PLAYING, but STREAMING if the player is already
				// streaming this same file.
				CacheStatus status = CacheStatus.PLAYING;
				
				if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
				{
					if (audioService.isStreaming())
					{
						status = CacheStatus.STREAMING;
					}
				}
				
				setStatusText(status);
				startAudioService(intent);
			}
			else
			{
				if (mode == PlaybackMode.STREAM)
				{
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
	
					int seekPosition = getSeekPosition();
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
					audioCacheService.setIndex(track.uri, seekPosition);
	
					// Streaming shows STREAMING unless the player is already playing this file
					// from the cache.
					CacheStatus status = CacheStatus.STREAMING;
					
					if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri))
					{
						if (audioService.isPlayingFromCache())
						{
							status = CacheStatus.PLAYING;
						}
					}
					
					setStatusText(status);
					startAudioService(intent);
				}
				else
				{
					// Download mode: a download is requested only when canDownload allows it, the
					// URI is non-empty and external storage is available.
					String fromUri = track.uri;
					
					if (canDownload(fromUri))
					{
						if (fromUri != null && fromUri.length() > 0)
						{
							if (StorageUtils.isExternalStorageAvailable())
							{
								audioCacheService.setIndex(track.uri, getSeekPosition());
								
								if (!audioCacheService.download(fromUri, true))
								{
		                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
								}
							}
							else
							{
								Toast.makeText(Podcast38581_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Unlike updateSeekBar, this leaves the bar's maximum as it is and only returns progress and
	 * time to zero.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Starts blinking only once the time view has been found, and makes it visible so the blink
	 * starts from shown.
	 */
	private void resumeBlinking()
	{
		if (blinkTimer != null)
		{
			if (currentTimeText != null)
			{
				blinkTimer.start();
				currentTimeText.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * The cache's status wins unless it is NONE; for example DOWNLOADED stays DOWNLOADED when
	 * PLAYING is proposed, while NONE becomes PLAYING.
	 */
	private CacheStatus resolveCacheStatus(String fromUri, CacheStatus proposedStatus)
	{
		CacheStatus status = CacheStatus.NONE;
		
		if (audioCacheService != null)
		{
			status = audioCacheService.getStatus(fromUri);
		}
		
		if (status == CacheStatus.NONE)
		{
			status = proposedStatus;
		}
		
		return status;
	}
	
	private void setCurrentTime(String timeString)
	{
		if (currentTimeText == null)
		{
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		
		if (currentTimeText != null)
		{
			currentTimeText.setText(timeString);
		}
	}
	
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	/**
	 * STOPPED and READY blank the status text; every other status shows its label.
	 */
	private void setStatusText(CacheStatus status)
	{
		if (statusText == null)
		{
			statusText = (TextView) findViewById(R.id.status_text);
		}
		
		if (statusText != null)
		{
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	private void setTotalTime(String timeString)
	{
		if (totalTimeText == null)
		{
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		
		if (totalTimeText != null)
		{
			totalTimeText.setText(timeString);
		}
	}
	
	/**
	 * Starts the service with the given intent and, when not yet bound, binds with the same
	 * intent; a bound player only needs a seek bar refresh.
	 */
	private void startAudioService(Intent intent)
	{
		startService(intent);
		
		if (!audioBound)
		{
			audioBinding = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBar();
		}
	}	
	
	/**
	 * Rebuilds the menu only when the item's visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoTrackItem != null)
		{
			boolean currentVisibility = gotoTrackItem.isVisible();
			boolean newVisibility = audioService != null && trackIndex != -1 && isPlaylistActive() &&
					!(playlist != null && playlist.getCurrentIndex() == trackIndex);
	
			if (currentVisibility != newVisibility)
			{
				gotoTrackItem.setVisible(newVisibility);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Applies the download, cancel and delete visibility rules in place and invalidates the menu
	 * only if one of them changed.
	 */
	private void updateMenuItems()
	{
		boolean invalidate = false;
		
		if (audioCacheService != null && playlist != null)
		{
			String fromUri = getCurrentFromUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isDownloadable = item != null && item.isRemote() && !audioCacheService.isInCache(fromUri);
			
			if (downloadItem != null)
			{
				boolean currentVisibility = downloadItem.isVisible();
				boolean newVisibility = isDownloadable && canDownload(fromUri);
				
				if (currentVisibility != newVisibility)
				{
					invalidate = true;
					downloadItem.setVisible(newVisibility);
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean currentVisibility = cancelDownloadItem.isVisible();
				boolean newVisibility = false;
				
				if (isDownloadable)
				{
					CacheStatus status = CacheStatus.NONE;
					
					if (audioCacheService != null)
					{
						status = audioCacheService.getStatus(fromUri);
					}
				
					// Here cancel shows only while the status is DOWNLOADING, so a queued download
					// shows no cancel until the menu is prepared again.
					if (status == CacheStatus.DOWNLOADING)
					{
						newVisibility = true;
					}
				}
				
				if (currentVisibility != newVisibility)
				{
					invalidate = true;
					cancelDownloadItem.setVisible(newVisibility);
				}
			}
			
			if (deleteItem != null)
			{
				boolean currentVisibility = deleteItem.isVisible();
				boolean newVisibility = item != null && item.isRemote() && audioCacheService.isInCache(getCurrentFromUri());
				
				if (currentVisibility != newVisibility)
				{
					invalidate = true;
					deleteItem.setVisible(newVisibility);
				}
			}
		}
		else
		{
			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					invalidate = true;
					downloadItem.setVisible(false);
				}
			}
			
			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					invalidate = true;
					cancelDownloadItem.setVisible(false);
				}
			}
			
			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					invalidate = true;
					deleteItem.setVisible(false);
				}
			}
		}
		
		if (invalidate)
		{
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the whole buttons area does the
	 * matching action.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility(!playing ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * Looks the seek bar up on every call, then shows either the player's live position or the
	 * saved index for this track.
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
	
		if (seekBar != null && audioService != null)
		{
			boolean isCurrent = playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	
			// Live values are used only for a prepared player on this exact track; the bar maximum
			// becomes the player's duration in milliseconds.
			if (audioService.isPrepared() && isCurrent)
			{
				seekBar.setMax(audioService.getDuration());
				int currentPos = audioService.getPosition();
				
				if (currentPos > 0)
				{
					seekBar.setProgress(currentPos);
					setCurrentTime(TimeFormatter.formatMillis(currentPos));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				
				int currentDuration = audioService.getDuration();
				
				if (currentDuration > 0)
				{
					setTotalTime(TimeFormatter.formatMillis(currentDuration));
				}
				else
				{
					setTotalTime("0:00");
				}
	
				// While playing, progressUpdater takes over the refresh once a second.
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
			else
			{
				AudioItem track = null;
				
				if (playlist != null)
				{
					track = playlist.getItem(trackIndex);
				}
				
				// Otherwise the saved index is shown; with no saved index or no cache service the
				// bar returns to zero.
				if (audioCacheService != null && track != null)
				{
					int position = audioCacheService.getIndex(track.uri); 
					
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
				else
				{
					seekBar.setProgress(0);
				}
			}
	
			// Set again on each call; only user drags are handled.
			SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// A drag seeks the player only when it is on this track, but the time text and
					// saved index change in any case; dragging to 90000 stores 90000 for this URI.
					if (fromUser)
					{
						if (audioService != null)
						{
							boolean isCurrent = playlist != null &&
									playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
							
							if (isCurrent)
							{
								audioService.seekTo(progress);
							}
							
							setCurrentTime(TimeFormatter.formatMillis(progress));
	
							if (audioCacheService != null)
							{
								audioCacheService.setIndex(getCurrentFromUri(), progress);
							}
						}
					}
				}
	
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			};
			
			seekBar.setOnSeekBarChangeListener(listener);
			
			// The isCurrent computed above keeps the pause button off when the player is busy with
			// another track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrent);
		}
	}
	
	/**
	 * Shows progress, cancellation and errors of downloads for the displayed URI; broadcasts for
	 * other URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFromUri()))
					{
						long bytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0L);
						long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0L);
						
						// With a known total the text shows done and total, and the bar hides once
						// the current value reaches the total; with total 0 only the bytes done
						// are shown.
						if (totalBytes > 0L)
						{
							setStatusMessage(TimeFormatter.formatByteProgress(context,
									bytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
							
							// Byte counts are long while ProgressBar takes int values, so both
							// pass through toProgressUnits first.
							int currentValue = TimeFormatter.toProgressUnits(bytes);
							int totalValue = TimeFormatter.toProgressUnits(totalBytes);
			
							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
			
							if (downloadProgress != null)
							{
								downloadProgress.setMax(totalValue);
								downloadProgress.setProgress(currentValue);
								downloadProgress.setVisibility(currentValue < totalValue ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
			                setStatusMessage(TimeFormatter.formatSize(context,
			                		bytes, context.getString(R.string.downloading_x_bytesize)));
						}
						
						// Download progress can change the cancel and download items.
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFromUri()))
					{
						setStatusText(CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFromUri()))
					{
						String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
						
						// A non-empty message from the downloader replaces the generic error
						// label.
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheStatus.ERROR);
						}
						
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Keeps status text and menu items in step with the cache service for the displayed URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				
				// Only a load of the shared file or this podcast's file refreshes the menus.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38581_cache.dat")))
				{
					updateMenuItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFromUri()))
					{
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFromUri()))
					{
						hideDownloadProgress();
						updateMenuItems();
						// The status text changes right away; the cache records DOWNLOADED below
						// only when the cache service and playlist are present.
						setStatusText(CacheStatus.DOWNLOADED);
				
						if (fromUri != null && audioCacheService != null && playlist != null)
						{
							// index stays -1 unless the player is playing or paused on this
							// track, and then only the status is written.
							int index = -1;
				
							if (isCurrentTrack() && (audioService.isPlaying() || audioService.isPaused()))
							{
								index = audioService.getPosition();
							}
				
							if (index != -1)
							{
								audioCacheService.setIndexAndStatus(fromUri, index, CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFromUri()))
					{
						// Shows a deleted message first, then restores the real status after a
						// delay.
						setStatusMessage(context.getString(R.string.status_deleted));
						
						if (handler != null)
						{
							// After 4500 ms the status comes from the player if it is playing or
							// paused, else from the cache, and the menus are refreshed.
							handler.postDelayed(new Runnable()
							{
								@Override
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusText(CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusText(CacheStatus.PAUSED);
										}
										else if (audioCacheService != null)
										{
											setStatusText(audioCacheService.getStatus(getCurrentFromUri()));
										}
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(getCurrentFromUri()));
									}
	
									updateMenuItems();
								}
								
							}, 4500L);
						}
						
						Toast.makeText(Podcast38581_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
			{				
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFromUri()))
					{
						setStatusText(CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
	
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFromUri()))
					{
						String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
						
						if (errorMessage != null && errorMessage.length() > 0)
						{
							setStatusMessage(context.getString(R.string.error_message, errorMessage));
						}
						else
						{
							setStatusText(CacheStatus.ERROR);
						}
						
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				
				if (currentFile != null && currentFile.length() > 0)
				{
					if (currentFile.equals(getCurrentFromUri()))
					{
						String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
						
						if (statusString != null)
						{
							// Enum.valueOf throws on a name that is not a CacheStatus constant.
							CacheStatus status = CacheStatus.valueOf(statusString);
							
							setStatusText(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Moves the bar to the saved index only when it is above zero, so an unsaved track keeps its
	 * current bar.
	 */
	private void restoreProgress(String fileUri)
	{
		if (audioCacheService != null)
		{
			int currentPosition = audioCacheService.getIndex(fileUri);
			
			if (currentPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(currentPosition);
				setCurrentTime(TimeFormatter.formatMillis(currentPosition));
			}
		}
	}

	/**
	 * The bar's progress in milliseconds, or 0 when the seek bar cannot be found.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		
		if (getSeekBar() != null)
		{
			seekPosition = seekBar.getProgress();
		}
		
		return seekPosition;
	}
	
	/**
	 * Shows the cache's status for the URI; does nothing while the cache service is unbound.
	 */
	private void refreshStatus(String fromUri)
	{
		if (audioCacheService != null)
		{	
			CacheStatus status = audioCacheService.getStatus(fromUri);
			setStatusText(status);
		}
	}

	/**
	 * -1 asks for the text color of the toolbar theme; if that attribute is not found, the
	 * previous tintColor stays.
	 */
	private void applyTint(int rgb)
	{
		if (rgb == -1)
		{
			int textStyle = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			
			if (textStyle != 0)
			{
				int foregroundColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textStyle));
				rgb = foregroundColor;
				tintColor = rgb;
			}
		}	
		else
		{
			tintColor = rgb;
		}
		
		// The icons take the tint through an SRC_IN color filter; the five text views take it as
		// text color.
		ImageView button = (ImageView) findViewById(R.id.play);
	
		if (button != null)
		{
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}    
	
		button = (ImageView) findViewById(R.id.pause);
	
		if (button != null)
		{
			button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}    
		
		TextView view = (TextView) findViewById(R.id.time_current);
		
		if (view != null)
		{
			view.setTextColor(tintColor);
		}
		
		view = (TextView) findViewById(R.id.status_text);
			
		if (view != null)
		{
			view.setTextColor(tintColor);
		}
	
		view = (TextView) findViewById(R.id.time_total);
	
		if (view != null)
		{
			view.setTextColor(tintColor);
		}
	
		view = (TextView) findViewById(R.id.track_text);
	
		if (view != null)
		{
			view.setTextColor(tintColor);
		}
	
		view = (TextView) findViewById(R.id.date_text);
	
		if (view != null)
		{
			view.setTextColor(tintColor);
		}
		
	}

}
