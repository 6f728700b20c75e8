/*
 * Shows a podcast episode list and drives playback, downloads and track info through two bound
 * services: AudioService plays a Playlist, and AudioCacheService tracks downloaded files and saved
 * positions per uri. The playlist is either built in onCreate from resource arrays or, when
 * expandable, loaded and expanded by Podcast38486_PlaylistManager. The manager's local broadcasts
 * replace the playlist, sync it into the audio service and refresh the adapter. onStart binds both
 * services and registers four receivers that onStop removes, so every service use checks for null.
 * Context menu item ids carry the row position, and group ids pick the action.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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

/**
 * Acts as its own click listener for the player buttons and as the adapter's episode-click and
 * context-menu listener, so the adapter calls back into onEpisodeClick and onCreateItemContextMenu
 * with a list position.
 */
public class Podcast38486 extends AndromoActivity implements View.OnClickListener,
        PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {

    /**
     * Managed dialog ids for showDialog and removeDialog. Preparing the progress dialog starts the
     * metadata fetch, and showTrackInfo swaps it for the info dialog once the fetch reports.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu adds each item under one of these groups
     * with the list position as its item id, and onContextItemSelected switches on the group to
     * choose the action. INFO is handled outside that switch.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_FROM_CACHE = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    // permission request codes, one per kind of sound to set
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Activity request code for the system write-settings screen, matched in onActivityResult. It
     * differs from 1 to 3, the storage permission codes, which equal the set kinds.
     */
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    // ringtone types passed to the set ringtone service
    private static final int TYPE_RINGTONE = 1;
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * Resource id of the app name used as fallback share text; -1 means it has not been looked up
     * yet, so onCreate resolves it once.
     */
    int appLabelId = -1;

    /**
     * Pending sound request kept across the permission prompts. As setAsRingtoneWithPermission
     * stores them, the code field holds the set kind (1 to 3) and the type field holds the track
     * index. -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Default play mode, reread from PodcastPreferences in each onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    /**
     * One toast reused by setRepeatMode, so repeated taps replace its text instead of queuing new
     * toasts.
     */
    private Toast toast = null;

    private int pendingSeekStart = -536870913;
    private int pendingSeekEnd = -536870913;

    /**
     * Gates for the ringtone, notification, alarm and share actions. Each starts false, and
     * onContextItemSelected does nothing for a group whose flag is false. shareMenuVisible
     * likewise decides in onCreateOptionsMenu whether the share action stays in the toolbar.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuVisible = false;
    /**
     * Flips on every blink tick: the tick shows the time view when true and hides it when false,
     * so the view alternates.
     */
    private boolean blinkVisible = false;

    /**
     * Created with the activity on the main thread, so runnables posted from fetch callbacks do
     * their dialog and toast work on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Shared by all instances; when false, the download and download-and-play items are left out
     * of the context menu.
     */
    private static boolean downloadEnabled = true;

    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is played once both the
     * playlist and the audio service exist, from updateListAdapter or the service connection. It
     * is then reset to -1 so it plays only once.
     */
    private int autoPlayTrack = -1;

    /**
     * Both are set from the ServiceBinder in the connection callbacks and are null before binding.
     * Every use checks for null because onStop clears the cache service and onDestroy clears the
     * audio service.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;

    /**
     * At most one sync task is kept: each start cancels the previous task first, and onStop
     * cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Current playlist. PLAYLIST_LOADED and PLAYLIST_EXPANDED broadcasts replace it wholesale, and
     * the audio connection swaps in the service's instance when the service already holds the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Cached lookup of the track_title view. playTrackAt and onStop set it to null, so the next
     * setStatusText finds it again.
     */
    private TextView trackTitleView;

    /**
     * Each receiver is registered in onStart only when null, then unregistered and nulled in
     * onStop, so it is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * True while the info dialog is up. It is saved and restored so a recreated activity knows the
     * dialog is shown and loads the playlist with age 0 instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * The refresh toolbar item, or null when the menu is not built yet or has no refresh action.
     * While it is null, startRefreshProgress falls back to the refreshSpinning flag.
     */
    private MenuItem refreshItem;

    /**
     * Deferred spinner request: set when progress should show before the refresh item exists,
     * consumed in onCreateOptionsMenu and saved across recreation.
     */
    private boolean refreshSpinning;

    /**
     * Whether the toolbar keeps the refresh action; it is set to true only on the expandable
     * playlist paths.
     */
    private boolean needRefreshAction;

    /**
     * Inflated content of the info dialog. onPrepareDialog reads it to fill the text, and
     * onSaveInstanceState reads it for the scroll position.
     */
    private View trackInfoView;

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

    /**
     * Whether the track arrays describe a playlist that the manager must expand rather than one
     * built directly. It decides loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    private LocalBroadcastManager broadcastManager;

    /**
     * Request to start track 0 once the service and playlist are ready; cleared after that
     * attempt.
     */
    private boolean autoPlayPending;

    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    /**
     * Text and scroll position of the info dialog, filled by showTrackInfo. They are written to
     * the saved state and restored in onCreate, so the dialog can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. Non-null marks a fetch in progress, and onCreate reads it
     * back from the saved state.
     */
    AudioItem infoItem;

    /**
     * Running fetch task, cancelled on destroy and when the progress dialog is cancelled.
     */
    TrackInfoTask infoTask;
    /**
     * Compared against a live stream's uri in isNewBadHtml; a match skips the metadata fetch.
     * Saved and restored under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Vibrant toolbar color from the palette swatch; onToolbarSwatchReady ignores -1.
     */
    private int toolbarColor;

    /**
     * Updated by progressUpdater and POSITION_CHANGED broadcasts, which skip the update while the
     * seek bar is null.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheListener;

    /**
     * Last status text, saved across recreation and shown again in onCreate.
     */
    private String statusText;

    /**
     * audioBinding is set before bindService so onStart does not bind again while a connection is
     * pending; audioBound is set once connected. playTrackAt binds whenever audioBound is false.
     * cacheStartRequested plays the same role as audioBinding for the cache service. onStop
     * unbinds when either flag of a pair is set and clears both.
     */
    private boolean audioBound;
    private boolean audioBinding;
    private boolean cacheBound;
    private boolean cacheStartRequested;

    // toggles the current time view on and off
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until the time view has been looked up.
            if (timeCurrentView != null) {
                if (blinkVisible)
                    timeCurrentView.setVisibility(View.VISIBLE);
                else
                    timeCurrentView.setVisibility(View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38486_activity_title);
    }

    /**
     * Yields "podcast_event"; callers drop the result and log with fixed strings.
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }


    @Override
    protected boolean isDetailActivity() {
        return false;
    }


    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }


    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int darkMutedColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
        }
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * Sets up the list, restores dialog and refresh state from the saved bundle and reads the
     * auto-play extra. It then either starts a playlist load or builds the playlist from resource
     * arrays. The load is skipped while the playlist manager is already loading, since its pending
     * broadcast will deliver the result.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All service replies arrive as local broadcasts, so the manager must exist before onStart
        // registers receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38486_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appLabelId == -1)
            appLabelId = AppUtils.getAppNameId(this);

        // restore saved state
        boolean gettingTrackInfo;
        // A restored infoItem means a fetch was in progress, so it counts as getting track info
        // even if the dialog flag was false.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status back on the title view.
            if (statusText != null)
                setStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        // check for a track to play right away
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // load or build the playlist
        if (!Podcast38486_PlaylistManager.isLoading(this)) {
            // Expandable playlists are loaded by the manager service and arrive later through
            // PLAYLIST_LOADED; the reply, not this call, sets the playlist field.
            playlistExpandable = playlistIsExpandable();
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start passes 86400000 ms, one day, as the maximum age of the
                // saved playlist file. While the info dialog is shown or its info is being
                // fetched, it passes 0.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Fixed playlist: the expander reads the four parallel track arrays and builds the
                // playlist at once, so the adapter can be set without waiting for a service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast38486/podcast_playlist_1015392_57219_38486";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Podcast38486_track_files,
                        R.array.Podcast38486_track_titles,
                        R.array.Podcast38486_track_descriptions,
                        R.array.Podcast38486_track_types);
                tracksExpander.type = Playlist.PlaylistType.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38486_Episode";
                playlist = tracksExpander.build();
                updateListAdapter();
            }
        } else {
            // While the manager is busy, a fresh launch still needs to know whether the refresh
            // action applies; a recreated activity already restored both flags from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = playlistIsExpandable();
            // A running expansion gets its spinner back. The spinner is stored as a pending
            // request when the menu does not exist yet.
            if (Podcast38486_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // Stream 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this
        // screen.
        setVolumeControlStream(3);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
                startRefreshProgress();
        } else {
            // Without the refresh action, refreshItem is cleared so startRefreshProgress only
            // stores its request.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }


    /**
     * Attaches the playlist to the list, restores the saved scroll position and, when the service
     * is bound, performs a pending auto-play. It is called after every playlist change, so the
     * adapter is created only once and later calls swap in the new playlist and cache.
     */
    private void updateListAdapter() {
        if (recyclerView == null)
            return;
        // show create new list adapter, or update existing
        if (recyclerView.getAdapter() == null) {
            // The cache service may still be null here; the cache connection hands it to the
            // adapter later.
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast38486));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null)
                    adapter.setCache(cacheService);
            }
        }

        // restore list position
        SharedPreferences pref;
        pref = getPreferences(Context.MODE_PRIVATE);
        if (pref != null) {
            // listIndex is written by savePlaybackState on pause and on refresh; it is 0 when
            // never saved.
            int listIndex = pref.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // check if we should start playing
        if (playlist != null && audioService != null) {
            // && binds tighter than ||, so playback starts when the service is stopped, or when it
            // is paused on a different playlist. Example: with the service paused on this same
            // playlist and autoPlayTrack 2, nothing plays, but the request is still dropped.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !isSamePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                        || audioService.isPaused()
                        && !isSamePlaylist)
                    playTrackAt(0);
            } else {
                // Without a pending request, both auto-play flags are already clear.
                return;
            }
            autoPlayPending = false;
        }
    }


    /**
     * Runs when the audio service binds. If the service has no tracks, it receives this playlist.
     * If it already plays the same playlist, this activity swaps in the service's instance, so the
     * list shows the service's current track and state. A different playlist in the service is
     * left alone. Either way, the cache sync restarts with the new service and any auto-play
     * request is carried out.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference
                    .get();
            audioBound = true;

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService
                        .getPlaylist();
                if (serviceList == null
                        || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // playerType 2 and auto-play are set together wherever this activity hands a
                    // playlist to the service.
                    audioService.playerType = 2;

                    audioService.setAutoPlay(true);
                } else if (playlist
                        .isSamePlaylist(serviceList)) {
                    playlist = serviceList;
                    audioService.playerType = 2;

                    audioService.setAutoPlay(true);

                    PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(serviceList);
                }
                if (cacheSyncTask != null)
                    cacheSyncTask.cancel(true);
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();

                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Rebuilds the menu so onPrepareOptionsMenu can show the go-to-current-track item now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };


    /**
     * Builds a PendingIntent that plays a track through AudioService; download-and-play passes it
     * to the cache service. It carries the track index, player type, playlist id, the manager's
     * action prefix and an optional title. It also carries a nested PendingIntent that asks the
     * playlist manager to load the JSON playlist file.
     */
    static PendingIntent createPlayIntent(Context context,
                                          Playlist playlist, int trackIndex, String text,
                                          int requestCode) {
        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context,
                AudioService.class);
        playIntent
                .putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
        if (playlist != null)
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38486_PlaylistManager.getActionPrefix());
        // An empty title is left out rather than sent.
        if (text != null && !text.isEmpty())
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", text);
        Intent loadIntent = Podcast38486_PlaylistManager.createLoadIntent(context,
                "Podcast38486_playlist.json");
        // RequestCodes.next() gives the nested intent its own request code, so it is not matched
        // to another pending intent for the same service.
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0));
        // The caller's requestCode keeps this PendingIntent distinct; with flags 0, an existing
        // matching PendingIntent would come back with its old extras.
        PendingIntent playPendingIntent = PendingIntent.getService(context,
                requestCode, playIntent, 0);
        return playPendingIntent;
    }


    /**
     * Builds the "listening to" text. Example: title "Ep 1", album "Show", artist "Ann" gives "Ep
     * 1 (Show, Ann) " followed by the url. Without a title, the url alone is used. With neither,
     * the result is empty, so callers can fall back to the app name.
     */
    private String buildTrackLabel(AudioItem item) {
        String label = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The title is wrapped in parentheses only when some metadata exists; a bare title
                // gets just a space and the uri.
                if (hasAlbum || hasArtist || hasYear) {
                    String extra = title + " (";
                    if (hasAlbum) {
                        extra += album;
                        if (hasArtist)
                            extra += ", " + artist;
                        // The date string goes through DateParser and is formatted as an
                        // abbreviated date in the device locale.
                        if (hasYear)
                            extra += ", " + DateUtils
                                    .formatDateTime(
                                            this,
                                            DateParser.parse(year)
                                                    .getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL
                                                    | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasArtist) {
                        extra += artist;
                        if (hasYear)
                            extra += ", "
                                    + DateUtils.formatDateTime(this,
                                    DateParser.parse(year)
                                            .getTime(),
                                    DateUtils.FORMAT_ABBREV_ALL
                                            | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasYear) {
                        extra += DateUtils.formatDateTime(this,
                                DateParser.parse(year).getTime(),
                                DateUtils.FORMAT_ABBREV_ALL
                                        | DateUtils.FORMAT_SHOW_DATE);
                    }
                    extra += ")";
                    title = extra;
                }
                // The uri always follows the title, with one space between.
                title += " ";
                title += item.uri;
                label = title;
            } else {
                // Without a title, the uri alone becomes the label, and an empty uri leaves the
                // label empty.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    label = item.uri;
                }
            }

        }
        return label.length() > 0 ? getString(R.string.listening_to, label) : "";
    }


    /**
     * Sets a track as ringtone, notification or alarm sound once storage write permission is held.
     * It records the request first, because the answer comes back later through the rationale
     * dialog or onRequestPermissionsResult, which read the stored values. setType is one of the
     * PERMISSION_REQUEST_WRITE_STORAGE codes and doubles as the permission request code.
     */
    private void setAsRingtoneWithPermission(int setType, int trackIndex) {
        // set code and type so we can try them again later after response
        permissionRequestCode = setType;
        // The track index is kept in the type field; onRequestPermissionsResult passes it back to
        // startSetRingtone as the index.
        permissionRequestType = trackIndex;

        // check for permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // yes - show a dialog and try again
                String message = getString(R.string.file_save_permission_request);

                // OK requests the permission with the stored code. The negative button reaches the
                // default case and clears the pending request, as cancelling the dialog does.
                DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK button
                                ActivityCompat.requestPermissions(Podcast38486.this,
                                        new String[]{
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                    }
                };

                showConfirmDialog(message, buttonClickListener, cancelListener);
            } else {
                // just request permission - no need to explain
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        setType);
            }

        } else {
            // we have permission - do the thing
            switch (setType) {
                // With permission already held, the code maps straight to the matching sound type.
                // The pending request is then cleared, since no callback will follow.
                case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE:
                    startSetRingtone(trackIndex, TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION:
                    startSetRingtone(trackIndex, TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_WRITE_STORAGE_ALARM:
                    startSetRingtone(trackIndex, TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }


    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }


    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum age
     * in milliseconds. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * triggers an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast38486_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                "Podcast38486_playlist.json");
        intent.putExtra(
                "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }


    /**
     * Called from the fetch callbacks, either with the fetched result or with
     * DownloadResult.empty() when there is nothing to add. The work is posted to the handler so
     * the dialogs change on the UI thread. It removes the progress dialog, refills the info fields
     * and shows the info dialog, and onPrepareDialog then copies the fields into its views.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // clear the item and download task
        clearTrackInfo();

        // update the dialog outcome
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);

                    // update the text view with the items
                    String nl = System.getProperty("line.separator");
                    // A real result adds the stream's current song under the item title, separated
                    // by a blank line. It also builds the status block, one entry per line: online
                    // or offline, current and unique listeners, peak, maximum and bitrate.
                    // Example: status 0 puts the offline string first.
                    if (result != null && result != DownloadResult.empty()) {
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + nl + nl
                                    + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        trackInfoShoutcast = getString(result
                                .status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + nl
                                + getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners)
                                + nl
                                + getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners)
                                + nl
                                + getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners)
                                + nl
                                + getString(
                                R.string.metadata_bitrate,
                                result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the saved scroll so the new text opens at the top.
                    updateTrackInfoViews();
                    // Set before showDialog, because onPrepareDialog fills the views only while
                    // this flag is true.
                    showingTrackInfo = true;

                    // show the dialog
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }


    /**
     * Drops the finished fetch, so onSaveInstanceState no longer records it.
     */
    void clearTrackInfo() {
        infoTask = null;
        infoItem = null;
    }


    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }


    /**
     * Nothing is kept aside before the info dialog: onSaveInstanceState writes the fields.
     */
    void prepareTrackInfoDialog() {
    }


    /**
     * Runs when the cache service binds. It selects the shared cache file, preloads this
     * playlist's cache file and hands the service to the adapter. It then restarts the sync task
     * so entry states match the files on storage. onStart repeats the file selection when the
     * service is already bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference
                    .get();
            cacheBound = true;

            // load the cache
            cacheService
                    .setCurrentFile("audio_cache.dat");
            cacheService
                    .preloadFile("Podcast38486_cache.dat");

            // mark the playlist as active if the audio service is playing it
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setAutoPlay(true);

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(cacheService);

            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Detaches the cache from the adapter so rows stop querying a service that is gone.
            cacheBound = false;
            cacheListener = null;
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setCache(null);
        }
    };


    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE.
     * The playlist broadcasts read that preference back with RepeatMode.valueOf, so loaded
     * playlists keep the chosen mode. A null or empty message shows no toast, which is how the
     * menu items call it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences settings = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            if (toastMessage != null && toastMessage.length() > 0) {
                if (toast == null)
                    toast = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
    }


    /**
     * Gives the shuffle mode for built, expanded and loaded playlists and for the shuffle
     * indicator.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }


    /**
     * Stores the first fully visible row, the playlist state name and its current index in the
     * activity's private preferences. It runs on pause and before a refresh, and updateListAdapter
     * reads listIndex back. Example: when no row is fully visible, the position is -1 and 0 is
     * stored instead.
     */
    private void savePlaybackState() {
        SharedPreferences pref;
        int listIndex;
        SharedPreferences.Editor editor;

        if (layoutManager != null) {
            listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                editor = pref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt(
                                "currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen. Prev, next
     * and the service receiver use it to decide whether to act on the service or the local
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService
                .getPlaylist());
    }


    /**
     * The text is stored before the view lookup, so it is saved even when the view is not found.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }


    /**
     * Handles the return from the system write-settings screen. If writing is now allowed and a
     * request is still pending, the sound flow resumes with the stored kind and track index;
     * otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestType != -1) {
                        setAsRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Records the request, then asks the user to open the system write-settings page for this
     * package; onActivityResult resumes it under code 50. Any button other than OK, or cancelling,
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(int setType, int trackIndex) {
        permissionRequestCode = setType;
        permissionRequestType = trackIndex;
        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // open settings
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                        startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, okListener, cancelListener);
    }


    /**
     * Makes the service play one track of this playlist. The index is set on the playlist first,
     * and the item comes from the adapter; without an item or a bound service, nothing is sent. A
     * position the cache has saved for the item's uri becomes the SEEK_TO extra. Example: a saved
     * value of 42000 is sent as SEEK_TO 42000, while -1 sends none.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast38486.this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                int savedPosition = cacheService
                        .getIndex(item.uri);
                if (savedPosition >= 0)
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO",
                            savedPosition);
            }
            startService(intent);

            // Forces setStatusText to look the title view up again.
            trackTitleView = null;

            // Binds with the same play intent only when no connection exists yet; audioBinding
            // marks the pending bind for onStop.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            }
        }
    }


    /**
     * Checks each precondition in turn and shows a toast for the first one that fails: external
     * storage mounted, a playlist, a valid index with an item, not a live stream and, for
     * ringtones, a phone. When all pass, SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void startSetRingtone(int trackIndex, int setType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {

                    // make sure it's not a live stream
                    if (item.type.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSetTypeLabel(setType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // a ringtone can't be set on a device without a phone
                    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE
                    // blocks, and only for the ringtone type, so notification and alarm sounds are
                    // still sent on devices without telephony.
                    boolean hasPhone = tm == null
                            || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!hasPhone && setType == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // start service to save ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE",
                            setType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getSetTypeLabel(setType)), Toast.LENGTH_LONG)
                .show();
    }


    /**
     * Maps TYPE_ALARM, TYPE_NOTIFICATION or TYPE_RINGTONE to its display name for toasts; any
     * other value throws IllegalArgumentException.
     */
    private String getSetTypeLabel(int setType) {
        int stringId;
        switch (setType) {
            case TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            case TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return getString(stringId);
    }


    /**
     * Settings.System.canWrite exists from API 23. Earlier versions have no such runtime check, so
     * true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= 23)
            canWriteSettings = android.provider.Settings.System
                    .canWrite(this);
        return canWriteSettings;
    }


    /**
     * Binds both services and registers the broadcast receivers each time the activity becomes
     * visible; onStop undoes all of it. The flags stop a second onStart from binding again while a
     * connection is pending.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // check player setting
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // start and bind to audio service
        if (!audioBound && !audioBinding) {
            audioBinding = true;
            // The connection callback does the rest of the audio setup once this bind completes.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        // start and bind to cache service
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START",
                    null, this.getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService
                    .setCurrentFile("audio_cache.dat");
            cacheService
                    .preloadFile("Podcast38486_cache.dat");
        }

        // register cache receiver
        if (cacheReceiver == null) {
            // Cache broadcasts cover status changes, finished or existing downloads, deletions,
            // loaded cache files, cancellations and errors, all handled by
            // AudioCacheServiceReceiver.
            IntentFilter filter = new IntentFilter(
                    "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                broadcastManager.registerReceiver(cacheReceiver,
                        filter);
        }

        // register audio service receiver
        if (audioServiceReceiver == null) {
            // Player broadcasts; AudioServiceReceiver ignores them unless the service plays this
            // playlist.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver,
                        filter);
        }

        // register set ringtone service receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
        }

        // register playlist receiver
        if (playlistReceiver == null) {
            // Playlist manager replies to load, expand and save requests, plus its errors.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver,
                        filter);
        }

    }

    /**
     * Tears down what onStart set up, in an order that matters. The playlist is saved first, and
     * the sync task is cancelled before the services go. The cache state is saved while
     * cacheService still refers to the bound service, before it is set to null.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable playlists are saved here unless the manager is already saving, which avoids a
        // second save request.
        if (playlistExpandable && !Podcast38486_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // stop cache sync
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // stop from listening to audio service
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }

        // stop from listening to cache
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache(null);

        // save cache status then stop listening to cache service
        AudioCacheService.saveCache(this, cacheService);
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }

        // unregister receivers
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager
                    .unregisterReceiver(audioServiceReceiver);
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

        // clear to free memory
        trackTitleView = null;
        seekBar = null;

        // disable refresh spinning
        stopRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll position and playback state whenever the activity leaves the
        // foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {

    }

    /**
     * On return from the stopped state, an expandable playlist is refreshed according to the
     * manager's last recorded status. EXPANDED expands again, and SAVED reloads the file with a
     * one-day age limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // check for the playlist expanding
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus status = Podcast38486_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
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

    /**
     * Writes the fields that onCreate reads back under the same keys. The info dialog's scroll
     * position is read from its live ScrollView only while the dialog is showing; otherwise the
     * key is absent and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (infoItem != null)
            outState.putParcelable("GettingTrackInfo",
                    infoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY",
                        trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels the info fetch and clears the pending item and the service reference before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents and need only
     * a bound service. Prev and next drive the service only while it plays this playlist;
     * otherwise they move the local playlist's current index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        // Play always hands this playlist to the service and starts at the
                        // playlist's current index, or at 0 when there is no playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;

                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra(
                                "com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex()
                                        : 0);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast",
                                "Play", "Podcast38486"
                        );
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(
                                audioService.getPauseAction(),
                                null, Podcast38486.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null, Podcast38486.this,
                                audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, Podcast38486.this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null, Podcast38486.this,
                                audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // shuffle is not switchable here; only the message is looked up
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        getString(R.string.audio_shuffle_is_on);
                    } else {
                        getString(R.string.audio_shuffle_is_off);
                    }
                    break;
                case R.id.indicator_repeat:
                    // Each tap moves one step through OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                    // with a toast naming the new mode. A missing playlist or mode counts as OFF.
                    // Example: ONE_TRACK becomes ALL_TRACKS with the repeating_all_songs message.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                            ? playlist.repeatMode : Playlist.RepeatMode.OFF;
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
                        default:
                            break;
                    }
                    break;
            }
        }
    }


    /**
     * Opens the episode screen for a row. Negative positions, such as RecyclerView's NO_POSITION
     * of -1, are ignored. The playlist is published as the manager's current playlist before
     * launch, and the launch is handed to AdManager.showInterstitial wrapped in an
     * ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0)
            return;
        Intent intent = new Intent(this, Podcast38486_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38486_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }


    /**
     * Shows go-to-current-track only while the bound service plays this playlist and the
     * playlist's current index is not -1. The same test guards the action in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu
                .findItem(R.id
                        .goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean playing = playlist
                        .isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist
                        .getCurrentIndex();
                if (playing && currentIndex != -1)
                    enabled = true;
            }
            menuItem.setVisible(enabled);
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Handles the toolbar actions. Anything left unhandled falls to the base class, including both
     * shuffle items and the repeat items when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Intent intent;

        handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                boolean opened = false;
                if (playlist != null && audioService != null) {
                    boolean playing = playlist
                            .isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (playing && currentIndex != -1) {
                        opened = true;
                        intent = new Intent(this,
                                Podcast38486_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX",
                                currentIndex);
                        Podcast38486_PlaylistManager
                                .setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                }
                if (!opened)
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            // Refresh saves the scroll position first, then asks the manager to rebuild the
            // playlist; the result arrives as PLAYLIST_EXPANDED.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast",
                        "Refresh", "Podcast38486");
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                else
                    handled = false;
                break;
            // While the service is active, the share text is listening_to with the now-playing
            // text (unless it equals the no_track string), followed by the current item's uri.
            // Otherwise buildTrackLabel labels the playlist's current item. Example: now playing
            // "Ep 1" gives listening_to for "Ep 1", a space and the uri. An empty result falls
            // back to listening_to with the app name.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null
                            && title.length() > 0
                            && !title
                            .equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to,
                                title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += item2.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        listeningTo = buildTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to, AppUtils
                            .getAppName(this, appLabelId));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                // shuffle mode can't be changed here
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(),
                            null, Podcast38486.this,
                            audioService.getClass());
                    startService(intent);
                }
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }

        return true;
    }


    /**
     * Builds the long-press menu for one row. Every item's id is the row position, which
     * onContextItemSelected reads back as the track index. Playback and cache items are added only
     * while the cache service is bound; the share item depends only on shareAllowed.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null
                && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean isCurrentItem;


                // stream
                if (item != null && item.isRemote() && !item.isLocalFile()
                        && !cacheService.isInCache(item.uri)) {

                    // download and play
                    if (downloadEnabled) {
                        boolean canDownload;
                        String url = item.uri;
                        if (cacheService != null) {
                            CacheItem.CacheStatus status = cacheService
                                    .getStatus(url);
                            // Download is offered unless the item is queued, downloading,
                            // downloaded or playing; download-and-play is also held back while it
                            // is streaming.
                            canDownload = status != CacheItem.CacheStatus.QUEUED
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                        } else {
                            canDownload = false;
                        }
                        if (canDownload) {
                            if (cacheService
                                    .getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(
                                        CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY,
                                        position,
                                        0,
                                        R.string.audio_context_menu_download_and_play);
                            }

                            // download
                            menu.add(CONTEXT_MENU_GROUP_DOWNLOAD, position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }

                    // cancel download
                    String url = item.uri;
                    boolean canCancelDownload;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService
                                .getStatus(url);
                        // Cancel is offered only while the item is downloading.
                        canCancelDownload = status == CacheItem.CacheStatus.DOWNLOADING;
                    } else {
                        canCancelDownload = false;
                    }
                    if (canCancelDownload) {
                        menu.add(CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD,
                                position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }

                    // stream
                    boolean canStream;
                    url = item.uri;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService
                                .getStatus(url);
                        // Streaming is offered unless the item is already streaming, downloading,
                        // downloaded or playing.
                        canStream = status != CacheItem.CacheStatus.STREAMING
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED
                                && status != CacheItem.CacheStatus.PLAYING;
                    } else {
                        canStream = false;
                    }
                    if (canStream) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY,
                                position, 0,
                                R.string.audio_context_menu_stream);
                    }

                    // set pause or stop status
                    isCurrentItem = audioService != null
                            && playlist
                            .isSamePlaylist(audioService
                                    .getPlaylist())
                            && playlist.isCurrentIndex(position);

                    // pause
                    if (isCurrentItem
                            && audioService.isPlaying())
                        menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);

                    // stop
                    if (isCurrentItem
                            && (audioService.isPlaying() || audioService
                            .isPaused())) {
                        menu.add(CONTEXT_MENU_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);

                        // rewind
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }

                    } else if (cacheService.getIndex(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else {

                    // Cached or local item. The playback state comes from the playlist, into which
                    // syncServicePlaylist copies the service's state. Play is shown unless this
                    // row is current and Playing; pause needs Playing or Preparing, and stop
                    // anything but Stopped.
                    isCurrentItem = audioService != null
                            && playlist
                            .isSamePlaylist(audioService
                                    .getPlaylist())
                            && playlist.isCurrentIndex(position);

                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!isCurrentItem
                            || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CONTEXT_MENU_GROUP_PLAY_FROM_CACHE, position, 0,
                                R.string.audio_context_menu_play);
                    }

                    // set pause or stop status
                    if (isCurrentItem) {

                        // pause
                        if (playbackState == AudioService.PlaybackState.Playing
                                || playbackState == AudioService.PlaybackState.Preparing)
                            menu.add(CONTEXT_MENU_GROUP_PAUSE, position, 0,
                                    R.string.audio_context_menu_pause);

                        // stop
                        if (playbackState != AudioService.PlaybackState.Stopped)
                            menu.add(CONTEXT_MENU_GROUP_STOP, position, 0,
                                    R.string.audio_context_menu_stop);

                        // rewind
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
                                    R.string.audio_context_menu_rewind);
                        }

                    } else if (cacheService.getIndex(item.uri) > 0) {
                        menu.add(CONTEXT_MENU_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }

                    // delete from cache
                    if (item != null
                            && cacheService.isInCache(item.uri)) {
                        menu.add(CONTEXT_MENU_GROUP_DELETE, position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }

            // share
            if (shareAllowed)
                menu.add(CONTEXT_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);

        }
    }


    /**
     * Runs the chosen context action. The item id is the track position, and the group id picks
     * the action; id -1 and unknown groups fall to the base class. The info group is handled
     * apart: it records the item and shows the progress dialog, and preparing that dialog starts
     * the fetch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId;
        Intent intent;
        int trackIndex;
        String messageText;

        trackIndex = item.getItemId();
        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        groupId = item.getGroupId();
        if (groupId != CONTEXT_MENU_GROUP_INFO) {
            switch (groupId) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // Each sound kind needs write-settings access first. Without it, the request
                    // is parked and the user is sent to settings, and onActivityResult resumes it.
                    if (ringtoneAllowed) {

                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(
                                    PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE,
                                    trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION:
                    if (notificationAllowed) {

                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(
                                    PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION,
                                    trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM:
                    if (alarmAllowed) {

                        if (canWriteSettings()) {
                            setAsRingtoneWithPermission(
                                    PERMISSION_REQUEST_WRITE_STORAGE_ALARM,
                                    trackIndex);
                        } else {
                            requestWriteSettingsPermission(
                                    PERMISSION_REQUEST_WRITE_STORAGE_ALARM,
                                    trackIndex);
                        }
                    }
                    break;

                case CONTEXT_MENU_GROUP_SHARE:
                    // Shares the chosen track's label, or listening_to with the app name when
                    // buildTrackLabel returns an empty string.
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist
                                    .getItem(trackIndex);
                            if (audioItem != null) {
                                messageText = buildTrackLabel(audioItem);
                                if (messageText.length() == 0)
                                    messageText = getString(R.string.listening_to,
                                            AppUtils.getAppName(this, appLabelId));

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, messageText);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_PLAY_FROM_CACHE:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38486");
                    break;
                case CONTEXT_MENU_GROUP_PAUSE:
                    // Pause and stop act only when the row is the service's current track in this
                    // playlist; otherwise the tap does nothing.
                    if (audioService != null && playlist != null
                            && playlist
                            .isSamePlaylist(audioService
                                    .getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;

                        audioService.setAutoPlay(true);
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null && playlist != null
                            && playlist
                            .isSamePlaylist(audioService
                                    .getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.playerType = 2;

                        audioService.setAutoPlay(true);
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewind resets the saved position in the cache to 0; for the service's current
                // track it also seeks the player to 0. Either path redraws the list so the row
                // loses its progress.
                case CONTEXT_MENU_GROUP_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isMediaPlayer = playlist
                                .isSamePlaylist(audioService
                                        .getPlaylist())
                                && playlist.isCurrentIndex(trackIndex);

                        if (isMediaPlayer) {
                            audioService.playerType = 2;

                            audioService.setAutoPlay(true);

                            // reset position and get it to save it
                            audioService.seekTo(0);

                            if (cacheService != null)
                                cacheService.setIndex(
                                        playlist.getUri(trackIndex), 0);

                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setIndex(playlist.getUri(trackIndex), 0);

                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Download and play needs a remote, non-live item. A fresh request code keeps each
                // play PendingIntent distinct. With the cache bound, the download starts directly
                // with that intent; otherwise a DOWNLOAD intent carrying AUTOPLAY and the pending
                // intent starts the cache service.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playPendingIntent = createPlayIntent(
                                    this, playlist, trackIndex, audioItem.title,
                                    requestCode);
                            if (playPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(audioItem.uri,
                                            false, true, playPendingIntent);
                                } else {
                                    intent = new Intent(
                                            "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                            null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(
                                            "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra(
                                            "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                                            true);

                                    // play intent for the service to start after downloading
                                    intent.putExtra(
                                            "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast38486");
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Plain download takes the same two routes as above but without auto-play.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote()
                                && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri,
                                        false);
                            } else {
                                intent = new Intent(
                                        "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; there is no intent route for it.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(
                                    audioItem.uri);
                        }
                    }
                    break;
                // Delete goes through the bound service or, when it is unbound, through a DELETE
                // intent that starts it.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                intent = new Intent(
                                        "com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra(
                                        "com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                        audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            // The item is stored as infoItem before the progress dialog shows. onSaveInstanceState
            // keeps it, so a recreated activity knows a fetch was pending.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    infoItem = audioItem;

                    showDialog(DIALOG_TRACK_INFO_PROGRESS);
                }
            }
        }

        return true;
    }


    /**
     * Creates the two managed dialogs; the activity keeps and reuses them and calls
     * onPrepareDialog before every show. removeDialog discards the progress dialog, so the next
     * show builds it again.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:

                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog and onSaveInstanceState can reach the views
                // after creation.
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);

                // build the dialog
                AlertDialog.Builder dialogBuilder;
                dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                        // Clearing the flag stops the dialog from being restored
                                        // after recreation.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                return dialogBuilder.create();
            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling while a fetch runs stops the task and forgets the item. The dialog is
                // removed so the next request creates a fresh one.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }


    /**
     * True when the uri is present and differs from lastBadHtml. Example: when lastBadHtml equals
     * a stream's uri, this returns false, and onPrepareDialog shows the item's own title and
     * description without fetching.
     */
    private boolean isNewBadHtml(String htmlData) {
        return htmlData != null && !htmlData.equals(lastBadHtml);
    }


    /**
     * showDialog calls this before each show. It fills the info dialog from the trackInfo fields,
     * or starts the fetch when the progress dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        ScrollView scrollView;
        AudioItem item;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are copied only while showingTrackInfo is true and the view exists. Each
                // section's heading, divider line and text are shown when its text is non-empty
                // and set to GONE otherwise, so empty sections take no space.
                if (showingTrackInfo && trackInfoView != null) {
                    // text title
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        // An empty title falls back to track_has_no_title.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }

                    // artist
                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView
                            .findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // metadata album
                    heading = trackInfoView
                            .findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // metadata year
                    heading = trackInfoView
                            .findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // shoutcast
                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView
                            .findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    // description
                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView
                            .findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null)
                            heading.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // scroll to previous position
                            scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView sv = scrollView;
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text. trackInfoScrollY is 0 for fresh info and the saved
                                // offset after recreation.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        sv.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null)
                            heading.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            // Chooses the fetch by item kind. Live streams get a metadata fetch unless their uri
            // equals lastBadHtml; assets are read through an AssetFileDescriptor; other items go
            // to StreamInfoTask. The last two report through TrackInfoCallback, and showTrackInfo
            // is then called with an empty result, so the dialog shows the item's own title and
            // description.
            case DIALOG_TRACK_INFO_PROGRESS:
                item = infoItem;
                if (item != null) {
                    final AudioItem audioItem = item;
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            infoItem = item;
                            Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(audioItem, result);
                                }
                            };
                            // Kept in infoTask so cancellation and onDestroy can stop it; its
                            // listener passes the fetched result to showTrackInfo.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(listener);
                            infoTask = fetchTask;
                            fetchTask.execute(item.uri);

                        } else {
                            // use last one
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {

                        infoItem = item;

                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                showTrackInfo(audioItem, DownloadResult.empty());
                            }
                        };

                        // choose to read from the assets or download
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            infoTask = assetTask;
                            // start the fetch task
                            try {
                                AssetFileDescriptor assetFileDescriptor;
                                String assetPath = item.uri;
                                // A playlist folder, when set, prefixes the asset path. Example:
                                // folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3"; with an
                                // empty folder, "ep1.mp3" is opened.
                                String playlistFolder = playlist.folder;
                                String uriStr = null;
                                if (playlistFolder != null
                                        && !"".equals(playlistFolder))
                                    uriStr = playlistFolder + "/" + assetPath;
                                else
                                    uriStr = assetPath;
                                assetFileDescriptor = getAssets().openFd(uriStr);
                                assetTask
                                        .execute(assetFileDescriptor);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // clear the item and download task
                                infoTask = null;
                                infoItem = null;

                                // update the dialog outcome
                                if (handler != null) {
                                    // When the asset cannot be opened, the fetch state is cleared,
                                    // and on the UI thread the progress dialog closes and a toast
                                    // names the uri.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            String infoMsg = "Exception getting track info for track "
                                                    + audioItem.uri;
                                            Toast.makeText(Podcast38486.this,
                                                    infoMsg,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // fall back to downloader
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            infoTask = streamTask;

                            // start the fetch task
                            streamTask
                                    .execute(item.uri);
                        }

                    }
                } else {
                    // With no stored item, the progress dialog is closed and an error toast is
                    // shown.
                    if (handler != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(Podcast38486.this, "Could not get track info!",
                                        Toast.LENGTH_LONG).show();
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                }
                break;
        }
    }


    /**
     * Playlist.isExpandable decides from the track types and files arrays whether the manager must
     * expand the playlist.
     */
    private boolean playlistIsExpandable() {
        return Playlist.isExpandable(Podcast38486.this,
                R.array.Podcast38486_track_types,
                R.array.Podcast38486_track_files);
    }


    /**
     * Asks the playlist manager to rebuild the playlist from the four track arrays and to save it
     * to the JSON file afterwards. Before the request, a playlist built with the same id, type,
     * modes and item class, without adding the track arrays, is published as the manager's current
     * playlist. The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Podcast38486_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(
                this);
        expander.id = "Podcast38486/podcast_playlist_1015392_57219_38486";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38486_Episode";
        Podcast38486_PlaylistManager
                .setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38486_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38486_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38486_track_descriptions);
        intent.putExtra(
                "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38486_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                "Podcast38486_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }


    /**
     * Shows the spinner by expanding the refresh item's action view. Without the item,
     * refreshSpinning records the request, and onCreateOptionsMenu starts the spinner once the
     * item exists.
     */
    private void startRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // set flag for later
            refreshSpinning = true;
        }
    }


    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }


    /**
     * The manager saves the playlist published as current, so it is set before the SAVE request
     * starts the service.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.action.SAVE",
                null, this, Podcast38486_PlaylistManager.class);
        saveIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                "Podcast38486_playlist.json");
        Podcast38486_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    // hands a newly loaded playlist to the audio service, keeping the service's current track
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service and a new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service's playlist differs from this screen's but is the same playlist
                // as the new one, the current index carries over. The service's own index is kept
                // when it still points at the item being played. Otherwise the new list is
                // searched for the playing item, first as an item and then by uri. Example:
                // service index -1 and the current item found at 5 give index 5.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service holding some other playlist is left alone.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The service's playback state is copied so the context menu sees the real state.
                newPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }


    /**
     * True only with a bound cache, a non-empty name and an existing file at the cache's path for
     * that name.
     */
    private boolean cachedFileExists(String fileName) {
        AudioCacheService cache = cacheService;
        return cache != null && fileName != null && fileName.length() > 0
                && new File(cache.getFilePath(fileName)).exists();
    }


    /**
     * Reconciles the cache entries of this playlist's items with the files on storage, off the UI
     * thread. It returns whether anything changed, so onPostExecute redraws only then. It checks
     * isCancelled before each item, because a new sync or onStop can cancel it at any time.
     */
    final class CacheSyncTask extends AsyncTask {
        @Override
        protected Object doInBackground(Object... params) {
            // The service field is read once into a local, so the whole run uses one instance even
            // if onStop clears the field.
            final AudioCacheService cacheService = Podcast38486.this.cacheService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean isExternalStorageMounted = StorageUtils
                        .isExternalStorageReadable();
                boolean isExternalStorageWritable = StorageUtils
                        .isExternalStorageAvailable();
                CacheItem.CacheStatus status;
                AudioItem item;
                String localUri;
                boolean isPlayerPlaying, isCurrentItem;
                // With the audio service bound, entry states are also aligned with what the player
                // is doing; the else branch only reconciles files.
                if (audioService != null) {
                    isPlayerPlaying = playlist
                            .isSamePlaylist(
                                    audioService
                                            .getPlaylist());
                    // When the service plays another playlist, an empty item is compared instead,
                    // so no row counts as current.
                    AudioItem audioItem = isPlayerPlaying ? audioService
                            .getCurrentItem() : AudioItem.empty();

                    int nItems = playlist.size();

                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled())
                            break;
                        item = playlist.getItem(i);
                        if (item != null) {
                            localUri = item.uri;
                            isCurrentItem = item.isSameAs(audioItem);

                            if (cacheService.hasEntry(localUri)) {
                                CacheItem cacheItem = cacheService
                                        .getItem(localUri);
                                // A kept entry loses its keep flag when storage is unreadable or
                                // its file is gone. A DOWNLOADED entry becomes kept when its file
                                // exists and drops to NONE when it does not.
                                if (cacheItem.keepCached) {
                                    if (!(isExternalStorageMounted
                                            && cachedFileExists(cacheItem.fileName))) {
                                        cacheService.setKeepCached(localUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (isExternalStorageMounted
                                            && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setKeepCached(localUri, true);
                                    } else {
                                        cacheService
                                                .setStatus(localUri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }

                                status = cacheItem.status;

                                // Queued downloads are restarted when storage is writable, but
                                // only for remote, non-live items.
                                if (isExternalStorageWritable
                                        && status == CacheItem.CacheStatus.QUEUED) {

                                    if (item.isRemote() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri,
                                                false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING
                                        || status == CacheItem.CacheStatus.STREAMING)
                                        && (!isPlayerPlaying || !isCurrentItem)) {
                                    cacheService.setStatus(localUri,
                                            CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // this is now playing - fix pause, stop,
                            // streaming, etc.
                            if (isPlayerPlaying && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService
                                                .setStatus(localUri,
                                                        CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService
                                                .setStatus(localUri,
                                                        CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(localUri,
                                            CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }

                            }
                        }
                    }
                } else {
                    // Without a player, only file presence is checked. Kept entries whose file
                    // exists and entries that are not DOWNLOADED are skipped; every other entry is
                    // updated and counts as a change.
                    int nItems = playlist.size();

                    for (int i = 0; i < nItems; i++) {
                        if (isCancelled())
                            break;
                        item = playlist.getItem(i);
                        if (item != null) {
                            localUri = item.uri;

                            if (cacheService.hasEntry(localUri)) {
                                CacheItem cacheItem = cacheService
                                        .getItem(localUri);
                                if (cacheItem.keepCached) {
                                    if (isExternalStorageMounted
                                            && cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepCached(localUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isExternalStorageMounted
                                            && cachedFileExists(cacheItem.fileName)) {
                                        cacheService.setKeepCached(localUri, true);
                                    } else {
                                        cacheService
                                                .setStatus(localUri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }


        @Override
        protected void onPostExecute(Object result) {
            // A cancelled task never redraws, even if it changed entries.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }


    /**
     * Moves the seek bar and time text to the service's position, then reschedules itself on the
     * seek bar every 1000 ms while the service is playing; once playback stops, it stops
     * repeating. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService
                            .getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView
                                    .setText(TimeFormatter.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (timeCurrentView == null) {
                            timeCurrentView = (TextView) findViewById(R.id.time_current);
                        }
                        if (timeCurrentView != null) {
                            timeCurrentView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };


    /**
     * Both ringtone replies are received but need no action on this screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }


    /**
     * Applies playlist manager replies. A loaded or expanded playlist replaces the current one,
     * takes the stored repeat mode and the current shuffle mode, and is synced into the service
     * and shown. A missing saved playlist triggers an expansion, and an expansion error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean loadCurrentPlaylist;
            Playlist loadedPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the playlist field is replaced. The service is handed the new
                // playlist afterwards when it has none or when it holds the same playlist as the
                // old one.
                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                        .isSamePlaylist(playlist)))
                    loadCurrentPlaylist = true;
                else
                    loadCurrentPlaylist = false;
                // valueOf needs the stored text to be a RepeatMode name, as setRepeatMode writes
                // it; OFF is the default when nothing is stored.
                repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getShuffleMode();
                loadedPlaylist = Podcast38486_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the stored repeat mode (OFF when none is stored)
                    // and the current shuffle mode, whatever was stored in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    // A loaded playlist is saved back with its new modes. The expanded case below
                    // does not save, since expandPlaylist already sent SAVE_AFTER_EXPANDING true.
                    savePlaylist();

                    if (loadCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // There is no saved playlist to load, so it is rebuilt from the track arrays.
                Podcast38486.this.expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {

                if (audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist()
                        .isSamePlaylist(playlist)))
                    loadCurrentPlaylist = true;
                else
                    loadCurrentPlaylist = false;
                repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                shuffleMode = getShuffleMode();
                loadedPlaylist = Podcast38486_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    updateListAdapter();

                    if (loadCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                stopRefreshProgress();
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusValue = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // valueOf requires the extra to be a PlaylistStatus name. Only ERROR_EXPANDING
                    // gets a reaction: it stops the spinner that the expand request started.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusValue);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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
     * Reacts to cache service broadcasts: it redraws rows, shows toasts for deletions and errors,
     * and restarts the sync when one of this screen's cache files has loaded.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            RecyclerView.Adapter adapter;

            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {

                String uri = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED"
                    .equals(action)) {

                String uri = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    // The deletion toast appears only when the uri belongs to this playlist.
                    int index = playlist.indexOfUri(uri);
                    if (index != -1) {

                        Toast.makeText(Podcast38486.this, R.string.downloaded_file_deleted,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED"
                    .equals(action)) {

                String filename = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                // Only the two files this screen selected trigger a new sync, and the previous
                // sync is cancelled first so only one runs.
                if (filename != null
                        && (filename.equals("audio_cache.dat")
                        || filename
                        .equals("Podcast38486_cache.dat"))) {
                    if (cacheSyncTask != null)
                        cacheSyncTask.cancel(true);
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();

                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String messageText = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (messageText != null && messageText.length() > 0) {
                    Toast.makeText(Podcast38486.this, messageText, Toast.LENGTH_LONG)
                            .show();
                }
            }
        }
    }


    /**
     * Applies player broadcasts to this screen, but only while the service plays this playlist;
     * others are ignored before the action is even compared.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED"
                    .equals(action)) {
                String state = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent
                        .getIntExtra(
                                "com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE",
                                0);
                // Any state change redraws the rows so their playing and paused markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates move the seek bar and time text only when a seek bar is
                // attached.
                if (seekBar != null) {
                    int position = intent
                            .getIntExtra(
                                    "com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION",
                                    0);
                    seekBar.setProgress(position);

                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView) findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        timeCurrentView.setText(TimeFormatter
                                .formatMillis(position));
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED"
                    .equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR"
                    .equals(action)) {
                String messageText = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                // Player errors replace the status text, which is also saved across recreation.
                if (messageText != null) {
                    Podcast38486.this.setStatusText(messageText);
                }

            }
        }
    }


    /**
     * Finishes a storage permission request. The request code is the set kind, and the stored type
     * field holds the track index, so a grant starts SetRingtoneService for that track with the
     * matching type. A denial does nothing. Other codes go to the base class, and the pending
     * request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_WRITE_STORAGE_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestType,
                            TYPE_RINGTONE);
                }
                break;

            }
            case PERMISSION_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestType,
                            TYPE_NOTIFICATION);
                }
                break;

            }
            case PERMISSION_REQUEST_WRITE_STORAGE_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(permissionRequestType,
                            TYPE_ALARM);
                }
                break;

            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }
}
