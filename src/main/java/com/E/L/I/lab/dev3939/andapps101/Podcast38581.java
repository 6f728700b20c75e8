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
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The list adapter is given this activity as its episode-click and context-menu listener, and the
 * player buttons call onClick; all of them act on the playlist, audioService and cacheService
 * fields.
 */
public class Podcast38581 extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {
    /**
     * Action and extra keys for intents built in createPlayPendingIntent, onClick and playTrack
     * and sent to AudioService.
     */
    private final static String ACTION_PLAY =
            "com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY";
    private final static String EXTRA_TRACK_INDEX =
            "com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX";
    private final static String EXTRA_PLAYLIST_ID =
            "com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID";
    private final static String EXTRA_PLAYLIST_MANAGER_PREFIX =
            "com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX";
    private final static String EXTRA_TITLE =
            "com.E.L.I.lab.dev3939.andapps101.extra.TITLE";
    private final static String EXTRA_PLAYLIST_LOAD_INTENT =
            "com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT";
    private final static String EXTRA_PLAYER_TYPE =
            "com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE";

    /**
     * Builds a service PendingIntent that plays trackIndex of the playlist, for a later sender
     * such as the cache service after a download-and-play finishes. The intent carries the track
     * index, the player type, the playlist id when there is a playlist, the manager's action
     * prefix, the title when it is not empty, and a second PendingIntent that asks the playlist
     * manager to load this podcast's JSON file.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                  int trackIndex, String title,
                                                  int requestCode)
    {
        Class<?> dest = AudioService.class;
        Intent intent = new Intent(ACTION_PLAY, null, context, dest);
        intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
        intent.putExtra(EXTRA_PLAYER_TYPE, EXTERNAL_PLAYER);
        // A null playlist leaves out the id extra but still yields a working intent with the track
        // index.
        if (playlist != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        }
        String prefix = Podcast38581_PlaylistManager.getActionPrefix();

        intent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, prefix);
        if (title != null && !title.isEmpty()) {
            intent.putExtra(EXTRA_TITLE, title);
        }
        // Same file name that loadPlaylist, refreshPlaylist and savePlaylist give the manager, so
        // the nested load intent reads the list this activity saves.
        String filename = "Podcast38581_playlist.json";
        Intent loadIntent = Podcast38581_PlaylistManager.createLoadIntent(context, filename);
        // The nested PendingIntent takes its own request code from RequestCodes.next(), so it
        // cannot match and reuse an older load PendingIntent, whose extras would otherwise be
        // kept.
        intent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT,
                PendingIntent.getService(context, RequestCodes.next(),
                        loadIntent, 0));
        // Flags 0 set neither FLAG_UPDATE_CURRENT nor FLAG_CANCEL_CURRENT, so if a PendingIntent
        // with the same request code and an equal intent exists, the system returns it with its
        // old extras; callers pass a fresh code from RequestCodes.next() for this reason.
        int type = 0;
        return PendingIntent.getService(context, requestCode, intent, type);
    }

    /**
     * Context-menu group ids carry the action and the item id carries the playlist position;
     * onContextItemSelected switches on the group and reads the position back from the item id.
     */
    static final private int CONTEXT_GROUP_SET_RINGTONE = 1;
    static final private int CONTEXT_GROUP_SET_NOTIFICATION = 2;
    static final private int CONTEXT_GROUP_SET_ALARM = 3;
    static final private int CONTEXT_GROUP_SHARE = 4;
    static final private int CONTEXT_GROUP_TRACK_INFO = 6;
    /**
     * Groups tied to cache and playback start above this base, for example CONTEXT_GROUP_DELETE is
     * 10 + 9 = 19, so they stay apart from the sound, share and info groups 1 to 6.
     */
    static final private int CONTEXT_GROUP_BASE = 10;
    static final private int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = CONTEXT_GROUP_BASE + 1;
    static final private int CONTEXT_GROUP_DOWNLOAD = CONTEXT_GROUP_BASE + 2;
    static final private int CONTEXT_GROUP_CANCEL_DOWNLOAD = CONTEXT_GROUP_BASE + 3;
    static final private int CONTEXT_GROUP_STREAM = CONTEXT_GROUP_BASE + 4;
    static final private int CONTEXT_GROUP_PLAY = CONTEXT_GROUP_BASE + 5;
    static final private int CONTEXT_GROUP_PAUSE = CONTEXT_GROUP_BASE + 6;
    static final private int CONTEXT_GROUP_STOP = CONTEXT_GROUP_BASE + 7;
    static final private int CONTEXT_GROUP_REWIND = CONTEXT_GROUP_BASE + 8;
    static final private int CONTEXT_GROUP_DELETE = CONTEXT_GROUP_BASE + 9;

    /**
     * Request codes passed to the runtime permission request and stored in pendingRequestCode;
     * onRequestPermissionsResult and handleStoragePermission map each one to a sound type.
     */
    static final private int REQUEST_RINGTONE = 1;
    static final private int REQUEST_NOTIFICATION = 2;
    static final private int REQUEST_ALARM = 3;

    /**
     * Sound types sent to SetRingtoneService; they match the values of RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, and getSoundTypeName throws for any other
     * value.
     */
    static final private int RINGTONE_TYPE_RINGTONE = 1;
    static final private int RINGTONE_TYPE_NOTIFICATION = 2;
    static final private int RINGTONE_TYPE_ALARM = 4;

    /**
     * Ids for managed dialogs: onCreateDialog builds them, onPrepareDialog fills dialog 2 and
     * starts the fetch behind dialog 3 each time one is shown.
     */
    static final private int DIALOG_SHOW_TRACK_INFO = 2;
    static final private int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * about the "material" parent.
     */
    private static AndromoActivity.NavigationChecker navigationChecker =
            new AndromoActivity.NavigationChecker();

    static final private int EXTERNAL_PLAYER = 2;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; each name must match
     * on both sides or the restored value is null or false.
     */
    static final private String STATE_STATUS_TEXT = "StatusText";

    private final static String TRACK_INFO_TITLE = "TrackInfoTitle";
    private final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private final static String TRACK_INFO_YEAR = "TrackInfoYear";
    private final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private final static String GETTING_TRACK_INFO = "GettingTrackInfo";
    static final private String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    static final private String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final private String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final private String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";

    static final private String STATE_LAST_BAD_HTML = "LastBad7Html";

    /**
     * Static and true; while set, the context menu may offer download items for remote episodes
     * that are not cached yet.
     */
    private static boolean allowCacheUpdates = true;

