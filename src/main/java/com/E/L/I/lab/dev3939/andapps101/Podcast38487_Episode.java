/*
 * Shows one podcast episode from a shared playlist and controls its playback, streaming and
 * offline caching through two bound services: an audio player and an audio cache. onStart picks
 * the playlist and track, binds both services and registers three local broadcast receivers.
 * onStop saves the cache, unbinds and unregisters, so code that depends on a service checks for
 * null references. loadTrack fills the views and restores the stored resume position. The service
 * connections, the receivers and a one-second progress runnable then keep the seek bar, status
 * line, buttons and menus in step with the services. User actions become direct service calls when
 * a service is bound, or start-service intents that carry the track URI when it is not.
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

import com.E.L.I.lab.dev3939.andapps101.AndromoActivity.NavigationChecker;
import com.E.L.I.lab.dev3939.andapps101.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps101.CacheItem.CacheStatus;

import java.util.Date;

/**
 * The episode on screen is identified by the playlist plus trackIndex. Status updates and
 * broadcasts are matched against that pair, or against the item's URI returned by getCurrentFile.
 */
public class Podcast38487_Episode extends AndromoActivity {
    /**
     * Static and true in this code, so the download entries in both menus depend only on service
     * state and the file's cache status.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static NavigationChecker parentChecker = new NavigationChecker();
    /**
     * serviceBound turns true only in onServiceConnected. serviceBinding turns true as soon as
     * bindService is requested, so onStart does not bind a second time while a connection is
     * pending. onStop unbinds if either flag is set and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * Same pair of flags for the cache service, set in onStart and the cache connection and
     * cleared in onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    /**
     * Background colour from the toolbar swatch, painted onto the controls container and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * Flipped by the blink runnable on each tick, so the current-time text alternates between
     * visible and invisible.
     */
    private boolean timeVisible;
    /**
     * Replaced by the playlist manager's current playlist in onStart and onNewIntent, or by the
     * service's instance when the service connects.
     */
    private Playlist playlist;
    /**
     * -1 means no track has been loaded. onStart uses it to choose between an index kept across a
     * restart and the TRACK_INDEX intent extra.
     */
    private int trackIndex = -1;
    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean shareEnabled = false;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every visibility update
     * checks them before use.
     */
    private MenuItem gotoItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The receivers are registered on this local manager, so they only see broadcasts sent through
     * the same manager inside the app process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Views are looked up lazily on first use. onStop drops statusText and seekBar so the next
     * lookup finds the current view again.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView statusText;
    private TextView totalTimeText;

    private View buttonsView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Overwritten in onStart from the preference default. It decides whether tapping play streams
     * an uncached downloadable file or starts a download.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM; // Default playback mode is streaming
    /**
     * Created with the activity; it carries the delayed status restore that follows a cache
     * deletion.
     */
    private final Handler handler = new Handler();
    /**
     * Initial tint for icons and text; applyToolbarColor replaces it with the theme text colour or
     * the swatch contrast colour.
     */
    private int tintColor = 0xdfffffff;

