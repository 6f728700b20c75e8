package com.E.L.I.lab.dev3939.andapps101;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
 * Detail screen for one episode of the Podcast38574 playlist. It binds AudioService and
 * AudioCacheService in onStart and unbinds them in onStop. It follows both services through local
 * broadcasts, and each receiver ignores broadcasts for any file other than the one shown.
 */
public class Podcast38574_Episode extends AndromoActivity {
    /**
     * Static, so every instance of this screen shares it. When false, the download, cancel and
     * delete options menu items are always hidden, and the context menu offers no download
     * entries.
     */
    private static boolean allowDownload = true;
	
	int analyticsId = -1;
	/**
	 * -1 means no track is shown yet. Only showTrack sets it, and only to an index the playlist
	 * returns an item for. It is saved under "Track" so a recreated activity can show the same
	 * track.
	 */
	private int trackIndex = -1;
	private boolean showShare = true;
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	private final Handler handler = new Handler();

	private MenuItem gotoTrackItem;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;
	private TextView totalTimeText;
	private TextView currentTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private View buttonsView;

	/**
	 * Default control text colour (ARGB). It is used until the toolbar theme or the toolbar swatch
	 * supplies one.
	 */
	private int textColor = 0xdfffffff;

	private int toolbarColor;
	
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	private FileDownloaderReceiver downloadReceiver;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * The "started" flags record that a bind was requested but has not connected yet. onStart
	 * checks them so it does not issue a second bind while the first is pending.
	 */
	private boolean serviceBound;
	private boolean serviceStarted;
	private boolean cacheBound;
	private boolean cacheStarted;

	private boolean blinkVisible;
	private boolean blinking;

	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

