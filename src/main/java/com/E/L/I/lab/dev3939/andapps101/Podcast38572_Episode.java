/*
 * Shows one episode from the playlist held by Podcast38572_PlaylistManager and lets the user play,
 * pause, stop, rewind, seek, download, cancel, delete and share it. onStart binds AudioService and
 * AudioCacheService and registers three local broadcast receivers; onStop saves the cache, unbinds
 * both services and unregisters the receivers. trackIndex picks the shown episode, and
 * getCurrentFileUri derives its URI from it. Most status, seek-bar and menu decisions compare that
 * index or URI with the audio service's playlist and currentIndex. Buttons and menus call into
 * startPlayback, pausePlayback or the cache service, and the receivers keep status text, seek bar
 * and menu items in step with the services' broadcasts.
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

// Shows a single episode of the Podcast38572 playlist with playback and download controls.
public class Podcast38572_Episode extends AndromoActivity {
	// Context menu item ids.
	private static final int DOWNLOADANDPLAY_ID = 11;
	private static final int DOWNLOAD_ID = 12;
	private static final int CANCEL_DOWNLOAD_ID = 13;
	private static final int STREAM_ID = 14;
	private static final int PLAY_ID = 15;
	private static final int PAUSE_ID = 16;
	private static final int STOP_ID = 17;
	private static final int REWIND_ID = 18;
	private static final int DELETE_ID = 19;

	/**
	 * Stays -1 until onCreate looks it up with AppUtils.getActivityIndex; showTrack passes it to
	 * AppUtils.getActivityName to build the analytics category.
	 */
	int trackingId = -1;
	/**
	 * Index into playlist of the episode on screen. It is -1 until showTrack accepts an index
	 * whose item exists, and it is saved and restored under the "Track" key. getCurrentFileUri,
	 * isCurrentTrackActive and the menus all read it.
	 */
	private int trackIndex = -1;
	/**
	 * Decides whether onCreateOptionsMenu keeps the share item as an always-visible action or
	 * removes it from the menu.
	 */
	private boolean showShareItem = true;
	/**
	 * Null until onStart or onNewIntent fetch it from the playlist manager, or the audio
	 * connection adopts the service's copy. Every user of it null-checks first.
	 */
	private Playlist playlist;
	private AudioService audioService;
	/**
	 * Each bound/bindRequested pair works together. "Requested" is set when bindService is called
	 * and "bound" when the connection arrives. onStart binds only when both are false, and onStop
	 * unbinds when either is true, so a bind still pending at stop is also released.
	 */
	private boolean serviceBound;
	private boolean serviceBindRequested;
	private boolean cacheBound;
	private boolean cacheBindRequested;
	private AudioCacheService audioCacheService;
	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Filled by onCreateOptionsMenu and null before the menu exists, so updateMenuItems and
	 * updateGoToCurrentItem check each one before use.
	 */
	private MenuItem goToCurrentItem, downloadItem, cancelDownloadItem, deleteItem;
	/**
	 * Static, so all instances share it. When false, onPrepareOptionsMenu hides the download items
	 * and the context menu offers no download entries.
	 */
	private static boolean downloadsAllowed = true;
	private static AndromoActivity.NavigationChecker parentChecker = new AndromoActivity.NavigationChecker();
	/**
	 * Used by the play button and the PLAY_ID context item. onStart replaces it with
	 * PodcastPreferences.getDefaultPlayMode on every start, so a preference change takes effect
	 * when the user returns.
	 */
	private PlaybackMode streamMode = PlaybackMode.STREAM;
	/**
	 * Created with the activity, so it posts to the thread that built it. The DELETED handler uses
	 * it to replace the "deleted" status after a delay.
	 */
	private final Handler handler = new Handler();
	/**
	 * The view fields below are looked up lazily with findViewById by the helper methods and
	 * cached. onStop clears statusText and seekBar, so those two are looked up again on the next
	 * use.
	 */
	private TextView statusText;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View controlsView;
	/**
	 * Colour applied to the control icons and texts. applyToolbarColor overwrites it from the
	 * toolbar theme or from a swatch text colour.
	 */
	private int toolbarTint = 0xDFFFFFFF;
	/**
	 * Holds the last swatch colour given to onToolbarSwatchReady, which paints it as the
	 * background of the controls and the header.
	 */
	private int toolbarColor;

	/**
	 * Starts playback in the current streamMode, then logs a "Play" analytics event under this
	 * activity's type.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			startPlayback(streamMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Podcast38572");
		}
	}
	/**
	 * A single shared instance. setPlayingVisibility switches the controls area between this
	 * listener and pauseListener.
	 */
	private PlayClickListener playListener = new PlayClickListener();

	/**
	 * Pauses only when the audio service is on this playlist and on the shown track, as
	 * pausePlayback checks.
	 */
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}
	private PauseClickListener pauseListener = new PauseClickListener();

	// Shows or hides the "currentTime" TextView.
	private boolean blinkOn;
	/**
	 * Each tick shows currentTimeText when blinkOn is true and hides it when false, then flips the
	 * flag. Starting from false, the first tick hides the text and the second shows it again.
	 * stopBlink starts this timer (on pause), while startBlink stops it and forces the text
	 * visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Connection to AudioService. The binder holds the service in serviceReference, and a null
	 * there means the service is already released, so the method returns before serviceBound is
	 * set.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioService = (AudioService) binder.serviceReference.get();
			if (audioService == null) {
				// The service has already been released
				return;
			}

			serviceBound = true;

			// Runs before the playlists are reconciled. It shows the service's live position when
			// the service is already on this track, and otherwise shows the saved position.
			syncSeekBar();

			// There are three cases. If the service has no tracks, it takes this playlist. If its
			// playlist is the same one, the activity switches to the service's instance so that
			// current index and state are shared. If it holds a different playlist and is not
			// preparing, playing or paused, it is replaced. Otherwise the service's playlist is
			// left alone, and the other playback keeps going.
			if (playlist != null) {
				// Sync the activity and service playlists.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Set the service playlist
					audioService.setPlaylist(playlist);
					// Player type 2 is the same value sent in the START and PLAY intents and
					// matched in STATE_CHANGED broadcasts.
					audioService.playerType = 2;
				}
				else {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// Use the service's copy of the same playlist
						playlist = servicePlaylist;
					}
					else if (servicePlaylist.state != AudioService.PlaybackState.Preparing
							&& servicePlaylist.state != AudioService.PlaybackState.Playing
							&& servicePlaylist.state != AudioService.PlaybackState.Paused) {
						// The service is idle, so give it this playlist
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Makes onPrepareOptionsMenu recompute the "go to current" and download items now
				// that the service is bound.
				supportInvalidateOptionsMenu();

				// Reflect a paused state of the current track.
				if (audioService != null) {
					if (playlist.getCurrentIndex() == trackIndex) {
						if (audioService.state == AudioService.PlaybackState.Paused) {
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
								stopBlink();
							}
						}
					}
				}
			}
			else {
				// Adopt the service playlist if it belongs to this activity.
				Playlist servicePlaylist = audioService.getPlaylist();
				// With no playlist of its own yet, the activity adopts the service's playlist only
				// if it is non-empty, uses player type 2, and is owned by this class. Ownership
				// means the owner class name matches exactly or the owner name is a substring of
				// this class name. The service's current track is then shown.
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						String listClass = Podcast38572_Episode.this.getClass().getName();
						if (listClass.equals(servicePlaylist.ownerClassName) || listClass.contains(servicePlaylist.ownerName)) {
							playlist = servicePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// serviceBindRequested stays true, so onStart does not bind again until onStop has
			// unbound and reset it.
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Connection to AudioCacheService. Unlike the audio connection, cacheBound is set even when
	 * the reference is null. All the work below still requires a live service.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;

			audioCacheService = (AudioCacheService) binder.serviceReference.get();

			cacheBound = true;

			if (audioCacheService != null) {
				// Makes "audio_cache.dat" the current cache file and preloads the podcast's own
				// file. A LOADED broadcast naming either file makes AudioCacheServiceReceiver
				// refresh the menu items.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38572_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// Shows the cached status of the shown episode. The saved position is
						// restored only when the service is not playing this track, because in
						// that case syncSeekBar and progressUpdater already show the live
						// position.
						refreshStatus(currentItem.uri);
						boolean isPlaying;
						if (audioService != null) {
							isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
						}
						else {
							isPlaying = false;
						}
						if (!isPlaying) {
							restoreProgress(currentItem.uri);
						}
					}
					updateMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			audioCacheService = null;
		}
	};

	/**
	 * Moves the seek bar and time text to the service's position once a second. It reschedules
	 * itself only while the service is playing, so pausing or stopping ends the loop. It also
	 * returns at once when seekBar is null, which onStop causes. A position of 0 or less shows
	 * "0:00".
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar == null) {return;}

			if (audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					// The bar moves only for the shown track. When the service plays another
					// track, the loop keeps running without touching the bar.
					boolean isCurrent = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
					if (isCurrent) {
						int position = audioService.getPosition();
						if (position > 0) {
							seekBar.setProgress(position);
							setCurrentTime(TimeFormatter.formatMillis(position));
						}
						else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
					if (audioService.isPlaying()) {
						// Keep updating while playing
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isParentReachable() {
		// Delegates to the static checker shared by all instances, passing the fixed key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected void setContentView() {
		// Uses the audio_episode_main layout, which contains the music_controls stub inflated in
		// onCreate.
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38572_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both the receivers registered in onStart and their unregistering in onStop go through
		// this local manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38572_activity_title);

		// Inflate the music control panel into its stub.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub gets the episode_controls layout. NO_ID leaves the inflated root's own id
		// unchanged. If inflation gives no view, the stub is hidden.
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View view = viewStub.inflate();
			if (view == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Each control is registered for a context menu, so a long press on play, pause or the
		// controls area opens onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}

		if (controlsView == null) {
			controlsView = (View) findViewById(R.id.buttons);
		}
		if (controlsView != null) {
			registerForContextMenu(controlsView);
		}

		// Looks the id up only once; later calls keep the value already found.
		if (trackingId == -1) {
			trackingId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38572");
		}

		// The restored index is kept even when the playlist is not loaded yet. onStart then calls
		// showTrack(trackIndex) once it has the playlist.
		if (savedInstanceState != null) {
			// Restore previous state
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null) {
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// With no restored track, the launching intent's TRACK_INDEX extra names the episode. A
		// missing extra gives -1, which showTrack ignores.
		if (playlist != null && trackIndex == -1) {
			// Not restored so handle initial intent
			Intent intent = this.getIntent();
			if (intent != null) {
				// This should be the intent that launched this activity.
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38572_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}

		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Make the hardware volume keys control the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Set the default toolbar color
		applyToolbarColor(-1);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save UI state changes to the savedInstanceState.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Handles a new launch of the existing activity. setIntent makes later getIntent calls,
		// such as the one in onStart, see the new TRACK_INDEX. The playlist is replaced only when
		// the manager has one. An index of -1 keeps the current episode on screen.
		if (intent != null) {
			// Set the incoming intent
			setIntent(intent);

			// Get the existing playlist.
			Playlist p = Podcast38572_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}

			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Inflate the menu items for use in the action bar
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// These references let updateMenuItems and updateGoToCurrentItem change visibility later
		// without waiting for the menu to be rebuilt.
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current" shows when this playlist is the service's, it has a current index, and
		// that index differs from the shown one. For example, with the service on index 3 and
		// index 1 shown it is visible; with index 3 shown it is hidden.
		if (goToCurrentItem != null) {
			if (playlist != null && audioService != null) {
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(isCurrentPlaylist && currentIndex != -1 && currentIndex != trackIndex);
			}
			else {
				goToCurrentItem.setVisible(false);
			}
		}

		// canDownloadFile is false for a missing item, a non-remote item, or a file already in the
		// cache. Download then needs a status other than queued, downloading, downloaded or
		// playing. Cancel needs queued or downloading, unlike updateMenuItems, which checks only
		// downloading. Delete depends only on the file being cached.
		if (downloadsAllowed && audioCacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();
			boolean canDownloadFile = true;

			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem == null || !currentItem.isRemote() || audioCacheService.isInCache(currentFileUri)) {
				canDownloadFile = false;
			}

			if (downloadItem != null) {
				boolean isDownloadable = canDownloadFile && isDownloadable(currentFileUri);
				downloadItem.setVisible(isDownloadable);
			}

			if (cancelDownloadItem != null) {
				boolean cancelableDownload = canDownloadFile && isQueuedOrDownloading(currentFileUri);
				cancelDownloadItem.setVisible(cancelableDownload);
			}

			if (deleteItem != null) {
				boolean isDeletable = audioCacheService.isInCache(getCurrentFileUri());
				deleteItem.setVisible(isDeletable);
			}
		}
		else {
			// Don't display anything if not configured to download files.
			if (downloadItem != null) {downloadItem.setVisible(false);}
			if (cancelDownloadItem != null) {cancelDownloadItem.setVisible(false);}
			if (deleteItem != null) {deleteItem.setVisible(false);}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	// This method gets called when the user selects an item from the options menu.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// Shows the playlist's current track, and uses toasts when there is no current index
			// or no playlist.
			case R.id.goto_current_track:
				// Jump to the current track.
				if (playlist != null) {
					int index = playlist.getCurrentIndex();
					if (index != -1) {
						showTrack(index);
					}
					else {
						Toast.makeText(Podcast38572_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Podcast38572_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			// Builds "title (artist, album, date) uri" from whichever fields are present and wraps
			// it with the listening_to string. For example, title "T", artist "A" and a parseable
			// date give "T (A, <date>) <uri>", while album "B" alone gives "T (B) <uri>". A date
			// DateParser cannot parse is left out, so a date as the only field gives "T () <uri>".
			// With no item, the activity title is used without a URL.
			case R.id.share:
				// Share the summary for the current episode.
				String description = "";
				String summary = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						summary = currentItem.title;

						String artist = currentItem.artist;
						String album = currentItem.album;
						String pubDateString = currentItem.date;

						boolean haveArtist = artist != null && artist.length() > 0;
						boolean haveAlbum = album != null && album.length() > 0;
						boolean havePubDate = pubDateString != null && pubDateString.length() > 0;

						if (haveArtist || haveAlbum || havePubDate) {
							summary += " (";

							if (haveArtist) {
								summary += artist;
								if (haveAlbum) {
									summary += ", " + album;
								}

								if (havePubDate) {
									Date pubDate = DateParser.parse(pubDateString);
									if (pubDate != null) {
										// FORMAT_SHOW_DATE with FORMAT_ABBREV_ALL gives a short
										// date with no time of day, in the device locale.
										summary += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (haveAlbum) {
								summary += album;

								if (havePubDate) {
									Date pubDate = DateParser.parse(pubDateString);
									if (pubDate != null) {
										summary += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (havePubDate) {
								Date pubDate = DateParser.parse(pubDateString);
								if (pubDate != null) {
									summary += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							summary += ")";
						}

						summary += " ";

						String url = currentItem.uri;
						summary += url;
						description = summary;
					}
					// With no item, the activity title is kept as the summary.
					if (currentItem != null) {
						summary = description;
					}
				}

				description = getString(R.string.listening_to, summary);

				// A plain ACTION_SEND intent with EXTRA_TEXT; it is started directly, with no
				// chooser.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, description);

				startActivity(intent);
				return true;

			// When bound, asks the cache service directly with autoplay false. Otherwise it starts
			// the service with a DOWNLOAD action carrying the URI and AUTOPLAY false, so the
			// download is requested even before binding completes.
			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			// Cancelling needs the bound service; without it, the item is consumed and nothing
			// happens.
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			// Like download: a direct call when bound, or a DELETE action intent with the URI when
			// not.
			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			// Acts only when the service holds this playlist. The saved index is cleared for the
			// playlist's current item, which may differ from the shown episode. The seek bar is
			// reset only if the shown track is the one playing.
			case R.id.rewind:
				if (isPlaylistActive()) {
					// Seek to the beginning of the track
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							final AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null) {
								audioCacheService.setIndex(currentItem.uri, 0);
							}
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case R.id.stop:
				if (isPlaylistActive()) {
					// Stopping goes through an intent to the service and not a direct call, which
					// only requires this playlist to be the service's.
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	private boolean isPlaylistActive() {
		// True when the service holds this playlist, whatever track it is on. isCurrentTrackActive
		// adds the check on the track index.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	// Creates the ContextMenu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// The header title is set before the early return, so the menu keeps its title even when a
		// service or the playlist is not ready.
		super.onCreateContextMenu(menu, view, menuInfo);

		if (menu == null) {return;}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (audioCacheService == null || playlist == null) {
			return;
		}

		// A missing item falls into the local branch below, because the remote test needs a
		// non-null item.
		AudioItem currentItem = playlist.getItem(trackIndex);

		// Check if the file is remote and not cached
		if (currentItem != null && currentItem.isRemote() && !audioCacheService.isInCache(getCurrentFileUri())) {
			// Remote file...
			if (downloadsAllowed && isDownloadable(getCurrentFileUri())) {
				// addMenuItemIfMissing skips ids already in the menu, so the same entry is never
				// added twice.
				addMenuItemIfMissing(menu, DOWNLOADANDPLAY_ID, R.string.audio_context_menu_download_and_play);
				addMenuItemIfMissing(menu, DOWNLOAD_ID, R.string.audio_context_menu_download);
			}

			if (isQueuedOrDownloading(getCurrentFileUri())) {
				addMenuItemIfMissing(menu, CANCEL_DOWNLOAD_ID, R.string.audio_context_menu_cancel_download);
			}

			// The bound check repeats the earlier early return, so getStatus always runs here.
			CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
			if (audioCacheService != null) {
				status = audioCacheService.getStatus(getCurrentFileUri());
			}
			// Streaming is offered only when the file is not already streaming, downloading,
			// downloaded, playing or paused. Statuses such as NONE, QUEUED, CANCELLED or ERROR
			// still allow it.
			boolean isStreamable = (status != CacheItem.CacheStatus.STREAMING &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING &&
					status != CacheItem.CacheStatus.PAUSED);

			// Offer streaming unless the file is already in use or downloaded.
			if (isStreamable) {
				addMenuItemIfMissing(menu, STREAM_ID, R.string.audio_context_menu_stream);
			}

			// Pause and stop apply only when the service is on this exact track.
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItemIfMissing(menu, PAUSE_ID, R.string.audio_context_menu_pause);
			}

			if (isCurrentTrackActive()) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					addMenuItemIfMissing(menu, STOP_ID, R.string.audio_context_menu_stop);
				}
			}
		}
		else {
			// Local file or cached file...
			if (audioService == null) {
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, PLAY_ID, R.string.audio_context_menu_play);
				}
			}
			else {
				// With the service bound, play is offered unless this track is the one playing.
				// Pause is offered while it plays, and stop while it plays or is paused.
				if (!isCurrentTrackActive() || !audioService.isPlaying()) {
					addMenuItemIfMissing(menu, PLAY_ID, R.string.audio_context_menu_play);
				}

				if (isCurrentTrackActive() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, PAUSE_ID, R.string.audio_context_menu_pause);
				}

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, STOP_ID, R.string.audio_context_menu_stop);
				}
			}
		}

		// Rewind is offered whenever the bar shows progress, including a position restored from
		// the cache while nothing plays.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItemIfMissing(menu, REWIND_ID, R.string.audio_context_menu_rewind);
		}

		// audioCacheService cannot be null here, because of the early return above.
		if (audioCacheService.isInCache(getCurrentFileUri())) {
			addMenuItemIfMissing(menu, DELETE_ID, R.string.audio_context_menu_delete);
		}
	}

	// Executed when the user selects an item from the ContextMenu.
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		Intent intent;
		// PAUSE, STOP, REWIND, DOWNLOAD, CANCEL and DELETE return straight away. STREAM, PLAY and
		// a download-and-play with an item break out of the switch, so only those log the "Play"
		// event at the end.
		switch (menuItem.getItemId()) {
			case PAUSE_ID:
				if (isCurrentTrackActive()) {
					pausePlayback();
				}
				return true;

			case STREAM_ID:
				// Streams even when the preference would download first, because STREAM is passed
				// instead of streamMode.
				startPlayback(PlaybackMode.STREAM);
				break;

			case PLAY_ID:
				startPlayback(streamMode);
				break;

			case STOP_ID:
				if (isPlaylistActive()) {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;

			case REWIND_ID:
				if (isPlaylistActive()) {
					// Seek to the beginning of the track
					audioService.seekTo(0);

					if (audioCacheService != null) {
						if (playlist != null) {
							AudioItem item = playlist.getCurrentItem();
							if (item != null) {
								audioCacheService.setIndex(item.uri, 0);
							}
						}
					}

					if (getSeekBar() != null) {
						if (isCurrentTrackActive()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case DOWNLOAD_ID:
				if (audioCacheService != null) {
					audioCacheService.download(getCurrentFileUri(), false);
				}
				else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;

			case CANCEL_DOWNLOAD_ID:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentFileUri());
				}
				return true;

			case DELETE_ID:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					startService(intent);
				}
				return true;

			case DOWNLOADANDPLAY_ID:
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// The request code from RequestCodes.next and the pending intent from
						// Podcast38572.createPlayPendingIntent go to the cache service with
						// autoplay true. This happens through startDownload when bound, or as the
						// AUTOPLAY_INTENT extra when not.
						int requestCode = RequestCodes.next();
						PendingIntent pi = Podcast38572.createPlayPendingIntent(this, playlist, trackIndex, item.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.startDownload(getCurrentFileUri(), false, true, pi);
						}
						else {
							intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pi);
							startService(intent);
						}
						break;
					}
				}
				// With no playlist or no item, the choice is consumed without a download and
				// without analytics.
				return true;

			default:
				return super.onContextItemSelected(menuItem);
		}

		getActivityTitleForAnalytics();
		Analytics.logEvent(getActivityTypeForAnalytics(), "Play", "Podcast38572");

		return true;
	}

	@Override
	protected void onStart() {
		super.onStart();

		Playlist p = null;

		// The playlist is fetched from the manager only when none is held, so a playlist taken
		// over from the service is kept.
		if (playlist == null) {
			p = Podcast38572_PlaylistManager.getCurrentPlaylist();
			if (p != null) {
				playlist = p;
			}
		}

		// Restore the selected track index
		if (playlist != null) {
			// A restored or already chosen index wins. Otherwise the launching intent's
			// TRACK_INDEX is used, and -1 is ignored.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = this.getIntent();
				if (intent != null) {
					// This should be the intent that launched this activity.
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}

		streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// Binds with a START intent that carries player type 2. The requested flag keeps a second
		// onStart from binding again while the first bind is pending.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;

			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// startService runs before bindService, so the cache service is started and not only
		// bound. BIND_IMPORTANT raises its priority while this activity is bound.
		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else {
			// When already bound from an earlier start, the cache files are selected again, as the
			// connection callback does on first connect.
			if (cacheBound) {
				if (audioCacheService != null) {
					audioCacheService.setCurrentFile("audio_cache.dat");
					audioCacheService.preloadFile("Podcast38572_cache.dat");
				}
			}
		}

		// Register for audio service broadcasts
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				broadcastManager.registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Usually the service is not connected yet and this returns early; the audio connection
		// callback calls syncSeekBar again once it is.
		syncSeekBar();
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
	protected void onStop() {
		super.onStop();

		// Runs before audioCacheService is cleared below, so the cache is saved while the
		// reference is still set.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinds when only a request was made, which also cancels a connection that has not
		// arrived yet.
		if (serviceBound || serviceBindRequested) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}
		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Clearing seekBar also ends the progressUpdater loop at its next tick. onStart's
		// syncSeekBar finds the bar again.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onBackPressed() {
		finish();

		super.onBackPressed();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String filename;
			CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
			int index;

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
				// Full state handling needs a player type 2 broadcast whose item matches this
				// playlist's current item, with that index being the shown track. Any other
				// broadcast resets the bar, shows the play button and leaves the time text
				// visible.
				if (playerType == 2 && playlist != null && currentItem != null && playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs(playlist.getCurrentItem())) {
					// valueOf needs stateName to be the exact name of a PlaybackState constant; a
					// null or unknown name throws.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
					boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;

					setPlayingVisibility(isPlaying);

					// On Playing, syncSeekBar restarts the once-a-second updater. The status shows
					// the cached status, or PLAYING when the cache reports NONE.
					if (playbackState == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						startBlink();
						filename = getCurrentFileUri();
						status = CacheItem.CacheStatus.PLAYING;
						status = resolveCacheStatus(filename, status);
						setStatusStatus(status);
						updateGoToCurrentItem();
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						setStatusStatus(CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						filename = getCurrentFileUri();
						status = CacheItem.CacheStatus.STOPPED;
						status = resolveCacheStatus(filename, status);
						setStatusStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							boolean showBuffering = item != null && item.isRemote();
							if (showBuffering) {
								boolean stored = false;
								if (audioCacheService != null) {
									stored = audioCacheService.isInCache(item.uri);
								}
								if (!stored) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				}
				else {
					resetSeekBar();
					setPlayingVisibility(false);
					startBlink();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				// Position updates for other files are ignored. For the shown file, the bar moves
				// and the position is stored in the cache, so restoreProgress later resumes from
				// there.
				if (isCurrentFile(filename)) {
					index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null) {
						seekBar.setProgress(index);
						setCurrentTime(TimeFormatter.formatMillis(index));
					}

					if (audioCacheService != null) {
						audioCacheService.setIndex(filename, index);
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to update for this broadcast.
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
				// Update the display.
				index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

				// The index is applied to this activity's playlist. showTrack ignores indexes
				// without an item, including the -1 default.
				if (index != trackIndex) {
					showTrack(index);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					setStatusStatus(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String statusName;

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				if (filename != null) {
					// Only loads of the two cache files selected in the connection callback and in
					// onStart refresh the menu.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast38572_cache.dat")) {
						updateMenuItems();
						return;
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						hideDownloadProgress();
						updateMenuItems();
						setStatusStatus(CacheItem.CacheStatus.DOWNLOADED);

						if (audioCacheService != null) {
							if (playlist != null) {
								// Store the downloaded status together with the current position
								int index = -1;
								if (isCurrentTrackActive()) {
									index = audioService.getPosition();
								}
								// getPosition is used only when the service is on this track.
								// Otherwise only the status is stored and the saved position is
								// kept.
								if (index != -1) {
									// Stores the status together with the live position, so a
									// later restoreProgress resumes where playback is now.
									audioCacheService.setIndexAndStatus(fromUri, index, CacheItem.CacheStatus.DOWNLOADED);
								}
								else {
									audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
								}
							}
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						// The "deleted" text stays for 4500 ms. Then it is replaced by PLAYING or
						// PAUSED when the service is in that state, and by the cache's status for
						// the file otherwise.
						showStatus(context.getString(R.string.status_deleted));
						if (handler != null) {
							// Replace the "deleted" status after a while.
							handler.postDelayed(new Runnable() {
								@Override
								public final void run() {
									CacheItem.CacheStatus status2;
									if (audioService != null) {
										if (audioService.isPlaying()) {
											status2 = CacheItem.CacheStatus.PLAYING;
											setStatusStatus(status2);
										}
										else if (audioService.isPaused()) {
											status2 = CacheItem.CacheStatus.PAUSED;
											setStatusStatus(status2);
										}
										else {
											if (audioCacheService != null) {
												// The URI is read again when the delayed task runs,
												// so if another track is shown by then, its status
												// is displayed.
												status2 = audioCacheService.getStatus(getCurrentFileUri());
												setStatusStatus(status2);
											}
										}
									}
									else {
										if (audioCacheService != null) {
											status2 = audioCacheService.getStatus(getCurrentFileUri());
											setStatusStatus(status2);
										}
									}
									updateMenuItems();
								}
							}, 4500);
						}

						Toast.makeText(Podcast38572_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						setStatusStatus(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
						// The service's own message is shown when given; otherwise the generic
						// ERROR label is used.
						if (message != null && message.length() > 0) {
							showStatus(context.getString(R.string.error_message, message));
						}
						else {
							setStatusStatus(CacheItem.CacheStatus.ERROR);
						}
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// This action carries the file in the FILE extra, not FROM_URI, and the status
				// name must match a CacheStatus constant for valueOf.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentFileUri())) {
						statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
						if (statusName != null) {
							CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusName);
							setStatusStatus(status);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			long progressBytes, totalBytes;

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
					totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);

					// With a known total, the status reads "x of y" and the progress bar gets both
					// values in TimeFormatter's progress units. The bar hides once progress
					// reaches max. A total of 0 means unknown size, so only the bytes so far are
					// shown and the bar is left as it is.
					if (totalBytes > 0) {
						showStatus(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = TimeFormatter.toProgressUnits(progressBytes);
						int max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}

						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							// For example, 500 of 1000 bytes keeps the bar visible; equal values
							// hide it, as the download is complete.
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else {
						showStatus(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					setStatusStatus(CacheItem.CacheStatus.CANCELLED);

					hideDownloadProgress();
					updateMenuItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFileUri())) {
					String message = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						showStatus(context.getString(R.string.error_message, message));
					}
					else {
						setStatusStatus(CacheItem.CacheStatus.ERROR);
					}

					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	// Returns true if a URI is downloadable to local storage.
	private boolean isDownloadable(String uri) {
		boolean downloadable;

		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);

			downloadable = (
					status != CacheItem.CacheStatus.QUEUED &&
					status != CacheItem.CacheStatus.DOWNLOADING &&
					status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING);
		}
		else {
			downloadable = false;
		}

		return downloadable;
	}

	// Returns true if a URI belongs to the selected track.
	private boolean isCurrentFile(String uri) {
		// Null or empty URIs never match. When no track is selected, getCurrentFileUri returns "",
		// which this check also rejects.
		boolean currentFile = uri != null && uri.length() > 0 && uri.equals(getCurrentFileUri());

		return currentFile;
	}

	private boolean isCurrentTrackActive() {
		// Like isPlaylistActive, but the service's currentIndex must also equal the shown
		// trackIndex.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}

	/**
	 * Prefers the cache's status for the file and falls back to defaultStatus when the cache
	 * reports NONE or is not bound. For example, PLAYING as the default with a cache status of
	 * DOWNLOADED shows DOWNLOADED.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileUri, CacheItem.CacheStatus defaultStatus) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(fileUri);
		}
		if (status == CacheItem.CacheStatus.NONE) {
			status = defaultStatus;
		}
		return status;
	}

	/**
	 * Acts only for the shown track in the service's playlist. The cache status is set to PAUSED
	 * before the PAUSE intent goes out, so the status is stored even before the service answers.
	 */
	private void pausePlayback() {
		boolean samePlaylist = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		if (samePlaylist) {
			boolean sameTrack = audioService.currentIndex == trackIndex;

			if (sameTrack) {
				if (audioCacheService != null) {
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);
				}

				Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	// Show the selected track in the activity's header.
	private void showTrack(int index) {
		String titleText = null;
		String dateText = null;
		String overviewText = null;

		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				this.trackIndex = index;
				titleText = item.title;
				overviewText = item.description;

				if (item.date != null && item.date.length() > 0) {
					Date pubDate = DateParser.parse(item.date);
					Date currentDate = new Date();

					if (pubDate != null) {
						// Shows the publish time relative to now, at minute resolution with
						// abbreviated wording. A date DateParser cannot parse is shown as the raw
						// string.
						dateText = DateUtils.getRelativeTimeSpanString(pubDate.getTime(), currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						dateText = item.date;
					}
				}

				TextView titleView = (TextView) findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText(titleText);
				}

				TextView trackView = (TextView) findViewById(R.id.track_text);
				if (trackIndex != -1 && playlist != null) {
					// The position is 1-based. Index 0 in a 12-item playlist is formatted with 1
					// and 12 through the x_of_y string.
					String trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (trackView != null) {
						trackView.setText(trackText);
						trackView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (trackView != null) {
						trackView.setVisibility(View.GONE);
					}
				}

				TextView dateView = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (dateView != null) {
						dateView.setText(dateText);
						dateView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (dateView != null) {
						dateView.setVisibility(View.GONE);
					}
				}

				TextView descriptionText = (TextView) findViewById(R.id.description_text);
				if (descriptionText != null) {
					// A null description shows the no_description string. An empty description is
					// shown as empty.
					descriptionText.setText(overviewText == null ? getString(R.string.no_description) : overviewText);
				}

				TextView artistHeadingText = (TextView) findViewById(R.id.artist_heading);
				View artistEntryLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					if (artistEntryLine != null) {
						artistEntryLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					if (artistEntryLine != null) {
						artistEntryLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				// The status text comes from the cache only when it is bound; refreshStatus does
				// nothing otherwise.
				refreshStatus(item.uri);

				// If the file is downloading, leave the download progress bar untouched.
				boolean isDownloading = false;

				if (audioCacheService != null) {
					isDownloading = audioCacheService.getStatus(item.uri) == CacheItem.CacheStatus.DOWNLOADING;
				}

				// A download in progress for this file keeps its progress bar; any other status
				// hides it.
				if (!isDownloading) {
					hideDownloadProgress();
				}

				// The item's duration is in seconds and the seek bar works in milliseconds, so 95
				// s gives a max of 95000. A duration of 0 leaves the total time and max unchanged.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));

					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}

				restoreProgress(item.uri);

				updateGoToCurrentItem();
				updateMenuItems();

				// Mirrors the STATE_CHANGED handling in AudioServiceReceiver, using the state the
				// service reports now.
				if (audioService != null) {
					setPlayingVisibility(audioService.isPlaying());

					AudioService.PlaybackState playbackState = audioService.getState();
					CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

					if (playbackState == AudioService.PlaybackState.Playing) {
						syncSeekBar();
						startBlink();
						String filename = getCurrentFileUri();
						status = CacheItem.CacheStatus.PLAYING;
						status = resolveCacheStatus(filename, status);
						setStatusStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Paused) {
						stopBlink();
						status = CacheItem.CacheStatus.PAUSED;
						setStatusStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						String filename = getCurrentFileUri();
						status = CacheItem.CacheStatus.STOPPED;
						status = resolveCacheStatus(filename, status);
						setStatusStatus(status);
					}
					else if (playbackState == AudioService.PlaybackState.Preparing) {
						startBlink();
						if (playlist != null) {
							AudioItem item2 = playlist.getItem(trackIndex);
							boolean showBuffering = item2 != null && item2.isRemote();
							if (showBuffering) {
								boolean stored = false;
								if (audioCacheService != null) {
									stored = audioCacheService.isInCache(item2.uri);
								}
								if (!stored) {
									showStatus(getString(R.string.buffering));
								}
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				// The category is "Podcast (" plus the activity name for trackingId, and the label
				// is the episode title.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, trackingId) + ")", "Show Track", titleText);
			}
		}
	}

	/**
	 * A swatchColor of -1 reads the text colour of the toolbar_theme attribute. If the attribute
	 * is missing (0), the current tint is kept. The tint colours the play and pause icons with
	 * SRC_IN, and the time, status, track and date texts. The locals shadow the same-named fields,
	 * so the cached view fields are not set here.
	 */
	private void applyToolbarColor(int swatchColor) {
		if (swatchColor == -1) {
			int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				Context toolbarColor = ThemeUtils.createThemedContext(this, toolbarTheme);
				toolbarTint = ThemeUtils.getTextColor(toolbarColor);
			}
		}
		else {
			toolbarTint = swatchColor;
		}

		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null) {
			currentTimeText.setTextColor(toolbarTint);
		}

		TextView statusText = (TextView) findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(toolbarTint);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null) {
			totalTimeText.setTextColor(toolbarTint);
		}

		TextView subtitleView = (TextView) findViewById(R.id.track_text);
		if (subtitleView != null) {
			subtitleView.setTextColor(toolbarTint);
		}

		TextView summaryView = (TextView) findViewById(R.id.date_text);
		if (summaryView != null) {
			summaryView.setTextColor(toolbarTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch, so the backgrounds stay as they are and only the tint is applied.
		if (swatchColor != -1) {
			// Use the swatch color
			toolbarColor = swatchColor;

			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarColor);
			}

			LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout2 != null) {
				linearLayout2.setBackgroundColor(toolbarColor);
			}
		}

		// The text colour goes through applyToolbarColor, so a textColor of -1 falls back to the
		// theme tint.
		applyToolbarColor(textColor);
	}

	/**
	 * Puts the cached position (milliseconds) on the bar and time text. A position of 0, or an
	 * unbound cache service, leaves both as they are.
	 */
	private void restoreProgress(String filename) {
		int index;
		if (audioCacheService != null) {
			index = audioCacheService.getIndex(filename);
		}
		else {
			index = 0;
		}
		if (index > 0) {
			if (getSeekBar() != null) {
				seekBar.setProgress(index);
				setCurrentTime(TimeFormatter.formatMillis(index));
			}
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null) {
			downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
		}
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	// Shows the cache status of the given file.
	private void refreshStatus(String fileUri) {
		if (audioCacheService != null) {
			setStatusStatus(audioCacheService.getStatus(fileUri));
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at trackIndex. Callers pass that on to the
	 * cache service, and isCurrentFile rejects it.
	 */
	private String getCurrentFileUri() {
		if (playlist != null) {
			final AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * False when the cache service is not bound.
	 */
	private boolean isQueuedOrDownloading(String uri) {
		if (audioCacheService != null) {
			CacheItem.CacheStatus status = audioCacheService.getStatus(uri);
			return status == CacheItem.CacheStatus.QUEUED ||
					status == CacheItem.CacheStatus.DOWNLOADING;
		}

		return false;
	}

	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Progress in milliseconds, or 0 without a bar. startPlayback sends it as SEEK_TO and stores
	 * it as the cached index.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = getSeekBar();
		if (seekBar != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Shows free text, such as buffering, byte progress or error messages, in the same view that
	 * setStatusStatus fills with status labels.
	 */
	private void showStatus(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * Exactly one of play and pause is visible. Tapping the controls area does the opposite of the
	 * current state: pause while playing, play otherwise.
	 */
	private void setPlayingVisibility(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (controlsView == null) {
			controlsView = (View) findViewById(R.id.buttons);
		}

		if (controlsView != null) {
			controlsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}

		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void updateGoToCurrentItem() {
		if (goToCurrentItem != null) {
			boolean isVisible = goToCurrentItem.isVisible();
			// Uses the same rule as onPrepareOptionsMenu, with trackIndex -1 also hiding the item.
			boolean isCurrent = audioService != null && trackIndex != -1 && isPlaylistActive() && playlist != null && playlist.getCurrentIndex() != trackIndex;
			// The menu is invalidated only when visibility actually changes, which avoids
			// rebuilding it on every broadcast.
			if (isVisible != isCurrent) {
				goToCurrentItem.setVisible(isCurrent);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Uses the same visibility rules as onPrepareOptionsMenu but changes the cached items
	 * directly. Cancel is shown here only for DOWNLOADING. With no cache service or playlist, all
	 * three items are hidden. The menu is invalidated once, and only if anything changed.
	 */
	private void updateMenuItems() {
		boolean changed = false;

		if (audioCacheService != null && playlist != null) {
			String currentFileUri = getCurrentFileUri();

			boolean canDownloadFile = true;
			AudioItem currentItem = playlist.getItem(trackIndex);

			if (currentItem == null || !currentItem.isRemote() || audioCacheService.isInCache(currentFileUri)) {
				canDownloadFile = false;
			}

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();
				boolean hasDownloadItem = canDownloadFile && isDownloadable(currentFileUri);
				if (isVisible != hasDownloadItem) {
					downloadItem.setVisible(hasDownloadItem);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean hasCancelItem = canDownloadFile && (audioCacheService != null && audioCacheService.getStatus(currentFileUri) == CacheItem.CacheStatus.DOWNLOADING);
				if (isVisible != hasCancelItem) {
					cancelDownloadItem.setVisible(hasCancelItem);
					changed = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();
				boolean hasDeleteItem = audioCacheService.isInCache(getCurrentFileUri());
				if (isVisible != hasDeleteItem) {
					deleteItem.setVisible(hasDeleteItem);
					changed = true;
				}
			}
		}
		else {
			if (downloadItem != null) {
				if (downloadItem.isVisible()) {
					downloadItem.setVisible(false);
					changed = true;
				}
			}

			if (cancelDownloadItem != null) {
				if (cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}

			if (deleteItem != null) {
				if (deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}

		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Always looks the bar up again, because onStop clears the field. It returns without changes
	 * when there is no bar or no bound audio service.
	 */
	private void syncSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		SeekBar songProgressBar = seekBar;
		if (songProgressBar == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		final Playlist activityPlaylist2 = this.playlist;
		final boolean isCurrentPlaylist = activityPlaylist2 != null && activityPlaylist2.isSamePlaylist(audioService.getPlaylist());
		final boolean isCurrentTrack = isCurrentPlaylist && audioService.currentIndex == trackIndex;

		// For the prepared current track, the bar's max is the player's duration in milliseconds
		// and the bar shows the live position. The update loop starts while the track plays.
		// Otherwise the bar shows the cached position, or 0 when there is none or the cache is not
		// bound.
		if (audioService.isPrepared() && isCurrentTrack) {
			// Use the duration reported by the player for the current track.
			songProgressBar.setMax(audioService.getDuration());

			int progressPosition = audioService.getPosition();
			String progressText;
			if (progressPosition > 0) {
				songProgressBar.setProgress(progressPosition);
				progressText = TimeFormatter.formatMillis(progressPosition);
			}
			else {
				songProgressBar.setProgress(0);
				progressText = "0:00";
			}
			setCurrentTime(progressText);

			int progressDuration = audioService.getDuration();
			String final1 = progressDuration > 0 ? TimeFormatter.formatMillis(progressDuration) : "0:00";
			setTotalTime(final1);

			if (audioService.isPlaying()) {
				songProgressBar.postDelayed(progressUpdater, 1000);
			}
		}
		else {
			// Sync with the saved progress
			AudioItem currentItem = playlist != null ? playlist.getItem(trackIndex) : null;

			if (audioCacheService != null && currentItem != null) {
				String filename = currentItem.uri;

				int index = audioCacheService.getIndex(filename);
				String currentTimeText = "0:00";

				if (index > 0) {
					songProgressBar.setProgress(index);
					currentTimeText = TimeFormatter.formatMillis(index);
				}
				else {
					songProgressBar.setProgress(0);
				}
				setCurrentTime(currentTimeText);
			}
			else {
				songProgressBar.setProgress(0);
			}
		}

		// A new listener is installed on every sync. Only user drags count. The service seeks only
		// when this is its current track, but the time text and cached index follow the drag
		// either way. Nothing happens while the audio service is unbound.
		songProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						final Playlist activityPlaylist2 = Podcast38572_Episode.this.playlist;
						final boolean isCurrentPlaylist2 = activityPlaylist2 != null && activityPlaylist2.isSamePlaylist(audioService.getPlaylist());
						final boolean isCurrentTrack2 = isCurrentPlaylist2 && audioService.currentIndex == trackIndex;
						if (isCurrentTrack2) {
							audioService.seekTo(progress);
						}

						String progressDuration = TimeFormatter.formatMillis(progress);
						setCurrentTime(progressDuration);

						if (audioCacheService != null) {
							audioCacheService.setIndex(getCurrentFileUri(), progress);
						}
					}
				}
			}
		});

		// Pause shows only when the service is playing and the shown track is its current one.
		setPlayingVisibility(!audioService.isPlaying() ? false : isCurrentTrack);
	}

	/**
	 * Stops the blink timer and makes the time text visible. It does nothing until setCurrentTime
	 * has looked up the text view.
	 */
	private void startBlink() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Starts the service with the given intent. If not bound yet, it also binds, and the
	 * connection callback syncs the seek bar. If already bound, it syncs now.
	 */
	private void startAudioService(Intent intent) {
		startService(intent);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncSeekBar();
		}
	}

	/**
	 * Starts the blink timer, which toggles the time text's visibility on each tick.
	 */
	private void stopBlink() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	/**
	 * Adds the item only when its id is not already in the menu, so repeated checks cannot produce
	 * duplicates.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int titleRes) {
		if (menu.findItem(id) == null) {
			menu.add(Menu.NONE, id, Menu.NONE, titleRes);
		}
	}

	private void setStatusStatus(CacheItem.CacheStatus status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			// STOPPED and READY clear the status text. Every other status shows its own label.
			if (status == CacheItem.CacheStatus.STOPPED) {
				statusText.setText("");
			}
			else if (status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(status.getLabel(this));
			}
		}
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}

		// Resets the time text even when there is no seek bar.
		setCurrentTime("0:00");
	}

	/**
	 * Needs a playlist and a valid trackIndex. When bound, the service first gets this playlist
	 * with autoplay. Local, asset and live items are played directly from the current bar
	 * position. Remote items need the cache service. A cached file is played, stream mode streams
	 * it, and otherwise a download with autoplay is started. If the file is not downloadable, for
	 * example already queued, nothing happens.
	 */
	private void startPlayback(PlaybackMode playMode) {
		final Playlist p = playlist;
		if (p != null && p.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(p);
				audioService.playerType = 2;
				audioService.setAutoPlay(true);
			}

			AudioItem item = p.getItem(trackIndex);
			if (item == null) {
				return;
			}

			if (item.isLocalFile() || item.isAsset() || item.isLiveStream()) {
				// Local file or live stream
				Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

				// Playback starts from the bar's position, and that position is also written to
				// the cache so it is saved for this file.
				int playPosition = getSeekPosition();
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", playPosition);
				if (audioCacheService != null) {
					audioCacheService.setIndex(item.uri, playPosition);
				}
				setStatusStatus(CacheItem.CacheStatus.PLAYING);

				startAudioService(intent);
			}
			else {
				if (!item.isLiveStream()) {
					if (item.isRemote()) {
						// Remote file: play it if cached, stream it in stream mode, otherwise download it.

						if (audioCacheService == null) {
							Toast.makeText(Podcast38572_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
							return;
						}

						// A cached remote file is played through the service. The status shows
						// STREAMING only if the service is already on this file and reports
						// streaming.
						if (audioCacheService.isInCache(item.uri)) {
							Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

							int playPosition = getSeekPosition();
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", playPosition);
							audioCacheService.setIndex(item.uri, playPosition);

							CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
							if (audioService != null) {
								if (isCurrentFile(audioService.getCurrentItem().uri)) {
									if (audioService != null && audioService.isStreaming()) {
										status = CacheItem.CacheStatus.STREAMING;
									}
								}
							}
							setStatusStatus(status);

							startAudioService(intent);
						}
						else {
							if (playMode == PlaybackMode.STREAM) {
								Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

								int playPosition = getSeekPosition();
								intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", playPosition);
								audioCacheService.setIndex(item.uri, playPosition);

								CacheItem.CacheStatus status = CacheItem.CacheStatus.STREAMING;

								if (audioService != null) {
									if (isCurrentFile(audioService.getCurrentItem().uri)) {
										// Stream mode shows STREAMING, unless the service is
										// already on this file and plays it from the cache.
										if (audioService.isPlayingFromCache()) {
											status = CacheItem.CacheStatus.PLAYING;
										}
									}
								}

								setStatusStatus(status);

								startAudioService(intent);
							}
							else {
								if (isDownloadable(item.uri)) {
									String fileUri = item.uri;

									if (fileUri != null && fileUri.length() > 0) {
										// Downloading needs external storage. The position is
										// saved first so playback can resume from it, and a toast
										// reports either missing storage or a download the cache
										// service would not start.
										if (StorageUtils.isExternalStorageAvailable()) {
											int playPosition = getSeekPosition();

											audioCacheService.setIndex(item.uri, playPosition);

											boolean success = audioCacheService.download(fileUri, true);
											if (!success) {
												Toast.makeText(Podcast38572_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
											}
										}
										else {
											Toast.makeText(Podcast38572_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}
}
