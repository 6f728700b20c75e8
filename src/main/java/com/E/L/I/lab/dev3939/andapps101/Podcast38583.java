/*
 * An Android activity that shows a podcast's episodes in a RecyclerView, plays them through a
 * bound AudioService and downloads them through a bound AudioCacheService. onCreate either builds
 * a static playlist from resource arrays or asks the playlist manager service to load or expand
 * one, and the result comes back as a local broadcast that PlaylistManagerReceiver installs in the
 * playlist field, hands to the audio service and shows in the list. onStart binds both services
 * and registers four local broadcast receivers, and onStop undoes each of those steps, saving the
 * playlist and the cache first. Context-menu actions, toolbar actions and the two managed dialogs
 * (2 for track info, 3 for its progress) all work on the shared playlist field, while
 * CacheRefreshTask reconciles cache entries with files and playback state on a background thread.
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
 * Podcast38583
 * Main activity for 'Podcast'.
 */

public class Podcast38583
  extends AndromoActivity
  implements View.OnClickListener,
    PodcastListAdapter.EpisodeClickListener,
    PodcastListAdapter.ContextMenuListener {

  /**
   * Checked only while building the context menu: while true, the download and download-and-play
   * items may be offered for remote tracks that are not yet cached.
   */
  private static boolean allowCacheActions = true;
  /**
   * Shared by every instance; isParentReachable asks it whether a parent screen can be reached for
   * the "material" theme.
   */
  private static AndromoActivity.NavigationChecker parentThemeChecker = new AndromoActivity.NavigationChecker();

  /**
   * Set from the binder in audioConnection and cleared in onDestroy; nearly every handler
   * null-checks it, because the binding finishes asynchronously after onStart.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * onStart reads this flag and cacheServiceStarted together so a second onStart does not bind
   * twice, and onStop resets both after unbinding.
   */
  private boolean cacheServiceBound;
  private boolean cacheServiceStarted;
  private AudioCacheService cacheService;
  private AudioCacheServiceReceiver cacheReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Holds the most recent task from startCacheRefresh; onStop cancels the task held here.
   */
  private CacheRefreshTask cacheTask;

  /**
   * Inflated once in onCreateDialog(2); onPrepareDialog fills its children and onSaveInstanceState
   * reads its scroll view.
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
   * The item whose info lookup (dialog 3) is in progress; it is saved as "GettingTrackInfo" so a
   * recreated activity knows a lookup was running.
   */
  AudioItem trackInfoItem;
  /**
   * The running metadata task, kept so cancelling dialog 3 or destroying the activity can cancel
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * isNotLastBadHtml compares a stream URI against this value; when they match, dialog 3 skips the
   * metadata download and shows an empty result.
   */
  volatile String lastBadHtml;
  /**
   * True when the track arrays must be expanded by the playlist manager; this decides whether
   * onCreate uses the manager, whether onRestart reloads and whether onStop saves the playlist.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or list refresh plays track 0 and then clears the flag.
   */
  private boolean startPlaybackPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean configChangePending;

  // The RecyclerView
  protected RecyclerView trackList;
  // Intermediate step between RecyclerView and PodcastListAdapter
  protected LinearLayoutManager layoutManager;

  /**
   * The refresh item found in onCreateOptionsMenu; null when the refresh action is removed or the
   * menu does not exist yet.
   */
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh progress was requested before the menu item existed, so
   * onCreateOptionsMenu can start it once the item is there; it is also saved across recreation.
   */
  private boolean refreshProgressActive;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track-info dialog should be visible; saved and restored so onPrepareDialog(2)
   * refills the dialog after recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheSnapshot cacheStatusSource;

  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private int toolbarColor;
  private String statusText;

  /**
   * -1 marks "not yet set"; onCreate fills it once, and the share actions pass it to
   * AppUtils.getAppName for the fallback message.
   */
  int accentColor = -1;

  private PlaybackMode playerMode = PlaybackMode.STREAM;
  private Toast toast = null;

  private int savedFlags = -536870913;
  private int savedFlagsBackup = -536870913;

  /**
   * audioServiceStarting is set before bindService returns a connection, so onStart and
   * playEpisode do not bind again while the connection is pending; onStop unbinds when either flag
   * is set.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceStarting = false;

  /**
   * The three flags gate context groups 1, 2 and 3 (ringtone, notification sound, alarm sound) in
   * onContextItemSelected.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  /**
   * shareEnabled gates the per-row share item (group 4); showShareAction decides whether the
   * toolbar share item is kept.
   */
  private boolean shareEnabled = true;
  private boolean showShareAction = true;

  /**
   * Flipped by blinkTimer on each tick to alternate the time view between visible and invisible.
   */
  private boolean blinkOn = false;
  /**
   * Built when the activity is constructed, so it posts to the main thread; background lookup
   * callbacks use it to move dialog work there.
   */
  private final Handler handler = new Handler();

  /**
   * -1 until onCreate reads the display rotation.
   */
  private int displayRotation = -1;
  /**
   * Track index taken from the "AutoPlayTrack" extra, or -1 for none; the service connection or
   * refreshEpisodeList plays it once and resets it to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Receives the AudioService binding started in onStart or playEpisode and aligns the service's
   * playlist with this activity's.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      // The binder is expected to be a ServiceBinder whose reference yields the service object,
      // which is why the null check below guards all playlist work.
      audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
      audioServiceBound = true;
      isLogEnabled();
      // With an expandable playlist the field can still be null here; PlaylistManagerReceiver then
      // hands the playlist to the service when it arrives.
      if (playlist != null && audioService != null) {
        Playlist current = audioService.getPlaylist();
        // A service that already holds a non-empty playlist is only adopted if it is the same
        // playlist; a service playing a different playlist is left untouched, while an empty or
        // missing one receives this activity's playlist.
        if (current != null && current.size() != 0) {
          // Adopt the service's playlist if it is the same one.
          if (playlist.isSamePlaylist(current)) {
            // Sharing the service's object keeps the current index and state shown in the list
            // identical to what the service is playing.
            playlist = current;
            audioService.playerType = 2;
            // shouldMarkDirty always returns true, so setAutoPlay(true) is what reaches the
            // service on both branches.
            audioService.setAutoPlay(shouldMarkDirty());
            shouldMarkDirty();
            PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(current);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          audioService.setAutoPlay(shouldMarkDirty());
        }
        shouldMarkDirty();
        // The service's state is now known, so cache statuses such as PLAYING or STREAMING can be
        // corrected against it.
        startCacheRefresh();
        // An autoplay track from the launching intent wins over a pending start of track 0; both
        // are cleared so neither runs twice.
        if (autoPlayTrack >= 0) {
          playEpisode(autoPlayTrack);
          autoPlayTrack = -1;
          startPlaybackPending = false;
        }
        else if (startPlaybackPending) {
          playEpisode(0);
          startPlaybackPending = false;
        }
      }
      // Forces onPrepareOptionsMenu to recompute whether "go to current track" is visible now that
      // the service is reachable.
      supportInvalidateOptionsMenu();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared; the audioService reference stays until onDestroy, so later null
      // checks still pass.
      audioServiceBound = false;
    }
  };

  /**
   * Receives the AudioCacheService binding started in onStart and shares the cache with the list
   * adapter.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
      cacheServiceBound = true;
      // Selects the cache files to use; the same two calls are repeated in onStart when the
      // service is already bound, and a LOADED broadcast for either name later triggers another
      // refresh.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Podcast38583_cache.dat");
      shouldMarkDirty();
      // When the audio service is already playing this playlist, its autoplay flag is set so it
      // keeps the notification in step.
      if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
        audioService.setAutoPlay(true);
      }
      // Rows read download status from the cache through the adapter, so it must receive the
      // service on connect and lose it on disconnect.
      PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setCache(cacheService);
      }
      startCacheRefresh();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
      cacheServiceBound = false;
      // The cacheService field itself is left as is here; onStop is where it is set to null.
      cacheStatusSource = null;
      shouldMarkDirty();
      PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
      if (adapter != null) {
        adapter.setCache(null);
      }
    }
  };

  /**
   * Sets up the list, restores saved state, and then either builds the playlist from resources or
   * asks the playlist manager for it.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast38583_activity_title);

    // The RecyclerView must exist before any service connection callback reads
    // trackList.getAdapter().
    trackList = (RecyclerView)findViewById(R.id.recycler);
    trackList.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    trackList.setLayoutManager(layoutManager);

    // Filled only once; a later onCreate on the same instance keeps the value.
    if (accentColor == -1)
      accentColor = AppUtils.getAppNameId(this);

    boolean wasShowingTrackInfo = false;
    boolean wasFetchingMetadata = false;

    // Every key read here is written by onSaveInstanceState; renaming one side without the other
    // silently loses that value.
    if (savedInstanceState != null) {
      wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = wasShowingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      // A non-null item means dialog 3 was looking up track info when state was saved, which later
      // stops the 24-hour reuse of a saved playlist.
      trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null)
        wasFetchingMetadata = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
        setStatusText(statusText);
      // A refresh animation requested before the menu existed is carried over so
      // onCreateOptionsMenu can start it.
      refreshProgressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent carries no "AutoPlayTrack" extra.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Pending playback is always reset on creation; only the autoplay extra can request playback
    // from here.
    startPlaybackPending = false;

    // When the manager is already loading or expanding, its broadcast will deliver the playlist,
    // so only the refresh state is set up in the else branch.
    if (!Podcast38583_PlaylistManager.isLoadingOrExpanding(this)) {
      // The playlist does not exist yet.
      // We will create a playlist using the track arrays.
      playlistExpandable = Playlist.isExpandable(
        this,
        R.array.Podcast38583_track_types,
        R.array.Podcast38583_track_files);
      if (playlistExpandable) {
        // The PlaylistManager loads (or expands) the playlist.
        needRefreshAction = true;

        // Example: 24 * 60 * 60 * 1000 = 86,400,000 ms, the same limit onRestart passes; when a
        // track-info dialog or lookup is being restored, 0 is passed instead.
        long maxAgeMillis = 0;
        if (!wasShowingTrackInfo && !wasFetchingMetadata)
          maxAgeMillis = 24 * 60 * 60 * 1000; // Accept a saved playlist up to 24 hours old

        startPlaylistLoad(maxAgeMillis);
      }
      else {
        // We will create a static playlist by reading resource arrays.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The id matches the one startPlaylistExpand uses, so both ways of building the playlist
        // describe the same list to isSamePlaylist.
        expander.id = "Podcast38583/" + "podcast_playlist_1015392_57219_38583";
        Playlist.PlaylistExpander resourceExpander = expander.addTracks(
          this,
          R.array.Podcast38583_track_files,
          R.array.Podcast38583_track_titles,
          R.array.Podcast38583_track_descriptions,
          R.array.Podcast38583_track_types
        );
        resourceExpander.type = Playlist.PlaylistType.MANUAL;
        // getPlayOrder yields SEQUENTIAL, and repeat starts OFF; PlaylistManagerReceiver later
        // replaces the repeat mode with the saved one for manager-built lists.
        resourceExpander.shuffleMode = getPlayOrder();
        resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
        resourceExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38583_Episode";
        playlist = resourceExpander.build();

        // Now that the playlist exists, show the tracks.
        refreshEpisodeList();
      }
    }
    else {
      // The playlist has already been saved to a file.
      // It will be loaded using PlaylistManager.
      if (savedInstanceState == null) {
        // On a fresh start the expandable flag is recomputed; after recreation the restored values
        // are kept.
        playlistExpandable = Playlist.isExpandable(
          this,
          R.array.Podcast38583_track_types,
          R.array.Podcast38583_track_files);
        needRefreshAction = playlistExpandable;
      }

      // startRefreshAnimation only records the request when the menu does not exist yet, and
      // onCreateOptionsMenu starts it later.
      if (Podcast38583_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }

    // Makes the hardware volume keys adjust music volume while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);

    // Records the current rotation; it stays -1 if no default display is returned.
    WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null)
      displayRotation = display.getRotation();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Podcast38583_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Podcast";
  }

  /**
   * Builds the PendingIntent the cache service fires when a download-and-play finishes: it starts
   * AudioService with PLAY, the track index, the playlist id, the manager's prefs name and an
   * optional title, plus a nested PendingIntent that starts the manager's load of the playlist
   * file. The caller's requestCode keeps distinct PendingIntents from being merged, since equal
   * intents with the same request code resolve to the same PendingIntent.
   */
  static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context, AudioService.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
    if (playlist != null)
      intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);

    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
      Podcast38583_PlaylistManager.getPrefsName());

    // The title extra is omitted for null or empty titles.
    if (trackTitle != null && !trackTitle.isEmpty())
      intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", trackTitle);

    // Include a PendingIntent that lets the service reload the Playlist.
    String filename = "Podcast38583_playlist.json";
    // The nested load intent gets its own request code from RequestCodes.next so it does not
    // collide with the play intent.
    Intent playlistLoadIntent = Podcast38583_PlaylistManager.buildLoadIntent(context, filename);
    int plCode = RequestCodes.next();
    PendingIntent plPendingIntent = PendingIntent.getService(
      context,
      plCode,
      playlistLoadIntent,
      0);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", plPendingIntent);

    PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, 0);
    return pendingIntent;
  }

  /**
   * Formats one item as "Title (Artist, Album, Date) uri" and wraps it in listening_to. Example:
   * title "Ep 1", artist "Ann", no album or date gives "Ep 1 (Ann) " followed by the uri. With no
   * title only the uri is used, and when both are empty or the item is null the result is "" so
   * callers fall back to the app name.
   */
  private String buildNowPlayingText(AudioItem audioItem) {
    String message = "";
    if (audioItem != null) {
      String itemText = audioItem.title;
      if (itemText != null && itemText.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.date;

        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Parts appear in the order artist, album, date, with ", " only between parts that are
        // present; the parentheses are added only if at least one part exists.
        if (hasArtist || hasAlbum || hasYear) {
          itemText += " (";
          if (hasArtist) {
            itemText += artist;
            if (hasAlbum) {
              itemText += ", " + album;
            }
            if (hasYear) {
              // The date string is parsed by DateParser and shown as an abbreviated, localized
              // date.
              Date date = DateParser.parse(year);
              itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else if (hasAlbum) {
            itemText += album;
            if (hasYear) {
              Date date = DateParser.parse(year);
              itemText += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            }
          }
          else {
            Date date = DateParser.parse(year);
            itemText += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
          }
          itemText += ")";
        }
        // itemText is non-empty on this path, so a space always separates the text from the uri.
        message = (itemText.length() > 0 ? itemText + " " : itemText) + audioItem.uri;
      }
      else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0)
          message = audioItem.uri;
      }
    }

    // The message is wrapped in listening_to only when it is not empty.
    return message.length() > 0 ? getString(R.string.listening_to, message) : message;
  }

  /**
   * Together these remember which save request (1 ringtone, 2 notification, 3 alarm) and which row
   * are waiting for a permission; -1 in either means nothing is pending.
   */
  private int pendingPermissionRequest = -1;
  private int pendingTrackIndex = -1;

  // Ask for the WRITE_SETTINGS permission.
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    // The request is stored first so onActivityResult can resume it after the system settings
    // screen returns with request code 50.
    pendingPermissionRequest = requestType;
    pendingTrackIndex = trackIndex;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(final DialogInterface dialog, final int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // Open the system settings screen where the permission can be granted to this app.
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI makes the settings screen open on this app's own write-settings
            // switch.
            intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
            startActivityForResult(intent, 50);
            break;
          }
          default:
            // Declining or cancelling forgets the pending request, so a later result for code 50
            // does nothing.
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(final DialogInterface dialog) {
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
      }
    };

    showConfirmDialog(message, listener, cancelListener);
  }

  /**
   * Resumes the ringtone flow after the user returns from the write-settings screen.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Result of the write settings screen.
    switch (requestCode) {
      // Code 50 is the one used in requestWriteSettingsPermission; when the permission is now
      // granted, the storage-permission step runs with the stored request and track, and both must
      // be set.
      case 50: {
        if (canWriteSystemSettings()) {
          // Continue with the pending request.
          if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
            saveToStorageWithPermission(pendingPermissionRequest, pendingTrackIndex);
          }
        }
        else {
          pendingPermissionRequest = -1;
          pendingTrackIndex = -1;
        }
        break;
      }
    }
    // super runs for every request code, including 50, so the base activity still sees the result.
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The request codes are the save types passed by saveToStorageWithPermission, so 1, 2 and 3
    // map to ringtone, notification and alarm; a denial simply does nothing.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // Cleared for every outcome, including denial and codes handled by super.
    pendingPermissionRequest = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Second step of the ringtone chain: write settings are already allowed, so this checks external
   * storage write access, then either explains and asks, asks directly, or saves at once. The
   * request type doubles as the permission request code so onRequestPermissionsResult can map it
   * back.
   */
  private void saveToStorageWithPermission(int requestType, int trackIndex) {
    // Hold on to the request and the track we want to save.
    pendingPermissionRequest = requestType;
    pendingTrackIndex = trackIndex;

    String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
        // Explain why we need the permission, then request it if the user agrees.
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The field still holds the request type stored at the top of this method, which
                // becomes the request code.
                ActivityCompat.requestPermissions(Podcast38583.this,
                  new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingPermissionRequest);
                break;
              default:
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialog) {
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
          }
        };

        showConfirmDialog(message, listener, cancelListener);
      }
      else {
        // We can request the permission directly without showing a rationale.
        ActivityCompat.requestPermissions(this,
          new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
          requestType);
      }
    }
    else {
      // The permission has already been granted.
      switch (requestType) {
        // With the permission already granted, only types 1 to 3 act; any other type just clears
        // the pending values below.
        case 1:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      // Nothing is pending on this path, so the state is cleared right away.
      pendingPermissionRequest = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON playlist; its answer arrives as
   * PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED which makes the receiver expand the playlist instead.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    // Start the PlaylistManager to load the playlist file.
    String filename = "Podcast38583_playlist.json";

    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.LOAD", null, this, Podcast38583_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
    // The age limit is passed through unchanged; onCreate sends 0 or 86,400,000 ms and onRestart
    // sends 86,400,000 ms.
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Completes a live-stream lookup: the task references are dropped at once, and the UI work is
   * posted to the main thread because the listener may run elsewhere.
   */
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    clearTrackInfo();

    if (handler != null) {
      // Order matters: the progress dialog 3 is removed, the fields are filled, the scroll is
      // reset, and only then is dialog 2 shown, so onPrepareDialog(2) sees the new values.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setTrackInfo(item, result);
          updateTrackInfoViews();
          showingTrackInfo = true;
          showDialog(2);
          isNotLastBadHtml(item.uri);
        }
      });
    }
  }

  /**
   * Drops the finished lookup, so a later cancel or saved state no longer points at it.
   */
  void clearTrackInfo() {
    trackInfoTask = null;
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
   * Fills the dialog fields from a stream metadata result; artist, album and year are set empty,
   * so onPrepareDialog hides those sections for streams.
   */
  private void setTrackInfo(AudioItem item, DownloadResult result) {
    String shoutcast = "";
    // For a null or empty result the title is used alone and the server section stays "", which
    // hides it in the dialog.
    if (result != null && result != DownloadResult.empty()) {
      String separator = System.getProperty("line.separator");
      // A current song title is placed under the item title after a blank line, using the platform
      // line separator twice.
      if (result.getSongTitle().length() > 0)
        trackInfoTitle = item.title + separator + separator + result.getSongTitle();
      else
        trackInfoTitle = item.title;

      // The server summary holds five lines: online status, current and unique listeners, peak,
      // maximum and bitrate, with no separator after the last.
      shoutcast += getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator;
      shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + separator;
      shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + separator;
      shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + separator;
      shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
    }
    else {
      trackInfoTitle = item.title;
    }

    trackInfoShoutcast = shoutcast;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Applies a repeat mode to the service, the playlist and preferences, then optionally shows a
   * toast; the prefs file and key are the ones getSavedRepeatMode reads, and storing the enum name
   * lets valueOf restore it.
   */
  private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    if (audioService != null)
      audioService.setRepeatMode(repeatMode);
    if (playlist != null)
      playlist.repeatMode = repeatMode;
    // Save the Repeat Mode
    SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        // commit writes synchronously, so a recreated activity reading the mode right after sees
        // the new value.
        editor.commit();
      }
    }
    if (toastMessage != null && toastMessage.length() > 0) {
      // One Toast is created and reused, so repeated taps replace its text instead of stacking
      // toasts; callers from the options menu pass null and get no toast.
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if (toast != null) {
        toast.setText(toastMessage);
        toast.show();
      }
    }
  }

  /**
   * Both buttons share one listener, which tells them apart by the which argument (BUTTON_POSITIVE
   * versus anything else); back or outside taps go to the cancel listener.
   */
  private void showConfirmDialog(
    String message,
    DialogInterface.OnClickListener listener,
    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * These helpers return fixed values, so every call whose result is ignored has no effect.
   */
  private static boolean isLogEnabled() {
    return false;
  }

  private static boolean showsNowPlayingText() {
    return false;
  }

  /**
   * Always true, which is why setAutoPlay(shouldMarkDirty()) passes true.
   */
  private static boolean shouldMarkDirty() {
    return true;
  }

  private static boolean isPlaylistLoading() {
    return false;
  }

  private static Playlist.RepeatMode getDefaultRepeatMode() {
    return Playlist.RepeatMode.OFF;
  }

  // Returns the repeat mode stored by applyRepeatMode, or the default when none is stored.
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
    String name = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    if (name != null) {
      try {
        // A stored name that matches no constant throws and falls through to the default, OFF.
        return Playlist.RepeatMode.valueOf(name);
      }
      catch (IllegalArgumentException exc) {
        // Not a known mode name; the default is used.
      }
    }
    return getDefaultRepeatMode();
  }

  // Returns true if the cached file for the given path exists.
  private boolean isCachedFilePresent(String path) {
    // The cache service maps the stored name to a file path; false when the path is null or empty
    // or no cache service is bound.
    return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
  }

  /**
   * Return true if the supplied html is not the last bad HTML value.
   */
  private boolean isNotLastBadHtml(String html) {
    // A null value counts as bad, so a stream item without a URI never starts a metadata download.
    if (html != null && !html.equals(lastBadHtml))
      return true;
    else
      return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The text is kept in statusText so onSaveInstanceState can carry it across recreation; the view
   * is found lazily and cached, and playEpisode and onStop clear the cache so it is looked up
   * again.
   */
  private void setStatusText(String text) {
    statusText = text;
    if (trackTitleView == null)
      trackTitleView = (TextView) findViewById(R.id.track_title);
    // Set the text in the view.
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Each precondition failure ends with a toast: storage must be mounted, a playlist must exist,
   * the index must be valid, and the item must not be a live stream. Example: a tablet whose phone
   * type is PHONE_TYPE_NONE may set a notification or alarm sound but gets the Wi-Fi toast for a
   * ringtone.
   */
  private void setAsRingtone(int trackIndex, int ringtoneType) {
    // "mounted" is the value Environment reports when external storage is available for reading
    // and writing.
    if ("mounted".equals(Environment.getExternalStorageState())) {
      // Start the SetRingtoneService and let it save the file as a ringtone, notification, or alarm sound.
      if (playlist != null) {
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex))
          audioItem = playlist.getItem(trackIndex);

        if (audioItem != null) {

          // A live stream cannot be used as a ringtone.
          if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
          }

          // Check if the device has phone capability.
          boolean isPhone = true;
          // When no TelephonyManager is returned, the device is treated as a phone.
          TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
          if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            isPhone = false;
          }

          // Only a phone may set the system-wide ringtone.
          if (isPhone || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
            // SetRingtoneService copies and registers the sound; it reports back with the
            // RINGTONE_SET or ERROR broadcasts that SetRingtoneReceiver is registered for.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            startService(intent);
          }
          else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      // The external storage is not available.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Maps a RingtoneManager type to its display name for toasts; setAsRingtone passes only the
   * three types handled here.
   */
  private String getRingtoneTypeName(int ringtoneType) {
    int resourceId;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_ALARM:
        resourceId = R.string.alarm_sound;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        resourceId = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_RINGTONE:
        resourceId = R.string.ringtone;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return getString(resourceId);
  }

  /**
   * Handles the player buttons; each service action is sent as a startService intent built from
   * the bound service's own action strings.
   */
  @Override
  public void onClick(View v) {
    if (v != null) {
      int viewId = v.getId();
      // The playlist is pushed to the service before PLAY so the index refers to this list; with
      // no playlist the index falls back to 0.
      if (viewId == R.id.play) {
        // Play button
        if (audioService != null) {
          // The playlist must be set before starting playback.
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          int index = (playlist != null) ? playlist.getCurrentIndex() : 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
          startService(intent);
          Podcast38583.getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast38583");
        }
      }
      else if (viewId == R.id.pause) {
        // Pause button
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        // Stop button
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        // Previous track button
        if (isPlaylistActive()) {
          // When the service is playing this playlist it moves to the previous track itself;
          // otherwise only the local cursor moves and the list is redrawn so the highlighted row
          // follows.
          Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.previous();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next) {
        // Next track button
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else {
          if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
          String toastMessage = getString(R.string.audio_shuffle_is_on);
        }
        else {
          Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
          String toastMessage = getString(R.string.audio_shuffle_is_off);
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the cycle starts
        // from the saved mode. Example: saved ALL_TRACKS and no playlist yields OFF with the
        // "repeat is off" toast.
        switch (playlist != null ? playlist.repeatMode : getSavedRepeatMode()) {
          case OFF:
            // This was OFF change it to ONE_TRACK
            applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            // This was ONE_TRACK change it to ALL_TRACKS
            applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            // This was ALL_TRACKS change it to OFF
            applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * True only when the service is bound, a playlist exists, and the service holds the same
   * playlist; receivers and transport buttons use it to ignore other playlists.
   */
  private boolean isPlaylistActive() {
    boolean active = false;
    if (audioService != null && playlist != null) {
      active = playlist.isSamePlaylist(audioService.getPlaylist());
    }
    return active;
  }

  /**
   * Before Android 6.0 the write-settings permission is granted at install time, so only newer
   * versions need the runtime check.
   */
  private boolean canWriteSystemSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      // Only required on Marshmallow and higher.
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }

  /**
   * Plays one row: it moves the playlist cursor, sends PLAY with the index and an optional resume
   * position, and binds the service if needed. Nothing is sent when the adapter is missing or the
   * service is not bound yet.
   */
  private void playEpisode(int listIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(listIndex);
    }

    AudioItem episode = null;
    // The item comes from the adapter, so a row index that the adapter cannot resolve plays
    // nothing.
    PodcastListAdapter adapter = (PodcastListAdapter) trackList.getAdapter();
    if (adapter != null) {
      episode = adapter.getItem(listIndex);
    }

    if (episode != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      // Set the dirty flag so the notification gets updated.
      audioService.setAutoPlay(true);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", listIndex);
      if (cacheService != null) {
        // Resume at the saved position.
        int playbackPosition = cacheService.getIndex(episode.uri);
        // The cache's stored index is used as the resume position; negative means none, while a
        // rewound track stores 0 and so restarts from the beginning.
        if (playbackPosition >= 0)
          intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", playbackPosition);
      }

      startService(intent);
      // Dropping the cached view makes the next status text look up the view again.
      trackTitleView = null;

      // Bind to the AudioService (if it has not already been bound).
      if (!audioServiceBound) {
        // The binding reuses the PLAY intent; the starting flag keeps onStart from binding a
        // second time before audioConnection is called.
        audioServiceStarting = true;
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Yields "podcast_event".
   */
  private static String getAnalyticsEventName() {
    return "Podcast".toLowerCase() + "_event";
  }

  /**
   * Each call creates a fresh task and replaces the field, so onStop cancels the most recently
   * started one.
   */
  private void startCacheRefresh() {
    cacheTask = new CacheRefreshTask();
    if (cacheTask != null)
      cacheTask.execute();
  }

  @Override
  public final void onEpisodeClick(int listIndex) {
    if (listIndex < 0) {
      return;
    }
    // CLEAR_TOP reuses an existing episode screen instead of stacking another one.
    Intent intent = new Intent(this, Podcast38583_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", listIndex);
    // The episode screen receives the playlist through the manager's static slot rather than the
    // intent.
    Podcast38583_PlaylistManager.setCurrentPlaylist(playlist);
    AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int listIndex) {
    if (playlist != null && playlist.isValidIndex(listIndex)) {
      AudioItem audioItem = playlist.getItem(listIndex);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (cacheService != null) {
        // First branch: a remote, downloadable track not yet in the cache gets download and stream
        // actions; every other track gets the play, pause, stop, rewind and delete actions of the
        // else branch.
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile() && !cacheService.isInCache(audioItem.uri)) {
          if (allowCacheActions) {
            CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
            // Downloading is offered only when the track is not queued, downloading, downloaded or
            // playing; download-and-play is additionally withheld while it is streaming.
            if (status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING
              && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
              if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
              }
              menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
            }
          }
          // Cancel appears only while a download is actually running.
          if (cacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
            menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
          }
          // Stream is withheld while the track is already streaming, downloading, downloaded or
          // playing.
          CacheItem.CacheStatus status = cacheService.getStatus(audioItem.uri);
          if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
            && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
            menu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
          }
          // Active means this row is the current track of the service's playlist; only then do
          // pause, stop and position-based rewind apply, while inactive rows get rewind when a
          // saved position above 0 exists.
          boolean active = isPlaylistActive() && playlist.isCurrentIndex(listIndex);
          if (active && audioService.isPlaying()) {
            menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
          }
          if (active && (audioService.isPlaying() || audioService.isPaused())) {
            menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getIndex(audioItem.uri) > 0) {
            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
          }
        }
        else {
          boolean active = isPlaylistActive() && playlist.isCurrentIndex(listIndex);
          // Here the playlist's own state decides; Play is offered unless this row is active and
          // Playing. Example: an active paused row shows Play, Stop and, with a position above 0,
          // Rewind.
          AudioService.PlaybackState state = playlist.state;
          if (!active || state != AudioService.PlaybackState.Playing) {
            menu.add(15, listIndex, 0, R.string.audio_context_menu_play);
          }
          if (active) {
            if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
              menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
            }
            if (state != AudioService.PlaybackState.Stopped) {
              menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
            }
            if (audioService != null && audioService.getPosition() > 0) {
              menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
            }
          }
          else if (cacheService.getIndex(audioItem.uri) > 0) {
            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only for tracks whose file is in the cache.
          if (audioItem != null && cacheService.isInCache(audioItem.uri)) {
            menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
          }
        }
      }
      // Share is added for every valid row when sharing is enabled, whether or not the cache
      // service is bound.
      if (shareEnabled) {
        menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * Yields SEQUENTIAL, which onCreate, startPlaylistExpand and PlaylistManagerReceiver copy into
   * each playlist they set up.
   */
  private Playlist.ShuffleMode getPlayOrder() {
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

  @Override
  protected Dialog onCreateDialog(int dialogId) {
    switch (dialogId) {
      case 2: {
        // Track info dialog
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
              // Closing by OK or by cancel clears the flag, so a recreated activity does not
              // reopen the dialog.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
      }
      case 3: {
        // Progress dialog shown while getting the track info
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialogInterface) {
            // Cancelling the progress dialog interrupts the running lookup and clears the item, so
            // saved state no longer reports a lookup in progress.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }
      default:
        return super.onCreateDialog(dialogId);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // The share item is pinned to the toolbar when enabled, and the refresh item is kept only for
    // expandable playlists.
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    // Add the Share action to the App Bar
    if (showShareAction) {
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
    // The refresh item is remembered for the progress animation; a refresh requested before the
    // menu existed is started here.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressActive)
        startRefreshAnimation();
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    // The three-argument super overload belongs to AndromoActivity.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.goto_current_track);
    if (item != null) {
      boolean visible = false;
      if (playlist != null && audioService != null) {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentTrack = playlist.getCurrentIndex();
        // -1 means the playlist has no current track.
        if (isCurrent && currentTrack != -1) {
          visible = true;
        }
      }
      item.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onDelayedAdLoad() {
    // Loads the banner into the same container onCreate used.
    super.onDelayedAdLoad();

    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadAd(this, layout);
  }

  @Override
  protected void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        // Current Track
        boolean isCurrent = false;
        int currentTrack = -1;
        // Both values come from the same check onPrepareOptionsMenu uses, so the toast appears
        // only if the menu was stale.
        if (playlist != null && audioService != null) {
          isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          currentTrack = playlist.getCurrentIndex();
        }
        if (isCurrent && currentTrack != -1) {
          Intent intent = new Intent(this, Podcast38583_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentTrack);
          Podcast38583_PlaylistManager.setCurrentPlaylist(playlist);
          startActivity(intent);
          handled = true;
        }
        else {
          Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
          handled = true;
        }
        break;
      }
      case R.id.shuffle_mode_off: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        break;
      }
      case R.id.shuffle_mode_on: {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        break;
      }
      case R.id.repeat_mode_off: {
        // Turn Repeat Mode Off
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        // Repeat Single Track
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        // Repeat All Tracks
        if (playlist != null) {
          applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.preferences: {
        Intent intent = new Intent(this, PodcastPreferences.class);

        startActivity(intent);
        handled = true;
        break;
      }
      case R.id.refresh: {
        // The scroll position is saved first, because refreshEpisodeList restores it when the
        // expanded playlist arrives.
        savePlaybackPosition();
        // The expansion always starts again from the resource arrays and saves the result
        // afterwards.
        startPlaylistExpand();

        Podcast38583.getAnalyticsEventName();
        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast", "Refresh", "Podcast38583");
        handled = true;
        break;
      }
      case R.id.share: {
        // Create the text message
        String message = "";
        // When the service is active, its now-playing text is used unless it equals the no_track
        // string, and the current item's URI is appended; otherwise the message is built from the
        // playlist's current item.
        if (audioService != null && audioService.isActive()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
            message = getString(R.string.listening_to, title);
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            if (message.length() > 0) message += " ";
            message += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem audioItem = playlist.getCurrentItem();
          message = buildNowPlayingText(audioItem);
        }

        // With nothing else available, the message names the app instead.
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
        }

        // Create the intent.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);

        // Set the desired text in the intent.
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);

        // Invoke the Share action.
        startActivity(sendIntent);
        handled = true;
        break;
      }
    }

    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
    // -1 means no color was extracted, and the previous toolbar color is kept.
    if (backgroundColor != -1)
      toolbarColor = backgroundColor;
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item identifier is the position of the list item.
    int listIndex = item.getItemId();
    // A -1 id does not come from a list row, so it goes straight to super.
    if (listIndex != -1) {
      // The group chooses the action that onCreateItemContextMenu encoded, and the item id is the
      // row it applies to.
      switch (item.getGroupId()) {
        case 1: {
          // Set as Ringtone
          if (ringtoneAllowed) {
            // Groups 1 to 3 each run the two-step permission chain: write settings first if
            // needed, then external storage, before SetRingtoneService is started.
            if (canWriteSystemSettings()) {
              saveToStorageWithPermission(1, listIndex);
            }
            else {
              requestWriteSettingsPermission(1, listIndex);
            }
          }
          break;
        }
        case 2: {
          // Set as Notification sound
          if (notificationAllowed) {
            if (canWriteSystemSettings()) {
              saveToStorageWithPermission(2, listIndex);
            }
            else {
              requestWriteSettingsPermission(2, listIndex);
            }
          }
          break;
        }
        case 3: {
          // Set as Alarm sound
          if (alarmAllowed) {
            if (canWriteSystemSettings()) {
              saveToStorageWithPermission(3, listIndex);
            }
            else {
              requestWriteSettingsPermission(3, listIndex);
            }
          }
          break;
        }
        case 18: {
          // Rewind
          if (audioService != null && playlist != null) {
            // Rewinding the service's current track seeks to 0 and resets its saved position;
            // other tracks only get their saved position reset, which needs a bound cache. The
            // list is redrawn so the time shown updates.
            boolean active = false;
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
              audioService.playerType = 2;
              audioService.setAutoPlay(true);
              audioService.seekTo(0);
              if (cacheService != null) {
                String uri = playlist.getUri(listIndex);
                cacheService.setIndex(uri, 0);
              }
              active = true;
            }
            else {
              if (cacheService != null) {
                String uri = playlist.getUri(listIndex);
                cacheService.setIndex(uri, 0);
                active = true;
              }
            }
            if (active) {
              // Refresh the list so the time indicator will be updated.
              RecyclerView.Adapter adapter = trackList.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 15: {
          // Play the selected track.
          playEpisode(listIndex);
          Podcast38583.getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast38583");
          break;
        }
        case 16: {
          // Pause the selected track
          if (audioService != null && playlist != null) {
            // Pause and stop act only when the row is the service's current track in this
            // playlist; other rows are ignored.
            boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(listIndex) : false;
            if (active) {
              audioService.playerType = 2;
              audioService.setAutoPlay(true);
              Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 17: {
          // Stop the selected track
          if (audioService != null && playlist != null) {
            boolean active = playlist.isSamePlaylist(audioService.getPlaylist()) ? playlist.isCurrentIndex(listIndex) : false;
            if (active) {
              audioService.playerType = 2;
              audioService.setAutoPlay(true);
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          }
          break;
        }
        case 12: {
          // Download the selected track
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(listIndex);
            // Live streams cannot be downloaded, so they are skipped.
            if (audioItem != null && audioItem.isDownloadable()) {
              if (!audioItem.type.isLiveStream()) {
                if (cacheService != null) {
                  // A bound cache downloads directly; otherwise the service is started with a
                  // DOWNLOAD intent carrying the URI and autoplay off.
                  cacheService.download(audioItem.uri, false);
                }
                else { // The cacheService is not bound.
                  Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                  startService(intent);
                }
              }
            }
          }
          break;
        }
        case 11: {
          // Download the selected track, and start playing when it is ready.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null && audioItem.isDownloadable()) {
              if (!audioItem.type.isLiveStream()) {
                int couldNotStartAudioService = R.string.error_unable_to_start_audio_service;

                // This intent will be sent when the track is in the cache.
                int requestCode = RequestCodes.next();
                // The cache fires this PendingIntent once the file is ready, which starts playback
                // of this row through AudioService.
                PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, listIndex, audioItem.title, requestCode);
                if (pendingIntent != null) {
                  if (cacheService != null) {
                    // The unbound path carries the same autoplay request and PendingIntent as
                    // extras.
                    cacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                  }
                  else {
                    // The cacheService is not bound.
                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(intent);
                  }
                  Podcast38583.getAnalyticsEventName();
                  getActivityTitleForAnalytics();
                  Analytics.logEvent("Podcast", "Play", "Podcast38583");
                }
                else {
                  Toast.makeText(this, couldNotStartAudioService, Toast.LENGTH_LONG).show();
                  // Returns at once after the toast, skipping the analytics event.
                  return true;
                }
              }
            }
          }
          break;
        }
        case 13: {
          // Cancel downloading the selected track
          if (playlist != null && cacheService != null) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
              cacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }
        case 19: {
          // Delete the downloaded track from cache.
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
              // The cache later broadcasts DELETED, and AudioCacheServiceReceiver shows a toast
              // when the URI belongs to this playlist.
              if (cacheService != null) {
                cacheService.deleteCachedFile(audioItem.uri);
              }
              else { // The cacheService is not bound.
                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }
        case 14: {
          // Play the selected track as a stream
          playEpisode(listIndex);
          Podcast38583.getAnalyticsEventName();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast38583");
          break;
        }
        case 4: {
          // Shares one row with the same message format as the toolbar, falling back to the app
          // name.
          if (shareEnabled) {
            Intent intent = null;
            String message = "";
            if (playlist != null) {
              AudioItem audioItem = playlist.getItem(listIndex);
              if (audioItem != null) {
                message = buildNowPlayingText(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppUtils.getAppName(this, accentColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null)
              startActivity(intent);
          }
          break;
        }
        case 6: {
          // Track info
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(listIndex);
            if (audioItem != null) {
              boolean isStream = audioItem.type.isLiveStream();
              // Only the item is stored; showDialog(3) runs onPrepareDialog(3), which starts the
              // lookup.
              trackInfoItem = audioItem;
              showDialog(3);
            }
          }
          break;
        }

        default:
          return super.onContextItemSelected(item);
      }
      // true is returned for every handled group, even when a guard skipped the action.
      return true;
    }

    // Reached only for items with the -1 id.
    return super.onContextItemSelected(item);
  }

  private void startRefreshAnimation() {
    // With a menu item present, its action view is expanded to show progress; without one, the
    // request is recorded in refreshProgressActive. Example: called from onCreate, the flag
    // becomes true; onCreateOptionsMenu calls again, finds the item, and the flag becomes false.
    boolean wasActionViewNull = true;
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      wasActionViewNull = false;
    }
    refreshProgressActive = wasActionViewNull;
  }

  private void stopRefreshAnimation() {
    // Collapsing also clears any request recorded while the item was missing.
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshProgressActive = false;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists depend on the manager's saved file, so static playlists skip this.
    if (playlistExpandable) {
      AdManager.onRestart();
      PlaylistStatus status = Podcast38583_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // An EXPANDED status triggers a new expansion, which also saves the result.
        startPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        // 86,400,000 ms is 24 hours, the same limit onCreate uses.
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Called during a configuration change; onPause clears the flag again.
    configChangePending = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle out) {
    // The keys written here must match the reads in onCreate.
    super.onSaveInstanceState(out);
    // Only a pending lookup is saved, so onCreate treats a restored non-null item as an
    // interrupted lookup.
    if (trackInfoItem != null)
      out.putParcelable("GettingTrackInfo", trackInfoItem);
    out.putString("LastBad7Html", lastBadHtml);
    out.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is captured only while the dialog is shown; otherwise the previous value
    // is written below.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        out.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    out.putString("TrackInfoTitle", trackInfoTitle);
    out.putString("TrackInfoAlbum", trackInfoAlbum);
    out.putString("TrackInfoArtist", trackInfoArtist);
    out.putString("TrackInfoYear", trackInfoYear);
    out.putString("TrackInfoShoutcast", trackInfoShoutcast);
    out.putString("TrackInfoDescription", trackInfoDescription);
    out.putBoolean("StartProgressWhenActionReady", refreshProgressActive);
    out.putBoolean("NeedRefreshAction", needRefreshAction);
    out.putBoolean("PlaylistIsExpandable", playlistExpandable);
    out.putString("StatusText", statusText);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected void onPrepareDialog(int dialogId, Dialog dialog) {
    // Case 2 fills the track-info view from the fields; case 3 starts the lookup that will later
    // show case 2.
    super.onPrepareDialog(dialogId, dialog);
    switch (dialogId) {
      case 2: {
        // Track info dialog
        if (showingTrackInfo) {
          // Each section (artist, album, year, server info, description) shows its heading,
          // divider and text only when its value is non-empty, and otherwise hides all three with
          // GONE so no space remains.
          if (trackInfoView != null) {
            TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleView != null) {
              // An empty title is replaced by the "no title" string.
              String title = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                trackInfoTitle :
                getString(R.string.track_has_no_title);
              titleView.setText(title);
            }
            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
              if (artistHeading != null)
                artistHeading.setVisibility(View.VISIBLE);
              if (artistLine != null)
                artistLine.setVisibility(View.VISIBLE);
              if (artistText != null) {
                artistText.setText(trackInfoArtist);
                artistText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (artistHeading != null)
                artistHeading.setVisibility(View.GONE);
              if (artistLine != null)
                artistLine.setVisibility(View.GONE);
              if (artistText != null)
                artistText.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
              if (albumHeading != null)
                albumHeading.setVisibility(View.VISIBLE);
              if (albumLine != null)
                albumLine.setVisibility(View.VISIBLE);
              if (albumText != null) {
                albumText.setText(trackInfoAlbum);
                albumText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (albumHeading != null)
                albumHeading.setVisibility(View.GONE);
              if (albumLine != null)
                albumLine.setVisibility(View.GONE);
              if (albumText != null)
                albumText.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
              if (yearHeading != null)
                yearHeading.setVisibility(View.VISIBLE);
              if (yearLine != null)
                yearLine.setVisibility(View.VISIBLE);
              if (yearText != null) {
                yearText.setText(trackInfoYear);
                yearText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (yearHeading != null)
                yearHeading.setVisibility(View.GONE);
              if (yearLine != null)
                yearLine.setVisibility(View.GONE);
              if (yearText != null)
                yearText.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
              if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.VISIBLE);
              if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.VISIBLE);
              if (shoutcastText != null) {
                shoutcastText.setText(trackInfoShoutcast);
                shoutcastText.setVisibility(View.VISIBLE);
              }
            }
            else {
              if (shoutcastHeading != null)
                shoutcastHeading.setVisibility(View.GONE);
              if (shoutcastLine != null)
                shoutcastLine.setVisibility(View.GONE);
              if (shoutcastText != null)
                shoutcastText.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
              if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.VISIBLE);
              if (descriptionLine != null)
                descriptionLine.setVisibility(View.VISIBLE);
              if (descriptionText != null) {
                descriptionText.setText(trackInfoDescription);
                descriptionText.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                  // Posting waits until layout has run, so scrollTo has content to scroll; the
                  // offset is read when the runnable runs.
                  scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
                }
              }
            }
            else {
              if (descriptionHeading != null)
                descriptionHeading.setVisibility(View.GONE);
              if (descriptionLine != null)
                descriptionLine.setVisibility(View.GONE);
              if (descriptionText != null)
                descriptionText.setVisibility(View.GONE);
            }

          }
        }
        break;
      }
      case 3: {
        // Start getting the track info.
        final AudioItem item = trackInfoItem;
        // A null item, for example after a cancelled lookup, shows an empty dialog 2 through the
        // else branch.
        if (item != null) {
          // Live streams ask the stream server for metadata, assets are read through an
          // AssetFileDescriptor, and other items are read by URI.
          if (item.type.isLiveStream()) {
            // A URI equal to lastBadHtml skips the download and shows the dialog with an empty
            // result.
            if (isNotLastBadHtml(item.uri)) {
              // Download the metadata from the stream server.
              trackInfoItem = item;
              Downloader.DownloadListener listener = new Downloader.DownloadListener() {
                @Override
                public void onDownloaded(DownloadResult result) {
                  showTrackInfo(item, result);
                }
              };
              // The listener calls showTrackInfo, which posts the UI work to the main thread.
              MetadataFetchTask task = new MetadataFetchTask(listener);
              trackInfoTask = task;
              task.execute(new String[]{ item.uri });
            }
            else {
              showTrackInfo(item, DownloadResult.empty());
            }
          }
          else {
            // Keeps the item set while the file metadata task runs.
            trackInfoItem = item;
            TrackInfoCallback callback = new TrackInfoCallback() {
              @Override
              public void onTrackInfo(TrackInfo info) {
                // A null info is a file without readable tags.
                final String artist = info != null ? info.artist : "";
                final String album = info != null ? info.album : "";
                final String year = info != null ? info.year : "";
                // The task references are cleared immediately, before the UI work is posted.
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      trackInfoTitle = item.title;
                      trackInfoShoutcast = "";
                      trackInfoArtist = artist;
                      trackInfoAlbum = album;
                      trackInfoYear = year;
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            };
            // An asset path gets the playlist's folder as a prefix; for example folder "audio" and
            // URI "ep1.mp3" open "audio/ep1.mp3".
            if (item.isAsset()) {
              // Read the metadata from the asset file.
              AssetInfoTask task = new AssetInfoTask(callback);
              trackInfoTask = task;
              try {
                String assetName = item.uri;
                String folder = playlist.folder;
                if (folder != null && !"".equals(folder)) {
                  assetName = folder + "/" + assetName;
                }
                AssetFileDescriptor afd = getAssets().openFd(assetName);
                task.execute(new AssetFileDescriptor[]{ afd });
              }
              catch (IOException exc) {
                // When the asset cannot be opened, the dialog still shows with the title and
                // description only.
                exc.printStackTrace();
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public void run() {
                      removeDialog(3);
                      trackInfoTitle = item.title;
                      trackInfoShoutcast = "";
                      trackInfoArtist = "";
                      trackInfoAlbum = "";
                      trackInfoYear = "";
                      trackInfoDescription = item.description;
                      trackInfoScrollY = 0;
                      showingTrackInfo = true;
                      showDialog(2);
                    }
                  });
                }
              }
            }
            else {
              // Read the metadata from the file.
              StreamInfoTask task = new StreamInfoTask(callback);
              // Non-asset files are read by their URI string.
              trackInfoTask = task;
              String fileName = item.uri;
              task.execute(new String[]{ fileName });
            }
          }
        }
        else {
          // Without an item, every field is emptied so the dialog shows the "no title" text and no
          // sections.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public void run() {
                removeDialog(3);
                trackInfoTitle = "";
                trackInfoShoutcast = "";
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = "";
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * Returns a Boolean telling onPostExecute whether any entry changed; it reads the activity's
   * playlist and audioService fields from the background thread while it runs.
   */
  final class CacheRefreshTask
    extends AsyncTask<Object, Object, Object> {

    // Brings the cache status of the playlist items up to date off the UI thread.

    // The cache service as it was when this task was made, so the scan keeps one reference
    // even if the activity's field is cleared while it runs.
    private final AudioCacheService cacheService = Podcast38583.this.cacheService;

    public CacheRefreshTask() {
    }

    // Returns true if the cached file for the given path exists.
    private boolean isCachedFilePresent(String path) {
      // Uses the task's own cache reference rather than the activity field.
      return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getFilePath(path)).exists();
    }

    @Override
    protected Object doInBackground(Object[] args) {
      boolean changed = false;

      // With no playlist or no cache at start, nothing is scanned and false is returned.
      if (playlist != null && cacheService != null) {
        // When external storage cannot be read, no file counts as present: every keepCached flag
        // is cleared and every DOWNLOADED entry falls back to NONE.
        boolean shouldKeepCached = StorageUtils.isExternalStorageReadable();
        boolean shouldResumeDownloads = StorageUtils.isExternalStorageAvailable();
        // With the service bound, statuses are also aligned with playback; the else branch below
        // only reconciles files.
        if (audioService != null) {
          // The AudioService is bound.
          boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
          // AudioItem.empty() stands in when another playlist is active, so isSameAs below never
          // matches a track from this list.
          AudioItem currentItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
          int size = playlist.size();
          for (int currentIndex = 0; currentIndex < size && !isCancelled(); ++currentIndex) {
            AudioItem audioItem = playlist.getItem(currentIndex);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.isSameAs(currentItem);
              // Entries are only touched when the cache already knows the URI; rows without an
              // entry are left for the playback step below.
              if (cacheService.hasEntry(uri)) {
                CacheItem cached = cacheService.getItem(uri);
                // keepCached without a file loses the flag; DOWNLOADED without keepCached gains
                // the flag if the file exists or drops to NONE if not, and either way counts as a
                // change.
                if (cached.keepCached) {
                  boolean fileExists = shouldKeepCached && isCachedFilePresent(cached.fileName);
                  if (!fileExists) {
                    cacheService.setKeepCached(uri, false);
                    changed = true;
                  }
                }
                else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean fileExists = shouldKeepCached && isCachedFilePresent(cached.fileName);
                  if (fileExists) {
                    cacheService.setKeepCached(uri, true);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheStatus status = cached.status;
                // Queued downloads resume only when storage is available and the track is a
                // downloadable non-stream; PLAYING or STREAMING on any other track is turned into
                // STOPPED.
                if (shouldResumeDownloads && status == CacheItem.CacheStatus.QUEUED) {
                  // Resume downloading a queued item.
                  if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                    cacheService.download(audioItem.uri, false);
                  }
                }
                else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                  && (!isCurrentPlaylist || !isCurrent)) {
                  // Marked as playing, but it is not the current track.
                  cacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                  changed = true;
                }
              }

              // The current track takes its status from the service: STREAMING or PLAYING while
              // playing, PAUSED while paused.
              if (isCurrentPlaylist && isCurrent) {
                // Reflect the current playback state.
                if (audioService.isPlaying()) {
                  if (audioService.isStreaming()) {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.STREAMING);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }
                  changed = true;
                }
                else if (audioService.isPaused()) {
                  cacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // The AudioService is not bound.
          int size = playlist.size();
          // The loop stops early once the task is cancelled, as in the bound branch.
          for (int currentIndex = 0; currentIndex < size && !isCancelled(); ++currentIndex) {
            AudioItem audioItem = playlist.getItem(currentIndex);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (cacheService.hasEntry(uri)) {
                CacheItem cached = cacheService.getItem(uri);
                if (cached.keepCached) {
                  boolean fileExists = shouldKeepCached && isCachedFilePresent(cached.fileName);
                  if (!fileExists) {
                    cacheService.setKeepCached(uri, false);
                    changed = true;
                  }
                }
                else if (cached.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean fileExists = shouldKeepCached && isCachedFilePresent(cached.fileName);
                  if (fileExists) {
                    cacheService.setKeepCached(uri, true);
                  }
                  else {
                    cacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                  }
                  changed = true;
                }
              }
            }
          }
        }
      }

      // The boxed result is unboxed in onPostExecute.
      return new Boolean(changed);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
      // A cancelled task skips the redraw; a change with no adapter is also ignored.
      Boolean updated = (Boolean)result;
      if (!isCancelled()) {
        if (updated && trackList != null) {
          RecyclerView.Adapter adapter = trackList.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
      }
    }
  }

  @Override
  protected void onStart() {
    // Binds both services and registers the receivers; each step is guarded so a repeated onStart
    // does not bind or register twice, and onStop undoes all of them.
    super.onStart();

    // The default play mode is read from preferences on each start.
    playerMode = PodcastPreferences.getDefaultPlayMode(this);

    // Bind to the AudioService.
    if (!audioServiceBound && !audioServiceStarting) {
      // The flag is set before binding so playEpisode does not bind again while the connection is
      // pending.
      audioServiceStarting = true;
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is started as well as bound, so it keeps running after onStop unbinds;
    // BIND_IMPORTANT asks the system to treat it as important to this client.
    if (!cacheServiceBound && !cacheServiceStarted) {
      cacheServiceStarted = true;
      Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(intent);
      bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else if (cacheServiceBound && cacheService != null) {
      // An already bound cache only needs its files selected again.
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.preloadFile("Podcast38583_cache.dat");
    }

    // Start receiving broadcasts from the AudioCacheService
    if (cacheReceiver == null) {
      // The cache receiver handles these seven actions, and each receiver is registered with the
      // local broadcast manager, so only broadcasts sent inside this app arrive.
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      if (cacheReceiver != null)
        localBroadcastManager.registerReceiver(cacheReceiver, filter);
    }

    // The audio receiver drops every message while another playlist is active.
    if (audioServiceReceiver == null) {
      // Handle broadcasts from the audioService
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null)
        localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null)
        localBroadcastManager.registerReceiver(playlistReceiver, filter);
    }
  }

  @Override
  protected void onStop() {
    // Tears down in order: save the playlist, cancel the refresh, unbind audio, detach the cache
    // from the adapter, save and unbind the cache, unregister receivers, then drop cached views.
    super.onStop();

    // The save is skipped while the manager is already saving or expanding.
    if (playlistExpandable && !Podcast38583_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }

    // The task would otherwise keep reading the cache after it is unbound.
    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinding also covers a bind that was started but not yet connected.
    if (audioServiceBound || audioServiceStarting) {
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceStarting = false;
    }

    // The adapter loses the cache before it is unbound, so rows stop reading it.
    PodcastListAdapter adapter = (PodcastListAdapter)trackList.getAdapter();
    if (adapter != null)
      adapter.setCache(null);

    // The cache is saved while the reference is still set; it is cleared just below.
    AudioCacheService.saveCache(this, cacheService);

    // Resetting both flags lets the next onStart start and bind the cache service again.
    if (cacheServiceBound || cacheServiceStarted) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      cacheService = null;
    }

    // Stop receiving broadcasts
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

    // These views are found again after the next start.
    trackTitleView = null;
    seekBar = null;

    stopRefreshAnimation();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Asks the shared checker whether a parent screen is reachable for the "material" theme.
    boolean reachable = parentThemeChecker.isReachable(this, "material");
    return reachable;
  }

  @Override
  protected void onPause() {
    // The list position and playback state are saved on every pause, including before a
    // configuration change.
    super.onPause();
    savePlaybackPosition();
    configChangePending = false;
  }

  private void savePlaybackPosition() {
    // Saves the first fully visible row together with the playlist state and current track in this
    // activity's private preferences; refreshEpisodeList reads "listIndex" back.
    if (layoutManager != null) {
      // NO_POSITION, for example on an empty list, is stored as row 0.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION)
        index = 0;
      SharedPreferences prefs;
      prefs = getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          // The state is stored as its enum name, and currentTrack may be -1 when no track is
          // current.
          if (playlist != null) {
            editor.putString("playerState", playlist.state.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Each tick alternates the time view between visible and invisible; nothing happens until the
   * view has been found.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(
    new Runnable() {
      @Override
      public void run() {
        if (currentTimeView != null) {
          currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
          blinkOn = !blinkOn;
        }
      }
    });

  /**
   * Updates the seek bar and time text, then reposts itself every 1000 ms while the service is
   * playing; it stops when playback stops or no seek bar exists.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          // -1 means the position is unknown: the bar receives -1 and the text shows "0:00".
          int position = audioService.getPosition();
          if (position != -1) {
            // Update the slider position.
            seekBar.setProgress(position);

            // Update the time
            String currentTime = TimeFormatter.formatMillis(position);

            if (currentTimeView == null)
              currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) {
              currentTimeView.setText(currentTime);
            }
          }
          else {
            seekBar.setProgress(position);
            if (currentTimeView == null)
              currentTimeView = (TextView) findViewById(R.id.time_current);
            if (currentTimeView != null) {
              currentTimeView.setText("0:00");
            }
          }

          // Schedule the next update if the service is still playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
          return;
        }
        isLogEnabled();
      }
    }
  };

  private void savePlaylistToFile() {
    // The file name matches the one startPlaylistLoad and startPlaylistExpand use.
    String filename = "Podcast38583_playlist.json";

    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.SAVE", null, this, Podcast38583_PlaylistManager.class);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
    // The manager takes the playlist from its static slot, so it must be set before the SAVE
    // intent starts the service.
    Podcast38583_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void startPlaylistExpand() {
    String filename = "Podcast38583_playlist.json";

    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast38583_PlaylistManager.class);

    // The expander gets the same id, type and modes as the static playlist in onCreate, but no
    // tracks; the manager adds them from the resource ids below.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Podcast38583/" + "podcast_playlist_1015392_57219_38583";
    expander.type = Playlist.PlaylistType.MANUAL;
    expander.shuffleMode = getPlayOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38583_Episode";

    // The empty playlist is handed over through the manager's static slot before the EXPAND intent
    // is sent.
    Podcast38583_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38583_track_files);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38583_track_titles);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38583_track_descriptions);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38583_track_types);
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
    // Saving after expansion lets the next start load the file instead of expanding again.
    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    // Activate the Progress Bar action.
    startRefreshAnimation();
  }

  private void refreshEpisodeList() {
    // Attaches the playlist to the list: the first call creates the adapter, later calls swap the
    // playlist, the saved scroll row is restored, and any pending autoplay is handled.
    if (trackList == null) {
      return;
    }

    if (trackList.getAdapter() == null) {
      trackList.setAdapter(new PodcastListAdapter(
        this,
        this,
        this,
        playlist,
        cacheService,
        R.layout.podcast_list_row_podcast38583));
    }
    else {
      // Update the existing adapter with the new playlist.
      PodcastListAdapter listAdapter = (PodcastListAdapter)trackList.getAdapter();
      if (listAdapter != null) {
        listAdapter.setPlaylist(playlist);
        if (cacheService != null)
          listAdapter.setCache(cacheService);
      }
    }

    // Restore the saved list position.
    SharedPreferences prefs = getPreferences(0);
    // Row 0 is used when no position was saved.
    if (prefs != null) {
      int index = prefs.getInt("listIndex", 0);
      if (layoutManager != null)
        layoutManager.scrollToPosition(index);
    }

    if (playlist != null && audioService != null) {
      // Autoplay runs only when the service is preparing, or paused on a different playlist; the
      // request is cleared either way.
      if (autoPlayTrack >= 0) {
        boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !isActivePlaylist)) {
          // Play the indicated track now.
          playEpisode(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without a pending start there is nothing left to do.
        if (!startPlaybackPending) {
          return;
        }
        boolean isActivePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        if (audioService.isPreparing() || (audioService.isPaused() && !isActivePlaylist)) {
          playEpisode(0);
        }
      }
      // Reached after either branch, so a pending start is attempted at most once.
      startPlaybackPending = false;
    }
  }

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

  public class PlaylistManagerReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // The PlaylistManager has loaded the playlist from file.
        boolean excludeCurrentTrack = false;
        // This check runs before the playlist field is replaced, so it compares the service's
        // playlist with the old list.
        if (audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          excludeCurrentTrack = true;
        }

        // The saved repeat mode and the play order replace whatever the loaded playlist carried.
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlayOrder();

        // getCurrentPlaylist hands over the playlist the manager built. It is
        // checked for null because a broadcast can arrive with nothing pending; in that case the
        // current list is left alone.
        Playlist pending = Podcast38583_PlaylistManager.getCurrentPlaylist();
        if (pending != null) {
          // Installing the new list first means syncPlaylistToService and refreshEpisodeList both
          // work on it.
          playlist = pending;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistToService(playlist);

          // Refresh the list with the new playlist.
          refreshEpisodeList();

          // A loaded playlist is written back to the same file.
          savePlaylistToFile();

          if (excludeCurrentTrack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          isPlaylistLoading();
          isLogEnabled();
          shouldMarkDirty();
          supportInvalidateOptionsMenu();
        }
        return;
      }
      // A missing file is not an error here; the playlist is rebuilt from the resource arrays.
      if ("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The playlist file was not found; expand the playlist instead.
        startPlaylistExpand();
        return;
      }
      if ("com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The PlaylistManager has expanded the playlist.
        boolean excludeCurrentTrack = false;
        if (audioService != null
          && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
          excludeCurrentTrack = true;
        }

        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlayOrder();

        // Same installation as the LOADED case, except the playlist is not saved here, since the
        // expand request already asked the manager to save.
        Playlist pending = Podcast38583_PlaylistManager.getCurrentPlaylist();
        if (pending != null) {
          playlist = pending;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncPlaylistToService(playlist);

          // Refresh the list with the new expanded playlist.
          refreshEpisodeList();

          if (excludeCurrentTrack) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          shouldMarkDirty();
          supportInvalidateOptionsMenu();
        }
        // Deactivate the Progress Bar action.
        stopRefreshAnimation();
        return;
      }
      // The status extra must be a PlaylistStatus name, because valueOf throws for any other text;
      // only ERROR_EXPANDING changes the UI, by stopping the refresh progress.
      if (!"com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
        && "com.E.L.I.lab.dev3939.andapps101.Podcast38583.PlaylistManager.broadcast.ERROR".equals(action)) {
        // PlaylistManager has sent an error status.
        String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
        if (msg != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(msg);
          switch (status) {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              // Deactivate the Progress Bar action.
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }

    // Hands the given playlist to the AudioService, keeping the service's current track.
    private void syncPlaylistToService(Playlist sourceList) {
      // The service always receives the new list, even when its previous playlist is a different
      // one; the checks below only decide which track the new list marks as current.
      if (audioService != null && sourceList != null) {
        Playlist targetList = audioService.getPlaylist();
        // A service without a playlist just receives the new one.
        if (targetList != null) {
          Playlist.ensureLoaded();
          // When the new list's content differs, the service's current track is carried over to
          // its position in the new list.
          if (!targetList.isEqualTo(playlist)) {
            // Different playlists skip the carry-over, and this method then returns without
            // changing the service.
            if (!targetList.isSamePlaylist(sourceList)) {
              return;
            }
            int targetIndex = targetList.getCurrentIndex();
            // Example: the service plays the item at index 3 and the new list has one extra
            // episode at the front; indexOf finds it at 4, and index 4 becomes current. When no
            // item match exists, the search tries the URI, and -1 leaves the index as is.
            if (targetIndex == -1 || !AudioItem.areSame(targetList.getItem(targetIndex), audioService.getCurrentItem())) {
              // Find the service's current item in the new playlist.
              AudioItem currentItem = audioService.getCurrentItem();
              if (currentItem != null) {
                targetIndex = sourceList.indexOf(currentItem);
                if (targetIndex == -1) {
                  targetIndex = sourceList.indexOfUri(currentItem.uri);
                }
              }
              else {
                targetIndex = -1;
              }
            }
            if (sourceList.isValidIndex(targetIndex)) {
              sourceList.setCurrentIndex(targetIndex);
            }
          }
          // The service's playback state is copied so the list shows play and pause correctly.
          sourceList.state = audioService.getState();
        }
        audioService.setPlaylist(sourceList);
        audioService.playerType = 2;
      }
    }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      shouldMarkDirty();
      String action = intent.getAction();

      if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
        // The status of an item in the cache has changed.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        // The whole list is redrawn because the broadcast is handled without identifying a row.
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
        || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
        String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            playlist.indexOfUri(fromUri);
          }
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
        // The toast appears only when the deleted URI is in this playlist.
        String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0) {
          if (playlist != null) {
            int index = playlist.indexOfUri(fromUri);

            if (index != -1) {
              // The deleted item resides in the current playlist.
              Toast.makeText(Podcast38583.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
            }
          }
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
        // The cache service has finished loading a cache file.
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
        if (filename != null) {
          // These are the two names the service connection and onStart select, so only this
          // activity's cache loads trigger a refresh.
          if (filename.equals("audio_cache.dat") || filename.equals("Podcast38583_cache.dat")) {
            startCacheRefresh();

            // Update the view.
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
          }
        }
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
        // Nothing to do here...
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
        // Errors without a message are ignored.
        String msg = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
        if (msg != null && msg.length() > 0) {
          Toast.makeText(Podcast38583.this, msg, Toast.LENGTH_LONG).show();
        }
      }
    }
  }

  public class AudioServiceReceiver
    extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

      String action = intent.getAction();
      if (!isPlaylistActive()) {
        // Ignore messages if this playlist is not active.
        return;
      }

      if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
        String stateDescription = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
        int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
        // Update the view.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        // A state change redraws every row so play indicators follow it.
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
        // The audioService has sent us the current track position.
        if (seekBar != null) {
          // The position is in milliseconds, and 0 is used when the extra is missing.
          int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
          // Update the slider position.
          seekBar.setProgress(position);

          // Update the time
          String currentTime = TimeFormatter.formatMillis(position);

          if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
          if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
          }
          return;
        }
        isLogEnabled();
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        showsNowPlayingText();
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do here.
      }
      else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          // The error becomes the status text, which onSaveInstanceState keeps across recreation.
          setStatusText(errorMessage);
        }
      }
    }
  }
}
