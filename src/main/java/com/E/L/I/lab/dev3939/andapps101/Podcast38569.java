/*
 * Shows a podcast's episodes in a RecyclerView and drives playback through a bound AudioService
 * and downloads through a bound AudioCacheService. The activity talks to both services mostly by
 * startService intents, and learns what happened from local broadcasts that its four receivers
 * handle. The Playlist is shared by the activity, the list adapter and the audio service, and is
 * loaded, expanded and saved by Podcast38569_PlaylistManager. onStart binds the services and
 * registers the receivers, and onStop unbinds and unregisters them. Context-menu actions, the
 * track-info dialogs and the ringtone permission chain all key off the menu group ids and request
 * codes declared at the top of the class.
 */
package com.E.L.I.lab.dev3939.andapps101;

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

public class Podcast38569 extends TrackInfoActivity
	implements
		View.OnClickListener,
		PodcastListAdapter.EpisodeClickListener,
		PodcastListAdapter.ContextMenuListener
{
	/**
	 * Request codes for the three ringtone targets. Each is used as the runtime-permission request
	 * code and kept in pendingRequestCode, and onRequestPermissionsResult maps it back to a
	 * RingtoneManager type.
	 */
	private static final int PICK_RINGTONE_REQUEST = 1;
	private static final int PICK_NOTIFICATION_SOUND_REQUEST = 2;
	private static final int PICK_ALARM_SOUND_REQUEST = 3;
	/**
	 * Activity-result code for the system write-settings screen, which onActivityResult checks
	 * before it resumes the pending ringtone action.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;

	/**
	 * Ids handed to showDialog. Id 3 is the progress dialog that starts a lookup in
	 * onPrepareDialog, and id 2 shows the lookup's result.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context-menu group ids. Every item is added with one of these as its group and the track's
	 * list position as its item id, so onContextItemSelected reads the action from getGroupId and
	 * the track from getItemId.
	 */
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD = 11;
	private static final int MENU_GROUP_DOWNLOAD_ONLY = 12;
	private static final int MENU_GROUP_DOWNLOAD_CANCEL = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DOWNLOAD_DELETE = 19;

	/**
	 * Shared by every instance because it is static. When false, the context menu leaves out both
	 * download entries for remote tracks.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * -1 means unset. onCreate replaces it with AppUtils.getAppNameId, and the share paths later
	 * pass the value to AppUtils.getAppName.
	 */
	int themeColor = -1;

	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareTrackEnabled = true;
	private boolean shareActionEnabled = true;

	private static AndromoActivity.NavigationChecker themeHelper = new AndromoActivity.NavigationChecker();

	/**
	 * Remember which ringtone request (code and track position) is waiting on a permission. -1 in
	 * both fields means nothing is pending, and each path that ends the chain resets them to -1.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionAction = -1;

	/**
	 * Bound turns true in the connection callback. Started turns true as soon as bindService is
	 * called, so onStart doesn't issue a second bind while the first is still connecting, and
	 * onStop unbinds even if the callback never came.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarted = false;

	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;

	private LocalBroadcastManager localBroadcastManager;

	private AudioCacheServiceReceiver audioCacheReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	private AudioService audioService;
	private AudioCacheService audioCacheService;

	/**
	 * The playlist this screen shows. When the service already holds an equal playlist, the
	 * service's instance replaces it so both share one current index and state.
	 */
	private Playlist playlist;
	private PlaylistSyncTask playlistSyncTask;

	/**
	 * Reset to null when the cache service disconnects.
	 */
	private CacheSnapshot cacheStatusListener;
	private int toolbarColor;

	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;

	/**
	 * One Toast reused by setRepeatMode so that repeated taps replace its text instead of queueing
	 * new toasts.
	 */
	private Toast toast = null;

	private TextView titleView;
	private SeekBar progressBar;
	private TextView currentTimeView;

	private int flags1 = 0xdfffffff;
	private int flags2 = 0xdfffffff;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private MenuItem refreshMenuItem;
	private boolean refreshAnimating;
	private boolean needRefreshAction;

	private String statusText;
	/**
	 * Asks the service to start track 0 once it is bound and the list is ready. updateAdapter and
	 * onServiceConnected clear it after use.
	 */
	private boolean pendingAutoPlay;
	private boolean playlistExpandable;
	private boolean retainingConfig;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is consumed
	 * and reset to -1 by whichever of onServiceConnected and updateAdapter finds both playlist and
	 * service first.
	 */
	private int autoPlayTrack = -1;

	private View trackInfoView;
	/**
	 * Vertical scroll of the description in the track-info dialog, saved across recreation and
	 * restored after the dialog lays out.
	 */
	int trackInfoScrollY;

	/**
	 * The track whose info lookup is in progress. It is saved as a Parcelable, so a lookup can
	 * resume after the activity is recreated, and cleared when the lookup ends or is cancelled.
	 */
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;

	private boolean blinkState = false;
	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it run
	 * on the UI thread even when the lookup callbacks that post them run elsewhere.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;

	/**
	 * Connection to the audio service; the binder carries a reference to the service instance.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
			audioServiceBound = true;

			// Three outcomes for the service's playlist: a non-empty equal one is adopted, so
			// activity and service share one object; a missing or empty one is replaced by ours; a
			// non-empty different one is left playing untouched.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();

				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						playlist = servicePlaylist;
						audioService.playerType = 2;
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
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}

				// Cache status is reconciled again now that the service can report which track is
				// playing.
				startPlaylistSync();

				// An explicit track from the launch intent wins over the generic pending auto-play
				// of track 0. Both flags are cleared so updateAdapter doesn't start playback a
				// second time.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				}
				else if (pendingAutoPlay)
				{
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Rebuilds the options menu so onPrepareOptionsMenu can show the go-to-current-track
			// item now that the service exists.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			audioServiceBound = false;
		}
	};

	/**
	 * Connection to the cache service, which the list adapter needs to show per-track download
	 * state.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName componentName, final IBinder binder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			// Names the shared cache file and this podcast's own cache file. The LOADED broadcast
			// for either name triggers a resync in AudioCacheServiceReceiver.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38569_cache.dat");

			// Only a service that holds this same playlist gets auto-play turned on.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setAutoPlay(true);
			}

			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCache(audioCacheService);
			}

			// Reconciliation needs the cache service, so it is started again once that service is
			// connected.
			startPlaylistSync();
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			cacheServiceBound = false;

			cacheStatusListener = null;
			PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

			if (adapter != null)
			{
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Each run flips the elapsed-time view between visible and invisible, making it blink; it does
	 * nothing until that view has been looked up.
	 */
	private BlinkTimer statusBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Shows the service's position on the seek bar and time label. It posts itself again 1000 ms
	 * later only while the service is playing, so the loop ends by itself once playback stops or
	 * pauses.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					int seekPosition = audioService.getPosition();

					// A position of -1 means the service has none, and the label then reads 0:00.
					if (seekPosition != -1)
					{
						progressBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
					}
					else
					{
						progressBar.setProgress(seekPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the PendingIntent that plays trackIndex of this podcast's playlist through
	 * AudioService. MENU_GROUP_DOWNLOAD hands it to the cache service so playback can start once
	 * the download finishes.
	 */
	static PendingIntent createPlayIntent(Context context, final Playlist playlist, final int trackIndex, final String trackName, final int requestCode)
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY",
			null,
			context,
			AudioService.class);

		// Player type 2 is the value this screen uses everywhere it addresses the audio service.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
		}

		// The manager prefix and playlist id tell the service which playlist the index refers to.
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX", Podcast38569_PlaylistManager.getPrefix());

		if (trackName != null && !trackName.isEmpty())
		{
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", trackName);
		}

		// Built on the playlist JSON file that loadPlaylist and savePlaylist also use.
		Intent playlistAccessIntent = Podcast38569_PlaylistManager.createLoadIntent(context, "Podcast38569_playlist.json");

		// Lets the audio service reload the playlist when it starts playing.
		PendingIntent playlistAccessPendingIntent = PendingIntent.getService(context, RequestCodes.next(), playlistAccessIntent, 0);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT", playlistAccessPendingIntent);

		// With flags 0, getService returns an already existing PendingIntent that matches this
		// intent and request code and keeps that one's extras, so the caller supplies the request
		// code that separates this play request from others.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds the share text for one track. With title "Ep", album "A", artist "B" and uri "u" it
	 * returns the listening_to string formatted with "Ep (A, B) u". Without a title it uses the
	 * uri alone, and with neither it returns "".
	 */
	private String buildTrackTitle(final AudioItem track)
	{
		String text = "";

		if (track != null)
		{
			String title = track.title;

			// Album, artist and date go in parentheses after the title, and only when at least one
			// of them is present.
			if (title != null && title.length() > 0)
			{
				String album = track.album;
				String artist = track.artist;
				String year = track.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Album comes first, then artist, then the formatted date, joined by ", ". With
				// only a date, it directly follows the opening parenthesis.
				if (hasAlbum || hasArtist || hasYear)
				{
					String suffix = title + " (";

					if (hasAlbum)
					{
						suffix += album;

						if (hasArtist)
						{
							suffix += ", " + artist;
						}

						if (hasYear)
						{
							Date date = DateParser.parse(year);
							// The date string is parsed by DateParser and shown as an abbreviated
							// date in the device's locale.
							suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (!hasArtist)
					{
						if (hasYear)
						{
							Date date = DateParser.parse(year);
							suffix += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else
					{
						suffix += artist;

						if (hasYear)
						{
							Date date = DateParser.parse(year);
							suffix += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}

					title = suffix + ")";
				}

				// The title is never empty here, so the result is always title, a space, and the
				// uri.
				text = (title.length() > 0 ? title + " " : title) + track.uri;
			}
			else
			{
				String uri = track.uri;

				if (uri != null && uri.length() > 0)
				{
					text = track.uri;
				}
			}
		}

		// An empty result is returned as it is, so callers can test its length and pick their own
		// fallback text.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * A tap on an episode row opens its detail screen.
	 */
	@Override
	public final void onEpisodeClick(int trackIndex)
	{
		// A negative index (no valid row) is ignored.
		if (trackIndex < 0)
		{
			return;
		}

		Intent intent = new Intent(this, Podcast38569_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		// The playlist is stored with the manager before the launch, and the launch itself goes
		// through AdManager.showInterstitial with an ActivityLauncher wrapping the intent.
		Podcast38569_PlaylistManager.setLastPlaylist(playlist);
		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the per-track context menu. Every item carries the row position as its id.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		// Nothing is added for an invalid position or while no playlist is loaded.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);

			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Download, playback and delete entries depend on cache state, so only share can
			// appear while the cache service is unbound.
			if (audioCacheService != null)
			{
				// Starts true and is cleared when the service isn't holding this playlist or this
				// row isn't its current index. So whenever it stays true, audioService is
				// non-null.
				boolean isCurrentTrack = true;

				// First branch: a remote, non-local track that isn't cached, which gets download
				// and stream options. Every other track, including local and cached ones, gets
				// plain play controls in the else branch.
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !audioCacheService.isInCache(audioItem.uri))
				{
					if (downloadEnabled)
					{
						CacheItem.CacheStatus status;
						// Download is possible when the track is none of QUEUED, DOWNLOADING,
						// DOWNLOADED or PLAYING. The status is read once and the same value is
						// tested against each state.
						boolean canDownload = audioCacheService != null
							&& (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING;

						if (canDownload)
						{
							// Download-and-play is left out while the track is streaming, but
							// download-only is still offered then.
							if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
							{
								menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download_and_play);
							}

							menu.add(MENU_GROUP_DOWNLOAD_ONLY, position, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel appears only during an active download.
					if (audioCacheService != null && audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING)
					{
						menu.add(MENU_GROUP_DOWNLOAD_CANCEL, position, 0, R.string.audio_context_menu_cancel_download);
					}

					CacheItem.CacheStatus status;
					// Stream is offered unless the track is already streaming, downloading,
					// downloaded or playing.
					boolean canStream = audioCacheService != null
						&& (status = audioCacheService.getStatus(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
						&& status != CacheItem.CacheStatus.DOWNLOADING
						&& status != CacheItem.CacheStatus.DOWNLOADED
						&& status != CacheItem.CacheStatus.PLAYING;

					if (canStream)
					{
						menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
					}

					// Same test as isPlayingThisPlaylist, plus the row has to be the current
					// index.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
					{
						isCurrentTrack = false;
					}

					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}

					// Stop and rewind need the service playing or paused on this row. Rewind also
					// needs a position past 0.
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getIndex(audioItem.uri) > 0)
					{
						// For any other row, rewind appears when the cache service has a stored
						// resume index above 0 for the track.
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Same current-track test as above, for local or cached tracks.
					if (!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(position))
					{
						isCurrentTrack = false;
					}

					// This branch reads the playback state from the playlist, not from the
					// service.
					AudioService.PlaybackState state = playlist.state;

					// Play is offered unless this row is the current track and already Playing.
					if (!isCurrentTrack || state != AudioService.PlaybackState.Playing)
					{
						menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
					}

					if (isCurrentTrack)
					{
						// Pause applies while playing or preparing, and stop whenever the state
						// isn't Stopped.
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getIndex(audioItem.uri) > 0)
					{
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}

					// Delete is offered only for a track whose file the cache service has.
					if (audioItem != null && audioCacheService.isInCache(audioItem.uri))
					{
						menu.add(MENU_GROUP_DOWNLOAD_DELETE, position, 0, R.string.audio_context_menu_delete);
					}
				}
			}

			// Share is added for every valid row, whether or not the cache service is bound.
			if (shareTrackEnabled)
			{
				menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38569_activity_title);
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
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Called on return from the system write-settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case (WRITE_SETTINGS_REQUEST):
			{
				// Once the permission is granted, the chain goes on to the storage-permission step
				// with the saved track. If the user returned without granting it, the pending
				// request is dropped.
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingPermissionAction != -1)
					{
						requestStoragePermission(pendingRequestCode, pendingPermissionAction);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingPermissionAction = -1;
				}

				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the transport buttons and the repeat indicator.
	 */
	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			int viewId = view.getId();

			// Play hands our playlist to the service and starts its current index, or index 0 when
			// there is no playlist.
			if (viewId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					int trackIndex = 0;

					if (playlist != null)
					{
						trackIndex = playlist.getCurrentIndex();
					}

					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

					startService(intent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					Analytics.logEvent("Podcast", "Play", "Podcast38569");
				}
			}
			else if (viewId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (viewId == R.id.prev)
			{
				// When the service holds this playlist, previous and next are sent to it.
				// Otherwise only the local cursor moves, and the list is redrawn to show the new
				// current row.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
			}
			else if (viewId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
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
			}
			else if (viewId == R.id.indicator_shuffle)
			{
				String toastMessage;

				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					toastMessage = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastMessage = getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (viewId == R.id.indicator_repeat)
			{
				// A tap cycles repeat OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
				// playlist or mode counts as OFF, so the first tap selects ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				String toastMessage = "";

				switch (repeatMode)
				{
					case OFF:
					{
						repeatMode = Playlist.RepeatMode.ONE_TRACK;
						toastMessage = getString(R.string.repeating_current_song);
						setRepeatMode(repeatMode, toastMessage);

						break;
					}
					case ONE_TRACK:
					{
						repeatMode = Playlist.RepeatMode.ALL_TRACKS;
						toastMessage = getString(R.string.repeating_all_songs);
						setRepeatMode(repeatMode, toastMessage);

						break;
					}
					case ALL_TRACKS:
					{
						repeatMode = Playlist.RepeatMode.OFF;
						toastMessage = getString(R.string.repeat_is_off);
						setRepeatMode(repeatMode, toastMessage);

						break;
					}
				}
			}
		}
	}

	/**
	 * Carries out a context-menu choice. The group id selects the action and the item id is the
	 * track position.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();

		// An item id of -1 carries no track position, so the superclass handles it.
		if (itemId == -1)
		{
			return super.onContextItemSelected(item);
		}

		int group = item.getGroupId();
		boolean logPlayEvent = false;
		AudioItem audioItem = null;
		Intent intent = null;

		switch (group)
		{
			// Stores the track and opens the progress dialog. onPrepareDialog for that dialog
			// starts the actual lookup.
			case (MENU_GROUP_TRACK_INFO):
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}

				break;
			}
			// Ringtone, notification and alarm follow one chain: the write-settings permission if
			// missing, then the storage permission, then setAsRingtone. The itemId is saved as the
			// pending action.
			case (MENU_GROUP_SET_RINGTONE):
			{
				if (ringtoneEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(PICK_RINGTONE_REQUEST, itemId);
						return true;
					}
					requestStoragePermission(PICK_RINGTONE_REQUEST, itemId);

					return true;
				}

				break;
			}
			case (MENU_GROUP_SET_NOTIFICATION_SOUND):
			{
				if (notificationSoundEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(PICK_NOTIFICATION_SOUND_REQUEST, itemId);
						return true;
					}
					requestStoragePermission(PICK_NOTIFICATION_SOUND_REQUEST, itemId);

					return true;
				}

				break;
			}
			case (MENU_GROUP_SET_ALARM_SOUND):
			{
				if (alarmSoundEnabled)
				{
					if (!canWriteSettings())
					{
						requestWriteSettingsPermission(PICK_ALARM_SOUND_REQUEST, itemId);
						return true;
					}
					requestStoragePermission(PICK_ALARM_SOUND_REQUEST, itemId);

					return true;
				}

				break;
			}
			case (MENU_GROUP_SHARE):
			{
				if (shareTrackEnabled)
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							// buildTrackTitle returns "" for a track with neither title nor uri,
							// and the app-name text is used then.
							String trackStatus = buildTrackTitle(audioItem);

							if (trackStatus.length() == 0)
							{
								trackStatus = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackStatus);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
						return true;
					}
				}

				break;
			}
			// Download-and-play is only for remote tracks that aren't live streams.
			case (MENU_GROUP_DOWNLOAD):
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						// The play PendingIntent gets a request code of its own, so it is kept
						// apart from others created by createPlayIntent.
						int requestCode = RequestCodes.next();
						PendingIntent playIfDownloadedIntent = createPlayIntent(this, playlist, itemId, audioItem.title, requestCode);

						if (playIfDownloadedIntent == null)
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}

						// While bound, the cache service is called directly. Otherwise a DOWNLOAD
						// intent starts it, carrying the same autoplay PendingIntent.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(audioItem.uri, false, true, playIfDownloadedIntent);
						}
						else
						{
							Intent dlIntent = new Intent(
								"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							dlIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
							dlIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							dlIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIfDownloadedIntent);
							startService(dlIntent);
						}

						logPlayEvent = true;
					}
				}

				break;
			}
			// Same as above, but the download doesn't start playback afterwards.
			case (MENU_GROUP_DOWNLOAD_ONLY):
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);

					if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent dlIntent = new Intent(
								"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							dlIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
							dlIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
							startService(dlIntent);
						}
					}
				}

				break;
			}
			case (MENU_GROUP_DOWNLOAD_CANCEL):
			{
				if (playlist != null)
				{
					if (audioCacheService != null)
					{
						audioItem = playlist.getItem(itemId);

						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}

				break;
			}
			// Deletes the cached file, directly while bound or through a DELETE intent when not.
			case (MENU_GROUP_DOWNLOAD_DELETE):
			{
				if (playlist != null)
				{
					audioItem = playlist.getItem(itemId);

					if (audioItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent dlIntent = new Intent(
								"com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
								null,
								getApplicationContext(),
								AudioCacheService.class);

							dlIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
							startService(dlIntent);
						}
					}
				}

				break;
			}
			// Stream and play both go through playTrack, which asks the service to play the track.
			case (MENU_GROUP_STREAM):
			case (MENU_GROUP_PLAY):
			{
				playTrack(itemId);

				logPlayEvent = true;

				break;
			}
			// Pause and stop apply only when the service holds this playlist and the row is its
			// current track. Otherwise nothing is sent.
			case (MENU_GROUP_PAUSE):
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if (isCurrentPlaylist && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);

							intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}

				break;
			}
			case (MENU_GROUP_STOP):
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if (isCurrentPlaylist && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);

							intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
				}

				break;
			}
			// On the current track, the player seeks to 0 and the stored resume index is reset. On
			// any other track only the stored index is reset, which needs the cache service. The
			// list is redrawn only when something changed.
			case (MENU_GROUP_REWIND):
			{
				if (audioService != null)
				{
					if (playlist != null)
					{
						boolean changed = false;
						boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

						if (isCurrentPlaylist && playlist.isCurrentIndex(itemId))
						{
							audioService.playerType = 2;
							audioService.setAutoPlay(true);
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setIndex(playlist.getUri(itemId), 0);
							}

							changed = true;
						}
						else
						{
							if (audioCacheService != null)
							{
								audioCacheService.setIndex(playlist.getUri(itemId), 0);
								changed = true;
							}
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();

							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
				}

				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		// Play analytics are logged only for download-and-play, stream and play.
		if (logPlayEvent)
		{
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast", "Play", "Podcast38569");
		}

		// Every handled group reports true, including those that did nothing because the playlist
		// or service was missing.
		return true;
	}

	@Override
	public void onCreate(final Bundle savedState)
	{
		super.onCreate(savedState);

		// Keeps the local broadcast manager that onStart and onStop use for registering and
		// unregistering the receivers.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38569_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		boolean playlistExpanderExpanding = false;

		// Only replaced while still -1, so a value set earlier is kept.
		if (themeColor == -1)
		{
			themeColor = AppUtils.getAppNameId(this);
		}

		// Restores the track-info dialog fields, status text and refresh-spinner flags saved by
		// onSaveInstanceState.
		if (savedState != null)
		{
			showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedState.getString("LastBad7Html");

			// A saved pending track means a lookup was running when the activity was torn down.
			// The flag set here keeps the load below from treating the start as fresh.
			pendingTrackItem = savedState.getParcelable("GettingTrackInfo");

			if (pendingTrackItem != null)
			{
				playlistExpanderExpanding = true;
			}

			trackInfoTitle = savedState.getString("TrackInfoTitle");
			trackInfoAlbum = savedState.getString("TrackInfoAlbum");
			trackInfoArtist = savedState.getString("TrackInfoArtist");
			trackInfoYear = savedState.getString("TrackInfoYear");
			trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedState.getString("TrackInfoDescription");
			trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);

			statusText = savedState.getString("StatusText");

			if (statusText != null)
			{
				setStatusText(statusText);
			}

			refreshAnimating = savedState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		if (intent != null)
		{
			// -1 when the launching intent has no AutoPlayTrack extra.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// When the manager is already loading (for example after a rotation), no second load is
		// started and the PLAYLIST_LOADED broadcast delivers the result.
		if (!Podcast38569_PlaylistManager.isLoading(this))
		{
			playlistExpandable = Playlist.isExpandable(
				this,
				R.array.Podcast38569_track_types,
				R.array.Podcast38569_track_files);

			boolean shouldLoad = false;

			// Expandable playlists come from the manager. The max age is 86400000 ms (24 hours) on
			// a plain start and 0 when a track-info dialog or lookup is being restored.
			if (playlistExpandable)
			{
				needRefreshAction = true;

				shouldLoad = !showingTrackInfo && !playlistExpanderExpanding;
				loadPlaylist(shouldLoad ? 86400000L : 0L);
			}
			else
			{
				// A playlist that isn't expandable is built at once from the resource arrays of
				// files, titles, descriptions and types, with repeat OFF.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Podcast38569/podcast_playlist_1015392_57219_38569";

				Playlist.PlaylistExpander tracksExpander = expander.addTracks(
					this,
					R.array.Podcast38569_track_files,
					R.array.Podcast38569_track_titles,
					R.array.Podcast38569_track_descriptions,
					R.array.Podcast38569_track_types);

				tracksExpander.type = Playlist.PlaylistType.MANUAL;
				tracksExpander.shuffleMode = currentShuffleMode();
				tracksExpander.repeatMode = Playlist.RepeatMode.OFF;

				tracksExpander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38569_Episode";

				playlist = tracksExpander.build();

				updateAdapter();
			}
		}
		else
		{
			// The expandable flag is only recomputed on a fresh start; after recreation it keeps
			// the value restored from the bundle.
			if (savedState == null)
			{
				playlistExpandable = Playlist.isExpandable(
					this,
					R.array.Podcast38569_track_types,
					R.array.Podcast38569_track_files);

				needRefreshAction = playlistExpandable;
			}

			// If the manager is expanding, the refresh spinner is started again; it waits for the
			// menu item if the menu isn't built yet.
			if (Podcast38569_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	private static String getAnalyticsEventName()
	{
		return ("Podcast").toLowerCase() + "_event";
	}

	/**
	 * Dialog 2 shows the track info; dialog 3 is the indeterminate progress shown while info is
	 * looked up.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case (DIALOG_TRACK_INFO):
			{
				LayoutInflater inflater = LayoutInflater.from(this);
				// Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
				// its scroll position.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog =
						new android.support.v7.app.AlertDialog.Builder(this)
								.setTitle(R.string.track_info_dialog_title)
								.setView(trackInfoView)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(final DialogInterface dialog, final int which)
									{
										// OK and cancel both clear showingTrackInfo, so the dialog
										// isn't shown again after recreation.
										showingTrackInfo = false;
									}
								})
								.setOnCancelListener(new DialogInterface.OnCancelListener()
								{
									@Override
									public void onCancel(final DialogInterface dialog)
									{
										showingTrackInfo = false;
									}
								})
								.create();

				break;
			}
			case (DIALOG_GETTING_TRACK_INFO):
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dlgInterface)
					{
						// Cancelling the progress dialog stops the lookup and removes the dialog,
						// so the next showDialog(3) builds a new one.
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;

							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}

				});

				dialog = progressDialog;

				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);

				break;
			}
		}

		return dialog;
	}

	/**
	 * Configures share and refresh in the options menu.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share is pinned to the action bar with its icon; with sharing off the item is removed.
		if (shareActionEnabled)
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

		// Refresh exists only for expandable playlists. A spinner requested before the menu
		// existed is started now.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (refreshAnimating)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Passes the inflater and menu to the superclass overload that takes a boolean flag.
		return super.onCreateOptionsMenu(menuInflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadAd(this, (LinearLayout)(findViewById(R.id.contentAdLayout)));
	}

	@Override
	protected void onDestroy()
	{
		// Cancels an unfinished lookup so it can't post results after the activity is gone.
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
	 * Any case that leaves result false falls through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
			case (R.id.shuffle_mode_on):
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				result = false;
				break;
			}
			case (R.id.shuffle_mode_off):
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				result = false;
				break;
			}
			// The three repeat items call setRepeatMode without a toast, and they fall through to
			// the superclass when there is no playlist.
			case (R.id.repeat_mode_off):
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
				{
					result = false;
				}

				break;
			}
			case (R.id.repeat_mode_single):
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
				{
					result = false;
				}

				break;
			}
			case (R.id.repeat_mode_all):
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
				{
					result = false;
				}

				break;
			}
			case (R.id.stop):
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}

				break;
			}
			// Share text prefers the service's now-playing text, skipped when it equals the
			// no_track string, followed by the current item's uri. Without an active service the
			// playlist's current track is described instead, and the app-name text is the last
			// fallback.
			case (R.id.share):
			{
				String trackStatus = "";

				if (audioService != null && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();

					if (title != null && title.length() > 0)
					{
						if (!title.equals(getString(R.string.no_track)))
						{
							trackStatus = getString(R.string.listening_to, title);
						}
					}

					AudioItem audioItem = audioService.getCurrentItem();

					if (audioItem != null)
					{
						if (trackStatus.length() > 0)
						{
							trackStatus += " ";
						}

						trackStatus += audioItem.uri;
					}
				}
				else

				if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackStatus = buildTrackTitle(playlist.getCurrentItem());
				}

				if (trackStatus.length() == 0)
				{
					trackStatus = getString(R.string.listening_to, AppUtils.getAppName(this, themeColor));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackStatus);
				startActivity(intent);

				break;
			}
			case (R.id.preferences):
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				break;
			}
			// Opens the current track's detail screen, but only when the service holds this
			// playlist and it has a current index. Otherwise a toast says there is no current
			// track.
			case (R.id.goto_current_track):
			{
				if (playlist != null && audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrack = playlist.getCurrentIndex();

					if (isCurrentPlaylist && currentTrack != -1)
					{
						Intent intent = new Intent(this, Podcast38569_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrack);

						Podcast38569_PlaylistManager.setLastPlaylist(playlist);

						startActivity(intent);
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}

				break;
			}
			// The list position is saved first, and the playlist is then expanded again from its
			// sources.
			case (R.id.refresh):
			{
				savePreferences();
				refreshPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast38569");

				break;
			}
			default:
			{
				result = false;
			}
		}

		if (!result)
		{
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		savePreferences();

		// Reset here and set again by onRetainCustomNonConfigurationInstance when a configuration
		// change retains the instance.
		retainingConfig = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; for dialog 3 the lookup starts here.
	 */
	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case (DIALOG_TRACK_INFO):
			{
				// Each section (artist, album, year, status, description) is shown only when its
				// text is non-empty. Its heading, separator line and text change visibility
				// together.
				if (showingTrackInfo && trackInfoView != null)
				{
					int visibility;

					TextView trackTitle = (TextView)trackInfoView.findViewById(R.id.title_text);

					if (trackTitle != null)
					{
						// A missing or empty title shows the track_has_no_title string.
						trackTitle.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						visibility = View.VISIBLE;

						if (artistHeading != null)
						{
							artistHeading.setVisibility(visibility);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(visibility);
						}

						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if (artistHeading != null)
						{
							artistHeading.setVisibility(visibility);
						}

						if (artistLine != null)
						{
							artistLine.setVisibility(visibility);
						}

						if (artistText != null)
						{
							artistText.setVisibility(visibility);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						visibility = View.VISIBLE;

						if (albumHeading != null)
						{
							albumHeading.setVisibility(visibility);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(visibility);
						}

						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if (albumHeading != null)
						{
							albumHeading.setVisibility(visibility);
						}

						if (albumLine != null)
						{
							albumLine.setVisibility(visibility);
						}

						if (albumText != null)
						{
							albumText.setVisibility(visibility);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						visibility = View.VISIBLE;

						if (yearHeading != null)
						{
							yearHeading.setVisibility(visibility);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(visibility);
						}

						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if (yearHeading != null)
						{
							yearHeading.setVisibility(visibility);
						}

						if (yearLine != null)
						{
							yearLine.setVisibility(visibility);
						}

						if (yearText != null)
						{
							yearText.setVisibility(visibility);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						visibility = View.VISIBLE;

						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(visibility);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(visibility);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(visibility);
						}
					}
					else
					{
						visibility = View.GONE;

						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(visibility);
						}

						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(visibility);
						}

						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(visibility);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						visibility = View.VISIBLE;

						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(visibility);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(visibility);
						}

						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(visibility);

							// The saved scroll is applied in a posted runnable, after the dialog
							// has laid out its content. Before layout the ScrollView has nothing
							// to scroll.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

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
						visibility = View.GONE;

						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(visibility);
						}

						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(visibility);
						}

						if (descriptionText != null)
						{
							descriptionText.setVisibility(visibility);
						}
					}
				}
				break;
			}
			// Starts the lookup for pendingTrackItem. Each finished path ends in showTrackInfo or
			// a posted runnable.
			case (DIALOG_GETTING_TRACK_INFO):
			{
				if (pendingTrackItem != null)
				{
					AudioItem pendingTrack = pendingTrackItem;

					// Live streams have their stream metadata fetched, unless the uri equals
					// lastBadHtml; that case shows the dialog at once with an empty result.
					if (pendingTrack.type.isLiveStream())
					{
						if (isNewStatus(pendingTrack.uri))
						{
							pendingTrackItem = pendingTrack;

							TrackInfoDownloadListener tiListener = new TrackInfoDownloadListener(this, pendingTrack);

							MetadataFetchTask metadataTask = new MetadataFetchTask(tiListener);
							trackInfoTask = metadataTask;
							metadataTask.execute(new String[]{pendingTrack.uri});
						}
						else
						{
							showTrackInfo(pendingTrack, DownloadResult.empty());
						}
					}
					else
					{
						pendingTrackItem = pendingTrack;
						TrackInfoLoadedCallback listener = new TrackInfoLoadedCallback(this, pendingTrack);

						// Bundled assets are read through a file descriptor. Any other track is
						// probed by StreamInfoTask using its uri.
						if (pendingTrack.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
							trackInfoTask = assetInfoTask;

							try
							{
								String fromUri = pendingTrack.uri;
								String subFolder = playlist != null ? playlist.folder : null;
								// With folder "audio" and uri "a.mp3" the asset path is
								// "audio/a.mp3". A null or empty folder leaves "a.mp3".
								String assetPath = subFolder != null && !"".equals(subFolder) ? subFolder + "/" + fromUri : fromUri;

								assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
							}
							catch (IOException e)
							{
								// If the asset can't be opened, the pending state is cleared and
								// TrackInfoReadyRunnable is posted for the track.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;

								if (handler != null)
								{
									handler.post(new TrackInfoReadyRunnable(this, pendingTrack));
								}
							}
						}
						else
						{
							StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
							trackInfoTask = streamInfoTask;

							streamInfoTask.execute(new String[]{pendingTrack.uri});
						}
					}
				}
				else
				{
					// With no pending track the error runnable is posted, which happens when the
					// dialog is prepared without one.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorRunnable(this));
					}
				}

				break;
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		MenuItem item = menu.findItem(R.id.goto_current_track);

		if (item != null)
		{
			boolean enabled = false;

			// Go to current track is visible only when the service holds this playlist and the
			// playlist has a current index.
			if (playlist != null && audioService != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrack = playlist.getCurrentIndex();

				if (isCurrentPlaylist && currentTrack != -1)
				{
					enabled = true;
				}
			}

			item.setVisible(enabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults)
	{
		switch (requestCode)
		{
			case (PICK_RINGTONE_REQUEST):
			{
				// On a grant, the track position saved in pendingPermissionAction is set as the
				// matching sound type. A denial does nothing more.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			}
			case (PICK_NOTIFICATION_SOUND_REQUEST):
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			}
			case (PICK_ALARM_SOUND_REQUEST):
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingPermissionAction, RingtoneManager.TYPE_ALARM);
				}

				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);

				break;
			}
		}

		// The pending request is cleared on every outcome, denials and other request codes
		// included.
		pendingRequestCode = -1;
		pendingPermissionAction = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are resynced when the user comes back to the screen.
		if (playlistExpandable)
		{
			AdManager.onRestart();

			PlaylistStatus status = Podcast38569_PlaylistManager.readStatus(this);

			// EXPANDED triggers a new expansion; SAVED reloads the saved file with the 24-hour
			// (86400000 ms) max age.
			if (status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else

			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedState)
	{
		super.onRestoreInstanceState(savedState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set while the system retains the instance across a configuration change; onPause clears
		// it again.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// A running lookup's track is saved, so onCreate can tell a lookup was in progress.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The live scroll position is read only while the info dialog shows. Otherwise the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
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
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// Reads the default play mode again on every start, so changes made in the preferences
		// screen take effect.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// The audio service is only bound, not started, here. BIND_AUTO_CREATE creates it if
		// needed, and the started flag blocks a second bind while this one is pending.
		if (!audioServiceBound && !audioServiceStarted)
		{
			audioServiceStarted = true;

			Intent audioServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this, AudioService.class);
			audioServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

			bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is started and then bound, so a started service stays running after
		// onStop unbinds it.
		if (!cacheServiceBound && !cacheServiceStarted)
		{
			cacheServiceStarted = true;

			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);

			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else
			if (cacheServiceBound && audioCacheService != null)
		{
			// When the cache service is already bound, only its files are set again.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38569_cache.dat");
		}

		// Each receiver is created and registered once per start, and onStop unregisters it and
		// sets it back to null.
		if (audioCacheReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		if (audioServiceReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();

			if (setRingtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null)
		{
			IntentFilter filter;
			filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();

			if (playlistManagerReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Podcast38569_PlaylistManager.isSaving(this))
		{
			savePlaylist();
		}

		// The sync task is cancelled so its loop stops before the services are unbound.
		if (playlistSyncTask != null)
		{
			playlistSyncTask.cancel(true);
			playlistSyncTask = null;
		}

		// Unbinding when only started covers a bind that never connected.
		if (audioServiceBound || audioServiceStarted)
		{
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarted = false;
		}

		// The adapter drops its cache reference before the cache service is released.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();

		if (adapter != null)
		{
			adapter.setCache(null);
		}

		// Cache state is saved before unbinding, while audioCacheService can still be non-null.
		AudioCacheService.saveCache(this, audioCacheService);

		if (cacheServiceBound || cacheServiceStarted)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are looked up again on next use.
		titleView = null;
		progressBar = null;

		// The spinner stops and no pending start is kept.
		stopRefreshAnimation();
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantColor, int mutedColor)
	{
		// -1 means no vibrant color was found, and the previous toolbar color then stays.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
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

	/**
	 * Asks the manager to load the saved playlist JSON. maxAgeMillis is passed through, and the
	 * outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAgeMillis)
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.action.LOAD",
			null,
			this,
			Podcast38569_PlaylistManager.class);

		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38569_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Moves the playlist to selectedIndex and asks the service to play it.
	 */
	private void playTrack(final int selectedIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(selectedIndex);
		}

		// The track is taken from the adapter, so nothing plays until the list has an adapter, nor
		// while the service is unbound.
		PodcastListAdapter adapter = (PodcastListAdapter)recyclerView.getAdapter();
		AudioItem audioItem = null;

		if (adapter != null)
		{
			audioItem = adapter.getItem(selectedIndex);
		}

		if (audioItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", selectedIndex);

			if (audioCacheService != null)
			{
				// A stored resume index of 0 or more becomes SEEK_TO, so playback goes on where it
				// stopped last time.
				int seekPosition = audioCacheService.getIndex(audioItem.uri);

				if (seekPosition >= 0)
				{
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
				}
			}

			startService(intent);

			// The title view is looked up again on the next status update.
			titleView = null;

			// When the service is not yet bound, the play intent also binds it.
			if (!audioServiceBound)
			{
				audioServiceStarted = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Second step of the ringtone chain. Both arguments are saved as the pending request first,
	 * because the permission result returns only the request code.
	 */
	private void requestStoragePermission(final int pickRingtoneRequest, final int index)
	{
		pendingRequestCode = pickRingtoneRequest;
		pendingPermissionAction = index;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
			!= PackageManager.PERMISSION_GRANTED)
		{
			// When a rationale is due, a dialog explains it first. OK requests the permission,
			// while cancel or dismissal drops the pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showPermissionDialog(
					getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dlgInterface, final int which)
						{
							switch (which)
							{
								case (DialogInterface.BUTTON_POSITIVE):
								{
									ActivityCompat.requestPermissions(
										Podcast38569.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);

									break;
								}
								case (DialogInterface.BUTTON_NEGATIVE):
								default:
								{
									pendingRequestCode = -1;
									pendingPermissionAction = -1;

									break;
								}
							}
						}

					},
					new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(final DialogInterface dlgInterface)
						{
							pendingRequestCode = -1;
							pendingPermissionAction = -1;
						}

					});
			}
			else
			{
				ActivityCompat.requestPermissions(
					Podcast38569.this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pickRingtoneRequest);
			}
		}
		else
		{
			// With the permission already granted, the sound is set at once and the pending
			// request cleared.
			switch (pickRingtoneRequest)
			{
				case (PICK_RINGTONE_REQUEST):
				{
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);

					break;
				}
				case (PICK_NOTIFICATION_SOUND_REQUEST):
				{
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);

					break;
				}
				case (PICK_ALARM_SOUND_REQUEST):
				{
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);

					break;
				}
			}

			pendingRequestCode = -1;
			pendingPermissionAction = -1;
		}
	}

	/**
	 * Handles playback broadcasts, and only while the service holds this playlist; all others are
	 * ignored.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			boolean isCurrentPlaylist = isPlayingThisPlaylist();

			if (!isCurrentPlaylist)
			{
				return;
			}

			// A state change redraws the list, so rows show the new play state.
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates move the seek bar and time label if the progress bar exists.
				if (progressBar != null)
				{
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			}
			else

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				return;
			}
			else

			if (!"com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)
				&& "com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
			{
				// A playback error with a message replaces the status text.
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

				if (errorMessage != null)
				{
					setStatusText(errorMessage);
				}
			}
		}
	}

	/**
	 * Handles cache broadcasts: status changes redraw the list and errors show a toast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();

				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUri);
					}
				}
			}
			else

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
			{
				// The deletion toast appears only when the deleted uri belongs to this playlist.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0)
				{
					if (playlist != null)
					{
						if (playlist.indexOfUri(fromUri) != -1)
						{
							Toast.makeText(Podcast38569.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");

				if (filename != null)
				{
					// Loading either cache file triggers a new reconciliation and a list redraw.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast38569_cache.dat"))
					{
						startPlaylistSync();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
			else

			if (!"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)
				&& "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
			{
				// Error toasts need a non-empty message.
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast38569.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * True for a non-null uri other than lastBadHtml. With lastBadHtml "x", "x" gives false, "y"
	 * gives true, and null always gives false.
	 */
	private boolean isNewStatus(final String originalUri)
	{
		boolean isNewStatus = originalUri != null && !originalUri.equals(lastBadHtml);

		return isNewStatus;
	}

	/**
	 * The refreshAnimating flag works as a request: with no refresh item yet, it stays true and
	 * onCreateOptionsMenu starts the spinner later; with the item present, the spinner starts now
	 * and the flag is cleared.
	 */
	private void startRefreshAnimation()
	{
		boolean animate = true;
		refreshAnimating = animate;

		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshAnimating = false;
		}
	}

	/**
	 * Collapses the refresh item's action view if there is one, and always clears the pending
	 * request.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		refreshAnimating = false;
	}

	/**
	 * Called when a lookup finishes, possibly off the UI thread. The pending state is cleared
	 * right away, and the dialogs are switched on the main thread through handler.
	 */
	void showTrackInfo(final AudioItem track, final DownloadResult downloadResult)
	{
		clearTrackInfo();

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed first, so only the result dialog remains.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(track, downloadResult);
					updateTrackInfoViews();

					showingTrackInfo = true;
					// showingTrackInfo has to be true before showDialog, because onPrepareDialog
					// fills the views only when it is set.
					showDialog(DIALOG_TRACK_INFO);

					isNewStatus(track.uri);
				}
			});
		}
	}

	/**
	 * Drops the finished lookup, so the progress dialog's cancel and a saved state no longer find
	 * it.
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
		trackInfoScrollY = 0;
	}

	/**
	 * Nothing is kept aside before dialog 2: onSaveInstanceState writes the track-info fields.
	 */
	void prepareTrackInfoDialog()
	{
	}

	/**
	 * Sets the info fields. With a non-empty result, the title gets the song title after a blank
	 * line, e.g. "Station" plus "Tune" gives "Station", blank line, "Tune". Artist, album and year
	 * are always emptied, which hides their sections.
	 */
	private void fillTrackInfo(final AudioItem track, final DownloadResult downloadResult)
	{
		String status;

		if (downloadResult != null && downloadResult != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if (downloadResult.getSongTitle().length() > 0)
			{
				trackInfoTitle = track.title + lineSeparator + lineSeparator + downloadResult.getSongTitle();
			}
			else
			{
				trackInfoTitle = track.title;
			}

			// A non-zero status gives the online string, 0 gives offline. Listener counts and
			// bitrate follow on separate lines.
			status = getString(downloadResult.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
				+ lineSeparator
				+ getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners))
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners))
				+ lineSeparator
				+ getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners))
				+ lineSeparator
				+ getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
		}
		else
		{
			trackInfoTitle = track.title;
			status = "";
		}

		trackInfoShoutcast = status;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = track.description;
	}

	/**
	 * Finds the time view lazily and keeps it; does nothing if the layout has none.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	/**
	 * A new task is made on every call. Only the latest is kept in playlistSyncTask, which onStop
	 * cancels.
	 */
	private void startPlaylistSync()
	{
		playlistSyncTask = new PlaylistSyncTask();

		if (playlistSyncTask != null)
		{
			playlistSyncTask.execute();
		}
	}

	/**
	 * Playlist.RepeatMode.valueOf throws IllegalArgumentException for a stored name that matches
	 * no constant.
	 */
	private Playlist.RepeatMode getRepeatModeForLoad()
	{
		// Loaded and expanded playlists take the mode setRepeatMode stored, OFF when none is.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private Playlist.ShuffleMode currentShuffleMode()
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

	/**
	 * Applies the mode to the service and the playlist, and stores it under REPEAT_MODE, where
	 * getRepeatModeForLoad reads it when the next playlist loads.
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);

		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				// commit writes the preference synchronously, before the toast is shown.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
		{
			if (toastMessage != null && toastMessage.length() > 0)
			{
				// The single Toast is made once and retargeted on each call.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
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
	 * The text is kept in statusText so onSaveInstanceState can restore it. The title view is
	 * looked up lazily.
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

	private void showPermissionDialog(final String title, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener)
	{
		android.support.v7.app.AlertDialog dialog;

		// The same listener handles both buttons and switches on which button was pressed.
		dialog =
			new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(title)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener)
				.create();

		dialog.show();
	}

	/**
	 * Sends the track to SetRingtoneService. Without mounted external storage, a live stream, or
	 * (for the ringtone type) a phone radio, a toast explains why it can't.
	 */
	private void setAsRingtone(int trackIndex, final int ringtoneType)
	{
		if ("mounted".equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem audioItem = null;

				if (playlist.isValidIndex(trackIndex))
				{
					audioItem = playlist.getItem(trackIndex);
				}

				if (audioItem != null)
				{
					if (audioItem.type.isLiveStream())
					{
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					}
					else
					{
						TelephonyManager tMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean canSetRingtone = true;

						if (tMgr != null)
						{
							// A device whose phone type is NONE can't take a ringtone, but
							// notification and alarm sounds are still set.
							if (tMgr.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
							{
								canSetRingtone = false;
							}
						}

						if (!canSetRingtone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							// The service gets the item, the playlist folder and the
							// RingtoneManager type.
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType)
	{
		int id;

		switch (ringtoneType)
		{
			case (RingtoneManager.TYPE_RINGTONE):
			{
				id = R.string.ringtone;

				break;
			}
			case (RingtoneManager.TYPE_NOTIFICATION):
			{
				id = R.string.notification_sound;

				break;
			}
			case (RingtoneManager.TYPE_ALARM):
			{
				id = R.string.alarm_sound;

				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}

		return getString(id);
	}

	/**
	 * First step of the ringtone chain. OK opens the system write-settings page for this package
	 * with WRITE_SETTINGS_REQUEST, and onActivityResult picks the chain up again.
	 */
	private void requestWriteSettingsPermission(final int pickRingtoneRequest, final int index)
	{
		pendingRequestCode = pickRingtoneRequest;
		pendingPermissionAction = index;

		showPermissionDialog(
			getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(final DialogInterface dlgInterface, final int which)
				{
					switch (which)
					{
						case (DialogInterface.BUTTON_POSITIVE):
						{
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
							startActivityForResult(intent, WRITE_SETTINGS_REQUEST);

							break;
						}
						case (DialogInterface.BUTTON_NEGATIVE):
						default:
						{
							pendingRequestCode = -1;
							pendingPermissionAction = -1;

							break;
						}
					}
				}
			},
			new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(final DialogInterface dlgInterface)
				{
					pendingRequestCode = -1;
					pendingPermissionAction = -1;
				}
			});
	}

	/**
	 * Write-settings permission exists only from API 23 on; below that it is treated as granted.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSettings()
	{
		boolean canWriteSettings;

		if (Build.VERSION.SDK_INT >= 23)
		{
			canWriteSettings = Settings.System.canWrite(this);
		}
		else
		{
			canWriteSettings = true;
		}

		return canWriteSettings;
	}

	/**
	 * Saves the top fully visible row, using 0 when none is fully visible and the layout manager
	 * returns -1. Player state and current track are saved too when there is a playlist.
	 */
	private void savePreferences()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == -1)
			{
				index = 0;
			}

			SharedPreferences prefs = getPreferences(0);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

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
	 * The playlist is handed to the manager before SAVE, because the manager saves its last
	 * playlist to the JSON file.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.action.SAVE",
			null,
			this,
			Podcast38569_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38569_playlist.json");

		Podcast38569_PlaylistManager.setLastPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Makes the manager rebuild the playlist from the resource arrays and save it afterwards. The
	 * result arrives as PLAYLIST_EXPANDED, which stops the spinner started here.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast38569_PlaylistManager.class);

		// This expander adds no tracks. It only gives the manager the id, type, modes and item
		// class for its last playlist before EXPAND.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Podcast38569/podcast_playlist_1015392_57219_38569";

		expander.type = Playlist.PlaylistType.MANUAL;
		expander.shuffleMode = currentShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;

		expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38569_Episode";

		Podcast38569_PlaylistManager.setLastPlaylist(expander.build());

		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast38569_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast38569_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast38569_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast38569_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38569_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Installs the adapter the first time and updates it after that, scrolls to the saved row,
	 * then handles any pending auto-play.
	 */
	private void updateAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast38569));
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

		// Brings back the row that savePreferences stored.
		SharedPreferences prefs = getPreferences(0);

		if (prefs != null)
		{
			int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				// Reads as isStopped() or (isPaused() and not this playlist). So a service paused
				// on this same playlist is left paused, and auto-play won't override the user's
				// pause.
				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(autoPlayTrack);
				}

				// The explicit track is used up even when it didn't start playing.
				autoPlayTrack = -1;
			}
			else

			if (pendingAutoPlay)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist)
				{
					playTrack(0);
				}
			}
			else

			{
				// Without any auto-play request, pendingAutoPlay stays unchanged.
				return;
			}

			pendingAutoPlay = false;
		}
	}

	// Hands the given playlist to the audio service, keeping the service's current track position.
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		// Nothing happens until both the service and a new playlist exist.
		if (audioService != null && newPlaylist != null)
		{
			Playlist playlistState = audioService.getPlaylist();

			if (playlistState != null)
			{
				Playlist.ensureLoaded();

				// When the service's playlist differs from ours, it is handed over only if it is
				// the same playlist by identity; any other playlist is left in the service.
				if (!playlistState.isEqualTo(playlist))
				{
					if (!playlistState.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service playlist's current index is used while it still points at the
					// service's current item. Otherwise the item is searched in the new list,
					// first as an item, then by uri, and -1 means not found.
					int trackIndex = playlistState.getCurrentIndex();

					if (trackIndex == -1 || !AudioItem.areSame(playlistState.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem track = audioService.getCurrentItem();

						if (track != null)
						{
							trackIndex = newPlaylist.indexOf(track);

							if (trackIndex == -1)
							{
								trackIndex = newPlaylist.indexOfUri(track.uri);
							}
						}
						else
						{
							trackIndex = -1;
						}
					}

					// An index of -1 or out of range leaves the new playlist's cursor unchanged.
					if (newPlaylist.isValidIndex(trackIndex))
					{
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}

				// The new playlist takes over the service's playback state, so rows show it right
				// away.
				newPlaylist.state = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * True when the service is bound and holds the same playlist as this screen, in any playback
	 * state.
	 */
	private boolean isPlayingThisPlaylist()
	{
		boolean isCurrentPlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		return isCurrentPlaylist;
	}

	/**
	 * Applies the results of the manager's load, expand and error broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String localBroadcastAction = intent.getAction();
			boolean playAfterListChange = false;

			if ("com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(localBroadcastAction))
			{
				// The flag is computed before playlist is replaced, so it compares the service's
				// playlist with the previous one.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playAfterListChange = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				// The loaded playlist takes the stored repeat mode and the current shuffle mode,
				// goes to the service and the adapter, and is saved again.
				Playlist loaded = Podcast38569_PlaylistManager.getLastPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();
					savePlaylist();

					if (playAfterListChange)
					{
						// When the service had no playlist or the same one, it gets the new
						// instance outright.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(localBroadcastAction))
			{
				// No saved playlist could be loaded, so it is built anew by expansion.
				refreshPlaylist();
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(localBroadcastAction))
			{
				// Same as the loaded case, but without saving, since refreshPlaylist asks the
				// manager to save after expanding.
				if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					playAfterListChange = true;
				}

				Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loaded = Podcast38569_PlaylistManager.getLastPlaylist();

				if (loaded != null)
				{
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					updateAdapter();

					if (playAfterListChange)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner stops after an expansion whether or not a playlist came with it.
				stopRefreshAnimation();
			}
			else if (!"com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(localBroadcastAction)
				&& "com.E.L.I.lab.dev3939.andapps101.Podcast38569.PlaylistManager.broadcast.ERROR".equals(localBroadcastAction))
			{
				final String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");

				if (statusString != null)
				{
					// PlaylistStatus.valueOf throws for a string that matches no constant. Only
					// ERROR_EXPANDING changes anything, by stopping the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
						{
							break;
						}
						case ERROR_EXPANDING:
						{
							stopRefreshAnimation();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String localBroadcastAction = intent.getAction();

			if (!"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(localBroadcastAction))
			{
				"com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(localBroadcastAction);
			}
		}
	}

	/**
	 * Reconciles cache entries with files on disk and with the player's state, in the background,
	 * then redraws the list when anything changed.
	 */
	final class PlaylistSyncTask extends AsyncTask<Void, Integer, Boolean>
	{
		public PlaylistSyncTask()
		{
		}

		/**
		 * True only with a cache service, a non-empty path, and a file at the path the service
		 * returns for it.
		 */
		private boolean isFileInCache(final AudioCacheService audioCacheService, final String path)
		{
			return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
		}

		@Override
		protected final Boolean doInBackground(final Void... vararg)
		{
			// Takes the service reference once, so a disconnect during the loop doesn't change the
			// instance it works with.
			final AudioCacheService audioCacheService = Podcast38569.this.audioCacheService;
			boolean changed = false;

			if (playlist != null && audioCacheService != null)
			{
				// Without readable storage every file check fails, so kept entries lose their flag
				// and downloaded ones fall back to NONE. Queued downloads resume only when storage
				// is available.
				boolean checkCache = StorageUtils.isExternalStorageReadable();
				boolean canStartDownload = StorageUtils.isExternalStorageAvailable();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					// When another playlist is playing, the current track is AudioItem.empty(),
					// which this playlist's items are then compared against.
					AudioItem currentTrack = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

					int trackCount = playlist.size();

					for (int i = 0; i < trackCount; i++)
					{
						// Checked on each track, so the cancel in onStop ends the loop early.
						if (isCancelled())
						{
							break;
						}

						AudioItem trackItem = playlist.getItem(i);

						if (trackItem != null)
						{
							String fromUri = trackItem.uri;
							boolean success;
							boolean isCurrentTrack = trackItem.isSameAs(currentTrack);

							if (audioCacheService.hasEntry(fromUri))
							{
								CacheItem item = audioCacheService.getItem(fromUri);

								// A kept entry whose file is gone loses its flag. A DOWNLOADED
								// entry becomes kept if its file exists and NONE if not.
								if (item.keepCached)
								{
									success = checkCache && isFileInCache(audioCacheService, item.fileName);

									if (!success)
									{
										audioCacheService.setKeepCached(fromUri, false);
										changed = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									success = checkCache && isFileInCache(audioCacheService, item.fileName);

									if (success)
									{
										audioCacheService.setKeepCached(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}

									changed = true;
								}

								CacheItem.CacheStatus status = item.status;

								// Queued downloads of remote tracks that aren't live streams start
								// again.
								if (canStartDownload && status == CacheItem.CacheStatus.QUEUED)
								{
									if (trackItem.isRemote())
									{
										if (!trackItem.type.isLiveStream())
										{
											audioCacheService.download(trackItem.uri, false);
										}
									}
								}
								else

								if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentTrack))
								{
									// A track still marked playing or streaming that isn't the
									// service's current track is set to STOPPED.
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
									changed = true;
								}
							}

							// The service's current track is marked STREAMING or PLAYING while
							// playing, or PAUSED while paused.
							if (isCurrentPlaylist && isCurrentTrack)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
									}

									changed = true;
								}
								else

								if (audioService.isPaused())
								{
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service, only the file checks run and no play states
					// change.
					int trackCount = playlist.size();

					for (int i = 0; i < trackCount; i++)
					{
						if (isCancelled())
						{
							break;
						}

						AudioItem trackItem = playlist.getItem(i);

						if (trackItem != null)
						{
							String fromUri = trackItem.uri;
							boolean success;

							if (audioCacheService.hasEntry(fromUri))
							{
								CacheItem item = audioCacheService.getItem(fromUri);

								if (item.keepCached)
								{
									success = checkCache && isFileInCache(audioCacheService, item.fileName);

									if (!success)
									{
										audioCacheService.setKeepCached(fromUri, false);
									}
									else
									{
										// A kept entry with its file present needs no change, so
										// the changed flag isn't set.
										continue;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									success = checkCache && isFileInCache(audioCacheService, item.fileName);

									if (success)
									{
										audioCacheService.setKeepCached(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
								}
								else
								{
									continue;
								}

								changed = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService service = audioCacheService;
			}

			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{
		}

		@Override
		protected final void onPostExecute(final Boolean changed)
		{
			// The list is redrawn only when the task wasn't cancelled and changed something.
			if (!isCancelled() && changed)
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
}
