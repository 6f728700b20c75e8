/*
 * Shows one episode of a podcast playlist and lets the user play, pause, stop, rewind, stream,
 * download, cancel, delete or share it. The screen binds to an audio playback service and to an
 * audio cache service, and listens for local broadcasts from the player, the file downloader and
 * the cache. Those sources keep the seek bar, time texts, status line, play and pause buttons, and
 * menu items in step with the episode at `trackIndex`. Several fields are shared by the activity,
 * both service connections and the three receivers: `playlist`, `trackIndex`, `audioService` and
 * `audioCacheService`. `onStart` binds the services and registers the receivers, and `onStop`
 * saves the cache, unbinds and unregisters. `loadTrack` fills the views for the chosen index.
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

import com.E.L.I.lab.dev3939.andapps101.CacheItem.CacheStatus;

import java.util.Date;

/**
 * Detail screen for a single episode. Every playback command it builds carries player type 2, and
 * incoming player broadcasts are acted on only when they carry that same type.
 */
public class Podcast38571_Episode
        extends AndromoActivity {

    /**
     * Static, so one checker is shared by every instance of this screen. `isParentReachable`
     * queries it.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
    /**
     * Static switch checked before any download entry is offered, in both the context menu and the
     * options menu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Stays -1 until `onCreate` looks it up. `loadTrack` uses it to build the analytics label.
     */
    int podcastIndex = -1;

    /**
     * Index into `playlist` of the episode on screen, or -1 when none is loaded. It is saved and
     * restored under the key "Track". `loadTrack` changes it only when the playlist has an item at
     * the requested index.
     */
    private int trackIndex = -1;

    /**
     * Set only when `onToolbarSwatchReady` gets a colour other than -1. It is then applied to the
     * controls and header backgrounds.
     */
    private int toolbarColor;
    /**
     * When true, the share item is pinned to the toolbar with its icon. When false, the item is
     * removed from the menu.
     */
    private boolean shareEnabled = true;

    private LocalBroadcastManager localBroadcastManager;

    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The four menu item references below are filled in `onCreateOptionsMenu` and stay null until
     * the menu exists. For that reason every method that touches them checks for null first.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view references below are looked up lazily on first use. `onStop` nulls `seekBar` and
     * `statusText`, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private TextView timeTotalText;
    private TextView timeCurrentText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Flipped by the blink runnable on each tick, so the current time text alternates between
     * visible and invisible.
     */
    private boolean blinkVisible;

    /**
     * Starts as `STREAM`. `onStart` replaces it with the user's default play mode, and the play
     * button and the context "play" item use it.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Used only to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    // Audio service related.
    private boolean serviceBound;
    /**
     * `serviceBinding` marks a bind request as in flight. This stops `onStart` from binding a
     * second time before the connection arrives, and lets `onStop` unbind even when the connection
     * never completed.
     */
    private boolean serviceBinding;
    /**
     * Connection to the audio player. It decides which playlist the service should hold and brings
     * the UI up to date with the service's state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            // If the binder's reference yields null, the method returns early and `serviceBound`
            // stays false. `syncPlaybackUi` and the playlist choice are then skipped.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;

            // Syncs the seek bar and buttons first, so the screen reflects the service even when
            // the playlist steps below do not change anything.
            syncPlaybackUi();

            // With no playlist of its own, the screen adopts the service's non-empty playlist only
            // when the service's player type is 2 and the playlist's owner matches this class. The
            // match is either the exact class name or a class name containing `ownerName`. It then
            // loads the track the service is on.
            if (playlist == null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast38571_Episode.this.getClass().getName();
                        if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            loadTrack(playlist.getCurrentIndex());
                        }
                    }
                }
                return;
            }

            // There are four cases. An empty service gets this screen's playlist. The same
            // playlist is adopted from the service, so current index and state are shared. A
            // different playlist replaces the service's one only when it is not preparing, playing
            // or paused. Otherwise the service keeps its own playlist and its playback is not
            // interrupted.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            } else if (playlist.isSamePlaylist(servicePlaylist)) {
                playlist = servicePlaylist;
            } else if (servicePlaylist.state != AudioService.PlaybackState.Preparing && servicePlaylist.state != AudioService.PlaybackState.Playing && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }

            // Rebuilds the options menu so the "go to current track" item reflects the playlist
            // the service now holds.
            supportInvalidateOptionsMenu();

            // If the service is paused on exactly this track, the time text starts blinking to
            // mark the paused state, just as a Paused broadcast would.
            if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                AudioItem currentAudioItem = playlist.getCurrentItem();
                if (currentAudioItem != null) {
                    if (currentAudioItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the reference so later calls fall back to their no-service paths.
            serviceBound = false;
            audioService = null;
        }
    };

    // Audio cache related.
    private boolean cacheServiceBound, cacheBindRequested;
    /**
     * Connection to the cache service. Once connected, it selects the cache files and then shows
     * the shown episode's cache status and saved position.
     */
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Selects the two cache files named here each time the service connects. The
                // `else` branch in `onStart` repeats this when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");

                audioCacheService.preloadFile("Podcast38571_cache.dat");

                // Without a playlist there is no track to refresh, so the file selection above is
                // all that happens.
                if (playlist == null) {
                    return;
                }

                // Shows the episode's cache status. The saved position is restored only when the
                // player is not on this track, because a playing track's live position from
                // `syncPlaybackUi` takes precedence.
                AudioItem currentAudioItem = playlist.getItem(trackIndex);
                if (currentAudioItem != null) {
                    refreshStatus(currentAudioItem.uri);

                    boolean isPlaying = false;
                    if (audioService != null) {
                        isPlaying = (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
                    }
                    if (!isPlaying) {
                        restoreSavedProgress(currentAudioItem.uri);
                    }
                }

                // The download, cancel and delete items depend on cache status, which is only
                // known once this service is connected.
                updateMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Default icon and text tint, used until `applyToolbarColor` replaces it with the theme or
     * swatch colour.
     */
    private int iconColor = 0xDFFFFFFF;

    @Override
    protected void setContentView() {
        // Supplies the episode layout for the base activity to inflate.
        setContentView(R.layout.audio_episode_main);
    } // setContentView()

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All receivers in this screen are registered on this local manager, so they only hear
        // broadcasts sent within the app.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38571_activity_title);

        // Inflates the playback controls into the stub. With `NO_ID`, the inflated root keeps the
        // id from its own layout instead of taking one from the stub. If inflation returns null,
        // the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The play and pause buttons and the whole buttons area are registered for the context
        // menu, so a long press opens the play and download actions built in
        // `onCreateContextMenu`.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looks up this podcast's activity index once. The analytics label in `loadTrack` reads
        // it.
        if (podcastIndex == -1) {
            podcastIndex = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38571");
        }

        // Restores the track index saved by `onSaveInstanceState`. The track is loaded here only
        // if a playlist is already present; otherwise `onStart` loads it once it has fetched the
        // playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        // When a playlist exists but no track is selected, falls back to the `TRACK_INDEX` extra
        // and the playlist manager's current playlist.
        if (playlist != null && trackIndex == -1) {
            final Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38571_PlaylistManager.getCurrentPlaylist();
                loadTrack(index);
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // An argument of -1 makes `applyToolbarColor` derive the tint from the toolbar theme
        // rather than from a swatch.
        applyToolbarColor(-1);
    } // onCreate()

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Replaces the stored intent, so a later `getIntent` in `onStart` reads the new extras
            // rather than the launching ones.
            setIntent(intent);

            // Takes the manager's current playlist if there is one. A `TRACK_INDEX` of -1 leaves
            // the shown track as it is.
            Playlist currentPlaylist = Podcast38571_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                loadTrack(index);
            }
        }
    } // onNewIntent()

    @Override
    public void onBackPressed() {
        // Finishes the screen explicitly, then lets the base class handle the back press.
        finish();
        super.onBackPressed();
    } // onBackPressed()

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Reloads the content ad when the base class signals its delayed ad load.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    } // onDelayedAdLoad()

    @Override
    protected void onDestroy() {
        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onPause() {
        super.onPause();
    } // onPause()

    @Override
    protected void onResume() {
        super.onResume();
    } // onResume()

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    } // onRestoreInstanceState()

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves -1 when no track has been loaded. `onCreate` then skips the reload.
        outState.putInt("Track", trackIndex);
    } // onSaveInstanceState()

    @Override
    protected void onStart() {
        super.onStart();

        // Takes the manager's current playlist when the screen has none yet.
        if (playlist == null) {
            playlist = Podcast38571_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int index;

            // A known track is reloaded so the views reflect any changes made while stopped.
            // Otherwise the intent's `TRACK_INDEX` is used, and -1 means nothing is loaded.
            if (trackIndex != -1) {
                index = trackIndex;
                loadTrack(index);
            } else {
                final Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        loadTrack(index);
                    }
                }
            }
        }

        // Re-read on every start, so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to local AudioService
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;

                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Bind to AudioCacheService
        if (!cacheServiceBound) {
            if (!cacheBindRequested) {
                cacheBindRequested = true;

                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
            }
        } else {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38571_cache.dat");
            }
        }

        // Create and register broadcast receivers
        if (audioReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, audioReceiverFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderReceiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            fileDownloaderReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            fileDownloaderReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            fileDownloaderReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderReceiverFilter);
            }
        }

        if (audioCacheReceiver == null) {
            IntentFilter audioCacheReceiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            audioCacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
            audioCacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            audioCacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            audioCacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            audioCacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            audioCacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, audioCacheReceiverFilter);
            }
        }

        // If the audio service is not connected yet, this only refetches the seek bar and returns.
        // The connection callback syncs again later.
        syncPlaybackUi();
    } // onStart()

    @Override
    protected void onStop() {
        super.onStop();

        // Saves cache state before the service reference is cleared below.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinds whenever a bind was requested, even if it never connected. Both flags and the
        // reference are then cleared so the next `onStart` binds anew.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        // Unregisters all three receivers so broadcasts arriving while the screen is stopped do
        // not touch its views.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // A pending `progressUpdater` run then finds `seekBar` null and stops rescheduling itself.
        statusText = null;
        seekBar = null;
    } // onStop()

    @Override
    protected boolean isDetailActivity() {
        return true;
    } // isDetailActivity()

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    } // isToolbarEnabled()

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    } // getHandleCustomWindowColor()

    @Override
    protected void onToolbarSwatchReady(int color, int iconColor) {
        // A colour of -1 leaves the backgrounds unchanged. `iconColor` is applied in either case,
        // and -1 there means the tint comes from the theme.
        if (color != -1) {
            toolbarColor = color;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(iconColor);
    } // onToolbarSwatchReady()

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The header title is set even when the menu ends up with no actions, which happens when
        // the cache service or the playlist is missing.
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService == null) {
            return;
        }
        if (playlist == null) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);

        // The first branch covers tracks that can play right away: no item, an item that is not
        // remote, or a remote item already in the cache. The `else` branch covers remote items
        // that are not yet cached.
        if (currentItem == null || !currentItem.isRemote() || audioCacheService.isInCache(getCurrentFileUri())) {
            if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                // With a connected service, "play" appears unless this track is playing. "Pause"
                // appears only while it plays, and "stop" while it plays or is paused.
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
        } else {
            // "Download and play" (11) and "download" (12) are offered only when downloads are
            // enabled and the file's cache status is not queued, downloading, downloaded or
            // playing.
            if (downloadsEnabled) {
                if (isDownloadable(getCurrentFileUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
            }

            // "Cancel download" (13) appears while the file is queued or downloading.
            if (isQueued(getCurrentFileUri())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // "Stream" (14) is hidden once the cache already reports the file as streaming,
            // downloading, downloaded, playing or paused.
            boolean enableStream = true;
            if (audioCacheService != null) {
                String file = getCurrentFileUri();
                CacheStatus cacheStatus = audioCacheService.getStatus(file);
                if (cacheStatus == CacheStatus.STREAMING || cacheStatus == CacheStatus.DOWNLOADING ||
                        cacheStatus == CacheStatus.DOWNLOADED || cacheStatus == CacheStatus.PLAYING || cacheStatus == CacheStatus.PAUSED) {
                    enableStream = false;
                }
            }
            if (enableStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // `isCurrentTrackActive` is false without a service, so these conditions stop before
            // `audioService` is called when it is null.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // "Rewind" (18) is offered only when the seek bar is past zero.
        if (seekBar != null) {
            if (seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
        }

        // "Delete" (19) is added in both branches whenever the file is in the cache.
        if (audioCacheService.isInCache(getCurrentFileUri())) {
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    } // onCreateContextMenu()

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        Intent intent;

        // The ids handled here are the ones added in `onCreateContextMenu`: 11 download and play,
        // 12 download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind and 19 delete.
        switch (item.getItemId()) {
            case 15:
                // Play uses the preferred mode, so for an uncached remote file it may stream or
                // download depending on the preference. Item 14 forces streaming.
                playTrack(playMode);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38571");
                break;

            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                break;

            case 17:
                // Stop is sent whenever the service holds this playlist, even if it is on a
                // different track.
                if (isPlaylistActive()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;

            case 14:
                playTrack(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38571");
                break;

            case 12:
                // Queues the download with autoplay off. If the cache service is not bound, the
                // same request goes to it as a DOWNLOAD intent carrying the URI.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;

            case 11:
                if (playlist == null) {
                    break;
                }
                AudioItem currentAudioItem = playlist.getItem(trackIndex);
                if (currentAudioItem == null) {
                    break;
                }

                // A fresh request code gives this episode's play `PendingIntent` its own identity,
                // so it is not merged with earlier pending intents that share the same intent. It
                // is handed to the cache service together with autoplay true.
                int requestCode = RequestCodes.next();
                PendingIntent pendingIntent = Podcast38571.createPlayIntent(Podcast38571_Episode.this, playlist, trackIndex, currentAudioItem.title, requestCode);

                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                }

                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38571");
                break;

            case 13:
                // Cancelling needs a bound cache service; there is no intent fallback for it.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                break;

            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                break;

            case 18:
                // Seeks the service to 0 and resets the saved index of the service's current item.
                // The seek bar and time text reset only when that item is this track, so rewinding
                // another track of the same playlist leaves this screen's display alone.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setIndex(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    } // onContextItemSelected()

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Keeps references to the items `onPrepareOptionsMenu` and `updateMenuItems` later show or
        // hide.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem menuItem;
            menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    } // onCreateOptionsMenu()

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // "Go to current track" shows only when the service holds this playlist and its current
        // index differs from the shown one. For example, showing track 3 while the playlist is on
        // track 5 makes it visible; on track 3 or -1 it is hidden.
        if (goToCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                goToCurrentTrackItem.setVisible(playlistActive && (currentTrackIndex != -1) && currentTrackIndex != trackIndex);
            } else {
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download shows for a remote, uncached, downloadable file. Cancel shows while it is
        // queued or downloading, and delete whenever it is cached. Without downloads enabled, a
        // cache service or a playlist, all three are hidden.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String file = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean currentOption = currentItem != null && currentItem.isRemote() && !audioCacheService.isInCache(file);
            if (downloadItem != null) {
                downloadItem.setVisible(currentOption && isDownloadable(file));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(currentOption && isQueued(file));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isInCache(getCurrentFileUri()));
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
    } // onPrepareOptionsMenu()

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Jumps this screen to the playlist's current track. An index of -1 or a missing
                // playlist produces a toast instead.
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        loadTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                // Same steps as context item 18: seek the service and the saved index to 0, and
                // reset the display only when this track is the active one.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                audioCacheService.setIndex(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }
                }
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case R.id.download:
                // Same download path as context item 12, including the intent fallback when the
                // cache service is not bound.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.share:
                // Without a playlist, the share text falls back to the screen title. With a
                // playlist but no item at `trackIndex`, the text is empty.
                String fileTitle = getTitle().toString();

                if (playlist != null) {
                    String shareText = "";
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        String title = currentItem.title;
                        String artist = currentItem.artist;
                        String album = currentItem.album;
                        String date = currentItem.date;

                        boolean isArtistSet = artist != null && artist.length() > 0;
                        boolean isAlbumSet = album != null && album.length() > 0;
                        boolean isDateSet = date != null && date.length() > 0;

                        // Builds "title (artist, album, date) uri", joining whichever parts are
                        // set with commas. For example, title "Ep 1" with only album "Show" and a
                        // parseable date gives "Ep 1 (Show, formatted date) uri". A date that
                        // fails to parse is dropped, but the parentheses are still added.
                        if (isArtistSet || isAlbumSet || isDateSet) {
                            title += " (";

                            if (isArtistSet) {
                                title += artist;

                                if (isAlbumSet) {
                                    title += ", " + album;
                                }

                                if (isDateSet) {
                                    Date formattedDate = DateParser.parse(date);
                                    if (formattedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isAlbumSet) {
                                title += album;

                                if (isDateSet) {
                                    Date formattedDate = DateParser.parse(date);
                                    if (formattedDate != null) {
                                        title += ", " + DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (isDateSet) {
                                Date formattedDate = DateParser.parse(date);
                                if (formattedDate != null) {
                                    title += DateUtils.formatDateTime(this, formattedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            title += ")";
                        }

                        shareText = title + " " + currentItem.uri;
                    }
                    fileTitle = shareText;
                }

                // Sends the text as plain text through `ACTION_SEND`, wrapped in the
                // `listening_to` string.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, fileTitle));
                startActivity(intent);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    } // onOptionsItemSelected()

    private void applyToolbarColor(int toolbarIconColor) {
        // With -1, the tint is the text colour of the toolbar theme. If the theme attribute is
        // absent (0), the previous `iconColor` is kept.
        if (toolbarIconColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
            }
        } else {
            iconColor = toolbarIconColor;
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            // `SRC_IN` paints the tint through the icon's own alpha, so the icon shape stays and
            // only its colour changes.
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(iconColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(iconColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(iconColor);
        }
    } // applyToolbarColor()

    @Override
    protected String getActivityTitleForAnalytics() {
        // Titles and types below label the analytics events this screen logs.
        return getString(R.string.Podcast38571_activity_title);
    } // getActivityTitleForAnalytics()

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    } // getActivityTypeForAnalytics()

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared checker under the "material"
        // key.
        return parentChecker.isReachable(this, "material");
    } // isParentReachable()

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    } // getParentClassNamesArray()

    private SeekBar getSeekBar() {
        // Looks the bar up once and caches it. `onStop` clears the cache so the next call looks it
        // up again.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    } // getSeekBar

    private void syncPlaybackUi() {
        // Always refetches the seek bar. If there is no bar or no service, it returns before the
        // listener and buttons are set.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        // The live position is shown only when the service holds this playlist, sits on this track
        // and is prepared. In every other case the position saved in the cache is shown instead.
        boolean bSameTrack = false;
        if (playlist != null) {
            bSameTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
        }

        boolean isReady = audioService.isPrepared();

        if (isReady && bSameTrack) {
            // Max and progress are in milliseconds from the service. While playing,
            // `progressUpdater` then refreshes them once per second.
            seekBar.setMax(audioService.getDuration());

            final int currentPosition = audioService.getPosition();
            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            final int totalDuration = audioService.getDuration();
            if (totalDuration > 0) {
                setTotalTimeText(TimeFormatter.formatMillis(totalDuration));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // Shows the cached position for this track. With no cache service or no item, the bar
            // goes to 0 and the time text is left as it was.
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioCacheService != null && audioItem != null) {
                String audioFile = audioItem.uri;

                int cachedPosition = audioCacheService.getIndex(audioFile);
                if (cachedPosition > 0) {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(cachedPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Replaces any earlier listener. Only user drags act, so programmatic `setProgress` calls
        // made by this screen do not feed back into the service.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && (audioService != null)) {
                    boolean playingThis = false;
                    if (playlist != null) {
                        playingThis = (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
                    }

                    // Seeks the service only when it is on this track. The dragged position is
                    // still stored as the track's saved index, and the next play starts from it
                    // through `getSeekPosition`.
                    if (playingThis) {
                        audioService.seekTo(progress);
                    }

                    if (fromUser) {
                        setCurrentTimeText(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setIndex(getCurrentFileUri(), progress);
                        }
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

        // Shows pause only when the service is playing this track. Playback of any other track
        // leaves the play button visible.
        updateButtons(audioService.isPlaying() && bSameTrack);
    } // syncPlaybackUi()

    private void setCurrentTimeText(String text) {
        // Looks the view up once, then keeps it. The time text is not cleared in `onStop`.
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(text);
        }
    } // setCurrentTimeText()

    private void setTotalTimeText(String text) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(text);
        }
    } // setTotalTimeText()

    private void startBlinking() {
        // `blinkTimer` drives the runnable declared below. Its tick rate is set inside
        // `BlinkTimer`.
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    } // startBlinking()

    private void stopBlinking() {
        if (blinkTimer != null) {
            // Stops only when the time text is known, then forces it visible so blinking never
            // leaves it hidden.
            if (timeCurrentText != null) {
                blinkTimer.stop();
                timeCurrentText.setVisibility(View.VISIBLE);
            }
        }
    } // stopBlinking()

    /**
     * Each tick applies the current `blinkVisible` value and then inverts it, so the time text
     * appears on one tick and hides on the next.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentText == null) { return; }
            if (blinkVisible) {
                timeCurrentText.setVisibility(View.VISIBLE);
            } else {
                timeCurrentText.setVisibility(View.INVISIBLE);
            }
            blinkVisible = !blinkVisible;
        }
    });

    /**
     * Refreshes the bar and time text from the service while it plays or pauses this track. It
     * reposts itself after 1000 ms only while the service is playing, so a pause, stop, missing
     * service or missing bar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean playingThis = false;
                        if (playlist != null) {
                            playingThis = (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
                        }
                        if (playingThis) {
                            final int currentPosition = audioService.getPosition();
                            if (currentPosition > 0) {
                                seekBar.setProgress(currentPosition);
                                setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                            }
                        }
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        }
    };

    /**
     * True only when the service holds this playlist and its current index equals `trackIndex`. It
     * is false whenever the service or the playlist is missing.
     */
    private boolean isCurrentTrackActive() {
        boolean isActive = false;

        if (audioService != null && playlist != null) {
            isActive = playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
        }

        return isActive;
    } // isCurrentTrackActive()

    /**
     * Looser than `isCurrentTrackActive`: any track of this playlist counts. Stop and rewind use
     * it.
     */
    private boolean isPlaylistActive() {
        boolean isActive = false;

        if (audioService != null && playlist != null) {
            isActive = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isActive;
    } // isPlaylistActive()

    private void playTrack(PlaybackMode mode) {
        if (playlist == null) {
            return;
        }

        // An index that is not valid, such as -1 before any track is loaded, makes play a no-op.
        if (!playlist.isValidIndex(trackIndex)) {
            return;
        }

        // Hands the playlist to the service with player type 2 and autoplay on before the item is
        // checked. This may replace a playlist another screen is playing.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);
        if (currentItem == null) {
            return;
        }

        // Local files, assets and live streams play directly. Other items play only if remote, and
        // those go through the cache checks below. Any other kind of item does nothing.
        if (currentItem.isLocalFile() || currentItem.isAsset() || currentItem.isLiveStream()) {
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            // Playback starts from the seek bar's position. This is usually the saved index
            // restored by `loadTrack`, for example 90000 ms, and it is also written back as the
            // saved index.
            int seekTo = getSeekPosition();
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);

            if (audioCacheService != null) {
                audioCacheService.setIndex(currentItem.uri, seekTo);
            }

            showStatus(CacheStatus.PLAYING);
            startAudioService(intent);
        } else if (!currentItem.isLiveStream() && currentItem.isRemote()) {
            String file = currentItem.uri;

            if (audioCacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }

            // A cached remote file plays straight away. The status reads STREAMING only if the
            // service reports it is still streaming this same file.
            if (audioCacheService.isInCache(file)) {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                int seekTo = getSeekPosition();
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);

                audioCacheService.setIndex(currentItem.uri, seekTo);

                CacheStatus status = CacheStatus.PLAYING;
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                    status = CacheStatus.STREAMING;
                }
                showStatus(status);
                startAudioService(intent);
            } else {
                // In stream mode an uncached file plays over the network. Otherwise it is queued
                // for download with autoplay, provided its status allows it and external storage
                // is available. The seek position is saved first so playback can resume there.
                if (mode == PlaybackMode.STREAM) {
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                    int seekTo = getSeekPosition();
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);

                    audioCacheService.setIndex(currentItem.uri, seekTo);

                    CacheStatus status = CacheStatus.PLAYING;
                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                        status = CacheStatus.PLAYING;
                    } else {
                        status = CacheStatus.STREAMING;
                    }

                    showStatus(status);
                    startAudioService(intent);
                } else {
                    if (isDownloadable(file)) {
                        if (file != null && file.length() > 0) {
                            boolean isStorageAvailable = StorageUtils.isExternalStorageAvailable();
                            if (isStorageAvailable) {
                                audioCacheService.setIndex(currentItem.uri, getSeekPosition());
                                boolean queued = audioCacheService.download(file, true);
                                // `download` returns false when it could not queue the file, and
                                // the user is told with a toast.
                                if (!queued) {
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
    } // playTrack()

    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            // Pauses only this track. The cache status is marked PAUSED before the PAUSE intent
            // goes out.
            boolean playingThis = (playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex));
            if (playingThis) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentFileUri(), CacheStatus.PAUSED);
                }
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    } // pausePlayback()

    private int getSeekPosition() {
        // Returns 0 when there is no seek bar, so playback then starts from the beginning.
        int seekTo = 0;
        if (getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }
        return seekTo;
    } // getSeekPosition()

    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        // Pause is shown only for Playing. Every other state shows the play button.
        updateButtons(state == AudioService.PlaybackState.Playing);

        CacheStatus cacheStatus;

        // For Playing and Stopped, the cache status takes precedence. PLAYING or STOPPED is shown
        // only when the cache reports NONE, and STOPPED is shown as blank text.
        if (state == AudioService.PlaybackState.Playing) {
            syncPlaybackUi();
            stopBlinking();

            String audioFile = getCurrentFileUri();
            cacheStatus = resolveCacheStatus(audioFile, CacheStatus.PLAYING);
            showStatus(cacheStatus);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();

            cacheStatus = CacheStatus.PAUSED;
            showStatus(cacheStatus);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();

            String audioFile = getCurrentFileUri();
            cacheStatus = resolveCacheStatus(audioFile, CacheStatus.STOPPED);
            showStatus(cacheStatus);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);
                if (currentItem != null) {
                    if (currentItem.isRemote()) {
                        boolean inCache = audioCacheService != null && audioCacheService.isInCache(currentItem.uri);
                        if (!inCache) {
                            String statusText = getString(R.string.buffering);
                            showStatusMessage(statusText);
                        }
                    }
                }
            }
        }
    } // onPlaybackStateChanged()

    private void resetSeekBar() {
        // Returns the display to the start without touching the service or the saved index.
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    } // resetSeekBar()

    private void loadTrack(int index) {
        if (playlist == null) {
            return;
        }

        // An index with no item leaves `trackIndex` and every view unchanged.
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = "";
        // A date that parses is shown relative to now, rounded to minutes. One that fails to parse
        // is shown as given, and an empty date hides the date view.
        if (item.date != null && item.date.length() > 0) {
            Date formattedDate = DateParser.parse(item.date);
            Date now = new Date();
            if (formattedDate == null) {
                date = item.date;
            } else {
                date = DateUtils.getRelativeTimeSpanString(formattedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, (DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE)).toString();
            }
        }
        String artist = "";

        // Display the title.

        TextView titleText = (TextView) findViewById(R.id.title_text);
        if (titleText != null) {
            titleText.setText(title);
        }

        // Track text.

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // Shown as one-based: `trackIndex` 0 in a 12-item playlist formats as 1 of 12.
            String s = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (trackText != null) {
                trackText.setText(s);
                trackText.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackText != null) {
                trackText.setVisibility(View.GONE);
            }
        }

        // Date text.

        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (date != null && date.length() > 0) {
            if (dateText != null) {
                dateText.setText(date);
                dateText.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateText != null) {
                dateText.setVisibility(View.GONE);
            }
        }

        // Display the description (if any).

        TextView descriptionText = (TextView) findViewById(R.id.description_text);
        if (descriptionText != null) {
            // Only null gets the placeholder; an empty description is shown as empty.
            if (description == null) {
                descriptionText.setText(getString(R.string.no_description));
            } else {
                descriptionText.setText(description);
            }
        }

        // Display the artist (if any).

        TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
        View artistLine = (View) findViewById(R.id.artist_line);
        TextView artistText = (TextView) findViewById(R.id.artist_text);

        if (artist != null) {
            if (artist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(artist);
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

        // Update the current status based on the cache status.

        refreshStatus(item.uri);

        // Update the progress bar based on the cache status.

        String file = item.uri;
        // The download bar is hidden unless the file is downloading. While it downloads, progress
        // broadcasts keep updating it.
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(file);
        }
        boolean isDownloading = (cacheStatus == CacheStatus.DOWNLOADING);
        if (!isDownloading) {
            hideDownloadProgress();
        }

        // Restore any saved progress.

        restoreSavedProgress(item.uri);

        // Update the total time text from the item's duration.

        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
                restoreSavedProgress(item.uri);
            }
        }

        // Update the "go to current track" menu item if necessary.

        updateGotoCurrentItem();

        // Update the other menu items if necessary.

        updateMenuItems();

        // Finally, update the playback buttons.

        if (audioService != null) {
            updateButtons(audioService.isPlaying());

            AudioService.PlaybackState playbackState = audioService.getState();
            if (playbackState == AudioService.PlaybackState.Playing) {
                syncPlaybackUi();
                stopBlinking();
                String audioFile = getCurrentFileUri();
                cacheStatus = resolveCacheStatus(audioFile, CacheStatus.PLAYING);
                showStatus(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Paused) {
                startBlinking();
                cacheStatus = CacheStatus.PAUSED;
                showStatus(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                String audioFile = getCurrentFileUri();
                cacheStatus = resolveCacheStatus(audioFile, CacheStatus.STOPPED);
                showStatus(cacheStatus);
            } else if (playbackState == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);
                    if (currentItem != null) {
                        if (currentItem.isRemote()) {
                            boolean inCache = audioCacheService != null && audioCacheService.isInCache(currentItem.uri);
                            if (!inCache) {
                                String status = getString(R.string.buffering);
                                showStatusMessage(status);
                            }
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        // Logged on every load, including reloads of the same track in `onStart`.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", title);
    } // loadTrack()

    private void updateGotoCurrentItem() {
        if (goToCurrentTrackItem != null) {
            boolean goToCurrentItemEnabled = goToCurrentTrackItem.isVisible();
            // Visible when the service holds this playlist and the playlist's current index
            // differs from the shown track. The menu is rebuilt only when the visibility actually
            // changes.
            boolean enableGoToCurrentItem = audioService != null && trackIndex != -1 && isPlaylistActive() && (!(playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (goToCurrentItemEnabled != enableGoToCurrentItem) {
                goToCurrentTrackItem.setVisible(enableGoToCurrentItem);
                supportInvalidateOptionsMenu();
            }
        }
    } // updateGotoCurrentItem()

    private boolean isDownloadable(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(file);
        // Any status other than queued, downloading, downloaded or playing counts as downloadable,
        // including NONE. Without a cache service the answer is always false.
        return (cacheStatus != CacheStatus.QUEUED && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING);
    } // isDownloadable()

    private boolean isQueued(String file) {
        if (audioCacheService == null) {
            return false;
        }
        CacheStatus cacheStatus = audioCacheService.getStatus(file);
        // Queued and downloading both count, so cancel is offered as soon as a request is
        // accepted.
        return (cacheStatus == CacheStatus.QUEUED || cacheStatus == CacheStatus.DOWNLOADING);
    } // isQueued()

    private boolean isCurrentFile(String filename) {
        String currentFile = getCurrentFileUri();

        // A null or empty name never matches, so broadcasts without a file are ignored even when
        // no track is loaded.
        return (filename != null && filename.length() > 0 && filename.equals(currentFile));
    } // isCurrentFile

    private void showStatus(CacheStatus cacheStatus) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // READY and STOPPED clear the status line. Every other status shows its own label.
            if (cacheStatus == CacheStatus.READY || cacheStatus == CacheStatus.STOPPED) {
                statusText.setText("");
            } else {
                statusText.setText(cacheStatus.getLabel(this));
            }
        }
    } // showStatus()

    private void updateButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            // Tapping anywhere in the buttons area does what the visible button does: pause while
            // playing, otherwise play.
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    } // updateButtons()

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // Uses the preferred play mode, the same as context item 15.
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38571");
        }
    } // class PlayClickListener

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    } // class PauseClickListener

    /**
     * Field initialisers run when the activity object is built, so both listeners exist before
     * `onCreate` attaches them.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    private void updateMenuItems() {
        boolean dirty = false;

        // Unlike `onPrepareOptionsMenu`, this changes only items whose visibility differs, and it
        // rebuilds the menu only if something changed.
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                dirty = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                dirty = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                dirty = true;
            }
        } else {
            String file = getCurrentFileUri();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean currentOption = currentItem != null && currentItem.isRemote() && !audioCacheService.isInCache(file);

            boolean enable;
            if (downloadItem != null) {
                boolean downloadEnabled = downloadItem.isVisible();
                enable = currentOption && isDownloadable(file);
                if (downloadEnabled != enable) {
                    downloadItem.setVisible(enable);
                    dirty = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean cancelDownloadEnabled = cancelDownloadItem.isVisible();
                // Here cancel is visible only while DOWNLOADING. `onPrepareOptionsMenu` also shows
                // it for QUEUED.
                enable = currentOption && audioCacheService.getStatus(file) == CacheStatus.DOWNLOADING;
                if (cancelDownloadEnabled != enable) {
                    cancelDownloadItem.setVisible(enable);
                    dirty = true;
                }
            }
            if (deleteItem != null) {
                boolean deleteEnabled = deleteItem.isVisible();
                enable = audioCacheService.isInCache(getCurrentFileUri());
                if (deleteEnabled != enable) {
                    deleteItem.setVisible(enable);
                    dirty = true;
                }
            }
        }

        if (dirty) {
            supportInvalidateOptionsMenu();
        }
    } // updateMenuItems()

    private void updateDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            // The bar stays visible while progress is below max and hides once they meet. For
            // example, 500 of 1000 is visible, and 1000 of 1000 hides it.
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    } // updateDownloadProgress()

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    } // hideDownloadProgress()

    /**
     * Stores the status together with the service's current position when the service is playing
     * or paused on this track; otherwise stores the status alone.
     */
    private void saveDownloadStatus(String fromUri, CacheStatus status) {
        if (fromUri == null) {
            return;
        }

        if (audioCacheService == null) {
            return;
        }

        if (playlist == null) {
            return;
        }

        // -1 marks "no live position". A position is taken only when the service is playing or
        // paused on this track.
        int seekPosition = -1;
        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
            seekPosition = audioService.getPosition();
        }
        if (seekPosition != -1) {
            audioCacheService.setIndexAndStatus(fromUri, seekPosition, status);
        } else {
            audioCacheService.setStatus(fromUri, status);
        }
    } // saveDownloadStatus()

    private void restoreSavedProgress(String file) {
        if (audioCacheService != null) {
            int position = audioCacheService.getIndex(file);
            // A saved position of 0 or less leaves the bar and time text as they are.
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            }
        }
    } // restoreSavedProgress()

    private String getCurrentFileUri() {
        // Returns an empty string when there is no playlist or no item at `trackIndex`.
        // `isCurrentFile` never matches that value.
        String result = "";
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);
            if (currentItem != null) {
                result = currentItem.uri;
            }
        }
        return result;
    }

    private CacheStatus resolveCacheStatus(String audioFile, CacheStatus prevailingStatus) {
        // The cache's status wins unless it is NONE or the cache service is missing. For example,
        // a DOWNLOADED file with fallback PLAYING reports DOWNLOADED, while an unknown file
        // reports PLAYING.
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(audioFile);
        }
        if (cacheStatus != CacheStatus.NONE) {
            return cacheStatus;
        } else {
            return prevailingStatus;
        }
    } // resolveCacheStatus()

    private void refreshStatus(String file) {
        CacheStatus cacheStatus;
        // Without a cache service the status line is left unchanged.
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(file);
            showStatus(cacheStatus);
        }
    } // refreshStatus()

    private void showStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // Shows free text such as "buffering" or download progress, bypassing the status
            // labels.
            statusText.setText(message);
        }
    } // showStatusMessage()

    private static void addMenuItem(ContextMenu menu, int action, int titleId) {
        // Skips ids already in the menu, so branches that would add the same entry cannot
        // duplicate it.
        if (menu.findItem(action) != null) {
            return;
        }
        menu.add(Menu.NONE, action, Menu.NONE, titleId);
    } // addMenuItem()

    private void startAudioService(Intent intent) {
        // Reuses the PLAY intent for binding when not yet bound, so the connection callback later
        // syncs the UI. When already bound, the UI is synced at once.
        startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    } // startAudioService()

    private AudioServiceReceiver audioReceiver;

    /**
     * Handles player broadcasts: state changes, position updates, track changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2, and only when the playlist's
                // current index is this track and the broadcast item matches it. Any other
                // broadcast resets the bar, shows the play button and stops blinking. The state
                // extra must be the name of a `PlaybackState` constant.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(state));
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoCurrentItem();
                    }
                } else {
                    resetSeekBar();
                    updateButtons(false);
                    stopBlinking();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                // Position updates apply only to this track's file. They move the bar, update the
                // time text and record the position as the saved index.
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setIndex(file, seekPosition);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                int index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
                // Follows the service to its new track. `loadTrack` ignores an index with no item.
                if (index != trackIndex) {
                    loadTrack(index);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the player is connected.
                if (audioService != null) {
                    showStatus(CacheStatus.ERROR);
                }
            }
        } // onReceive()
    } // class AudioServiceReceiver

    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * Handles downloader broadcasts about this track's file: progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        long bytesReceived = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
                        String statusText;
                        // With a known total, shows received of total and moves the bar in
                        // progress units. With a total of 0, only the received size is shown and
                        // the bar is left alone.
                        if (totalBytes > 0) {
                            String bytesOfTotal = context.getString(R.string.downloading_x_of_y_bytesize);
                            statusText = TimeFormatter.formatByteProgress(context, bytesReceived, totalBytes, bytesOfTotal);
                            showStatusMessage(statusText);
                            updateDownloadProgress(TimeFormatter.toProgressUnits(bytesReceived), TimeFormatter.toProgressUnits(totalBytes));
                        } else {
                            statusText = context.getString(R.string.downloading_x_bytesize);
                            statusText = TimeFormatter.formatSize(context, bytesReceived, statusText);
                            showStatusMessage(statusText);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        // Cancellation shows the cancelled label, hides the bar and refreshes the
                        // download items.
                        showStatus(CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        // Shows the sender's message when there is one, otherwise the generic
                        // error label. Either way the bar is hidden.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        } // onReceive
    } // class FileDownloaderReceiver

    private AudioCacheServiceReceiver audioCacheReceiver;

    /**
     * Handles cache service broadcasts for this track's file: downloading, downloaded, deleted,
     * cancelled, errors, status changes and cache file loads.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        // Refreshes the menu so cancel appears and download disappears as soon as
                        // the download starts.
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A finished or already cached download hides the bar and saves DOWNLOADED with
                // this track's position when the service is on it.
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheStatus.DOWNLOADED);
                        saveDownloadStatus(file, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        // Shows "deleted" for 4500 ms, then restores the status. The player's
                        // playing or paused state wins if it is connected; otherwise the cache's
                        // status is shown. The menu items are refreshed at the same time.
                        String text = context.getString(R.string.status_deleted);
                        showStatusMessage(text);
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    CacheStatus cacheStatus;
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheStatus.PAUSED);
                                        } else if (audioCacheService != null) {
                                            cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                                            showStatus(cacheStatus);
                                        }
                                    } else if (audioCacheService != null) {
                                        cacheStatus = audioCacheService.getStatus(getCurrentFileUri());
                                        showStatus(cacheStatus);
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast38571_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        // Unlike the downloader's cancel broadcast, this one leaves the download
                        // bar as it is.
                        showStatus(CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            // Same message choice as the downloader error, but the download bar is
                            // left unchanged.
                            showStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This broadcast names the file with the FILE extra rather than FROM_URI. Its
                // status must be the name of a `CacheStatus` constant.
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (file != null && file.length() > 0) {
                    if (file.equals(getCurrentFileUri())) {
                        String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
                        if (statusString != null) {
                            CacheStatus status = CacheStatus.valueOf(statusString);
                            showStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if (filename != null) {
                    // Refreshes the menu when either of the two cache files selected in the
                    // connection callback has finished loading.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38571_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
        } // onReceive()
    } // class AudioCacheServiceReceiver

} // class Podcast38571_Episode
