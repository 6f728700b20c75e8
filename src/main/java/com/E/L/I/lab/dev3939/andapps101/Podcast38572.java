/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService keeps downloaded files. onStart binds
 * both services and registers four local broadcast receivers, and onStop saves state, cancels the
 * cache sync, unbinds and unregisters them again. The playlist is either built at once from the
 * track resource arrays or loaded or expanded in the background by Podcast38572_PlaylistManager.
 * In the second case PlaylistManagerReceiver swaps the result in and hands it to the service.
 * CacheSyncTask matches each episode's cache entry against storage and the player, and the per-row
 * context menu routes to download, stream, pause, stop, rewind, delete, share, the sound-setting
 * permission flow and the track-info dialogs.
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
import android.support.v4.content.LocalBroadcastManager;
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
 * Serves as the adapter's two callbacks as well as the click listener. Row taps open the episode
 * screen, long presses build a per-row menu in onCreateItemContextMenu, and onClick handles the
 * transport buttons by view id.
 */
public class Podcast38572 extends AndromoActivity
    implements View.OnClickListener,
    PodcastListAdapter.EpisodeClickListener,
    PodcastListAdapter.ContextMenuListener
{
    /**
     * Bundle keys that onSaveInstanceState writes and onCreate reads back. Each key is used on
     * both sides, so renaming one side silently loses that value when the activity is recreated.
     */
    private static final String SAVED_INSTANCE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String SAVED_INSTANCE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String SAVED_INSTANCE_GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String SAVED_INSTANCE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String SAVED_INSTANCE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String SAVED_INSTANCE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String SAVED_INSTANCE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String SAVED_INSTANCE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SAVED_INSTANCE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String SAVED_INSTANCE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String SAVED_INSTANCE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String SAVED_INSTANCE_STATUS_TEXT = "StatusText";
    /**
     * The start intent in onStart and the play intents from onClick and createPlayPendingIntent
     * carry player type 2 under this key. That is the same value the activity writes to
     * audioService.playerType.
     */
    private static final String EXTRA_PLAYER_TYPE = "com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE";

    /**
     * Read in onCreate into autoPlayTrack. The default of -1 means no track is started
     * automatically once the service connects.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Managed-dialog ids for showDialog and removeDialog. onCreateDialog builds each dialog once,
     * and onPrepareDialog refills it every time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Codes 1 to 3 name the sound kind in pendingRequestCode and are also used as the
     * WRITE_EXTERNAL_STORAGE request codes. onRequestPermissionsResult maps them back to
     * RingtoneManager types. Code 50 marks the write-settings screen result in onActivityResult.
     */
    private static final int PERMISSIONS_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_SET_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_SET_ALARM = 3;
    private static final int PERMISSION_REQUEST_WRITE_SETTINGS = 50;

    /**
     * Group id of the context item that shows the progress dialog and starts the metadata lookup
     * for a row.
     */
    private static final int CONTEXT_MENU_GOTO_EPISODE = 6;

    /**
     * Carries Podcast38572_PlaylistManager.getActionPrefix() in the deferred play intent, next to
     * the playlist id.
     */
    private static final String INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX = "com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX";

    /**
     * Static switch checked in onCreateItemContextMenu before download entries are added. It is
     * shared by every instance of this screen.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static and shared by all instances; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();

    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * cacheBound is set by the connection callback, while cacheBindRequested is set as soon as
     * bindService is called. onStart checks both so it never binds twice while a connection is
     * pending, and onStop clears both.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started CacheSyncTask; onStop cancels the task held here.
     */
    private CacheSyncTask syncTask;

    /**
     * The info dialog's inflated view, kept so onPrepareDialog can fill its children and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The item whose metadata is being looked up. The group-6 context item sets it before
     * showDialog so onPrepareDialog can find it. It is written to the bundle when set, and cleared
     * by clearTrackInfo, by cancelling the progress dialog and by onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task. It is kept so that cancelling the progress dialog or destroying
     * the activity can stop it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isHtmlChanged against a live-stream uri, and carried across recreation in the
     * bundle.
     */
    volatile String lastBadHtml;

    /**
     * True when Playlist.isExpandable says the track arrays need expanding by the playlist
     * manager. It switches onCreate, onRestart and onStop between the manager-driven path and the
     * locally built playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once the service connects or the list refreshes; either path
     * clears it after acting.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh menu item. It is null until onCreateOptionsMenu runs, and stays null when the
     * menu drops the refresh action.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request that showRefreshAction could not act on because refreshItem was
     * still null. onCreateOptionsMenu replays it, and it is saved under the start-progress bundle
     * key.
     */
    private boolean progressRunning;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item. onCreate sets it when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it, and onPrepareDialog only fills the views while it is set.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It may be a different object from the service's playlist;
     * isSamePlaylist decides whether the two describe the same list, and onServiceConnected adopts
     * the service's instance when they match.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private int toolbarColor;
    /**
     * The last status message. It is kept even without a title view, so it can be saved and
     * reapplied after recreation.
     */
    private String statusText;

    /**
     * App name id from AppUtils, used in share text when nothing else describes the track. It is
     * -1 until onCreate fills it.
     */
    int fallbackIndex = -1;
    /**
     * The pending sound kind (1 to 3) and the track index waiting on a permission, with -1 in both
     * meaning nothing is pending. The pair survives the trip to the system screens and is reset
     * once the request ends, whether it was granted or not.
     */
    private int pendingRequestCode = -1;
    private int pendingPermissionGroup = -1;
    private PlaybackMode playerMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by applyRepeatMode, so that each repeat-mode message replaces the text of
     * the same toast.
     */
    private Toast toast = null;
    private int unsetFlagsA = -536870913;
    private int unsetFlagsB = -536870913;

    /**
     * Same pattern as the cache pair. serviceBindRequested stops a second bindService before the
     * connection callback arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Guards for context groups 1 to 3 in onContextItemSelected; while a guard is false that item
     * does nothing.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    /**
     * shareEnabled adds the share context entry, and showShareAction keeps the toolbar share icon.
     */
    private boolean shareEnabled = true;
    private boolean showShareAction = true;
    /**
     * Flipped by blinkTimer after each tick, so consecutive ticks alternately show and hide the
     * time label.
     */
    private boolean blinkOn = false;

    /**
     * Created on the thread that builds the activity. Task callbacks post dialog work through it
     * so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launch intent, played once the service and playlist are both ready; -1
     * means none.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding callbacks for AudioService. On connect, a non-empty service playlist that
     * isSamePlaylist matches replaces the shown one, and an empty or absent service playlist is
     * replaced by the shown one. A non-empty unrelated playlist is left alone. A cache sync and
     * any pending auto-play follow.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // audioService can come back null here. The check below then skips all playlist work
            // but still rebuilds the menu.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();

                if (current != null && current.size() != 0) {
                    // Adopting the service's own instance means the list shows the current index
                    // and state the player is actually using.
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);

                        // Assumes the adapter is the PodcastListAdapter that refreshList installs.
                        // Before refreshList has run there is no adapter and this step is skipped.
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(current);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // Synced again now that the player state is known, so rows can show PLAYING,
                // STREAMING or PAUSED.
                startCacheSync();

                // An explicit track from the launch intent wins over autoPlayPending. Both are
                // cleared so that a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the menu so onPrepareOptionsMenu can show or hide goto_current_track now
            // that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService. On connect it selects the cache files, hands the
     * service to the adapter and starts a sync; on disconnect the adapter loses the reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Selects the shared cache file and preloads this podcast's own file. A later LOADED
            // broadcast for either name reruns the sync in AudioCacheServiceReceiver. onStart
            // repeats these two calls when the service is still bound.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38572_cache.dat");

            // If this playlist is the one being played, prefer the cached version of its tracks
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // Rows read their download status from the cache service, so the adapter gets the
            // reference on connect and loses it on disconnect and in onStop.
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Once the connection drops, the adapter's cache reference is cleared so rows stop
            // reading from a service that is gone.
            cacheBound = false;
            cacheSnapshot = null;

            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Runnable for BlinkTimer. It sets visibility from blinkOn before flipping it, so the first
     * tick hides the label when blinkOn starts false.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the player position into the seek bar and time label. It then reposts itself one
     * second later while the service reports playing, so it stops on its own once playback stops.
     * Nothing happens without a service or seek bar.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();

                    // A position of -1 is shown as 0:00. The bar still receives -1 for its
                    // progress.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // A single post per tick keeps one running chain. A second chain started while
                    // playing would update twice a second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the PendingIntent handed over with a download-and-play request (context group 11), so
     * that AudioService receives a PLAY for this track afterwards. It carries the track index,
     * player type 2, the playlist id, the manager's action prefix and an optional title. It also
     * carries a second PendingIntent that asks the manager to load the saved playlist file.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int index, String description, int requestCode) {
        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
        playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);

        if (playlist != null) {
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
        }

        // The prefix lets the service address Podcast38572_PlaylistManager's actions for this
        // screen.
        playIntent.putExtra(INTENT_EXTRA_PLAYLIST_MANAGER_PREFIX, Podcast38572_PlaylistManager.getActionPrefix());

        if (description != null && !description.isEmpty()) {
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", description);
        }

        // The load intent gets its own code from RequestCodes.next(). With flags 0 a matching
        // PendingIntent would otherwise be returned unchanged, with its old extras.
        Intent loadIntent = Podcast38572_PlaylistManager.newLoadIntent(context, "Podcast38572_playlist.json");
        PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

        // The caller draws requestCode from RequestCodes.next(). Because Intent matching ignores
        // extras, distinct codes keep the play intents for different tracks separate.
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Lowercases the type name and appends a suffix, giving podcast_event.
     */
    private static String getEventPrefix() {
        return ("Podcast").toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Only the write-settings screen result is handled. The result code is not checked;
     * canWriteSettings is queried again instead. If writing is now allowed, the pending request
     * moves on to the storage-permission step; otherwise the pending pair is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes, including storage-permission codes 1 to 3, are left to the
        // superclass. Those storage answers arrive through onRequestPermissionsResult.
        if (requestCode == PERMISSION_REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingPermissionGroup != -1) {
                    setRingtoneAfterPermission(pendingRequestCode, pendingPermissionGroup);
                }
            } else {
                pendingRequestCode = -1;
                pendingPermissionGroup = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Second step of setting a track as a sound, after write-settings: it needs
     * WRITE_EXTERNAL_STORAGE. If that is granted it calls setAsRingtone with the RingtoneManager
     * type for forType and clears the pending pair. Otherwise it requests the permission with
     * forType as the request code and keeps the pair, so onRequestPermissionsResult can finish the
     * job. When a rationale is due, a confirm dialog comes first, and its negative button or
     * cancel clears the pair.
     */
    private void setRingtoneAfterPermission(int forType, int index) {
        pendingRequestCode = forType;
        pendingPermissionGroup = index;

        int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code is read from pendingRequestCode when the
                                    // button is pressed; it still holds forType at that point.
                                    ActivityCompat.requestPermissions(Podcast38572.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);

                                    break;

                                default:
                                    pendingRequestCode = -1;
                                    pendingPermissionGroup = -1;

                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingPermissionGroup = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        forType);
            }

            // Returns before the reset below, so the pending pair survives until the permission
            // answer arrives.
            return;
        } else {
            // A forType outside 1 to 3 sets nothing but still clears the pending pair.
            switch (forType) {
                case PERMISSIONS_REQUEST_SET_RINGTONE:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSIONS_REQUEST_SET_NOTIFICATION:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSIONS_REQUEST_SET_ALARM:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }

        pendingRequestCode = -1;
        pendingPermissionGroup = -1;
    }

    /**
     * Applies a repeat mode to the service and to the shown playlist. It stores the enum name
     * under REPEAT_MODE, where getSavedRepeatMode reads it back, and shows message when one is
     * given. Menu choices pass null, so they stay silent; the repeat indicator passes text.
     * commit() writes synchronously on the calling thread.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // getSavedRepeatMode reads the same file name and key, so the two must change together.
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // A null or empty message skips the toast entirely, while the mode itself is still applied
        // and stored.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(Podcast38572.this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Asks Podcast38572_PlaylistManager to load the saved playlist file with the given maximum age
     * in milliseconds. onCreate and onRestart pass one day (86400000), and onCreate passes 0 when
     * a dialog was open before recreation. The answer arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the second leads to a full expansion.
     */
    private void loadPlaylistIfStale(long maxAge) {
        Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.action.LOAD", null, this, Podcast38572_PlaylistManager.class);
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38572_playlist.json");
        loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * A null html gives false. Any non-null value that differs from lastBadHtml, including when
     * lastBadHtml is null, gives true.
     */
    private boolean isHtmlChanged(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Turns a stream metadata result into the info dialog. It drops the progress dialog, fills the
     * track-info fields and shows dialog 2, whose onPrepareDialog copies the fields into views.
     * Without a result only the item title is used and the status block stays empty, which hides
     * its section.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        clearTrackInfo();

        // The work is posted so that the dialog calls run on the handler's thread, whichever
        // thread delivers the result.
        if (handler != null) {
            Runnable r = new Runnable() {
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (result == null || result == DownloadResult.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String eol = System.getProperty("line.separator");

                        // With item title Episode 5 and song title Intro, the title becomes
                        // Episode 5, two line separators, then Intro. An empty song title leaves
                        // just Episode 5.
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + eol + eol + result.getSongTitle() : item.title;
                        // A non-zero status is reported as online and zero as offline. Listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, result.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, result.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    // Artist, album and year are blanked so values from an earlier lookup cannot
                    // reappear; the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll to the top before showDialog, because onPrepareDialog
                    // scrolls the description to trackInfoScrollY.
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isHtmlChanged(item.uri);
                }
            };

            handler.post(r);
        }
    }

    /**
     * Drops the finished lookup, so onSaveInstanceState and the progress dialog's cancel no
     * longer find it.
     */
    void clearTrackInfo() {
        infoTask = null;
        pendingItem = null;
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
     * The mode applyRepeatMode stored under "REPEAT_MODE", or OFF when none is stored.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", Context.MODE_PRIVATE);
        String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;

        // valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant.
        return name != null ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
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
     * Both buttons share one listener, which tells them apart by which (BUTTON_POSITIVE or
     * BUTTON_NEGATIVE). The cancel listener covers back presses and outside touches, so callers
     * reset their pending state in both places.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

        builder.setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        android.support.v7.app.AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * True when the service is known and holds the same playlist as this screen. Prev, next and
     * AudioServiceReceiver use it to decide whether the service or the local playlist should act.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Checks the file on disk at the cache service's path for the name. It gives false without a
     * service or with an empty name. CacheSyncTask calls it from its worker thread, and it reads
     * the cacheService field afresh rather than the task's copy.
     */
    private boolean cacheFileExists(String fileName) {
        AudioCacheService service = cacheService;
        return service != null && fileName != null && fileName.length() > 0
                && new File(service.getFilePath(fileName)).exists();
    }

    /**
     * The view is looked up on first use and kept. A layout without time_current makes this a
     * no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * statusText is stored even when no view exists, so onSaveInstanceState can keep it and
     * onCreate can reapply it. onStop and playTrack null titleView to force a fresh lookup.
     */
    private void setStatusText(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Builds share text for an item: the title, then album, artist and formatted date in
     * parentheses when any are present, then a space and the uri, all placed in the listening_to
     * string. For title Ep 1, artist Ann, no album and a date, the track part is Ep 1 (Ann,
     * abbreviated date) followed by the uri. Without a title only the uri is used, and a null item
     * puts an empty track into the template.
     */
    private String describeItem(AudioItem item) {
        String track = "";

        if (item != null) {
            track = item.title;

            if (track != null && track.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                Date dateTime;

                // Each part counts only when non-null and non-empty. Album comes first; artist and
                // date are then separated by commas.
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String info = track + " (";

                    if (hasAlbum) {
                        info += album;

                        if (hasArtist) {
                            info += ", " + artist;
                        }

                        if (hasYear) {
                            // DateParser turns the stored date text into a Date, and DateUtils
                            // formats it as an abbreviated month date in the device locale.
                            dateTime = DateParser.parse(year);
                            info += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasArtist) {
                        info += artist;

                        if (hasYear) {
                            dateTime = DateParser.parse(year);
                            info += ", " + DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                        }
                    } else if (hasYear) {
                        dateTime = DateParser.parse(year);
                        info += DateUtils.formatDateTime(this, dateTime.getTime(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_SHOW_DATE);
                    }

                    info += ")";
                    track = info;
                }

                // Because a title was present, track is non-empty here, so the uri is always
                // preceded by a space.
                if (track.length() > 0) {
                    track += " ";
                }

                track += item.uri;
            } else {
                // Without a title, only the uri is used; a null or empty uri becomes an empty
                // string.
                track = item.uri;

                if (track != null && track.length() > 0) {
                    track = item.uri;
                } else {
                    track = "";
                }
            }
        }

        return getString(R.string.listening_to, track);
    }

    /**
     * Transport buttons by view id. Play hands this playlist to the service, starts the playlist's
     * current index (0 without a playlist) and logs an analytics event; pause and stop only send
     * their actions. Prev and next go through the service when it plays this playlist, and
     * otherwise only move the local current index and redraw the rows. Without a service, play,
     * pause and stop do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The playlist is set on the service before the intent, so the index in the
                    // intent refers to this list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra(EXTRA_PLAYER_TYPE, 2);

                    startService(playIntent);

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38572");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            } else if (id == R.id.prev) {
                // The service is used only when it plays this playlist. Otherwise moving the local
                // index just changes which row is current, and nothing is played.
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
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
                // The indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
                // missing playlist or mode as OFF. For example, a playlist in ONE_TRACK moves to
                // ALL_TRACKS and shows the repeating-all-songs toast.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode) {
                    case OFF:
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Starts a new CacheSyncTask on each call: on both service connections and on the cache LOADED
     * broadcast. AsyncTask.execute uses the default serial executor, so overlapping syncs run one
     * after another.
     */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();

        if (syncTask != null) {
            syncTask.execute();
        }
    }

    /**
     * Gives a newly loaded or expanded playlist to the service without losing the playing track.
     * Callers have already stored the new playlist in the playlist field. If the service holds a
     * playlist that is not equal to it but describes the same list, the new copy's current index
     * is moved to the track the service is playing. A service holding an unrelated list is left
     * untouched by the early return.
     */
    private void attachPlaylistToService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            if (oldPlaylist != null) {
                Playlist.ensureLoaded();

                // An equal playlist needs no index search; only the playback state is copied
                // before the playlist is set.
                if (!oldPlaylist.isEqualTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Look for the track the service is playing in the new playlist
                    int currentTrack = oldPlaylist.getCurrentIndex();

                    // The old index is trusted only when the item at it matches the service's
                    // current item. Otherwise that item is searched in the new list, first by item
                    // and then by uri. Example: the service plays X at old index 3 and the
                    // refreshed feed added an episode at the top, so X is found at 4 and the new
                    // list's current index becomes 4.
                    if (currentTrack == -1 || !AudioItem.areSame(oldPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();

                        if (item != null) {
                            currentTrack = newPlaylist.indexOf(item);

                            if (currentTrack == -1) {
                                currentTrack = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            currentTrack = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(currentTrack)) {
                        newPlaylist.setCurrentIndex(currentTrack);
                    }
                }

                // Copies the player's state, so rows and menus read from playlist.state match the
                // service.
                newPlaylist.state = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Background pass that brings every item's cache entry into line with storage and, when a
     * service is connected, with the player. It returns whether anything was written, so
     * onPostExecute can redraw the list. It calls the cache service's setters from the worker
     * thread and stops between items once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Integer, Boolean>
    {
        public CacheSyncTask()
        {
            super();
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Local copies, so the main thread can replace or clear the fields during the pass.
            Playlist playlist = Podcast38572.this.playlist;
            AudioCacheService cacheService = Podcast38572.this.cacheService;
            AudioService audioService = Podcast38572.this.audioService;

            if (playlist != null && cacheService != null)
            {
                // Readable storage is required before a cached file is trusted, and available
                // storage before a queued download starts.
                boolean storageMounted = StorageUtils.isExternalStorageReadable();
                boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    // Player-based statuses apply only when the service holds this playlist.
                    // Otherwise currentItem is the empty item, and since isCurrentItem is only
                    // used together with playlistHasTrack, it never sets a status.
                    boolean playlistHasTrack = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = playlistHasTrack ? audioService.getCurrentItem() : AudioItem.empty();
                    int max = playlist.size();

                    for (int j = 0; j < max && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            // Items with no cache entry skip the storage checks, but can still get
                            // a player status below.
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                // A keep-cached entry whose file is missing, or whose storage is
                                // unreadable, loses the flag. A DOWNLOADED entry without the flag
                                // gains it when its file exists, or falls back to NONE when it
                                // does not. Both DOWNLOADED outcomes count as a change.
                                if (cacheItem.keepCached) {
                                    if (!(storageMounted && cacheFileExists(cacheItem.fileName))) {
                                        cacheService.setKeepCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageMounted && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setKeepCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheStatus status = cacheItem.status;

                                // A QUEUED entry starts downloading only with storage available
                                // and for downloadable, non-live items, and this does not count as
                                // a change. A PLAYING or STREAMING entry that is not the service's
                                // current item in this playlist becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistHasTrack || !isCurrentItem)) {
                                    // The audio is no longer playing, so set the status to stopped
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item then gets STREAMING, PLAYING or PAUSED
                            // from the service's own state. A stopped player leaves its status
                            // unchanged.
                            if (playlistHasTrack && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }

                                    changed = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the storage checks run. continue skips entries whose
                    // state already matches, so changed is set only when a flag or status is
                    // actually written.
                    int max = playlist.size();

                    for (int j = 0; j < max && !isCancelled(); j++) {
                        AudioItem item = playlist.getItem(j);

                        if (item != null) {
                            String uri = item.uri;

                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);

                                if (cacheItem.keepCached) {
                                    if (storageMounted && cacheFileExists(cacheItem.fileName)) {
                                        continue;
                                    }

                                    cacheService.setKeepCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageMounted && cacheFileExists(cacheItem.fileName)) {
                                        cacheService.setKeepCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
            // Nothing to do
        }

        /**
         * Runs on the main thread; a cancelled task or a pass with no changes leaves the list
         * alone.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Sets up the list and restores saved dialog and refresh state, then chooses how the playlist
     * arrives. If the manager is idle, an expandable playlist is requested from its saved file,
     * and a fixed playlist is built at once from the track arrays and shown. If the manager is
     * busy, the playlist comes later by broadcast, with the spinner shown while expanding.
     * Services are bound in onStart, not here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38572_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The field starts at -1 on each new instance, so this lookup runs once per creation.
        if (fallbackIndex == -1) {
            fallbackIndex = AppUtils.getAppNameId(this);
        }

        boolean startProgressWhenActionReady = false;

        if (savedInstanceState != null) {
            // A dialog that was open before recreation makes the load below ignore the saved
            // file's age (maxAge 0).
            showingTrackInfo = savedInstanceState.getBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO);
            startProgressWhenActionReady = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(SAVED_INSTANCE_LAST_BAD7_HTML);

            pendingItem = savedInstanceState.getParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO);

            // A lookup that was in progress has the same effect on the load age as an open info
            // dialog.
            if (pendingItem != null) {
                startProgressWhenActionReady = true;
            }

            trackInfoTitle = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_INSTANCE_STATUS_TEXT);

            if (statusText != null) {
                setStatusText(statusText);
            }

            // The value written under this key is progressRunning, so the spinner request survives
            // recreation.
            progressRunning = savedInstanceState.getBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is absent, which means no track is started automatically.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // While the manager is already loading, a new load or local build would race with the
        // broadcast that is about to arrive.
        if (!Podcast38572_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38572_track_types, R.array.Podcast38572_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86400000.
                long maxAge = 86400000L;

                if (showingTrackInfo || startProgressWhenActionReady) {
                    maxAge = 0L;
                }

                loadPlaylistIfStale(maxAge);
            } else {
                // Fixed playlist built from the four parallel track arrays, with the current
                // shuffle mode and the saved repeat mode. The id string is the same one
                // reloadPlaylist uses.
                Playlist.PlaylistExpander extractor = new Playlist.PlaylistExpander(this);
                extractor.id = "Podcast38572/podcast_playlist_1015392_57219_38572";
                extractor = extractor.addTracks(this, R.array.Podcast38572_track_files, R.array.Podcast38572_track_titles, R.array.Podcast38572_track_descriptions, R.array.Podcast38572_track_types);
                extractor.type = Playlist.PlaylistType.MANUAL;
                extractor.shuffleMode = getShuffleMode();
                extractor.repeatMode = getSavedRepeatMode();
                extractor.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38572_Episode";

                playlist = extractor.build();

                refreshList();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the values restored from the
            // bundle stay.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38572_track_types, R.array.Podcast38572_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast38572_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // The hardware volume keys adjust music volume while this screen is in front, even when
        // nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Called once per id by the managed-dialog mechanism. The dialog is then reused and refilled
     * in onPrepareDialog until removeDialog discards it. The info dialog's view is kept in
     * trackInfoView for onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(this);

                // Inflated without a parent because the AlertDialog supplies the container through
                // setView.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel clear the flag, so onSaveInstanceState stops
                                // recording the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });

                android.support.v7.app.AlertDialog dialog = builder.create();

                return dialog;
            }

            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets the item. If
                // no task is stored, the dialog just closes and is kept for reuse.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Cancels a lookup still running, so its listener cannot post a dialog for a destroyed
     * activity.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Builds the options menu from podcast_list_options_menu. The share icon is shown on the
     * toolbar when enabled, and removed otherwise. The refresh item is kept only when
     * needRefreshAction is set, and a spinner request made before the menu existed is replayed now
     * that refreshItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = false;
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // setShowAsAction and setIcon are applied to the same item found here.
        if (showShareAction) {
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

        // The menu is rebuilt by supportInvalidateOptionsMenu, so refreshItem is refetched every
        // time and is null whenever refresh is not offered.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    /**
     * Fills the same content ad slot that onCreate loaded into.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private void logPlayEvent() {
        getEventPrefix();
        getActivityTitleForAnalytics();

        Analytics.logEvent("Podcast", "Play", "Podcast38572");
    }

    /**
     * Context items carry the row index as their item id and the action as their group id, as
     * added in onCreateItemContextMenu. An id of -1 is not a row item and goes to the superclass.
     * Every handled group returns true, even when its guard skips the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;

        switch (item.getGroupId()) {
            // pendingItem is set before showDialog, so onPrepareDialog for the progress dialog
            // finds the item and starts the lookup.
            case CONTEXT_MENU_GOTO_EPISODE:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        audio.type.isLiveStream();

                        pendingItem = audio;

                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }

                return true;

            // If writing settings is already allowed, the flow goes straight to the
            // storage-permission step. Otherwise requestWriteSettings sends the user to the system
            // screen first, and onActivityResult resumes from there.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_RINGTONE, index);
                    }
                }

                return true;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_NOTIFICATION, index);
                    }
                }

                return true;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneAfterPermission(PERMISSIONS_REQUEST_SET_ALARM, index);
                    } else {
                        requestWriteSettings(PERMISSIONS_REQUEST_SET_ALARM, index);
                    }
                }

                return true;

            // Shares describeItem's text as plain text through ACTION_SEND. A missing item or
            // playlist shows an error toast and starts nothing.
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audio = playlist.getItem(index);

                        if (audio != null) {
                            String track = describeItem(audio);

                            // The fallback uses the app name looked up through fallbackIndex
                            // inside the same listening_to template.
                            if (track.length() == 0) {
                                track = getString(R.string.listening_to, AppUtils.getAppName(Podcast38572.this, fallbackIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(Podcast38572.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast38572.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }

                return true;

            // Download and play. The play PendingIntent is created first and travels with the
            // download, through startDownload when the service is bound or as AUTOPLAY extras on a
            // DOWNLOAD intent when it is not. Playback can then start from the service side once
            // the file is in place.
            case 11:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    // Downloadability and the live-stream exclusion are checked here as well as
                    // when the menu is built.
                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        PendingIntent playIntent = createPlayPendingIntent(this, playlist, index, audio.title, requestCode);

                        if (playIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                            return true;
                        }

                        if (cacheService != null) {
                            cacheService.startDownload(audio.uri, false, true, playIntent);
                        } else {
                            // Download with autoplay
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audio.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);

                            startService(downloadIntent);
                        }

                        logPlayEvent();
                    }
                }

                return true;

            // Download only. It uses the same two routes as above, with AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null && audio.isDownloadable() && !audio.type.isLiveStream()) {
                        if (cacheService != null) {
                            // Don't autoplay
                            cacheService.download(audio.uri, false);
                        } else {
                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audio.uri);
                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }

                return true;

            // Cancelling needs the bound service; without it this item does nothing.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        cacheService.cancelDownload(audio.uri);
                    }
                }

                return true;

            // Stream (14) and play (15) both go through playTrack, which also resumes from any
            // position the cache service has stored for the uri.
            case 14:
            case 15:
                playTrack(index);

                logPlayEvent();

                return true;

            // Pause and stop act only when this row is the service's current track in this
            // playlist; otherwise the tap is ignored.
            case 16:
                // Pause
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;

            case 17:
                // Stop
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return true;

            // Rewind. When the row is the track playing now, the player seeks to 0 and the stored
            // resume position is reset as well. For any other row only the stored position is
            // reset, which playTrack would otherwise send as SEEK_TO. The rows are redrawn when
            // something was reset.
            case 18:
                // Rewind
                if (audioService != null && playlist != null) {
                    boolean rewound = false;

                    // Without a cache service, a row that is not playing cannot be rewound, and
                    // nothing is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setIndex(playlist.getUri(index), 0);
                        }

                        rewound = true;
                    } else if (cacheService != null) {
                        cacheService.setIndex(playlist.getUri(index), 0);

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

            // Delete goes through the bound service or a DELETE intent; the DELETED broadcast
            // later confirms it with a toast.
            case 19:
                if (playlist != null) {
                    AudioItem audio = playlist.getItem(index);

                    if (audio != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audio.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audio.uri);

                            startService(deleteIntent);
                        }
                    }
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * goto_current_track is visible only when the service plays this playlist and it has a current
     * index other than -1.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = false;
        MenuItem item = menu.findItem(R.id.goto_current_track);

        if (item != null) {
            boolean playingPlaylist = false;

            if (playlist != null && audioService != null) {
                boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                if (playingThisPlaylist && currentTrack != -1) {
                    playingPlaylist = true;
                }
            }

            item.setVisible(playingPlaylist);
        }

        result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    /**
     * Items left unmatched are passed to the superclass, whose answer becomes the result: unknown
     * ids, and repeat choices made without a playlist. Matched items return true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = false;
        Intent intent;
        boolean matched = true;

        switch (menuItem.getItemId()) {
            // Opens the episode screen for the service's current track. Only the index travels in
            // the intent, so the playlist is shared through
            // Podcast38572_PlaylistManager.setCurrentPlaylist before startActivity.
            case R.id.goto_current_track:
            {
                boolean shown = false;

                if (playlist != null && audioService != null) {
                    boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (playingThisPlaylist && currentTrack != -1) {
                        intent = new Intent(this, Podcast38572_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);

                        Podcast38572_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);

                        shown = true;
                    }
                }

                if (!shown) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);

                startActivity(intent);

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    matched = false;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    matched = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    matched = false;
                }

                break;

            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }

                matched = false;

                break;

            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                }

                matched = false;

                break;

            // The scroll position is saved first because the refreshed playlist reaches
            // refreshList, which scrolls back to the stored index.
            case R.id.refresh:
                savePosition();
                reloadPlaylist();

                getEventPrefix();
                getActivityTitleForAnalytics();

                Analytics.logEvent("Podcast", "Refresh", "Podcast38572");

                break;

            case R.id.stop:
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;

            // With an active service, shares the now-playing text in the listening_to template,
            // unless it equals the no_track placeholder, then a space and the current uri.
            // Otherwise the playlist's current item is described.
            case R.id.share:
                String track = "";

                if (audioService != null && audioService.isActive()) {
                    String nowPlaying = audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null) {
                        if (track.length() > 0) {
                            track += " ";
                        }

                        track += item.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Used only when the service is inactive or absent and the playlist has a
                    // current index.
                    track = describeItem(playlist.getCurrentItem());
                }

                // Nothing to describe means the app name fills the template, so the shared text is
                // never empty.
                if (track.length() == 0) {
                    track = getString(R.string.listening_to, AppUtils.getAppName(this, fallbackIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(shareIntent);

                break;

            default:
                matched = false;

                break;
        }

        if (!matched) {
            boolean handled = super.onOptionsItemSelected(menuItem);

            result = handled ? true : false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Saves the scroll index and playback details each time the screen leaves the foreground.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePosition();

        retainedInstance = false;
    }

    /**
     * Refreshes a managed dialog each time it is shown. In the info dialog the five optional
     * sections (artist, album, year, status block, description) follow one rule: a non-empty value
     * shows the heading, divider and text, and a null or empty value hides all three with GONE so
     * no gap remains. The title is always shown, with track_has_no_title as its fallback.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // Only filled while showingTrackInfo is set. After recreation the fields restored
                // in onCreate supply the content.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView;

                    // The same textView variable is reused for each section's text view, so each
                    // lookup must come before that section's checks.
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading;
                    View artistLine;

                    artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    artistLine    = trackInfoView.findViewById(R.id.artist_line);
                    textView      = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Example: an empty artist hides artist_heading, artist_line and artist_text
                    // together.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading;
                    View albumLine;

                    albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    albumLine    = trackInfoView.findViewById(R.id.album_line);
                    textView     = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading;
                    View yearLine;

                    yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    yearLine    = trackInfoView.findViewById(R.id.year_line);
                    textView    = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading;
                    View shoutcastLine;

                    shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    shoutcastLine    = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView         = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading;
                    View descriptionLine;

                    descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    descriptionLine    = trackInfoView.findViewById(R.id.description_line);
                    textView           = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after the new text is laid out;
                            // ScrollView clamps scrollTo to the content height it currently knows.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            // Starts the metadata lookup for pendingItem. Live streams are fetched only when
            // isHtmlChanged reports a uri different from lastBadHtml; otherwise empty info is
            // shown at once. Assets are read through a file descriptor, and everything else is
            // fetched remotely. Stream paths end in showTrackInfo, file paths in Podcast38572$16.
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = this.pendingItem;

                if (item != null)
                {
                    if (item.type.isLiveStream()) {
                        if (isHtmlChanged(item.uri)) {
                            pendingItem = item;

                            Downloader.DownloadListener streamListener = new Downloader.DownloadListener() {
                                @Override
                                public void onDownloaded(DownloadResult result) {
                                    showTrackInfo(item, result);
                                }
                            };

                            // Stored in infoTask so that cancelling the progress dialog or
                            // destroying the activity can stop it.
                            MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});

                            break;
                        }

                        showTrackInfo(item, DownloadResult.empty());

                        break;
                    }

                    pendingItem = item;

                    TrackInfoCallback listener = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo result) {
                            new Podcast38572$16(Podcast38572.this, item).onTrackInfo(result);
                        }
                    };

                    // Asset items are read through a file descriptor from the app's assets, and
                    // all other non-live items through StreamInfoTask with the uri.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;

                        try {
                            String file = item.uri;
                            // Asset paths are relative to the playlist's folder when it has one.
                            // For example, folder audio and uri ep1.mp3 open audio/ep1.mp3.
                            String playlistPath = playlist.folder;

                            if (playlistPath != null && !"".equals(playlistPath)) {
                                file = playlistPath + "/" + file;
                            }

                            // openFd fails for assets stored compressed or missing. The catch then
                            // forgets the lookup and shows the info dialog with empty metadata.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            infoTask = null;
                            pendingItem = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }

                        break;
                    }

                    StreamInfoTask remoteTask = new StreamInfoTask(listener);
                    infoTask = remoteTask;
                    remoteTask.execute(new String[]{item.uri});
                }
                else
                {
                    // Nothing to look up, so dismiss the dialog
                    if (handler != null) {
                        handler.post(new Runnable() {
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * For an expandable playlist, picks up work the manager finished while the screen was stopped.
     * An EXPANDED status triggers a full reload, and SAVED triggers a load with the one-day
     * maximum age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();

            PlaylistStatus status = Podcast38572_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                reloadPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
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
    protected boolean isParentReachable() {
        boolean result = parentChecker.isReachable(this, "material");

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Records what onCreate needs to rebuild the screen's dialog and refresh state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Written only when set, so onCreate reads null otherwise and does not treat a lookup as
        // pending.
        if (pendingItem != null) {
            outState.putParcelable(SAVED_INSTANCE_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(SAVED_INSTANCE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SAVED_INSTANCE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog view only while it is showing. Otherwise
        // no value is written, and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View view = trackInfoView.findViewById(R.id.scrollview);

                if (view != null) {
                    trackInfoScrollY = view.getScrollY();

                    outState.putInt(SAVED_INSTANCE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }

        outState.putString(SAVED_INSTANCE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(SAVED_INSTANCE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(SAVED_INSTANCE_START_PROGRESS_WHEN_ACTION_READY, progressRunning);
        outState.putBoolean(SAVED_INSTANCE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_INSTANCE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_INSTANCE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the services once per start and registers the four receivers, each only when not
     * already registered. The cache service is started as well as bound, which keeps it running
     * after onStop unbinds; BIND_IMPORTANT raises its priority while bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The requested flag stops a second bindService while the first connection is still
        // pending.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;

            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra(EXTRA_PLAYER_TYPE, 2);

            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Uses the application context for the cache intent, which the later unbindService in
        // onStop pairs with through the same connection object.
        if (!cacheBound && !cacheBindRequested)
        {
            cacheBindRequested = true;

            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(serviceIntent);
            bindService(serviceIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && cacheService != null)
        {
            // Reselects the cache files exactly as the connection callback does.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38572_cache.dat");
        }

        // All receivers go through LocalBroadcastManager, so only broadcasts sent within this
        // process reach them.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Mirror of onStart. It saves an expandable playlist unless the manager is already saving,
     * cancels the sync, unbinds the audio service, persists and unbinds the cache service, and
     * unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist goes to the manager as it stands, including its current index and modes.
        if (playlistExpandable && !Podcast38572_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (syncTask != null)
        {
            syncTask.cancel(true);
            syncTask = null;
        }

        // unbindService also runs when a bind was only requested, matching the bindService call
        // made in onStart or playTrack.
        if (serviceBound == true || serviceBindRequested == true)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        // The adapter drops its cache reference before the unbind, so rows stop querying a service
        // that is going away.
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

        if (adapter != null)
        {
            adapter.setCache(null);
        }

        // Runs before cacheService is cleared, because the reference is passed in.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound == true || cacheBindRequested == true)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are dropped so the lazy lookups find them again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * A color of -1 keeps the previous value.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int backgroundColor)
    {
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Plays a row: the row becomes the playlist's current index, the playlist goes to the service,
     * and a play intent with the index is sent. Nothing is sent when the adapter has no item at
     * the index or no service is connected. When the service is not bound yet, the same intent is
     * also used to bind.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();

        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(index);
        }

        // With the service still unbound the current index has already moved, but nothing plays
        // until the user tries again.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);

            // A stored resume position of 0 or more is sent as SEEK_TO; a negative value means
            // none is stored.
            if (cacheService != null) {
                int position = cacheService.getIndex(item.uri);

                if (position >= 0) {
                    playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
                }
            }

            startService(playIntent);

            // Dropping the view forces setStatusText to look it up again.
            titleView = null;

            // A bind is made when the service is not connected yet.
            if (serviceBound == false)
            {
                serviceBindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Label for the sound-setting toasts. Any type other than the three RingtoneManager types
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        String result = "";
        int label = 0;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                label = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                label = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        result = getString(label);

        return result;
    }

    /**
     * Final step of setting a track as a sound. It needs mounted external storage, a playlist and
     * a valid index, and refuses live streams. The work itself goes to SetRingtoneService with the
     * item, the playlist folder and the type; its result comes back as a broadcast to
     * SetRingtoneReceiver.
     */
    private void setAsRingtone(int track, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                        // A missing TelephonyManager counts as a phone. A device that reports no
                        // phone radio can still set notification and alarm sounds, but not the
                        // ringtone.
                        boolean isMobile = telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                        if (isMobile || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Settings.System.canWrite exists from API 23. On earlier releases WRITE_SETTINGS is granted
     * at install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Records the pending pair, then asks before opening the system write-settings screen for this
     * package with request code 50. Declining or cancelling clears the pair; accepting leaves it
     * for onActivityResult.
     */
    private void requestWriteSettings(int forType, final int index) {
        pendingRequestCode = forType;
        pendingPermissionGroup = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));

                            startActivityForResult(intent, PERMISSION_REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingRequestCode = -1;
                            pendingPermissionGroup = -1;
                            break;
                    }
                }
            }, new DialogInterface.OnCancelListener()
            {
                public void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingPermissionGroup = -1;
                }
            });
    }

    /**
     * Requests a full expansion from the track arrays, with the result saved to the playlist file
     * afterwards. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner shows
     * until then.
     */
    private void reloadPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38572_PlaylistManager.class);
        Playlist.PlaylistExpander extractor = new Playlist.PlaylistExpander(this);
        extractor.id = "Podcast38572/podcast_playlist_1015392_57219_38572";
        extractor.type = Playlist.PlaylistType.MANUAL;
        extractor.shuffleMode = getShuffleMode();
        extractor.repeatMode = getSavedRepeatMode();
        extractor.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38572_Episode";
        // The manager's current playlist is replaced first by a build without addTracks that
        // carries this screen's id and modes.
        Podcast38572_PlaylistManager.setCurrentPlaylist(extractor.build());

        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38572_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38572_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38572_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38572_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38572_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use, and otherwise swaps the playlist into it. It then restores
     * the scroll position saved by savePosition (0 when none is stored) and handles pending
     * auto-play.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();

        if (existingAdapter == null) {
            PodcastListAdapter adapter = new PodcastListAdapter(
                this,
                this,
                this,
                playlist,
                cacheService,
                R.layout.podcast_list_row_podcast38572);

            recyclerView.setAdapter(adapter);
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) existingAdapter;

            if (adapter != null) {
                adapter.setPlaylist(playlist);

                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        SharedPreferences prefs;
        int index;

        // Reads this activity's private preferences, the same file savePosition writes.
        prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Without a connected service the auto-play markers are kept, and onServiceConnected acts
        // on them later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean atThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Auto-play starts only when the player is stopped, or paused on another playlist,
                // so a list refresh never interrupts playback. Both markers are cleared either
                // way.
                if (audioService.isStopped() || (audioService.isPaused() && !atThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean atThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !atThisPlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Expands the refresh item's action view as a progress indicator. When the menu is not built
     * yet, progressRunning stays true and onCreateOptionsMenu replays the call.
     */
    private void showRefreshAction()
    {
        progressRunning = true;

        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            progressRunning = false;
        }
    }

    /**
     * Also clears a spinner request still waiting for the menu.
     */
    private void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }

        progressRunning = false;
    }

    /**
     * Stores the first fully visible row in this activity's private preferences.
     * findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, and that is
     * stored as 0. With a playlist it also stores the playback state name and the current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            position = position == -1 ? 0 : position;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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
     * The playlist reaches the manager through setCurrentPlaylist, not the intent, so it must be
     * set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.action.SAVE", null, this, Podcast38572_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38572_playlist.json");

        Podcast38572_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Negative positions are ignored. The playlist is shared through the manager, and the episode
     * intent is handed to AdManager.showInterstitial inside an ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast38572_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);

        Podcast38572_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds the per-row menu. Group ids match onContextItemSelected, and the row position is the
     * item id. Without a bound cache service only share is offered.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid rows get no menu entries at all, not even share.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);

        if (item != null) {
            menu.setHeaderTitle(item.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (cacheService != null) {
            // A downloadable remote item not yet in the cache gets download, cancel and stream
            // entries chosen by its cache status. Local or cached items fall to the else branch.
            if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isInCache(item.uri)) {
                if (downloadEnabled) {
                    boolean canDownload = false;

                    if (cacheService != null) {
                        CacheItem.CacheStatus status = cacheService.getStatus(item.uri);

                        // Download is offered for any status other than QUEUED, DOWNLOADING,
                        // DOWNLOADED and PLAYING. Download-and-play is hidden as well while
                        // STREAMING.
                        canDownload = status != CacheItem.CacheStatus.QUEUED &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING;
                    }

                    if (canDownload) {
                        if (cacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }

                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only during an active download.
                boolean isDownloading = cacheService != null && cacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;

                if (isDownloading) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean canStream = false;

                if (cacheService != null) {
                    CacheItem.CacheStatus status2 = cacheService.getStatus(item.uri);

                    // Stream is offered unless the item is streaming, downloading, downloaded or
                    // playing.
                    canStream = status2 != CacheItem.CacheStatus.STREAMING &&
                        status2 != CacheItem.CacheStatus.DOWNLOADING &&
                        status2 != CacheItem.CacheStatus.DOWNLOADED &&
                        status2 != CacheItem.CacheStatus.PLAYING;
                }

                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // True only when this row is the service's current track in this playlist; pause,
                // stop and the playing-track rewind depend on it.
                boolean allowsPause = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                if (allowsPause && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }

                // For the current track, stop appears while playing or paused, and rewind appears
                // once the position has passed 0.
                if (allowsPause && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getIndex(item.uri) > 0) {
                    // Any other row still gets rewind when the cache service holds a resume
                    // position above 0.
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Here the state comes from playlist.state, which attachPlaylistToService copies
                // from the service.
                boolean allowsPause = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);

                AudioService.PlaybackState state = playlist.state;

                // Play is offered unless this row is current and playing.
                if (!allowsPause || state != AudioService.PlaybackState.Playing) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }

                if (allowsPause) {
                    if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }

                    // For the current track, stop appears in every state except Stopped.
                    if (state != AudioService.PlaybackState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }

                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else if (cacheService.getIndex(item.uri) > 0) {
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }

                // Delete appears only for items the cache service holds.
                if (item != null && cacheService.isInCache(item.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        // Share is added last, so it follows the other entries in the menu.
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String result = getString(R.string.Podcast38572_activity_title);

        return result;
    }

    /**
     * Storage-permission answers for codes 1 to 3 finish the sound-setting flow with the track
     * index held in pendingPermissionGroup. An empty result array or a denial does nothing. The
     * pending pair is cleared after every call, including calls for other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_SET_RINGTONE:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionGroup, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case PERMISSIONS_REQUEST_SET_NOTIFICATION:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionGroup, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case PERMISSIONS_REQUEST_SET_ALARM:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionGroup, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingPermissionGroup = -1;
    }

    /**
     * Parent class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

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
     * Reacts to the playlist manager. LOADED and EXPANDED both adopt the manager's current
     * playlist, reapply the saved repeat and current shuffle modes, sync it with the service and
     * redraw. LOADED also saves the playlist back, and EXPANDED hides the spinner. NOT_LOADED
     * falls back to a full expansion, and an ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean playing = false;
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playing is decided against the old playlist before it is replaced: the service
                // holds no playlist, or holds the same list.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast38572_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();
                    savePlaylist();

                    // Restart the player in the mode we want
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The saved playlist could not be used, so expand it again
                reloadPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playing = true;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Podcast38572_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshList();

                    // Restart the player in the mode we want
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }

                hideRefreshAction();
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38572.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException when the status text is not the name
                    // of a PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to the cache service. STATUS_CHANGE redraws the rows, DELETED shows a toast only for
     * a uri in this playlist, LOADED for either selected cache file reruns the sync and redraws,
     * and ERROR shows the service's message.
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
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (uri != null && uri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(uri);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (uri != null && uri.length() > 0) {
                    // A uri not in this playlist gets no toast.
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast38572.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");

                // Only the two file names chosen in the cache connection trigger a sync; other
                // file names are ignored.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38572_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast38572.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to the audio service. STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek
     * bar and the time label formatted by TimeFormatter.formatMillis, and ERROR puts the message
     * in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service plays this screen's playlist, so
            // playback of another list neither redraws these rows nor sets this status text.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setCurrentTime(TimeFormatter.formatMillis(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }
}