    /**
     * Set in onServiceConnected and cleared in onDestroy; every handler null-checks it because
     * clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheStarted is set when onStart starts and binds the cache service and cacheBound when the
     * connection arrives; onStop clears both so the next onStart binds again.
     */
    private boolean cacheBound;
    private boolean cacheStarted;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Holds only the newest status task; each bind or LOADED broadcast replaces it, and onStop
     * cancels just the one held here.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Content view of the track info dialog, kept so onPrepareDialog and onSaveInstanceState can
     * find its text and scroll views.
     */
    private View trackInfoView;
    /**
     * Track info shown by dialog 2; these fields and the scroll offset are saved and restored so
     * the dialog can be rebuilt after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info is being fetched; it is saved in the bundle, so a restored progress
     * dialog reaches onPrepareDialog again and restarts the fetch for the same item.
     */
    AudioItem pendingTrack;
    /**
     * Running fetch task, kept so cancelling the progress dialog or destroying the activity can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from any thread is seen by the main thread; isNewBadHtml compares
     * against it and it is saved in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list the manager must expand; it decides whether
     * the activity loads, refreshes and saves through the manager service.
     */
    private boolean playlistExpandable;
    /**
     * Request to play track 0 once both a playlist and the service exist; onCreate clears it and
     * updateAdapter or onServiceConnected consumes it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item exists only after onCreateOptionsMenu runs with needRefresh set;
     * before that, startRefreshAction records the request in refreshInProgress.
     */
    private MenuItem refreshItem;
    /**
     * Deferred-animation flag: set while a refresh should show but the menu item is missing,
     * cleared once the animation starts or stops.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh menu item is kept at all; onCreate sets it for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True from showing dialog 2 until its OK or cancel, saved so a rebuilt activity knows the
     * dialog is up.
     */
    boolean showingTrackInfo;
    /**
     * The list shown; after onServiceConnected finds the service holding the same playlist, this
     * field is replaced by the service's instance so both share index and state.
     */
    private Playlist playlist;
    private CacheSnapshot cacheListener;
    private SeekBar seekBar;
    private TextView timeCurrentView;       // Used to update blinking text
    private TextView trackTitleView;
    private int toolbarColor;
    /**
     * Last message put in the title view, saved so onCreate can show it again after a restart.
     */
    private String statusText;
    /**
     * -1 stands for unset; onCreate fills it from AppUtils.getAppNameId and it is later passed to
     * AppUtils.getAppName for the share text fallback.
     */
    int accentColor = -1;
    /**
     * -1 in both fields means no sound request is waiting for a permission; they are set before
     * asking and reset after the answer or a cancel.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Default play mode read from PodcastPreferences each onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One toast kept for setRepeatMode, so rapid repeat changes replace its text instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    private int defaultFlags = -536870913;
    private int defaultFlagsCopy = -536870913;
    /**
     * serviceBindRequested stops onStart from binding twice while the connection is pending;
     * onStop unbinds when either flag is set, since a requested bind must be undone even before
     * its callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean blinkOn = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the main thread and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected and updateAdapter first has both playlist and service plays it and resets
     * it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to the playback service: it takes the service instance from the binder, decides
     * whose playlist copy to keep, then starts a cache status pass and any pending autoplay.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is this app's ServiceBinder, so the cast and serviceReference lookup work
            // only for the local, in-process service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // With no playlist yet, nothing is handed to the service; updateAdapter later runs the
            // autoplay once the playlist arrives.
            if (playlist != null && audioService != null) {
                Playlist apl = audioService.getPlaylist();
                // A service with no playlist or an empty one gets ours with autoplay on; a service
                // already playing a different playlist is left alone, and neither branch then
                // changes it.
                if (apl == null || apl.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);

                } else if (playlist.isSamePlaylist(apl)) {
                    // Make sure Activity and AudioService
                    // share the same copy of the playlist
                    playlist = apl;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PodcastListAdapter adapter
                            = (PodcastListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(apl);
                    }
                }

                // Rechecks cache entries now that the player state is known, so rows show playing,
                // streaming or paused correctly.
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute(new Void[0]);
                }

                // An explicit autoplay index wins over the general pending flag, and both are
                // cleared before playTrack so the request runs once.
                if (autoPlayTrack >= 0) {
                    int index = autoPlayTrack;
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    playTrack(index);
                } else if (autoPlayPending) {
                    autoPlayPending = false;
                    playTrack(0);
                }
            }
            supportInvalidateOptionsMenu(); // Enable Goto Current Track
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service: it chooses the cache files, gives the service to the
     * adapter and starts a status pass; on disconnect the adapter loses the cache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is made current and this podcast's cache file is preloaded; a
            // LOADED broadcast for either name reruns the status task.
            cacheService.setCurrentFile("audio_cache.dat");
            String currentFile = "Podcast38581_cache.dat";
            cacheService.preloadFile(currentFile);

            // When the player already holds this playlist, autoplay is turned on in it again.
            if (audioService != null && playlist != null) {
                Playlist apl = audioService.getPlaylist();
                if (playlist.isSamePlaylist(apl)) {
                    audioService.setAutoPlay(true);
                }
            }

            // The adapter gets the cache service so its rows can show per-episode cache status.
            PodcastListAdapter adapter
                    = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clearing the listener and the adapter's cache means rows stop showing cache status
            // until the next bind.
            cacheBound = false;
            cacheListener = null;
            PodcastListAdapter adapter
                    = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each run flips the elapsed-time view: blinkOn is applied and then inverted, so with blinkOn
     * false the first run hides the view and the second shows it.
     */
    private BlinkTimer timeBlinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView == null) {
                return;
            }

            if (blinkOn) {
                timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                timeCurrentView.setVisibility(View.INVISIBLE);
            }

            // Inverting after the change keeps the visible and hidden steps alternating across
            // runs.
            blinkOn = !blinkOn;
        }
    });

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            // A missing service ends the loop, and so does a null seekBar because the next post
            // happens only inside that check.
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 stands for no known position; the bar gets it as is while the label shows
                // "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                // Reposts itself only while playing, so a pause or stop ends the loop and the
                // runnable must be posted again to resume.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(updateProgressRunnable, 1000L);
                }
            }
        }
    };

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Fills the track info fields from an episode and an optional stream metadata result, then
     * swaps the progress dialog for the info dialog. The dialog work is posted to the main-thread
     * handler so it is safe when the fetch task calls back from its own thread.
     */
    void showTrackInfo(final AudioItem target, final DownloadResult result) {
        clearTrackInfo();

        // clearTrackInfo has already dropped the task and pending track, so a rotation after this
        // point does not restart the fetch.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Separator between stream statistics lines and between the episode title and
                    // the current song.
                    String delimiter = System.getProperty("line.separator");
                    // A null or empty result shows just the episode title and leaves the stream
                    // section empty, which onPrepareDialog then hides.
                    if (result != null && result != DownloadResult.empty()) {
                        // A song title goes after a blank line: title "News" and song "Intro" give
                        // "News", separator, separator, "Intro".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = target.title + delimiter
                                    + delimiter + result.getSongTitle();
                        } else {
                            trackInfoTitle = target.title;
                        }
                        // Any non-zero status is shown as online; zero gives the offline text.
                        int resId = R.string.metadata_status_offline;
                        if (result.status != 0) {
                            resId = R.string.metadata_status_online;
                        }
                        // Five lines: status, current and unique listeners, peak, maximum, then
                        // bitrate, each from a formatted string resource.
                        trackInfoShoutcast = new StringBuilder()
                                .append(getString(resId))
                                .append(delimiter)
                                .append(getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners))
                                .append(delimiter)
                                .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                                .append(delimiter)
                                .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                                .append(delimiter)
                                .append(getString(R.string.metadata_bitrate, result.bitrate))
                                .toString();
                    } else {
                        trackInfoTitle = target.title;
                        trackInfoShoutcast = "";
                    }
                    // This path carries no tag data, so artist, album and year are blanked and
                    // their sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the episode, not from the result.
                    trackInfoDescription = target.description;
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    // Showing dialog 2 runs onPrepareDialog, which copies the fields just set into
                    // its views.
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(target.uri);
                }
            });
        }
    }

    /**
     * Clears the pending track info request.
     */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrack = null;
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
     * Opens the episode screen for a row. Negative positions are ignored, and the playlist is
     * handed to the manager's static slot so the episode screen can look the item up by index.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38581_Episode.class);
        // CLEAR_TOP reuses an episode activity already in the task by clearing any activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38581_PlaylistManager.setLoadedPlaylist(playlist);
        // The launch goes through AdManager.showInterstitial wrapped in an ActivityLauncher rather
        // than through startActivity.
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a row's context menu from the episode's cache status and player state. Remote
     * episodes not yet stored take the first branch (download, cancel, stream, pause, stop,
     * rewind), the rest take the second (play, pause, stop, rewind, delete), and every menu item's
     * id is the row position.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No playlist or a bad position gives no menu at all, not even Share.
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // Without a bound cache service only the header and Share appear.
        if (cacheService != null) {
            // First branch: a remote, non-local episode that the cache does not hold yet.
            if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile()
                    && !cacheService.isInCache(audioItem.uri)) {
                // allowCacheUpdates gates the two download items.
                if (allowCacheUpdates) {
                    String uri = audioItem.uri;
                    boolean downloadAllowed = false;
                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(uri);
                        // Download is offered unless the episode is queued, downloading,
                        // downloaded or playing; a STREAMING episode passes this test.
                        downloadAllowed =
                                status != CacheItem.CacheStatus.QUEUED
                                        && status != CacheItem.CacheStatus.DOWNLOADING
                                        && status != CacheItem.CacheStatus.DOWNLOADED
                                        && status != CacheItem.CacheStatus.PLAYING;
                    }
                    if (downloadAllowed) {
                        // For a streaming episode only plain Download appears, since Download and
                        // play would restart something already playing.
                        if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(CONTEXT_GROUP_DOWNLOAD_AND_PLAY, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(CONTEXT_GROUP_DOWNLOAD, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }
                String uri = audioItem.uri;
                boolean isDownloading = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(uri);
                    isDownloading = CacheItem.CacheStatus.DOWNLOADING == status;
                }
                // Cancel appears only while the status is DOWNLOADING.
                if (isDownloading) {
                    menu.add(CONTEXT_GROUP_CANCEL_DOWNLOAD, position, 0,
                            R.string.audio_context_menu_cancel_download);
                }
                uri = audioItem.uri;
                boolean streamable = false;
                if (cacheService != null) {
                    CacheItem.CacheStatus status = cacheService.getStatus(uri);
                    // Stream is offered unless the episode is streaming, downloading, downloaded
                    // or playing.
                    streamable =
                            status != CacheItem.CacheStatus.STREAMING
                                    && status != CacheItem.CacheStatus.DOWNLOADING
                                    && status != CacheItem.CacheStatus.DOWNLOADED
                                    && status != CacheItem.CacheStatus.PLAYING;
                }
                if (streamable) {
                    menu.add(CONTEXT_GROUP_STREAM, position, 0,
                            R.string.audio_context_menu_stream);
                }
                // inPlayer means the service holds this playlist; playing adds that this row is
                // the playlist's current index, whatever the player is doing.
                boolean inPlayer = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = inPlayer
                            && playlist.isCurrentIndex(position);
                // Pause needs the service to be playing now.
                if (playing && audioService.isPlaying()) {
                    menu.add(CONTEXT_GROUP_PAUSE, position, 0,
                            R.string.audio_context_menu_pause);
                }
                // Stop and Rewind are offered for the current row while playing or paused; Rewind
                // also needs a position above 0.
                if (playing && (audioService.isPlaying()
                        || audioService.isPaused())) {
                    menu.add(CONTEXT_GROUP_STOP, position, 0,
                            R.string.audio_context_menu_stop);
                    // A row at position 0 gets no Rewind, since there is nothing to go back to.
                    if (audioService != null
                            && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getIndex(audioItem.uri) > 0) {
                    // A row that is not current still gets Rewind when the cache has a saved
                    // resume index above 0, for example an episode stopped partway through.
                    menu.add(CONTEXT_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }

            } else {
                // Second branch: local files, assets, or episodes already cached.
                boolean inPlayer = audioService != null
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean playing = inPlayer
                            && playlist.isCurrentIndex(position);
                // This branch reads playlist.state, which syncPlaylistWithService copies
                // from the service, rather than querying the service.
                AudioService.PlaybackState playerState = playlist.state;
                // Play appears unless this row is current and its stored state is Playing; a
                // paused current row gets Play and Stop.
                if (!playing
                        || playerState != AudioService.PlaybackState.Playing) {
                    menu.add(CONTEXT_GROUP_PLAY, position, 0,
                            R.string.audio_context_menu_play);
                }
                if (playing) {
                    // Pause covers Preparing as well as Playing, so a track that is still
                    // buffering can be paused.
                    if (playerState == AudioService.PlaybackState.Playing
                            || playerState == AudioService.PlaybackState.Preparing) {
                        menu.add(CONTEXT_GROUP_PAUSE, position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop appears for the current row in any state except Stopped.
                    if (playerState != AudioService.PlaybackState.Stopped) {
                        menu.add(CONTEXT_GROUP_STOP, position, 0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null
                            && audioService.getPosition() > 0) {
                        menu.add(CONTEXT_GROUP_REWIND, position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (cacheService.getIndex(audioItem.uri) > 0) {
                    menu.add(CONTEXT_GROUP_REWIND, position, 0,
                            R.string.audio_context_menu_rewind);
                }

                // Delete appears only when the cache holds the episode.
                if (audioItem != null && cacheService.isInCache(audioItem.uri)) {
                    menu.add(CONTEXT_GROUP_DELETE, position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last, in both branches and when there is no cache service.
        if (shareEnabled) {
            menu.add(CONTEXT_GROUP_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38581_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Parent activity class names come from a resource array, read fresh on each call.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        String[] classNames = resources.getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Whether the up-navigation parent can be reached is decided by the shared navigation checker.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
    }

    /**
     * -1 stands for no swatch colour, so the previous toolbar colour is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int titleTextColor) {
        if (rgb != -1) {
            toolbarColor = rgb;
        }
    }


    /**
     * Handles the return from the system write-settings screen started with request code 50. That
     * screen returns no grant result, so permission is checked again with canWriteSettings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // 50 is the code passed to startActivityForResult in requestWriteSettingsPermission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // With write access granted, the stored request moves on to the storage permission
                // step for the same track.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    handleStoragePermission(pendingRequestCode,
                            pendingTrackIndex);
                }
            } else {
                // Without write access the request is dropped, so a later storage grant cannot act
                // on a stale track index.
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Handles the player buttons and the shuffle and repeat indicators, choosing by view id.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play gives the service this playlist, marks it as the external player type, then sends
        // the play action.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                Class<?> serviceClass = audioService.getClass();
                Intent svcIntent =
                        new Intent(audioService.getPlayAction(), null,
                                this, serviceClass);
                // The current index of the playlist is played, or index 0 when there is no
                // playlist.
                int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
                svcIntent.putExtra(EXTRA_TRACK_INDEX, index);
                svcIntent.putExtra(EXTRA_PLAYER_TYPE, EXTERNAL_PLAYER);
                // Playback starts by intent even though the service is bound, so the service
                // receives the request as a start command.
                startService(svcIntent);

                String eventName = buildEventName();
                String t = getActivityTitleForAnalytics();
                // Logs a fixed Podcast/Play event with this podcast's name.
                Analytics.logEvent("Podcast", "Play", "Podcast38581");
            }
        } else if (id == R.id.pause) {
            // Pause and stop send only the action; they do not check which playlist the service is
            // playing.
            if (audioService != null) {
                Class<?> cls = audioService.getClass();
                String a = audioService.getPauseAction();
                Intent svcIntent =
                        new Intent(a, null,
                                this, cls);
                startService(svcIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Class<?> cls = audioService.getClass();
                String a = audioService.getStopAction();
                Intent svcIntent =
                        new Intent(a, null,
                                this, cls);
                startService(svcIntent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, let it move to the previous track
            if (isPlayingOwnPlaylist()) {
                String a = audioService.getPreviousAction();
                Class<?> cls = audioService.getClass();
                Intent intent = new Intent(a, null,
                        this, cls);
                startService(intent);
            } else if (playlist != null) {
                // With the service playing something else, previous and next only move this
                // playlist's own index and redraw the list; no audio starts.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingOwnPlaylist()) {
                String a = audioService.getNextAction();
                Class<?> cls = audioService.getClass();
                Intent intent = new Intent(a, null, this, cls);
                startService(intent);
            } else  if (playlist != null) {
                // MANUAL tells the playlist the move came from the user rather than from a track
                // ending.
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
             } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
       } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again; no playlist or a null mode
            // counts as OFF, so a first tap gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null)
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Each step applies the new mode and shows its toast; tapping at ONE_TRACK gives
            // ALL_TRACKS and the "repeating all songs" text.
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

    /**
     * Runs the chosen context item, using the group as the action and the item id as the playlist
     * position; groups this activity does not own go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Items with no position id (-1) belong to the base class.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Track info only records the episode and shows the progress dialog; onPrepareDialog
        // starts the fetch.
        if (groupId == CONTEXT_GROUP_TRACK_INFO) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    pendingTrack = audioItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        // Set by play, stream and a started download-and-play so one Play event is logged after
        // the switch.
        boolean logPlay = false;
        switch (groupId) {
            // Sound cases run only when that sound type is allowed. Write-settings access is asked
            // first; the storage step follows in handleStoragePermission, either now or after
            // onActivityResult.
            case CONTEXT_GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, itemId);
                    }
                }
                break;

            case CONTEXT_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION, itemId);
                    }
                }
                break;

            case CONTEXT_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        handleStoragePermission(REQUEST_ALARM, itemId);
                    } else {
                        requestWriteSettingsPermission(REQUEST_ALARM, itemId);
                    }
                }
                break;

            // Shares a text line for the selected episode through any app that takes plain text.
            case CONTEXT_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            // An episode with neither title nor uri gives an empty description,
                            // which is replaced by the app name line.
                            String listeningTo = buildTrackDescription(audioItem);
                            if (listeningTo.length() == 0) {
                                String siteName =
                                        AppUtils.getAppName(this, accentColor);
                                listeningTo = getString(R.string.listening_to,
                                        siteName);
                            }
                            shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            Toast toast = Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            // Play and Stream both go to playTrack, which resumes from the cache's saved index
            // when there is one.
            case CONTEXT_GROUP_PLAY:
            case CONTEXT_GROUP_STREAM:
                playTrack(itemId);
                logPlay = true;
                break;

            // Pause only acts when this row is the current track of the playlist the service
            // holds; otherwise it falls through and still returns true.
            case CONTEXT_GROUP_PAUSE: {
                if (audioService != null && playlist != null) {
                    boolean inPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playing = inPlayer
                            && playlist.isCurrentIndex(itemId);
                    // Autoplay is set again so the service treats this playlist as the one to keep
                    // playing.
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Class<?> serviceClass = audioService.getClass();
                        String a = audioService.getPauseAction();
                        Intent intent = new Intent(a, null,
                                this, serviceClass);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            case CONTEXT_GROUP_STOP: {
                if (audioService != null && playlist != null) {
                    boolean inPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playing = inPlayer
                            && playlist.isCurrentIndex(itemId);
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        Class<?> serviceClass = audioService.getClass();
                        String a = audioService.getStopAction();
                        Intent intent = new Intent(a, null,
                                this, serviceClass);
                        startService(intent);
                        return true;
                    }
                }
                break;
            }

            // Rewind sends the current track back to 0 and resets the cache's saved index, so a
            // later play does not resume partway.
            case CONTEXT_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    boolean inPlayer = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean playing = inPlayer
                            && playlist.isCurrentIndex(itemId);
                    boolean redraw = true;
                    // For the current track the service seeks now and the cache index is reset
                    // too.
                    if (playing) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String uri = playlist.getUri(itemId);
                            cacheService.setIndex(uri, 0);
                        }
                    } else if (cacheService != null) {
                        // For other tracks only the saved index is reset, which also removes their
                        // Rewind item next time.
                        String uri = playlist.getUri(itemId);
                        cacheService.setIndex(uri, 0);
                    } else {
                        // With no service match and no cache there is nothing to reset, so the
                        // list is not redrawn.
                        redraw = false;
                    }
                    // true is returned early only when an adapter redraws; other paths reach the
                    // end and return true as well.
                    if (redraw) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Download and play works only for remote, non-live episodes: the cache service
            // downloads the file and then sends the PendingIntent that plays this track.
            case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        // A new request code per download keeps each play PendingIntent separate,
                        // so two downloads do not end up sharing one intent with the first one's
                        // extras.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent =
                                createPlayPendingIntent(this, playlist,
                                        itemId, audioItem.title, requestCode);
                        // A null PendingIntent means playback cannot be scheduled, so the user is
                        // told and no download starts.
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise the same request
                            // goes as a DOWNLOAD intent with the autoplay flag and PendingIntent
                            // as extras, and that starts the service if needed.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, true,
                                        pendingIntent);
                            } else {
                                Intent intent =
                                        new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            logPlay = true;
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            // Plain download, with no autoplay: the bound service is called or a DOWNLOAD intent
            // is sent with AUTOPLAY false.
            case CONTEXT_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null
                            && audioItem.isRemote()
                            && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent intent =
                                    new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                    audioItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        // true is returned without logging, since nothing plays.
                        return true;
                    }
                }
                break;

            // Cancel needs a bound cache service; there is no intent fallback.
            case CONTEXT_GROUP_CANCEL_DOWNLOAD:
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Delete removes the cached file through the bound service or a DELETE intent; the
            // DELETED broadcast then shows a toast.
            case CONTEXT_GROUP_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent intent =
                                    new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                    audioItem.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            default:
                // Groups not handled here go to the base class.
                return super.onContextItemSelected(item);
        }

        // One Play event after play, stream or a started download-and-play.
        if (logPlay) {
            buildEventName();
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast38581");
        }
        // Handled groups that did nothing still consume the selection.
        return true;
    }

    /**
     * Sets up the list, restores saved state, reads any autoplay request, then chooses the
     * playlist source: the manager service for expandable lists, or the resource arrays at once
     * for fixed ones.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Local broadcasts reach only receivers in this process; onStart registers the four
        // receivers with this manager.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38581_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Filled only while still -1.
        if (accentColor == -1) {
            accentColor = AppUtils.getAppNameId(this);
        }

        boolean updateSelection = false;
        // Restores the dialog, track info and refresh state saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            updateSelection = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            // A restored pending track means a fetch was running; updateSelection then forces the
            // playlist load below to use max age 0.
            pendingTrack = (AudioItem) savedInstanceState
                    .getParcelable(GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                updateSelection = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            // The restored status text is put back in the title view.
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                showStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
        }

        // "AutoPlayTrack" gives a track to play once the service and playlist are ready; -1 means
        // none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }
        // The general autoplay flag starts cleared each time the activity is created.
        autoPlayPending = false;
        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will bring the playlist.
        if (Podcast38581_PlaylistManager.isLoadingOrExpanding(this)) {
            // On a fresh start the refresh item is shown for expandable lists even though this
            // activity did not start the job.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38581_track_types,
                        R.array.Podcast38581_track_files);
                needRefresh = playlistExpandable;
            }
            // An expansion in progress shows the refresh animation, deferred until the menu item
            // exists.
            if (Podcast38581_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        } else {
            // Expandable lists load from the saved JSON through the manager; fixed lists are built
            // here from the resource arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38581_track_types, R.array.Podcast38581_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // Max age is 24 × 60 × 60 × 1000 = 86,400,000 ms on a plain start, and 0 when
                // track info was showing or being fetched.
                long maxAge = (!showingTrackInfo && !updateSelection) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // The fixed playlist gets a constant id, the same one refreshPlaylist uses, so
                // isSamePlaylist can match it with the copy the service holds.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast38581/podcast_playlist_1015392_57219_38581";
                Playlist.PlaylistExpander loaded = expander.addTracks(this, R.array.Podcast38581_track_files,
                        R.array.Podcast38581_track_titles,
                        R.array.Podcast38581_track_descriptions,
                        R.array.Podcast38581_track_types);
                // Fixed lists start with repeat OFF and the shuffle mode from getShuffleMode.
                loaded.type = Playlist.PlaylistType.MANUAL;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38581_Episode";
                // updateAdapter creates or updates the list and runs any pending autoplay.
                playlist = loaded.build();
                updateAdapter();
            }
        }

        // Volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner ad goes into the content ad layout; onDelayedAdLoad loads it again.
        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        // The display rotation is read once at creation.
        WindowManager wm =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

    }

    /**
     * Builds the two managed dialogs; the system keeps them across configuration changes and calls
     * onPrepareDialog each time one is shown.
     */
    @Override
    protected Dialog onCreateDialog(int dialog) {
        LayoutInflater inflater = null;

        switch (dialog) {
            // The info dialog keeps its inflated view in trackInfoView so onPrepareDialog can fill
            // it and onSaveInstanceState can read its scroll offset.
            case DIALOG_SHOW_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog dialog2 = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so a rebuilt activity
                                // does not treat the dialog as still open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface arg0) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .create();
                return dialog2;

            // Indeterminate progress dialog shown while a fetch task runs.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog dialog3 = new ProgressDialog(this);
                dialog3.setMessage(getString(R.string.getting_track_info));
                dialog3.setIndeterminate(true);
                dialog3.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running task and forgets the pending track, so no
                        // late callback opens the info dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            // Removing the dialog discards the managed instance, so the next
                            // showDialog builds it again and starts a new fetch.
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                     }
                });
                return dialog3;
        }

        return super.onCreateDialog(dialog);
    }

    /**
     * Inflates the options menu; Share is shown in the toolbar or removed, and Refresh is kept
     * only for expandable playlists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.podcast_list_options_menu, menu);
        MenuItem item;

        // The share action is set to always show as a toolbar icon.
        if (shareMenuVisible) {
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {   // Force share icon to be displayed in toolbar
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item now exists, so an animation requested earlier through refreshInProgress
        // is started here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAction();
            }
        } else {
            // Without refresh support the field is nulled, so start and stop calls only move the
            // flag.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, menu, true);
    }

    /**
     * Reloads the banner when the base class asks for a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the pending track and service reference before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        // Clearing pendingTrack after the save keeps this instance from acting on it.
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; handled stays true unless a case cannot act, and unhandled items
     * go to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent = null;
        switch(item.getItemId()) {
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;

            // Go to current track opens the episode screen for the playlist's current index, but
            // only while the service holds this playlist.
            case R.id.goto_current_track:
                boolean canGoTo = false;
                int index = -1;
                // Same test as onPrepareOptionsMenu, so a menu item that is visible normally
                // succeeds.
                if (playlist != null && audioService != null) {
                    boolean inPlayer =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    index = playlist.getCurrentIndex();
                    if (inPlayer && index != -1) {
                        // This path starts the episode screen directly, without the interstitial
                        // used by onEpisodeClick.
                        intent = new Intent(this, Podcast38581_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast38581_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        canGoTo = true;
                    }
                }
                // No service, another playlist, or no current index gives a toast.
                if (!canGoTo) {
                    Toast toast = Toast.makeText(this,
                            R.string.no_current_track,
                            Toast.LENGTH_LONG);
                    toast.show();
                }
                break;

            // Shuffle items are left to the base class.
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                handled = false;
                break;

            // Repeat items from the menu apply the mode without a toast (null message).
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            // Refresh saves the scroll position first, so the rebuilt list can scroll back to it
            // in updateAdapter.
            case R.id.refresh:
                savePreferences();
                refreshPlaylist();
                String eventName = buildEventName();
                String a = this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38581");
                break;

            // Share builds a "listening to" line from the service's now-playing text and current
            // uri when it is active, else from this playlist's current episode, else from the app
            // name.
            case R.id.share: {
                String listeningTo = "";
                // While active, now-playing text other than the "no track" string becomes the
                // listening_to line, and the current item's uri is added after a space.
                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            listeningTo =
                                    getString(R.string.listening_to, title);
                        }
                    }
                    // With empty now-playing text the line is just the current item's uri.
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else {
                    // With an inactive service, the playlist's current episode is described by
                    // buildTrackDescription.
                    if (playlist != null
                            && playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        listeningTo = buildTrackDescription(playlistItem);
                    }
                }
                // Empty text falls back to the app name line.
                if (listeningTo.length() == 0) {
                    String siteName = AppUtils.getAppName(this, accentColor);
                    listeningTo = getString(R.string.listening_to, siteName);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(intent);
                break;
            }

            // Stop from the menu sends the service's stop action.
            case R.id.stop:
                if (audioService != null) {
                    Class<?> serviceClass = audioService.getClass();
                    String action = audioService.getStopAction();
                    Intent svcIntent =
                            new Intent(action, null,
                                    this, serviceClass);
                    startService(svcIntent);
                }
                break;
            default:
                handled = false;
                break;
        }

        // Unhandled items return what the base class returns.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }

        return true;
    }

    /**
     * Saves the scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    /**
     * Dialog 2 is filled from the trackInfo fields; preparing dialog 3 starts the fetch that will
     * fill them. Because the system calls this again for managed dialogs restored after rotation,
     * a restored pendingTrack restarts its fetch here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_SHOW_TRACK_INFO:
                // Only filled while showingTrackInfo is set; otherwise the views keep their old
                // contents.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView textView =
                                (TextView)trackInfoView.findViewById(R.id.title_text);
                        if (textView != null) {
                            // A null or empty title shows the "no title" string instead.
                            String title = trackInfoTitle;
                            if (title == null || title.length() == 0) {
                                title = getString(R.string.track_has_no_title);
                            }
                            textView.setText(title);
                        }

                        View headingView =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View lineView =
                                trackInfoView.findViewById(R.id.artist_line);
                        textView =
                                (TextView)trackInfoView.findViewById(R.id.artist_text);
                        // Artist, album, year, stream statistics and description follow one
                        // pattern: a non-empty value shows its heading, divider line and text, an
                        // empty one hides all three with GONE.
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoArtist);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView =
                                trackInfoView.findViewById(R.id.album_heading);
                        lineView =
                                trackInfoView.findViewById(R.id.album_line);
                        textView =
                                (TextView)trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoAlbum);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView =
                                trackInfoView.findViewById(R.id.year_heading);
                        lineView =
                                trackInfoView.findViewById(R.id.year_line);
                        textView =
                                (TextView)trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoYear);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        lineView =
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        textView =
                                (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoShoutcast);
                                textView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }

                        headingView =
                                trackInfoView.findViewById(R.id.description_heading);
                        lineView =
                                trackInfoView.findViewById(R.id.description_line);
                        textView =
                                (TextView)trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            if (headingView != null) {
                                headingView.setVisibility(View.VISIBLE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.VISIBLE);
                            }
                            if (textView != null) {
                                textView.setText(trackInfoDescription);
                                textView.setVisibility(View.VISIBLE);
                                // The scroll restore is posted because ScrollView clamps scrollTo
                                // to its laid-out content; run before layout, the saved offset
                                // would become 0.
                                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingView != null) {
                                headingView.setVisibility(View.GONE);
                            }
                            if (lineView != null) {
                                lineView.setVisibility(View.GONE);
                            }
                            if (textView != null) {
                                textView.setVisibility(View.GONE);
                            }
                        }
                    }
                }
                break;

            // Starts the fetch that fills the info dialog for pendingTrack.
            case DIALOG_GETTING_TRACK_INFO: {
                // pendingTrack is copied to a final local so the callbacks below use this episode
                // even if the field changes later.
                final AudioItem target = pendingTrack;
                if (target != null) {
                    // Live streams need stream metadata; other episodes read tags from an asset or
                    // from the uri.
                    if (target.type.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml is not fetched again; it goes
                        // straight to empty info, showing just the title.
                        if (isNewBadHtml(target.uri)) {
                            pendingTrack = target;
                            Downloader.DownloadListener metadataListener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(target, result);
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{target.uri});
                        } else {
                            // Empty info shows the title and description and hides the stream
                            // section.
                            showTrackInfo(target, DownloadResult.empty());
                        }
                    } else {
                        // Tag results come back through TrackInfoCallback; a null info gives the
                        // same empty display as a failed stream fetch.
                        pendingTrack = target;
                        TrackInfoCallback listener = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // A null result still closes the progress dialog through
                                // showTrackInfo.
                                if (info == null) {
                                    showTrackInfo(target, DownloadResult.empty());
                                    return;
                                }
                                final String album = info.album;
                                final String artist = info.artist;
                                final String year = info.year;
                                // Task and pending track are cleared before posting, so a rotation
                                // after this point does not restart the fetch.
                                trackInfoTask = null;
                                pendingTrack = null;
                                // The view and dialog changes run on the main thread through the
                                // handler.
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                                            trackInfoTitle = target.title;
                                            trackInfoAlbum = album;
                                            trackInfoArtist = artist;
                                            trackInfoYear = year;
                                            trackInfoShoutcast = "";
                                            trackInfoDescription = target.description;
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        };
                        // Asset paths are resolved against playlist.folder when it is set.
                        // For example, folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3"; a
                        // null or empty folder uses the uri as is.
                        if (target.isAsset()) {
                            // Assets are opened here through an AssetFileDescriptor and the
                            // descriptor is handed to the task.
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String url = target.uri;
                                String dir = playlist.folder;
                                String assetPath = url;
                                if (dir != null && ! "".equals(dir)) {
                                    assetPath = dir + "/" + url;
                                }

                                // openFd throws IOException for a missing asset, and also for an
                                // asset stored compressed in the package.
                                AssetFileDescriptor afd =
                                            getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                // A failed open drops the task and posts empty info, so the
                                // progress dialog is still replaced.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(target, DownloadResult.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other episode has its tags read from its uri by StreamInfoTask.
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{target.uri});
                        }
                    }
                } else {
                    // With no pending track, for example a restore after the fetch ended, the
                    // progress dialog is removed instead of staying up.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                 removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Shows Go to current track only when the service holds this playlist and it has a current
     * index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean enable = false;
            if (playlist != null && audioService != null) {
                boolean inPlayer =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                // -1 means the playlist has no current track.
                if (inPlayer && index != -1) {
                    enable = true;
                }
            }
            item.setVisible(enable);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes a storage permission request: codes 1, 2 and 3 map to ringtone, notification and
     * alarm, and a granted first result sets the sound for pendingTrackIndex.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults)
    {
        int soundType;
        switch (requestCode) {
            case REQUEST_RINGTONE:
                soundType = RINGTONE_TYPE_RINGTONE;
                // Only the first result is checked, since each request asks for one permission.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            case REQUEST_NOTIFICATION:
                soundType = RINGTONE_TYPE_NOTIFICATION;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            case REQUEST_ALARM:
                soundType = RINGTONE_TYPE_ALARM;
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, soundType);
                }
                break;

            // Other codes go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        // The pending request is cleared in every case, whether granted, denied or not ours.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, coming back checks the manager's saved status: EXPANDED starts a new
     * expansion and SAVED reloads with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Fixed playlists need no reload.
        if (playlistExpandable) {
            AdManager.onRestart();
            // Other statuses, such as a load still running, send nothing, since that job's
            // broadcast will arrive.
            PlaylistStatus status = Podcast38581_PlaylistManager.readStatus(this);
           if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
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
     * Marks that a configuration change is keeping this instance; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info, dialog flags and refresh state that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the pending track lets the restored progress dialog restart its fetch.
        if (pendingTrack != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingTrack);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The live scroll offset is read only while the info dialog is up; otherwise the stored
        // field is not updated.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS, refreshInProgress);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }


    /**
     * Binds the playback service, starts and binds the cache service, and registers the four local
     * receivers; onStop undoes each of these, so broadcasts are handled only between onStart and
     * onStop.
     */
    @Override
    protected void onStart() {
        Intent intent;
        super.onStart();

        // The default play mode is read each start, so a change made in the preferences screen is
        // picked up on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Skips the bind when one is done or still pending.
        if (serviceBound == false && serviceBindRequested == false) {
            serviceBindRequested = true;

            intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, EXTERNAL_PLAYER);
            // BIND_AUTO_CREATE creates the service if it is not running; onServiceConnected
            // follows once it is ready.
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running, and can finish
        // downloads, after onStop unbinds it.
        if (cacheBound == false && cacheStarted == false) {
            cacheStarted = true;
            Class<?> serviceCls = AudioCacheService.class;
            intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START",
                    null, getApplicationContext(), serviceCls);
            // BIND_IMPORTANT is added to the cache binding.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            String currentFile = "Podcast38581_cache.dat";
            cacheService.preloadFile(currentFile);
        }

        // Each receiver is created and registered once and nulled in onStop, so a second onStart
        // without a stop cannot register it twice.
        if (cacheReceiver == null) {
            IntentFilter filter
                    = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        // Player broadcasts: state, now-playing text, position, track change and error.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Results from the ringtone service.
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Playlist manager results: loaded, not loaded, saved, expanded and error.
        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves the playlist, cancels the status task, unbinds both services, unregisters the
     * receivers, drops cached views and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // The playlist is saved only when the manager is not already saving or expanding, so its
        // own write is not raced.
        if (playlistExpandable && !Podcast38581_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling stops the task before cacheService is nulled below; the task also works from
        // its own copy of the reference.
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }

        // unbindService is called even when only a bind was requested, since the request itself
        // must be undone.
        if (serviceBound || serviceBindRequested) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }


        // The adapter drops the cache before the service goes away.
        PodcastListAdapter adapter
                = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }
        // The cache is saved through the still-set cacheService before the reference is cleared.
        AudioCacheService.saveCache(this, cacheService);
        // A started bind with no connection yet is also unbound; the started service keeps
        // running.
        if (cacheBound == true || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }

        // Unregisters each receiver and nulls it so onStart can register a new one.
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

        // A null seekBar ends the progress runnable's loop, and a null title view is found again
        // on next use.
        trackTitleView = null;
        seekBar = null;

        // Stops the refresh animation and clears the deferred flag, so it does not resume when the
        // menu is rebuilt.
        stopRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }


    /**
     * Second step of setting a sound: records the request, asks for WRITE_EXTERNAL_STORAGE if it
     * is missing, and calls setAsSound right away when it is granted.
     */
    private void handleStoragePermission(final int requestCode,
                                         final int index)
    {
        // Stored so the permission result, which brings only the request code, can find the track.
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        // A missing permission goes to the rationale dialog or straight to the system request; the
        // answer arrives in onRequestPermissionsResult.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // After a denial the system wants an explanation, so the user confirms before the
            // request is shown again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message =
                        getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field, the same value
                                        // stored above.
                                        ActivityCompat.requestPermissions(Podcast38581.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling drops the pending request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // The request code comes back unchanged in onRequestPermissionsResult, which maps
                // it to a sound type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With the permission already granted, the request code maps straight to a sound type.
            switch (requestCode) {
                case REQUEST_RINGTONE:
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                    break;

                case REQUEST_NOTIFICATION:
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION);
                    break;

                case REQUEST_ALARM:
                    setAsSound(pendingTrackIndex, RINGTONE_TYPE_ALARM);
                    break;
            }
            // The pending request ends here, since no result callback will follow.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }


    /**
     * First step of setting a sound on API 23 and up: explains, then opens the system
     * write-settings screen for this package with request code 50, and onActivityResult picks it
     * up from there.
     */
    private void requestWriteSettingsPermission(final int requestCode,
                                                final int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        String message =
                getString(R.string.write_settings_permission_request);
        // The request stays pending only while the screen is open; a decline or cancel clears it
        // at once.
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Write settings is a special permission with no runtime dialog,
                                // so the user grants it on the system screen.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                                // Code 50 is what onActivityResult checks for.
                                startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One OK/Cancel dialog: both buttons share one click listener that tells them apart by
     * "which", and dismissing without a button runs the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Receives the ringtone service's success and error broadcasts.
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
     * Reacts to cache broadcasts: status changes redraw, deletions of listed episodes toast, loads
     * of this podcast's cache files rerun the status task, and errors toast their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Any status change redraws the whole list, since the row is not identified.
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                // The deletion toast is shown only when the uri belongs to this playlist.
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null) {
                    int index = playlist.indexOfUri(uri);
                    // indexOfUri returns -1 for uris not in the playlist.
                    if (index != -1) {
                        Toast toast = Toast.makeText(Podcast38581.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the shared cache file and this podcast's cache file trigger a recheck;
                // loads of other podcasts' files are ignored.
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                String cacheFilename = "audio_cache.dat";
                if (filename != null) {
                    String currentFile = "Podcast38581_cache.dat";
                    // A new status task replaces the held reference; an older one still running is
                    // not cancelled here.
                    if (filename.equals(cacheFilename) || filename.equals(currentFile)) {
                        cacheStatusTask = new CacheStatusTask();
                        if (cacheStatusTask != null) {
                            cacheStatusTask.execute(new Void[0]);
                        }

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                // Empty or missing messages give no toast.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast toast = Toast.makeText(Podcast38581.this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    /**
     * Handles playlist manager results; loaded and expanded playlists replace the activity's list,
     * get the stored repeat and current shuffle modes, and are synced with the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // A loaded playlist is saved straight back so the file holds the modes and current
            // index applied here.
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Ownership is decided before the field is replaced, comparing the old playlist,
                // or none, with what the service holds.
                boolean isOwnPlaylist = false;
                if (audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    isOwnPlaylist = apl == null || apl.isSamePlaylist(playlist);
                }
                // The repeat mode comes from the preference file setRepeatMode writes with name();
                // Enum.valueOf throws IllegalArgumentException if the stored string is not a
                // constant name.
                Playlist.RepeatMode rpt = Playlist.RepeatMode.valueOf(getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode sh = getShuffleMode();
                // The manager leaves its result in the same static slot that refreshPlaylist and
                // savePlaylist fill before sending their requests.
                Playlist pl = Podcast38581_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // Repeat mode comes from the stored REPEAT_MODE, and shuffle from
                    // getShuffleMode.
                    playlist.repeatMode = rpt;
                    playlist.shuffleMode = sh;
                    // Keeps the player's current track when it already plays an equivalent list.
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    savePlaylist();
                    // The service gets the new list when it held the old one or none;
                    // isOwnPlaylist is true only with a service present.
                    if (isOwnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // Enable Goto Current Track
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved file falls back to a full expansion from the resource
                // arrays.
                refreshPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, but without the save, since refreshPlaylist asks the
                // manager to save after expanding.
                boolean isOwnPlaylist = false;
                if (audioService != null) {
                    Playlist apl = audioService.getPlaylist();
                    isOwnPlaylist = apl == null || apl.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode rpt = Playlist.RepeatMode.valueOf(getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode sh = getShuffleMode();
                Playlist pl = Podcast38581_PlaylistManager.getLoadedPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = rpt;
                    playlist.shuffleMode = sh;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    if (isOwnPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu(); // Enable Goto Current Track
                }
                // The refresh animation stops whether or not a playlist came back.
                stopRefreshAction();
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name.
                String value = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        // Only a failed expansion changes the screen: the refresh animation stops.
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to player broadcasts, but only while the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts about another playlist are ignored, so its state never appears in this
            // list.
            if (isPlayingOwnPlaylist() == false) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                // A state change redraws every row so the playing marker moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar and the elapsed-time label.
                if (seekBar != null) {
                    int posInMillis = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posInMillis);

                    // The label is looked up once and reused.
                    if (timeCurrentView == null) {
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    }
                    if (timeCurrentView != null) {
                        String position = TimeFormatter.formatMillis(posInMillis);
                        timeCurrentView.setText(position);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                // Errors show in the title line through showStatusText, which also saves the text
                // for a restart.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Matches cache entries against files on storage and against the player on a worker thread,
     * and redraws the list when anything changed. doInBackground returns a Boolean change flag;
     * onPostExecute runs on the main thread.
     */
    final class CacheStatusTask extends AsyncTask {
        public CacheStatusTask() {
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The flag is unboxed directly, which works because doInBackground returns a boolean on
         * every path.
         */
        @Override
        protected final void onPostExecute(Object arg) {
            Boolean update = (Boolean) arg;
            // Skips the redraw after a cancel or once the list is gone.
            if (isCancelled() == false && update && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Runs with no parameters; reads playlist, audioService and the cache fields from the
         * worker thread.
         */
        @Override
        protected final Object doInBackground(Object[] theParams) {
            // A local copy keeps this pass on one cache service even if onStop clears the field
            // meanwhile.
            AudioCacheService cacheService = Podcast38581.this.cacheService;
            boolean updateFlag = false;
            // Nothing to match without both a playlist and a cache.
            if (playlist == null || cacheService == null) {
                return updateFlag;
            }

            // Readable storage decides whether cached files count, writable storage whether queued
            // downloads may start.
            boolean storageAvailable = StorageUtils.isExternalStorageReadable();
            boolean canDownload = StorageUtils.isExternalStorageAvailable();
            // With a service present, player state is matched as well; without one, only files are
            // matched (below).
            if (audioService != null) {
                boolean isOwnPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // When the service plays another list, a placeholder item stands in for the
                // current item.
                AudioItem audioItem = isOwnPlaylist
                        ? audioService.getCurrentItem() : AudioItem.empty();
                int size = playlist.size();
                // The loop stops early once the task is cancelled.
                for (int i = 0; i < size && isCancelled() == false; i++) {
                    AudioItem audioItem2 = playlist.getItem(i);
                    if (audioItem2 == null) {
                        continue;
                    }
                    String key = audioItem2.uri;
                    // Marks the row that is the player's current item.
                    boolean itemMatches = audioItem2.isSameAs(audioItem);
                    // Only episodes the cache knows are checked against storage and queue state.
                    if (cacheService.hasEntry(key)) {
                        CacheItem cacheItem = cacheService.getItem(key);
                        // A cached file only counts while its storage is available
                        if (cacheItem.keepCached) {
                            // An episode kept in the cache whose file is gone, or whose storage is
                            // unreadable, loses its keep flag.
                            if (!(storageAvailable && isCachedFileAvailable(cacheItem.fileName))) {
                                cacheService.setKeepCached(key, false);
                                updateFlag = true;
                            }
                        } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                            // A downloaded episode without the keep flag gets it when the file
                            // exists, or falls back to NONE when it does not, for example after
                            // its file was removed from storage.
                            if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                cacheService.setKeepCached(key, true);
                            } else {
                                cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                            }
                            updateFlag = true;
                        }

                        CacheItem.CacheStatus cacheStatus = cacheItem.status;
                        // Queued remote, non-live episodes start downloading when storage is
                        // writable.
                        if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                            if (audioItem2.isRemote() && audioItem2.type.isLiveStream() == false) {
                                String uri = audioItem2.uri;
                                cacheService.download(uri, false);
                            }
                        } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING
                                || cacheStatus == CacheItem.CacheStatus.STREAMING)
                                && (isOwnPlaylist == false || itemMatches == false)) {
                            // A PLAYING or STREAMING marker left on a row that is no longer the
                            // player's current item becomes STOPPED.
                            cacheService.setStatus(key, CacheItem.CacheStatus.STOPPED);
                            updateFlag = true;
                        }
                    }

                    // The player's current row gets STREAMING, PLAYING or PAUSED from the live
                    // service state.
                    if (isOwnPlaylist && itemMatches) {
                        if (audioService.isPlaying()) {
                            cacheService.setStatus(key,
                                    audioService.isStreaming()
                                            ? CacheItem.CacheStatus.STREAMING
                                            : CacheItem.CacheStatus.PLAYING);
                        } else if (audioService.isPaused()) {
                            cacheService.setStatus(key,
                                    CacheItem.CacheStatus.PAUSED);
                        } else {
                            // Neither playing nor paused leaves the status and the flag unchanged.
                            continue;
                        }
                        updateFlag = true;
                    }
                }
            } else {
                // Without a service only file checks run: keep flags are confirmed or dropped and
                // downloaded entries without files reset to NONE.
                int size = playlist.size();
                for (int i = 0; i < size && isCancelled() == false; i++) {
                    AudioItem audioItem = playlist.getItem(i);
                    if (audioItem == null) {
                        continue;
                    }
                    String key = audioItem.uri;
                    if (cacheService.hasEntry(key)) {
                        CacheItem cacheItem = cacheService.getItem(key);
                        // A kept episode whose file is still there needs no change.
                        if (cacheItem.keepCached) {
                            if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                continue;
                            }
                            cacheService.setKeepCached(key, false);
                        } else {
                            // Entries that are not DOWNLOADED need no file check.
                            if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                continue;
                            }
                            if (storageAvailable && isCachedFileAvailable(cacheItem.fileName)) {
                                cacheService.setKeepCached(key, true);
                            } else {
                                cacheService.setStatus(key, CacheItem.CacheStatus.NONE);
                            }
                        }
                        updateFlag = true;
                    }
                }
            }

            // true means at least one entry changed and the list should redraw.
            return updateFlag;
        }

    }

    /**
     * Tells whether a cached file exists on storage.
     */
    private boolean isCachedFileAvailable(String fileName) {
        AudioCacheService cacheService = this.cacheService;
        // A missing cache service, a null name or an empty name gives false before any file check.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    // Keeps the current track when the service already plays an equivalent playlist
    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Nothing is synced without a service or a new list.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        // With no service playlist yet, the new list is simply handed over below with no index or
        // state copied.
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.ensureLoaded();
            // Compared with the playlist field, which both callers have already set to newPlaylist
            // before calling.
            if (!current.isEqualTo(playlist)) {
                // A service playing an unrelated list is left alone and not given the new one.
                if (!current.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's current index is reused when its item matches the service's
                // current item.
                int index = current.getCurrentIndex();
                // Otherwise the current item is searched in the new list, first as an item and
                // then by uri; for example, an episode moved from index 3 to 5 in the new list is
                // found at 5.
                if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        index = newPlaylist.indexOf(currentItem);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                // An index not found (-1) or out of range leaves the new list's current index as
                // it was.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The player state is copied so the context menu's second branch, which reads
            // playlist.state, matches the player.
            newPlaylist.state = audioService.getState();
        }
        // The service then holds the new list as the external player type.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Creates the list adapter on first use or gives the existing one the new playlist and cache,
     * restores the saved scroll position, then runs any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as both listeners and the row
        // layout for this podcast.
        RecyclerView.Adapter ba = recyclerView.getAdapter();
        if (ba == null) {
            ba = new PodcastListAdapter(this, this, this, playlist,
                    cacheService, R.layout.podcast_list_row_podcast38581);
            recyclerView.setAdapter(ba);
        } else {
            PodcastListAdapter podcastAdapter = (PodcastListAdapter)ba;
            if (podcastAdapter != null) {
                podcastAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    podcastAdapter.setCache(cacheService);
                }
            }
        }

        // Scrolls to the row saved by savePreferences, or row 0 when none was saved.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay runs only once both the playlist and the service exist; otherwise
        // onServiceConnected runs it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isOwnPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different list; a service
                // paused on this list keeps its place, but the request is still used up.
                if (audioService.isStopped() || (audioService.isPaused()
                        && isOwnPlaylist == false)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared so the request does not repeat on the next adapter update.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                // Same rule for the general flag, which plays track 0.
                boolean isOwnPlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused()
                        && isOwnPlaylist == false)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Plays one track: selects it in the playlist, gives the service the playlist, and sends a
     * play intent with the index and any saved resume point.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The playlist index is set first so the list and the service agree on the current
            // track.
            playlist.setCurrentIndex(index);
        }
        // The item is looked up through the adapter; no adapter or no item means nothing plays.
        PodcastListAdapter adapter
                = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        // Needs a service; before the bind completes the click only changes the selection.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Class<?> serviceClass = audioService.getClass();
            Intent svcIntent =
                    new Intent(audioService.getPlayAction(), null,
                            this, serviceClass);
            svcIntent.putExtra(EXTRA_TRACK_INDEX, index);
            // The cache's saved index for this uri is sent as SEEK_TO when it is 0 or more, so an
            // episode resumes where it was left.
            if (cacheService != null) {
                int siPosition = cacheService.getIndex(item.uri);
                if (siPosition >= 0) {
                    svcIntent.putExtra(
                            "com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", siPosition);
                }
            }
            // Playback starts by intent so the service runs as a started service.
            startService(svcIntent);
            // Forces the title view to be looked up again when next used.
            trackTitleView = null;
            // After onStop has unbound, a play from the list binds again so updates resume.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(svcIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON; the answer comes back as PLAYLIST_LOADED,
     * or PLAYLIST_NOT_LOADED, which starts a full expansion.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.LOAD",
                null, this, Podcast38581_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38581_playlist.json");
        // Max age in milliseconds passed to the manager, 86,400,000 for a day or 0.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Saves the first fully visible row, the player state and the current track to this activity's
     * preferences.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int pos = -1;
            // The first fully visible row is saved, so a row cut off at the top is skipped.
            pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1, meaning no row is fully visible or the list is empty, is stored as 0.
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // The state is saved by enum name.
                        editor.putString("playerState",
                                playlist.state.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is stored before the activity
                    // goes on.
                    editor.commit();
                }
            }
        }

    }

    /**
     * Shows a message in the track title view and keeps it for the saved state.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Puts text in the elapsed-time view, looking the view up once.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Returns true whenever the service's playlist is the same list as this one, whether or not
     * audio is playing.
     */
    private boolean isPlayingOwnPlaylist() {
        boolean playing = false;
        if (audioService != null && playlist != null) {
            playing =
                    playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return playing;
    }


    /**
     * Third step of setting a sound: checks storage, playlist, index, track type and phone
     * support, then sends the episode, folder and type to SetRingtoneService.
     */
    private void setAsSound(int index, int soundType) {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; a read-only mount is refused too.
        boolean ok = Environment.MEDIA_MOUNTED.equals(state);

        if (ok) {
            if (playlist == null) {
                Toast toast =
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
                return;
            }
            AudioItem audioItem = null;
            // An invalid index leaves the item null and gives the "could not get item" toast.
            if (playlist.isValidIndex(index)) {
                audioItem = playlist.getItem(index);
            }
            if (audioItem != null) {
                // Live streams cannot be set as a sound; the toast names the sound type.
                if (audioItem.type.isLiveStream()) {
                    String text =
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                    Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                TelephonyManager tm = (TelephonyManager)
                        getSystemService(Context.TELEPHONY_SERVICE);
                // A device with no phone radio (PHONE_TYPE_NONE) cannot use a ringtone, but it can
                // still set notification and alarm sounds.
                boolean noPhone = tm != null
                        && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                if (noPhone && soundType == RINGTONE_TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                // The folder goes with the item so the service can find asset files.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);

            } else {
                Toast toast =
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String text = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast toast = Toast.makeText(this, text, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Maps a sound type to its display name for toasts.
     */
    private String getSoundTypeName(int soundType) {
        int titleId;

        switch (soundType) {
            case RINGTONE_TYPE_RINGTONE:
                titleId = R.string.ringtone; break;
            case RINGTONE_TYPE_NOTIFICATION:
                titleId = R.string.notification_sound; break;
            case RINGTONE_TYPE_ALARM:
                titleId = R.string.alarm_sound; break;
            // Any value other than 1, 2 or 4 throws IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(titleId);
    }

    /**
     * Lowercases "Podcast" and appends "_event", giving "podcast_event".
     */
    private static String buildEventName() {
        String eventName = "Podcast";
        eventName = eventName.toLowerCase();
        eventName = eventName + "_event";
        return eventName;
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it after
     * expanding, then starts the refresh animation. The result comes back as PLAYLIST_EXPANDED or
     * an ERROR with status ERROR_EXPANDING.
     */
    private void refreshPlaylist() {
        Intent intent =
                new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Podcast38581_PlaylistManager.class);
        Playlist.RepeatMode rpt = Playlist.RepeatMode.OFF;
        // Same id as the fixed playlist in onCreate, so both forms of the list match for
        // isSamePlaylist.
        String station = "Podcast38581/podcast_playlist_1015392_57219_38581";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = station;
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = rpt;
        expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38581_Episode";
        // An empty playlist with id, type, modes and item class, left in the manager's static slot
        // for the expansion to fill.
        Playlist pl = expander.build();
        Podcast38581_PlaylistManager.setLoadedPlaylist(pl);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38581_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38581_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38581_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38581_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38581_playlist.json");
        // SAVE_AFTER_EXPANDING lets the manager write the JSON file, so the EXPANDED handler need
        // not save.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The animation starts now or as soon as the refresh item exists.
        startRefreshAction();
    }


    /**
     * Applies a repeat mode to the service and playlist, stores it, and shows the message when one
     * is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message)
    {
        String stationDir = "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity";
        SharedPreferences prefs = null;
        SharedPreferences.Editor editor = null;

        // Service and playlist are updated separately, so the mode applies even when the service
        // holds another list.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // The mode is stored by name in the preference file that PlaylistManagerReceiver reads
        // when a list is loaded or expanded.
        prefs = getSharedPreferences(stationDir, Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // The toast is created once and reused.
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
     * On API 23 and up, writing system settings needs the user's grant, checked with
     * Settings.System.canWrite; earlier versions need none.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Produces "Title (Album, Artist, Date) uri" inside the listening_to string. For example,
     * title "Ep 1" with only artist "Ann" gives "Ep 1 (Ann) " followed by the uri. An empty title
     * gives the uri alone, and a null item gives an empty string (not wrapped), so callers fall back
     * to the app name.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String listeningTo;
        String trackDescription = "";
        String title = null;
        String album = null;
        String artist = null;
        String yearText = null;
        // Needs a non-empty title; otherwise only the uri is used.
        if (audioItem != null && (title = audioItem.title) != null && title.length() > 0) {
            album = audioItem.album;
            artist = audioItem.artist;
            yearText = audioItem.date;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = (artist != null && artist.length() > 0);
            boolean hasYear = (yearText != null && yearText.length() > 0);
            // The date is shown abbreviated and without the time.
            int dateFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
            if (hasAlbum || hasArtist || hasYear) {
                title = title + " (";
                if (hasAlbum) {
                    title = title + album;
                    if (hasArtist) {
                        title = title + ", " + artist;
                    }
                    // After an album, artist and year follow after commas: "Ep 1 (Show, Ann,
                    // date)".
                    if (hasYear) {
                        Date year = DateParser.parse(yearText);
                        title = title + ", " + DateUtils.formatDateTime(this, year.getTime(), dateFlags);
                    }
                } else if (hasArtist) {
                    title = title + artist;
                    if (hasYear) {
                        Date year = DateParser.parse(yearText);
                        title = title + ", " + DateUtils.formatDateTime(this, year.getTime(), dateFlags);
                    }
                } else if (hasYear) {
                    // A year alone sits directly inside the parenthesis.
                    Date year = DateParser.parse(yearText);
                    title = title + DateUtils.formatDateTime(this, year.getTime(), dateFlags);
                }

                // The parenthesis is closed only when at least one part was added.
                trackDescription = title + ")";
            } else {
                trackDescription = title;
            }
            // The space before the uri is added only when a title is there.
            if (trackDescription.length() > 0) {
                trackDescription = trackDescription + " ";
            }
            trackDescription = trackDescription + audioItem.uri;
        } else if (audioItem != null
                && audioItem.uri != null && audioItem.uri.length() > 0) {
            // A titled item never reaches here; an item with no title but a uri gives the uri
            // alone.
            trackDescription = audioItem.uri;
        }

        // Wrapping only a non-empty text lets callers test for length 0 and fall back to the app
        // name.
        listeningTo = trackDescription.length() > 0
                ? getString(R.string.listening_to, trackDescription) : trackDescription;
        return listeningTo;
    }

    // Starts the refresh animation, or remembers to start it once the menu item exists
    private void startRefreshAction() {
        // The action view is expanded on the refresh item, and the deferred flag is cleared since
        // nothing more needs starting.
        if (refreshItem != null) {
            MenuItem menuItem = this.refreshItem;
            android.support.v4.view.MenuItemCompat.expandActionView(menuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view when the item exists.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItem menuItem = this.refreshItem;
            android.support.v4.view.MenuItemCompat.collapseActionView(menuItem);
        }
        // Cleared even without a menu, so a rebuilt menu does not start the animation again.
        refreshInProgress = false;
    }

    /**
     * Returns true for a non-null uri unless it equals lastBadHtml; a null uri gives false. For
     * example, lastBadHtml "a" and uri "a" give false, so no metadata fetch starts.
     */
    private boolean isNewBadHtml(String lastTryUrl) {
        boolean isNewBadHtml = false;
        if (lastTryUrl != null) {
            // With nothing recorded, every non-null uri counts as new.
            if (lastBadHtml == null || lastTryUrl.equals(lastBadHtml) == false) {
                isNewBadHtml = true;
            }
        }
        return isNewBadHtml;
    }

    /**
     * Asks the playlist manager to write the current playlist to the JSON file; PLAYLIST_SAVED
     * comes back and is not acted on.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.SAVE",
                null, this, Podcast38581_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38581_playlist.json");
        // The playlist goes through the manager's static slot, so it must be set before the SAVE
        // intent starts.
        Podcast38581_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

}
