/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, stream, download, cancel or delete it. onStart picks the playlist and track, binds to the
 * audio playback service and the audio cache service, and registers three local broadcast
 * receivers. onStop saves the cache, unbinds both services and unregisters the receivers. The
 * services report back through broadcasts, which are matched to this screen by the current track's
 * URI, or by playlist identity plus trackIndex, before they touch the status text, seek bar,
 * controls or menu items. The seek position is kept in milliseconds and mirrored into the cache
 * service per URI so it can be restored later.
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
 * Activity for a single episode. trackIndex selects the item in playlist and stays -1 until
 * showTrack finds an item at a requested index. Both service references are null while unbound,
 * which is why nearly every use of them is guarded by a null check.
 */
public class Podcast38486_Episode extends AndromoActivity {

    /**
     * Reacts to cache-service broadcasts. LOADED is matched against two cache file names. Every
     * other action is dropped unless its URI extra is non-empty and equal to getCurrentFile(), so
     * events about other episodes leave this screen untouched.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String Action = intent.getAction();

            // LOADED fires when a cache index file has been read. Only the two names that the
            // cache connection selects and preloads trigger a menu refresh, because download and
            // delete visibility depend on what the cache now holds.
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(Action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38486_cache.dat")) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(Action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(Action) ||
                     "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(Action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                        // A finished download, or one found already cached, hides the byte
                        // progress bar and shows the downloaded label before the cache entry
                        // itself is updated below.
                        hideDownloadProgress();
                        updateMenuItems();
                        setStatus(CacheItem.CacheStatus.DOWNLOADED);

                        // Stores the completed status in the cache service. If the playback
                        // service is on this screen's track, the live playback position is saved
                        // together with it.
                        if (cacheService != null &&
                            playlist != null) {
                            // -1 marks "service not on this track". In that case only the status is
                            // stored, and the saved playback index for the file is kept.
                            int seek = -1;
                            if (isCurrentTrack()) {
                                seek = audioService.getPosition();
                            }

                            if (seek != -1) {
                                cacheService.setIndexAndStatus(fromUri,
                                        seek,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            }
                            else {
                                cacheService.setStatus(fromUri,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(Action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                        // The deletion message is shown at once. After 4500 ms the posted runnable
                        // replaces it with the real state: playing or paused from the playback
                        // service first, otherwise the status the cache now holds for the file.
                        setStatusText(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatus(CacheItem.CacheStatus.PLAYING);
                                        }
                                        else if (audioService.isPaused()) {
                                            setStatus(CacheItem.CacheStatus.PAUSED);
                                        }
                                        else if (cacheService != null) {
                                            setStatus(cacheService.getStatus(getCurrentFile()));
                                        }
                                    }
                                    else if (cacheService != null) {
                                        setStatus(cacheService.getStatus(getCurrentFile()));
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast uses the activity, not the receiver's context, so it is shown
                        // against this screen.
                        Toast.makeText(Podcast38486_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(Action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                        setStatus(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(Action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null) {
                    if (fromUri.length() > 0 &&
                        fromUri.equals(getCurrentFile())) {
                        // A non-empty message from the broadcast is inserted into the
                        // error_message format string. Otherwise the generic ERROR label from
                        // CacheStatus is shown.
                        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(
                                              R.string.error_message,
                                              errorMessage));
                        }
                        else {
                            setStatus(CacheItem.CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(Action)) {
                String fromFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (fromFile != null) {
                    if (fromFile.length() > 0 &&
                        fromFile.equals(getCurrentFile())) {
                        String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
                        if (status != null) {
                            // valueOf requires the STATUS extra to be the exact name of a
                            // CacheStatus constant. Any other string throws
                            // IllegalArgumentException here.
                            CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
                            setStatus(cacheStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback-service broadcasts. A state change updates the controls only when it
     * comes from this activity's player type, this playlist's current index equals trackIndex, and
     * the broadcast item is the same as that current item. Any other state change resets the
     * controls to the idle look.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
                // 2 is the player type this activity puts on each play and start intent and
                // assigns to the service, so state changes from other player types fall into the
                // else branch below.
                if (playerType == 2 &&
                    playlist != null &&
                    item != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    item.isSameAs(playlist.getCurrentItem())) {
                    // valueOf needs STATE to be a PlaybackState name. A null or unknown value
                    // throws instead of being ignored.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                    updateControls(playbackState == AudioService.PlaybackState.Playing);

                    // Playing refreshes the seek bar, which also restarts the periodic updater. It
                    // stops the paused blink and shows the cache's status for the file, falling
                    // back to PLAYING when the cache reports NONE.
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        setStatus(resolveStatus(
                                getCurrentFile(),
                                CacheItem.CacheStatus.PLAYING));
                    }
                    else if (playbackState == AudioService.PlaybackState.Paused) {
                        // Paused makes the current-time label blink and shows the PAUSED label.
                        startBlink();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    }
                    else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Stopped puts the bar back to 0 and the time to 0:00. The label comes
                        // from the cache, or STOPPED, which setStatus shows as blank text.
                        resetProgress();
                        stopBlink();
                        setStatus(resolveStatus(
                                getCurrentFile(),
                                CacheItem.CacheStatus.STOPPED));
                    }
                    else if (playbackState == AudioService.PlaybackState.Preparing) {
                        // Preparing only changes the status text for remote items. A cached file
                        // plays locally, so no buffering message is shown for it.
                        stopBlink();
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null &&
                                audioItem.isRemote()) {
                                // Only show buffering if we aren't loading from the cache
                                if (cacheService == null || !cacheService.isInCache(audioItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    // The state is parsed again here. On Playing the goto-track menu item is
                    // recomputed after the status work above.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoItem();
                    }

                }
                else
                {
                    // For another player, playlist or item, this screen shows no live playback:
                    // position 0, the play button, and no blink.
                    resetProgress();
                    updateControls(false);
                    stopBlink();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates carry a file URI rather than a track index. They move the bar
                // and the time label and persist the position in the cache, so reopening the
                // episode resumes there.
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
                if (isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        cacheService.setIndex(file, seekPosition);
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                // The local trackIndex shadows the field, hence the qualified
                // Podcast38486_Episode.this.trackIndex. The display switches only when the service
                // moved to a different index. A missing extra arrives as -1.
                int trackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
                if (trackIndex != Podcast38486_Episode.this.trackIndex) {
                    showTrack(trackIndex);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                // Playback errors are shown only while this activity holds the bound service.
                if (audioService != null) {
                    setStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this screen's track; see pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays in the mode read from preferences in onStart, so a tap honours the user's choice
     * between streaming and downloading. Each tap also logs a Play analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playWithMode(playerMode);

            getActivityTitleForAnalytics();
            Analytics.logEvent(
                    "Podcast Episode",
                    "Play",
                    "Podcast38486");
        }
    }

    /**
     * Tracks byte-level progress from the file downloader for the current URI. onStart also
     * registers the downloader's DOWNLOADED action, but this receiver has no branch for it;
     * completion is handled through the cache receiver's DOWNLOADED action.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String Action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(Action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);

                        // With a known total, the text shows received bytes of total and the bar
                        // is scaled. A total of 0 means the length is unknown, so only the
                        // received bytes are shown and the bar is left as it was.
                        if (total > 0) {
                            setStatusText(TimeFormatter.formatByteProgress(
                                    context,
                                    progress,
                                    total,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // Both byte counts go through the same conversion, so the bar's max
                            // and its progress use one unit.
                            int progressSecs = TimeFormatter.toProgressUnits(progress);
                            int totalSecs = TimeFormatter.toProgressUnits(total);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalSecs);
                                downloadProgress.setProgress(progressSecs);
                                // The bar hides itself once progress reaches the total. For
                                // example, 5,000,000 of 5,000,000 bytes converts to equal units
                                // and gives GONE.
                                downloadProgress.setVisibility(
                                        progressSecs >= totalSecs ? View.GONE : View.VISIBLE);
                            }
                        }
                        else {
                            setStatusText(TimeFormatter.formatSize(
                                    context,
                                    progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        // The progress text changes often, but updateMenuItems invalidates the
                        // menu only when an item's visibility actually changes.
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(Action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        setStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(Action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentFile())) {
                        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusText(context.getString(
                                              R.string.error_message,
                                              errorMessage));
                        }
                        else {
                            setStatus(CacheItem.CacheStatus.ERROR);
                        }

                        hideDownloadProgress();
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationChecker navigationHelper = new AndromoActivity.NavigationChecker();

    /**
     * Delay in milliseconds between seek bar updates while audio is playing.
     */
    private static final long refreshInterval = 1000;

