package com.E.L.I.lab.dev3939.andapps101;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Bound and started service that plays the items of one shared Playlist with a MediaPlayer on the
 * music stream. Screens hand it their playlist with setPlaylist and send PLAY, PAUSE, STOP, NEXT
 * and PREVIOUS intents; it writes the current index and playback state back into that playlist and
 * reports every change with local broadcasts. A PLAY for a playlist it does not hold (sent when a
 * download finishes) waits until the playlist manager has loaded that list.
 */
public class AudioService extends Service {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PLAY = "com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.E.L.I.lab.dev3939.andapps101.audio.action.STOP";
    private static final String ACTION_NEXT = "com.E.L.I.lab.dev3939.andapps101.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.E.L.I.lab.dev3939.andapps101.audio.action.PREVIOUS";

    private static final String EXTRA_TRACK_INDEX = "com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = "com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID";

    private static final String CHANNEL_ID = "audio_player";

    /** The cache file every screen makes current; cached episodes are looked up in its map. */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running instance, for the static hooks the playlist managers call. */
    private static AudioService instance = null;

    /** The client's player type, echoed in STATE_CHANGED. Screens set 2. */
    public int playerType = 0;

    /** Index, in the playlist, of the item loaded in the player; -1 for none. */
    public int currentIndex = -1;

    public PlaybackState state = PlaybackState.Stopped;

    private Playlist playlist;

    private boolean autoPlay;

    private MediaPlayer mediaPlayer;

    /** The item whose media is set in the player, or null after a reset. */
    private AudioItem loadedItem;

    private boolean prepared;

    private boolean streaming;

    /** Start playing when preparation ends; a PAUSE while preparing clears it. */
    private boolean startWhenPrepared;

    /** Position in ms to seek to once the media is prepared. */
    private int startPosition;

    private String nowPlayingText = "";

    /** A PLAY that waits for its playlist to be loaded; null when none is waiting. */
    private String pendingPlaylistId;
    private int pendingIndex;
    private int pendingSeekTo;
    private String pendingTitle;
    private BroadcastReceiver pendingReceiver;

    private LocalBroadcastManager broadcaster;

