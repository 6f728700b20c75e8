/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching
 * through two bound services, an audio player service and an audio cache service. onStart picks
 * the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters, so the service references stay null until the
 * next connection callback. The connection callbacks match this screen's playlist against the
 * player's, and the receivers turn state, position, download and cache broadcasts about the shown
 * URI into seek bar, status, button and menu updates. trackIndex, the shown episode's index in
 * playlist, ties it together: most checks compare it with the player's current index.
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

public class Podcast38570_Episode extends AndromoActivity {
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static final NavigationChecker navigationChecker = new NavigationChecker();
    /**
     * Gates the download entries in both the context menu and the options menu. Nothing in this
     * class reassigns it, so the download entries depend only on cache status and canDownload.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Main-thread handler used only to post the delayed status restore after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    /**
     * Seek bar refresh loop. refreshPlaybackState posts it once, and each run reposts itself one
     * second later while the service is playing. A pause or stop therefore ends the loop after at
     * most one more tick, and a null seekBar after onStop ends it at once.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The position is applied only when the service holds this playlist and sits
                    // on the shown track. Otherwise the bar keeps its saved value while the loop
                    // keeps running for the other track.
                    boolean currentFileIsFromPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && (audioService.currentIndex == trackIndex);
                    if (currentFileIsFromPlaylist) {
                        int realPosition = audioService.getPosition();
                        // A position of zero or less, for example while the player is still
                        // buffering, is shown as the start rather than as a negative time.
                        if (realPosition > 0) {
                            seekBar.setProgress(realPosition);
                            setCurrentTime(TimeFormatter.formatMillis(realPosition));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    // Reposting through the seek bar ties the callback to that view's message
                    // queue. No removal is needed on pause because the next run simply does not
                    // repost.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Blinks the current-time label while the shown track is paused. Each tick sets visibility
     * from blinkOn and then flips it, so the label alternates between visible and invisible.
     * stopBlinking restores visibility.
     */
    private final BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * -1 means not looked up yet. onCreate fills it once from the parent podcast activity's index,
     * and showTrack uses it to name the podcast in its analytics event.
     */
    int analyticsId = -1;
    private ImageButton playButton;
    /**
     * Both listeners are kept as fields so updatePlayPauseButtons can swap the container's click
     * handler between them without creating new objects.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private ImageButton pauseButton;
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private View buttonsView;
    /**
     * Index of the shown episode in playlist, or -1 before any episode is shown. Only showTrack
     * sets it, and only after the item exists. It is saved under "Track" across recreation.
     */
    private int trackIndex = -1;
    /**
     * ARGB text and icon tint, partly transparent white by default. applyTextColors replaces it
     * with the toolbar theme's text color or with the swatch text color.
     */
    private int textColor = 0xdfffffff;
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the plain Play context item. onStart reloads it from
     * preferences each time, while the Stream context item always forces STREAM.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    private int swatchColor;
    private boolean blinkOn;
    private TextView statusText;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView timeTotal;
    private Playlist playlist;
    /**
     * The four cached menu items stay null until onCreateOptionsMenu runs, so every method that
     * toggles them checks for null first.
     */
    private MenuItem gotoCurrentItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily by hideDownloadProgress and by the download progress receiver.
     */
    private ProgressBar downloadProgress;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * bindRequested is set when bindService is called and serviceBound when the connection
     * arrives. onStop unbinds if either flag is set, so a bind still pending at stop time is also
     * released.
     */
    private boolean serviceBound, bindRequested;
    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service. A null result leaves every flag
            // and field untouched.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService != null) {
                serviceBound = true;
                refreshPlaybackState();

