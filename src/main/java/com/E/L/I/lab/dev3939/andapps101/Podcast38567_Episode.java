/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching
 * through two bound services. In onStart the activity takes the playlist from
 * Podcast38567_PlaylistManager, picks the track from earlier state or the TRACK_INDEX extra, binds
 * AudioService and AudioCacheService, and registers three local broadcast receivers; onStop saves
 * the cache, unbinds and unregisters them all. Taps on the play and pause buttons and picks from
 * the options and context menus go to a bound service directly, or, when it is not bound yet, to
 * an intent started with startService. Broadcasts about playback state, position, download
 * progress and cache status come back through the receivers and are filtered to the shown track's
 * URI before they touch the seek bar, status text or menu items. trackIndex, playlist and the two
 * service references are the shared state nearly every method reads, so each method checks them
 * for null or -1 first.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode: isDetailActivity returns true, the toolbar is on, and window
 * colour is left to the superclass because getHandleCustomWindowColor returns false.
 */
public class Podcast38567_Episode extends AndromoActivity {
    /**
     * Ids for the context menu items built in onCreateContextMenu and matched in
     * onContextItemSelected; addMenuItemIfMissing adds them with group 0 and order 0, so they show
     * in the order the branches add them.
     */
    private static final int CONTEXT_MENU_PLAY_WHEN_READY = 11;
    private static final int CONTEXT_MENU_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_STREAM = 14;
    private static final int CONTEXT_MENU_PLAY = 15;
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_REWIND = 18;
    private static final int CONTEXT_MENU_DELETE = 19;

    /**
     * -1 means the index has not been looked up yet; onCreate fills it from
     * AppUtils.getActivityIndex, and showTrack passes it to AppUtils.getActivityName for the
     * analytics event name.
     */
    int podcastIndex = -1;
    /**
     * Index of the shown episode in playlist, or -1 when none is shown. showTrack sets it only
     * after getItem returns an item, onSaveInstanceState stores it under "Track", and
     * getCurrentFileUri, the menus and every "is this the active track" test compare against it.
     */
    private int trackIndex = -1;
    private int tintColor = -536870913;
    /**
     * Background colour taken from onToolbarSwatchReady and painted behind the controls and the
     * episode header.
     */
    private int toolbarColor;
    /**
     * When true the share item is forced into the action bar with its own icon; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;
    /**
     * Static flag read by onPrepareOptionsMenu and onCreateContextMenu; while it is false neither
     * the download items nor the download-and-play context items appear.
     */
    private static boolean downloadEnabled = true;
    /**
     * Starts as STREAM and is replaced in onStart by PodcastPreferences.getDefaultPlayMode, so the
     * play button and the context menu PLAY item follow the user's setting; the STREAM context
     * item ignores it.
     */
    private PlaybackMode playMode = PlaybackMode.STREAM;
    /**
     * Local broadcast manager used for all three receivers, so only broadcasts sent inside this
     * process reach them.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * bindRequested is set just before bindService and audioServiceBound only once
     * onServiceConnected gets a live service; onStart skips binding while either is true, and
     * onStop unbinds when either is true, then clears both.
     */
    private boolean bindRequested;
    private boolean audioServiceBound;

    /**
     * Playlist shown on this screen; it is null until onStart or onNewIntent fetches it, and
     * onServiceConnected may swap it for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Bound service references; null before connection, after onServiceDisconnected and after
     * onStop, so every use is guarded by a null check or by isPlaylistActive or
     * isCurrentTrackActive.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Broadcast receivers created and registered in onStart and unregistered and set back to null
     * in onStop; the null checks keep at most one instance of each registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    /**
     * Same pair of flags as for the audio service, used for the cache service binding.
     */
    private boolean cacheBound;
    private boolean cacheBindRequested;

    /**
     * View references filled lazily by findViewById in the helpers that use them; onStop clears
     * statusText and seekBar, so the next start looks them up again.
     */
    private ProgressBar downloadProgress;
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;