    private NotificationManager notificationManager;

    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Reports the position about once a second while playing. */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                broadcastPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            prepared = true;
            if (startPosition > 0) {
                mp.seekTo(startPosition);
            }
            startPosition = 0;
            if (startWhenPrepared) {
                mp.start();
                setState(PlaybackState.Playing);
            }
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            playNextAfterCompletion();
        }
    };

    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            fail(getString(R.string.unable_to_get_media));
            return true;
        }
    };

    /**
     * Called by a playlist manager, on its worker thread, after it read a saved playlist. A PLAY
     * waiting for a playlist with this id continues with it.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if ((service != null) && (loaded != null) && (service.pendingPlaylistId != null)
                    && service.pendingPlaylistId.equals(loaded.id)) {
                    int index = service.pendingIndex;
                    int seekTo = service.pendingSeekTo;
                    service.clearPending();
                    service.setPlaylist(loaded);
                    service.play(index, seekTo);
                }
            }
        });
    }

    /**
     * Called by a playlist manager, on its worker thread, with the playlist as it was before it
     * was expanded. The expanded list reaches the service through setPlaylist from the screen, so
     * playback of the current item simply goes on.
     */
    static void onPlaylistExpanded(Playlist previous) {
    }

    public int getPlayerType() {
        return playerType;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Holds the given list (not a copy); playback is neither started nor stopped. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
    }

    /** While on, a remote item that the audio cache holds plays from the cached file. */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    /** True when the media of the current item is prepared, so position and duration are valid. */
    public boolean isPrepared() {
        return prepared;
    }

    /** True when the player's media comes from a network URL. */
    public boolean isStreaming() {
        return (loadedItem != null) && streaming;
    }

    /** True when the player's media comes from a file on the device: cached, local or an asset. */
    public boolean isPlayingFromCache() {
        return (loadedItem != null) && !streaming;
    }

    public boolean isActive() {
        return getCurrentItem() != null;
    }

    public AudioItem getCurrentItem() {
        return (playlist != null) ? playlist.getItem(currentIndex) : null;
    }

    /** The current item's title, or the no_track text when nothing is playing or paused. */
    public String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if ((pendingPlaylistId != null) && (pendingTitle != null) && (pendingTitle.length() > 0)) {
            return pendingTitle;
        }
        if ((state == PlaybackState.Stopped) || (item == null)) {
            return getString(R.string.no_track);
        }
        return ((item.title != null) && (item.title.length() > 0)) ? item.title : item.uri;
    }

    /** Position in ms; 0 when nothing is prepared. */
    public int getPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : 0;
    }

    /** Duration in ms; 0 when unknown. */
    public int getDuration() {
        return prepared ? Math.max(0, mediaPlayer.getDuration()) : 0;
    }

    /** Seeks the prepared media, or keeps the position for when it is prepared. */
    public void seekTo(int ms) {
        if (prepared) {
            mediaPlayer.seekTo(ms);
        } else {
            startPosition = ms;
        }
        broadcastPosition(ms);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(preparedListener);
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.setOnErrorListener(errorListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            clearPending();
            if ((playlistId != null) && ((playlist == null) || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent, playlistId);
            } else if (playlist == null) {
                fail(getString(R.string.error_no_playlist));
            } else {
                play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex()),
                    intent.getIntExtra(EXTRA_SEEK_TO, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            if (pendingPlaylistId != null) {
                stop();
            } else if (state == PlaybackState.Playing) {
                mediaPlayer.pause();
                setState(PlaybackState.Paused);
            } else if (state == PlaybackState.Preparing) {
                startWhenPrepared = false;
                setState(PlaybackState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action) || ACTION_PREVIOUS.equals(action)) {
            if (playlist == null) {
                fail(getString(R.string.error_no_playlist));
            } else {
                if (ACTION_NEXT.equals(action)) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                } else {
                    playlist.previous();
                }
                play(playlist.getCurrentIndex(), 0);
            }
        }
        // The playlist lives only in memory, so a killed service is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        clearPending();
        mediaPlayer.release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays item index of the playlist from seekTo ms. The item already in the player is resumed;
     * any other item is prepared first.
     */
    private void play(int index, int seekTo) {
        if (!playlist.isValidIndex(index)) {
            fail(getString(R.string.error_no_track_selected));
            return;
        }
        AudioItem item = playlist.getItem(index);
        int previousIndex = currentIndex;
        playlist.setCurrentIndex(index);
        currentIndex = index;
        if ((loadedItem != null) && loadedItem.isSameAs(item)) {
            startWhenPrepared = true;
            if (prepared) {
                if (seekTo > 0) {
                    mediaPlayer.seekTo(seekTo);
                }
                mediaPlayer.start();
                setState(PlaybackState.Playing);
            } else {
                if (seekTo > 0) {
                    startPosition = seekTo;
                }
                setState(PlaybackState.Preparing);
            }
        } else {
            resetPlayer();
            try {
                setDataSource(item);
            } catch (IOException | RuntimeException e) {
                fail(getString(R.string.unable_to_get_media));
                return;
            }
            loadedItem = item;
            startPosition = seekTo;
            startWhenPrepared = true;
            setState(PlaybackState.Preparing);
            mediaPlayer.prepareAsync();
        }
        if (index != previousIndex) {
            broadcast(new Intent("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED")
                .putExtra(EXTRA_TRACK_INDEX, index));
        }
        updateNowPlayingText();
    }

    /**
     * Assets open from the playlist's folder, local files by path, and remote items from the
     * cached copy when the flag is on and the cache holds them, otherwise as a stream.
     */
    private void setDataSource(AudioItem item) throws IOException {
        streaming = false;
        if (item.isAsset()) {
            String folder = (playlist.folder != null) ? playlist.folder : "";
            AssetFileDescriptor descriptor =
                getAssets().openFd(folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            try {
                mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            } finally {
                descriptor.close();
            }
        } else if (item.isRemote()) {
            String path = getCachedPath(item);
            if (path != null) {
                mediaPlayer.setDataSource(path);
            } else {
                streaming = true;
                mediaPlayer.setDataSource(item.uri);
            }
        } else {
            mediaPlayer.setDataSource(item.uri);
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }

    /** The path of the complete cached copy of a remote item, or null. */
    private String getCachedPath(AudioItem item) {
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (autoPlay && !item.isLiveStream() && (cacheMap != null) && cacheMap.isInCache(item.uri)) {
            String path = cacheMap.getFilePath(item.uri);
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /**
     * At the end of an item: repeat it, go on to the next (a random one when shuffling), or stop
     * after the last one when neither repeating nor shuffling.
     */
    private void playNextAfterCompletion() {
        if (playlist == null) {
            stop();
        } else if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mediaPlayer.seekTo(0);
            mediaPlayer.start();
        } else if ((playlist.repeatMode == Playlist.RepeatMode.OFF)
            && (playlist.shuffleMode != Playlist.ShuffleMode.SHUFFLE)
            && (currentIndex >= playlist.size() - 1)) {
            stop();
        } else {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            play(playlist.getCurrentIndex(), 0);
        }
    }

    private void stop() {
        clearPending();
        resetPlayer();
        startPosition = 0;
        setState(PlaybackState.Stopped);
        broadcastPosition(0);
        stopSelf();
    }

    /** Stops playback and reports the error. */
    private void fail(String message) {
        stop();
        broadcast(new Intent("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR")
            .putExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE", message));
    }

    private void resetPlayer() {
        mediaPlayer.reset();
        loadedItem = null;
        prepared = false;
        streaming = false;
    }

    /**
     * Keeps a PLAY for a playlist the service does not hold and asks the playlist manager to
     * load that list; onPlaylistLoaded continues it. The manager's NOT_LOADED or ERROR ends it.
     */
    private void waitForPlaylist(Intent intent, String playlistId) {
        resetPlayer();
        if (playlist != null) {
            setState(PlaybackState.Stopped);
        }
        setPlaylist(null);
        PendingIntent loadIntent = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT");
        String prefix = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX");
        pendingPlaylistId = playlistId;
        pendingIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
        pendingSeekTo = intent.getIntExtra(EXTRA_SEEK_TO, 0);
        pendingTitle = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE");
        if (prefix != null) {
            pendingReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent received) {
                    fail(getString(R.string.error_no_playlist));
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(prefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcaster.registerReceiver(pendingReceiver, filter);
        }
        setState(PlaybackState.Preparing);
        try {
            if (loadIntent == null) {
                throw new PendingIntent.CanceledException();
            }
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(getString(R.string.error_no_playlist));
        }
    }

    private void clearPending() {
        pendingPlaylistId = null;
        pendingTitle = null;
        if (pendingReceiver != null) {
            broadcaster.unregisterReceiver(pendingReceiver);
            pendingReceiver = null;
        }
    }

    /**
     * Sets the state, writes it into the playlist before anyone is told, updates the foreground
     * notification and broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
        }
        if ((newState == PlaybackState.Preparing) || (newState == PlaybackState.Playing)) {
            startForeground(R.id.audio_player_notification, buildNotification());
        } else if (newState == PlaybackState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_player_notification, buildNotification());
        } else {
            stopForeground(true);
        }
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        AudioItem item = getCurrentItem();
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM", item);
        broadcast(intent);
        updateNowPlayingText();
    }

    private void updateNowPlayingText() {
        String text = getNowPlayingText();
        if (!text.equals(nowPlayingText)) {
            nowPlayingText = text;
            broadcast(new Intent("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    /** POSITION_CHANGED carries the item's own URI, the key the screens and the cache use. */
    private void broadcastPosition(int position) {
        AudioItem item = getCurrentItem();
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", position);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE", (item != null) ? item.uri : null);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * The player notification: the now-playing text and the playlist title, a pause or play
     * action and a stop action. A tap opens the playlist's screen at the current item.
     */
    private Notification buildNotification() {
        boolean paused = (state == PlaybackState.Paused);
        Intent toggleIntent = new Intent(paused ? ACTION_PLAY : ACTION_PAUSE, null, this, AudioService.class);
        Intent stopIntent = new Intent(ACTION_STOP, null, this, AudioService.class);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(paused ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
            .setContentTitle(getNowPlayingText())
            .setContentText((playlist != null) ? playlist.title : "")
            .setCategory(Notification.CATEGORY_SERVICE)
            .setOngoing(!paused)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .addAction(paused ? android.R.drawable.ic_media_play : android.R.drawable.ic_media_pause,
                getString(paused ? R.string.audio_context_menu_play : R.string.audio_context_menu_pause),
                PendingIntent.getService(this, 1, toggleIntent, PendingIntent.FLAG_UPDATE_CURRENT))
            .addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(R.string.audio_context_menu_stop),
                PendingIntent.getService(this, 2, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));
        if ((playlist != null) && (playlist.ownerClassName != null) && (playlist.ownerClassName.length() > 0)) {
            Intent contentIntent = new Intent().setClassName(this, playlist.ownerClassName)
                .putExtra("fromNotification", true)
                .putExtra("TRACK_INDEX", currentIndex)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            builder.setContentIntent(PendingIntent.getActivity(this, 3, contentIntent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }

}
