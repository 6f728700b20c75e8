/*
 * Shows one podcast episode from a playlist and lets the user play, pause, stop, rewind, seek,
 * stream, download, cancel, delete or share it. The activity binds to AudioService for playback
 * and to AudioCacheService for download status and saved positions. Three local broadcast
 * receivers keep the screen in step with those services. The playlist comes from
 * Podcast38585_PlaylistManager or from the service's own playlist, and trackIndex selects the
 * shown item. Most helpers read the playlist, trackIndex and the two service references, so they
 * act only while onStart has bound the services and before onStop releases them. Views are found
 * lazily and cached in fields.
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

public class Podcast38585_Episode extends AndromoActivity {
    /**
     * Analytics index for this screen; -1 means onCreate has not looked it up yet.
     */
    int analyticsId = -1;

    /**
     * Posts the delayed status refresh after a cached file is deleted.
     */
    private final Handler handler = new Handler();

    /**
     * Playlist index of the episode on screen; -1 means no track has been shown. showTrack sets it
     * and onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    private boolean shareEnabled = true;
    /**
     * Static, so it is shared by every instance; it gates the download entries in the context menu
     * and the options menu.
     */
    private static boolean downloadsEnabled = true;
    private Playlist playlist;
    /**
     * Starts as STREAM and is replaced in onStart by the preference value, so the play button uses
     * the user's default mode.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Colour for the play and pause icons and the text labels; applyToolbarColor replaces it, and
     * this starting value stays when no toolbar theme is found.
     */
    private int tintColor = 0xdfffffff;
    private TextView timeCurrentText;
    private TextView timeTotalText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private TextView statusText;
    private View buttonsLayout;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Podcast38585_Episode.PlayClickListener playClickListener = new PlayClickListener();
    private ServiceConnection audioServiceConnection;
    private AudioService audioService;
    /**
     * Set when a bind request goes out and cleared in onStop; it stops onStart from binding twice
     * before onServiceConnected sets audioServiceConnected.
     */
    private boolean audioServiceBinding;
    private boolean audioServiceConnected;
    private ServiceConnection cacheServiceConnection;
    private AudioCacheService audioCacheService;
    /**
     * Same role as audioServiceBinding, for the cache service connection.
     */
    private boolean cacheServiceBinding;
    private boolean cacheServiceBound;
    private BlinkTimer blinker;
    /**
     * Flips on each blink tick; when true the next tick makes the current-time label visible, when
     * false it hides it.
     */
    private boolean timeBlinkVisible;
    private Runnable progressUpdater;
    /**
     * Last background colour from onToolbarSwatchReady; it is stored but not read back in this
     * class.
     */
    private int toolbarColor;
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private Podcast38585_Episode.PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared across instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static NavigationChecker navHelper = new NavigationChecker();

    /**
     * Bound to the pause button, and to the buttons row while audio plays; it only forwards to
     * pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        public final void onClick(View v) {
            Podcast38585_Episode.this.pausePlayback();
        }
    }

    /**
     * Bound to the play button, and to the buttons row while nothing plays; it plays the shown
     * track in the preferred mode and logs a play event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        public final void onClick(View v) {
            Podcast38585_Episode.this.playTrack(Podcast38585_Episode.this.playbackMode);

            Podcast38585_Episode.this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38585");
        }
    }

    public Podcast38585_Episode() {
        this.audioServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                // The binder carries a serviceReference whose get() may yield null; in that case
                // the connected flag stays false and nothing else runs.
                Podcast38585_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
                if (Podcast38585_Episode.this.audioService != null) {
                    Podcast38585_Episode.this.audioServiceConnected = true;
                    Podcast38585_Episode.this.refreshPlaybackUi();
                    if (Podcast38585_Episode.this.playlist != null) {
                        Playlist currentPlaylist = Podcast38585_Episode.this.audioService.getPlaylist();
                        // An empty or missing service playlist is replaced by this one. A matching
                        // playlist is adopted by reference, so the current index and state are
                        // read from the service's instance. A different playlist is replaced only
                        // if it is not preparing, playing or paused, so other audio keeps running.
                        if (currentPlaylist == null || currentPlaylist.size() == 0) {
                            Podcast38585_Episode.this.audioService.setPlaylist(Podcast38585_Episode.this.playlist);
                            Podcast38585_Episode.this.audioService.playerType = 2;
                        } else if (Podcast38585_Episode.this.playlist.isSamePlaylist(currentPlaylist)) {
                            Podcast38585_Episode.this.playlist = currentPlaylist;
                        } else if (!(currentPlaylist.state == AudioService.PlaybackState.Preparing || currentPlaylist.state == AudioService.PlaybackState.Playing || currentPlaylist.state == AudioService.PlaybackState.Paused)) {
                            Podcast38585_Episode.this.audioService.setPlaylist(Podcast38585_Episode.this.playlist);
                            Podcast38585_Episode.this.audioService.playerType = 2;
                        }
                        Podcast38585_Episode.this.supportInvalidateOptionsMenu();
                        // When the shown track is the service's current item and playback is
                        // paused, blinking stops so the time label stays steady.
                        if (Podcast38585_Episode.this.audioService != null && Podcast38585_Episode.this.playlist.getCurrentIndex() == Podcast38585_Episode.this.trackIndex && Podcast38585_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem currentItem = Podcast38585_Episode.this.playlist.getCurrentItem();
                            if (currentItem != null && currentItem.isSameAs(Podcast38585_Episode.this.audioService.getCurrentItem())) {
                                Podcast38585_Episode.this.stopBlinking();
                            }
                        }
                        return;
                    }
                    // Without a playlist of its own the activity adopts the service's playlist,
                    // but only for player type 2 and only if the owner fields match this class.
                    // For example, if ownerClassName equals this class name, the playlist is taken
                    // and its current track shown.
                    Playlist serviceplaylist = Podcast38585_Episode.this.audioService.getPlaylist();
                    if (serviceplaylist != null && serviceplaylist.size() > 0 && Podcast38585_Episode.this.audioService.getPlayerType() == 2) {
                        String cn = Podcast38585_Episode.this.getClass().getName();
                        if (cn.equals(serviceplaylist.ownerClassName) || cn.contains(serviceplaylist.ownerName)) {
                            Podcast38585_Episode.this.playlist = serviceplaylist;
                            Podcast38585_Episode.this.showTrack(Podcast38585_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName name) {
                Podcast38585_Episode.this.audioServiceConnected = false;
                Podcast38585_Episode.this.audioService = null;
            }
        };
        this.cacheServiceConnection = new ServiceConnection() {
            public final void onServiceConnected(ComponentName name, IBinder service) {
                Podcast38585_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                // Marked bound even if get() returned null, so onStop still unbinds this
                // connection.
                Podcast38585_Episode.this.cacheServiceBound = true;
                if (Podcast38585_Episode.this.audioCacheService != null) {
                    // Selects the cache data file and preloads this screen's file; a LOADED
                    // broadcast for either name later refreshes the menu items.
                    Podcast38585_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
                    Podcast38585_Episode.this.audioCacheService.preloadFile("Podcast38585_cache.dat");
                    AudioItem item;
                    if (Podcast38585_Episode.this.playlist != null) {
                        item = Podcast38585_Episode.this.playlist.getItem(Podcast38585_Episode.this.trackIndex);
                        if (item != null) {
                            Podcast38585_Episode.this.updateStatusForFile(item.uri);
                            // If the audio service is already on this exact track, its live
                            // position is used rather than the stored cache position, so
                            // restoreCachedProgress is skipped.
                            boolean isSamePlaylist = Podcast38585_Episode.this.audioService != null
                                    && Podcast38585_Episode.this.playlist.isSamePlaylist(Podcast38585_Episode.this.audioService.getPlaylist())
                                    && Podcast38585_Episode.this.audioService.currentIndex == Podcast38585_Episode.this.trackIndex;
                            if (!isSamePlaylist) {
                                Podcast38585_Episode.this.restoreCachedProgress(item.uri);
                            }
                        }
                        Podcast38585_Episode.this.updateMenuItems();
                    }
                }
            }

            public final void onServiceDisconnected(ComponentName name) {
                Podcast38585_Episode.this.cacheServiceBound = false;
                Podcast38585_Episode.this.audioCacheService = null;
            }
        };
        // Toggles the current time label on and off so it blinks.
        this.blinker = new BlinkTimer(new Runnable() {
            public final void run() {
                // 0 makes the label visible and 4 hides it, picked from the blink flag; the flag
                // is then flipped for the next tick.
                int i = 0;
                if (Podcast38585_Episode.this.timeCurrentText != null) {
                    TextView timeView = Podcast38585_Episode.this.timeCurrentText;
                    if (!Podcast38585_Episode.this.timeBlinkVisible) {
                        i = 4;
                    }
                    timeView.setVisibility(i);
                    Podcast38585_Episode.this.timeBlinkVisible = !Podcast38585_Episode.this.timeBlinkVisible;
                }
            }
        });
        // Updates the seek bar once a second while the current track is playing.
        this.progressUpdater = new Runnable() {
            public final void run() {
                // Runs only while the service is playing or paused and the seek bar exists;
                // otherwise the loop ends without rescheduling.
                if (Podcast38585_Episode.this.seekBar != null && Podcast38585_Episode.this.audioService != null && (Podcast38585_Episode.this.audioService.isPlaying() || Podcast38585_Episode.this.audioService.isPaused())) {
                    boolean isPlaylistLoaded = false;
                    if (Podcast38585_Episode.this.playlist == null) {
                        isPlaylistLoaded = false;
                    } else if (Podcast38585_Episode.this.playlist.isSamePlaylist(Podcast38585_Episode.this.audioService.getPlaylist())) {
                        isPlaylistLoaded = true;
                    }
                    boolean isCurrentTrackActive = false;
                    // The seek bar moves only when the service's playlist and index both match the
                    // shown track, so another episode's position is never shown here.
                    if (isPlaylistLoaded && Podcast38585_Episode.this.audioService.currentIndex == Podcast38585_Episode.this.trackIndex) {
                        isCurrentTrackActive = true;
                    }
                    int pos;
                    if (isCurrentTrackActive) {
                        pos = Podcast38585_Episode.this.audioService.getPosition();
                        // A position of 0 or below shows 0 and "0:00"; for example 65000 ms gives
                        // progress 65000 and the text TimeFormatter.formatMillis(65000).
                        if (pos > 0) {
                            Podcast38585_Episode.this.seekBar.setProgress(pos);
                            Podcast38585_Episode.this.setCurrentTime(TimeFormatter.formatMillis(pos));
                        } else {
                            Podcast38585_Episode.this.seekBar.setProgress(0);
                            Podcast38585_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    // Reschedules itself one second later only while playing; after a pause the
                    // loop stops, and refreshPlaybackUi restarts it when playback resumes.
                    if (Podcast38585_Episode.this.audioService.isPlaying()) {
                        Podcast38585_Episode.this.seekBar.postDelayed(Podcast38585_Episode.this.progressUpdater, 1000);
                    }
                }
            }
        };
    }

    /**
     * Lazy lookup; onStop clears the field, so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * Prefers the cache service's status for the file and uses fallbackStatus when the service is
     * unbound or reports NONE. For example, a cached STREAMING wins over a PLAYING fallback, while
     * NONE turns into PLAYING.
     */
    private CacheStatus resolveStatus(String filename, CacheStatus fallbackStatus) {
        CacheStatus status = CacheStatus.NONE;
        if (this.audioCacheService != null) {
            status = this.audioCacheService.getStatus(filename);
        }
        if (status == CacheStatus.NONE) {
            return fallbackStatus;
        }
        return status;
    }

    private void applyToolbarColor(int toolbarColor) {
        int textColor;
        // -1 means "take the text colour from the toolbar theme"; if that theme attribute resolves
        // to 0, tintColor keeps its previous value.
        if (toolbarColor == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));
                this.tintColor = textColor;
            }
        } else {
            textColor = toolbarColor;
            this.tintColor = textColor;
        }
        // Play and pause icons are tinted with SRC_IN, so their shape keeps its alpha but every
        // visible pixel takes tintColor.
        ImageView buttonView = (ImageView) findViewById(R.id.play);
        if (buttonView != null) {
            buttonView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.tintColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(this.tintColor);
        }
        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null) {
            timeView.setTextColor(this.tintColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(this.tintColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(this.tintColor);
        }
    }

    private void startAndBindService(Intent intent) {
        // The service is started as well as bound, so playback goes on after onStop unbinds.
        startService(intent);
        // When already connected, the existing binding is reused and only the screen is refreshed;
        // otherwise onServiceConnected refreshes it after binding completes.
        if (this.audioServiceConnected) {
            refreshPlaybackUi();
            return;
        }
        this.audioServiceBinding = true;
        bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private static void addMenuItemIfMissing(ContextMenu menu, int menuItemId, int titleResId) {
        // onCreateContextMenu can reach the same id by more than one condition, so the lookup
        // prevents a duplicate entry.
        if (menu.findItem(menuItemId) == null) {
            menu.add(0, menuItemId, 0, titleResId);
        }
    }

    private void setStatusText(CacheStatus statusCode) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            // STOPPED and READY clear the status line; every other status shows its own label.
            if (statusCode == CacheStatus.STOPPED || statusCode == CacheStatus.READY) {
                this.statusText.setText("");
            } else {
                this.statusText.setText(statusCode.getLabel(this));
            }
        }
    }

    private void playTrack(PlaybackMode mode) {
        // Nothing happens without a playlist or when trackIndex is out of range, so the play
        // button does nothing before a track is shown.
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            // A bound service gets this playlist, player type 2 and autoplay before the PLAY
            // intent arrives, so the intent's index refers to this list.
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setAutoPlay(true);
            }
            AudioItem item = this.playlist.getItem(this.trackIndex);
            Intent playIntent;
            int seekTo;
            CacheStatus playStatus;
            if (item != null) {
                // Local files and live streams play at once. The seek-bar position in milliseconds
                // goes in the intent and into the cache service, so the track resumes there.
                if (item.isLocalFile() || item.isLiveStream()) {
                    playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                    seekTo = getSeekPosition();
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setIndex(item.uri, seekTo);
                    }
                    setStatusText(CacheStatus.PLAYING);
                    startAndBindService(playIntent);
                } else if (!item.isLocalFile() && item.isDownloadable()) {
                    // Remote downloadable items need the cache service to decide between cached
                    // play, streaming and download; without it only an error toast is shown.
                    if (this.audioCacheService == null) {
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    } else if (this.audioCacheService.isInCache(item.uri)) {
                        playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                        seekTo = getSeekPosition();
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
                        this.audioCacheService.setIndex(item.uri, seekTo);
                        playStatus = CacheStatus.PLAYING;
                        // A cached file normally shows PLAYING, but if the service is already
                        // streaming this same file the label says STREAMING.
                        if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isStreaming()) {
                            playStatus = CacheStatus.STREAMING;
                        }
                        setStatusText(playStatus);
                        startAndBindService(playIntent);
                    } else if (mode == PlaybackMode.STREAM) {
                        playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                        seekTo = getSeekPosition();
                        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
                        this.audioCacheService.setIndex(item.uri, seekTo);
                        playStatus = CacheStatus.STREAMING;
                        if (this.audioService != null && isCurrentFile(this.audioService.getCurrentItem().uri) && this.audioService.isPlayingFromCache()) {
                            playStatus = CacheStatus.PLAYING;
                        }
                        setStatusText(playStatus);
                        startAndBindService(playIntent);
                    } else if (canDownload(item.uri)) {
                        String url = item.uri;
                        if (url == null || url.length() <= 0) {
                            return;
                        }
                        // The position is stored before the download starts so playback can resume
                        // there later. A failed download call shows a toast, and missing external
                        // storage shows its own toast.
                        if (StorageUtils.isExternalStorageAvailable()) {
                            this.audioCacheService.setIndex(item.uri, getSeekPosition());
                            if (!this.audioCacheService.download(url, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                return;
                            }
                            return;
                        }
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        View targetView;
        int i = 0;
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsLayout == null) {
            this.buttonsLayout = findViewById(R.id.buttons);
        }
        // The whole buttons row acts as one toggle: while playing a tap pauses, otherwise a tap
        // plays.
        if (this.buttonsLayout != null) {
            targetView = this.buttonsLayout;
            View.OnClickListener clickListener = playing ? this.pauseClickListener : this.playClickListener;
            targetView.setOnClickListener(clickListener);
        }
        // While playing, the play button is hidden (8) and the pause button shown (0); when not
        // playing the two swap.
        targetView = this.playButton;
        if (targetView != null) {
            targetView = this.playButton;
            int i2 = playing ? 8 : 0;
            targetView.setVisibility(i2);
        }
        targetView = this.pauseButton;
        if (targetView != null) {
            targetView = this.pauseButton;
            if (!playing) {
                i = 8;
            }
            targetView.setVisibility(i);
        }
    }

    private boolean canDownload(String filename) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(filename);
        // Without the cache service the answer is false. QUEUED, DOWNLOADING, DOWNLOADED and
        // PLAYING also block a new download; any other status, such as NONE, CANCELLED or ERROR,
        // allows one.
        if (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING) {
            return false;
        }
        return true;
    }

    private void showTrack(int trackIndex) {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(trackIndex);
            if (item != null) {
                // trackIndex changes only for an existing item, and it is set first so
                // getCurrentFile and later helpers in this method use the new track.
                this.trackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String artistName = "";
                String date = "";
                // A parsable date is shown as a relative span against now with a one-minute
                // minimum resolution; an unparsable date string is shown as it is.
                if (item.date != null && item.date.length() > 0) {
                    Date dateObj = DateParser.parse(item.date);
                    Date now = new Date();
                    if (dateObj != null) {
                        date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), 60000, 327680).toString();
                    } else {
                        date = item.date;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The label takes a one-based position; index 2 in a five-item playlist passes
                    // 3 and 5 to the x_of_y string.
                    String s = getString(R.string.x_of_y, Integer.valueOf(this.trackIndex + 1), Integer.valueOf(this.playlist.size()));
                    if (trackView != null) {
                        trackView.setText(s);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else if (dateView != null) {
                    dateView.setVisibility(View.GONE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    if (description == null) {
                        description = getString(R.string.no_description);
                    }
                    descriptionView.setText(description);
                }
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                // artistName is set to "" above and not read from the item, so this test sends
                // control to the branch that hides the three artist views.
                if (artistName.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(artistName);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                updateStatusForFile(item.uri);
                String url = item.uri;
                CacheStatus status = this.audioCacheService != null ? this.audioCacheService.getStatus(url) : CacheStatus.NONE;
                // The download bar stays only while this file is DOWNLOADING, so switching tracks
                // never leaves another file's progress on screen.
                if (status != CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // Durations are in seconds and the seek bar works in milliseconds; a 1800 s
                // episode gets a max of 1800000. With no duration the previous max stays.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(item.duration * 1000);
                    }
                }
                // Applied after the range, so a stored position is not clamped to the old max.
                restoreCachedProgress(item.uri);
                // Menu state depends on the new trackIndex, so both menu helpers run after it has
                // changed.
                updateGotoTrackItem();
                updateMenuItems();
                // Mirrors the service state on screen. Playing refreshes and blinks, Paused stops
                // blinking, Stopped resets to zero and blinks, and Preparing blinks and shows
                // "buffering" for an uncached downloadable item.
                if (this.audioService != null) {
                    updatePlayPauseButtons(this.audioService.isPlaying());
                    PlaybackState audioServiceState = this.audioService.getState();
                    if (audioServiceState == PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (audioServiceState == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusText(CacheStatus.PAUSED);
                    } else if (audioServiceState == PlaybackState.Stopped) {
                        resetProgress();
                        startBlinking();
                        setStatusText(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (audioServiceState == PlaybackState.Preparing) {
                        startBlinking();
                        if (this.playlist != null) {
                            AudioItem prepareItem = this.playlist.getItem(this.trackIndex);
                            if (prepareItem != null && prepareItem.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isInCache(prepareItem.uri))) {
                                showStatus(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.analyticsId) + ")", "Show Track", title);
            }
        }
    }

    private boolean isPlaylistLoaded() {
        // True when the service's playlist is this playlist, whatever track it is on;
        // isCurrentTrackActive also requires the service index to equal trackIndex.
        if (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            return false;
        }
        return true;
    }

    private boolean isDownloadingOrQueued(String filename) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheStatus status = this.audioCacheService.getStatus(filename);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    private boolean isCurrentTrackActive() {
        // False if either side is missing, the playlists differ, or the service's current index is
        // not the shown track.
        return (this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.currentIndex != this.trackIndex) ? false : true;
    }

    private boolean isCurrentFile(String filename) {
        // A null or empty name never matches, so the "" from getCurrentFile with no track cannot
        // match a broadcast that lacks a file name.
        return filename != null && filename.length() > 0 && filename.equals(getCurrentFile());
    }

    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null) {
            boolean isPlaylistActive = false;
            // Pause only acts on the shown track; it never pauses a different episode the service
            // happens to be playing.
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
                isPlaylistActive = true;
            }
            if (isPlaylistActive) {
                if (this.audioCacheService != null) {
                    // The cache status becomes PAUSED before the PAUSE intent is sent, so a status
                    // read in between already sees the pause.
                    this.audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
                }
                startService(new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    private void showStatus(String message) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusText != null) {
            this.statusText.setText(message);
        }
    }

    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void updateStatusForFile(String filename) {
        if (this.audioCacheService != null) {
            setStatusText(this.audioCacheService.getStatus(filename));
        }
    }

    /**
     * Returns the shown item's uri, or "" when there is no playlist or the index has no item.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            if (currentItem != null) {
                return currentItem.uri;
            }
        }
        return "";
    }

    private void restoreCachedProgress(String filename) {
        if (this.audioCacheService != null) {
            int position = this.audioCacheService.getIndex(filename);
            // Only positive stored positions are applied; 0 leaves the seek bar and time label
            // untouched.
            if (position > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String time) {
        if (this.timeTotalText == null) {
            this.timeTotalText = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalText != null) {
            this.timeTotalText.setText(time);
        }
    }

    private void updateGotoTrackItem() {
        if (this.gotoCurrentTrackItem != null) {
            boolean visible = this.gotoCurrentTrackItem.isVisible();
            // Shown only when the service is bound, a track is shown, the service has this
            // playlist, and the playlist's current track is a different one. The menu is
            // invalidated only when visibility changes.
            boolean showMenuItem = this.audioService != null && this.trackIndex != -1 && isPlaylistLoaded() && (this.playlist == null || this.playlist.getCurrentIndex() != this.trackIndex);
            if (visible != showMenuItem) {
                this.gotoCurrentTrackItem.setVisible(showMenuItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (this.timeCurrentText == null) {
            this.timeCurrentText = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentText != null) {
            this.timeCurrentText.setText(time);
        }
    }

    private void updateMenuItems() {
        boolean requiresInvalidate = false;
        boolean wasVisible;
        // Without the cache service or a playlist all three download items are hidden, since none
        // of them can act.
        if (this.audioCacheService == null || this.playlist == null) {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                requiresInvalidate = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                requiresInvalidate = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                requiresInvalidate = true;
            }
        } else {
            String currentFile = getCurrentFile();
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            // Download and cancel need a downloadable item that is not cached yet. Download also
            // needs canDownload, cancel needs status DOWNLOADING, and delete needs the file to be
            // cached.
            boolean showMenuItem = currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isInCache(currentFile);
            if (this.downloadItem != null) {
                wasVisible = this.downloadItem.isVisible();
                boolean showMenuItem2 = showMenuItem && canDownload(currentFile);
                if (wasVisible != showMenuItem2) {
                    this.downloadItem.setVisible(showMenuItem2);
                    requiresInvalidate = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                wasVisible = this.cancelDownloadItem.isVisible();
                boolean showMenuItem3 = showMenuItem && this.audioCacheService != null && this.audioCacheService.getStatus(currentFile) == CacheStatus.DOWNLOADING;
                if (wasVisible != showMenuItem3) {
                    this.cancelDownloadItem.setVisible(showMenuItem3);
                    requiresInvalidate = true;
                }
            }
            if (this.deleteItem != null) {
                wasVisible = this.deleteItem.isVisible();
                showMenuItem = currentItem != null && currentItem.isDownloadable() && this.audioCacheService.isInCache(getCurrentFile());
                if (wasVisible != showMenuItem) {
                    this.deleteItem.setVisible(showMenuItem);
                    requiresInvalidate = true;
                }
            }
        }
        // The menu is rebuilt only when at least one item changed visibility, which avoids extra
        // invalidations from frequent broadcasts.
        if (requiresInvalidate) {
            supportInvalidateOptionsMenu();
        }
    }

    private void resetProgress() {
        if (getSeekBar() != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up fresh on every call rather than through getSeekBar, so a
        // cleared field is always refilled here.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean isPlaylistLoaded;
            int position;
            if (this.playlist == null) {
                isPlaylistLoaded = false;
            } else if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) {
                isPlaylistLoaded = true;
            } else {
                isPlaylistLoaded = false;
            }
            // With the service prepared on this track, the bar range and labels come from the live
            // player in milliseconds and the one-second updater is started if it is playing.
            if (this.audioService.isPrepared() && isPlaylistLoaded) {
                this.seekBar.setMax(this.audioService.getDuration());
                position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                // A duration of 0 or less shows "0:00" as the total, so an unknown length is never
                // formatted.
                position = this.audioService.getDuration();
                String str = "0:00";
                if (position > 0) {
                    str = TimeFormatter.formatMillis(position);
                }
                setTotalTime(str);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                AudioItem item = null;
                if (this.playlist != null) {
                    item = this.playlist.getItem(this.trackIndex);
                }
                // When the service is not on this track, the saved cache position is shown
                // instead; with no cache service or item the bar goes to 0 and the time label is
                // left as it was.
                if (this.audioCacheService == null || item == null) {
                    this.seekBar.setProgress(0);
                } else {
                    position = this.audioCacheService.getIndex(item.uri);
                    if (position > 0) {
                        this.seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            // A new listener is set on each refresh, replacing the old one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act. Playback seeks only when this is the active track, but
                    // the time label and the stored cache position are updated either way, so the
                    // next play starts from the dragged point.
                    if (fromUser && Podcast38585_Episode.this.audioService != null) {
                        boolean isCurrentTrackActive;
                        if (Podcast38585_Episode.this.playlist == null || !Podcast38585_Episode.this.playlist.isSamePlaylist(Podcast38585_Episode.this.audioService.getPlaylist()) || Podcast38585_Episode.this.audioService.currentIndex != Podcast38585_Episode.this.trackIndex) {
                            isCurrentTrackActive = false;
                        } else {
                            isCurrentTrackActive = true;
                        }
                        if (isCurrentTrackActive) {
                            Podcast38585_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast38585_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (Podcast38585_Episode.this.audioCacheService != null) {
                            Podcast38585_Episode.this.audioCacheService.setIndex(Podcast38585_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }
            });
            // The pause button appears only if the service is playing this playlist's shown track;
            // otherwise the play button is shown.
            if (this.audioService.isPlaying() && isPlaylistLoaded) {
                updatePlayPauseButtons(true);
            } else {
                updatePlayPauseButtons(false);
            }
        }
    }

    private void stopBlinking() {
        if (this.blinker != null) {
            this.blinker.stop();
        }
    }

    private void startBlinking() {
        // Needs the time label to be found already (setCurrentTime finds it); the label is made
        // visible when blinking begins so it does not start hidden.
        if (this.blinker != null && this.timeCurrentText != null) {
            this.blinker.start();
            this.timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38585_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return true;
    }

    protected boolean isParentReachable() {
        return navHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish is called before the default back handling, so this activity closes even if the
     * parent class handles back differently.
     */
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Ids 11 to 19 are the entries added in onCreateContextMenu. Cases that break fall through
        // to the play analytics event at the end; cases that return skip it.
        switch (item.getItemId()) {
            // Download and play: a pending play intent is built with a request code from
            // RequestCodes.next() and passed to the download, so playback can start when the file
            // arrives.
            case 11:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                    if (audioItem != null) {
                        int requestCode2 = RequestCodes.next();
                        PendingIntent playIntent = Podcast38585.createPlayIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode2);
                        // With the cache service bound the download is started directly; otherwise
                        // a DOWNLOAD intent with the same uri and autoplay extras starts the
                        // service.
                        if (this.audioCacheService != null) {
                            this.audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        } else {
                            intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            // Plain download without autoplay, either through the bound cache service or through a
            // DOWNLOAD intent.
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Cancel only works through a bound cache service; without one the tap is consumed and
            // nothing happens.
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            // Stream forces STREAM mode, while the play entry (15) uses the user's preferred mode.
            case 14:
                playTrack(PlaybackMode.STREAM);
                break;
            case 15:
                playTrack(this.playbackMode);
                break;
            // Pause and stop act only when the service is on this track or playlist, so another
            // screen's playback is left alone.
            case 16:
                if (!isCurrentTrackActive()) {
                    return true;
                }
                pausePlayback();
                return true;
            case 17:
                if (!isPlaylistLoaded()) {
                    return true;
                }
                startService(new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                return true;
            // Rewind seeks the service to 0 and clears the stored position of the playlist's
            // current item. The seek bar is reset only when that item is the shown track.
            case 18:
                if (isPlaylistLoaded()) {
                    this.audioService.seekTo(0);
                    if (!(this.audioCacheService == null || this.playlist == null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setIndex(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Delete uses the bound cache service or, without it, a DELETE intent; the DELETED
            // broadcast then updates the screen.
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast38585");
        return true;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38585_activity_title);
        // The controls stub is inflated with the episode_controls layout; if inflation yields
        // nothing the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View customPlayControls = stub.inflate();
            if (customPlayControls == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is registered for the context menu, so a long press opens the menu built in
        // onCreateContextMenu.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsLayout == null) {
            this.buttonsLayout = findViewById(R.id.buttons);
        }
        if (this.buttonsLayout != null) {
            registerForContextMenu(this.buttonsLayout);
        }
        // The analytics index is looked up only once per instance.
        if (this.analyticsId == -1) {
            this.analyticsId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38585");
        }
        // The restored index is shown here only if a playlist is already set; otherwise onStart
        // shows it after loading the playlist.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (!(this.playlist == null || this.trackIndex == -1)) {
                showTrack(this.trackIndex);
            }
        }
        // Takes the playlist from the manager and the index from the launching intent when a
        // playlist exists but no track has been chosen yet.
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast38585_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }
        // setVolumeControlStream(3) ties the volume keys to that audio stream while this screen is
        // in front, and applyToolbarColor(-1) tints from the toolbar theme.
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        setVolumeControlStream(3);
        applyToolbarColor(-1);
    }

    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            // Without the cache service or a playlist the menu gets only its header; every entry
            // needs both.
            if (!(this.audioCacheService == null || this.playlist == null)) {
                boolean canStream;
                AudioItem audioItem = this.playlist.getItem(this.trackIndex);
                // The first branch covers items that are not downloadable or are already cached,
                // where only play, pause and stop apply. The second branch covers remote items not
                // yet cached, which add download, cancel and stream entries.
                if (audioItem == null || !audioItem.isDownloadable() || this.audioCacheService.isInCache(getCurrentFile())) {
                    if (this.audioService == null) {
                        if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        if (!isCurrentTrackActive() || !this.audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
                        }
                        if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                        }
                        if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                            addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                } else {
                    // Download entries appear only when downloads are enabled and canDownload
                    // allows it; cancel appears while the file is queued or downloading.
                    if (downloadsEnabled && canDownload(getCurrentFile())) {
                        addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isDownloadingOrQueued(getCurrentFile())) {
                        addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    // Stream is offered unless the file is already streaming, downloading,
                    // downloaded, playing or paused.
                    String currentFile = getCurrentFile();
                    if (this.audioCacheService == null) {
                        canStream = false;
                    } else {
                        CacheStatus status = this.audioCacheService.getStatus(currentFile);
                        if (status == CacheStatus.STREAMING || status == CacheStatus.DOWNLOADING || status == CacheStatus.DOWNLOADED || status == CacheStatus.PLAYING || status == CacheStatus.PAUSED) {
                            canStream = false;
                        } else {
                            canStream = true;
                        }
                    }
                    if (canStream) {
                        addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && this.audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                // Rewind is offered only when the seek bar is past 0; delete is offered only when
                // the file is in the cache.
                if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                    addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (this.audioCacheService.isInCache(getCurrentFile())) {
                    addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References to the menu items are kept so updateMenuItems and onPrepareOptionsMenu can
        // change their visibility later.
        this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        // With sharing disabled the share item is removed; otherwise it gets action mode 2 and the
        // share icon.
        if (!this.shareEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(2);
                if (mi != null) {
                    mi.setShowAsAction(2);
                    mi.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The parent's three-argument method finishes menu creation, and its result is returned.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected void onDestroy() {
        super.onDestroy();
    }

    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            // The new intent replaces the old one so later getIntent calls, as in onStart, read
            // the new TRACK_INDEX.
            setIntent(intent);
            // Keeps the current playlist when the manager has none; an index of -1 leaves the
            // shown track unchanged.
            Playlist newPlaylist = Podcast38585_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                this.playlist = newPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Shows the playlist's current track, or toasts when there is no current track or no
            // playlist.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            // Preferences and share only set an intent and break; the shared startActivity after
            // the switch launches it.
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.share:
                // The shared text is "<title> (<artist>, <album>, <date>) <url>", leaving out
                // missing parts. With no artist, album or date it is "<title> <url>". Without a
                // playlist or item, only the screen title is shared.
                String text = "";
                // For example, title "Ep", artist "A", album "B" and no date give "Ep (A, B)
                // <uri>"; a date that fails to parse is left out.
                String title = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem item2 = this.playlist.getItem(this.trackIndex);
                    if (item2 != null) {
                        String artist = item2.artist;
                        String album = item2.album;
                        String date = item2.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            text = item2.title + " (";
                            if (hasArtist) {
                                text = text + artist;
                                if (hasAlbum) {
                                    text = text + ", " + album;
                                }
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), 524304);
                                    }
                                }
                            } else if (hasAlbum) {
                                text = text + album;
                                if (hasDate) {
                                    Date dateObj = DateParser.parse(date);
                                    if (dateObj != null) {
                                        text = text + ", " + DateUtils.formatDateTime(this, dateObj.getTime(), 524304);
                                    }
                                }
                            } else if (hasDate) {
                                Date dateObj = DateParser.parse(date);
                                if (dateObj != null) {
                                    text = text + DateUtils.formatDateTime(this, dateObj.getTime(), 524304);
                                }
                            }
                            text = text + ")";
                        } else {
                            text = item2.title;
                        }
                        text = text + " ";
                        text = text + item2.uri;
                    } else {
                        text = title;
                    }
                } else {
                    text = title;
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                // The composed text is placed inside the listening_to string and sent as a
                // plain-text SEND intent.
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, text));
                break;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistLoaded()) {
                    this.audioService.seekTo(0);
                    if (!(this.audioCacheService == null || this.playlist == null)) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setIndex(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                if (isPlaylistLoaded()) {
                    startService(new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        startActivity(intent);
        return true;
    }

    protected void onPause() {
        super.onPause();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared. Go-to-current is visible when the service has this
        // playlist and its current index is set and differs from the shown track.
        if (this.gotoCurrentTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean isSamePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentTrackIndex = this.playlist.getCurrentIndex();
                this.gotoCurrentTrackItem.setVisible(isSamePlaylist && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
            } else {
                this.gotoCurrentTrackItem.setVisible(false);
            }
        }
        // Download items are recomputed here on every preparation. Cancel appears for queued or
        // downloading files, and all three are hidden when downloads are disabled or a service or
        // playlist is missing.
        if (downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem currentItem = this.playlist.getItem(this.trackIndex);
            boolean showMenuItem = currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isInCache(currentFile);
            boolean visible;
            if (this.downloadItem != null) {
                visible = showMenuItem && canDownload(currentFile);
                this.downloadItem.setVisible(visible);
            }
            if (this.cancelDownloadItem != null) {
                visible = showMenuItem && isDownloadingOrQueued(currentFile);
                this.cancelDownloadItem.setVisible(visible);
            }
            if (this.deleteItem != null) {
                visible = currentItem != null && currentItem.isDownloadable() && this.audioCacheService.isInCache(getCurrentFile());
                this.deleteItem.setVisible(visible);
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    protected void onResume() {
        super.onResume();
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under "Track", the key onCreate reads back.
        outState.putInt("Track", this.trackIndex);
    }

    protected void onStart() {
        super.onStart();
        // The playlist is loaded on each start if missing. A known trackIndex is shown again;
        // otherwise the intent's TRACK_INDEX is used when it is not -1.
        if (this.playlist == null) {
            this.playlist = Podcast38585_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            int index;
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }
        // The preferred mode is reread on each start, so a change made in preferences takes effect
        // when returning to this screen.
        this.playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is only bound here, not started; startAndBindService starts it once
        // the user plays.
        if (!(this.audioServiceConnected || this.audioServiceBinding)) {
            this.audioServiceBinding = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started and then bound so it can outlive this screen. The else
        // branch reselects the cache files when the connection is still live.
        if (!(this.cacheServiceBound || this.cacheServiceBinding)) {
            this.cacheServiceBinding = true;
            Intent cacheServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, this.cacheServiceConnection, 65);
        } else if (this.cacheServiceBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast38585_cache.dat");
        }
        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and clears them, so each start registers once.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, downloaderFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        // The bind above completes later, so while audioService is still null this call ends after
        // finding the seek bar; onServiceConnected runs it again.
        refreshPlaybackUi();
    }

    protected void onStop() {
        super.onStop();
        // The cache is saved before the reference is dropped, while audioCacheService may still
        // point at the bound service.
        AudioCacheService.saveCache(this, this.audioCacheService);
        // Unbinds if a bind is pending or connected, and clears the flags so the next onStart
        // binds again.
        if (this.audioServiceConnected || this.audioServiceBinding) {
            unbindService(this.audioServiceConnection);
            this.audioServiceConnected = false;
            this.audioServiceBinding = false;
            this.audioService = null;
        }
        if (this.cacheServiceBound || this.cacheServiceBinding) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
            this.cacheServiceBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        // The status view and seek bar are cleared so they are looked up again after a restart;
        // the other cached views keep their references.
        this.statusText = null;
        this.seekBar = null;
    }

    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 leaves the control and header colours as they are; the text colour is
        // applied in every case, and -1 falls back to the toolbar theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            // Handles state, position, track and error broadcasts from the audio service;
            // now-playing text changes are ignored.
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
                // Applies only to player type 2 when the playlist's current index is the shown
                // track and the broadcast item matches that playlist item.
                boolean isSameItem = playerType == 2 && Podcast38585_Episode.this.playlist != null && currentItem != null && Podcast38585_Episode.this.playlist.getCurrentIndex() == Podcast38585_Episode.this.trackIndex && currentItem.isSameAs(Podcast38585_Episode.this.playlist.getCurrentItem());
                if (isSameItem) {
                    // The state string must name a PlaybackState constant; each state updates the
                    // buttons, blinking and status as showTrack does.
                    AudioService.PlaybackState playbackState = PlaybackState.valueOf(state);
                    Podcast38585_Episode.this.updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        Podcast38585_Episode.this.refreshPlaybackUi();
                        Podcast38585_Episode.this.startBlinking();
                        Podcast38585_Episode.this.setStatusText(Podcast38585_Episode.this.resolveStatus(Podcast38585_Episode.this.getCurrentFile(), CacheStatus.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        Podcast38585_Episode.this.stopBlinking();
                        Podcast38585_Episode.this.setStatusText(CacheStatus.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        Podcast38585_Episode.this.resetProgress();
                        Podcast38585_Episode.this.startBlinking();
                        Podcast38585_Episode.this.setStatusText(Podcast38585_Episode.this.resolveStatus(Podcast38585_Episode.this.getCurrentFile(), CacheStatus.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        Podcast38585_Episode.this.startBlinking();
                        if (Podcast38585_Episode.this.playlist != null) {
                            AudioItem item = Podcast38585_Episode.this.playlist.getItem(Podcast38585_Episode.this.trackIndex);
                            if (item != null && item.isDownloadable() && (Podcast38585_Episode.this.audioCacheService == null || !Podcast38585_Episode.this.audioCacheService.isInCache(item.uri))) {
                                Podcast38585_Episode.this.showStatus(Podcast38585_Episode.this.getString(R.string.buffering));
                                return;
                            }
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                    if (AudioService.PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        Podcast38585_Episode.this.updateGotoTrackItem();
                        return;
                    }
                    return;
                }
                // A state change for any other item or player resets this screen to zero, shows
                // the play button and starts the time blinking.
                Podcast38585_Episode.this.resetProgress();
                Podcast38585_Episode.this.updatePlayPauseButtons(false);
                Podcast38585_Episode.this.startBlinking();
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions for the shown file move the seek bar and label and are saved in the
                // cache so they survive a restart.
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (Podcast38585_Episode.this.isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    if (Podcast38585_Episode.this.getSeekBar() != null) {
                        Podcast38585_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast38585_Episode.this.setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (Podcast38585_Episode.this.audioCacheService != null) {
                        Podcast38585_Episode.this.audioCacheService.setIndex(file, seekPosition);
                    }
                }
            } else if (!"com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                    // Shows the new track only when its index differs from the one on screen,
                    // which avoids redoing the same view.
                    int trackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
                    if (trackIndex != Podcast38585_Episode.this.trackIndex) {
                        Podcast38585_Episode.this.showTrack(trackIndex);
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action) && Podcast38585_Episode.this.audioService != null) {
                    // Errors show the ERROR status only while the audio service is bound.
                    Podcast38585_Episode.this.setStatusText(CacheStatus.ERROR);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename;
            // A LOADED broadcast counts only for the two cache files this screen selected; either
            // one can change the cache state behind the menu items.
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38585_cache.dat"))) {
                    Podcast38585_Episode.this.updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download starting for the shown file refreshes the menu, so cancel can appear.
                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                if (filename.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    Podcast38585_Episode.this.updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Finished downloads and files already cached are handled the same way: the
                // progress bar is hidden, the menu refreshed and DOWNLOADED shown.
                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    Podcast38585_Episode.this.hideDownloadProgress();
                    Podcast38585_Episode.this.updateMenuItems();
                    Podcast38585_Episode.this.setStatusText(CacheStatus.DOWNLOADED);
                    // When the audio service is on this track, the live position is stored with
                    // the DOWNLOADED status, so a later cached play resumes where streaming was.
                    if (Podcast38585_Episode.this.audioCacheService != null && Podcast38585_Episode.this.playlist != null) {
                        int position;
                        // -1 stands for "no position known" when the audio service is unbound or
                        // is not on the shown track. In that case only the status is stored, and a
                        // getPosition result of -1 takes the same path.
                        if (Podcast38585_Episode.this.isCurrentTrackActive()) {
                            position = Podcast38585_Episode.this.audioService.getPosition();
                        } else {
                            position = -1;
                        }
                        // For example, a position of 42000 saves index 42000 together with
                        // DOWNLOADED, while -1 saves only the status.
                        if (position != -1) {
                            Podcast38585_Episode.this.audioCacheService.setIndexAndStatus(filename, position, CacheStatus.DOWNLOADED);
                            return;
                        }
                        Podcast38585_Episode.this.audioCacheService.setStatus(filename, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                // After the shown file is deleted, a deleted notice and toast appear; 4500 ms
                // later the status line shows playback or cache status again and the menu is
                // refreshed.
                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    Podcast38585_Episode.this.showStatus(context.getString(R.string.status_deleted));
                    // The delayed task reads the service fields when it runs, so it sees whatever
                    // is bound 4.5 s later, not at deletion time.
                    if (Podcast38585_Episode.this.handler != null) {
                        // Shows the regular status again after the deleted notice.
                        Podcast38585_Episode.this.handler.postDelayed(new Runnable() {
                            public final void run() {
                                if (Podcast38585_Episode.this.audioService != null) {
                                    if (Podcast38585_Episode.this.audioService.isPlaying()) {
                                        Podcast38585_Episode.this.setStatusText(CacheStatus.PLAYING);
                                    } else if (Podcast38585_Episode.this.audioService.isPaused()) {
                                        Podcast38585_Episode.this.setStatusText(CacheStatus.PAUSED);
                                    } else if (Podcast38585_Episode.this.audioCacheService != null) {
                                        Podcast38585_Episode.this.setStatusText(Podcast38585_Episode.this.audioCacheService.getStatus(Podcast38585_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast38585_Episode.this.audioCacheService != null) {
                                    Podcast38585_Episode.this.setStatusText(Podcast38585_Episode.this.audioCacheService.getStatus(Podcast38585_Episode.this.getCurrentFile()));
                                }
                                Podcast38585_Episode.this.updateMenuItems();
                            }
                        }, 4500);
                    }
                    // The toast appears whether or not the delayed status task was posted.
                    Toast.makeText(Podcast38585_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                // A cancelled download of the shown file shows CANCELLED and updates the menu.
                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    Podcast38585_Episode.this.setStatusText(CacheStatus.CANCELLED);
                    Podcast38585_Episode.this.updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                // A non-empty error message is shown in the error_message format; otherwise the
                // generic ERROR label appears.
                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast38585_Episode.this.setStatusText(CacheStatus.ERROR);
                    } else {
                        Podcast38585_Episode.this.showStatus(context.getString(R.string.error_message, errorMessage));
                    }
                    Podcast38585_Episode.this.updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the status as a CacheStatus name; a null status string is
                // ignored.
                filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
                    if (statusString != null) {
                        // valueOf maps the string straight to the enum constant before the label
                        // and menu update.
                        Podcast38585_Episode.this.setStatusText(CacheStatus.valueOf(statusString));
                        Podcast38585_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String progressText;
            // Progress for the shown file. A known total shows "x of y" text and a progress bar;
            // an unknown total (0 or less) shows only the bytes so far.
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    long downloadSize = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
                    long totalSize = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
                    if (totalSize > 0) {
                        progressText = TimeFormatter.formatByteProgress(context, downloadSize, totalSize, context.getString(R.string.downloading_x_of_y_bytesize));
                        Podcast38585_Episode.this.showStatus(progressText);
                        // Both byte counts go through the same TimeFormatter conversion, so
                        // progress and max share a scale for the ProgressBar.
                        int progress = TimeFormatter.toProgressUnits(downloadSize);
                        int max = TimeFormatter.toProgressUnits(totalSize);
                        if (Podcast38585_Episode.this.downloadProgress == null) {
                            Podcast38585_Episode.this.downloadProgress = (ProgressBar) Podcast38585_Episode.this.findViewById(R.id.download_progress);
                        }
                        if (Podcast38585_Episode.this.downloadProgress != null) {
                            Podcast38585_Episode.this.downloadProgress.setMax(max);
                            Podcast38585_Episode.this.downloadProgress.setProgress(progress);
                            // The bar shows until progress reaches max, then hides itself.
                            Podcast38585_Episode.this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : 8);
                        }
                    } else {
                        // With no total, only the downloaded size is shown and the progress bar is
                        // left untouched.
                        progressText = TimeFormatter.formatSize(context, downloadSize, context.getString(R.string.downloading_x_bytesize));
                        Podcast38585_Episode.this.showStatus(progressText);
                    }
                    Podcast38585_Episode.this.updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancellation of the shown file's download clears the bar and shows CANCELLED.
                progressText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (progressText != null && progressText.length() > 0 && progressText.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    Podcast38585_Episode.this.setStatusText(CacheStatus.CANCELLED);
                    Podcast38585_Episode.this.hideDownloadProgress();
                    Podcast38585_Episode.this.updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                progressText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (progressText != null && progressText.length() > 0 && progressText.equals(Podcast38585_Episode.this.getCurrentFile())) {
                    // Errors show the service message when present, or the ERROR label; the
                    // progress bar is hidden and the menu refreshed either way.
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    if (errorMessage == null || errorMessage.length() <= 0) {
                        Podcast38585_Episode.this.setStatusText(CacheStatus.ERROR);
                    } else {
                        progressText = context.getString(R.string.error_message, errorMessage);
                        Podcast38585_Episode.this.showStatus(progressText);
                    }
                    Podcast38585_Episode.this.hideDownloadProgress();
                    Podcast38585_Episode.this.updateMenuItems();
                }
            }
        }
    }
}
