/*
 * Shows one episode of the current podcast playlist and lets the user play, pause, stream,
 * download, rewind, share or delete it. In onStart it binds to AudioService for playback and to
 * AudioCacheService for download status and saved positions, and it registers three local
 * broadcast receivers; onStop saves the cache and releases all of these. Service callbacks and
 * broadcasts converge on showTrack, updateSeekBar, setCacheStatus and updateMenuItems, which
 * redraw the controls, status text and menus for the entry at trackIndex. The playback position
 * flows in both directions: positions reported by the audio service move the seek bar, and user
 * seeks or position broadcasts are written back to the cache service under the track's uri, so a
 * later play starts from the saved point.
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
 * Detail screen for a single playlist entry chosen by trackIndex; nearly all displayed state is
 * recomputed from the playlist and the two bound services whenever a callback or broadcast
 * arrives.
 */
public class Podcast38580_Episode extends AndromoActivity {

    /**
     * Set to true and never changed in this class; it gates the download items in the context menu
     * and all three cache items in onPrepareOptionsMenu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * under the "material" setting.
     */
    private static AndromoActivity.NavigationChecker themeHelper = new AndromoActivity.NavigationChecker();

    /**
     * -1 means not yet resolved; onCreate looks it up by activity name, and showTrack uses it to
     * build the analytics category.
     */
    int sourceId = -1;

    /**
     * -1 means no episode is shown; it changes only in showTrack after the playlist returns an
     * item for the index, and it is saved and restored under the "Track" key.
     */
    private int trackIndex = -1;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar; otherwise the item is
     * removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Mode used by the play button and the context Play item; onStart replaces the STREAM default
     * with the user's stored preference.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Flipped on every blink tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    /**
     * Runs the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * toolbarColor starts at 0 and is set only by onToolbarSwatchReady; tintColor keeps this
     * default until applyTint obtains a theme color or receives an explicit one.
     */
    private int toolbarColor, tintColor = 0xDFFFFFFF;

    /**
     * Local broadcasts stay inside the app process; onCreate sets this before onStart uses it to
     * register the receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The view fields below are looked up lazily on first use; onStop clears txtStatus and seekBar
     * so they are looked up again after a restart.
     */
    private View controlsView;
    private ImageButton btnPlay;
    private ImageButton btnPause;
    private TextView txtStatus;
    private TextView txtTotalTime;
    private TextView txtCurrentTime;
    private SeekBar seekBar;
    private ProgressBar progressDownload;

    /**
     * Captured in onCreateOptionsMenu and null until the options menu exists, which is why every
     * update checks them for null.
     */
    private MenuItem miGotoTrack;
    private MenuItem miDownload;
    private MenuItem miCancelDownload;
    private MenuItem miDelete;

    /**
     * One instance of each listener is shared by the buttons and the controls area, and
     * setControlsVisible swaps which one the controls area uses.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Taken from Podcast38580_PlaylistManager, or replaced by the service's own playlist object
     * when both hold the same list, so that current index and state are shared.
     */
    private Playlist playlist;
    private AudioService audioService;
    /**
     * serviceBound turns true only once the connection callback runs; serviceBindRequested turns
     * true as soon as bindService is called. Together they prevent a second bind and let onStop
     * unbind a request that has not connected yet.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    /**
     * The cache service and its two flags follow the same bound and requested pattern as the audio
     * service.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Drives the pause blink: startBlink starts it and stopBlink stops it.
     */
    private BlinkTimer blinkTimer;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Self-rescheduling seek bar refresher; it keeps posting itself once a second for as long as
     * playback continues.
     */
    private Runnable progressUpdater;

