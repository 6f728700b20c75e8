/*
 * Shows one podcast's episodes in a RecyclerView and drives playback, downloads and set-as-sound
 * actions for them. The Playlist behind the list comes from one of two places. Either the playlist
 * manager service loads a saved JSON copy or expands the resource arrays and reports back by local
 * broadcast, or onCreate builds it directly from those arrays. onStart binds AudioService and
 * AudioCacheService and registers four local broadcast receivers, and onStop saves, cancels,
 * unbinds and unregisters in turn. Receivers and service callbacks mostly end by matching the
 * playlist with the service and asking the adapter to redraw, while dialog 3 fetches track info in
 * the background and dialog 2 shows it.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The list adapter calls back into onEpisodeClick and onCreateItemContextMenu, and onClick handles
 * the transport and repeat buttons by view id; context entries chosen from the adapter's menu come
 * back through onContextItemSelected.
 */
public class Podcast38579 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

    // Request code used when asking the user for the write settings permission.
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Set in onCreate before anything else uses it; receivers and service callbacks read its
     * adapter, which stays null until refreshAdapter first runs.
     */
    protected RecyclerView recyclerView;
    /**
     * savePosition reads the first fully visible row from it into the "listIndex" preference, and
     * refreshAdapter scrolls it back to that row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * "material" key.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    @Override
    protected boolean isParentReachable() { return navigationChecker.isReachable(this, "material"); }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Podcast38579_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Podcast"; }

    /**
     * The parent activity class names are read from a resource array on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static, so it applies to every instance; when true the download entries are offered in the
     * context menu of streamable items.
     */
    private static boolean showDownloadItems = true;

    /**
     * Stays -1 until onCreate fills it from AppUtils.getAppNameId; the share paths pass it to
     * AppUtils.getAppName for their fallback text.
     */
    int podcastId = -1;

    // Pending permission request type and the list index it applies to.
    private int pendingRequest = -1;
    /**
     * Both are -1 when nothing waits. pendingRequest then holds 1, 2 or 3 for ringtone,
     * notification or alarm, the same numbers used as permission request codes, so
     * onRequestPermissionsResult and onActivityResult can finish the request for pendingIndex.
     */
    private int pendingIndex = -1;

    /**
     * Replaced in several places: built in onCreate, swapped for the service's own instance when
     * the service already plays the same playlist, and replaced by the manager's copy on
     * PLAYLIST_LOADED or PLAYLIST_EXPANDED.
     */
    private Playlist playlist;
    /**
     * Set by the cache connection callback and nulled in onStop; the background refresh task and
     * cachedFileExists copy it into a local before use.
     */
    private AudioCacheService cacheService;
    private CacheSnapshot cacheSnapshot;

    /**
     * Read again from PodcastPreferences in every onStart.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;

    /**
     * Created on first use by setRepeatMode and then reused, so each new repeat message replaces
     * the text of the same toast.
     */
    private Toast toast = null;

    private int flagsA = -536870913;
    private int flagsB = -536870913;

    private AudioService audioService;
    /**
     * audioBinding is set just before bindService and audioBound once connected. onStart binds
     * only when both are false, and onStop unbinds when either is true, so a bind still in flight
     * is released too.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    /**
     * The same pairing for the cache service; cacheBound with a live cacheService also tells
     * onStart to reselect the cache files instead of binding again.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    /**
     * Obtained in onCreate. onStart registers each receiver whose field is null and onStop
     * unregisters it and nulls the field, so a null field means not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * These gate the ringtone, notification and alarm context commands; while a flag is false its
     * menu group is consumed without doing anything.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;

    /**
     * Progress updates from the runnable and from POSITION_CHANGED broadcasts are skipped while
     * this is null; onStop clears it.
     */
    private SeekBar seekBar;
    /**
     * showShareMenu adds the share entry to every valid item's context menu; shareAsAction keeps
     * the toolbar share item as an always-shown action with an icon instead of removing it.
     */
    private boolean showShareMenu = true;
    private boolean shareAsAction = true;
    private TextView currentTimeText;
    /**
     * The blinker flips this on each run to alternate the current-time text between shown and
     * hidden.
     */
    private boolean blinkVisible = false;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing, so onSaveInstanceState
     * can store it as "StatusText" and onCreate can restore it.
     */
    private String trackTitle;
    /**
     * setTrackTitle looks this up lazily; playTrack and onStop reset it to null so the next call
     * finds the view again.
     */
    private TextView trackTitleText;
    /**
     * Created with the activity on the main thread; track info callbacks post their dialog changes
     * through it.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Inflated when dialog 2 is created; onPrepareDialog fills it and onSaveInstanceState reads
     * its scroll offset.
     */
    private View trackInfoView;
    /**
     * The track info fields are filled by applyTrackInfo or by the tag callback, written to the
     * saved state and read back in onCreate, so the dialog can be rebuilt after recreation; a null
     * or empty artist, album, year, status or description hides its row.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose info is being fetched for dialog 3; when it comes back non-null from saved
     * state, onCreate treats track info as showing.
     */
    AudioItem gettingTrackInfo;
    /**
     * The running fetch; it is cancelled in onDestroy or when dialog 3 is cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * isNewFile compares a uri with this, and it is saved and restored under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True while dialog 2 is up. Its OK button or cancel clears it, and it is saved so that a
     * reload after recreation uses a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Whether the resource arrays need expanding by the manager; it decides whether onStop saves
     * the playlist and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both the playlist and the audio service exist; onCreate
     * resets it to false.
     */
    private boolean playFirstPending;
    /**
     * Display rotation read at the end of onCreate; it stays -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none; it takes priority over
     * playFirstPending and is cleared once handled.
     */
    private int autoPlayTrack = -1;
    /**
     * Last swatch colour reported for the toolbar; a report of -1 leaves it unchanged.
     */
    private int toolbarSwatch;

    /**
     * needRefresh keeps the refresh item in the options menu, and refreshItem is that item once
     * the menu exists. refreshAnimating records an animation asked for before the item existed, so
     * onCreateOptionsMenu can start it.
     */
    private boolean needRefresh;
    private MenuItem refreshItem;
    private boolean refreshAnimating;

    /**
     * Created once per activity so that the same connection objects are passed to bindService and
     * unbindService.
     */
    private AudioServiceConnection audioConnection = new AudioServiceConnection();
    private AudioCacheServiceConnection cacheConnection = new AudioCacheServiceConnection();
    /**
     * The latest task started by startCacheRefresh, kept so onStop can cancel it.
     */
    private CacheRefreshTask cacheRefreshTask;

    // Runnable to blink the current time
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override public void run() {
            // the blinker may keep running after onStop has been called
            if (currentTimeText != null) {
                // Each run shows the text when the flag is true and hides it otherwise, then flips
                // the flag, so successive runs alternate.
                currentTimeText.setVisibility( blinkVisible ? View.VISIBLE : View.INVISIBLE );
                blinkVisible = ! blinkVisible;
            }  }  } );


    /////////////////////////////////////////
    ///
    ///   Listener classes
    ///
    /////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * Reacts to cache service broadcasts. Status changes redraw the list, deletions of this
         * playlist's files are reported, cache file loads start a refresh, and errors are shown as
         * toasts.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Just get the adapter to notify its observers
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromURI = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromURI);
                    }
                }  }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                // tell the user if the deleted file belongs to this playlist
                String fromURI = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                // The toast appears only when the deleted uri is in this playlist; an empty or
                // missing uri is ignored.
                if (fromURI != null && fromURI.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromURI) != -1) {
                        Toast.makeText(Podcast38579.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }  }
            // Cache may have been loaded. Refresh the list.
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                // Only the shared cache file and this activity's own file, the two selected when
                // the cache service connects, trigger a new pass; loads of other files are
                // ignored.
                if (filename != null &&
                   (filename.equals("audio_cache.dat") || filename.equals("Podcast38579_cache.dat"))) {
                    startCacheRefresh();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                return;
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                // An empty or missing message shows nothing.
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast38579.this, error, Toast.LENGTH_LONG).show();
                }  }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Playback broadcasts apply only while the service plays this playlist, and this is
         * checked first for every action.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // don't bother if this playlist is not the one being played
            if (! isCurrentPlaylistActive()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                // Just get the adapter to notify its observers
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position is in milliseconds, the same unit the seek bar progress uses
                    // here, and TimeFormatter turns it into the time text.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                }  }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                // A playback error replaces the track title text with the message.
                if (error != null) {
                    setTrackTitle(error);
                }  }  }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // No action is taken for these broadcasts.
            if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action)) {
            }  }  }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results. A loaded or expanded playlist replaces the
         * field, takes the stored repeat mode and the shuffle mode, is handed to the audio service
         * and redrawn; a failed load falls back to expanding from resources.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's playlist
                // with the old one: true when the service has none or already plays this playlist,
                // false when it plays another.
                boolean replacePlaylist = audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist( playlist ) );
                // Repeat is taken from the stored repeat preference, OFF when none is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes playlists through a static holder; if it holds null, nothing
                // changes.
                Playlist loadedPlaylist = Podcast38579_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    // Only the loaded copy is saved back here; refreshPlaylist starts expansion
                    // with SAVE_AFTER_EXPANDING set.
                    savePlaylist();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Redraws the options menu so that onPrepareOptionsMenu can show or hide the
                    // jump-to-current-track item for the new playlist.
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved copy could be used, so the playlist is expanded from the resource
                // arrays instead.
                refreshPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean replacePlaylist = audioService != null &&
                                         (audioService.getPlaylist() == null ||
                                          audioService.getPlaylist().isSamePlaylist( playlist ) );
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast38579_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshAdapter();
                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs whether or not a playlist came back, so the refresh item leaves its
                // animated state after every expansion result.
                stopRefreshAnimation();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is parsed as a PlaylistStatus name, and valueOf throws
                    // IllegalArgumentException for a name it does not know. Only an expansion
                    // error needs the refresh animation stopped.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }  }  }  }
    }

    // Apply the loaded playlist to the audio service, keeping the track the service is on.
    private void applyPlaylist(Playlist newPlaylist) {
        // With no service bound nothing is handed over; the service connection gives it the
        // playlist on connect instead.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.ensureLoaded();
            // Both callers assign newPlaylist to the field before calling, so this compares the
            // service's playlist with the new one. When they differ but are the same playlist, the
            // track the service is on is carried over to the new instance.
            if (! servicePlaylist.isEqualTo(playlist)) {
                // A different playlist playing in the service is left alone, and the new one is
                // not handed over.
                if (! servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // For example, the service's list may say index 3 while the service plays another
                // item. The new list is then searched for that item, and then for its uri. Finding
                // it at 5 makes 5 current, while -1 fails isValidIndex and leaves the new list's
                // index as it was.
                int currentTrack = servicePlaylist.getCurrentIndex();
                // If there's no track, or it's not what's playing, look the playing item up
                if (currentTrack == -1 || ! AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem() )) {
                    AudioItem currentTrackItem = audioService.getCurrentItem();
                    if (currentTrackItem != null) {
                        currentTrack = newPlaylist.indexOf(currentTrackItem);
                        if (currentTrack == -1) {
                            currentTrack = newPlaylist.indexOfUri(currentTrackItem.uri);
                        }
                    } else {
                        currentTrack = -1;
                    }  }
                if (newPlaylist.isValidIndex(currentTrack)) {
                    newPlaylist.setCurrentIndex(currentTrack);
                }
            }
            // The playback state is copied so that the context menu, which reads playlist.state,
            // matches the service.
            newPlaylist.state = audioService.getState();
        }
        // Reached when the service had no playlist or had this same one; playerType 2 is the value
        // this activity uses everywhere.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * A background pass that makes each playlist entry's cache record match storage and playback.
     * Keep flags are dropped when the file is gone, finished downloads are kept or reset, queued
     * downloads start, stale playing statuses become STOPPED, and the current track gets the
     * service's status. It returns whether anything changed.
     */
    class CacheRefreshTask extends AsyncTask<Void,Void,Boolean> {
        @Override
        protected Boolean doInBackground( final Void ... args ) {
            boolean changed = false;
            // The field is read once, because onStop may null it on the main thread while this
            // loop runs.
            final AudioCacheService cacheService = Podcast38579.this.cacheService;
            if (playlist != null && cacheService != null) {
                // Readable storage is needed to trust cached files; available storage is needed to
                // start queued downloads.
                boolean storageAvailable = StorageUtils.isExternalStorageReadable();
                boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    // When the service plays another playlist, comparing against the empty item
                    // means no entry counts as the current track.
                    boolean audioServiceMatches = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioItem = audioServiceMatches ? audioService.getCurrentItem() : AudioItem.empty();
                    int n = playlist.size();
                    // The loop checks isCancelled before each item, so a cancel from onStop stops
                    // it between items.
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.uri;
                        boolean isCurrentTrack = item.isSameAs(audioItem);
                        if (cacheService.hasEntry(itemId)) {
                            CacheItem cacheItem = cacheService.getItem(itemId);
                            // A kept file that is missing, or storage that cannot be read, drops
                            // the keep flag.
                            if (cacheItem.keepCached) {
                                if (! (storageAvailable && cachedFileExists(cacheItem.fileName))) {
                                    cacheService.setKeepCached(itemId, false);
                                    changed = true;
                                }  }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A finished download without the keep flag is marked kept when
                                // its file exists, and reset to NONE otherwise; both count as a
                                // change.
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setKeepCached(itemId, true);
                                }
                                else {
                                    cacheService.setStatus(itemId, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = cacheItem.status;
                            // Queued entries start downloading only for remote items that are not
                            // live streams, and only with storage available.
                            if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isRemote() && ! item.type.isLiveStream()) {
                                    cacheService.download(item.uri, false);
                                }  }
                            else if (status == CacheItem.CacheStatus.PLAYING ||
                                     status == CacheItem.CacheStatus.STREAMING) {
                                // not the current track any more, so mark it stopped
                                if (! audioServiceMatches || ! isCurrentTrack ) {
                                    cacheService.setStatus(itemId, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }  }  }
                        // For the current track the record follows the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                        if (audioServiceMatches && isCurrentTrack ) {
                            if (audioService.isPlaying()) {
                                cacheService.setStatus(itemId, audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                cacheService.setStatus(itemId, CacheItem.CacheStatus.PAUSED);
                                changed = true;
                            }  }  }  }
                else {
                    // Without an audio service only the keep and downloaded records are
                    // reconciled; queued downloads and playback statuses are left alone.
                    int n = playlist.size();
                    for (int i = 0; i < n && ! isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemId = item.uri;
                        if (cacheService.hasEntry(itemId)) {
                            CacheItem cacheItem = cacheService.getItem(itemId);
                            if (cacheItem.keepCached) {
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                cacheService.setKeepCached(itemId, false);
                            }
                            else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && cachedFileExists(cacheItem.fileName)) {
                                    cacheService.setKeepCached(itemId, true);
                                }
                                else {
                                    cacheService.setStatus(itemId, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                    }  }  }  }
            // True when any record was changed.
            return new Boolean(changed);
        }

        @Override
        protected void onCancelled() {}

        @Override
        protected void onPostExecute( final Boolean changed ) {
            // A cancelled task, or one that changed nothing, leaves the list as it is.
            if (! isCancelled() && changed && recyclerView != null ) {
                // Just get the adapter to notify its observers
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }  }
            }
    }

    /**
     * Receives the bound audio service and settles which playlist instance both sides use. It then
     * refreshes the cache state and starts any pending auto-play.
     */
    private class AudioServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder's reference may return null; the block below is skipped then, although
            // audioBound is already true.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are three cases. If the service plays this same playlist, its instance is
                // adopted and given to the adapter, so index and state are shared. If it plays
                // another non-empty playlist, that is left alone. If it has none or an empty one,
                // it gets this playlist.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay( true );
                        PodcastListAdapter tempAdapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (tempAdapter != null) {
                            tempAdapter.setPlaylist( servicePlaylist );
                        }  }  }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay( true );
                }

                // Audio service and playlist are set up, now refresh the cache state
                startCacheRefresh();

                // A specific track wins over playing the first one; both requests are cleared once
                // a track has been requested.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }

            supportInvalidateOptionsMenu();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy
            // nulls it.
            audioBound = false;
        } }

    /**
     * Receives the cache service, selects its cache files, gives it to the adapter and starts a
     * refresh pass.
     */
    private class AudioCacheServiceConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // These are the two file names the LOADED handler accepts, so finishing either load
            // starts another refresh.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38579_cache.dat");

            // Auto-play is switched on only when the service already plays this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay( true );
            }
            // if the adapter is here set the cache object
            PodcastListAdapter tempAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (tempAdapter != null) {
                tempAdapter.setCache(cacheService);
            }
            startCacheRefresh();
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The adapter stops using the cache, but cacheService keeps its reference until
            // onStop.
            cacheBound = false;
            cacheSnapshot = null;
            PodcastListAdapter tempAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (tempAdapter != null) {
                tempAdapter.setCache(null);
        }  }  }

    /////////////////////////////////////////
    ///
    ///   Progress
    ///
    /////////////////////////////////////////

    private Runnable progressUpdater = new Runnable() {
        // Once posted, it updates the seek bar and time every second while playing. The first run
        // after playback stops does a last update and does not repost, and a position of -1 shows
        // 0:00.
        @Override
        public void run() {
            if (audioService == null || seekBar == null) {
                return;
            }
            int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.formatMillis(position));
            }
            else {
                seekBar.setProgress( position );
                setCurrentTime("0:00");
            }
            // repost once a second while playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(Podcast38579.this.progressUpdater, 1000L);
            }  }  };

    /////////////////////////////////////////
    ///
    ///   Intent factory
    ///
    /////////////////////////////////////////

    static PendingIntent buildPlayIntent(Context context, Playlist playlist, int index, String msg, int requestCode) {
        // Builds a PendingIntent that starts AudioService playing track index of this playlist
        // with player type 2; case 11 passes it as the auto-play intent of a download. It also
        // carries a second PendingIntent that asks the playlist manager to load the saved JSON
        // copy.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX", Podcast38579_PlaylistManager.getActionPrefix());
        // A null or empty message adds no title extra.
        if (msg != null && ! msg.isEmpty()) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", msg);
        }
        // as a fallback, provide an intent to load the playlist
        Intent loadIntent = Podcast38579_PlaylistManager.createLoadIntent(context, "Podcast38579_playlist.json");
        // The nested intent takes its own fresh request code so that it does not match an earlier
        // one.
        PendingIntent loadPendingIntent = PendingIntent.getService( context, RequestCodes.next(), loadIntent, 0 );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent );
        // With flags 0, an existing PendingIntent with the same request code and an equal intent
        // is returned with its old extras, so callers pass a fresh code from RequestCodes.next().
        return PendingIntent.getService( context, requestCode, intent, 0 );
    }

    /////////////////////////////////////////
    ///
    ///   Methods
    ///
    /////////////////////////////////////////

    private static String getEventName() {
        // Gives "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for an item: the title, then artist, album and formatted year in
     * brackets as far as they are present, then the url, all put into R.string.listening_to. For
     * example, title "Ep 1" and album "Live" with no artist or year give "Ep 1 (Live) " followed
     * by the url. With no title only the url is used, and with neither the result is empty, so
     * callers fall back to the app name.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Brackets are added only when artist, album or year is present. With artist "A"
                // and a year only, the title becomes "T (A, " followed by the formatted date and
                // ")".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    Date yearDate;
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            // The year text is parsed with DateParser and formatted as an
                            // abbreviated date for the current locale.
                            yearDate = DateParser.parse(year);
                            title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                                                            DateUtils.FORMAT_SHOW_DATE |
                                                                            DateUtils.FORMAT_ABBREV_ALL);
                        }  }
                    else if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                yearDate = DateParser.parse(year);
                                title += ", " + DateUtils.formatDateTime(this, yearDate.getTime(),
                                                                                DateUtils.FORMAT_SHOW_DATE |
                                                                                DateUtils.FORMAT_ABBREV_ALL);
                            }  }
                        else if (hasYear) {
                                // With only a year, the date follows the bracket directly without
                                // a comma.
                                yearDate = DateParser.parse(year);
                                title += DateUtils.formatDateTime(this, yearDate.getTime(),
                                                                        DateUtils.FORMAT_SHOW_DATE |
                                                                        DateUtils.FORMAT_ABBREV_ALL);
                            }
                    title += ")";
                }
                // The uri always follows the bracketed title after one space.
                name = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else {
                    // An item with no title is shared by its uri alone; with no uri either, the
                    // result stays empty.
                    if (item.uri != null && item.uri.length() > 0) {
                        name = item.uri;
                }  }  }
        // The template is applied only to non-empty text; an empty string is returned unchanged so
        // the caller can fall back.
        return name.length() > 0 ? this.getString(R.string.listening_to, name) : name;
    }

    /**
     * Called from the metadata listener and from onPrepareDialog. The pending request is cleared
     * at once, then the dialog swap is posted to the main thread: progress dialog 3 is removed,
     * the fields are filled, scrolling starts at the top and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result) {
        clearTrackInfo();

        if (mainHandler == null) {
            return;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                applyTrackInfo(audioItem, result);
                updateTrackInfoViews();
                showingTrackInfo = true;
                showDialog(2);
                isNewFile(audioItem.uri);
            }
        });
    }

    /**
     * Clears the pending track info request.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfo = null;
    }

    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is kept aside before dialog 2: onSaveInstanceState writes the track-info fields.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Fills the track info fields for a live stream. With metadata, the title gets the stream
     * title after a blank line, and the status block lists online state, listeners, peak, maximum
     * and bitrate on separate lines. A null result, or one identical to DownloadResult.empty(),
     * leaves only the item title. Artist, album and year are always blanked, so those rows are
     * hidden.
     */
    private void applyTrackInfo(AudioItem audioItem, DownloadResult result) {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            // The platform line separator joins the lines of the title and of the status block.
            String lineSep = System.getProperty("line.separator");
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = audioItem.title + lineSep + lineSep + result.getSongTitle();
            }
            else {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero status is shown as online, and zero as offline.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSep;
            // Current and unique listener counts share one line.
            shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSep;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSep;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSep;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the item itself, not from the metadata.
        trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the background task, so the field is read once into a local. It returns false
     * when the service is gone or the name is null or empty; otherwise it asks the cache service
     * for the path and checks that the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * The view is looked up on first use and kept; if the layout has none, the text is dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Each call starts a new task and stores it, so onStop cancels the most recent one.
     */
    private void startCacheRefresh() {
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null) {
            cacheRefreshTask.execute(new Void[0]);
        }
    }

    /////////////////////////////////////////
    ///
    ///   Audio service
    ///
    /////////////////////////////////////////

    private void playTrack(int index) {
        // The index is set on the playlist even when nothing can be played yet.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        // The item comes from the adapter. With no adapter, a missing item or no service, the
        // method returns without starting playback.
        PodcastListAdapter tempAdapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (tempAdapter != null) {
            item = tempAdapter.getItem(index);
        }
        if (item == null || audioService == null) {
            return;
        }
        // The service is given this playlist first so that the index in the intent refers to it.
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoPlay(true);
        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        intent.putExtra( "com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index );
        if (cacheService != null) {
            // The cache's stored index for this uri, when 0 or more, is sent as SEEK_TO; a
            // negative value adds nothing.
            int cachePosition = cacheService.getIndex(item.uri);
            if (cachePosition >= 0) {
                intent.putExtra( "com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", cachePosition );
            }  }
        // Starting the service as well as binding keeps it running after this activity unbinds in
        // onStop.
        startService( intent );
        // Forces setTrackTitle to look the view up again.
        trackTitleText = null;
        // When not yet bound, the play intent is also used to bind; otherwise onStart binds with a
        // START intent.
        if (! audioBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }  }

    /////////////////////////////////////////
    ///
    ///   Set as sound
    ///
    /////////////////////////////////////////

    private void setAsSound(int index, int type) {
        // The checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and a phone radio for ringtones. The first failure shows a toast and stops. On
        // success SetRingtoneService gets the item, the playlist folder and the RingtoneManager
        // type.
        if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A device without a telephony radio cannot take a ringtone
                TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // Only ringtones are refused on a device without a phone radio; notification and
                // alarm sounds still go ahead.
                boolean onWiFiOnly = manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                if (onWiFiOnly && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }  else {
                Toast.makeText(this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG) .show();
    }  }  else {
            Toast.makeText(this,
                R.string.error_no_playlist,
                Toast.LENGTH_LONG) .show();
    }  }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int typeName;
        switch(type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeName);
    }

    /**
     * The text is stored even when the view is missing, so it survives recreation.
     */
    private void setTrackTitle(String text) {
        trackTitle = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
    }  }

    /**
     * Records the request, then asks for the storage write permission if it is missing. With a
     * rationale to show, a dialog asks first; otherwise the system request is made at once with
     * type as the request code. Either way the pending values stay set for
     * onRequestPermissionsResult. With permission already granted, the sound is set at once and
     * the pending values are cleared.
     */
    private void requestSetSound(final int type, final int index) {
        pendingRequest = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending type 1, 2 or 3, which
                                // onRequestPermissionsResult maps back to a sound type.
                                ActivityCompat.requestPermissions(Podcast38579.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequest );
                                break;
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }  }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }  } );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            return;
        }
        // already have permission, go straight to the function
        switch(type) {
            // Type 1 sets a ringtone, 2 a notification sound and 3 an alarm sound; any other value
            // does nothing.
            case 1 : {
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2 : {
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3 : {
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }  }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Records the request and asks the user to allow writing system settings. OK opens the system
     * screen for this package with WRITE_SETTINGS_REQUEST, and onActivityResult resumes the
     * request; cancel, dismissal or any other button clears it.
     */
    private void requestWriteSettings(final int type, final int index) {
        pendingRequest = type;
        pendingIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch(which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                }  }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }  } );
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Before Android 6.0 there is no run-time check, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * False for a null name and for the name held in lastBadHtml, true otherwise.
     */
    private boolean isNewFile(String fileName) {
        return fileName != null && ! fileName.equals(lastBadHtml);
    }

    /**
     * True only when a service is bound, a playlist exists, and the service's playlist is the same
     * playlist.
     */
    private boolean isCurrentPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist( audioService.getPlaylist() );
    }

    /**
     * The mode goes to the service, to the playlist, and to the shared preference that the
     * playlist receiver reads when a playlist loads, so it survives reloads. commit writes
     * synchronously, and a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    ///////////////////
    // Menu commands //
    ///////////////////

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager for the saved JSON copy with a maximum age in milliseconds;
        // 86400000 is one day, and onCreate passes 0 while track info is being restored. The
        // receiver handles the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED reply.
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.action.LOAD", null, this, Podcast38579_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38579_playlist.json");
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Puts a playlist built from an expander with this id and these settings, but no tracks added,
     * into the manager's static holder. It then asks the manager to fill it from the four resource
     * arrays and save it to the JSON file. PLAYLIST_EXPANDED or an expansion error stops the
     * animation started here.
     */
    private void refreshPlaylist() {
        Intent refreshIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast38579_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast38579/podcast_playlist_1015392_57219_38579";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38579_Episode";
        Podcast38579_PlaylistManager.setCurrentPlaylist( expander.build() );
        refreshIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38579_track_files);
        refreshIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38579_track_titles);
        refreshIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38579_track_descriptions);
        refreshIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38579_track_types);
        refreshIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38579_playlist.json");
        refreshIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(refreshIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, and otherwise gives it the current playlist and cache. It
     * then scrolls to the saved row and handles any pending auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38579) );
        }
        else {
            PodcastListAdapter tempAdapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (tempAdapter != null) {
                tempAdapter.setPlaylist( playlist );
                if (cacheService != null) {
                    tempAdapter.setCache( cacheService );
            }  }  }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // A missing preference scrolls to row 0.
            int savedPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null ) {
                layoutManager.scrollToPosition( savedPosition );
            }  }
        // Auto-play starts only if the service is stopped, or paused on another playlist; when it
        // is playing, or paused on this playlist, nothing starts. The requested track is cleared
        // either way, and playFirstPending is cleared after either kind of request.
        if (playlist != null && audioService != null) {
            // A specific track was requested to start playing
            if (autoPlayTrack >= 0 ) {
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isStopped() || (audioService.isPaused() && ! matchesCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                boolean matchesCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                if (audioService.isStopped() || (audioService.isPaused() && ! matchesCurrentPlaylist)) {
                    playTrack(0);
                }  }  else {
                    // With neither request pending, there is nothing to clear.
                    return;
            }
            playFirstPending = false;
        }
    }

    /**
     * The local starts as SEQUENTIAL, so that is what is returned; the playlist's and the
     * service's modes are read only when it is null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
        if (result == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            result = Playlist.ShuffleMode.SEQUENTIAL;
        }  return result;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state and current index, in this activity's preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists. Before the menu is created, it
     * only sets refreshAnimating, which onCreateOptionsMenu and the saved state pick up.
     */
    private void startRefreshAnimation() {
        // if the menu item isn't there yet, start the animation once it is
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
    }  }

    /**
     * Always clears the flag, so a pending start is dropped even when the item is missing.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshAnimating = false;
    }

    /**
     * The save intent carries only the file name; the playlist itself goes through the manager's
     * static holder, which is set before the service starts.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.action.SAVE", null, this, Podcast38579_PlaylistManager.class);
        playlistIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38579_playlist.json");
        Podcast38579_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    //////////////////////////////////////
    // CONTENT CLICK LISTENER INTERFACE //
    //////////////////////////////////////

    @Override
    public final void onEpisodeClick( int index ) {
        // Negative positions are ignored. The episode screen receives only the index and reads the
        // playlist from the manager's static holder, set just before.
        if (index < 0 ) {
            return;
        }
        Intent intent = new Intent(this, Podcast38579_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38579_PlaylistManager.setCurrentPlaylist( playlist );
        // The episode screen opens after the interstitial, through ActivityLauncher.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    ///////////////////////////////////////////////
    // CONTEXT MENU CREATION LISTENER INTERFACE  //
    ///////////////////////////////////////////////

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Builds an item's menu, where each entry's group is the command code read back in
        // onContextItemSelected and its item id is the list position. An invalid position adds
        // nothing. Otherwise playback and cache entries are added only while the cache service is
        // bound, and share is added whenever showShareMenu is set.
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
        }  else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (cacheService != null) {
            // Streamable means remote, not a local file and not yet in the cache. These items get
            // download, stream and transport entries, while other items get play, pause, stop,
            // rewind and delete entries based on playlist.state.
            boolean streamable = item != null && item.isRemote() && ! item.isLocalFile() &&
                                 ! cacheService.isInCache(item.uri);
            if (streamable) {
                if (showDownloadItems) {
                    String itemId = item.uri;
                    boolean downloadable = cacheService != null && !(rejectAsEnqueuable(cacheService.getStatus(itemId)));
                    if (downloadable) {
                        // Download-and-play is left out while the item is already streaming.
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING ) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }  }
                String itemId = item.uri;
                if (cacheService != null && cacheService.getStatus(itemId) == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                itemId = item.uri;
                CacheItem.CacheStatus status;
                // The status is assigned inside the first comparison, and short-circuit evaluation
                // makes sure it is set before the later comparisons read it.
                boolean streamOK = cacheService != null &&
                                   (status = cacheService.getStatus(itemId)) != CacheItem.CacheStatus.STREAMING &&
                                   status != CacheItem.CacheStatus.DOWNLOADING &&
                                   status != CacheItem.CacheStatus.DOWNLOADED &&
                                   status != CacheItem.CacheStatus.PLAYING;
                if (streamOK) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // Current means the service plays this same playlist and this row is its current
                // index.
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                if (isCurrentTrack && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }  }
                else if (cacheService.getIndex(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }  }
            else {
                boolean isCurrentTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                // playlist.state is the copy of the service's state made when the playlist was
                // handed over.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered for any row except the current one while it plays.
                if (! isCurrentTrack || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add( 15, position, 0, R.string.audio_context_menu_play);
                }
                if (isCurrentTrack) {
                    if (playbackState == AudioService.PlaybackState.Playing ||
                        playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add( 16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if( playbackState != AudioService.PlaybackState.Stopped ) {
                        menu.add( 17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if( audioService != null && audioService.getPosition() > 0 ) {
                        menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                    }  }
                else if( cacheService.getIndex(item.uri) > 0 ) {
                    menu.add( 18, position, 0, R.string.audio_context_menu_rewind );
                }
                // Delete is offered only for files already in the cache.
                if( item != null && cacheService.isInCache(item.uri) ) {
                    menu.add( 19, position, 0, R.string.audio_context_menu_delete );
        }  }  }
        if ( showShareMenu ) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Queued, downloading, downloaded and playing items cannot be queued again; any other status,
     * null included, can.
     */
    private static boolean rejectAsEnqueuable(final CacheItem.CacheStatus status) {
        boolean reject = false;
        if (status == CacheItem.CacheStatus.QUEUED ||
            status == CacheItem.CacheStatus.DOWNLOADING ||
            status == CacheItem.CacheStatus.DOWNLOADED ||
            status == CacheItem.CacheStatus.PLAYING) {
            reject = true;
        }
        return reject;
    }

    /**
     * Handles the transport and repeat buttons by view id. Play, pause and stop need a bound
     * service. Previous and next go through the service when it plays this playlist; otherwise
     * they only move this playlist's index and redraw, and with no playlist they show an error.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the playlist's current index, or 0 when there is no playlist.
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38579");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.next) {
            if (isCurrentPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                return;
            }
            if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            getString(R.string.audio_shuffle_is_off);
        }
        else if (id == R.id.indicator_repeat) {
            // A missing playlist or repeat mode counts as OFF. Each press moves OFF to one track,
            // one track to all tracks, and all tracks back to OFF, with a toast naming the new
            // mode.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs the chosen context command, where the group picks the command and the item id is the
     * playlist position. An item id of -1 and unknown groups go to the base class; known groups
     * return true even when nothing could be done.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6 shows progress dialog 3 for the item, and onPrepareDialog then starts the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    gettingTrackInfo = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // When allowed, the request first needs permission to write system settings, then
                // goes on to the storage permission and setAsSound.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestSetSound(1, itemId);
                    } else {
                        requestWriteSettings(1, itemId);
                    }
                }
                return true;
            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestSetSound(2, itemId);
                    } else {
                        requestWriteSettings(2, itemId);
                    }
                }
                return true;
            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestSetSound(3, itemId);
                    } else {
                        requestWriteSettings(3, itemId);
                    }
                }
                return true;
            case 4:
                if (showShareMenu) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String text = describeItem(audioItem);
                            // Falls back to the app name when describeItem gives empty text.
                            String shareText = text.length() == 0
                                    ? getString(R.string.listening_to, AppUtils.getAppName(this, podcastId)) : text;
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        // Each download-and-play gets a fresh request code so that its
                        // PendingIntent carries this track's extras rather than an earlier one's.
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = buildPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
                        // A null PendingIntent stops the command with an error toast before
                        // anything is downloaded.
                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service is called directly; otherwise the same request is
                        // sent to it as a start intent.
                        if (cacheService != null) {
                            cacheService.startDownload(audioItem.uri, false, true, playIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast38579");
                    }
                }
                return true;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isRemote() && ! audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                            return true;
                        }
                        Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
                return true;
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38579");
                return true;
            case 16:
                // Pause and stop act only on the row that is the service's current track in this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            case 18:
                if (audioService != null && playlist != null) {
                    boolean rewound = false;
                    // The current track is sought to 0 in the service; any other row only has the
                    // cache index reset, and only with a cache service. Both reset the cache's
                    // stored index to 0, so a later playTrack sends SEEK_TO 0.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIndex(playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setIndex(playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        // A bound cache service deletes the file directly; otherwise a DELETE
                        // intent is sent.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    //---------//
    // LIFECYCLE..
    //---------//

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores saved dialog and refresh state and reads the auto-play extra. It
     * then obtains the playlist: from the manager when the manager is idle and the arrays are
     * expandable, directly from the arrays when they are not, or by waiting for the manager's
     * broadcast when it is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle(R.string.Podcast38579_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (podcastId == -1) {
            podcastId = AppUtils.getAppNameId(this);
        }
        boolean isShowingTrackInfo = false;
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfo = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was under way counts as showing track info, so the load below uses a
            // zero maximum age.
            if (gettingTrackInfo != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            trackTitle = savedInstanceState.getString("StatusText");
            if (trackTitle != null) {
                setTrackTitle( trackTitle );
            }
            // Restored so that a refresh animation running before recreation starts again once the
            // menu exists.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // Stays -1 when no track was requested.
            autoPlayTrack = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        playFirstPending = false;
        if (! Podcast38579_PlaylistManager.isLoadingOrExpanding(this)) {
            // needRefresh follows expandability here, so only expandable playlists keep the
            // refresh item.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38579_track_types, R.array.Podcast38579_track_files);
            if ( playlistExpandable ) {
                needRefresh = true;
                // reload regardless of age when track info is being restored
                long maxAge = 86400000L;
                if ( showingTrackInfo || isShowingTrackInfo ) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Without expansion the tracks are read straight from the four arrays, and the
                // list is filled at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast38579/podcast_playlist_1015392_57219_38579";
                Playlist.PlaylistExpander tracks = expander.addTracks( this, R.array.Podcast38579_track_files, R.array.Podcast38579_track_titles, R.array.Podcast38579_track_descriptions, R.array.Podcast38579_track_types);
                tracks.type = Playlist.PlaylistType.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38579_Episode";
                playlist = tracks.build();
                refreshAdapter();
            }  }  else {
            // While the manager is busy, only a first creation recomputes the flags; a recreation
            // keeps the restored ones.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38579_track_types, R.array.Podcast38579_track_files);
            }
            if (Podcast38579_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
        }  }
        // The volume keys then adjust the music stream while this activity is shown.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdManager.loadAd( this, (LinearLayout)findViewById(R.id.contentAdLayout) );
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null ) {
            rotation = display.getRotation();
        }
    }

    /**
     * Shows share as a toolbar action or removes it. The refresh item is kept only when
     * needRefresh is set, and a deferred animation is started on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }  }  }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }  }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu( inflater, menu, true );
    }

    /**
     * The jump-to-current-track item is visible only when the service plays this playlist and the
     * playlist has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem jumpToMenuItem = menu.findItem(R.id.goto_current_track);
        if (jumpToMenuItem != null) {
            boolean hasCurrent = false;
            if ( playlist != null && audioService != null ) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                hasCurrent = isCurrentPlaylist && index != -1;
            }
            jumpToMenuItem.setVisible(hasCurrent);
        }  return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar commands. Unhandled ones, the shuffle items, and repeat items with no
     * playlist go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch( menuItem.getItemId( ) ) {
            // The scroll position is saved first because the expanded playlist replaces the list.
            case R.id.refresh:
                savePosition();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38579");
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService( new Intent( audioService.getStopAction(), null, this, audioService.getClass() ) );
                }
                break;
            case R.id.goto_current_track: {
                if ( playlist != null && audioService != null ) {
                    boolean isCurrentPlaylist = playlist.isSamePlaylist( audioService.getPlaylist() );
                    int index = playlist.getCurrentIndex();
                    if ( isCurrentPlaylist && index != -1 ) {
                        Intent intent = new Intent(this, Podcast38579_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast38579_PlaylistManager.setCurrentPlaylist( playlist );
                        startActivity( intent );
                        break;
                }  }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.share: {
                // While the service is active, the share text is the now-playing text in the
                // listening_to template, unless it is the no_track placeholder, followed by a
                // space and the item's uri. Otherwise the current playlist item is described, and
                // empty text falls back to the app name.
                String shareText = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += item.uri;
                    }  }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeItem(playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppUtils.getAppName(this, podcastId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }  else {
                    handled = false;
                }  break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }  else {
                    handled = false;
                }  break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }  else {
                    handled = false;
                }  break;
            case R.id.preferences: {
                Intent intent = new Intent( this, PodcastPreferences.class );
                startActivity( intent );
                break;
            }
            default:
                handled = false;
        }  return handled ? true : super.onOptionsItemSelected(menuItem);
    }

    /**
     * The request code is the pending type 1, 2 or 3, and the item comes from pendingIndex; other
     * codes go to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The pending request is cleared whatever the result.
        switch (requestCode) {
            case 1 : {
                // An empty result array, as for an interrupted request, counts as not granted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3 : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }  }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * On return from the system settings screen, the setting is checked again. If writing is now
     * allowed and a request waits, it restarts at requestSetSound, which then checks the storage
     * permission. Otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if ( pendingRequest != -1 && pendingIndex != -1 ) {
                    requestSetSound(pendingRequest, pendingIndex);
                }
            }
            else {
                pendingRequest = -1;
                pendingIndex = -1;
            }  }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tears down in order. It saves an expandable playlist unless the manager is saving or
     * expanding, cancels the refresh task, unbinds the audio service and detaches the cache from
     * the adapter. It then saves the cache before its reference is dropped, unbinds the cache
     * service, unregisters the receivers and drops the cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // make sure any expanded playlist is saved
        if (playlistExpandable && ! Podcast38579_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PodcastListAdapter tempAdapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (tempAdapter != null) {
            tempAdapter.setCache(null);
        }
        // Saved while cacheService still refers to the bound service; it is nulled just below.
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }  trackTitleText = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Writes the dialog and refresh state that onCreate reads back; the scroll offset is taken
     * from the live view only while dialog 2 is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackInfo != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
        }  }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        state.putBoolean("NeedRefreshAction", needRefresh );
        state.putBoolean("PlaylistIsExpandable", playlistExpandable );
        state.putString("StatusText", trackTitle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * For expandable playlists, repeats the manager's last step: it expands again if the manager
     * last expanded, and reloads with a one-day maximum age if it last saved.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast38579_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            }  else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
    }  }  }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The list position is saved each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * Reads the play mode and binds the audio service with a START intent. Unless already bound or
     * binding, it also starts and binds the cache service, and it registers each receiver whose
     * field is null.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        if (! audioBound && ! audioBinding) {
            audioBinding = true;
            Intent startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);
            startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound && ! cacheBinding) {
            cacheBinding = true;
            // The cache service is started as well as bound so that it keeps running after onStop
            // unbinds it.
            Intent startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            startService(startServiceIntent);
            bindService(startServiceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT );
        }
        else if (cacheBound && cacheService != null) {
            // When already bound, only the cache files are selected again.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38579_cache.dat");
        }
        if (cacheReceiver == null) {
            IntentFilter cacheReceiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            cacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            cacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            cacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            cacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            cacheReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            cacheReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheReceiverFilter );
        }  }
        if (audioReceiver == null) {
            IntentFilter audioReceiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            audioReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            audioReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            audioReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            audioReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, audioReceiverFilter );
        }  }
        if (setRingtoneReceiver == null) {
            IntentFilter ringtoneReceiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            ringtoneReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            ringtoneReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, ringtoneReceiverFilter );
        }  }
        if (playlistReceiver == null) {
            IntentFilter playlistReceiverFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistReceiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38579.PlaylistManager.broadcast.ERROR");
            playlistReceiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistReceiverFilter );
    }  }  }

    /**
     * Cancels any track info fetch and drops the service reference before the base class finishes.
     */
    @Override protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * A swatch of -1 is ignored.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int textColor) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd( this, (LinearLayout)findViewById(R.id.contentAdLayout) );
    }

    /**
     * Dialog 2 is the track info view with an OK button, and dialog 3 is an indeterminate progress
     * dialog. Closing dialog 2 clears showingTrackInfo; cancelling dialog 3 cancels the running
     * fetch and removes the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int btn) {
                                showingTrackInfo = false;
                            } } )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            } } )
                        .create();
                break;
            case 3: {
                ProgressDialog results = new ProgressDialog(this);
                results.setMessage(getString(R.string.getting_track_info));
                results.setIndeterminate(true);
                results.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfo = null;
                            removeDialog(3);
                        }  }  } );
                result = results;
                break;
            }
            default:
                result = super.onCreateDialog(id);
        }  return result;
    }

    /**
     * For dialog 2, copies the track info fields into the view and hides each row whose text is
     * empty. For dialog 3, starts the lookup for gettingTrackInfo, so every showing of dialog 3
     * with an item pending begins a new lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null ) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    // An empty title shows the no-title text instead.
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                                  ? trackInfoTitle
                                  : getString(R.string.track_has_no_title));
                }
                // hide the rows that have no text to show

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }  }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                }  }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }  }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                }  }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }  }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                }  }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }  }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                }  }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ( trackInfoDescription == null || trackInfoDescription.length() <= 0 ) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }  }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // restore the scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so that the scroll happens after the view has been laid out
                            // with the new text.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() { scrollView.scrollTo(0, trackInfoScrollY); } } ); }  }  }  }  }
        else if (id == 3 ) {
            // Live streams have their metadata fetched when isNewFile is true and get an empty
            // result otherwise; both paths end in showTrackInfo. Other items have their tags read
            // from an asset or from the uri.
            final AudioItem item = gettingTrackInfo;
            if (item != null ) {
                if ( item.type.isLiveStream() ) {
                    if (isNewFile( item.uri ) ) {
                        gettingTrackInfo = item;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                showTrackInfo(item, result);
                            }  };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        trackInfoTask = task;
                        task.execute( new String[] { item.uri } );
                        return;
                    }
                    showTrackInfo( item, DownloadResult.empty() );
                    return;
                }
                gettingTrackInfo = item;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info is a file without readable tags.
                        String title = info != null ? info.title : null;
                        // A null info gives empty album, artist and year, and the title falls back
                        // to the item's own.
                        String album = info != null ? info.album : "";
                        String artist = info != null ? info.artist : "";
                        String year = info != null ? info.year : "";
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        // The dialog swap is posted to the main thread through the handler.
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                            }  } );  }  }  };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String fileRelativePath = item.uri;
                        String folderName = playlist.folder;
                        // For example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a
                        // null or empty folder leaves the uri as the path.
                        String path = folderName != null && ! "".equals(folderName) ? folderName + "/" + fileRelativePath : fileRelativePath;
                        task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;
                    }
                    catch( IOException e ) {
                        // An asset that cannot be opened clears the request and removes the
                        // progress dialog without showing any info.
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfo = null;
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                        }  } );  }
                        return;
                    }  }
                // Items that are not assets have their tags read from the uri.
                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[] { item.uri });
                return;
            }
            // With no item to fetch, the progress dialog is removed at once.
            if ( mainHandler != null ) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        }  } );
            }  }
    }
}