    /**
     * The play and pause buttons sit inside buttonsView; setPlayPauseVisibility keeps exactly one
     * of the two visible and gives buttonsView the listener of the visible one.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * Menu items captured in onCreateOptionsMenu; until the menu exists they are null and the
     * update methods leave them alone.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static NavigationChecker helper = new NavigationChecker();

    /**
     * Posts the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();

    /**
     * Single listener instances, so setPlayPauseVisibility can swap them on buttonsView without
     * allocating new ones.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Renders the episode at index and then syncs the status text, seek bar, menu items and
     * play/pause buttons with whatever the two services report right now. When playlist is null or
     * getItem returns null nothing changes, trackIndex included.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // Set before anything else because getCurrentFileUri, updateMenuItems,
                // updateGotoTrackItem and the state branch below all read the field rather than
                // the argument.
                trackIndex = index;

                String title = item.title;
                String description = item.description;
                String date = "";

                // A parseable date is shown relative to now with minute resolution and abbreviated
                // units; a time 90 minutes earlier falls in the hour range and reads as one hour
                // ago. An unparseable date is shown as stored, and a null or empty one leaves date
                // empty so the date view is hidden.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date now = new Date();
                    if (d != null)
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    else
                        date = item.date;
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(title);

                TextView trackText = (TextView) findViewById(R.id.track_text);
                String yOfX = "";
                if (trackIndex != -1 && playlist != null) {
                    // Shows a one-based position: trackIndex 0 in a 12-item playlist passes 1 and
                    // 12 to the x_of_y string.
                    yOfX = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
                    if (trackText != null) {
                        trackText.setText(yOfX);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else if (trackText != null) {
                    trackText.setVisibility(View.GONE);
                }

                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else if (dateText != null) {
                    dateText.setVisibility(View.GONE);
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description is replaced by the no_description string; an empty string
                    // is shown as it is.
                    description = description == null ? getString(R.string.no_description) : description;
                    descriptionText.setText(description);
                }

                TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);

                String artist = "";

                if (artist != null && artist.length() > 0) {
                    if (artistHeadingText != null)
                        artistHeadingText.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null)
                        artistHeadingText.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Status comes from the cache service first. The download bar is hidden for every
                // status except DOWNLOADING, and also when the cache service is unbound, since the
                // fallback is NONE, so a bar left from a previous track does not linger.
                updateCacheStatus(item.uri);
                if ((audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE) != CacheItem.CacheStatus.DOWNLOADING)
                    hideDownloadProgress();

                // Item duration is in seconds while the seek bar works in milliseconds: 1800 s
                // shows as the total time and sets a maximum of 1,800,000. A zero or negative
                // duration leaves the previous total and maximum in place.
                if (item.duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(item.duration));
                    if (getSeekBar() != null)
                        seekBar.setMax(item.duration * 1000);
                }

                // The stored position is applied after the max, so it is not clamped.
                updateProgressFromCache(item.uri);

                // Menu items depend on trackIndex and the cache status just shown, so they are
                // refreshed after both.
                updateGotoTrackItem();
                updateMenuItems();

                // Applies the service's present state the way AudioServiceReceiver does for a
                // STATE_CHANGED broadcast, so a newly shown track is right without waiting for the
                // next broadcast.
                if (audioService != null) {
                    setPlayPauseVisibility(audioService.isPlaying());

                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        // resolveCacheStatus prefers the cache's own status for the file; PLAYING
                        // is only the fallback when the cache reports NONE or is unbound.
                        setStatusState(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (state == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem i = playlist.getItem(trackIndex);
                            if (i != null) {
                                if (i.isDownloadable() && (audioCacheService == null || !audioCacheService.isInCache(i.uri)))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }

                getActivityTitleForAnalytics();
                // Logged on every showTrack call, including the calls made from onStart and from
                // TRACK_CHANGED broadcasts.
                Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, podcastIndex) + ")", "Show Track", title);
            }
        }
    }

    /**
     * Shows the "go to current track" item when the service is bound, a track is shown, the
     * service holds this playlist, and the playlist's current index differs from the shown one.
     * The menu is invalidated only when visibility actually flips, so repeated calls do not
     * rebuild it.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean showGotoTrackItem = audioService != null && trackIndex != -1 && isPlaylistActive()
                    && !(playlist != null && playlist.getCurrentIndex() == trackIndex);
            if (visible != showGotoTrackItem) {
                gotoTrackItem.setVisible(showGotoTrackItem);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Keeps the download, cancel and delete items in line with the cache status of the shown file
     * between menu preparations, and invalidates the menu only when some item changed. Here cancel
     * appears only for DOWNLOADING, while onPrepareOptionsMenu also shows it for QUEUED.
     */
    private void updateMenuItems() {
        if (audioCacheService != null && playlist != null) {
            int updateRequired = 0;
            String fileName = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = false;
            // True when the item can be downloaded at all and no copy is in the cache yet; it is
            // the base test for both download and cancel.
            if (item != null)
                isDownloadable = item.isDownloadable() && !audioCacheService.isInCache(fileName);

            if (downloadItem != null) {
                // Also requires a status other than QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, so
                // download is not offered twice for the same file.
                boolean showDownloadItem = isDownloadable && isDownloadable(fileName);
                if (downloadItem.isVisible() != showDownloadItem) {
                    downloadItem.setVisible(showDownloadItem);
                    updateRequired = 1;
                }
            }

            if (cancelDownloadItem != null) {
                boolean showCancelDownloadItem = (isDownloadable && audioCacheService != null && audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING);
                if (cancelDownloadItem.isVisible() != showCancelDownloadItem) {
                    cancelDownloadItem.setVisible(showCancelDownloadItem);
                    updateRequired = 1;
                }
            }

            if (deleteItem != null) {
                // Delete needs a downloadable item whose file is already cached, and does not
                // depend on the download test above.
                boolean showDeleteItem = item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFileUri());
                if (deleteItem.isVisible() != showDeleteItem) {
                    deleteItem.setVisible(showDeleteItem);
                    updateRequired = 1;
                }
            }

            if (updateRequired != 0)
                supportInvalidateOptionsMenu();
        } else {
            boolean updateRequired = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updateRequired = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updateRequired = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updateRequired = true;
            }

