package com.E.L.I.lab.dev3939.andapps101;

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

public class Podcast38574 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

    /**
     * Name of the SharedPreferences file that holds the repeat mode. It is a different file from
     * the one getPreferences returns in savePreferences and updateAdapter, so the repeat mode and
     * the list scroll position are stored apart.
     */
    private static final String SHARED_PREFS_NAME =
        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity";
    /**
     * Written by setRepeatMode and read by getRepeatMode; the stored value is the enum constant's
     * name.
     */
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_LAST_TRACK_INDEX = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Keys that savePreferences writes into the activity's own preferences; updateAdapter reads
     * PREF_LIST_INDEX back to restore the scroll position of the list.
     */
    private static final String PREF_LIST_INDEX = "listIndex";

    /**
     * Context menu group ids. onCreateItemContextMenu adds each entry with one of these groups and
     * the track index as the item id. onContextItemSelected switches on the group to choose the
     * action and reads the index back from getItemId, so the values must stay distinct from one
     * another.
     */
    private static final int MENU_GROUP_RINGTONES = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUNDS = 2;
    private static final int MENU_GROUP_ALARM_SOUNDS = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;
    private static final int MENU_GROUP_INFO = 6;

    /**
     * Request code for the system write-settings screen. onActivityResult matches on it to resume
     * a ringtone save that was waiting for that permission.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Each value serves three purposes: the kind argument of requestSaveWithPermission, the
     * request code of the storage permission request, and the switch key in
     * onRequestPermissionsResult, so a permission result can be mapped back to ringtone,
     * notification or alarm.
     */
    private static final int REQUEST_WRITE_PERMISSION_RINGTONE = 1;
    private static final int REQUEST_WRITE_PERMISSION_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_PERMISSION_ALARM = 3;

    /**
     * Maximum age handed to the playlist manager when loading the saved playlist: one day,
     * 86,400,000 ms. onCreate passes 0 instead when track info was showing or being fetched before
     * recreation.
     */
    private static final long PLAYLIST_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Fixed type and localized title used to label this screen for analytics.
     */
    @Override protected String getActivityTypeForAnalytics() { return "Podcast"; }
    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38574_activity_title);
    }
    @Override protected boolean getHandleCustomWindowColor() { return false; }

    /**
     * Ids for the managed dialogs built in onCreateDialog: the track info dialog and the
     * indeterminate progress dialog shown while the info is fetched.
     */
    private static final int DIALOG_TRACK_INFO   = 2;
    private static final int DIALOG_GETTING_INFO = 3;

    /**
     * Static, so shared by every instance of this screen; gates the download entries in the
     * context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Static checker used by isParentReachable to decide whether the parent screen can be
     * navigated to.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    private TextView timeCurrentView;
    private TextView trackTitleView;
    protected RecyclerView recyclerView;
    /**
     * Set when the audio connection completes and nulled only in onDestroy, so it can still point
     * at the service after onStop has unbound it. cacheService, in contrast, is nulled in onStop.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private SeekBar timeSeekBar;
    /**
     * Null until onCreate builds it or a playlist manager broadcast delivers it; most uses check
     * for null first.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    /**
     * When true, the audio connection and updateAdapter start track 0 of the current playlist,
     * then clear the flag; a pending autoPlayTrack takes precedence and clears it too.
     */
    private boolean refreshPending;

    /**
     * needRefreshAction decides whether the options menu keeps the refresh item.
     * playlistExpandable records whether the resource arrays go through the playlist manager,
     * which also decides whether onStop saves the playlist. Both are saved and restored across
     * recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;

    /**
     * Local broadcasts stay inside the app process; every receiver below is registered and
     * unregistered through this one manager.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Refresh item of the options menu, used to show refresh progress as an expanded action view;
     * null while the menu is not built or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * -1 until onCreate fills it with the value from AppUtils.getAppNameId. It is later passed to
     * AppUtils.getAppName for the fallback share text.
     */
    int castingStatusIndex = -1;

    private int toolbarColor;

    /**
     * Last error text shown in the track title view. Kept in a field so onSaveInstanceState can
     * carry it across recreation even when the view was not found.
     */
    private String statusText;

    /**
     * Records that refresh progress was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the progress once it finds the item.
     */
    private boolean progressWhenReady;

    /**
     * A ringtone save waiting between a permission request and its result. As
     * requestSaveWithPermission and requestWriteSettingsPermission assign them, pendingWriteSlot
     * holds the request kind (one of the REQUEST_WRITE_PERMISSION_* values) and pendingWriteType
     * holds the track index. -1 in either field means nothing is pending.
     */
    private int pendingWriteSlot = -1;
    private int pendingWriteType = -1;

    /**
     * Refreshed in every onStart from PodcastPreferences.getDefaultPlayMode.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * One Toast reused by setRepeatMode, so repeated mode changes replace the shown text instead
     * of queuing a toast for each.
     */
    private Toast toast = null;

    private int unusedScrollY = -536870913;
    private int unusedScrollX = -536870913;

    /**
     * Which visibility blinkTimer applies on its next tick. It starts false, so the first tick
     * hides the elapsed-time view and the second shows it again.
     */
    private boolean blinkVisible = false;

    /**
     * The context menu handlers act on ringtone, notification and alarm entries only while the
     * matching flag is true. shareEnabled gates the share entry of the context menu, and
     * shareVisible gates the share action in the toolbar.
     */
    private boolean ringtoneSetPending = false;
    private boolean notificationPending = false;
    private boolean alarmPending = false;
    private boolean shareEnabled = true;
    private boolean shareVisible = true;

    /**
     * cacheStarted is set as soon as onStart starts and binds the cache service; cacheBound is set
     * once it connects. onStop unbinds when either is set, so a bind still in flight is released
     * as well.
     */
    private boolean cacheBound = false;
    private boolean cacheStarted = false;
    /**
     * Latest sync pass. A new one is created on each service connection and on each matching cache
     * LOADED broadcast; onStop cancels it and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created when the activity object is built on the main thread, so it posts to the main
     * looper; track-info callbacks use it to reach the dialogs and views.
     */
    private final Handler uiHandler = new Handler();

    /**
     * serviceBinding marks a bind request in flight, so onStart does not bind twice before the
     * connection arrives. onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot playlistAdapter;
    /**
     * Track index taken from the launching intent's "AutoPlayTrack" extra; -1 means none. It is
     * played once, either when the audio service connects or in updateAdapter, and then reset to
     * -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Display rotation read at the end of onCreate; -1 if no display was returned.
     */
    private int rotation = -1;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause, which clears it.
     */
    private boolean retainingConfig;

    /**
     * Running track-info lookup. The progress dialog's cancel listener and onDestroy cancel it,
     * and clearTrackInfo drops it when a result is shown.
     */
    TrackInfoTask infoTask;

    /**
     * Texts the track info dialog shows. showTrackInfo fills them, onPrepareDialog renders them,
     * and they round-trip through the instance state under the TrackInfo* keys.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    /**
     * Content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills it,
     * and onSaveInstanceState reads its scroll offset from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog. It is saved only while the dialog shows, reset to
     * 0 for new info by updateTrackInfoViews, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, and onCreate treats its
     * presence like a showing dialog when choosing the playlist load age.
     */
    AudioItem trackInfoItem;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it, and showTrackInfo sets it.
     */
    boolean showingTrackInfo;

    /**
     * Compared by isNewHtml against a live stream's URI, and saved under "LastBad7Html". Being
     * volatile, a write from one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Connection to the playback service. On connect it either adopts the service's playlist when
     * it is the same playlist as ours, so both share one object and its current index, or hands
     * ours over when the service has none or an empty one; a different non-empty playlist in the
     * service is left untouched. After that it starts a cache sync and plays any pending auto-play
     * track, or track 0 if a refresh is pending.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            // Everything below except the menu refresh is skipped when the service reference is
            // null or no playlist has been built yet.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Example: the service holds 3 tracks of the same playlist, so ours is replaced by
                // the service's object. If it holds 0 tracks or none, ours is pushed. If it holds
                // 5 tracks of another list, neither branch runs.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastListAdapter adapter =
                            (PodcastListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // Started after the playlist decision above, so the sync pass sees which playlist
                // the service now holds when it checks activeList.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute(new Void[0]);
                }
                // A pending auto-play track wins over a pending refresh. Both paths clear
                // refreshPending, so track 0 is not started on top of the requested track.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                }
                else if (refreshPending) {
                    // Start playing the first track of the new playlist
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Rebuilds the options menu so onPrepareOptionsMenu can show goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it points the service at the shared cache file,
     * preloads this list's own cache file, gives the service to the adapter so rows can show cache
     * status, and starts a sync pass. On disconnect it clears the bound flag and removes the
     * adapter's cache reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName comp, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // These two file names also appear in onStart and in the LOADED check of
            // AudioCacheServiceReceiver, so a change here must be mirrored there.
            String cacheFile = "audio_cache.dat";
            cacheService.setCurrentFile(cacheFile);

            String preload = "Podcast38574_cache.dat";
            cacheService.preloadFile(preload);

            // Auto-play is re-enabled only when the service is already holding this playlist.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            // Set the loaded cache for PodcastListAdapter
            PodcastListAdapter adapter =
                (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName comp) {
            cacheBound = false;
            playlistAdapter = null;
            PodcastListAdapter adapter =
                (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick flips the elapsed-time view between visible and invisible. It does nothing until
     * the view has been looked up.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible? TextView.VISIBLE: TextView.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position and writes it into the seek bar and the elapsed-time text. It
     * reposts itself every 1000 ms only while the service is playing, so it stops by itself after
     * pause or stop. A position of -1 is passed to the bar unchanged and shows "0:00" as text.
     * Once onStop nulls timeSeekBar, a pending run does nothing and does not repost.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (timeSeekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        timeSeekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            // timeCurrentView may not be ready yet
                            timeCurrentView =
                                (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText(TimeFormatter.formatMillis(pos));
                        }
                    }
                    else {
                        timeSeekBar.setProgress(pos);
                        if (timeCurrentView == null) {
                            // timeCurrentView may not be ready yet
                            timeCurrentView =
                                (TextView)findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Keep updating only while playing
                        timeSeekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Handles broadcasts from the playback service, but only while the service holds this screen's
     * playlist, so playback of another list does not move this screen's controls. STATE_CHANGED
     * redraws every row, POSITION_CHANGED moves the seek bar and elapsed text, and ERROR routes
     * the message through setStatusText so it survives recreation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only respond when the UI shows the playlist that is playing
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int player = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                if (timeSeekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    // The seek position extra defaults to 0 when absent, which moves the bar back
                    // to the start.
                    timeSeekBar.setProgress(position);
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (error != null) {
                    setStatusText(error);
                }
            }
        }
    }

    /**
     * Handles cache service broadcasts regardless of which playlist is playing. STATUS_CHANGE
     * redraws the rows. DELETED shows a toast only when the URI belongs to this playlist. LOADED
     * of one of this screen's two cache files starts a new sync pass and redraws. ERROR shows a
     * toast with any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uriString =
                    intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uriString);
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                String uriString =
                    intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uriString != null && uriString.length() > 0) {
                    if (playlist != null) {
                        int trackIndex = playlist.indexOfUri(uriString);
                        // indexOfUri gives -1 for a URI that is not in this playlist, so deletions
                        // made from other lists stay silent here.
                        if (trackIndex != -1) {
                            String message = getString(R.string.downloaded_file_deleted);
                            Toast.makeText(Podcast38574.this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                     intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                // Loads of other lists' cache files are ignored; only the two names set in
                // cacheConnection and onStart trigger a resync.
                if (filename != null &&
                    (filename.equals("audio_cache.dat") ||
                     filename.equals("Podcast38574_cache.dat"))) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null) {
                        cacheSyncTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String message =
                    intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast38574.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED both adopt the manager's static loaded
     * playlist, reapply the stored repeat and shuffle modes, sync it with the service and rebind
     * the adapter. Only LOADED saves here, because the expand request already asks the manager to
     * save after expanding. NOT_LOADED falls back to expansion from the resource arrays. EXPANDED
     * and ERROR_EXPANDING end the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, because isSamePlaylist compares
                // against the old field. Example: the service holds no playlist, so this is true
                // and the new list is handed to the service. With no service bound it stays false,
                // which keeps the later service calls from running.
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        playlistWasPlaying = true;
                    }
                    else if (audioServicePlaylist.isSamePlaylist(playlist)) {
                        playlistWasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast38574_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    // Replace the current playlist with the loaded one
                    playlist = loadedPlaylist;
                    // The loaded file carries whatever modes it was saved with; the stored
                    // preferences override them so the current choice applies.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    // The adopted playlist is written back through the manager's static slot and a
                    // SAVE request.
                    savePlaylist();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load triggers an expand, whose result returns as PLAYLIST_EXPANDED or
                // an ERROR broadcast.
                refreshPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistWasPlaying = false;
                if (audioService != null) {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist == null) {
                        playlistWasPlaying = true;
                    }
                    else if (audioServicePlaylist.isSamePlaylist(playlist)) {
                        playlistWasPlaying = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast38574_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (playlistWasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist was delivered, so the refresh progress never outlives
                // an EXPANDED broadcast.
                stopRefreshProgress();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Ignore this broadcast
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant, so the status extra must be an exact constant name.
                    PlaylistStatus plist = PlaylistStatus.valueOf(status);
                    switch (plist) {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Repeat mode for the playlists built or loaded here, as stored by setRepeatMode; OFF when
     * none is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences settings =
            getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        String name = settings != null ? settings.getString(PREF_REPEAT_MODE, null) : null;
        // An unknown stored name makes valueOf throw IllegalArgumentException instead of falling
        // back to OFF.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    /**
     * True only when a service is bound and holds a playlist that isSamePlaylist matches with
     * ours. It filters the playback broadcasts and decides whether prev and next go to the service
     * or only move the local index.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
               playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Supplies the shuffle mode applied to playlists built or loaded here; onClick reads it to
     * choose the toggle direction.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            else if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Carries the service's playing track and playback state into newPlaylist before handing it to
     * the service, so replacing the list keeps the position. When the service holds an unrelated
     * playlist it returns without touching the service. Otherwise the current index comes from the
     * service's own index if that still points at the item the service plays, else from finding
     * the playing item in newPlaylist, first by identity and then by URI. Example: the service
     * index is 4 but item 4 is no longer the playing one; the playing item is found at 2, so
     * newPlaylist gets index 2.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // Compared against the playlist field, which both callers have already set to
                // newPlaylist. An equal list skips the index mapping but still takes the service
                // state.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track that the service is playing as the current one
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            trackIndex = newPlaylist.indexOf(nowPlaying);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // isValidIndex rejects -1 and out-of-range results, in which case newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The context menu chooses play, pause and stop for local items from
                // playlist.state, so copying the service state keeps those choices in line with
                // actual playback.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Resolves a cache entry's file name to a path through the cache service and checks that the
     * file exists. It returns false for a null or empty name or when no service is bound. The
     * field is read once into a local because onStop can null it while a sync pass runs in the
     * background.
     */
    private boolean cacheFileExists(String path) {
        AudioCacheService service = cacheService;
        return service != null && path != null && path.length() > 0
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * Return from the system write-settings screen. If the permission is now granted, the stored
     * save resumes by passing the kind and then the index, the same order in which
     * requestWriteSettingsPermission stored them. If it is denied, the pending save is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            boolean canWrite = canWriteSettings();
            if (canWrite) {
                if (pendingWriteSlot != -1 && pendingWriteType != -1) {
                    requestSaveWithPermission(pendingWriteSlot, pendingWriteType);
                }
            }
            else {
                pendingWriteSlot = -1;
                pendingWriteType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before Android 6.0 (API 23) there is no runtime write-settings check, so true is returned;
     * from then on Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of setting a sound: external storage write permission. It records the kind and
     * the index first. With the permission held, it maps the kind to a RingtoneManager type and
     * calls setAsRingtone directly. Without it, it either shows a rationale dialog whose OK
     * requests the permission or requests it at once, using the kind as request code. Example:
     * kind 2, index 5, permission held, so setAsRingtone(5, TYPE_NOTIFICATION) runs and the
     * pending fields reset.
     */
    private void requestSaveWithPermission(int type, int index) {
        pendingWriteSlot = type;
        pendingWriteType = index;
        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
             if (ActivityCompat.shouldShowRequestPermissionRationale(
                     this, permission)) {
                 String message = getString(
                     R.string.file_save_permission_request);
                  showPermissionDialog(
                      message,
                      new DialogInterface.OnClickListener() {
                          @Override
                          public void onClick(DialogInterface dialog, int so) {
                              switch (so) {
                              case DialogInterface.BUTTON_POSITIVE:
                                  ActivityCompat.requestPermissions(
                                      Podcast38574.this,
                                      new String[] {
                                          "android.permission.WRITE_EXTERNAL_STORAGE" } ,
                                      pendingWriteSlot);
                                  break;
                              default:
                                  // Reset pending write values
                                  pendingWriteSlot = -1;
                                  pendingWriteType = -1;
                                  break;
                              }
                          }
                      },
                      new DialogInterface.OnCancelListener() {
                          @Override
                          public void onCancel(DialogInterface dialog) {
                              // Reset pending write values
                              pendingWriteSlot = -1;
                              pendingWriteType = -1;
                          }
                      });
             }
             else {
                 ActivityCompat.requestPermissions(this,
                     new String[] { permission } ,
                     type);
            }
        }
        else {
             // An unrecognised kind sets nothing, but the pending fields are still reset.
             switch (type) {
             case REQUEST_WRITE_PERMISSION_RINGTONE:
                 setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                 break;
             case REQUEST_WRITE_PERMISSION_NOTIFICATION:
                 setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                 break;
             case REQUEST_WRITE_PERMISSION_ALARM:
                 setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                 break;
             default:
                 break;
             }
             pendingWriteSlot = -1;
             pendingWriteType = -1;
        }
    }

    /**
     * The request code identifies the sound kind, and pendingWriteType still carries the track
     * index stored by requestSaveWithPermission. An empty grantResults array counts as denied. The
     * pending fields are reset after every result, including codes that are passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(
        int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_WRITE_PERMISSION_RINGTONE:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingWriteType,
                    RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_WRITE_PERMISSION_NOTIFICATION:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingWriteType,
                    RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_WRITE_PERMISSION_ALARM:
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingWriteType,
                    RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(
                requestCode, permissions, grantResults);
            break;
        }
        // Reset pending write values
        pendingWriteSlot = -1;
        pendingWriteType = -1;
    }

    /**
     * Both buttons report to the same listener, which tells them apart by the button id. Dismissal
     * by back or by touching outside goes to cancelListener. Callers reset the pending fields on
     * every path except the positive one.
     */
    private void showPermissionDialog(
        String message,
        DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * The text is stored before the view is touched, so onSaveInstanceState keeps it even when the
     * title view has not been found yet.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * First step of setting a sound when write-settings access is missing. It explains why, and OK
     * opens the system screen for this package. The answer arrives in onActivityResult under
     * REQUEST_CODE_WRITE_SETTINGS, which continues with requestSaveWithPermission.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingWriteSlot = type;
        pendingWriteType = index;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
            message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int so) {
                    switch (so) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse(
                            "package:com.E.L.I.lab.dev3939.andapps101"));
                        startActivityForResult(intent,
                            REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    default:
                        // Reset pending write values
                        pendingWriteSlot = -1;
                        pendingWriteType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Reset pending write values
                    pendingWriteSlot = -1;
                    pendingWriteType = -1;
                }
            });
    }

    /**
     * Writes the mode to three places: the bound service, the in-memory playlist, and the
     * preferences file that getRepeatMode reads when later playlists are built or loaded. commit
     * writes synchronously on the calling thread. A non-empty message is shown in the shared
     * toast; the menu entries pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Save the new repeat mode in the AudioService
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        // Save the new repeat mode in the playlist in memory
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the new repeat mode in SharedPreferences
        SharedPreferences settings =
            getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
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
    }

    /**
     * Checks in order that external storage is mounted, that the index gives a playlist item, that
     * the item is not a live stream, and, for TYPE_RINGTONE only, that the device has a phone
     * radio. Each failure shows a toast naming the sound kind. If all checks pass, the work goes
     * to SetRingtoneService with the item, the playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            String type = ringtoneTypeName(ringtoneType);
            String message =
                getString(R.string.unable_to_set_no_external_storage,
                          type);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            // An out-of-range index leaves item null and ends in the could-not-get-item toast.
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String type = ringtoneTypeName(ringtoneType);
                    String message =
                        getString(R.string.unable_to_set_live_stream,
                                  type);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
                TelephonyManager tm =
                    (TelephonyManager)getSystemService(
                        Context.TELEPHONY_SERVICE);
                // A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE blocks the
                // choice, and only for ringtones; notification and alarm sounds are still allowed.
                boolean cellPhone =
                    tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                if (!cellPhone) {
                    if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        String message = getString(
                            R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Intent setRingtoneService =
                    new Intent(this, SetRingtoneService.class);
                setRingtoneService.putExtra(
                    "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneService.putExtra(
                    "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
                setRingtoneService.putExtra(
                    "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE",
                    ringtoneType);
                startService(setRingtoneService);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Localized name of the sound kind for messages. Any value other than the three
     * RingtoneManager types throws IllegalArgumentException, so callers must pass one of them.
     */
    private String ringtoneTypeName(int ringtoneType) {
        String name = null;
        switch (ringtoneType) {
        case RingtoneManager.TYPE_ALARM:
            name = getString(R.string.alarm_sound);
            break;
        case RingtoneManager.TYPE_RINGTONE:
            name = getString(R.string.ringtone);
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            name = getString(R.string.notification_sound);
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Reads the class names from the activity_000_classes string array resource.
     */
    @Override public String[] getParentClassNamesArray() {
        String[] classNamesArray = null;
        classNamesArray = getResources().
            getStringArray(R.array.activity_000_classes);
        return classNamesArray;
    }

    @Override protected boolean isParentReachable() {
        boolean reachable = false;
        reachable = navigationChecker.isReachable(this, "material");
        return reachable;
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for the given track. It
     * carries the playlist id, the playlist manager's action prefix, an optional title and a
     * nested PendingIntent that loads the saved playlist JSON. The cache-and-play menu entry uses
     * it as the download's auto-play callback. With flags 0 an existing PendingIntent with the
     * same request code and matching intent is reused with its old extras, so each call site
     * passes a fresh code.
     */
    static PendingIntent createPlayIntent(Context context,
                                          Playlist playlist,
                                          int position,
                                          String description,
                                          int requestCode) {
        Intent intent = new Intent(
            "com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
            context, AudioService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX",
                        position);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE",
                        2);
        // A null playlist leaves out the playlist id extra.
        if (playlist != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID",
                            playlist.id);
        }
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
            Podcast38574_PlaylistManager.getActionPrefix());
        // A null or empty description leaves out the title extra.
        if (description != null && !description.isEmpty()) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", description);
        }
        // The nested load intent takes its own code from RequestCodes.next, so it is not merged
        // with other load PendingIntents.
        Intent loadIntent = Podcast38574_PlaylistManager.createLoadIntent(context,
            "Podcast38574_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(context,
                                                 RequestCodes.next(),
                                                 loadIntent,
                                                 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Restores the dialog and status state first, because that state decides how the playlist is
     * loaded. If the playlist manager is idle, expandable arrays go through loadPlaylist, whose
     * result arrives at PlaylistManagerReceiver, while non-expandable arrays are built here at
     * once and bound to the adapter. If the manager is already busy, only the refresh flags and
     * the progress indicator are set up, and the playlist field stays null until a manager
     * broadcast delivers one.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38574_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only once per instance, since the field starts at -1.
        if (castingStatusIndex == -1) {
            castingStatusIndex = AppUtils.getAppNameId(this);
        }

        boolean restoredShowingTrackInfo = false;

        if (savedInstanceState != null) {
            restoredShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoredShowingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // Either a showing dialog or a lookup in progress counts as showing track info when
            // the load age is chosen below.
            restoredShowingTrackInfo |= trackInfoItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // setStatusText also retries finding the title view, which may still be missing at
            // this point.
            if (statusText != null) {
                setStatusText(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                "PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no track is auto-played.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification =
                    intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;

        if (!Podcast38574_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Podcast38574_track_types,
                R.array.Podcast38574_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start loads with a maximum age of 86,400,000 ms, while a
                // recreation with the info dialog open or loading passes 0.
                loadPlaylist(!showingTrackInfo && !restoredShowingTrackInfo?
                    PLAYLIST_MAX_AGE_MILLISECS: 0L);
            }
            else {  // Not expandable
                Playlist.PlaylistExpander expander =
                    new Playlist.PlaylistExpander(this);
                // refreshPlaylist builds its shell playlist with the same literal id, type and
                // item class, so a manual build and a refreshed build carry matching identities.
                expander.id = "Podcast38574/podcast_playlist_1015392_57219_38574";
                expander = expander.addTracks(this,
                        R.array.Podcast38574_track_files,
                        R.array.Podcast38574_track_titles,
                        R.array.Podcast38574_track_descriptions,
                        R.array.Podcast38574_track_types);
                expander.type = Playlist.PlaylistType.MANUAL;
                expander.shuffleMode = (getShuffleMode());
                expander.repeatMode = (getRepeatMode());
                expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38574_Episode";
                playlist = expander.build();
                updateAdapter();
            }
        }
        else {
            // After recreation the restored flags are kept. Only on a first start are they
            // recomputed from the arrays.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38574_track_types,
                        R.array.Podcast38574_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Only an expand in progress shows refresh progress; a load in progress does not.
            if (Podcast38574_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Volume keys on this screen adjust the music stream instead of the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * The scroll position and playlist state are saved on every pause, so they are current even
     * when the activity is not stopped afterwards.
     */
    @Override protected void onPause() {
        super.onPause();
        savePreferences();
        retainingConfig = false;
    }

    /**
     * Binds the audio service through a START intent unless it is already bound or binding. It
     * then starts and binds the cache service, or, if that is still bound, only points it at the
     * files again. Finally it registers the four local receivers, each only once, since onStop
     * nulls the fields.
     */
    @Override protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // serviceBinding stays true until onStop; onServiceConnected sets only serviceBound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE",
                            2);
            bindService(intent,
                        audioConnection,
                        Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted) {
            // Start the cache service before binding so it outlives the binding
            cacheStarted = true;
            Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
                getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent,
                        cacheConnection,
                        Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null){
            String cacheFile = "audio_cache.dat";
            cacheService.setCurrentFile(cacheFile);

            String preload = "Podcast38574_cache.dat";
            cacheService.preloadFile(preload);

        }
        // The actions added here must match those that AudioCacheServiceReceiver checks; an action
        // left out of the filter is never delivered.
        if (cacheReceiver == null) {
            IntentFilter receiverFilter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, receiverFilter);
            }
        }
        if (audioServiceReceiver == null) {
            // Register AudioService receiver
            IntentFilter receiverFilter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        // Registered in onStart, so a playlist manager broadcast sent while the screen is stopped
        // does not reach this receiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart. It saves an expandable playlist unless a save is already running, cancels
     * the sync pass, unbinds the audio service, detaches the cache from the adapter, saves the
     * cache and unbinds the cache service, and unregisters all four receivers. Nulling the view
     * fields makes them be looked up again, and the null seek bar ends positionUpdater.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Podcast38574_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are checked, so a bind that has not yet connected is released as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Clear the cache for adapter
        PodcastListAdapter adapter =
            (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // Save any cache updates
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        timeSeekBar = null;
        stopRefreshProgress();
    }

    /**
     * Cancels any running lookup and clears trackInfoItem and audioService before the superclass
     * call.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Coming back to a stopped screen with an expandable list: status EXPANDED expands again,
     * status SAVED reloads with the one-day maximum age, and any other status leaves the list as
     * it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast38574_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_MAX_AGE_MILLISECS);
            }
        }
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining this instance; the next onPause clears
        // the mark.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key written here is read back in onCreate. The scroll offset is written only while the
     * dialog shows and its view has a scroll view; otherwise the key is left out and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // -1 is treated as no color, and the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * True for a non-null string that differs from lastBadHtml, and false for null. It decides
     * whether a live stream's metadata is fetched or the bare item is shown.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = (html != null && !html.equals(lastBadHtml));
        return newHtml;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog keeps
     * its inflated view in trackInfoView for onPrepareDialog to fill, and its OK button and cancel
     * clear showingTrackInfo so a later save does not reopen it. Cancelling the progress dialog
     * stops the lookup, forgets the item and removes the dialog, so the next show builds it
     * afresh.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                .setTitle(R.string.track_info_dialog_title)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        case DIALOG_GETTING_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_INFO);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * Runs each time a managed dialog is shown. For the info dialog, each of the artist, album,
     * year, shoutcast and description sections shows its heading, rule and text only when the
     * field is non-empty; otherwise all three are set GONE so no blank rows remain. An empty title
     * falls back to the no-title string. For the progress dialog this is where the lookup starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = trackInfoTitle == null || trackInfoTitle.length() == 0?
                        getString(R.string.track_has_no_title): trackInfoTitle;
                    textView.setText(title);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // Scroll to the stored position
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        // Chooses the lookup by item kind. A live stream fetches stream metadata unless its URI
        // matches lastBadHtml, in which case the bare item is shown. A bundled asset is read
        // through an asset file descriptor, and any other item is read from its URI. Each path
        // stores the task in infoTask so cancelling the dialog can stop it.
        case DIALOG_GETTING_INFO:
            final AudioItem trackItem = trackInfoItem;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    if (isNewHtml(trackItem.uri)) {
                        trackInfoItem = trackItem;
                        final Downloader.DownloadListener callback = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                showTrackInfo(trackItem, result);
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] { trackItem.uri });
                    }
                    else {
                        showTrackInfo(trackItem, DownloadResult.empty());
                    }
                }
                else {  // Not a live stream
                    trackInfoItem = trackItem;
                    final TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            new Podcast38574$16(Podcast38574.this, trackItem).onTrackInfo(info);
                        }
                    };
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        infoTask = assetTask;
                        // The asset path is "folder/uri" when the playlist has a non-empty folder
                        // and the bare uri otherwise; for example, folder "audio" and uri
                        // "ep1.mp3" give "audio/ep1.mp3".
                        try {
                            String filename = trackItem.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            assetTask.execute(new AssetFileDescriptor[] {
                                    getAssets().openFd(filename) });
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                            infoTask = null;
                            trackInfoItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_INFO);
                                        showTrackInfo(trackItem, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    }
                    else {  // Stream
                        StreamInfoTask streamTask = new StreamInfoTask(callback);
                        infoTask = streamTask;
                        streamTask.execute(new String[] { trackItem.uri });
                    }
                }
            }
            else {
                // With no item to look up, the progress dialog is removed by a post, which runs
                // after this preparation has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_INFO);
                        }
                    });
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * All view and dialog work is posted to uiHandler, so this can be called from a task callback.
     * With a real metadata result, the title gains the song title after two line breaks and the
     * status lists the online state, listener counts and bitrate. With null or the empty() result,
     * only the item title appears and the status is empty. Artist, album and year are set to
     * empty, so onPrepareDialog hides those sections.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        clearTrackInfo();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_INFO);
                    String title;
                    String status;
                    if (result != null && result != DownloadResult.empty()) {
                        String endLine = System.getProperty("line.separator");
                        // Example: item title "Show" and song title "Song" give "Show", two line
                        // separators, then "Song"; an empty song title leaves just "Show".
                        title = result.getSongTitle().length() > 0?
                                item.title + endLine + endLine + result.getSongTitle() :
                                        item.title;
                        status =
                            getString(
                               result.status != 0?
                                   R.string.metadata_status_online :
                                   R.string.metadata_status_offline) +
                        endLine +
                        getString(R.string.metadata_current_listeners,
                                result.currentListeners, result.uniqueListeners) +
                        endLine +
                        getString(R.string.metadata_peak_listeners,
                                result.peakListeners) +
                        endLine +
                        getString(R.string.metadata_max_listeners,
                                result.maxListeners) +
                        endLine +
                        getString(R.string.metadata_bitrate,
                                result.bitrate);
                    }
                    else {
                        title = item.title;
                        status = "";
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    updateTrackInfoViews();

                    showingTrackInfo = true;
                    // Removing the progress dialog first and then showing DIALOG_TRACK_INFO runs
                    // onPrepareDialog, which renders the fields set just above.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup, so a later save does not restore it.
     */
    void clearTrackInfo() {
        infoTask = null;
        trackInfoItem = null;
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
     * Stores the first completely visible row (0 when none is fully visible) and, if a playlist
     * exists, its state name and current index. commit writes synchronously.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION) {
                firstVisibleItem = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_INDEX, firstVisibleItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE,
                            playlist.state.name());
                        editor.putInt(PREF_LAST_TRACK_INDEX,
                            playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as click and context-menu listener
     * and the row layout; later calls swap in the new playlist and, when bound, the cache. The
     * saved scroll index is applied next. With a service bound, a pending auto-play track starts
     * when the service is stopped, or paused on a different playlist; a paused same list or a
     * playing service is left alone, and the request is consumed either way. Without auto-play, a
     * pending refresh starts track 0 under the same rules.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(
                this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38574));
        }
        else {
            PodcastListAdapter adapter =
                (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The saved index comes from savePreferences and defaults to 0, the top of the list.
            int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            }
            else {
                if (!refreshPending) {
                    // With no auto-play and no pending refresh, the method returns here, before
                    // refreshPending is touched.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    // Start playing the new playlist, replacing
                    // the current playlist
                    playTrack(0);
                }
                else if (audioService.isPaused()) {
                    if (!samePlaylist) {
                         // Start playing the new playlist, replacing
                         // the current playlist
                         playTrack(0);
                    }
                }
             }
             refreshPending = false;
        }
    }

    /**
     * The playlist reaches the manager through its static slot, not through the intent, so the
     * slot is filled before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.action.SAVE",
            null, this, Podcast38574_PlaylistManager.class);
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
            "Podcast38574_playlist.json");
        Podcast38574_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to load the saved JSON file if it is no older than maxAge; the answer comes
     * back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent(
            "com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.action.LOAD",
            null, this, Podcast38574_PlaylistManager.class);
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
            "Podcast38574_playlist.json");
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * The expanded action view of the refresh item serves as the progress indicator.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            // Start the progress once the menu item exists
            progressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even without a menu item, so onCreateOptionsMenu does not start
     * progress after a stop.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Lowercases the fixed station name and appends "_event", giving "podcast_event".
     */
    private static String analyticsEventName() {
        String stationName = "Podcast";
        String eventName = stationName.toLowerCase() + "_event";
        return eventName;
    }

    /**
     * Builds an empty shell playlist with the same id, type, modes and item class as the manual
     * build in onCreate, and places it in the manager's static slot. It then sends EXPAND with the
     * four resource array ids and the file name, asking the manager to save after expanding.
     * Progress runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop stops it.
     */
    private void refreshPlaylist() {
        Intent intent = new Intent(
            "com.E.L.I.lab.dev3939.andapps101.Podcast38574.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Podcast38574_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);
        expander.id = "Podcast38574/podcast_playlist_1015392_57219_38574";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = (getShuffleMode());
        expander.repeatMode = (getRepeatMode());
        expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38574_Episode";
        Playlist shell = expander.build();
        Podcast38574_PlaylistManager.setLoadedPlaylist(shell);

        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
            R.array.Podcast38574_track_files);
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Podcast38574_track_titles);
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Podcast38574_track_descriptions);
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Podcast38574_track_types);
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
            "Podcast38574_playlist.json");
        intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands the playlist to the service and starts PLAY at the current index, or at 0 without
     * a playlist. Pause and stop forward to the service. Prev and next go to the service only
     * while it plays this playlist; otherwise they move the local current index and redraw. The
     * repeat indicator steps through the modes with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent =
                        new Intent(audioService.getPlayAction(), null,
                                   this, audioService.getClass());
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38574");
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                                            this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                                            this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The cycle is OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS, and ALL_TRACKS back to
                // OFF, each with its own toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                        getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * With shareVisible set, the share item is pinned as an action with an icon; otherwise it is
     * removed. The refresh item is kept only when needRefreshAction is set, and its reference is
     * stored so a deferred progress start can run now. When it is removed, refreshMenuItem becomes
     * null, so progress calls only set or clear the flag.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * goto_current_track opens the episode screen only when the service holds this playlist and a
     * current index exists; otherwise it shows a no-current-track toast. The repeat entries apply
     * a mode without a toast and need a playlist. Refresh saves the scroll position first, so
     * updateAdapter can restore it when the expanded list arrives. Share text is built from the
     * service, then the playlist, then the app name. Unhandled items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                boolean playlistChosen = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistChosen && trackIndex != -1) {
                    Intent intent =
                        new Intent(this, Podcast38574_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX",
                                    trackIndex);
                    // The episode screen receives the playlist through the manager's static slot;
                    // only the index travels in the intent.
                    Podcast38574_PlaylistManager.setLoadedPlaylist(playlist);
                    startActivity(intent);
                    consumed = true;
                }
                else {
                    String message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    consumed = true;
                }
            }
            else {
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                consumed = true;
            }
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                consumed = true;
            }
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SHUFFLE;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode =
                    Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }
        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            consumed = true;
            break;
        case R.id.refresh:
            savePreferences();
            refreshPlaylist();
            String eventName = analyticsEventName();
            String category = getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Refresh", "Podcast38574");
            consumed = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent stopIntent =
                    new Intent(audioService.getStopAction(), null,
                               this, audioService.getClass());
                startService(stopIntent);
            }
            consumed = true;
            break;
        case R.id.share:
            String shareText = "";
            // Example: an active service playing "Ep 3" produces the listening_to text for "Ep 3",
            // then a space and the playing item's URI. The no_track placeholder title is skipped,
            // which leaves only the URI.
            if (audioService != null && audioService.isActive()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 &&
                    !title.equals(getString(R.string.no_track))) {
                    shareText = getString(R.string.listening_to, title);
                }
                AudioItem nowPlaying = audioService.getCurrentItem();
                if (nowPlaying != null) {
                    if (shareText.length() > 0) {
                        shareText = shareText + " ";
                    }
                    shareText = shareText + nowPlaying.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                shareText = describeItem(playlist.getCurrentItem());
            }
            // Reached when nothing is playing and no current item gave text; the share then names
            // the app.
            if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to,
                    AppUtils.getAppName(this, castingStatusIndex));
            }
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(sharingIntent);
            consumed = true;
            break;
        default:
            break;
        }
        if (!consumed) {
            consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    /**
     * Uses the same condition as the goto_current_track handler, so the entry is visible only when
     * it can act.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = null;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean playlistChosen = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (playlistChosen && trackIndex != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the track index and the group picks the action; an id of -1 goes to the
     * superclass. Each handled group reports the item as consumed, even when its conditions let
     * nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = false;
        int index = item.getItemId();
        if (index != -1) {
            switch (item.getGroupId()) {
            // Only the item is stored here; the lookup itself starts when onPrepareDialog prepares
            // the progress dialog.
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        trackInfoItem = trackItem;
                        showDialog(DIALOG_GETTING_INFO);
                    }
                }
                consumed = true;
                break;
            // Missing write-settings access goes to the system screen first, and onActivityResult
            // continues from there; otherwise the storage permission step runs directly. Example:
            // write-settings granted and index 7 lead to requestSaveWithPermission with the
            // ringtone kind and 7.
            case MENU_GROUP_RINGTONES:
                if (ringtoneSetPending) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(
                            REQUEST_WRITE_PERMISSION_RINGTONE, index);
                    }
                    else {
                        requestWriteSettingsPermission(
                            REQUEST_WRITE_PERMISSION_RINGTONE, index);
                    }
                }
                consumed = true;
                break;
            case MENU_GROUP_NOTIFICATION_SOUNDS:
                if (notificationPending) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(
                            REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettingsPermission(
                            REQUEST_WRITE_PERMISSION_NOTIFICATION, index);
                    }
                }
                consumed = true;
                break;
            case MENU_GROUP_ALARM_SOUNDS:
                if (alarmPending) {
                    if (canWriteSettings()) {
                        requestSaveWithPermission(
                            REQUEST_WRITE_PERMISSION_ALARM, index);
                    }
                    else {
                        requestWriteSettingsPermission(
                            REQUEST_WRITE_PERMISSION_ALARM, index);
                    }
                }
                consumed = true;
                break;
            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent sharingIntent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            String shareText = describeItem(track);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, castingStatusIndex));
                            }
                            sharingIntent = new Intent(Intent.ACTION_SEND);
                            sharingIntent.setType("text/plain");
                            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            String message = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    if (sharingIntent != null) {
                        startActivity(sharingIntent);
                    }
                }
                consumed = true;
                break;
            // Only remote items that are not live streams are downloaded. The auto-play
            // PendingIntent plays the track once the download completes. Without a bound cache
            // service, the same request goes out as a DOWNLOAD intent with the AUTOPLAY extras,
            // which also starts the service.
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() &&
                        !trackItem.type.isLiveStream()) {
                        String description = trackItem.title;
                        // A fresh request code keeps this PendingIntent from being merged with one
                        // made for another track.
                        int req = RequestCodes.next();
                        PendingIntent pi =
                            createPlayIntent(this, playlist,
                                             index, description, req);
                        if (pi != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri,
                                                      false, true, pi);
                            }
                            else {
                                Intent cacheIntent = new Intent(
                                    "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                    trackItem.uri);
                                cacheIntent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                                    true);
                                cacheIntent.putExtra(
                                    "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
                                    pi);
                                startService(cacheIntent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast38574");
                        }
                        else {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                     }
                }
                consumed = true;
                break;
            // Plain download without auto-play, either through the bound service or through a
            // DOWNLOAD intent when unbound.
            case MENU_GROUP_CACHE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null && trackItem.isRemote() &&
                        !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri,
                                                  false);
                        }
                        else {
                            Intent cacheIntent = new Intent(
                                "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                trackItem.uri);
                            cacheIntent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                                false);
                            startService(cacheIntent);
                        }
                    }
                }
                consumed = true;
                break;
            case MENU_GROUP_CANCEL_CACHE:
                // Needs a bound cache service; cancelling has no fallback intent.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                consumed = true;
                break;
            // Both entries start playback through playTrack, which resumes from a saved cache
            // position when one exists.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrack(index);
                analyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38574");
                consumed = true;
                break;
            // Acts only when the service holds this playlist and the chosen row is its current
            // track; for any other row the entry does nothing.
            case MENU_GROUP_PAUSE:
                boolean selectedPlaylistPlaying =
                    (audioService != null &&
                    playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))? playlist.isCurrentIndex(index): false;
                if (audioService != null && selectedPlaylistPlaying) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent pauseIntent =
                        new Intent(audioService.getPauseAction(), null,
                                   this, audioService.getClass());
                    startService(pauseIntent);
                }
                consumed = true;
                break;
            case MENU_GROUP_STOP:
                selectedPlaylistPlaying =
                    (audioService != null &&
                     playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))? playlist.isCurrentIndex(index): false;
                if (audioService != null && selectedPlaylistPlaying) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    Intent stopIntent =
                        new Intent(audioService.getStopAction(), null,
                                   this, audioService.getClass());
                    startService(stopIntent);
                }
                consumed = true;
                break;
            // For the row that is playing, the service seeks to 0 and the saved cache position
            // resets; for any other row only the saved position resets, which needs a bound cache
            // service. The list is redrawn only when something was reset.
            case MENU_GROUP_REWIND:
                boolean recenter = false;
                if (audioService != null && playlist != null) {
                    selectedPlaylistPlaying =
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (selectedPlaylistPlaying) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIndex(playlist.getUri(index), 0);
                        }
                        recenter = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setIndex(playlist.getUri(index), 0);
                        recenter = true;
                    }
                    if (recenter) {
                        RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                consumed = true;
                break;
            // Deletes the cached file through the bound service or a DELETE intent; the resulting
            // DELETED broadcast shows the toast.
            case MENU_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(index);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(trackItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent(
                                "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
                                getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                trackItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                consumed = true;
                break;
            default:
                consumed = super.onContextItemSelected(item);
                break;
            }
        }
        else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Sets the current index, takes the item from the adapter, hands the playlist to the service
     * and sends PLAY with the index. When the cache holds a saved position of 0 or more for the
     * URI, it adds SEEK_TO. Nothing is sent when there is no adapter, no item or no service.
     * Nulling trackTitleView makes setStatusText look the view up again.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PodcastListAdapter adapter =
            (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem trackItem = null;
        if (adapter != null) {
            trackItem = adapter.getItem(trackIndex);
        }
        if (trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                                       this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
            if (cacheService != null) {
                // Resume from the saved position of a cached track
                int position = cacheService.getIndex(trackItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;
            // If the connection has dropped, the service is bound again with the same intent.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out absent parts, and wraps it in the
     * listening_to string. The date is parsed by DateParser and shown as an abbreviated date.
     * Example: title "Ep1", album "Talks", no artist or year gives "Ep1 (Talks) " followed by the
     * URI. Without a title, only the URI is used.
     */
    private String describeItem(AudioItem item) {
        String text = "";
        if (item != null) {
            String description = item.title;
            if (description != null && description.length() > 0) {
                String author = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasAuthor = author != null && author.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                text = description;
                if (hasAuthor || hasAlbum || hasYear) {
                    text = description + " (";
                    Date dateTaken = null;
                    if (hasAuthor) {
                        text = text + author;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            dateTaken = DateParser.parse(year);
                            text = text + ", " +
                                   DateUtils.formatDateTime(this, dateTaken.getTime(),
                                       DateUtils.FORMAT_SHOW_DATE |
                                       DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            dateTaken = DateParser.parse(year);
                            text = text + ", " +
                                   DateUtils.formatDateTime(this, dateTaken.getTime(),
                                       DateUtils.FORMAT_SHOW_DATE |
                                       DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear) {
                        dateTaken = DateParser.parse(year);
                        text = text +
                               DateUtils.formatDateTime(this, dateTaken.getTime(),
                                   DateUtils.FORMAT_SHOW_DATE |
                                   DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text = text + ")";
                }
                if (text.length() > 0) {
                    text = text + " ";
                }
                text = text + item.uri;
            }
            else if (item.uri != null &&
                item.uri.length() > 0) {
                text = item.uri;
            }
        }
        String formatted = getString(R.string.listening_to, text);
        return formatted;
    }

    /**
     * Negative positions are ignored. The episode screen gets the index in the intent and the
     * playlist through the manager's static slot; CLEAR_TOP closes any screens above an existing
     * instance of it. AdManager may show an interstitial before ActivityLauncher opens the screen.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38574_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38574_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * An invalid index adds nothing. Without a cache service, only the header and the share entry
     * appear. Remote uncached items get download, cancel and stream entries from their cache
     * status, and pause, stop and rewind from the service state. Other items get play, pause, stop
     * and rewind from playlist.state, plus delete when cached.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem trackItem = playlist.getItem(index);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean selectedPlaylistPlaying;
                if (trackItem != null && trackItem.isRemote() &&
                    !trackItem.isLocalFile() &&
                    !cacheService.isInCache(trackItem.uri)) {
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status;
                        // status is assigned inside the condition; a queued, downloading,
                        // downloaded or playing item gets no download entries.
                        boolean canDownload = cacheService != null
                            && (status = cacheService.getStatus(trackItem.uri)) != CacheItem.CacheStatus.QUEUED
                            && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED
                            && status != CacheItem.CacheStatus.PLAYING;
                        // Download-and-play is also withheld while the item is streaming; plain
                        // download is still offered.
                        if (canDownload) {
                            if (cacheService.getStatus(trackItem.uri) !=
                                CacheItem.CacheStatus.STREAMING) {
                                menu.add(MENU_GROUP_CACHE_AND_PLAY, index, 0,
                                    R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_CACHE, index, 0,
                                R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getStatus(trackItem.uri) ==
                        CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(MENU_GROUP_CANCEL_CACHE, index, 0,
                            R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                        && (streamStatus = cacheService.getStatus(trackItem.uri)) != CacheItem.CacheStatus.STREAMING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                        && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                        && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, index, 0,
                            R.string.audio_context_menu_stream);
                    }
                    selectedPlaylistPlaying =
                        audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                    if (selectedPlaylistPlaying && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, index, 0,
                            R.string.audio_context_menu_pause);
                    }
                    if (selectedPlaylistPlaying && (audioService.isPlaying() ||
                        audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, index, 0,
                            R.string.audio_context_menu_stop);
                        // Rewind appears only when the service position is past 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getIndex(trackItem.uri) > 0) {
                        // Offer rewind when the file has been partially played
                        menu.add(MENU_GROUP_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    selectedPlaylistPlaying =
                        audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(index);
                    AudioService.PlaybackState playbackState =
                        playlist.state;
                    // Play is offered for any row except this list's current row while it is
                    // playing.
                    if (!selectedPlaylistPlaying ||
                         playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(MENU_GROUP_PLAY, index, 0,
                                 R.string.audio_context_menu_play);
                    }
                    if (selectedPlaylistPlaying) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                            playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, index, 0,
                                R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(MENU_GROUP_STOP, index, 0,
                                R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                            audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, index, 0,
                                R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getIndex(trackItem.uri) > 0) {
                        // Offer rewind when the file has been partially played
                        menu.add(MENU_GROUP_REWIND, index, 0,
                            R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items whose file is in the cache.
                    if (trackItem != null && cacheService.isInCache(trackItem.uri)) {
                        menu.add(MENU_GROUP_DELETE, index, 0,
                            R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_SHARE, index, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles the cache service's entries with storage and playback. It reads the activity's
     * playlist and services once, so later field changes do not affect a running pass. Kept-cached
     * entries whose file is gone lose the keep flag, and DOWNLOADED entries become kept when the
     * file exists or reset to NONE when it does not. With the audio service bound, it also
     * restarts queued downloads, marks stale playing or streaming entries STOPPED, and records the
     * real state of the track being played. It returns whether anything changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected final Boolean doInBackground(Void... params) {
            final Playlist playlist = Podcast38574.this.playlist;
            final AudioCacheService cacheService = Podcast38574.this.cacheService;
            final AudioService audioService = Podcast38574.this.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                // When storage is unreadable, verifyFiles is false and every file check fails, so
                // kept entries lose their keep flag in this pass.
                boolean verifyFiles = StorageUtils.isExternalStorageReadable();
                boolean checkQueue = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    // Also synchronize the playing status of the current track
                    boolean activeList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, an empty item is used for nowPlaying;
                    // each use of matchingTrack is paired with activeList anyway.
                    AudioItem nowPlaying =
                        activeList?
                        audioService.getCurrentItem():
                        AudioItem.empty();
                    int size = playlist.size();
                    for (int index = 0; index < size; ++index) {
                        // onStop cancels the task with interruption, and the loop stops at the
                        // next track.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }
                        String streamUri = trackItem.uri;
                        boolean matchingTrack =
                            trackItem.isSameAs(nowPlaying);
                        if (cacheService.hasEntry(streamUri)) {
                            CacheItem item =
                                cacheService.getItem(streamUri);
                            if (item.keepCached) {
                                boolean valid = verifyFiles && cacheFileExists(item.fileName);
                                if (!valid) {
                                    // The cached file of a downloaded item is gone
                                    cacheService.setKeepCached(streamUri, false);
                                    changed = true;
                                }
                            }
                            else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean valid = verifyFiles && cacheFileExists(item.fileName);
                                if (valid) {
                                    cacheService.setKeepCached(streamUri, true);
                                }
                                else {
                                    cacheService.setStatus(streamUri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheStatus status = item.status;
                            // Queued downloads are restarted only when external storage is
                            // available, and never for live streams.
                            if (checkQueue && status == CacheItem.CacheStatus.QUEUED) {
                                // Restart a queued download
                                if (trackItem.isRemote() &&
                                    !trackItem.type.isLiveStream()) {
                                    cacheService.download(trackItem.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus.PLAYING ||
                                     status == CacheItem.CacheStatus.STREAMING) &&
                                     (!activeList || !matchingTrack)) {
                                cacheService.setStatus(streamUri,
                                    CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }
                        // The playing track takes STREAMING or PLAYING from the service, or PAUSED
                        // when paused. Neither leaves it with the status set above and skips the
                        // change flag.
                        if (activeList && matchingTrack) {
                            CacheItem.CacheStatus status = null;
                            if (audioService.isPlaying()) {
                                status = audioService.isStreaming()?
                                    CacheItem.CacheStatus.STREAMING:
                                    CacheItem.CacheStatus.PLAYING;
                            }
                            else if (audioService.isPaused()) {
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            else {
                                continue;
                            }
                            cacheService.setStatus(streamUri, status);
                            changed = true;
                        }
                    }
                }
                else {  // Audio service was not bound
                    // Don't synchronize the playing status
                    int size = playlist.size();
                    for (int index = 0; index < size; ++index) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem trackItem = playlist.getItem(index);
                        if (trackItem == null) {
                            continue;
                        }
                        String streamUri = trackItem.uri;
                        if (cacheService.hasEntry(streamUri)) {
                            CacheItem item =
                                cacheService.getItem(streamUri);
                            if (item.keepCached) {
                                boolean valid = verifyFiles && cacheFileExists(item.fileName);
                                if (!valid) {
                                    // The cached file of a downloaded item is gone
                                    cacheService.setKeepCached(streamUri, false);
                                    changed = true;
                                }
                            }
                            else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                boolean valid = verifyFiles && cacheFileExists(item.fileName);
                                if (valid) {
                                    cacheService.setKeepCached(streamUri, true);
                                }
                                else {
                                    cacheService.setStatus(
                                        streamUri, CacheItem.CacheStatus.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // The list is redrawn only when the pass changed something and the task was not
            // cancelled.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
