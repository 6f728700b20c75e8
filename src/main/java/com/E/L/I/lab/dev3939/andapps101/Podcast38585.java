/*
 * Shows a podcast playlist in a RecyclerView through PodcastListAdapter and drives playback and
 * downloads through two bound services, AudioService and AudioCacheService. onStart binds both
 * services and registers four local broadcast receivers; onStop saves state, unbinds and
 * unregisters them, so service references and receivers are live only between those two calls.
 * Loading, expanding and saving the playlist run in Podcast38585_PlaylistManager, which reports
 * back by broadcast; PlaylistManagerReceiver then replaces the playlist field, refreshes the
 * adapter and hands the playlist to the audio service. Row context menus carry the row in the item
 * id and the action in the group id, and onContextItemSelected dispatches on that pair. Track info
 * is fetched by background tasks behind a progress dialog and shown in a second dialog whose
 * contents are carried across recreation through onSaveInstanceState.
 */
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
 * Acts as the click listener for the control-bar buttons and as both adapter callbacks;
 * refreshAdapter passes this activity to PodcastListAdapter for the episode-click and context-menu
 * roles.
 */
public class Podcast38585 extends AndromoActivity implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener, PodcastListAdapter.ContextMenuListener {
    /**
     * File name that the playlist manager loads from and saves to. It travels with the LOAD,
     * EXPAND and SAVE intents and with the load intent built in createPlayIntent, so all of them
     * must name the same file.
     */
    private static final String PLAYLIST_FILENAME = "Podcast38585_playlist.json";
    /**
     * Second cache file preloaded into the cache service after binding. A LOADED broadcast naming
     * this file or "audio_cache.dat" triggers a cache resync in AudioCacheServiceReceiver.
     */
    private static final String CACHE_FILENAME = "Podcast38585_cache.dat";

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog. Id 2 is the track
     * info dialog; id 3 is the progress dialog, and preparing it is what starts the track info
     * fetch.
     */
    private static final int DIALOG_AUDIO_TRACK_INFO_ID = 2;
    private static final int DIALOG_PROGRESS_ID = 3;

    /**
     * Static switch read by onCreateItemContextMenu; when false, the download and
     * download-and-play entries are not offered.
     */
    private static boolean downloadEnabled = true;
    /**
     * One navigator shared by every instance of this activity; isParentReachable asks it whether
     * the parent screen can be reached.
     */
    private static AndromoActivity.NavigationChecker parentNavigator = new AndromoActivity.NavigationChecker();

    /**
     * Set in onServiceConnected and cleared in onDestroy. It stays null until binding completes,
     * which is why nearly every use is null-checked first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBindRequested is set as soon as bindService is called and cacheBound only once the
     * connection arrives. onStop unbinds when either flag is set, so a bind still in flight is
     * released too.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recent sync task. startCacheSync stores a new task here on each call, and
     * onStop cancels the stored one.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated in onCreateDialog for dialog 2. onPrepareDialog fills it, and onSaveInstanceState
     * reads its scroll view to capture the scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved and restored across recreation,
     * applied through a posted scrollTo after the description is set, and reset to 0 whenever new
     * info arrives.
     */
    int trackInfoScrollY;
    /**
     * The track info strings are filled by setTrackInfo and written to the saved state. In
     * onPrepareDialog, a null or empty value hides that section's heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrack;  // the item whose track info is being fetched
    /**
     * The fetch task currently running for pendingTrack. It is cancelled with interruption when
     * the progress dialog is cancelled or the activity is destroyed, and it is cleared when a
     * result or failure arrives.
     */
    TrackInfoTask pendingTrackTask;
    volatile String lastBadHtml;  // the last HTML that gave no usable track info

    /**
     * True when the resource track arrays mark the playlist as expandable. It then decides that
     * onCreate loads from PLAYLIST_FILENAME rather than building from resources, that onRestart
     * reloads or re-expands, and that onStop saves the playlist.
     */
    private boolean playlistExpandable;
    /**
     * When set, whichever of refreshAdapter or the audio connection first finds both a playlist
     * and a service plays track 0 and clears the flag, provided no explicit autoPlayTrack takes
     * precedence.
     */
    private boolean startPlayOnLoad;

    private boolean configRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem exists only while the options menu keeps the refresh entry.
     * refreshInProgress means an animation start is still pending for a menu item that does not
     * yet exist. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh entry at
     * all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshInProgress;
    private boolean needRefreshAction;

    /**
     * True while the track info dialog is up; its OK button and cancel clear it. onCreate reads
     * the restored value to load the playlist with a zero max age instead of one day.
     */
    boolean showingTrackInfo;

    /**
     * The playlist shown in the list. It may be null until a load or expansion finishes, and
     * PlaylistManagerReceiver replaces it whenever the manager reports a new one.
     */
    private Playlist playlist;
    private CacheSnapshot cacheSnapshot;

    /**
     * These views are looked up lazily on first use. playTrack and onStop null them so the next
     * use looks them up again.
     */
    private SeekBar progressSeekBar;
    private TextView timeTextView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    /**
     * Last text shown in the track title view. It is saved and restored so an error or fallback
     * message survives recreation.
     */
    private String statusText;

