/*
 * Shows one podcast episode from the current playlist and drives its playback and offline caching.
 * The activity binds to the audio service and to the audio cache service in onStart, and drops
 * both bindings and its three local broadcast receivers in onStop, so each service field can be
 * null between those points and most methods check for it. The shown episode is the index
 * trackIndex into playlist; showTrack sets it and refreshes the title, date, description, seek bar
 * and status line. getCurrentFileName turns that index into the item's URI, which is the key for
 * every cache call and for matching incoming broadcasts. Menu items and the play and pause buttons
 * call the bound services directly or, when one is not bound, send it an Intent with the matching
 * action, and broadcasts from the player, downloader and cache then update the controls, progress
 * bar, status text and menu visibility.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast38485_Episode extends AndromoActivity
{
	/**
	 * Item ids added by addMenuItemIfMissing in onCreateContextMenu and matched in
	 * onContextItemSelected; any id not listed there is passed on to the superclass.
	 */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Static, so one value is shared by every instance; while false, onPrepareOptionsMenu hides
	 * the download, cancel and delete items and the context menu leaves out its two download
	 * entries.
	 */
	private static boolean downloadsEnabled = true;

	private static AndromoActivity.NavigationChecker navHelper = new AndromoActivity.NavigationChecker();

	/**
	 * Stays -1 until onCreate looks it up; it is only used to build the analytics category in
	 * showTrack.
	 */
	int podcastId = -1;

    /**
     * Index into playlist of the episode on screen, with -1 meaning none shown yet. It is saved
     * with the instance state and compared against audioService.currentIndex to tell whether the
     * service is on this exact episode.
     */
    private int trackIndex = -1;
    /**
     * Taken from the playlist manager, or replaced by the service's own playlist object once bound
     * when isSamePlaylist says both are the same list.
     */
    private Playlist playlist;

	/**
	 * These views are looked up lazily by the methods that use them; onStop clears seekBar and
	 * statusView, so the next use finds them again.
	 */
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView totalTimeView;
	private TextView statusView;
	private ProgressBar downloadProgress;

	/**
	 * Options menu items cached by onCreateOptionsMenu; they stay null until the menu is first
	 * built, so every visibility update checks them.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View controlsView;
    /**
     * Runs the delayed status refresh after a cached file is deleted; it posts to the looper of
     * the thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Tint of the play and pause icons and text colour of the control row; applyAccentColor
     * replaces it.
     */
    private int controlColor = 0xDFFFFFFF;

    /**
     * Flipped on every blink tick, so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;

    /**
     * cacheStarted and serviceStarting mark a bind that was requested but may not be connected
     * yet, which stops onStart from binding twice; the Bound flags are set in the connection
     * callbacks, and onStop clears all four.
     */
    private boolean cacheStarted;
    private boolean cacheBound;
    private boolean serviceStarting;
    private boolean serviceBound;
    private AudioService audioService;

	/**
	 * Last opaque toolbar colour, copied onto the backgrounds of the control row and the episode
	 * header.
	 */
	private int toolbarColor;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	private boolean shareEnabled = false;
	/**
	 * Mode used by the play button and the context menu Play item; onStart reloads it from the
	 * preferences every time.
	 */
	private PlaybackMode playMode = PlaybackMode.STREAM;
	/**
	 * All three receivers are registered on this local manager, so they only get broadcasts sent
	 * inside the app's own process.
	 */
	private LocalBroadcastManager broadcastManager;

    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
			// Plays the shown track in the preferred mode, then logs a Play analytics event.
			playTrack(playMode);

			getActivityTitleForAnalytics();
			Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Podcast38485");
        }
    }

    private PlayClickListener playListener = new PlayClickListener();

    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public void onClick(View view)
        {
			// pausePlayback does nothing unless the service is on this exact track.
			pausePlayback();
        }
    }

	private PauseClickListener pauseListener = new PauseClickListener();

	private AudioCacheService audioCache;

    @Override
    public  String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
		return getString(R.string.Podcast38485_activity_title);
    }

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only the track index is saved; the playlist itself is fetched again from the playlist
		// manager in onStart.
		outState.putInt("Track", trackIndex);
	}

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_episode_main);
    }

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38485_activity_title);

		// The controls stub is inflated once with the episode controls layout; with NO_ID as the
		// inflated id, the inflated root keeps the id declared in that layout instead of being
		// given a new one.
		ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

		if (controlsStub != null)
		{
			controlsStub.setLayoutResource(R.layout.episode_controls);

			controlsStub.setInflatedId(View.NO_ID);

			View inflated = controlsStub.inflate();

			// If inflation yields no view, the stub is hidden so it takes no space in the layout.
			if (inflated == null)
			{
				controlsStub.setVisibility(View.GONE);
			}
		}

        // Each button is looked up only if not cached, then gets its click listener and is
        // registered for the context menu, so a long press opens the play, pause and download
        // menu.
        if (playButton == null)
        {
			playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(playListener);

            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(pauseListener);

            registerForContextMenu(pauseButton);
        }

        if (controlsView == null)
        {
			controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null)
        {
			registerForContextMenu(controlsView);
        }

		// Index of the parent podcast screen, found by that screen's class name and used later for
		// the analytics name.
		if (podcastId == -1)
		{
			podcastId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38485");
		}

		// After a recreation the saved index is restored; the track is drawn here only if a
		// playlist is already present, and otherwise onStart draws it.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// Runs only when a playlist is set but no track is chosen: the playlist is reloaded and
		// the index is taken from the launching Intent, with -1 when the TRACK_INDEX extra is
		// missing.
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	
				playlist = Podcast38485_PlaylistManager.getCurrentPlaylist();
	
				showTrack(trackIndex);
			}
		}

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Color.WHITE asks applyAccentColor for the toolbar theme's text colour;
		// onToolbarSwatchReady may later apply another colour.
		applyAccentColor(Color.WHITE);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

		// Fetching the playlist here instead of only in onCreate means a screen returning from the
		// stopped state picks up the current list.
		if (playlist == null)
		{
			playlist = Podcast38485_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			int index = -1;

			// A restored or already shown index wins over the Intent's index; with neither, no
			// track is shown until a broadcast or the service connection supplies one.
			if (trackIndex != -1)
			{
				index = this.trackIndex;
				showTrack(index);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1)
					{
						showTrack(index);
					}
				}
			}
		}

		playMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is only bound here, not started; the PLAY path in startAndBindAudio
        // starts it as well. The PLAYER_TYPE value 2 is the same one set in playTrack and checked
        // by the receivers and the service connection.
        if (!serviceBound && !serviceStarting)
        {
			serviceStarting = true;

            Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START",
                                  null,
                                  getApplicationContext(),
                                  AudioService.class);

            i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so under standard Android rules it keeps
        // running after onStop unbinds; BIND_IMPORTANT raises its priority while bound. If already
        // bound, only the cache files are selected again.
        if (!cacheBound && !cacheStarted)
        {
			cacheStarted = true;

            final Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

            startService(i);

            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound)
        {
            if (audioCache != null)
            {
				// Selects the shared cache file and preloads this podcast's own file;
				// cacheConnection does the same, and the LOADED broadcast is matched against
				// either name.
				audioCache.setCurrentFile("audio_cache.dat");
				audioCache.preloadFile("Podcast38485_cache.dat");
            }
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so registrations never pile up across start and stop cycles.
        if (audioReceiver == null)
        {
            IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");

            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");

            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();

			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
        }

        if (downloadReceiver == null)
        {
            IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");

            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			downloadReceiver = new FileDownloaderReceiver();

			if (downloadReceiver != null)
			{
				broadcastManager.registerReceiver(downloadReceiver, intentFilter);
			}
        }

        if (cacheReceiver == null)
        {
            IntentFilter intentFilter;

			intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");

			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");

            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();

			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
        }

        // Finds the seek bar again after onStop cleared it; values are only filled in if the audio
        // service is already bound, otherwise onServiceConnected calls this again.
        syncSeekBar();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // A reused activity stores the new Intent so later getIntent calls see its TRACK_INDEX;
        // the playlist is swapped only if the manager returns one, and an index of -1 leaves the
        // shown track alone.
        if (intent != null)
        {
			setIntent(intent);

            Playlist p = Podcast38485_PlaylistManager.getCurrentPlaylist();
            if (p != null)
            {
				playlist = p;
            }

			int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1)
            {
                showTrack(index);
            }
        }
    }

    @Override
    protected void onStop()
    {
        super.onStop();

		// Saves the cache state while the reference is still set; it is nulled a few lines below.
		AudioCacheService.saveCache(this, audioCache);

        // Unbinds whenever a bind was requested, connected or not, and resets the flags so the
        // next onStart binds afresh.
        if (serviceBound || serviceStarting)
        {
            unbindService(serviceConnection);

			serviceBound = false;
			serviceStarting = false;
			audioService = null;
        }

        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);

			cacheBound = false;
			cacheStarted = false;
			audioCache = null;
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

		// Dropping these references makes the next use look the views up again.
		statusView = null;

		seekBar = null;
    }

	@Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
		finish();

        super.onBackPressed();
    }

	@Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// The items are cached so broadcasts can change their visibility later through
		// updateDownloadMenu without waiting for onPrepareOptionsMenu.
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is pinned to the toolbar only when sharing is enabled; with shareEnabled
		// false it is removed from the menu.
		if (shareEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
		if (gotoCurrentItem != null)
		{
			// Go to current is offered only when the service plays this same playlist and its
			// current index is a real track other than the shown one, e.g. playlist on track 3
			// while the screen shows track 5.
			if (playlist != null && audioService != null)
			{
				boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());

				int currentTrackIndex = playlist.getCurrentIndex();
			
				gotoCurrentItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
			}
			else
			{
				gotoCurrentItem.setVisible(false);
			}
		}

		// A track counts as downloadable when it is remote and not yet cached; Download further
		// needs canDownload, and Cancel needs isQueued, meaning queued or downloading.
		if (downloadsEnabled && audioCache != null && playlist != null)
		{
			String filename = getCurrentFileName();

			AudioItem item = playlist.getItem(trackIndex);

			boolean isDownloadable = (item != null);

			if (isDownloadable)
			{
				isDownloadable = item.isRemote();
			}

			if (isDownloadable)
			{
				if (audioCache.isInCache(filename))
				{
					isDownloadable = false;
				}
			}

			if (downloadItem != null)
			{
				downloadItem.setVisible(isDownloadable && canDownload(filename));
			}

			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isDownloadable && isQueued(filename));
			}

			if (deleteItem != null)
			{
				deleteItem.setVisible(audioCache.isInCache(getCurrentFileName()));
			}
		}
		else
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

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        Intent intent;

        switch (item.getItemId())
        {
            case R.id.preferences:

                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return true;

			case R.id.rewind:

				// Acts only when the service holds this playlist: it seeks the service to 0,
				// resets the saved position of the playlist's current item, and resets the bar and
				// time text only when that current item is the shown track.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
	
					if (audioCache != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCache.setIndex(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
	
						setCurrentTimeText("0:00");
					}
				}

				return true;

			// Stop is sent as a STOP action Intent to the service, and only when the service holds
			// this playlist.
			case R.id.stop:

				if (isPlaylistActive())
				{
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP",
						  null,
						  getApplicationContext(),
						  AudioService.class);
	
					startService(intent);
				}

				return true;

			case R.id.goto_current_track:

				// errorResourceId stays -1 only on the early return, so the toast below always
				// receives a real string id.
				int errorResourceId = -1;

				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();

					if (index != -1)
					{
						showTrack(index);

						return true;
					}
					else
					{
						errorResourceId = R.string.no_current_track;
					}
				}
				else
				{
					errorResourceId = R.string.error_no_playlist;
				}

				Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show();

				return true;

			// The shared text is the track title, then a bracketed list of whichever of artist,
			// album and formatted date are present, then the URI; e.g. artist A and a parseable
			// date with no album give "Title (A, <date>) <uri>". A date that fails to parse is
			// dropped, so a date-only item can end up as "Title () <uri>".
			case R.id.share:
			{
				String title = this.getTitle().toString();

				if (playlist != null)
				{
					String trackDetails = "";

					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String episodeTitle = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;

						boolean artistAvailable = (artist != null && artist.length() > 0);
						boolean albumAvailable = (album != null && album.length() > 0);
						boolean dateAvailable = (date != null && date.length() > 0);

						if (artistAvailable || albumAvailable || dateAvailable)
						{
							String details = episodeTitle + " (";

							if (artistAvailable)
							{
								details += artist;

								if (albumAvailable)
								{
									details += ", " + album;
								}

								if (dateAvailable)
								{
									Date publishDate = DateParser.parse(date);

									if (publishDate != null)
									{
										 details += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (albumAvailable)
							{
								details += album;

								if (dateAvailable)
								{
									Date publishDate = DateParser.parse(date);

									if (publishDate != null)
									{
										details += ", " + DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (dateAvailable)
							{
								Date publishDate = DateParser.parse(date);

								if (publishDate != null)
								{
									details += DateUtils.formatDateTime(this, publishDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}

							episodeTitle = details + ")";
						}

						trackDetails = episodeTitle + " " + currentItem.uri;
					}

					// With a playlist but no item at trackIndex, title becomes empty and only the
					// listening_to wrapper text is shared; with no playlist, the screen title is
					// used.
					title = trackDetails;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

				startActivity(intent);

				return true;
			}

			case R.id.download:

				// Uses the bound cache directly, or asks the cache service by Intent when not
				// bound; the AUTOPLAY extra false matches the false passed to download().
				if (audioCache != null)
				{
					audioCache.download(getCurrentFileName(), false);
				}
				else
				{
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
						 null,
						 getApplicationContext(),
						 AudioCacheService.class);

					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileName());
					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);

					startService(i);
				}

				return true;

			// Cancelling needs the bound cache; without it nothing happens.
			case R.id.cancel_download:

				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentFileName());
				}

				return true;

			case R.id.delete:

				// Deleting uses the bound cache, or sends a DELETE action Intent with the track
				// URI when the cache is not bound.
				if (audioCache != null)
				{
					audioCache.deleteCachedFile(getCurrentFileName());
				}
				else
				{
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
						 null,
						 getApplicationContext(),
						 AudioCacheService.class);

					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileName());

					startService(i);
				}

				return true;
     
            default:

                return super.onOptionsItemSelected(item);
        }
    }

	@Override
	protected void onToolbarSwatchReady(int opaqueColor, int textColor)
	{
		// An opaqueColor of -1 leaves both backgrounds unchanged; the text colour is applied
		// either way.
		if (opaqueColor != -1)
		{
			toolbarColor = opaqueColor;

			LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);

			if (musicControlsView != null)
			{
				musicControlsView.setBackgroundColor(toolbarColor);
			}

			LinearLayout episodeHeader = (LinearLayout)findViewById(R.id.episode_header);

			if (episodeHeader != null)
			{
				episodeHeader.setBackgroundColor(toolbarColor);
			}
		}

		applyAccentColor(textColor);
	}

    @Override
    protected boolean isParentReachable()
    {
        return navHelper.isReachable(this, "material");
    }

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
        {
            return;
        }

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Beyond the header, entries are added only when the cache is bound and a playlist exists;
		// which ones depend on whether the track is remote and uncached and on the player's state.
		if (audioCache != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			// isHttp ends up true only for an existing item that is remote and not in the cache.
			boolean isHttp = (item != null);

			if (isHttp)
			{
				isHttp = item.isRemote();
			}

			if (isHttp)
			{
				isHttp = !audioCache.isInCache(getCurrentFileName());
			}

			if (isHttp)
			{
				if (downloadsEnabled && canDownload(getCurrentFileName()))
				{
					addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);

					addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}

				if (isQueued(getCurrentFileName()))
				{
					addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				// Stream is hidden while the cache reports the file as streaming, downloading,
				// downloaded, playing or paused.
				boolean showStreamMenuItem = true;

				if (audioCache != null && item != null)
				{
					CacheStatus status = audioCache.getStatus(getCurrentFileName());

					showStreamMenuItem = (status != CacheStatus.STREAMING &&
										status != CacheStatus.DOWNLOADING &&
										status != CacheStatus.DOWNLOADED &&
										status != CacheStatus.PLAYING &&
										status != CacheStatus.PAUSED);
				}

				if (showStreamMenuItem)
				{
					addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if (isCurrentTrackActive() && audioService.isPlaying())
				{
					addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{
					addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				// For local or cached tracks, Play appears unless this track is already playing,
				// while Pause and Stop appear only when the service is on this track.
				if (audioService != null)
				{
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}

					if (isCurrentTrackActive() && audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// With no service, isCurrentTrackActive is false, so the negation
					// short-circuits and isPlaying is never called on null.
					if (!isCurrentTrackActive() || !audioService.isPlaying())
					{
						addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
			}

			// Rewind appears once the bar has moved past zero.
			if (seekBar != null && seekBar.getProgress() > 0)
			{
				addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCache.isInCache(getCurrentFileName()))
			{
				addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		// Cases that break fall through to the Play analytics event at the end of the method;
		// cases that return skip it.
		switch (item.getItemId())
		{
			case MENU_PLAY:

				playTrack(playMode);

				break;

			case MENU_STREAM:

				playTrack(PlaybackMode.STREAM);

				break;

			// Builds a pending play Intent for this track with a fresh request code from
			// RequestCodes.next and hands it to the cache with the download, either through the
			// bound cache or as AUTOPLAY extras on a DOWNLOAD Intent.
			case MENU_DOWNLOAD_AND_PLAY:

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						int requestCode = RequestCodes.next();
			
						PendingIntent playIntent = Podcast38485.createPlayIntent(this,
														playlist,
														trackIndex,
														currentItem.title,
														requestCode);

						if (audioCache != null)
						{
							audioCache.startDownload(getCurrentFileName(), false, true, playIntent);
						}
						else
						{
							Intent downloadIntent;
	
							downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", 
								 null,
								 getApplicationContext(),
								 AudioCacheService.class);
	
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileName());
	
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
	
							startService(downloadIntent);
						}

						// Only a completed hand-off breaks out to the analytics log; with no
						// playlist or item it returns without logging.
						break;
					}
				}

				return true;

			case MENU_DOWNLOAD:

				if (audioCache != null)
				{
					audioCache.download(getCurrentFileName(), false);
				}
				else
				{
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
						 null,
						 getApplicationContext(),
						 AudioCacheService.class);

					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileName());
					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);

					startService(i);
				}

				return true;

			case MENU_CANCEL_DOWNLOAD:

				if (audioCache != null)
				{
					audioCache.cancelDownload(getCurrentFileName());
				}

				return true;

			case MENU_DELETE:

				if (audioCache != null)
				{
					audioCache.deleteCachedFile(getCurrentFileName());
				}
				else
				{
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
						 null,
						 getApplicationContext(),
						 AudioCacheService.class);

					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileName());

					startService(i);
				}

				return true;

			// This repeats the track check that pausePlayback makes itself.
			case MENU_PAUSE:

				if (isCurrentTrackActive())
				{
					pausePlayback();
				}

				return true;

			case MENU_STOP:

				if (isPlaylistActive())
				{
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP",
						  null,
						  getApplicationContext(),
						  AudioService.class);
	
					startService(intent);
				}

				return true;

			case MENU_REWIND:

				// Same steps as the Rewind option in onOptionsItemSelected.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
	
					if (audioCache != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							audioCache.setIndex(currentItem.uri, 0);
						}
					}

					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
	
						setCurrentTimeText("0:00");
					}
				}

				return true;

			default:

				return super.onContextItemSelected(item);
		}

		getActivityTitleForAnalytics();
		Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Podcast38485");

		return true;
	}

	/**
	 * True when the bound service holds a playlist that isSamePlaylist treats as this one,
	 * whichever track the service is on.
	 */
	private boolean isPlaylistActive()
	{
		return (audioService != null
		 && playlist != null
		 && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Narrower than isPlaylistActive: the service must also be on trackIndex.
	 */
	private boolean isCurrentTrackActive()
	{
		return (audioService != null
		 && playlist != null
		 && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
	}

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

	/**
	 * Handles progress, cancel and error broadcasts from the file downloader, ignoring any whose
	 * FROM_URI is empty or names a different track.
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
					if (fromUri.equals(getCurrentFileName()))
					{
						long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);

						// With a known total, the status shows the byte progress and both counts
						// go through toProgressUnits so value and total share one scale; the bar
						// hides once value reaches total.
						if (max > 0)
						{
							showStatusMessage(TimeFormatter.formatByteProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));

							int value = TimeFormatter.toProgressUnits(progress);
							int total = TimeFormatter.toProgressUnits(max);

							if (downloadProgress == null)
							{
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
							}

							if (downloadProgress != null)
							{
								downloadProgress.setMax(total);
								downloadProgress.setProgress(value);
								downloadProgress.setVisibility((value < total) ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							// Without a total, only the bytes received so far are shown and the
							// bar is left as it is.
							showStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						updateDownloadMenu();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						updateStatus(CacheStatus.CANCELLED);

						hideDownloadProgress();

						updateDownloadMenu();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						String errorMsg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

						// A message sent with the error wins over the generic ERROR label.
						if (errorMsg != null && errorMsg.length() > 0)
						{
							showStatusMessage(context.getString(R.string.error_message, errorMsg));
						}
						else
						{
							updateStatus(CacheStatus.ERROR);
						}

						hideDownloadProgress();

						updateDownloadMenu();
					}
				}
			}
		}
	}

	/**
	 * Marks the cache entry PAUSED before the service gets the PAUSE Intent; does nothing when the
	 * service is on another track or playlist.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
		{
			if (audioCache != null)
			{
				audioCache.setStatus(getCurrentFileName(), CacheStatus.PAUSED);
			}

			Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE",
				  null,
				  getApplicationContext(),
				  AudioService.class);

			startService(i);
		}
	}

	/**
	 * Matches cache broadcasts to the shown track by FROM_URI or FILE, or by cache file name for
	 * LOADED, and refreshes the status line and the download menu.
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
				if (filename != null)
				{
					// LOADED is matched by cache file name rather than by track, so loading either
					// of the two files selected in onStart refreshes the menu.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast38485_cache.dat"))
					{
						updateDownloadMenu();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						updateDownloadMenu();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
			 || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar is hidden,
				// the menu refreshed and the status set to DOWNLOADED.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						hideDownloadProgress();

						updateDownloadMenu();

						updateStatus(CacheStatus.DOWNLOADED);

						if (audioCache != null && playlist != null)
						{
							int progress = -1;

							// Unless the service is on this track the progress stays -1, and only
							// the status is written, so the cached position is kept.
							if (isCurrentTrackActive())
							{
								progress = audioService.getPosition();
							}

							if (progress != -1)
							{
								audioCache.setIndexAndStatus(fromUri, progress, CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCache.setStatus(fromUri, CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
			{
				final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						showStatusMessage(context.getString(R.string.status_deleted));

						// The status line shows the deleted message for 4500 ms, then the runnable
						// puts back the real state: the player's playing or paused state if it has
						// one, otherwise the cache's status for the file.
						if (handler != null)
						{
							handler.postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										if (audioService != null)
										{
											if (audioService.isPlaying())
											{
												updateStatus(CacheStatus.PLAYING);
											}
											else if (audioService.isPaused())
											{
												updateStatus(CacheStatus.PAUSED);
											}
											else if (audioCache != null)
											{
												updateStatus(audioCache.getStatus(getCurrentFileName()));
											}
										}
										else if (audioCache != null)
										{
											updateStatus(audioCache.getStatus(getCurrentFileName()));
										}

										updateDownloadMenu();
									}
								}, 4500);
						}

						Toast.makeText(
							Podcast38485_Episode.this,
							context.getString(R.string.downloaded_file_deleted),
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						updateStatus(CacheStatus.CANCELLED);

						updateDownloadMenu();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (fromUri.equals(getCurrentFileName()))
					{
						String errorMsg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

						if (errorMsg != null && errorMsg.length() > 0)
						{
							showStatusMessage(context.getString(R.string.error_message, errorMsg));
						}
						else
						{
							updateStatus(CacheStatus.ERROR);
						}

						updateDownloadMenu();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				if (file != null && file.length() > 0)
				{
					if (file.equals(getCurrentFileName()))
					{
						String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");

						// Only a null status is filtered; CacheStatus.valueOf throws for a name
						// that is not one of its constants.
						if (statusString != null)
						{
							CacheStatus status = CacheStatus.valueOf(statusString);

							updateStatus(status);

							updateDownloadMenu();
						}
					}
				}
			}
		}
	}

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // STATE_CHANGED for another player type, a missing item, a playlist whose current
            // index is not the shown track, or an item that differs from the playlist's current
            // one puts this screen back to idle controls.
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");

				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);

                AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

                if (playerType != 2 || playlist == null || currentItem == null || playlist.getCurrentIndex() != trackIndex || !currentItem.isSameAs(playlist.getCurrentItem()))
				{
					resetSeekBar();

					updateControls(false);

					startBlinking();
				}
				else
				{
					// PlaybackState.valueOf throws if the STATE extra is null or names no
					// constant.
					PlaybackState playbackState = PlaybackState.valueOf(state);
	
					updateControls(playbackState == PlaybackState.Playing);

					// Playing re-syncs the bar, which also schedules the progress ticks, and shows
					// the cache's status for the file or PLAYING when the cache has none.
					if (playbackState == PlaybackState.Playing)
					{
						syncSeekBar();
		
						startBlinking();

						String file = getCurrentFileName();

						CacheStatus status = resolveCacheState(file, CacheStatus.PLAYING);
						updateStatus(status);
						updateGotoCurrentItem();
					}
					else if (playbackState == PlaybackState.Paused)
					{
						stopBlinking();

						updateStatus(CacheStatus.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetSeekBar();
						
						startBlinking();

						String file = getCurrentFileName();

						CacheStatus status = resolveCacheState(file, CacheStatus.STOPPED);
						updateStatus(status);
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						// Preparing shows the buffering message only for a remote track that is
						// not cached and so must be streamed.
						startBlinking();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if (item != null && item.isRemote())
							{
								if (audioCache == null || !audioCache.isInCache(item.uri))
								{
									showStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
            }
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates for the shown file move the bar and are also stored as that
				// file's resume position in the cache.
				String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				if (isCurrentFile(file))
				{
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}

					if (audioCache != null)
					{
						audioCache.setIndex(file, seekPosition);
					}
				}
			}
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
            {
                // Follows the service to another track; showTrack returns early if the playlist
                // has no item at that index.
                int index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

                if (index != trackIndex)
                {
					showTrack(index);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
            {
                // Errors update the label only while the service is bound.
                if (audioService != null)
                {
					updateStatus(CacheStatus.ERROR);
                }
            }
		}
	}

    /**
     * Chooses how to play by the track's source: resources and assets play directly; remote files
     * play from the cache when cached, otherwise stream or download depending on the mode. Each
     * play path sends a PLAY Intent carrying the track index, player type 2 and the bar position,
     * and records that position in the cache.
     */
    private void playTrack(PlaybackMode playbackMode)
    {
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// When bound, the service is given this playlist, the player type and autoplay before
			// the PLAY Intent arrives.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
	
				audioService.playerType = 2;

				audioService.setAutoPlay(true);
			}

			AudioItem item = playlist.getItem(trackIndex);

			if (item != null)
			{
				if (item.isResource() || item.isAsset())
				{
					Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
						  null,
						  getApplicationContext(),
						  AudioService.class);
		
					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

					// Resumes where the bar stands; showTrack sizes the bar in milliseconds
					// (duration * 1000), so a bar at 90000 sends SEEK_TO 90000.
					int seekPosition = getSeekPosition();

					i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

					if (audioCache != null)
					{
						audioCache.setIndex(item.uri, seekPosition);
					}

					updateStatus(CacheStatus.PLAYING);
		
					startAndBindAudio(i);
				}
				else if (!item.isLocalFile() && item.isRemote())
				{
					if (audioCache == null)
					{
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
					else
					{
						if (audioCache.isInCache(item.uri))
						{
							Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
								  null,
								  getApplicationContext(),
								  AudioService.class);
				
							i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
							i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

							int seekPosition = getSeekPosition();

							i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

							audioCache.setIndex(item.uri, seekPosition);

							// The label reads STREAMING only when the service is already streaming
							// this very file, otherwise PLAYING.
							boolean isStreaming = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming());

							updateStatus(isStreaming ? CacheStatus.STREAMING : CacheStatus.PLAYING);
				
							startAndBindAudio(i);
						}
						else
						{
							// Not cached: STREAM mode plays straight from the URI; any other mode
							// starts a download, provided canDownload allows it, the URI is not
							// empty and external storage is available.
							if (playbackMode == PlaybackMode.STREAM)
							{
								Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
									  null,
									  getApplicationContext(),
									  AudioService.class);
					
								i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
								i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

								int seekPosition = getSeekPosition();

								i.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

								audioCache.setIndex(item.uri, seekPosition);

								boolean isPlaying = (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache());

								updateStatus(isPlaying ? CacheStatus.PLAYING : CacheStatus.STREAMING);
					
								startAndBindAudio(i);
							}
							else if (canDownload(item.uri))
							{
								String filename = item.uri;
					
								if (filename != null && filename.length() > 0)
								{
									if (StorageUtils.isExternalStorageAvailable())
									{
										audioCache.setIndex(item.uri, getSeekPosition());

										// A false result means the download did not start, which
										// is reported with a toast.
										if (!audioCache.download(filename, true))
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
		}
    }

    /**
     * Swaps the play and pause buttons and points the click of the whole controls area at the
     * matching listener, so tapping anywhere in it toggles playback.
     */
    private void updateControls(boolean isPlaying)
    {
        if (playButton == null)
        {
			playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null)
        {
			pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (controlsView == null)
        {
			controlsView = findViewById(R.id.buttons);
        }

        if (controlsView != null)
        {
			controlsView.setOnClickListener((isPlaying ? pauseListener : playListener));
        }

        if (playButton != null)
        {
            playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));
        }

        if (pauseButton != null)
        {
            pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
        }
    }

	/**
	 * The service is started so it outlives the binding, then bound when not yet connected; when
	 * already bound the bar is synced at once, otherwise onServiceConnected does it.
	 */
	private void startAndBindAudio(Intent i)
	{
		startService(i);

		if (!serviceBound)
		{
			serviceStarting = true;

			bindService(i, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			syncSeekBar();
		}
	}

    /**
     * Returns 0 when the seek bar cannot be found, so playback starts from the beginning.
     */
    private int getSeekPosition()
    {
		if (getSeekBar() != null)
		{
			return seekBar.getProgress();
		}

		return 0;
    }

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder carries a reference that can be empty; in that case the connection is
            // left unmarked and nothing else runs.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            if (audioService == null)
            {
                return;
            }

			serviceBound = true;

			syncSeekBar();

			// Reconciles the two playlists: an empty service takes this one, an equal one replaces
			// this one so both share one object, and a different one is replaced only when it is
			// not in use.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
	
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
	
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
				}
				else
				{
					PlaybackState playbackState = servicePlaylist.state;
	
					// keep the service's playlist while it is in use
					if (playbackState != PlaybackState.Preparing
					  && playbackState != PlaybackState.Playing
					  && playbackState != PlaybackState.Paused)
					{
						audioService.setPlaylist(playlist);
	
						audioService.playerType = 2;
					}
				}
	
				supportInvalidateOptionsMenu();

				// If the service is paused on this very item, the blinking time display is
				// stopped.
				if (audioService != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex == trackIndex)
					{
						PlaybackState playbackState = audioService.state;
						if (playbackState == PlaybackState.Paused)
						{
							AudioItem playingItem = playlist.getCurrentItem();
	
							if (playingItem != null)
							{
								if (playingItem.isSameAs(audioService.getCurrentItem()))
								{
									stopBlinking();
								}
							}
						}
					}
				}
			}
			else
			{
				// With no playlist of its own, the screen adopts the service's list when it is
				// non-empty, uses player type 2 and its owner class or name matches this class,
				// and then shows the service's current track.
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2)
				{
					String className = Podcast38485_Episode.this.getClass().getName();

					if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName))
					{
						playlist = servicePlaylist;

						showTrack(playlist.getCurrentIndex());
					}
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
			serviceBound = false;

			audioService = null;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // cacheBound is set even when the reference is empty, so onStop still unbinds.
            audioCache = (AudioCacheService)((ServiceBinder)service).serviceReference.get();

			cacheBound = true;

			if (audioCache != null)
			{
				audioCache.setCurrentFile("audio_cache.dat");
				audioCache.preloadFile("Podcast38485_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);

					if (item != null)
					{
						refreshCacheStatus(item.uri);

						// The cached resume position is restored only when the service is not on
						// this track; otherwise the live position from the player is kept.
						boolean audioServiceShowingTrack = false;

						if (audioService != null)
						{
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)
							{
								audioServiceShowingTrack = true;
							}
						}

						if (!audioServiceShowingTrack)
						{
							restoreProgress(item.uri);
						}
					}

					updateDownloadMenu();
				}
			}
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
			cacheBound = false;

			audioCache = null;
        }
    };

	/**
	 * Changes visibility and invalidates the menu only on an actual change, so repeated state
	 * broadcasts do not rebuild the menu each time.
	 */
	private void updateGotoCurrentItem()
	{
		if (gotoCurrentItem != null)
		{
			boolean visible = gotoCurrentItem.isVisible();
			boolean shouldBeVisible = false;

			if (audioService != null)
			{
				if (trackIndex != -1)
				{
					if (isPlaylistActive())
					{
						if (playlist == null || playlist.getCurrentIndex() != trackIndex)
						{
							shouldBeVisible = true;
						}
					}
				}
			}

			if (visible != shouldBeVisible)
			{
				gotoCurrentItem.setVisible(shouldBeVisible);

				supportInvalidateOptionsMenu();
			}
		}
    }

    private void syncSeekBar()
    {
        // Always looks the bar up anew; with the service bound it fills it from the live player
        // when this track is prepared, or from the cached resume position otherwise.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null)
			{
				boolean playerActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
				boolean trackActive = (playerActive && audioService.currentIndex == trackIndex);

				// E.g. a duration of 180000 and position 45000 give a bar with max 180000 at
				// 45000, with both texts from formatMillis.
				if (audioService.isPrepared() && trackActive)
				{
					seekBar.setMax(audioService.getDuration());

					int position = audioService.getPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
	
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
	
						setCurrentTimeText("0:00");
					}
	
					int totalDuration = audioService.getDuration();
					if (totalDuration > 0)
					{
						setTotalTimeText(TimeFormatter.formatMillis(totalDuration));
					}
					else
					{
						setTotalTimeText("0:00");
					}
	
					if (audioService.isPlaying())
					{
						// Starts the one-second progress loop, which reposts itself while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else
				{
					AudioItem item = null;
	
					if (playlist != null)
					{
						item = playlist.getItem(trackIndex);
					}

					if (audioCache == null || item == null)
					{
						seekBar.setProgress(0);
					}
					else
					{
						int resumePosition = audioCache.getIndex(item.uri);

						if (resumePosition > 0)
						{
							seekBar.setProgress(resumePosition);

							setCurrentTimeText(TimeFormatter.formatMillis(resumePosition));
						}
						else
						{
							seekBar.setProgress(0);

							setCurrentTimeText("0:00");
						}
					}
				}

				// A new listener is set on every sync. Only user changes act: the service seeks
				// only when it is on this track, while the time text and cached position follow
				// any drag while the service is bound.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if ((playlist != null
								 && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentIndex == trackIndex)
								{
									audioService.seekTo(progress);
								}

								setCurrentTimeText(TimeFormatter.formatMillis(progress));

								if (audioCache != null)
								{
									audioCache.setIndex(getCurrentFileName(), progress);
								}
							}
						}
					}
			
					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});

				updateControls(audioService.isPlaying() && trackActive);
			}
		}
    }

    private void startBlinking()
    {
        // Needs the time view already found; before the first setCurrentTimeText it is null and
        // nothing blinks.
        if (blinkTimer != null && timeCurrentView != null)
        {
			blinkTimer.start();

			timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking()
    {
        if (blinkTimer != null)
        {
			blinkTimer.stop();
        }
    }

    /**
     * Each tick shows or hides the current-time view and flips the flag for the next tick.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
        {
			@Override
			public void run()
		    {
				if (timeCurrentView != null)
				{
					timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);

					blinkVisible = !blinkVisible;
				}
			}
		});

	/**
	 * Runs every second while playing; a paused service gets one last update and the loop ends, as
	 * does any run after the service or bar is gone.
	 */
	private Runnable progressRunnable = new Runnable()
	{
        @Override
        public void run()
        {
            if (seekBar != null && audioService != null)
            {
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean playerActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
					boolean trackActive = (playerActive && audioService.currentIndex == trackIndex);

					if (trackActive)
					{
						int position = audioService.getPosition();

						if (position > 0)
						{
							seekBar.setProgress(position);

							setCurrentTimeText(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
				
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
            }
        }
    };

    private void setCurrentTimeText(String text)
    {
        if (timeCurrentView == null)
        {
			timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
			totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

	/**
	 * STOPPED and READY clear the label; any other status shows its own label text.
	 */
	private void updateStatus(CacheStatus status)
	{
        if (statusView == null)
        {
			statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY)
			{
				statusView.setText("");
			}
			else
			{
				statusView.setText(status.getLabel(this));
			}
        }
    }

	private void showStatusMessage(String message)
	{
        if (statusView == null)
        {
			statusView = (TextView)findViewById(R.id.status_text);
        }

        if (statusView != null)
        {
			statusView.setText(message);
        }
	}

	/**
	 * Keeps the three options items in step between menu preparations, comparing each item's
	 * visibility and asking for a menu rebuild only when one changes.
	 */
	private void updateDownloadMenu()
	{
		// Without cache or playlist, all three items are hidden.
		if (audioCache == null || playlist == null)
		{
			boolean refresh = false;

			if (downloadItem != null)
			{
				if (downloadItem.isVisible())
				{
					downloadItem.setVisible(false);

					refresh = true;
				}
			}

			if (cancelDownloadItem != null)
			{
				if (cancelDownloadItem.isVisible())
				{
					cancelDownloadItem.setVisible(false);

					refresh = true;
				}
			}

			if (deleteItem != null)
			{
				if (deleteItem.isVisible())
				{
					deleteItem.setVisible(false);

					refresh = true;
				}
			}

			if (refresh)
			{
				supportInvalidateOptionsMenu();
			}

			return;
		}

		String filename = getCurrentFileName();

		AudioItem item = playlist.getItem(trackIndex);
		boolean isDownloadable = (item != null);

		if (isDownloadable)
		{
			isDownloadable = item.isRemote();
		}

		if (isDownloadable)
		{
			if (audioCache.isInCache(filename))
			{
				isDownloadable = false;
			}
		}

		boolean refresh = false;

		if (downloadItem != null)
		{
			boolean visible = downloadItem.isVisible();
			boolean shouldBeVisible = isDownloadable && canDownload(filename);

			if (visible != shouldBeVisible)
			{
				downloadItem.setVisible(shouldBeVisible);

				refresh = true;
			}
		}

		if (cancelDownloadItem != null)
		{
			boolean visible = cancelDownloadItem.isVisible();
			// Unlike isQueued, this check accepts only DOWNLOADING, not QUEUED.
			boolean shouldBeVisible = isDownloadable && (audioCache != null && audioCache.getStatus(filename) == CacheStatus.DOWNLOADING);

			if (visible != shouldBeVisible)
			{
				cancelDownloadItem.setVisible(shouldBeVisible);

				refresh = true;
			}
		}

		if (deleteItem != null)
		{
			boolean visible = deleteItem.isVisible();
			boolean shouldBeVisible = audioCache.isInCache(getCurrentFileName());

			if (visible != shouldBeVisible)
			{
				deleteItem.setVisible(shouldBeVisible);

				refresh = true;
			}
		}

		if (refresh)
		{
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Prefers the cache's status for the file; NONE, or no cache at all, falls back to the given
	 * status, e.g. an uncached file that is playing reports PLAYING.
	 */
	private CacheStatus resolveCacheState(String file, CacheStatus fallbackStatus)
	{
		CacheStatus status = (audioCache == null) ? CacheStatus.NONE : audioCache.getStatus(file);

		if (status == CacheStatus.NONE)
		{
			status = fallbackStatus;
		}

		return status;
	}

	/**
	 * Returns the shown item's URI, or an empty string when there is none; receivers and
	 * isCurrentFile reject empty names first, so an empty name never matches a broadcast.
	 */
	private String getCurrentFileName()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				return item.uri;
			}
		}

		return "";
	}

	private void refreshCacheStatus(String filename)
	{
		if (audioCache != null)
		{
			CacheStatus status = audioCache.getStatus(filename);

			updateStatus(status);
		}
	}

	private SeekBar getSeekBar()
	{
        if (seekBar == null)
        {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

		return seekBar;
	}

    /**
     * Draws the episode at index and makes it the shown track, then syncs status, download bar,
     * seek bar, menus and controls with the cache and player.
     */
    private void showTrack(int index)
    {
        if (playlist == null)
        {
            return;
        }

		AudioItem item = playlist.getItem(index);

		if (item == null)
		{
            return;
		}

        // trackIndex changes only after the item is found, so an index with no item leaves the
        // previous track shown.
        trackIndex = index;

		String title = item.title;
        String description = item.description;

		String date = item.date;

        String dateText = "";

        // A parseable date is shown as a relative time at minute granularity; an unparseable one
        // is shown as given.
        if (date != null && date.length() > 0)
        {
            Date publishDate = DateParser.parse(date);
            Date now = new Date();

            if (publishDate != null)
            {
                dateText = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            }
            else
            {
                dateText = date;
            }
        }

        TextView titleView = (TextView)findViewById(R.id.title_text);

        if (titleView != null)
        {
            titleView.setText(title);
        }

		TextView trackView = (TextView)findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null)
		{
			// The position is one-based, e.g. index 0 in a list of 12 fills x_of_y with 1 and 12.
			String trackName = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

			if (trackView != null)
			{
				trackView.setText(trackName);
				trackView.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackView != null)
			{
				trackView.setVisibility(View.GONE);
			}
		}

        TextView dateView = (TextView)findViewById(R.id.date_text);

        if (dateText != null && dateText.length() > 0)
        {
            if (dateView != null)
            {
                dateView.setText(dateText);
                dateView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (dateView != null)
            {
                dateView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView)findViewById(R.id.description_text);

        if (descriptionView != null)
        {
            // A null description shows the no_description text instead.
            descriptionView.setText((description == null) ? getString(R.string.no_description) : description);
        }

        TextView artistHeadingView = (TextView)findViewById(R.id.artist_heading);
		View artistLineView = findViewById(R.id.artist_line);
        TextView artistView = (TextView)findViewById(R.id.artist_text);
        String artist = "";
        if (artist.length() > 0)
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.VISIBLE);
            }

            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistView != null)
            {
                artistView.setText(artist);
                artistView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (artistHeadingView != null)
            {
                artistHeadingView.setVisibility(View.GONE);
            }

            if (artistLineView != null)
            {
                artistLineView.setVisibility(View.GONE);
            }

            if (artistView != null)
            {
                artistView.setVisibility(View.GONE);
            }
        }

        refreshCacheStatus(item.uri);

        // The download bar stays visible only while this file is downloading.
        CacheStatus status = audioCache == null ? CacheStatus.NONE : audioCache.getStatus(item.uri);
        if (status != CacheStatus.DOWNLOADING)
        {
			hideDownloadProgress();
        }

        // item.duration is in seconds; the bar's max is set in milliseconds to match the player's
        // positions.
        if (item.duration > 0)
        {
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null)
            {
                seekBar.setMax(item.duration * 1000);
            }
        }

		restoreProgress(item.uri);

		updateGotoCurrentItem();

		updateDownloadMenu();

        // Mirrors the state handling of the STATE_CHANGED broadcast, using the service's current
        // state.
        if (audioService != null)
        {
			updateControls(audioService.isPlaying());

			PlaybackState playbackState = audioService.getState();
			if (playbackState == PlaybackState.Playing)
			{
				syncSeekBar();

				startBlinking();

				String file = getCurrentFileName();

				CacheStatus cacheStatus = resolveCacheState(file, CacheStatus.PLAYING);
				updateStatus(cacheStatus);
			}
			else if (playbackState == PlaybackState.Paused)
			{
				stopBlinking();

				updateStatus(CacheStatus.PAUSED);
			}
			else if (playbackState == PlaybackState.Stopped)
			{
				resetSeekBar();
				
				startBlinking();

				String file = getCurrentFileName();

				CacheStatus cacheStatus = resolveCacheState(file, CacheStatus.STOPPED);
				updateStatus(cacheStatus);
			}
			else if (playbackState == PlaybackState.Preparing)
			{
				startBlinking();

				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null && currentItem.isRemote())
					{
						if (audioCache == null || !audioCache.isInCache(currentItem.uri))
						{
							showStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
        }

        getActivityTitleForAnalytics();
        // Logs under the parent podcast's activity name, found with podcastId.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

	/**
	 * A null or empty name never matches.
	 */
	private boolean isCurrentFile(String file)
	{
		if (file != null && file.length() > 0)
		{
			String current = getCurrentFileName();

			if (file.equals(current))
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * A saved position of zero or less leaves the bar as it is.
	 */
	private void restoreProgress(String filename)
	{
		if (audioCache != null)
		{
			int resumePosition = audioCache.getIndex(filename);

			if (resumePosition > 0)
			{
				if (getSeekBar() != null)
				{
					seekBar.setProgress(resumePosition);

					setCurrentTimeText(TimeFormatter.formatMillis(resumePosition));
				}
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		}

		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	/**
	 * A download may start unless the file is queued, downloading, downloaded or playing; without
	 * the cache it is always refused.
	 */
	private boolean canDownload(String filename)
	{
		if (audioCache == null)
		{
			return false;
		}

		CacheStatus status = audioCache.getStatus(filename);

		return (status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING);
	}

	private boolean isQueued(String filename)
	{
		if (audioCache == null)
		{
			return false;
		}

		CacheStatus status = audioCache.getStatus(filename);

		return (status == CacheStatus.QUEUED ||
				status == CacheStatus.DOWNLOADING);
	}

	private void applyAccentColor(int textColor)
	{
		// -1 (Color.WHITE) takes the text color from the toolbar theme
		if (textColor == Color.WHITE)
		{
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			// With a theme id of 0, controlColor keeps its previous value.
			if (themeId != 0)
			{
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));

				controlColor = textColor;
			}
		}
		else
		{
			controlColor = textColor;
		}

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
        {        
			playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
        {        
			pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        // These local lookups do not update the cached view fields of the same names.
        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null)
        {        
			timeCurrentView.setTextColor(controlColor);
        }

        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null)
        {        
			statusView.setTextColor(controlColor);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null)
        {        
			timeTotalView.setTextColor(controlColor);
        }

        TextView trackView = (TextView)findViewById(R.id.track_text);
        if (trackView != null)
        {        
			trackView.setTextColor(controlColor);
        }

        TextView dateView = (TextView)findViewById(R.id.date_text);
        if (dateView != null)
        {        
			dateView.setTextColor(controlColor);
        }
	}

	/**
	 * Checking first keeps each id in the menu at most once.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleResource)
	{
		if (menu.findItem(id) == null)
		{
			menu.add(0, id, 0, titleResource);
		}
	}
}