    private final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            playTrack(playerMode);

			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38574");
        }
    }

    private final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

	/**
	 * Toggles the current-time text on each tick. It does nothing until that view has been looked
	 * up, and startBlinking only starts the timer once the view exists.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText == null)
				return;

			currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});

	/**
	 * Reconciles this screen's playlist with the one the service holds. A service that is
	 * preparing, playing or paused keeps its own list. Otherwise the service takes ours, or we
	 * adopt the service's copy when both describe the same list.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			// The binder holds only a reference to the service. If it yields null, nothing is
			// marked bound and the screen stays unbound.
			if (audioService == null)
				return;

			serviceBound = true;
			refreshPlayback();

			// If we have a playlist and the service's playlist is empty or differs from ours,
			// then set the service's playlist to our playlist.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// We have a current playlist, but the service doesn't. Set the service's playlist.
					audioService.setPlaylist(playlist);
					// Player type 2 is the value this screen sends in every play and start intent.
					// AudioServiceReceiver only treats state changes as ours when they carry it.
					audioService.playerType = 2;
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					// We are both on the same playlist. Take the service's copy.
					playlist = servicePlaylist;
				} else {
					AudioService.PlaybackState state = servicePlaylist.state;
					// A list that is in use is left on the service, so opening another episode
					// screen never interrupts what is playing.
					if (state == AudioService.PlaybackState.Preparing ||
						state == AudioService.PlaybackState.Playing ||
						state == AudioService.PlaybackState.Paused) {
						// Don't change an active playlist.
					} else {
						// The two lists are different. Keep our current active playlist.
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
				}

				// Check if we need to refresh the playlist menu.
				supportInvalidateOptionsMenu();

				// Check if the shown track is the paused current track.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex &&
					audioService.state == AudioService.PlaybackState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameAs(audioService.getCurrentItem()))
						stopBlinking();
				}
			} else {
				// No playlist is loaded here yet. The service's list is adopted only when it is a
				// type-2 list that belongs to this class, matched by full class name or by
				// containing the base class name.
				Playlist activePlaylist = audioService.getPlaylist();
				if (activePlaylist != null && activePlaylist.size() > 0) {
					if (audioService.getPlayerType() == 2) {
						// Get the current class name so we can compare it to the currently active playlist.
						String thisClassName = Podcast38574_Episode.this.getClass().getName();
						if (thisClassName.equals(activePlaylist.ownerClassName) || thisClassName.contains(activePlaylist.ownerName)) {
							playlist = activePlaylist;
							showTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder binder) {
			// cacheBound is set even if the reference is gone, so onStop still unbinds the
			// connection.
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;
			if (cacheService != null) {
				// The shared cache file is selected first and this feed's file is preloaded after
				// it. onStart reapplies the same pair, and the cache receiver accepts only these
				// two names.
				cacheService.setCurrentFile("audio_cache.dat");
				cacheService.preloadFile("Podcast38574_cache.dat");
				if (playlist != null) {
					AudioItem seekBarItem = playlist.getItem(trackIndex);
					if (seekBarItem != null) {
						updateCacheState(seekBarItem.uri);

						boolean restorePosition = false;

						// If we don't have the service, restore the progress indicator.
						if (audioService == null) {
							restorePosition = true;
						} else {
							// We have the service. If this item is not the current track, restore the progress
							// indicator.
							boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							// Skip restoring the saved position when the service is already on
							// this exact track. In that case refreshPlayback and seekRunnable take
							// the live position from the service.
							boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
							if (!isCurrentTrack)
								restorePosition = true;
						}

						if (restorePosition)
							restoreProgress(seekBarItem.uri);
					}

					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			cacheBound = false;
			cacheService = null;
		}
	};

	/**
	 * Polls the service once a second for the shown track's position. It re-posts itself only
	 * while playing, so after a pause it updates once and then stops.
	 */
	private Runnable seekRunnable = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null ||
				(!audioService.isPlaying() && !audioService.isPaused()))
				return;

			// Update the seek bar if this is the current track.
			boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
			if (isCurrentTrack) {
				int currentPosition = audioService.getPosition();
				// A position of zero or less shows as the start of the track.
				if (currentPosition > 0) {
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.formatMillis(currentPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}

			if (audioService.isPlaying())
				seekBar.postDelayed(this, 1000);
		}
	};

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // All service broadcasts are local to the app. The three receivers are registered through
        // this manager in onStart and unregistered in onStop.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast38574_activity_title);

		// The music controls are part of a ViewStub. We do it this way so we can adjust settings
		// before they are inflated.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);

			// Clear the id given to the inflated view.
			stub.setInflatedId(-1);

			// This returns the layout, but it isn't needed.
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

        // Taps on play, pause or the whole button area all go to the listeners below.
        // updateControls later switches the button area's listener between play and pause.
        if (playButton == null)
            playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null)
        	pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
        	pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
		}

        if (buttonsView == null)
        	buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
		}

        // Looked up once and kept. showTrack uses it to name the analytics category.
        if (analyticsId == -1)
			analyticsId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38574");

		if (savedInstanceState != null) {
			// Get the saved track index, which will be the last one visible in this activity.
			trackIndex = savedInstanceState.getInt("Track");

			// Display the saved track.
			if (playlist != null && trackIndex != -1)
				showTrack(trackIndex);
		}

		if (playlist != null && trackIndex == -1) {
			// No track index has been set for this activity (from savedInstanceState).
			// Load the intent and get the track index.
			Intent intent = getIntent();
			if (intent != null) {
				int position = intent.getIntExtra("TRACK_INDEX", -1);

				// Reload the playlist from the playlist manager.
				playlist = Podcast38574_PlaylistManager.getLoadedPlaylist();

				showTrack(position);
			}
		}

        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, contentAdLayout);

		// Set the volume to allow audio volume control.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTextColor to take the colour from the toolbar theme.
		applyTextColor(-1);
    }

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Podcast38574_activity_title);
        return title;
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Get menu item references so we can update them as needed.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// The share item is shown as an action only when sharing is enabled. Otherwise it is
		// removed from the menu altogether.
		if (showShare) {
			// Add share menu item.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
	        // Make the share item always visible.
			if (item != null) {
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		        item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else { 
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist == null || audioService == null) {
				gotoTrackItem.setVisible(false);
			} else {
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();
				// Go-to-track is offered only when the service plays our list and its current
				// index is a different, valid track.
				gotoTrackItem.setVisible(isSamePlaylist && playingIndex != -1 && playingIndex != trackIndex);
			}
		}

		// Until the cache service is bound, the cached state of the file is unknown, so all three
		// items stay hidden.
		if (!allowDownload || cacheService == null || playlist == null) {
			// If cache services haven't been loaded yet, then we don't know if there's a file
			// to be downloaded. Hide the menu items for now.
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		} else {
			// If there is no current file to download, or the current track is already in cache,
			// then we don't download anything.
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasFile = item != null && item.isDownloadable() && !cacheService.isInCache(currentFile);
			if (downloadItem != null)
				downloadItem.setVisible(hasFile && canDownload(currentFile));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(hasFile && isDownloading(currentFile));
			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.isInCache(currentFile));
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// The menu keeps only its header until both the cache service and a playlist exist.
		if (cacheService == null || playlist == null)
			return;

		AudioItem item = playlist.getItem(trackIndex);
		boolean hasFile = item != null && item.isDownloadable() && !cacheService.isInCache(getCurrentFile());
		if (hasFile) {
			if (allowDownload && canDownload(getCurrentFile())) {
				addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, 12, R.string.audio_context_menu_download);
			}
			if (isDownloading(getCurrentFile()))
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			String currentFile = getCurrentFile();
			boolean canStream = false;
			if (cacheService != null) {
				CacheItem.CacheStatus status = cacheService.getStatus(currentFile);
				// Streaming is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused.
				canStream = status != CacheItem.CacheStatus.STREAMING &&
					status != CacheItem.CacheStatus.DOWNLOADING && status != CacheItem.CacheStatus.DOWNLOADED &&
					status != CacheItem.CacheStatus.PLAYING && status != CacheItem.CacheStatus.PAUSED;
			}
			if (canStream)
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		} else if (audioService == null) {
			if (!isCurrentTrackActive() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
		} else {
			if (!isCurrentTrackActive() || !audioService.isPlaying())
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			if (isCurrentTrackActive() && audioService.isPlaying())
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}

		// If the seek bar isn't at the beginning, show the Rewind menu item.
		if (seekBar != null && seekBar.getProgress() > 0)
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);

		if (cacheService.isInCache(getCurrentFile()))
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Get the selected menu item and handle the click.
		switch (item.getItemId())
		{
			// Download and play.
			case 11:
				// The pending intent tells the playlist to play the track once its download
				// completes.
				if (playlist != null) {
					AudioItem playDownloadItem = playlist.getItem(trackIndex);
					if (playDownloadItem != null) {
						// Intent to tell the playlist to download the file instead of streaming.
						int requestCode = RequestCodes.next();
						PendingIntent intent = Podcast38574.createPlayIntent(this, playlist,
                                trackIndex, playDownloadItem.title, requestCode);

						if (cacheService != null) {
							cacheService.startDownload(getCurrentFile(), false, true, intent);
						} else {
							// Cache service is not bound, so send an
							// intent to the service telling it what to download.
							Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
									this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
							cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", intent);
							startService(cacheIntent);
						}
						// break, rather than return, falls through to the Play analytics event
						// below. A missing item returns without logging.
						break;
					}
				}
				return true;
			// Download.
			case 12:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				} else {
					// Cache service is not bound, so send an
					// intent to the service telling it what to download.
					Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
					cacheIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(cacheIntent);
				}
				return true;
			// Cancel download.
			case 13:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
			// Stream.
			case 14:
				playTrack(PlaybackMode.STREAM);
				break;
			// Play with the default mode.
			case 15:
				playTrack(playerMode);
				break;
			// Pause.
			case 16:
				if (isCurrentTrackActive())
					pausePlayback();
				return true;
			// Stop.
			case 17:
				if (isPlaylistActive()) {
					// Stop is sent as an intent to the service rather than by calling it directly.
					// It is sent only when the service is on our playlist.
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, this.getApplicationContext(),
						AudioService.class);
					startService(intent);
				}
				return true;
			// Rewind.
			case 18:
				if (isPlaylistActive()) {
					// The saved position in the cache is reset together with the player position,
					// so the episode reopens at the start.
					audioService.seekTo(0);

					// Update the cache state for the current item.
					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setIndex(audioItem.uri, 0);
					}

					// If this is the current track, update the seek bar.
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			// Delete.
			case 19: {
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFile());
				else {
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// Only reached through break: download-and-play, stream and play. All other items return
		// earlier.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast38574");
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Get the selected menu item and handle the click.
        switch (item.getItemId())
        {
            case R.id.preferences:
                Intent prefsIntent = new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                return true;
                
			 case R.id.share: {
			 	// The message takes the form "title (author, show, date) uri". Fields that are
			 	// missing are left out. A date that DateParser cannot read is dropped.
			 	String message = "";

			 	String title = getTitle().toString();
			 	if (playlist != null) {
			 		AudioItem shareItem = playlist.getItem(trackIndex);
			 		if (shareItem != null) {
			 			String itemTitle = shareItem.title;
			 			String itemAuthor = shareItem.artist;
			 			String itemShow = shareItem.album;
			 			String itemPubDate = shareItem.date;

			 			boolean hasAuthor = itemAuthor != null && itemAuthor.length() > 0;
			 			boolean hasShow = itemShow != null && itemShow.length() > 0;
			 			boolean hasPubDate = itemPubDate != null && itemPubDate.length() > 0;
			 			if (hasAuthor || hasShow || hasPubDate) {
			 				// The message will be "title (author, show, pubDate)"
							message = itemTitle + " (";
							if (hasAuthor) {
								message += itemAuthor;
								if (hasShow)
									message += ", " + itemShow;
								if (hasPubDate) {
									Date pubDate = DateParser.parse(itemPubDate);
									if (pubDate != null) {
										// The date is abbreviated and shown without a time.
										final int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE |
												android.text.format.DateUtils.FORMAT_ABBREV_ALL;
										message += ", " + android.text.format.DateUtils.formatDateTime(this, pubDate.getTime(), flags);
									}
								}
							} else if (hasShow) {
								message += itemShow;
								if (hasPubDate) {
									Date pubDate = DateParser.parse(itemPubDate);
									if (pubDate != null) {
										final int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE |
												android.text.format.DateUtils.FORMAT_ABBREV_ALL;
										message += ", " + android.text.format.DateUtils.formatDateTime(this, pubDate.getTime(), flags);
									}
								}
							} else if (hasPubDate) {
								Date pubDate = DateParser.parse(itemPubDate);
								if (pubDate != null) {
									final int flags = android.text.format.DateUtils.FORMAT_SHOW_DATE |
											android.text.format.DateUtils.FORMAT_ABBREV_ALL;
									message += android.text.format.DateUtils.formatDateTime(this, pubDate.getTime(), flags);
								}
							}
							message += ")";
			 			} else {
			 				message = itemTitle;
			 			}

						// Now add the audio URL.
						message += " " + shareItem.uri;
			 			title = message;
			 		}
			 	}

				// R.string.listening_to wraps the built text, or the screen title when there is no
				// playlist or no item.
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(shareIntent);
				return true;
			 }
			case R.id.goto_current_track:
				if (playlist != null) {
					int playingIndex = playlist.getCurrentIndex();
					// -1 means the playlist has no current track.
					if (playingIndex != -1)
						showTrack(playingIndex);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentFile(), false);
				} else {
					// Cache service is not bound, so send an
					// intent to the service telling it what to download.
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentFile());
				}
				return true;
            case R.id.rewind:
				if (isPlaylistActive()) {
					audioService.seekTo(0);

					if (cacheService != null && playlist != null) {
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
							cacheService.setIndex(audioItem.uri, 0);
					}

					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.delete: {
				if (cacheService != null)
					cacheService.deleteCachedFile(getCurrentFile());
				else {
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null,
							this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
					startService(intent);
				}
				return true;
			}
			case R.id.stop:
				if (isPlaylistActive()) {
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, this.getApplicationContext(),
							AudioService.class);
					startService(intent);
				}
				return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Loads the playlist if none is held yet. It shows the restored track index if one is set,
     * otherwise the TRACK_INDEX extra of the launching intent.
     */
    @Override
    protected void onStart() {
		super.onStart();

		if (playlist == null)
			playlist = Podcast38574_PlaylistManager.getLoadedPlaylist();

		// If we have a playlist, set up the metadata and other info.
		if (playlist != null) {
			int currentTrack = -1;
			if (trackIndex != -1) {
				// The track index of the currently displayed track is set, so use that.
				currentTrack = trackIndex;
				showTrack(currentTrack);
			} else {
				// The track index of the currently displayed track is NOT set, so use the index of
				// the track that was sent in to us from the previous activity.
				Intent intent = getIntent();
				if (intent != null) {
					currentTrack = intent.getIntExtra("TRACK_INDEX", -1);
					if (currentTrack != -1)
						showTrack(currentTrack);
				}
			}
		}

		// Get the default play mode (stream or download) from the preferences.
		playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// bindService connects asynchronously. serviceStarted blocks a second bind until
		// onServiceConnected sets serviceBound or onStop clears both flags.
		if (!serviceBound && !serviceStarted) {
			// We do not have an audioService, so try to connect to it.
			serviceStarted = true;
			Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this.getApplicationContext(),
				AudioService.class);
			serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, this.getApplicationContext(),
				AudioCacheService.class);
            // Started before binding, so the cache service keeps running after onStop unbinds it.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (cacheBound && cacheService != null) {
      		// Set the cache name back to the parent's cache, just to make sure it is correct.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.preloadFile("Podcast38574_cache.dat");
		}

        // Set up a receiver for the AudioService.
        if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}

		if (downloadReceiver == null) {
			// Set up a receiver so we can update the progress bar as appropriate.
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				broadcastManager.registerReceiver(downloadReceiver, filter);
		}

		if (cacheReceiver == null) {
			// Set up a receiver so we can update the progress bar as appropriate.
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				broadcastManager.registerReceiver(cacheReceiver, filter);
		}

		// Runs before either service has connected, so it usually only re-finds the seek bar.
		// onServiceConnected calls it again once the player service is available.
		refreshPlayback();

		if (blinking)
			startBlinking();
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				// Make sure this is one of our files. If not, don't bother with it.
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				// Only the shared cache file and this feed's file concern this screen.
				if (filename == null || (!filename.equals("audio_cache.dat") &&
					!filename.equals("Podcast38574_cache.dat")))
					return;

				// The cache service is ready, so we can now reference it in the UI.
				updateMenuItems();
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				// getCurrentFile returns "" when no track is shown. Rejecting empty URIs here
				// means no broadcast can match that empty value.
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile()))
					updateMenuItems();
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				// Make sure we're currently displaying the file that was just downloaded.
				// If not, don't bother with it.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile())) {
					// Make any updates as necessary to the UI.
					hideDownloadProgress();
					updateMenuItems();
					setStatusText(CacheItem.CacheStatus.DOWNLOADED);

					if (cacheService != null && playlist != null) {
						// Update the cache status in the cache metadata file so the user sees
						// something different in any lists that show the status.
						int currentPosition = -1;
						// -1 marks that no player position is available. In that case only the
						// status is written, and the saved position is left as it is.
						if (isCurrentTrackActive())
							currentPosition = audioService.getPosition();

						if (currentPosition != -1)
							cacheService.setIndexAndStatus(fromUri, currentPosition, CacheItem.CacheStatus.DOWNLOADED);
						else
							cacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				// Make sure we're currently displaying the file that was just deleted.
				// If not, don't bother with it.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					// The "deleted" message stays for 4.5 seconds. Then the status is rebuilt from
					// the player state, or from the cache state when the player is idle or absent.
					if (handler != null)
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								// Check if there is an audio service in play. If so, restore
								// the correct status.
								if (audioService != null) {
									boolean playing = audioService.isPlaying();
									boolean paused = audioService.isPaused();
									if (playing)
										setStatusText(CacheItem.CacheStatus.PLAYING);
									else if (paused)
										setStatusText(CacheItem.CacheStatus.PAUSED);
									else {
										// We have an audio service, but it's idle. Restore the
										// current cache state.
										if (cacheService != null)
											setStatusText(cacheService.getStatus(getCurrentFile()));
									}
								} else {
									// We don't have an audio service. Restore the current cache state.
									if (cacheService != null)
										setStatusText(cacheService.getStatus(getCurrentFile()));
								}

								updateMenuItems();
							}
						}, 4500);

					Toast.makeText(Podcast38574_Episode.this, context.getString(R.string.downloaded_file_deleted),
						Toast.LENGTH_LONG).show();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
				// Make sure we're currently displaying the file that was just cancelled.
				// If not, don't bother with it.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile())) {
					// Make any updates as necessary to the UI.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					updateMenuItems();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				// Make sure we're currently displaying the file that failed.
				// If not, don't bother with it.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (fromUri.equals(getCurrentFile())) {
					// Make any updates as necessary to the UI.
					String statusMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
					if (statusMessage != null && statusMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, statusMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					updateMenuItems();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				// Make sure we're currently displaying the file whose status changed.
				// If not, don't bother with it.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile())) {
					String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
					if (statusName != null) {
						// The extra must name a CacheStatus constant exactly, because valueOf
						// throws for any other name.
						CacheItem.CacheStatus status =
								CacheItem.CacheStatus.valueOf(statusName);

						setStatusText(status);
						updateMenuItems();
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Make sure this isn't for a file being downloaded by another activity.
				// If not, don't bother with it.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile())) {
					// Get the current progress information, and update any UI elements tracking progress.
					long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
					// A total of 0 means the size is unknown. Then only the byte count is shown
					// and the progress bar is left alone.
					if (total > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						// Progress and total are converted to the same unit, so the bar keeps the
						// right ratio and fits the int range of ProgressBar.
						int prog = TimeFormatter.toProgressUnits(progress);
						int tot = TimeFormatter.toProgressUnits(total);
						if (downloadProgress == null)
							downloadProgress = findViewById(R.id.download_progress);
						if (downloadProgress != null) {
							downloadProgress.setMax(tot);
							downloadProgress.setProgress(prog);

							// Hide the progress bar if it's complete.
							int visibility = View.VISIBLE;
							// Once progress reaches the total, the bar is hidden even before a
							// DOWNLOADED broadcast arrives.
							if (prog >= tot)
								visibility = View.GONE;

							downloadProgress.setVisibility(visibility);
						}
					} else {
						// We don't have the total, so just show the progress.
						setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
					}

					updateMenuItems();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// Make sure this isn't for a file being downloaded by another activity.
				// If not, don't bother with it.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;
				if (fromUri.equals(getCurrentFile())) {
					// Make any updates as necessary to the UI.
					setStatusText(CacheItem.CacheStatus.CANCELLED);
					hideDownloadProgress();
					updateMenuItems();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
				// Make sure this isn't for a file being downloaded by another activity.
				// If not, don't bother with it.
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri == null || fromUri.length() <= 0)
					return;

				if (fromUri.equals(getCurrentFile())) {
					// Make any updates as necessary to the UI.
					String statusMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
					if (statusMessage != null && statusMessage.length() > 0)
						setStatusMessage(context.getString(R.string.error_message, statusMessage));
					else
						setStatusText(CacheItem.CacheStatus.ERROR);
					hideDownloadProgress();
					updateMenuItems();
				}
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Saved before the unbind below clears cacheService. If it ran after, it would be handed
		// null.
		AudioCacheService.saveCache(this, cacheService);

		if (serviceBound || serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			// The started flags are cleared with the bound flags, so the next onStart binds again.
			serviceStarted = false;
			audioService = null;
		}

		if (cacheBound || cacheStarted) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarted = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (downloadReceiver != null) {
			broadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}

		if (cacheReceiver != null) {
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// These views are looked up again on the next use. refreshPlayback always re-finds the
		// seek bar.
		statusText = null;
		seekBar = null;

		if (blinkTimer != null)
			blinkTimer.stop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedState) {
		super.onSaveInstanceState(savedState);

		// Save the index of the currently displayed track. This will be used when the activity is
		// recreated.
		savedState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    protected void onResume() {
		super.onResume();
    }

    @Override
    protected void onPause() {
		super.onPause();
	}

    @Override
    protected void onDestroy()
    {
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, contentAdLayout);
	}

    @Override
    public void onBackPressed()
    {
		finish();
        super.onBackPressed();
    }

    // AndromoActivity overrides
    
    @Override
    public String [] getParentClassNamesArray() 
    {
    	Resources res = getResources();
    	String [] parents = res.getStringArray(R.array.activity_000_classes);
    	return parents;
    }

    @Override 
    protected boolean isDetailActivity() 
    {
    	return true;
    }

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override 
    protected boolean isParentReachable() { return activityHelper.isReachable(this, "material"); }
    private static AndromoActivity.NavigationChecker activityHelper = new AndromoActivity.NavigationChecker();

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onToolbarSwatchReady(int background, int text) {
		// -1 means the swatch has no background colour. The current backgrounds are kept.
		if (background != -1) {
			toolbarColor = background;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null)
				musicControls.setBackgroundColor(toolbarColor);
			LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null)
				episodeHeader.setBackgroundColor(toolbarColor);
		}

		applyTextColor(text);
	}

	private void applyTextColor(int textColor) {
		// -1 asks for the colour from the toolbar theme. If the theme attribute does not resolve
		// (0), the previous colour stays in this.textColor.
		if (textColor == -1) {
			int theme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
				this.textColor = textColor;
			}
		} else
			this.textColor = textColor;

		// Update the play control icon.
		ImageView button = findViewById(R.id.play);
		if (button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		// Update the pause control icon.
		button = findViewById(R.id.pause);
		if (button != null)
			button.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);

		// Update the "time current" status indicator.
		TextView text = findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(this.textColor);

		// Update the download status indicator.
		text = findViewById(R.id.status_text);
		if (text != null)
			text.setTextColor(this.textColor);

		// Update the "time total" status indicator.
		text = findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(this.textColor);

		// Update the "X of Y" text, to indicate which track of the playlist is currently
		// playing.
		text = findViewById(R.id.track_text);
		if (text != null)
			text.setTextColor(this.textColor);

		// Update the date text.
		text = findViewById(R.id.date_text);
		if (text != null)
			text.setTextColor(this.textColor);
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
				
				// A state change counts as ours only when it is for the podcast player type, and
				// the track shown here is both our playlist's current index and the item the
				// service reports.
				boolean isOurPlaylist = playerType == 2 &&
					playlist != null &&	currentItem != null &&
					playlist.getCurrentIndex() == trackIndex &&
					currentItem.isSameAs(playlist.getCurrentItem());

				// For any other player or track, the controls show Play and the position resets.
				if (!isOurPlaylist) {
					// We aren't playing our playlist, or we don't have the current item, or the
					// service isn't using a podcast playlist.
					resetSeekBar();
					updateControls(false);
					startBlinking();
					return;
				} else {
					// Update the Play button to show the correct state.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
					updateControls(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						refreshPlayback();
						startBlinking();
						String currentFile = getCurrentFile();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;
						// A recorded cache state such as DOWNLOADED takes precedence over the
						// generic PLAYING label. The same applies to STOPPED below.
						status = getCacheStateOr(currentFile, status);
						setStatusText(status);
					} else if (state == AudioService.PlaybackState.Paused) {
						stopBlinking();

						setStatusText(CacheItem.CacheStatus.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						// Reset the seekbar.
						resetSeekBar();

						startBlinking();

						String currentFile = getCurrentFile();
						CacheItem.CacheStatus status = CacheItem.CacheStatus.STOPPED;
						status = getCacheStateOr(currentFile, status);
						setStatusText(status);
					} else if (state == AudioService.PlaybackState.Preparing) {
						startBlinking();

						if (playlist != null) {
							AudioItem item = playlist.getItem(trackIndex);
							// "Buffering" is shown only when the track will come from the network,
							// meaning it is downloadable and not yet cached.
							if (item != null && item.isDownloadable() &&
								(cacheService == null || !cacheService.isInCache(item.uri)))
								setStatusMessage(getString(R.string.buffering));
						}
					}

					if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing)
						updateGotoTrackItem();

					return;
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				// Only positions for the shown file are applied. Each one is also saved as the
				// file's cached resume point.
				if (isCurrentFile(file)) {
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (cacheService != null)
						cacheService.setIndex(file, position);
				}
				return;
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// No handler needed because this metadata is not displayed with the controls.
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
				// Show the new track if it isn't the one already displayed.
				int track = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
				// Follows the service to its new track so the screen shows what is playing.
				if (track != trackIndex && isPlaylistActive())
					showTrack(track);
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				if (audioService != null) {
					// A problem occurred, so show the error status.
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Exactly one of Play and Pause is visible. A tap anywhere on the button area does whatever
	 * the visible button would do.
	 */
	private void updateControls(boolean isPlaying) {
		// Update the visible player controls.
		if (this.playButton == null)
			this.playButton = (ImageButton) findViewById(R.id.play);
		if (this.pauseButton == null)
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		if (this.buttonsView == null)
			this.buttonsView = findViewById(R.id.buttons);
		if (this.buttonsView != null)
			this.buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		if (this.playButton != null)
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (this.pauseButton != null)
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * Starting the service before binding keeps playback alive after onStop unbinds. When already
	 * bound, only the controls are refreshed.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		if (!serviceBound) {
			serviceStarted = true;
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlayback();
		}
	}

	/**
	 * Plays the shown track. Cached copies are played directly. Remote downloadable files are
	 * streamed in STREAM mode, and otherwise downloaded first. Local files and resources are
	 * played directly.
	 */
	private void playTrack(PlaybackMode mode) {
		// isValidIndex guards against trackIndex still being -1 or outside the playlist.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		// Make our playlist the service's playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;

		if (!item.isLocalFile() && !item.isResource() && !item.isLiveStream()) {
			if (!item.isLiveStream() && item.isDownloadable()) {
				// Every remote downloadable path below needs the cache service, both to check for
				// a cached copy and to store the resume position.
				if (cacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}

				if (cacheService.isInCache(item.uri)) {
					// Play the cached file.
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
					// Playback resumes from where the seek bar stands, and the cache records that
					// same point.
					int position = getSeekPosition();
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
					cacheService.setIndex(item.uri, position);
					setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
					startPlayback(intent);
					return;
				}

				if (mode == PlaybackMode.STREAM) {
					// Stream the file.
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
					int position = getSeekPosition();
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
					cacheService.setIndex(item.uri, position);
					setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().uri) &&
							audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
					startPlayback(intent);
					return;
				}

				if (canDownload(item.uri)) {
					// Download the file so it can be played from the cache.
					String uri = item.uri;
					if (uri != null && uri.length() > 0) {
						// Downloading needs external storage. Without it a toast is shown and
						// nothing plays.
						if (StorageUtils.isExternalStorageAvailable()) {
							cacheService.setIndex(item.uri, getSeekPosition());
							if (!cacheService.download(uri, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							return;
						}
						Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
					}
					return;
				}
			}
		} else {
			// Play the local file directly.
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			int position = getSeekPosition();
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", position);
			if (cacheService != null)
				cacheService.setIndex(item.uri, position);
			setStatusText(CacheItem.CacheStatus.PLAYING);
			startPlayback(intent);
		}
	}

	/**
	 * A download can start unless the file is already queued, downloading, downloaded or playing.
	 * With no cache service it never can.
	 */
	private boolean canDownload(String file) {
		if (cacheService == null)
			return false;

		CacheItem.CacheStatus status = cacheService.getStatus(file);
		if (status != CacheItem.CacheStatus.QUEUED &&
			status != CacheItem.CacheStatus.DOWNLOADING &&
			status != CacheItem.CacheStatus.DOWNLOADED &&
			status != CacheItem.CacheStatus.PLAYING)
			return true;
		return false;
	}

	private boolean isCurrentFile(String file) {
		// Empty names never match. This keeps the "" returned by getCurrentFile for a missing
		// track from matching anything.
		return file != null && file.length() > 0 && file.equals(getCurrentFile());
	}

	private boolean isDownloading(String file) {
		if (cacheService == null)
			return false;

		CacheItem.CacheStatus status = cacheService.getStatus(file);
		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex;
	}

	private boolean isPlaylistActive() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private static void addMenuItem(ContextMenu menu, int id, int stringResId) {
		// Each id is added once. The context menu paths above may request the same entry more than
		// once.
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, stringResId);
	}

	/**
	 * Only pauses when the shown track is the one the service is on. The cache is marked PAUSED
	 * before the pause intent is sent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.currentIndex == trackIndex) {
			if (cacheService != null)
				cacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);

			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, Podcast38574_Episode.this.getApplicationContext(),
				AudioService.class);
			startService(intent);
		}
	}

	private void setCurrentTime(String time) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(time);
	}

	private void setTotalTime(String time) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(time);
	}

	/**
	 * Each item is changed only when its visibility differs. The menu is rebuilt at most once per
	 * call, even though progress broadcasts call this often.
	 */
	private void updateMenuItems() {
		boolean updateMenu = false;

		if (cacheService != null && playlist != null) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean hasFile = item != null && item.isDownloadable() && !cacheService.isInCache(currentFile);
			if (downloadItem != null) {
				boolean visible = downloadItem.isVisible();
				boolean shouldBeVisible = hasFile && canDownload(currentFile);
				if (visible != shouldBeVisible) {
					downloadItem.setVisible(shouldBeVisible);
					updateMenu = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean visible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = hasFile && cacheService != null &&
						cacheService.getStatus(currentFile) == CacheItem.CacheStatus.DOWNLOADING;
				if (visible != shouldBeVisible) {
					cancelDownloadItem.setVisible(shouldBeVisible);
					updateMenu = true;
				}
			}
			if (deleteItem != null) {
				boolean visible = deleteItem.isVisible();
				boolean shouldBeVisible = item != null && item.isDownloadable() && cacheService.isInCache(getCurrentFile());
				if (visible != shouldBeVisible) {
					deleteItem.setVisible(shouldBeVisible);
					updateMenu = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				updateMenu = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				updateMenu = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				updateMenu = true;
			}
		}

		if (updateMenu)
			supportInvalidateOptionsMenu();
	}

	/**
	 * Visible only while the service plays our playlist and its current index is a track other
	 * than the one shown.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean visible = gotoTrackItem.isVisible();
			boolean shouldBeVisible = false;
			if (audioService != null && trackIndex != -1) {
				boolean isSamePlaylist = isPlaylistActive();
				boolean isPlayingThisTrack = playlist != null && playlist.getCurrentIndex() == trackIndex;
				shouldBeVisible = isSamePlaylist && !isPlayingThisTrack;
			}
			if (visible != shouldBeVisible) {
				gotoTrackItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setStatusText(CacheItem.CacheStatus status) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);

		if (statusText != null) {
			// No message needed when the file has been downloaded and we're not playing it.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
				statusText.setText("");
			} else {
				String currentStatus = status.getLabel(this);
				statusText.setText(currentStatus);
			}
		}
	}

	private void setStatusMessage(String message) {
		if (statusText == null)
			statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setText(message);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgress == null)
			downloadProgress = findViewById(R.id.download_progress);
		if (downloadProgress != null) {
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void updateCacheState(String file) {
		if (cacheService != null) {
			CacheItem.CacheStatus status = cacheService.getStatus(file);
			setStatusText(status);
		}
	}

	private int getSeekPosition() {
		int progress = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
			progress = seekBar.getProgress();
		return progress;
	}

	private void restoreProgress(String file) {
		if (cacheService != null) {
			// Restore the progress bar to its correct position as indicated by the cache state file.
			int position = cacheService.getIndex(file);
			// A saved position of 0 leaves the seek bar where it is.
			if (position > 0) {
				SeekBar seekBar = getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	/**
	 * Displays track metadata and its cache and player state. An index the playlist has no item
	 * for is ignored, and trackIndex keeps its old value.
	 */
	private void showTrack(int track) {
		// Check if we actually have a playlist.
		if (playlist == null)
			return;

		// Make sure we have a valid track number.
		AudioItem item = playlist.getItem(track);
		if (item == null)
			return;

		// Update the current track index to this new track.
		trackIndex = track;

		// Format the metadata.
		String title = item.title;
		String description = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			Date pubDate = DateParser.parse(item.date);
			Date now = new Date();
			// Shown as a relative span, for example "3 days ago". If the date cannot be parsed,
			// the raw pubDate string is shown instead.
			if (pubDate != null)
				date = android.text.format.DateUtils.getRelativeTimeSpanString(pubDate.getTime(),
					now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS,
					android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString();
			else {
				date = item.date;
			}
		}
		boolean hasDate = date != null && date.length() > 0;

		// Populate the metadata.
		TextView text = findViewById(R.id.title_text);
		if (text != null)
			text.setText(title);

		// Show the "X of Y" text so the user knows where she is in the playlist.
		text = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// For example, index 0 in a 12-item playlist shows as "1 of 12".
			int currentTrack = trackIndex + 1;	// +1 because the tracks are 0-based
			int totalTracks = playlist.size();
			String x_of_y = getString(R.string.x_of_y, currentTrack, totalTracks);
			if (text != null) {
				text.setText(x_of_y);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (text != null)
				text.setVisibility(View.GONE);
		}

		// Show the date.
		text = findViewById(R.id.date_text);
		if (hasDate) {
			if (text != null) {
				text.setText(date);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (text != null)
				text.setVisibility(View.GONE);
		}

		// Show the description.
		text = findViewById(R.id.description_text);
		String description_text = "";
		if (description != null) {
			description_text = description;
		} else {
			description_text = getString(R.string.no_description);
		}
		if (text != null)
			text.setText(description_text);

		// The artist is empty, so the artist views are hidden.
		String artist = "";
		boolean hasArtist = artist.length() > 0;
		TextView head = findViewById(R.id.artist_heading);
		View line = findViewById(R.id.artist_line);
		text = findViewById(R.id.artist_text);
		if (hasArtist) {
			if (head != null)
				head.setVisibility(View.VISIBLE);
			if (line != null)
				line.setVisibility(View.VISIBLE);
			if (text != null) {
				text.setText(artist);
				text.setVisibility(View.VISIBLE);
			}
		} else {
			if (head != null)
				head.setVisibility(View.GONE);
			if (line != null)
				line.setVisibility(View.GONE);
			if (text != null)
				text.setVisibility(View.GONE);
		}

		// Get the cache state for this file.
		String currentFile = item.uri;
		updateCacheState(currentFile);

		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (cacheService != null)
			status = cacheService.getStatus(currentFile);
		// The download bar stays visible only for a file that is still downloading.
		if (status != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// Update the seekbar to the track's duration.
		if (item.duration > 0) {
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			SeekBar bar = getSeekBar();
			if (bar != null)
				bar.setMax(item.duration * 1000);	// milliseconds
		}

		restoreProgress(item.uri);

		updateGotoTrackItem();
		updateMenuItems();

		if (audioService != null) {
			// Update the Play button to match the state.
			boolean isPlaying = audioService.isPlaying();
			updateControls(isPlaying);

			// Update the seek bar and other controls to match the current status of the service.
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing) {
				refreshPlayback();
				startBlinking();
				String file = getCurrentFile();
				CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.PLAYING;
				newStatus = getCacheStateOr(file, newStatus);
				setStatusText(newStatus);
			} else if (state == AudioService.PlaybackState.Paused) {
				stopBlinking();

				setStatusText(CacheItem.CacheStatus.PAUSED);
			} else if (state == AudioService.PlaybackState.Stopped) {
				// Reset the seekbar.
				resetSeekBar();

				startBlinking();

				String file = getCurrentFile();
				CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.STOPPED;
				newStatus = getCacheStateOr(file, newStatus);
				setStatusText(newStatus);
			} else if (state == AudioService.PlaybackState.Preparing) {
				startBlinking();

				if (playlist != null) {
					AudioItem playlistItem = playlist.getItem(trackIndex);
					if (playlistItem != null && playlistItem.isDownloadable() &&
						(cacheService == null || !cacheService.isInCache(playlistItem.uri)))
						setStatusMessage(getString(R.string.buffering));
				}
			}
		}

		// Log an event for showing this track.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, analyticsId) + ")",
			"Show Track", title);
	}

	/**
	 * Returns "" when there is no playlist or the index has no item. Receivers and isCurrentFile
	 * never match an empty name.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				return item.uri;
		}
		return "";
	}

	private void stopBlinking() {
		blinking = false;
		if (blinkTimer != null)
			blinkTimer.stop();
	}

	private void startBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinking = true;
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * NONE means the cache has no record of the file, so the caller's status is used instead.
	 */
	private CacheItem.CacheStatus getCacheStateOr(String file, CacheItem.CacheStatus or) {
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (cacheService != null)
			status = cacheService.getStatus(file);
		if (status == CacheItem.CacheStatus.NONE)
			status = or;
		return status;
	}

	private void resetSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	private void refreshPlayback() {
		// Looked up on every call because onStop clears the field.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null)
			return;

		// Set up the SeekBar.
		boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
		// Live values from the service are used only when it has loaded this exact track.
		// Otherwise the position saved in the cache is shown.
		if (audioService.isPrepared() && isCurrentTrack) {
			// Set the maximum value of the seek bar, which is in milliseconds.
			seekBar.setMax(audioService.getDuration());

			int currentPosition = audioService.getPosition();
			String currentTime = "0:00";
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				currentTime = TimeFormatter.formatMillis(currentPosition);
			} else {
				seekBar.setProgress(0);
			}

			setCurrentTime(currentTime);
			int duration = audioService.getDuration();
			String totalTime = "0:00";
			if (duration > 0)
				totalTime = TimeFormatter.formatMillis(duration);
			setTotalTime(totalTime);

			// Starts the once-a-second position updates. seekRunnable stops re-posting itself once
			// playback stops.
			if (audioService.isPlaying())
				seekBar.postDelayed(seekRunnable, 1000);
		} else {
			AudioItem item = null;
			if (playlist != null)
				item = playlist.getItem(trackIndex);
			if (cacheService != null && item != null) {
				// See if we have a cached position.
				int position = cacheService.getIndex(item.uri);
				String currentTime = "0:00";
				if (position > 0) {
					seekBar.setProgress(position);
					currentTime = TimeFormatter.formatMillis(position);
				} else {
					seekBar.setProgress(0);
				}

				setCurrentTime(currentTime);
			} else {
				seekBar.setProgress(0);
			}
		}

		// Replaced on each refresh. The fromUser check keeps the programmatic setProgress calls
		// from seekRunnable and the receivers from seeking the player.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser && audioService != null) {
					boolean isSamePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isSamePlaylist && audioService.currentIndex == trackIndex;
					// Dragging on a track that is not playing moves only the display and the saved
					// resume point.
					if (isCurrentTrack)
						audioService.seekTo(progress);

					// Update the current time.
					Podcast38574_Episode.this.setCurrentTime(TimeFormatter.formatMillis(progress));

					// Update the progress in the cache state metadata.
					if (cacheService != null)
						cacheService.setIndex(getCurrentFile(), progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		// Pause is shown only when the service is playing this very track.
		boolean isPlaying = audioService.isPlaying() && isCurrentTrack;
		updateControls(isPlaying);
	}

	private SeekBar getSeekBar() {
		if (seekBar == null)
			seekBar = findViewById(R.id.seekbar);
		return seekBar;
	}

    @Override
	protected void onNewIntent(Intent intent) {
		// Put the new intent in place.
		if (intent != null) {
			setIntent(intent);

			// Get a reference to the loaded playlist.
			Playlist temp = Podcast38574_PlaylistManager.getLoadedPlaylist();
			// If the playlist manager has no list loaded, the current playlist is kept.
			if (temp != null)
				playlist = temp;

			// Get the track number.
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			// Without a TRACK_INDEX extra the current track stays on screen.
			if (track != -1)
				showTrack(track);
		}
	}
}