    /**
     * -1 means not yet resolved; onCreate fills it from AppUtils.getAppNameId, and the share
     * fallbacks pass it to AppUtils.getAppName.
     */
    int themeColor = -1;

    /**
     * The pending request code (1 ringtone, 2 notification, 3 alarm) and the row that waits on a
     * permission. -1 means none is pending; they are reset after every grant, refusal or cancel so
     * a stale row is not applied later.
     */
    private int pendingPermissionRequest = -1;
    private int pendingTrackIndex = -1;

    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so quickly cycling the repeat mode replaces the shown
     * text instead of queuing several toasts.
     */
    private Toast toast = null;

    private int defaultColor = -536870913;
    private int defaultAccentColor = -536870913;

    /**
     * Same bound and requested pair as the cache flags, for the audio service. onStart binds only
     * when both are false, and onStop unbinds when either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    /**
     * Context menu groups 1 to 3 act only when the matching flag is true. When it is false, the
     * case breaks, and onContextItemSelected still returns true.
     */
    private boolean ringtonePermitted = false;
    private boolean notificationPermitted = false;
    private boolean alarmPermitted = false;

    /**
     * contextShareEnabled adds the share entry to each row menu; optionsShareEnabled keeps the
     * share action in the toolbar menu.
     */
    private boolean contextShareEnabled = true;
    private boolean optionsShareEnabled = true;

    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted from the fetch callbacks run
     * on that thread's looper, where dialog and view calls belong.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
     * refreshAdapter or onServiceConnected, whichever first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Receives the AudioService binder. It reconciles the service's playlist with this screen's
     * playlist, then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            isControlBarEnabled();
            // This block runs only when the playlist is already built. If the service holds a
            // non-empty playlist that is the same playlist, the service's instance is adopted so
            // the rows reflect live playback state. If the service holds nothing or an empty list,
            // this playlist is handed over. A different non-empty playlist in the service is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist existingPlaylist = audioService.getPlaylist();
                if ((existingPlaylist != null) && (existingPlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(existingPlaylist)) {
                        // From here on, this screen and the service share one Playlist object, so
                        // index and state changes made by either side are visible to the other.
                        playlist = existingPlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isCacheEnabled());
                        isCacheEnabled();
                        final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(existingPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isCacheEnabled());
                }
                isCacheEnabled();
                // The service is now known, so cache statuses can be matched against the player's
                // current item.
                startCacheSync();
                // An explicit track from the intent wins over startPlayOnLoad. Both are cleared so
                // playback starts once even if refreshAdapter runs later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayOnLoad = false;
                } else {
                    if (startPlayOnLoad) {
                        playTrack(0);
                        startPlayOnLoad = false;
                    }
                }
            }
            // Makes onPrepareOptionsMenu run again so "go to current track" can appear now that
            // the service is available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binder, points it at its cache files, hands it to the adapter
     * and starts a sync.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // The cache file is set before the preload. Completion arrives as a LOADED broadcast,
            // and AudioCacheServiceReceiver accepts either file name and resyncs.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_FILENAME);
            isCacheEnabled();
            // When the service is playing this playlist, auto-play is turned on now that cached
            // files can be used.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The audioCacheService field is kept here; onStop is what drops it. The adapter is
            // detached so rows stop querying a disconnected service.
            cacheBound = false;
            cacheSnapshot = null;
            isCacheEnabled();
            final PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the visibility of the elapsed time text
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeTextView != null) {
                // The visibility is applied from the current flag and the flag is flipped
                // afterwards, so consecutive ticks alternate between visible and invisible.
                if (blinkVisible) {
                    timeTextView.setVisibility(View.VISIBLE);
                } else {
                    timeTextView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Redraws the seek bar and elapsed time and reposts itself every 1000 ms while the service is
     * playing. Once playback pauses or stops it is not rescheduled, and with no seek bar it does
     * nothing further.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the player has no position; the bar is still set to
                    // -1 and the text falls back to "0:00".
                    if (position != -1) {
                        progressSeekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        progressSeekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressSeekBar.postDelayed(Podcast38585.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isControlBarEnabled();
            }
        }
    };

    // ---------------------------------------------------------------------------------------------

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable () {
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track, player
     * type 2, the playlist id if any, the manager prefix and an optional title. It also nests a
     * second PendingIntent that asks the playlist manager to load PLAYLIST_FILENAME.
     * Download-and-play hands it to the cache service as the autoplay intent.
     */
    static PendingIntent createPlayIntent(final Context context,
                                          final Playlist playlist,
                                          final int track,
                                          final String title,
                                          final int requestCode) {
        Intent audioIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context, AudioService.class);
        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", track);
        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
        }
        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX", Podcast38585_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if (!((title == null) || (title.isEmpty()))) {
            audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", title);
        }
        Intent playlistLoadIntent = Podcast38585_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        audioIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
        return PendingIntent.getService(context, requestCode, audioIntent, 0);
    }

    /**
     * Builds the share text for one item. With a title, non-empty details go in parentheses, then
     * a space and the uri. Example: title "Ep 1", artist "Ann", album "Live", uri "u" gives "Ep 1
     * (Ann, Live) u". With only a date, no leading comma is added. An item with no title falls
     * back to the bare uri. A null item, or one with neither title nor uri, yields "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (date != null) && (date.length() > 0);
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) {
                            Date parsedDate = DateParser.parse(date);
                            details = details + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                        }
                    } else if (hasDate) {
                        Date parsedDate = DateParser.parse(date);
                        details = details + DateUtils.formatDateTime(this, parsedDate.getTime(), 524304);
                    }
                    title = details + ")";
                }
                text = (title.length() > 0 ? title + " " : title) + item.uri;
            } else {
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // Wrapped in the listening_to resource only when text is not empty.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the request and the row, then makes sure external storage may be written. Without the
     * permission, it shows a rationale dialog whose OK asks for it, or asks directly; the answer
     * arrives in onRequestPermissionsResult under the same code. With the permission, the tone is
     * set at once.
     */
    private void requestRingtonePermission(int request, int trackIndex) {
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code comes from the field rather than the
                                        // parameter because the dialog callback runs later; both
                                        // hold the same value at this point.
                                        ActivityCompat.requestPermissions(Podcast38585.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                        return;
                                    // Cancel, or any other button, drops the pending request so a
                                    // later grant does not apply an old row.
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, request);
            return;
        }
        // Codes 1, 2 and 3 map to ringtone, notification and alarm, matching the context menu
        // groups and onRequestPermissionsResult.
        switch (request) {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME with the given max age in
     * milliseconds. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter triggers an expansion.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.action.LOAD", null,
                this, Podcast38585_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Called from the fetch callbacks. The pending fetch is cleared first so a state save during
     * the handover no longer records it. The dialog work is posted through uiHandler, and the
     * fields are set before showDialog because showDialog runs onPrepareDialog, which reads them.
     */
    void showTrackInfoDialog(final AudioItem item, final DownloadResult result) {
        clearTrackInfo();
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS_ID);
                    setTrackInfo(item, result);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(DIALOG_AUDIO_TRACK_INFO_ID);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished fetch, so onSaveInstanceState stops saving it.
     */
    void clearTrackInfo() {
        pendingTrackTask = null;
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
     * Applies the mode to the service and to the playlist, then persists its enum name under
     * "REPEAT_MODE", which getStoredRepeatMode reads whenever a playlist is loaded or expanded.
     * The options menu passes a null message, so no toast appears; the control-bar cycle passes
     * one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Fills the track info fields from the item and an optional stream result. Example: item title
     * "Radio" with song "Song A" gives "Radio", two line separators, then "Song A". Artist, album
     * and year are set to "", so onPrepareDialog hides those sections after a fresh fetch.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        // With no usable result, the title is the item's own and the stream block is empty, which
        // hides that section.
        if ((result != null) && (result != DownloadResult.empty())) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle() : item.title;
            shoutcast = new StringBuilder()
                    .append(getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(result.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(result.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(result.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button value. Back or an
     * outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private static boolean isControlBarEnabled() {
        return false;
    }

    /**
     * False when the cache service is not bound, or the path is null or empty. Otherwise it asks
     * the service for the full path and checks that the file exists. The field is copied to a
     * local once, so the null check and the use see the same reference while CacheSyncTask calls
     * this off the main thread.
     */
    private boolean isCachedFileAvailable(String path) {
        final AudioCacheService service = audioCacheService;
        return (service != null) && (path != null) && (path.length() > 0)
                && new File(service.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri other than the last one whose fetch gave no usable info.
     * onPrepareDialog uses it to skip refetching that stream and to show the dialog with an empty
     * result instead.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    private static String formatTime(int position) {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Stores the request, then offers the system write-settings screen for this package. The
     * screen returns through onActivityResult with request code 50, which resumes the storage
     * permission step using the stored values.
     */
    private void requestWriteSettingsPermission(int request, int trackIndex) {
        pendingPermissionRequest = request;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Carries the service's playback position and state into a newly loaded playlist before
     * handing it to the service. If the service already holds a different playlist, the method
     * returns and the service keeps its own. If the service's current index still points at its
     * current item, that index is reused; otherwise the item is looked up in the new list by
     * identity, then by uri. Example: service index 3 still matches, so the new list is set to 3
     * if that is a valid index.
     */
    private void applyPlaylistSetup(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.ensureLoaded();
                // When the service's playlist equals the field, the index search is skipped and
                // only the state is copied.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = current.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Reached both after reconciliation and when the service had no playlist at all, so a
            // loaded playlist always reaches a non-null service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The text is kept in statusText so onSaveInstanceState can restore it. The view is re-found
     * after playTrack or onStop has dropped it.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    /**
     * Sets the playlist's current index first so the service receives the playlist already
     * pointing at the chosen track. Nothing else happens unless the adapter has an item at that
     * index and the service is connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // The cache service keeps a stored playback position per uri. A value of 0 or more
                // becomes SEEK_TO, so a partly played episode resumes; after a rewind, which
                // stores 0, it restarts from the beginning.
                int position = audioCacheService.getIndex(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            trackTitleView = null;
            // The service reference may survive a disconnect, so a rebind is requested when the
            // flag says the connection is gone.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index
     * gives an item, that the item is not a live stream and, for ringtones, that the device has a
     * phone. Each failed check shows its own toast. On success, SetRingtoneService receives the
     * item, the playlist folder and the tone type, and it reports back through the RINGTONE_SET
     * and ERROR broadcasts.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone. Only a reported
                    // PHONE_TYPE_NONE blocks, and only for TYPE_RINGTONE; notification and alarm
                    // sounds still proceed.
                    boolean hasPhone = (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
                    if (!hasPhone && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", item);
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
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
    }

    private static boolean isCacheEnabled() {
        return true;
    }

    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Reads the name setRepeatMode writes from the same preferences file. A missing name, or one
     * no longer in the enum, falls back to the default mode.
     */
    private Playlist.RepeatMode getStoredRepeatMode() {
        SharedPreferences preferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
        String name = (preferences != null) ? preferences.getString("REPEAT_MODE", null) : null;
        if (name != null) {
            try {
                return Playlist.RepeatMode.valueOf(name);
            } catch (IllegalArgumentException e) {
                // Unknown names fall back to the default
            }
        }
        return getDefaultRepeatMode();
    }

    /**
     * Maps the three RingtoneManager types to display strings. Any other value throws
     * IllegalArgumentException, so callers must pass one of those three.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static boolean isPlaylistTitleEnabled() {
        return false;
    }

    private static String getAnalyticsEvent() {
        final String ACTIVITY_TYPE = "Podcast";
        return ACTIVITY_TYPE.toLowerCase() + "_event";
    }

    /**
     * Replaces the manager's current playlist with an empty one built from this screen's fixed id
     * and settings, then asks the manager to fill it from the four resource arrays and save it to
     * PLAYLIST_FILENAME. The refresh animation runs until a PLAYLIST_EXPANDED broadcast, or an
     * ERROR with ERROR_EXPANDING, stops it. The id is the same string onCreate uses for the
     * resource-built playlist.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38585_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast38585/podcast_playlist_1015392_57219_38585";
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlaylistOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38585_Episode";
        Podcast38585_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38585_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38585_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38585_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38585_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist and cache. It then
     * scrolls to the row that savePreferences stored under "listIndex", and handles any pending
     * auto-play.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast38585));
        } else {
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCache(audioCacheService);
                }
            }
        }
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                // Reads as isStopped() OR (isPaused() AND not this playlist). A playing service is
                // never interrupted, and a pause on this same playlist is not restarted.
                // autoPlayTrack is cleared either way, so the request is used once.
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no pending start, the method returns here and leaves startPlayOnLoad as it
                // is.
                if (!startPlayOnLoad) {
                    return;
                }
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrack(0);
                }
            }
            // Reached only when a playlist and a service were both present. Otherwise the pending
            // flags survive so onServiceConnected can act on them later.
            startPlayOnLoad = false;
        }
    }

    private Playlist.ShuffleMode getPlaylistOrder() {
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
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row (0 when none is fully visible), the playlist state name
     * and its current index in this activity's private preferences. Runs from onPause and just
     * before a refresh, and refreshAdapter scrolls back to the stored row.
     */
    private void savePreferences() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void setTimeText(String text) {
        if (timeTextView == null) {
            timeTextView = (TextView) findViewById(R.id.time_current);
        }
        if (timeTextView != null) {
            timeTextView.setText(text);
        }
    }

    /**
     * True when the service's playlist is the same playlist as this screen's, whether or not it is
     * currently playing. It decides whether prev and next go to the service, and it filters
     * AudioServiceReceiver.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer versions
     * need the system check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Starts the animation at once when the menu item exists. Otherwise refreshInProgress records
     * the pending start, and onCreateOptionsMenu calls back here once the item exists, which
     * clears the flag.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // The menu item isn't there yet; start once it is
            pending = true;
        }
        refreshInProgress = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * A new AsyncTask is created on each call because an AsyncTask can execute only once. Calls
     * come from both service connections and from a cache LOADED broadcast.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        if (cacheSyncTask != null) {
            cacheSyncTask.execute();
        }
    }

    /**
     * The playlist itself travels through the manager's static setCurrentPlaylist rather than the
     * intent; only the file name is an extra.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.action.SAVE", null,
                this, Podcast38585_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast38585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 is the write-settings screen opened by requestWriteSettingsPermission. When
        // the permission is now granted and a row is still pending, the storage permission step
        // resumes. Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingTrackIndex != -1)) {
                    requestRingtonePermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control-bar buttons. Play hands this playlist to the service and plays its
     * current index, or 0 without a playlist. Pause and stop forward to the service.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent =  new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38585");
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
                // When the service is on this playlist, prev and next are forwarded to it.
                // Otherwise only the playlist's own cursor moves, and the list is redrawn so the
                // highlighted row changes without starting playback.
                if (isPlaylistPlaying() ) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; a missing
                // playlist or mode counts as OFF. Each step persists the mode and shows a toast.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null))
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch(repeatMode) {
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
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id carries the row position and the group id the action, as set in
        // onCreateItemContextMenu. Group 1 to 3 are tone types, 4 share, 6 track info and 11 to 19
        // playback and cache actions.
        int index = item.getItemId();
        // A -1 item id carries no row, so the selection goes straight to the superclass.
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
                case 1:
                    // Ringtone
                    if (ringtonePermitted) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    // Notification
                    if (notificationPermitted) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    // Alarm
                    if (alarmPermitted) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    // Share
                    if (contextShareEnabled) {
                        // The share text comes from buildNowPlayingText. If it is empty, a
                        // listening_to sentence naming the app is shared instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String status = buildNowPlayingText(audioItem);
                                if (status.length() == 0) {
                                    status = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean streaming = audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                    return true;
                case 11:
                    // Download and play
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode = RequestCodes.next();
                            PendingIntent playIntent = createPlayIntent(this, playlist, index, audioItem.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                } else {
                                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                Analytics.logEvent("Podcast", "Play", "Podcast38585");
                                return true;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                case 12:
                    // Download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false);
                                return true;
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancel download
                    if (playlist != null) {
                        if (audioCacheService != null) {
                            final AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                                return true;
                            }
                        }
                    }
                    break;
                // Play and Stream both go through playTrack, which resumes from the stored
                // position when the cache service holds one.
                case 15:  //  Play
                case 14:  // Stream
                    playTrack(index);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38585");
                    return true;
                case 16:  // Pause
                    // Acts only when the row is the service's current track on this playlist; for
                    // any other row the case breaks without sending anything.
                    if ((audioService != null) && (playlist != null)) {
                        boolean podcastIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (podcastIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 17:  // Stop
                    if ((audioService != null) && (playlist != null)) {
                        boolean podcastIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (podcastIsPlaying) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:  // Rewind
                    // On the current track, the player seeks to 0 and the stored position resets.
                    // On another row, only the stored position resets, and only when the cache
                    // service is bound. Either way the list redraws so the rewind entry and
                    // progress disappear.
                    if ((audioService != null) && (playlist != null)) {
                        boolean rewound = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIndex(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setIndex(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:  // Delete
                    // Removes the row's cached file, either directly or by starting the cache
                    // service with a DELETE intent. A DELETED broadcast then shows a toast if the
                    // uri is in this playlist.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                                return true;
                            } else {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                                return true;
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    /**
     * Sets up the list, restores the dialog and refresh state, reads any auto-play track from the
     * intent, then chooses the playlist source. Unless the manager is already loading, an
     * expandable playlist is loaded from file and arrives later by broadcast; otherwise the
     * playlist is built from resources at once.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38585_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppUtils.getAppNameId(this);
        }

        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, spelling included.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A fetch that was in progress before recreation also counts as getting track info,
            // which forces a zero max age on the load below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                gettingTrackInfo = true;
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
                showStatusText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startPlayOnLoad = false;

        if (!Podcast38585_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38585_track_types, R.array.Podcast38585_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Refresh at most once a day unless a track info dialog is being restored
                startPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // under the same id startPlaylistExpand uses, so refreshAdapter can run
                // immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast38585/podcast_playlist_1015392_57219_38585";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Podcast38585_track_files,
                        R.array.Podcast38585_track_titles,
                        R.array.Podcast38585_track_descriptions,
                        R.array.Podcast38585_track_types);
                resourceExpander.type = Playlist.PlaylistType.MANUAL;
                resourceExpander.shuffleMode = getPlaylistOrder();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38585_Episode";
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // The manager is still busy from before; its broadcast will deliver the playlist. The
            // expandable flag is recomputed only when no saved state supplied it, and the
            // animation restarts if an expansion is running.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38585_track_types, R.array.Podcast38585_track_files);
            }
            if (Podcast38585_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Dialog 2 inflates its view into trackInfoView so onPrepareDialog and onSaveInstanceState can
     * reach it; OK and cancel both clear showingTrackInfo. Dialog 3 is an indeterminate progress
     * dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        final Dialog dialog;
        switch (id) {
            case DIALOG_AUDIO_TRACK_INFO_ID:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(final DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_PROGRESS_ID:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        // Cancelling with a task present interrupts it and removes the dialog, so
                        // a later request builds a fresh one.
                        if (pendingTrackTask != null) {
                            pendingTrackTask.cancel(true);
                            pendingTrackTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS_ID);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and then trims it. Share is shown as a toolbar action or removed.
     * Refresh is kept only when needRefreshAction is set, and a pending animation starts now that
     * its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (optionsShareEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    /**
     * Cancels a running fetch so its callbacks do not touch a destroyed activity, and drops the
     * pending item and service reference.
     */
    @Override
    protected void onDestroy() {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Opens the episode screen at the current index only when the service is on this
            // playlist and an index is set, the same test onPrepareOptionsMenu uses; otherwise a
            // toast explains there is no current track.
            case R.id.goto_current_track:
                handled = true;
                if ((playlist != null) && (audioService != null)) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int current = playlist.getCurrentIndex();
                    if (isCurrent && (current != -1)) {
                        Intent intentNowPlaying = new Intent(this, Podcast38585_Episode.class);
                        intentNowPlaying.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intentNowPlaying.putExtra("TRACK_INDEX", current);
                        Podcast38585_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intentNowPlaying);
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // The list position is saved before expanding so the refreshed list can scroll back to
            // it.
            case R.id.refresh:
                savePreferences();
                startPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38585");
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // When the service is active, the share text is its now-playing text, ignoring the
            // no_track placeholder, followed by the current item's uri. Otherwise the text is
            // built from the playlist's current item. Anything still empty falls back to a
            // sentence naming the app.
            case R.id.share:
                String status = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && (title.equals(getString(R.string.no_track)) == false)) {
                        status = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (status.length() > 0) {
                            status = status + " ";
                        }
                        status = status + audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    status = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
                }
                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, status);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        // Items not marked handled, including the two shuffle entries, are offered to the
        // superclass.
        if (handled == false) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        configRetained = false;
    }

    /**
     * For dialog 2 it fills each section from the stored fields, hiding a section when its value
     * is null or empty. For dialog 3 it starts the fetch for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final View dialogView;
        if (id == DIALOG_AUDIO_TRACK_INFO_ID) {
            if (showingTrackInfo) {
                dialogView = trackInfoView;
                if (dialogView != null) {
                    TextView view;
                    View headingView;
                    View lineView;
                    view = (TextView) dialogView.findViewById(R.id.title_text);
                    if (view != null) {
                        if (! ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))) {
                            view.setText(trackInfoTitle);
                        } else {
                            view.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    headingView = dialogView.findViewById(R.id.artist_heading);
                    lineView = dialogView.findViewById(R.id.artist_line);
                    view = (TextView) dialogView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoArtist);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = dialogView.findViewById(R.id.album_heading);
                    lineView = dialogView.findViewById(R.id.album_line);
                    view = (TextView) dialogView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoAlbum);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = dialogView.findViewById(R.id.year_heading);
                    lineView = dialogView.findViewById(R.id.year_line);
                    view = (TextView) dialogView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() <= 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoYear);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = dialogView.findViewById(R.id.shoutcast_heading);
                    lineView = dialogView.findViewById(R.id.shoutcast_line);
                    view = (TextView) dialogView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoShoutcast);
                            view.setVisibility(View.VISIBLE);
                        }
                    }
                    headingView = dialogView.findViewById(R.id.description_heading);
                    lineView = dialogView.findViewById(R.id.description_line);
                    view = (TextView) dialogView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0)) {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (view != null) {
                            view.setVisibility(View.GONE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (view != null) {
                            view.setText(trackInfoDescription);
                            view.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description is laid
                            // out; scrolling before layout would be clamped to the old content
                            // height.
                            final ScrollView scrollView = (ScrollView) dialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_ID) {
            // Live streams go to MetadataFetchTask unless this uri failed last time, in which case
            // the dialog opens with an empty result. Assets are read through an AssetInfoTask on
            // their file descriptor. Other items go to StreamInfoTask by uri.
            final AudioItem item = pendingTrack;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingTrack = item;
                        final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(final DownloadResult result) {
                                // A failure arrives as null, after onDownloadError.
                                if (result == null) {
                                    onFailed();
                                    return;
                                }
                                showTrackInfoDialog(item, result);
                            }

                            // Clears the pending fetch, then on the UI thread removes the progress
                            // dialog and shows the item's uri as status text in place of track
                            // info.
                            public void onFailed() {
                                pendingTrackTask = null;
                                pendingTrack = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_PROGRESS_ID);
                                            showStatusText(item.uri);
                                        }
                                    });
                                }
                            }

                            @Override
                            public void onDownloadError(final String html, final int errorCode) {
                                // Records the stream URL that gave no usable info before the
                                // failure is reported, so isNewHtml can skip it next time.
                                lastBadHtml = html;
                            }
                        };
                        MetadataFetchTask task = new MetadataFetchTask(listener);
                        pendingTrackTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, DownloadResult.empty());
                    return;
                }
                pendingTrack = item;
                final TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(final TrackInfo result) {
                        // A null result is a failure. Otherwise the tags are shown.
                        if (result == null) {
                            onFailed();
                            return;
                        }
                        new Podcast38585$16(Podcast38585.this, item).onTrackInfo(result);
                    }

                    public void onFailed() {
                        pendingTrackTask = null;
                        pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);
                                    showStatusText(item.uri);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTrackTask = task;
                    try {
                        String filename = item.uri;
                        String folder = playlist.folder;
                        // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String filePath = ((folder != null) && (! "".equals(folder))) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackTask = null;
                        pendingTrack = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_PROGRESS_ID);
                                    showStatusText(item.uri);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask task = new StreamInfoTask(listener);
                pendingTrackTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch, so the progress dialog is removed
            // again.
            if (uiHandler != null) {
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS_ID);
                    }
                });
            }
        }
    }

    /**
     * Shows "go to current track" only when the service is on this playlist and a current index
     * exists; onServiceConnected invalidates the menu so this is rechecked.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            boolean isCurrent = false;
            if ((playlist != null) && (audioService != null)) {
                boolean matches = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                if (matches && (current != -1)) {
                    isCurrent = true;
                }
            }
            menuItem.setVisible(isCurrent);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Codes 1 to 3 come from requestRingtonePermission. The tone is set for the stored row
        // only when the first result is a grant; an empty result array counts as refused.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Every outcome clears the pending request, so a later result cannot reuse this row.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists it asks the manager how the stored playlist was left: EXPANDED
     * starts a new expansion, SAVED loads from file with a one-day max age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            final PlaylistStatus status = Podcast38585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item, the last failed uri and all dialog fields are saved so onCreate can reopen
     * the dialog or restart the fetch after recreation.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the item for which we're fetching track information
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        // Save information about the currently showing dialog and its contents.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the key is not written and onCreate restores 0.
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service, then registers four
     * receivers with LocalBroadcastManager, which delivers only broadcasts sent within this app's
     * process. Each step is guarded so a repeated onStart does not bind or register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getDefaultPlayMode(this);

        if (! (serviceBound || serviceBindPending)) {
            serviceBindPending = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started as well as bound, so it keeps running after onStop unbinds
        // it, which lets downloads continue in the background.
        if (! (cacheBound || cacheBindRequested)) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && (audioCacheService != null)) {
            // Already bound; just make sure the cache files are loaded
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile(CACHE_FILENAME);
        }

        if (cacheReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            filter1.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            filter1.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter1.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            filter1.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            filter1.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            filter1.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            filter1.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, filter1);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter2 = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter2.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter2.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter2.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter2.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter2.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter2);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            filter3.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter3);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter4.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter4.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter4.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter4.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.ERROR");
            filter4.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter4);
            }
        }
    }

    /**
     * Order matters: the playlist is saved and the sync cancelled first. The adapter is detached
     * from the cache service before the cache is saved with the still-held reference, and only
     * then is that reference unbound and dropped. Receivers and views are released last.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // A save already in progress in the manager is not duplicated.
        if (playlistExpandable && !Podcast38585_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceBindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache(null);
        }

        AudioCacheService.saveCache(this, audioCacheService);

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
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
            localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        progressSeekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int textSwatch) {
        // A swatch of -1 is ignored and the previous colour is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // ---------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTypeForAnalytics() {
        final String ACTIVITY_TYPE = "Podcast";
        return ACTIVITY_TYPE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38585_activity_title);
    }

    /**
     * Ignores negative positions. The playlist is handed over through the manager's static slot,
     * and the episode screen opens after a possible interstitial ad through ActivityLauncher.
     */
    @Override
    public void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent episodeIntent = new Intent(this, Podcast38585_Episode.class);
        episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        episodeIntent.putExtra("TRACK_INDEX", position);
        Podcast38585_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
    }

    /**
     * Builds the row menu. The group id is the action code and the item id the row, which
     * onContextItemSelected decodes. Only share can be added without a bound cache service. A
     * downloadable remote item not yet cached gets download and stream entries; any other item
     * gets play and cache entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            contextMenu.setHeaderTitle(audioItem.title);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioCacheService != null) {
            boolean podcastIsCurrent = true;

            if ((audioItem != null) && audioItem.isDownloadable() && (! audioItem.isLocalFile())
                    && !audioCacheService.isInCache(audioItem.uri)) {
                if (downloadEnabled) {
                    CacheItem.CacheStatus status;
                    // Idle means not queued, downloading, downloaded or playing. Both download
                    // entries need idle, and download-and-play additionally needs the item not to
                    // be streaming.
                    boolean idle = (audioCacheService != null)
                            && ((status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED)
                            && (status != CacheItem.CacheStatus.DOWNLOADING)
                            && (status != CacheItem.CacheStatus.DOWNLOADED)
                            && (status != CacheItem.CacheStatus.PLAYING);
                    if (idle) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                            contextMenu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }
                if ((audioCacheService != null) && (audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)) {
                    contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }
                CacheItem.CacheStatus status;
                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing; a queued item can still be streamed.
                boolean canStream = (audioCacheService != null)
                        && ((status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING)
                        && (status != CacheItem.CacheStatus.DOWNLOADING)
                        && (status != CacheItem.CacheStatus.DOWNLOADED)
                        && (status != CacheItem.CacheStatus.PLAYING);
                if (canStream) {
                    contextMenu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
                // Allow the choice of pause/stop/rewind if we were the last playlist to play
                if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                    podcastIsCurrent = false;
                }
                // podcastIsCurrent is true only when the service is non-null, so these service
                // calls are covered. Rewind appears when the player position or, for other rows,
                // the stored position is above 0.
                if (podcastIsCurrent && audioService.isPlaying()) {
                    contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                if (podcastIsCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                    contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getIndex(audioItem.uri) > 0) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                // Allow the choice of play/pause/stop/rewind if we were the last playlist to play
                if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position)) {
                    podcastIsCurrent = false;
                }
                // This branch reads the playlist's own state, which applyPlaylistSetup copies from
                // the service, rather than asking the service.
                AudioService.PlaybackState playbackState = playlist.state;
                // Play is offered unless this row is the current one and the playlist state is
                // Playing.
                if ((podcastIsCurrent == false) || (playbackState != AudioService.PlaybackState.Playing)) {
                    contextMenu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (podcastIsCurrent) {
                    if ((playbackState == AudioService.PlaybackState.Playing) || (playbackState == AudioService.PlaybackState.Preparing)) {
                        contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0)) {
                        contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getIndex(audioItem.uri) > 0) {
                    contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                if ((audioItem != null) && audioCacheService.isInCache(audioItem.uri)) {
                    contextMenu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }
        if (contextShareEnabled) {
            contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts: a load or expansion replaces the playlist, a failed
     * load triggers an expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            boolean original = false;

            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before the field is replaced because it compares the service's
                // playlist with the old one. It is true when the service has no playlist or is on
                // this one, and only then is the service switched to the new list.
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    original = true;
                }
                // The new playlist takes the persisted repeat mode and the screen's shuffle order
                // before being reconciled with the service and shown.
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                final Playlist newPlaylist = Podcast38585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSetup(playlist);
                    refreshAdapter();
                    // After a load the playlist is saved back to file. An expansion needs no save
                    // here because startPlaylistExpand already asks the manager to save after
                    // expanding.
                    savePlaylistToFile();
                    if (original) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistTitleEnabled();
                    isControlBarEnabled();
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                startPlaylistExpand();
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if ((audioService != null)
                        && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    original = true;
                }
                Playlist.RepeatMode repeatMode = getStoredRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                final Playlist newPlaylist = Podcast38585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistSetup(playlist);
                    refreshAdapter();
                    if (original) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isCacheEnabled();
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            } else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38585.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name not in
                    // PlaylistStatus.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts. A status change redraws the rows, a delete of a uri in
     * this playlist shows a toast, a finished load of either cache file resyncs and redraws, and
     * an error with a message shows it.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            isCacheEnabled();
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action))
                    || ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && (playlist != null)
                        && (playlist.indexOfUri(fromUri) != -1)) {
                    Toast.makeText(Podcast38585.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                if ((filename != null)
                        && ((filename.equals("audio_cache.dat")) || (filename.equals(CACHE_FILENAME)))) {
                    startCacheSync();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Do nothing
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast38585.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reacts to audio service broadcasts about this playlist. A state change redraws the rows, a
     * position change moves the seek bar and time text, and an error shows its text in the title
     * view, where it is also kept for saved state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts that aren't about our playlist
            if (! isPlaylistPlaying()) {
                return;
            }

            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is absent unless a control bar provides one; in that case the
                // position broadcast changes nothing.
                if (progressSeekBar != null) {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(position);
                    setTimeText(formatTime(position));
                } else {
                    isControlBarEnabled();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    showStatusText(errorText);
                }
            }
        }
    }

    // Brings the cache status of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs off the main thread. The cache service is read once into a local; other activity
         * fields are read directly. Entries kept in cache lose
         * that flag when local files are off or the file is gone. Downloaded entries gain it when
         * the file exists and are reset to NONE otherwise.
         */
        @Override
        protected final Boolean doInBackground(final Void... params) {
            final AudioCacheService audioCacheService = Podcast38585.this.audioCacheService;
            boolean change = false;

            if ((playlist != null) && (audioCacheService != null)) {
                // Both storage checks are taken once per run, so every item in this pass is judged
                // against the same storage state.
                boolean handleLocalFiles = StorageUtils.isExternalStorageReadable();
                boolean autoDownloadQueued = StorageUtils.isExternalStorageAvailable();

                if (audioService != null) {
                    boolean check = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() stands for the
                    // current item so no row in this list matches it.
                    AudioItem current = (check) ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = playlist.size();
                    // The loop checks cancellation on each item, so onStop's cancel ends a long
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        final String uri = item.uri;
                        boolean isCurrent = item.isSameAs(current);

                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.keepCached) {
                                if (!(handleLocalFiles && isCachedFileAvailable(cacheItem.fileName))) {
                                    audioCacheService.setKeepCached(uri, false);
                                    change = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (handleLocalFiles && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setKeepCached(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                change = true;
                            }
                            CacheItem.CacheStatus itemStatus = cacheItem.status;
                            // Queued entries start downloading once storage is available, limited
                            // to downloadable items that are not live streams.
                            if ((autoDownloadQueued) && (itemStatus == CacheItem.CacheStatus.QUEUED)) {
                                if ((item.isDownloadable()) && (item.type.isLiveStream() == false)) {
                                    audioCacheService.download(item.uri, false);
                                }
                            } else if (((itemStatus == CacheItem.CacheStatus.PLAYING) || (itemStatus == CacheItem.CacheStatus.STREAMING))
                                    && (!check || !isCurrent)) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                change = true;
                            }
                        }
                        // The current track's status follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. This runs even for a track with no
                        // cache entry yet.
                        if (check && isCurrent) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                change = true;
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                                change = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the keep-cached and downloaded reconciliation runs;
                    // player statuses are left unchanged.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.keepCached) {
                                if (handleLocalFiles && isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setKeepCached(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (handleLocalFiles && isCachedFileAvailable(cacheItem.fileName)) {
                                    audioCacheService.setKeepCached(uri, true);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            // Reached only by entries whose flag or status was just changed; the
                            // continue statements skip entries that are already consistent.
                            change = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(change);
        }

        @Override
        protected final void onPostExecute(final Boolean result) {
            // Runs on the main thread and redraws only when the pass was not cancelled and changed
            // at least one entry.
            if (isCancelled() == false) {
                if (result) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

}
