/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, a status line
 * and download controls, and drives playback and caching through two bound services. onStart takes
 * the shared playlist, renders the chosen track through showTrack, binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both and unregisters the receivers. Clicks and menu items call a bound service directly or, when
 * it is not connected, send it an action intent. The receivers feed playback state, position,
 * download progress and cache status back into the same view helpers.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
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

public class Podcast38578_Episode extends AndromoActivity {
    /**
     * Shared by every instance. When false, the context menu omits the download and
     * download-and-play entries, and onPrepareOptionsMenu hides the download, cancel and delete
     * options.
     */
    private static boolean downloadsEnabled = true;
    /**
     * Index of the parent podcast activity. onCreate looks it up only while it is still -1, and
     * showTrack uses it to name the analytics category.
     */
    int podcastId = -1;
    /**
     * Playlist position of the episode on screen; -1 means none is chosen yet. showTrack sets it
     * only for an index that has an item, and onCreate restores it from the "Track" bundle entry.
     * It is compared with the audio service's currentIndex to decide whether playback state
     * belongs on this screen.
     */
    private int trackIndex = -1;
    /**
     * When true the share action is pinned to the toolbar with its icon; when false the item is
     * removed from the options menu.
     */
    private boolean shareEnabled = true;
    /**
     * Mode used by the play button and the context menu's play entry. Every onStart reloads it
     * from preferences, while the stream entry forces STREAM regardless of this value.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Set as soon as a bind is issued so that repeated onStart calls do not bind twice;
     * cacheConnected below turns true only once onServiceConnected runs. onStop unbinds if either
     * flag is set and clears both.
     */
    private boolean cacheBindRequested;
    private boolean cacheConnected;
    private final Handler handler = new Handler();
    /**
     * Refreshes the seek bar once a second while playing. refreshPlaybackUi posts it first, and it
     * reposts itself for as long as the service keeps playing.
     */
    private final Runnable progressUpdater = new ProgressUpdater();
    private Playlist playlist;
    /**
     * Same pair as the cache flags: serviceBindRequested marks a bind already issued, serviceBound
     * turns true only when audioConnection receives the service.
     */
    private boolean serviceBindRequested;
    private boolean serviceBound;
    private AudioServiceReceiver audioReceiver;
    /**
     * Taken from the binder in audioConnection. It is null before connection, after disconnection
     * and after onStop, so code reading it checks for null first.
     */
    private AudioService audioService;
    private int swatchColor;
    /**
     * Colour that tints the play and pause icons and the time, status, track and date texts.
     * Passing 0xFFFFFFFF to applyAccentColor means take the toolbar theme's text colour instead.
     */
    private int accentColor = 0xDFFFFFFF;
    private FileDownloaderReceiver fileDownloadReceiver;
    /**
     * Each listener is created once so setPlayingControls can switch the buttons row between the
     * same two instances.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioCacheService audioCacheService;
    /**
     * Flashes the current time while playback is paused; startStatusBlink starts it and
     * stopStatusBlink stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new TimeBlinkRunnable());
    /**
     * Visibility that the next blink tick applies to the current time; it flips after every tick.
     */
    private boolean timeBlinkVisible;
    /**
     * Views looked up lazily by their helpers. onStop clears statusText and seekBar so they are
     * found again after the next start.
     */
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Static, so all instances share one checker for the parent-reachability test.
     */
    private static NavigationChecker reachabilityChecker = new NavigationChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38578_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activity classes that may act as this screen's parent, read from a
        // string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared NavigationChecker whether the parent screen can be reached, passing the
        // key "material".
        return reachabilityChecker.isReachable(this, "material");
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
     * Handles the context menu built in onCreateContextMenu, which uses the plain numbers 11 to 19
     * as ids rather than resource ids. Cases that return directly skip analytics; only play (15),
     * stream (14) and a download-and-play (11) that found its episode break out of the switch and
     * log a Play event.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case 16: // pause
                // Pause acts only when the service is on this track; true is returned either way
                // so the menu event counts as handled.
                if (isCurrentTrackActive()) {
                    pausePlayback();

                    return true;
                }
                return true;

            case 15: // play
                playWithMode(playbackMode);
                break;

            case 14: // stream
                playWithMode(PlaybackMode.STREAM);
                break;

            case 17: // stop
                // Stop is sent to the service as a STOP action intent, and only when the bound
                // service holds this playlist.
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps101.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 18: // rewind
                // Rewind seeks the service to 0 and zeroes the stored resume index of the
                // playlist's current item, then resets the seek bar and time only when the service
                // is on the track shown here.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setIndex(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                return true;

