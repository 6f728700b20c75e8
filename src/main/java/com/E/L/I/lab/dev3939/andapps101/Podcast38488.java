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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click, episode-click and row context-menu listener, which is why
 * refreshAdapter passes this three times when it builds the PodcastListAdapter.
 */
public class Podcast38488
extends AndromoActivity
implements View.OnClickListener,
PodcastListAdapter.EpisodeClickListener,
PodcastListAdapter.ContextMenuListener {
    /**
     * Static switch read by onCreateItemContextMenu: while true, remote non-live episodes that are
     * not in the cache can get the download-and-play (11) and download (12) entries.
     */
    private static boolean showDownloadOptions = true;
    /**
     * One instance shared by every activity of this class; isParentReachable asks it with the key
     * "material".
     */
    private static AndromoActivity.NavigationChecker parentResolver = new AndromoActivity.NavigationChecker();
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. onSaveInstanceState captures
     * it from the live view, onCreate restores it, and onPrepareDialog reapplies it after the
     * description text is set; every new result resets it to 0 so fresh info starts at the top.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays. onPrepareDialog hides a whole section
     * (heading, rule and text) when its string is null or empty, and each one is written to and
     * read back from the saved bundle under its own key.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Episode whose info dialog 3 is fetching. Non-null means a lookup is wanted or running;
     * onCreate treats a restored value as a lookup in progress, and onPrepareDialog for dialog 3
     * reads it to decide which task to start.
     */
    AudioItem pendingTrackItem;
    /**
     * Task started for the current lookup, kept so the progress dialog's cancel listener and
     * onDestroy can cancel it with interruption.
     */
    TrackInfoTask pendingTask;
    /**
     * URI of the last live stream whose metadata download gave a null result. isNewHtml compares
     * against it so that stream is not fetched again, and it is kept in the bundle under the key
     * "LastBad7Html". volatile makes a write from another thread visible to the next read.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be on screen: set when a result is shown, cleared by the
     * dialog's OK and cancel, and read by onPrepareDialog, onSaveInstanceState and the max-age
     * choice in onCreate.
     */
    boolean showingTrackInfo;
    /**
     * -1 means not yet set; onCreate fills it from AppUtils.getAppNameId, and both share paths
     * pass it to AppUtils.getAppName for the fallback text.
     */
    int accentColor = -1;

    /**
     * Permission flow in progress: 1, 2 or 3 for ringtone, notification or alarm, also used as the
     * permission request code; -1 means none. The negative and cancel dialog paths, a finished
     * permission result and a successful setSoundWithPermission all reset it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Episode index that the pending permission flow applies to, passed to setAsSound when the
     * grant arrives; -1 when no flow is pending.
     */
    private int pendingSoundType = -1;

    /**
     * Refreshed from PodcastPreferences.getDefaultPlayMode on every onStart.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * Whether the playlist is managed by the manager service (load, expand, save) rather than
     * built in place. Computed in onCreate from the track types and files arrays, kept in the
     * bundle, and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to play track 0 once both playlist and service are present; consumed by
     * refreshAdapter or the audio service connection, whichever gets there first.
     */
    private boolean autoPlayPending;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, captured in onCreateOptionsMenu only when needRefreshAction is
     * true. Null before the menu is built, which is why showRefreshProgress falls back to setting
     * refreshInProgress.
     */
    private MenuItem refreshMenuItem;
    /**
     * True when refresh progress was asked for while no refresh item existed; onCreateOptionsMenu
     * replays it, and it survives recreation as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Whether the toolbar keeps the refresh item; onCreate sets it only for an expandable
     * playlist, and onCreateOptionsMenu removes the item otherwise.
     */
    private boolean needRefreshAction;
    /**
     * Episode list shown in the adapter and handed to the audio service. The playlist receivers
     * replace the whole object with the manager's current playlist; it can be null until the first
     * load or expand finishes.
     */
    private Playlist playlist;
    /**
     * Created once on first use and reused by setRepeatMode, so a quick series of repeat changes
     * updates one toast instead of stacking several.
     */
    private Toast toast = null;
    private int trackDurationUnset = -536870913;
    private int trackPositionUnset = -536870913;
    /**
     * Service instance taken from the binder; onDestroy clears it, while a disconnect only clears
     * serviceBound.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Covers the gap between bindService and onServiceConnected, so onStart and playTrack do not
     * bind a second time; onStop unbinds when either this or serviceBound is set.
     */
    private boolean serviceBindRequested = false;
    private boolean audioCacheBound;
    /**
     * Set as soon as onStart starts and binds the cache service, before the connection arrives;
     * onStop unbinds when either cache flag is set and clears both.
     */
    private boolean audioCacheStarted;
    private AudioCacheService audioCacheService;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot cacheList;
    /**
     * The three canSet flags gate context groups 1, 2 and 3; while one is false that group returns
     * without acting.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates both the share row in the context menu (group 4) and its handler.
     */
    private boolean shareEnabled = false;
    /**
     * When false, onCreateOptionsMenu removes the toolbar share item.
     */
    private boolean shareMenuVisible = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * The four receivers are created and registered in onStart only while null, and unregistered
     * and nulled in onStop, so each is registered at most once per start.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Nulled in onStop; progressUpdater and the position broadcast skip seek-bar updates while it
     * is null.
     */
    private SeekBar progressBar;
    /**
     * Found lazily by setCurrentTimeText and then reused; the blink runnable does nothing while it
     * is still null.
     */
    private TextView currentTimeView;
    /**
     * Found lazily by setStatusText; playTrack and onStop null it so the next status update looks
     * the view up again.
     */
    private TextView trackTitleView;
    /**
     * Last status text, saved in the bundle and shown again by onCreate after recreation.
     */
    private String statusText;
    /**
     * Updated from onToolbarSwatchReady unless the swatch reports -1.
     */
    private int toolbarColor;
    private boolean blinkVisible;
    /**
     * Created with the constructing thread's Looper, so runnables posted by the track-info
     * callbacks run on that thread, where the dialog calls are made.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read at the end of onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track to play once service and playlist are both present, taken from the "AutoPlayTrack"
     * extra of a fresh launch; -1 means none. It takes priority over autoPlayPending and is reset
     * to -1 when consumed.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection audioServiceConnection;
    private ServiceConnection cacheServiceConnection;
    private View trackInfoView;
    /**
     * Latest reconciliation task; each trigger replaces it with a new one, and onStop cancels the
     * one held here.
     */
    private CacheSyncTask cacheSyncTask;
    private BlinkTimer labelBlinkTask;
    private Runnable progressUpdater;

    public Podcast38488() {
        this.blinkVisible = false;
        this.audioServiceConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service instance; the null check below
                // allows for get() yielding nothing.
                Podcast38488.this.audioService = (AudioService)((ServiceBinder)iBinder).serviceReference.get();
                Podcast38488.this.serviceBound = true;
                // Reconciliation needs both sides; if the playlist has not arrived yet,
                // refreshAdapter performs the same auto-play later when a playlist receiver binds
                // it.
                if (Podcast38488.this.playlist != null && Podcast38488.this.audioService != null) {
                    Playlist playlist = Podcast38488.this.audioService.getPlaylist();
                    // A service that already holds a non-empty playlist keeps it: if it is the
                    // same list, the activity adopts the service's copy so current index and state
                    // match what is playing; a different list is left alone. An empty or missing
                    // service playlist is replaced by this one.
                    if (playlist != null && playlist.size() != 0) {
                        if (Podcast38488.this.playlist.isSamePlaylist(playlist)) {
                            Podcast38488.this.playlist = playlist;
                            Podcast38488.this.audioService.playerType = 2;
                            Podcast38488.this.audioService.setAutoPlay(true);
                            PodcastListAdapter podcastListAdapter = (PodcastListAdapter)Podcast38488.this.recyclerView.getAdapter();
                            if (podcastListAdapter != null) {
                                podcastListAdapter.setPlaylist(playlist);
                            }
                        }
                    } else {
                        Podcast38488.this.audioService.setPlaylist(Podcast38488.this.playlist);
                        Podcast38488.this.audioService.playerType = 2;
                        Podcast38488.this.audioService.setAutoPlay(true);
                    }
                    // Cache statuses depend on what the service is playing, so a fresh sync runs
                    // after every bind.
                    Podcast38488.this.cacheSyncTask = new CacheSyncTask();
                    if (Podcast38488.this.cacheSyncTask != null) {
                        Podcast38488.this.cacheSyncTask.execute(new Void[0]);
                    }
                    // An explicit launch track wins over autoPlayPending; both requests are
                    // one-shot and cleared here once played.
                    if (Podcast38488.this.autoPlayTrackIndex >= 0) {
                        Podcast38488.this.playTrack(Podcast38488.this.autoPlayTrackIndex);
                        Podcast38488.this.autoPlayTrackIndex = -1;
                        Podcast38488.this.autoPlayPending = false;
                    } else if (Podcast38488.this.autoPlayPending) {
                        Podcast38488.this.playTrack(0);
                        Podcast38488.this.autoPlayPending = false;
                    }
                }
                // Rebuilds the menu so goto_current_track's visibility reflects the service
                // playlist now known.
                Podcast38488.this.supportInvalidateOptionsMenu();
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last value until onDestroy.
                Podcast38488.this.serviceBound = false;
            }
        };
        this.cacheServiceConnection = new ServiceConnection(){

            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                Podcast38488.this.audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
                Podcast38488.this.audioCacheBound = true;
                // Two cache files are named here and again in onStart: the current file and one
                // preloaded for this podcast. A LOADED broadcast for either name later triggers a
                // new sync.
                Podcast38488.this.audioCacheService.setCurrentFile("audio_cache.dat");
                Podcast38488.this.audioCacheService.preloadFile("Podcast38488_cache.dat");
                // Auto-play is re-enabled only when the service is already playing this same list.
                if (Podcast38488.this.audioService != null && Podcast38488.this.playlist != null && Podcast38488.this.playlist.isSamePlaylist(Podcast38488.this.audioService.getPlaylist())) {
                    Podcast38488.this.audioService.setAutoPlay(true);
                }
                // The adapter reads cache status per row, so it gets the service as soon as it is
                // bound.
                PodcastListAdapter podcastListAdapter = (PodcastListAdapter)Podcast38488.this.recyclerView.getAdapter();
                if (podcastListAdapter != null) {
                    podcastListAdapter.setCache(Podcast38488.this.audioCacheService);
                }
                Podcast38488.this.cacheSyncTask = new CacheSyncTask();
                if (Podcast38488.this.cacheSyncTask != null) {
                    Podcast38488.this.cacheSyncTask.execute(new Void[0]);
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Podcast38488.this.audioCacheBound = false;
                // Clearing the adapter's cache reference stops rows from querying a service that
                // is gone.
                Podcast38488.this.cacheList = null;
                PodcastListAdapter podcastListAdapter = (PodcastListAdapter)Podcast38488.this.recyclerView.getAdapter();
                if (podcastListAdapter != null) {
                    podcastListAdapter.setCache(null);
                }
            }
        };
        // Each run flips the current-time label between VISIBLE (0) and INVISIBLE (4) and records
        // the next state in blinkVisible, so running it repeatedly makes the label blink.
        this.labelBlinkTask = new BlinkTimer(new Runnable(){

            @Override
            public final void run() {
                if (Podcast38488.this.currentTimeView != null) {
                    TextView textView = Podcast38488.this.currentTimeView;
                    int visibility = Podcast38488.this.blinkVisible ? 0 : 4;
                    textView.setVisibility(visibility);
                    Podcast38488.this.blinkVisible = !Podcast38488.this.blinkVisible;
                }
            }
        });
        // Copies the service position into the seek bar and the time label, then reposts itself
        // after 1000 ms while the service is playing. Once playback stops the chain ends and needs
        // a new post to restart.
        this.progressUpdater = new Runnable(){

            @Override
            public final void run() {
                if (Podcast38488.this.audioService != null && Podcast38488.this.progressBar != null) {
                    int position = Podcast38488.this.audioService.getPosition();
                    // A position of -1 means none: the bar is still set to -1 and the label shows
                    // 0:00.
                    if (position != -1) {
                        Podcast38488.this.progressBar.setProgress(position);
                        Podcast38488.this.setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        Podcast38488.this.progressBar.setProgress(position);
                        Podcast38488.this.setCurrentTimeText("0:00");
                    }
                    if (Podcast38488.this.audioService.isPlaying()) {
                        Podcast38488.this.progressBar.postDelayed(Podcast38488.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Builds the PendingIntent the cache service fires when a download-and-play finishes. It
     * carries track index, player type 2, playlist id, the manager's prefix and an optional title,
     * plus a nested PendingIntent that reloads Podcast38488_playlist.json. The nested one gets its
     * own RequestCodes.next() code so it does not match an existing PendingIntent for the same
     * intent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX", Podcast38488_PlaylistManager.getPrefix());
        // An empty title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", title);
        }
        Intent loadIntent = Podcast38488_PlaylistManager.newLoadIntent(context, "Podcast38488_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds share text: the title, then in parentheses whichever of artist, album and formatted
     * date exist, joined by ", ", then the URI, all inside the listening_to string. Example: title
     * "Ep 1", artist "X", no album, a date → "Ep 1 (X, <formatted date>) <uri>". Without a title
     * only the URI is used; with neither, or a null item, it returns the empty string, which
     * callers replace with an app-name message.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String date = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // With no artist, album or date the parentheses are skipped entirely, giving just
                // "title uri".
                if (hasArtist || hasAlbum || hasDate) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasDate) {
                            // Dates are parsed by DateParser and then formatted with the device's
                            // locale through DateUtils.formatDateTime, using the same flags in all
                            // three branches.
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
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        return text.length() > 0 ? this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.listening_to, text) : "";
    }

    /**
     * Second step of setting a sound: checks WRITE_EXTERNAL_STORAGE and, when granted (0 is
     * PERMISSION_GRANTED), maps permissionType 1, 2, 3 to sound type 1, 2, 4 and calls setAsSound.
     * Without the grant it shows a rationale dialog first when Android asks for one, or requests
     * at once, using permissionType as the request code so onRequestPermissionsResult can repeat
     * the mapping. The pending pair is stored first because the dialog and the result arrive
     * later.
     */
    private void setSoundWithPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingSoundType = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.file_save_permission_request), new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // -1 is DialogInterface.BUTTON_POSITIVE; the negative button shares
                            // this listener and clears the pending request.
                            case -1: {
                                ActivityCompat.requestPermissions(Podcast38488.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Podcast38488.this.pendingPermissionType);
                                return;
                            }
                            default: {
                                Podcast38488.this.pendingPermissionType = -1;
                                Podcast38488.this.pendingSoundType = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast38488.this.pendingPermissionType = -1;
                        Podcast38488.this.pendingSoundType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        switch (permissionType) {
            case 1: {
                this.setAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setAsSound(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        // Reached only after the permission was already held, so the request is complete and
        // nothing stays pending.
        this.pendingPermissionType = -1;
        this.pendingSoundType = -1;
    }

    /**
     * Asks the manager service to load Podcast38488_playlist.json, passing maxAge through as
     * MAX_AGE_MILLISECS. The answer returns as a broadcast: PLAYLIST_LOADED installs the list,
     * PLAYLIST_NOT_LOADED makes the receiver expand it from resources instead.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.action.LOAD", null, this, Podcast38488_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38488_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);
    }

    /**
     * Result path for live streams, called from the metadata download listener. clearTrackInfo
     * runs first so the progress dialog's cancel no longer finds the task; the rest is posted to
     * the handler, which removes dialog 3, fills the trackInfo fields and shows dialog 2.
     */
    void showTrackInfoDialog(final AudioItem audioItem, final DownloadResult downloadResult) {
        this.clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable(){

                @Override
                public final void run() {
                    Podcast38488.this.removeDialog(3);
                    // A null or empty result shows only the item's title. Otherwise the song title
                    // follows after a blank line, and the shoutcast section lists online status
                    // (status not 0), current and unique listeners, peak, maximum and bitrate, one
                    // per line.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        Podcast38488.this.trackInfoTitle = audioItem.title;
                        Podcast38488.this.trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        Podcast38488.this.trackInfoTitle = downloadResult.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + downloadResult.getSongTitle() : audioItem.title;
                        Podcast38488.this.trackInfoShoutcast = Podcast38488.this.getString(downloadResult.status != 0 ? com.E.L.I.lab.dev3939.andapps101.R.string.metadata_status_online : com.E.L.I.lab.dev3939.andapps101.R.string.metadata_status_offline) + lineSeparator
                                + Podcast38488.this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)) + lineSeparator
                                + Podcast38488.this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners)) + lineSeparator
                                + Podcast38488.this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners)) + lineSeparator
                                + Podcast38488.this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
                    }
                    // Streams carry no artist, album or year, so those sections are emptied and
                    // onPrepareDialog hides them.
                    Podcast38488.this.trackInfoArtist = "";
                    Podcast38488.this.trackInfoAlbum = "";
                    Podcast38488.this.trackInfoYear = "";
                    Podcast38488.this.trackInfoDescription = audioItem.description;
                    Podcast38488.this.updateTrackInfoViews();
                    Podcast38488.this.showingTrackInfo = true;
                    Podcast38488.this.showDialog(2);
                    Podcast38488.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup, so a late cancel from the progress dialog no longer finds it.
     */
    void clearTrackInfo() {
        this.pendingTask = null;
        this.pendingTrackItem = null;
    }

    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoViews() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Nothing is kept aside before dialog 2: onSaveInstanceState writes the track-info fields.
     */
    void prepareTrackInfoDialog() {
    }

    /**
     * Applies the mode to both the service and the local playlist so they agree, then stores its
     * name as REPEAT_MODE in the SoundBoardActivity preferences, where the playlist receivers read
     * it back on every load. commit writes synchronously. A null or empty message, as the menu
     * items pass, skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0 && message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * with back or outside touch goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True for a non-null URI other than lastBadHtml, meaning the stream is not known to have
     * failed; a null URI is never new.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step when the app cannot yet write system settings: stores the pending pair and, on
     * OK, opens the system MANAGE_WRITE_SETTINGS screen for this package with request code 50.
     * onActivityResult handles code 50 and resumes with setSoundWithPermission if the grant was
     * given.
     */
    private void requestWriteSettingsPermission(int permissionType, int trackIndex) {
        this.pendingPermissionType = permissionType;
        this.pendingSoundType = trackIndex;
        this.showConfirmDialog(this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.write_settings_permission_request), new DialogInterface.OnClickListener(){

            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                        Podcast38488.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Podcast38488.this.pendingPermissionType = -1;
                        Podcast38488.this.pendingSoundType = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener(){

            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Podcast38488.this.pendingPermissionType = -1;
                Podcast38488.this.pendingSoundType = -1;
            }
        });
    }

    /**
     * Keeps the text for onSaveInstanceState even when the view cannot be found yet.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * True only while the cache service is bound and the named file exists at its cache path; a
     * null or empty name gives false.
     */
    private boolean cachedFileExists(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Starts playback of trackIndex: marks it current locally, pushes the playlist to the service
     * and starts a play intent with TRACK_INDEX, plus SEEK_TO when the cache's getIndex for the
     * URI is 0 or more. Nothing is sent if the adapter has no item at that index or the service
     * reference is still null. When the service is not bound, the same intent is also used to
     * bind.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        PodcastListAdapter podcastListAdapter = (PodcastListAdapter)this.recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (podcastListAdapter != null) {
            audioItem = podcastListAdapter.getItem(trackIndex);
        }
        if (audioItem != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
            if (this.audioCacheService != null) {
                int seekPosition = this.audioCacheService.getIndex(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
                }
            }
            this.startService(intent);
            // Forces the status view to be looked up again on the next status update.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Final step of setting a sound. It needs mounted external storage, a playlist, a valid index
     * and a non-live item, and for a ringtone (type 1) a device with a phone; each failure shows a
     * toast and stops. On success it hands the item, playlist folder and sound type to
     * SetRingtoneService.
     */
    private void setAsSound(int trackIndex, int soundType) {
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
                    // A missing TelephonyManager counts as having a phone; phone type 0 is
                    // TelephonyManager.PHONE_TYPE_NONE, which blocks only the ringtone case.
                    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;
                    if (!hasPhone && soundType == 1) {
                        Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the sound types used by setAsSound (1 ringtone, 2 notification, 4 alarm) to display
     * names; any other value throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1: {
                    resId = com.E.L.I.lab.dev3939.andapps101.R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = com.E.L.I.lab.dev3939.andapps101.R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
            }
        } else {
            resId = com.E.L.I.lab.dev3939.andapps101.R.string.alarm_sound;
        }
        return this.getString(resId);
    }

    private static String getEventPrefix() {
        // Lower-cases the literal, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from resources through the manager service: sets a playlist with this
     * podcast's id, MANUAL type, getPlayOrder's shuffle mode and repeat OFF as the manager's
     * current playlist, then sends EXPAND with the four array ids and the file name and asks it to
     * save afterwards. The refresh progress stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Podcast38488_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast38488/podcast_playlist_1015392_57219_38488";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = this.getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38488_Episode";
        Podcast38488_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38488_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshProgress();
    }

    /**
     * Binds the current playlist: creates the adapter on first call, otherwise swaps playlist and
     * cache into the existing one. It then scrolls to the saved "listIndex" and, when the service
     * is bound, performs a pending auto-play. A requested track starts only if the service is
     * stopped, or paused on another playlist, so playback already running or paused here is not
     * interrupted; the request is consumed either way.
     */
    private void refreshAdapter() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PodcastListAdapter(this, this, this, this.playlist, this.audioCacheService, com.E.L.I.lab.dev3939.andapps101.R.layout.podcast_list_row_podcast38488));
        } else {
            PodcastListAdapter podcastListAdapter = (PodcastListAdapter)this.recyclerView.getAdapter();
            if (podcastListAdapter != null) {
                podcastListAdapter.setPlaylist(this.playlist);
                if (this.audioCacheService != null) {
                    podcastListAdapter.setCache(this.audioCacheService);
                }
            }
        }
        SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrackIndex >= 0) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrackIndex);
                }
                this.autoPlayTrackIndex = -1;
            } else {
                // No request pending: return before autoPlayPending is touched.
                if (!this.autoPlayPending) {
                    return;
                }
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * Shuffle mode given to each playlist that is built or loaded. The local starts as SEQUENTIAL;
     * the playlist and service fallbacks apply only when it is null.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex" (0 when none is, as -1 is reported then),
     * plus the playlist's state name and current track, in this activity's private preferences.
     * refreshAdapter reads listIndex back, and onPause and the refresh item call this so the list
     * reopens at the same row.
     */
    private void saveListState() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences sharedPreferences = this.getPreferences(0);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.state.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; below that no runtime grant is involved, so the
     * answer is true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh action view to show progress. If the menu has not been built yet, it
     * records refreshInProgress so onCreateOptionsMenu can replay it.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    /**
     * Collapses the refresh view if the menu exists and clears the pending flag either way, so a
     * later menu build does not restart progress.
     */
    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * The manager reads the playlist from its static current slot, so the slot is set before the
     * SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.action.SAVE", null, this, Podcast38488_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38488_playlist.json");
        Podcast38488_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's list is not equal to the screen's but is the same playlist as
                // the new one, the service's current item is located in the new list: by the
                // stored index when it still points at that item, otherwise by item and then by
                // URI.
                Playlist.ensureLoaded();
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // The service is playing another playlist: leave its list and state
                        // untouched.
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // State is copied from the service, so rows show the real playback state after a
                // reload.
                newPlaylist.state = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 2;
        }
    }

    /**
     * RecyclerView passes -1 (NO_POSITION) for a row no longer bound; that click is ignored. The
     * episode screen takes the playlist from the manager's static slot, so it is set before
     * launch. The launch itself is run by AdManager after any interstitial.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38488_Episode.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses an episode screen already in the task by clearing the
        // activities above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38488_PlaylistManager.setCurrentPlaylist(this.playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    // Menu group ids are matched in onContextItemSelected.
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_title);
            }
            if (this.audioCacheService != null) {
                boolean isCurrent = true;
                // Remote, non-live episodes not in the cache get download, cancel and stream
                // entries chosen by cache status; every other episode (local, live or already
                // cached) takes the else branch with play and delete entries.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLiveStream() && !this.audioCacheService.isInCache(audioItem.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheStatus status;
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing; download-and-play (11) is also hidden while it is
                        // streaming.
                        boolean canDownload = this.audioCacheService != null && (status = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (this.audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                contextMenu.add(11, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(12, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel (13) is offered only while the cache reports the item as DOWNLOADING.
                    if (this.audioCacheService != null && this.audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        contextMenu.add(13, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream (14) is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = this.audioCacheService != null && (streamStatus = this.audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING && streamStatus != CacheItem.CacheStatus.DOWNLOADING && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        contextMenu.add(14, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_stream);
                    }
                    // The row counts as current only when the service holds this playlist and this
                    // position is its current index.
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    if (isCurrent && this.audioService.isPlaying()) {
                        contextMenu.add(16, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_pause);
                    }
                    // Stop is offered while playing or paused, and rewind when the service
                    // position is above 0; a row that is not current gets rewind when the cache's
                    // getIndex for its URI is above 0.
                    if (isCurrent && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                        contextMenu.add(17, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_stop);
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getIndex(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) || !this.playlist.isCurrentIndex(position)) {
                        isCurrent = false;
                    }
                    // This branch reads the state stored on the local playlist, not the service,
                    // to pick play, pause and stop.
                    AudioService.PlaybackState state = this.playlist.state;
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        contextMenu.add(15, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            contextMenu.add(16, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            contextMenu.add(17, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_stop);
                        }
                        if (this.audioService != null && this.audioService.getPosition() > 0) {
                            contextMenu.add(18, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_rewind);
                        }
                    } else if (this.audioCacheService.getIndex(audioItem.uri) > 0) {
                        contextMenu.add(18, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_rewind);
                    }
                    // Delete (19) appears only when the file is in the cache.
                    if (audioItem != null && this.audioCacheService.isInCache(audioItem.uri)) {
                        contextMenu.add(19, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_delete);
                    }
                }
            }
            if (this.shareEnabled) {
                contextMenu.add(4, position, 0, com.E.L.I.lab.dev3939.andapps101.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.Podcast38488_activity_title);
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
    public String[] getParentClassNamesArray() {
        return this.getResources().getStringArray(com.E.L.I.lab.dev3939.andapps101.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is decided by the shared NavigationChecker.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission; the
        // outcome is judged by canWriteSettings, not by resultCode.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // Resumes only when a request was stored; setSoundWithPermission then continues
                // with the storage-permission step.
                if (this.pendingPermissionType != -1 && this.pendingSoundType != -1) {
                    this.setSoundWithPermission(this.pendingPermissionType, this.pendingSoundType);
                }
            } else {
                this.pendingPermissionType = -1;
                this.pendingSoundType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Player buttons. Play, pause and stop act only while the service reference is set. Prev and
     * next send service actions when the service holds this playlist; otherwise they move only the
     * local current index and redraw the rows, and show an error without a playlist.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == com.E.L.I.lab.dev3939.andapps101.R.id.play) {
            if (this.audioService == null) return;
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 2;
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            // Plays the playlist's current index, or 0 when there is no playlist.
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            this.startService(intent);
            Podcast38488.getEventPrefix();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast38488");
            return;
        }
        if (id == com.E.L.I.lab.dev3939.andapps101.R.id.pause) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == com.E.L.I.lab.dev3939.andapps101.R.id.stop) {
            if (this.audioService == null) return;
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return;
        }
        if (id == com.E.L.I.lab.dev3939.andapps101.R.id.prev) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == com.E.L.I.lab.dev3939.andapps101.R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (id == com.E.L.I.lab.dev3939.andapps101.R.id.indicator_shuffle) {
            if (this.getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.audio_shuffle_is_on);
                return;
            }
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.audio_shuffle_is_off);
            return;
        }
        if (id != com.E.L.I.lab.dev3939.andapps101.R.id.indicator_repeat) return;
        // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, treating a missing playlist or mode as
        // OFF; each step shows its message in the shared toast.
        Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (repeatMode) {
            case OFF: {
                this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.repeating_current_song));
                break;
            }
            case ONE_TRACK: {
                this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.repeating_all_songs));
                return;
            }
            case ALL_TRACKS: {
                this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.repeat_is_off));
                return;
            }
            default: {
                return;
            }
        }
    }

    /**
     * Dispatches on the group id set in onCreateItemContextMenu, with the item id carrying the
     * episode position. Groups 1 to 3 start the sound-setting flow, 4 shares, 11 to 13 drive the
     * cache, 14 to 18 playback, and 19 deletes the cached file. Handled groups return true even
     * when a guard stops them, so the event is not passed on.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 cannot be an episode position and goes straight to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Group 6: show track info
        if (groupId == 6) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item is stored first because onPrepareDialog for dialog 3 reads it to
                    // start the lookup.
                    this.pendingTrackItem = audioItem;
                    this.showDialog(3);
                }
            }
            return true;
        }
        if (groupId == 1) {
            // canWriteSettings decides between going straight to the storage-permission step and
            // first sending the user to the write-settings screen; the group number becomes
            // permissionType.
            if (!this.canSetRingtone) return true;
            if (this.canWriteSettings()) {
                this.setSoundWithPermission(1, itemId);
                return true;
            }
            this.requestWriteSettingsPermission(1, itemId);
            return true;
        }
        if (groupId == 2) {
            if (!this.canSetNotification) return true;
            if (this.canWriteSettings()) {
                this.setSoundWithPermission(2, itemId);
                return true;
            }
            this.requestWriteSettingsPermission(2, itemId);
            return true;
        }
        if (groupId == 3) {
            if (!this.canSetAlarm) return true;
            if (this.canWriteSettings()) {
                this.setSoundWithPermission(3, itemId);
                return true;
            }
            this.requestWriteSettingsPermission(3, itemId);
            return true;
        }
        if (groupId == 4) {
            if (!this.shareEnabled) return true;
            Intent intent = null;
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    String description = this.buildTrackDescription(audioItem);
                    // An empty description (no title and no URI) falls back to a listening_to
                    // message with the app name.
                    String text = description.length() == 0 ? this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : description;
                    intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                } else {
                    Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
                this.startActivity(intent);
            }
            return true;
        }
        if (groupId == 11) {
            if (this.playlist == null) return true;
            AudioItem audioItem = this.playlist.getItem(itemId);
            // Download-and-play applies only to remote, non-live items.
            if (audioItem == null || !audioItem.isRemote() || audioItem.type.isLiveStream()) return true;
            // A fresh request code keeps this PendingIntent from matching one built for an earlier
            // download.
            int requestCode = RequestCodes.next();
            PendingIntent playIntent = Podcast38488.buildPlayPendingIntent(this, this.playlist, itemId, audioItem.title, requestCode);
            if (playIntent == null) {
                Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
            }
            // With the cache bound it is called directly; otherwise the same request goes out as a
            // DOWNLOAD intent, and startService creates the service if needed.
            if (this.audioCacheService != null) {
                this.audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
            } else {
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
                this.startService(intent);
            }
            Podcast38488.getEventPrefix();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast38488");
            return true;
        }
        if (groupId == 12) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                    if (this.audioCacheService != null) {
                        this.audioCacheService.download(audioItem.uri, false);
                        return true;
                    }
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    this.startService(intent);
                    return true;
                }
            }
            return true;
        }
        if (groupId == 13) {
            if (this.playlist == null) return true;
            if (this.audioCacheService == null) return true;
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem == null) return true;
            this.audioCacheService.cancelDownload(audioItem.uri);
            return true;
        }
        if (groupId == 14 || groupId == 15) {
            this.playTrack(itemId);
            Podcast38488.getEventPrefix();
            this.getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast", "Play", "Podcast38488");
            return true;
        }
        if (groupId == 16) {
            if (this.audioService == null) return true;
            if (this.playlist == null) return true;
            // Pause and stop act only on the service's current item of this playlist.
            if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) return true;
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            return true;
        }
        if (groupId == 17) {
            if (this.audioService == null) return true;
            if (this.playlist == null) return true;
            if (!(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId))) return true;
            this.audioService.playerType = 2;
            this.audioService.setAutoPlay(true);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            return true;
        }
        // Rewind of the current item seeks the service to 0 and resets the cache's stored index;
        // for any other item only the stored index is reset, and only with the cache bound. Rows
        // are redrawn only when something was reset.
        if (groupId == 18) {
            if (this.audioService == null) return true;
            if (this.playlist == null) return true;
            boolean rewound = false;
            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                this.audioService.playerType = 2;
                this.audioService.setAutoPlay(true);
                this.audioService.seekTo(0);
                if (this.audioCacheService != null) {
                    this.audioCacheService.setIndex(this.playlist.getUri(itemId), 0);
                }
                rewound = true;
            } else if (this.audioCacheService != null) {
                this.audioCacheService.setIndex(this.playlist.getUri(itemId), 0);
                rewound = true;
            }
            if (rewound) {
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }
        if (groupId == 19) {
            if (this.playlist == null) return true;
            AudioItem audioItem = this.playlist.getItem(itemId);
            if (audioItem == null) return true;
            // The same DELETE request is sent as an intent when the cache is not bound.
            if (this.audioCacheService != null) {
                this.audioCacheService.deleteCachedFile(audioItem.uri);
                return true;
            }
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
            this.startService(intent);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores track-info and refresh state from the bundle, then obtains a
     * playlist. If the manager is already loading, it waits for the broadcast and shows progress
     * while expanding; an expandable playlist is otherwise requested from the manager, and a fixed
     * one is built at once from the four resource arrays and bound. AutoPlayTrack is read only on
     * a fresh start, so recreation does not replay it.
     */
    @Override
    public void onCreate(Bundle bundle) {
        boolean restoringTrackInfo;
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(com.E.L.I.lab.dev3939.andapps101.R.string.Podcast38488_activity_title);
        this.recyclerView = (RecyclerView)this.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.accentColor == -1) {
            this.accentColor = AppUtils.getAppNameId(this);
        }
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A restored pending item means a lookup was running, which counts like a shown dialog
            // for the max-age choice below.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setStatusText(this.statusText);
            }
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = this.getIntent();
        if (intent != null && bundle == null) {
            this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        if (Podcast38488_PlaylistManager.isLoading(this)) {
            // On recreation the saved playlistExpandable and needRefreshAction are kept instead of
            // being computed again.
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_types, com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Podcast38488_PlaylistManager.isExpanding(this)) {
                this.showRefreshProgress();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_types, com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_files);
            if (this.playlistExpandable) {
                // While track info is shown or being fetched the load is asked with max age 0;
                // otherwise 0x5265C00L is passed as the limit.
                long maxAge = !this.showingTrackInfo && !restoringTrackInfo ? 0x5265C00L : 0L;
                this.needRefreshAction = true;
                this.loadPlaylistWithMaxAge(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast38488/podcast_playlist_1015392_57219_38488";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.addTracks(this, com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_files, com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_titles, com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_descriptions, com.E.L.I.lab.dev3939.andapps101.R.array.Podcast38488_track_types);
                loadedExpander.type = Playlist.PlaylistType.MANUAL;
                loadedExpander.shuffleMode = this.getPlayOrder();
                loadedExpander.repeatMode = Playlist.RepeatMode.OFF;
                loadedExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38488_Episode";
                this.playlist = loadedExpander.build();
                this.refreshAdapter();
            }
        }
        // Volume keys adjust stream 3, AudioManager.STREAM_MUSIC, while this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout)this.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.contentAdLayout));
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
    }

    // Dialog 2 shows the track info, dialog 3 is the progress shown while it loads.
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(com.E.L.I.lab.dev3939.andapps101.R.layout.audio_track_info, null);
                // OK and cancel both clear showingTrackInfo, so a later save or recreation does
                // not reopen the dialog.
                return new AlertDialog.Builder(this).setTitle(com.E.L.I.lab.dev3939.andapps101.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){

                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        Podcast38488.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Podcast38488.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling progress cancels the running task with interruption and removes the
                // dialog, so the next request builds a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Podcast38488.this.pendingTask != null) {
                            Podcast38488.this.pendingTask.cancel(true);
                            Podcast38488.this.pendingTask = null;
                            Podcast38488.this.pendingTrackItem = null;
                            Podcast38488.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Removes the share item unless shareMenuVisible and the refresh item unless
     * needRefreshAction. When refresh stays, its reference is captured and a progress request made
     * before the menu existed is replayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(com.E.L.I.lab.dev3939.andapps101.R.menu.podcast_list_options_menu, menu);
        if (this.shareMenuVisible) {
            MenuItem menuItem = menu.findItem(com.E.L.I.lab.dev3939.andapps101.R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(com.E.L.I.lab.dev3939.andapps101.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.E.L.I.lab.dev3939.andapps101.R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(com.E.L.I.lab.dev3939.andapps101.R.id.refresh);
            if (this.refreshInProgress) {
                this.showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(com.E.L.I.lab.dev3939.andapps101.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)this.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancelling the lookup here keeps its callback from showing a dialog on a destroyed
        // activity.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Unhandled ids, the shuffle items and repeat items without a playlist go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        switch (menuItem.getItemId()) {
            case com.E.L.I.lab.dev3939.andapps101.R.id.goto_current_track: {
                // Opens the episode screen at the service's current track of this playlist, or
                // shows no_current_track when the service holds another list or nothing is
                // current.
                if (this.playlist != null && this.audioService != null) {
                    boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast38488_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast38488_PlaylistManager.setCurrentPlaylist(this.playlist);
                        this.startActivity(intent);
                        break;
                    }
                }
                Toast.makeText(this, com.E.L.I.lab.dev3939.andapps101.R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.preferences: {
                this.startActivity(new Intent(this, PodcastPreferences.class));
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.refresh: {
                // The list position is saved first so the rebuilt list reopens at the same row.
                this.saveListState();
                this.expandPlaylist();
                Podcast38488.getEventPrefix();
                this.getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38488");
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.share: {
                String shareText = "";
                // While the service is active, the share text is its now-playing text (unless it
                // equals the no_track string) followed by the current URI; otherwise the
                // playlist's current item is described, and an empty result falls back to the
                // app-name message.
                if (this.audioService != null && this.audioService.isActive()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.no_track))) {
                        shareText = this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.buildTrackDescription(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0 ? this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.listening_to, AppUtils.getAppName(this, this.accentColor)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                this.startActivity(intent);
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case com.E.L.I.lab.dev3939.andapps101.R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row and playback state each time the screen leaves the foreground.
        this.saveListState();
        this.retainingInstance = false;
    }

    /**
     * Runs before each showing of a managed dialog. For dialog 2 it fills the title, or a no-title
     * string, and shows or hides the artist, album, year, shoutcast and description sections
     * together with their headings and rules by whether each string is non-empty. For dialog 3 it
     * starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.title_text);
                if (titleView != null) {
                    titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(com.E.L.I.lab.dev3939.andapps101.R.string.track_has_no_title));
                }
                View heading = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.artist_heading);
                View line = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.artist_line);
                TextView textView = (TextView)this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoArtist);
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
                heading = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.album_heading);
                line = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoAlbum);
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
                heading = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.year_heading);
                line = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoYear);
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
                heading = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoShoutcast);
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
                heading = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.description_heading);
                line = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new description text has
                            // been laid out.
                            scrollView.post(new Runnable(){

                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Podcast38488.this.trackInfoScrollY);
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
        } else if (id == 3) {
            // Live streams download metadata unless this URI last failed, in which case an empty
            // result is shown at once; asset items are read through an AssetFileDescriptor; any
            // other item is read from its URI. With no pending item the progress dialog is simply
            // removed.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewHtml(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        Downloader.DownloadListener metadataListener = new Downloader.DownloadListener(){

                            @Override
                            public final void onDownloaded(DownloadResult downloadResult) {
                                if (downloadResult == null) {
                                    // A null result records the URI so the next request for it
                                    // skips the download.
                                    Podcast38488.this.lastBadHtml = audioItem.uri;
                                }
                                Podcast38488.this.showTrackInfoDialog(audioItem, downloadResult);
                            }
                        };
                        MetadataFetchTask metadataFetchTask = new MetadataFetchTask(metadataListener);
                        this.pendingTask = metadataFetchTask;
                        metadataFetchTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    this.showTrackInfoDialog(audioItem, DownloadResult.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoCallback trackInfoListener = new TrackInfoCallback(){

                    @Override
                    public final void onTrackInfo(final TrackInfo trackInfo) {
                        // A null trackInfo is a file without readable tags.
                        final String title = trackInfo != null ? trackInfo.title : null;
                        final String album = trackInfo != null ? trackInfo.album : "";
                        final String artist = trackInfo != null ? trackInfo.artist : "";
                        final String year = trackInfo != null ? trackInfo.year : "";
                        // The lookup is over, so cancel and onDestroy no longer find a task.
                        Podcast38488.this.pendingTask = null;
                        Podcast38488.this.pendingTrackItem = null;
                        // Dialog and field updates are posted so they run on the handler's thread.
                        if (Podcast38488.this.handler != null) {
                            Podcast38488.this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Podcast38488.this.removeDialog(3);
                                    // An empty or missing tag title falls back to the playlist's
                                    // title.
                                    Podcast38488.this.trackInfoTitle = title != null && title.length() > 0 ? title : audioItem.title;
                                    Podcast38488.this.trackInfoAlbum = album;
                                    Podcast38488.this.trackInfoArtist = artist;
                                    Podcast38488.this.trackInfoYear = year;
                                    Podcast38488.this.trackInfoShoutcast = "";
                                    Podcast38488.this.trackInfoDescription = audioItem.description;
                                    Podcast38488.this.trackInfoScrollY = 0;
                                    Podcast38488.this.showingTrackInfo = true;
                                    Podcast38488.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                    this.pendingTask = assetInfoTask;
                    try {
                        String uri = audioItem.uri;
                        String folder = this.playlist.folder;
                        // Asset paths are prefixed with the playlist folder when it is set: folder
                        // "audio" and URI "ep1.mp3" give "audio/ep1.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException iOException) {
                        iOException.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable(){

                                @Override
                                public final void run() {
                                    Podcast38488.this.removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                this.pendingTask = streamInfoTask;
                streamInfoTask.execute(new String[]{audioItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable(){

                    @Override
                    public final void run() {
                        Podcast38488.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is visible only when the service holds this playlist and it has a
        // current index.
        MenuItem menuItem = menu.findItem(com.E.L.I.lab.dev3939.andapps101.R.id.goto_current_track);
        if (menuItem != null) {
            boolean visible = false;
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            menuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the permissionType values from setSoundWithPermission, mapped
        // to sound types 1, 2 and 4 in the same way; a first result of 0 is PERMISSION_GRANTED.
        // The pending pair is cleared afterwards for every code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundType, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundType, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setAsSound(this.pendingSoundType, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionType = -1;
        this.pendingSoundType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist: a manager status of EXPANDED leads to a new expand, and
        // SAVED to a load with max age 0x5265C00L.
        if (this.playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Podcast38488_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(0x5265C00L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info state and refresh flags that onCreate reads back. The scroll offset is
     * taken from the live view only while dialog 2 is showing; otherwise no offset is written and
     * onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(com.E.L.I.lab.dev3939.andapps101.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service and starts and binds the cache service unless already bound or
     * requested, re-points a still-bound cache at its two files, and registers the four receivers
     * with the local broadcast manager. The cache service is started as well as bound, so onStop's
     * unbind does not end it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.audioCacheBound && !this.audioCacheStarted) {
            this.audioCacheStarted = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
            this.startService(intent);
            this.bindService(intent, this.cacheServiceConnection, 65);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.setCurrentFile("audio_cache.dat");
            this.audioCacheService.preloadFile("Podcast38488_cache.dat");
        }
        if (this.cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.cacheReceiver = new AudioCacheServiceReceiver();
            if (this.cacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.cacheReceiver, filter);
            }
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is running, cancels the sync,
     * unbinds both services, detaches the cache from the adapter, saves the cache, unregisters the
     * receivers and drops view references. Clearing the bind flags lets the next onStart bind
     * again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Podcast38488_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioServiceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        PodcastListAdapter podcastListAdapter = (PodcastListAdapter)this.recyclerView.getAdapter();
        if (podcastListAdapter != null) {
            podcastListAdapter.setCache(null);
        }
        // Runs while audioCacheService is still set; it is nulled just below.
        AudioCacheService.saveCache(this, this.audioCacheService);
        if (this.audioCacheBound || this.audioCacheStarted) {
            this.unbindService(this.cacheServiceConnection);
            this.audioCacheBound = false;
            this.audioCacheStarted = false;
            this.audioCacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.trackTitleView = null;
        this.progressBar = null;
        // Collapses the refresh view and clears the pending flag, so a restart does not show stale
        // progress.
        this.hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor) {
        // -1 means no swatch color, so the previous value is kept.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(com.E.L.I.lab.dev3939.andapps101.R.layout.audio_main);
    }

    // Reconciles the cache entries with the files on disk and with the player's current state.
    final class CacheSyncTask
    extends AsyncTask<Void, Void, Boolean> {
        public CacheSyncTask() {
        }

        /**
         * Runs on a background thread and reads the activity's playlist, audio service and cache
         * service fields once at the start. It returns true when any cache entry was changed, so
         * the list only redraws when needed.
         */
        @Override
        protected final Boolean doInBackground(Void ... params) {
            Playlist playlist = Podcast38488.this.playlist;
            AudioCacheService cacheService = Podcast38488.this.audioCacheService;
            AudioService audioService = Podcast38488.this.audioService;
            boolean changed = false;
            if (playlist != null && cacheService != null) {
                boolean storageAvailable = StorageUtils.isExternalStorageReadable();
                boolean downloadAllowed = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used as the
                    // current item so that no row matches it.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // A kept file that is gone, or unreadable storage, clears
                                // keepCached; a DOWNLOADED entry not yet kept becomes kept if its
                                // file exists, and falls back to NONE if not.
                                if (cacheItem.keepCached) {
                                    if (!(storageAvailable && this.fileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setKeepCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (storageAvailable && this.fileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setKeepCached(uri, true);
                                    } else {
                                        cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued entries are restarted when storage allows downloads; a
                                // PLAYING or STREAMING entry that is not the service's current
                                // item of this list becomes STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!samePlaylist || !isCurrentItem)) {
                                    cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes its status from the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, and unchanged otherwise.
                            if (samePlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = cacheService;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = cacheService;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file reconciliation runs; playback statuses are
                    // left as they are.
                    int size = playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (cacheService.hasEntry(uri)) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.keepCached) {
                                    if (storageAvailable && this.fileExists(cacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    cacheService.setKeepCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.fileExists(cacheService, cacheItem.fileName)) {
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
            } else if (Podcast38488.this.playlist != null) {
                AudioCacheService service = Podcast38488.this.audioCacheService;
            }
            return new Boolean(changed);
        }

        private boolean fileExists(AudioCacheService service, String fileName) {
            return service != null && fileName != null && fileName.length() > 0 && new File(service.getFilePath(fileName)).exists();
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // Redraws only when the sync changed something and was not cancelled.
            if (!this.isCancelled() && changed && Podcast38488.this.recyclerView != null) {
                RecyclerView.Adapter adapter = Podcast38488.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the manager's results: LOADED and EXPANDED install its current playlist with the
     * stored repeat mode and getPlayOrder's shuffle mode, sync it to the service and rebind the
     * list; NOT_LOADED falls back to expanding from resources; an ERROR with ERROR_EXPANDING stops
     * the refresh progress.
     */
    public class PlaylistManagerReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean updateService = false;
            if (loaded) {
                // Decided before the playlist field is replaced: a service holding no list, or the
                // same list as the old one, receives the new playlist; a service playing another
                // list is left alone.
                if (Podcast38488.this.audioService != null && (Podcast38488.this.audioService.getPlaylist() == null || Podcast38488.this.audioService.getPlaylist().isSamePlaylist(Podcast38488.this.playlist))) {
                    updateService = true;
                }
                // valueOf needs the stored string to be a RepeatMode name; setRepeatMode stores
                // repeatMode.name(), and OFF is used when nothing is stored.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Podcast38488.this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Podcast38488.this.getPlayOrder();
                Playlist playlist = Podcast38488_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast38488.this.playlist = playlist;
                    // Repeat is taken from the stored REPEAT_MODE and the shuffle mode from
                    // getPlayOrder, whatever the saved file contained.
                    Podcast38488.this.playlist.repeatMode = repeatMode;
                    Podcast38488.this.playlist.shuffleMode = shuffleMode;
                    Podcast38488.this.syncServicePlaylist(Podcast38488.this.playlist);
                    Podcast38488.this.refreshAdapter();
                    // Saving right after a load writes the list back with the repeat and shuffle
                    // overrides applied.
                    Podcast38488.this.savePlaylist();
                    if (updateService) {
                        Podcast38488.this.audioService.setPlaylist(Podcast38488.this.playlist);
                        Podcast38488.this.audioService.playerType = 2;
                    }
                    Podcast38488.this.supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Podcast38488.this.expandPlaylist();
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Podcast38488.this.audioService != null && (Podcast38488.this.audioService.getPlaylist() == null || Podcast38488.this.audioService.getPlaylist().isSamePlaylist(Podcast38488.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(Podcast38488.this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = Podcast38488.this.getPlayOrder();
                Playlist playlist = Podcast38488_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Podcast38488.this.playlist = playlist;
                    Podcast38488.this.playlist.repeatMode = repeatMode;
                    Podcast38488.this.playlist.shuffleMode = shuffleMode;
                    Podcast38488.this.syncServicePlaylist(Podcast38488.this.playlist);
                    Podcast38488.this.refreshAdapter();
                    if (updateService) {
                        Podcast38488.this.audioService.setPlaylist(Podcast38488.this.playlist);
                        Podcast38488.this.audioService.playerType = 2;
                    }
                    Podcast38488.this.supportInvalidateOptionsMenu();
                }
                // Progress stops even when the manager had no playlist to hand over.
                Podcast38488.this.hideRefreshProgress();
                return;
            }
            if (!"com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.E.L.I.lab.dev3939.andapps101.Podcast38488.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            Podcast38488.this.hideRefreshProgress();
                            return;
                        }
                        default: {
                            return;
                        }
                    }
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service is playing this playlist. State changes redraw
     * the rows, position changes move the seek bar and time label, and an ERROR with a message
     * becomes the status text.
     */
    public class AudioServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Podcast38488.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast38488.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                if (Podcast38488.this.progressBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    Podcast38488.this.progressBar.setProgress(seekPosition);
                    Podcast38488.this.setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                return;
            }
            if (!"com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action) && "com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Podcast38488.this.setStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * STATUS_CHANGE redraws the rows; DELETED shows a toast only for a URI in this playlist;
     * LOADED of either cache file named in onStart runs a new sync and redraws; ERROR shows a
     * non-empty message as a toast.
     */
    public class AudioCacheServiceReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = Podcast38488.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) && !"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && Podcast38488.this.playlist != null && Podcast38488.this.playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast38488.this, com.E.L.I.lab.dev3939.andapps101.R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                    String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                    if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38488_cache.dat"))) {
                        Podcast38488.this.cacheSyncTask = new CacheSyncTask();
                        if (Podcast38488.this.cacheSyncTask != null) {
                            Podcast38488.this.cacheSyncTask.execute(new Void[0]);
                        }
                        RecyclerView.Adapter adapter = Podcast38488.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                if (!"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action) && "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast38488.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && Podcast38488.this.playlist != null) {
                Podcast38488.this.playlist.indexOfUri(uri);
            }
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts.
     */
    public class SetRingtoneReceiver
    extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

}