    /**
     * Each receiver field is non-null only while registered: onStart creates and registers it when
     * null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set from the binder when the service connects; nulled on disconnect and in onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * Blinks the current-time text. It is started for Playing, Stopped and Preparing states and
     * stopped for Paused, through startBlinking and stopBlinking.
     */
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // currentTimeText is found lazily and may still be null when the timer fires.
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * Self-rescheduling poll of the service position, once a second. It runs only while the
     * service is playing or paused. It moves the bar only when the service is on this playlist and
     * track, and it re-posts itself only while playing, so a pause or stop ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null)
                if (audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                    boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()); // Make sure UI is on same playlist as service
                    boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex; // Make sure this track is the current one
                    if (sameTrack) { // Make sure track is current one
                        // The position is in milliseconds, the same unit as the bar's maximum. For
                        // example, 65000 sets the bar to 65000 and shows formatMillis(65000). Zero
                        // or a negative value shows 0:00.
                        int duration = audioService.getPosition();
                        if (duration > 0) {
                            seekBar.setProgress(duration);
                            setCurrentTime(TimeFormatter.formatMillis(duration));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
        }
    };
    /**
     * One instance of each listener; updateControls swaps them on the buttons container, so a tap
     * anywhere on it plays or pauses to match the current state.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Index of the parent podcast screen, looked up once in onCreate. loadTrack uses it to name
     * the analytics category.
     */
    int categoryId = -1;
    /**
     * When the audio service connects, this reconciles the screen's playlist with the service's
     * playlist and refreshes the seek bar and menus.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            // When the binder yields no service, nothing is marked bound and the screen keeps its
            // state.
            if (audioService == null)
                return;
            serviceBound = true;
            updateSeekBar();
            // There are three cases. If the service has no playlist, it adopts ours. If it holds
            // the same playlist, we take the service's instance so both share one current index
            // and state. If it holds another playlist but is not preparing, playing or paused,
            // ours replaces it. A different playlist that is still active is left alone.
            if (playlist != null) { // If playlist is specified in activity
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist); // Pass on UI's playlist to service
                    // 2 is the player type this screen also sends as PLAYER_TYPE and requires in
                    // STATE_CHANGED broadcasts.
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(servicePlaylist)) { // UI and service on same playlist
                    playlist = servicePlaylist;
                } else if (servicePlaylist.state != PlaybackState.Preparing && servicePlaylist.state != PlaybackState.Playing && servicePlaylist.state != PlaybackState.Paused) { // Service is idle on a different list
                    audioService.setPlaylist(playlist); // Pass on UI's playlist to service
                    audioService.playerType = 2;
                }
                // Menu visibility depends on the service and the playlist, both of which may have
                // just changed.
                supportInvalidateOptionsMenu(); // refresh menu items
                // If the service is paused on the very track shown, the time stops blinking so it
                // reads as a held position.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.state == PlaybackState.Paused) {
                    AudioItem uiTrack = playlist.getCurrentItem();
                    if (uiTrack != null && uiTrack.isSameAs(audioService.getCurrentItem()))
                        stopBlinking();
                }
            } else { // If playlist not specified, load from service
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.playerType == 2) {
                    // Check if UI can handle this playlist
                    String myClassName = Podcast38487_Episode.this.getClass().getName();
                    if (myClassName.equals(servicePlaylist.ownerClassName) || myClassName.contains(servicePlaylist.ownerName)) { // Make sure this activity or its parent can handle the playlist
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };
    /**
     * When the cache service connects, it points the cache at the shared audio_cache.dat file and
     * preloads this podcast's own file. It then refreshes the status, resume position and menu
     * items for the track shown.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            if (audioCacheService != null) {
                // The same two file names are set again in onStart and are the only ones the
                // LOADED broadcast handler reacts to.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38487_cache.dat");
                // Update UI with cache info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);
                        // The stored resume position is applied only when the service is not on
                        // this track; otherwise the live position from updateSeekBar and
                        // progressUpdater takes priority.
                        if (audioService == null || !(playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) // Only update offset if UI is not playing
                            updateProgressFromCache(item.uri);
                    }
                    updateCacheMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * onStop clears the field, so the next call after a restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        return seekBar;
    }

    /**
     * Uses the cache service's status and falls back when the service is unbound or reports NONE.
     * For example, with PLAYING as the fallback, DOWNLOADED stays DOWNLOADED while NONE becomes
     * PLAYING.
     */
    private CacheStatus resolveCacheState(String filename, CacheStatus fallback) {
        CacheStatus cacheStatus = CacheStatus.NONE;
        if (audioCacheService != null) {
            cacheStatus = audioCacheService.getStatus(filename);
        }
        return cacheStatus != CacheStatus.NONE ? cacheStatus : fallback;
    }

    /**
     * A color of -1 means the tint is taken from the text colour of the toolbar_theme attribute;
     * if that attribute resolves to 0, the previous tint stays. Any other value is used as the
     * tint directly. SRC_IN keeps each icon's shape and replaces its colour.
     */
    private void applyToolbarColor(int color) {
        int customColor = -1;
        if (color == customColor) {
            int i = R.attr.toolbar_theme;
            int resId = ThemeUtils.getAttributeResourceId(this, i);
            if (resId != 0) {
                customColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                tintColor = customColor;
            }
        } else {
            tintColor = color;
        }
        // Set tint color on the control icons and text views
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(tintColor);
        }
        TextView statusView = (TextView) findViewById(R.id.status_text);
        if (statusView != null) {
            statusView.setTextColor(tintColor);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(tintColor);
        }
        TextView trackView = (TextView) findViewById(R.id.track_text);
        if (trackView != null) {
            trackView.setTextColor(tintColor);
        }
        TextView dateView = (TextView) findViewById(R.id.date_text);
        if (dateView != null) {
            dateView.setTextColor(tintColor);
        }
    }

    /**
     * Starting the service before binding keeps it running after onStop unbinds, so playback
     * continues when the screen is gone. If the screen is already bound, only the seek bar is
     * refreshed; the intent delivered by startService starts playback.
     */
    private void bindAudioService(Intent audioServiceIntent) {
        startService(audioServiceIntent);
        boolean canBind = !serviceBound;
        if (canBind) {
            serviceBinding = true;
            bindService(audioServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Checks by id first, so a menu never gets two entries with the same id.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        // Avoid adding same menu item twice
        MenuItem existing = menu.findItem(id);
        if (existing == null)
            menu.add(Menu.NONE, id, 0, titleId);
    }

    /**
     * READY and STOPPED clear the status line; every other status shows its own label.
     */
    private void setStatusState(CacheStatus status) {
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            switch (status) {
                case READY:
                case STOPPED:
                    statusText.setText("");
                    break;
                default:
                    statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * Plays the track shown, or starts its download. First the service receives this playlist with
     * autoplay on, so the TRACK_INDEX extra refers to it. Local files, assets and live streams
     * play at once. A downloadable stream needs the cache service: it plays from cache if cached,
     * streams if mode is STREAM, and otherwise downloads when canDownload allows.
     */
    private void playTrack(PlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }
            AudioItem track = playlist.getItem(trackIndex);
            if (track != null) {
                if (track.isLocalFile() || track.isAsset() || track.isLiveStream()) { // Local file or live stream
                    Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                    // Each play path sends the bar's millisecond position as SEEK_TO and stores it
                    // as the cache resume index, so playback starts where the bar shows.
                    int seekTo = getSeekPosition();
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
                    if (audioCacheService != null)
                        audioCacheService.setIndex(track.uri, seekTo);
                    setStatusState(CacheStatus.PLAYING);
                    bindAudioService(playIntent);
                } else { // Audio stream
                    if (!track.isLiveStream() && track.isDownloadable()) { // Cacheable audio stream
                        if (audioCacheService != null) {
                            if (audioCacheService.isInCache(track.uri)) { // Cached audio stream
                                Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
                                audioCacheService.setIndex(track.uri, seekTo);
                                // STREAMING is shown only if the service is already on this file
                                // and is streaming it; otherwise the cached file is reported as
                                // PLAYING.
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                                bindAudioService(playIntent);
                            } else if (mode == PlaybackMode.STREAM) { // Not cached, but stream is allowed
                                Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
                                audioCacheService.setIndex(track.uri, seekTo);
                                // The reverse choice: PLAYING only if the service is already on
                                // this file and playing it from cache; otherwise STREAMING.
                                setStatusState(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                                bindAudioService(playIntent);
                            } else if (canDownload(track.uri)) { // Download initiated
                                String source = track.uri;
                                if (source != null && source.length() > 0) {
                                    // The download needs external storage. The resume index is
                                    // saved first, so playback after the download starts at the
                                    // bar's position. A false return from download shows an error
                                    // toast.
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        audioCacheService.setIndex(track.uri, getSeekPosition()); // Save position for resume
                                        if (!audioCacheService.download(source, true))
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows exactly one of play or pause and points taps on the buttons container to the matching
     * listener. Any view that cannot be found is skipped.
     */
    private void updateControls(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns false when the cache service is unbound, or when the file is already queued,
     * downloading, downloaded or playing. Any other status, NONE included, allows a download.
     */
    private boolean canDownload(String filename) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(filename);
        return status != CacheStatus.QUEUED && status != CacheStatus.DOWNLOADING && status != CacheStatus.DOWNLOADED && status != CacheStatus.PLAYING;
    }

    /**
     * Does nothing if the index has no item, so an out-of-range index leaves both trackIndex and
     * the screen unchanged. It fills the text first, then the cache status, the bar maximum, the
     * resume position and the menus. The live service state comes last and may override the rest.
     */
    private void loadTrack(int index) {
        if (playlist != null) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                this.trackIndex = index;
                String title = track.title;
                String artist = "";
                String dateStr = track.date;
                String date = "";
                // A parsable date shows as a relative span at minute resolution, such as an
                // abbreviated "2 days ago". An unparsable date is shown as given, and an empty one
                // hides the date view.
                if (dateStr != null && dateStr.length() > 0) {
                    Date parsedDate = DateParser.parse(dateStr);
                    Date now = new Date();
                    if (parsedDate != null)
                        date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = dateStr;
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null)
                    titleView.setText(title);

                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && playlist != null) {
                    // The position is one-based: index 2 in a 10-item playlist passes 3 and 10 to
                    // x_of_y.
                    String trackLabel = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackLabel);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null)
                        trackView.setVisibility(View.GONE);
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistView = (TextView) findViewById(R.id.artist_text);
                boolean hasArtist = artist.length() > 0;
                if (hasArtist) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(artist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }
                // A track without a description shows the no_description string instead of an
                // empty view.
                String desc = track.description != null ? track.description : getString(R.string.no_description);
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(date);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null)
                        dateView.setVisibility(View.GONE);
                }
                TextView descView = (TextView) findViewById(R.id.description_text);
                if (descView != null)
                    descView.setText(desc);
                updateCacheStatus(track.uri);
                CacheStatus podcastCacheStatus = CacheStatus.NONE;
                if (audioCacheService != null)
                    podcastCacheStatus = audioCacheService.getStatus(track.uri);
                // The download progress bar stays visible only while the cache reports DOWNLOADING
                // for this track.
                if (podcastCacheStatus != CacheStatus.DOWNLOADING)
                    hideDownloadProgress();
                // track.duration is in seconds and the bar is in milliseconds. For example, 125
                // gives a total of formatSeconds(125) and a maximum of 125000. A duration of 0
                // leaves both unchanged.
                if (track.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(track.duration));
                    int duration = track.duration * 1000;
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null)
                        seekBar.setMax(duration);
                }
                // Restore the saved resume position, after the maximum is set and before any live
                // service state is applied below.
                updateProgressFromCache(track.uri);
                updateGotoItem();
                updateCacheMenuItems();
                // Buttons
                if (audioService != null) {
                    updateControls(audioService.isPlaying());
                    PlaybackState state = audioService.getState();
                    if (state == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (state == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (state == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isInCache(item.uri))
                                    setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                String categoryName = AppUtils.getActivityName(this, categoryId);
                Analytics.logEvent("Podcast (" + categoryName + ")", "Show Track", title);
            }
        }
    }

    /**
     * True when the service holds this playlist, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * True for QUEUED or DOWNLOADING; this decides whether a cancel entry is offered.
     */
    private boolean isQueued(String filename) {
        if (audioCacheService == null)
            return false;
        CacheStatus status = audioCacheService.getStatus(filename);
        return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
    }

    /**
     * Stricter than isPlaylistActive: the service must also be on the track shown.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Null or empty input never matches, so the "" that getCurrentFile returns when no track is
     * shown cannot count as a match.
     */
    private boolean isCurrentFile(String currentFile) {
        return currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38487_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * finish runs before the default back handling.
     */
    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    /**
     * Handles the context menu ids 11 to 19 added in onCreateContextMenu. Most cases return true
     * at once. Cases 14 and 15, and case 11 when a track is found, break out of the switch so a
     * Play analytics event is logged.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // With the cache service bound, the download starts directly with a pending intent
            // that plays this track when finished. Unbound, a DOWNLOAD start-service intent
            // carries the same pending intent with AUTOPLAY set. Each pending intent uses a new
            // request code from RequestCodes.next().
            case 11: { // Download and play
                if (playlist != null) {
                    AudioItem track = playlist.getItem(trackIndex);
                    if (track != null) {
                        String title = track.title;
                        int reqCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast38487.buildPlayIntent(this, playlist, trackIndex, title, reqCode);
                        if (audioCacheService != null)
                            audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        else {
                            intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;
            }
            // Same download path as the options menu, with AUTOPLAY false, so the file is only
            // stored.
            case 12: { // Download only
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it nothing happens.
            case 13: { // Cancel download
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            }
            case 14: { // Force stream
                playTrack(PlaybackMode.STREAM);
                break;
            }
            case 15: { // Play with default mode
                playTrack(playerMode);
                break;
            }
            // Pauses only when the service is on the track shown.
            case 16: { // Pause
                if (isCurrentTrackActive()) {
                    pausePlayback();
                    return true;
                }
                return true;
            }
            // The stop request goes to the service as an intent, so the screen's state is updated
            // later by the STATE_CHANGED broadcast.
            case 17: { // Stop
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;
            }
            // Seeks the service to 0 and clears the stored resume index of the playlist's current
            // item. The bar is reset only if the track shown is the one playing.
            case 18: { // Rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setIndex(currentItem.uri, 0);
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            }
            // With the cache service bound, the file is deleted directly; otherwise a DELETE
            // start-service intent carries its URI.
            case 19: { // Delete
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast38487");
        return true;
    }

    /**
     * Inflates the controls into their stub and wires the play and pause buttons and their
     * container to click listeners and to the context menu, so a long press opens the play and
     * download menu. It also restores trackIndex from saved state, loads the ad and applies the
     * theme tint through the -1 colour.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38487_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID as the inflated id, the inflated view keeps whatever id the
            // episode_controls layout gives it.
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate(); // In case stub is not replaced, hide it
            if (inflated == null)
                controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        // The parent podcast screen's index is looked up by its class name, only while categoryId
        // is still unset.
        if (categoryId == -1)
            categoryId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38487");
        if (savedInstanceState != null) {
            // Restore track index from before orientation change
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                loadTrack(trackIndex);
        }
        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38487_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyToolbarColor(-1);
    }

    /**
     * Only the header is set if the playlist or cache service is missing. A track that is not
     * downloadable, or already cached, gets play, pause and stop according to the service state.
     * An uncached downloadable track gets download entries when allowed and cancel when queued. It
     * gets stream unless the status is streaming, downloading, downloaded, playing or paused, plus
     * pause and stop for the active track.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null)
            return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null)
            return;
        AudioItem track = playlist.getItem(trackIndex);
        if (track == null || !track.isDownloadable() || audioCacheService.isInCache(getCurrentFile())) {
            if (audioService == null) {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying())
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        } else {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }
            if (isQueued(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }
            boolean hasCacheOption = false;
            CacheStatus cacheStatus = CacheStatus.NONE;
            if (audioCacheService != null)
                cacheStatus = audioCacheService.getStatus(getCurrentFile());
            if (cacheStatus != CacheStatus.STREAMING && cacheStatus != CacheStatus.DOWNLOADING && cacheStatus != CacheStatus.DOWNLOADED && cacheStatus != CacheStatus.PLAYING && cacheStatus != CacheStatus.PAUSED)
                hasCacheOption = true;
            if (hasCacheOption) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }
            if (isCurrentTrackActive() && audioService.isPlaying())
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
        }
        // Rewind is offered only when the bar is past 0, and delete only when the file is in the
        // cache; both apply to either kind of track.
        if (seekBar != null && seekBar.getProgress() > 0) // Only post Rewind if progress > 0
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        if (audioCacheService.isInCache(getCurrentFile())) // Only post Delete if file is in cache
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so visibility can change
     * later without inflating the menu again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout container = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, container);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A new intent replaces the playlist with the manager's current one when that is non-null. A
     * track loads only when the intent carries TRACK_INDEX, so without it the screen keeps showing
     * its current track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            // Make sure we are on correct playlist
            Playlist intentPlaylist = Podcast38487_PlaylistManager.getCurrentPlaylist();
            if (intentPlaylist != null)
                playlist = intentPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
    }

    /**
     * Options-menu actions mirror the context menu: with the cache service bound they are direct
     * service calls, otherwise start-service intents. Goto and preferences are handled here only.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case R.id.cancel_download:
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFile());
                break;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                break;
            case R.id.share:
                // Builds the share text. Title "Ep 5", artist "Host", album "Show" and a parsable
                // date give "Ep 5 (Host, Show, <short date>) <uri>". With no artist, album or date
                // the result is "Ep 5 <uri>". Without a playlist, the activity title is used
                // instead. The text is then placed into the listening_to string.
                String what = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(trackIndex);
                    if (currentTrack != null) {
                        String trackTitle = currentTrack.title;
                        String trackArtist = currentTrack.artist;
                        String trackAlbum = currentTrack.album;
                        String trackDate = currentTrack.date;
                        boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                        boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                        boolean hasDate = trackDate != null && trackDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";
                            if (hasArtist) {
                                trackTitle += trackArtist;
                                if (hasAlbum)
                                    trackTitle += ", " + trackAlbum;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(trackDate);
                                    if (parsedDate != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasAlbum) {
                                trackTitle += trackAlbum;
                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(trackDate);
                                    if (parsedDate != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(trackDate);
                                if (parsedDate != null)
                                    trackTitle += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += currentTrack.uri;
                        what = trackTitle;
                    }
                    // Runs whenever there is a playlist, so if no item exists at trackIndex the
                    // shared title is the empty string.
                    title = what;
                }
                what = getString(R.string.listening_to, title);
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(intent);
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case R.id.rewind: // Action goes to service
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null)
                            audioCacheService.setIndex(currentItem.uri, 0);
                    }
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Moves the display to the playlist's current track. It shows a toast when there is no
            // current index (-1) or no playlist at all.
            case R.id.goto_current_track:
                int messageId;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true; // Successfully found current track, return
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Goto is visible only when the screen and the service share a playlist whose current index is
     * set and differs from the track shown. Download, cancel and delete need the cache service, a
     * playlist and a downloadable item. Download and cancel also need the file to be uncached, and
     * delete needs it cached.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoItem != null)
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist()); // Make sure UI is on same playlist as service
                int currentTrackIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(samePlaylist && currentTrackIndex != -1 && currentTrackIndex != trackIndex);
            } else {
                gotoItem.setVisible(false);
            }
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            boolean canDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isInCache(filename))
                canDownload = true;
            if (downloadItem != null)
                downloadItem.setVisible(canDownload && canDownload(filename));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(canDownload && isQueued(filename));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFile()));
        } else {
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back under the same key in onCreate, so the same track loads again after
        // recreation.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Takes the manager's playlist if none is held, loads the kept index or else the TRACK_INDEX
     * extra, and reads the play mode. It then binds the services, registers the receivers once and
     * refreshes the bar. loadTrack runs before the services connect, so the connection callbacks
     * later fill in cache status, resume position and service state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (playlist == null) {
            playlist = Podcast38487_PlaylistManager.getCurrentPlaylist();
        }
        int trackIndex;
        if (playlist != null) {
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                loadTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        loadTrack(trackIndex);
                }
            }
        }
        playerMode = PodcastPreferences.getDefaultPlayMode(this);
        // Start AudioService
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this.getApplicationContext(), AudioService.class);
            playerIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(playerIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Start AudioCacheService
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38487_cache.dat");
        }
        // Register AudioService broadcast receiver
        if (audioReceiver == null) {
            // Listens for service state, position, track, now-playing text and error broadcasts;
            // the now-playing text is ignored on this screen.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcastManager.registerReceiver(audioReceiver, filter);
        }
        // Register FileDownloader broadcast receiver
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
        }
        // Register AudioCacheService broadcast receiver
        if (cacheReceiver == null) {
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
        // Called after the receivers are registered; until the services connect, it only looks up
        // the bar.
        updateSeekBar();
    }

    /**
     * Tears down everything onStart set up, in reverse. Flags and receiver fields are cleared so
     * the next onStart binds and registers again, and the cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Must run while audioCacheService still holds the bound service; it is set to null a few
        // steps later.
        AudioCacheService.saveCache(this, audioCacheService); // Save cache before unbinding
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }
        // Unregister AudioService Receiver
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        // Unregister FileDownloader Receiver
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        // Unregister AudioCache Receiver
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clear references to UI elements
        statusText = null;
        seekBar = null;
    }

    /**
     * A colour of -1 leaves the controls and header backgrounds unchanged. The contrast colour
     * always goes to applyToolbarColor, where -1 again selects the theme text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int contrastColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
            LinearLayout header = (LinearLayout) findViewById(R.id.episode_header);
            if (header != null)
                header.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(contrastColor);
    }

    @Override
    protected void setContentView() {
        // Supplies the layout that onCreate expects to hold the controls stub, the seek bar and
        // the text views looked up by id.
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Acts only when the service is on the track shown. The cache records PAUSED for this file
     * before the PAUSE intent goes to the service.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex) {
            if (audioCacheService != null)
                audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
            Intent pauseIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    private void setStatusText(String text) { // Regular text
        if (statusText == null)
            statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null)
            statusText.setText(text);
    }

    /**
     * Returns the bar's millisecond progress, or 0 if there is no bar. It becomes SEEK_TO and the
     * stored resume index when playback starts.
     */
    private int getSeekPosition() {
        int pos = 0;
        if (getSeekBar() != null)
            pos = seekBar.getProgress();
        return pos;
    }

    /**
     * Without a bound cache service the status line keeps its current text.
     */
    private void updateCacheStatus(String filename) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(filename);
            setStatusState(status);
        }
    }

    /**
     * URI of the track shown, or "" when there is no playlist or no item at trackIndex. It is the
     * key for every cache call and broadcast match on this screen.
     */
    private String getCurrentFile() {
        String file = "";
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                file = item.uri;
        }
        return file;
    }

    /**
     * Only a stored index above 0 is applied, so a track with no saved position keeps whatever the
     * bar already shows.
     */
    private void updateProgressFromCache(String filename) {
        if (audioCacheService != null) {
            int cacheProgress = audioCacheService.getIndex(filename);
            boolean hasCacheProgress = cacheProgress > 0;
            if (hasCacheProgress && getSeekBar() != null) {
                seekBar.setProgress(cacheProgress);
                setCurrentTime(TimeFormatter.formatMillis(cacheProgress));
            }
        }

    }

    private void setTotalTime(String duration) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setText(duration);
        }
    }

    /**
     * Goto is visible when the service is bound, a track is shown, the service holds this
     * playlist, and its current index is not the track shown. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoItem() {
        if (gotoItem != null) {
            boolean visibleState = gotoItem.isVisible();
            boolean visible = (audioService != null && trackIndex != -1) && (isPlaylistActive() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
            if (visibleState != visible) {
                gotoItem.setVisible(visible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String duration) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setText(duration);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null)
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);

    }

    /**
     * Same visibility rules as onPrepareOptionsMenu, except that cancel appears only while
     * DOWNLOADING. The menu is invalidated only when some visibility changes, so the frequent
     * progress broadcasts that call this do not rebuild it each time.
     */
    private void updateCacheMenuItems() {
        boolean refreshOptionsMenu = false;
        if (audioCacheService != null && playlist != null) {
            String filename = getCurrentFile();
            boolean canDownload = false;
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isInCache(filename))
                canDownload = true;
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean shouldBeVisible = canDownload && canDownload(filename);
                if (isVisible != shouldBeVisible) {
                    refreshOptionsMenu = true;
                    downloadItem.setVisible(shouldBeVisible);
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean shouldBeVisible = canDownload && audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING;
                if (isVisible != shouldBeVisible) {
                    refreshOptionsMenu = true;
                    cancelDownloadItem.setVisible(shouldBeVisible);
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean shouldBeVisible = item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFile());
                if (isVisible != shouldBeVisible) {
                    refreshOptionsMenu = true;
                    deleteItem.setVisible(shouldBeVisible);
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                refreshOptionsMenu = true;
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                refreshOptionsMenu = true;
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                refreshOptionsMenu = true;
                deleteItem.setVisible(false);
            }
        }
        if (refreshOptionsMenu)
            supportInvalidateOptionsMenu();
    }

    /**
     * Puts the bar and the current-time text back at the start; used when playback stops or
     * another track is playing.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null)
            seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Finds the bar again and does nothing more until the audio service is bound. If the service
     * is prepared on this track, the bar takes the service's duration and position and the
     * one-second updater starts while playing. Otherwise the bar shows the stored resume index.
     * The seek listener is installed again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null) {
                boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
                if (audioService.isPrepared() && sameTrack) {
                    seekBar.setMax(audioService.getDuration());
                    int duration = audioService.getPosition();
                    if (duration > 0) {
                        seekBar.setProgress(duration);
                        setCurrentTime(TimeFormatter.formatMillis(duration));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration > 0)
                        setTotalTime(TimeFormatter.formatMillis(duration));
                    else
                        setTotalTime("0:00");
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                } else {
                    AudioItem track = null;
                    if (playlist != null)
                        track = playlist.getItem(trackIndex);
                    if (audioCacheService != null && track != null) {
                        int cacheIndex = audioCacheService.getIndex(track.uri);
                        if (cacheIndex > 0) {
                            seekBar.setProgress(cacheIndex);
                            setCurrentTime(TimeFormatter.formatMillis(cacheIndex));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // A user drag seeks the service only when it is on this track. In every
                        // case the drag stores the new resume index, so the next play starts from
                        // there via getSeekPosition.
                        if (fromUser && audioService != null) {
                            boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean sameTrack = samePlaylist && audioService.currentIndex == trackIndex;
                            if (sameTrack)
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.formatMillis(progress));
                            if (audioCacheService != null)
                                audioCacheService.setIndex(getCurrentFile(), progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });
                // The pause button shows only when the service is playing this exact track.
                updateControls(audioService.isPlaying() && sameTrack);
            }
        }
    }

    /**
     * Freezes the current-time text in whatever visibility it last had.
     */
    private void stopBlinking() {
        if (timeBlinker != null)
            timeBlinker.stop();
    }

    /**
     * Needs currentTimeText to have been found already; before the first setCurrentTime call
     * nothing blinks. It also forces the text visible at the start.
     */
    private void startBlinking() {
        if (timeBlinker != null && currentTimeText != null) {
            timeBlinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays with the preferred mode and logs a Play analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38487");
        }
    }

    /**
     * Applies audio service broadcasts to the screen; playback state, position and track changes
     * are each matched against the track shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
                // The state is applied only if it comes from a type-2 player whose item is the
                // playlist's current item, and that index is the track shown. Anything else resets
                // the bar and shows play, so another track playing is not shown as this one.
                if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
                    updateControls(PlaybackState.valueOf(state) == PlaybackState.Playing);
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheStatus.PAUSED);
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
                    } else if (PlaybackState.valueOf(state) == PlaybackState.Preparing) {
                        startBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                if (audioCacheService == null || !audioCacheService.isInCache(item.uri))
                                    setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                    // A track that starts playing may change which track is current, so the goto
                    // item is rechecked.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing)
                        updateGotoItem();
                } else { // Not playing the right file
                    resetSeekBar();
                    updateControls(false);
                    startBlinking();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by URI rather than index. The received position also becomes the stored
                // resume index, so a restart resumes there.
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null)
                        audioCacheService.setIndex(file, seekPosition);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track only when it holds this playlist as a
                // type-2 player and the index differs from the track shown.
                int currentIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
                if (isPlaylistActive() && audioService.playerType == 2 && currentIndex != trackIndex)
                    loadTrack(currentIndex);
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusState(CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache events for the track shown, matched by its URI in FROM_URI or FILE. LOADED
     * is the exception: it is matched by the two cache file names set when the service connects.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast38487_cache.dat")))
                    updateCacheMenuItems();
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile()))
                    updateCacheMenuItems();
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusState(CacheStatus.DOWNLOADED);
                    if (audioCacheService != null && playlist != null) {
                        // An offset of -1 means the audio service is not playing or paused on this
                        // track. Then only the status is written and the stored resume index is
                        // kept. Otherwise its current position is saved together with DOWNLOADED.
                        int offset = -1;
                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                            offset = audioService.getPosition();
                        if (offset != -1)
                            audioCacheService.setIndexAndStatus(currentFile, offset, CacheStatus.DOWNLOADED);
                        else
                            audioCacheService.setStatus(currentFile, CacheStatus.DOWNLOADED);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                // The deleted message stays for 4500 ms. Then the status comes back from the
                // service (playing or paused) or, failing that, from the cache, and the menus are
                // refreshed.
                final String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying())
                                        setStatusState(CacheStatus.PLAYING);
                                    else if (audioService.isPaused())
                                        setStatusState(CacheStatus.PAUSED);
                                    else if (audioCacheService != null)
                                        setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                } else if (audioCacheService != null) {
                                    setStatusState(audioCacheService.getStatus(getCurrentFile()));
                                }
                                updateCacheMenuItems();
                            }
                        }, 4500);
                    }
                    // Uses the activity as the toast context rather than the receiver's context
                    // argument.
                    Toast.makeText(Podcast38487_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    setStatusState(CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    // A non-empty error message is shown inside error_message; otherwise the
                    // generic ERROR label appears.
                    String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        setStatusState(CacheStatus.ERROR);
                    updateCacheMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The status arrives as an enum constant name and is turned back into a
                // CacheStatus with valueOf.
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
                    if (statusText != null) {
                        CacheStatus status = CacheStatus.valueOf(statusText);
                        setStatusState(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows download progress and the end of a download for the track shown, matched by FROM_URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    long bytesCopied = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
                    long byteSize = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
                    // With a known total, the status shows copied and total sizes. The bar's
                    // maximum and progress both come from toProgressUnits, and the bar hides once
                    // progress reaches the maximum. If the total is 0 (unknown), only the bytes
                    // copied so far are shown.
                    if (byteSize > 0) {
                        String s = TimeFormatter.formatByteProgress(context, bytesCopied, byteSize, context.getString(R.string.downloading_x_of_y_bytesize));
                        setStatusText(s);
                        int progress = TimeFormatter.toProgressUnits(bytesCopied);
                        int maxProgress = TimeFormatter.toProgressUnits(byteSize);
                        if (downloadProgress == null)
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE); // Show control
                        }
                    } else {
                        String s = TimeFormatter.formatSize(context, bytesCopied, context.getString(R.string.downloading_x_bytesize));
                        setStatusText(s);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    // A cancelled download shows CANCELLED, hides the progress bar and refreshes
                    // the menus so download is offered again.
                    setStatusState(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFile())) {
                    // Same message rule as the cache ERROR broadcast, and the progress bar is
                    // hidden as well.
                    String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0)
                        setStatusText(context.getString(R.string.error_message, message));
                    else
                        setStatusState(CacheStatus.ERROR);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }
}