    /**
     * Stays -1 until onCreate resolves it. It names this activity in the Show Track analytics
     * event.
     */
    int activityId = -1;
    private int trackIndex = -1;
    private boolean showShare = false;

    /**
     * Static switch that gates the download and download-and-play entries in both menus.
     */
    private static boolean canDownload = true;

    /**
     * STREAM until onStart replaces it with the default play mode from preferences.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * may touch views.
     */
    private final Handler handler = new Handler();
    /**
     * ARGB white at alpha 0xDF. It is kept when applyColor gets -1 and the theme has no toolbar
     * style.
     */
    private int controlColor = 0xDFFFFFFF;

    private Playlist playlist;

    /**
     * serviceBinding is set before bindService and serviceBound once a live service arrives.
     * Together they stop onStart from binding twice, and onStop clears both after unbinding.
     */
    private boolean serviceBinding;
    private boolean serviceBound;
    private AudioService audioService;

    /**
     * Same pair of binding flags as for the audio service, but for the cache service connection.
     */
    private boolean cacheBinding;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;

    private FileDownloaderReceiver downloadReceiver;

    private int accentColor;

    private PlayClickListener playListener = new PlayClickListener();
    private PauseClickListener pauseListener = new PauseClickListener();

    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so each visibility update
     * checks them first.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Looked up lazily; stays null if the layout has no download_progress view.
     */
    private ProgressBar downloadProgress;

