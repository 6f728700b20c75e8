package com.E.L.I.lab.dev3939.andapps101;

import android.Manifest;
import android.annotation.TargetApi;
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

/**
 * This class defines the activity for the list of podcast episodes.
 */
public class Podcast38582 extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener,
                   PodcastListAdapter.ContextMenuListener
{
    /**
     * Name for shared preferences used to store the user's last playback settings.
     */
    private static final String SHARED_PREFS_NAME = "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity";

    /**
     * Shared preference key for setting for the scroll position while playing music.
     */
    private static final String LIST_POSITION_SETTING = "listIndex";

    /**
     * Shared preference key for the setting for the current track while playing music.
     */
    private static final String CURRENT_TRACK_SETTING = "currentTrack";

    /**
     * Shared preference key for the setting for the current playback state while playing music.
     */
    private static final String PLAYBACK_STATE_SETTING = "playerState";

    /**
     * Key with which to optionally specify the current track when launching this activity.
     */
    public static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";

    /**
     * Player type passed to the audio service for playback started from this activity.
     */
    private static final int PLAYER_TYPE_LOCAL = 2;

    /**
     * Files used for the playlist and the audio cache.
     */
    private static final String PLAYLIST_FILENAME = "Podcast38582_playlist.json";
    /**
     * Both cache file names are loaded into the cache service on connect and again in onStart, and
     * a LOADED broadcast naming either one makes AudioCacheServiceReceiver start a new cache
     * resync.
     */
    private static final String SHARED_CACHE_FILENAME = "audio_cache.dat";
    private static final String CACHE_FILENAME = "Podcast38582_cache.dat";

    /**
     * Playlist key and the activity that shows a single episode.
     */
    private static final String PLAYLIST_KEY = "Podcast38582/podcast_playlist_1015392_57219_38582";
    /**
     * Class name stored as the item class on every playlist this activity builds, both the fixed
     * playlist in onCreate and the track-less playlist handed to the manager before an expansion.
     */
    private static final String EPISODE_ACTIVITY = "com.E.L.I.lab.dev3939.andapps101.Podcast38582_Episode";

    /**
     * Legal sound type values.
     */
    private static final int RINGTONE = 1;
    /**
     * The values 1, 2 and 4 are sent as the ringtone type extra to the ringtone service and pick
     * the label in getSoundTypeName, which throws for any other value.
     */
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 4;

    /**
     * Code for startActivityForResult() call for Settings.ACTION_MANAGE_WRITE_SETTINGS.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Request codes for each type of sound.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    /**
     * These codes serve three roles: as context-menu group ids, as permission request codes, and
     * as the pending code kept in pendingPermissionCode while a permission prompt or the system
     * settings screen is open.
     */
    private static final int ALARM_SOUND_REQUEST_CODE = 2;
    private static final int NOTIFICATION_REQUEST_CODE = 3;

    /**
     * Dialog IDs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while metadata is being fetched; its onPrepareDialog starts the fetch, and
     * showTrackInfo removes it before opening the track info dialog.
     */
    private static final int DIALOG_DOWNLOAD_PROGRESS = 3;

    /**
     * Keys for saving instance state.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    /**
     * Key for the AudioItem whose metadata was still being fetched; when onCreate restores one, it
     * loads the saved playlist with the age limit turned off.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Key for refreshInProgress, so a refresh spinner requested before the menu existed is started
     * once onCreateOptionsMenu runs after recreation.
     */
    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";
    /**
     * Key for lastBadHtml, so a source whose metadata failed to parse is not fetched again after
     * the activity is recreated.
     */
    private static final String LAST_HTML = "LastBad7Html";

    /**
     * Context menu group IDs.
     */
    private static final int SHARE_MENU_GROUP = 4;
    /**
     * Group ids 4 to 19 are kept apart from the sound request codes 1 to 3, because
     * onContextItemSelected switches on the group id alone to pick the action.
     */
    private static final int TRACK_INFO_MENU_GROUP = 6;
    private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
    private static final int DOWNLOAD_ONLY_MENU_GROUP = 12;
    private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
    private static final int STREAM_MENU_GROUP = 14;
    private static final int START_MENU_GROUP = 15;
    static final int PAUSE_MENU_GROUP = 16;
    static final int STOP_MENU_GROUP = 17;
    static final int REWIND_MENU_GROUP = 18;
    static final int DELETE_MENU_GROUP = 19;

    /**
     * Toast for displaying simple messages.
     */
    private Toast toast = null;

    private int unsetColorA = 0xDFFFFFFF;
    private int unsetColorB = 0xDFFFFFFF;

    /**
     * App color assigned to the overall activity.
     */
    int accentColor = -1;

    /**
     * The color of the toolbar, reported by onToolbarSwatchReady().
     */
    private int toolbarColor;

    /**
     * Sound request code and list position awaiting a permission answer, with -1 in either meaning
     * none. They are set by requestStoragePermission and requestWriteSettingsPermission, read back
     * by the dialog listeners, onActivityResult and onRequestPermissionsResult, and reset to -1
     * once the request ends either way.
     */
    private int pendingPermissionCode = -1;
    private int pendingPermissionSound = -1;

    /**
     * Mode of playback that is default or has been last set by the user in this activity.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;

    /**
     * The last status text shown for the current item.
     */
    private String statusText;

    /**
     * The playlist that is being played in this activity.
     */
    private Playlist playlist;

    // for communicating with the audio service
    private boolean playerBound = false;

    // to avoid extra calls to bindService().
    private boolean playerBindRequested = false;

    // the reference to the player service once bound.
    private AudioService audioService;
    /**
     * True between the cache connection's onServiceConnected and either its onServiceDisconnected
     * or onStop.
     */
    private boolean audioCacheBound;
    /**
     * Set when onStart starts and binds the cache service, so a second onStart before the
     * connection arrives does not bind again; onStop clears it along with audioCacheBound.
     */
    private boolean audioCacheStarted;

    // the reference to the audio cache service once bound.
    private AudioCacheService audioCacheService;
    private CacheSnapshot cacheList;

    // to allow updating the status area
    private TextView titleView;

    // so we can update just the current-time
    private TextView currentTimeView;

    // so we can periodically update the seek bar
    private SeekBar seekBar;

    // true to offer the download items in the context menu
    private static boolean downloadEnabled = true;

    // decides whether the parent activity can be reached
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

    // toggle for blinking behavior
    private boolean blinkOn = false;

    /**
     * Created with no looper argument, so it posts to the thread that builds the activity;
     * showTrackInfo and the asset-error path post through it so their dialog and toast work runs
     * on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Each run flips the current-time label between visible and invisible, so successive runs make
     * it blink; it does nothing until currentTimeView has been looked up.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // The label may still be null because it is looked up lazily by the position receiver
            // and progressUpdater.
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Async task used to avoid blocking the main thread while retrieving metadata.
     */
    TrackInfoTask trackInfoTask;

    /**
     * AudioItem for which we're currently getting metadata (to avoid making the same request twice).
     */
    AudioItem pendingTrackItem;

    /**
     * Last HTML content that could not be parsed as metadata.
     */
    volatile String lastBadHtml;
    /**
     * Contents of the track info dialog, held in fields so onSaveInstanceState can write them and
     * onCreate restore them; onPrepareDialog hides each section whose text is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from showTrackInfo until the dialog's OK button or a cancel; onPrepareDialog fills the
     * dialog views only while it is true.
     */
    boolean showingTrackInfo;
    /**
     * True when the track resources describe a playlist the playlist manager must expand; it gates
     * loading in onCreate, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Gates the Share item in each row's context menu and the share action in
     * onContextItemSelected.
     */
    private boolean shareAllowed = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share item is kept and pinned or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Each allowed flag gates its sound-setting action in onContextItemSelected; when it is false
     * the menu choice does nothing but still counts as handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean alarmAllowed = false;
    private boolean notificationAllowed = false;

    /**
     * Index of a track to be automatically played when the activity starts.
     */
    private int autoPlayTrack = -1;

    /**
     * Receiver for custom notification for changes to the audio cache data.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * Receiver for custom notification for changes to playback.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Receiver for custom notification for when a ringtones is set.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Receiver for custom notifications for when a playlist is refreshed.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Used to register the broadcast receivers.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last-known screen rotation.
     */
    private int rotation = -1;

    /**
     * Receives broadcast messages from the audio player service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Broadcasts are ignored unless the player service holds this same playlist, so
            // playback of another screen's list does not move this list's seek bar or rows.
            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            // The state and player type extras are read but not kept; the rows are redrawn from
            // the playlist and cache instead.
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    // A full refresh makes every row redraw, so the row that stopped and the row
                    // that started both update.
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra resets the bar to 0; formatMillis turns the
                    // position into the label text.
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    // The label is looked up on first use and cached in currentTimeView, which
                    // progressUpdater and the blink timer share.
                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatMillis(position));
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // this text is already shown in the list.
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
            {
                // track changes are handled with the STATE_CHANGED broadcasts.
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
            {
                // An error from the player replaces the status text in the title view; a null
                // message leaves the current text in place.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setStatusText(message);
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A status change only refreshes the rows so they show each item's new cache status;
            // the context menu is rebuilt from the cache each time it opens.
            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // item status changed - will hide/show "Play and Download" item
                // and "Download Only" item, as appropriate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                     "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    playlist.indexOfUri(uri);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
            {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && playlist != null)
                {
                    // The deletion toast appears only when the deleted URI belongs to this
                    // playlist, since indexOfUri returns -1 for any other URI.
                    int pos = playlist.indexOfUri(uri);
                    if (pos != -1)
                    {
                        Toast.makeText(Podcast38582.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
            {
                // if the files were just loaded, we need to update our status lists.
                String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                // Only the two cache files this screen uses start a resync; a LOADED broadcast for
                // any other file is ignored.
                if (fileName != null &&
                        (fileName.equals(SHARED_CACHE_FILENAME) || fileName.equals(CACHE_FILENAME)))
                {
                    // A new CacheSyncTask replaces the field each time, so onStop can cancel only
                    // the one it holds last.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute(new Void[0]);
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                // Null or empty messages are dropped rather than shown as a blank toast.
                if (message != null && message.length() > 0)
                {
                    Toast.makeText(Podcast38582.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            boolean playing = false;
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playing is decided against the playlist shown before the swap: true when the
                // service holds no playlist or holds this same playlist, false when no service is
                // bound.
                playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                // Repeat mode comes from REPEAT_MODE in the shared preferences written by
                // setRepeatMode, with OFF when nothing is stored, so a user's choice carries over
                // to the reloaded list.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                // The manager hands the loaded playlist over through its static current playlist;
                // null leaves the screen and the service unchanged.
                Playlist newPlaylist = Podcast38582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // playlist already points at newPlaylist here, so the comparisons inside
                    // loadPlaylistIntoService are made against the new list.
                    loadPlaylistIntoService(playlist);

                    // Creates the adapter on the first load, otherwise swaps the playlist into the
                    // existing adapter, and in both cases restores the saved scroll position and
                    // any pending autoplay.
                    setupRecyclerAdapter();

                    // update the saved playlist
                    savePlaylistToFile();
                    // When the service was on this playlist or empty, it is pointed at the new
                    // instance again and set to the local player type, so later commands act on
                    // the freshly loaded list.
                    if (playing && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                    }

                    // Rebuilds the menu so the go-to-current-track item reflects the new playlist
                    // and the service's current track.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist came back from the load, so the tracks are expanded from
                // resources instead; the refresh spinner starts inside startPlaylistExpand.
                startPlaylistExpand();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                playing = audioService != null &&
                            (audioService.getPlaylist() == null ||
                            audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();

                Playlist newPlaylist = Podcast38582_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    // Unlike the LOADED branch, nothing is saved here; startPlaylistExpand already
                    // asked the manager to save after expanding through its SAVE_AFTER_EXPANDING
                    // extra.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    loadPlaylistIntoService(playlist);

                    setupRecyclerAdapter();

                    if (playing && audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                    }

                    supportInvalidateOptionsMenu();
                }
                // The spinner stops even when the manager returned no playlist, so a failed
                // expansion does not leave it running.
                hideRefreshProgress();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (statusText != null)
                {
                    // The STATUS extra must hold a PlaylistStatus constant name; only
                    // ERROR_EXPANDING needs handling here, to stop the spinner started by
                    // startPlaylistExpand, while load and save errors leave the screen as it is.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives broadcast messages from the service that sets ringtones.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Creates an intent that accesses the audio player service directly, bypassing this activity.
     * This can be used, for example, to create an intent that can be used to begin playback
     * from a notification.
     * @param context Context that the intent will use.
     * @param playlist Playlist to play.
     * @param trackIndex Index of the track to play.
     * @param albumTitle Title passed to the service, or null.
     * @param requestCode Request code of the returned PendingIntent.
     */
    static PendingIntent createPlayIntent(Context context,
            Playlist playlist, int trackIndex, String albumTitle, int requestCode)
    {
        // The PLAY action goes straight to AudioService, so the PendingIntent can start playback
        // without this activity being in front.
        Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context,
                AudioService.class);
        // The track index and the local player type always travel with the intent; the playlist id
        // is added only when a playlist is given, and the title only when it is non-empty.
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
        if (playlist != null)
        {
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38582_PlaylistManager.getActionPrefix());
        if (albumTitle != null && !albumTitle.isEmpty())
        {
            playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", albumTitle);
        }
        // A second PendingIntent, wrapping a playlist manager load of PLAYLIST_FILENAME, rides
        // inside the play intent; RequestCodes.next() gives it its own request code so Android
        // does not treat it as the same pending intent as an earlier one for that component.
        Intent loadIntent = Podcast38582_PlaylistManager.createLoadIntent(context, PLAYLIST_FILENAME);
        PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);
        playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);

        // Uses the caller's request code with no flags; the download-and-play menu item passes a
        // fresh code from RequestCodes.next() for the same reason as above.
        PendingIntent pendingIntent =
                PendingIntent.getService(context, requestCode, playIntent, 0);
        return pendingIntent;
    }

    /**
     * Builds the text to include with a shared item.
     * @param item AudioItem being shared.
     * @return Text to include with the shared item.
     */
    private String buildShareText(AudioItem item)
    {
        // An empty result means the item had neither a title nor a URI; callers then substitute
        // the app name in the listening_to text.
        String text = "";
        if (item != null)
        {
            // With a title, the text becomes the title, an optional parenthesised part and then
            // the URI; without a title it is the URI alone, or empty when that is missing too.
            text = item.title;
            if (text != null && text.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parenthesised part lists artist, album and date in that order, skipping
                // missing ones and joining the rest with commas; for title Ep 1, artist Host and
                // album Show the text so far is Ep 1 (Host, Show).
                if (hasArtist || hasAlbum || hasYear)
                {
                    text += " (";
                    Date date;
                    if (hasArtist)
                    {
                        text += artist;
                        if (hasAlbum)
                        {
                            text += ", " + album;
                        }
                        if (hasYear)
                        {
                            // The item's date string is parsed and printed as an abbreviated,
                            // localised date rather than shown as stored.
                            date = DateParser.parse(year);
                            text += ", " +
                                    DateUtils.formatDateTime(Podcast38582.this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum)
                    {
                        text += album;
                        if (hasYear)
                        {
                            date = DateParser.parse(year);
                            text += ", " +
                                    DateUtils.formatDateTime(Podcast38582.this, date.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasYear)
                    {
                        date = DateParser.parse(year);
                        text += DateUtils.formatDateTime(Podcast38582.this, date.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    text += ")";
                }
                if (text.length() > 0)
                {
                    text += " ";
                }
                text += item.uri;
            }
            else
            {
                text = item.uri;
                if (text == null || text.length() == 0)
                {
                    text = "";
                }
            }
        }
        // An empty text is returned as is, so callers can fall back to the app name.
        if (text.length() > 0)
        {
            // The assembled text fills the listening_to format string, so an item with only the
            // title Ep 1 and a URI gives that string with Ep 1, a space and the URI inside it.
            text = getString(R.string.listening_to, text);
        }
        return text;
    }

    /**
     * Request system permission to write to storage, which is needed to set the ringtone.
     * @param requestCode Request code, corresponding to the sound type.
     * @param position Position (within the list) of the item to set.
     */
    private void requestStoragePermission(int requestCode, final int position)
    {
        // The code and position are kept in fields because the rationale dialog and the system
        // prompt answer later, through callbacks that see only these fields.
        pendingPermissionCode = requestCode;
        pendingPermissionSound = position;
        boolean permissionGranted = ContextCompat.checkSelfPermission(Podcast38582.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without the storage permission, either a rationale dialog or the system prompt is shown,
        // and the sound is set later from onRequestPermissionsResult.
        if (!permissionGranted)
        {
            // prompt for permission
            boolean shouldExplain =
                    ActivityCompat.shouldShowRequestPermissionRationale(Podcast38582.this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // shouldShowRequestPermissionRationale returns true once the user has turned the
            // request down before; the explanation is shown first and only its OK button asks
            // again.
            if (shouldExplain)
            {
                AlertDialog.OnClickListener clickListener = new AlertDialog.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case AlertDialog.BUTTON_POSITIVE:
                            {
                                // Uses the stored pending code, which at this point equals the
                                // request code this method received.
                                ActivityCompat.requestPermissions(Podcast38582.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            }
                            case AlertDialog.BUTTON_NEGATIVE:
                            {
                                // Cancel, any other button and a dismissed dialog all drop the
                                // pending request, so a later permission result cannot set a stale
                                // sound.
                                pendingPermissionCode = -1;
                                pendingPermissionSound = -1;
                                break;
                            }
                            default:
                            {
                                pendingPermissionCode = -1;
                                pendingPermissionSound = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionSound = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            }
            else
            {
                // Without a rationale, the system prompt opens at once with the request code,
                // which onRequestPermissionsResult maps back to a sound type.
                ActivityCompat.requestPermissions(Podcast38582.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The permission is already held, so the sound is set right away and the pending
            // fields are cleared, since no callback will follow.
            switch (requestCode)
            {
                case RINGTONE_REQUEST_CODE:
                {
                    setAsSound(position, RINGTONE);
                    break;
                }
                case ALARM_SOUND_REQUEST_CODE:
                {
                    setAsSound(position, NOTIFICATION_SOUND);
                    break;
                }
                case NOTIFICATION_REQUEST_CODE:
                {
                    setAsSound(position, ALARM_SOUND);
                    break;
                }
            }
            pendingPermissionCode = -1;
            pendingPermissionSound = -1;
        }
    }

    /**
     * Starts the playlist manager service to load the current playlist.
     * @param maxAgeMilliseconds The longest time since the file was saved, in order to accept
     *                           it when loading. Set to 0 to ignore max age.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        // The LOAD request names PLAYLIST_FILENAME and the age limit; the answers this screen
        // handles are the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts in
        // PlaylistManagerReceiver.
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.action.LOAD",
                null, Podcast38582.this, Podcast38582_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(serviceIntent);
    }

    private static String getEventName()
    {
        // Lowercases the activity type and appends _event, giving podcast_event.
        String eventName = "Podcast".toLowerCase();
        return eventName + "_event";
    }

    /**
     * Shows the track info dialog for an item once its metadata has been retrieved.
     * @param item The item to show.
     * @param result The DownloadResult accompanying the update, or DownloadResult.empty().
     * */
    void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        // Clearing the task and pending item first lets a new track info request start while this
        // one is being shown.
        clearTrackInfo();
        if (handler != null)
        {
            // Posting keeps the dialog calls on the handler's thread whichever thread delivers the
            // result.
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed, not just dismissed, so its next showDialog
                    // builds it again through onCreateDialog and onPrepareDialog starts a fresh
                    // fetch.
                    removeDialog(DIALOG_DOWNLOAD_PROGRESS);

                    String shoutcastStr = "";
                    // Listener details appear only for a real result. DownloadResult.empty() and
                    // null both fall back to the bare title.
                    if (result != null && result != DownloadResult.empty())
                    {
                        // The platform line separator splits the title from the song and the
                        // statistics lines from each other.
                        String separator = System.getProperty("line.separator");
                        // With a song title the dialog title becomes the item title, a blank line
                        // and the song; without one it stays the item title alone.
                        if (result.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + separator +
                                    separator + result.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Builds five lines: online or offline from status being non-zero, current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // each from its own format string resource.
                        shoutcastStr += getString((result.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)) +
                                separator +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                                separator +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                separator +
                                getString(R.string.metadata_max_listeners, result.maxListeners) +
                                separator +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    // Artist, album and year are blanked so onPrepareDialog hides those sections;
                    // only the title, the statistics and the item's own description are shown.
                    trackInfoShoutcast = shoutcastStr;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the saved scroll offset so the new text opens at the top rather than
                    // where an earlier dialog was left.
                    updateTrackInfoViews();

                    // Set before showDialog because onPrepareDialog skips filling the views while
                    // the flag is false.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the pending track info request.
     */
    void clearTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * New info is shown from the top of the dialog.
     */
    void updateTrackInfoViews()
    {
        // onPrepareDialog scrolls the description to this offset after layout, so 0 shows it from
        // the start.
        trackInfoScrollY = 0;
    }

    /**
     * Nothing is kept aside before dialog 2: onSaveInstanceState writes the track-info fields.
     */
    void prepareTrackInfoDialog()
    {
    }

    /**
     * Sets the repeat mode to the specified value.
     * @param repeatMode New repeat mode.
     * @param toastMessage If non-blank, a message to display as a toast when the repeat mode is
     *                     changed. Specify null or blank to skip showing a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        // update playlist (needed if service is not running).
        if (audioService != null)
        {
            // The service's copy and the local playlist are both updated, since they can be
            // separate instances and either may be missing.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        // update preferences so when activity is restarted, still have same setting.
        SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                String switchValue = repeatMode.name();
                // Stored under REPEAT_MODE as the enum constant's name; PlaylistManagerReceiver
                // reads it back when a playlist is loaded or expanded.
                editor.putString("REPEAT_MODE", switchValue);
                // commit writes synchronously, so the new mode is stored before this method
                // returns.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            if (toastMessage != null && toastMessage.length() > 0)
            {
                // A single Toast is reused, so rapid taps replace the message instead of queueing
                // several toasts.
                if (toast == null)
                {
                    toast = Toast.makeText(Podcast38582.this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(toastMessage);
                    toast.show();
                }
            }
        }
    }

    /**
     * Shows a confirmation dialog.
     * @param message User message to display.
     * @param clickListener Listener for both buttons.
     * @param cancelListener Listener for the cancel.
     */
    private void showConfirmDialog(String message,
            AlertDialog.OnClickListener clickListener,
            AlertDialog.OnCancelListener cancelListener)
    {
        // Add the buttons
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Both buttons share one listener, which tells them apart by its which argument; the back
        // key or a tap outside goes to the cancel listener instead.
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns true if the specified HTML is different than the last bad HTML.
     * @param html HTML to check.
     * @return True if the specified HTML is non-null and different than the last bad HTML.
     */
    private boolean isDifferentHtml(String html)
    {
        // Null html never counts as different, and while lastBadHtml is null any non-null html
        // does.
        boolean diff = html != null && !html.equals(lastBadHtml);
        return diff;
    }

    /**
     * Used to check if the app can write settings.
     * @return True if the app can write settings or the API is 22 or lower, false if the API
     * is 23 or greater and the the app needs to be granted the WRITE_SETTINGS permission by the
     * user.
     */
    @TargetApi(23)
    private boolean canWriteSettings()
    {
        // to avoid crashing on pre-Marshmallow versions, only call new-version methods
        // if the OS is 23 or greater.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // Settings.System.canWrite only available for API 23+
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Shows a confirmation dialog to enable the WRITE_SETTINGS permission request.
     * @param requestCode Request code for later identification, to also pass to the permission
     *                    request once it's requested by the user.
     * @param position Index of the sound to set.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int position)
    {
        // The pending values survive the trip to the system settings screen and are read back in
        // onActivityResult.
        pendingPermissionCode = requestCode;
        pendingPermissionSound = position;

        AlertDialog.OnClickListener clickListener = new AlertDialog.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case AlertDialog.BUTTON_POSITIVE:
                    {
                        // Opens the system screen for this package's modify-settings permission;
                        // its result returns to onActivityResult under
                        // REQUEST_CODE_WRITE_SETTINGS.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case AlertDialog.BUTTON_NEGATIVE:
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionSound = -1;
                        break;
                    }
                    default:
                    {
                        pendingPermissionCode = -1;
                        pendingPermissionSound = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionCode = -1;
                pendingPermissionSound = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track
     * when the service is playing the same playlist.
     * @param newPlaylist The playlist that was just loaded or expanded.
     */
    private void loadPlaylistIntoService(Playlist newPlaylist)
    {
        // Nothing happens without a bound service; onServiceConnected later compares the shown
        // playlist with the service's copy instead.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // With no playlist in the service, the new one is installed directly below, keeping
            // its own index and state.
            if (servicePlaylist != null)
            {
                Playlist.ensureLoaded();
                // A service copy equal to the shown list skips the index matching, a copy of a
                // different playlist returns without touching the service, and another copy of
                // this playlist has its current track carried over to the new list.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service copy's index is trusted only when its item is the one the
                    // service reports as current; otherwise the current item is looked up in the
                    // new list, first as an item and then by URI.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }
                    // A result of -1 or an out-of-range index leaves the new list's own current
                    // index in place.
                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The playback state is copied so the context menu and savePlaybackState, which
                // both read playlist.state, see the service's state.
                newPlaylist.state = audioService.getState();
            }

            // load the new playlist into the service.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_LOCAL;
        }
    }

    /**
     * Keeps the text in statusText for onSaveInstanceState and shows it in the title view, looking
     * the view up again after onStop or playTrack has cleared the cached reference.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder carries a reference to the service; get() supplies the instance this
            // activity then calls directly.
            audioService = (AudioService)binder.serviceReference.get();
            playerBound = true;

            // ensure that the playlist loaded into the service is the same
            // as the one being displayed in the activity.
            if (playlist != null && audioService != null)
            {
                // A non-empty service copy of this playlist is adopted so both sides share one
                // instance and its current index, while an empty or missing one receives ours; a
                // non-empty copy of another playlist is left alone.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                        audioService.setAutoPlay(true);

                        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LOCAL;
                    audioService.setAutoPlay(true);
                }

                // Cache statuses are resynced once the player is known, since CacheSyncTask needs
                // the service to mark the playing item.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute(new Void[0]);
                }

                // A track index from the launch intent is played once and then cleared, which also
                // drops a pending auto refresh.
                if (autoPlayTrack >= 0)
                {
                    // will call audioService.setPlaylist().
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoRefreshPending = false;
                }
                else
                {
                    // Without a requested track, a pending auto refresh starts the first track.
                    if (autoRefreshPending)
                    {
                        playTrack(0);
                        autoRefreshPending = false;
                    }
                }
            }

            // Rebuilds the menu so the go-to-current-track item can appear now that the service is
            // known.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy
            // sets it to null.
            playerBound = false;
        }
    };
    private boolean retainingInstance;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            audioCacheBound = true;

            // The shared cache file is made current and this screen's own cache file is preloaded;
            // a later LOADED broadcast naming either file triggers another resync.
            audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            audioCacheService.preloadFile(CACHE_FILENAME);

            // When the player already holds this playlist, autoplay is switched on in the service.
            if (audioService != null && playlist != null)
            {
                if (playlist.isSamePlaylist(audioService.getPlaylist()))
                {
                    audioService.setAutoPlay(true);
                }
            }

            // The adapter was created with whatever cache reference existed at that time, possibly
            // null, so it is given the bound service now.
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(audioCacheService);
            }

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute(new Void[0]);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            // The cache list and the adapter's cache are cleared along with the bound flag,
            // matching the loss of the service.
            audioCacheBound = false;
            cacheList = null;
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCache(null);
            }
        }
    };

    /**
     * Updates the seek bar and the current time once a second while playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // getPosition returns -1 when there is no position; the bar is then set to -1
                    // and the label shows 0:00.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            String posText = TimeFormatter.formatMillis(position);
                            currentTimeView.setText(posText);
                        }
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        if (currentTimeView == null)
                        {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null)
                        {
                            currentTimeView.setText("0:00");
                        }
                    }

                    // Reschedules itself one second later only while playing, so a pause or stop
                    // ends the loop after one last update.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private CacheSyncTask cacheSyncTask;

    /**
     * Returns the activity title for the reporting of analytics event data.
     * @return Activity title for use in analytics reporting.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Uses the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Podcast38582_activity_title);
    }

    /**
     * Returns the activity type for the reporting of analytics event data.
     * @return Activity type for use in analytics reporting.
     */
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

    /**
     * Returns the class names used for parent navigation.
     * @return Class names of the parent activities.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        // First, load the classes for navigation up for this activity.
        String[] classIdentifiers = getResources().getStringArray(R.array.activity_000_classes);
        return classIdentifiers;
    }

    /**
     * Returns false because this is not a detail activity.
     * @return False.
     */
    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Returns whether the parent of this activity can be reached.
     * @return True if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static NavigationChecker with the material style name.
        return navigationChecker.isReachable(Podcast38582.this, "material");
    }

    /**
     * Returns true to allow the toolbar to be enabled in the layout.
     * @return True to allow the toolbar to be enabled in the layout.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // we had called Settings.ACTION_MANAGE_WRITE_SETTINGS.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            // in case the user granted the necessary system permission.
            if (canWriteSettings())
            {
                if (pendingPermissionCode != -1 && pendingPermissionSound != -1)
                {
                    // will then validate the WRITE_EXTERNAL_STORAGE permission,
                    // then set the sound if validated.
                    requestStoragePermission(pendingPermissionCode, pendingPermissionSound);
                }
            }
            else
            {
                // The permission is still missing, so the pending request is dropped and no sound
                // is set.
                pendingPermissionCode = -1;
                pendingPermissionSound = -1;
            }
        }
        // The base class still receives every result, including the write-settings one handled
        // above.
        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();
            if (id == R.id.play)
            {
                // Play re-sends this screen's playlist to the service first, then asks it to play
                // the current index, or 0 when there is no playlist.
                if (audioService != null)
                {
                    // playlist may have been updated or changed, so always reload the service
                    // with our version.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_LOCAL;

                    // The play action string comes from the service, and the intent targets the
                    // service's own class.
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            Podcast38582.this, audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                    // The play event is logged only when a service was there to start.
                    Analytics.logEvent("Podcast", "Play", "Podcast38582");
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            Podcast38582.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Podcast38582.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev)
            {
                // When the service holds this playlist, it moves the track; otherwise only the
                // local current index moves and the rows redraw, without starting playback.
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Podcast38582.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Podcast38582.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                String shuffleText;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    shuffleText = getString(R.string.audio_shuffle_is_on);
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    shuffleText = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat)
            {
                // A missing playlist counts as OFF, so the first tap turns on single-track repeat;
                // each tap moves OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        return;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        return;

                    default:
                        return;
                }
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onCreateItemContextMenu adds every item with the row position as its item id and the
        // action as its group id, so both are read back here; an id of -1 goes to the base class.
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case RINGTONE_REQUEST_CODE:
            {
                if (ringtoneAllowed)
                {
                    // On API 23 and later the system write-settings permission is asked for first;
                    // once granted, onActivityResult continues with the storage permission.
                    if (canWriteSettings())
                    {
                        requestStoragePermission(RINGTONE_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, position);
                    }
                }
                break;
            }
            case ALARM_SOUND_REQUEST_CODE:
            {
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(ALARM_SOUND_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(ALARM_SOUND_REQUEST_CODE, position);
                    }
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE:
            {
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, position);
                    }
                }
                break;
            }
            case DOWNLOAD_AND_PLAY_MENU_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    // Only downloadable items that are not live streams can be downloaded; any
                    // other item falls through with nothing done.
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        // A fresh request code keeps this play intent distinct from other pending
                        // intents aimed at the player service.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = createPlayIntent(Podcast38582.this, playlist, position,
                                audioItem.title, requestCode);
                        if (autoPlayIntent != null)
                        {
                            // A bound cache service takes the request directly; otherwise the
                            // DOWNLOAD intent starts the service with the same URI, the autoplay
                            // flag and the play intent as extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            }
                            else
                            {
                                // if the service is not currently running, this will start it.
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
                                        autoPlayIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            Analytics.logEvent("Podcast", "Play", "Podcast38582");
                        }
                        else
                        {
                            Toast.makeText(Podcast38582.this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            }
            case DOWNLOAD_ONLY_MENU_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            // Same as download-and-play, but with autoplay off and no play intent.
                            audioCacheService.download(audioItem.uri, false);
                        }
                        else
                        {
                            // if the service is not currently running, this will start it.
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case CANCEL_DOWNLOAD_MENU_GROUP:
            {
                // Cancelling needs a bound cache service; without one the choice does nothing.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            case SHARE_MENU_GROUP:
            {
                Intent intent = null;
                if (shareAllowed)
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null)
                        {
                            String shareText = buildShareText(audioItem);
                            // An empty share text, from an item with neither title nor URI, falls
                            // back to the app name in the listening_to text.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to,
                                        AppUtils.getAppName(this, accentColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else
                        {
                            Toast.makeText(Podcast38582.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(Podcast38582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    // Only a built intent opens the share activity and returns true at once; the
                    // error paths have already shown their toasts.
                    if (intent != null)
                    {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            }
            case STREAM_MENU_GROUP:
            case START_MENU_GROUP:
            {
                // Stream and Play both call playTrack, which resumes from the cache's saved
                // position when one exists.
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38582");
                break;
            }
            case REWIND_MENU_GROUP:
            {
                if (audioService != null && playlist != null)
                {
                    boolean rewound = false;
                    // The row the service is on is seeked to 0 and its saved position reset; any
                    // other row only has its saved position reset, which playTrack later uses as
                    // the start point.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setIndex(playlist.getUri(position), 0);
                        }
                        rewound = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setIndex(playlist.getUri(position), 0);
                        rewound = true;
                    }

                    if (rewound)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case PAUSE_MENU_GROUP:
            {
                if (audioService != null)
                {
                    // Pause and stop act only on the row the service is on, so a menu opened for
                    // another row does nothing.
                    if (playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Podcast38582.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case STOP_MENU_GROUP:
            {
                if (audioService != null)
                {
                    if (playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                    playlist.isCurrentIndex(position)))
                    {
                        audioService.playerType = PLAYER_TYPE_LOCAL;
                        audioService.setAutoPlay(true);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Podcast38582.this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            }
            case DELETE_MENU_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        // A bound cache service deletes directly; otherwise a DELETE intent starts
                        // the service with the URI.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            // if the service is not currently running, this will start it.
                            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case TRACK_INFO_MENU_GROUP:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null)
                    {
                        final boolean liveSource = audioItem.type.isLiveStream();
                        // The item to describe is stored and the progress dialog shown;
                        // onPrepareDialog for that dialog reads pendingTrackItem and starts the
                        // fetch.
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_DOWNLOAD_PROGRESS);
                    }
                }
                break;
            }

            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group returns true even when nothing was done, so the base class never
        // sees those items.
        return true;
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The local broadcast manager is kept for registering receivers in onStart and
        // unregistering them in onStop.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38582_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // the adapter contents do not change the size of the RecyclerView.
        recyclerView.setHasFixedSize(true);

        // lays out the items in a single vertical column.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // accentColor starts at -1 and is filled once from getAppNameId; it is later passed to
        // getAppName for the share fallback text.
        if (accentColor == -1)
        {
            accentColor = AppUtils.getAppNameId(this);
        }

        // Becomes true when the restored state held an item whose metadata was still being
        // fetched.
        boolean hasNewsToSave = false;

        if (savedInstanceState != null)
        {
            // restore instance state
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_HTML);
            pendingTrackItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            hasNewsToSave = pendingTrackItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
            {
                setStatusText(statusText);
            }
            // The spinner state and menu flags come back so onCreateOptionsMenu can rebuild the
            // refresh item as it was.
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            // An AUTO_PLAY_TRACK_KEY extra picks a track to start once the player connects; -1
            // means none.
            int trackIndex = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            autoPlayTrack = trackIndex;

            intent.getBooleanExtra("fromNotification", false);
        }
        autoRefreshPending = false;

        // When the manager is not already loading, this screen starts the work itself: an
        // expandable playlist is loaded from file, while any other is built here from resource
        // arrays.
        if (!Podcast38582_PlaylistManager.isLoading(this))
        {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Podcast38582_track_types, R.array.Podcast38582_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // accept a saved playlist up to a day old, unless track info was being shown.
                long maxAgeMilliseconds =
                        ((!showingTrackInfo && !hasNewsToSave) ? DateUtils.DAY_IN_MILLIS : 0);

                // A normal start sets the limit to one day, 86,400,000 ms; while a dialog or fetch
                // is being restored the limit is 0, which turns the age check off so the same
                // saved list comes back.
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                // The fixed playlist takes its files, titles, descriptions and types from four
                // parallel resource arrays and starts with repeat off.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Podcast38582.this);
                playlistExpander.id = PLAYLIST_KEY;
                Playlist.PlaylistExpander builder = playlistExpander.addTracks(Podcast38582.this,
                        R.array.Podcast38582_track_files,
                        R.array.Podcast38582_track_titles,
                        R.array.Podcast38582_track_descriptions,
                        R.array.Podcast38582_track_types);
                builder.type = Playlist.PlaylistType.MANUAL;
                builder.shuffleMode = getPlaybackOrder();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.itemClassName = EPISODE_ACTIVITY;
                playlist = builder.build();
                setupRecyclerAdapter();
            }
        }
        else
        {
            // make sure we don't lose the refreshing progress indicator
            if (savedInstanceState == null)
            {
                // Only a fresh start recomputes these flags; on recreation the values restored
                // above stand.
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Podcast38582_track_types, R.array.Podcast38582_track_files);
                needRefreshAction = playlistExpandable;
            }

            // start the indicator.
            if (Podcast38582_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            rotation = display.getRotation();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                LayoutInflater inflater = LayoutInflater.from(Podcast38582.this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(Podcast38582.this);

                AlertDialog.OnClickListener clickListener =
                        new AlertDialog.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // OK and cancel both clear the flag, so a later recreation does
                                // not fill or save the dialog again.
                                showingTrackInfo = false;
                            }

                        };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                // Add the buttons
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, clickListener)
                        .setOnCancelListener(cancelListener);
                // Create the AlertDialog
                dialog = builder.create();
                break;
            }

            case DIALOG_DOWNLOAD_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(Podcast38582.this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate, since the fetch reports no progress.
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops a running fetch and drops the pending item; with no
                        // task running the dialog just closes.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_DOWNLOAD_PROGRESS);
                        }
                    }
                };
                progressDialog.setOnCancelListener(cancelListener);

                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater menuInflater = getMenuInflater();
        {
            // main menu
            menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

            // With sharing enabled the share item is always shown on the toolbar with its share
            // icon; otherwise it is removed from the menu.
            if (shareMenuEnabled)
            {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    if (item != null)
                    {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
            else
            {
                menu.removeItem(R.id.share);
            }

            // set up for progress spinner for refresh action.
            if (needRefreshAction)
            {
                // The refresh item is kept so the spinner can be expanded and collapsed in it, and
                // a refresh requested earlier starts now that the item exists.
                refreshMenuItem = menu.findItem(R.id.refresh);
                if (refreshInProgress)
                {
                    showRefreshProgress();
                }
            }
            else
            {
                // Without a refresh action the item is removed and refreshMenuItem nulled, so
                // later spinner calls only set refreshInProgress.
                refreshMenuItem = null;
                menu.removeItem(R.id.refresh);
            }
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /** {@inheritDoc} */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy()
    {
        // The metadata fetch is cancelled with interruption allowed, and audioService is nulled
        // here because onStop only unbinds.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
            case R.id.goto_current_track:
            {
                Intent intent = null;

                // Going to the current track needs the service to hold this playlist with a
                // current index; onPrepareOptionsMenu uses the same test for the item's
                // visibility.
                boolean serviceIsThisList = false;

                int trackIndex = -1;
                if (playlist != null && audioService != null)
                {
                    serviceIsThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                    trackIndex = playlist.getCurrentIndex();

                    if (serviceIsThisList && trackIndex != -1)
                    {
                        intent = new Intent(this, Podcast38582_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        // The playlist is stored in the manager before the episode screen starts,
                        // and CLEAR_TOP removes screens above an existing episode screen instead
                        // of stacking another.
                        Podcast38582_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else
                    {
                        Toast.makeText(Podcast38582.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Podcast38582.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                break;
            }
            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }
            case R.id.refresh:
            {
                // The list position is saved before the refresh replaces the playlist, so
                // setupRecyclerAdapter can scroll back to it.
                savePlaybackState();

                // refresh the playlist
                startPlaylistExpand();

                getEventName();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38582");
                break;
            }
            case R.id.repeat_mode_all:
            {
                // Repeat items need a playlist; without one they go to the base class.
                if (playlist == null)
                {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist == null)
                {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist == null)
                {
                    handled = false;
                    break;
                }
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                break;
            }
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }
            case R.id.share:
            {
                String shareText = "";

                // Share text is chosen in order: the service's now-playing text plus its item's
                // URI while the service is active, else the shown list's current item, else the
                // app name.
                if (audioService != null && audioService.isActive())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0)
                    {
                        // The no_track placeholder is not shared as a title, so only the current
                        // item's URI remains.
                        if (!nowPlayingText.equals(getString(R.string.no_track)))
                        {
                            shareText = getString(R.string.listening_to, nowPlayingText);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (shareText.length() > 0)
                        {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                }
                else if (playlist != null &&
                            playlist.getCurrentIndex() != -1)
                {
                    shareText = buildShareText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to,
                            AppUtils.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                break;
            }
            case R.id.stop:
            {
                // Stop acts on the service whatever playlist it holds.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            Podcast38582.this, audioService.getClass());
                    startService(intent);
                }
                break;
            }

            default:
            {
                handled = false;
                break;
            }
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Scroll position, playback state and current index are written on every pause so they
        // outlast the activity.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing is filled unless showTrackInfo or a restore set the flag and the
                // inflated view exists.
                if (!showingTrackInfo || trackInfoView == null)
                {
                    break;
                }

                TextView titleTextView =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    String text = null;
                    // A null or empty title shows the track_has_no_title text instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        text = trackInfoTitle;
                    }
                    else
                    {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleTextView.setText(text);
                }
                View artistHeading =
                        (View)trackInfoView.findViewById(R.id.artist_heading);
                View artistLine =
                        (View)trackInfoView.findViewById(R.id.artist_line);
                TextView artistTextView =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                // Each section, artist, album, year, statistics and description, has a heading, a
                // line and a text view that are shown together when its text is non-empty and set
                // to GONE otherwise, so empty sections take no space.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setText(trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeading =
                        (View)trackInfoView.findViewById(R.id.album_heading);
                View albumLine =
                        (View)trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setText(trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeading =
                        (View)trackInfoView.findViewById(R.id.year_heading);
                View yearLine =
                        (View)trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setText(trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading =
                        (View)trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine =
                        (View)trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setText(trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading =
                        (View)trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine =
                        (View)trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setText(trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView =
                                (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;
            }

            case DIALOG_DOWNLOAD_PROGRESS:
            {
                // pendingTrackItem, set by the context menu or restored in onCreate, decides what
                // is fetched.
                final AudioItem item = pendingTrackItem;
                if (item != null)
                {
                    // Live streams fetch station metadata unless their URI equals the last HTML
                    // that failed to parse, in which case only the item's own fields are shown.
                    if (item.type.isLiveStream())
                    {
                        String currentHtml = item.uri;
                        if (isDifferentHtml(currentHtml))
                        {
                            pendingTrackItem = item;

                            Downloader.DownloadListener callback = new Downloader.DownloadListener()
                            {
                                @Override
                                public void onDownloaded(DownloadResult downloadResult)
                                {
                                    // Success hands the result to showTrackInfo, which posts the
                                    // switch from progress dialog to track info dialog.
                                    showTrackInfo(item, downloadResult);
                                }

                                @Override
                                public void onDownloadError(String html, int errorCode)
                                {
                                    // remember the HTML that could not be parsed, so it isn't requested again.
                                    lastBadHtml = html;
                                }
                            };
                            // The task is kept in trackInfoTask so cancelling the progress dialog
                            // or destroying the activity can cancel it.
                            MetadataFetchTask fetchTask = new MetadataFetchTask(callback);
                            trackInfoTask = fetchTask;
                            fetchTask.execute(new String[] {item.uri});
                        }
                        else
                        {
                            // show what we know already
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        pendingTrackItem = item;
                        final Podcast38582 activity = Podcast38582.this;

                        TrackInfoCallback callback = new TrackInfoCallback()
                        {
                            @Override
                            public void onTrackInfo(TrackInfo trackInfo)
                            {
                                new Podcast38582$16(Podcast38582.this, item).onTrackInfo(trackInfo);
                            }
                        };

                        // check asset first, because it might just have a local name
                        if (item.isAsset())
                        {
                            // Asset tracks open a file descriptor inside the playlist's folder:
                            // with folder audio and URI ep1.mp3 the path is audio/ep1.mp3, and
                            // with no folder it is the URI itself.
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetUri = item.uri;

                                String assetFolder = playlist.folder;
                                boolean hasFolder = assetFolder != null && !"".equals(assetFolder);
                                String assetPath = assetUri;
                                if (hasFolder)
                                {
                                    assetPath = assetFolder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[] {afd});
                            }
                            catch (IOException ix)
                            {
                                // A missing asset clears the request and then, on the handler's
                                // thread, closes the progress dialog and shows the URI in a toast
                                // and in the status text unless the activity is finishing.
                                ix.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;

                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            activity.removeDialog(DIALOG_DOWNLOAD_PROGRESS);
                                            if (!activity.isFinishing())
                                            {
                                                if (activity.toast == null)
                                                {
                                                    activity.toast = Toast.makeText(activity, "", Toast.LENGTH_SHORT);
                                                }
                                                if (activity.toast != null)
                                                {
                                                    activity.toast.setText(item.uri);
                                                    activity.toast.show();
                                                }
                                                setStatusText(item.uri);
                                            }
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            // Any other item has its URI read by StreamInfoTask, with the same
                            // callback as assets.
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] {item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending item, such as after a recreation that restored none, the
                    // dialog closes and a could-not-get-item toast appears.
                    if (handler != null)
                    {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                removeDialog(DIALOG_DOWNLOAD_PROGRESS);
                                if (!isFinishing())
                                {
                                    Toast.makeText(Podcast38582.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                }
                break;
            }
            default:
            {
                // handled in onCreateDialog.
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            int trackIndex = -1;
            boolean serviceIsThisList = false;

            // only show the item if a track is current.
            if (playlist != null && audioService != null)
            {
                serviceIsThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                trackIndex = playlist.getCurrentIndex();
            }
            // Without a bound service or a playlist the item stays hidden.
            item.setVisible(serviceIsThisList && trackIndex != -1);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_REQUEST_CODE:
            {
                // grantResults is empty when the request was interrupted, which counts as denied
                // here.
                boolean permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted)
                {
                    setAsSound(pendingPermissionSound, RINGTONE);
                }
                break;
            }
            case ALARM_SOUND_REQUEST_CODE:
            {
                boolean permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted)
                {
                    setAsSound(pendingPermissionSound, NOTIFICATION_SOUND);
                }
                break;
            }
            case NOTIFICATION_REQUEST_CODE:
            {
                boolean permissionGranted = grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted)
                {
                    setAsSound(pendingPermissionSound, ALARM_SOUND);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending values are cleared for every request code, including those passed to the
        // base class.
        pendingPermissionCode = -1;
        pendingPermissionSound = -1;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        // if we were stopped and are restarting, we may need to reload the playlist.
        if (playlistExpandable)
        {
            AdManager.onRestart();
            // The manager's last status picks the step: EXPANDED re-expands from resources, SAVED
            // reloads the file with a one-day limit, and any other status does nothing.
            PlaylistStatus status = Podcast38582_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                long maxAgeMilliseconds = DateUtils.DAY_IN_MILLIS;
                startPlaylistLoad(maxAgeMilliseconds);
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * @inheritDoc
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        final AudioItem item = pendingTrackItem;
        if (item != null)
        {
            // Only a non-null pending item is written, so a missing key restores as null in
            // onCreate.
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, item);
        }
        savedInstanceState.putString(LAST_HTML, lastBadHtml);

        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The live scroll offset is captured only while the dialog is showing; otherwise
        // TRACK_INFO_SCROLL_Y is not written and restores as 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // The default play mode is reread on each start, so a change made in the preferences
        // screen applies on return.
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);

        // playerBindRequested blocks a second bind while the first connection is still pending;
        // onStop resets both flags.
        if (!playerBound && !playerBindRequested)
        {
            // start the service
            playerBindRequested = true;

            // The START intent carries the local player type, and BIND_AUTO_CREATE creates the
            // service if it is not running.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null,
                    Podcast38582.this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", PLAYER_TYPE_LOCAL);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!audioCacheBound && !audioCacheStarted)
        {
            // start the service
            audioCacheStarted = true;

            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null)
        {
            // restore persisted cache.
            audioCacheService.setCurrentFile(SHARED_CACHE_FILENAME);
            // Already bound from an earlier start, so only the cache files are set and preloaded
            // again.
            audioCacheService.preloadFile(CACHE_FILENAME);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls it, so registrations always pair with unregistrations.
        if (cacheReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
            {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                    new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * @inheritDoc
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // An expandable playlist is saved unless the manager reports it is already saving.
        if (playlistExpandable && !Podcast38582_PlaylistManager.isSaving(this))
        {
            savePlaylistToFile();
        }

        // The running sync is cancelled so its onPostExecute skips the refresh.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds whenever a bind was requested, even if the connection never arrived;
        // audioService keeps its reference.
        if (playerBound || playerBindRequested)
        {
            unbindService(playerConnection);
            playerBound = false;
            playerBindRequested = false;
        }

        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            // disconnect the adapter from the service, so the persisted cache can be saved.
            adapter.setCache(null);
        }

        // The cache is saved after the adapter lets go of it and before the binding is dropped;
        // audioCacheService may already be null here.
        AudioCacheService.saveCache(this, audioCacheService);
        if (audioCacheBound || audioCacheStarted)
        {
            unbindService(cacheConnection);
            audioCacheBound = false;
            audioCacheStarted = false;
            audioCacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // setStatusText looks the title view up again on next use, while seekBar stays null.
        titleView = null;
        seekBar = null;
        // Any spinner is collapsed and the pending refresh flag cleared.
        hideRefreshProgress();
    }

    /**
     * Called when the toolbar has been styled.
     * @param color The color chosen for the toolbar, or -1.
     * @param textColor The text color chosen for the toolbar.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        // -1 means no color was chosen, and the previous toolbarColor is kept.
        if (color != -1)
        {
            toolbarColor = color;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void setContentView()
    {
        // Supplies audio_main as this screen's layout, which holds the recycler, title, time and
        // ad views looked up elsewhere.
        setContentView(R.layout.audio_main);
    }

    /**
     * Async task used to synchronize audio cache status with the playlist.
     */
    final class CacheSyncTask extends AsyncTask
    {
        public CacheSyncTask()
        {
        }

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // A local copy keeps the service usable for this pass even if onStop() clears the field.
            final AudioCacheService audioCacheService = Podcast38582.this.audioCacheService;
            boolean updateNeeded = false;
            if (playlist != null && audioCacheService != null)
            {
                // keepFiles is whether external storage is readable; when it is not, every file
                // counts as missing, so kept items lose their keep flag and downloaded items drop
                // to NONE. removeQueued lets QUEUED downloads restart only while storage is
                // available.
                boolean keepFiles = StorageUtils.isExternalStorageReadable();
                boolean removeQueued = StorageUtils.isExternalStorageAvailable();
                int count;
                // With the player known, the loop also reconciles play statuses; without it, only
                // the file-based statuses are checked.
                if (audioService != null)
                {
                    boolean isPlayingPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // Only the service's current item may keep a playing status, and only when the
                    // service holds this playlist; otherwise items are compared with
                    // AudioItem.empty().
                    AudioItem avoidItem =
                            (isPlayingPlaylist ? audioService.getCurrentItem() :
                                    AudioItem.empty());

                    count = playlist.size();
                    for (int i = 0; i < count; i++)
                    {
                        // Checked before each item so a cancel from onStop ends the pass early.
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;

                        boolean isActive = item.isSameAs(avoidItem);

                        if (audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            // update keep cached items in case the user cleared the
                            // cached file(s).
                            if (cacheItem.keepCached)
                            {
                                // A kept file must exist: a null or empty file name, unreadable
                                // storage or a deleted file clears the keep flag. For example,
                                // when the cached file has been removed, setKeepCached(uri, false)
                                // runs and the rows refresh.
                                boolean fileExists = keepFiles && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!fileExists)
                                {
                                    audioCacheService.setKeepCached(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            // if we turned off keep files, make DOWNLOADED items
                            // into keepCached or unknown.
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // A DOWNLOADED item without the keep flag becomes kept when its
                                // file exists and drops to NONE when it does not; either way the
                                // rows refresh.
                                boolean fileExists = keepFiles && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (fileExists)
                                {
                                    audioCacheService.setKeepCached(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updateNeeded = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;

                            // A QUEUED item whose download can still run is sent to download again
                            // without autoplay.
                            if (removeQueued && status == CacheItem.CacheStatus.QUEUED)
                            {
                                if (item.isDownloadable() && !item.type.isLiveStream())
                                {
                                    audioCacheService.download(item.uri, false);
                                }
                            }
                            else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                            {
                                // if not playing anything or the item at this position
                                // is not the active item, stop the item.
                                if (!isPlayingPlaylist || !isActive)
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                                    updateNeeded = true;
                                }
                            }
                        }

                        // The active item's record is then set from the player: STREAMING or
                        // PLAYING while playing, PAUSED while paused.
                        if (isPlayingPlaylist && isActive && (audioService.isPlaying() || audioService.isPaused()))
                        {
                            audioCacheService.setStatus(uri,
                                    audioService.isPlaying()
                                            ? (audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING)
                                            : CacheItem.CacheStatus.PAUSED);
                            updateNeeded = true;
                        }
                    }
                }
                else
                {
                    count = playlist.size();

                    for (int i = 0; i < count; i++)
                    {
                        if (isCancelled())
                        {
                            break;
                        }

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String uri = item.uri;

                        if (audioCacheService.hasEntry(uri))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            // update keep cached items in case the user cleared the
                            // cached file(s).
                            if (cacheItem.keepCached)
                            {
                                boolean fileExists = keepFiles && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (!fileExists)
                                {
                                    audioCacheService.setKeepCached(uri, false);
                                    updateNeeded = true;
                                }
                            }
                            // if we turned off keep files, make DOWNLOADED items
                            // into keepCached or unknown.
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                boolean fileExists = keepFiles && audioCacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();

                                if (fileExists)
                                {
                                    audioCacheService.setKeepCached(uri, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                updateNeeded = true;
                            }
                        }
                    }
                }
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(updateNeeded);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean needsUpdating = (Boolean)result;
            // A cancelled task skips the refresh; otherwise the rows redraw only when something
            // changed.
            if (!isCancelled())
            {
                if (needsUpdating)
                {
                    if (recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private View trackInfoView;
    private boolean autoRefreshPending;
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private MenuItem refreshMenuItem;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Collapses the spinner in the refresh item if the menu exists and always clears the pending
     * flag, so a later onCreateOptionsMenu does not restart it.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }

    /**
     * Checks storage, the item and the phone before starting SetRingtoneService; each failure
     * shows a toast, mostly naming the sound type, and returns without starting it.
     */
    private void setAsSound(int position, int defaultAssetIndex)
    {
        String state = Environment.getExternalStorageState();
        // Any state other than MEDIA_MOUNTED, including read-only storage, stops here.
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String typeStr = getSoundTypeName(defaultAssetIndex);
            Toast.makeText(Podcast38582.this,
                    getString(R.string.unable_to_set_no_external_storage, typeStr),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null)
        {
            // Out-of-range positions, including -1, give a null item and the could-not-get-item
            // toast.
            audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null);

            if (audioItem != null)
            {
                if (audioItem.type.isLiveStream())
                {
                    String typeStr = getSoundTypeName(defaultAssetIndex);
                    Toast.makeText(Podcast38582.this, getString(R.string.unable_to_set_live_stream, typeStr),
                            Toast.LENGTH_LONG).show();
                    return;
                }

                TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);

                // A missing TelephonyManager counts as connected, while PHONE_TYPE_NONE blocks
                // ringtones but not the other two sound types.
                boolean isConnectedToTower = telephonyManager == null ||
                        telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

                if (!isConnectedToTower && defaultAssetIndex == RINGTONE)
                {
                    Toast.makeText(Podcast38582.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The service receives the item, the playlist's folder and the type value; its
                // results arrive as the broadcasts SetRingtoneReceiver is registered for.
                Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE",
                        defaultAssetIndex);
                startService(serviceIntent);
            }
            else
            {
                Toast.makeText(Podcast38582.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Podcast38582.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps 1, 2 and 4 to their label strings and throws IllegalArgumentException for any other
     * value.
     */
    private String getSoundTypeName(int defaultAssetIndex)
    {
        int stringResId = 0;
        switch (defaultAssetIndex)
        {
            case RINGTONE:
            {
                stringResId = R.string.ringtone;
                break;
            }

            case NOTIFICATION_SOUND:
            {
                stringResId = R.string.notification_sound;
                break;
            }

            case ALARM_SOUND:
            {
                stringResId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + defaultAssetIndex);
            }
        }
        return getString(stringResId);
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
            {
                listIndex = 0;
            }

            // store the current list position, so we can restore it if we return to the activity.
            SharedPreferences settings = getPreferences(0);
            // getPreferences(0) is the activity's own private file, separate from
            // SHARED_PREFS_NAME; setupRecyclerAdapter reads the list position back from it.
            if (settings != null)
            {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null)
                {
                    editor.putInt(LIST_POSITION_SETTING, listIndex);
                    if (playlist != null)
                    {
                        // State and current index are written only with a playlist, while the list
                        // position always is.
                        editor.putString(PLAYBACK_STATE_SETTING, playlist.state.name());
                        editor.putInt(CURRENT_TRACK_SETTING, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped;
     * playback state is not checked.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean playing =
                audioService != null && playlist != null &&
                        playlist.isSamePlaylist(audioService.getPlaylist());
        return playing;
    }

    /**
     * Returns the playback order to use for the playlist.
     * @return The playback order.
     */
    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void startPlaylistExpand()
    {
        // this method requires full re-expansion and re-registering with the service.
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast38582_PlaylistManager.class);

        // The manager's current playlist is set to one built without tracks but with this screen's
        // id, order, repeat mode and item class before EXPAND is sent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_KEY;
        expander.type = Playlist.PlaylistType.MANUAL;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.itemClassName = EPISODE_ACTIVITY;
        Playlist unexpandedPlaylist = expander.build();
        Podcast38582_PlaylistManager.setCurrentPlaylist(unexpandedPlaylist);

        // The same four resource arrays used for the fixed playlist in onCreate are passed by id,
        // with the playlist file name and a save-after-expanding flag.
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38582_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38582_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38582_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38582_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop.
        showRefreshProgress();
    }

    private void setupRecyclerAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls swap in the new playlist and, when bound, the cache.
        if (recyclerView.getAdapter() == null)
        {
            int rowLayoutResId = R.layout.podcast_list_row_podcast38582;
            recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, rowLayoutResId));
        }
        else
        {
            PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCache(audioCacheService);
                }
            }
        }

        // restore the last known list position.
        SharedPreferences settings = getPreferences(0);
        if (settings != null)
        {
            // Scrolls to the position saved by savePlaybackState, or 0 if none was saved.
            int listPosition = settings.getInt(LIST_POSITION_SETTING, 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listPosition);
            }
        }
        // Pending autoplay is handled here as well as in onServiceConnected, whichever first sees
        // both the playlist and the service.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean serviceIsThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only when the service is preparing, or paused on another
                // playlist; either way the request is consumed.
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !serviceIsThisList))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoRefreshPending)
            {
                boolean serviceIsThisList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isPreparing() ||
                        (audioService.isPaused() && !serviceIsThisList))
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }
            autoRefreshPending = false;
        }
    }

    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The local index moves even without a bound service, so the row is marked current
            // before playback starts.
            playlist.setCurrentIndex(trackIndex);
        }

        AudioItem item = null;
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            // Playback needs an item from the adapter and a bound service; otherwise only the
            // index changes.
            item = adapter.getItem(trackIndex);
        }
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_LOCAL;
            audioService.setAutoPlay(true);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                    Podcast38582.this, audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null)
            {
                // The cache keeps a saved position per URI, and any value of 0 or more is sent as
                // SEEK_TO, so an item rewound through the menu starts again from 0.
                int progress = audioCacheService.getIndex(item.uri);
                if (progress >= 0)
                {
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // titleView is cleared so setStatusText looks the view up again.
            titleView = null;

            // When the service is not yet bound, it is bound with the same play intent and
            // playerBindRequested set, so onStart does not bind again.
            if (!playerBound)
            {
                playerBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    private void showRefreshProgress()
    {
        // With the menu built, the spinner is expanded now and nothing is pending; before that,
        // refreshInProgress marks it for onCreateOptionsMenu and onSaveInstanceState.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        }
        else
        {
            refreshInProgress = true;
        }
    }

    private void savePlaylistToFile()
    {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38582.PlaylistManager.action.SAVE",
                null, Podcast38582.this, Podcast38582_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist is handed over through the manager's current playlist, since the SAVE
        // intent carries only the file name.
        Podcast38582_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public void onEpisodeClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0)
        {
            return;
        }

        Intent intent = new Intent(this, Podcast38582_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38582_PlaylistManager.setCurrentPlaylist(playlist);

        // The playlist is stored in the manager before launching, as for go-to-current-track, and
        // the episode screen opens through the ad manager's interstitial.
        ActivityLauncher activityLauncher = new ActivityLauncher(this, intent);
        AdManager.showInterstitial(this, activityLauncher);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        // Out-of-range positions get no menu items; every item added below uses the row position
        // as its item id, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
            }
            else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Without a bound cache service only the share item can be added.
            if (audioCacheService != null)
            {
                // Remote downloadable items not yet in the cache get download, cancel, stream and
                // transport items; local, cached or non-downloadable items get play, transport and
                // delete items instead.
                if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.isLocalFile() && !audioCacheService.isInCache(audioItem.uri))
                {
                    if (downloadEnabled)
                    {
                        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(audioItem.uri);
                        // Download is offered unless the item is queued, downloading, downloaded
                        // or playing; download-and-play is also held back while it streams.
                        boolean canDownload =
                                downloadStatus != CacheItem.CacheStatus.QUEUED &&
                                        downloadStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                        downloadStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                        downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload)
                        {
                            if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
                            {
                                contextMenu.add(DOWNLOAD_AND_PLAY_MENU_GROUP, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            contextMenu.add(DOWNLOAD_ONLY_MENU_GROUP, position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    boolean canCancel =
                            audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
                    if (canCancel)
                    {
                        contextMenu.add(CANCEL_DOWNLOAD_MENU_GROUP, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(audioItem.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream =
                            streamStatus != CacheItem.CacheStatus.STREAMING &&
                                    streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
                                    streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
                                    streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream)
                    {
                        contextMenu.add(STREAM_MENU_GROUP, position, 0, R.string.audio_context_menu_stream);
                    }

                    boolean isCurrentPlaylist = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack = isCurrentPlaylist && playlist.isCurrentIndex(position);

                    // Transport items appear only for the service's current track: pause while
                    // playing, stop while playing or paused, rewind when the player is past 0;
                    // other rows get rewind when the cache holds a saved position above 0.
                    if (isCurrentTrack && audioService.isPlaying())
                    {
                        contextMenu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
                    {
                        contextMenu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            contextMenu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(audioItem.uri) > 0)
                    {
                        contextMenu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else
                {
                    boolean isCurrentPlaylist =
                            audioService != null &&
                                    playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurrentTrack =
                            isCurrentPlaylist &&
                                    playlist.isCurrentIndex(position);
                    // This branch reads the playlist's own state, which loadPlaylistIntoService
                    // copies from the service.
                    AudioService.PlaybackState state = playlist.state;

                    // Play is offered unless this row is the current track and already Playing.
                    if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
                    {
                        contextMenu.add(START_MENU_GROUP, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrack)
                    {
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
                        {
                            contextMenu.add(PAUSE_MENU_GROUP, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped)
                        {
                            contextMenu.add(STOP_MENU_GROUP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0)
                        {
                            contextMenu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (audioCacheService.getIndex(audioItem.uri) > 0)
                    {
                        contextMenu.add(REWIND_MENU_GROUP, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete appears only for items held in the cache.
                    if (audioItem != null && audioCacheService.isInCache(audioItem.uri))
                    {
                        contextMenu.add(DELETE_MENU_GROUP, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // these can run for local or streaming tracks.
            if (shareAllowed)
            {
                // Share is added for every valid row while sharing is allowed, even without a
                // cache service.
                contextMenu.add(SHARE_MENU_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
}
