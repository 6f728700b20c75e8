/*
 * Shows one episode of a podcast playlist, with play and pause buttons, a seek bar, time and
 * status text, and menus to download, cancel, delete, rewind, stop and share. In onStart it binds
 * to AudioService for playback and AudioCacheService for downloads and saved positions, and
 * registers three local broadcast receivers; onStop undoes all of this. The shown episode is fixed
 * by trackIndex, and getCurrentFile turns it into the item URI that every receiver compares
 * incoming broadcasts against before touching the UI. Play requests go through playWithMode, which
 * sends a PLAY intent or starts a download. Positions flow both ways: service broadcasts and a
 * one-second updater move the seek bar, while user seeks are stored per URI in the cache service.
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

public class Podcast38579_Episode extends AndromoActivity {
	/**
	 * Context menu ids, added by addMenuItem in onCreateContextMenu and matched in
	 * onContextItemSelected. They only need to differ from each other, because addMenuItem looks
	 * items up by id to skip duplicates.
	 */
	private static final int CONTEXTMENU_DOWNLOADANDPLAY_ID = 11;
    private static final int CONTEXTMENU_DOWNLOAD_ID = 12;
    private static final int CONTEXTMENU_CANCEL_ID = 13;
    private static final int CONTEXTMENU_STREAM_ID = 14;
    private static final int CONTEXTMENU_PLAY_ID = 15;
    private static final int CONTEXTMENU_PAUSE_ID = 16;
    private static final int CONTEXTMENU_STOP_ID = 17;
    private static final int CONTEXTMENU_REWIND_ID = 18;
    private static final int CONTEXTMENU_DELETE_ID = 19;

    /**
     * Stays -1 until onCreate looks up this podcast's activity index; showTrack uses it to name
     * the analytics event.
     */
    int podcastId = -1;

    /**
     * Index into playlist of the episode on screen, with -1 meaning none yet. showTrack changes it
     * only when the playlist has an item at the new index. It is saved under "Track" in
     * onSaveInstanceState and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * Nothing in this class changes it, so onCreateOptionsMenu always keeps the share item and
     * pins it to the toolbar.
     */
    private boolean showShare = true;
    /**
     * serviceBinding is set when bindService is requested and serviceBound once the connection
     * delivers a live service. onStart checks both so it never binds twice, and onStop unbinds
     * when either is set and then clears both.
     */
    private boolean serviceBound;
    private boolean serviceBinding;

    private AudioService audioService;
    private Playlist playlist;
    /**
     * Play mode used by the play button and the context menu Play item. onStart overwrites it with
     * the preference from PodcastPreferences each time the activity becomes visible.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Same binding pair as serviceBound/serviceBinding, for the cache service connection.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioReceiver;

    /**
     * Used by the cache receiver to put the real status back 4.5 seconds after the deleted message
     * is shown.
     */
    private final Handler handler = new Handler();
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;

    /**
     * Options menu items captured in onCreateOptionsMenu. They are null until the menu exists, so
     * every use checks for null first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    private int toolbarColor;
    /**
     * Tint for the play and pause icons and the time, status, track and date text.
     * applyToolbarColor replaces it unless the theme lookup finds no palette.
     */
    private int tintColor = -0x20000001;

    /**
     * Kept as fields so setPlayingControls can point the buttons view's click at one or the other
     * without creating new listeners.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Click handler for the play button, and for the whole buttons view while nothing is playing.
     * It plays the shown track in the preferred mode and logs a play event.
     */
    private final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            playWithMode(playerType);

            // Inform Analytics about this
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38579");
        }
    }

    /**
     * Click handler for the pause button, and for the buttons view while playing. pausePlayback
     * acts only when the service is on this playlist and track.
     */
    private final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Turns playback broadcasts from the audio service into UI updates. A state change counts only
     * when it carries player type 2 (the value this activity sets on the service), the playlist's
     * current index equals the shown track, and the broadcast item matches the playlist's current
     * item. Otherwise the seek bar, buttons and blink are reset to idle.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

                // Every nested check below falls through to the reset block at the end of this
                // branch if it fails. For example, if the service is playing track 3 while track 5
                // is shown, track 5 shows the play button at position 0:00.
                if (playerType == 2) {
                    if (playlist != null) {
                        if (item != null && playlist.getCurrentIndex() == trackIndex) {
                            if (item.isSameAs(playlist.getCurrentItem())) {
                                // The state extra must be the exact name of a PlaybackState
                                // constant, because valueOf throws on any other string or on null.
                                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                                boolean playing = playbackState == AudioService.PlaybackState.Playing;
                                setPlayingControls(playing);

                                CacheItem.CacheStatus status = null;

                                if (playbackState == AudioService.PlaybackState.Playing) {
                                    updateProgress();
                                    stopBlink();
                                    // The cache's own status for the file, such as DOWNLOADED,
                                    // takes priority. PLAYING is used only when the cache reports
                                    // NONE or the cache service is not bound.
                                    status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                                } else if (playbackState == AudioService.PlaybackState.Paused) {
                                    // While paused, the current time blinks as a cue. The status
                                    // is set to PAUSED directly, without asking the cache.
                                    startBlink();
                                    status = CacheItem.CacheStatus.PAUSED;
                                } else if (playbackState == AudioService.PlaybackState.Stopped) {
                                    resetSeekBar();
                                    stopBlink();
                                    status = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                                } else if (playbackState == AudioService.PlaybackState.Preparing) {
                                    stopBlink();
                                    if (playlist != null) {
                                        item = playlist.getItem(trackIndex);
                                        if (item != null) {
                                            // Buffering text is shown only for remote items that
                                            // are not already cached, since a cached copy needs no
                                            // network before it can play.
                                            if (item.isRemote() && (cacheService == null || !cacheService.isInCache(item.uri))) {
                                                showStatusText(getString(R.string.buffering));
                                            }
                                        }
                                    }
                                }

                                if (status != null) {
                                    showStatus(status);
                                }

                                // The goto-current-track item is rechecked only once playback has
                                // actually started.
                                if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                                    updateGotoTrackItem();
                                }

                                // Returns so the idle reset below runs only when this broadcast is
                                // not about the shown track.
                                return;
                            }
                        }
                    }
                }

                resetSeekBar();
                setPlayingControls(false);
                stopBlink();
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                // A position broadcast moves the bar only when its FILE extra is the shown item's
                // URI. The same position is stored in the cache service, so restoreCachedProgress
                // can show it later even after the service has moved on.
                String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (isCurrentFile(path)) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

                    // getSeekBar looks the view up if needed; after a non-null result the seekBar
                    // field holds the same view.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setIndex(path, seekPosition);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it moves to another track, so the page tracks playback.
                // An equal index is ignored to avoid redrawing, and showTrack does nothing when
                // the playlist has no item at the new index.
                int newIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
                if (newIndex != trackIndex) {
                    showTrack(newIndex);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. Every branch except LOADED first drops null or empty URI
     * extras, then acts only when the URI equals the shown item's, so events about other episodes
     * leave this page alone.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Reacts only to the two cache files this activity selects and preloads in
            // cacheConnection and onStart. Once either is loaded, the download, cancel and delete
            // items can reflect what is in the cache.
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat")
                            || filename.equals("Podcast38579_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                // A download of this episode has started; refreshing the menu hides Download and
                // shows Cancel.
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A new download and a file found already cached are handled the same way:
                // progress hidden, menu refreshed, status DOWNLOADED.
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // Stays -1 unless the audio service is on this track. In that case only the
                        // status is stored and the saved position is left as it was.
                        int position = -1;

                        hideDownloadProgress();
                        updateMenuItems();
                        showStatus(CacheItem.CacheStatus.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            if (isCurrentTrackActive()) {
                                // isCurrentTrackActive has already checked that audioService is
                                // non-null, so asking it for its position is only done while it is
                                // on this track.
                                position = audioService.getPosition();
                            }

                            if (position != -1) {
                                cacheService.setIndexAndStatus(fromUri, position, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows a deleted message, then after 4500 ms puts back the real status. That
                // status is taken when the runnable runs, not when the broadcast arrives.
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The runnable reads the service fields when it runs, so a service
                            // bound or unbound during the delay is taken into account. If neither
                            // service is bound then, only the menu is refreshed.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            showStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    } else if (cacheService != null) {
                                        showStatus(cacheService.getStatus(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast38579_Episode.this,
                                context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        showStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        // A message from the cache service is shown in the error_message format;
                        // with no message, the generic ERROR label is used instead.
                        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Unlike the other branches, this one reads the FILE extra. The STATUS extra must
                // name a CacheStatus constant, because valueOf throws on anything else.
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
                        if (statusText != null) {
                            CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusText);

                            showStatus(status);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles progress, cancel and error broadcasts from the file downloader, each filtered to the
     * shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename != null && filename.length() > 0 && filename.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
                    // With a known total, the text reads x of y and the bar shows how much is
                    // done. With a total of 0, taken as unknown, only the bytes so far are shown
                    // and the bar is left as it was.
                    if (totalBytes > 0) {
                        String formatString = context.getString(R.string.downloading_x_of_y_bytesize);
                        showStatusText(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, formatString));
                        // Both byte counts go through the same toProgressUnits conversion into
                        // ProgressBar's int range, so max and progress share a unit.
                        int progressAmount = TimeFormatter.toProgressUnits(progressBytes);
                        int totalAmount = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(totalAmount);
                            downloadProgress.setProgress(progressAmount);
                            // The bar hides itself once progress reaches the total. For example,
                            // 40 of 40 units sets GONE, while 39 of 40 keeps it visible.
                            downloadProgress.setVisibility(progressAmount < totalAmount ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        String formatString = context.getString(R.string.downloading_x_bytesize);
                        showStatusText(TimeFormatter.formatSize(context, progressBytes, formatString));
                    }

                    updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        showStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                // Same error handling as the cache receiver, and it also hides the download bar.
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Binding callbacks for the audio service. The binder holds a reference to the service; if
     * that reference yields null, the connection is ignored and serviceBound stays false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Called right away so the seek bar and times show the service's position if it is
            // already on this track.
            updateProgress();

            // Reconciles playlists. If the service already has an equal list, this activity adopts
            // the service's instance so both share its current index and state. If the service has
            // a different list but is not preparing, playing or paused, it gets this one with
            // player type 2. A service busy with another list is left alone.
            if (playlist != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSamePlaylist(serviceList)) {
                        playlist = serviceList;
                    } else {
                        if (serviceList.state != AudioService.PlaybackState.Preparing
                                && serviceList.state != AudioService.PlaybackState.Playing
                                && serviceList.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu so goto-track and the download items see the newly
                // bound service.
                supportInvalidateOptionsMenu();

                // If the service is paused on this very track, the time starts blinking, just as a
                // Paused broadcast would do.
                if (audioService != null) {
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if (item != null) {
                                if (item.isSameAs(audioService.getCurrentItem())) {
                                    startBlink();
                                }
                            }
                        }
                    }
                }
            } else {
                // With no playlist of its own, the activity adopts the service's list only if it
                // is type 2 and its owner matches: either the exact class name, or an owner name
                // contained in this class's name. It then shows the service's current track.
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String name2 = getClass().getName();
                        if (name2.equals(serviceList.ownerClassName)
                                || name2.contains(serviceList.ownerName)) {
                            playlist = serviceList;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Only the reference is dropped; the receivers stay registered, and the service null
        // checks elsewhere keep the UI working without it.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Binding callbacks for the cache service. On connect it selects and preloads the cache files,
     * shows the shown item's cache status, and restores its saved position. The saved position is
     * skipped when the audio service is on this track, because updateProgress then shows the live
     * position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            // cacheBound is set even if the reference yields null, so onStop still unbinds.
            cacheBound = true;

            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38579_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        boolean isPlaying = false;

                        if (audioService != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                isPlaying = (audioService.currentIndex == trackIndex);
                            }
                        }

                        if (!isPlaying) {
                            restoreCachedProgress(item.uri);
                        }
                    }
                    updateMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * On each timer tick, the current time is shown or hidden according to blinkVisible, and the
     * flag is then flipped, so the time alternates. stopBlink forces the text back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private boolean blinkVisible;

    /**
     * Static switch checked together with cache status before any download item is offered in the
     * options or context menu.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Shared across instances and used by isParentReachable.
     */
    private static AndromoActivity.NavigationChecker navHelper = new AndromoActivity.NavigationChecker();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38579_activity_title);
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
        // Parent activity class names come from a string array resource, not from code.
        String[] classNames = this.getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = navHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        // Finishes explicitly before handing the key to the base class.
        this.finish();
        super.onBackPressed();
    }

    /**
     * Runs the long-press menu actions. Play uses the preferred mode, while Stream forces
     * streaming even if the preference is to download first.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case CONTEXTMENU_PLAY_ID:
                playWithMode(playerType);

                // Inform Analytics about this
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38579");
                return true;
            case CONTEXTMENU_STREAM_ID:
                playWithMode(PlaybackMode.STREAM);

                // Inform Analytics about this
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38579");
                return true;
            // Pause and Stop act only when the service is on this playlist; Pause also needs it to
            // be on this track.
            case CONTEXTMENU_PAUSE_ID:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;
            case CONTEXTMENU_STOP_ID:
                if (isPlaylistActive()) {
                    Intent intent1 = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent1);
                }
                return true;
            // Download and play: the play intent is built with a fresh request code from
            // RequestCodes. PendingIntents with equal intents and the same request code are merged
            // by the platform, so a fresh code keeps this download's autoplay target separate.
            // Without a bound cache service, the same request is sent as a DOWNLOAD start intent.
            case CONTEXTMENU_DOWNLOADANDPLAY_ID:
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingAutoplayIntent = Podcast38579.buildPlayIntent(this, playlist, trackIndex, item1.title, requestCode);
                        if (cacheService != null) {
                            cacheService.startDownload(getCurrentFile(), false, true, pendingAutoplayIntent);
                        } else {
                            Intent intent3 = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                            intent3.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            intent3.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingAutoplayIntent);
                            startService(intent3);
                        }

                        // Inform Analytics about this
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast38579");
                    }
                }
                return true;
            // Plain download without autoplay, through the bound service when possible, else
            // through a start intent.
            case CONTEXTMENU_DOWNLOAD_ID:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    Intent intent2 = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent2.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    intent2.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent2);
                }
                return true;
            // Rewind seeks the service to 0 and stores 0 for the service's current item. The
            // on-screen bar is reset only if that item is also the shown track.
            case CONTEXTMENU_REWIND_ID:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getCurrentItem();
                            if (item1 != null) {
                                cacheService.setIndex(item1.uri, 0);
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
            case CONTEXTMENU_CANCEL_ID:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case CONTEXTMENU_DELETE_ID:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
        }

        // Ids not handled above go to the base class.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38579_activity_title);

        // The controls layout is inflated into the stub. An inflated id of -1 leaves the inflated
        // root with the id from its own layout. If inflation returns nothing, the stub is hidden.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.episode_controls);
            musicControls.setInflatedId(-1);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Long-pressing play, pause or the buttons area opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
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

        // Looked up only once per instance, because the field starts at -1.
        if (podcastId == -1) {
            podcastId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38579");
        }

        if (savedInstanceState != null) {
            // Bundle.getInt returns 0 when the key is missing. The track is actually displayed by
            // onStart, which loads the playlist from Podcast38579_PlaylistManager and calls
            // showTrack with this index.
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
                    // This local shadows the field; the field changes only if showTrack finds an
                    // item at this index.
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast38579_PlaylistManager.getCurrentPlaylist();
                    showTrack(trackIndex);
                }
            }
        }

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the tint from the theme.
        applyToolbarColor(-1);
    }

    /**
     * Builds the long-press menu. If the cache service or playlist is missing, only the header
     * appears. For a remote episode not yet cached, it offers download, cancel, stream, pause and
     * stop as the cache status and playback allow. For a local or cached one, it offers play,
     * pause and stop. Rewind and delete are added in both cases.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isRemote()
                    && !cacheService.isInCache(getCurrentFile())) {
                // Download items appear only for a status other than queued, downloading,
                // downloaded or playing, as judged by canDownload.
                if (downloadsEnabled && canDownload(getCurrentFile())) {
                    addMenuItem(menu, CONTEXTMENU_DOWNLOADANDPLAY_ID, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXTMENU_DOWNLOAD_ID, R.string.audio_context_menu_download);
                }

                if (isQueued(getCurrentFile())) {
                    addMenuItem(menu, CONTEXTMENU_CANCEL_ID, R.string.audio_context_menu_cancel_download);
                }

                // Stream is hidden while the cache says the file is already streaming,
                // downloading, downloaded, playing or paused. For example, a CANCELLED or NONE
                // status still offers it.
                boolean doPlayItem = true;

                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(getCurrentFile());
                    if (status == CacheItem.CacheStatus.STREAMING
                            || status == CacheItem.CacheStatus.DOWNLOADING
                            || status == CacheItem.CacheStatus.DOWNLOADED
                            || status == CacheItem.CacheStatus.PLAYING
                            || status == CacheItem.CacheStatus.PAUSED) {
                        doPlayItem = false;
                    }
                }

                if (doPlayItem) {
                    addMenuItem(menu, CONTEXTMENU_STREAM_ID, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXTMENU_PAUSE_ID, R.string.audio_context_menu_pause);
                    }
                }

                if (isCurrentTrackActive()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, CONTEXTMENU_STOP_ID, R.string.audio_context_menu_stop);
                    }
                }
            } else {
                // With no audio service, isCurrentTrackActive is false, so Play is always offered
                // and the service is never touched.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXTMENU_PLAY_ID, R.string.audio_context_menu_play);
                    }
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXTMENU_PLAY_ID, R.string.audio_context_menu_play);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXTMENU_PAUSE_ID, R.string.audio_context_menu_pause);
                    }

                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXTMENU_STOP_ID, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind is offered only when the bar is past 0, whether or not the service is on this
            // track.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, CONTEXTMENU_REWIND_ID, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isInCache(getCurrentFile())) {
                addMenuItem(menu, CONTEXTMENU_DELETE_ID, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // References kept for onPrepareOptionsMenu, updateMenuItems and updateGotoTrackItem; any
        // item missing from the menu resource stays null.
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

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
     * Reuses this instance for a new episode request. setIntent makes later getIntent calls in
     * onStart see the new extras. The manager's playlist replaces the current one only if it
     * exists, and an index of -1 keeps the shown track.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist list = Podcast38579_PlaylistManager.getCurrentPlaylist();
            if (list != null) {
                playlist = list;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                showTrack(trackIndex);
            }
        }
    }

    /**
     * Runs the options menu actions. Download, rewind, stop and delete behave like their context
     * menu counterparts.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;

        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem item1 = playlist.getCurrentItem();
                            if (item1 != null) {
                                cacheService.setIndex(item1.uri, 0);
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
            case R.id.stop:
                if (isPlaylistActive()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(intent);
                }
                return true;
            // Jumps to the index the playlist marks as current. It shows a toast when that index
            // is -1 or when there is no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int newTrack = playlist.getCurrentIndex();
                    if (newTrack != -1) {
                        showTrack(newTrack);
                        return true;
                    }

                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
            // Share text is built as title, optional bracket, space, URI. The bracket holds the
            // item's artist, album and parsed date, comma separated, and a date that fails to
            // parse is dropped. For example, title Ep 5 with artist Ann and no album or date gives
            // Ep 5 (Ann) followed by a space and the URI. With a playlist but no item at
            // trackIndex, the title is empty.
            case R.id.share:
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        title = item.title;

                        String author = item.artist;
                        String composer = item.album;
                        String compilation = item.date;

                        boolean hasAuthor = author != null && author.length() > 0;
                        boolean hasComposer = composer != null && composer.length() > 0;
                        boolean hasCompilation = compilation != null && compilation.length() > 0;

                        if (hasAuthor || hasComposer || hasCompilation) {
                            title = title + " (";

                            if (hasAuthor) {
                                title = title + author;

                                if (hasComposer) {
                                    title = title + ", " + composer;
                                }

                                if (hasCompilation) {
                                    Date date = DateParser.parse(compilation);
                                    if (date != null) {
                                        title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else {
                                if (hasComposer) {
                                    title = title + composer;

                                    if (hasCompilation) {
                                        Date date = DateParser.parse(compilation);
                                        if (date != null) {
                                            title = title + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                        }
                                    }
                                }
                            }

                            // Only the date is known: it has not been appended above
                            if (!hasAuthor && !hasComposer && hasCompilation) {
                                Date date = DateParser.parse(compilation);
                                if (date != null) {
                                    title = title + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }

                            title = title + ")";
                        }

                        title = title + " ";
                        title = title + item.uri;
                    } else {
                        title = "";
                    }
                }

                // Sent as plain text inside the listening_to string, through the system chooser
                // behaviour of ACTION_SEND.
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Sets menu visibility before the menu is shown. Goto-track appears when the service holds
     * this playlist, its current index is set and differs from the shown track. Download needs a
     * remote, uncached item that canDownload allows. Cancel needs that item to be queued or
     * downloading. Delete needs the file to be cached.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(isActive && currentIndex != -1 && currentIndex != trackIndex);
            }
        }

        if (downloadsEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean canShow = item != null && item.isRemote()
                && !cacheService.isInCache(filename);

            if (downloadItem != null) {
                downloadItem.setVisible(canShow && canDownload(filename));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(canShow && isQueued(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isInCache(getCurrentFile()));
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
    public void onSaveInstanceState(Bundle saveData) {
        super.onSaveInstanceState(saveData);

        // Read back in onCreate so a recreated activity shows the same episode.
        saveData.putInt("Track", trackIndex);
    }

    /**
     * Loads the playlist first so showTrack can work, then reads the play mode and binds both
     * services. It then registers the receivers and refreshes the seek bar. The receivers are
     * created only when null, which onStop guarantees after each stop.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast38579_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Binding with BIND_AUTO_CREATE creates the service if needed; the START action and player
        // type travel in the bind intent.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent i = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, under the platform's started-service rules.
            startService(i);

            bindService(i, cacheConnection,
                Context.BIND_AUTO_CREATE |
                Context.BIND_IMPORTANT
            );
        } else if (cacheBound) {
            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38579_cache.dat");
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, filter);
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
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        updateProgress();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saved before the unbinding below clears the cacheService reference.
        AudioCacheService.saveCache(this, cacheService);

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
            cacheService = null;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Cleared so the next lookups find the views again; the progress updater also stops
        // rescheduling once seekBar is null.
        statusText = null;
        seekBar = null;
    }

    /**
     * A title colour of -1 leaves the control and header backgrounds untouched. The button colour
     * is passed on, where -1 again means a theme-derived tint.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarTitleColor, int buttonColor) {
        if (toolbarTitleColor != -1) {
            toolbarColor = toolbarTitleColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(buttonColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * True for any cache status except queued, downloading, downloaded or playing; for example,
     * NONE, CANCELLED and ERROR allow a new download. False when the cache service is not bound.
     */
    private boolean canDownload(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(filename);

        return status != CacheItem.CacheStatus.QUEUED
                && status != CacheItem.CacheStatus.DOWNLOADING
                && status != CacheItem.CacheStatus.DOWNLOADED
                && status != CacheItem.CacheStatus.PLAYING;
    }

    private boolean isQueued(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(filename);

        return status == CacheItem.CacheStatus.QUEUED
                || status == CacheItem.CacheStatus.DOWNLOADING;
    }

    /**
     * Exactly one of play and pause is visible, and tapping the buttons area does the opposite of
     * the current state.
     */
    private void setPlayingControls(boolean playing) {
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Draws the episode at index and makes it the shown track, doing nothing if the playlist has
     * no such item. It fills the text views, then the cache status, duration and saved position.
     * Finally it mirrors the service's current playback state the way the audio receiver does, and
     * logs a show-track event.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String compilationDate = item.date;
                String timeString = "";

                if (compilationDate != null && compilationDate.length() > 0) {
                    Date date = DateParser.parse(compilationDate);
                    Date now = new Date();

                    if (date != null) {
                        // Dates that parse are shown relative to now with minute resolution and
                        // abbreviated units; unparseable date strings are shown as they are.
                        timeString = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(),
                            DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE
                                | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        timeString = compilationDate;
                    }
                }

                TextView view = findViewById(R.id.title_text);
                if (view != null) {
                    view.setText(title);
                }

                view = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown 1-based: trackIndex 2 in a playlist of 10 fills x_of_y with 3 and 10.
                    String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (view != null) {
                        view.setText(trackText);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = findViewById(R.id.date_text);
                if (timeString != null && timeString.length() > 0) {
                    if (view != null) {
                        view.setText(timeString);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }

                view = findViewById(R.id.description_text);
                if (description == null) {
                    description = getString(R.string.no_description);
                }
                if (view != null) {
                    view.setText(description);
                }

                // The artist is fixed to empty here, so the artist heading, line and text are
                // hidden.
                String artist = "";
                TextView artistHeadingText = findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = findViewById(R.id.artist_text);
                if (artist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                updateCacheStatus(item.uri);

                String filename = item.uri;
                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
                if (cacheService != null) {
                    status = cacheService.getStatus(filename);
                }

                // The download bar stays only while this file is downloading; NONE is assumed when
                // the cache service is not bound.
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds, while the bar works in milliseconds: 1800 seconds
                // sets a max of 1,800,000. A duration of 0 leaves total time and max unchanged.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                restoreCachedProgress(item.uri);

                updateGotoTrackItem();
                updateMenuItems();

                if (audioService != null) {
                    boolean playing = audioService.isPlaying();
                    setPlayingControls(playing);

                    CacheItem.CacheStatus stat = null;

                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateProgress();
                        stopBlink();
                        stat = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        stat = CacheItem.CacheStatus.PAUSED;
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        stat = resolveCacheState(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null && item.isRemote()) {
                                if (cacheService == null || !cacheService.isInCache(item.uri)) {
                                    showStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (stat != null) {
                        showStatus(stat);
                    }
                }

                // Inform Analytics about this
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True only when the service holds an equal playlist and its current index is the shown track.
     * Several callers rely on it to know audioService is non-null.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null
            && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
    }

    /**
     * Like isCurrentTrackActive, but true whatever track the service is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void updateCacheStatus(String filePath) {
        if (cacheService != null) {
            CacheItem.CacheStatus status = cacheService.getStatus(filePath);
            showStatus(status);
        }
    }

    /**
     * The shown item's URI, used as the key for every cache lookup and broadcast match. If there
     * is no playlist or no item, the result matches no non-empty URI.
     */
    private String getCurrentFile() {
        String file = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                file = item.uri;
            }
        }

        return file;
    }

    private boolean isCurrentFile(String path) {
        return path != null && path.length() > 0 && path.equals(getCurrentFile());
    }

    /**
     * Only positive saved positions are shown; 0 or a missing position leaves the bar as it was.
     */
    private void restoreCachedProgress(String fileName) {
        if (cacheService != null) {
            int position = cacheService.getIndex(fileName);
            if (position > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Starting the service as well as binding keeps it playing after onStop unbinds. If it is
     * already bound, only the seek bar needs refreshing.
     */
    private void bindAudioService(Intent startIntent) {
        startService(startIntent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateProgress();
        }
    }

    /**
     * Refreshes the seek bar, times, listener and buttons for the shown track. When the service is
     * prepared and on this track, it shows live duration and position and schedules the one-second
     * updater while playing. Otherwise it shows the position saved in the cache. Nothing happens
     * without a seek bar or a bound audio service.
     */
    private void updateProgress() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null) {
                boolean isPlaying = false;

                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    if (audioService.currentIndex == trackIndex) {
                        isPlaying = true;
                    }
                }

                if (audioService.isPrepared() && isPlaying) {
                    seekBar.setMax(audioService.getDuration());

                    int position = audioService.getPosition();
                    String currentTimeString = "0:00";
                    if (position > 0) {
                        seekBar.setProgress(position);
                        currentTimeString = TimeFormatter.formatMillis(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(currentTimeString);

                    int duration = audioService.getDuration();
                    String durationString = "0:00";
                    if (duration > 0) {
                        durationString = TimeFormatter.formatMillis(duration);
                    }
                    setTotalTime(durationString);

                    if (audioService.isPlaying()) {
                        // Starts the updater chain; progressUpdater keeps posting itself every
                        // 1000 ms while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    AudioItem item = null;
                    if (playlist != null) {
                        item = playlist.getItem(trackIndex);
                    }

                    if (cacheService != null && item != null) {
                        int position = cacheService.getIndex(item.uri);
                        String currentTimeString = "0:00";
                        if (position > 0) {
                            seekBar.setProgress(position);
                            currentTimeString = TimeFormatter.formatMillis(position);
                        } else {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime(currentTimeString);
                    } else {
                        seekBar.setProgress(0);
                    }
                }
                // Bar units are milliseconds. A user drag to 90000 seeks the service to 90 seconds
                // only if it is on this track, but the position is always saved in the cache, so a
                // later play starts there through getSeekPosition.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            boolean isPlaying = false;

                            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                                isPlaying = (audioService.currentIndex == trackIndex);
                            }

                            if (isPlaying) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.formatMillis(progress));

                            if (cacheService != null) {
                                cacheService.setIndex(getCurrentFile(), progress);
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

                boolean playing = false;

                if (audioService.isPlaying() && isPlaying) {
                    playing = true;
                }

                setPlayingControls(playing);
            }
        }
    }

    /**
     * STOPPED and READY clear the status text; every other status shows its own label.
     */
    private void showStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED
                    || status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            } else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * If the cache has a status for filename it wins; for example, DOWNLOADED beats a default of
     * PLAYING. NONE, or an unbound cache service, returns defaultStatus.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus cacheState = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            cacheState = cacheService.getStatus(filename);
        }

        return cacheState != CacheItem.CacheStatus.NONE ? cacheState : defaultStatus;
    }

    /**
     * Plays the shown track. The playlist's current index must accept trackIndex, and the service
     * gets the playlist with autoplay. Local and resource items play at the seek bar's position.
     * For remote items, a cached copy plays; otherwise STREAM mode streams and any other mode
     * starts a download that plays when done.
     */
    private void playWithMode(PlaybackMode playbackMode) {
        if (playlist != null) {
            if (playlist.setCurrentIndex(trackIndex)) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (item.isLocalFile() || item.isResource()) {
                        Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                        startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                        // The bar's position, in milliseconds, becomes the start point and is also
                        // saved as the resume position for this URI.
                        int position = getSeekPosition();
                        startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
                        if (cacheService != null) {
                            cacheService.setIndex(item.uri, position);
                        }
                        showStatus(CacheItem.CacheStatus.PLAYING);
                        bindAudioService(startIntent);
                    } else if (item.isLiveStream() || !item.isRemote()) {
                    } else {
                        // Remote items need the cache service, both to check for a local copy and
                        // to store positions, so without it only a toast is shown.
                        if (cacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        if (cacheService.isInCache(item.uri)) {
                            Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                            int position = getSeekPosition();
                            startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
                            cacheService.setIndex(item.uri, position);
                            if (audioService != null) {
                                // The status shows STREAMING if the service is already streaming
                                // this same file, and PLAYING otherwise.
                                if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                    if (audioService.isStreaming()) {
                                        showStatus(CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        showStatus(CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    showStatus(CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                showStatus(CacheItem.CacheStatus.PLAYING);
                            }

                            bindAudioService(startIntent);
                        } else {
                            if (playbackMode == PlaybackMode.STREAM) {
                                Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                startIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
                                cacheService.setIndex(item.uri, position);
                                if (audioService != null) {
                                    if (isCurrentFile(audioService.getCurrentItem().uri)) {
                                        if (audioService.isPlayingFromCache()) {
                                            showStatus(CacheItem.CacheStatus.PLAYING);
                                        } else {
                                            showStatus(CacheItem.CacheStatus.STREAMING);
                                        }
                                    } else {
                                        showStatus(CacheItem.CacheStatus.STREAMING);
                                    }
                                } else {
                                    showStatus(CacheItem.CacheStatus.STREAMING);
                                }

                                bindAudioService(startIntent);
                            } else {
                                // Download-then-play needs a status canDownload allows, a
                                // non-empty URI and available external storage; each failure ends
                                // with a toast or no action.
                                if (canDownload(item.uri)) {
                                    String from = item.uri;
                                    if (from != null && from.length() > 0) {
                                        if (StorageUtils.isExternalStorageAvailable()) {
                                            int position = getSeekPosition();
                                            cacheService.setIndex(item.uri, position);

                                            boolean playAfterDownload = true;

                                            if (!cacheService.download(from, playAfterDownload)) {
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
                }
            }
        }
    }

    private void setCurrentTime(String timeString) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeString);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility, and invalidates the options menu only if
     * one actually changed, so frequent progress broadcasts do not rebuild it each time. Unlike
     * onPrepareOptionsMenu, Cancel here shows only while the status is DOWNLOADING.
     */
    private void updateMenuItems() {
        boolean update = false;

        if (cacheService != null && playlist != null) {
            String filename = getCurrentFile();

            AudioItem item = playlist.getItem(trackIndex);
            boolean canShow = item != null && item.isRemote()
                && !cacheService.isInCache(filename);

            if (downloadItem != null) {
                boolean doSet = canShow && canDownload(filename);

                boolean visible = downloadItem.isVisible();
                if (visible != doSet) {
                    downloadItem.setVisible(doSet);
                    update = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean doSet = canShow && cacheService != null
                        && cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING;

                boolean visible = cancelDownloadItem.isVisible();
                if (visible != doSet) {
                    cancelDownloadItem.setVisible(doSet);
                    update = true;
                }
            }

            if (deleteItem != null) {
                boolean doSet = cacheService.isInCache(getCurrentFile());
                boolean visible = deleteItem.isVisible();
                if (visible != doSet) {
                    deleteItem.setVisible(doSet);
                    update = true;
                }
            }
        } else {
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                if (visible) {
                    downloadItem.setVisible(false);
                    update = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                if (visible) {
                    cancelDownloadItem.setVisible(false);
                    update = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                if (visible) {
                    deleteItem.setVisible(false);
                    update = true;
                }
            }
        }

        if (update) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Goto-track is shown when the service holds this playlist and its current index is not the
     * shown track. The menu is invalidated only when visibility flips.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visibility = gotoTrackItem.isVisible();
            boolean showItem = false;

            if (audioService != null) {
                if (trackIndex != -1) {
                    if (isPlaylistActive()) {
                        if (!(playlist != null && playlist.getCurrentIndex() == trackIndex)) {
                            showItem = true;
                        }
                    }
                }
            }

            if (visibility != showItem) {
                gotoTrackItem.setVisible(showItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * A buttonColor of -1 takes the text colour of the theme's toolbar palette; if no palette
     * resolves, the previous tintColor is kept. SRC_IN recolours the play and pause icons while
     * keeping their shape from the icon's alpha.
     */
    private void applyToolbarColor(int buttonColor) {
        if (buttonColor == -1) {
            int paletteId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (paletteId != 0) {
                buttonColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, paletteId));
                tintColor = buttonColor;
            }
        } else {
            tintColor = buttonColor;
        }

        ImageView view = findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tview = findViewById(R.id.time_current);
        if (tview != null) {
            tview.setTextColor(tintColor);
        }
        tview = findViewById(R.id.status_text);
        if (tview != null) {
            tview.setTextColor(tintColor);
        }
        tview = findViewById(R.id.time_total);
        if (tview != null) {
            tview.setTextColor(tintColor);
        }
        tview = findViewById(R.id.track_text);
        if (tview != null) {
            tview.setTextColor(tintColor);
        }
        tview = findViewById(R.id.date_text);
        if (tview != null) {
            tview.setTextColor(tintColor);
        }
    }

    /**
     * Adds an item only when its id is not yet in the menu, so a branch that asks twice for Pause
     * or Stop still yields one entry.
     */
    private static void addMenuItem(ContextMenu menu, int resourceId, int stringId) {
        if (!(menu.findItem(resourceId) != null)) {
            menu.add(0, resourceId, 0, stringId);
        }
    }

    /**
     * Seek bar progress in milliseconds, or 0 when the bar cannot be found.
     */
    private int getSeekPosition() {
        int position = 0;

        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    /**
     * Marks the file PAUSED in the cache before sending the PAUSE action, and acts only when the
     * service holds this playlist on the shown track.
     */
    private void pausePlayback() {
        boolean isActive = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                isActive = (audioService.currentIndex == trackIndex);
            }

            if (isActive) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
                }

                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Moves the bar every second while the service plays the shown track. It posts itself again
     * only while playing, so a pause, stop, unbind or the seekBar reset in onStop ends the chain
     * until updateProgress starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null) {
                if (audioService != null) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        boolean isActive = false;

                        if (!(playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                            isActive = (audioService.currentIndex == trackIndex);
                        }

                        // When the service is on another track, the bar is left alone, but the
                        // chain keeps running while it plays.
                        if (isActive) {
                            int position = audioService.getPosition();
                            if (position > 0) {
                                seekBar.setProgress(position);
                                setCurrentTime(TimeFormatter.formatMillis(position));
                            } else {
                                seekBar.setProgress(0);
                                setCurrentTime("0:00");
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

}