    /**
     * On connect, reconciles this activity's playlist with the service's playlist. An empty
     * service gets ours. A different one is replaced only when it is not preparing, playing or
     * paused. The same one replaces our reference, so both sides share one object.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference that can be cleared. A null result
            // returns early and leaves serviceBound false.
            audioService = (AudioService) binder.serviceReference.get();
            if (audioService == null) {
                return;
            }

            serviceBound = true;

            updateSeekBar();

            if (playlist != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (!playlist.isSamePlaylist(pl)) {
                    // Keep the service's playlist while it is still in use
                    if (pl.state != AudioService.PlaybackState.Preparing &&
                        pl.state != AudioService.PlaybackState.Playing &&
                        pl.state != AudioService.PlaybackState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                } else {
                    // Using the service's own instance keeps getCurrentIndex and state in step
                    // with playback.
                    playlist = pl;
                }


                // The goto-track item depends on the service, which has only now arrived.
                supportInvalidateOptionsMenu();

                if (audioService != null &&
                    playlist.getCurrentIndex() == trackIndex &&
                    audioService.state == AudioService.PlaybackState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null) {
                        // Start the blink animation to indicate that the track is paused
                        if (item.isSameAs(audioService.getCurrentItem())) {
                            startBlink();
                        }
                    }
                }
            } else {
                // Without a playlist of our own, the service's playlist is adopted when it is
                // non-empty, of player type 2, and owned by this class, either by exact class name
                // or by an owner name contained in it. The display then jumps to its current
                // track.
                Playlist pl = audioService.getPlaylist();
                if (pl != null &&
                    pl.size() > 0 &&
                    audioService.getPlayerType() == 2 &&
                        (getClass().getName().equals(pl.ownerClassName) ||
                        getClass().getName().contains(pl.ownerName))) {
                    playlist = pl;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the service process goes away unexpectedly, not on unbindService.
            // Dropping the reference makes the null checks elsewhere treat playback as
            // unavailable.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * On connect, points the cache at its index file and preloads this podcast's file. It then
     * shows the cached status of the current item and refreshes the menu, since both were skipped
     * while the service was null.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            if (cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38486_cache.dat");

                // Update the status text now that cacheService is available
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        refreshStatus(audioItem.uri);

                        // When the playback service is on this track, updateSeekBar supplies live
                        // positions. Otherwise the position saved for the URI is shown instead.
                        if (audioService == null ||
                                (!playlist.isSamePlaylist(audioService.getPlaylist()) ||
                                audioService.currentIndex != trackIndex)) {
                            restoreProgress(audioItem.uri);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    private AudioServiceReceiver audioReceiver;

    /**
     * Each tick flips the current-time label between visible and invisible, so a paused track
     * blinks. stopBlink forces it back to visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrent != null) {
                timeCurrent.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    private boolean blinkState;

    private SeekBar seekBar;

    /**
     * Lazy lookup. onStop sets seekBar to null, so the next call finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private TextView timeTotal;

    private TextView timeCurrent;

    private TextView statusText;

    /**
     * Reschedules itself every refreshInterval only while playing. When paused it makes one update
     * and stops. The bar moves only if the service is on this playlist and at trackIndex.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() ||
                    audioService.isPaused()) {
                    boolean isCurrentList =
                        (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (audioService.currentIndex == trackIndex);

                    if (isCurrentList) {
                        int seekPosition = audioService.getPosition();
                        // A position of 0 or below is shown as 0:00 rather than formatted.
                        if (seekPosition > 0) {
                            seekBar.setProgress(seekPosition);
                            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                        }
                        else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, refreshInterval);
                    }
                }
            }
        }
    };

    /**
     * Skips ids already present, so adding the same id from two branches of onCreateContextMenu
     * still gives one entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int resId) {
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, resId);
        }
    }

    /**
     * Picks controlColor, then tints the play and pause icons with SRC_IN, which keeps each icon's
     * shape and fills it with the color. The five control text views are colored the same way.
     */
    private void applyColor(int textColor) {
        // -1 means the color is taken from the toolbar theme
        if (textColor != -1) {
            controlColor = textColor;
        }
        else {
            int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // 0 means the theme defines no toolbar_theme attribute; controlColor then keeps its
            // previous value.
            if (styleId != 0) {
                int secondaryTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
                controlColor = secondaryTextColor;
            }
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(controlColor);
        }

        TextView statusTextView = (TextView)findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(controlColor);
        }