            case 11: // download and play
                // Without a playlist or an item at trackIndex, the case returns before building
                // the play intent, so nothing is downloaded and nothing is logged.
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);

                    if (episode != null) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one, so each episode's play intent keeps its own extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast38578.buildPlayIntent(
                                this,
                                playlist,
                                trackIndex,
                                episode.title,
                                requestCode);

                        // With the cache service bound, the download is started through it;
                        // otherwise the same request goes out as a DOWNLOAD intent carrying the
                        // URI, the autoplay flag set to true and the play intent.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentUri(), false, true, playIntent);
                        } else {
                            intent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                    getCurrentUri());
                            intent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                                    true);
                            intent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
                                    playIntent);

                            startService(intent);
                        }
                    } else {
                        return true;
                    }
                } else {
                    return true;
                }

                break;

            case 12: // download
                // Plain download: the bound service is called directly, or a DOWNLOAD intent with
                // autoplay false starts the cache service.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                            false);

                    startService(intent);
                }

                return true;

            case 13: // cancel download
                // Cancelling needs the bound cache service; when it is not connected the event is
                // consumed and nothing else happens.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case 19: // delete
                // Delete follows the same pattern as download: a direct call when bound, else a
                // DELETE intent carrying the URI.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                            getCurrentUri());

                    startService(intent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent(
                "Podcast Episode",
                "Play",
                "Podcast38578");

        return true;
    }

    /**
     * Inflates the episode controls into the music_controls stub, wires play, pause and the
     * buttons row to click listeners and to the context menu, resolves podcastId, restores the
     * saved track index, loads an ad and routes the volume keys to the music stream. Binding the
     * services and registering receivers wait for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38578_activity_title);

        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);

        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.episode_controls);
            // With NO_ID as the inflated id, the inflated layout keeps the id of its own root view
            // instead of taking the stub's.
            controlsStub.setInflatedId(View.NO_ID);

            View inflatedView = controlsStub.inflate();

            // If inflation yields nothing the stub is hidden, and the later lookups of play, pause
            // and buttons simply find no views.
            if (inflatedView == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // A long press on play, pause or the buttons row opens the context menu built in
            // onCreateContextMenu.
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

        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, Podcast38578.class.getName());
        }

        if (savedInstanceState != null) {
            // Saved state takes precedence over the launch intent: the index stored under "Track"
            // by onSaveInstanceState is read back here.
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();

            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast38578_PlaylistManager.getSharedPlaylist();

                showTrack(trackIndex);
            }
        }

        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        // Hardware volume keys adjust the music stream on this screen even while nothing is
        // playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // 0xFFFFFFFF asks applyAccentColor to use the toolbar theme's text colour.
        applyAccentColor(0xFFFFFFFF);
    }

    /**
     * Rebuilds the entries each time the menu opens, from the current cache and playback state.
     * Without a bound cache service or a playlist only the header title is set. The first branch
     * covers remote items not yet cached; the other two offer play, pause and stop. Rewind and
     * delete are added afterwards for any item that passed the early returns.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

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

        AudioItem item = playlist.getItem(trackIndex);

        // Example: a remote episode with status QUEUED gets cancel (13) and stream (14) but
        // neither download entry, because canDownload rejects QUEUED while the stream test does
        // not exclude it.
        if ((item != null) && item.isRemote() && !audioCacheService.isInCache(getCurrentUri())) {
            // remote item that is not in the cache yet
            if (downloadsEnabled && canDownload(getCurrentUri())) {
                addMenuItemIfMissing(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItemIfMissing(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentUri())) {
                addMenuItemIfMissing(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            boolean showStream = false;

            if (audioCacheService != null) {
                CacheStatus streamItemStatus = audioCacheService.getStatus(getCurrentUri());

                // Stream is offered only when the item is not already streaming, downloading,
                // downloaded, playing or paused.
                showStream =
                        (streamItemStatus != CacheStatus.STREAMING) &&
                                (streamItemStatus != CacheStatus.DOWNLOADING) &&
                                (streamItemStatus != CacheStatus.DOWNLOADED) &&
                                (streamItemStatus != CacheStatus.PLAYING) &&
                                (streamItemStatus != CacheStatus.PAUSED);
            }

            if (showStream) {
                addMenuItemIfMissing(menu, 14, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        } else if (audioService == null) {
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }
        } else {
            // Local, cached or non-remote items get play unless the service is already playing
            // this track, in which case pause replaces it; stop appears while this track is
            // playing or paused.
            if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 15, R.string.audio_context_menu_play);
            }

            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItemIfMissing(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItemIfMissing(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Rewind appears only once the seek bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItemIfMissing(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isInCache(getCurrentUri())) {
            addMenuItemIfMissing(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps references to the goto, download, cancel and delete items so that
     * onPrepareOptionsMenu, refreshMenuItems and updateGoToTrackItem can change their visibility
     * later without a Menu argument.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the toolbar and given the share icon; with
        // it off the item is removed outright.
        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /**
     * Loads the content ad again when the base class signals a delayed load, into the same layout
     * used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * A reused instance stores the new intent so later getIntent calls see it, switches to the
     * shared playlist when one exists and shows the requested track. A missing TRACK_INDEX, read
     * as -1, keeps the track already on screen.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist intentPlaylist = Podcast38578_PlaylistManager.getSharedPlaylist();

            if (intentPlaylist != null) {
                playlist = intentPlaylist;
            }

            int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (intentTrackIndex != -1) {
                showTrack(intentTrackIndex);
            }
        }
    }

    /**
     * Toolbar counterpart of the context menu, keyed by resource ids. Stop, rewind, download,
     * cancel and delete repeat the context cases; goto jumps to the playlist's current track;
     * preferences opens PodcastPreferences; share builds a text line for another app. Unknown ids
     * go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        final int menuItemId = item.getItemId();

        switch (menuItemId) {
            case R.id.stop:
                if (isServicePlayingPlaylist()) {
                    intent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps101.audio.action.STOP",
                            null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;

            case R.id.rewind:
                // Same rewind as context id 18: service and resume index go to 0, and the bar
                // resets only when the service is on this track.
                if (isServicePlayingPlaylist()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setIndex(currentItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentUri(), false);
                } else {
                    intent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                            false);

                    startService(intent);
                }

                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUri());
                }

                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                } else {
                    intent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                            getCurrentUri());

                    startService(intent);
                }

                return true;

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                return true;

            case R.id.goto_current_track:
                // Goto shows the playlist's current track, or a toast: error_no_playlist without a
                // playlist, no_current_track when its current index is -1.
                int playlistTrackIndex = -1;
                int errorResId = -1;

                if (playlist != null) {
                    playlistTrackIndex = playlist.getCurrentIndex();

                    if (playlistTrackIndex != -1) {
                        showTrack(playlistTrackIndex);

                        return true;
                    } else {
                        errorResId = R.string.no_current_track;
                    }
                } else {
                    errorResId = R.string.error_no_playlist;
                }

                Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();

                return true;

            // The shared text is the track title, then artist, album and release date in brackets
            // joined by commas, followed by the episode URI, all wrapped in the listening_to
            // string. Example: artist "A", album "B" and no date give "T (A, B) U", where T is the
            // title and U the URI. Without a playlist the window title is used; with no item at
            // trackIndex the text is empty.
            case R.id.share:
                String trackTitle;

                String pageTitle = getTitle().toString();
                String trackLink = "";

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        trackTitle = currentItem.title;
                        trackLink = currentItem.uri;

                        String artistName = currentItem.artist;
                        String albumName = currentItem.album;
                        String releaseDateStr = currentItem.date;

                        boolean hasArtistName = ((artistName != null) && (artistName.length() > 0));
                        boolean hasAlbumName = ((albumName != null) && (albumName.length() > 0));
                        boolean hasReleaseDate = ((releaseDateStr != null) && (releaseDateStr.length() > 0));

                        if (hasArtistName || hasAlbumName || hasReleaseDate) {
                            StringBuilder titleBuilder = new StringBuilder();

                            titleBuilder.append(trackTitle).append(" (");

                            if (hasArtistName) {
                                titleBuilder.append(artistName);

                                if (hasAlbumName) {
                                    titleBuilder.append(", ").append(albumName);
                                }

                                if (hasReleaseDate) {
                                    // A date that DateParser cannot read is left out, while the
                                    // surrounding brackets stay.
                                    Date releaseDate = DateParser.parse(releaseDateStr);

                                    if (releaseDate != null) {
                                        titleBuilder.append(", ").append(DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasAlbumName) {
                                titleBuilder.append(albumName);

                                if (hasReleaseDate) {
                                    Date releaseDate = DateParser.parse(releaseDateStr);

                                    if (releaseDate != null) {
                                        titleBuilder.append(", ").append(DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                    }
                                }
                            } else if (hasReleaseDate) {
                                Date releaseDate = DateParser.parse(releaseDateStr);

                                if (releaseDate != null) {
                                    titleBuilder.append(DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE));
                                }
                            }

                            titleBuilder.append(")");

                            pageTitle = titleBuilder.toString();
                        } else {
                            pageTitle = trackTitle;
                        }

                        // The URI is appended after a space so the receiving app can link to the
                        // episode.
                        pageTitle = pageTitle + " " + trackLink;
                    } else {
                        pageTitle = "";
                    }
                }

                // ACTION_SEND with text/plain lets the user pick any app that accepts shared text.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, pageTitle));

                startActivity(intent);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs before the menu shows and after every supportInvalidateOptionsMenu. Goto-current-track
     * is visible only when the service holds this playlist and the playlist's current index is set
     * and differs from trackIndex. Download shows for remote items not yet cached that canDownload
     * allows, cancel for the same items while QUEUED or DOWNLOADING, and delete for cached items.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (goToTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();

                goToTrackItem.setVisible(isPlaying && (currentIndex != -1) && (currentIndex != trackIndex));
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // Disabled downloads, an unbound cache service or a missing playlist hide all three
        // download-related items.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadOptions =
                    (item != null) &&
                            item.isRemote() &&
                            !audioCacheService.isInCache(currentUri);

            if (downloadItem != null) {
                downloadItem.setVisible(showDownloadOptions && canDownload(currentUri));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(showDownloadOptions && isQueuedOrDownloading(currentUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isInCache(currentUri));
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate so a recreated screen shows the same episode.
        outState.putInt("Track", trackIndex);
    }

    /**
     * The playlist and track are shown first, then the services are bound and the receivers
     * registered, and refreshPlaybackUi runs last with whatever service is already bound. Binding
     * completes asynchronously, so on a fresh start audioService is still null here and the real
     * refresh comes from audioConnection.onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast38578_PlaylistManager.getSharedPlaylist();
        }

        if (playlist != null) {
            int currentTrackIndex = -1;

            // A track already chosen keeps precedence over the intent's TRACK_INDEX.
            if (trackIndex != -1) {
                currentTrackIndex = trackIndex;
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    currentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // The flags keep this bind from repeating across onStart calls until onStop clears them.
        // Player type 2 is the value this screen also writes to audioService.playerType and tests
        // in state broadcasts to recognise its own playback.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            Intent startIntent = new Intent(
                    "com.E.L.I.lab.dev3939.andapps101.audio.action.START",
                    null,
                    getApplicationContext(), AudioService.class);

            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after this screen
        // unbinds. When it is already connected, the cache file names are set again just as
        // cacheConnection does on connect.
        if (!cacheConnected && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent startIntent = new Intent(
                    "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START",
                    null,
                    getApplicationContext(), AudioCacheService.class);

            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheConnected) {
            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38578_cache.dat");
            }
        }

        // Each receiver is created and registered only when absent; onStop unregisters it and sets
        // the field to null so the next onStart registers a fresh one. LocalBroadcastManager
        // delivers only broadcasts sent inside this app's process.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (fileDownloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");

            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();

            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, filter);
            }
        }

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

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Persists cache state through AudioCacheService.saveCache, then undoes what onStart set up:
     * both bindings, their flags and service references, and the three receivers. The status and
     * seek bar references are dropped so they are looked up again on the next start.
     */
    @Override
    protected void onStop() {
        super.onStop();

        AudioCacheService.saveCache(this, audioCacheService);

        // unbindService runs only when a bind was requested, and the flags reset together so the
        // next onStart binds again.
        if (serviceBindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }

        if (cacheConnected || cacheBindRequested) {
            unbindService(cacheConnection);
            cacheConnected = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        statusText = null;
        seekBar = null;
    }

    /**
     * A swatch of 0xFFFFFFFF counts as none: the control and header backgrounds keep their colour,
     * but the accent is still applied, and an accent of 0xFFFFFFFF again falls back to the theme's
     * text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != 0xFFFFFFFF) {
            this.swatchColor = swatchColor;

            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(this.swatchColor);
            }

            LinearLayout episodeHeaderLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (episodeHeaderLayout != null) {
                episodeHeaderLayout.setBackgroundColor(this.swatchColor);
            }
        }

        applyAccentColor(accentColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Prefers the cache service's status for the item and falls back to the given playback state
     * only when that status is NONE or no cache service is bound. Example: an item stored as
     * DOWNLOADED still reads DOWNLOADED when playback starts, while an item the cache does not
     * know reads PLAYING.
     */
    private CacheStatus resolveCacheState(String itemId, CacheStatus playbackState) {
        CacheStatus resolvedStatus = (audioCacheService != null) ? audioCacheService.getStatus(itemId) : CacheStatus.NONE;

        if (resolvedStatus == CacheStatus.NONE) {
            resolvedStatus = playbackState;
        }

        return resolvedStatus;
    }

    /**
     * Tints the play and pause icons with SRC_IN, which keeps each icon's shape and replaces its
     * colour, and recolours five text views. When 0xFFFFFFFF is passed but the theme attribute
     * resolves to no resource, the previous accentColor stays in use.
     */
    private void applyAccentColor(int newAccentColor) {
        if (newAccentColor == 0xFFFFFFFF) {
            // get accent color from theme
            int themdeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (themdeResId != 0) {
                Context themeAttributes = ThemeUtils.createThemedContext(this, themdeResId);

                accentColor = ThemeUtils.getTextColor(themeAttributes);
            }
        } else {
            this.accentColor = newAccentColor;
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);

        if (playImageView != null) {
            playImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);

        if (pauseImageView != null) {
            pauseImageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null) {
            currentTimeText.setTextColor(accentColor);
        }

        TextView statusText = (TextView) findViewById(R.id.status_text);

        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null) {
            totalTimeText.setTextColor(accentColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);

        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }

        TextView dateText = (TextView) findViewById(R.id.date_text);

        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    /**
     * Starts the service with the given action, then binds if not yet bound so the reference
     * arrives through audioConnection, which refreshes the UI on connect; when already bound the
     * UI is refreshed right away.
     */
    private void startAudioService(Intent startIntent) {
        startService(startIntent);

        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Picks one of four paths for the episode at trackIndex: direct play for local, resource and
     * live items; play from cache when stored; streaming in STREAM mode; otherwise a download.
     * First, a bound service is given this playlist with player type 2 and autoplay on. Each play
     * path sends the seek bar position as SEEK_TO and stores it as the cache resume index, so
     * playback begins where the bar stands.
     */
    private void playWithMode(PlaybackMode mode) {
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem episode = playlist.getItem(trackIndex);

            if (episode == null) {
                return;
            }

            // Local and resource items and live streams play directly, with no cache lookup.
            if (episode.isLocalFile() || episode.isResource() || episode.isLiveStream()) {
                // items that need no download are played directly
                Intent playIntent = new Intent(
                        "com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
                        null,
                        getApplicationContext(), AudioService.class);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

                int seekPosition = getSeekProgress();

                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

                if (audioCacheService != null) {
                    audioCacheService.setIndex(episode.uri, seekPosition);
                }

                showCacheStatus(CacheStatus.PLAYING);
                startAudioService(playIntent);
            } else if (!episode.isLiveStream() && episode.isRemote()) {
                // Remote items need the cache service to choose between cache, stream and
                // download; without it the user sees an error toast and nothing plays.
                if (audioCacheService == null) {
                    Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();

                    return;
                }

                if (audioCacheService.isInCache(episode.uri)) {
                    Intent playIntent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
                            null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekProgress();

                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
                    audioCacheService.setIndex(episode.uri, seekPosition);

                    // The status reads STREAMING only if the service is already on this track and
                    // streaming it; otherwise PLAYING.
                    showCacheStatus((audioService != null) &&
                            isCurrentTrack(audioService.getCurrentItem().uri) &&
                            audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
                    startAudioService(playIntent);
                } else if (mode == PlaybackMode.STREAM) {
                    Intent playIntent = new Intent(
                            "com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
                            null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekProgress();

                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
                    audioCacheService.setIndex(episode.uri, seekPosition);

                    // The reverse of the cached case: PLAYING only if the service is already
                    // playing this track from the cache, otherwise STREAMING.
                    showCacheStatus((audioService != null) &&
                            isCurrentTrack(audioService.getCurrentItem().uri) &&
                            audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
                    startAudioService(playIntent);
                } else if (canDownload(episode.uri)) {
                    String episodeUrl = episode.uri;

                    if ((episodeUrl != null) && (episodeUrl.length() > 0)) {
                        if (StorageUtils.isExternalStorageAvailable()) {
                            audioCacheService.setIndex(episode.uri, getSeekProgress());

                            if (!audioCacheService.download(episodeUrl, true)) {
                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            }

                            return;
                        }

                        // Reached only when external storage is unavailable; an empty or null URI
                        // ends silently.
                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * On connect, reconciles the service's playlist with this screen's. With a local playlist: an
     * empty service playlist takes ours; an equal one replaces ours, so both refer to the
     * service's object; a different one is replaced only when it is not preparing, playing or
     * paused, leaving active playback of another playlist alone. Without a local playlist, the
     * screen adopts the service's playlist when its player type is 2 and its owner matches this
     * class, and shows its current track.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; a null result leaves
            // serviceBound false and the screen without a service.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;

            refreshPlaybackUi();

            if (playlist != null) {
                Playlist activeSessionPlaylist = audioService.getPlaylist();

                if ((activeSessionPlaylist == null) || (activeSessionPlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(activeSessionPlaylist)) {
                    playlist = activeSessionPlaylist;
                } else {
                    if ((activeSessionPlaylist.state != PlaybackState.Preparing) &&
                            (activeSessionPlaylist.state != PlaybackState.Playing) &&
                            (activeSessionPlaylist.state != PlaybackState.Paused)) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The service playlist may have changed, so the options menu is rebuilt to
                // recompute goto-current-track.
                supportInvalidateOptionsMenu();

                // If the service is paused on this very item, the time starts blinking at once
                // instead of waiting for the next state broadcast.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex)) {
                    if (audioService.state == PlaybackState.Paused) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if ((currentItem != null) && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startStatusBlink();
                        }
                    }
                }
            } else {
                Playlist activeSessionPlaylist = audioService.getPlaylist();

                if ((activeSessionPlaylist != null) && (activeSessionPlaylist.size() > 0)) {
                    if (audioService.getPlayerType() == 2) {
                        String activityName = Podcast38578_Episode.this.getClass().getName();

                        // Ownership matches on the exact class name or when this class name
                        // contains the playlist's ownerName.
                        if (activityName.equals(activeSessionPlaylist.ownerClassName) ||
                                activityName.contains(activeSessionPlaylist.ownerName)) {
                            playlist = activeSessionPlaylist;

                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Called when the service is lost unexpectedly, not on unbindService, so onStop clears the
        // same fields itself.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Points the cache service at audio_cache.dat and preloads this podcast's cache file, then
     * shows the item's cache status and, unless the service is playing this item, moves the seek
     * bar to the stored resume position. The menu is refreshed last because download availability
     * depends on the service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheConnected = true;

            if (audioCacheService != null) {
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38578_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        refreshCacheStatus(currentItem.uri);

                        boolean isPlayingThisItem = (audioService != null) &&
                                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                                (audioService.currentIndex == trackIndex);

                        if (!isPlayingThisItem) {
                            restoreCachedProgress(currentItem.uri);
                        }
                    }

                    refreshMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheConnected = false;
            audioCacheService = null;
        }
    };

    /**
     * Looks the bar up only when the field is empty; onStop clears it, so the first call after a
     * restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Adds an entry only when its id is not already in the menu, so asking twice for one id leaves
     * a single entry.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleResId) {
        if (menu.findItem(itemId) == null) {
            menu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * Null or empty ids never match, even when getCurrentUri itself is empty because no item is
     * shown.
     */
    private boolean isCurrentTrack(String itemId) {
        return (itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri());
    }

    /**
     * True only when the bound service holds this playlist and is positioned on the shown track;
     * this decides whether the service's position and state belong on this screen.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                (audioService.currentIndex == trackIndex);
    }

    /**
     * Looser than isCurrentTrackActive: the service holds this playlist, whatever track it is on.
     */
    private boolean isServicePlayingPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Views and menu items found lazily or in onCreateOptionsMenu; each user checks for null
     * because the layout or menu may lack them.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;

    private View buttonsView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private MenuItem goToTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Rejects items already queued, downloading, downloaded or playing; any other status,
     * including NONE, allows a download. With no cache service bound the answer is false.
     */
    private boolean canDownload(String itemId) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheStatus status = audioCacheService.getStatus(itemId);

            return (status != CacheStatus.QUEUED) &&
                    (status != CacheStatus.DOWNLOADING) &&
                    (status != CacheStatus.DOWNLOADED) &&
                    (status != CacheStatus.PLAYING);
        }
    }

    /**
     * The bar counts milliseconds, since showTrack sets its max to the duration times 1000, so
     * this value is the resume position sent as SEEK_TO. Without a bar it is 0, the start of the
     * track.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The bar hides itself once progress reaches max. Example: 40 of 100 shows it, 100 of 100
     * hides it.
     */
    private void showDownloadProgress(int progress, int max) {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(progress);
            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * QUEUED or DOWNLOADING counts as in progress; an unbound cache service answers false.
     */
    private boolean isQueuedOrDownloading(String uri) {
        if (audioCacheService == null) {
            return false;
        } else {
            CacheStatus status = audioCacheService.getStatus(uri);

            return status == CacheStatus.QUEUED ||
                    status == CacheStatus.DOWNLOADING;
        }
    }

    /**
     * Returns an empty string when there is no playlist or no item at trackIndex, so callers can
     * compare the result without a null check.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                return item.uri;
            }
        }

        return "";
    }

    /**
     * Acts only when the service is on this track: marks the item PAUSED in the cache, then sends
     * PAUSE to the service as an intent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentUri(), CacheStatus.PAUSED);
            }

            Intent pauseIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);

            startService(pauseIntent);
        }
    }

    /**
     * Plays in the preferred mode and logs a Play event, the same as the context menu's play
     * entry.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playbackMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent(
                    "Podcast Episode",
                    "Play",
                    "Podcast38578");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Does anything only while the service plays or is paused. The bar moves only for this track,
     * and the runnable reposts itself on the seek bar every second while playing; once playback
     * pauses or stops it stops reposting, and refreshPlaybackUi has to start it again.
     */
    private final class ProgressUpdater implements Runnable {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isPlayingThisItem = (playlist != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (audioService.currentIndex == trackIndex);

                if (isPlayingThisItem) {
                    int currentPosition = audioService.getPosition();

                    // A position of 0 or less shows the start, 0:00.
                    if (currentPosition > 0) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    // schedule next run after one second
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    }

    /**
     * Each tick applies timeBlinkVisible and then flips it, so successive ticks alternate visible
     * and invisible.
     */
    private class TimeBlinkRunnable implements Runnable {
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);

                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    }

    /**
     * Handles the audio service's broadcasts. STATE_CHANGED updates controls only when the player
     * type is 2, the playlist's current index is the shown track and the broadcast item matches
     * that item; any other state broadcast resets the screen to idle. POSITION_CHANGED,
     * TRACK_CHANGED and ERROR update the bar, the shown track and the status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String playbackStateStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerTypeInt = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
                boolean isSamePlayer = (playerTypeInt == 2);

                boolean isCurrentItem =
                        isSamePlayer &&
                                (playlist != null) &&
                                (item != null) &&
                                (playlist.getCurrentIndex() == trackIndex) &&
                                (item.isSameAs(playlist.getCurrentItem()));

                if (isCurrentItem) {
                    // The STATE extra must hold the exact name of a PlaybackState, since valueOf
                    // accepts nothing else.
                    PlaybackState state = PlaybackState.valueOf(playbackStateStr);

                    setPlayingControls(state == PlaybackState.Playing);

                    // Playing, Paused, Stopped and Preparing are handled the same way as in
                    // showTrack, so a broadcast and a track switch leave the screen in the same
                    // state.
                    if (state == PlaybackState.Playing) {
                        refreshPlaybackUi();
                        stopStatusBlink();

                        CacheStatus resolvedStatus = resolveCacheState(getCurrentUri(), CacheStatus.PLAYING);

                        showCacheStatus(resolvedStatus);
                    } else if (state == PlaybackState.Paused) {
                        startStatusBlink();

                        showCacheStatus(CacheStatus.PAUSED);
                    } else if (state == PlaybackState.Stopped) {
                        resetSeekBar();
                        stopStatusBlink();

                        CacheStatus resolvedStatus = resolveCacheState(getCurrentUri(), CacheStatus.STOPPED);

                        showCacheStatus(resolvedStatus);
                    } else if (state == PlaybackState.Preparing) {
                        stopStatusBlink();

                        if ((playlist != null)) {
                            AudioItem currentItem = playlist.getItem(trackIndex);

                            if (currentItem != null && currentItem.isRemote()) {
                                // Buffering is shown only for remote items not in the cache, or
                                // when no cache service is bound to tell.
                                if (audioCacheService == null || !audioCacheService.isInCache(currentItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The goto item is rechecked only when playback enters Playing.
                    if (PlaybackState.valueOf(playbackStateStr) == PlaybackState.Playing) {
                        updateGoToTrackItem();
                    }
                } else {
                    // Broadcasts for another player, another item or another track reset the bar,
                    // show play and stop the blink.
                    resetSeekBar();
                    setPlayingControls(false);
                    stopStatusBlink();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                // Matched by the FILE extra against the shown URI. Besides moving the bar, the
                // position is stored as the resume index, which refreshPlaybackUi and
                // restoreCachedProgress read when the screen returns to this episode.
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

                if (isCurrentTrack(itemId)) {
                    int currentPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setIndex(itemId, currentPosition);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // the episode screen shows no now-playing text
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                // When the service moves to another track of this playlist, the screen follows it.
                int nextTrackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

                if ((nextTrackIndex != trackIndex) && isServicePlayingPlaylist()) {
                    showTrack(nextTrackIndex);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action) && (audioService != null)) {
                showCacheStatus(CacheStatus.ERROR);
            }
        }
    }

    /**
     * This receiver handles the cache service broadcasts registered in onStart, LOADED and
     * DOWNLOADING included.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED matters only for the two cache files this screen set up in cacheConnection.
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");

                if ((cacheFilename != null) &&
                        (cacheFilename.equals("audio_cache.dat") ||
                                cacheFilename.equals("Podcast38578_cache.dat"))) {
                    refreshMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                // Each branch below ignores broadcasts whose URI is not the shown episode's.
                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    refreshMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                // Completion and an item already in the cache are treated alike: the progress bar
                // hides, download entries give way to delete, and the status reads DOWNLOADED.
                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    refreshMenuItems();
                    showCacheStatus(CacheStatus.DOWNLOADED);

                    // The current playback position is recorded with the DOWNLOADED status.
                    // indexToUse stays -1 when the audio service is not on this track, and then
                    // just the status is set.
                    if ((itemId != null) && (audioCacheService != null) && (playlist != null)) {
                        int indexToUse = -1;

                        // The audio service's position is recorded only while it is on this track.
                        if (isCurrentTrackActive()) {
                            indexToUse = audioService.getPosition();
                        }

                        if (indexToUse != -1) {
                            audioCacheService.setIndexAndStatus(itemId, indexToUse, CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(itemId, CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        // After 4.5 seconds the deleted notice gives way to the status that
                        // applies then: PLAYING or PAUSED from the audio service, otherwise the
                        // cache status. The menu refreshes at the same time.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        showCacheStatus(CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        CacheStatus resolvedStatus = audioCacheService.getStatus(getCurrentUri());

                                        showCacheStatus(resolvedStatus);
                                    }
                                } else if (audioCacheService != null) {
                                    CacheStatus resolvedStatus = audioCacheService.getStatus(getCurrentUri());

                                    showCacheStatus(resolvedStatus);
                                }

                                refreshMenuItems();
                            }
                        }, 4500);

                    }

                    Toast.makeText(Podcast38578_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    refreshMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                // A non-empty ERROR_MESSAGE is shown through the error_message format; otherwise
                // the generic ERROR label is used.
                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

                    if ((errorMsg != null) && (errorMsg.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    refreshMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names the item in the FILE extra, not FROM_URI as the other cache
                // broadcasts do.
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    String statusStr = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");

                    if (statusStr != null) {
                        // STATUS must hold the exact name of a CacheStatus, since valueOf accepts
                        // nothing else.
                        CacheStatus status = CacheStatus.valueOf(statusStr);

                        showCacheStatus(status);
                        refreshMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Shows file download progress and its end states for the shown episode. PROGRESS with a known
     * total shows "x of y" and fills the bar; a total of 0 shows only the bytes received so far
     * and leaves the bar as it is. CANCELLED and ERROR hide the bar and refresh the menu.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0L);

                    if (totalBytes > 0L) {
                        setStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));
                        showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        setStatusText(TimeFormatter.formatSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    refreshMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    showCacheStatus(CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    refreshMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                String itemId = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if ((itemId != null) && (itemId.length() > 0) && itemId.equals(getCurrentUri())) {
                    String errorMsg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

                    if ((errorMsg != null) && (errorMsg.length() > 0)) {
                        setStatusText(context.getString(R.string.error_message, errorMsg));
                    } else {
                        showCacheStatus(CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    refreshMenuItems();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeNowString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeNowString);
        }
    }

    /**
     * Visible when the service plays this playlist and the playlist's current index differs from
     * the shown track; the menu is invalidated only when the visibility actually changes.
     */
    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            boolean shouldBeVisible = goToTrackItem.isVisible();
            boolean isVisible = (audioService != null) &&
                    (trackIndex != -1) &&
                    isServicePlayingPlaylist() &&
                    (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (shouldBeVisible != isVisible) {
                goToTrackItem.setVisible(isVisible);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Puts the bar and the current time back at the start, 0:00.
     */
    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void startStatusBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Also forces the time back to visible, so a blink stopped on its invisible half does not
     * leave the time hidden.
     */
    private void stopStatusBlink() {
        if ((blinkTimer != null) && (currentTimeText != null)) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With no cache service bound the status line is left unchanged.
     */
    private void refreshCacheStatus(String itemId) {
        if (audioCacheService != null) {
            CacheStatus status = audioCacheService.getStatus(itemId);

            showCacheStatus(status);
        }
    }

    /**
     * Re-reads the seek bar and returns early without it or a bound service. If the service is
     * prepared on this track, the bar takes its duration as max and its position as progress, and
     * the once-a-second updater starts while playing; otherwise the bar shows the cached resume
     * position. The listener set below seeks the service when the user drags on this track.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar == null || audioService == null) {
            return;
        }

        boolean isPlayingThisItem = (playlist != null) &&
                (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                (audioService.currentIndex == trackIndex);

        if (audioService.isPrepared() && isPlayingThisItem) {
            int maximumTrackLength = audioService.getDuration();

            seekBar.setMax(maximumTrackLength);

            int currentPosition = audioService.getPosition();

            if (currentPosition > 0) {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormatter.formatMillis(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            // A duration of 0 or less shows 0:00 as the total time.
            if (maximumTrackLength > 0) {
                setTotalTimeText(TimeFormatter.formatMillis(maximumTrackLength));
            } else {
                setTotalTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            // For a track the service is not on, the stored resume index places the bar; a value
            // of 0 or less shows the start.
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if ((audioCacheService != null) && (item != null)) {
                int cachedPosition = audioCacheService.getIndex(item.uri);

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

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags act; setProgress calls from the updater and the receivers report
                // fromUser false and are ignored. The dragged position is stored as the resume
                // index even when the service is on another track.
                if (fromUser && audioService != null) {
                    boolean isPlayingThisItem = (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            (audioService.currentIndex == trackIndex);

                    if (isPlayingThisItem) {
                        // seek to the selected position
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setIndex(getCurrentUri(), progress);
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

        // Pause shows only while the service plays this very track.
        setPlayingControls(audioService.isPlaying() && isPlayingThisItem);
    }

    /**
     * true shows pause and makes a tap on the buttons row pause; false shows play and makes the
     * row start playback.
     */
    private void setPlayingControls(boolean showAnimate) {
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
            buttonsView.setOnClickListener(showAnimate ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(showAnimate ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showAnimate ? View.VISIBLE : View.GONE);
        }
    }

    private void setStatusText(String statusStr) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(statusStr);
        }
    }

    private void setTotalTimeText(String timeLengthString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeLengthString);
        }
    }

    /**
     * Applies download, cancel and delete visibility like onPrepareOptionsMenu, except that cancel
     * shows only for DOWNLOADING, not QUEUED, and downloadsEnabled is not consulted. The menu is
     * invalidated only when some visibility changed, so frequent callers such as progress
     * broadcasts do not rebuild it each time.
     */
    private void refreshMenuItems() {
        boolean menuChanged = false;

        if ((audioCacheService != null) && (playlist != null)) {
            String currentItemId = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);
            boolean showDownloadOptions = (item != null) && item.isRemote() && !audioCacheService.isInCache(currentItemId);

            if (downloadItem != null) {
                boolean shouldShowDownload = showDownloadOptions && canDownload(currentItemId);

                if (downloadItem.isVisible() != shouldShowDownload) {
                    downloadItem.setVisible(shouldShowDownload);
                    menuChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean shouldShowCancel = showDownloadOptions &&
                        (audioCacheService != null) &&
                        (audioCacheService.getStatus(currentItemId) == CacheStatus.DOWNLOADING);

                if (cancelDownloadItem.isVisible() != shouldShowCancel) {
                    cancelDownloadItem.setVisible(shouldShowCancel);
                    menuChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean shouldShowDelete = audioCacheService.isInCache(currentItemId);

                if (deleteItem.isVisible() != shouldShowDelete) {
                    deleteItem.setVisible(shouldShowDelete);
                    menuChanged = true;
                }
            }
        } else {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                menuChanged = true;
            }

            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                menuChanged = true;
            }

            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                menuChanged = true;
            }
        }

        if (menuChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * A stored position of 0 or less leaves the bar where it is.
     */
    private void restoreCachedProgress(String itemId) {
        if (audioCacheService != null) {
            int cachedPosition = audioCacheService.getIndex(itemId);

            if (cachedPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cachedPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(cachedPosition));
                }
            }
        }
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void showCacheStatus(CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status != CacheStatus.STOPPED) &&
                    (status != CacheStatus.READY)) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Central render step. An index with no item is ignored; otherwise the index is adopted and
     * the title, the x-of-y count, a relative date, the description, cache status, duration and
     * resume position are filled in, the menus refreshed, and a bound service's state for this
     * track mirrored. A Show Track analytics event is logged each time.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem episode = playlist.getItem(newTrackIndex);

        if (episode != null) {
            trackIndex = newTrackIndex;

            String title = episode.title;
            String description = episode.description;
            String dateString = "";
            // no artist is shown for podcast episodes
            String artist = "";

            // A parsed date becomes abbreviated relative text counted in minutes or larger units;
            // a string that cannot be parsed is shown as it is.
            if ((episode.date != null) && (episode.date.length() > 0)) {
                Date date = DateParser.parse(episode.date);
                Date currentDate = new Date();

                if (date != null) {
                    CharSequence relativeTime = DateUtils.getRelativeTimeSpanString(
                            date.getTime(),
                            currentDate.getTime(),
                            DateUtils.MINUTE_IN_MILLIS,
                            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);

                    dateString = relativeTime.toString();
                } else {
                    dateString = episode.date;
                }
            }

            TextView titleTextView = (TextView) findViewById(R.id.title_text);

            if (titleTextView != null) {
                titleTextView.setText(title);
            }

            TextView trackTextView = (TextView) findViewById(R.id.track_text);

            if ((trackIndex != -1) && (playlist != null)) {
                // The count is 1-based: index 0 in a 12-item playlist reads as 1 of 12.
                String trackCountString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                if (trackTextView != null) {
                    trackTextView.setText(trackCountString);
                    trackTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackTextView != null) {
                    trackTextView.setVisibility(View.GONE);
                }
            }

            TextView dateTextView = (TextView) findViewById(R.id.date_text);

            if ((dateString != null) && (dateString.length() > 0)) {
                if (dateTextView != null) {
                    dateTextView.setText(dateString);
                    dateTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (dateTextView != null) {
                    dateTextView.setVisibility(View.GONE);
                }
            }

            TextView descriptionTextView = (TextView) findViewById(R.id.description_text);

            if (descriptionTextView != null) {
                // A null description shows the no_description string instead.
                descriptionTextView.setText((description != null) ? description : getString(R.string.no_description));
            }

            TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
            View artistLineView = findViewById(R.id.artist_line);
            TextView artistTextView = (TextView) findViewById(R.id.artist_text);

            if (artist.length() > 0) {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.VISIBLE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.VISIBLE);
                }

                if (artistTextView != null) {
                    artistTextView.setText(artist);
                    artistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeadingTextView != null) {
                    artistHeadingTextView.setVisibility(View.GONE);
                }

                if (artistLineView != null) {
                    artistLineView.setVisibility(View.GONE);
                }

                if (artistTextView != null) {
                    artistTextView.setVisibility(View.GONE);
                }
            }

            refreshCacheStatus(episode.uri);

            CacheStatus currentStatus = CacheStatus.NONE;

            if (audioCacheService != null) {
                currentStatus = audioCacheService.getStatus(episode.uri);
            }

            // The progress bar stays only while this item is downloading, so switching tracks
            // hides a bar left from another item.
            if (currentStatus != CacheStatus.DOWNLOADING) {
                hideDownloadProgress();
            }

            // The duration is in seconds and the bar max in milliseconds. Example: 90 gives a max
            // of 90000. A duration of 0 or less leaves the previous total and max in place.
            if (episode.duration > 0) {
                setTotalTimeText(TimeFormatter.formatSeconds(episode.duration));

                if (getSeekBar() != null) {
                    seekBar.setMax(episode.duration * 1000);
                }
            }

            restoreCachedProgress(episode.uri);

            updateGoToTrackItem();
            refreshMenuItems();

            if (audioService != null) {
                boolean isActive = isCurrentTrackActive();
                boolean isPlaying = isActive && audioService.isPlaying();

                setPlayingControls(isPlaying);

                // The state is read only when the service is on this track; null for other tracks
                // matches none of the branches, so the cache status shown above stays.
                PlaybackState playbackState = isActive ? audioService.getState() : null;

                if (playbackState == PlaybackState.Playing) {
                    refreshPlaybackUi();
                    stopStatusBlink();

                    CacheStatus resolvedStatus = resolveCacheState(getCurrentUri(), CacheStatus.PLAYING);

                    showCacheStatus(resolvedStatus);
                } else if (playbackState == PlaybackState.Paused) {
                    startStatusBlink();

                    showCacheStatus(CacheStatus.PAUSED);
                } else if (playbackState == PlaybackState.Stopped) {
                    resetSeekBar();
                    stopStatusBlink();

                    CacheStatus resolvedStatus = resolveCacheState(getCurrentUri(), CacheStatus.STOPPED);

                    showCacheStatus(resolvedStatus);
                } else if (playbackState == PlaybackState.Preparing) {
                    stopStatusBlink();

                    if ((playlist != null)) {
                        AudioItem currentItem = playlist.getItem(trackIndex);

                        if (currentItem != null && currentItem.isRemote()) {
                            if (audioCacheService == null || !audioCacheService.isInCache(currentItem.uri)) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }

            getActivityTitleForAnalytics();
            // The category includes the parent podcast's name, found through podcastId, and the
            // label is the episode title.
            Analytics.logEvent(
                    "Podcast (" +
                            AppUtils.getActivityName(this, podcastId) + ")",
                    "Show Track",
                    title);
        }
    }
}
