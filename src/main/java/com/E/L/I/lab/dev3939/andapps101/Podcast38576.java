/*
 * Shows a podcast episode list that binds to an audio playback service and an audio cache service,
 * keeps one playlist in step with both, and offers actions for each episode through a context
 * menu. The playlist is built straight from resource arrays, or, when those arrays describe an
 * expandable playlist, it is loaded and expanded by a playlist manager service. That service
 * answers through local broadcasts, which the inner receivers turn into updates of the list and
 * the player. onStart binds both services and registers the receivers, and onStop saves the
 * playlist, cancels the cache sync task, unbinds and unregisters. Track info is fetched in
 * background tasks behind a progress dialog (id 3) and shown in an info dialog (id 2); its fields
 * survive recreation through the instance-state bundle.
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

public class Podcast38576 extends AndromoActivity
        implements View.OnClickListener,
                    PodcastListAdapter.EpisodeClickListener,
                    PodcastListAdapter.ContextMenuListener
{
    /**
     * Static, so every instance shares it; when it is false the download entries are left out of
     * the context menu.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared helper that decides whether the parent screen can be reached; isParentReachable asks
     * it.
     */
    private static AndromoActivity.NavigationChecker parentNavHelper = new AndromoActivity.NavigationChecker();
    /**
     * Set from the binder in audioConnection and cleared only in onDestroy. It stays null until
     * the first bind completes, so most methods check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * cacheBinding is set when bindService is called and cacheBound when the connection arrives.
     * onStart checks both so that a second bind is not started while one is in flight.
     */
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Latest CacheSyncTask; each start replaces it, and onStop cancels it.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is kept across recreation through the bundle and
     * reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is saved as a parcelable, so the lookup starts again
     * when dialog 3 is prepared after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup. Cancelling the progress dialog or destroying the activity cancels it.
     */
    TrackInfoTask pendingTrackTask;
    /**
     * Compared with a live stream's uri in isNewHtml; when they match, the metadata download is
     * skipped and empty info is shown.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays describe an expandable playlist. The playlist then comes
     * from the playlist manager, and onStop saves it back.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once the service and the playlist are both ready; onCreate sets
     * it to false.
     */
    private boolean autoPlayOnStart;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, or null before the menu exists or when the menu has no refresh
     * entry; progress can only be shown through it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a progress request made before the menu existed, so onCreateOptionsMenu can show the
     * progress later.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog should be visible. It is saved in the bundle and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. The service connection and the manager receiver replace it
     * with the service's copy or a freshly loaded one.
     */
    private Playlist playlist;
    private CacheSnapshot trackCacheState;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private int toolbarColor;
    private String statusText;
    /**
     * String resource id of the app name used in share text; it stays -1 until onCreate looks it
     * up.
     */
    int shareSourceId = -1;
    /**
     * A sound request waiting for a permission: group 1, 2 or 3 here and the row index below, both
     * -1 when nothing waits. They carry the request across the settings screen and the permission
     * dialog.
     */
    private int pendingPermissionGroup = -1;
    private int pendingTrackIndex = -1;
    /**
     * onStart sets this from the podcast preferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;
    /**
     * One Toast object reused by setRepeatMode, so each repeat-mode message updates the same
     * toast.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * serviceBinding marks a bind call in flight and serviceBound a live connection. onStart and
     * playTrack check them to avoid a second bind, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound actions in onContextItemSelected only run when their flag is true.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    /**
     * Gates both the share entry of the context menu and its handler.
     */
    private boolean canShare = true;
    /**
     * onCreateOptionsMenu reads this to show or remove the share action.
     */
    private boolean showShareOption = true;
    /**
     * Phase of blinkTimer: true means the next tick shows the time label, false means it hides it.
     */
    private boolean blinkOn = false;
    /**
     * Bound to the looper of the thread that constructs the activity; the runnables posted to it
     * touch dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation read once in onCreate; it stays -1 if no display is returned.
     */
    private int displayRotation = -1;
    /**
     * Index from the launching intent's AutoPlayTrack extra. It is played once the service is
     * ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * When the audio service binds, this connection adopts the service's playlist if it is the
     * same one, or hands this screen's playlist to the service if the service has none. It then
     * starts a cache sync and any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service is taken from the binder's serviceReference; the block below still
            // guards against a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            hasPlayerControls();
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service playlist with items is only adopted when it is the same playlist, so a
                // different playlist already in the service is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Taking the service's copy keeps the current index and state the service
                        // has moved on to, and the adapter is pointed at that copy.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(isPodcastMode());
                        isPodcastMode();
                        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty or missing service playlist is replaced by this one. playerType 2
                    // is the value this screen sets everywhere it touches the service.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(isPodcastMode());
                }
                isPodcastMode();
                startCacheSyncTask(Podcast38576.this);
                // A track from the launching intent takes priority over the start flag. Both are
                // cleared, so a later rebind does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            // Rebuilds the menu so that goto_current_track follows the newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service binds, this connection points it at the shared and screen-specific
     * cache files, hands it to the list adapter, and starts a sync of cache entries against
     * storage.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // Sets the shared cache file and preloads this screen's file. onStart repeats both
            // calls when already bound, and the LOADED receiver syncs again once either file is
            // loaded.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38576_cache.dat");
            isPodcastMode();
            // If the audio service already plays this playlist, auto-play is turned on for it.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoPlay(true);
            }
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(audioCacheService);
            }
            startCacheSyncTask(Podcast38576.this);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // A disconnect drops the snapshot and detaches the cache from the adapter, but
            // audioCacheService stays set until onStop.
            cacheBound = false;
            trackCacheState = null;
            isPodcastMode();
            PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(null);
            }
        }
    };

    // Toggles the current-time label on and off.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar to the service position and reposts itself every second while the service
     * plays. It stops rescheduling when playback stops or when no seek bar exists.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position; the bar still receives -1 and the
                    // label shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(Podcast38576.this, formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText(Podcast38576.this, "0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar, so the loop ends as soon as
                        // isPlaying returns false.
                        seekBar.postDelayed(Podcast38576.this.progressUpdater, 1000L);
                    }
                    return;
                }
                hasPlayerControls();
            }
        }
    };

    /**
     * Builds a PendingIntent that starts AudioService with the PLAY action for one track, carrying
     * the playlist id, the manager's action prefix and a nested PendingIntent that reloads the
     * saved playlist file. With flags 0, Android hands back an existing PendingIntent for an equal
     * intent and request code with its old extras, so callers pass a fresh code from
     * RequestCodes.next().
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38576_PlaylistManager.getActionPrefix());
        // The title extra is only added when it is non-empty.
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", trackTitle);
        }
        // The nested load intent gets its own request code, so it does not match the outer intent.
        Intent loadIntent = Podcast38576_PlaylistManager.createLoadIntent(context, "Podcast38576_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds share text for an item: the title, then details in parentheses, then the uri, all
     * wrapped in the listening_to string. For title "Ep 1", artist "Ann", no album or date and uri
     * "u", the details give "Ep 1 (Ann)" and the text is "Ep 1 (Ann) u".
     */
    private String describeTrack(AudioItem audioItem)
    {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses only appear when at least one of artist, album or date is present.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    Date date;
                    // Artist comes first, then the album after a comma, then the date after
                    // another comma.
                    if (hasArtist) {
                        String withArtist = details + artist;
                        details = hasAlbum ? withArtist + ", " + album : withArtist;
                        if (hasYear) {
                            // The date string is parsed and formatted for the device locale with
                            // the given DateUtils flags.
                            date = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            date = DateParser.parse(year);
                            details = details + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            date = DateParser.parse(year);
                            details = details + ", " + DateUtils.formatDateTime(this, date.getTime(), 524304);
                        }
                    }
                    title = details + ")";
                }
                // The title is non-empty here, so a space always separates it from the uri.
                text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
            } else {
                // Without a title, the uri alone is used when present.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // With no title and no uri the text stays empty, so callers can fall back.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Sets the track as a sound once storage write permission is held. Otherwise it asks for the
     * permission, showing a rationale dialog first when Android says one is due. The group number
     * doubles as the permission request code, so onRequestPermissionsResult can tell which sound
     * type to set.
     */
    private void downloadWithPermission(int group, int trackIndex)
    {
        // Stored first, so that the permission result and the return from the settings screen know
        // which request to finish.
        this.pendingPermissionGroup = group;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // -2 is DialogInterface's negative button and -1 its positive one; any
                        // other choice also drops the pending request.
                        switch (which) {
                            case -2:
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                // The stored group is used as the request code, matching the cases
                                // in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Podcast38576.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionGroup);
                                return;
                            default:
                                pendingPermissionGroup = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                    }
                });
                // Returns with the request still pending; the dialog handlers or the permission
                // result clear it.
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, group);
            return;
        }
        // Groups 1, 2 and 3 map to ringtone, notification and alarm sound types.
        switch (group) {
            case 1:
                setTrackAsSound(trackIndex, 1);
                break;
            case 2:
                setTrackAsSound(trackIndex, 2);
                break;
            case 3:
                setTrackAsSound(trackIndex, 4);
                break;
            default:
                break;
        }
        // The pending fields are cleared after the direct path as well, so a later settings-screen
        // return does not repeat the request.
        this.pendingPermissionGroup = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge through.
     * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, and
     * the second one starts a full refresh.
     */
    private void loadPlaylistFromCache(long maxAge)
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.action.LOAD", null,
                this, Podcast38576_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38576_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Delivers fetched stream info. The dialog work is posted to the handler, so it runs on the
     * handler's looper wherever the callback comes from; the progress dialog is removed before the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // The task reference is dropped at once, so cancelling the progress dialog afterwards no
        // longer reaches the finished lookup.
        clearTrackInfo();
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    applyTrackInfo(Podcast38576.this, item, result);
                    updateTrackInfoViews();
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Drops the finished lookup, so a later save or restore does not start it again.
     */
    void clearTrackInfo()
    {
        pendingTrackTask = null;
        pendingTrack = null;
    }

    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoViews()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is kept aside before dialog 2: onSaveInstanceState writes the track-info fields.
     */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its name under REPEAT_MODE
     * in the preferences that PlaylistManagerReceiver reads back. Text is shown in a toast only
     * when non-empty; menu choices pass null, so only the repeat button shows one.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity",
                0);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously; its success result is not checked.
                editor.commit();
            }
        }
        if (text != null && text.length() > 0 && text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Fills the dialog fields for a live stream. With a non-empty result, the title gets the
     * current song after a blank line, and the shoutcast block lists status, listeners, peak,
     * maximum and bitrate, each on its own line; otherwise only the item title is kept. Artist,
     * album and year are always cleared, and the description comes from the item.
     */
    static void applyTrackInfo(Podcast38576 podcast, AudioItem item, DownloadResult result)
    {
        String shoutcastText;
        // != compares references with DownloadResult.empty(), not contents.
        if (result != null && result != DownloadResult.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: title "Radio" and song "Tune" give "Radio", two line separators, then
            // "Tune"; an empty song title leaves "Radio" alone.
            podcast.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + separator + separator + result.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                    .append(podcast.getString(result.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(podcast.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners))).append(separator)
                    .append(podcast.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(result.peakListeners))).append(separator)
                    .append(podcast.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(result.maxListeners))).append(separator)
                    .append(podcast.getString(R.string.metadata_bitrate,
                    Integer.valueOf(result.bitrate))).toString();
        } else {
            podcast.trackInfoTitle = item.title;
            shoutcastText = "";
        }
        podcast.trackInfoShoutcast = shoutcastText;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoDescription = item.description;
    }

    /**
     * Positive and negative buttons share one click listener, which tells them apart by its which
     * value; back presses and outside touches go to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener)
                .create().show();
    }

    static boolean hasPlayerControls()
    {
        return false;
    }

    /**
     * True only when the cache service is bound, the path is non-empty and the file the service
     * maps it to exists on storage.
     */
    static boolean isFileCached(Podcast38576 podcast, String path)
    {
        return podcast.audioCacheService != null && path != null && path.length() > 0
                && new File(podcast.audioCacheService.getFilePath(path)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastBadHtml);
    }

    static String formatTime(int position)
    {
        return TimeFormatter.formatMillis(position);
    }

    /**
     * Explains the need for write-settings access and, on OK, opens the system screen for this
     * package with request code 50. onActivityResult picks up code 50 and continues the stored
     * request if access was granted.
     */
    private void requestWriteSettingsPermission(int group, int trackIndex)
    {
        this.pendingPermissionGroup = group;
        this.pendingTrackIndex = trackIndex;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: uri opens the settings screen for this app only.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                        Podcast38576.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        pendingPermissionGroup = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the audio service while keeping its place. When the service
     * holds a different object of the same playlist, the current track is carried over, found
     * again by item or by uri if the stored index no longer matches what plays. The new playlist
     * also takes the service's playback state before it is set.
     */
    static void applyPlaylistToService(Podcast38576 podcast, Playlist newPlaylist)
    {
        if (podcast.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = podcast.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                // When the service playlist isEqualTo the screen's playlist, the index transfer is
                // skipped and only the state is copied.
                if (!servicePlaylist.isEqualTo(podcast.playlist)) {
                    // A different playlist in the service returns early and leaves the service
                    // untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is trusted only while its item matches the service's
                    // current item. Otherwise the item is looked up again, first as an object
                    // match, then by uri; with no current item the index becomes -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), podcast.audioService.getCurrentItem())) {
                        AudioItem item = podcast.audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.state = podcast.audioService.getState();
            }
            podcast.audioService.setPlaylist(newPlaylist);
            podcast.audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text for the bundle and shows it in the track title view, looking the view up
     * lazily; playTrack and onStop clear the cached view so it is found again.
     */
    private void showStatusText(String text)
    {
        this.statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    static boolean showsNowPlayingText()
    {
        return false;
    }

    /**
     * Starts one list position: marks it current, gives the service this playlist, and sends a
     * play intent with the index. When the cache holds a value of 0 or more for the uri, it goes
     * along as SEEK_TO. If the service is not bound yet, the same intent is used to bind.
     */
    private void playTrack(int index)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null) {
            // The item comes from the adapter, so nothing plays before the adapter exists.
            item = adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
            if (audioCacheService != null) {
                // Only a value of 0 or more is sent as SEEK_TO; a negative one adds no seek.
                int position = audioCacheService.getIndex(item.uri);
                if (position >= 0) {
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // Clears the cached view, so showStatusText looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService with the folder and the sound type after
     * checking, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and for ringtones a device with a phone. Each failed check shows its own toast and stops.
     */
    private void setTrackAsSound(int index, int soundType)
    {
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                1).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // getPhoneType 0 is PHONE_TYPE_NONE; a missing TelephonyManager is treated as
                    // a phone.
                    boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != 0;
                    // Only ringtones (type 1) need telephony; notification and alarm sounds go
                    // ahead without it.
                    if (!hasPhone && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)), Toast.LENGTH_LONG).show();
    }

    static boolean isPodcastMode()
    {
        return true;
    }

    static Playlist.RepeatMode getDefaultRepeatMode()
    {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Maps sound types 1, 2 and 4 to the ringtone, notification and alarm labels; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int soundType)
    {
        int label;
        if (soundType != 4) {
            switch (soundType) {
                case 1:
                    label = R.string.ringtone;
                    break;
                case 2:
                    label = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            label = R.string.alarm_sound;
        }
        return getString(label);
    }

    static boolean hasLoadingIndicator()
    {
        return false;
    }

    /**
     * Yields "podcast_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Seeds the playlist manager with a manual playlist of this screen's id, with no tracks added,
     * and asks it to expand the four track resource arrays and save the result to the playlist
     * file. Refresh progress is then shown. The expanded playlist comes back through
     * PLAYLIST_EXPANDED in PlaylistManagerReceiver.
     */
    private void refreshPlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast38576_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast38576/podcast_playlist_1015392_57219_38576";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38576_Episode";
        Podcast38576_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38576_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38576_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38576_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38576_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38576_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Creates the adapter on the first call or pushes the current playlist and cache into it. It
     * then scrolls to the listIndex stored by saveListPosition and runs any pending auto-play. A
     * pending autoPlayTrack plays only if the service is preparing, or paused on another playlist,
     * and is cleared either way.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast38576));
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
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: preparing, or paused while holding
                // another playlist.
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayOnStart) {
                    // With nothing pending it returns before autoPlayOnStart is reset; that flag
                    // is already false here.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Returns SEQUENTIAL as the code stands; the playlist and service fallbacks apply only when
     * the starting value is null.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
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
     * Stores the first fully visible row, or 0 when none is fully visible, as listIndex, along
     * with the playlist's state name and current index, in this activity's preferences.
     * updatePlaylistView reads listIndex back; onPause and the refresh action call this.
     */
    private void saveListPosition()
    {
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstCompletelyVisibleItemPosition);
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
     * Static helper used from the runnables and receivers; the view is looked up once and kept in
     * the field.
     */
    static void setCurrentTimeText(Podcast38576 podcast, String text)
    {
        if (podcast.timeCurrentView == null) {
            podcast.timeCurrentView = (TextView) podcast.findViewById(R.id.time_current);
        }
        if (podcast.timeCurrentView != null) {
            podcast.timeCurrentView.setText(text);
        }
    }

    /**
     * True when the bound service holds the same playlist as this screen; it gates the prev and
     * next service actions and the whole audio receiver.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 write-settings access needs no runtime grant, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Expands the refresh action view as a progress indicator. Without a menu item yet, it sets
     * startProgressWhenReady so that onCreateOptionsMenu calls back here.
     */
    private void showRefreshProgress()
    {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Collapses the action and clears any deferred request, so a recreated menu shows no stale
     * progress.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * A new task replaces the field each time; only the latest one is cancelled in onStop. execute
     * runs tasks one at a time on AsyncTask's serial executor, so overlapping syncs queue.
     */
    static void startCacheSyncTask(Podcast38576 podcast)
    {
        podcast.cacheTask = podcast.new CacheSyncTask();
        if (podcast.cacheTask != null) {
            podcast.cacheTask.execute(new Void[0]);
        }
    }

    /**
     * Puts the current playlist in the manager's static slot and asks the manager to write it to
     * the playlist file; the manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.action.SAVE", null,
                this, Podcast38576_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38576_playlist.json");
        Podcast38576_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Opens the episode screen for the tapped row after an interstitial. The playlist goes into
     * the manager's static slot and only the index travels in the intent; negative indexes are
     * ignored.
     */
    @Override
    public final void onEpisodeClick(int index)
    {
        if (index < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast38576_Episode.class);
        // CLEAR_TOP brings back an episode screen already on the stack instead of stacking
        // another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        Podcast38576_PlaylistManager.setLoadedPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Builds a row's menu from its cache and playback state. The group id names the action and the
     * item id carries the row index, which onContextItemSelected reads back. The first branch
     * covers downloadable remote items not yet cached and the second everything else; without a
     * bound cache service only the share entry can appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                boolean isCurrent = true;
                // Downloadable, not local and not in the cache: download, cancel, stream and
                // player controls are offered.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isInCache(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus status;
                        // Download is offered unless the uri is queued, downloading, downloaded or
                        // playing; download-and-play is also hidden while it streams.
                        boolean canDownload = audioCacheService != null
                                && (status = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.QUEUED
                                && status != CacheItem.CacheStatus.DOWNLOADING
                                && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(item.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, index, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Stream is hidden while the uri is streaming, downloading, downloaded or
                    // playing.
                    boolean canStream = audioCacheService != null
                            && (streamStatus = audioCacheService.getStatus(item.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, index, 0, R.string.audio_context_menu_stream);
                    }
                    // isCurrent stays true only when the service holds this playlist and this row
                    // is its current index.
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    // isCurrent implies a non-null audioService, since it can only stay true when
                    // the service was checked above.
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, index, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getIndex(item.uri) > 0) {
                        // For rows that are not current, rewind appears when the cache holds a
                        // value above 0 for the uri.
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(index)) {
                        isCurrent = false;
                    }
                    // This branch reads the playlist's own state rather than asking the service.
                    AudioService.PlaybackState state = playlist.state;
                    // Play appears unless this row is current and playing.
                    if (!isCurrent || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, index, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, index, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, index, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getIndex(item.uri) > 0) {
                        menu.add(18, index, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is only offered for items that are in the cache.
                    if (item != null && audioCacheService.isInCache(item.uri)) {
                        menu.add(19, index, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38576_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentNavHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If access is
     * now granted, the stored request moves on to the storage permission step; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both fields must be set, so a return without a pending request does nothing.
                if (pendingPermissionGroup != -1 && pendingTrackIndex != -1) {
                    downloadWithPermission(pendingPermissionGroup, pendingTrackIndex);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons by view id. Play, pause and stop go to the service as intents,
     * while prev and next move the service when it plays this playlist and only the local playlist
     * otherwise.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first gives the service this playlist, then starts its current index,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38576");
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                if (id == R.id.prev) {
                    // When another playlist is playing, only this list's current index moves and
                    // the rows redraw; no playback starts.
                    if (isPlayingPlaylist()) {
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
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingPlaylist()) {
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
                    return;
                }
                if (id == R.id.indicator_shuffle) {
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                        getString(R.string.audio_shuffle_is_on);
                        return;
                    }
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                    // naming the new mode; a missing playlist or mode counts as OFF.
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
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Dispatches context menu choices by group id, with the row index in the item id. Groups 1 to
     * 3 set sounds through the permission flow, 4 shares, 6 fetches track info, 11 to 19 drive
     * download, playback and cache actions, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 is handled in the else branch below: it shows progress dialog 3, whose
            // preparation starts the lookup.
            if (groupId != 6) {
                Intent intent = null;
                menuGroups:
                switch (groupId) {
                    case 1:
                        // Write-settings access comes first; when it is missing, the
                        // settings-screen path takes over and resumes through onActivityResult.
                        if (canSetRingtone) {
                            if (canWriteSettings()) {
                                downloadWithPermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (canSetNotification) {
                            if (canWriteSettings()) {
                                downloadWithPermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (canSetAlarm) {
                            if (canWriteSettings()) {
                                downloadWithPermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (canShare) {
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(itemId);
                                if (audioItem != null) {
                                    // describeTrack returns an empty string for an item with no
                                    // title and no uri; the app name then fills the share text.
                                    String text = describeTrack(audioItem);
                                    String shareText = text.length() == 0
                                            ? getString(R.string.listening_to,
                                            AppUtils.getAppName(this, shareSourceId)) : text;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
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
                    default:
                        {
                            switch (groupId) {
                                case 11:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(itemId);
                                        // Download and play: a play PendingIntent for this row
                                        // goes to the cache service, directly when bound or inside
                                        // a DOWNLOAD intent otherwise.
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            int requestCode = RequestCodes.next();
                                            PendingIntent playIntent = createPlayIntent(this, playlist, itemId, audioItem.title, requestCode);
                                            if (playIntent != null) {
                                                if (audioCacheService != null) {
                                                    audioCacheService.startDownload(audioItem.uri, false, true, playIntent);
                                                    // A plain break leaves only the inner switch, so it
                                                    // reaches the Play analytics event below.
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
                                                        playIntent);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    R.string.error_unable_to_start_audio_service,
                                                    1).show();
                                            return true;
                                        }
                                    }
                                    // break menuGroups skips the analytics event and ends at the
                                    // return true after the outer switch.
                                    break menuGroups;
                                case 12:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                // Download only, with auto-play off.
                                                audioCacheService.download(audioItem.uri, false);
                                                return true;
                                            }
                                            Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                                    audioItem.uri);
                                            downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                                            startService(downloadIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                case 13:
                                    if (playlist != null && audioCacheService != null) {
                                        AudioItem audioItem = playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            audioCacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Stream and play both start the row through playTrack, then log a
                                // Play event.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                case 16:
                                    // Pause and stop apply only when this row is the current track
                                    // of the playlist the service holds; otherwise nothing is
                                    // sent.
                                    if (audioService != null && playlist != null
                                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 2;
                                        audioService.setAutoPlay(true);
                                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break menuGroups;
                                case 17:
                                    if (audioService != null && playlist != null
                                            && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 2;
                                        audioService.setAutoPlay(true);
                                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                                        return true;
                                    }
                                    break menuGroups;
                                // Rewind: for the current track the player seeks to 0 and the
                                // cache value for the uri is reset; for other rows only the cache
                                // value is set to 0. The rows redraw after either.
                                case 18: {
                                    if (audioService != null && playlist != null) {
                                        boolean rewound = false;
                                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 2;
                                            audioService.setAutoPlay(true);
                                            audioService.seekTo(0);
                                            if (audioCacheService != null) {
                                                audioCacheService.setIndex(playlist.getUri(itemId), 0);
                                            }
                                            rewound = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setIndex(playlist.getUri(itemId), 0);
                                            rewound = true;
                                        }
                                        if (rewound) {
                                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break menuGroups;
                                }
                                case 19:
                                    if (playlist != null) {
                                        AudioItem audioItem = playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteCachedFile(audioItem.uri);
                                                return true;
                                            }
                                            Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(deleteIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                default:
                                    return super.onContextItemSelected(menuItem);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast38576");
                            return true;
                        }
                }
            } else if (playlist != null) {
                AudioItem audioItem = playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLiveStream();
                    // The item waits in pendingTrack for onPrepareDialog of dialog 3, which starts
                    // the lookup.
                    pendingTrack = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Sets up the list, restores track-info and refresh state from the bundle, and reads an
     * auto-play index from the launching intent. It then gets a playlist: from the manager when
     * the resources are expandable, built straight from the resource arrays when not, or left for
     * the manager's broadcast when a load or expansion is already running.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38576_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (shareSourceId == -1) {
            shareSourceId = AppUtils.getAppNameId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key LastBad7Html must match the one written in onSaveInstanceState.
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrack = bundle.getParcelable("GettingTrackInfo");
            // A saved pending track also counts as restoring track info, which sets the cache max
            // age below to 0.
            if (pendingTrack != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                showStatusText(this.statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayOnStart = false;
        // While the manager is busy no new request is sent; its broadcast delivers the playlist
        // later.
        if (!Podcast38576_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38576_track_types,
                    R.array.Podcast38576_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Max age is 0 while track info is shown or restored, and 86400000 ms, one day,
                // otherwise.
                loadPlaylistFromCache(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast38576/podcast_playlist_1015392_57219_38576";
                // Playlists that are not expandable are built here from the four resource arrays
                // and shown at once, with no manager round trip.
                Playlist.PlaylistExpander withResources = playlistExpander.addTracks(this, R.array.Podcast38576_track_files,
                        R.array.Podcast38576_track_titles,
                        R.array.Podcast38576_track_descriptions,
                        R.array.Podcast38576_track_types);
                withResources.type = Playlist.PlaylistType.MANUAL;
                withResources.shuffleMode = getPlaybackOrder();
                withResources.repeatMode = Playlist.RepeatMode.OFF;
                withResources.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38576_Episode";
                playlist = withResources.build();
                updatePlaylistView();
            }
        } else {
            if (bundle == null) {
                // Chained assignment gives both flags the expandable result; with a bundle their
                // restored values are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38576_track_types,
                        R.array.Podcast38576_track_files);
            }
            if (Podcast38576_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys control media volume on this screen.
        setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 shows track info in an inflated view, which onPrepareDialog fills. Dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case 2:
                // trackInfoView is replaced each time the dialog is created; onPrepareDialog and
                // onSaveInstanceState read their views from it.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            // Only acts while a lookup is running; once its result has arrived,
                            // cancelling changes nothing.
                            if (pendingTrackTask != null) {
                                pendingTrackTask.cancel(true);
                                pendingTrackTask = null;
                                pendingTrack = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows or removes the share and refresh actions, keeps the refresh item for progress, and
     * replays a progress request made before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * cancel(true) allows the lookup's thread to be interrupted; the service reference is dropped
     * before the superclass runs.
     */
    @Override
    protected void onDestroy()
    {
        if (pendingTrackTask != null) {
            pendingTrackTask.cancel(true);
            pendingTrackTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Opens the episode screen for the playing track, but only when the service holds
                // this playlist and it has a current index; otherwise a toast says there is no
                // current track.
                if (playlist != null && audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (samePlaylist && currentIndex != -1) {
                        Intent intent = new Intent(this, Podcast38576_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast38576_PlaylistManager.setLoadedPlaylist(playlist);
                        startActivity(intent);
                        return true;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.refresh:
                // The list position is saved first, so the refreshed list can scroll back to it.
                saveListPosition();
                refreshPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38576");
                return true;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    // Menu choices pass null text, so no toast appears.
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    return true;
                }
                break;
            case R.id.share:
                {
                    String text = "";
                    // While the service is active, the share text uses its now-playing text,
                    // leaving out the no_track placeholder, plus its current uri. Otherwise the
                    // playlist's current item is described, and the app name is used when nothing
                    // else applies.
                    if (audioService != null && audioService.isActive()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeTrack(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0
                            ? getString(R.string.listening_to,
                            AppUtils.getAppName(this, shareSourceId)) : text;
                    Intent shareIntent = new Intent("android.intent.action.SEND");
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(shareIntent);
                    return true;
                }
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    break;
                }
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    break;
                }
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and player state on every pause.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2, fills each section from the track-info fields and hides the heading, line and
     * text of any empty section. For dialog 3, starts the lookup for pendingTrack: stream metadata
     * for live streams, file tags for assets and other uris. With no pending track, dialog 3 is
     * removed right away.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty title falls back to track_has_no_title.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted, so it runs after the views have been laid out with
                        // the new text.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        // The saved scroll is only restored when a description is shown.
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem track = pendingTrack;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // A uri equal to lastBadHtml skips the download and shows empty info, so the
                    // dialog still opens.
                    if (isNewHtml(track.uri)) {
                        pendingTrack = track;
                        // The download result goes to showTrackInfo, which posts its dialog work
                        // to the handler.
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new Downloader.DownloadListener() {
                            @Override
                            public void onDownloaded(DownloadResult result) {
                                showTrackInfo(track, result);
                            }
                        });
                        pendingTrackTask = metadataTask;
                        metadataTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, DownloadResult.empty());
                    return;
                }
                pendingTrack = track;
                TrackInfoCallback listener = new TrackInfoCallback() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        // A null info is a file without readable tags.
                        String title = info != null ? info.title : null;
                        String album = info != null ? info.album : "";
                        String artist = info != null ? info.artist : "";
                        String year = info != null ? info.year : "";
                        pendingTrackTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                // Asset tracks open a file descriptor under the playlist folder; for example,
                // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3", while a null or empty
                // folder uses the uri alone.
                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    pendingTrackTask = assetInfoTask;
                    try {
                        String uri = track.uri;
                        String folder = playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTrackTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other track that is not a stream reads its tags from the uri.
                StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                pendingTrackTask = streamInfoTask;
                streamInfoTask.execute(new String[]{track.uri});
                return;
            }
            // Removal is posted rather than called directly, since this runs while dialog 3 is
            // being prepared for showing.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * goto_current_track is visible only when the service holds this playlist and a current index
     * exists, the same test that onOptionsItemSelected uses.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            Playlist current = this.playlist;
            boolean visible = false;
            if (current != null && audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the groups sent by downloadWithPermission. A granted result (0)
     * sets the pending track as ringtone, notification or alarm sound, types 1, 2 and 4. The
     * pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.pendingTrackIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, acts on the manager's last status: EXPANDED triggers a full
     * refresh, and SAVED reloads the file with an 86400000 ms max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Podcast38576_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll position is taken from the live dialog view
     * only while the dialog is shown; otherwise no scroll key is written and onCreate falls back
     * to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            // Only written while a lookup waits, so onCreate reads null otherwise.
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds the audio and cache services unless a bind is live or in flight, and registers each of
     * the four local receivers that is not registered yet; onStop undoes all of it.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 2 is the binding intent; BIND_AUTO_CREATE creates
            // the service if it does not run yet.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, 65);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38576_cache.dat");
        }
        // Each receiver is created and registered only when its field is null; onStop resets the
        // fields to null.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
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
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * sync task, unbinds both services, detaches the cache from the adapter, saves the cache and
     * unregisters every receiver.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Podcast38576_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceBinding) {
            // Unbinding is valid while a bind is still in flight, because bindService has already
            // been called with this connection.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        PodcastListAdapter adapter = (PodcastListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter is detached from the cache before the service reference is dropped
            // below.
            adapter.setCache(null);
        }
        // saveCache runs before unbinding; it is passed null when the cache service never
        // connected.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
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
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped, so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * A toolbar color of -1 is ignored and the previous one kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int color)
    {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to playlist manager broadcasts. A loaded or expanded playlist replaces the screen's
     * one, takes the stored repeat mode and the playback order, and goes to the service and the
     * list; a not-loaded answer starts a refresh, and an expanding error hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (loaded) {
                // Checked against the old playlist, before it is replaced below: the service is
                // updated directly only when it holds no playlist or the same one.
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                // Loaded playlists get the stored repeat mode and the current playback order.
                // Whatever was stored with the file is overridden.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", getDefaultRepeatMode().name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast38576_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Podcast38576.this, playlist);
                    updatePlaylistView();
                    // A loaded playlist is saved straight back to the file; expanded ones skip
                    // this, since the expand request already asked for saving.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    hasLoadingIndicator();
                    hasPlayerControls();
                    isPodcastMode();
                    supportInvalidateOptionsMenu();
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // With no saved playlist to load, the playlist is rebuilt by expansion.
                refreshPlaylist();
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    updateService = true;
                }
                // Handled like a load except that nothing is saved, and refresh progress is hidden
                // even when no playlist came back.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", getDefaultRepeatMode().name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast38576_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistToService(Podcast38576.this, playlist);
                    updatePlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPodcastMode();
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts reach the status switch; PLAYLIST_SAVED passes through with no
            // action.
            if (!"com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps101.Podcast38576.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum lacks.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            // An expanding error stops the refresh progress; save and load errors
                            // change nothing on screen.
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Updates the list on cache broadcasts: status changes redraw the rows, a loaded cache file of
     * this screen syncs the entries again, a deleted file from this playlist gets a toast, and
     * errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isPodcastMode();
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if (!"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
                    && !"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                    String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                    if (uri != null && uri.length() > 0 && playlist != null
                            && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast38576.this,
                                R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                    return;
                }
                if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                    String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                    // Only the two files set in cacheConnection trigger a sync; other file names
                    // are ignored.
                    if (filename != null
                            && (filename.equals("audio_cache.dat") || filename.equals("Podcast38576_cache.dat"))) {
                        startCacheSyncTask(Podcast38576.this);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    return;
                }
                // CANCELLED is matched first, so it ends with no toast.
                if (!"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)
                        && "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Toast.makeText(Podcast38576.this, errorMessage, Toast.LENGTH_LONG).show();
                    }
                }
                return;
            }
            String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
            if (uri != null && uri.length() > 0 && playlist != null) {
                playlist.indexOfUri(uri);
            }
        }
    }

    /**
     * Ignores every broadcast unless the service holds this playlist. State changes redraw the
     * rows, position changes move the seek bar when one exists, and errors show their message in
     * the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position falls back to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(Podcast38576.this, formatTime(position));
                    return;
                }
                hasPlayerControls();
                return;
            }
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                return;
            }
            if (!"com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    showStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache entries of the playlist in line with the files on storage and the player state.
    final class CacheSyncTask extends AsyncTask {
        public CacheSyncTask() {}

        /**
         * The same test as isFileCached, but with the service passed in, so the copy read at the
         * start is used throughout.
         */
        private boolean isCached(AudioCacheService cache, String path) {
            return path != null && path.length() > 0 && new File(cache.getFilePath(path)).exists();
        }

        /**
         * Walks the playlist and repairs cache entries. A keep-cached entry whose file is gone
         * loses the flag; a DOWNLOADED entry with its file becomes keep-cached, and one without
         * its file falls back to NONE. Queued items are downloaded when storage is writable, and
         * stale PLAYING or STREAMING marks become STOPPED. The playing row then gets STREAMING,
         * PLAYING or PAUSED from the service. The result says whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = playlist;
            // The cache service is read once, so it stays set for the whole run.
            AudioCacheService audioCacheService = Podcast38576.this.audioCacheService;
            boolean changed = false;
            if (current != null && audioCacheService != null) {
                boolean storageReadable = StorageUtils.isExternalStorageReadable();
                boolean storageWritable = StorageUtils.isExternalStorageAvailable();
                if (audioService != null) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // With another playlist playing, rows are compared with AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem playingItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    changed = false;
                    // isCancelled is checked each round, so the cancel in onStop ends the walk
                    // between items.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.isSameAs(playingItem);
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.keepCached) {
                                    if (!(storageReadable && isCached(audioCacheService, cacheItem.fileName))) {
                                        audioCacheService.setKeepCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file exists is promoted to
                                    // keep-cached; a missing or unreadable file sets its status to
                                    // NONE. Either way changed is set.
                                    if (storageReadable && isCached(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeepCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued items are only downloaded when storage is writable and
                                // the item is downloadable and not a live stream.
                                if (storageWritable && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audioCacheService.download(item.uri, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!samePlaylist || !isPlayingItem)) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current item is reset to STOPPED.
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }
                            if (samePlaylist && isPlayingItem) {
                                AudioCacheService service;
                                CacheItem.CacheStatus newStatus;
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        service = audioCacheService;
                                        newStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        service = audioCacheService;
                                        newStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused: the row's status is left
                                    // unchanged and changed is not set.
                                    if (!audioService.isPaused()) {
                                        continue;
                                    }
                                    service = audioCacheService;
                                    newStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                service.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run; playback marks are
                    // left alone.
                    int count = playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = audioCacheService.getItem(uri);
                                if (cacheItem.keepCached) {
                                    if (storageReadable && isCached(audioCacheService, cacheItem.fileName)) {
                                        continue;
                                    }
                                    audioCacheService.setKeepCached(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && isCached(audioCacheService, cacheItem.fileName)) {
                                        audioCacheService.setKeepCached(uri, true);
                                    } else {
                                        audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // onPostExecute runs on the main thread; the rows redraw only for an uncancelled run
            // that changed something.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