    /**
     * The constructor only builds the two runnables; they read the fields when they run, so views
     * found later are still picked up.
     */
    public Podcast38580_Episode()
    {
        blinkTimer = new BlinkTimer(new Runnable() {

            @Override
            public void run() {
                // Before the time label has been found there is nothing to blink and the tick does
                // nothing; stopBlink later forces the label visible.
                if (txtCurrentTime != null) {
                    txtCurrentTime.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
        progressUpdater = new Runnable() {

            @Override
            public void run() {
                // Runs only while the service is playing or paused; when the seek bar has been
                // cleared by onStop the loop ends at this check.
                if (seekBar != null && audioService != null &&
                        (audioService.isPlaying() || audioService.isPaused())) {
                    boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    // Only the track being played is updated, so another episode of the same
                    // playlist keeps its own saved position on screen.
                    if (isPlaylistPlaying && audioService.currentIndex == trackIndex) {
                        int pos = audioService.getPosition();
                        // The service position is in milliseconds, matching the seek bar max that
                        // updateSeekBar sets from getDuration; zero or a negative value shows
                        // 0:00.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(TimeFormatter.formatMillis(pos));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Reschedules only while playing, so after a pause the loop stops following
                    // one last refresh.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        };
    }

    @Override
    protected void setContentView()
    {
        // Called by the base activity to supply this screen's layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must be set before onStart registers receivers and before onStop unregisters them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38580_activity_title);

        // The stub is replaced by the episode controls layout; setInflatedId(-1) leaves the
        // inflated root with whatever id its own layout gives it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        // Each control is registered for a context menu, so a long press opens the menu built in
        // onCreateContextMenu.
        if (btnPlay == null)
            btnPlay = (ImageButton) findViewById(R.id.play);
        if (btnPlay != null) {
            btnPlay.setOnClickListener(playClickListener);
            registerForContextMenu(btnPlay);
        }
        if (btnPause == null)
            btnPause = (ImageButton) findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setOnClickListener(pauseClickListener);
            registerForContextMenu(btnPause);
        }
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            registerForContextMenu(controlsView);

        // Resolved once and reused for the analytics label that showTrack logs.
        if (sourceId == -1)
            sourceId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38580");

        // Restores the index written by onSaveInstanceState, which may be -1; onStart then shows
        // that index after it loads the playlist.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                // The local trackIndex shadows the field; the field changes only if showTrack
                // accepts the index.
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38580_PlaylistManager.getCurrentPlaylist();
                showTrack(trackIndex);
            }
        }

        // The ad container is filled again in onDelayedAdLoad.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyTint take its color from the toolbar theme.
        applyTint(-1);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        if (intent != null) {
            // Stored so that a later getIntent in onStart sees the new extras rather than the
            // launching ones.
            setIntent(intent);
            Playlist p = Podcast38580_PlaylistManager.getCurrentPlaylist();
            // The existing playlist is kept when the manager has none.
            if (p != null)
                playlist = p;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            // A missing extra yields -1 and leaves the episode on screen unchanged.
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saved so that recreation restores the same episode instead of falling back to the intent
        // extra.
        outState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state)
    {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Category string for analytics events of this screen.
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38580_activity_title);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared NavigationChecker with the "material" setting.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Loaded only the first time; after that the playlist is kept, including one adopted from
        // the service.
        if (playlist == null)
            playlist = Podcast38580_PlaylistManager.getCurrentPlaylist();

        if (playlist != null) {
            // A restored or previously shown index wins over the intent extra, so returning to the
            // screen keeps the same episode.
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        // Read on every start so a change made in PodcastPreferences applies when the user comes
        // back.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binds once per start; onStop resets both flags so the next start binds again.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            // Player type 2 is the same value this class writes into the service and requires on
            // STATE_CHANGED broadcasts.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so the cache service keeps running after this screen
            // unbinds.
            startService(intent);
            // The flags are separate bits, so adding them gives the same value as or-ing them.
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE + Context.BIND_IMPORTANT);
        }
        else if (cacheServiceBound && cacheService != null) {
            // The same two cache files are loaded by cacheConnection when the service first
            // connects.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38580_cache.dat");
        }

        // Each receiver is created only when the field is null; onStop unregisters and nulls it,
        // so every start registers exactly one fresh set.
        if (audioReceiver == null) {
            IntentFilter audioFilters = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            audioFilters.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilters.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            audioFilters.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            audioFilters.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            audioFilters.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // The audio receiver hears state, now-playing text, position, track and error
            // broadcasts; onReceive handles all of these except now-playing text.
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilters);
        }

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // The downloader receiver handles progress, cancel and error; DOWNLOADED is in the
            // filter but not handled in onReceive.
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Download completion is handled through the cache receiver's DOWNLOADED and
            // ALREADY_IN_CACHE actions.
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // When the audio service is not connected yet this returns early; audioConnection calls it
        // again once the service arrives.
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

        // Saved before unbinding, while the cacheService reference is still set.
        AudioCacheService.saveCache(this, cacheService);

        // Unbinding also when only requested cancels a pending bind, so a connection that
        // completes later does not keep this stopped activity attached.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        // Same teardown for the cache service connection.
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        // Unregistered here to match the registration in onStart, so no broadcast reaches views of
        // a stopped screen.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Dropped so the next start looks the views up again; a null seekBar also ends the
        // progressUpdater loop.
        txtStatus = null;
        seekBar = null;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // Tells the base activity not to manage a custom window color for this screen.
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Fills the same ad container as onCreate once the delayed ad load fires.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string array resource.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        // The base activity shows a toolbar for this screen.
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks the screen as a detail activity for the base class.
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int customWindowColor)
    {
        // -1 means no toolbar color is available; then only the tint is applied.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // The controls row and the header both take the toolbar color so they read as one
            // band.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(this.toolbarColor);
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null)
                headerLayout.setBackgroundColor(this.toolbarColor);
        }
        // A window color of -1 makes applyTint fall back to the theme color.
        applyTint(customWindowColor);
    }

    /**
     * A tint of -1 takes the text color of the toolbar theme; if the theme defines none, the
     * previous tintColor is reused. The result recolors the play and pause icons and the five text
     * views.
     */
    private void applyTint(int tintColor)
    {
        if (tintColor == -1) {
            // derive the tint from the toolbar theme when no color is given
            int toolbarThemeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // A resource id of 0 means the attribute is not defined in the current theme.
            if (toolbarThemeAttr != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeAttr));
                this.tintColor = tintColor;
            }
        }
        else
            this.tintColor = tintColor;

        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null)
            imgPlay.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null)
            imgPause.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);

        TextView txt = (TextView) findViewById(R.id.time_current);
        if (txt != null)
            txt.setTextColor(this.tintColor);
        txt = (TextView) findViewById(R.id.status_text);
        if (txt != null)
            txt.setTextColor(this.tintColor);
        txt = (TextView) findViewById(R.id.time_total);
        if (txt != null)
            txt.setTextColor(this.tintColor);

        txt = (TextView) findViewById(R.id.track_text);
        if (txt != null)
            txt.setTextColor(this.tintColor);
        txt = (TextView) findViewById(R.id.date_text);
        if (txt != null)
            txt.setTextColor(this.tintColor);
    }

    /**
     * Starts the blink; the timer runs the tick that toggles the current-time label.
     */
    private void startBlink() {
        if (blinkTimer != null)
            blinkTimer.start();
    }

    /**
     * Stops the timer and forces the label visible so it is never left hidden mid-blink; nothing
     * is done before the label has been found.
     */
    private void stopBlink() {
        if (blinkTimer != null && txtCurrentTime != null) {
            blinkTimer.stop();
            txtCurrentTime.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up on first use; callers check the result and then use the seekBar field
     * directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Plays in the preferred mode and logs a Play event for the podcast.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playWithMode(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38580");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // pausePlayback acts only when the service is on this track.
            pausePlayback();
        }
    }

    /**
     * Returns quietly without a playlist or a valid index. Local, asset and live tracks go
     * straight to the service; remote tracks go to the service when cached or in STREAM mode, and
     * otherwise start a download through the cache service. The seek bar's current value becomes
     * the start position.
     */
    private void playWithMode(PlaybackMode playType)
    {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(trackIndex))
            return;
        // When the service is not bound yet, the playlist reaches it later through
        // audioConnection, which hands the playlist over when the service's own list is empty or
        // idle.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null)
            return;
        // Local and embedded tracks and live streams play directly, without any cache lookup.
        if (track.isLocalFile() || track.isAsset() || track.isLiveStream()) {
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            // The seek bar value is in milliseconds, so playback starts where the bar stands; the
            // same value is saved as this track's position in the cache.
            int seekValue = getSeekPosition();
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekValue);
            if (cacheService != null)
                cacheService.setIndex(track.uri, seekValue);

            // Shown right away, before the service broadcasts its own state change.
            setCacheStatus(CacheItem.CacheStatus.PLAYING);

            startAndBind(intent);
            return;
        }
        if (!track.isLiveStream() && track.isRemote()) {
            String path;
            // Remote tracks need the cache service to check for a local copy, so nothing plays
            // until it is bound.
            if (cacheService == null) {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                return;
            }
            if (cacheService.isInCache(track.uri)) {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                int seekValue = getSeekPosition();
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekValue);
                cacheService.setIndex(track.uri, seekValue);

                CacheItem.CacheStatus cacheStatus;
                // If the service is already streaming this same file, the label stays STREAMING
                // even though the file is now in the cache.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                    cacheStatus = CacheItem.CacheStatus.STREAMING;
                else
                    cacheStatus = CacheItem.CacheStatus.PLAYING;
                setCacheStatus(cacheStatus);

                startAndBind(intent);
            }
            else if (playType == PlaybackMode.STREAM) {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
                        getApplicationContext(), AudioService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                int seekValue = getSeekPosition();
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekValue);
                cacheService.setIndex(track.uri, seekValue);

                CacheItem.CacheStatus cacheStatus;
                // The label reads PLAYING only when the service already plays this file from its
                // cache; otherwise STREAMING.
                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                    cacheStatus = CacheItem.CacheStatus.PLAYING;
                else
                    cacheStatus = CacheItem.CacheStatus.STREAMING;
                setCacheStatus(cacheStatus);

                startAndBind(intent);
            }
            else if (canDownload(track.uri) && (path = track.uri) != null && path.length() > 0) {
                if (StorageUtils.isExternalStorageAvailable()) {
                    cacheService.setIndex(track.uri, getSeekPosition());
                    // A false result means the cache service did not start the download, and the
                    // user is told so.
                    boolean downloadStarted = cacheService.download(path, true);
                    if (!downloadStarted)
                        Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Returns 0 when the seek bar cannot be found.
     */
    private int getSeekPosition() {
        int positionVar = 0;
        if (getSeekBar() != null)
            positionVar = seekBar.getProgress();
        return positionVar;
    }

    /**
     * startService delivers the intent every time; binding happens only if not bound, and when
     * already bound the seek bar is refreshed at once because onServiceConnected will not run
     * again.
     */
    private void startAndBind(Intent serviceIntent) {

        startService(serviceIntent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else
            updateSeekBar();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, view, menuInfo);

        // No menu means nothing to fill.
        if (menu == null)
            return;

        String currentFile;
        CacheItem.CacheStatus cacheItemStatus;
        boolean play;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without the cache service or the playlist the menu carries only its header.
        if (cacheService == null || playlist == null)
            return;

        AudioItem track = playlist.getItem(trackIndex);
        // First case: a remote track with no local copy, where download, cancel and stream choices
        // apply.
        if (track != null && track.isRemote() && !cacheService.isInCache(getCurrentFile())) {
            // Download choices appear only when the status is not QUEUED, DOWNLOADING, DOWNLOADED
            // or PLAYING.
            if (downloadEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            // Cancel appears while the file is QUEUED or DOWNLOADING.
            if (isQueued(getCurrentFile()))
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

            currentFile = getCurrentFile();
            // Stream appears only for statuses outside STREAMING, DOWNLOADING, DOWNLOADED, PLAYING
            // and PAUSED; for example a NONE status shows it and a DOWNLOADING one hides it.
            if (cacheService != null &&
                    (cacheItemStatus = cacheService.getStatus(currentFile)) != CacheItem.CacheStatus.STREAMING &&
                    cacheItemStatus != CacheItem.CacheStatus.DOWNLOADING &&
                    cacheItemStatus != CacheItem.CacheStatus.DOWNLOADED &&
                    cacheItemStatus != CacheItem.CacheStatus.PLAYING &&
                    cacheItemStatus != CacheItem.CacheStatus.PAUSED)
                play = true;
            else
                play = false;

            if (play)
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            // isPlayingThisTrack is true only with a non-null audioService, so the call after it
            // has a service to ask.
            if (isPlayingThisTrack() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        else if (audioService == null) {
            // With no service, isPlayingThisTrack returns false, so the negated test holds and
            // Play is always added.
            if (!isPlayingThisTrack() || !audioService.isPlaying())
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
        }
        else {
            // Cached or local track with the service bound: Play unless already playing, Pause
            // while playing, Stop while playing or paused.
            if (!isPlayingThisTrack() || !audioService.isPlaying())
                addMenuItem(menu, 15, R.string.audio_context_menu_play);
            if (isPlayingThisTrack() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        // Rewind appears only when the bar is past zero; after onStop the field is null and the
        // item is left out.
        if (seekBar != null && seekBar.getProgress() > 0)
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        // Delete appears only when the current file has a local copy.
        if (cacheService.isInCache(getCurrentFile()))
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Adds an item only if its id is not already present, so a second request never duplicates it;
     * ids 11 to 19 match the cases in onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu menu, int itemId, int caption) {
        MenuItem existingItem = menu.findItem(itemId);
        if (existingItem == null)
            menu.add(0, itemId, 0, caption);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        Intent intent;

        switch (item.getItemId()) {
            case 11: // download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        // A new request code from RequestCodes.next goes into the pending intent
                        // that starts playback once the download is complete.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayPendingIntent =
                                Podcast38580.createPlayIntent(this, playlist, trackIndex, track.title, requestCode);
                        // With the service bound it is called directly; otherwise a DOWNLOAD
                        // intent carries the same uri, autoplay flag and pending intent to start
                        // it.
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, autoPlayPendingIntent);
                        }
                        else {
                            intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast38580");
                    }
                }
                break;
            case 12: // download
                if (cacheService != null) {
                    // Plain download with no autoplay, the same call the options menu uses.
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13: // cancel download
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                break;
            case 14: // stream
                // Forces STREAM mode regardless of the stored preference.
                playWithMode(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38580");
                break;
            case 15: // play
                playWithMode(playerType);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38580");
                break;
            case 16: // pause
                // Ignored unless the service is on the track shown here.
                if (isPlayingThisTrack())
                    pausePlayback();
                break;
            case 17: // stop
                // Stop applies to the playlist's playback even when a different track of it is the
                // one playing.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18: // rewind
                if (isPlaylistPlaying()) {
                    // Seeks the service to 0 and clears the saved position of the playlist's
                    // current item, which may differ from the track shown here.
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            cacheService.setIndex(track.uri, 0);
                    }
                    // The bar is reset only when the shown track is the one playing.
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19: // delete
                if (cacheService != null) {
                    // Bound service deletes directly; otherwise a DELETE intent with the uri
                    // starts it.
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            default:
                // Ids not used by this menu go to the base class.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Shows exactly one of play and pause, and points the controls area at the matching listener,
     * so a tap on it while playing pauses and otherwise plays.
     */
    private void setControlsVisible(boolean playing) {
        if (btnPlay == null)
            btnPlay = (ImageButton) findViewById(R.id.play);
        if (btnPause == null)
            btnPause = (ImageButton) findViewById(R.id.pause);
        if (controlsView == null)
            controlsView = findViewById(R.id.buttons);
        if (controlsView != null)
            controlsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        if (btnPlay != null)
            btnPlay.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (btnPause != null)
            btnPause.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void setCacheStatus(CacheItem.CacheStatus status) {
        if (txtStatus == null)
            txtStatus = (TextView) findViewById(R.id.status_text);
        if (txtStatus != null) {
            // STOPPED and READY clear the text; every other status shows its label.
            if (status == CacheItem.CacheStatus.STOPPED ||
                    status == CacheItem.CacheStatus.READY)
                txtStatus.setText("");
            else
                txtStatus.setText(status.getLabel(this));
        }
    }

    /**
     * The cache status wins unless it is NONE; for example a downloaded file that is playing shows
     * DOWNLOADED rather than the PLAYING passed in.
     */
    private CacheItem.CacheStatus resolveCacheState(final String filename,
                                                    CacheItem.CacheStatus playingState) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(filename);
            if (status != CacheItem.CacheStatus.NONE)
                return status;
        }
        return playingState;
    }

    /**
     * Marks the file PAUSED in the cache first, then sends PAUSE to the service; nothing happens
     * unless the service is on this playlist and this track.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            if (isPlaylistPlaying && audioService.currentIndex == trackIndex) {
                if (cacheService != null)
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Changes an item's visibility only when it differs from the wanted value and invalidates the
     * menu once at the end, so unchanged menus are not redrawn. Without the cache service or the
     * playlist all three cache items are hidden.
     */
    private void updateMenuItems() {
        boolean isDownloadable;
        boolean visible;
        boolean menuItemsDirtyFlag = false;

        if (cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            isDownloadable = audioItem != null && audioItem.isRemote() &&
                    !cacheService.isInCache(currentFile);
            if (miDownload != null) {
                visible = miDownload.isVisible();
                boolean showDownloadCommand = isDownloadable && canDownload(currentFile);
                if (visible != showDownloadCommand) {
                    miDownload.setVisible(showDownloadCommand);
                    menuItemsDirtyFlag = true;
                }
            }
            if (miCancelDownload != null) {
                visible = miCancelDownload.isVisible();
                // Here cancel is shown only while the status is DOWNLOADING.
                boolean showCancelDownloadCommand = isDownloadable && cacheService != null &&
                        cacheService.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING;
                if (visible != showCancelDownloadCommand) {
                    miCancelDownload.setVisible(showCancelDownloadCommand);
                    menuItemsDirtyFlag = true;
                }
            }
            if (miDelete != null) {
                visible = miDelete.isVisible();
                // Delete follows whether a local copy exists, regardless of whether the track is
                // remote.
                boolean showDeleteCommand = cacheService.isInCache(getCurrentFile());
                if (visible != showDeleteCommand) {
                    miDelete.setVisible(showDeleteCommand);
                    menuItemsDirtyFlag = true;
                }
            }
        }
        else {
            if (miDownload != null && miDownload.isVisible()) {
                miDownload.setVisible(false);
                menuItemsDirtyFlag = true;
            }
            if (miCancelDownload != null && miCancelDownload.isVisible()) {
                miCancelDownload.setVisible(false);
                menuItemsDirtyFlag = true;
            }
            if (miDelete != null && miDelete.isVisible()) {
                miDelete.setVisible(false);
                menuItemsDirtyFlag = true;
            }
        }
        // Invalidation makes the framework call onPrepareOptionsMenu, which recomputes the same
        // items.
        if (menuItemsDirtyFlag)
            supportInvalidateOptionsMenu();
    }

    /**
     * True for QUEUED or DOWNLOADING; false when the cache service is not bound.
     */
    private boolean isQueued(final String filename) {
        if (cacheService == null)
            return false;
        final CacheItem.CacheStatus cacheStatus = cacheService.getStatus(filename);
        return cacheStatus == CacheItem.CacheStatus.QUEUED ||
                cacheStatus == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Returns the uri of the shown track, or an empty string when there is no playlist or no item
     * at trackIndex.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null)
                file = track.uri;
        }
        return file;
    }

    /**
     * Applies the saved position in milliseconds; zero or less leaves the bar where it is.
     */
    private void restoreProgress(String filename) {
        if (cacheService != null) {
            int position = cacheService.getIndex(filename);
            if (position > 0 && getSeekBar() != null) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Looks the bar up again when needed and moves it and the time label back to zero.
     */
    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Ignores an index for which the playlist has no item, leaving trackIndex unchanged. Otherwise
     * it fills the header texts, then the cache status, duration and saved position, refreshes the
     * menus, and finally lets the service's playback state override the status and controls.
     */
    private void showTrack(int index)
    {
        if (playlist == null)
            return;

        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;

        trackIndex = index;

        String title = item.title;
        String description = item.description;
        String date = item.date;

        String formattedDate = "";
        if (date != null && date.length() > 0) {
            // A parsed date becomes a relative span with minute resolution and abbreviated units
            // and months; text that cannot be parsed is shown as given.
            Date parsedDate = DateParser.parse(date);
            Date now = new Date();
            if (parsedDate != null)
                formattedDate = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(),
                        DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE + DateUtils.FORMAT_ABBREV_MONTH).toString();
            else
                formattedDate = date;
        }

        TextView txt = (TextView) findViewById(R.id.title_text);
        if (txt != null)
            txt.setText(title);

        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackIndex != -1 && playlist != null) {
            // The index is zero-based, so index 0 of a 12-item playlist fills x_of_y with 1 and
            // 12.
            String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        }
        else if (trackTextView != null)
            trackTextView.setVisibility(View.GONE);

        txt = (TextView) findViewById(R.id.date_text);
        if (formattedDate != null && formattedDate.length() > 0) {
            if (txt != null) {
                txt.setText(formattedDate);
                txt.setVisibility(View.VISIBLE);
            }
        }
        else if (txt != null)
            txt.setVisibility(View.GONE);

        txt = (TextView) findViewById(R.id.description_text);
        String descriptionVar;
        // A null description shows the no_description string instead.
        if (description != null)
            descriptionVar = description;
        else
            descriptionVar = getString(R.string.no_description);
        if (txt != null)
            txt.setText(descriptionVar);

        TextView txtLabel;
        View lineView;
        // the artist text is empty, so the artist section stays hidden
        boolean showArtistDetails = "".length() > 0;
        txtLabel = (TextView) findViewById(R.id.artist_heading);
        lineView = findViewById(R.id.artist_line);
        txt = (TextView) findViewById(R.id.artist_text);
        if (showArtistDetails) {
            if (txtLabel != null)
                txtLabel.setVisibility(View.VISIBLE);
            if (lineView != null)
                lineView.setVisibility(View.VISIBLE);
            if (txt != null) {
                txt.setText("");
                txt.setVisibility(View.VISIBLE);
            }
        }
        else {
            if (txtLabel != null)
                txtLabel.setVisibility(View.GONE);
            if (lineView != null)
                lineView.setVisibility(View.GONE);
            if (txt != null)
                txt.setVisibility(View.GONE);
        }

        // Sets the cache status first; the playback state below may replace it.
        updateCacheState(item.uri);

        CacheItem.CacheStatus cacheItemStatus;
        if (cacheService != null)
            cacheItemStatus = cacheService.getStatus(item.uri);
        else
            cacheItemStatus = CacheItem.CacheStatus.NONE;
        // Keeps the progress bar only while this file is downloading, so a bar left over from a
        // previous episode disappears.
        if (cacheItemStatus != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        // The item duration is in seconds and positions are in milliseconds, so 1800 s sets a max
        // of 1800000; a zero duration leaves the previous max and total text.
        if (item.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(item.duration));
            if (getSeekBar() != null)
                seekBar.setMax(item.duration * 1000);
        }
        // Shows the saved position even when nothing is playing.
        restoreProgress(item.uri);

        updateGotoTrackItem();

        updateMenuItems();

        // Only with the service bound can the real playback state refine the display.
        if (audioService != null) {
            setControlsVisible(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getState();
            // While playing, the seek bar follows the service and the label comes from the cache
            // status, defaulting to PLAYING.
            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlink();
                CacheItem.CacheStatus cacheStatus =
                        resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                setCacheStatus(cacheStatus);
            }
            else if (state == AudioService.PlaybackState.Paused) {
                // Paused: the time label blinks.
                startBlink();
                setCacheStatus(CacheItem.CacheStatus.PAUSED);
            }
            else if (state == AudioService.PlaybackState.Stopped) {
                // Stopped: the bar returns to zero and the label comes from the cache status,
                // defaulting to STOPPED.
                resetProgress();
                stopBlink();
                CacheItem.CacheStatus cacheStatus =
                        resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                setCacheStatus(cacheStatus);
            }
            else if (state == AudioService.PlaybackState.Preparing) {
                stopBlink();
                AudioItem currentTrack;
                if (playlist != null) {
                    currentTrack = playlist.getItem(trackIndex);
                    // Buffering is shown only for remote tracks without a local copy.
                    if (currentTrack != null &&
                            currentTrack.isRemote() &&
                            (cacheService == null || !cacheService.isInCache(currentTrack.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        }

        getActivityTitleForAnalytics();
        String analyticsLabel = item.title;
        // Logs a Show Track event named after this activity and the episode title.
        Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, sourceId) + ")",
                "Show Track", analyticsLabel);
    }

    /**
     * Looks the label up on first use and keeps it for later calls.
     */
    private void setCurrentTime(String value) {
        if (txtCurrentTime == null)
            txtCurrentTime = (TextView) findViewById(R.id.time_current);
        if (txtCurrentTime != null)
            txtCurrentTime.setText(value);
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTotalTime(String value) {
        if (txtTotalTime == null)
            txtTotalTime = (TextView) findViewById(R.id.time_total);
        if (txtTotalTime != null)
            txtTotalTime.setText(value);
    }

    /**
     * False without the cache service; true for statuses such as NONE, CANCELLED or ERROR.
     */
    private boolean canDownload(String file) {
        if (cacheService == null)
            return false;
        final CacheItem.CacheStatus cacheItemStatus = cacheService.getStatus(file);
        return cacheItemStatus != CacheItem.CacheStatus.QUEUED &&
                cacheItemStatus != CacheItem.CacheStatus.DOWNLOADING &&
                cacheItemStatus != CacheItem.CacheStatus.DOWNLOADED &&
                cacheItemStatus != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Does nothing until the cache service is bound.
     */
    private void updateCacheState(String filename) {
        if (cacheService != null) {
            CacheItem.CacheStatus cacheItemStatus = cacheService.getStatus(filename);
            setCacheStatus(cacheItemStatus);
        }
    }

    /**
     * Writes free text into the status line; the next setCacheStatus call replaces it.
     */
    private void setStatusText(String status) {
        if (txtStatus == null)
            txtStatus = (TextView) findViewById(R.id.status_text);
        if (txtStatus != null)
            txtStatus.setText(status);
    }

    /**
     * Hides the download progress bar.
     */
    private void hideDownloadProgress() {
        if (progressDownload == null)
            progressDownload = (ProgressBar) findViewById(R.id.download_progress);
        if (progressDownload != null)
            progressDownload.setVisibility(View.GONE);
    }

    /**
     * Null or empty names never match.
     */
    private boolean isCurrentFile(String filename) {
        if (filename == null || filename.length() <= 0)
            return false;
        return filename.equals(getCurrentFile());
    }

    /**
     * True when the service holds this playlist, whichever track it is on.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Also requires the service to be on the shown index.
     */
    private boolean isPlayingThisTrack() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Items are captured for the later visibility updates.
        miGotoTrack = menu.findItem(R.id.goto_current_track);

        miDownload = menu.findItem(R.id.download);
        miCancelDownload = menu.findItem(R.id.cancel_download);
        miDelete = menu.findItem(R.id.delete);

        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // The base class finishes menu setup with the inflater.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Go-to-current is shown only when the service holds this playlist and its current track
        // is a different one.
        if (miGotoTrack != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                miGotoTrack.setVisible(isPlaylistPlaying &&
                        currentTrackIndex != -1 &&
                        currentTrackIndex != trackIndex);
            }
            else
                miGotoTrack.setVisible(false);
        }

        // Download shows for remote files not in the cache whose status allows it, cancel for
        // queued or downloading files, delete for cached files.
        if (downloadEnabled && cacheService != null && playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = playlist.getItem(trackIndex);
            boolean isDownloadable = audioItem != null && audioItem.isRemote() &&
                    !cacheService.isInCache(currentFile);
            if (miDownload != null)
                miDownload.setVisible(isDownloadable && canDownload(currentFile));
            if (miCancelDownload != null)
                miCancelDownload.setVisible(isDownloadable && isQueued(currentFile));
            if (miDelete != null)
                miDelete.setVisible(cacheService.isInCache(getCurrentFile()));
        }
        else {
            if (miDownload != null)
                miDownload.setVisible(false);
            if (miCancelDownload != null)
                miCancelDownload.setVisible(false);
            if (miDelete != null)
                miDelete.setVisible(false);
        }

        // The base class handles the rest of the menu.
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        Intent intent;
        String prefix;

        switch (itemId) {
            case R.id.preferences:
                // Opens the podcast preferences; onStart reads the play mode again on return.
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.download:
                if (cacheService != null) {
                    // Same download path as the context menu item.
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (cacheService != null)
                    cacheService.cancelDownload(getCurrentFile());
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case R.id.rewind:
                // Same rewind logic as the context menu: seek the service to zero, clear the saved
                // position of the current item, and reset the bar only for the playing track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null)
                            cacheService.setIndex(track.uri, 0);
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the track the playlist reports as current; -1 means none and the
                    // user is told.
                    int currentTrackIndex = playlist.getCurrentIndex();
                    if (currentTrackIndex != -1)
                        showTrack(currentTrackIndex);
                    else
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                break;
            case R.id.stop:
                // Stops playback of this playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.share:
                String message = "";
                // Used only when there is no playlist; with a playlist but no item the message
                // stays empty.
                String appTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        String artist = track.artist;
                        String album = track.album;
                        String date = track.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        // Builds title, then any of artist, album and a parsed date in
                        // parentheses, then the uri; with artist A, album B and a date D it gives
                        // "T (A, B, D) U", and with nothing extra just "T U".
                        if (hasArtist || hasAlbum || hasDate) {
                            prefix = title + " (";
                            if (hasArtist) {
                                prefix += artist;
                                if (hasAlbum)
                                    prefix += ", " + album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        prefix += ", " +
                                                DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE +
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasAlbum) {
                                prefix += album;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);
                                    if (parsedDate != null)
                                        prefix += ", " +
                                                DateUtils.formatDateTime(this, parsedDate.getTime(),
                                                        DateUtils.FORMAT_SHOW_DATE +
                                                                DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);
                                if (parsedDate != null)
                                    prefix += DateUtils.formatDateTime(this, parsedDate.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE + DateUtils.FORMAT_ABBREV_ALL);
                            }

                            prefix += ")";
                        }
                        else
                            prefix = title;
                        prefix += " ";
                        String link = track.uri;
                        prefix += link;
                        message = prefix;
                    }
                }
                else
                    message = appTitle;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The built message is inserted into the listening_to string and sent as plain
                // text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, message));
                startActivity(intent);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onBackPressed()
    {
        // Finishes the activity before the default back handling.
        finish();
        super.onBackPressed();
    }

    /**
     * Receives the audio service. It refreshes the seek bar and reconciles playlists: an equal
     * service playlist replaces the local one so both share the same object, and a different one
     * is replaced by ours only when it is not preparing, playing or paused.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder carries a reference to the service; if it returns null, the connection is
            // left unbound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            if (audioService == null)
                return;

            serviceBound = true;

            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist))
                        playlist = servicePlaylist;
                    else if (servicePlaylist.state != AudioService.PlaybackState.Preparing &&
                            servicePlaylist.state != AudioService.PlaybackState.Playing &&
                            servicePlaylist.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }
                else {
                    // An empty service playlist is simply given ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto and cache items depend on the service, so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Resumes the blink when the service is paused on the shown track.
                    if (playlist.getCurrentIndex() == trackIndex &&
                            audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem track = playlist.getCurrentItem();
                        if (track != null && track.isSameAs(audioService.getCurrentItem()))
                            startBlink();
                    }
                }
            }
            else {
                // Without a local playlist, the service's playlist is adopted only for player type
                // 2 and when its owner matches this class, and its current track is shown.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String className1 = Podcast38580_Episode.this.getClass().getName();
                        if (className1.equals(servicePlaylist.ownerClassName) ||
                                className1.contains(servicePlaylist.ownerName)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Listens for audio service broadcasts; state changes update this screen only for player type
     * 2 on the shown track, positions only for the shown file.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Any other player type or track resets the screen to its idle look.
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem trackItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
                if (playerType == 2 &&
                        playlist != null &&
                        trackItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        trackItem.isSameAs(playlist.getCurrentItem())) {
                    // The state extra must be the name of a PlaybackState constant; valueOf throws
                    // for any other value.
                    AudioService.PlaybackState playState = AudioService.PlaybackState.valueOf(state);
                    setControlsVisible(playState == AudioService.PlaybackState.Playing);
                    if (playState == AudioService.PlaybackState.Playing) {
                        // Playing: the bar follows the service, the blink stops, the label comes
                        // from the cache status, and the goto item is refreshed.
                        updateSeekBar();
                        stopBlink();
                        CacheItem.CacheStatus cacheStatus =
                                resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                        setCacheStatus(cacheStatus);
                        AudioService.PlaybackState stateVar = AudioService.PlaybackState.valueOf(state);
                        if (stateVar == AudioService.PlaybackState.Playing)
                            updateGotoTrackItem();
                    }
                    else if (playState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setCacheStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        CacheItem.CacheStatus cacheStatus =
                                resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                        setCacheStatus(cacheStatus);
                    }
                    else if (playState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        AudioItem currentTrack;
                        if (playlist != null) {
                            currentTrack = playlist.getItem(trackIndex);
                            if (currentTrack != null &&
                                    currentTrack.isRemote() &&
                                    (cacheService == null ||
                                            !cacheService.isInCache(currentTrack.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                else {
                    // Another track or player took over, so progress, controls and blink return to
                    // idle.
                    resetProgress();
                    setControlsVisible(false);
                    stopBlink();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                // A position for another file is ignored.
                if (isCurrentFile(filename)) {
                    int positionExtra = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // The position is in milliseconds, the unit the seek bar uses.
                        seekBar.setProgress(positionExtra);
                        final String timeString = TimeFormatter.formatMillis(positionExtra);
                        setCurrentTime(timeString);
                    }
                    // Saved as the file's position so it is restored later.
                    if (cacheService != null)
                        cacheService.setIndex(filename, positionExtra);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                int trackValue = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
                // Follows the service to its new track; the same index is ignored.
                if (trackValue != trackIndex)
                    showTrack(trackValue);
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                // Shows ERROR only while the service is bound.
                if (audioService != null)
                    setCacheStatus(CacheItem.CacheStatus.ERROR);
            }
        }
    }

    /**
     * Receives the cache service, loads the two cache files, then shows the current file's status
     * and menus.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            // The bound flag is set before the null check.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            if (cacheService == null)
                return;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38580_cache.dat");

            if (playlist == null)
                return;

            final AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                updateCacheState(audioItem.uri);
                // When this episode is the one playing, the live position comes from the audio
                // service, so the saved one is not restored.
                boolean currentEpisodePlaying = audioService != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
                if (!currentEpisodePlaying)
                    restoreProgress(audioItem.uri);
            }
            updateMenuItems();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Listens for cache service broadcasts; except LOADED, each acts only when the uri matches the
     * shown track.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                // Only loads of the two cache files requested by this screen refresh the menus.
                if (fileName != null &&
                        (fileName.equals("audio_cache.dat") ||
                                fileName.equals("Podcast38580_cache.dat"))) {
                    updateMenuItems();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
                        if (statusName != null) {
                            // The status extra must name a CacheStatus constant; valueOf throws
                            // for anything else.
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
                            setCacheStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Completion hides the progress bar, updates the menus and marks the file
                        // DOWNLOADED.
                        hideDownloadProgress();
                        updateMenuItems();
                        setCacheStatus(CacheItem.CacheStatus.DOWNLOADED);
                        if (fromUri != null && cacheService != null && playlist != null) {
                            int currentProgress = -1;
                            // isPlayingThisTrack guarantees a bound service for getPosition.
                            if (isPlayingThisTrack())
                                currentProgress = audioService.getPosition();
                            // The position is -1 unless the audio service is on this track. In that
                            // case only the status is stored and the saved index is left as it was.
                            if (currentProgress != -1)
                                cacheService.setIndexAndStatus(fromUri, currentProgress, CacheItem.CacheStatus.DOWNLOADED);
                            else
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // The deleted text stays for 4500 ms, after which the status is restored
                        // from the service or the cache.
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    if (audioService != null) {
                                        // Playing and paused states win over the cache status.
                                        if (audioService.isPlaying())
                                            setCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        else if (audioService.isPaused())
                                            setCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        else if (cacheService != null)
                                            setCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    }
                                    else if (cacheService != null)
                                        setCacheStatus(cacheService.getStatus(getCurrentFile()));
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        // A toast also confirms the deletion.
                        Toast.makeText(Podcast38580_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Shows CANCELLED and refreshes the menus.
                        setCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        // A message from the service is shown in full; otherwise the generic ERROR
                        // label.
                        if (message != null && message.length() > 0)
                            setStatusText(context.getString(R.string.error_message, message));
                        else
                            setCacheStatus(CacheItem.CacheStatus.ERROR);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Listens for file downloader broadcasts about progress, cancellation and errors of the shown
     * track.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
                        long downloadSize = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
                        // With a known total it shows both byte counts and the progress bar; with
                        // an unknown total only the bytes so far.
                        if (downloadSize > 0) {
                            setStatusText(TimeFormatter.formatByteProgress(context, progressBytes,
                                    downloadSize, context.getString(R.string.downloading_x_of_y_bytesize)));
                            // Both byte counts go through the same helper into the int values the
                            // ProgressBar takes.
                            int progress = TimeFormatter.toProgressUnits(progressBytes);
                            int max = TimeFormatter.toProgressUnits(downloadSize);
                            if (progressDownload == null)
                                progressDownload = (ProgressBar) findViewById(R.id.download_progress);
                            if (progressDownload != null) {
                                progressDownload.setMax(max);
                                progressDownload.setProgress(progress);
                                // The bar hides itself once progress reaches max.
                                progressDownload.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                            }
                        }
                        else
                            setStatusText(TimeFormatter.formatSize(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize)));
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Cancel clears the progress bar as well as setting the status.
                        setCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0)
                            setStatusText(context.getString(R.string.error_message, message));
                        else
                            setCacheStatus(CacheItem.CacheStatus.ERROR);
                        // An error also hides the progress bar.
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Always looks the seek bar up again; does nothing without the view or the audio service. It
     * shows the service's live position for the playing track or the saved position otherwise,
     * installs the user seek listener, and sets the controls.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null)
            return;
        if (audioService == null)
            return;

        boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
        boolean isPlayingThisTrack = isPlaylistPlaying && audioService.currentIndex == trackIndex;
        if (audioService.isPrepared() && isPlayingThisTrack) {
            // Duration and position come from the service in milliseconds, overriding the max set
            // from the item's seconds.
            seekBar.setMax(audioService.getDuration());
            int pos = audioService.getPosition();
            if (pos > 0) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.formatMillis(pos));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            setTotalTime(totalTime > 0 ? TimeFormatter.formatMillis(totalTime) : "0:00");
            // Starts the once-a-second refresh loop while playing.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
        else {
            AudioItem track;
            if (playlist != null)
                track = playlist.getItem(trackIndex);
            else
                track = null;
            if (cacheService != null && track != null) {
                // Not playing this track: the saved position is shown, or zero without one.
                int cachePosition = cacheService.getIndex(track.uri);
                if (cachePosition > 0) {
                    seekBar.setProgress(cachePosition);
                    setCurrentTime(TimeFormatter.formatMillis(cachePosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else
                seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Seeks the service only when it is on this track; the position is always saved
                // for the shown file, so a later play starts there.
                if (fromUser && audioService != null) {
                    boolean isPlaylistPlaying = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    if (isPlaylistPlaying && audioService.currentIndex == trackIndex)
                        audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (cacheService != null)
                        cacheService.setIndex(getCurrentFile(), progress);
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

        // Pause is shown only when this track is actively playing.
        if (!audioService.isPlaying())
            isPlayingThisTrack = false;
        setControlsVisible(isPlayingThisTrack);
    }

    /**
     * Shows go-to-current when the service holds this playlist on a different track, and
     * invalidates the menu only when visibility changes.
     */
    private void updateGotoTrackItem() {
        if (miGotoTrack != null) {
            boolean visible = miGotoTrack.isVisible();
            boolean gotoTrackVisible = audioService != null && trackIndex != -1 &&
                    (isPlaylistPlaying() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (visible != gotoTrackVisible) {
                miGotoTrack.setVisible(gotoTrackVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }
}
