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
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * The activity that displays the playlist, allows the user to play the playlist,
 * and manage downloads.
 */

 public class Podcast38487 extends AndromoActivity
                           implements View.OnClickListener,
                                      PodcastListAdapter.EpisodeClickListener,
                                      PodcastListAdapter.ContextMenuListener
{
    /********************************************************************/
    /* Fields
     */

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Managed-dialog ids passed to showDialog and removeDialog: 3 is the indeterminate progress
     * dialog whose onPrepareDialog starts a track lookup, and 2 shows the result from the
     * trackInfo fields. They are also the switch keys in onCreateDialog and onPrepareDialog, so
     * the two values must stay distinct.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes, one per sound type
    static final int PERMISSION_RINGTONE = 1;
    /**
     * These request codes travel three ways: as the request code given to requestPermissions, as
     * the value kept in pendingPermissionRequest, and as the switch key mapped to a
     * RingtoneManager type in checkStoragePermissionAndSet and onRequestPermissionsResult. They
     * must differ from each other and from -1, which marks no pending request.
     */
    static final int PERMISSION_NOTIFICATION = 2;
    static final int PERMISSION_ALARM = 3;

    // Request code used when opening the system's "modify system settings" screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * SetRingtoneReceiver is registered in onStart for exactly the two actions built from this
     * prefix, so both must match the actions the ringtone service broadcasts.
     */
    private static final String SET_RINGTONE_BASE_URI = "com.E.L.I.lab.dev3939.andapps101";
    private static final String SET_RINGTONE_RINGTONE_SET =     SET_RINGTONE_BASE_URI + ".SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR =            SET_RINGTONE_BASE_URI + ".SetRingtoneService.ERROR";

    /** Whether to allow downloading. */
    private static boolean downloadEnabled = true;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the parent screen can be reached, passing "material".
     */
    private static NavigationChecker parentChecker = new NavigationChecker();

    /**
     * Set when audioConnection connects and cleared in onDestroy. It is null until the first bind
     * completes, which is why nearly every caller tests it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Together with cacheBinding this stops onStart from binding twice: cacheBinding is set before
     * bindService is called and cacheBound once the connection arrives, and onStop unbinds when
     * either is set.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService cacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Only the most recent sync task is kept, so onStop cancels just that one; the audio
     * connection, the cache connection and the cache LOADED broadcast each replace it with a new
     * task.
     */
    private CacheSyncTask syncTask;

    /**
     * The view inflated for dialog 2; onPrepareDialog fills its sections and onSaveInstanceState
     * reads the scroll position of its scrollview.
     */
    View trackInfoView;
    /**
     * Vertical scroll of the description, saved across recreation and restored by a posted
     * scrollTo. It is reset to 0 whenever new info is shown, so fresh info opens at the top.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in dialog 2. setTrackInfo or TrackInfoCallbackImpl fill them,
     * onSaveInstanceState saves them and onCreate restores them; an empty or null value hides the
     * matching section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a lookup is running or about to start. It is saved as GettingTrackInfo, and
     * after recreation onPrepareDialog for dialog 3 starts the lookup again from it.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task, kept so that the progress dialog's cancel listener and onDestroy
     * can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml with a live stream's uri; when they match, the metadata fetch is
     * skipped and only the basic track info is shown. Volatile, so a write made on one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    /**
     * Computed in onCreate from the track types and files arrays and saved across recreation. It
     * decides whether onStop saves the playlist, whether onRestart reloads it and, through
     * needRefreshAction, whether the Refresh item exists.
     */
    private boolean playlistExpandable; // Whether the playlist can be expanded
    /**
     * Asks for the first track to be played once both a playlist and the audio service exist;
     * onCreate clears it, and the audio connection and updateAdapter consume it.
     */
    boolean playFirstPending;

    // Activity lifecycle management
    private boolean retainingConfig;

    /**
     * Created in onCreate; updateAdapter only ever sets a PodcastListAdapter on it, which is what
     * the callbacks cast its adapter to.
     */
    protected RecyclerView playlistView;                // The list view
    protected LinearLayoutManager layoutManager;        // for the list view

    // For hiding/showing the progress indicator in the Action Bar.
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh starts before the options menu exists, so that onCreateOptionsMenu starts
     * the animation once the Refresh item appears. Saved as StartProgressWhenActionReady.
     */
    private boolean refreshProgressActive;  // Whether to start the progress when the refresh action is ready.
    /**
     * When false, onCreateOptionsMenu removes the Refresh item. Saved as NeedRefreshAction.
     */
    private boolean needRefreshAction;      // Whether the Refresh action should be enabled

    /**
     * True while dialog 2 should be on screen; its OK button and its cancel listener clear it, and
     * onPrepareDialog fills the views only while it holds.
     */
    boolean showingTrackInfo;

    // State
    private Playlist playlist;                          // The entire playlist
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheSnapshot;                // Point-in-time caching info from the audio cache

    // For showing information from the service in the track view
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;

    private int toolbarSwatch;

    // For reporting errors and other status info to the UI
    private String statusText;

    /**
     * -1 means the value has not been looked up yet; onCreate fills it from AppUtils.getAppNameId,
     * and the share code passes it to AppUtils.getAppName.
     */
    int appColor = -1;

    /**
     * Both pending fields are reset to -1 together whenever a permission flow finishes, is refused
     * or is cancelled.
     */
    private int pendingPermissionRequest = -1; // The request waiting for a permission to be granted, or -1
    private int pendingPermissionIndex = -1;   // The index of the podcast episode that needs permission to act on

    /**
     * Reloaded from PodcastPreferences in every onStart.
     */
    private PlaybackMode playerMode = PlaybackMode.STREAM;

    // For showing Toasts
    private Toast toast = null;

    private int bufferedTrackId = -536870913;
    private int bufferedTrackOffset = -536870913;

    /**
     * serviceBinding is set before bindService and serviceBound on connection. onStart binds only
     * when both are false, onStop unbinds when either is true, and onServiceDisconnected clears
     * only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * When one of these flags is false, the matching action in onContextItemSelected only breaks
     * out of its case, and the selection is still reported as handled.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;              // Whether to enable the Share item in the context menu
    private boolean shareMenuVisible = false;          // Whether the Share action item is shown in the toolbar

    /**
     * Starts false, so the first blink tick hides the time text.
     */
    private boolean blinkVisible = false;              // Whether the time text is visible when flashing it

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it,
     * such as the one in showTrackInfo, run on that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int screenRotationValue = -1;

    /**
     * Read from the AutoPlayTrack extra in onCreate. It is reset to -1 once used, so a later
     * connection or adapter update does not start the same track again.
     */
    int autoPlayTrack = -1;          // If >= 0, the track to play once the service is connected.

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service. The service obtained from it may be
            // null, so the block below requires both the service and a playlist.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds this same playlist, its copy is adopted. If it
                // holds a different non-empty playlist, that playlist is left alone. If it holds
                // none or an empty one, this activity's playlist is handed over.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // If the service already plays this playlist, use the service's copy so that
                    // changes made by the service show up here as well.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // The playback state is now known, so cache entries are reconciled with it.
                syncTask = new CacheSyncTask();
                if (syncTask != null) {
                    syncTask.execute();
                }

                // An explicit AutoPlayTrack from the launching intent takes precedence over
                // playing the first track; both requests are cleared after one use.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Rebuilds the menu so that onPrepareOptionsMenu can show the go-to-current-track item
            // now that the service is known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // These two file names must match the ones onStart sets when the service is already
            // bound and the two names the LOADED broadcast handler accepts.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38487" + "_cache.dat");

            // Autoplay is turned back on only when the service is already playing this activity's
            // playlist.
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }

            // With the cache set, each row of the adapter can show its download and playback
            // status.
            PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }

            syncTask = new CacheSyncTask();
            if (syncTask != null) {
                syncTask.execute();
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // The adapter loses the cache so that rows stop reading a service that is gone; the
            // cacheService field itself is cleared later, by onStop.
            cacheBound = false;
            cacheSnapshot = null;
            PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Each tick applies the current blinkVisible value and then flips it, so the time text
     * alternates: the first tick hides it (false), the next shows it, and so on.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeView != null) {
                if (blinkVisible) {
                    timeView.setVisibility(View.VISIBLE);
                }
                else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Runs once per call and reschedules itself on the seek bar every 1000 ms only while the
     * service reports playing, so the loop ends by itself after a pause or a stop. A position of
     * -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /********************************************************************/
    /* Methods
     */

    static PendingIntent buildPlayIntent(Context context, Playlist currentPlaylist, int index, String trackName, int requestCode) {
        // Builds the pending intent that the cache service fires after a download, to start
        // playing track index of this playlist. The caller supplies requestCode. With flags 0,
        // PendingIntent.getService returns any existing matching pending intent with its old
        // extras, and extras don't count in that match, so each download needs its own code to
        // keep its own track index.
        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
        if (currentPlaylist != null) {
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", currentPlaylist.id);
        }
        // The playlist id and the manager prefix travel with the index, naming the playlist it
        // belongs to.
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX", Podcast38487_PlaylistManager.getPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", trackName);
        }
        // A separate pending intent lets the service reload this playlist when it needs it.
        Intent loadPlaylistIntent = Podcast38487_PlaylistManager.createLoadIntent(context, "Podcast38487" + "_playlist.json");
        // The nested load intent also takes a fresh request code from RequestCodes.next, for the
        // same reason as the play intent.
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadPlaylistIntent, 0));
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Share text is the title, an optional "(artist, album, date)" part, then the uri. Example:
     * title "Ep 1", artist "Ann", no album, a date gives "Ep 1 (Ann, formatted date) " followed by
     * the uri. With no title only the uri is used. With neither, "" is returned, so callers can
     * fall back to the app name.
     */
    private String describeTrack(AudioItem track) {
        // Make track information as text for sharing.
        String text = "";
        // A null track gives an empty result.
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String date = track.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasDate) {
                            // Each stored date string is parsed and formatted as an abbreviated
                            // date in the device's locale.
                            Date convertedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            Date convertedDate = DateParser.parse(date);
                            title += ", " + DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (hasDate) {
                        Date convertedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(this, convertedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // The title is non-empty here, so a space always separates it from the uri.
                if (title.length() > 0) {
                    text = title + " ";
                } else {
                    text = title;
                }
                text += track.uri;
            }
            else {
                // Without a title, the uri alone is used when it is non-empty; otherwise text
                // stays empty.
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    text = track.uri;
                }
            }
        }

        // Only non-empty text is wrapped in the listening_to string; an empty result stays empty
        // so the caller can use the app name instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Storage step of setting a sound, run once write-settings access is known. Without storage
     * permission it either explains through a dialog and then asks, or asks directly; the answer
     * arrives in onRequestPermissionsResult, which reads pendingPermissionIndex. With the
     * permission already granted it maps the code to a RingtoneManager type and acts at once.
     * Example: PERMISSION_ALARM with position 4 and permission granted calls
     * startRingtoneService(4, TYPE_ALARM).
     */
    private void checkStoragePermissionAndSet(int requestCode, int position) {
        // Record the original request so the dialog can retry using the correct request code
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = position;

        // The pending fields stay set on the two early returns below, because the permission
        // result handler needs them.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // Passes the recorded pendingPermissionRequest, so the same code
                                // comes back in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast38487.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionIndex = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // Codes other than the three sound codes do nothing here, but they still clear the pending
        // fields below.
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                startRingtoneService(position, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case PERMISSION_NOTIFICATION: {
                startRingtoneService(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case PERMISSION_ALARM: {
                startRingtoneService(position, RingtoneManager.TYPE_ALARM);
                break;
            }

            default: {
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the greatest age it may
     * have; the outcome arrives at PlaylistManagerReceiver as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate and onRestart pass one day, and onCreate passes 0
     * while track info is on screen.
     */
    private void loadPlaylistIfStale(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.action.LOAD", null, this, Podcast38487_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38487" + "_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Entry point for a finished lookup, reached from TrackDownloadListener,
     * TrackInfoFailedRunnable and onPrepareDialog. It drops the task state at once and posts the
     * dialog work to mainHandler, so the progress dialog is removed and then dialog 2 is shown,
     * both on the main thread.
     */
    void showTrackInfo(final AudioItem track, final DownloadResult result) {
        clearTrackInfo();
        if (mainHandler != null) {
            mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(track, result);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup, so a later cancel or saved state no longer points at it.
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
     * Applies the mode to the service and to the playlist, then stores its name under REPEAT_MODE
     * in the preferences file that PlaylistManagerReceiver reads back with RepeatMode.valueOf, so
     * only enum names may be written there. A null or empty toastText, as sent by the options
     * menu, changes the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences sp = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", mode.name());
                spe.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                // One Toast is created lazily and reused, so quick repeated taps replace its text
                // instead of queueing several toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }

                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * DownloadResult.empty() is compared by identity and marks "no stream metadata". With metadata,
     * the current song follows the track title after a blank line, as in "Station", blank line,
     * "Song". Listener counts and bitrate become a block with one line each. Artist, album and
     * year are cleared so values from an earlier file track don't remain; onPrepareDialog hides
     * empty sections.
     */
    private void setTrackInfo(AudioItem track, DownloadResult result) {
        String shoutcastText;
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? track.title + newline + newline + result.getSongTitle() : track.title;
            shoutcastText = getString(result.status != 0
                            ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_peak_listeners, result.peakListeners) + newline
                    + getString(R.string.metadata_max_listeners, result.maxListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * One click listener serves both buttons and tells them apart by its which argument. The
     * cancel listener covers back and touches outside the dialog, so closing it that way also
     * resets the pending fields in both callers.
     */
    private void showPermissionDialog(String msg, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this)
        .setMessage(msg)
        .setPositiveButton(android.R.string.ok, onClick)
        .setNegativeButton(android.R.string.cancel, onClick)
        .setOnCancelListener(onCancel)
        .create()
        .show();
    }

    /**
     * False when the given cache service is null or the path is null or empty. Otherwise the path
     * is resolved through that cache service.
     */
    private boolean cachedFileExists(AudioCacheService service, String path) {
        return service != null && path != null && path.length() > 0 && new File(service.getFilePath(path)).exists();
    }

    /**
     * A page counts as new when its url is non-null and differs from lastBadHtml. Example: while
     * lastBadHtml is null, every non-null url is new; once it holds a url, only that url is
     * refused.
     */
    private boolean isNewHtml(String pageUrl) {
        return pageUrl != null && !pageUrl.equals(lastBadHtml);
    }

    /**
     * Used when the app may not change system settings. After the explanation it opens the system
     * screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult continues with
     * checkStoragePermissionAndSet using the recorded code and index.
     */
    private void requestSettingsPermission(int requestCode, int position) {
        pendingPermissionRequest = requestCode;
        pendingPermissionIndex = position;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionIndex = -1;
                        break;
                    }
                }
            }
        },
        new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    /**
     * Carries the service's position and playback state over to a freshly loaded or expanded
     * playlist, then hands that playlist to the service. If the service's list isEqualTo the
     * activity's playlist field, the index search is skipped and only the state is copied. If it
     * isn't even the same playlist, the method returns before touching the service.
     */
    private void copyPlaylistState(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.ensureLoaded();
                // Keep the service's current track when the playlist was reloaded or expanded
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(updatedPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the item
                    // the service is playing. Otherwise the item is looked up in the updated list,
                    // first as an item and then by uri. Example: index -1 with an item playing
                    // searches the updated list; a miss leaves -1, which isValidIndex rejects, so
                    // the updated list keeps its own index.
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = updatedPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = updatedPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (updatedPlaylist.isValidIndex(currentIndex)) {
                        updatedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The playback state is copied even when the index is left as it was.
                updatedPlaylist.state = audioService.getState();
            }

            // Reached unless the early return above fired, including when the service has no
            // playlist at all.
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track_title view. The view is
     * looked up lazily because playTrackAt and onStop drop the reference.
     */
    private void setStatusText(String text) {
        statusText = text;

        // Lazy lookup
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Marks index as current and takes the track from the adapter. Only with both a track and an
     * audio service does it send the PLAY action with the index and any resume position; without a
     * service, only the current index changes. Binding afterwards makes onServiceConnected run if
     * the service wasn't bound yet.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
        AudioItem track;
        if (adapter != null) {
            track = adapter.getItem(index);
        } else {
            track = null;
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
            if (cacheService != null) {
                // Resume from the saved position, if there is one
                int seekTo = cacheService.getIndex(track.uri);
                if (seekTo >= 0) {
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
                }
            }
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void startRingtoneService(int index, int type) {
        // Checks run in order: storage mounted, a playlist, a valid index, a track that isn't a
        // live stream, and a phone for ringtones. Each failure shows its own toast and stops.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(index)) {
                    track = playlist.getItem(index);
                }
                if (track != null) {
                    // A live stream can't be used as a sound
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // A null TelephonyManager counts as a phone, so only a device that reports
                    // PHONE_TYPE_NONE is refused a ringtone; notification and alarm sounds are
                    // allowed either way.
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                    boolean noPhone = telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
                    if (noPhone && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, the playlist folder and the type;
                    // SetRingtoneReceiver listens for its outcome.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Used when no repeat mode has been stored yet.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps the three RingtoneManager types to display strings for the toasts. Any other value
     * throws IllegalArgumentException, and the callers here pass only those three constants.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return(getString(resId));
    }

    /**
     * Lower-cases the fixed word, giving "podcast_event".
     */
    private static String getAnalyticsEvent() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a refresh. It publishes a playlist built without adding tracks, with the same id,
     * type and item class as the one onCreate builds, then sends EXPAND with the ids of the four
     * resource arrays and the JSON file name, asking for a save afterwards. The animation started
     * here stops on PLAYLIST_EXPANDED or on an ERROR broadcast whose status is ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent executeIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38487_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.id = "Podcast38487/podcast_playlist_1015392_57219_38487";
        pe.type = Playlist.PlaylistType.MANUAL;
        pe.shuffleMode = getShuffleMode();
        pe.repeatMode = Playlist.RepeatMode.OFF;
        pe.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38487_Episode";
        // The static setCurrentPlaylist slot is set before startService; savePlaylist and
        // onEpisodeClick use the same hand-off.
        Podcast38487_PlaylistManager.setCurrentPlaylist(pe.build());
        // Tell the Service the resource IDs that can be added to the expanded playlist
        executeIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38487_track_files);
        executeIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38487_track_titles);
        executeIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38487_track_descriptions);
        executeIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38487_track_types);
        executeIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38487" + "_playlist.json");
        executeIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(executeIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later swaps in the current playlist and cache. Then it
     * restores the scroll position that saveListPosition stored as listIndex, and finally serves a
     * pending autoplay request.
     */
    private void updateAdapter() {
        if (playlistView == null)
            return;

        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PodcastListAdapter(
                    this,  // Context
                    this,  // episode click listener
                    this,  // context menu
                    playlist,
                    cacheService,
                    R.layout.podcast_list_row_podcast38487));
        }
        else {
            PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCache(cacheService);
                }
            }
        }

        // Restore the last list position
        SharedPreferences sp = getPreferences(MODE_PRIVATE);

        if (sp != null) {
            int listIndex = sp.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            // The requested track starts only when the service is preparing or is paused on a
            // different playlist, and the request is dropped either way. If the playlist or the
            // service is still missing, the request survives for onServiceConnected.
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !active)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a play-first request there is nothing left to do.
                if (!playFirstPending) {
                    return;
                }
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !active)) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    /**
     * The local starts as SEQUENTIAL, so the null branch is skipped and the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return(shuffleMode);
    }

    /**
     * Stores the first fully visible row as listIndex, falling back to 0 when no row is fully
     * visible or the list is empty, along with the playlist's state name and current index. Called
     * from onPause and before a refresh, so that updateAdapter can scroll back; commit writes
     * synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION)
                first = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor spe = sp.edit();
                if (spe != null) {
                    // Save the first item in the list
                    spe.putInt("listIndex", first);

                    if (playlist != null) {
                        spe.putString("playerState", playlist.state.name());
                        spe.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    spe.commit();
                }
            }
        }
    }

    /**
     * The time view is looked up on first use and then kept.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The shared test for whether service commands and service broadcasts concern this activity's
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M) there is no runtime check, so write access is treated as granted.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * If the Refresh item exists, its action view is expanded now; otherwise the flag makes
     * onCreateOptionsMenu start the animation once the item appears.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressActive = false;
        }
        else {
            // Start it as soon as the Refresh action item appears
            refreshProgressActive = true;
        }
    }

    /**
     * Collapses the action view if it exists, and always clears the pending flag so that a later
     * menu rebuild won't restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressActive = false;
    }

    /**
     * Publishes the current playlist through the static slot and asks the manager to save it to
     * the JSON file; the PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.action.SAVE", null, this, Podcast38487_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38487" + "_playlist.json");
        Podcast38487_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onEpisodeClick(int index) {
        // A negative index, such as RecyclerView's NO_POSITION, is ignored.
        if (index < 0)
            return;

        // CLEAR_TOP brings back an existing episode screen instead of stacking another one. The
        // playlist is published through the static slot first, and ActivityLauncher starts the
        // screen after the interstitial ad step.
        Intent i = new Intent(this, Podcast38487_Episode.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("TRACK_INDEX", index);
        Podcast38487_PlaylistManager.setCurrentPlaylist(playlist);

        AdManager.showInterstitial(this, new ActivityLauncher(this, i));
    }

    /**
     * Each item uses the action as its group id and the list position as its item id, which
     * onContextItemSelected reads back. Remote downloadable tracks not yet cached get download,
     * cancel, stream and transport items; other tracks get play, transport and delete-from-cache
     * items. All of these need the cache service, while Share is added for any valid index when
     * enabled.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem track = playlist.getItem(index);
            if (track != null) {
                menu.setHeaderTitle(track.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                if (track != null && track.isDownloadable() && !track.isLocalFile() && !cacheService.isInCache(track.uri)) {
                    // The file can be cached in the background, so present the download options
                    if (downloadEnabled) {
                        CacheItem.CacheStatus status = cacheService.getStatus(track.uri);
                        // Download items are hidden while the track is queued, downloading,
                        // downloaded or playing. Example: a QUEUED track gets no download items
                        // and no cancel item, but Stream is still offered, because QUEUED isn't
                        // among the statuses that hide it.
                        boolean downloadable = status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (downloadable) {
                            // A track that is streaming can't be downloaded and played
                            if (cacheService.getStatus(track.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(ID.CONTEXTMENU_DOWNLOADANDPLAY, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(ID.CONTEXTMENU_DOWNLOAD, index, 0, R.string.audio_context_menu_download);
                        }
                    }

                    if (cacheService.getStatus(track.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(ID.CONTEXTMENU_CANCELDOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);
                    }

                    // If the file is streamable but not cached, allow streaming
                    CacheItem.CacheStatus status = cacheService.getStatus(track.uri);
                    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                        menu.add(ID.CONTEXTMENU_STREAM, index, 0, R.string.audio_context_menu_stream);
                    }

                    // A track is current only when this playlist is the service's playlist and its
                    // index is the current one; pause and stop are offered only then.
                    boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (current && audioService.isPlaying()) {
                        menu.add(ID.CONTEXTMENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (current && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(ID.CONTEXTMENU_STOP, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ID.CONTEXTMENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getIndex(track.uri) > 0) {
                        menu.add(ID.CONTEXTMENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    boolean current = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    // This branch reads the playlist's own state, which copyPlaylistState copies
                    // from the service.
                    AudioService.PlaybackState state = playlist.state;
                    if (!current || state != AudioService.PlaybackState.Playing) {
                        menu.add(ID.CONTEXTMENU_PLAY, index, 0, R.string.audio_context_menu_play);
                    }

                    // If the track is playing or paused, add the PAUSE, STOP and REWIND commands
                    if (current) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(ID.CONTEXTMENU_PAUSE, index, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop is offered in every state except Stopped, including Paused.
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(ID.CONTEXTMENU_STOP, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(ID.CONTEXTMENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getIndex(track.uri) > 0) {
                        menu.add(ID.CONTEXTMENU_REWIND, index, 0, R.string.audio_context_menu_rewind);
                    }

                    // If it is in the download cache, offer to delete it
                    if (track != null && cacheService.isInCache(track.uri)) {
                        menu.add(ID.CONTEXTMENU_DELETECACHE, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(ID.CONTEXTMENU_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38487_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return(false);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The class names of parent screens come from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Returning from the system write-settings screen: when access is now granted and a sound
        // action is pending, the storage step resumes with the same code and index; otherwise the
        // pending action is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // Handle the request for permission to write settings
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionIndex != -1) {
                    checkStoragePermissionAndSet(pendingPermissionRequest, pendingPermissionIndex);
                }
            }
            else {
                pendingPermissionRequest = -1;
                pendingPermissionIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons. Play hands this playlist to the service and asks it to play the current
     * index, or 0 without a playlist. Previous and next go to the service only when it plays this
     * playlist; otherwise they only move the playlist's current index and redraw the list, without
     * starting playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38487");
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode currentMode;
                String message;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    currentMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    currentMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF. Example: ONE_TRACK moves to ALL_TRACKS and shows the
                // repeating-all toast.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }

                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }

                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id holds the list position set by onCreateItemContextMenu, and the group id holds
     * the action. An invalid position goes to the superclass. Cases whose conditions fail break
     * out and still return true at the end; only unknown group ids reach the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info only records the track and shows progress dialog 3; onPrepareDialog starts
        // the actual lookup.
        if (groupId == ID.CONTEXTMENU_GETTRACKINFO) {
            if (playlist != null) {
                AudioItem track = playlist.getItem(position);
                if (track != null) {
                    track.type.isLiveStream();
                    pendingTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case ID.CONTEXTMENU_SETRINGTONE: {
                // Sound actions run write-settings access first, then the storage permission, then
                // the ringtone service. Each step may wait for the user and then resume from the
                // pending fields.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_RINGTONE, position);
                    } else {
                        requestSettingsPermission(PERMISSION_RINGTONE, position);
                    }
                    return true;
                }
                break;
            }
            case ID.CONTEXTMENU_SETNOTIFICATIONSOUND: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_NOTIFICATION, position);
                    } else {
                        requestSettingsPermission(PERMISSION_NOTIFICATION, position);
                    }
                    return true;
                }
                break;
            }
            case ID.CONTEXTMENU_SETALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermissionAndSet(PERMISSION_ALARM, position);
                    } else {
                        requestSettingsPermission(PERMISSION_ALARM, position);
                    }
                    return true;
                }
                break;
            }
            case ID.CONTEXTMENU_SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            // Falls back to naming the app when describeTrack has nothing.
                            String text = describeTrack(track);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case ID.CONTEXTMENU_DOWNLOADANDPLAY: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        // A fresh request code for each download keeps this pending intent apart
                        // from those of other downloads.
                        int requestCode = RequestCodes.next();
                        PendingIntent pendingIntent = buildPlayIntent(this, playlist, position, track.title, requestCode);
                        if (pendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With the cache service bound, the download starts directly with
                        // autoplay; otherwise the service is started with the same request carried
                        // as intent extras.
                        if (cacheService != null) {
                            // Ask the service to cache it and play it after downloading
                            cacheService.startDownload(track.uri, false, true, pendingIntent);
                        } else {
                            // Ask the system to start the service, download it, and play it after downloading
                            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", track.uri);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(serviceIntent);
                        }
                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast", "Play", "Podcast38487");
                        return true;
                    }
                }
                break;
            }
            case ID.CONTEXTMENU_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Download only: autoplay is false on both paths.
                        if (cacheService != null) {
                            // Ask the service to download it, but not play it when finished
                            cacheService.download(selectedItem.uri, false);
                            return true;
                        }
                        // Ask the system to start the service and download it, but not play it when finished
                        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", selectedItem.uri);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            case ID.CONTEXTMENU_CANCELDOWNLOAD: {
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Streaming and playing take the same path, through playTrackAt.
            case ID.CONTEXTMENU_STREAM:
            case ID.CONTEXTMENU_PLAY: {
                playTrackAt(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38487");
                return true;
            }
            case ID.CONTEXTMENU_PAUSE: {
                // Can only pause the current track of the active playlist
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case ID.CONTEXTMENU_STOP: {
                // Can only stop the current track of the active playlist
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                break;
            }
            case ID.CONTEXTMENU_REWIND: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track of the active playlist, the service seeks to 0 and the
                    // saved position is reset. For any other track only the saved position is
                    // reset, which needs the cache service. The list is redrawn only when
                    // something changed.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIndex(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setIndex(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case ID.CONTEXTMENU_DELETECACHE: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        // Deletes directly through the bound cache service, or starts the service
                        // with a DELETE request when it is unbound.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", track.uri);
                        startService(serviceIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Reached by matched cases whose conditions failed.
        return true;
    }

    /**
     * Sets up the list, restores dialog and refresh state, reads the AutoPlayTrack extra and then
     * picks where the playlist comes from. While the manager is busy nothing new is requested; an
     * expandable playlist is loaded from its saved file; any other playlist is built at once from
     * the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used for broadcasts to receivers within this process
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38487_activity_title);

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appColor == -1) {
            appColor = AppUtils.getAppNameId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            // A lookup that was still running counts as showing track info, which makes the load
            // below pass an age of 0.
            showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                showTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }

            refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Allow the caller to specify a track to auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // While the manager is still loading or expanding, its broadcast will deliver the
        // playlist, so only the flags are set here. On a fresh start expandability is computed;
        // after recreation the saved value is kept.
        if (Podcast38487_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38487_track_types, R.array.Podcast38487_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Podcast38487_PlaylistManager.isExpanding(this)) {
                // Prep the Refresh action item to begin refreshing when it appears.
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38487_track_types, R.array.Podcast38487_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, which fits in an int before it is
                // widened to long; 0 is passed instead while track info is being shown.
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                if (showingTrackInfo || showTrackInfo) {
                    maxAgeMillis = 0;
                }
                loadPlaylistIfStale(maxAgeMillis);
            }
            else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // and bound to the list at once, so no manager broadcast is involved.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast38487/podcast_playlist_1015392_57219_38487";
                playlistExpander = playlistExpander.addTracks(this,
                        R.array.Podcast38487_track_files,
                        R.array.Podcast38487_track_titles,
                        R.array.Podcast38487_track_descriptions,
                        R.array.Podcast38487_track_types);
                playlistExpander.type = Playlist.PlaylistType.MANUAL;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
                playlistExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38487_Episode";

                playlist = playlistExpander.build();
                updateAdapter();
            }
        }

        // On this screen, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotationValue = display.getRotation();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll position; OK and cancel both clear
                // showingTrackInfo.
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts a running lookup, forgets the track
                // and removes the dialog, so the next request builds a fresh one; with no task
                // yet, the dialog only closes.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * The Share item is either pinned to the toolbar with its icon or removed. The Refresh item is
     * kept and remembered only while needRefreshAction holds, and any refresh that was waiting for
     * it starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // Show the Share icon in the toolbar rather than the overflow menu
        if (shareMenuVisible) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // If the playlist can be refreshed, keep the Refresh action
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressActive) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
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
        // Cancelling the lookup keeps its callbacks from targeting this destroyed activity; the
        // audio service reference is only dropped here, since onStop has already unbound it.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;

        // Release the service, but leave it running in the background.
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // Opens the episode screen for the current track only when this playlist is the
            // service's playlist and has a current index, the same test onPrepareOptionsMenu uses
            // to show the item; otherwise a toast explains.
            case R.id.goto_current_track: {
                boolean active = false;
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int index = playlist.getCurrentIndex();
                    if (sameList && index != -1) {
                        Intent intent = new Intent(this, Podcast38487_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", index);
                        Podcast38487_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        active = true;
                    }
                }
                if (!active) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }

            case R.id.preferences: {
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }

            case R.id.refresh:
                // The scroll position is saved first so that the rebuilt list can return to it.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38487");
                break;

            case R.id.repeat_mode_all:
                // Without a playlist, the repeat items are left to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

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

            case R.id.share: {
                // Share text comes from the first source that has one. That is the service's
                // now-playing text, unless it is empty or equals the no_track string, followed by
                // the playing item's uri; then describeTrack of the playlist's current item; then
                // the app name. Example: now-playing "Ep 5" and uri u give the listening_to text
                // for "Ep 5", a space, then u.
                String name = "";
                if (audioService != null && audioService.isActive()) {
                    String prefix = audioService.getNowPlayingText();
                    if (prefix != null && prefix.length() > 0 && !prefix.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, prefix);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += track.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = describeTrack(playlist.getCurrentItem());
                }
                if (name.length() == 0) {
                    name = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(intent);
                break;
            }

            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                handled = false;
                break;
        }
        // Unhandled ids fall through to the superclass.
        return(handled || super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the stored list position and playback index current.
        saveListPosition();
        retainingConfig = false;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the title, using a
     * placeholder when it is empty. Each optional section (artist, album, year,
     * trackInfoShoutcast, description) shows its heading, line and text only when its text is
     * non-empty, and all three views are hidden otherwise. For dialog 3 it starts the lookup for
     * pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;

                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading, line;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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
                    } else {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                    } else {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                    } else {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                    } else {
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
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Posted so that the scroll happens after the description
                                        // is laid out; ScrollView clamps scrollTo to the content
                                        // height, so scrolling earlier could stop short.
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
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
            }

            case DIALOG_GETTING_TRACK_INFO: {
                if (pendingTrack != null) {
                    AudioItem track = pendingTrack;
                    // A live stream fetches its metadata over the network unless its url was
                    // recorded as bad, in which case the basic info is shown at once.
                    if (track.type.isLiveStream()) {
                        // Fetch the stream's metadata unless this page failed last time
                        if (isNewHtml(track.uri)) {
                            pendingTrack = track;

                            TrackDownloadListener trackDownloadListener = new TrackDownloadListener(this, track);
                            MetadataFetchTask task = new MetadataFetchTask(trackDownloadListener);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        } else {
                            showTrackInfo(track, DownloadResult.empty());
                        }
                    }
                    else {
                        pendingTrack = track;
                        final TrackInfoCallback callback = new TrackInfoCallbackImpl(this, track);

                        // Tracks under assets/ are read through an AssetFileDescriptor.
                        if (track.isAsset()) {
                            // The playlist folder is prefixed to the asset name. Example: folder
                            // audio and uri ep1.mp3 open audio/ep1.mp3. If opening fails, the task
                            // is dropped and a posted TrackInfoFailedRunnable shows the basic info
                            // instead.
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String filename = track.uri;
                                String prefix = playlist.folder;
                                if (prefix != null && !"".equals(prefix)) {
                                    filename = prefix + "/" + filename;
                                }
                                task.execute(getAssets().openFd(filename));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrack = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new TrackInfoFailedRunnable(this, track));
                                }
                            }
                        }
                        else {
                            // Any other file is read from its uri by a StreamInfoTask with the
                            // same callback.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(track.uri);
                        }
                    }
                } else {
                    // With no track to look up, as after a restore without one, the progress
                    // dialog is removed on the next loop pass.
                    if (mainHandler != null) {
                        mainHandler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only show the Go To Playing Track action if its playlist is active
        final MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                enabled = active && (index != -1);
            }

            menuItem.setVisible(enabled);
        }
        return(super.onPrepareOptionsMenu(menu));
    }

    /**
     * Only the first result is tested, since each request here asks for one permission; an empty
     * array, as from an interrupted request, counts as refused. The pending fields are cleared
     * whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // When a permission is granted, resume the action that led up to it.
        switch (requestCode) {
            case PERMISSION_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSION_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSION_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startRingtoneService(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingPermissionRequest = -1;
        pendingPermissionIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is refreshed on return: after a last status of EXPANDED it
        // is fetched again, and after SAVED it is reloaded if older than a day.
        if (playlistExpandable) {
            AdManager.onRestart();

            PlaylistStatus status = Podcast38487_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = 24 * 60 * 60 * 1000;
                loadPlaylistIfStale(maxAgeMillis);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainingConfig = true;

        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * The keys must match those read in onCreate. The scroll position is written only while dialog
     * 2 is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerMode = PodcastPreferences.getDefaultPlayMode(this);

        // The audio service is bound with the START action and created by BIND_AUTO_CREATE. The
        // binding flag is set first, so a second onStart before the connection arrives doesn't
        // bind again.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; when it is already bound, only its current and preloaded files are set
            // again.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadFile("Podcast38487" + "_cache.dat");
        }

        // Get broadcast events for track downloads and audio cache status changes
        if (cacheReceiver == null) {
            // Each receiver is registered only while its field is null, and onStop unregisters it
            // and sets the field back to null, so start and stop stay paired.
            // LocalBroadcastManager delivers only broadcasts sent within this process.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();

            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_RINGTONE_SET);
            filter.addAction(SET_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is already saving or expanding.
        if (playlistExpandable && !Podcast38487_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelling makes the sync loop stop at its next isCancelled check and skips its redraw.
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Release the service, which will let it go if it is no longer needed.
        if (serviceBound || serviceBinding) {
            // A started service keeps running after it is unbound; the flags are cleared so that
            // the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // The adapter loses the cache before the cache is saved and unbound, so rows don't read a
        // service that is going away.
        PodcastListAdapter adapter = (PodcastListAdapter) playlistView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        // The cache is saved before unbinding, while cacheService still refers to the bound
        // service.
        AudioCacheService.saveCache(this, cacheService);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // View references are dropped; setStatusText looks its view up again on next use.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantArgb, int vibrantTextArgb) {
        // -1 leaves the previous swatch in place.
        if (vibrantArgb != -1) {
            toolbarSwatch = vibrantArgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Sets the audio_main layout, which holds the recycler, track title, time and ad views
        // that are looked up elsewhere in this class.
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the results of setting a track as ringtone, notification sound or alarm sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both outcomes are accepted, but neither changes anything on this screen.
            String action = intent.getAction();
            if (SET_RINGTONE_RINGTONE_SET.equals(action)) {
                // Nothing to update
            } else if (SET_RINGTONE_ERROR.equals(action)) {
                // Nothing to update
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into UI state: LOADED and EXPANDED adopt the manager's
     * playlist, NOT_LOADED starts an expansion, and ERROR stops the refresh animation when
     * expanding failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: the service counts as playing this list
                // when it holds no playlist or the old one, and only then is it given the new one
                // below.
                boolean alreadyPlaying = (audioService != null)
                                         && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist().isSamePlaylist(playlist));
                // RepeatMode.valueOf throws if the stored string isn't an enum name; setRepeatMode
                // stores only enum names.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", getDefaultRepeatMode().name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Podcast38487_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    // Every load takes the stored repeat mode, or the default OFF when none is stored.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // State is copied before updateAdapter, so the list first shows the service's
                    // current track and state.
                    copyPlaylistState(playlist);

                    updateAdapter();

                    // The loaded playlist is saved again right away, carrying the restored modes.
                    savePlaylist();

                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so a fresh expansion from the resource arrays
                // starts.
                expandPlaylist();
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyPlaying = (audioService != null)
                                         && (audioService.getPlaylist() == null
                                             || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", getDefaultRepeatMode().name()));
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist updatedPlaylist = Podcast38487_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    copyPlaylistState(playlist);

                    updateAdapter();
                    // No save is sent here, since the expand request already asked for one.
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops even when the manager has no playlist to hand over.
                stopRefreshAnimation();
                return;
            }
            // SAVED needs no handling, so in effect only ERROR reaches the status switch;
            // PlaylistStatus.valueOf throws on a status name it doesn't know.
            if (!"com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps101.Podcast38487.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }

                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache. Status changes redraw the list, a deleted file
     * belonging to this playlist shows a toast, a LOADED broadcast for one of this activity's two
     * cache files restarts the sync and redraws, and error messages appear as toasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = playlistView.getAdapter();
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
                if (uri != null && uri.length() > 0 && playlist != null && playlist.indexOfUri(uri) != -1) {
                    Toast.makeText(Podcast38487.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast38487" + "_cache.dat")) {
                        syncTask = new CacheSyncTask();
                        if (syncTask != null) {
                            syncTask.execute();
                        }

                        final RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to update
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast38487.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes redraw
     * the list, position updates move the seek bar and time text, and errors become the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return; // Only broadcasts about this playlist are of interest
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);

                // Update the list in response to a change in playback state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (message != null) {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Brings the cache status of the playlist's tracks in line with the files on the device
     * and with the current playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() {
        }

        @Override
        protected final Boolean doInBackground(Void... params) {
            boolean updated = false;
            // Runs on a background thread and reads the activity's fields directly. The cache
            // service is copied into a local, so clearing the field in onStop during the loop
            // doesn't change the instance in use.
            final AudioCacheService cacheService = Podcast38487.this.cacheService;

            if (playlist != null && cacheService != null) {
                // Readable storage decides whether files are checked; available storage decides
                // whether queued downloads may start.
                boolean externalStorageAvailable = StorageUtils.isExternalStorageReadable();
                boolean canDownload = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean active = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When another playlist is playing, tracks are compared with
                    // AudioItem.empty(), and the status branch below also requires active, so no
                    // status is taken from the service.
                    AudioItem currentItem = active ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    // The loop checks isCancelled on every pass, so a cancel from onStop ends it
                    // after the current track.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isActiveTrack = track.isSameAs(currentItem);

                            if (cacheService.hasEntry(uri)) {
                                CacheItem item = cacheService.getItem(uri);

                                // Forget files that were deleted from the device
                                if (item.keepCached) {
                                    // A kept file that is gone, or unreadable storage, drops
                                    // keepCached. A DOWNLOADED entry without keepCached becomes
                                    // kept when its file exists and returns to NONE when it
                                    // doesn't. Example: a kept episode whose file was deleted from
                                    // the device loses keepCached, and the list is redrawn.
                                    if (!(externalStorageAvailable && cachedFileExists(cacheService, item.uri))) {
                                        cacheService.setKeepCached(uri, false);
                                        updated = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (externalStorageAvailable && cachedFileExists(cacheService, item.uri)) {
                                        cacheService.setKeepCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheStatus status = item.status;
                                // Start queued downloads
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        cacheService.download(track.uri, false);
                                    }
                                }
                                // Tracks that are no longer playing are stopped
                                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!active || !isActiveTrack)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updated = true;
                                }
                            }

                            // Update the play/pause status for the current track
                            if (active && isActiveTrack) {
                                // Streaming or local play selects STREAMING or PLAYING, and a
                                // paused service gives PAUSED; any other state leaves the entry
                                // alone and doesn't count as a change.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                }
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only make the cache status agree with the files on the device.
                    int size = playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem item = cacheService.getItem(uri);
                                if (item.keepCached) {
                                    if (externalStorageAvailable && cachedFileExists(cacheService, item.uri)) {
                                        continue;
                                    }
                                    cacheService.setKeepCached(uri, false);
                                } else {
                                    if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (externalStorageAvailable && cachedFileExists(cacheService, item.uri)) {
                                        cacheService.setKeepCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = cacheService;
            }

            // True when any entry changed, which makes onPostExecute redraw the list.
            return(new Boolean(updated));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean refresh) {
            // A cancelled task redraws nothing, even if it changed entries.
            if (!isCancelled() && refresh && playlistView != null) {
                // Redraw the list.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Receives the stream metadata result and forwards it to showTrackInfo, which posts the dialog
     * work to the main thread; it holds the activity directly.
     */
    class TrackDownloadListener implements Downloader.DownloadListener {
        private Podcast38487 activity;
        private AudioItem track;

        TrackDownloadListener(Podcast38487 activity, AudioItem track) {
            this.activity = activity;
            this.track = track;
        }

        @Override
        public void onDownloaded(DownloadResult result) {
            activity.showTrackInfo(track, result);
        }
    }

    /**
     * Static and holds the activity only weakly, so a finished task doesn't keep a destroyed
     * activity alive. It writes the dialog fields itself rather than through setTrackInfo and
     * never fills the trackInfoShoutcast section.
     */
    static class TrackInfoCallbackImpl implements TrackInfoCallback {
        private WeakReference<Podcast38487> problem = null;
        private AudioItem track;

        TrackInfoCallbackImpl(Podcast38487 activity, AudioItem item) {
            problem = new WeakReference<>(activity);
            track = item;
        }

        @Override
        public void onTrackInfo(TrackInfo info) {
            // A null info is a file without readable tags, and a missing title tag falls back to
            // the item's title.
            String title = info != null && info.title != null && info.title.length() > 0 ? info.title : track.title;
            // With null info, album, artist and year are empty, so onPrepareDialog hides those
            // sections. A non-null info passes its values through, and any null value among them
            // hides its section too.
            String album = info != null ? info.album : "";
            String artist = info != null ? info.artist : "";
            String year = info != null ? info.year : "";
            if (problem != null) {
                Podcast38487 activity = problem.get();
                if (activity != null) {
                    activity.trackInfoTask = null;
                    activity.pendingTrack = null;
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    activity.trackInfoTitle = title;
                    activity.trackInfoAlbum = album;
                    activity.trackInfoArtist = artist;
                    activity.trackInfoYear = year;
                    activity.trackInfoShoutcast = "";
                    activity.trackInfoDescription = track.description;
                    activity.trackInfoScrollY = 0;
                    activity.showingTrackInfo = true;
                    activity.showDialog(DIALOG_TRACK_INFO);
                }
            }
        }
    }

    /**
     * Posted when an asset can't be opened: it removes the progress dialog and shows the basic
     * info with an empty result. showTrackInfo posts once more, so dialog 2 appears on a later
     * loop pass.
     */
    private static class TrackInfoFailedRunnable implements Runnable {
        private WeakReference<Podcast38487> problem;
        private AudioItem pendingTrack;

        TrackInfoFailedRunnable(Podcast38487 activity, AudioItem track) {
            problem = new WeakReference<>(activity);
            pendingTrack = track;
        }

        @Override
        public void run() {
            if (problem != null) {
                Podcast38487 podcastActivity = problem.get();
                if (podcastActivity != null) {
                    podcastActivity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    podcastActivity.showTrackInfo(pendingTrack, DownloadResult.empty());
                }
            }
        }
    }

    /**
     * Posted when dialog 3 has no track to look up; it only removes the progress dialog, and only
     * while the activity still exists.
     */
    private static class ClearTrackInfoRunnable implements Runnable {
        private WeakReference<Podcast38487> problem = null;

        ClearTrackInfoRunnable(Podcast38487 activity) {
            problem = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if (problem != null) {
                Podcast38487 activity = problem.get();
                if (activity != null) {
                    activity.removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
        }
    }

    // Context menu group IDs
    private static class ID
    {
        /**
         * Each value serves as a group id in menu.add and as a case in onContextItemSelected,
         * while the item id carries the list position, so the values only need to differ from one
         * another.
         */
        private static final int CONTEXTMENU_SETRINGTONE = 1;
        private static final int CONTEXTMENU_SETNOTIFICATIONSOUND = 2;
        private static final int CONTEXTMENU_SETALARM = 3;
        private static final int CONTEXTMENU_SHARE = 4;
        private static final int CONTEXTMENU_GETTRACKINFO = 6;
        private static final int CONTEXTMENU_DOWNLOADANDPLAY = 11;
        private static final int CONTEXTMENU_DOWNLOAD = 12;
        private static final int CONTEXTMENU_CANCELDOWNLOAD = 13;
        private static final int CONTEXTMENU_STREAM = 14;
        private static final int CONTEXTMENU_PLAY = 15;
        private static final int CONTEXTMENU_PAUSE = 16;
        private static final int CONTEXTMENU_STOP = 17;
        private static final int CONTEXTMENU_REWIND = 18;
        private static final int CONTEXTMENU_DELETECACHE = 19;

        /**
         * The private constructor means no instances; the class only groups constants.
         */
        private ID()
        {
        }
    }

}