            if (updateRequired)
                supportInvalidateOptionsMenu();
        }
    }

    private void refreshPlaybackUi() {
        // Looked up again on each call because onStop sets seekBar to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean sameTrack = (audioService.currentIndex == trackIndex);

            // Live values are used only when the service is prepared on this playlist and this
            // track; otherwise the stored resume index from the cache is shown.
            if (audioService.isPrepared() && (samePlaylist && sameTrack)) {
                // Duration from the service is in milliseconds and replaces the maximum that
                // showTrack derived from the item's seconds.
                seekBar.setMax(audioService.getDuration());

                int seekPosition = audioService.getPosition();
                if (seekPosition > 0) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int totalTime = audioService.getDuration();
                if (totalTime > 0)
                    setTotalTime(TimeFormatter.formatMillis(totalTime));
                else
                    setTotalTime("0:00");

                // Starts the one-second progressUpdater loop, which posts itself again for as long
                // as the service keeps playing.
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            } else {
                AudioItem item = null;
                if (playlist != null)
                    item = playlist.getItem(trackIndex);

                if (audioCacheService != null && item != null) {
                    int cacheIndex = audioCacheService.getIndex(item.uri);
                    // A stored index of 65000 sets progress to 65000 and shows that time; zero or
                    // a negative index shows the start.
                    if (cacheIndex > 0) {
                        seekBar.setProgress(cacheIndex);
                        setCurrentTime(TimeFormatter.formatMillis(cacheIndex));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // With no cache service or no item the bar goes back to zero while the
                    // current-time text keeps its previous value.
                    seekBar.setProgress(0);
                }
            }

            // A new listener replaces the old one on each call. Only drags by the user act: the
            // service seeks only when it is on this playlist and track, but the time text and the
            // cached resume index always follow, so a later play starts from the dragged spot,
            // since startPlayback reads the seek bar.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean selected = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());

                        if (selected && audioService.currentIndex == trackIndex)
                            audioService.seekTo(progress);

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (audioCacheService != null)
                            audioCacheService.setIndex(getCurrentFileUri(), progress);
                    }
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only while the service is playing this exact track on this
            // playlist.
            boolean isCurrentFile = audioService.isPlaying() && samePlaylist && sameTrack;
            setPlayPauseVisibility(isCurrentFile);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the in-content ad into the same layout onCreate already filled.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared NavigationChecker with the "material" key.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True when the service is bound and holds this playlist, whatever track it is on; rewind and
     * stop need only this.
     */
    private boolean isPlaylistActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Narrower than isPlaylistActive: the service must also be on the shown track; pause and
     * seek-bar updates need this.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);
    }

    @Override
    protected void onDestroy() {
        // Stops the blink timer before the views go away so its callback no longer touches
        // currentTimeText.
        stopBlinking();
        super.onDestroy();
    }

    /**
     * Handles a new launch while this activity is reused. setIntent makes later getIntent calls
     * see the new extras; the playlist is replaced only when the manager has one, and a track is
     * shown only when TRACK_INDEX is present. The local trackIndex shadows the field.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist newGridList = Podcast38567_PlaylistManager.getCurrentPlaylist();
            if (newGridList != null)
                playlist = newGridList;

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1)
                showTrack(trackIndex);
        }
    }

    /**
     * Items that build an intent break out of the switch and share the startActivity call at the
     * end; every other case returns on its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            // Jumps to the playlist's current index; a toast explains when there is no current
            // track (-1) or no playlist at all.
            case R.id.goto_current_track: {
                int trackIndex = -1;
                int messageId;

                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }

                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            // Acts only when the service holds this playlist. The resume index is reset for the
            // playlist's current item, which may differ from the shown one, and the seek bar is
            // reset only when the shown track is the one playing.
            case R.id.rewind: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            audioCacheService.setIndex(item1.uri, 0);
                    }

                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case R.id.stop: {
                if (isPlaylistActive()) {
                    // Sent as a started-service intent rather than a call on the bound service.
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }
            // Builds the share text as title, then artist, album and date in parentheses, then the
            // URI. With artist "A", no album and a parseable date this gives "Title (A, date)
            // uri". An unparseable date alone still leaves the empty parentheses "Title () uri".
            case R.id.share: {
                String groupTitle = getTitle().toString();
                String trackTitle = "";

                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        trackTitle = item1.title;
                        String author = item1.artist;
                        String album = item1.album;
                        String date = item1.date;
                        Date d;

                        boolean haveAuthor = (author != null && author.length() > 0);
                        boolean haveAlbum = (album != null && album.length() > 0);
                        boolean havePubDate = (date != null && date.length() > 0);

                        if (haveAuthor || haveAlbum || havePubDate) {
                            trackTitle += " (";
                            if (haveAuthor) {
                                trackTitle += author;
                                if (haveAlbum)
                                    trackTitle += ", " + album;
                                if (havePubDate) {
                                    d = DateParser.parse(date);
                                    if (d != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (haveAlbum) {
                                trackTitle += album;
                                if (havePubDate) {
                                    d = DateParser.parse(date);
                                    if (d != null)
                                        trackTitle += ", " + DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            } else if (havePubDate) {
                                d = DateParser.parse(date);
                                if (d != null)
                                    trackTitle += DateUtils.formatDateTime(this, d.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                            trackTitle += ")";
                        }
                        trackTitle += " ";
                        trackTitle += item1.uri;
                    }
                    // Runs whenever a playlist exists, so if getItem returns null the empty
                    // trackTitle replaces the activity title.
                    groupTitle = trackTitle;
                }

                // A plain-text ACTION_SEND started directly by startActivity below; the text is
                // formatted through the listening_to string.
                intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");

                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, groupTitle));
                break;
            }
            case R.id.delete: {
                // Calls the bound cache service when possible, otherwise asks it through a DELETE
                // intent carrying the file URI; the result arrives later as a DELETED broadcast.
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            }
            case R.id.download: {
                // The false argument and the AUTOPLAY false extra both ask for a download without
                // playback afterwards.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }
            case R.id.cancel_download: {
                // Cancel works only through the bound service; with none bound the item does
                // nothing.
                if (audioCacheService != null)
                    audioCacheService.cancelDownload(getCurrentFileUri());

                return true;
            }
            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                break;
            }
            default:
                return super.onOptionsItemSelected(item);
        }

        startActivity(intent);
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps references to the items that later updates toggle; they stay valid until the menu
        // is recreated.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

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

        // Finishes through the superclass overload that takes the inflater and true.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean playlistEqual;
        int currentTrack;

        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                playlistEqual = playlist.isSamePlaylist(audioService.getPlaylist());
                currentTrack = playlist.getCurrentIndex();
                // "Go to current track" needs the service on this playlist, a current track (-1
                // means none) and a current track other than the shown one.
                gotoTrackItem.setVisible(playlistEqual && (currentTrack != -1) && currentTrack != trackIndex);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        // Download items appear only while downloads are enabled and the cache service and
        // playlist are both available; otherwise all three are hidden.
        if (downloadEnabled && audioCacheService != null && playlist != null) {
            String fileName = getCurrentFileUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = false;
            if (item != null)
                isDownloadable = item.isDownloadable() && !audioCacheService.isInCache(fileName);

            if (downloadItem != null)
                downloadItem.setVisible(isDownloadable && isDownloadable(fileName));
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fileName));
            if (deleteItem != null)
                deleteItem.setVisible(item != null && item.isDownloadable() && audioCacheService.isInCache(getCurrentFileUri()));
        } else {
            if (downloadItem != null)
                downloadItem.setVisible(false);
            if (cancelDownloadItem != null)
                cancelDownloadItem.setVisible(false);
            if (deleteItem != null)
                deleteItem.setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate, so a recreated screen shows the same episode once onStart has the
        // playlist.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Adds the item only when no item with that id is in the menu, so no id appears twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int titleId) {
        if (menu.findItem(itemId) == null)
            menu.add(0, itemId, 0, titleId);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null && item.isDownloadable() && !audioCacheService.isInCache(getCurrentFileUri())) {
                // Download and download-and-play need downloads enabled and a status outside
                // QUEUED, DOWNLOADING, DOWNLOADED and PLAYING.
                if (downloadEnabled && isDownloadable(getCurrentFileUri())) {
                    addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY_WHEN_READY, R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentFileUri()))
                    addMenuItemIfMissing(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

                String file = getCurrentFileUri();
                boolean enableStream = false;

                if (audioCacheService != null) {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(file);
                    // Streaming is offered only when the file is not already streaming,
                    // downloading, downloaded, playing or paused.
                    if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED)
                        enableStream = true;
                }

                if (enableStream)
                    addMenuItemIfMissing(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);

                if (isCurrentTrackActive() && audioService.isPlaying())
                    addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);

                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                    addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
            } else {
                // With no service bound isCurrentTrackActive returns false, so the condition is
                // decided before audioService.isPlaying would be called, and PLAY is added.
                if (audioService == null) {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                } else {
                    if (!isCurrentTrackActive() || !audioService.isPlaying())
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
                    if (isCurrentTrackActive() && audioService.isPlaying())
                        addMenuItemIfMissing(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
                        addMenuItemIfMissing(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
                }
            }

            // Rewind appears only when the seek bar shows a position past the start.
            if (seekBar != null && seekBar.getProgress() > 0)
                addMenuItemIfMissing(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

            // Delete appears whenever a cached copy exists, whichever branch ran above.
            if (audioCacheService.isInCache(getCurrentFileUri()))
                addMenuItemIfMissing(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case CONTEXT_MENU_PLAY: {
                // Uses the preferred play mode, whereas the STREAM item below always streams.
                startPlayback(playMode);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38567");
                return true;
            }
            case CONTEXT_MENU_PLAY_WHEN_READY: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // A fresh request code gives this PendingIntent its own identity, so one
                        // for another episode does not overwrite it.
                        int requestId = RequestCodes.next();
                        // The pending intent is handed to the cache service so playback of this
                        // track starts once the download completes.
                        PendingIntent pendingIntent = Podcast38567.createPlayPendingIntent(this, playlist, trackIndex, item1.title, requestId);

                        if (audioCacheService != null) {
                            audioCacheService.startDownload(getCurrentFileUri(), false, true, pendingIntent);
                        } else {
                            intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
                            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(intent);
                        }

                        getActivityTitleForAnalytics();
                        Analytics.logEvent("Podcast Episode", "Play", "Podcast38567");
                    }
                }
                return true;
            }
            case CONTEXT_MENU_STREAM: {
                startPlayback(PlaybackMode.STREAM);
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast Episode", "Play", "Podcast38567");
                return true;
            }
            case CONTEXT_MENU_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUri(), false);
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }
            case CONTEXT_MENU_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUri());
                }

                return true;
            }
            case CONTEXT_MENU_PAUSE: {
                // Checked again here because playback may have moved to another track since the
                // menu was built.
                if (isCurrentTrackActive())
                    pausePlayback();

                return true;
            }
            case CONTEXT_MENU_STOP: {
                if (isPlaylistActive()) {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }
            case CONTEXT_MENU_REWIND: {
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (audioCacheService != null && playlist != null) {
                        AudioItem item1 = playlist.getCurrentItem();
                        if (item1 != null)
                            audioCacheService.setIndex(item1.uri, 0);
                    }

                    // Resets the seek bar only when the shown track is the active one, as in the
                    // options-menu rewind.
                    SeekBar sb = getSeekBar();
                    if (sb != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }
            case CONTEXT_MENU_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentFileUri());
                } else {
                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
                    startService(intent);
                }

                return true;
            }
        }

        // Ids not handled here, including the options-menu ids, go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void setContentView() {
        // Layout holding the episode header, the controls stub and the ad layout.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up views and listeners only; the playlist, the services and the receivers are
        // handled in onStart, which runs after this.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38567_activity_title);

        // The controls stub is filled with the episode_controls layout; with NO_ID as the inflated
        // id the inflated view keeps its own id, and the stub is hidden if nothing was inflated.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering the buttons for the context menu makes a long press open the menu built
            // in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            registerForContextMenu(buttonsView);

        if (podcastIndex == -1)
            podcastIndex = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38567");

        // The restored trackIndex is kept so onStart shows that track instead of the one in the
        // launch intent.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1)
                showTrack(trackIndex);
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast38567_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyTintColor to take the colour from the toolbar theme.
        applyTintColor(-1);
    }

    /**
     * Lazily finds the seek bar and keeps it until onStop clears the field; returns null when the
     * layout has none.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    @Override
    protected void onStart() {
        // Order matters: the track is shown before the services are bound, so its first render has
        // no service state, and the connection callbacks fill that in when they arrive.
        super.onStart();

        // Reuses a playlist kept from before; otherwise takes the manager's current one.
        if (playlist == null)
            playlist = Podcast38567_PlaylistManager.getCurrentPlaylist();

        int trackIndex;

        if (playlist != null) {
            // A track already chosen, whether restored or shown before a stop, wins over the
            // launch intent's TRACK_INDEX.
            if (this.trackIndex != -1) {
                trackIndex = this.trackIndex;
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1)
                        showTrack(trackIndex);
                }
            }
        }

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Binds only once per start; onStop clears both flags so the next start binds again.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;

            Intent audioServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
            // The same player type value 2 is set wherever this screen hands the service a
            // playlist, and onServiceConnected and AudioServiceReceiver filter on it.
            audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;

            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so downloads can go on after onStop
            // unbinds.
            startService(serviceIntent);

            bindService(serviceIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // When a cache binding is still in place, the cache files are selected again as
            // onServiceConnected would do.
            if (cacheBound && audioCacheService != null) {
                // These two cache file names are also the only ones AudioCacheServiceReceiver
                // accepts in LOADED broadcasts.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.preloadFile("Podcast38567_cache.dat");
            }
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts; each is checked against the shown track inside
            // AudioServiceReceiver.
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (fileDownloaderReceiver == null) {
            // The DOWNLOADED action is registered but FileDownloaderReceiver handles only
            // PROGRESS, CANCELLED and ERROR.
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null)
                broadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
        }

        if (audioCacheServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                broadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
        }

        // While the audio service is not yet bound this only finds the seek bar again;
        // onServiceConnected calls it once more with the live service.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the cache before the reference to the service is dropped below.
        AudioCacheService.saveCache(this, audioCacheService);

        // Unbinds even when only the request was made, so a bind that has not connected yet is
        // still released.
        if (audioServiceBound || bindRequested) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            broadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Cleared so the next start finds these views again instead of keeping references from
        // before the stop.
        statusText = null;
        seekBar = null;
    }

    /**
     * Starts the blink only once currentTimeText has been found, and makes the text visible first.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void stopBlinking() {
        if (blinker != null)
            blinker.stop();
    }

    /**
     * Resets both the bar and the current-time text; setCurrentTime runs even when no seek bar
     * exists.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) seekBar.setProgress(0);

        setCurrentTime("0:00");
    }

    /**
     * Finds the current-time view on first use and keeps it; does nothing when the layout has no
     * such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);

        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);

        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Finds the download bar on first use and hides it; the PROGRESS handler shows it again.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null)
            downloadProgress.setVisibility(View.GONE);
    }

    /**
     * Applies only a positive stored index, so a track with no saved position keeps whatever the
     * seek bar shows.
     */
    private void updateProgressFromCache(String fileName) {
        if (audioCacheService != null) {
            int cacheIndex = audioCacheService.getIndex(fileName);
            if (cacheIndex > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(cacheIndex);
                    setCurrentTime(TimeFormatter.formatMillis(cacheIndex));
                }
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, leaving the previous status text.
     */
    private void updateCacheStatus(String fileName) {
        if (audioCacheService != null) {
            setStatusState(audioCacheService.getStatus(fileName));
        }
    }

    /**
     * Shows pause while playing and play otherwise, and taps anywhere on the buttons container
     * trigger whichever action is visible.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);

        if (buttonsView != null)
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);

        if (playButton != null)
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

        if (pauseButton != null)
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }

    private void applyTintColor(int color) {
        // -1 means use the toolbar theme's text colour; when the theme attribute is missing (0)
        // tintColor keeps its previous value.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context themeResource = ThemeUtils.createThemedContext(this, toolbarTheme);
                tintColor = ThemeUtils.getTextColor(themeResource);
            }
        } else {
            tintColor = color;
        }

        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(+tintColor);
        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null)
            textView.setTextColor(+tintColor);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(+tintColor);

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) textView.setTextColor(+tintColor);

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) textView.setTextColor(+tintColor);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 leaves the backgrounds alone, but the text colour is still applied below,
        // and a text colour of -1 falls back to the theme colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);

            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }

        applyTintColor(textColor);
    }

    /**
     * Playback path depends on the item. Local items, items with a local copy and live streams are
     * played directly. A remote item that is downloadable but not cacheable needs the cache service. It
     * plays from the cache if it is there, streams in STREAM mode, and otherwise starts a download
     * with autoplay. The current seek bar value goes along as SEEK_TO and is also stored as the
     * item's resume index.
     */
    private void startPlayback(PlaybackMode playMode) {
        // Each play path ends in setStatusState and startAudioService; the download path instead
        // relies on the cache service to start playback.
        String fileName;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                if (audioService != null) {
                    // The service gets this playlist and autoplay before the PLAY intent is sent,
                    // so the TRACK_INDEX extra refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                AudioItem item = playlist.getItem(trackIndex);
                if (item != null) {
                    if (!item.isLocalFile() && !item.isAsset() && !item.isLiveStream()) {
                        if (!item.isLiveStream() && item.isDownloadable()) {
                            // A downloadable item cannot be played without the cache service, so a
                            // toast explains and nothing starts.
                            if (audioCacheService == null) {
                                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                                return;
                            }

                            if (audioCacheService.isInCache(item.uri)) {
                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

                                // The seek bar's position becomes both the SEEK_TO extra and the
                                // stored resume index, so the two agree when playback starts.
                                int pos = getSeekPosition();
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", pos);
                                audioCacheService.setIndex(item.uri, pos);

                                CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                                // A cached file the service is already streaming keeps the
                                // STREAMING label instead of PLAYING.
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming())
                                    status = CacheItem.CacheStatus.STREAMING;
                                setStatusState(status);

                                startAudioService(intent);
                            } else {
                                if (playMode == PlaybackMode.STREAM) {
                                    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                                    int pos = getSeekPosition();
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", pos);
                                    audioCacheService.setIndex(item.uri, pos);

                                    CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
                                    // PLAYING only when the service is already playing this same
                                    // file from the cache; any other case shows STREAMING.
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache())
                                        status = CacheItem.CacheStatus.PLAYING;
                                    else
                                        status = CacheItem.CacheStatus.STREAMING;

                                    setStatusState(status);

                                    startAudioService(intent);
                                } else {
                                    // Download is started only when the cache status allows it,
                                    // the URI is not empty and external storage is available; each
                                    // failure is reported by a toast.
                                    if (isDownloadable(item.uri)) {
                                        fileName = item.uri;
                                        if (fileName != null && fileName.length() > 0) {
                                            if (StorageUtils.isExternalStorageAvailable()) {
                                                // The resume index is stored before the download so
                                                // playback after it starts from the seek bar's
                                                // position.
                                                audioCacheService.setIndex(item.uri, getSeekPosition());

                                                if (!audioCacheService.download(fileName, true)) {
                                                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                                }
                                            } else {
                                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Local files, assets and live streams skip the cache checks and play
                        // directly; the cache keeps their resume index only when it is bound.
                        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                        int pos = getSeekPosition();
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", pos);
                        if (audioCacheService != null)
                            audioCacheService.setIndex(item.uri, pos);

                        setStatusState(CacheItem.CacheStatus.PLAYING);

                        startAudioService(intent);
                    }
                }
            }
        }
    }

    /**
     * Pauses only when the service is on this playlist and track; the cache status is marked
     * PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean selected = playlist.isSamePlaylist(audioService.getPlaylist());

            if (selected && audioService.currentIndex == trackIndex) {
                if (audioCacheService != null)
                    audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

                startService(new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Returns the seek bar's progress in milliseconds, or 0 when the layout has no seek bar.
     */
    private int getSeekPosition() {
        int pos = 0;

        if (getSeekBar() != null)
            pos = seekBar.getProgress();

        return pos;
    }

    /**
     * Started as well as bound so playback goes on after this screen unbinds; when already bound,
     * the UI is refreshed at once instead of waiting for a connection.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!audioServiceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * True for QUEUED or DOWNLOADING; false when the cache service is unbound.
     */
    private boolean isQueuedOrDownloading(String fileName) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
                return true;
        }

        return false;
    }

    /**
     * False while the cache service is unbound; otherwise any status except QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING allows a download, so NONE, CANCELLED, ERROR and PAUSED all pass.
     */
    private boolean isDownloadable(String fileName) {
        if (audioCacheService == null)
            return false;

        CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
        return status != CacheItem.CacheStatus.QUEUED && status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING;
    }

    /**
     * Null and empty names never match, so when getCurrentFileUri returns an empty string no
     * broadcast is taken as being about the shown file.
     */
    private boolean isCurrentFile(String fileName) {
        return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
    }

    /**
     * STOPPED and READY clear the status line; every other status shows its label.
     */
    private void setStatusState(CacheItem.CacheStatus statusCode) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (statusCode != CacheItem.CacheStatus.STOPPED && statusCode != CacheItem.CacheStatus.READY) {
                statusText.setText(statusCode.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    private void setStatusMessage(String message) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Returns the shown item's URI, or an empty string when there is no playlist or no item at
     * trackIndex.
     */
    private String getCurrentFileUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null)
                return item.uri;
        }

        return "";
    }

    /**
     * A real cache status wins over the default: a downloaded file that starts playing shows
     * DOWNLOADED, while NONE or an unbound cache gives PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String file, CacheItem.CacheStatus defaultState) {
        CacheItem.CacheStatus currentStatus = CacheItem.CacheStatus.NONE;

        if (audioCacheService != null)
            currentStatus = audioCacheService.getStatus(file);

        if (currentStatus != CacheItem.CacheStatus.NONE)
            return currentStatus;
        else
            return defaultState;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38567_activity_title);
    }

    /**
     * Runs on the main thread through seekBar.postDelayed. It updates only while the service is on
     * this playlist and track, and it stops posting itself once playback stops, the service
     * unbinds, or onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean samePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));

                boolean sameTrack = (audioService.currentIndex == trackIndex);

                if (samePlaylist && sameTrack) {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition > 0) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Reconciles the activity's playlist with the service's once the binding connects.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service comes from the binder's serviceReference; when that yields null the
            // connection is ignored and the binding is not marked as bound.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            if (audioService == null)
                return;

            audioServiceBound = true;
            refreshPlaybackUi();

            if (playlist != null) {
                Playlist newGridList = audioService.getPlaylist();
                // Same playlist: the service's instance is adopted so both share current index and
                // state. Different playlist: the service gets this one only when it is not
                // preparing, playing or paused. An empty or missing service playlist is always
                // replaced.
                if (newGridList != null && newGridList.size() != 0) {
                    if (playlist.isSamePlaylist(newGridList)) {
                        playlist = newGridList;
                    } else {
                        if (newGridList.state != AudioService.PlaybackState.Preparing && newGridList.state != AudioService.PlaybackState.Playing && newGridList.state != AudioService.PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the service is paused on the shown track, the blink is stopped to match
                    // the Paused handling elsewhere.
                    if (playlist.getCurrentIndex() == trackIndex && audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null && item.isSameAs(audioService.getCurrentItem()))
                            stopBlinking();
                    }
                }

            } else {
                // With no playlist of its own, the screen adopts the service's playlist only if it
                // has player type 2 and belongs to this class, by an equal owner class name or a
                // name containing the owner name, and then shows its current track.
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() > 0) {
                    if (audioService.playerType == 2) {
                        String className2 = getClass().getName();

                        if (className2.equals(currentPlaylist.ownerClassName) || className2.contains(currentPlaylist.ownerName)) {
                            playlist = currentPlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // The reference is cleared but bindRequested stays true, so onStart does not bind again
        // while the binding is still held.
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * On connection, selects the cache files and fills status, resume position and menu items for
     * the shown track.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            // Marked bound even when the reference is null, so onStop still unbinds.
            cacheBound = true;

            if (audioCacheService != null) {

                audioCacheService.setCurrentFile("audio_cache.dat");

                audioCacheService.preloadFile("Podcast38567_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateCacheStatus(item.uri);

                        boolean match = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex);

                        // When the service is on this track its live position is shown instead, so
                        // the stored index is not applied over it.
                        if (!match) updateProgressFromCache(item.uri);

                    }
                    updateMenuItems();
                }
            }

        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Routes playback broadcasts by action; each branch checks that the broadcast concerns the
         * shown track before changing views.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

                // State changes count only for player type 2 and only when the playlist's current
                // item is the shown track and matches the broadcast item; any other case puts the
                // screen back to a not-playing look.
                if (playerType == 2 && playlist != null && audioItem != null && playlist.getCurrentIndex() == trackIndex && audioItem.isSameAs(playlist.getCurrentItem())) {
                    // The STATE extra must hold a PlaybackState constant name; valueOf throws for
                    // an unknown name or a null.
                    AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(state);
                    setPlayPauseVisibility(newState == AudioService.PlaybackState.Playing);

                    if (newState == AudioService.PlaybackState.Playing) {
                        refreshPlaybackUi();
                        startBlinking();
                        setStatusState(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
                    } else if (newState == AudioService.PlaybackState.Paused) {
                        stopBlinking();
                        setStatusState(CacheItem.CacheStatus.PAUSED);
                    } else if (newState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        startBlinking();
                        setStatusState(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
                    } else if (newState == AudioService.PlaybackState.Preparing) {
                        startBlinking();

                        if (playlist != null) {
                            AudioItem i = playlist.getItem(trackIndex);
                            if (i != null) {
                                if (i.isDownloadable() && (audioCacheService == null || !audioCacheService.isInCache(i.uri)))
                                    setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }

                    // Only a change to Playing refreshes the "go to current track" item.
                    newState = AudioService.PlaybackState.valueOf(state);
                    if (newState == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    startBlinking();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

                // Positions for other files are ignored; for the shown file the seek bar, the time
                // text and the stored resume index all follow the service.
                if (isCurrentFile(file)) {
                    int pos = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.formatMillis(pos));
                    }

                    if (audioCacheService != null) audioCacheService.setIndex(file, pos);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now-playing text is not shown on this screen.
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrack = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
                // Follows the service to its new track, but only while the service holds this
                // playlist.
                if (newTrack != trackIndex && isPlaylistActive())
                    showTrack(newTrack);
            } else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the service is bound.
                if (audioService != null) {
                    setStatusState(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Download progress and outcome for the shown file only; other URIs are ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    long bytesRead = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0L);

                    // With a known total, the text shows bytes read of total and the bar uses the
                    // same conversion for both numbers, so once bytes read equal the total the bar
                    // hides itself. With no total, only the bytes read are shown.
                    if (totalBytes > 0L) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, bytesRead, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int iNumBytes = TimeFormatter.toProgressUnits(bytesRead);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(iNumBytes);
                            downloadProgress.setVisibility(iNumBytes < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatSize(context, bytesRead, context.getString(R.string.downloading_x_bytesize)));
                    }

                    // Refreshed on every progress tick so the cancel item follows the download.
                    updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);

                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String errorString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    // A supplied error message is shown in the error_message format; without one
                    // the generic ERROR label is used.
                    if (errorString != null && errorString.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorString));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Cache service broadcasts; every branch except LOADED checks that the URI or file is the
         * shown one.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                // Only loads of the two cache files selected in cacheServiceConnection refresh the
                // menu.
                if (cacheFile != null && (cacheFile.equals("audio_cache.dat") || cacheFile.equals("Podcast38567_cache.dat"))) {
                    updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri()))
                    updateMenuItems();
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusState(CacheItem.CacheStatus.DOWNLOADED);

                    // Keep the playback position together with the new status.
                    if (audioCacheService != null && playlist != null) {
                        // -1 marks an audio service that is unbound or not on this track. In that
                        // case only the status is stored and the old resume index is kept.
                        int seekPos = -1;
                        if (isCurrentTrackActive()) {
                            seekPos = audioService.getPosition();
                        }
                        if (seekPos != -1) {
                            audioCacheService.setIndexAndStatus(file, seekPos, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(file, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
                // Shows "deleted" at once and a toast, then restores the normal status after 4.5
                // seconds.
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            public void run() {
                                // The restore prefers the live playback state and falls back to
                                // the cache status; if the activity stopped meanwhile and both
                                // references are null, only the menu update runs.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusState(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusState(CacheItem.CacheStatus.PAUSED);
                                    } else {
                                        if (audioCacheService != null) {
                                            setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                        }
                                    }
                                } else {
                                    if (audioCacheService != null) {
                                        setStatusState(audioCacheService.getStatus(getCurrentFileUri()));
                                    }
                                }

                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast38567_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    setStatusState(CacheItem.CacheStatus.CANCELLED);

                    updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

                if (file != null && file.length() > 0 && file.equals(getCurrentFileUri())) {
                    String errorString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    if (errorString != null && errorString.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorString));
                    } else {
                        setStatusState(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String currentFile = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

                if (currentFile != null && currentFile.length() > 0 && currentFile.equals(getCurrentFileUri())) {
                    String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
                    if (statusString != null) {
                        // The STATUS extra must be a CacheStatus constant name; valueOf throws for
                        // any other string.
                        CacheItem.CacheStatus statusCode = CacheItem.CacheStatus.valueOf(statusString);

                        setStatusState(statusCode);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    // Toggles the visibility of the current time text on each tick.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick flips the current-time text between visible and invisible while the view
        // exists.
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first tick hides the text and the second shows it again.
     */
    private boolean blinkVisible;

    private final class PlayClickListener implements View.OnClickListener {
        /**
         * Starts playback in the preferred mode and logs the play event.
         */
        public void onClick(View v) {
            startPlayback(playMode);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode", "Play", "Podcast38567");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        /**
         * Pauses only if the shown track is the one the service is playing; pausePlayback checks
         * this.
         */
        public void onClick(View v) {
            pausePlayback();
        }
    }
}
