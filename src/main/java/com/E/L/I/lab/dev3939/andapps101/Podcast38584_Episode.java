/*
 * Shows one episode from a podcast playlist and controls its playback and offline caching through
 * two bound services: an audio service that plays tracks and a cache service that downloads files
 * and keeps a status and saved position for each URI. onStart loads the playlist, shows the track
 * from saved state or the intent, binds both services and registers three local broadcast
 * receivers. onStop saves the cache, unbinds and unregisters, so every service and receiver field
 * can be null outside that window and the methods check for it. Connection callbacks and service
 * broadcasts feed showTrack, updatePlaybackState, refreshSeekBar and the menu helpers, which all
 * compare the shown trackIndex with the service's playlist and current index. Play requests go out
 * as intents, and the seek bar works in milliseconds and is mirrored into the cache for each URI.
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

import com.E.L.I.lab.dev3939.andapps101.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps101.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast38584_Episode extends AndromoActivity {

	/**
	 * Static, so it is shared by every instance; it gates the download entries in
	 * onCreateContextMenu and all three cache entries in onPrepareOptionsMenu.
	 */
	private static boolean downloadsEnabled = true;

	/**
	 * Shared by every instance and used only by isParentReachable.
	 */
	private static NavigationChecker navigationChecker = new NavigationChecker();

	/**
	 * Set from the binder in audioConnection. It is null until the connection completes and again
	 * after a disconnect or onStop, so every use is null-checked.
	 */
	private AudioService audioService;

	/**
	 * Non-null only while registered; onStart registers only when this is null and onStop
	 * unregisters and clears it, so the receiver is never registered twice.
	 */
	private AudioServiceReceiver audioReceiver;

	private FileDownloaderReceiver fileDownloaderReceiver;

	/**
	 * True once cacheConnection has connected; cacheBindRequested is set before bindService, so
	 * onStart does not bind again while a connection is still pending.
	 */
	private boolean cacheBound;

	private boolean cacheBindRequested;

	private AudioCacheService audioCacheService;

	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * The visibility that the next blink tick applies to the current time label; each tick flips
	 * it.
	 */
	private boolean blinkVisible;

	// this is the color to make the toolbar
	private int toolbarColor;

	/**
	 * Obtained in onCreate; all three receivers are registered on it, so they get only broadcasts
	 * sent inside this app process.
	 */
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The shown playlist. When the audio service already holds a matching playlist, this field is
	 * replaced by the service's own instance so both share one current index.
	 */
	private Playlist playlist;

	/**
	 * Menu items captured in onCreateOptionsMenu. They stay null until the options menu is
	 * inflated, so every helper that changes their visibility checks them first.
	 */
	private MenuItem gotoCurrentItem;

	private MenuItem downloadItem;

	private MenuItem cancelDownloadItem;

	private MenuItem deleteItem;

	/**
	 * Views from here down are looked up lazily on first use; onStop clears statusText and seekBar
	 * so they are looked up again after a restart.
	 */
	private ProgressBar downloadProgress;

	private SeekBar seekBar;

	private TextView currentTimeText;

	private TextView totalTimeText;

	private TextView statusText;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private View buttonsView;

	/**
	 * Same pairing as cacheBound and cacheBindRequested, but for audioConnection.
	 */
	private boolean serviceBound;

	private boolean serviceBindRequested;

	/**
	 * Stays -1 until onCreate looks up this activity's index; it is used only to name the activity
	 * in analytics events.
	 */
	int podcastId = -1;

	/**
	 * Index of the shown track in playlist, -1 when none is shown. onSaveInstanceState stores it
	 * under "Track" and showTrack sets it only for an index that has an item.
	 */
	private int trackIndex = -1;

	private boolean showShareItem = true;

	/**
	 * Replaced in onStart by the preferred play mode; the play button and context item 15 pass it
	 * to playTrack, while context item 14 always streams.
	 */
	private PlaybackMode playerMode = PlaybackMode.STREAM;

	/**
	 * Created on the thread that builds the activity and used only to post the delayed status
	 * restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();

	// this is the color for text when we set the toolbar's color
	// because we have to tint some controls to match the text for nicer appearance
	private int textColor = -536870913;

	/**
	 * Single listener instances reused by updatePlayButtons, which swaps them on the buttons
	 * container as playback starts and stops.
	 */
	private PlayClickListener playListener = new PlayClickListener();

	private PauseClickListener pauseListener = new PauseClickListener();

	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			// The binder is cast to ServiceBinder; if its reference yields no service, the method
			// returns and serviceBound stays false.
			Podcast38584_Episode.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService == null) {
				return;
			}
			Podcast38584_Episode.this.serviceBound = true;
			refreshSeekBar();

			// only if we're displaying a playlist is it correct to check for (or add) a playlist in the audio service
			if (playlist != null) {
				// If the service already holds a non-empty playlist that matches ours, we adopt
				// the service's instance. If it holds a different one, ours replaces it only when
				// it is not preparing, playing or paused, so a playlist that is busy elsewhere is
				// left alone. With no playlist or an empty one, ours is installed.
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					if (playlist.isSamePlaylist(currentPlaylist)) {
						Podcast38584_Episode.this.playlist = currentPlaylist;
					} else if (currentPlaylist.state != PlaybackState.Preparing
							&& currentPlaylist.state != PlaybackState.Playing
							&& currentPlaylist.state != PlaybackState.Paused) {
						// replace the idle playlist with ours
						audioService.setPlaylist(playlist);
						// The same player type value goes out as the PLAYER_TYPE extra and is
						// required by AudioServiceReceiver before it applies a state change.
						audioService.playerType = 2;
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// Now that the service is known, the options menu is rebuilt so
				// onPrepareOptionsMenu can recompute the goto-current-track item.
				supportInvalidateOptionsMenu();

				// If the service is paused on the very track being shown, the time label resumes
				// blinking, because no state broadcast arrives to start it.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == PlaybackState.Paused) {
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
						startBlinking();
					}
				}
				return;
			}

			// With no playlist of its own, the screen takes over the service's playlist only when
			// the player type matches and the owner matches. The owner matches when the class name
			// equals ownerClassName or contains ownerName.
			Playlist currentPlaylist = audioService.getPlaylist();
			if (currentPlaylist != null && currentPlaylist.size() > 0 && audioService.getPlayerType() == 2) {
				String thisClassName = Podcast38584_Episode.this.getClass().getName();
				if (thisClassName.equals(currentPlaylist.ownerClassName)
						|| thisClassName.contains(currentPlaylist.ownerName)) {
					Podcast38584_Episode.this.playlist = currentPlaylist;
					showTrack(playlist.getCurrentIndex());
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// serviceBindRequested stays set, so onStart does not bind again. The BIND_AUTO_CREATE
			// binding is still held, so the system reconnects through onServiceConnected if the
			// service comes back.
			Podcast38584_Episode.this.serviceBound = false;
			Podcast38584_Episode.this.audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder service) {
			Podcast38584_Episode.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			// cacheBound is set even when the reference is null, which keeps onStart from issuing
			// a second bind.
			Podcast38584_Episode.this.cacheBound = true;
			if (audioCacheService != null) {
				// The same two cache file names are set again in onStart when already bound, and
				// AudioCacheServiceReceiver's LOADED branch reacts only to these two names.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38584_cache.dat");

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						// The shown track's cache status appears once the cache becomes available.
						refreshCacheStatus(currentItem.uri);

						boolean alreadyPlaying = audioService != null
								&& playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentIndex == trackIndex;
						// When the audio service is already on this track, the cached position is
						// not restored, because refreshSeekBar and progressUpdater show the live
						// position instead.
						if (!alreadyPlaying) {
							// show the position saved in the cache
							restoreCachedProgress(currentItem.uri);
						}
					}
					// Menu visibility depends on the cache state, which is known only now.
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			Podcast38584_Episode.this.cacheBound = false;
			Podcast38584_Episode.this.audioCacheService = null;
		}
	};

	// toggles the current time label while blinking
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				// Ticks alternate: the label is shown when blinkVisible is true and hidden
				// otherwise, then the flag flips. stopBlinking ends on a visible label.
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second and moves the seek bar only while the service is on the
	 * shown track. It reposts itself only while the service is playing, so a pause ends the loop
	 * and refreshSeekBar starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
				boolean sameAsPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameTrack = audioService.currentIndex == trackIndex;
				if (sameAsPlaylist && sameTrack) {
					// Positions are in milliseconds, matching the seek bar maximum set from
					// duration × 1000. For example, 65000 shows as the minute-and-five-seconds
					// time that TimeFormatter.formatMillis produces.
					int index = audioService.getPosition();
					// Zero or negative positions are shown as "0:00" without formatting.
					if (index > 0) {
						seekBar.setProgress(index);
						setCurrentTime(TimeFormatter.formatMillis(index));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Lazy lookup; the cached view is cleared in onStop and replaced on every refreshSeekBar.
	 */
	private SeekBar getSeekBar() {
		if (this.seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * The cache's status wins unless it is NONE or the cache is unbound. For example, a downloaded
	 * file that is playing shows the cache's DOWNLOADED label, while a URI unknown to the cache
	 * shows the fallback, such as PLAYING.
	 */
	private CacheStatus resolveCacheState(String uri, CacheStatus instanceState) {
		CacheStatus status = CacheStatus.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getStatus(uri);
		}
		return (status != CacheStatus.NONE)? status: instanceState;
	}

	/**
	 * A textColor of -1 means the colour is taken from the toolbar theme attribute. If that
	 * attribute resolves to 0, the previous this.textColor is kept. onCreate passes -1, and
	 * onToolbarSwatchReady passes the swatch's text colour.
	 */
	private void applyToolbarColor(int textColor) {
		if (textColor == -1) {
			int attrResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (attrResId != 0) {
				Context toolbarContext = ThemeUtils.createThemedContext(this, attrResId);
				textColor = ThemeUtils.getTextColor(toolbarContext);
				this.textColor = textColor;
			}
		} else {
			this.textColor = textColor;
		}

		// ImageButton is a subclass of ImageView, so these casts hold for the play and pause
		// buttons. SRC_IN paints the icon in the text colour and keeps its alpha shape.
		ImageView playImageView = (ImageView) findViewById(R.id.play);
		if (playImageView != null)
			playImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
		if (pauseImageView != null)
			pauseImageView.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
		if (currentTimeTextView != null)
			currentTimeTextView.setTextColor(this.textColor);
		TextView statusTextView = (TextView) findViewById(R.id.status_text);
		if (statusTextView != null)
			statusTextView.setTextColor(this.textColor);
		TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
		if (totalTimeTextView != null)
			totalTimeTextView.setTextColor(this.textColor);
		TextView trackTextView = (TextView) findViewById(R.id.track_text);
		if (trackTextView != null)
			trackTextView.setTextColor(this.textColor);
		TextView dateTextView = (TextView) findViewById(R.id.date_text);
		if (dateTextView != null)
			dateTextView.setTextColor(this.textColor);
	}

	private void startAndBindAudio(Intent intent) {
		// The service is always started, so it receives this intent's action. It is bound only
		// when not yet bound, because an existing connection does not call onServiceConnected
		// again, so refreshSeekBar is called directly instead.
		startService(intent);
		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshSeekBar();
		}
	}

	/**
	 * Skips ids already in the menu, so an entry is never added twice however often a branch
	 * reaches it.
	 */
	private static void addMenuItem(ContextMenu menu, int itemId, int titleId) {
		MenuItem menuItem = menu.findItem(itemId);
		if (menuItem == null) {
			menu.add(Menu.NONE, itemId, Menu.NONE, titleId);
		}
	}

	private void showStatus(CacheStatus status) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			// STOPPED and READY clear the label; every other status shows its own label text.
			if (status == CacheStatus.STOPPED || status == CacheStatus.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(status.getLabel(this));
			}
		}
	}

	/**
	 * The bar hides once progress reaches max. For example, 50 of 100 is visible and 100 of 100 is
	 * gone.
	 */
	private void showDownloadProgress(int progress, int max) {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setMax(max);
			this.downloadProgress.setProgress(progress);
			this.downloadProgress.setVisibility((progress < max)? View.VISIBLE: View.GONE);
		}
	}

	/**
	 * Maps a service playback state onto the controls. Playing refreshes the seek bar, which
	 * restarts progressUpdater, stops blinking and prefers the cache's status. Paused blinks.
	 * Stopped resets the bar. Preparing shows buffering only for downloadable items not yet
	 * cached. Any other state changes only the buttons.
	 */
	private void updatePlaybackState(PlaybackState playbackState) {
		this.updatePlayButtons(playbackState == PlaybackState.Playing);
		if (playbackState == PlaybackState.Playing) {
			this.refreshSeekBar();
			this.stopBlinking();
			this.showStatus(this.resolveCacheState(this.getCurrentFile(), CacheStatus.PLAYING));
		} else if (playbackState == PlaybackState.Paused) {
			this.startBlinking();
			this.showStatus(CacheStatus.PAUSED);
		} else if (playbackState == PlaybackState.Stopped) {
			this.resetProgress();
			this.stopBlinking();
			this.showStatus(this.resolveCacheState(this.getCurrentFile(), CacheStatus.STOPPED));
		} else if (playbackState == PlaybackState.Preparing) {
			this.stopBlinking();

			// if the track is not cached, show a "Buffering" message
			if (this.playlist != null) {
				AudioItem currentItem = this.playlist.getItem(this.trackIndex);
				if (currentItem != null && currentItem.isDownloadable() && (this.audioCacheService == null || !this.audioCacheService.isInCache(currentItem.uri))) {
					this.showStatusMessage(this.getString(R.string.buffering));
				}
			}
		}
	}

	/**
	 * With no bound audio service, or one not on the shown track, the position is -1, so only the
	 * status is written and the stored index is left unchanged.
	 */
	private void saveCacheStatus(String uri, CacheStatus status) {
		// Nothing is written without a URI, a bound cache service and a playlist.
		if (uri != null && this.audioCacheService != null && this.playlist != null) {
			int position;
			if (this.audioService != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
				&& this.audioService.currentIndex == this.trackIndex) {
				position = this.audioService.getPosition();
			} else {
				position = -1;
			}
			if (position != -1) {
				this.audioCacheService.setIndexAndStatus(uri, position, status);
				return;
			}
			this.audioCacheService.setStatus(uri, status);
		}
	}

	private void playTrack(PlaybackMode mode) {
		// Nothing happens without a playlist or when trackIndex is not a valid index into it.
		if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex)) {
			return;
		}
		if (this.audioService != null) {
			// The PLAY intent carries only a track index, so the playlist is installed in a bound
			// service first, with autoplay switched on.
			this.audioService.setPlaylist(this.playlist);
			this.audioService.playerType = 2;
			this.audioService.setAutoPlay(true);
		}

		final AudioItem audioItem = this.playlist.getItem(this.trackIndex);
		if (audioItem != null) {

			// local files and live streams are played directly
			if (audioItem.isLocalFile() || audioItem.isAsset() || audioItem.isLiveStream()) {
				Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
				// The seek bar position, in milliseconds, becomes the start position and is also
				// stored as this URI's cache index.
				int seekTo = this.getSeekPosition();
				intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
				if (this.audioCacheService != null) {
					this.audioCacheService.setIndex(audioItem.uri, seekTo);
				}
				this.showStatus(CacheStatus.PLAYING);
				this.startAndBindAudio(intent);
				return;
			}

			// Downloadable remote items need the cache service for every path below. Non-local
			// items that are neither downloadable, assets nor live streams send no intent at all.
			if (!audioItem.isLocalFile() && audioItem.isDownloadable()) {
				if (audioCacheService == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}

				// A cached file is played from the cache whatever the mode.
				if (this.audioCacheService.isInCache(audioItem.uri)) {
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
					int seekTo = this.getSeekPosition();
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
					this.audioCacheService.setIndex(audioItem.uri, seekTo);

					// STREAMING is shown only if the service is already streaming this same file;
					// otherwise PLAYING is shown.
					CacheStatus cacheStatus = (this.audioService != null &&
						this.isCurrentFile(this.audioService.getCurrentItem().uri) &&
						this.audioService.isStreaming()) ?
							CacheStatus.STREAMING : CacheStatus.PLAYING;
					this.showStatus(cacheStatus);

					this.startAndBindAudio(intent);
					return;
				} else if (mode == PlaybackMode.STREAM) {
					Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", this.trackIndex);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
					int seekTo = this.getSeekPosition();
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekTo);
					this.audioCacheService.setIndex(audioItem.uri, seekTo);

					// This is the reverse of the cached case: PLAYING is shown if the service
					// already plays this file from the cache, and STREAMING otherwise.
					CacheStatus cacheStatus = (this.audioService != null &&
						this.isCurrentFile(this.audioService.getCurrentItem().uri) &&
						this.audioService.isPlayingFromCache()) ?
							CacheStatus.PLAYING : CacheStatus.STREAMING;
					this.showStatus(cacheStatus);

					this.startAndBindAudio(intent);
					return;
				} else {
					// In any other mode the file is downloaded first. This happens only when the
					// cache reports no queued, downloading, downloaded or playing state, and only
					// with a non-empty URI and available external storage. The seek position is
					// stored before the download starts.
					if (this.isDownloadable(audioItem.uri)) {
						String from = audioItem.uri;
						if (from != null && from.length() > 0) {
							if (StorageUtils.isExternalStorageAvailable()) {
								int seekTo = this.getSeekPosition();
								this.audioCacheService.setIndex(audioItem.uri, seekTo);
								if (!this.audioCacheService.download(from, true)) {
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
	}

	/**
	 * Exactly one of play and pause is visible. The buttons container's click listener is set to
	 * the opposite action, so tapping it pauses while playing and plays otherwise.
	 */
	private void updatePlayButtons(boolean playing) {
		if (this.playButton == null) {
			this.playButton = (ImageButton) this.findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
		}
		if (this.buttonsView == null) {
			this.buttonsView = this.findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener((playing)? this.pauseListener: this.playListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility((playing)? View.GONE: View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility((!playing)? View.GONE: View.VISIBLE);
		}
	}

	/**
	 * False while the cache is unbound. Otherwise it is true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING, for example NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String uri) {
		if (this.audioCacheService == null) {
			return false;
		}
		CacheStatus status = this.audioCacheService.getStatus(uri);
		return status != CacheStatus.QUEUED &&
			status != CacheStatus.DOWNLOADING &&
			status != CacheStatus.DOWNLOADED &&
			status != CacheStatus.PLAYING;
	}

	/**
	 * Does nothing for an index with no item, leaving trackIndex unchanged. Otherwise it fills the
	 * header, status, seek bar, menu and playback controls for that item, in that order, so later
	 * steps read the new trackIndex.
	 */
	private void showTrack(int trackIndex) {
		if (this.playlist != null) {
			AudioItem audioItem = this.playlist.getItem(trackIndex);
			if (audioItem != null) {
				this.trackIndex = trackIndex;

				String title = audioItem.title;
				String artist = "";
				String description = audioItem.description;
				String date = "";

				// A parsable date becomes a relative span at minute resolution with abbreviated
				// units and month. A date that cannot be parsed is shown as the raw string.
				if (audioItem.date != null && audioItem.date.length() > 0) {
					Date dateObj = DateParser.parse(audioItem.date);
					Date now = new Date();
					if (dateObj != null) {
						date = DateUtils.getRelativeTimeSpanString(dateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					} else {
						date = audioItem.date;
					}
				}

				TextView titleTextView = (TextView) this.findViewById(R.id.title_text);
				if (titleTextView != null) {
					titleTextView.setText(title);
				}
				TextView trackTextView = (TextView) this.findViewById(R.id.track_text);
				// The label is one-based: index 2 in a ten-item playlist shows the x_of_y string
				// with 3 and 10.
				if (this.trackIndex != -1 && this.playlist != null) {
					String track = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(track);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (trackTextView != null) {
						trackTextView.setVisibility(View.GONE);
					}
				}
				TextView dateTextView = (TextView) this.findViewById(R.id.date_text);
				if (date != null && date.length() > 0) {
					if (dateTextView != null) {
						dateTextView.setText(date);
						dateTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (dateTextView != null) {
						dateTextView.setVisibility(View.GONE);
					}
				}
				TextView descriptionTextView = (TextView) this.findViewById(R.id.description_text);
				if (descriptionTextView != null) {
					// A null description falls back to the no_description string; an empty string
					// is shown as it is.
					if (description == null) {
						description = getString(R.string.no_description);
					}
					descriptionTextView.setText(description);
				}

				TextView artistHeading = (TextView) this.findViewById(R.id.artist_heading);
				View artistLine = this.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) this.findViewById(R.id.artist_text);
				// artist is initialised to an empty string and never reassigned, so the else
				// branch runs and the artist heading, line and text are hidden.
				if (artist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText("");
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				this.refreshCacheStatus(audioItem.uri);

				// The progress bar stays only while the cache reports DOWNLOADING;
				// FileDownloaderReceiver updates it from then on.
				final CacheStatus currentStatus = (this.audioCacheService != null) ?
					this.audioCacheService.getStatus(audioItem.uri) :
					CacheStatus.NONE;
				if (currentStatus != CacheStatus.DOWNLOADING) {
					this.hideDownloadProgress();
				}

				// Durations are in seconds and the seek bar works in milliseconds, so 1800 becomes
				// a maximum of 1800000. A zero duration leaves the previous maximum and total time
				// in place.
				if (audioItem.duration > 0) {
					this.setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
					if (this.getSeekBar() != null) {
						this.seekBar.setMax(audioItem.duration * 1000);
					}
				}
				// Applied after the maximum, so a saved position is not clamped to the old one.
				this.restoreCachedProgress(audioItem.uri);

				this.updateGotoTrackItem();
				this.updateCacheMenuItems();

				// Mirrors the service's current state with the same mapping as
				// updatePlaybackState, so a screen opened mid-playback matches the service without
				// waiting for a broadcast.
				if (this.audioService != null) {
					this.updatePlayButtons(this.audioService.isPlaying());

					PlaybackState playbackState = this.audioService.getState();
					if (playbackState == PlaybackState.Playing) {
						CacheStatus status;
						refreshSeekBar();
						stopBlinking();
						status = this.resolveCacheState(this.getCurrentFile(), CacheStatus.PLAYING);
						this.showStatus(status);
					} else if (playbackState == PlaybackState.Paused) {
						this.startBlinking();
						this.showStatus(CacheStatus.PAUSED);
					} else if (playbackState == PlaybackState.Stopped) {
						this.resetProgress();
						this.stopBlinking();
						this.showStatus(this.resolveCacheState(this.getCurrentFile(), CacheStatus.STOPPED));
					} else if (playbackState == PlaybackState.Preparing) {
						this.stopBlinking();

						// if the track is not cached, show a "Buffering" message
						if (this.playlist != null) {
							AudioItem currentItem = this.playlist.getItem(this.trackIndex);
							if (currentItem != null && currentItem.isDownloadable() && !(this.audioCacheService != null && this.audioCacheService.isInCache(currentItem.uri))) {
								String statusMessage = this.getString(R.string.buffering);
								this.showStatusMessage(statusMessage);
							}
						}
					}
				}

				getActivityTitleForAnalytics();
				// Logs one Show Track event for each track shown, labelled with the activity name
				// for podcastId and the episode title.
				Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, this.podcastId) + ")", "Show Track", title);
			}
		}
	}

	/**
	 * True when the service holds our playlist, at any track and in any state.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null && this.playlist != null
			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}

	/**
	 * QUEUED and DOWNLOADING both count as a download in progress; without a cache this is false.
	 */
	private boolean isDownloadQueued(String uri) {
		if (this.audioCacheService == null) {
			return false;
		}

		CacheStatus status = this.audioCacheService.getStatus(uri);
		return status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING;
	}

	/**
	 * Compares only playlist identity and index, not whether the service is actually playing.
	 */
	private boolean isPlayingCurrentTrack() {
		return this.audioService != null && this.playlist != null
			&& this.playlist.isSamePlaylist(this.audioService.getPlaylist())
			&& this.audioService.currentIndex == this.trackIndex;
	}

	/**
	 * Null and empty names never match. When no track is shown, getCurrentFile returns an empty
	 * string, so nothing matches either.
	 */
	private boolean isCurrentFile(String outputFileName) {
		return outputFileName != null && outputFileName.length() > 0 && outputFileName.equals(getCurrentFile());
	}

	/**
	 * Only the track the service is on can be paused. PAUSED is written to the cache before the
	 * PAUSE action goes out.
	 */
	private void pausePlayback() {
		if (this.isPlayingCurrentTrack()) {
			if (this.audioCacheService != null) {
				this.audioCacheService.setStatus(this.getCurrentFile(), CacheStatus.PAUSED);
			}
			this.startService(new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
		}
	}

	/**
	 * Writes free text into the status label; the next showStatus call replaces it.
	 */
	private void showStatusMessage(String statusMessage) {
		if (this.statusText == null) {
			this.statusText = (TextView) this.findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(statusMessage);
		}
	}

	/**
	 * The seek bar position in milliseconds, or 0 when there is no seek bar.
	 */
	private int getSeekPosition() {
		SeekBar seekBar = this.getSeekBar();
		return (seekBar != null)? seekBar.getProgress(): 0;
	}

	/**
	 * Leaves the label as it is while the cache is unbound.
	 */
	private void refreshCacheStatus(String uri) {
		if (this.audioCacheService != null) {
			CacheStatus status = this.audioCacheService.getStatus(uri);
			this.showStatus(status);
		}
	}

	/**
	 * Returns the shown item's URI, which also serves as its cache key, or an empty string when no
	 * item is shown.
	 */
	private String getCurrentFile() {
		if (this.playlist != null) {
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			if (audioItem != null) {
				return audioItem.uri;
			}
		}
		return "";
	}

	/**
	 * Only a positive saved position is applied. For example, 90000 moves the bar to 90000 and the
	 * label to its formatted time, while 0 leaves the bar untouched rather than resetting it.
	 */
	private void restoreCachedProgress(String uri) {
		if (this.audioCacheService != null) {
			int index = this.audioCacheService.getIndex(uri);
			if (index > 0) {
				// use the saved index as the initial position
				SeekBar seekBar = this.getSeekBar();
				if (seekBar != null) {
					seekBar.setProgress(index);
					this.setCurrentTime(TimeFormatter.formatMillis(index));
				}
			}
		}
	}

	private void hideDownloadProgress() {
		if (this.downloadProgress == null) {
			this.downloadProgress = (ProgressBar) this.findViewById(R.id.download_progress);
		}
		if (this.downloadProgress != null) {
			this.downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTime(String time) {
		if (this.totalTimeText == null) {
			this.totalTimeText = (TextView) this.findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(time);
		}
	}

	/**
	 * Visible when the service is on our playlist and its current index differs from the shown
	 * one; for example, showing track 2 while track 5 plays. The menu is invalidated only when
	 * visibility actually changes.
	 */
	private void updateGotoTrackItem() {
		if (this.gotoCurrentItem != null) {
			boolean isVisible = this.gotoCurrentItem.isVisible();
			boolean shouldBeVisible = this.audioService != null && this.trackIndex != -1 && this.isPlayingPlaylist()
				&& !(this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex);
			if (isVisible != shouldBeVisible) {
				this.gotoCurrentItem.setVisible(shouldBeVisible);
				this.supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTime(String time) {
		if (this.currentTimeText == null) {
			this.currentTimeText = (TextView) this.findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(time);
		}
	}

	/**
	 * Changes menu visibility in place and invalidates the menu only if something changed.
	 * onPrepareOptionsMenu, which runs after the invalidation, recomputes all three items with its
	 * own rules.
	 */
	private void updateCacheMenuItems() {
		boolean changed = false;
		boolean cacheable = false;
		if (this.audioCacheService != null && this.playlist != null) {
			String audioCacheFileName = this.getCurrentFile();
			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			// download options only apply to cacheable items that are not in the cache yet
			cacheable = (currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isInCache(audioCacheFileName));
			if (this.downloadItem != null) {
				boolean isVisible = this.downloadItem.isVisible();
				boolean shouldBeVisible = (cacheable && isDownloadable(audioCacheFileName));
				if (isVisible != shouldBeVisible) {
					this.downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				boolean isVisible = this.cancelDownloadItem.isVisible();
				boolean shouldBeVisible = (cacheable && this.audioCacheService != null && this.audioCacheService.getStatus(audioCacheFileName) == CacheStatus.DOWNLOADING);
				if (isVisible != shouldBeVisible) {
					this.cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (this.deleteItem != null) {
				boolean isVisible = this.deleteItem.isVisible();
				// Delete follows the cache alone and is independent of cacheable.
				boolean shouldBeVisible = this.audioCacheService.isInCache(getCurrentFile());
				if (isVisible != shouldBeVisible) {
					this.deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
		} else {
			// show none of the items
			if (this.downloadItem != null) {
				if (this.downloadItem.isVisible()) {
					this.downloadItem.setVisible(false);
					changed = true;
				}
			}
			if (this.cancelDownloadItem != null) {
				if (this.cancelDownloadItem.isVisible()) {
					this.cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if (this.deleteItem != null) {
				if (this.deleteItem.isVisible()) {
					this.deleteItem.setVisible(cacheable);
					changed = true;
				}
			}
		}

		if (changed) {
			this.supportInvalidateOptionsMenu();
		}
	}

	/**
	 * Zeroes the position and its label but leaves the seek bar maximum.
	 */
	private void resetProgress() {
		if (this.seekBar == null) {
			seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	private void refreshSeekBar() {
		// Always looks the seek bar up again, replacing any cached view.
		this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
		// Does nothing while the audio service is unbound; onServiceConnected calls this again
		// once it connects.
		if (this.seekBar != null && this.audioService != null) {
			/*
			 * Is the audio service playing our playlist at the track we're showing?
			 * If so, ask the audio service about its state, otherwise show the data we have here.
			 */
			boolean sameTrack = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
				&& this.audioService.currentIndex == this.trackIndex;
			if (this.audioService.isPrepared() && sameTrack) {
				// The service's duration, in milliseconds, replaces the seconds-times-1000 maximum
				// that showTrack set from the item.
				this.seekBar.setMax(this.audioService.getDuration());
				int index = this.audioService.getPosition();
				String time;
				if (index > 0) {
					this.seekBar.setProgress(index);
					time = TimeFormatter.formatMillis(index);
				} else {
					this.seekBar.setProgress(0);
					time = "0:00";
				}
				setCurrentTime(time);
				int duration = this.audioService.getDuration();
				this.setTotalTime((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

				// The once-a-second poll starts only while playing.
				if (this.audioService.isPlaying()) {
					this.seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				// When the service is elsewhere, the cached position is shown. Without a cache or
				// an item, the bar drops to 0 and the label is left as it is.
				AudioItem audioItem = (this.playlist != null) ? this.playlist.getItem(this.trackIndex) : null;
				if (this.audioCacheService != null && audioItem != null) {
					int index = this.audioCacheService.getIndex(audioItem.uri);
					String time;
					if (index > 0) {
						this.seekBar.setProgress(index);
						time = TimeFormatter.formatMillis(index);
					} else {
						this.seekBar.setProgress(0);
						time = "0:00";
					}
					this.setCurrentTime(time);
				} else {
					this.seekBar.setProgress(0);
				}
			}

			// Reacts only to user drags. It seeks the service only when the service is on this
			// track. It always updates the label and the cache index, so a later play starts from
			// the dragged position through getSeekPosition.
			this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
								&& audioService.currentIndex == trackIndex) {
							audioService.seekTo(progress);
						}
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCacheService != null) {
							audioCacheService.setIndex(getCurrentFile(), progress);
						}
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
			updatePlayButtons(this.audioService.isPlaying() && sameTrack);
		}
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.start();
		}
	}

	private void stopBlinking() {
		// Blinking stops only once the time label exists; the label is forced visible so it never
		// stays hidden mid-blink.
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast38584_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	/**
	 * Delegates to the shared checker with the "material" argument.
	 */
	@Override
	protected boolean isParentReachable() {
		return navigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		this.finish();
		super.onBackPressed();
	}

	/**
	 * Ids 11 to 19 match the entries added in onCreateContextMenu. Cases that return early skip
	 * the Play analytics event at the end; only 11, 14 and 15 reach it.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
		PlaybackMode playbackMode;
		switch (item.getItemId()) {
			case 11:
				if (this.playlist != null) {
					AudioItem audioItem = this.playlist.getItem(this.trackIndex);
					if (audioItem != null) {
						// Builds an autoplay PendingIntent for the shown track. It goes straight
						// to a bound cache, or inside a DOWNLOAD intent otherwise, so the request
						// still works while the cache is unbound.
						int requestCode = RequestCodes.next();
						PendingIntent autoplayIntent = Podcast38584.buildPlayIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);
						if (this.audioCacheService != null) {
							this.audioCacheService.startDownload(this.getCurrentFile(), false, true, autoplayIntent);
						} else {
							intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", this.getCurrentFile());
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", autoplayIntent);
							this.startService(intent);
						}
					} else {
						return true;
					}
				} else {
					return true;
				}
				break;
			case 12:
				if (this.audioCacheService != null) {
					// Download only, with autoplay off, whether or not the cache is bound.
					this.audioCacheService.download(this.getCurrentFile(), false);
				} else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", this.getCurrentFile());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				return true;
			case 13:
				if (this.audioCacheService != null) {
					// Cancelling needs a bound cache; otherwise nothing happens.
					this.audioCacheService.cancelDownload(this.getCurrentFile());
				}
				return true;
			case 14:
				// Forces streaming whatever the preferred mode is, while 15 uses the preferred
				// mode.
				playbackMode = PlaybackMode.STREAM;
				this.playTrack(playbackMode);
				break;
			case 15:
				playbackMode = this.playerMode;
				this.playTrack(playbackMode);
				break;
			case 16:
				if (this.isPlayingCurrentTrack()) {
					this.pausePlayback();
				}
				return true;
			case 17:
				if (this.isPlayingPlaylist()) {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(intent);
				}
				return true;
			case 18:
				if (this.isPlayingPlaylist()) {
					// Rewinds the service to 0 and clears the saved index of the playlist's
					// current item, which may not be the shown one. The seek bar is reset only
					// when the service is on the shown track.
					this.audioService.seekTo(0);

					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem audioItem = this.playlist.getCurrentItem();
						if (audioItem != null) {
							this.audioCacheService.setIndex(audioItem.uri, 0);
						}
					}

					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;
			case 19:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentFile());
				} else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", this.getCurrentFile());
					this.startService(intent);
				}

				return true;
			default:
				return super.onContextItemSelected(item);
		}
		// Reached only by the download-and-play, stream and play cases.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast38584");
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Podcast38584_activity_title);

		// The episode controls are inflated into the stub. With NO_ID the inflated root keeps its
		// own layout id rather than taking the stub's.
		ViewStub stub1 = (ViewStub) this.findViewById(R.id.music_controls);
		if (stub1 != null) {
			stub1.setLayoutResource(R.layout.episode_controls);
			stub1.setInflatedId(View.NO_ID);
			View inflated1 = stub1.inflate();
			if (inflated1 == null) {
				stub1.setVisibility(View.GONE);
			}
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			// The play and pause buttons and their container all open the same context menu on
			// long press.
			registerForContextMenu(playButton);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (this.podcastId == -1) {
			// Looked up by class name only once per instance.
			this.podcastId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38584");
		}

		if (savedInstanceState != null) {
			// Restores the shown index; onStart shows it once the playlist has been loaded.
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				this.showTrack(this.trackIndex);
			}
		}

		if (this.playlist != null && this.trackIndex == -1) {
			Intent intent = this.getIntent();
			if (intent != null) {
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				this.playlist = Podcast38584_PlaylistManager.getCurrentPlaylist();
				this.showTrack(trackIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

		// Hardware volume keys adjust the music stream while this screen is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 derives the text colour from the toolbar theme until onToolbarSwatchReady supplies
		// one.
		applyToolbarColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// Only the header is set while the cache or the playlist is missing.
		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (this.audioCacheService != null && this.playlist != null) {
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			// download options only apply to cacheable items that are not in the cache yet
			if (audioItem != null && audioItem.isDownloadable() && !this.audioCacheService.isInCache(this.getCurrentFile())) {
				if (Podcast38584_Episode.downloadsEnabled && this.isDownloadable(this.getCurrentFile())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
				if (this.isDownloadQueued(this.getCurrentFile())) {
					addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
				}

				CacheStatus status;
				boolean showPlayStream;
				status = (this.audioCacheService != null) ? this.audioCacheService.getStatus(this.getCurrentFile()) : CacheStatus.NONE;
				// Stream is offered only when the cache shows no active state. For example, NONE
				// or ERROR shows it, while PAUSED or DOWNLOADING hides it.
				showPlayStream = status != CacheStatus.STREAMING &&
					status != CacheStatus.DOWNLOADING &&
					status != CacheStatus.DOWNLOADED &&
					status != CacheStatus.PLAYING && status != CacheStatus.PAUSED;
				if (showPlayStream) {
					addMenuItem(menu, 14, R.string.audio_context_menu_stream);
				}
				if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
					addMenuItem(menu, 16, R.string.audio_context_menu_pause);
				}
				if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					addMenuItem(menu, 17, R.string.audio_context_menu_stop);
				}
			} else {
				// With no service, isPlayingCurrentTrack is false, so the condition short-circuits
				// before isPlaying and Play is always added.
				if (this.audioService == null) {
					if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
				} else {
					if (!this.isPlayingCurrentTrack() || !this.audioService.isPlaying()) {
						addMenuItem(menu, 15, R.string.audio_context_menu_play);
					}
					if (this.isPlayingCurrentTrack() && this.audioService.isPlaying()) {
						addMenuItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (this.isPlayingCurrentTrack() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
						addMenuItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
			}
			// Rewind appears only when the bar is past 0; delete appears only when the file is
			// cached.
			if (this.seekBar != null && this.seekBar.getProgress() > 0) {
				addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
			}

			if (this.audioCacheService.isInCache(this.getCurrentFile())) {
				addMenuItem(menu, 19, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// These items are kept so the helpers can change their visibility later without a menu
		// reference.
		this.gotoCurrentItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		MenuItem item;
		// The share item is forced to show as an action with its icon; otherwise it is removed.
		if (this.showShareItem) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			// setIntent makes later getIntent calls, such as the one in onStart, see these extras.
			// The playlist is refreshed from the manager when it has one.
			this.setIntent(intent);
			Playlist playlist = Podcast38584_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				this.playlist = playlist;
			}
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1) {
				this.showTrack(trackIndex);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		// Preferences and share fall through to startActivity at the end; every other case returns
		// directly.
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (this.audioCacheService != null) {
					this.audioCacheService.cancelDownload(this.getCurrentFile());
				}
				return true;
			case R.id.delete:
				if (this.audioCacheService != null) {
					this.audioCacheService.deleteCachedFile(this.getCurrentFile());
				} else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", this.getCurrentFile());
					this.startService(intent);
				}

				return true;
			case R.id.download:
				if (this.audioCacheService != null) {
					this.audioCacheService.download(this.getCurrentFile(), false);
				} else {
					intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", this.getCurrentFile());
					intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					this.startService(intent);
				}
				return true;
			case R.id.goto_current_track:
				// Jumps to the playlist's current index when it has one. Otherwise it shows a
				// toast saying there is no current track or no playlist.
				int messageId = 0;
				if (this.playlist != null) {
					int currentIndex = this.playlist.getCurrentIndex();
					if (currentIndex != -1) {
						this.showTrack(currentIndex);
						return true;
					} else {
						messageId = R.string.no_current_track;
					}
				} else {
					messageId = R.string.error_no_playlist;
				}
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				break;
			case R.id.rewind:
				// Same behaviour as context item 18.
				if (this.isPlayingPlaylist()) {
					this.audioService.seekTo(0);

					if (this.audioCacheService != null && this.playlist != null) {
						AudioItem audioItem = this.playlist.getCurrentItem();
						if (audioItem != null) {
							this.audioCacheService.setIndex(audioItem.uri, 0);
						}
					}

					if (this.getSeekBar() != null && this.isPlayingCurrentTrack()) {
						this.seekBar.setProgress(0);
						this.setCurrentTime("0:00");
					}
				}
				return true;
			case R.id.share:
				// Without an item, the share text is the activity title. With one, it is built as
				// title, then artist, album and formatted date in parentheses, then the URI. For
				// example, a title "Ep 5" with only an artist "A" gives "Ep 5 (A) " followed by
				// the URI. The result is wrapped in the listening_to string.
				String body = "";
				String title = this.getTitle().toString();
				if (this.playlist != null) {
					AudioItem item1 = this.playlist.getItem(this.trackIndex);
					if (item1 != null) {
						body = item1.title;
						String artist = item1.artist;
						String album = item1.album;
						String dateStr = item1.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (dateStr != null && dateStr.length() > 0);
						if (hasArtist || hasAlbum ||
							(hasDate)) {
							body += " (";
							if (hasArtist) {
								body += artist;
								if (hasAlbum) {
									body += ", " + album;
								}
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									if (date != null) {
										body = body + ", " +
											DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								body += album;
								if (hasDate) {
									Date date = DateParser.parse(dateStr);
									if (date != null) {
										body = body + ", " +
											DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateStr);
								if (date != null) {
									body += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							body += ")";
						}
						body += " ";
						body += item1.uri;
						title = body;
					}
				}
				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				break;
			case R.id.stop:
				if (this.isPlayingPlaylist()) {
					Intent stopIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, this.getApplicationContext(), AudioService.class);
					this.startService(stopIntent);
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
		startActivity(intent);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto is visible only when the service holds our playlist and its current index is set
		// and differs from the shown one.
		if (this.gotoCurrentItem != null) {
			if (this.playlist != null && this.audioService != null) {
				boolean sameAsPlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				int currentIndex = this.playlist.getCurrentIndex();
				boolean enableItem = sameAsPlaylist && currentIndex != -1 && currentIndex != this.trackIndex;
				this.gotoCurrentItem.setVisible(enableItem);
			} else {
				this.gotoCurrentItem.setVisible(false);
			}
		}
		boolean cacheable = false;
		// Disabled downloads, an unbound cache or a missing playlist hide all three cache entries.
		if (Podcast38584_Episode.downloadsEnabled && this.audioCacheService != null && this.playlist != null) {
			String audioCacheFileName = this.getCurrentFile();
			AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			// download options only apply to cacheable items that are not in the cache yet
			cacheable = (currentItem != null && currentItem.isDownloadable() && !this.audioCacheService.isInCache(audioCacheFileName));

			if (this.downloadItem != null) {
				this.downloadItem.setVisible(cacheable && this.isDownloadable(audioCacheFileName));
			}
			if (this.cancelDownloadItem != null) {
				// Unlike updateCacheMenuItems, cancel here also appears for a QUEUED download.
				this.cancelDownloadItem.setVisible(cacheable && this.isDownloadQueued(audioCacheFileName));
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(this.audioCacheService.isInCache(getCurrentFile()));
			}
		} else {
			// show none of the items
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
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
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The saved index is read back in onCreate from the same key.
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// load the current playlist from the manager if we don't have one
		if (this.playlist == null) {
			this.playlist = Podcast38584_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null) {
			// A restored or earlier index wins over the intent's TRACK_INDEX extra.
			if (this.trackIndex != -1) {
				this.showTrack(this.trackIndex);
			} else {
				Intent intent = this.getIntent();
				if (intent != null) {
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1) {
						this.showTrack(trackIndex);
					}
				}
			}
		}

		this.playerMode = PodcastPreferences.getDefaultPlayMode(this);

		// bind the audio service
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, this.getApplicationContext(), AudioService.class);
			intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
		// The cache service is started as well as bound, so unbinding in onStop does not on its
		// own end it. If it is already bound, the cache files are set and preloaded again.
		if (!this.cacheBound && !this.cacheBindRequested) {
			this.cacheBindRequested = true;
			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			this.startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else {
			if (this.cacheBound && this.audioCacheService != null) {
				this.audioCacheService.setCurrentFile("audio_cache.dat");
				this.audioCacheService.preloadFile("Podcast38584_cache.dat");
			}
		}

		// watch audio playback
		if (this.audioReceiver == null) {
			// All three receivers listen on the local broadcast manager with the default category,
			// one filter for each source service.
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (this.fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (this.audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioCacheReceiver = new AudioCacheServiceReceiver();
			if (this.audioCacheReceiver != null) {
				this.localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
			}
		}

		// Does nothing until the audio service connects, then shows the live or cached position.
		this.refreshSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// The cache is saved while the reference is still set, before it is cleared below.
		AudioCacheService.saveCache(this, this.audioCacheService);

		// Unbinds even when only a request is pending, since bindService registered the connection
		// as soon as it was called. Both flags are cleared so the next onStart binds again.
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(this.audioConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
			this.audioService = null;
		}
		if (this.cacheBound || this.cacheBindRequested) {
			this.unbindService(this.cacheConnection);
			this.cacheBound = false;
			this.cacheBindRequested = false;
			this.audioCacheService = null;
		}
		if (this.audioReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
			this.audioReceiver = null;
		}
		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}
		if (this.audioCacheReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioCacheReceiver);
			this.audioCacheReceiver = null;
		}
		// The views are dropped so they are looked up again after a restart.
		this.statusText = null;
		this.seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
		// A toolbar colour of -1 leaves the backgrounds alone. The text colour is applied either
		// way, and -1 there falls back to the theme.
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (controlsLayout != null) {
				controlsLayout.setBackgroundColor(this.toolbarColor);
			}
			LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (headerLayout != null) {
				headerLayout.setBackgroundColor(this.toolbarColor);
			}
		}
		applyToolbarColor(textColor);
	}

	@Override
	protected void setContentView() {
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Applies playback broadcasts to this screen, but only those that concern the shown track.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

				// A state change applies only for the matching player type, when the playlist's
				// current index is the shown track and the broadcast's item is that same item. Any
				// other change resets the controls to not playing.
				if (playerType == 2 && Podcast38584_Episode.this.playlist != null && currentItem != null &&
					// is the item the audio service owns the track of our playlist that we're showing
					Podcast38584_Episode.this.playlist.getCurrentIndex() == Podcast38584_Episode.this.trackIndex &&
					currentItem.isSameAs(Podcast38584_Episode.this.playlist.getCurrentItem())) {
					PlaybackState state = PlaybackState.valueOf(stateString);
					Podcast38584_Episode.this.updatePlaybackState(state);
					// A track that has started playing can change which track is current, so the
					// goto item is rechecked.
					if (state == PlaybackState.Playing) {
						Podcast38584_Episode.this.updateGotoTrackItem();
					}
				} else {
					Podcast38584_Episode.this.resetProgress();

					Podcast38584_Episode.this.updatePlayButtons(false);

					Podcast38584_Episode.this.stopBlinking();
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				// Position updates for the shown file move the bar and label and are stored as the
				// cached index.
				if (Podcast38584_Episode.this.isCurrentFile(file)) {
					int index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					if (Podcast38584_Episode.this.getSeekBar() != null) {
						Podcast38584_Episode.this.seekBar.setProgress(index);
						Podcast38584_Episode.this.setCurrentTime(TimeFormatter.formatMillis(index));
					}
					if (Podcast38584_Episode.this.audioCacheService != null) {
						Podcast38584_Episode.this.audioCacheService.setIndex(file, index);
					}
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// nothing to update on this screen
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
				int trackIndex = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
				// A changed track is shown only when it differs from the one on screen, so repeats
				// do not redraw.
				if (trackIndex != Podcast38584_Episode.this.trackIndex) {
					Podcast38584_Episode.this.showTrack(trackIndex);
				}
			} else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the audio service is bound.
				if (Podcast38584_Episode.this.audioService != null) {
					Podcast38584_Episode.this.showStatus(CacheStatus.ERROR);
				}
			}
		}
	}

	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public final void onClick(View v) {
			playTrack(playerMode);

			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38584");
		}
	}

	/**
	 * Reacts to cache broadcasts; apart from LOADED, every action applies only when its URI is the
	 * shown file.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
				// Only the two cache files opened by this screen trigger a menu refresh.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38584_cache.dat"))) {
					Podcast38584_Episode.this.updateCacheMenuItems();
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
					Podcast38584_Episode.this.updateCacheMenuItems();
				}
				return;
			}

			// A finished download and an already-cached file are handled the same way: the
			// progress bar is hidden, the menu is refreshed, DOWNLOADED is shown and the status is
			// committed with the service position when it is on this track.
			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38584_Episode.this.getCurrentFile())) {
					Podcast38584_Episode.this.hideDownloadProgress();
					Podcast38584_Episode.this.updateCacheMenuItems();
					Podcast38584_Episode.this.showStatus(CacheStatus.DOWNLOADED);

					// commit the position and status to the cache
					Podcast38584_Episode.this.saveCacheStatus(fromUri, CacheStatus.DOWNLOADED);
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38584_Episode.this.getCurrentFile())) {
					Podcast38584_Episode.this.showStatusMessage(context.getString(R.string.status_deleted));
					// The deleted message stays for 4.5 seconds. The status is then rebuilt from
					// the service if it is playing or paused, or else from the cache. The nulls
					// are rechecked because onStop may have cleared the services by then.
					if (Podcast38584_Episode.this.handler != null) {
						// restore the regular status after a while
						Podcast38584_Episode.this.handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (Podcast38584_Episode.this.audioService != null) {
									if (Podcast38584_Episode.this.audioService.isPlaying()) {
										Podcast38584_Episode.this.showStatus(CacheStatus.PLAYING);
									} else if (Podcast38584_Episode.this.audioService.isPaused()) {
										Podcast38584_Episode.this.showStatus(CacheStatus.PAUSED);
									} else if (Podcast38584_Episode.this.audioCacheService != null) {
										Podcast38584_Episode.this.showStatus(Podcast38584_Episode.this.audioCacheService.getStatus(Podcast38584_Episode.this.getCurrentFile()));
									}
								} else {
									if (Podcast38584_Episode.this.audioCacheService != null) {
										Podcast38584_Episode.this.showStatus(Podcast38584_Episode.this.audioCacheService.getStatus(Podcast38584_Episode.this.getCurrentFile()));
									}
								}
								Podcast38584_Episode.this.updateCacheMenuItems();
							}
						}, 4500L);
					}
					Toast.makeText(Podcast38584_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38584_Episode.this.getCurrentFile())) {
					Podcast38584_Episode.this.showStatus(CacheStatus.CANCELLED);
					Podcast38584_Episode.this.updateCacheMenuItems();
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38584_Episode.this.getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast38584_Episode.this.showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast38584_Episode.this.showStatus(CacheStatus.ERROR);
					}
					Podcast38584_Episode.this.updateCacheMenuItems();
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String file = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				if (file != null && file.length() > 0 && file.equals(Podcast38584_Episode.this.getCurrentFile())) {
					String statusString = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
					if (statusString != null) {
						// The status string must name a CacheStatus constant.
						CacheStatus status = CacheStatus.valueOf(statusString);
						Podcast38584_Episode.this.showStatus(status);
						Podcast38584_Episode.this.updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Turns downloader progress, cancel and error broadcasts for the shown file into status text,
	 * the download bar and menu updates.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38584_Episode.this.getCurrentFile())) {
					long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0L);
					long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0L);
					// With a known total, both bytes so far and the total are shown and the bar is
					// scaled by toProgressUnits. With a total of 0, only the bytes so far are
					// shown and the bar is left as it is.
					if (totalBytes > 0L) {
						Podcast38584_Episode.this.showStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						Podcast38584_Episode.this.showDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
					} else {
						Podcast38584_Episode.this.showStatusMessage(TimeFormatter.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					Podcast38584_Episode.this.updateCacheMenuItems();
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38584_Episode.this.getCurrentFile())) {
					// A cancelled download clears the progress bar and restores the menu's
					// download entries.
					Podcast38584_Episode.this.showStatus(CacheStatus.CANCELLED);
					Podcast38584_Episode.this.hideDownloadProgress();
					Podcast38584_Episode.this.updateCacheMenuItems();
				}
				return;
			}

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast38584_Episode.this.getCurrentFile())) {
					String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
					// A non-empty error text is shown inside the error_message string; otherwise
					// the generic ERROR label is shown.
					if (errorMessage != null && errorMessage.length() > 0) {
						Podcast38584_Episode.this.showStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						Podcast38584_Episode.this.showStatus(CacheStatus.ERROR);
					}
					Podcast38584_Episode.this.hideDownloadProgress();
					Podcast38584_Episode.this.updateCacheMenuItems();
				}
			}
		}
	}
}
