/*
 * Shows one podcast episode from a shared playlist and controls its playback and offline caching.
 * In onStart the activity binds to an audio service and an audio cache service and registers three
 * local broadcast receivers; onStop releases all of them. Broadcasts from those services drive the
 * status text, the seek bar, the play and pause buttons, and the download, cancel and delete menu
 * items. trackIndex picks the item inside playlist, and getCurrentFile turns that pair into the
 * URI that each per-episode broadcast is matched against. User actions either call a bound service
 * directly or, when it has not connected yet, send an equivalent start intent. Playback position
 * is stored per URI in the cache service, so the seek bar can show where an episode was left.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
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

public class Podcast38577_Episode extends AndromoActivity {

  /**
   * Turns cache service broadcasts into UI updates. LOADED matches on the index file name. Every
   * other branch first compares the broadcast's URI with getCurrentFile(), so events about other
   * episodes never change this screen.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
        final String cacheFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");

        // These two names are the index set with setCurrentFile and the one passed to preloadFile
        // when the cache connection comes up. Loads of any other index file are ignored here.
        if (cacheFile != null &&
            (cacheFile.equals("audio_cache.dat") ||
                cacheFile.equals("Podcast38577_cache.dat"))) {

          updateMenuItems();
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
        final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

        // The non-empty check keeps an empty URI extra from matching the empty string that
        // getCurrentFile() returns when no item is selected. The same three-part test guards every
        // per-episode branch below.
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          updateMenuItems();
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
          "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)) {

        final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // A finished or already-cached download no longer needs the progress bar, whatever its
          // last reported value was.
          hideDownloadProgress();
          updateMenuItems();

          updateStatusText(CacheStatus.DOWNLOADED);

          // On completion the cache entry is marked DOWNLOADED. When the audio service is on this
          // track, its current position is stored with the status, so a later cached play resumes there.
          // -1 means the service was not on this track and only the status is written.
          if (cacheService != null && playlist != null) {
            // Example: if the player is 95 000 ms into this track when the download completes, the
            // entry gets index 95000 and status DOWNLOADED together. If the service is on another
            // track, only the status changes and any saved index is kept.
            int seekPosition = -1;

            if (isCurrentTrackActive()) {
              seekPosition = audioService.getPosition();
            }

            if (seekPosition != -1) {
              cacheService.setIndexAndStatus(fromUri, seekPosition, CacheStatus.DOWNLOADED);
            }
            else {
              cacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
            }
          }
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          // The "deleted" message replaces the status at once. The delayed runnable below swaps it
          // back for the episode's real state.
          setStatusMessage(context.getString(R.string.status_deleted));

          if (handler != null) {
            // After 4500 ms the message is replaced by PLAYING or PAUSED when the audio service is
            // in that state. Otherwise it shows whatever the cache service now reports for the
            // current file. The runnable reads the fields when it runs, so if the user moved to
            // another track in the meantime, that track's status is shown.
            handler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (audioService != null) {
                  if (audioService.isPlaying()) {
                    updateStatusText(CacheStatus.PLAYING);
                  }
                  else if (audioService.isPaused()) {
                    updateStatusText(CacheStatus.PAUSED);
                  }
                  else if (cacheService != null) {
                    updateStatusText(cacheService.getStatus(getCurrentFile()));
                  }
                }
                else if (cacheService != null) {
                  updateStatusText(cacheService.getStatus(getCurrentFile()));
                }

                // Menu visibility is recomputed after the delay too, because delete should now be
                // hidden and download may be offered again.
                updateMenuItems();
              }
            }, 4500);
          }

          Toast.makeText(Podcast38577_Episode.this,
              context.getString(R.string.downloaded_file_deleted),
              Toast.LENGTH_LONG).show();
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

          // A cancelled download leaves the episode downloadable again, so the menu refresh below
          // can bring back the download item.
          updateStatusText(CacheStatus.CANCELLED);
          updateMenuItems();
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

          final String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
          // A non-empty error text from the service is shown through the error_message format. A
          // missing or empty one falls back to the generic ERROR label.
          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
            updateStatusText(CacheStatus.ERROR);
          }
          updateMenuItems();
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
        if (file != null && file.length() > 0 && file.equals(getCurrentFile())) {
          // The extra carries the name of a CacheStatus constant. valueOf maps it back and throws
          // IllegalArgumentException for any other string.
          final String statusValue = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
          if (statusValue != null) {
            final CacheStatus status = CacheStatus.valueOf(statusValue);

            updateStatusText(status);
            updateMenuItems();
          }
        }
      }
    }
  }

  /**
   * Mirrors the audio player's state on this screen. The play/pause buttons, seek bar and blinking
   * only follow the player while it is on exactly the episode shown here.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
        final String newState = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
        // The player type defaults to 0 when the extra is absent, and 0 fails the test below.
        final int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
        final AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

        // Any mismatch resets the controls to idle: a player type other than 2 (the type this
        // activity assigns), no playlist, no item, or a different index or item. For example,
        // while another screen's audio is playing, this screen shows 0:00 and the play button.
        if (playerType != 2 || playlist == null || item == null ||
            playlist.getCurrentIndex() != trackIndex || !item.isSameAs(playlist.getCurrentItem())) {

          resetSeekBar();
          updateControlButtons(false);
          stopBlink();
        }
        else {
          final PlaybackState state = PlaybackState.valueOf(newState);
          // Only the Playing state shows the pause button. Paused, Stopped and Preparing all show
          // play.
          updateControlButtons(state == PlaybackState.Playing);
          if (state == PlaybackState.Playing) {
            syncPlaybackUi();
            stopBlink();
            // resolveCacheState lets a known cache status win. A downloaded episode that is
            // playing keeps its DOWNLOADED label, and PLAYING is shown only when the cache reports
            // NONE.
            updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
          }
          else if (state == PlaybackState.Paused) {
            // While paused, the current-time text blinks through blinkTimer until a later state
            // calls stopBlink.
            startBlink();
            updateStatusText(CacheStatus.PAUSED);
          }
          else if (state == PlaybackState.Stopped) {
            resetSeekBar();
            stopBlink();
            updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
          }
          else if (state == PlaybackState.Preparing) {
            stopBlink();
            if (playlist != null) {
              final AudioItem trackItem = playlist.getItem(trackIndex);
              // "Buffering" appears only for a remote item that is not in the cache. Local and
              // cached items leave the status text unchanged while the player prepares.
              if (trackItem != null && trackItem.isRemote() &&
                  (cacheService == null || !cacheService.isInCache(trackItem.uri))) {

                setStatusMessage(getString(R.string.buffering));
              }
            }
          }

          // refresh the "go to current track" menu item
          final PlaybackState playbackState = PlaybackState.valueOf(newState);
          // The go-to-current-track item depends on which index the player is on, so it is
          // re-evaluated whenever playback starts.
          if (playbackState == PlaybackState.Playing) {
            updateGotoCurrentItem();
          }

        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
        final String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

        // Position ticks for other files are dropped, so a second player cannot move this seek
        // bar.
        if (isCurrentFile(file)) {
          final int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

          if (getSeekBar() != null) {
            // Positions are milliseconds. They match a seek bar max of duration * 1000 set in
            // showTrack, or getDuration() set in syncPlaybackUi.
            seekBar.setProgress(seekPosition);

            setCurrentTime(TimeFormatter.formatMillis(seekPosition));
          }

          if (cacheService != null) {
            // Each tick also saves the position as the episode's cache index. A later visit then
            // starts the seek bar from here through restoreSavedProgress or syncPlaybackUi.
            cacheService.setIndex(file, seekPosition);
          }
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // nothing to update
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
        // The local trackIndex shadows the field, hence the qualified comparison. When the player
        // advances to another episode, the screen follows it. showTrack does nothing if the
        // playlist has no item at that index, including the -1 default.
        final int trackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
        if (trackIndex != Podcast38577_Episode.this.trackIndex) {
          showTrack(trackIndex);
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
        if (audioService != null) {
          // The ERROR label is applied only while the audio service is bound.
          updateStatusText(CacheStatus.ERROR);
        }
      }
    }
  }

  private class PauseClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Routed through pausePlayback, which acts only when the player is on this exact track.
      pausePlayback();
    }
  }

  private class PlayClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      // Uses the mode read from preferences in onStart, so a click may stream, play from the cache
      // or start a download first.
      playTrack(playerMode);
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast Episode", "Play", "Podcast38577");
    }
  }

  /**
   * Shows byte-level download progress for the current episode and clears the progress bar on
   * cancel or error.
   */
  public class FileDownloaderReceiver extends BroadcastReceiver {
    public FileDownloaderReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();

      if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
        final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
          final long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
          final long maxProgress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);

          // A positive total gives an "x of y" message and a determinate bar. An unknown total,
          // sent as 0, shows only the bytes received so far.
          if (maxProgress > 0) {
            setStatusMessage(TimeFormatter.formatByteProgress(context, progress, maxProgress,
                context.getString(R.string.downloading_x_of_y_bytesize)));

            // ProgressBar takes int values, so both long byte counts are converted to the same
            // progress units before being applied.
            int progressInt = TimeFormatter.toProgressUnits(progress);
            int maxProgressInt = TimeFormatter.toProgressUnits(maxProgress);

            // lazy load progress form
            if (downloadProgress == null) {
              downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
            }

            if (downloadProgress != null) {
              downloadProgress.setMax(maxProgressInt);

              downloadProgress.setProgress(progressInt);

              // The bar hides itself once progress reaches max. For example, progress equal to max
              // gives GONE, so a finished transfer leaves no bar even before the cache service's
              // DOWNLOADED broadcast arrives.
              downloadProgress.setVisibility(
                  progressInt < maxProgressInt ? View.VISIBLE : View.GONE);
            }
          }
          else {
            setStatusMessage(TimeFormatter.formatSize(context, progress,
                context.getString(R.string.downloading_x_bytesize)));
          }

          // Each progress tick re-checks the menus. updateMenuItems only rebuilds the options menu
          // when a visibility actually changes.
          updateMenuItems();
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
        final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

          updateStatusText(CacheStatus.CANCELLED);
          // After cancel or error the bar is hidden whatever its last value was.
          hideDownloadProgress();
          updateMenuItems();
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
        final String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {

          final String errorMessage = intent
              .getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

          if (errorMessage != null && errorMessage.length() > 0) {
            setStatusMessage(context.getString(R.string.error_message, errorMessage));
          }
          else {
            updateStatusText(CacheStatus.ERROR);
          }
          hideDownloadProgress();
          updateMenuItems();
        }
      }
    }
  }

  // context menu item ids
  private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
  private static final int CONTEXT_DOWNLOAD = 12;
  private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
  private static final int CONTEXT_STREAM = 14;
  private static final int CONTEXT_PLAY = 15;
  private static final int CONTEXT_PAUSE = 16;
  private static final int CONTEXT_STOP = 17;
  private static final int CONTEXT_REWIND = 18;
  private static final int CONTEXT_DELETE = 19;
  /**
   * Index of this activity among the app's activities. It is looked up once in onCreate (-1 means
   * not yet resolved) and used to name the analytics category in showTrack.
   */
  int activityId = -1;
  private AudioService audioService;
  /**
   * audioBound is set when the connection arrives, audioBindRequested when bindService is called.
   * onStart binds only if both are false, and onStop unbinds if either is true, so a bind still
   * pending at stop is released too.
   */
  private boolean audioBound;
  private boolean audioBindRequested;
  private FileDownloaderReceiver downloadReceiver;
  private AudioServiceReceiver audioReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  /**
   * Same bound/requested pair as for the audio service, applied to cacheConnection.
   */
  private boolean cacheBound;
  private boolean cacheBindRequested;
  private AudioCacheService cacheService;

  private ImageButton playButton;
  private ImageButton pauseButton;

  private View buttonsView;
  // text fields
  private TextView totalTimeText;
  private TextView currentTimeText;
  private SeekBar seekBar;
  private TextView statusText;
  /**
   * Looked up lazily by the progress and hide paths. Until one of them runs it may still be null.
   */
  private ProgressBar downloadProgress;

  /**
   * STREAM is only the starting value. onStart overwrites it with the default play mode from
   * preferences.
   */
  private PlaybackMode playerMode = PlaybackMode.STREAM;

  private PlayClickListener playClickListener = new PlayClickListener();
  private PauseClickListener pauseClickListener = new PauseClickListener();

  /**
   * May be replaced by the audio service's own instance when both are the same playlist. The
   * screen and the player then read one shared current index.
   */
  private Playlist playlist;
  /**
   * -1 means no track shown. showTrack assigns it only after finding an item, and
   * onSaveInstanceState stores it under "Track".
   */
  private int trackIndex = -1;

  private LocalBroadcastManager broadcastManager;

  /**
   * Static, so one value is shared by every instance of this activity. When false, all download,
   * cancel and delete menu entries stay hidden.
   */
  private static boolean canDownload = true;

  private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

  private boolean shareEnabled = true;

  /**
   * The four options menu items below are captured in onCreateOptionsMenu. They stay null until
   * the menu exists, which is why every visibility update checks for null first.
   */
  private MenuItem gotoCurrentItem;

  private MenuItem downloadItem;

  private MenuItem cancelDownloadItem;

  private MenuItem deleteItem;

  private int toolbarColor;

  /**
   * Created with the activity on the main thread. It posts the delayed status restore after a
   * cache deletion.
   */
  private final Handler handler = new Handler();

  /**
   * Starting accent color. It is replaced in onCreate when the toolbar theme resolves a color, and
   * again when the toolbar swatch supplies a title color.
   */
  private int accentColor = -536870913;

  /**
   * Visibility to apply on the next blink tick. It flips after each tick.
   */
  private boolean blinkVisible;

  /**
   * Each run applies blinkVisible to the current-time text and then inverts it, so successive runs
   * alternate between visible and invisible. Nothing changes while the text view is still null.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeText != null) {
        currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // we use this very short runnable when the seek bar needs to be
  // updated a lot
  // to keep up with the audio service
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      // Polls the player once a second. It reschedules itself only while playing, so after a pause
      // it does one last update and stops. It moves the seek bar only when the service is on this
      // playlist and this track.
      if (seekBar != null && audioService != null) {
        if (audioService.isPlaying() || audioService.isPaused()) {
          boolean isCurrentPlaylist = isPlaylistActive();
          boolean isCurrentTrack = isCurrentTrackActive();

          if (isCurrentPlaylist && isCurrentTrack) {
            final int position = audioService.getPosition();

            // A position of 0 or less shows 0:00, so a track that has not started yet never
            // displays a negative time.
            if (position > 0) {
              seekBar.setProgress(position);

              setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else {
              seekBar.setProgress(0);
              setCurrentTime("0:00");
            }
          }

          if (audioService.isPlaying()) {
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      // The binder holds a reference to the service. If that reference yields null, the method
      // returns without marking the service bound.
      audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();

      if (audioService == null) {
        return;
      }

      audioBound = true;

      // Brings the seek bar, times and buttons in line with the player right away instead of
      // waiting for the next broadcast.
      syncPlaybackUi();

      if (playlist != null) {
        final Playlist audioPlaylist = audioService.getPlaylist();
        // Three cases. If the service has no playlist, it is given this one with player type 2. If
        // it already holds the same playlist, that instance is adopted. If it holds a different
        // one, it is replaced only when that playlist is not preparing, playing or paused, so
        // active audio from elsewhere is left in place.
        if (audioPlaylist == null || audioPlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
        }
        else if (playlist.isSamePlaylist(audioPlaylist)) {
          playlist = audioPlaylist;
        }
        else {
          if (!(audioPlaylist.state == PlaybackState.Preparing ||
              audioPlaylist.state == PlaybackState.Playing ||
              audioPlaylist.state == PlaybackState.Paused)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
        }

        // Rebuilds the options menu so the go-to-current-track item reflects the newly bound
        // service.
        supportInvalidateOptionsMenu();

        // Blinking does not survive a restart of the activity. It resumes here when the player is
        // paused on the very item shown.
        if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
            audioService.state == PlaybackState.Paused) {

          AudioItem audioItem = playlist.getCurrentItem();

          if (audioItem != null && audioItem.isSameAs(audioService.getCurrentItem())) {
            startBlink();
          }
        }
      }
      else {
        // is the audio service playing a playlist that was started from this activity?
        final Playlist audioPlaylist = audioService.getPlaylist();

        // With no playlist of our own, the service's playlist is adopted only if it is non-empty,
        // has player type 2 and was started by this activity. Anything else leaves the screen
        // empty.
        if (audioPlaylist == null ||
            audioPlaylist.size() <= 0 ||
            audioService.getPlayerType() != 2)
        {
          return;
        }

        // Ownership matches either by the exact class name or by the class name containing
        // ownerName.
        final String activityClassName = Podcast38577_Episode.this.getClass().getName();
        if (activityClassName.equals(audioPlaylist.ownerClassName) ||
            activityClassName.contains(audioPlaylist.ownerName))
        {
          playlist = audioPlaylist;

          // Opens the episode the player is on, so returning to this screen without an intent
          // shows what is playing.
          showTrack(playlist.getCurrentIndex());
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Only the bound flag and reference are cleared; audioBindRequested stays set. onStart
      // therefore will not bind again, while onStop still calls unbindService for this connection.
      audioBound = false;
      audioService = null;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder rawBinder) {
      cacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
      cacheBound = true;

      if (cacheService != null) {
        boolean isCurrentEpisode = false;

        // Selects the shared index file and preloads this podcast's own one. The LOADED branch of
        // the cache receiver waits for exactly these two names.
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.preloadFile("Podcast38577_cache.dat");

        // update the status of the cache service for the current item
        if (playlist != null) {
          // With the cache ready, the status text and menus can be computed for the shown item.
          // Until now the bound cache service was missing and they showed nothing.
          final AudioItem item = playlist.getItem(trackIndex);
          if (item != null) {
            updateCacheState(item.uri);

            if (audioService != null) {
              // did the playlist match
              if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                // did the trackIndex match
                if (audioService.currentIndex == trackIndex) {
                  // The player owns this episode's position. syncPlaybackUi shows it from the live
                  // player instead of the cache.
                  isCurrentEpisode = true;
                }
              }
            }

            // Saved progress is restored only when the player is not on this episode; otherwise
            // the live position would be overwritten by a stale saved index.
            if (!isCurrentEpisode) {
              // restore previous playback progress
              restoreSavedProgress(item.uri);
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

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast38577_activity_title);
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
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return true;
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the static checker whether a parent screen can be reached, passing the style key
    // "material".
    return parentChecker.isReachable(this, "material");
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
   * Download, cancel, pause, stop, rewind and delete return immediately. Stream, play, and
   * download-and-play with a found item break out of the switch instead and log a "Play" analytics
   * event.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case CONTEXT_DOWNLOAD_AND_PLAY:
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);

          if (audioItem != null) {
            // A fresh request code keeps play PendingIntents for different episodes from matching
            // each other, since PendingIntents with equal intents and request codes are treated as
            // the same.
            final int requestCode = RequestCodes.next();
            final PendingIntent pendingIntent = Podcast38577.buildPlayIntent(this,
                playlist, trackIndex, audioItem.title, requestCode);

            // The bound call and the intent fallback carry the same URI, autoplay request and play
            // intent, so download-and-play works whether or not the cache service has connected.
            if (cacheService != null) {
              cacheService.startDownload(getCurrentFile(), false, true, pendingIntent);
            }
            else {
              Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
              intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
              intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingIntent);

              startService(intent);
            }

            // This break leaves the switch for the analytics call. With no playlist or no item,
            // control falls through to return true and nothing is logged.
            break;
          }
        }

        return true;

      case CONTEXT_DOWNLOAD:
        if (cacheService != null) {
          // Plain download without autoplay. When the cache service is not bound, the same request
          // goes out as a DOWNLOAD intent with AUTOPLAY false.
          cacheService.download(getCurrentFile(), false);
        }
        else {
          Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);

          startService(intent);
        }

        return true;

      case CONTEXT_CANCEL_DOWNLOAD:
        if (cacheService != null) {
          // Cancel has no intent fallback; it does nothing until the cache service is bound.
          cacheService.cancelDownload(getCurrentFile());
        }
        return true;

      case CONTEXT_STREAM:
        playTrack(PlaybackMode.STREAM);
        break;

      case CONTEXT_PLAY:
        playTrack(playerMode);
        break;

      case CONTEXT_PAUSE:
        // Pause is honoured only when the player is on the shown track, the same test
        // pausePlayback repeats.
        if (isCurrentTrackActive()) {
          pausePlayback();
        }
        return true;

      case CONTEXT_STOP:
        if (isPlaylistActive()) {
          // Stop is sent as a service intent even though the service is bound, and only when the
          // player holds this playlist.
          Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);

          startService(intent);
        }

        return true;

      case CONTEXT_REWIND:
        if (isPlaylistActive()) {
          // Rewinds the player to 0 and clears the saved index of the playlist's current item, the
          // one playing, which need not be the one shown. The seek bar is reset only when the
          // shown track is the one that was rewound.
          audioService.seekTo(0);

          if (cacheService != null) {
            // clear any previously saved cache index
            if (playlist != null) {
              AudioItem audioItem = playlist.getCurrentItem();
              if (audioItem != null) {
                cacheService.setIndex(audioItem.uri, 0);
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

      case CONTEXT_DELETE:
        // delete the selected file from the cache
        if (cacheService != null) {
          // Deletion is confirmed asynchronously by the cache receiver's DELETED branch, which
          // updates the status and menus.
          cacheService.deleteCachedFile(getCurrentFile());
        }
        else {
          Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());

          startService(intent);
        }

        return true;

      default:
        return super.onContextItemSelected(item);
    }

    getActivityTitleForAnalytics();
    Analytics.logEvent("Podcast Episode", "Play", "Podcast38577");

    return true;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Podcast38577_activity_title);

    // Inflates the episode controls into the stub's slot. With NO_ID the inflated root keeps the
    // id from its own layout instead of taking one from the stub.
    ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.episode_controls);
      viewStub.setInflatedId(View.NO_ID);
      View view = viewStub.inflate();
      if (view == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    // Each control gets a click listener and is registered for the context menu, so a long press
    // opens the play, download and cache options.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(playClickListener);

      registerForContextMenu(playButton);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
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

    // Resolves this screen's activity index once, using the class name it is registered under.
    if (activityId == -1) {
      activityId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38577");
    }

    // Restores the track saved in onSaveInstanceState. onStart later shows it once the playlist
    // has been fetched.
    if (savedInstanceState != null) {
      trackIndex = savedInstanceState.getInt("Track");

      if (playlist != null && trackIndex != -1) {
        showTrack(trackIndex);
      }
    }

    // With a playlist but no restored track, the track comes from the TRACK_INDEX extra and the
    // playlist is refreshed from the playlist manager first.
    if (playlist != null && trackIndex == -1) {
      // extract track index from intent
      Intent intent = getIntent();
      if (intent != null) {
        int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

        playlist = Podcast38577_PlaylistManager.getCurrentPlaylist();

        showTrack(requestedTrack);
      }
    }

    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Hardware volume keys on this screen adjust the music stream rather than the ringer.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // -1 tells applyThemeColor to derive the accent from the toolbar theme before any swatch color
    // is known.
    applyThemeColor(-1);
  }

  @Override
  public void onCreateContextMenu(ContextMenu contextMenu, View view,
      ContextMenu.ContextMenuInfo menuInfo) {

    super.onCreateContextMenu(contextMenu, view, menuInfo);

    if (contextMenu == null) {
      return;
    }

    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

    // Until both the cache service and a playlist exist, the menu holds only its header.
    if (cacheService == null || playlist == null) {
      return;
    }

    AudioItem item = playlist.getItem(trackIndex);

    // This branch covers a missing item, a non-remote item, or a file already in the cache. It
    // offers only play, pause and stop, which depend on the player's state.
    if (item == null || !item.isRemote() || cacheService.isInCache(getCurrentFile())) {
      if (audioService == null) {
        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
          addMenuItem(contextMenu, CONTEXT_PLAY, R.string.audio_context_menu_play);
        }
      }
      else {
        if (!isCurrentTrackActive() || !audioService.isPlaying()) {
          addMenuItem(contextMenu, CONTEXT_PLAY, R.string.audio_context_menu_play);
        }

        if (isCurrentTrackActive() && audioService.isPlaying()) {
          addMenuItem(contextMenu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
        }

        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
          addMenuItem(contextMenu, CONTEXT_STOP, R.string.audio_context_menu_stop);
        }
      }
    }
    else {
      // Both download entries require the global switch and a status other than queued,
      // downloading, downloaded or playing.
      if (canDownload && isDownloadable(getCurrentFile())) {
        // Download And Play option
        addMenuItem(contextMenu, CONTEXT_DOWNLOAD_AND_PLAY,
            R.string.audio_context_menu_download_and_play);

        // Download option
        addMenuItem(contextMenu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
      }

      if (isQueuedOrDownloading(getCurrentFile())) {
        addMenuItem(contextMenu, CONTEXT_CANCEL_DOWNLOAD,
            R.string.audio_context_menu_cancel_download);
      }

      final String currentFile = getCurrentFile();

      // Streaming is offered only when the file is not already streaming, downloading, downloaded,
      // playing or paused. For example, a CANCELLED or NONE status allows it.
      boolean allowStream = false;

      // stream option
      if (cacheService != null) {
        final CacheStatus status = cacheService.getStatus(currentFile);

        if (status != CacheStatus.STREAMING &&
            status != CacheStatus.DOWNLOADING &&
            status != CacheStatus.DOWNLOADED &&
            status != CacheStatus.PLAYING &&
            status != CacheStatus.PAUSED) {

          allowStream = true;
        }
      }

      if (allowStream) {
        addMenuItem(contextMenu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
      }

      if (isCurrentTrackActive() && audioService.isPlaying()) {
        addMenuItem(contextMenu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
      }

      if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
        addMenuItem(contextMenu, CONTEXT_STOP, R.string.audio_context_menu_stop);
      }
    }

    // Rewind appears only when the seek bar has moved past 0. This covers a live position or a
    // restored saved index.
    if (seekBar != null && seekBar.getProgress() > 0) {
      addMenuItem(contextMenu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
    }

    // Delete applies to either branch, whenever the file is in the cache.
    if (cacheService.isInCache(getCurrentFile())) {
      // delete option available if file is downloaded
      addMenuItem(contextMenu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();

    menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);

    // References are kept so updateMenuItems, updateGotoCurrentItem and onPrepareOptionsMenu can
    // toggle visibility without searching the menu again.
    gotoCurrentItem = menu.findItem(R.id.goto_current_track);
    downloadItem = menu.findItem(R.id.download);
    cancelDownloadItem = menu.findItem(R.id.cancel_download);
    deleteItem = menu.findItem(R.id.delete);

    if (shareEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);

      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  /**
   * A reused instance picks up the playlist manager's current playlist when there is one. It
   * switches track only if TRACK_INDEX is present, so an intent without it keeps the shown
   * episode.
   */
  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      setIntent(intent);

      final Playlist currentPlaylist = Podcast38577_PlaylistManager.getCurrentPlaylist();
      if (currentPlaylist != null) {
        playlist = currentPlaylist;
      }

      final int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      if (newTrackIndex != -1) {
        showTrack(newTrackIndex);
      }
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.rewind:
        if (isPlaylistActive()) {
          audioService.seekTo(0);

          if (cacheService != null) {

            // clear any previously saved cache index
            if (playlist != null) {
              AudioItem audioItem = playlist.getCurrentItem();
              if (audioItem != null) {
                cacheService.setIndex(audioItem.uri, 0);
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
          Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null,
              getApplicationContext(), AudioService.class);

          startService(intent);
        }

        return true;

      case R.id.goto_current_track:
        if (playlist != null) {
          // -1 means the playlist has no current track yet; the toast explains why nothing moved.
          int currentTrackIndex = playlist.getCurrentIndex();
          if (currentTrackIndex != -1) {
            showTrack(currentTrackIndex);

            return true;
          }
          else {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

        return true;

      case R.id.share:
        // Builds "title (artist, album, date) uri", leaving out any missing part. Example: title
        // "Ep 5", no artist, album "Season 2", no date gives "Ep 5 (Season 2) " followed by the
        // item's URI. The date is formatted abbreviated, and left out when DateParser cannot parse
        // it.
        String textToShare = "";
        String title = getTitle().toString();
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(trackIndex);
          if (audioItem != null) {
            String trackTitle = audioItem.title;
            String artist = audioItem.artist;
            String album = audioItem.album;
            String publishDate = audioItem.date;

            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasAlbum = (album != null && album.length() > 0);
            boolean hasPublishDate = (publishDate != null && publishDate.length() > 0);

            // The parentheses are added only if at least one of artist, album or date is
            // non-empty. Without any of them the text is just the title, a space and the URI.
            if (hasArtist || hasAlbum || hasPublishDate) {
              trackTitle += " (";

              if (hasArtist) {
                trackTitle += artist;

                if (hasAlbum) {
                  trackTitle += ", " + album;
                }

                if (hasPublishDate) {
                  final Date date = DateParser.parse(publishDate);

                  if (date != null) {
                    trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL |
                            DateUtils.FORMAT_SHOW_DATE);
                  }
                }

              }
              else if (hasAlbum) {
                trackTitle += album;

                if (hasPublishDate) {
                  final Date date = DateParser.parse(publishDate);

                  if (date != null) {
                    trackTitle += ", " + DateUtils.formatDateTime(this, date.getTime(),
                        DateUtils.FORMAT_ABBREV_ALL |
                            DateUtils.FORMAT_SHOW_DATE);
                  }
                }
              }
              else if (hasPublishDate) {
                final Date date = DateParser.parse(publishDate);

                if (date != null) {
                  trackTitle += DateUtils.formatDateTime(this, date.getTime(),
                      DateUtils.FORMAT_ABBREV_ALL |
                          DateUtils.FORMAT_SHOW_DATE);
                }
              }

              trackTitle += ")";
            }

            trackTitle += " ";

            trackTitle += audioItem.uri;

            textToShare = trackTitle;
            // The composed text replaces the activity title. With no playlist or item, the plain
            // activity title is shared instead.
            title = textToShare;
          }
        }

        // A plain-text ACTION_SEND lets the user choose any app that accepts shared text.
        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
            getString(R.string.listening_to, title));
        startActivity(shareIntent);

        return true;

      case R.id.download:
        if (cacheService != null) {
          cacheService.download(getCurrentFile(), false);
        }
        else {
          Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);

          startService(intent);
        }

        return true;

      case R.id.cancel_download:
        if (cacheService != null) {
          cacheService.cancelDownload(getCurrentFile());
        }
        return true;

      case R.id.delete:
        // delete the selected file from the cache
        if (cacheService != null) {
          cacheService.deleteCachedFile(getCurrentFile());
        }
        else {
          Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
              getApplicationContext(), AudioCacheService.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());

          startService(intent);
        }

        return true;

      case R.id.preferences:
        Intent settingsActivity = new Intent(this, PodcastPreferences.class);
        startActivity(settingsActivity);

        return true;

      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The go-to-current-track item is visible only when this playlist is the player's and its
    // current index is a track other than the one shown. For example, playing index 4 while
    // viewing index 2 shows it.
    if (gotoCurrentItem != null) {
      if (playlist != null && audioService != null) {
        boolean isPlaylistActive = playlist.isSamePlaylist(audioService.getPlaylist());
        int activeTrackIndex = playlist.getCurrentIndex();

        gotoCurrentItem.setVisible(isPlaylistActive &&
            activeTrackIndex != -1 && activeTrackIndex != trackIndex);
      }
      else {
        gotoCurrentItem.setVisible(false);
      }
    }

    // download is available when the current track is not already available in the cache
    if (canDownload) {
      // Every item stays hidden until both the cache service and a playlist exist.
      if (cacheService != null && playlist != null) {
        final String currentFile = getCurrentFile();

        final AudioItem item = playlist.getItem(trackIndex);

        // A track is downloadable only if its item is remote and not yet cached. Download and
        // cancel depend on this.
        final boolean downloadable = (item != null && item.isRemote() &&
            !cacheService.isInCache(currentFile));

        // Download needs a remote, uncached item plus a downloadable status. Cancel needs the same
        // item in a QUEUED or DOWNLOADING state.
        if (downloadItem != null) {
          downloadItem.setVisible(downloadable && isDownloadable(currentFile));
        }
        if (cancelDownloadItem != null) {
          cancelDownloadItem.setVisible(downloadable && isQueuedOrDownloading(currentFile));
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
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Stored so onCreate can show the same episode after the activity is recreated.
    savedInstanceState.putInt("Track", trackIndex);
  }

  /**
   * Runs in order: fetch the playlist, show a track, read the play mode, bind both services,
   * register the receivers, then sync the UI. The receivers must be registered before broadcasts
   * for this episode can reach the screen.
   */
  @Override
  protected void onStart() {
    super.onStart();

    if (playlist == null) {
      playlist = Podcast38577_PlaylistManager.getCurrentPlaylist();
    }

    if (playlist != null) {
      // An index already set, by onCreate or an earlier start, is re-shown so cache status and
      // saved progress are recomputed.
      if (trackIndex != -1) {
        // new trackIndex has been selected
        showTrack(trackIndex);
      }
      else {
        // extract track index from intent
        Intent intent = getIntent();
        if (intent != null) {
          int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);

          if (requestedTrack != -1) {
            showTrack(requestedTrack);
          }
        }
      }
    }

    // Read on each start, so a preference changed in PodcastPreferences applies when the user
    // returns.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // Binds with the START action and player type 2. The same player type is assigned whenever
    // this activity hands the service a playlist.
    if (!audioBound && !audioBindRequested) {
      audioBindRequested = true;

      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null,
          getApplicationContext(), AudioService.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    if (!cacheBound && !cacheBindRequested) {
      cacheBindRequested = true;

      // The START intent is used both to start and to bind the cache service, so the service keeps
      // running after onStop unbinds.
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
          getApplicationContext(), AudioCacheService.class);

      // started as well as bound, so the cache service outlives this binding
      startService(intent);

      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheBound) {
      if (cacheService != null) {
        cacheService.setCurrentFile("audio_cache.dat");
        cacheService.preloadFile("Podcast38577_cache.dat");
      }
    }

    // Each receiver is created and registered only when null. onStop unregisters and nulls all
    // three, so every start registers a fresh set exactly once.
    if (audioReceiver == null) {
      // set up the broadcast action filter
      final android.content.IntentFilter filter =
          new android.content.IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // instantiate the audio service broadcast receiver
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (downloadReceiver == null) {
      final android.content.IntentFilter filter =
          new android.content.IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // instantiate the file downloader service broadcast receiver
      downloadReceiver = new FileDownloaderReceiver();
      if (downloadReceiver != null) {
        broadcastManager.registerReceiver(downloadReceiver, filter);
      }
    }

    if (cacheReceiver == null) {
      final android.content.IntentFilter filter =
          new android.content.IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");

      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      // instantiate the audio cache service broadcast receiver
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null) {
        broadcastManager.registerReceiver(cacheReceiver, filter);
      }
    }

    // If the audio service has not connected yet, this only looks up the seek bar. The full sync
    // runs again in onServiceConnected.
    syncPlaybackUi();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Saves the cache before the reference to it is dropped below.
    AudioCacheService.saveCache(this, cacheService);

    // Unbinds while a bind is only requested too, matching the two-flag scheme set up in onStart.
    if (audioBound || audioBindRequested) {
      unbindService(audioConnection);
      audioBound = false;
      audioBindRequested = false;
      audioService = null;
    }

    if (cacheBound || cacheBindRequested) {
      unbindService(cacheConnection);
      cacheBound = false;
      cacheBindRequested = false;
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

    // Clearing the cached views forces setStatusMessage, getSeekBar and syncPlaybackUi to look
    // them up again after the next start.
    statusText = null;
    seekBar = null;
  }

  @Override
  protected void onToolbarSwatchReady(int toolbar, int titleText) {
    // -1 means the swatch gave no toolbar color. The header backgrounds are then left alone and
    // only the text accent is applied.
    if (toolbar != -1) {
      toolbarColor = toolbar;

      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }

      layout = (LinearLayout)findViewById(R.id.episode_header);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    // titleText may be -1 as well, in which case applyThemeColor falls back to the toolbar theme's
    // text color.
    applyThemeColor(titleText);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_episode_main);
  }

  /**
   * Adds the entry only if its id is not in the menu yet, so a second call for the same id is a
   * no-op.
   */
  private static void addMenuItem(ContextMenu contextMenu, int id, int textId) {
    MenuItem menuItem = contextMenu.findItem(id);
    if (menuItem == null) {
      menuItem = contextMenu.add(0, id, 0, textId);
    }
  }

  /**
   * Returns the seek bar position in milliseconds, or 0 when there is no seek bar. playTrack sends
   * it as SEEK_TO and saves it as the cache index.
   */
  private int getSeekPosition() {
    if (getSeekBar() != null) {
      return seekBar.getProgress();
    }

    return 0;
  }

  private SeekBar getSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    return seekBar;
  }

  private void applyThemeColor(int accentColor) {
    // -1 means: derive the accent color from the toolbar theme
    if (accentColor == -1) {
      // If the theme attribute does not resolve, the field keeps its earlier value and the views
      // below are tinted with that.
      final int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));

        this.accentColor = accentColor;
      }
    }
    else {
      this.accentColor = accentColor;
    }

    final ImageView playButton = (ImageView)findViewById(R.id.play);
    if (playButton != null) {
      // SRC_IN repaints the icon's opaque pixels in the accent color while keeping its shape.
      playButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseButton = (ImageView)findViewById(R.id.pause);
    if (pauseButton != null) {
      pauseButton.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView currentTimeText = (TextView)findViewById(R.id.time_current);
    if (currentTimeText != null) {
      currentTimeText.setTextColor(this.accentColor);
    }

    final TextView statusText = (TextView)findViewById(R.id.status_text);
    if (statusText != null) {
      statusText.setTextColor(this.accentColor);
    }

    final TextView totalTimeText = (TextView)findViewById(R.id.time_total);
    if (totalTimeText != null) {
      totalTimeText.setTextColor(this.accentColor);
    }

    final TextView trackText = (TextView)findViewById(R.id.track_text);
    if (trackText != null) {
      trackText.setTextColor(this.accentColor);
    }

    final TextView datetext = (TextView)findViewById(R.id.date_text);
    if (datetext != null) {
      datetext.setTextColor(this.accentColor);
    }
  }

  private boolean isCurrentFile(String fileName) {
    return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFile());
  }

  /**
   * True when the player holds this playlist and its index equals the shown track. Unlike the
   * state receiver, it does not check the player type or compare items.
   */
  private boolean isCurrentTrackActive() {
    if (audioService == null || playlist == null) {
      return false;
    }
    return playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
  }

  private void updateCacheState(String fileUri) {
    if (cacheService != null) {
      updateStatusText(cacheService.getStatus(fileUri));
    }
  }

  /**
   * Recomputes the download, cancel and delete items. The options menu is invalidated only when a
   * visibility actually changed, so frequent progress broadcasts do not rebuild it each time. Here
   * only DOWNLOADING makes cancel visible.
   */
  private void updateMenuItems() {
    boolean invalidateOptionsMenu = false;

    if (cacheService != null && playlist != null) {
      String uri = getCurrentFile();

      AudioItem item = playlist.getItem(trackIndex);

      boolean downloadable = (item != null && item.isRemote() &&
          !cacheService.isInCache(uri));

      if (downloadItem != null) {
        boolean previous = downloadItem.isVisible();

        boolean newVisible = (downloadable && isDownloadable(uri));

        if (previous != newVisible) {
          downloadItem.setVisible(newVisible);

          invalidateOptionsMenu = true;
        }
      }

      if (cancelDownloadItem != null) {
        boolean previous = cancelDownloadItem.isVisible();

        boolean newVisible = (downloadable &&
            (cacheService != null &&
            // are we already downloading?
            cacheService.getStatus(uri) == CacheStatus.DOWNLOADING));

        if (previous != newVisible) {
          cancelDownloadItem.setVisible(newVisible);

          invalidateOptionsMenu = true;
        }
      }

      if (deleteItem != null) {
        boolean previous = deleteItem.isVisible();
        boolean newVisible = cacheService.isInCache(getCurrentFile());

        if (previous != newVisible) {
          deleteItem.setVisible(newVisible);

          invalidateOptionsMenu = true;
        }
      }
    }
    else {
      if (downloadItem != null && downloadItem.isVisible()) {
        downloadItem.setVisible(false);

        invalidateOptionsMenu = true;
      }

      if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
        cancelDownloadItem.setVisible(false);

        invalidateOptionsMenu = true;
      }

      if (deleteItem != null && deleteItem.isVisible()) {
        deleteItem.setVisible(false);

        invalidateOptionsMenu = true;
      }
    }

    if (invalidateOptionsMenu) {
      supportInvalidateOptionsMenu();
    }
  }

  /**
   * Returns the shown item's URI, or "" when there is no playlist or no item at trackIndex.
   */
  private String getCurrentFile() {
    if (playlist != null) {
      AudioItem item = playlist.getItem(trackIndex);

      if (item != null) {
        return item.uri;
      }
    }

    return "";
  }

  private void setCurrentTime(String time) {
    if (currentTimeText == null) {
      currentTimeText = (TextView)findViewById(R.id.time_current);
    }

    if (currentTimeText != null) {
      currentTimeText.setText(time);
    }
  }

  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * With the cache service unbound, nothing counts as downloadable. Otherwise any status but
   * QUEUED, DOWNLOADING, DOWNLOADED and PLAYING qualifies, so NONE, CANCELLED and ERROR allow a
   * new download.
   */
  private boolean isDownloadable(String fileUri) {
    if (cacheService == null) {
      return false;
    }

    final CacheStatus status = cacheService.getStatus(fileUri);

    return status != CacheStatus.QUEUED &&
           status != CacheStatus.DOWNLOADING &&
           status != CacheStatus.DOWNLOADED &&
           status != CacheStatus.PLAYING;
  }

  private boolean isQueuedOrDownloading(String fileUri) {
    if (cacheService == null) {
      return false;
    }

    final CacheStatus status = cacheService.getStatus(fileUri);

    // Drives the cancel-download entries in the context menu and in onPrepareOptionsMenu.
    return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
  }

  private void hideDownloadProgress() {
    if (downloadProgress == null) {
      downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
    }

    if (downloadProgress != null) {
      downloadProgress.setVisibility(View.GONE);
    }
  }

  private void resetSeekBar() {
    if (seekBar == null) {
      seekBar = (SeekBar)findViewById(R.id.seekbar);
    }

    if (seekBar != null) {
      seekBar.setProgress(0);
    }

    // The time text is reset even when no seek bar view exists.
    setCurrentTime("0:00");
  }

  private void startAudioService(Intent intent) {
    // Starting before binding lets the service keep running after the activity unbinds in onStop.
    startService(intent);

    // If not bound yet, the UI sync happens in onServiceConnected. If already bound, it is done at
    // once.
    if (!audioBound) {
      audioBindRequested = true;
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    else {
      syncPlaybackUi();
    }
  }

  private void pausePlayback() {
    if (audioService != null && playlist != null &&
        (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex)) {

      if (cacheService != null) {
        // The cache status is marked PAUSED before the PAUSE intent goes out, so the label is
        // correct even before the player's state broadcast.
        cacheService.setStatus(getCurrentFile(),
            CacheStatus.PAUSED);
      }

      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null,
          getApplicationContext(), AudioService.class);

      startService(intent);
    }
  }

  /**
   * Plays the shown track in one of three ways. Local, resource and live items go straight to the
   * player. Remote items play from the cache when present, and otherwise either stream or download
   * first, depending on mode.
   */
  private void playTrack(PlaybackMode mode) {
    if (playlist == null) {
      return;
    }

    // is the playItem trackIndex out of bounds?
    if (!playlist.isValidIndex(trackIndex)) {
      // Returns quietly when trackIndex is not a valid index in the playlist, for example -1
      // before any track is shown.
      return;
    }

    // Hands the player this playlist before sending PLAY, so TRACK_INDEX refers to the right list.
    // When the service is not bound this step is skipped and only the intent is sent.
    if (audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setAutoPlay(true);
    }

    // is this audio file a remote file or a local file?
    AudioItem audioItem = playlist.getItem(trackIndex);

    if (audioItem == null) {
      return;
    }

    if (audioItem.isLocalFile() || audioItem.isResource() || audioItem.isLiveStream()) {
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
          getApplicationContext(), AudioService.class);

      intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

      // Resumes from the seek bar. For example, a bar at 90000 starts playback at 1:30, and the
      // same value is saved as the cache index.
      int seekPosition = getSeekPosition();
      intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

      if (cacheService != null) {
        cacheService.setIndex(audioItem.uri, seekPosition);
      }

      updateStatusText(CacheStatus.PLAYING);

      startAudioService(intent);
    }
    else if (!audioItem.isLiveStream() && audioItem.isRemote()) {
      // remote file: play it from the cache, stream it or download it first
      if (cacheService == null) {
        // Remote items need the cache service both to check the cache and to save the index, so
        // without it the user gets a toast and nothing plays.
        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        return;
      }

      // The file is fully cached and plays from storage.
      if (cacheService.isInCache(audioItem.uri)) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
            getApplicationContext(), AudioService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

        // any previously saved position?
        int seekPosition = getSeekPosition();
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

        cacheService.setIndex(audioItem.uri, seekPosition);
        // STREAMING is shown when the player is still streaming this same file, otherwise PLAYING.
        CacheStatus status = null;

        // are we currently actively playing the same file?
        if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
          if (audioService.isStreaming()) {
            // still streaming the file
            status = CacheStatus.STREAMING;
          }
        }

        if (status == null) {
          status = CacheStatus.PLAYING;
        }

        updateStatusText(status);

        startAudioService(intent);
      }
      else {
        // direct stream
        if (mode == PlaybackMode.STREAM) {
          // Direct streaming while no cached copy exists.
          Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
              getApplicationContext(), AudioService.class);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

          int seekPosition = getSeekPosition();
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

          cacheService.setIndex(audioItem.uri, seekPosition);

          CacheStatus status = null;

          // are we currently actively playing the same file?
          if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)) {
            // If the player already plays this file from the cache, the label shows PLAYING
            // instead of STREAMING.
            if (audioService.isPlayingFromCache()) {
              status = CacheStatus.PLAYING;
            }
          }

          if (status == null) {
            status = CacheStatus.STREAMING;
          }

          updateStatusText(status);

          startAudioService(intent);
        }
        else {
          // download the file first, then play after download is complete
          if (isDownloadable(audioItem.uri)) {
            // Download-first mode stores the start position and asks the cache service to download
            // with autoplay. It does nothing when the status is not downloadable, for example
            // while a download is queued.
            String uri = audioItem.uri;

            if (uri != null && uri.length() > 0) {
              // Needs external storage for the cached file; without it a toast explains why
              // nothing started.
              if (StorageUtils.isExternalStorageAvailable()) {
                // any previously saved position ?
                int seekPosition = getSeekPosition();

                cacheService.setIndex(audioItem.uri, seekPosition);

                // A false return means the download could not be started, and the user is told so.
                if (!cacheService.download(uri, true)) {
                  Toast.makeText(this, R.string.error_unable_to_start_download,
                      Toast.LENGTH_LONG).show();
                }
              }
              else {
                Toast.makeText(this, R.string.error_external_storage_not_available,
                    Toast.LENGTH_LONG).show();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Mirrors the rule in onPrepareOptionsMenu but also requires a shown track. It invalidates the
   * menu only when the visibility flips.
   */
  private void updateGotoCurrentItem() {
    if (gotoCurrentItem != null) {
      boolean previousVisibility = gotoCurrentItem.isVisible();
      boolean currentVisibility = audioService != null &&
          trackIndex != -1 &&
          isPlaylistActive() &&
          !(playlist != null && playlist.getCurrentIndex() == trackIndex);

      if (previousVisibility != currentVisibility) {
        gotoCurrentItem.setVisible(currentVisibility);
        supportInvalidateOptionsMenu();
      }
    }
  }

  private void setTotalTime(String time) {
    if (totalTimeText == null) {
      totalTimeText = (TextView)findViewById(R.id.time_total);
    }

    if (totalTimeText != null) {
      totalTimeText.setText(time);
    }
  }

  /**
   * Displays one episode. The item is validated before trackIndex is assigned, so an index with no
   * item leaves the current episode in place. After the header texts it updates the cache status,
   * progress bar, duration, saved position, menus and player-dependent controls.
   */
  private void showTrack(int trackIndex) {
    if (playlist == null) {
      return;
    }

    final AudioItem item = playlist.getItem(trackIndex);

    if (item == null) {
      return;
    }

    String title = item.title;
    String description = item.description;
    String releaseDate = "";

    // A parsable date becomes an abbreviated relative span with minute resolution, such as "2
    // hours ago". An unparsable one is shown as the raw string.
    if (item.date != null && item.date.length() > 0) {
      // calculate the relative time between the pubDate and now
      final Date pubDate = DateParser.parse(item.date);
      final Date now = new Date();
      if (pubDate != null) {
        releaseDate = DateUtils.getRelativeTimeSpanString(
            pubDate.getTime(), now.getTime(),
            DateUtils.MINUTE_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
      }
      else {
        releaseDate = item.date;
      }
    }

    this.trackIndex = trackIndex;

    TextView titleText = (TextView)findViewById(R.id.title_text);
    if (titleText != null) {
      titleText.setText(title);
    }

    TextView trackText = (TextView)findViewById(R.id.track_text);
    if (this.trackIndex != -1 && playlist != null) {
      // The displayed number is 1-based. For example, index 2 in a 10-item playlist shows x_of_y
      // with 3 and 10.
      String trackNumberText = getString(R.string.x_of_y, this.trackIndex + 1,
          playlist.size());

      if (trackText != null) {
        trackText.setText(trackNumberText);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (trackText != null) {
        trackText.setVisibility(View.GONE);
      }
    }

    TextView dateText = (TextView)findViewById(R.id.date_text);
    if (releaseDate != null && releaseDate.length() > 0) {
      if (dateText != null) {
        dateText.setText(releaseDate);
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else {
      if (dateText != null) {
        dateText.setVisibility(View.GONE);
      }
    }

    TextView descriptionText = (TextView)findViewById(R.id.description_text);
    if (descriptionText != null) {
      // A null description shows the no_description string instead of an empty view.
      if (description == null) {
        description = getString(R.string.no_description);
      }

      descriptionText.setText(description);
    }

    String artist = "";

    TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
    View artistLine = findViewById(R.id.artist_line);
    TextView artistText = (TextView)findViewById(R.id.artist_text);

    final boolean hasArtist = artist.length() > 0;
    if (hasArtist) {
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
    }
    else {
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

    updateCacheState(item.uri);

    // The progress bar stays only while this episode is downloading, so switching tracks hides a
    // bar that belongs to another download.
    final CacheStatus cacheStatus = (cacheService != null) ?
        cacheService.getStatus(item.uri) : CacheStatus.NONE;

    if (cacheStatus != CacheStatus.DOWNLOADING) {
      hideDownloadProgress();
    }

    if (item.duration > 0) {
      setTotalTime(TimeFormatter.formatSeconds(item.duration));

      if (getSeekBar() != null) {
        // Duration is in seconds and the seek bar works in milliseconds. For example, 1800 s gives
        // a max of 1 800 000.
        seekBar.setMax(item.duration * 1000);
      }
    }

    // Shows the position saved in the cache, if it is positive.
    restoreSavedProgress(item.uri);

    updateGotoCurrentItem();
    updateMenuItems();

    // Repeats the state handling of the state broadcast receiver, so a track change shows the
    // player's current state without waiting for the next broadcast.
    if (audioService != null) {
      updateControlButtons(audioService.isPlaying());

      PlaybackState state = audioService.getState();

      if (state == PlaybackState.Playing) {
        syncPlaybackUi();
        stopBlink();
        updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.PLAYING));
      }
      else if (state == PlaybackState.Paused) {
        startBlink();
        updateStatusText(CacheStatus.PAUSED);
      }
      else if (state == PlaybackState.Stopped) {
        resetSeekBar();
        stopBlink();
        updateStatusText(resolveCacheState(getCurrentFile(), CacheStatus.STOPPED));
      }
      else if (state == PlaybackState.Preparing) {
        stopBlink();
        if (playlist != null) {
          final AudioItem trackItem = playlist.getItem(this.trackIndex);
          if (trackItem != null && trackItem.isRemote() &&
              (cacheService == null || !cacheService.isInCache(trackItem.uri))) {

            setStatusMessage(getString(R.string.buffering));
          }
        }
      }
    }

    getActivityTitleForAnalytics();
    // The analytics category includes the activity's name looked up by activityId, and the track
    // title is the label.
    Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, activityId) + ")",
        "Show Track", title);
  }

  /**
   * Aligns the seek bar, times and buttons with the player. The seek bar is looked up again on
   * every call because onStop clears it.
   */
  private void syncPlaybackUi() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null && audioService != null) {
      boolean isCurrentPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
      boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;

      // When the player is prepared on this exact track, its live duration and position are used
      // and the once-a-second progressUpdater is started if it is playing.
      if (audioService.isPrepared() && isCurrentTrack) {
        seekBar.setMax(audioService.getDuration());
        final int position = audioService.getPosition();

        if (position > 0) {
          seekBar.setProgress(position);

          setCurrentTime(TimeFormatter.formatMillis(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }

        int duration = audioService.getDuration();
        // A duration of 0 or less is shown as 0:00 instead of a formatted value.
        setTotalTime(duration > 0 ? TimeFormatter.formatMillis(duration) : "0:00");

        if (audioService.isPlaying()) {
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        // Otherwise the bar shows the position saved in the cache for the shown track, so a
        // half-heard episode starts where it was left.
        final AudioItem trackItem = playlist != null ? playlist.getItem(trackIndex) : null;

        if (cacheService != null && trackItem != null) {
          int cachePosition = cacheService.getIndex(trackItem.uri);

          if (cachePosition > 0) {
            seekBar.setProgress(cachePosition);

            setCurrentTime(TimeFormatter.formatMillis(cachePosition));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }
        }
        else {
          seekBar.setProgress(0);
        }
      }

      // The listener is replaced on every sync. It always refers to the current fields rather than
      // to the state at the time it was set.
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int position,
            boolean fromUser) {

          // Only user drags act. The player seeks only if it is on this playlist and track, while
          // the time text and saved cache index follow the drag whenever the audio service is
          // bound.
          if (fromUser) {
            // is this playlist the active playlist and are we currently
            // playing
            // the same track?
            if (audioService != null) {
              if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                  audioService.currentIndex == trackIndex) {
                audioService.seekTo(position);
              }

              setCurrentTime(TimeFormatter.formatMillis(position));

              if (cacheService != null) {
                // save the current position
                cacheService.setIndex(getCurrentFile(), position);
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

      // is this playlist the active playlist and are we currently playing the
      // same track?
      boolean isActiveTrack =
              audioService.isPlaying() && isCurrentTrack;

      // The pause button shows only when the player is playing and is on the shown track.
      updateControlButtons(isActiveTrack);
    }
  }

  /**
   * Sets free text, such as a formatted error or buffering message, as opposed to
   * updateStatusText's label for a CacheStatus.
   */
  private void setStatusMessage(String status) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }

    if (statusText != null) {
      statusText.setText(status);
    }
  }

  private void updateStatusText(CacheStatus status) {
    if (statusText == null) {
      statusText = (TextView)findViewById(R.id.status_text);
    }

    if (statusText != null) {
      // STOPPED and READY show an empty status. Every other status shows its label, for example
      // DOWNLOADED or STREAMING.
      if (status != CacheStatus.STOPPED && status != CacheStatus.READY) {
        statusText.setText(status.getLabel(this));
      }
      else {
        statusText.setText("");
      }
    }
  }

  // the cached status wins over the given fallback unless it is NONE
  private CacheStatus resolveCacheState(String fileUri, CacheStatus status) {
    // Example: a cache status of DOWNLOADED with fallback PLAYING returns DOWNLOADED. A cache
    // status of NONE, or no bound cache service, returns the fallback.
    CacheStatus cachedStatus = CacheStatus.NONE;
    if (cacheService != null) {
      cachedStatus = cacheService.getStatus(fileUri);
    }

    if (cachedStatus != CacheStatus.NONE) {
      return cachedStatus;
    }

    return status;
  }

  /**
   * Switches between play and pause and rewires the whole buttons area. A click anywhere in it
   * then pauses while playing and plays otherwise.
   */
  private void updateControlButtons(boolean playing) {
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }

    if (buttonsView == null) {
      buttonsView = findViewById(R.id.buttons);
    }

    // clicking anywhere will play or pause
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
      // Blinking requires a paused state. Every other state calls stopBlink.
      blinkTimer.start();
    }
  }

  private void stopBlink() {
    // The text is made visible again after stopping, so a blink cycle cannot leave it hidden.
    // Nothing happens while the text view has not been looked up yet.
    if (blinkTimer != null && currentTimeText != null) {
      blinkTimer.stop();

      currentTimeText.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Only a positive saved index is applied. With 0 or none, the seek bar keeps whatever it already
   * shows.
   */
  private void restoreSavedProgress(String fileUri) {
    // restore previous playback progress
    if (cacheService != null) {
      int cachePosition = cacheService.getIndex(fileUri);

      if (cachePosition > 0) {
        if (getSeekBar() != null) {
          seekBar.setProgress(cachePosition);

          setCurrentTime(TimeFormatter.formatMillis(cachePosition));
        }
      }
    }
  }
}