                if (playlist != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // An empty service takes this screen's playlist and player type 2, the same
                    // type sent in the bind intent and required by the state broadcast receiver.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // Update the service's playlist with our playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                    } else {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            // The service is already playing from the same playlist that we are currently
                            // using, so update our reference in case it has changed.
                            playlist = servicePlaylist;
                        } else {
                            // The service is playing a different playlist, so only replace it if
                            // the service is not preparing, playing or paused.
                            if (servicePlaylist.state != AudioService.PlaybackState.Preparing
                                    && servicePlaylist.state != AudioService.PlaybackState.Playing
                                    && servicePlaylist.state != AudioService.PlaybackState.Paused) {
                                audioService.setPlaylist(playlist);

                                audioService.playerType = 2;
                            }
                        }
                    }

                    // The goto-current-track item depends on the service's playlist, so the menu
                    // is rebuilt once the playlists have been matched.
                    supportInvalidateOptionsMenu();

                    // If the service is playing a track from the current podcast and this is the
                    // current track, set its paused state to "blinking" if the audioService is paused.
                    if (audioService != null
                            && playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                } else {
                    // We are currently not showing the items for any Podcasts
                    // Check whether we have a playlist in progress
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0) {
                        // Check the source class for the service's playlist.
                        // If the source was this activity, use it.
                        if (audioService.getPlayerType() == 2) {
                            String callerClassName = getClass().getName();
                            String sourceClassName = servicePlaylist.ownerClassName;
                            String targetClassName = servicePlaylist.ownerName;
                            // The service's playlist is adopted when its owner class name equals
                            // this class's name, or when its ownerName appears within this class's
                            // fully qualified name.
                            if (callerClassName.equals(sourceClassName) || callerClassName.contains(targetClassName)) {

                                // The service is already playing a playlist created by this activity, so just use that.
                                playlist = servicePlaylist;
                                // Shows whatever track the service is on, so opening this screen
                                // with no playlist lands on the episode already playing.
                                showTrack(playlist.getCurrentIndex());
                            }
                        }
                    }
                }
            }
        }

        // The framework calls this when the connection is lost, not when unbindService is called;
        // onStop clears the same fields itself.
        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            serviceBound = false;
            audioService = null;
        }
    };
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // cacheBound is set even if the reference is null, so onStop still unbinds.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                // Selects the shared cache file and preloads this podcast's own file. The LOADED
                // receiver refreshes the menu items when either name is reported loaded.
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38570_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.uri);
                        // A saved position is restored only when the player is not on this exact
                        // track. When it is, refreshPlaybackState and progressUpdater show the
                        // live position instead.
                        boolean setDefaultProgress = true;
                        if (audioService != null) {
                            Playlist serviceList = audioService.getPlaylist();
                            if (playlist.isSamePlaylist(serviceList) && audioService.currentIndex == trackIndex) {
                                setDefaultProgress = false;
                            }
                        }
                        if (setDefaultProgress) {
                            restoreSavedProgress(audioItem.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheService = null;
        }
    };
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * A menu id is added only if the menu does not already hold it, so no entry appears twice even
     * when several branches below offer the same id.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int stringResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, stringResId);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38570_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isParentReachable() {
        // The parent counts as reachable only if the navigation checker finds the "material"
        // target from this activity.
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the activities that can act as this screen's parent, read from a string
        // array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
     * Ids 11 to 19 are the entries added in onCreateContextMenu. Cases that break, namely Download
     * and Play with an existing item, Stream and Play, fall through to the analytics event at the
     * end. Every other case returns true directly, and unknown ids go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Download and Play: the pending intent is handed to the cache service so playback of
            // this track can start once the download finishes. It goes by a direct call when
            // bound, or otherwise by a DOWNLOAD intent carrying the URI, AUTOPLAY true and the
            // pending intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this pending intent distinct from earlier
                        // ones, so an older intent's extras are not reused.
                        int requestCode = RequestCodes.next();
                        PendingIntent pi = Podcast38570.createPlayIntent(this, playlist,
                                trackIndex, audioItem.title, requestCode);

                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentUri(), false, true, pi);
                        } else {
                            intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pi);
                            startService(intent);
                        }
                        // The break is reached only when an item exists, so the Play analytics
                        // event is logged only then. Without an item the case falls to return
                        // true.
                        break;
                    }
                }
                return true;

            // Download only: the same paths as case 11, but with AUTOPLAY false and no pending
            // intent.
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // A cancel is sent only to a bound cache service; there is no intent fallback here.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            // Stream always streams; Play in case 15 uses the preference-driven playMode, which
            // may instead start a download.
            case 14:
                playTrack(PlaybackMode.STREAM);
                break;

            case 15:
                playTrack(playMode);
                break;

            // Pausing is ignored unless the service is on the shown track of this playlist.
            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            // Stop goes through a STOP intent to the player service, and only when the service
            // holds this playlist.
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            // Rewind seeks the service to 0 and zeroes the saved index of the service's current
            // item, which may differ from the shown track. The visible bar is reset only when the
            // shown track is the one playing.
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getCurrentItem();
                            if (currentAudioItem != null) {
                                // Zeroing the saved index stops restoreSavedProgress from later
                                // jumping back to the old position.
                                cacheService.setIndex(currentAudioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // Delete uses the bound service directly or sends a DELETE intent with the URI. The
            // DELETED broadcast then updates the status text.
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        // Reached only by the cases that break out of the switch.
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast38570");
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38570_activity_title);

        // The controls layout is inflated into the music_controls stub. An inflated id of -1
        // leaves the inflated root with its own id from the layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button and the buttons container is registered for a context menu, so a long press
        // opens the menu built in onCreateContextMenu.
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
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Looked up once per instance; the -1 sentinel keeps later calls from repeating the
        // lookup.
        if (analyticsId == -1) {
            analyticsId = AppUtils.getActivityIndex(this, Podcast38570.class.getName());
        }

        // Restores the shown track index; onStart then shows it because trackIndex is no longer
        // -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1) {
                    showTrack(trackIndex);
                }
            }
        }

        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);

                    playlist = Podcast38570_PlaylistManager.getCurrentPlaylist();
                    showTrack(track);
                }
            }
        }

        // Loads an ad into the content ad container. onDelayedAdLoad repeats this if ads become
        // ready later.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 means no swatch text color yet, so colors come from the toolbar theme.
        applyTextColors(-1);
    }

    /**
     * Offers only the actions that fit the current cache and playback state. Without a bound cache
     * service or a playlist the menu has just its header.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Every entry below needs both the cache service, for status checks, and the playlist, for
        // the shown item.
        if (cacheService != null && playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            // This branch covers downloadable items not yet in the cache. Download entries also
            // need downloadsEnabled and canDownload, and Cancel needs a queued or active download.
            if (audioItem != null && audioItem.isDownloadable() && !cacheService.isInCache(getCurrentUri())) {
                if (downloadsEnabled) {
                    if (canDownload(getCurrentUri())) {
                        addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItem(menu, 12, R.string.audio_context_menu_download);
                    }
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered only when the status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED. For example, QUEUED, CANCELLED or ERROR still
                // allow streaming.
                CacheItem.CacheStatus status = cacheService.getStatus(getCurrentUri());
                boolean canStream = (status != CacheItem.CacheStatus.STREAMING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING) &&
                        (status != CacheItem.CacheStatus.PAUSED);
                if (canStream) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isCurrentTrackActive is true only with a non-null audioService, so the isPlaying
                // calls that follow it cannot run without a service.
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // With no player service isCurrentTrackActive is false, so the condition
                // short-circuits before isPlaying and Play is always offered.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                } else {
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
            // Rewind appears only once the bar has moved past 0.
            if (seekBar != null) {
                int progress = seekBar.getProgress();
                if (progress > 0) {
                    addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
                }
            }
            // Delete is offered for any cached file, whichever branch ran above.
            if (cacheService.isInCache(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Inflates the options menu and caches the four items that onPrepareOptionsMenu and
     * updateMenuItems toggle later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoCurrentItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled the share item is always shown as an action with the share icon;
        // otherwise it is removed.
        if (shareEnabled) {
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

        // The superclass receives the inflater and the menu along with a true flag and returns the
        // final result.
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

    /**
     * Lets an already running instance switch episodes: the playlist manager's current playlist
     * replaces this one if it exists, and a TRACK_INDEX other than -1 is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // Storing the new intent means later getIntent calls, such as the one in onStart, read
            // its TRACK_INDEX rather than the first one's.
            setIntent(intent);

            Playlist currentPlaylist = Podcast38570_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                showTrack(track);
            }
        }
    }

    /**
     * Options menu actions use the same service calls and intent fallbacks as the matching context
     * menu cases, but log no analytics.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);

                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Jumps to the track the playlist marks as current. A toast reports either that there
            // is no current track or that there is no playlist.
            case R.id.goto_current_track:
                int toast;
                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        toast = R.string.no_current_track;
                    }
                } else {
                    toast = R.string.error_no_playlist;
                }
                Toast.makeText(this, toast, Toast.LENGTH_LONG).show();
                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getCurrentItem();
                            if (currentAudioItem != null) {
                                cacheService.setIndex(currentAudioItem.uri, 0);
                            }
                        }
                    }

                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // Builds text of the form "title (album, date, formatted date) uri"; the parenthesis
            // is added only when at least one part is present.
            case R.id.share:
                String shareText = "";
                String sharePodcast = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String episode = audioItem.title;
                        String showName = audioItem.album;
                        String airDate = audioItem.date;
                        // airDate and pubDate both come from the item's date. With a parseable
                        // date, the raw string and its formatted form are both appended, for
                        // example "Ep 5 (Show, raw date, formatted date) uri".
                        String pubDate = audioItem.date;

                        boolean hasShowName = showName != null && showName.length() > 0;
                        boolean hasAirDate = airDate != null && airDate.length() > 0;
                        boolean hasDate = pubDate != null && pubDate.length() > 0;

                        // The three branches differ only in which part leads without a preceding
                        // comma: the album first, then the raw date, then the parsed date alone.
                        if (hasShowName || hasAirDate || hasDate) {
                            episode += " (";

                            Date date;
                            if (hasShowName) {
                                episode += showName;
                                if (hasAirDate) {
                                    episode += ", " + airDate;
                                }
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episode += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAirDate) {
                                episode += airDate;
                                if (hasDate) {
                                    date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        episode += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date date1 = DateParser.parse(pubDate);
                                if (date1 != null) {
                                    episode += DateUtils.formatDateTime(this, date1.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            episode += ")";
                        }
                        episode += " ";
                        episode += audioItem.uri;
                        shareText = episode;
                    }
                    // With a playlist, the shared text becomes shareText, which stays empty when
                    // no item sits at trackIndex. Without a playlist the activity title is shared.
                    sharePodcast = shareText;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The episode text is wrapped in the listening_to format string and sent as plain
                // text to any app that accepts ACTION_SEND.
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, sharePodcast));
                startActivity(intent);
                return true;

            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets item visibility from the current state each time the menu is prepared. updateMenuItems
     * and updateGotoButton keep the items in step between preparations.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                // Goto is visible only when the service holds this playlist, the playlist has a
                // current track, and that track is not the one shown. For example, playing index 3
                // while showing 5 makes it visible.
                boolean shouldBeVisible = isCurrentPlaylist && (currentTrack != -1)
                        && (currentTrack != trackIndex);
                gotoCurrentItem.setVisible(shouldBeVisible);
            } else {
                gotoCurrentItem.setVisible(false);
            }
        }

        // Download needs a downloadable, uncached item that canDownload allows. Cancel needs the
        // same item queued or downloading. Delete needs the file cached. Without downloads, the
        // cache service or a playlist, all three are hidden.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String currentUri = getCurrentUri();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean showCacheButtons = (audioItem != null)
                    && audioItem.isDownloadable()
                    && !cacheService.isInCache(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible((showCacheButtons && canDownload(currentUri)));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible((showCacheButtons && isQueuedOrDownloading(currentUri)));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isInCache(currentUri));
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only the track index is saved. The playlist is not saved and is fetched again from the
     * playlist manager in onStart.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * Each start shows the track, reloads the play mode, binds the services if needed and
     * registers the receivers. onStop undoes the binding and the receivers, so every start begins
     * from an unbound state.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The playlist manager supplies the playlist whenever this instance has none, for example
        // on a first start.
        if (playlist == null) {
            playlist = Podcast38570_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int track;
            // A retained or restored trackIndex wins over the launching intent's TRACK_INDEX.
            if (trackIndex != -1) {
                track = trackIndex;
                showTrack(track);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        showTrack(track);
                    }
                }
            }
        }

        // Reloaded at every start so a change made on the preferences screen applies on return.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binding alone does not deliver the START intent to the service's onStartCommand. The
        // PLAYER_TYPE extra travels with the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it. If it is already bound, only the cache files are selected again.
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38570_cache.dat");
        }

        // Receivers are created and registered only when absent. onStop unregisters them and
        // clears the fields, so each start registers them exactly once.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Re-finds the seek bar, which onStop cleared. While the player service is not yet
        // connected it does nothing more, and the connection callback calls it again.
        refreshPlaybackState();
    }

    /**
     * Releases everything onStart set up.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The cache is saved before the cache service reference is cleared a few lines below.
        AudioCacheService.saveCache(this, cacheService);

        // Clearing both flags lets the next onStart bind again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropping these views makes a pending progressUpdater run do nothing and forces a fresh
        // lookup on the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * Applies the toolbar swatch to the controls and header backgrounds. The text color is applied
     * even when no swatch color is given.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means no swatch color, so the backgrounds keep their layout colors.
        if (color != -1) {
            swatchColor = color;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }

            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(swatchColor);
            }
        }

        applyTextColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Returns the cache service's status for the URI, replacing NONE, or any status while unbound,
     * with the caller's default. For example, a URI the cache does not know gives PLAYING when
     * called with PLAYING.
     */
    private CacheItem.CacheStatus getCacheStatus(String uri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = cacheService != null ? cacheService.getStatus(uri) : CacheItem.CacheStatus.NONE;

        if (status == CacheItem.CacheStatus.NONE) {
            status = defaultStatus;
        }

        return status;
    }

    /**
     * Tints the play and pause icons and colors the time, status, track and date labels. -1 means
     * the color is derived from the toolbar theme.
     */
    private void applyTextColors(int textColor) {
        if (textColor == -1) {
            int textColorId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // An attribute id of 0 means the theme has no toolbar theme, so the previous textColor
            // is kept.
            if (textColorId != 0) {
                this.textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, textColorId));
            }
        } else {
            this.textColor = textColor;
        }

        ImageView ivPlay = (ImageView) findViewById(R.id.play);
        if (ivPlay != null) {
            ivPlay.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView ivPause = (ImageView) findViewById(R.id.pause);
        if (ivPause != null) {
            ivPause.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView) findViewById(R.id.status_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
    }

    /**
     * Hides the download progress bar, looking it up first if needed.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Starts the shown track. Local files, assets and live streams are sent straight to the
     * player. Downloadable items are played from the cache, streamed in STREAM mode, or otherwise
     * downloaded. Remote items that are neither downloadable nor live get no action.
     */
    private void playTrack(PlaybackMode playbackMode) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        // The player gets this playlist and autoplay before any PLAY intent is sent, so the
        // TRACK_INDEX extra refers to this playlist.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) {
            return;
        }
        // Each PLAY intent carries the track index, player type 2 and the seek bar position in
        // milliseconds, so playback resumes from the position the bar shows.
        if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()) {
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

            // The same position is stored as the item's saved index, so restoreSavedProgress
            // returns to it later.
            int position = getSeekProgress();
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);

            if (cacheService != null) {
                cacheService.setIndex(audioItem.uri, position);
            }
            setStatusState(CacheItem.CacheStatus.PLAYING);

            startAndBindService(intent);
        } else if (!audioItem.isLiveStream() && audioItem.isDownloadable()) {
            // Every downloadable path needs the cache service for status and index calls, so an
            // unbound cache ends the action with a toast.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            String uri;

            // A cached file plays now. The status shows STREAMING instead of PLAYING only when the
            // player is already on this file and reports streaming.
            if (cacheService.isInCache(audioItem.uri)) {
                // If this file is already in the cache, play now
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

                int position = getSeekProgress();
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);

                cacheService.setIndex(audioItem.uri, position);
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
                    if (audioService.isStreaming()) {
                        status = CacheItem.CacheStatus.STREAMING;
                    }
                }
                setStatusState(status);

                startAndBindService(intent);
            } else if (playbackMode == PlaybackMode.STREAM) {
                // Streaming: the status shows STREAMING unless the player is on this file and
                // reports playing from the cache.
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

                int position = getSeekProgress();
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);

                uri = audioItem.uri;
                cacheService.setIndex(uri, position);
                CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;
                if ((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri)) {
                    if (audioService.isPlayingFromCache()) {
                        status = CacheItem.CacheStatus.PLAYING;
                    }
                }
                setStatusState(status);

                startAndBindService(intent);
            } else if (canDownload(audioItem.uri)) {
                // In download mode an uncached file is downloaded instead of played, which needs
                // external storage. A refused start is reported with a toast.
                uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    if (!StorageUtils.isExternalStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    } else {
                        int position = getSeekProgress();
                        cacheService.setIndex(audioItem.uri, position);
                        // Passes true where the plain download actions pass false.
                        boolean started = cacheService.download(uri, true);
                        if (!started) {
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * True when the player holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Narrower than isPlaylistActive: the player must also be on the shown track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                && (audioService.currentIndex == trackIndex);
    }

    /**
     * Null and empty strings never match, so an empty getCurrentUri result matches nothing.
     */
    private boolean isCurrentFile(String file) {
        return (file != null) && (file.length() > 0) && file.equals(getCurrentUri());
    }

    /**
     * Sends PAUSE only when the shown track is the one playing.
     */
    private void pausePlayback() {
        if (audioService == null || playlist == null || !isCurrentTrackActive()) {
            return;
        }
        // The cache status is set to PAUSED before the PAUSE intent is sent.
        if (cacheService != null) {
            cacheService.setStatus(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
        }
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null,
                getApplicationContext(), AudioService.class);
        startService(intent);
    }

    /**
     * Brings the seek bar, time labels and buttons in line with the player. It shows the live
     * position when the player is prepared on the shown track and the saved cache index otherwise,
     * and it starts the refresh loop while playing.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                final boolean currentFileIsFromPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && (audioService.currentIndex == trackIndex);
                // Example: a prepared track of 180000 ms at position 45000 sets the maximum to
                // 180000 and the progress to 45000, and shows both as times.
                if (audioService.isPrepared() && currentFileIsFromPlaylist) {
                    seekBar.setMax(audioService.getDuration());
                    int realPosition = audioService.getPosition();
                    if (realPosition > 0) {
                        seekBar.setProgress(realPosition);
                        setCurrentTime(TimeFormatter.formatMillis(realPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration > 0) {
                        setTotalTime(TimeFormatter.formatMillis(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // This branch covers a player that is not prepared or is on another track: the
                    // bar shows the item's saved index, or 0 when no saved index is found.
                    AudioItem audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(trackIndex);
                    }
                    if (cacheService != null && audioItem != null) {
                        int savedProgress = cacheService.getIndex(audioItem.uri);
                        if (savedProgress > 0) {
                            seekBar.setProgress(savedProgress);
                            setCurrentTime(TimeFormatter.formatMillis(savedProgress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }

                // Installed on every call, replacing the previous listener.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek or save, so the setProgress calls made by the
                        // receivers and the refresh loop never feed back into the player.
                        if (fromUser) {
                            if (audioService != null) {
                                boolean currentFileIsFromPlaylist = (playlist != null
                                        && playlist.isSamePlaylist(audioService.getPlaylist())
                                        && (audioService.currentIndex == trackIndex));

                                if (currentFileIsFromPlaylist) {
                                    audioService.seekTo(progress);
                                }
                                // A drag on a track that is not playing still updates the time
                                // label and the saved index, so the next play starts from the
                                // dragged position.
                                setCurrentTime(TimeFormatter.formatMillis(progress));
                                if (cacheService != null) {
                                    cacheService.setIndex(getCurrentUri(), progress);
                                }
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });

                // The pause button shows only while the player is playing the shown track.
                updatePlayPauseButtons(audioService.isPlaying() && currentFileIsFromPlaylist);
            }
        }
    }

    /**
     * Shows a cache status label; STOPPED and READY clear the text instead.
     */
    private void setStatusState(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            // STOPPED and READY are treated as states needing no message.
            if (status != CacheItem.CacheStatus.STOPPED && status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Moves the bar and the time label back to the start.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Exactly one of the play and pause buttons is visible, and a click on the container does what
     * the visible button does.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Fills every episode view for the given track and syncs cache status, progress, menus and
     * playback state. A missing playlist or item leaves everything, including trackIndex,
     * unchanged.
     */
    private void showTrack(int track) {
        if (playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(track);

        // Checking the item first keeps trackIndex pointing at an existing item.
        if (audioItem == null) {
            return;
        }

        trackIndex = track;

        String episodeTitle = audioItem.title;
        String description = audioItem.description;

        // A parseable date becomes a relative span at minute granularity with abbreviated units
        // and month; an unparseable date is shown as its raw text.
        String showDate = "";
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date date = DateParser.parse(audioItem.date);
            Date now = new Date();
            if (date != null) {
                showDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH)
                        .toString();
            } else {
                showDate = audioItem.date;
            }
        }

        TextView tv = (TextView) findViewById(R.id.title_text);
        if (tv != null) {
            tv.setText(episodeTitle);
        }

        tv = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The position is shown 1-based: index 0 in a 10-item playlist gives "1" and "10".
            String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
            if (tv != null) {
                tv.setText(trackText);
                tv.setVisibility(View.VISIBLE);
            }
        } else if (tv != null) {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.date_text);
        if (showDate != null && showDate.length() > 0) {
            if (tv != null) {
                tv.setText(showDate);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        tv = (TextView) findViewById(R.id.description_text);
        if (tv != null) {
            tv.setText((description == null ? getString(R.string.no_description) : description));
        }

        // haveArtistName is false here, so the artist heading, line and text are hidden.
        boolean haveArtistName = false;
        String artistName = "";
        TextView heading = (TextView) findViewById(R.id.artist_heading);
        View line = findViewById(R.id.artist_line);
        tv = (TextView) findViewById(R.id.artist_text);
        if (haveArtistName) {
            if (heading != null) {
                heading.setVisibility(View.VISIBLE);
            }
            if (line != null) {
                line.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
                tv.setText(artistName);
                tv.setVisibility(View.VISIBLE);
            }
        } else {
            if (heading != null) {
                heading.setVisibility(View.GONE);
            }
            if (line != null) {
                line.setVisibility(View.GONE);
            }
            if (tv != null) {
                tv.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(audioItem.uri);

        String itemUri = audioItem.uri;
        CacheItem.CacheStatus cacheStatus;
        if (cacheService != null) {
            cacheStatus = cacheService.getStatus(itemUri);
        } else {
            cacheStatus = CacheItem.CacheStatus.NONE;
        }
        // The download bar stays visible only while this item is downloading.
        if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item duration is in seconds and the bar works in milliseconds, so 1800 s gives a
        // maximum of 1800000.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) {
                seekBar.setMax(audioItem.duration * 1000);
            }
        }

        // Restored after the maximum is set, so the saved position is not clamped.
        restoreSavedProgress(audioItem.uri);

        updateGotoButton();
        updateMenuItems();

        // Button and status handling follows the player's state the same way the STATE_CHANGED
        // receiver does. Only the Playing state calls refreshPlaybackState.
        if (audioService != null) {
            updatePlayPauseButtons(audioService.isPlaying());
            AudioService.PlaybackState audioServiceState = audioService.getState();
            String currentUri;
            CacheItem.CacheStatus status;
            if (audioServiceState == AudioService.PlaybackState.Playing) {
                refreshPlaybackState();

                stopBlinking();

                currentUri = getCurrentUri();
                status = getCacheStatus(currentUri, CacheItem.CacheStatus.PLAYING);
                setStatusState(status);

            } else if (audioServiceState == AudioService.PlaybackState.Paused) {
                // Pausing blinks the time label rather than hiding the progress.
                startBlinking();

                status = CacheItem.CacheStatus.PAUSED;
                setStatusState(status);

            } else if (audioServiceState == AudioService.PlaybackState.Stopped) {
                resetProgress();

                stopBlinking();

                currentUri = getCurrentUri();
                status = getCacheStatus(currentUri, CacheItem.CacheStatus.STOPPED);
                setStatusState(status);
            } else if (audioServiceState == AudioService.PlaybackState.Preparing) {

                stopBlinking();

                // While preparing, "buffering" is shown only for downloadable items that are not
                // cached, since cached files do not buffer.
                if (playlist != null) {
                    AudioItem currentAudioItem = playlist.getItem(trackIndex);

                    if (currentAudioItem != null) {
                        if (currentAudioItem.isDownloadable()) {
                            boolean isInCache = cacheService != null && cacheService.isInCache(currentAudioItem.uri);

                            if (!isInCache) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        // Logs a Show Track event named after the parent podcast activity and the episode title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")", "Show Track", episodeTitle);
    }

    /**
     * Recomputes goto visibility and rebuilds the menu only when the value changes, which avoids a
     * rebuild on every call.
     */
    private void updateGotoButton() {
        if (gotoCurrentItem != null) {
            boolean oldState = gotoCurrentItem.isVisible();
            boolean newState = audioService != null
                    && (trackIndex != -1)
                    && isPlaylistActive()
                    && (playlist != null && playlist.getCurrentIndex() != trackIndex);
            if (oldState != newState) {
                gotoCurrentItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in step with the cache state. Changes are
     * collected in redraw so the menu is rebuilt at most once.
     */
    private void updateMenuItems() {
        boolean redraw = false;

        if (cacheService != null) {
            if (playlist != null) {
                String currentUri = getCurrentUri();
                AudioItem audioItem = playlist.getItem(trackIndex);
                boolean showCacheButtons = (audioItem != null) && audioItem.isDownloadable()
                        && !cacheService.isInCache(currentUri);
                if (downloadItem != null) {
                    boolean oldState = downloadItem.isVisible();
                    boolean newState = showCacheButtons && canDownload(currentUri);
                    if (oldState != newState) {
                        downloadItem.setVisible(newState);
                        redraw = true;
                    }
                }
                if (cancelDownloadItem != null) {
                    boolean oldState = cancelDownloadItem.isVisible();
                    // Unlike onPrepareOptionsMenu, Cancel here shows only for the DOWNLOADING
                    // status, not for QUEUED.
                    boolean newState = showCacheButtons && (cacheService != null
                            && cacheService.getStatus(currentUri) == CacheItem.CacheStatus.DOWNLOADING);
                    if (oldState != newState) {
                        cancelDownloadItem.setVisible(newState);
                        redraw = true;
                    }
                }
                if (deleteItem != null) {
                    boolean oldState = deleteItem.isVisible();
                    boolean newState = cacheService.isInCache(currentUri);
                    if (oldState != newState) {
                        deleteItem.setVisible(newState);
                        redraw = true;
                    }
                }
            } else {
                if (downloadItem != null) {
                    if (downloadItem.isVisible()) {
                        downloadItem.setVisible(false);
                        redraw = true;
                    }
                }
                if (cancelDownloadItem != null) {
                    if (cancelDownloadItem.isVisible()) {
                        cancelDownloadItem.setVisible(false);
                        redraw = true;
                    }
                }
                if (deleteItem != null) {
                    if (deleteItem.isVisible()) {
                        deleteItem.setVisible(false);
                        redraw = true;
                    }
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    redraw = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    redraw = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    redraw = true;
                }
            }
        }

        if (redraw) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Lazy lookup that also restores the field after onStop cleared it.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or item. Because
     * of this, the receivers' equals checks never match a missing track.
     */
    private String getCurrentUri() {
        String currentUri = "";

        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                currentUri = audioItem.uri;
            }
        }

        return currentUri;
    }

    /**
     * Starting the service keeps it running after unbinding. Binding is added only when not
     * already bound, and otherwise the existing connection is used to refresh the views.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackState();
        }
    }

    /**
     * Does nothing while the cache service is unbound, so the status text keeps its previous
     * value.
     */
    private void updateCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            setStatusState(status);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    /**
     * The timer runs the blinkTimer callback, which toggles the time label's visibility.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer and makes the label visible again, so a stop mid-blink does not leave the
     * time hidden.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (null != timeCurrent) {
                blinkTimer.stop();
                timeCurrent.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Seek bar position in milliseconds, or 0 when there is no bar.
     */
    private int getSeekProgress() {
        int progress = 0;

        if (getSeekBar() != null) {
            progress = seekBar.getProgress();
        }
        return progress;
    }

    private void setTotalTime(String totalTime) {
        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    /**
     * A download is allowed only with a bound cache service and a status that is not QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING. For example, NONE, CANCELLED and ERROR allow it.
     */
    private boolean canDownload(String uri) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(uri);
            return (status != CacheItem.CacheStatus.QUEUED) && (status != CacheItem.CacheStatus.DOWNLOADING)
                    && (status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING);
        }

        return false;
    }

    /**
     * Only a positive saved index is applied; zero leaves the bar where it is.
     */
    private void restoreSavedProgress(String uri) {
        if (cacheService != null) {
            int savedProgress = cacheService.getIndex(uri);
            if (savedProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedProgress);
                    setCurrentTime(TimeFormatter.formatMillis(savedProgress));
                }
            }
        }
    }

    /**
     * False when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getStatus(uri);

        return (status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Plays in the preferred mode and logs the same Play event as the context menu.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38570");
        }
    }

    /**
     * Pauses only when the shown track is active, through pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Handles player broadcasts. State changes reach the UI only when they concern the shown
     * track. Position updates move the bar and save the index, track changes show the new track,
     * and errors set the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

                // The event applies only to player type 2, with the playlist's current index equal
                // to the shown track and the broadcast item matching the playlist's current item.
                boolean currentItemFound = playerType == 2 && playlist != null && currentItem != null
                        && (playlist.getCurrentIndex() == trackIndex) && (currentItem.isSameAs(playlist.getCurrentItem()));

                if (currentItemFound) {
                    // valueOf needs the STATE extra to name a PlaybackState constant.
                    AudioService.PlaybackState eventState = AudioService.PlaybackState.valueOf(state);
                    updatePlayPauseButtons(eventState == AudioService.PlaybackState.Playing);
                    if (eventState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackState();

                        stopBlinking();

                        String currentUri = getCurrentUri();
                        CacheItem.CacheStatus status = getCacheStatus(currentUri, CacheItem.CacheStatus.PLAYING);
                        setStatusState(status);

                    } else if (eventState == AudioService.PlaybackState.Paused) {
                        startBlinking();

                        setStatusState(CacheItem.CacheStatus.PAUSED);

                    } else if (eventState == AudioService.PlaybackState.Stopped) {
                        resetProgress();

                        stopBlinking();

                        String currentUri = getCurrentUri();
                        CacheItem.CacheStatus status = getCacheStatus(currentUri, CacheItem.CacheStatus.STOPPED);
                        setStatusState(status);
                    } else if (eventState == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            AudioItem currentAudioItem = playlist.getItem(trackIndex);

                            if (currentAudioItem != null) {
                                if (currentAudioItem.isDownloadable()) {
                                    boolean isInCache = cacheService != null && cacheService.isInCache(currentAudioItem.uri);

                                    if (!isInCache) {
                                        setStatusMessage(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                    // The goto item is recomputed only when playback starts.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        updateGotoButton();
                    }
                } else {
                    // An event for another player or track resets this screen to the stopped look.
                    resetProgress();

                    updatePlayPauseButtons(false);

                    stopBlinking();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are accepted only for the shown file's URI, and each one is also saved
                // as the item's index so it survives leaving the screen.
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (isCurrentFile(uri)) {
                    int progress = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }

                    if (cacheService != null) {
                        cacheService.setIndex(uri, progress);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update for now-playing text changes
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the player to a new track only when it differs from the shown one.
                int track = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

                if (track != trackIndex) {
                    showTrack(track);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the player service is connected.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts for the shown URI and keeps the status text and menu items
     * in step with them.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // valueOf needs the STATUS extra to name a CacheStatus constant.
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);
                            setStatusState(status);
                            updateMenuItems();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");

                if (fileName != null) {
                    // Either cache file selected in onStart can finish loading, and both affect
                    // which URIs count as cached.
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast38570_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A completed or already cached download hides the bar, updates the menu and marks
                // the file DOWNLOADED.
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatusState(CacheItem.CacheStatus.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            // With the service playing or paused on this track, its position is stored
                            // with the DOWNLOADED status. Otherwise only the status changes.
                            int position = (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) ? audioService.getPosition() : -1;
                            if (position != -1) {
                                cacheService.setIndexAndStatus(uri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // "Deleted" is shown for 4500 ms. After that the status is rebuilt from
                        // the player state, or from the cache when the player is neither playing
                        // nor paused or is not connected.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusState(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusState(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setStatusState(cacheService.getStatus(getCurrentUri()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setStatusState(cacheService.getStatus(getCurrentUri()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast appears at once, alongside the temporary "deleted" status.
                        Toast.makeText(Podcast38570_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled cache download shows CANCELLED and updates the menu items.
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown inside the error_message format; otherwise
                // the generic ERROR label is used.
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Handles downloader broadcasts for the shown URI: byte progress, cancellation and errors.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        long downloaded = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
                        // A positive total gives "x of y" text and a determinate bar. A zero
                        // total, meaning the size is unknown, gives only the downloaded size.
                        if (total > 0) {
                            setStatusMessage(TimeFormatter.formatByteProgress(context, downloaded, total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Byte counts are turned into progress units so that long values fit
                            // the bar's int range.
                            int progress = TimeFormatter.toProgressUnits(downloaded);
                            int progressMax = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(progressMax);
                                downloadProgress.setProgress(progress);
                                // The bar hides itself once progress reaches the maximum.
                                downloadProgress.setVisibility(progress < progressMax ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            // With an unknown total the bar is left unchanged.
                            setStatusMessage(TimeFormatter.formatSize(context, downloaded,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancelled download shows CANCELLED, hides the bar and updates the menu items.
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        setStatusState(CacheItem.CacheStatus.CANCELLED);

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                // Errors are reported like cache errors and also hide the bar.
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (uri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusState(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }
}