        TextView timeTotalView = (TextView)findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(controlColor);
        }

        TextView trackTextView = (TextView)findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(controlColor);
        }

        TextView dateTextView = (TextView)findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(controlColor);
        }
    }

    /**
     * Returns "" when there is no playlist or no item at trackIndex. Callers first require a
     * non-empty URI before comparing, so an empty URI never matches.
     */
    private String getCurrentFile() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                return audioItem.uri;
            }
        }

        return "";
    }

    /**
     * Progress is in milliseconds. It returns 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        } else {
            return 0;
        }
    }

    /**
     * Null or empty names never match, even when getCurrentFile() is also "".
     */
    private boolean isCurrentFile(String file) {
        if (file != null &&
            file.length() > 0) {
            return file.equals(getCurrentFile());
        } else {
            return false;
        }
    }

    /**
     * True only when the service holds this same playlist and its own currentIndex is this
     * screen's track. The playlist's getCurrentIndex is not consulted here.
     */
    private boolean isCurrentTrack() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentIndex == trackIndex);
    }

    /**
     * False without the cache service. Otherwise true for any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED and ERROR can start a new download.
     */
    private boolean isDownloadable(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Unlike isCurrentTrack, true for any track of this playlist that the service is on.
     */
    private boolean isPlaylistActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation depends on whether the shared checker reports the "material" target as
        // reachable.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Counts both waiting and running downloads as queued, which is what the cancel entries need.
     */
    private boolean isQueued(String fromUri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(fromUri);
        return status == CacheItem.CacheStatus.QUEUED ||
               status == CacheItem.CacheStatus.DOWNLOADING;
    }


    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    /**
     * Resolves the play path in order. Local files, assets and live streams play directly. Cached
     * remote items play from the cache. Uncached remote items stream in STREAM mode, or otherwise
     * start a download when downloadable. Each play path saves the seek bar position in the cache
     * and passes it as SEEK_TO, so playback starts where the bar stands.
     */
    private void playWithMode(PlaybackMode playbackMode) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The playlist goes to the service before the intent, so TRACK_INDEX in the intent
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoPlay(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null) {
                if (!audioItem.isLocalFile() &&
                    !audioItem.isAsset() && !audioItem.isLiveStream()) {
                    if (!audioItem.isLiveStream() &&
                        audioItem.isRemote()) {
                        // Remote items need the cache service to choose between cached and
                        // streamed playback. Without it only a toast is shown.
                        if (cacheService == null) {
                            Toast.makeText(this,
                                           R.string.error_unable_to_access_cache,
                                           Toast.LENGTH_LONG).show();
                        }
                        else if (cacheService.isInCache(audioItem.uri)) {
                            Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
                                                           null,
                                                           getApplicationContext(),
                                                           AudioService.class);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

                            cacheService.setIndex(audioItem.uri, seekPosition);

                            // The label is STREAMING when the service is already streaming this
                            // same file, and PLAYING otherwise.
                            boolean isPlaying = (audioService != null &&
                                    isCurrentFile(audioService.getCurrentItem().uri) &&
                                    audioService.isStreaming()) ;
                            setStatus(isPlaying ?
                                              CacheItem.CacheStatus.STREAMING :
                                              CacheItem.CacheStatus.PLAYING);
                            startAudioService(playIntent);
                        }
                        else {
                            // STREAM mode plays the remote URI without waiting for a download. The
                            // label is PLAYING if the service is already playing this file from
                            // the cache.
                            if (playbackMode == PlaybackMode.STREAM) {
                                Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
                                        null,
                                        getApplicationContext(),
                                        AudioService.class);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                                int seekPosition = getSeekPosition();
                                playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

                                cacheService.setIndex(audioItem.uri, seekPosition);

                                boolean isPlaying = (audioService != null &&
                                        isCurrentFile(audioService.getCurrentItem().uri) &&
                                        audioService.isPlayingFromCache()) ;
                                setStatus(isPlaying ?
                                        CacheItem.CacheStatus.PLAYING :
                                        CacheItem.CacheStatus.STREAMING);

                                startAudioService(playIntent);
                            }
                            else if (isDownloadable(audioItem.uri)) {
                                // Get the current audio item's URL
                                String fromUri = audioItem.uri;
                                if (fromUri != null && fromUri.length() > 0) {
                                    if (StorageUtils.isExternalStorageAvailable()) {
                                        cacheService.setIndex(audioItem.uri, getSeekPosition());
                                        // A false return means the cache service did not start the
                                        // download, which is reported by a toast.
                                        if (!cacheService.download(fromUri, true)) {
                                            Toast.makeText(this,
                                                           R.string.error_unable_to_start_download,
                                                           Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    else {
                                        Toast.makeText(this,
                                                       R.string.error_external_storage_not_available,
                                                       Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // Non-remote sources skip the cache decision. The position is still saved if
                    // the cache is bound.
                    Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
                                                   null,
                                                   getApplicationContext(),
                                                   AudioService.class);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

                    if (cacheService != null) {
                        cacheService.setIndex(audioItem.uri, seekPosition);
                    }

                    setStatus(CacheItem.CacheStatus.PLAYING);
                    startAudioService(playIntent);
                }
            }
        }
    }

    /**
     * finish() runs first, so the activity closes whatever the superclass's back handling would
     * do.
     */
    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Ids 11 to 19 are the entries onCreateContextMenu adds. Cache actions go straight to the
        // bound service, or, when it is unbound, through a startService intent carrying the URI,
        // so they still happen.
        Intent serviceIntent;
        switch (item.getItemId()) {
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, which the system would otherwise match and reuse.
                        final int requestCode = RequestCodes.next();
                        PendingIntent playIntent = Podcast38486.createPlayIntent(
                                this,
                                playlist,
                                trackIndex,
                                audioItem.title,
                                requestCode);

                        if (cacheService != null) {
                            // Download-and-play: the play PendingIntent goes with the request in
                            // both branches. The intent branch also sets AUTOPLAY to true.
                            cacheService.startDownload(getCurrentFile(), false, true, playIntent);
                        }
                        else {
                            serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                                       null,
                                                       getApplicationContext(),
                                                       AudioCacheService.class);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent(
                                "Podcast Episode",
                                "Play",
                                "Podcast38486");
                    }
                }
                break;

            // Download only: the intent branch sets AUTOPLAY to false and attaches no play intent.
            case 12:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;

            // Cancel has no intent fallback and does nothing while the cache is unbound.
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                break;

            case 14:
                // Stream forces STREAM mode whatever the preference, while entry 15 uses the
                // preferred mode.
                playWithMode(PlaybackMode.STREAM);

                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast38486");
                break;

            case 15:
                playWithMode(playerMode);

                getActivityTitleForAnalytics();
                Analytics.logEvent(
                        "Podcast Episode",
                        "Play",
                        "Podcast38486");
                break;

            case 16:
                // Pause applies only when the service is on this screen's track.
                if (isCurrentTrack()) {
                    pausePlayback();
                }
                break;

            case 17:
                // Stop halts the service whenever it plays any track of this playlist.
                if (isPlaylistActive()) {
                    serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP",
                                               null,
                                               getApplicationContext(),
                                               AudioService.class);
                    startService(serviceIntent);
                }
                break;

            case 18:
                if (isPlaylistActive()) {
                    // Rewind seeks the service to 0 and clears the saved index of the playlist's
                    // current item. The bar is reset only when the service is on this screen's
                    // track.
                    audioService.seekTo(0);

                    if (cacheService != null &&
                        playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setIndex(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null &&
                        isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;

            case 19:
                // Delete sends the current URI. The DELETED broadcast then updates this screen.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Inflates the controls stub, wires the play and pause buttons and their context menus,
     * resolves activityId, restores trackIndex from saved state, loads the ad, and applies the
     * theme color.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38486_activity_title);

        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.episode_controls);
            // NO_ID lets the inflated view keep the id from its own layout.
            controls.setInflatedId(View.NO_ID);

            View view = controls.inflate();
            if (view == null) {
                // Hides the stub if inflation returned no view.
                controls.setVisibility(View.GONE);
            }
        }

        // Register a listener for the Play button
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            // A long press on play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        // Register a listener for the Pause button
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The name is the package plus the podcast activity name, used to find this activity's
        // index.
        if (activityId == -1) {
            activityId = AppUtils.getActivityIndex(
                this, "com.E.L.I.lab.dev3939.andapps101" + '.' + "Podcast38486");
        }

        if (savedInstanceState != null) {
            // Restores the index that onSaveInstanceState stored under "Track".
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // With a playlist but no chosen track, the manager's playlist is fetched again and the
        // intent's TRACK_INDEX is shown.
        if (playlist != null && trackIndex == -1) {
            Intent dataIntent = getIntent();
            if (dataIntent != null) {
                int newIndex = dataIntent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38486_PlaylistManager.getCurrentPlaylist();
                showTrack(newIndex);
            }
        }

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // Volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColor use the toolbar theme's text color.
        applyColor(-1);
    }

    /**
     * Builds the menu each time it opens. Without the cache service or a playlist, only the header
     * appears. Cached or non-remote items get play, pause and stop. Uncached remote items get
     * download, cancel, stream, pause and stop. Rewind and delete are added in both cases when
     * they apply.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService == null || playlist == null) {
            return;
        }

        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null ||
            !audioItem.isRemote() ||
            cacheService.isInCache(getCurrentFile())) {
            // isCurrentTrack() is false when audioService is null, so the short-circuit reaches
            // the Play entry without dereferencing the service.
            if (audioService == null) {
                if (!isCurrentTrack() ||
                    !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            }
            else {
                if (!isCurrentTrack() ||
                    !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack() &&
                    audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isCurrentTrack() &&
                        (audioService.isPlaying() ||
                                audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
        }
        else {
            if (canDownload &&
                isDownloadable(getCurrentFile()))
            {
                addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, 12, R.string.audio_context_menu_download);
            }

            if (isQueued(getCurrentFile())) {
                addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
            }

            // canStream is false for STREAMING, DOWNLOADING, DOWNLOADED, PLAYING and PAUSED. For
            // example, QUEUED or CANCELLED still offers streaming.
            boolean canStream = true;
            if (cacheService != null) {
                CacheItem.CacheStatus status = cacheService.getStatus(getCurrentFile());
                canStream = status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED;
            }

            // Only allow streaming if we aren't already downloading or we aren't already streaming
            if (canStream) {
                addMenuItem(menu, 14, R.string.audio_context_menu_stream);
            }

            // isCurrentTrack() is true only with a bound service, so audioService is non-null when
            // isPlaying is called.
            if (isCurrentTrack() &&
                audioService.isPlaying()) {
                addMenuItem(menu, 16, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrack() &&
                    (audioService.isPlaying() ||
                            audioService.isPaused())) {
                addMenuItem(menu, 17, R.string.audio_context_menu_stop);
            }
        }

        // Don't allow rewinding if we are already at the beginning
        if (seekBar != null &&
            seekBar.getProgress() > 0) {
            // Rewind is offered only when the bar is past 0.
            addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
        }

        if (cacheService.isInCache(getCurrentFile())) {
            // Delete is offered only for a file that is in the cache.
            addMenuItem(menu, 19, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Keeps the four toggled items for later visibility changes. Share is pinned to the action bar
     * with an icon when showShare is set, and removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * The new intent replaces getIntent for later reads. The manager's playlist replaces ours only
     * when non-null, and a missing TRACK_INDEX keeps the current track.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        if (newIntent != null) {
            setIntent(newIntent);

            Playlist newPlaylist = Podcast38486_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) {
                playlist = newPlaylist;
            }

            int newIndex = newIntent.getIntExtra("TRACK_INDEX", -1);
            if (newIndex != -1) {
                showTrack(newIndex);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Actions finished in place return true directly. Share and preferences set intent and
        // break to the startActivity call at the end.
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFile());
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentFile());
                }
                else {
                    Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    startService(serviceIntent);
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentFile(), false);
                }
                else {
                    Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                               null,
                                               getApplicationContext(),
                                               AudioCacheService.class);
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    // Jumps to the playlist's current index. -1 means nothing is current, which is
                    // reported by a toast.
                    int current = playlist.getCurrentIndex();
                    if (current != -1) {
                        showTrack(current);
                        return true;
                    }

                    Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null &&
                        playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setIndex(audioItem.uri, 0);
                        }
                    }

                    if (getSeekBar() != null &&
                        isCurrentTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.share:
            {
                // Shared text is "Title (Authors, Publication, Date) URI", with parts left out
                // when empty. For example, title "Ep 5" with authors "Ann" and no publication or
                // date gives "Ep 5 (Ann) " followed by the URI.
                String shareText = "";
                String titleText = "";

                titleText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        String track;
                        String episode = audioItem.title;
                        String authors = audioItem.artist;
                        String publication = audioItem.album;
                        String date = audioItem.date;

                        boolean hasAuthors = false;
                        boolean hasPublication = false;
                        boolean hasDate = false;

                        if (authors != null &&
                            authors.length() > 0) {
                            hasAuthors = true;
                        }

                        if (publication != null &&
                            publication.length() > 0) {
                            hasPublication = true;
                        }

                        if (date != null &&
                            date.length() > 0) {
                            hasDate = true;
                        }

                        if (hasAuthors || hasPublication || hasDate) {
                            track = episode + " (";
                            if (hasAuthors) {
                                track = track + authors;
                                if (hasPublication) {
                                    track = track + ", " + publication;
                                }

                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out. A parsed
                                    // one is formatted as an abbreviated date.
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        track = track + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasPublication) {
                                track = track + publication;

                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        track = track + ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    track = track + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            track = track + ")";
                        }
                        else {
                            track = episode;
                        }

                        track = track + " ";

                        shareText = track + audioItem.uri;
                    }
                }
                else {
                    // Without a playlist, only the window title is shared.
                    shareText = titleText;
                }

                intent = new Intent(Intent.ACTION_SEND); /* Intent.ACTION_SEND = "android.intent.action.SEND" */
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
            }
            break;

            case R.id.stop:
                // Stop, like context entry 17, acts for any track of this playlist the service is
                // on.
                if (isPlaylistActive()) {
                    Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP",
                                               null,
                                               getApplicationContext(),
                                               AudioService.class);
                    startService(serviceIntent);
                }
                return true;

            case R.id.preferences:
                // Preferences opens the podcast settings screen; it may change the play mode that
                // onStart reads.
                intent = new Intent(this, PodcastPreferences.class);
                break;

            default:
                return super.onOptionsItemSelected(item);
        }

        if (intent != null) {
            startActivity(intent);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is visible only when the service holds this playlist, the playlist has a current
        // index, and that index differs from this screen's track.
        if (gotoTrackItem != null) {
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            }
            else {
                boolean isCurrentList = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                boolean isCurrentTrack = current == trackIndex;
                gotoTrackItem.setVisible(isCurrentList &&
                                         current != -1 &&
                                         !isCurrentTrack);
            }
        }

        // Download and cancel apply only to remote items that are not yet cached, delete only to
        // cached files; all need a bound cache service.
        if (canDownload &&
            cacheService != null &&
            playlist != null) {
            String fromUri = getCurrentFile();
            boolean show = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null &&
                audioItem.isRemote() &&
                !cacheService.isInCache(fromUri)) {
                show = true;
            }

            if (downloadItem != null) {
                downloadItem.setVisible(show && isDownloadable(fromUri));
            }

            if (cancelDownloadItem != null) {
                // Cancel is shown while the download is queued or running, through isQueued.
                cancelDownloadItem.setVisible(show && isQueued(fromUri));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isInCache(getCurrentFile()));
            }
        }
        else {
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
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can save the view hierarchy state
        super.onSaveInstanceState(savedInstanceState);

        // Read back in onCreate so the same episode is shown after recreation.
        savedInstanceState.putInt("Track", trackIndex);
    }

    /**
     * Resolves playlist and track, with a saved trackIndex winning over the intent's TRACK_INDEX.
     * It then reloads the play mode, binds each service once, registers each receiver once and
     * refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast38486_PlaylistManager.getCurrentPlaylist();
        }

        int newIndex = -1;
        if (playlist != null) {
            if (trackIndex != -1) {
                newIndex = trackIndex;
                showTrack(newIndex);
            }
            else {
                Intent dataIntent = getIntent();
                if (dataIntent != null) {
                    newIndex = dataIntent.getIntExtra("TRACK_INDEX", -1);
                    if (newIndex != -1) {
                        showTrack(newIndex);
                    }
                }
            }
        }

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // serviceBinding blocks a second bindService while the first is still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START",
                                              null,
                                              getApplicationContext(),
                                              AudioService.class);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START",
                                              null,
                                              getApplicationContext(),
                                              AudioCacheService.class);

            // The cache service is started as well as bound, so it is not destroyed when onStop
            // unbinds. BIND_IMPORTANT raises its priority while bound.
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else {
            // Already bound: the cache files are selected again, since another screen may have
            // switched them meanwhile.
            if (cacheBound && cacheService != null) {
                cacheService.setCurrentFile("audio_cache.dat");
                cacheService.preloadFile("Podcast38486_cache.dat");
            }
        }

        // Receivers go through LocalBroadcastManager, so only broadcasts from within this app
        // reach them. The null checks prevent double registration, and onStop nulls each one after
        // unregistering.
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

        updateSeekBar();
    }

    /**
     * Acts only when the service is on this screen's track. The cache is marked PAUSED before the
     * PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null &&
            playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()) &&
            audioService.currentIndex == trackIndex
           )
        {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
            }
            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE",
                                              null,
                                              getApplicationContext(),
                                              AudioService.class);
            startService(serviceIntent);
        }
    }

    /**
     * The cache's status wins unless it is NONE or the cache is unbound. For example, cache NONE
     * with default PLAYING gives PLAYING, while cache DOWNLOADED gives DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveStatus(String fromUri, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus resolvedStatus = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            resolvedStatus = cacheService.getStatus(fromUri);
        }

        if (resolvedStatus == CacheItem.CacheStatus.NONE) {
            return defaultStatus;
        }

        return resolvedStatus;
    }

    /**
     * Does nothing while the cache is unbound, leaving the previous label.
     */
    private void refreshStatus(String fromUri) {
        if (cacheService != null) {
            setStatus(cacheService.getStatus(fromUri));
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * A saved index of 0 or less leaves the bar as it is rather than resetting it.
     */
    private void restoreProgress(String fromUri) {
        if (cacheService != null) {
            int seekTo = cacheService.getIndex(fromUri);
            if (seekTo > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekTo);
                    setCurrentTime(TimeFormatter.formatMillis(seekTo));
                }
            }
        }
    }

    /**
     * Unlike restoreProgress, the time label is reset even when there is no seek bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Starting the service keeps it running beyond any binding. Binding, when not yet bound, gives
     * the UI its handle, and the connection callback refreshes the bar. Otherwise the bar is
     * refreshed now.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            serviceBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Needs the time view to exist. The label is forced visible so a stop never leaves it hidden
     * mid-blink.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38486_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Lazy lookup of the current-time label.
     */
    private void setCurrentTime(String currentTime) {

        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(currentTime);
        }
    }

    /**
     * STOPPED and READY show blank text. Every other status shows its own label.
     */
    private void setStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status == CacheItem.CacheStatus.STOPPED ||
                status == CacheItem.CacheStatus.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * The parameter shadows the field, hence this.statusText for the view.
     */
    private void setStatusText(String statusText) {
        if (this.statusText == null) {
            this.statusText = (TextView) findViewById(R.id.status_text);
        }

        if (this.statusText != null) {
            this.statusText.setText(statusText);
        }
    }

    @Override
    protected void setContentView() {
        // Layout used for the whole episode screen.
        setContentView(R.layout.audio_episode_main);
    }

    private void setTotalTime(String totalTime) {

        if (timeTotal == null) {
            timeTotal = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotal != null) {
            timeTotal.setText(totalTime);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the cache before the connection is dropped below; cacheService may be null if it
        // never bound.
        AudioCacheService.saveCache(this, cacheService);

        // serviceBinding counts too, because a pending bind must also be unbound.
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

        // Cached views are dropped so they are looked up again after the next start.
        statusText = null;
        seekBar = null;
    }

    /**
     * colorPrimary -1 means no swatch color, and the backgrounds are left alone. The text color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int textColor) {
        if (colorPrimary != -1) {
            accentColor = colorPrimary;

            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(accentColor);
            }

            LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
            if (header != null) {
                header.setBackgroundColor(accentColor);
            }
        }

        applyColor(textColor);
    }

    /**
     * Does nothing for an index with no item. Otherwise sets trackIndex and fills the title,
     * position, date, description and artist views. It then sets status, seek range and saved
     * position, menus and controls from the playback service's state, and logs a Show Track event.
     */
    private void showTrack(int newIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newIndex);
            if (audioItem != null) {
                trackIndex = newIndex;

                String title = audioItem.title;
                String description = audioItem.description;

                String dateText = "";
                long dateTimeStamp = 0;

                // Passed as minResolution, so spans shorter than a minute are reported in minutes.
                // It shadows the static interval.
                final long refreshInterval = DateUtils.MINUTE_IN_MILLIS;

                // Try to create a date from the date string
                String date = audioItem.date;
                if (date != null && date.length() > 0) {
                    Date d = DateParser.parse(date);
                    Date now = new Date();
                    if (d != null) {
                        dateTimeStamp = d.getTime();

                        dateText = DateUtils.getRelativeTimeSpanString(
                                dateTimeStamp,
                                now.getTime(),
                                refreshInterval,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        // An unparsable date is shown as the raw string.
                        dateText = date;
                    }
                }

                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex == -1 || playlist == null) {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                } else {
                    // Zero-based index to one-based text. For example, trackIndex 0 in a 12-item
                    // playlist gives 1 and 12 for x_of_y.
                    int x = trackIndex + 1;
                    int y = playlist.size();
                    String trackText = this.getString(R.string.x_of_y, x, y);
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                }

                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText == null || dateText.length() == 0) {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }

                TextView descriptionTextView = (TextView) findViewById(R.id.description_text);
                if (descriptionTextView != null) {
                    descriptionTextView.setText(description == null ? getString(R.string.no_description) : description);
                }

                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artist = "";
                // artist is always "" here, so the else branch hides the heading, line and text
                // views.
                if (artist.length() > 0) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }

                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                refreshStatus(audioItem.uri);

                CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
                if (cacheService != null) {
                    cacheStatus = cacheService.getStatus(audioItem.uri);
                }

                // The byte progress bar stays only while this URI is downloading.
                if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // duration is in seconds and the bar uses milliseconds. For example, 1800 s gives
                // a max of 1,800,000.
                if (audioItem.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));

                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.duration * 1000);
                    }
                }

                // Runs after the max is set, so a saved position within range is not clipped.
                restoreProgress(audioItem.uri);

                updateGotoItem();
                updateMenuItems();

                // Same per-state handling as AudioServiceReceiver, applied to the service's
                // current state when switching tracks.
                if (audioService != null) {
                    updateControls(audioService.isPlaying());

                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        setStatus(resolveStatus(
                                getCurrentFile(),
                                CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatus(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetProgress();
                        stopBlink();
                        setStatus(resolveStatus(
                                getCurrentFile(),
                                CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (playlist != null) {
                            audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null &&
                                audioItem.isRemote()) {
                                // Only show buffering if we aren't loading from the cache
                                if (cacheService == null || !cacheService.isInCache(audioItem.uri)) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();

                // Send the proper analytics data
                Analytics.logEvent(
                        "Podcast (" + AppUtils.getActivityName(this, activityId) + ")",
                        "Show Track",
                        title);
            }
        }
    }

    /**
     * Swaps play and pause visibility and points the whole buttons area at the listener for the
     * current state, so a tap anywhere on it toggles playback.
     */
    private void updateControls(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ?
                    pauseListener :
                    playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Goto shows when the service is on this playlist at a track other than this one. The menu is
     * invalidated only when visibility changes.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisibility = (audioService != null &&
                                     trackIndex != -1 &&
                                     isPlaylistActive() &&
                                     !(playlist != null &&
                                     playlist.getCurrentIndex() == trackIndex));

            if (visible != newVisibility) {
                gotoTrackItem.setVisible(newVisibility);

                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Compares old and new visibility before setting, so the menu is rebuilt only on real changes.
     * Unlike onPrepareOptionsMenu, cancel shows here only while DOWNLOADING.
     */
    private void updateMenuItems() {
        boolean needUpdate = false;
        if (cacheService != null &&
            playlist != null) {
            String fromUri = getCurrentFile();
            boolean enable = false;
            AudioItem audioItem = playlist.getItem(trackIndex);
            if (audioItem != null &&
                audioItem.isRemote() &&
                !cacheService.isInCache(fromUri)) {
                enable = true;
            }

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean downloadable = enable && isDownloadable(fromUri);
                if (visible != downloadable) {
                    downloadItem.setVisible(downloadable);
                    needUpdate = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean downloadable = enable &&
                        cacheService.getStatus(fromUri) == CacheItem.CacheStatus.DOWNLOADING;
                if (visible != downloadable) {
                    cancelDownloadItem.setVisible(downloadable);
                    needUpdate = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisibility = cacheService.isInCache(getCurrentFile());
                if (visible != newVisibility) {
                    deleteItem.setVisible(newVisibility);
                    needUpdate = true;
                }
            }
        }
        else {
            if (downloadItem != null &&
                downloadItem.isVisible())
            {
                downloadItem.setVisible(false);
                needUpdate = true;
            }

            if (cancelDownloadItem != null &&
                cancelDownloadItem.isVisible())
            {
                cancelDownloadItem.setVisible(false);
                needUpdate = true;
            }

            if (deleteItem != null &&
                deleteItem.isVisible())
            {
                deleteItem.setVisible(false);
                needUpdate = true;
            }
        }

        if (needUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Looks up the bar every time, unlike getSeekBar. When the service is prepared on this track,
     * range, position and total time come from the service, and the updater is scheduled while
     * playing. Otherwise the cache's saved index is shown. A drag listener is then installed and
     * the controls updated.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar == null) {
            return;
        }

        if (audioService == null) {
            return;
        }

        boolean isCurrentList = (playlist != null &&
                                 playlist.isSamePlaylist(audioService.getPlaylist()));

        boolean isCurrentTrack = isCurrentList &&
                                 (audioService.currentIndex == trackIndex);

        if (audioService.isPrepared() && isCurrentTrack) {
            // getDuration is in milliseconds, the same unit as the bar's progress.
            seekBar.setMax(audioService.getDuration());

            int seekPosition = audioService.getPosition();
            if (seekPosition > 0) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormatter.formatMillis(seekPosition));
            }
            else {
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
                seekBar.postDelayed(progressUpdater, refreshInterval);
            }

        }
        else {
            AudioItem audioItem = null;
            if (playlist != null) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (cacheService != null && audioItem != null) {
                int seekPosition = cacheService.getIndex(audioItem.uri);
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            else {
                // Without cache data the bar returns to 0, but the time label is left unchanged.
                seekBar.setProgress(0);
            }
        }

        // Only user drags act. The service seeks only when on this track, but the time label and
        // saved index update either way, so a drag on an idle episode sets where the next play
        // starts.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isCurrentList = (playlist != null &&
                                             playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentTrack = isCurrentList &&
                                             (audioService.currentIndex == trackIndex);
                    if (isCurrentTrack) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTime(TimeFormatter.formatMillis(progress));

                    if (cacheService != null) {
                        cacheService.setIndex(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch (SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch (SeekBar seekBar) {
            }

        });

        // The pause button appears only while the service is playing this very track.
        updateControls(audioService.isPlaying() && isCurrentTrack);
    }

    /**
     * Assigned in onCreate, before onStart registers the receivers with it.
     */
    private LocalBroadcastManager broadcastManager;
}
