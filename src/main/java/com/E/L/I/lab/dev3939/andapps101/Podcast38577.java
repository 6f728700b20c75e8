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
 * PodcastListAdapter receives this activity as its click, episode-click and context-menu listener
 * when updateAdapter creates it, so row taps come back through onEpisodeClick and
 * onCreateItemContextMenu.
 */
public class Podcast38577 extends AndromoActivity
	implements View.OnClickListener,
		PodcastListAdapter.EpisodeClickListener,
		PodcastListAdapter.ContextMenuListener
{
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	/**
	 * All four receivers are registered and unregistered through this local manager, so they only
	 * see broadcasts sent in-process through LocalBroadcastManager; it is set in onCreate, before
	 * onStart first uses it.
	 */
	private LocalBroadcastManager broadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * True while dialog 2 is up; its OK button and cancel clear it, showTrackInfo and the metadata
	 * callback set it, and onCreate reads the saved value to force a fresh playlist load.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info ScrollView; onSaveInstanceState captures it while
	 * the dialog shows, onPrepareDialog(2) scrolls back to it, and each new lookup resets it to 0.
	 */
	int trackInfoScrollY;
	/**
	 * These track-info strings are what onPrepareDialog(2) shows; a null or empty value hides that
	 * row together with its heading and divider line.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose details are being fetched; non-null means a lookup is in flight. It is saved as a
	 * parcelable so onCreate can tell that a lookup was interrupted.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running metadata lookup, kept so the progress dialog's cancel and onDestroy can cancel
	 * it; the result paths set it back to null.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URI of the last live stream whose metadata fetch came back null or empty; hasNewHtml
	 * compares against it so a repeat request shows the title at once instead of fetching again.
	 * Being volatile, a write on one thread is seen by the others.
	 */
	volatile String lastBadHtml;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppUtils.getAppNameId and the share text
	 * later passes it to AppUtils.getAppName.
	 */
	int artworkId = -1;
	/**
	 * Pending permission request code for setting ringtone.
	 */
	private int pendingRequestCode = -1;
	/**
	 * Pending track index for saving ringtone.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Overwritten in each onStart from PodcastPreferences.getDefaultPlayMode.
	 */
	private PlaybackMode playbackMode = PlaybackMode.STREAM;
	/**
	 * Playlist the list shows; it may be null until the manager broadcasts a loaded or expanded
	 * playlist, which is why nearly every user checks for null first.
	 */
	private Playlist playlist;
	private CacheSnapshot pendingPlaylistItem;
	/**
	 * Latest cache reconciliation task; onStop cancels it and drops the reference.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * One Toast reused by setRepeatMode, so repeated taps replace its text instead of queuing a
	 * new toast each time.
	 */
	private Toast toast = null;
	private int backgroundColor = -536870913;
	private int foregroundColor = -536870913;
	/**
	 * Toolbar background colour from onToolbarSwatchReady; a reported -1 leaves the previous
	 * value.
	 */
	private int toolbarColor;

	/**
	 * audioBound turns true only once onServiceConnected runs, while audioBindRequested is set
	 * just before bindService, so onStart and playTrack do not bind twice while a connection is
	 * pending; onStop unbinds if either is set and then clears both.
	 */
	private boolean audioBound = false;
	private boolean audioBindRequested = false;
	private AudioService audioService;
	/**
	 * Refresh menu item, kept only while needRefreshAction is true so the spinner can be expanded
	 * and collapsed on it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * True when the spinner should show but the menu item did not exist yet; onCreateOptionsMenu
	 * shows it once the item is found.
	 */
	private boolean refreshProgressShown;
	/**
	 * Whether the options menu keeps its refresh item; set for expandable playlists and saved
	 * across recreation.
	 */
	private boolean needRefreshAction;

	/**
	 * Feature switches for the ringtone, notification and alarm context actions;
	 * onContextItemSelected ignores the matching group when its switch is false.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	/**
	 * Gates both the share entry added by onCreateItemContextMenu and its handling in
	 * onContextItemSelected.
	 */
	private boolean shareEnabled = true;

	/**
	 * Decides in onCreateOptionsMenu whether the share item stays in the toolbar or is removed.
	 */
	private boolean shareMenuEnabled = true;

	/**
	 * Static, so it applies to every instance; when false onCreateItemContextMenu offers no
	 * download entries.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Found lazily by setStatusText; playTrack and onStop set it to null so the next call looks
	 * the view up again.
	 */
	private TextView trackTitleView;

	/**
	 * Read by progressUpdater and by the POSITION_CHANGED handler, both of which skip their work
	 * while it is null.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	/**
	 * Visibility the blinker applies on its next tick.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted to it from
	 * background callbacks run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Screen rotation recorded in onCreate; -1 means the display could not be read.
	 */
	private int displayRotation = -1;

	// Toggles the current time view on and off.
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				// The view takes the flag's current state and then the flag flips, so successive
				// ticks alternate visible and invisible.
				if(blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Copies the service's playback position into the seek bar and time label, then posts itself
	 * again one second later on the seek bar only while the service reports it is playing, so the
	 * updates stop once playback pauses or stops.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null)
			{
				if(seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar receives it as is and
					// the label falls back to 0:00 instead of formatting a negative time.
					if(position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// Scheduling on the seek bar ties the repeat to that view's message queue; a
					// paused service ends the chain until something posts the runnable again.
					if(audioService.isPlaying())
						seekBar.postDelayed(this, 1000L);
				}
			}
		}
	};

	/**
	 * Receives the AudioService binding and decides whether this screen's playlist becomes the
	 * service's playlist.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			// The binder is cast to ServiceBinder and the service taken from its reference; a null
			// result skips the playlist work below but audioBound is still set.
			audioService = (AudioService)((ServiceBinder)serviceBinder).serviceReference.get();
			audioBound = true;
			if((playlist != null) && (audioService != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				// A service with no playlist or an empty one takes this screen's playlist and
				// autoplay is switched on; a service holding some other non-empty playlist is left
				// alone.
				if((audioPlaylist == null) || (audioPlaylist.size() == 0))
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
				}
				else if(playlist.isSamePlaylist(audioPlaylist))
				{
					// When the service already holds the same playlist, the screen adopts the
					// service's instance so the rows show its current index and state rather than
					// a stale copy.
					playlist = audioPlaylist;
					audioService.playerType = 2;
					audioService.setAutoPlay(true);
					PodcastListAdapter a = (PodcastListAdapter)recyclerView.getAdapter();
					if(a != null) a.setPlaylist(audioPlaylist);
				}
				// Cache statuses are reconciled now that the playback state is known.
				cacheSyncTask = new CacheSyncTask();
				if(cacheSyncTask != null)
					cacheSyncTask.execute();
				// A track index from the launching intent wins over the generic pending autoplay,
				// which would start at track 0; both are cleared so the request is honoured only
				// once.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if(autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The options menu is rebuilt so goto_current_track is re-evaluated with the service
			// now present.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the flag is cleared; audioService keeps pointing at the old instance, so null
			// checks elsewhere do not detect a disconnect.
			audioBound = false;
		}
	};
	/**
	 * Request to start track 0 once the service and playlist are ready; onCreate resets it to
	 * false and updateAdapter and the connection callback consume it.
	 */
	private boolean autoPlayPending;

	/**
	 * Set in onRetainCustomNonConfigurationInstance when the activity is kept across a
	 * configuration change, and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means no autoplay request.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Whether the track arrays describe a playlist that the manager has to load or expand; decides
	 * between loading and building in onCreate, and saving in onStop and onRestart's reload.
	 */
	private boolean playlistIsExpandable;
	/**
	 * One checker shared by all instances, used by isParentReachable.
	 */
	private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Last text put in the status area, saved in the bundle so onCreate can show it again.
	 */
	private String statusText;
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	private boolean audioCacheStarted;
	/**
	 * Receives the AudioCacheService binding, points it at this screen's cache files and gives the
	 * adapter access to cached state.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)serviceBinder).serviceReference.get();
			audioCacheBound = true;
			// Selecting the shared cache file and preloading this screen's own file leads the
			// service to broadcast LOADED with one of these names, and AudioCacheServiceReceiver
			// answers that with another cache sync.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38577_cache.dat");
			// If the audio service already plays this playlist, autoplay is turned back on for it.
			if((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
				audioService.setAutoPlay(true);
			}
			PodcastListAdapter a = (PodcastListAdapter)recyclerView.getAdapter();
			if(a != null)
			{
				a.setCache(audioCacheService);
			}
			// A sync runs now too, in case the cache data is already available when the connection
			// arrives.
			cacheSyncTask = new CacheSyncTask();
			if(cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheBound = false;
			// The adapter loses the cache here so rows stop reading cache state from a service
			// that has gone.
			pendingPlaylistItem = null;
			PodcastListAdapter a = (PodcastListAdapter)recyclerView.getAdapter();
			if(a != null)
			{
				a.setCache(null);
			}
		}
	};

	/**
	 * Builds a PendingIntent that starts AudioService with the PLAY action for one track, carrying
	 * player type 2, the playlist id when a playlist is given, the manager's action prefix, the
	 * title when non-empty, and a nested PendingIntent that starts the manager's load of the
	 * playlist JSON. The download-and-play action hands it to the cache service as the intent to
	 * fire when the download finishes. With flags 0 an existing matching PendingIntent is returned
	 * without its extras updated, so the caller passes a fresh code from RequestCodes.next().
	 */
	static PendingIntent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
		if(playlist != null)
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_ID", playlist.id);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_MANAGER_PREFIX",
			Podcast38577_PlaylistManager.getActionPrefix());
		if((title != null) && !title.isEmpty())
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TITLE", title);
		Intent loadIntent = Podcast38577_PlaylistManager.createLoadIntent(context,
			"Podcast38577_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYLIST_LOAD_INTENT",
			PendingIntent.getService(context, RequestCodes.next(),
				loadIntent, 0));

		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Both buttons share one listener that tells them apart by the which argument; dismissing with
	 * back or outside the dialog goes to the cancel listener instead.
	 */
	private void showConfirmDialog(String message,
		DialogInterface.OnClickListener onClickListener,
		DialogInterface.OnCancelListener onCancelListener)
	{
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * Settings.System.canWrite exists only from API 23 (M); below that the WRITE_SETTINGS
	 * permission is granted at install time, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		boolean result;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		else
		{
			result = true;
		}
		return result;
	}

	/**
	 * First step of a ringtone action: the request code and track index are stored, then a
	 * confirmation explains the need. OK opens the system write-settings screen for this package
	 * with request code 50, which onActivityResult picks up; Cancel, any other button or
	 * dismissing the dialog clears the pending values.
	 */
	private void requestWriteSettingsPermission(final int requestCode,
		final int trackIndex)
	{
		this.pendingRequestCode = requestCode;
		this.pendingTrackIndex = trackIndex;
		final DialogInterface.OnClickListener onClickListener =
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch(which)
				{
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps101"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		final DialogInterface.OnCancelListener onCancelListener =
			new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			onClickListener, onCancelListener);
	}

	/**
	 * Request 50 is the return from the write-settings screen; the permission is checked again
	 * because the user may have left it off. When granted and both pending values are still set,
	 * the storage-permission step continues; otherwise the pending action is dropped. Other
	 * request codes pass straight to super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch(requestCode)
		{
			case 50:
				if(canWriteSettings())
				{
					if((pendingRequestCode != -1) && (pendingTrackIndex != -1))
					{
						saveWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second step of a ringtone action: writing to external storage must be allowed before the
	 * track is handed to SetRingtoneService. Without the permission it either shows a rationale
	 * first or asks at once, using the request code as the permission request code so
	 * onRequestPermissionsResult can finish the action. With the permission it maps request code 1
	 * to type 1, 2 to 2 and 3 to 4, the alarm type getRingtoneTypeName recognises, and then clears
	 * the pending values.
	 */
	private void saveWithPermission(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		if(ContextCompat.
			checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				final DialogInterface.OnClickListener onClickListener =
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch(which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								// The stored pendingRequestCode, set at the top of this method,
								// becomes the permission request code.
								ActivityCompat.requestPermissions(Podcast38577.this,
									new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
								break;
							// Any button other than the positive one drops the pending action,
							// just as cancelling does.
							default:
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				final DialogInterface.OnCancelListener onCancelListener =
					new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				showConfirmDialog(getString(R.string.file_save_permission_request),
					onClickListener, onCancelListener);
			}
			else
			{
				// Without a rationale to show, the system prompt comes up directly and its answer
				// arrives in onRequestPermissionsResult.
				ActivityCompat.requestPermissions(this,
					new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
					requestCode);
			}
		}
		else
		{
			switch(requestCode)
			{
				case 1:
					setAsRingtone(trackIndex, 1);
					break;
				case 2:
					setAsRingtone(trackIndex, 2);
					break;
				case 3:
					setAsRingtone(trackIndex, 4);
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}


	/**
	 * Handles the transport buttons and the repeat indicator; play, pause and stop only act while
	 * the audio service is known.
	 */
	@Override
	public void onClick(View v)
	{
		if(v == null) return;
		int id = v.getId();
		if (id == R.id.play)
		{
			if(audioService != null)
			{
				// Play makes this screen's playlist the service's playlist, replacing whatever it
				// held, and starts at the playlist's current index, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				startService(intent);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast38577");
			}
		}
		else if (id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if (id == R.id.prev)
		{
			// Previous and next go through the service only when it holds this playlist; otherwise
			// they just move the local current index and redraw the rows without starting
			// playback.
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			}
			else
			{
				if(playlist != null)
				{
					playlist.previous();
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null) a.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if (id == R.id.next)
		{
			if(isPlayingThisPlaylist())
			{
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			}
			else
			{
				if(playlist != null)
				{
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null) a.notifyDataSetChanged();
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		}
		else if(id == R.id.indicator_shuffle)
		{
			if(getPlayOrderMode() == Playlist.ShuffleMode.SEQUENTIAL)
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// Each tap moves one step along the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
			// OFF; a missing playlist or a null mode counts as OFF, so the first tap gives
			// ONE_TRACK.
			Playlist.RepeatMode repeatMode = (playlist != null) && (playlist.repeatMode != null) ?
				playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * True when the service holds the same playlist as this screen, whether or not audio is
	 * currently playing.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null) && (playlist != null) &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Applies the mode to the service and the local playlist and stores its name under REPEAT_MODE
	 * in a shared preferences file; the playlist receiver reads that name back whenever a playlist
	 * is loaded or expanded. A toast appears only for a non-empty message, so the options-menu
	 * callers, which pass null, change the mode silently.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getSharedPreferences(
			"com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE);
		if(preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is in place before the call
				// returns.
				editor.commit();
			}
		}
		if((toastMessage != null) && (toastMessage.length() > 0) &&
			(toastMessage != null) && (toastMessage.length() > 0))
		{
			if(toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if(toast != null)
			{
				toast.setText(toastMessage);
				toast.show();
			}
		}
	}

	/**
	 * Asks the manager service to load the playlist JSON, treating maxAge as milliseconds; the
	 * answer comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.action.LOAD", null, this,
			Podcast38577_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38577_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}


	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// Context menu entries are added with the track index as the item id and the action as the
		// group id; see onCreateItemContextMenu. An id of -1 is not one of ours.
		int trackIndex = item.getItemId();
		if(trackIndex == -1) return super.onContextItemSelected(item);
		boolean result = true;
		int groupId = item.getGroupId();
		// Groups 1 to 4 and 6 are the ringtone, notification, alarm, share and track-info actions;
		// 11 to 19 are the entries onCreateItemContextMenu adds, each acting on the item at
		// trackIndex.
		switch(groupId)
		{
			case 1:
				// Each ringtone-type action runs only when its switch is on, and goes to the
				// write-settings prompt first unless that permission is already held.
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
					{
						saveWithPermission(1, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
					{
						saveWithPermission(2, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
					{
						saveWithPermission(3, trackIndex);
					}
					else
					{
						requestWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				// The share text comes from buildNowPlayingText; when that is empty, listening_to
				// is filled with the app name instead.
				if(shareEnabled)
				{
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if(audioItem != null)
						{
							String toShare = buildNowPlayingText(audioItem);
							if(toShare.length() == 0)
								toShare = getString(R.string.listening_to,
									AppUtils.getAppName(this, artworkId));
							Intent shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
							startActivity(shareIntent);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
				}
				break;
			case 6:
				// The item is stored for the lookup and the progress dialog opened;
				// onPrepareDialog(3) starts the actual metadata task for pendingTrackItem.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			case 11:
				// Download and play, for downloadable items that are not live streams: the bound
				// cache service is called directly, and without it a DOWNLOAD intent with the same
				// URI, autoplay flag and PendingIntent starts the service instead.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if((audioItem != null) && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream())
					{
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = buildPlayIntent(this, playlist,
							trackIndex, audioItem.title, requestCode);
						if(autoplayIntent != null)
						{
							if(audioCacheService != null)
							{
								audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
							}
							else
							{
								Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT",
									autoplayIntent);
								startService(intent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							Analytics.logEvent("Podcast", "Play", "Podcast38577");
						}
						else
						{
							Toast.makeText(this,
								R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case 12:
				// Plain download without autoplay, under the same item checks and with the same
				// direct-call or intent fallback.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if((audioItem != null) && audioItem.isDownloadable() &&
						!audioItem.type.isLiveStream())
					{
						if(audioCacheService != null)
						{
							audioCacheService.download(audioItem.uri, false);
						}
						else
						{
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound service; there is no intent fallback here.
				if((playlist != null) && (audioCacheService != null))
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						audioCacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			// Stream and play both go through playTrack, which chooses nothing between cached and
			// streamed playback itself.
			case 14:
			case 15:
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Play", "Podcast38577");
				break;
			case 16:
				// Pause acts only when the chosen track is the current track of this playlist
				// inside the service.
				if((audioService != null) && (playlist != null))
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if(isCurrentPlaylist)
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getPauseAction(),
								null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 17:
				if((audioService != null) && (playlist != null))
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if(isCurrentPlaylist)
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						Intent intent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case 18:
				// Rewind: for the service's current track the player seeks to 0 and the stored
				// resume position is reset too; for any other track only the stored position in
				// the cache is reset, which playTrack would otherwise pass as SEEK_TO. The rows
				// are redrawn only when one of these happened.
				if((audioService != null) && (playlist != null))
				{
					boolean rewound = false;
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex);
					if(isCurrentPlaylist)
					{
						audioService.playerType = 2;
						audioService.setAutoPlay(true);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setIndex(playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setIndex(playlist.getUri(trackIndex), 0);
						rewound = true;
					}
					if(rewound)
					{
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if(a != null) a.notifyDataSetChanged();
					}
				}
				break;
			case 19:
				// Deletes the cached copy through the bound service, or through a DELETE intent
				// when the service is not bound.
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if(audioItem != null)
					{
						if(audioCacheService != null)
						{
							audioCacheService.deleteCachedFile(audioItem.uri);
						}
						else
						{
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			default:
				result = super.onContextItemSelected(item);
				break;
		}
		return result;
	}

	/**
	 * Moves the playlist's current index even when nothing can play yet, then, if the adapter has
	 * the item and the service is known, starts PLAY for that index. A stored cache position of 0
	 * or more is sent as SEEK_TO so playback resumes where it stopped; -1 means none. If the
	 * service is not yet bound, the same intent is used to bind it.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		PodcastListAdapter a = (PodcastListAdapter)recyclerView.getAdapter();
		AudioItem item = a != null ? a.getItem(trackIndex) : null;
		if((item != null) && (audioService != null))
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
			Intent intent = new Intent(audioService.getPlayAction(), null, this,
				audioService.getClass());
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
			if(audioCacheService != null)
			{
				int seekPosition = audioCacheService.getIndex(item.uri);
				if(seekPosition > -1)
				{
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
				}
			}
			startService(intent);
			// Cleared so the next setStatusText looks the title view up again.
			trackTitleView = null;
			if(!audioBound)
			{
				audioBindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/* dialog */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		// Managed dialogs: the Activity caches what this returns until removeDialog, and
		// onPrepareDialog runs before every show, so content is filled there rather than here.
		switch (id)
		{
			case 2: {
				// The inflated view is kept so onPrepareDialog(2) can fill it and
				// onSaveInstanceState can read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(
					R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialogInterface, int i)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					}).create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						// Cancelling the spinner cancels the task and removes dialog 3, so the
						// next showDialog(3) builds a fresh one; without a task the cancel does
						// nothing more.
						if(trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}
	/* end dialog */

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38577_activity_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Set before onStart, which registers the receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38577_activity_title);

		// The list uses a vertical LinearLayoutManager; fixed size tells RecyclerView that adapter
		// changes do not resize the list itself.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(artworkId == -1)
			artworkId = AppUtils.getAppNameId(this);

		boolean taskRunning = false;

		// The keys read here match those written in onSaveInstanceState, including the
		// LastBad7Html spelling.
		if(savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			// A saved pending item means a lookup was cut off by recreation; taskRunning then
			// forces a fresh playlist load below.
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if(pendingTrackItem != null)
				taskRunning = true;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if(statusText != null)
			{
				setStatusText(statusText);
			}
			refreshProgressShown = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if(intent != null)
		{
			// -1 when the extra is absent, which means no autoplay.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not already loading, the track arrays decide the path: an expandable
		// playlist is loaded through the manager, any other is built here synchronously and shown
		// at once.
		if(!Podcast38577_PlaylistManager.isLoading(this))
		{
			playlistIsExpandable = Playlist.isExpandable(this,
				R.array.Podcast38577_track_types,
				R.array.Podcast38577_track_files);

			if(playlistIsExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours (24 × 60 × 60 × 1000); after recreation with the info
				// dialog open or a lookup pending, 0 is sent instead.
				long maxAge = showingTrackInfo || taskRunning ? 0L : 86400000L;
				loadPlaylist(maxAge);
			}
			else
			{
				// Builds the playlist from four parallel resource arrays of files, titles,
				// descriptions and types under a fixed playlist id, then shows it.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.id = "Podcast38577/podcast_playlist_1015392_57219_38577";
				Playlist.PlaylistExpander tracksBuilder = builder.addTracks(this, R.array.Podcast38577_track_files,
					R.array.Podcast38577_track_titles,
					R.array.Podcast38577_track_descriptions,
					R.array.Podcast38577_track_types);
				tracksBuilder.type = Playlist.PlaylistType.MANUAL;
				tracksBuilder.shuffleMode = getPlayOrderMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38577_Episode";
				playlist = tracksBuilder.build();
				updateAdapter();
			}
		}
		else
		{
			// The manager is already loading, for example after a rotation, so no new request is
			// made; on a fresh start the flags are still computed, and a running expansion shows
			// the refresh spinner.
			if(savedInstanceState == null)
			{
				playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Podcast38577_track_types,
					R.array.Podcast38577_track_files);
				needRefreshAction = playlistIsExpandable;
			}
			if(Podcast38577_PlaylistManager.isExpanding(this))
			{
				showRefreshProgress();
			}
		}

		// Hardware volume keys on this screen control the music stream.
		setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContainer);

		// getDefaultDisplay may return null, in which case the rotation stays -1.
		Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if(d != null)
		{
			displayRotation = d.getRotation();
		}
	}

	/**
	 * Sets the text in the status area (replacing track title).
	 *
	 * @param rawText The text to set.
	 */
	private void setStatusText(final String rawText)
	{
		// Stored even when the view is missing, so onSaveInstanceState still keeps the text.
		statusText = rawText;
		if(trackTitleView == null)
		{
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if(trackTitleView != null)
		{
			trackTitleView.setText(rawText);
		}
	}

	@Override
	protected void onDestroy()
	{
		// A lookup still running is cancelled so its callback does not post work for a destroyed
		// activity; onSaveInstanceState has already run, so clearing pendingTrackItem here does
		// not change the saved bundle.
		if(trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// The list position and playback state are stored each time the screen leaves the
		// foreground.
		savePreferences();

		retainingInstance = false;
	}

	private Playlist.ShuffleMode getPlayOrderMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if(mode == null)
		{
			if(playlist != null)
			{
				return playlist.shuffleMode;
			}
			if(audioService != null)
			{
				return audioService.getShuffleMode();
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private static String getAnalyticsEventName()
	{
		// Gives "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * Text representing a generic thing we're listening to.
	 */
	private String buildNowPlayingText(AudioItem audioItem)
	{
		// Builds the text as title, then a bracket with whichever of artist, album and date exist,
		// then the URI. Example: title "Ep 1", artist "Host", album "Talks", no date gives "Ep 1
		// (Host, Talks) " followed by the URI, which listening_to then wraps. An item with no
		// title yields just its URI, and a null item or one without title and URI yields "".
		String listeningTo = "";
		String title = audioItem != null ? audioItem.title : null;
		if((title != null) && (title.length() > 0))
		{
			String trackArtist = audioItem.artist;
			String trackAlbum = audioItem.album;
			String trackDate = audioItem.date;
			boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
			boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
			boolean hasDate = (trackDate != null) && (trackDate.length() > 0);
			if(hasArtist || hasAlbum || hasDate)
			{
				title = title + " (";
				if(hasArtist)
				{
					title = title + trackArtist;
					if(hasAlbum)
						title = title + ", " + trackAlbum;
					if(hasDate)
					{
						// The date string is parsed and reformatted as an abbreviated date in the
						// device locale.
						Date date = DateParser.parse(trackDate);
						title = title + ", " +
							DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if(hasAlbum)
				{
					title = title + trackAlbum;
					if(hasDate)
					{
						Date date = DateParser.parse(trackDate);
						title = title + ", " +
							DateUtils.formatDateTime(this, date.getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
				}
				else if(hasDate)
				{
					// With only a date there is nothing before it, so no comma is added.
					Date date = DateParser.parse(trackDate);
					title = title + DateUtils.formatDateTime(this, date.getTime(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				}
				title = title + ")";
			}
			boolean hasTitle = title.length() > 0;
			listeningTo = hasTitle ? title + " " : title;
			listeningTo = listeningTo + audioItem.uri;
		}
		else
		{
			// Without a title only the URI is used.
			String codeName = audioItem != null ? audioItem.uri : null;
			boolean hasCodeName = (codeName != null) && (codeName.length() > 0);
			if(hasCodeName) listeningTo = audioItem.uri;
		}
		// An empty result is returned unwrapped, so callers can detect it and substitute the
		// app-name text.
		return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		switch(id)
		{
			case 3:
			{
				// Dialog 3 is prepared each time it is shown, and here the lookup for
				// pendingTrackItem is started.
				final AudioItem audioItem = pendingTrackItem;
				if(audioItem == null)
				{
					// With no item to look up, a toast is posted saying no information is
					// available.
					if(handler != null)
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								String message = getString(R.string.no_track_info_available);
								Toast.makeText(Podcast38577.this, message, Toast.LENGTH_SHORT).show();
							}
						});
				}
				else
				{
					// Live streams get server metadata from MetadataFetchTask; a URI equal to
					// lastBadHtml skips the fetch and goes straight to showTrackInfo with an empty
					// result, which shows only the item's title.
					if(audioItem.type.isLiveStream())
					{
						if(hasNewHtml(audioItem.uri))
						{
							pendingTrackItem = audioItem;
							Downloader.DownloadListener streamInfoListener =
								new Downloader.DownloadListener()
							{
								@Override
								public void onDownloaded(DownloadResult result)
								{
									showTrackInfo(audioItem, result);
								}
							};
							MetadataFetchTask task = new MetadataFetchTask(streamInfoListener);
							trackInfoTask = task;
							task.execute(new String[]{ audioItem.uri });
						}
						else
						{
							showTrackInfo(audioItem, DownloadResult.empty());
						}
					}
					else
					{
						// Non-stream items read tags: assets through AssetInfoTask with a file
						// descriptor, any other URI through StreamInfoTask, both reporting to the
						// same callback.
						pendingTrackItem = audioItem;
						TrackInfoCallback metadataListener =
							new TrackInfoCallback()
						{
							@Override
							public void onTrackInfo(final TrackInfo info)
							{
								// A null info is a file without readable tags; without a title tag the item's
								// title is shown.
								final String title = info != null && info.title != null && info.title.length() > 0
									? info.title : audioItem.title;
								// Without info the artist, album and year become empty strings, so
								// their rows are hidden in dialog 2.
								final String artist = info != null ? info.artist : "";
								final String album = info != null ? info.album : "";
								final String year = info != null ? info.year : "";
								// The callback may arrive off the UI thread; state is cleared here
								// and the dialog work is posted to the handler.
								trackInfoTask = null;
								pendingTrackItem = null;
								if(handler != null)
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// The spinner is removed and the fields are set before
											// showDialog(2), because onPrepareDialog(2) reads them
											// to fill the view.
											removeDialog(3);
											trackInfoTitle = title;
											trackInfoArtist = artist;
											trackInfoAlbum = album;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
							}
						};
						if(audioItem.isAsset())
						{
							AssetInfoTask assetInfoTask = new AssetInfoTask(metadataListener);
							trackInfoTask = assetInfoTask;
							try
							{
								// Asset paths are relative to the playlist folder when one is set:
								// "ep1.mp3" in folder "audio" opens "audio/ep1.mp3".
								String fileName = audioItem.uri;
								String folder = playlist != null ? playlist.folder : null;
								if((folder != null) && !"".equals(folder))
								{
									fileName = folder + "/" + fileName;
								}
								assetInfoTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(fileName) });
							}
							catch(IOException e)
							{
								// If the asset cannot be opened, the lookup state is cleared and a
								// toast naming the URI is posted.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if(handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											String message = getString(R.string.metadata_could_not_get_fd, audioItem.uri);
											Toast.makeText(Podcast38577.this, message, Toast.LENGTH_SHORT).show();
										}
									});
								}
							}
						}
						else
						{
							StreamInfoTask uriMetadataTask = new StreamInfoTask(metadataListener);
							trackInfoTask = uriMetadataTask;
							uriMetadataTask.execute(new String[]{ audioItem.uri });
						}
					}
				}
				break;
			}
			// Fills dialog 2: the title falls back to track_has_no_title, and the artist, album,
			// year, stream and description rows each show their heading, divider and text when the
			// value is non-empty and hide all three otherwise.
			case 2:
				if(showingTrackInfo)
				{
					if(trackInfoView != null)
					{
						TextView v = (TextView)trackInfoView.findViewById(R.id.title_text);
						if(v != null)
						{
							String t = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
								trackInfoTitle : getString(R.string.track_has_no_title);
							v.setText(t);
						}

						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						v = (TextView)trackInfoView.findViewById(R.id.artist_text);
						if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
						{
							if(heading != null) heading.setVisibility(View.VISIBLE);
							if(line != null) line.setVisibility(View.VISIBLE);
							if(v != null)
							{
								v.setText(trackInfoArtist);
								v.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(heading != null) heading.setVisibility(View.GONE);
							if(line != null) line.setVisibility(View.GONE);
							if(v != null) v.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						v = (TextView)trackInfoView.findViewById(R.id.album_text);
						if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
						{
							if(heading != null) heading.setVisibility(View.VISIBLE);
							if(line != null) line.setVisibility(View.VISIBLE);
							if(v != null)
							{
								v.setText(trackInfoAlbum);
								v.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(heading != null) heading.setVisibility(View.GONE);
							if(line != null) line.setVisibility(View.GONE);
							if(v != null) v.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						v = (TextView)trackInfoView.findViewById(R.id.year_text);
						if((trackInfoYear != null) && (trackInfoYear.length() > 0))
						{
							if(heading != null) heading.setVisibility(View.VISIBLE);
							if(line != null) line.setVisibility(View.VISIBLE);
							if(v != null)
							{
								v.setText(trackInfoYear);
								v.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(heading != null) heading.setVisibility(View.GONE);
							if(line != null) line.setVisibility(View.GONE);
							if(v != null) v.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						v = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
						{
							if(heading != null) heading.setVisibility(View.VISIBLE);
							if(line != null) line.setVisibility(View.VISIBLE);
							if(v != null)
							{
								v.setText(trackInfoShoutcast);
								v.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if(heading != null) heading.setVisibility(View.GONE);
							if(line != null) line.setVisibility(View.GONE);
							if(v != null) v.setVisibility(View.GONE);
						}

						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						v = (TextView)trackInfoView.findViewById(R.id.description_text);
						if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
						{
							if(heading != null) heading.setVisibility(View.VISIBLE);
							if(line != null) line.setVisibility(View.VISIBLE);
							if(v != null)
							{
								v.setText(trackInfoDescription);
								v.setVisibility(View.VISIBLE);

								// The scroll is posted so it runs after the ScrollView has laid
								// out the new text; scrolling earlier would have no content to
								// move over.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if(scrollView != null)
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
							if(heading != null) heading.setVisibility(View.GONE);
							if(line != null) line.setVisibility(View.GONE);
							if(v != null) v.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	/**
	 * Checks whether the URI differs from the last one that returned bad HTML.
	 *
	 * @param uri The URI of the item to get the metadata.
	 * @return true if the URI is not null and not the last bad one.
	 */
	private boolean hasNewHtml(String uri)
	{
		return (uri != null) && !uri.equals(lastBadHtml);
	}

	/**
	 * Shows track information once it's received.
	 */
	void showTrackInfo(final AudioItem audioItem,
		final DownloadResult result)
	{
		// The lookup state is cleared at once on the calling thread, and the UI work is posted.
		clearTrackInfo();
		if(handler != null)
			handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				removeDialog(3);
				String title;
				String shoutcast;
				// A null or empty result shows just the item's title and no stream block, and the
				// URI is then remembered in lastBadHtml.
				if((result == null) || (result == DownloadResult.empty()))
				{
					title = audioItem.title;
					shoutcast = "";
				}
				else
				{
					String separator = System.getProperty("line.separator");
					// A non-zero status selects the online string, zero the offline one.
					int status = result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline;
					if(result.getSongTitle().length() > 0)
					{
						// When the server reports a current song, the station title, a blank line
						// and the song title are shown, for example "Station", an empty line, then
						// "Song".
						title = audioItem.title + separator + separator + result.getSongTitle();
					}
					else
					{
						title = audioItem.title;
					}
					// The stream block lists status, current and unique listeners, peak listeners,
					// maximum listeners and bitrate, one per line, each through its own formatted
					// string resource.
					shoutcast = getString(status) + separator +
						getString(R.string.metadata_current_listeners, result.currentListeners,
							result.uniqueListeners) + separator +
						getString(R.string.metadata_peak_listeners, result.peakListeners) + separator +
						getString(R.string.metadata_max_listeners, result.maxListeners) + separator +
						getString(R.string.metadata_bitrate, result.bitrate);
				}
				trackInfoTitle = title;
				trackInfoShoutcast = shoutcast;
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = audioItem.description;
				// Resets the scroll so the new text is shown from its top.
				updateTrackInfoViews();
				showingTrackInfo = true;
				showDialog(2);
				if((result == null) || (result == DownloadResult.empty()))
					lastBadHtml = audioItem.uri;
			}
		});
	}

	/**
	 * Drops the finished lookup, so a later save does not restore it.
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

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The shortcut to the current track appears only when the service holds this playlist and
		// the playlist has a current index other than -1.
		MenuItem pm = menu.findItem(R.id.goto_current_track);
		if(pm != null)
		{
			boolean visible = false;
			if(playlist != null)
			{
				if(audioService != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					if(isSamePlaylist && (currentTrackIndex != -1))
						visible = true;
				}
			}
			pm.setVisible(visible);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		// Only expandable playlists are looked at again on return: EXPANDED status triggers a new
		// expansion, SAVED a load with a 24-hour maximum age, and any other status nothing.
		if(playlistIsExpandable)
		{
			AdManager.onRestart();
			PlaylistStatus status = Podcast38577_PlaylistManager.getStatus(this);
			if(status == PlaylistStatus.EXPANDED)
			{
				refreshPlaylist();
			}
			else if(status == PlaylistStatus.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being kept across a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Only an in-flight lookup is saved; onCreate's getParcelable then returns null otherwise.
		if(pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read from the live view only while dialog 2 is showing; otherwise
		// no value is written and onCreate's default of 0 applies.
		if(showingTrackInfo)
		{
			if(trackInfoView != null)
			{
				View scrollViewLayout = trackInfoView.findViewById(R.id.scrollview);
				if(scrollViewLayout != null)
				{
					trackInfoScrollY = scrollViewLayout.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", refreshProgressShown);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Refreshed on each start so a change made on the preferences screen takes effect on
		// return.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// The audio service is only bound here, with BIND_AUTO_CREATE creating it if needed; the
		// cache service below is also started, so it keeps running after onStop unbinds it.
		if(!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		if(!audioCacheBound && !audioCacheStarted)
		{
			audioCacheStarted = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null,
				getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection,
				Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(audioCacheBound)
			if(audioCacheService != null)
			{
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38577_cache.dat");
			}
		// Each receiver is registered only when its field is null, and onStop unregisters it and
		// sets the field back to null, so one start registers each at most once.
		if(audioCacheServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null)
				broadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
		}
		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
			{
				broadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter(
				"com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				broadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// An expandable playlist is written back through the manager unless a save is already
		// running.
		if(playlistIsExpandable)
		{
			if(!Podcast38577_PlaylistManager.isSaving(this))
			{
				savePlaylist();
			}
		}
		// The sync task is cancelled; it checks isCancelled between items and onPostExecute skips
		// the redraw.
		if(cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if(audioBound || audioBindRequested)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBindRequested = false;
		}
		PodcastListAdapter a = (PodcastListAdapter)recyclerView.getAdapter();
		if(a != null)
		{
			a.setCache(null);
		}
		// The cache is saved before audioCacheService is set to null below; reversing these steps
		// would pass null.
		AudioCacheService.saveCache(this, audioCacheService);
		if(audioCacheBound || audioCacheStarted)
		{
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheStarted = false;
			audioCacheService = null;
		}
		if(audioCacheServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		if(audioServiceReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(setRingtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if(playlistManagerReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// The views are dropped so they are looked up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// The spinner is collapsed; a later expansion result shows it again only through a new
		// refresh.
		hideRefreshProgress();
	}

	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.action.SAVE", null, this,
			Podcast38577_PlaylistManager.class);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38577_playlist.json");
		// The playlist travels to the manager through the static setCurrentPlaylist rather than in
		// the intent.
		Podcast38577_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The adapter is created on the first call with this activity as all three listeners; later
	 * calls only swap in the playlist and, when bound, the cache.
	 */
	private void updateAdapter()
	{
		if(recyclerView == null) return;
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PodcastListAdapter(this, this, this, playlist,
				audioCacheService, R.layout.podcast_list_row_podcast38577));
		}
		else
		{
			PodcastListAdapter a = (PodcastListAdapter)recyclerView.getAdapter();
			if(a != null)
			{
				a.setPlaylist(playlist);
				if(audioCacheService != null)
					a.setCache(audioCacheService);
			}
		}
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if(preferences != null)
		{
			// Scrolls back to the row savePreferences stored under listIndex, 0 when none was
			// stored.
			int listIndex = preferences.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		if((playlist != null) && (audioService != null))
		{
			// A pending autoplay starts only if the service is preparing, or is paused on a
			// different playlist; the request is cleared either way, so a service already busy
			// with this playlist keeps its track.
			if(autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist))
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else if(autoPlayPending)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isPreparing() || (audioService.isPaused() && !isSamePlaylist))
					playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// The share item is pinned to the toolbar with an icon, or removed when shareMenuEnabled
		// is false.
		if(shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// The refresh item is kept only when needRefreshAction is set; a spinner requested before
		// the menu existed is shown now.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshProgressShown)
			{
				showRefreshProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	private void showRefreshProgress()
	{
		// Without the menu item yet, remember to show the progress once it exists.
		if(refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			// Shown now, so the deferred request is cleared.
			refreshProgressShown = false;
		}
		else
		{
			refreshProgressShown = true;
		}
	}

	private void hideRefreshProgress()
	{
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		// Cleared even without a menu item, so no deferred spinner appears later.
		refreshProgressShown = false;
	}

	private void startCacheSync()
	{
		cacheSyncTask = new CacheSyncTask();
		if(cacheSyncTask != null)
			cacheSyncTask.execute();
	}

	/**
	 * Builds an empty playlist with the fixed id and play modes, hands it to the manager through
	 * its static slot, and asks the manager to EXPAND it from the four track arrays and save the
	 * JSON afterwards. The spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
	 * hides it.
	 */
	private void refreshPlaylist()
	{
		Intent intent = new Intent(
			"com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast38577_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Podcast38577/podcast_playlist_1015392_57219_38577";
		builder.type = Playlist.PlaylistType.MANUAL;
		builder.shuffleMode = getPlayOrderMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38577_Episode";
		Podcast38577_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID",
			R.array.Podcast38577_track_files);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Podcast38577_track_titles);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Podcast38577_track_descriptions);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Podcast38577_track_types);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", "Podcast38577_playlist.json");
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	private void savePreferences()
	{
		if(layoutManager != null)
		{
			// Stores the first fully visible row, with -1 (none) stored as 0, plus the playlist's
			// state name and current index, in the activity's own preferences rather than the
			// shared file setRepeatMode uses.
			int topViewPosition = layoutManager.
				findFirstCompletelyVisibleItemPosition();
			if(topViewPosition == -1) topViewPosition = 0;
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if(preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if(editor != null)
				{
					editor.putInt("listIndex", topViewPosition);
					if(playlist != null)
					{
						editor.putString("playerState", playlist.state.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Cases that leave handled false and set no intent fall through to super; an intent set in
		// the switch is started afterwards and marks the item handled.
		boolean handled = false;
		Intent intent = null;
		switch(item.getItemId())
		{
			case R.id.repeat_mode_all:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_off:
				if(playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			case R.id.stop:
				if(audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.goto_current_track:
				if((playlist != null) && (audioService != null))
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					int currentTrackIndex = playlist.getCurrentIndex();
					// The break inside this block skips the no_current_track toast below.
					if(isSamePlaylist && (currentTrackIndex != -1))
					{
						intent = new Intent(this, Podcast38577_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentTrackIndex);
						Podcast38577_PlaylistManager.setCurrentPlaylist(playlist);
						break;
					}
				}
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			case R.id.share:
			{
				String message = "";
				// While the service is active, its now-playing text (unless it is the no_track
				// string) is followed by the current item's URI; otherwise the local playlist's
				// current item is described, and an empty result falls back to listening_to with
				// the app name.
				if((audioService != null) && audioService.isActive())
				{
					String title = audioService.getNowPlayingText();
					if((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
					{
						message = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if(audioItem != null)
					{
						if(message.length() > 0)
							message += " ";
						message += audioItem.uri;
					}
				}
				else if(playlist != null)
				{
					if(playlist.getCurrentIndex() != -1)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						message = buildNowPlayingText(audioItem);
					}
				}
				String appName = !message.isEmpty() ? message : getString(R.string.listening_to,
					AppUtils.getAppName(this, artworkId));
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, appName);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.refresh:
				// The list position is stored first, since updateAdapter scrolls back to it once
				// the expanded playlist arrives.
				savePreferences();
				refreshPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast", "Refresh", "Podcast38577");
				handled = true;
				break;
		}
		if(intent != null)
		{
			startActivity(intent);
			handled = true;
		}
		if(!handled)
		{
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}


	@Override
	protected void onToolbarSwatchReady(int bgColor, int titleTextColor)
	{
		// -1 is treated as no colour reported.
		if(bgColor != -1) toolbarColor = bgColor;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	private void setCurrentTimeText(String text)
	{
		// The view is looked up once and kept.
		if(currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}

	/**
	 * Hands the track to SetRingtoneService for types 1 (ringtone), 2 (notification) and 4
	 * (alarm). External storage must be mounted, the index valid and the item not a live stream,
	 * and a ringtone additionally needs telephony; a missing TelephonyManager counts as having it.
	 * Each failed check shows its own toast.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		if(Environment.MEDIA_MOUNTED.equals(
			Environment.getExternalStorageState()))
		{
			if(playlist != null)
			{
				AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
					playlist.getItem(trackIndex) : null;
				if(audioItem != null)
				{
					if(!audioItem.type.isLiveStream())
					{
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						boolean hasTelephony = telephonyManager == null ||
							telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
						if(hasTelephony || (type != 1))
						{
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
						else
						{
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						String message = getString(R.string.unable_to_set_live_stream,
							getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG)
							.show();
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
			String message = getString(R.string.unable_to_set_no_external_storage,
				getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only types 1, 2 and 4 have names; any other value throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		int nameResId;
		switch(type)
		{
			case 1:
				nameResId = R.string.ringtone;
				break;
			case 2:
				nameResId = R.string.notification_sound;
				break;
			case 4:
				nameResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(nameResId);
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on storage and the audio
	 * service's state in the background, returning whether anything changed so onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			boolean update = false;
			final AudioCacheService audioCacheService = Podcast38577.this.audioCacheService;
			if((playlist != null) && (audioCacheService != null))
			{
				// Files count as present only when external storage is readable, and queued
				// downloads are started only when storage is available.
				boolean keepCache = StorageUtils.isExternalStorageReadable();
				boolean autoDownload = StorageUtils.isExternalStorageAvailable();
				if(audioService != null)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					AudioItem currentAudioItem = isSamePlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();
					int n = playlist.size();
					for(int i = 0; (i < n) && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String fromUri = audioItem.uri;
							boolean itemIsCurrent = audioItem.isSameAs(currentAudioItem);
							if(audioCacheService.hasEntry(fromUri))
							{
								CacheItem item = audioCacheService.getItem(fromUri);
								// A kept entry whose file is gone loses its keep flag; a
								// downloaded entry that is not kept gains the flag if its file
								// exists and is reset to NONE if not.
								if(item.keepCached)
								{
									boolean exists = keepCache && isCachedFileExists(Podcast38577.this, item.fileName);
									if(!exists)
									{
										audioCacheService.setKeepCached(fromUri, false);
										update = true;
									}
								}
								else if(item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean exists = keepCache && isCachedFileExists(Podcast38577.this, item.fileName);
									if(exists)
									{
										audioCacheService.setKeepCached(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
									update = true;
								}
								CacheItem.CacheStatus status = item.status;
								// A queued entry is downloaded when storage allows and the item is
								// downloadable and not a live stream.
								if(autoDownload && (status == CacheItem.CacheStatus.QUEUED))
								{
									if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
										audioCacheService.download(audioItem.uri, false);
								}

								else
								{
									// An entry still marked PLAYING or STREAMING that is not the
									// service's current track of this playlist is set to STOPPED.
									if((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
									{
										if(!isSamePlaylist || !itemIsCurrent)
										{
											audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STOPPED);
											update = true;
										}
									}
								}
							}
							// The current track's entry mirrors the service: playing and streaming
							// gives STREAMING, playing alone PLAYING, paused PAUSED, and any other
							// state leaves it untouched without flagging an update.
							if(isSamePlaylist && itemIsCurrent)
							{
								if(audioService.isPlaying())
									if(audioService.isStreaming())
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.STREAMING);
									else
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PLAYING);
								else if(audioService.isPaused())
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.PAUSED);
								else
									continue;
								update = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; entries needing no
					// change are skipped so they do not flag an update.
					int n = playlist.size();
					for(int i = 0; (i < n) && !isCancelled(); i++)
					{
						AudioItem audioItem = playlist.getItem(i);
						if(audioItem != null)
						{
							String fromUri = audioItem.uri;
							if(audioCacheService.hasEntry(fromUri))
							{
								CacheItem item = audioCacheService.getItem(fromUri);
								if(item.keepCached)
								{
									boolean exists = keepCache && isCachedFileExists(Podcast38577.this, item.fileName);
									if(exists)
										continue;
									audioCacheService.setKeepCached(fromUri, false);
								}
								else if(item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									boolean exists = keepCache && isCachedFileExists(Podcast38577.this, item.fileName);
									if(exists)
									{
										audioCacheService.setKeepCached(fromUri, true);
									}
									else
									{
										audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.NONE);
									}
								}
								else
									continue;
								update = true;
							}
						}
					}
				}
			}
			else if(playlist != null)
			{
				AudioCacheService cacheService = audioCacheService;
			}
			return new Boolean(update);
		}

		@Override
		protected void onCancelled()
		{ }

		@Override
		protected void onPostExecute(Boolean update)
		{
			// A cancelled task leaves the list alone.
			if(!isCancelled())
			{
				if(update && (recyclerView != null))
				{
					RecyclerView.Adapter a = recyclerView.getAdapter();
					if(a != null) a.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Checks if file exists in the cache.
	 *
	 * @param context Context.
	 * @param path Path of the cache file.
	 * @return True if cache file exists.
	 */
	static boolean isCachedFileExists(Podcast38577 context, String path)
	{
		// False for a null or empty path and whenever the cache service is not bound. The field is
		// read once, as onStop may clear it while the sync task calls this.
		AudioCacheService audioCacheService = context.audioCacheService;
		return audioCacheService != null && path != null &&
			path.length() > 0 && new File(audioCacheService.getFilePath(path)).exists();
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.E.L.I.lab.dev3939.andapps101.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Applies results from the manager service: a loaded or expanded playlist replaces this
	 * screen's playlist, takes the stored repeat mode, and is passed on to the audio service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so it compares against the old playlist:
				// the service needs the new one when it has none or holds the same playlist.
				boolean audioServiceNeedsPlaylist = false;
				if((audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					audioServiceNeedsPlaylist = true;
				}
				// The repeat mode comes from the shared file setRepeatMode writes, with OFF when
				// nothing is stored.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
					"com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
					.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlayOrderMode();
				Playlist loadedPlaylist = Podcast38577_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					updateAdapter();
					// A loaded playlist is saved straight back; the expanded case below does not,
					// since refreshPlaylist asked the manager to save after expanding.
					savePlaylist();
					if(audioServiceNeedsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Nothing saved could be loaded, so the playlist is expanded from the resources
				// instead.
				refreshPlaylist();
			}
			else if("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean audioServiceNeedsPlaylist = false;
				if((audioService != null) && ((audioService.getPlaylist() == null) ||
					audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					audioServiceNeedsPlaylist = true;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(getSharedPreferences(
					"com.E.L.I.lab.dev3939.andapps101.SoundBoardActivity", MODE_PRIVATE)
					.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				Playlist.ShuffleMode shuffleMode = getPlayOrderMode();
				Playlist loadedPlaylist = Podcast38577_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					applyLoadedPlaylist(playlist);
					updateAdapter();
					if(audioServiceNeedsPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				// Expansion has finished, so the spinner is hidden even if no playlist was
				// returned.
				hideRefreshProgress();
			}
			else if("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.E.L.I.lab.dev3939.andapps101.Podcast38577.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS");
				if(statusText != null)
				{
					// The STATUS extra names a PlaylistStatus; only ERROR_EXPANDING has an effect,
					// hiding the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch(status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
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

		/**
		 * Keeps playback continuous across a reload: when the service holds a copy of the same
		 * playlist that differs from the loaded one, the service's current track is found in the
		 * loaded playlist and made current there. The service's index is used when it still
		 * matches the playing item; otherwise the item is searched by identity and then by URI,
		 * and only a valid index is applied. A service playing a different playlist keeps it
		 * untouched; otherwise the playback state is copied and the service gets the loaded
		 * playlist.
		 */
		private void applyLoadedPlaylist(Playlist loadedPlaylist)
		{
			if((audioService != null) && (loadedPlaylist != null))
			{
				Playlist audioPlaylist = audioService.getPlaylist();
				if(audioPlaylist != null)
				{
					Playlist.ensureLoaded();
					if(!audioPlaylist.isEqualTo(playlist))
					{
						if(!audioPlaylist.isSamePlaylist(loadedPlaylist))
							return;
						int currentIndex = audioPlaylist.getCurrentIndex();
						if((currentIndex == -1) || !AudioItem.areSame(audioPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
						{
							AudioItem currentItem = audioService.getCurrentItem();
							if(currentItem != null)
							{
								currentIndex = loadedPlaylist.indexOf(currentItem);
								if(currentIndex == -1)
								{
									currentIndex = loadedPlaylist.indexOfUri(currentItem.uri);
								}
							}
							else
								currentIndex = -1;
						}
						if(loadedPlaylist.isValidIndex(currentIndex))
							loadedPlaylist.setCurrentIndex(currentIndex);
					}
					loadedPlaylist.state = audioService.getState();
				}
				audioService.setPlaylist(loadedPlaylist);
				audioService.playerType = 2;
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Broadcasts are ignored unless the service holds this playlist, so another screen's
			// playback does not redraw these rows.
			if(!isPlayingThisPlaylist()) return;
			if("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				RecyclerView.Adapter a = recyclerView.getAdapter();
				if(a != null) a.notifyDataSetChanged();
			}
			else if("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
			{
				if(seekBar != null)
				{
					// The position extra drives both the seek bar and the time label, with 0 when
					// it is absent.
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
			{
				// A playback error replaces the track title with the error message.
				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setStatusText(errorMessage);
			}
		}
	}

	/**
	 * Keeps the rows in step with the cache service: status changes redraw them, a deletion of one
	 * of this playlist's files shows a toast, a LOADED cache file triggers a sync, and an error
	 * message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if((path != null) && (path.length() > 0) && (playlist != null))
				{
					playlist.indexOfUri(path);
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
			{
				String path = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				// The toast appears only when the deleted URI belongs to this playlist.
				if((path != null) && (path.length() > 0))
				{
					boolean found = (path != null) && (playlist != null);
					if(found && (playlist.indexOfUri(path) != -1))
					{
						Toast.makeText(Podcast38577.this,
							R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				if(fileName != null)
				{
					// Only the two cache files selected in cacheConnection trigger a sync.
					if(fileName.equals("audio_cache.dat") || fileName.equals("Podcast38577_cache.dat"))
					{
						startCacheSync();
						RecyclerView.Adapter a = recyclerView.getAdapter();
						if(a != null) a.notifyDataSetChanged();
					}
				}
			}
			else if("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
			{
				String s = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
				if((s != null) && (s.length() > 0))
				{
					Toast.makeText(Podcast38577.this,
						s, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onEpisodeClick(int position)
	{
		// A negative position, such as a row no longer in the adapter, is ignored.
		if(position < 0) return;
		Intent intent = new Intent(this, Podcast38577_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		// The episode screen receives the playlist through the manager's static slot and the
		// position as TRACK_INDEX; the launch is wrapped so AdManager can show an interstitial
		// first.
		Podcast38577_PlaylistManager.setCurrentPlaylist(playlist);

		AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Builds the row's menu with the action as group id and the track index as item id, as
	 * onContextItemSelected expects. Without the cache service only share can appear. Cached, live
	 * or non-downloadable items get play, pause, stop, rewind and delete as fits; downloadable
	 * uncached ones get download, stream and transport entries. Example: an uncached downloadable
	 * row with status NONE that is not playing offers download and play, download and stream, plus
	 * rewind if a resume position above 0 is stored.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if(playlist != null && playlist.isValidIndex(position))
		{
			AudioItem audioItem = playlist.getItem(position);
			if(audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if(audioCacheService != null)
			{
				if((audioItem == null) || !audioItem.isDownloadable() || audioItem.isLiveStream() ||
					audioCacheService.isInCache(audioItem.uri))
				{
					boolean isSameTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
					// The playback state is taken from the local playlist, which may lag behind
					// the service until it is refreshed.
					AudioService.PlaybackState state = playlist.state;
					if(!isSameTrack || (state != AudioService.PlaybackState.Playing))
					{
						menu.add(15, position,
							0, R.string.audio_context_menu_play);
					}
					if(isSameTrack)
					{
						if((state == AudioService.PlaybackState.Playing) || (state == AudioService.PlaybackState.Preparing))
						{
							menu.add(16, position,
								0, R.string.audio_context_menu_pause);
						}
						if(state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, position,
								0, R.string.audio_context_menu_stop);
						}
						// Rewind only makes sense once playback has moved past 0.
						if((audioService != null) && (audioService.getPosition() > 0))
							menu.add(18, position,
								0, R.string.audio_context_menu_rewind);
					}
					else if(audioCacheService.getIndex(audioItem.uri) > 0)
					{
						menu.add(18, position,
							0, R.string.audio_context_menu_rewind);
					}
					if((audioItem != null) && audioCacheService.isInCache(audioItem.uri))
					{
						menu.add(19, position,
							0, R.string.audio_context_menu_delete);
					}
				}
				else
				{
					if(downloadEnabled)
					{
						boolean showDownload = false;
						if(audioCacheService != null)
						{
							CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
							// Download is offered unless the item is already queued, downloading,
							// downloaded or playing; download and play is also hidden while it
							// streams.
							showDownload = (status != CacheItem.CacheStatus.QUEUED) &&
								(status != CacheItem.CacheStatus.DOWNLOADING) &&
								(status != CacheItem.CacheStatus.DOWNLOADED) &&
								(status != CacheItem.CacheStatus.PLAYING);
						}
						if(showDownload)
						{
							if(audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheStatus.STREAMING)
								menu.add(11,
									position, 0, R.string.audio_context_menu_download_and_play);
							menu.add(12, position, 0,
								R.string.audio_context_menu_download);
						}
					}
					boolean showCancelDownload = audioCacheService != null &&
						audioCacheService.getStatus(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING;
					if(showCancelDownload)
					{
						menu.add(13,
							position, 0, R.string.audio_context_menu_cancel_download);
					}
					boolean showStream = false;
					if(audioCacheService != null)
					{
						CacheItem.CacheStatus status = audioCacheService.getStatus(audioItem.uri);
						// Stream is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						showStream = (status != CacheItem.CacheStatus.STREAMING) &&
							(status != CacheItem.CacheStatus.DOWNLOADING) &&
							(status != CacheItem.CacheStatus.DOWNLOADED) &&
							(status != CacheItem.CacheStatus.PLAYING);
					}
					if(showStream)
						menu.add(14, position, 0,
							R.string.audio_context_menu_stream);
					boolean isSameTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(position);
					if(isSameTrack && audioService.isPlaying())
					{
						menu.add(16, position,
							0, R.string.audio_context_menu_pause);
					}
					// For this branch stop requires the service to be playing or paused on this
					// track; otherwise rewind depends on the stored resume position.
					boolean isNotStopped = isSameTrack && (audioService.isPlaying() || audioService.isPaused());
					if(isNotStopped)
					{
						menu.add(17, position,
							0, R.string.audio_context_menu_stop);
						if((audioService != null) && (audioService.getPosition() > 0))
							menu.add(18, position,
								0, R.string.audio_context_menu_rewind);
					}
					else if(audioCacheService.getIndex(audioItem.uri) > 0)
					{
						menu.add(18, position,
							0, R.string.audio_context_menu_rewind);
					}
				}
			}
			if(shareEnabled)
			{
				menu.add(4, position,
					0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Codes 1, 2 and 3 are the ones saveWithPermission requested with, mapped to types 1, 2
		// and 4 for pendingTrackIndex. The pending values are cleared afterwards for every code,
		// so a denied request drops the action.
		switch(requestCode)
		{
			case 1:
				if((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, 1);
				}
				break;
			case 2:
				if((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, 2);
				}
				break;
			case 3:
				if((grantResults.length > 0) &&
					(grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					setAsRingtone(pendingTrackIndex, 4);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		// The ad is loaded into the same container as in onCreate.
		LinearLayout adContainer = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adContainer);
	}

}
