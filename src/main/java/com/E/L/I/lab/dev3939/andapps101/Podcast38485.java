/*
 * Shows a podcast's episode list in a RecyclerView and drives playback and downloads for it
 * through two bound services, AudioService and AudioCacheService. The Playlist comes either
 * straight from four resource arrays in onCreate or, when the list is expandable, from
 * Podcast38485_PlaylistManager, which takes LOAD, EXPAND and SAVE intents and answers through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds both services and registers
 * four receivers, and onStop unbinds, unregisters and saves, so every handler null-checks the
 * playlist and service fields they share. Context menus put the action in an entry's group and the
 * playlist index in its item id.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the transport buttons, and its own episode-click and
 * context-menu listener for PodcastListAdapter, which updateAdapter creates with this passed for
 * those roles.
 */
public class Podcast38485 extends AndromoActivity
        implements View.OnClickListener, PodcastListAdapter.EpisodeClickListener,
        PodcastListAdapter.ContextMenuListener
{
    /**
     * Static, so it is shared by every instance of this screen; onCreateItemContextMenu offers the
     * two download entries only while it is true.
     */
    private static boolean downloadAllowed = true;
    /**
     * Static and shared; isParentReachable asks it whether the parent screen can be reached for
     * the "material" key.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
    /**
     * -1 marks "not looked up yet"; onCreate fills it from AppUtils.getAppNameId, and both share
     * paths pass it to AppUtils.getAppName for the fallback text when an item yields nothing to
     * share.
     */
    int shareIconId = -1;

    /**
     * Builds the Intent to fire when an item is clicked in the system notification
     * @param context The context for the PendingIntent.
     * @param playlist The playlist that the item is part of.
     * @param index The index in the list of the item to be played.
     * @param title The title of the item to be played.
     * @param requestCode The request code for the PendingIntent
     * @return the PendingIntent that starts playback of the item.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist,
                                         int index, String title, int requestCode)
    {
        // The PLAY action is aimed at AudioService, and PLAYER_TYPE 2 is the same player type this
        // screen writes into audioService.playerType wherever it hands over its playlist.
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
        // With no playlist the PLAYLIST_ID extra is left out, so the intent carries only the
        // index, type and manager prefix.
        if (playlist != null)
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast38485_PlaylistManager
                    .getActionPrefix());

        // A null or empty title adds no TITLE extra rather than an empty one.
        if ((title != null) && (title.isEmpty() == false))
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", title);
        // The load request for this screen's playlist JSON rides inside the play intent as its own
        // PendingIntent, so whoever fires the play intent also holds a ready request to reload
        // that file through the playlist manager.
        Intent loadIntent = Podcast38485_PlaylistManager
                .createLoadIntent(context, "Podcast38485_playlist.json");
        // Each PendingIntent gets a fresh request code from RequestCodes.next(); with flags 0, a
        // request whose code and intent filter matched an earlier one would get that earlier
        // PendingIntent back with its old extras.
        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        // The caller supplies the request code for the outer PendingIntent; onContextItemSelected
        // takes a new one from RequestCodes.next() for each download-and-play request for the same
        // reason.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Registered with LocalBroadcastManager in onStart and dropped in onStop, it mirrors the audio
     * service's state, position and errors onto this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is ignored while the service plays some other playlist, so another
            // screen's playback cannot move this seek bar or rewrite this title line.
            if (isPlayingThisPlaylist() == false)
                return;

            // A state change only redraws the rows; the adapter reads the playback state itself,
            // so notifyDataSetChanged is enough to update each row's indicators.
            if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
            {
                String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
                int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates need the seek bar; the time label is found on first use and
                // kept in timeCurrentView for later broadcasts.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionText = TimeFormatter.formatMillis(position);
                    if (timeCurrentView == null)
                        timeCurrentView = (TextView)findViewById(R.id.time_current);
                    if (timeCurrentView != null)
                        timeCurrentView.setText(positionText);
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
            {
                // The message goes through setStatusText, which also keeps it in statusText so
                // onSaveInstanceState can bring it back after recreation.
                String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Listens for the ringtone service's RINGTONE_SET and ERROR broadcasts from onStart until
     * onStop, for the requests that setAsRingtone sends.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Handles the playlist manager's answers: LOADED and EXPANDED install the new list, NOT_LOADED
     * falls back to re-expanding from resources through refreshPlaylist, and ERROR acts only on
     * expansion failures.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // assign is computed before the playlist field is replaced, so isSamePlaylist
                // compares the service's list with the one this screen showed until now: the
                // service receives the new list only if it had none or was on this screen's list.
                boolean assign = (audioService != null) && ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist)));
                // A loaded list takes the repeat mode stored by setRepeatMode (OFF when none is
                // stored). Shuffle comes from getPlaybackOrder().
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                // The manager's static current playlist holds the result; when it is null nothing
                // on screen changes.
                Playlist loadedPlaylist = Podcast38485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // replacePlaylistIfNeeded runs before the adapter update, so the service's
                    // current track is carried onto the new list before the rows are redrawn from
                    // it.
                    replacePlaylistIfNeeded(playlist);
                    updateAdapter();
                    // A freshly loaded list is written back through savePlaylist; the EXPANDED
                    // branch below leaves saving to the manager, since refreshPlaylist asks it to
                    // save after expanding.
                    savePlaylist();
                    if (assign)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    // Invalidating the menu re-runs onPrepareOptionsMenu, so the
                    // go-to-current-track item follows the new list.
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
                refreshPlaylist();
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Same steps as the LOADED branch, without the savePlaylist call.
                boolean assign = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
                        "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
                        .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast38485_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    replacePlaylistIfNeeded(playlist);
                    updateAdapter();
                    if (assign)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner started by refreshPlaylist is stopped even when the manager produced
                // no list.
                stopRefreshAnimation();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            { }

            else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                // Unlike the action names, this extra key carries no activity name.
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // valueOf throws IllegalArgumentException for a string that names no
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf
                            (status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;

                        // Only an expansion failure stops the spinner, as expanding is the step
                        // that starts it in refreshPlaylist and onCreate.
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
     * Keeps the rows in step with the cache service's download and file events; registered in
     * onStart and dropped in onStop.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                // A status change redraws every row; the adapter reads each item's cache status
                // itself.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null))
                    playlist.indexOfUri(uri);
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
            {
                // The toast appears only when the deleted URI belongs to this playlist, so
                // deletions of other screens' files stay silent.
                String uri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null) &&
                        (playlist.indexOfUri(uri) != -1))
                    Toast.makeText(Podcast38485.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
                // A LOADED event for either the shared cache file or this screen's own file, the
                // two names given to the service on connect and in onStart, starts a
                // CacheRefreshTask that reconciles the rows with the loaded entries.
                if ((filename != null) && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast38485_cache.dat")))
                {
                    // Only the newest task is kept in the field, and that is the one onStop
                    // cancels.
                    cacheRefreshTask = new CacheRefreshTask();
                    if (cacheRefreshTask != null)
                        cacheRefreshTask.execute();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
            {
                // Empty messages are dropped rather than shown as a blank toast.
                String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0))
                    Toast.makeText(Podcast38485.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    // Brings the cache state of each playlist item in line with the files and the player
    final class CacheRefreshTask extends AsyncTask
    {
        public CacheRefreshTask() { }

        /**
         * Runs off the UI thread. For each playlist item with a cache entry it checks the kept and
         * downloaded flags against the files, re-issues queued downloads when storage is
         * available, and marks PLAYING or STREAMING entries that are not the service's current
         * track as STOPPED; then it stamps the current track with the service's live state. The
         * returned Boolean says whether any entry was touched.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Set as soon as any entry is rewritten, so onPostExecute redraws only when something
            // moved.
            boolean changed = false;
            // Read once, as onStop may clear the field while this loop runs.
            AudioCacheService audioCacheService = Podcast38485.this.audioCacheService;

            if ((playlist != null) && (audioCacheService != null))
            {
                // Files are checked only while external storage is readable; when it is not,
                // fileExists is false, so a kept entry loses its keepCached flag and a DOWNLOADED
                // one drops to NONE.
                boolean canPurge = StorageUtils.isExternalStorageReadable();
                // Queued downloads are restarted only while external storage is available.
                boolean finishDownloads = StorageUtils.isExternalStorageAvailable();
                if (audioService != null)
                {
                    // currentItem is the service's track only when the service plays this
                    // playlist; otherwise a placeholder from AudioItem.empty() stands in, and
                    // currentSong is decided against it.
                    boolean assign = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = (assign == true) ?
                           audioService.getCurrentItem() : AudioItem.empty();

                    int numItems = playlist.size();
                    for (int i = 0; i < numItems; i++)
                    {
                        // cancel(true) from onStop sets the flag checked here, ending the walk
                        // before the next item.
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean currentSong = item.isSameAs(currentItem);
                        // Items with no cache entry are only considered by the current-track step
                        // further down.
                        if (audioCacheService.hasEntry(uri))
                        {
                            boolean itemChanged = false;

                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A kept entry whose file is gone loses its keepCached flag.
                            if (cacheItem.keepCached)
                            {
                                boolean fileExists = ((canPurge) && (audioCacheService != null)) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists)
                                {
                                    audioCacheService.setKeepCached(uri, false);
                                    itemChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                // A DOWNLOADED entry not yet kept is promoted to kept when its
                                // file exists and reset to NONE otherwise; both outcomes count as
                                // a change.
                                boolean fileExists = ((canPurge) && (audioCacheService != null)) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName)).
                                                exists());
                                if (fileExists)
                                    audioCacheService.setKeepCached(uri, true);
                                else
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus
                                            .NONE);
                                itemChanged = true;
                            }

                            CacheItem.CacheStatus status = cacheItem.status;
                            // A QUEUED entry is downloaded again, with false as the second
                            // argument, only for remote items that are not live streams.
                            if ((finishDownloads) && (status == CacheItem.CacheStatus
                                        .QUEUED))
                            {
                                if (item.isRemote() && (!item.type.isLiveStream()))
                                {
                                    audioCacheService.download(item.uri,
                                            false);
                                }
                            }
                            else if ((status == CacheItem.CacheStatus
                                    .PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!assign || !currentSong))
                            {
                                // An entry still marked PLAYING or STREAMING that is not the
                                // service's current track, or any such entry while the service
                                // plays another list, is set to STOPPED.
                                audioCacheService.setStatus(uri,
                                        CacheItem.CacheStatus.STOPPED);
                                itemChanged = true;
                            }

                            if (itemChanged)
                                changed = true;
                        }

                        // The current track's status follows the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused; in any other state continue leaves
                        // the entry as it is and does not set changed.
                        if ((assign) && (currentSong))
                        {
                            CacheItem.CacheStatus status2;
                            if (audioService.isPlaying())
                                status2 = (audioService.isStreaming()) ?
                                        CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING;
                            else if (audioService.isPaused())
                                status2 = CacheItem.CacheStatus.PAUSED;
                            else
                                continue;
                            audioCacheService.setStatus(uri, status2);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // With no bound audio service only the file checks run: queued downloads are
                    // not restarted and no entry is stopped or stamped, since those steps need the
                    // service's current item.
                    int numItems = playlist.size();
                    for (int i = 0; i < numItems; i++)
                    {
                        if (isCancelled())
                            break;

                        AudioItem item = playlist.getItem(i);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (audioCacheService.hasEntry(uri))
                        {
                            boolean itemChanged = false;

                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.keepCached)
                            {
                                boolean fileExists = ((canPurge) && (audioCacheService != null)) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName)).exists());
                                if (!fileExists)
                                {
                                    audioCacheService.setKeepCached(uri, false);
                                    itemChanged = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                boolean fileExists = ((canPurge) && (audioCacheService != null)) &&
                                        (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0) &&
                                        (new File(audioCacheService.getFilePath(cacheItem.fileName)).
                                                exists());
                                if (fileExists)
                                    audioCacheService.setKeepCached(uri, true);
                                else
                                    audioCacheService.setStatus(uri, CacheItem.CacheStatus
                                            .NONE);
                                itemChanged = true;
                            }

                            if (itemChanged)
                                changed = true;
                        }
                    }
                }

            }
            else if (playlist != null)
            {
                AudioCacheService service = audioCacheService;
            }

            // Boxed because the task is a raw AsyncTask whose result type is Object.
            return new Boolean(changed);
        }

        /**
         * Runs on the UI thread after doInBackground; a cancelled task, or one that changed
         * nothing, leaves the list as it is.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changedFlag = (Boolean)result;
            if ((isCancelled() == false) && (changedFlag))
                if (recyclerView != null)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }

        /**
         * After cancel, AsyncTask calls onCancelled instead of onPostExecute, so a cancelled walk
         * does not redraw.
         */
        @Override
        protected final void onCancelled() { }
    }

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description, saved under TrackInfoScrollY and reapplied by a posted
     * scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track-info dialog, set by showTrackInfo, read by onPrepareDialog and carried
     * across recreation in the saved-state bundle; a null or empty one hides its section.
     */
    String trackInfoTitle,
            trackInfoAlbum,
            trackInfoArtist,
            trackInfoYear,
            trackInfoShoutcast,
            trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up; saved as GettingTrackInfo so
     * a recreated activity knows a fetch was under way.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, held so cancelling dialog 3 or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml and saved under the key LastBad7Html; a live stream whose URL equals
     * it skips the metadata fetch. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;

    /**
     * Called from the fetch callbacks in onPrepareDialog, and directly when no fetch is needed.
     * Clearing the task and pending item first means a recreation after this point does not start
     * the fetch again, and posting to handler moves the dialog work onto the main thread whichever
     * thread called in.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result)
    {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(3) builds it afresh and onPrepareDialog starts a new fetch.
                    removeDialog(3);
                    String strArtist = "";
                    String strAlbum = "";
                    String strYear = "";
                    String strShoutcast = "";
                    // With a real result the song title follows the item title after a blank line:
                    // item "Morning Show" and song "Tune" give "Morning Show", an empty line, then
                    // "Tune"; an empty song title, or no result, leaves only the item title.
                    if ((result != null) && (result != DownloadResult.empty()))
                    {
                        String newLine = System.getProperty("line.separator");
                        strArtist = result.getSongTitle();
                        if (strArtist.length() > 0)
                            strArtist = item.title + newLine + newLine + strArtist;
                        else
                            strArtist = item.title;

                        // Five lines joined by the system line separator: online or offline
                        // depending on whether result.status is non-zero, then current and unique
                        // listeners, peak, maximum and bitrate.
                        strShoutcast = getString((result.status != 0) ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline)
                                + newLine +
                                getString(R.string
                                                .metadata_current_listeners,
                                        result.currentListeners,
                                        result.uniqueListeners)
                                + newLine +
                                getString(R.string
                                                .metadata_peak_listeners,
                                        result.peakListeners)
                                + newLine +
                                getString(R.string
                                                .metadata_max_listeners,
                                        result.maxListeners)
                                + newLine +
                                getString(R.string.metadata_bitrate,
                                        result.bitrate);
                    }
                    else
                        strArtist = item.title;

                    // The fields are set before showDialog(2) because onPrepareDialog reads them
                    // to fill the dialog.
                    trackInfoTitle = strArtist;
                    trackInfoShoutcast = strShoutcast;
                    trackInfoArtist = strAlbum;
                    trackInfoAlbum = "";
                    trackInfoYear = strYear;
                    trackInfoDescription = item.description;
                    // A new track's info starts scrolled to the top.
                    trackInfoScrollY = 0;

                    // While true, onPrepareDialog fills the views and onSaveInstanceState records
                    // the scroll; the dialog's OK and cancel handlers clear it.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; callers that
     * only show an error pass null for both listeners, and the dialog still closes on either
     * button.
     */
    private void showConfirmDialog(String message,
             DialogInterface.OnClickListener clickListener,
             DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok,
                clickListener).setNegativeButton(android.R.string.cancel,
                clickListener).setOnCancelListener(
                cancelListener).create().show();
    }

    /**
     * Null is never new; any other URL is new unless it equals lastBadHtml, so while lastBadHtml
     * is null every non-null URL counts as new.
     */
    private boolean isNewHtml(String url)
    {
        return ((url != null) && (!url.equals(lastBadHtml)));
    }

    /**
     * The ringtone request waiting on a permission or settings step: type 1, 2 or 3 for ringtone,
     * notification or alarm as mapped in requestSetRingtone, and the playlist index; -1 in both
     * means nothing is waiting.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionItem = -1;

    /**
     * Stores the request first, as the dialog listeners, onRequestPermissionsResult and
     * onActivityResult all read it later. The type doubles as the permission request code, which
     * is how onRequestPermissionsResult maps its cases 1 to 3 back to ringtone types.
     */
    private void requestSetRingtone(int type, int item)
    {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // OK asks for the permission with the stored type as request code; Cancel, or any
                // other button, drops the waiting request.
                DialogInterface.OnClickListener clickListener = new
                        DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Podcast38485.this,
                                        new String[] {Manifest
                                                .permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };

                // Dismissing with back or an outside touch drops the request just like Cancel.
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                    }
                };

                showConfirmDialog(getString(R.string
                            .file_save_permission_request), clickListener,
                            cancelListener);
            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]
                            {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With the permission already held the sound is set at once; an unknown type sets
            // nothing, and the waiting request is cleared either way.
            switch (type)
            {
                case 1:
                    setAsRingtone(item, RingtoneManager
                            .TYPE_RINGTONE);
                    break;

                case 2:
                    setAsRingtone(item, RingtoneManager
                            .TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsRingtone(item, RingtoneManager
                            .TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * Asks the playlist manager to load this screen's JSON playlist with a maximum age in
     * milliseconds: onCreate and onRestart pass 86400000, that is 24 × 60 × 60 × 1000, one day,
     * and onCreate passes 0 while a track-info dialog is being restored. The outcome arrives
     * through the LOADED or NOT_LOADED branch of PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long millisecs)
    {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.action.LOAD",
                null, this, Podcast38485_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                "Podcast38485_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS",
                millisecs);
        startService(serviceIntent);
    }

    /**
     * Created with no Looper argument, so it posts to the thread that builds the activity, the
     * main thread, where showTrackInfo and the error paths open dialogs.
     */
    private final Handler handler = new Handler();

    private TextView timeCurrentView;
    private SeekBar seekBar;
    /**
     * cacheBound turns true in the connection callback; cacheStarted is set when onStart requests
     * the bind, so onStart does not bind twice while the connection is pending. onStop clears
     * both.
     */
    private boolean cacheBound, cacheStarted;
    /**
     * Taken from the binder on connect and kept after a disconnect until onDestroy, so each user
     * null-checks it.
     */
    private AudioService audioService;
    private LocalBroadcastManager broadcastManager;
    private Podcast38485.AudioServiceReceiver audioServiceReceiver;
    private Podcast38485.SetRingtoneReceiver ringtoneReceiver;
    private Podcast38485.PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService audioCacheService;
    private Podcast38485.AudioCacheServiceReceiver cacheReceiver;
    private TextView trackTitleView;
    /**
     * The newest reconcile task; a new one replaces it on cache connect, on audio connect and on
     * the cache's LOADED broadcast.
     */
    private Podcast38485.CacheRefreshTask cacheRefreshTask;

    /**
     * Reread from PodcastPreferences on each onStart.
     */
    private PlaybackMode streamMode = PlaybackMode.STREAM;
    /**
     * Reused by setRepeatMode, so quick taps replace the text of one toast instead of queueing
     * several.
     */
    private Toast toast = null;

    /**
     * Last status or error line, saved and restored so it survives recreation.
     */
    private String statusText;
    /**
     * Set by onToolbarSwatchReady only when a colour is supplied.
     */
    private int toolbarColor;
    private int lastRotationFlag = -536870913, lastOffsetFlag = -536870913;

    /**
     * Track to play once the service is ready, from the AutoPlayTrack extra; -1 means none.
     * onServiceConnected or updateAdapter uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * audioStarting is set when a bind is requested and audioBound when it connects; onStart binds
     * only when both are false, and onStop unbinds if either is set.
     */
    private boolean audioBound = false, audioStarting = false;

    /**
     * True when the list is managed by Podcast38485_PlaylistManager rather than built from the
     * resource arrays; it decides whether onStop saves and whether onRestart reloads or
     * re-expands.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service is ready; onCreate sets it false, and both
     * consumers clear it after use.
     */
    private boolean autoPlayPending;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared by onPause.
     */
    private boolean retainedInstance;

    /**
     * Created in onCreate; the receivers, playTrack and onStop call getAdapter on it without a
     * null check, so they rely on onCreate having run.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Gate the ringtone, notification, alarm and share context entries; onContextItemSelected
     * checks them again before acting.
     */
    private boolean ringtoneItemEnabled = false, notificationItemEnabled = false,
            alarmItemEnabled = false, shareItemEnabled = false;
    /**
     * While false, onCreateOptionsMenu removes the share item.
     */
    private boolean shareMenuVisible = false;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again whenever refresh is
     * not offered.
     */
    private MenuItem refreshMenuItem;

    /**
     * refreshSpinning asks for the spinner once the menu exists and is saved as
     * StartProgressWhenActionReady; refreshAvailable keeps the refresh item in the menu and is
     * saved as NeedRefreshAction.
     */
    private boolean refreshSpinning, refreshAvailable;
    /**
     * True while the track-info dialog is shown; saved as ShowingTrackInfo.
     */
    boolean showingTrackInfo;

    private boolean blinkVisible = false;
    /**
     * Each run flips the time label's visibility: blinkVisible starts false, so the first run
     * hides the label and the second shows it again.
     */
    private BlinkTimer refreshTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {

            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View
                        .VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The title view is looked up on first use; playTrack nulls it so the next call looks it up
     * again.
     */
    private void setStatusText(String text)
    {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The list this screen shows and hands to the service; it is replaced by the playlist
     * receivers, by onCreate for array-built lists, and by the service's own instance in
     * onServiceConnected when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheSnapshot trackInfoObserver;

    /**
     * Connection to AudioService, bound from onStart and from playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder's serviceReference supplies the service; if it yields null, audioBound is
            // still set but none of the playlist work below runs.
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioBound = true;
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean assign = false;
                // An empty service takes this screen's list. When the service already holds the
                // same playlist, this screen adopts the service's instance instead, so both share
                // one object with its current index and state, and the adapter is pointed at it. A
                // different non-empty list stays with the service.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                    assign = true;
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                    PodcastListAdapter adapter2 =
                            (PodcastListAdapter) recyclerView.getAdapter();
                    if (adapter2 != null)
                        adapter2.setPlaylist(servicePlaylist);
                }
                if (assign)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }

                // The current track's cache status depends on the service, so the rows are
                // reconciled again now that it is known.
                cacheRefreshTask = new CacheRefreshTask();
                if (cacheRefreshTask != null)
                    cacheRefreshTask.execute();

                // An explicit track wins over the pending start at track 0; both are cleared so a
                // later reconnect does not start playback again.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Runs even without a playlist, so the go-to-current-track item is re-evaluated on
            // every connect.
            supportInvalidateOptionsMenu();
        } // onServiceConnected

        // Only the flag is cleared; audioService keeps the old reference.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            audioBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The service is used straight away, so the binder must hold a live reference at this
            // point.
            ServiceBinder binder = (ServiceBinder)
                    service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file and preloads this screen's own; onStart repeats the
            // same pair when the service is already bound, and these are the two names the LOADED
            // broadcast is matched against.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38485_cache.dat");
            // Autoplay is turned on only when the audio service is already on this playlist.
            if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                audioService.setAutoPlay(true);
            PodcastListAdapter adapter2 =
                    (PodcastListAdapter) recyclerView.getAdapter();
            // The adapter reads download states from the cache service, so it gets the instance as
            // soon as it exists.
            if (adapter2 != null)
                adapter2.setCache(audioCacheService);
            cacheRefreshTask = new Podcast38485.CacheRefreshTask();
            if (cacheRefreshTask != null)
                cacheRefreshTask.execute();
        }

        // The adapter loses the cache so rows stop reading from it; the audioCacheService field
        // itself is cleared only in onStop.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            trackInfoObserver = null;
            PodcastListAdapter adapter2 =
                    (PodcastListAdapter) recyclerView.getAdapter();
            if (adapter2 != null)
                adapter2.setCache(null);
        }
    };

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    /**
     * Saves the list position and playback state on every pause, so a later updateAdapter can
     * scroll back to where the user was.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePreferences();
        retainedInstance = false;
    }

    /**
     * Request 50 is the write-settings screen opened by requestWriteSettings. If the permission is
     * now granted and a full request is waiting, requestSetRingtone runs again and moves on to the
     * storage permission; otherwise the request is dropped. Every result still reaches super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:
                if (canWriteSettings())
                {
                    if ((pendingPermissionType != -1) &&
                            (pendingPermissionItem != -1))
                        requestSetRingtone(pendingPermissionType,
                                pendingPermissionItem);
                }
                else
                {
                    pendingPermissionType = -1;
                    pendingPermissionItem = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * expandActionView on the refresh item starts its animation. When the menu is not built yet,
     * refreshSpinning is left true so onCreateOptionsMenu starts it later; when the item exists
     * the flag goes back to false.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        refreshSpinning = (refreshMenuItem == null);
    }

    /**
     * Also clears refreshSpinning, so a later onCreateOptionsMenu does not restart the animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        refreshSpinning = false;
    }

    /**
     * Shows the service's position on the seek bar and time label, and reschedules itself every
     * 1000 ms through the seek bar's queue while the service plays; it stops once playback stops
     * or the service or seek bar is gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;

            if (seekBar == null)
                return;

            // "0:00" stays when the service reports -1 for no position.
            String curTime = "0:00";
            int curPos = audioService.getPosition();
            if (curPos != -1)
                curTime = TimeFormatter.formatMillis(curPos);

            seekBar.setProgress(curPos);

            if (timeCurrentView == null)
                timeCurrentView = (TextView)findViewById(R.id.time_current);
            if (timeCurrentView != null)
                timeCurrentView.setText(curTime);

            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast38485_activity_title);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the request, then asks in a dialog: OK opens the system write-settings screen for
     * this package with request code 50, which onActivityResult picks up, while Cancel or
     * dismissing drops the request.
     */
    private void requestWriteSettings(final int type, final int item)
    {
        pendingPermissionType = type;
        pendingPermissionItem = item;

        DialogInterface.OnClickListener clickListener = new
                DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings
                                            .ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionType = -1;
                pendingPermissionItem = -1;
            }
        };

        showConfirmDialog(getString(R.string
                        .write_settings_permission_request), clickListener,
                            cancelListener);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress shown while info is fetched.
     * Dialog 2's views are filled in onPrepareDialog on each show; creation only wires OK and
     * cancel to clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        if ((id == 2))
        {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = (View)factory.inflate(R.layout.audio_track_info,
                    null);

            AlertDialog.Builder builder =
                    new AlertDialog.Builder(this);

            DialogInterface.OnClickListener clickListener = new
                    DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    showingTrackInfo = false;
                }
            };
            return builder.setTitle(R.string.track_info_dialog_title).setView(
                    trackInfoView).setPositiveButton(android.R.string.ok, clickListener).setOnCancelListener(
                        new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface arg)
                {
                    showingTrackInfo = false;
                }
            }).create();
        }
        else if (id == 3)
        {
            // Cancelling the progress dialog cancels the running fetch and removes the dialog so
            // it is created afresh next time; with no task running the dialog just closes.
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Android 6.0 (API 23) and later ask Settings.System.canWrite; earlier versions have no such
     * per-app grant, so they report true.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Parent screen class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        Resources resources = getResources();
        return resources.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A back colour of -1 leaves the stored toolbar colour unchanged.
     */
    @Override
    protected void onToolbarSwatchReady(int backColor, int titleColor)
    {
        if (backColor != -1)
        {
            toolbarColor = backColor;
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * Gives "podcast_event": "Podcast" in lower case plus "_event".
     */
    private static String getAnalyticsEvent()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Installs an empty skeleton playlist with this screen's id, type, shuffle mode and item class
     * as the manager's current playlist, then asks the manager to expand it from the four resource
     * arrays and save the result to the JSON file. The skeleton is set before startService, so it
     * is in place before the service handles the intent. The outcome arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void refreshPlaylist()
    {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast38485_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        // The same id that onCreate gives the array-built list.
        playlistExpander.id = "Podcast38485/podcast_playlist_1015392_57219_38485";
        playlistExpander.type = Playlist.PlaylistType.MANUAL;
        playlistExpander.shuffleMode = getPlaybackOrder();
        // Repeat starts OFF here; the receivers overwrite it with the stored REPEAT_MODE once the
        // expanded list arrives.
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38485_Episode";
        Podcast38485_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast38485_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast38485_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast38485_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast38485_track_types);

        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                "Podcast38485_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(serviceIntent);
        // Stopped again by the EXPANDED branch, by ERROR_EXPANDING and by onStop.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, with this activity as episode-click and context-menu
     * listener, and afterwards swaps in the current playlist and cache. It then restores the
     * scroll position saved by savePreferences and, once both list and service exist, handles any
     * waiting autoplay.
     */
    private void updateAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PodcastListAdapter(this,
                    this, this, playlist, audioCacheService,
                    R.layout.podcast_list_row_podcast38485));
        else
        {
            PodcastListAdapter adapter = (PodcastListAdapter)
                    recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCache(audioCacheService);
            }
        }
        // The listIndex saved in onPause; 0 when none was saved.
        SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            int listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        if ((playlist == null) || (audioService == null))
            return;

        // Autoplay starts only when the service is stopped, or paused on a different list, so a
        // track of this list that is playing or paused is not restarted. The explicit index is
        // cleared even when nothing plays: AutoPlayTrack 4 while the service plays this list
        // leaves playback alone and sets autoPlayTrack to -1.
        if (autoPlayTrack >= 0)
        {
            boolean assign = playlist.isSamePlaylist(audioService.getPlaylist());

            if ((audioService.isStopped()) || ((audioService.isPaused()) &&
                        (assign == false)))
                playTrack(autoPlayTrack);

            autoPlayTrack = -1;
        }
        else if (autoPlayPending)
        {
            boolean assign = playlist.isSamePlaylist(audioService.getPlaylist());

            if ((audioService.isStopped()) || ((audioService.isPaused()) &&
                    (assign == false)))
                playTrack(0);
        }
        else
            return;

        // Reached after either autoplay branch, so the pending start at track 0 is spent even when
        // no track was started.
        autoPlayPending = false;
    }

    /**
     * Selects the index on this list, looks the item up through the adapter, hands the list to the
     * service and sends it a play intent for that index. A stored position from the cache, which
     * the rewind entry resets to 0, goes along as SEEK_TO; a negative value sends none. Nothing
     * happens without an item or a service.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                int position = audioCacheService.getIndex(item.uri);
                if (position >= 0)
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
            }
            startService(intent);
            // Forces setStatusText to look the title view up again.
            trackTitleView = null;
            // When the activity is not bound, the same intent binds it, and audioStarting keeps
            // onStart from binding a second time.
            if (!audioBound)
            {
                audioStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * The group names the action and the item id is the playlist index, as set by
     * onCreateItemContextMenu. Every group in the switch returns true even when its action does
     * nothing, since break falls through to return true below; only unknown groups and id -1 reach
     * super. Example: pause (16) on a row that is not the service's current track does nothing and
     * still returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        if (id != -1)
        {
            Intent intent;
            PendingIntent playIntent;
            int group = item.getGroupId();
            switch (group)
            {
                // Groups 1 to 3 set a ringtone, notification or alarm sound; when system settings
                // cannot be written yet, the write-settings step comes first and onActivityResult
                // resumes the request.
                case 1:
                    if (ringtoneItemEnabled)
                    {
                        if (canWriteSettings())
                            requestSetRingtone
                                (1, id);
                        else
                            requestWriteSettings
                                (1, id);
                        return true;
                    }
                    break;

                case 2:
                    if (notificationItemEnabled)
                    {
                        if (canWriteSettings())
                            requestSetRingtone
                                (2, id);
                        else
                            requestWriteSettings
                                (2, id);
                        return true;
                    }
                    break;

                case 3:
                    if (alarmItemEnabled)
                    {
                        if (canWriteSettings())
                            requestSetRingtone
                                (3, id);
                        else
                            requestWriteSettings
                                (3, id);
                        return true;
                    }
                    break;

                // Download-and-play applies only to remote items that are not live streams. The
                // play PendingIntent goes along with the download for playback afterwards; with no
                // bound cache service the same request is sent as a DOWNLOAD intent with AUTOPLAY
                // and AUTOPLAY_INTENT extras.
                case 11:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioItem.isRemote() && (!audioItem.type.isLiveStream()))
                            {
                                // A fresh request code keeps this PendingIntent from being matched
                                // to one made for another item.
                                int requestCode = RequestCodes.next();
                                playIntent = createPlayIntent(this, playlist, id,
                                        audioItem.title, requestCode);
                                if (playIntent != null)
                                {
                                    if (audioCacheService != null)
                                        audioCacheService.startDownload(audioItem.uri,
                                                false, true, playIntent);
                                    else
                                    {
                                        intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                                audioItem.uri);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
                                                playIntent);
                                        this.startService(intent);
                                    }
                                    getAnalyticsEvent();
                                    getActivityTitleForAnalytics();
                                    Analytics.logEvent("Podcast", "Play", "Podcast38485");
                                }
                                else
                                    Toast.makeText(this, R.string
                                            .error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;

                // Plain download: the same two routes as above, with autoplay off.
                case 12:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioItem.isRemote() && (!audioItem.type.isLiveStream()))
                            {
                                if (audioCacheService != null)
                                    audioCacheService.download(audioItem.uri,
                                            false);
                                else
                                {
                                    intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                            audioItem.uri);
                                    intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
                                    this.startService(intent);
                                }
                                return true;
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it the event falls to the
                // break.
                case 13:
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                // Stream (14) and play (15) both start the track through playTrack.
                case 14:
                case 15:
                    playTrack(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    Analytics.logEvent("Podcast", "Play", "Podcast38485");
                    return true;

                // Pause, stop and rewind act on the service only when it plays this list and the
                // row is its current index.
                case 16:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean assign = (playlist.isSamePlaylist
                                (audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
                        if (assign)
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            intent = new Intent(audioService.getPauseAction(),
                                     null,
                                     this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                case 17:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean assign = (playlist.isSamePlaylist
                                (audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
                        if (assign)
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            intent = new Intent(audioService.getStopAction(),
                                         null,
                                         this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Rewind on the current track seeks the service to 0 and resets the cache's stored
                // position; on any other row only the stored position is reset. Either way the
                // rows are redrawn.
                case 18:
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean assign = (playlist.isSamePlaylist
                                (audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
                        if (assign)
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setIndex(playlist.getUri(id), 0);
                            assign = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setIndex(playlist.getUri(id), 0);
                            assign = true;
                        }

                        if (assign)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Delete goes to the bound cache service, or is sent as a DELETE intent when none
                // is bound.
                case 19:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            else
                            {
                                intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI",
                                        audioItem.uri);
                                this.startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                // Share builds its text with describeItem and falls back to listening_to with the
                // app name when the item yields an empty text.
                case 4:
                    if (shareItemEnabled)
                    {
                        Intent sendIntent = null;
                        if (playlist != null)
                        {
                            AudioItem item2 = playlist.getItem(id);
                            if (item2 != null)
                            {
                                String message2 = describeItem(item2);
                                if (message2.length() == 0)
                                {
                                    String appTitle = AppUtils.getAppName(this, shareIconId);
                                    message2 = getString(R.string.listening_to, appTitle);
                                }

                                sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message2);
                            }
                            else
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                        else
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;

                // Track info stores the item and shows progress dialog 3; onPrepareDialog then
                // starts the fetch for it.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(id);
                        if (audioItem != null)
                        {
                            boolean webStream = audioItem.type.isLiveStream();
                            pendingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Builds the per-row menu, each entry carrying an action group and the row position as item
     * id. Remote items not in the cache get download, cancel, stream, pause, stop and rewind
     * entries; local or cached items get play, pause, stop, rewind and delete; share is added for
     * both. No playlist or an invalid position leaves the menu empty.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if ((playlist == null) || (!playlist.isValidIndex(position)))
            return;

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null)
            contextMenu.setHeaderTitle(audioItem.title);
        else
            contextMenu.setHeaderTitle(R.string
                    .audio_context_menu_title);

        // With no cache service only the header and, if enabled, share are added.
        if (audioCacheService != null)
        {
            if ((audioItem != null) && (audioItem.isRemote()) &&
                    (!audioItem.isLocalFile()) &&
                    (!audioCacheService.isInCache(audioItem.uri)))
            {
                if (downloadAllowed)
                {
                    // Download is offered unless the item is queued, downloading, downloaded or
                    // playing; while it is streaming only plain download is offered, not
                    // download-and-play.
                    boolean canDownload = false;
                    if (audioCacheService != null)
                    {
                        CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                        canDownload = (status != CacheItem.CacheStatus.QUEUED) &&
                                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                                (status != CacheItem.CacheStatus.PLAYING);
                    }
                    if (canDownload)
                    {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus
                                .STREAMING)
                            contextMenu.add(11, position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        contextMenu.add(12, position, 0,
                                R.string.audio_context_menu_download);
                    }
                }

                // Cancel appears only while the download runs.
                if ((audioCacheService != null) && (audioCacheService.getStatus(audioItem.uri) ==
                        CacheItem.CacheStatus.DOWNLOADING))
                    contextMenu.add(13,
                            position, 0,
                            R.string.audio_context_menu_cancel_download);

                // Streaming is offered unless the item is already streaming, downloading,
                // downloaded or playing.
                boolean canStream = false;
                if (audioCacheService != null)
                {
                    CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
                    canStream = (status != CacheItem.CacheStatus.STREAMING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING);
                }
                if (canStream)
                    contextMenu.add(14, position,
                            0, R.string.audio_context_menu_stream);

                // True when the service plays this list and this row is its current track.
                boolean assign = (audioService != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(position));
                if (assign && audioService.isPlaying())
                    contextMenu.add(16, position, 0,
                            R.string.audio_context_menu_pause);

                if (assign && (audioService.isPlaying() || audioService.isPaused()))
                {
                    contextMenu.add(17, position, 0,
                            R.string.audio_context_menu_stop);
                    // Rewind needs a position past 0; for other rows it is offered when the cache
                    // stores a position past 0.
                    if ((audioService != null) && (audioService.getPosition() > 0))
                        contextMenu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getIndex(audioItem.uri) > 0)
                    contextMenu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);
            }
            else
            {
                // This branch reads the state kept on the Playlist object, which
                // replacePlaylistIfNeeded copies from the service, instead of asking the service.
                boolean assign2 = (audioService != null) &&
                        (playlist.isSamePlaylist(audioService.getPlaylist())) &&
                        (playlist.isCurrentIndex(position));
                AudioService.PlaybackState playerState = playlist.state;
                // Play is offered unless this row is the track now playing.
                if ((assign2 == false) || (playerState != AudioService
                                .PlaybackState.Playing))
                    contextMenu.add(15, position, 0,
                            R.string.audio_context_menu_play);

                if (assign2)
                {
                    // Pause while playing or preparing; stop in any state but Stopped.
                    if ((playerState == AudioService
                                .PlaybackState.Playing) || (playerState
                                == AudioService.PlaybackState.Preparing))
                        contextMenu.add(16, position, 0,
                                R.string.audio_context_menu_pause);

                    if (playerState != AudioService.PlaybackState.Stopped)
                        contextMenu.add(17, position, 0,
                                R.string.audio_context_menu_stop);

                    if ((audioService != null) && (audioService.getPosition() > 0))
                        contextMenu.add(18, position, 0,
                                R.string.audio_context_menu_rewind);
                }
                else if (audioCacheService.getIndex(audioItem.uri) > 0)
                    contextMenu.add(18, position, 0,
                            R.string.audio_context_menu_rewind);

                if ((audioItem != null) && audioCacheService
                        .isInCache(audioItem.uri))
                    contextMenu.add(19, position, 0,
                            R.string.audio_context_menu_delete);
            }
        }

        // Share sits outside the cache checks, so it appears even while no cache service is bound.
        if (shareItemEnabled)
            contextMenu.add(4, position, 0,
                    R.string.audio_context_menu_share);
    }

    // Builds the share text for an item
    private String describeItem(AudioItem item)
    {
        // With a title, the album, artist and date go in brackets after it and the URI goes last:
        // title "Ep 1", album "Show", artist "Ann" and a date give "Ep 1 (Show, Ann, <date>)
        // <uri>", while a date alone gives "Ep 1 (<date>) <uri>". Without a title only the URI
        // remains.
        String message = "";
        if (item != null)
        {
            String title = item.title;
            if ((title != null) && (title.length() > 0))
            {
                String album = item.album;
                String artist = item.artist;
                String dateStr = item.date;

                boolean hasAlbum = (album != null) && (album.length() > 0),
                        hasArtist = (artist != null) && (artist.length() > 0),
                        hasDate = (dateStr != null) && (dateStr.length() > 0);

                if (hasAlbum || hasArtist || hasDate)
                {
                    Date date;
                    title += " (";
                    if (hasAlbum)
                    {
                        title += album;
                        if (hasArtist)
                            title += ", " + artist;
                        if (hasDate)
                        {
                            date = DateParser.parse(dateStr);
                            // The date is parsed by DateParser and formatted by DateUtils as an
                            // abbreviated date in the device's locale.
                            title += ", " + DateUtils.formatDateTime(this, date.
                                    getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
                                    .FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist)
                    {
                        title += artist;
                        if (hasDate)
                        {
                            date = DateParser.parse(dateStr);
                            title += ", " + DateUtils.formatDateTime(this, date.
                                    getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils
                                    .FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate)
                    {
                        date = DateParser.parse(dateStr);
                        title += DateUtils.formatDateTime(this, date.getTime(), DateUtils
                                .FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }

                // title is non-empty at this point, so a space always separates it from the URI.
                if (title.length() > 0)
                    title += " ";
                title += item.uri;

                message = title;
            }
            else
            {
                // With neither title nor URI the message stays empty, and the caller falls back to
                // its own text.
                String url = item.uri, newTitle = "";
                if ((url != null) && (url.length() > 0))
                    newTitle = item.uri;
                message = newTitle;
            }
        }

        // A non-empty result is wrapped in listening_to; an empty one is returned as it is.
        return (message.length() > 0) ? getString(R.string.listening_to, message) : "";
    }

    /**
     * Checks run in order, and each failure shows a toast and stops: external storage mounted, a
     * playlist, a valid index, not a live stream, and for the ringtone type a device with phone
     * capability. SetRingtoneService then gets the item, the playlist folder and the type, and
     * reports through the broadcasts SetRingtoneReceiver listens for.
     */
    private void setAsRingtone(int item, int type)
    {
        boolean externalStorageMounted = Environment.MEDIA_MOUNTED.equals
                (Environment.getExternalStorageState());
        if (!externalStorageMounted)
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = (playlist.isValidIndex(item)) ?
                playlist.getItem(item) : null;
        if (audioItem == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (audioItem.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE blocks, and only for
        // the ringtone type.
        boolean isPhone = (telephonyManager == null) || (telephonyManager
                .getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        if ((!isPhone) && (type == RingtoneManager.TYPE_RINGTONE))
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }

        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", type);
        startService(serviceIntent);
    }

    /**
     * Maps the three RingtoneManager types to their display names for toasts; any other value
     * throws IllegalArgumentException. Within this class, setAsRingtone receives only those three
     * types.
     */
    private String getRingtoneTypeName(final int type)
    {
        int resourceID = 0;
        switch (type)
        {
            case RingtoneManager.TYPE_ALARM:
                resourceID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resourceID = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceID = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceID);
    }

    /**
     * Handles the transport and indicator buttons by view id; a null target is ignored.
     */
    @Override
    public void onClick(View target)
    {
        if (target == null)
            return;
        int id = target.getId();
        // Play hands this list to the service and plays its current index, or 0 when there is no
        // list.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                Intent intent;
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService
                        .getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", (playlist != null) ?
                        playlist.getCurrentIndex() : 0);
                intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Play", "Podcast38485");
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService
                        .getPauseAction(), null, this,
                         audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService
                        .getStopAction(), null, this,
                         audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // With the service on this list, previous and next go to the service; otherwise only
            // this list's current index moves and the rows are redrawn, without starting playback.
            boolean assign = isPlayingThisPlaylist();
            if (assign)
            {
                Intent intent = new Intent(audioService
                        .getPreviousAction(), null, this,
                         audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            boolean assign = isPlayingThisPlaylist();
            if (assign)
            {
                Intent intent = new Intent(audioService
                        .getNextAction(), null, this,
                         audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }

        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode mode = getPlaybackOrder();
            String message;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                message = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                message = getString(R.string.audio_shuffle_is_off);
            }
        }

        else if (id == R.id.indicator_repeat)
        {
            String message;
            // Taps cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no list or no mode the
            // start is OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = ((playlist != null) && (playlist.repeatMode != null)) ?
                    playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode)
            {
                case OFF:
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    message = getString(R.string.repeating_current_song);
                    break;
                case ONE_TRACK:
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    message = getString(R.string.repeating_all_songs);
                    break;
                case ALL_TRACKS:
                    mode = Playlist.RepeatMode.OFF;
                    message = getString(R.string.repeat_is_off);
                    break;
                default:
                    return;
            }

            setRepeatMode(mode, message);
        }
    }

    /**
     * Applies the mode to the service and the list, stores its name as REPEAT_MODE in the
     * preferences file that the playlist receivers read back when a list arrives, and shows the
     * message; a null or empty message, as the options menu passes, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        if (audioService != null)
            audioService.setRepeatMode(mode);
        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences sharedPrefs = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPrefs != null)
        {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }


    private Playlist.ShuffleMode getPlaybackOrder()
    {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * True only when both exist and the service's list is the same playlist as this screen's.
     */
    private boolean isPlayingThisPlaylist()
    {
        return ((audioService != null) && (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * The dialog texts, flags and pending item are saved so onCreate can rebuild the dialogs and
     * spinner. The scroll offset is stored only while the dialog is showing; otherwise the key is
     * absent and onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString  ("TrackInfoArtist", trackInfoArtist);
        outState.putString   ("TrackInfoYear", trackInfoYear);
        outState.putString  ("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshAvailable);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Marks the instance as retained across a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Cancels any fetch so its callback does not post dialogs for a destroyed activity, and drops
     * the service reference; the unbind already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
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
     * Only for managed lists: an EXPANDED status expands again from resources, a SAVED status
     * loads the file with a one-day maximum age, and any other status leaves the list alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onRestart();
            PlaylistStatus playlistStatus = Podcast38485_PlaylistManager
                    .getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                refreshPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track when possible
    private void replacePlaylistIfNeeded(Playlist newPlaylist)
    {
        // Does nothing without a service or a list; a service with no list simply receives the new
        // one.
        if ((audioService == null) || (newPlaylist == null))
            return;

        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            Playlist.ensureLoaded();
            // When the service holds the list this screen already shows, its current index is kept
            // as it is; when it holds a different playlist, the service is left untouched.
            if (!servicePlaylist.isEqualTo(playlist))
            {
                if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    return;

                // The service list's current index is reused if its item matches the service's
                // current item; otherwise the new list is searched for that item, first with
                // indexOf and then by URI. Example: service index -1 with current item X at
                // position 2 of the new list gives index 2. An index not valid for the new list is
                // not applied.
                int currentIndex = servicePlaylist.getCurrentIndex();
                if ((currentIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex),
                        audioService.getCurrentItem())))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        currentIndex = newPlaylist.indexOf(currentItem);
                        if (currentIndex == -1)
                            currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        currentIndex = -1;
                }
                if (newPlaylist.isValidIndex(currentIndex))
                    newPlaylist.setCurrentIndex(currentIndex);
            }
            // The state is copied so the context menu, which reads playlist.state, matches the
            // service.
            newPlaylist.state = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 2;
    }

    /**
     * Opens the episode screen for the tapped row; the list travels through the manager's static
     * current playlist rather than the intent, and the launch is handed to
     * AdManager.showInterstitial wrapped in an ActivityLauncher. Negative positions are ignored.
     */
    @Override
    public final void onEpisodeClick(int position)
    {
        if (position < 0)
            return;

        Intent intent = new Intent(this, Podcast38485_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast38485_PlaylistManager.setCurrentPlaylist(playlist);
        AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
    }

    /**
     * Sets up the list view, restores saved state and reads the autoplay extra, then picks the
     * playlist source: a LOAD request when the list is expandable and the manager is idle, a list
     * built from resource arrays when it is not expandable, and when the manager is busy only the
     * spinner state, with the result arriving through the receivers that onStart registers.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast38485_activity_title);
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareIconId == -1)
            shareIconId = AppUtils.getAppNameId(this);

        // True when the track-info dialog was showing, or a fetch was under way, when the state
        // was saved.
        boolean restoringTrackInfo;
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Reapplies a restored status line to the title view.
            if (statusText != null)
                setStatusText(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshAvailable = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        if (intent != null)
        {
            // -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        if (!Podcast38485_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast38485_track_types,
                    R.array.Podcast38485_track_files);
            if (playlistExpandable)
            {
                refreshAvailable = true;
                // A maximum age of 86400000 ms, one day, normally; 0 while a track-info dialog is
                // being restored.
                startPlaylistLoad((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built here from the four resource arrays, with the same
                // id, type and item class that refreshPlaylist uses, and shown at once.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast38485/podcast_playlist_1015392_57219_38485";
                Playlist.PlaylistExpander arrayExpander = playlistExpander.addTracks(this,
                        R.array.Podcast38485_track_files,
                        R.array.Podcast38485_track_titles,
                        R.array.Podcast38485_track_descriptions,
                        R.array.Podcast38485_track_types);
                arrayExpander.type = Playlist.PlaylistType.MANUAL;
                arrayExpander.shuffleMode = getPlaybackOrder();
                arrayExpander.repeatMode = Playlist.RepeatMode.OFF;
                arrayExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38485_Episode";
                playlist = arrayExpander.build();
                updateAdapter();
            }
        }
        else
        {
            // Restored state already carries the expandable flag, so it is recomputed only on a
            // fresh start.
            if (savedInstanceState == null)
                refreshAvailable = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast38485_track_types, R.array.Podcast38485_track_files);
            if (Podcast38485_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds AudioService with a START intent unless it is bound or binding; the cache service is
     * both started and bound, with BIND_IMPORTANT. A cache service that is still bound just gets
     * its files selected again. Each receiver is registered once, a null field meaning not
     * registered, and onStop unregisters all four.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Reread on each start, so changes made in the preferences screen apply when the user
        // comes back.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        if ((audioBound == false) && (audioStarting == false))
        {
            audioStarting = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
        }

        Intent intent;
        if ((cacheBound == false) && (cacheStarted == false))
        {
            cacheStarted = true;
            intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            // A started service keeps running after its last client unbinds, so the cache service
            // can outlive the unbind in onStop.
            startService(intent);

            int flags = Context.BIND_AUTO_CREATE;
            flags |= Context.BIND_IMPORTANT;
            bindService(intent, cacheConnection, flags);
        }
        else if ((cacheBound) && (audioCacheService != null))
        {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadFile("Podcast38485_cache.dat");
        }

        if (cacheReceiver == null)
        {
            // The filter covers each cache broadcast that AudioCacheServiceReceiver handles.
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
                broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new Podcast38485.
                    AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new Podcast38485.
                    SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter
                    ("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new Podcast38485.
                    PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    /**
     * Saves a managed list unless the manager is already saving or expanding, cancels the
     * reconcile task, unbinds both services, saves the cache, unregisters the four receivers and
     * drops the cached views.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Podcast38485_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (audioBound || audioStarting)
        {
            unbindService(audioConnection);
            audioBound = false;
            audioStarting = false;
        }

        // The adapter is detached from the cache before the field is cleared, so rows stop reading
        // from a service about to be unbound.
        PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCache(null);

        // Saved before the field is nulled below, so the live instance is passed.
        AudioCacheService.saveCache(this, audioCacheService);
        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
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

        trackTitleView = null;
        seekBar = null;
        // Stopping here keeps a later onCreateOptionsMenu from restarting the animation.
        stopRefreshAnimation();
    }

    /**
     * Request codes 1 to 3 are the ringtone types requestSetRingtone used; a grant sets the
     * waiting item for that type. The waiting request is cleared afterwards in every case,
     * including codes handed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                    setAsRingtone(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingPermissionItem = -1;
    }

    /**
     * For dialog 2 it fills each section from the stored texts, hiding heading, divider and text
     * with GONE when the text is empty so no blank section remains. For dialog 3 it starts the
     * fetch for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView textView = (TextView)trackInfoView.findViewById(R
                        .id.title_text);
                // An empty or null title shows track_has_no_title instead.
                if (textView != null)
                    textView.setText((trackInfoTitle != null) &&
                            (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R
                            .string.track_has_no_title));

                View artistHeading = trackInfoView.findViewById(R.id
                        .artist_heading);
                View artistLine = trackInfoView.findViewById(R.id
                        .artist_line);
                textView = (
                        TextView)trackInfoView.findViewById(R.id
                        .artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.
                        length() > 0))
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id
                        .shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id
                        .shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id
                        .shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast
                        .length() > 0))
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id
                        .description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id
                        .description_line);
                textView = (TextView)trackInfoView.findViewById(R.id
                        .description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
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
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
            }
        }

        else if (id == 3)
        {
            final AudioItem item = pendingTrackItem;
            if (item != null)
            {
                // Live streams fetch metadata with MetadataFetchTask, unless the URL equals
                // lastBadHtml, in which case the dialog opens at once with an empty result.
                if (item.type.isLiveStream())
                {
                    if (isNewHtml(item.uri))
                    {
                        pendingTrackItem = item;
                        Downloader.DownloadListener listener = new Downloader.DownloadListener()
                        {

                            @Override
                            public void onDownloaded(DownloadResult result)
                            {
                                showTrackInfo(item, result);
                            }
                        };

                        MetadataFetchTask trackTask = new MetadataFetchTask(listener);
                        trackInfoTask = trackTask;
                        trackTask.execute(new String[] {item.uri});
                    }
                    else
                        showTrackInfo(item, DownloadResult.empty());
                }
                else
                {
                    // Other items are read with AssetInfoTask for packaged assets and
                    // StreamInfoTask otherwise; both callbacks end in showTrackInfo.
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new TrackInfoCallback()
                    {

                        @Override
                        public void onTrackInfo(TrackInfo result)
                        {
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        trackInfoTask = assetTask;

                        try
                        {
                            String fileName = item.uri;
                            String subPath = playlist.folder;
                            // Asset paths are prefixed with the playlist folder: folder "audio"
                            // and URI "ep1.mp3" open "audio/ep1.mp3"; a null or empty folder
                            // leaves the URI as is.
                            if ((subPath != null) && (!"".equals(subPath)))
                                fileName = subPath + "/" + fileName;
                            AssetFileDescriptor assetFd = this.getAssets().
                                    openFd(fileName);
                            assetTask.execute(new AssetFileDescriptor[]
                                    {assetFd});
                        }
                        catch (IOException ex)
                        {
                            // An asset that cannot be opened clears the fetch state and, on the
                            // main thread, swaps the progress dialog for an error dialog.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null)
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);
                                        showConfirmDialog(
                                                getString(R.string.unable_to_get_media),
                                                null, null);
                                    }
                                });
                        }
                    }
                    else
                    {
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[] {item.uri});
                    }
                }
            }
            else
            {
                // With no pending item the progress dialog is replaced by an error dialog.
                if (handler != null)
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                            showConfirmDialog(
                                    getString(R.string.error_could_not_get_selected_item), null, null);
                        }
                    });
            }
        }
    }

    /**
     * The go-to-current-track item is visible only when the service plays this list and the list
     * has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem gotoMenuItem = menu.findItem(R.id.goto_current_track);
        if (gotoMenuItem != null)
        {
            boolean visible = false;
            if ((playlist != null) && (audioService != null))
            {
                boolean assign = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if ((assign) && (currentTrack != -1))
                    visible = true;
            }
            gotoMenuItem.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share is pinned to the action bar with its icon when shareMenuVisible, else removed; refresh
     * is kept when refreshAvailable and its animation resumes if refreshSpinning was set, else it
     * is removed and refreshMenuItem cleared.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem item;
        if (shareMenuVisible)
        {
            item = menu.findItem(R.id.share);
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
            menu.removeItem(R.id.share);

        if (refreshAvailable)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Items that leave handled false, including both shuffle entries, fall through to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId())
        {
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService
                            .getStopAction(), null,
                             this,
                             audioService.getClass());
                    startService(intent);
                }
                break;

            // Repeat entries go through setRepeatMode with no message, so no toast appears;
            // without a list they are left unhandled.
            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;
            }

            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;
            }

            // Opens the episode screen at the current track when the service plays this list;
            // otherwise shows no_current_track.
            case R.id.goto_current_track:
            {
                boolean shown = false;
                if ((playlist != null) && (audioService != null))
                {
                    boolean assign = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if ((assign) && (currentTrack != -1))
                    {
                        Intent intent = new Intent(this, Podcast38485_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast38485_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        shown = true;
                    }
                }
                if (!shown)
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }

            case R.id.refresh:
            {
                // The list position is saved before the list is re-expanded.
                savePreferences();
                refreshPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                Analytics.logEvent("Podcast", "Refresh", "Podcast38485");
                break;
            }

            // While the service is active, its now-playing text, unless it is the no_track
            // placeholder, is wrapped in listening_to and followed by the current item's URI: now
            // playing "Ep 5" gives listening_to("Ep 5"), a space, then the URI. Otherwise the
            // list's current item is described, and an empty result falls back to the app name.
            case R.id.share:
            {
                String newMessage = "";
                if ((audioService != null) && (audioService.isActive()))
                {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            (!title.equals(getString(R.string.no_track))))
                        newMessage = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (newMessage.length() > 0)
                            newMessage += " ";
                        newMessage += currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    newMessage = describeItem(playlist.getCurrentItem());

                String message = newMessage;
                if (message.length() == 0)
                {
                    String appTitle = AppUtils.getAppName(Podcast38485.this, shareIconId);
                    message = getString(R.string.listening_to, appTitle);
                }

                Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);
                break;
            }

            case R.id.preferences:
            {
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            default:
                handled = false;
                break;
        }

        return (handled) ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Stores the first fully visible row, 0 when no row is fully visible, plus the list's state
     * name and current index, in this activity's private preferences; updateAdapter reads
     * listIndex back. Nothing is saved before layoutManager exists.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null)
            {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * This screen's list is set as the manager's current playlist before SAVE is sent for the JSON
     * file; the outcome comes back as PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38485.PlaylistManager.action.SAVE",
                null,
                this, Podcast38485_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                "Podcast38485_playlist.json");
        Podcast38485_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

}
