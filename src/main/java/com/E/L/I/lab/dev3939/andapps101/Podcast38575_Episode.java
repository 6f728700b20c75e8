/*
 * Shows one podcast episode from a shared playlist and controls its playback, download and cache
 * state through two bound services. onStart picks the playlist and track, binds the playback
 * service and the cache service, and registers three local broadcast receivers. onStop saves the
 * cache, unbinds both services and unregisters the receivers. Clicks, context menu and options
 * menu actions either call a bound service directly or send it an intent. The receivers turn
 * service broadcasts back into seek bar, button, status text and menu updates. currentIndex
 * selects the shown item in playlist, and most helpers reach that item's uri through
 * getCurrentFileUri.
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

public class Podcast38575_Episode extends AndromoActivity
{
	/**
	 * Static switch read by onCreateContextMenu and onPrepareOptionsMenu; when false, the download
	 * and download-and-play entries are never offered.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Shared checker used only by isParentReachable.
	 */
	private static AndromoActivity.NavigationChecker themeChecker = new AndromoActivity.NavigationChecker();

	/**
	 * Set in AudioServiceConnection.onServiceConnected and cleared in onStop and on disconnect, so
	 * every use must allow null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private boolean serviceBound;
	/**
	 * Set as soon as bindService is called, before the connection arrives; it stops a second bind,
	 * and it makes onStop unbind a bind that is still pending.
	 */
	private boolean serviceBindRequested;

	/**
	 * Set in AudioCacheServiceConnection and cleared in onStop and on disconnect; a null value
	 * makes most cache-dependent menu entries and status updates skip.
	 */
	private AudioCacheService audioCacheService;
	private AudioCacheServiceReceiver audioCacheReceiver;
	private boolean cacheServiceBound;
	/**
	 * Same role as serviceBindRequested, for the cache service binding.
	 */
	private boolean cacheServiceBindRequested;

	/**
	 * Flipped on each blinkTimer tick to alternate the current time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * -1 until onCreate looks up this page's index; used to name the page in analytics.
	 */
	int pageId = -1;
	/**
	 * Index into playlist of the episode shown; -1 means none is loaded yet. It is saved under
	 * "Track" and restored in onCreate.
	 */
	private int currentIndex = -1;
	private boolean shareEnabled = true;
	/**
	 * Default play mode for the play button and the plain Play menu entry; onStart replaces it
	 * with the user preference.
	 */
	private PlaybackMode playbackSource = PlaybackMode.STREAM;
	/**
	 * Runs the delayed status restore after a cached file is deleted.
	 */
	private final Handler handler = new Handler();
	/**
	 * Colour for the control icons and text; applyTextColor replaces it from the toolbar swatch or
	 * the toolbar theme.
	 */
	private int textColor = 0xDFFFFFFF;
	private int toolbarColor;
	/**
	 * One listener instance each, so updatePlaybackButtons can swap them on buttonsView without
	 * allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Menu items captured in onCreateOptionsMenu; they stay null until the options menu is built,
	 * so every update checks for null first.
	 */
	private MenuItem goToCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Views found lazily on first use. onStop clears statusText and seekBar so they are looked up
	 * again after a restart.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private View buttonsView;

	/**
	 * Finds the seek bar once and keeps it in the field; callers test the result for null and then
	 * use the field directly.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);

		return seekBar;
	}

	/**
	 * Prefers the cache's own status unless it reports NONE or the cache service is unbound. For
	 * example, a cache status of DOWNLOADED with a default of PLAYING gives DOWNLOADED, while a
	 * cache status of NONE gives PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(String fileName, CacheItem.CacheStatus defaultStatus)
	{
		CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(fileName) : CacheItem.CacheStatus.NONE;

		if (status != CacheItem.CacheStatus.NONE)
			defaultStatus = status;

		return defaultStatus;
	}

	private void applyTextColor(int toolbarTextColor)
	{
		// -1 means no colour was given, so the toolbar theme's text colour is used
		if (toolbarTextColor == -1)
		{
			// A result of 0 means the toolbar theme attribute is not set; textColor then keeps its
			// earlier value.
			int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

			if (themeResId != 0)
				textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
		}
		else
		{
			textColor = toolbarTextColor;
		}

		// Tints the play and pause icons and colours five text views. Each lookup may return null
		// when the layout lacks that view, so each is checked on its own.
		ImageView buttonIcon = (ImageView)findViewById(R.id.play);

		if (buttonIcon != null)
			buttonIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		buttonIcon = (ImageView)findViewById(R.id.pause);

		if (buttonIcon != null)
			buttonIcon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

		TextView currentTime = (TextView)findViewById(R.id.time_current);

		if (currentTime != null)
			currentTime.setTextColor(textColor);

		TextView status = (TextView)findViewById(R.id.status_text);

		if (status != null)
			status.setTextColor(textColor);

		TextView totalTime = (TextView)findViewById(R.id.time_total);

		if (totalTime != null)
			totalTime.setTextColor(textColor);

		TextView trackTitle = (TextView)findViewById(R.id.track_text);

		if (trackTitle != null)
			trackTitle.setTextColor(textColor);

		TextView date = (TextView)findViewById(R.id.date_text);

		if (date != null)
			date.setTextColor(textColor);
	}

	/**
	 * startService keeps the player running after this activity unbinds. The bind is requested
	 * only once. When the service is already bound, onServiceConnected will not run again, so the
	 * seek bar is refreshed here instead.
	 */
	private void startAndBindService(Intent playIntent)
	{
		startService(playIntent);

		if (!serviceBound)
		{
			serviceBindRequested = true;
			bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			updateSeekBarState();
		}
	}

	/**
	 * Adds the entry only if its id is not already in the menu, so repeated or overlapping checks
	 * never duplicate an entry.
	 */
	private static void addContextMenuItem(ContextMenu menu, int id, int stringResId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, stringResId);
	}

	private void setStatusText(CacheItem.CacheStatus status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			// STOPPED and READY leave the status line empty; every other status shows its label.
			if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY)
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}

	/**
	 * Starts the shown episode. It plays directly, from cache or by streaming, or it queues a
	 * download when mode is not STREAM and the file is not cached. It returns without doing
	 * anything when there is no playlist or currentIndex is out of range.
	 */
	private void playTrack(PlaybackMode mode)
	{
		if (playlist == null || !playlist.isValidIndex(currentIndex))
			return;

		// The bound service gets this playlist, player type 2 and autoplay before the PLAY intent
		// arrives, so the intent's TRACK_INDEX refers to this playlist.
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoPlay(true);
		}

		AudioItem item = playlist.getItem(currentIndex);

		if (item == null)
			return;

		// Local and asset items and live streams play directly. Remote items that are not streams
		// play from the cache when cached, stream in STREAM mode, or otherwise start a download.
		if (item.isLocalFile() || item.isAsset() || item.isLiveStream())
		{
			Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", currentIndex);
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

			// The seek bar holds milliseconds. The same value is sent as SEEK_TO and stored
			// through setIndex, so the resume point survives even if playback fails to start.
			int seekPosition = getSeekPosition();
			playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);

			if (audioCacheService != null)
				audioCacheService.setIndex(item.uri, seekPosition);

			setStatusText(CacheItem.CacheStatus.PLAYING);

			startAndBindService(playIntent);
		}
		else if (!item.isLiveStream() && item.isRemote())
		{
			// Remote files need the cache service to check the cache or queue a download; without
			// it the user only gets a toast.
			if (audioCacheService == null)
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
				return;
			}

			if (audioCacheService.isInCache(item.uri))
			{
				Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", currentIndex);
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

				int seekPosition = getSeekPosition();
				playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
				audioCacheService.setIndex(item.uri, seekPosition);

				// The status reads STREAMING only when the service's current item is this file and
				// the service reports that it is streaming; otherwise it reads PLAYING.
				setStatusText(audioService != null &&
									  isCurrentFile(audioService.getCurrentItem().uri) &&
									  audioService.isStreaming() ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

				startAndBindService(playIntent);
			}
			else
			{
				// STREAM mode plays an uncached remote file straight from its uri. Other modes
				// fall through to a download.
				if (mode == PlaybackMode.STREAM)
				{
					Intent playIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", currentIndex);
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);

					int seekPosition = getSeekPosition();
					playIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
					audioCacheService.setIndex(item.uri, seekPosition);

					// Here the default is STREAMING, and the status reads PLAYING only when the
					// service is already playing this file from cache.
					setStatusText(audioService != null &&
										  isCurrentFile(audioService.getCurrentItem().uri) &&
										  audioService.isPlayingFromCache() ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

					startAndBindService(playIntent);
				}
				else if (isDownloadable(item.uri))
				{
					// Reached only when isDownloadable allowed it, so an item that is already
					// queued, downloading, downloaded or playing starts nothing.
					String fileName = item.uri;

					if (fileName != null && fileName.length() > 0)
					{
						// The download is only attempted when external storage is available;
						// otherwise a toast explains why nothing happened.
						if (StorageUtils.isExternalStorageAvailable())
						{
							int seekPosition = getSeekPosition();
							audioCacheService.setIndex(item.uri, seekPosition);

							// The stored seek position is set first, so a later play resumes from
							// it. A false return from download is reported with a toast.
							if (!audioCacheService.download(fileName, true))
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}

	/**
	 * Shows pause while playing and play otherwise. The listener on the whole buttons area is
	 * swapped the same way, so tapping anywhere in it toggles playback.
	 */
	private void updatePlaybackButtons(boolean isPlaying)
	{
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);

		if (pauseButton != null)
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}

	/**
	 * False when the cache service is unbound. Otherwise it is true for any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED or PLAYING; for example NONE, CANCELLED or ERROR allow a new
	 * download.
	 */
	private boolean isDownloadable(String fileName)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);

		return status != CacheItem.CacheStatus.QUEUED &&
			   status != CacheItem.CacheStatus.DOWNLOADING &&
			   status != CacheItem.CacheStatus.DOWNLOADED &&
			   status != CacheItem.CacheStatus.PLAYING;
	}

	/**
	 * Fills every episode view for the item at index and syncs status, seek bar and menus with
	 * both services. When there is no playlist or getItem returns null, it returns before
	 * currentIndex changes.
	 */
	private void loadTrack(int index)
	{
		if (playlist == null)
			return;

		final AudioItem item = playlist.getItem(index);

		if (item == null)
			return;

		currentIndex = index;

		String artist = item.title;
		String description = item.description;

		String dateString = "";

		// A parsed date is shown relative to now at minute resolution with abbreviated units and
		// months. An unparsable date string is shown as it is.
		if (item.date != null && item.date.length() > 0)
		{
			Date showDate = DateParser.parse(item.date);
			Date today = new Date();

			if (showDate != null)
				dateString = DateUtils.getRelativeTimeSpanString(showDate.getTime(), today.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				dateString = item.date;
		}

		TextView textView = (TextView)findViewById(R.id.title_text);

		if (textView != null)
			textView.setText(artist);

		TextView text = (TextView)findViewById(R.id.track_text);

		if (currentIndex != -1 && playlist != null)
		{
			// The track counter is one-based; for example, index 2 in a ten-item playlist shows
			// the x_of_y string with 3 and 10.
			String trackNumber = getString(R.string.x_of_y, currentIndex + 1, playlist.size());

			if (text != null)
			{
				text.setText(trackNumber);
				text.setVisibility(View.VISIBLE);
			}
		}
		else if (text != null)
		{
			text.setVisibility(View.GONE);
		}

		text = (TextView)findViewById(R.id.date_text);

		// The date row is hidden when the item has no date, so no empty label is left.
		if (dateString == null || dateString.length() <= 0)
		{
			if (text != null)
				text.setVisibility(View.GONE);
		}
		else if (text != null)
		{
			text.setText(dateString);
			text.setVisibility(View.VISIBLE);
		}

		textView = (TextView)findViewById(R.id.description_text);

		if (textView != null)
		{
			// A null description shows the no_description string instead of a blank area.
			if (description == null)
				description = getString(R.string.no_description);

			textView.setText(description);
		}

		// Show or hide Artist fields as necessary
		TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);

		String artistText = "";

		text = (TextView)findViewById(R.id.artist_text);

		if (artistText.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);

			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);

			if (text != null)
			{
				text.setText(artistText);
				text.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);

			if (artistLine != null)
				artistLine.setVisibility(View.GONE);

			if (text != null)
				text.setVisibility(View.GONE);
		}

		// The status line comes from the cache first. The download bar is hidden unless this file
		// is being downloaded right now, so a bar left by an earlier track disappears.
		updateCacheStatus(item.uri);
		CacheItem.CacheStatus status = audioCacheService != null ? audioCacheService.getStatus(item.uri) : CacheItem.CacheStatus.NONE;

		if (status != CacheItem.CacheStatus.DOWNLOADING)
			hideDownloadProgress();

		// item.duration is in seconds, while the seek bar works in milliseconds; for example, 90
		// seconds gives a maximum of 90000. A duration of 0 or less leaves the total time and
		// maximum as they were.
		if (item.duration > 0)
		{
			setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		// The stored position is shown before the service state is applied below, which may
		// replace it with the live position.
		restoreSavedProgress(item.uri);

		updateGoToCurrentItem();
		updateMenuItems();

		// Applies the service's current state the same way the STATE_CHANGED broadcast does: live
		// position when playing, blinking when paused, reset when stopped, and "Buffering..." when
		// preparing an uncached remote file.
		if (audioService != null)
		{
			updatePlaybackButtons(audioService.isPlaying());
			AudioService.PlaybackState playbackState = audioService.getState();

			if (playbackState == AudioService.PlaybackState.Playing)
			{
				updateSeekBarState();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				startBlinking();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				stopBlinking();
				setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				stopBlinking();

				if (playlist != null)
				{
					AudioItem thisItem = playlist.getItem(currentIndex);

					if (thisItem != null)
					{
						// Show "Buffering..." while a remote file that is not cached is being prepared
						if (thisItem.isRemote() &&
								(audioCacheService == null || !audioCacheService.isInCache(thisItem.uri)))
							setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		// Logs the track view under this page's name, looked up by pageId.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityName(this, pageId) + ")", "Show Track", artist);
	}

	/**
	 * True only when a bound service holds the same playlist as this activity, whatever track it
	 * is on.
	 */
	private boolean isPlaylistLoaded()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private boolean isDownloadQueued(String fileName)
	{
		if (audioCacheService == null)
			return false;

		CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);

		return status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING;
	}

	/**
	 * Stricter than isPlaylistLoaded: the service must also be on the index shown here.
	 */
	private boolean isCurrentTrackActive()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentIndex;
	}

	/**
	 * Null or empty names never match, so broadcasts without a file name are ignored.
	 */
	private boolean isCurrentFile(String fileName)
	{
		return fileName != null && fileName.length() > 0 && fileName.equals(getCurrentFileUri());
	}

	/**
	 * Acts only when the service is on this playlist and this track. The cache is marked PAUSED
	 * before the PAUSE intent, so its stored status matches once the service pauses.
	 */
	private void pausePlayback()
	{
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
		{
			if (audioService.currentIndex == currentIndex)
			{
				if (audioCacheService != null)
					audioCacheService.setStatus(getCurrentFileUri(), CacheItem.CacheStatus.PAUSED);

				Intent pauseIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Shows free text, unlike setStatusText, which shows a status label.
	 */
	private void setStatusMessage(String status)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
			statusText.setText(status);
	}

	private int getSeekPosition()
	{
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}

	private void updateCacheStatus(String fileName)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus status = audioCacheService.getStatus(fileName);
			setStatusText(status);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at currentIndex; callers compare it with
	 * broadcast file names, and isCurrentFile rejects the empty case.
	 */
	private String getCurrentFileUri()
	{
		String currentFileUri = "";

		if (playlist != null)
		{
			final AudioItem item = playlist.getItem(currentIndex);

			if (item != null)
				currentFileUri = item.uri;
		}

		return currentFileUri;
	}

	private void restoreSavedProgress(String fileName)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getIndex(fileName);

			// Only positions above 0 are applied, so a track with no stored progress leaves the
			// seek bar and time text as they are.
			if (seekPosition > 0 && getSeekBar() != null)
			{
				seekBar.setProgress(seekPosition);
				setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

		if (downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Shows Go to Current Track when the service holds this playlist and the playlist's current
	 * index differs from the one shown. The menu is invalidated only when visibility actually
	 * changes.
	 */
	private void updateGoToCurrentItem()
	{
		if (goToCurrentItem != null)
		{
			boolean isVisible = goToCurrentItem.isVisible();
			boolean shouldBeVisible = audioService != null && currentIndex != -1 && isPlaylistLoaded() && (playlist == null || playlist.getCurrentIndex() != currentIndex);

			if (isVisible != shouldBeVisible)
			{
				goToCurrentItem.setVisible(shouldBeVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void setCurrentTimeText(String text)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	private void updateMenuItems()
	{
		// Without a cache service or a playlist, all three cache items are hidden, and the menu is
		// redrawn only if one of them was visible.
		if (audioCacheService == null || playlist == null)
		{
			boolean invalidate = false;

			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				invalidate = true;
			}

			if (invalidate)
				supportInvalidateOptionsMenu();

			return;
		}

		String fileName = getCurrentFileUri();
		AudioItem item = playlist.getItem(currentIndex);
		// Download and cancel are offered only for remote items not yet in the cache; delete needs
		// a remote item that is cached.
		boolean canDownload = item != null && item.isRemote() && !audioCacheService.isInCache(fileName);
		boolean invalidate = false;

		if (downloadItem != null)
		{
			boolean isVisible = downloadItem.isVisible();
			boolean shouldBeVisible = canDownload && isDownloadable(fileName);

			if (isVisible != shouldBeVisible)
			{
				downloadItem.setVisible(shouldBeVisible);
				invalidate = true;
			}
		}

		if (cancelDownloadItem != null)
		{
			boolean isVisible = cancelDownloadItem.isVisible();
			// Cancel appears only while the status is DOWNLOADING, whereas onPrepareOptionsMenu
			// also shows it for QUEUED.
			boolean shouldBeVisible = canDownload && (audioCacheService != null && audioCacheService.getStatus(fileName) == CacheItem.CacheStatus.DOWNLOADING);

			if (isVisible != shouldBeVisible)
			{
				cancelDownloadItem.setVisible(shouldBeVisible);
				invalidate = true;
			}
		}

		if (deleteItem != null)
		{
			boolean isVisible = deleteItem.isVisible();
			boolean shouldBeVisible = item != null && item.isRemote() && audioCacheService.isInCache(getCurrentFileUri());

			if (isVisible != shouldBeVisible)
			{
				deleteItem.setVisible(shouldBeVisible);
				invalidate = true;
			}
		}

		// The changes are collected into one flag so the menu is rebuilt at most once per call.
		if (invalidate)
			supportInvalidateOptionsMenu();
	}

	private void resetSeekBar()
	{
		if (getSeekBar() != null)
			seekBar.setProgress(0);

		setCurrentTimeText("0:00");
	}

	/**
	 * Brings the seek bar, time labels and play/pause buttons in line with the service. The seek
	 * bar is looked up again each time rather than taken from the cached field. Nothing happens
	 * until both the view and the service exist.
	 */
	private void updateSeekBarState()
	{
		seekBar = (SeekBar)findViewById(R.id.seekbar);

		if (seekBar == null)
			return;

		if (audioService == null)
			return;

		// The live position is used only when the service has prepared this playlist's track at
		// currentIndex; otherwise the position stored in the cache is shown.
		boolean thisPlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean thisPlaylistTrack = thisPlaylist && audioService.currentIndex == currentIndex;
		boolean playingThisTrack = audioService.isPrepared() && thisPlaylistTrack;

		if (playingThisTrack)
		{
			// Here the maximum comes from the service's duration in milliseconds, replacing the
			// value loadTrack derived from item.duration.
			seekBar.setMax(audioService.getDuration());

			int currentPos = audioService.getPosition();
			if (currentPos > 0)
			{
				seekBar.setProgress(currentPos);
				setCurrentTimeText(TimeFormatter.formatMillis(currentPos));
			}
			else
			{
				seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}

			int totalTime = audioService.getDuration();

			if (totalTime > 0)
			{
				setTotalTimeText(TimeFormatter.formatMillis(totalTime));
			}
			else
			{
				setTotalTimeText("0:00");
			}

			// Starts the once-a-second progressUpdater loop; it only runs while the service is
			// playing.
			if (audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
		else
		{
			// Without a cache service or an item, the bar goes to 0 but the time text is left
			// unchanged.
			AudioItem item = playlist != null ? playlist.getItem(currentIndex) : null;

			if (audioCacheService != null && item != null)
			{
				int seekPosition = audioCacheService.getIndex(item.uri);

				if (seekPosition > 0)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			else
			{
				seekBar.setProgress(0);
			}
		}

		// The listener is replaced on every call, so only the latest one exists. It closes over
		// the fields, not over the values read above.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onStopTrackingTouch(SeekBar seekBar)
			{
			}

			public void onStartTrackingTouch(SeekBar seekBar)
			{
			}

			// User drags seek the service only when it is on this track. The time text and stored
			// position update even when it is not, so the next play starts from the dragged point
			// because playTrack reads the seek bar progress. Drags are ignored while the service
			// is unbound.
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
			{
				if (fromUser)
				{
					if (audioService != null)
					{
						boolean isCurrentTrack = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == currentIndex;

						if (isCurrentTrack)
							audioService.seekTo(progress);

						setCurrentTimeText(TimeFormatter.formatMillis(progress));

						if (audioCacheService != null)
							audioCacheService.setIndex(getCurrentFileUri(), progress);
					}
				}
			}
		});

		// The pause button shows only when the service is playing this exact track; playback of
		// another playlist or track shows play here.
		boolean playing = audioService.isPlaying() && thisPlaylistTrack;
		updatePlaybackButtons(playing);
	}

	private void startBlinking()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}

	private void stopBlinking()
	{
		// Ending the blink forces the time text visible, because the last tick may have left it
		// invisible.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast38575_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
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
		return true;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared checker with the "material" key.
		return themeChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent startServiceIntent;

		// The numeric ids match those added in onCreateContextMenu: 11 download and play, 12
		// download, 13 cancel, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
		switch(item.getItemId())
		{
            // Play
			case 15:
				// Plain Play uses the preferred mode, while id 14 always streams.
				playTrack(playbackSource);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38575");
				return true;

            // Play (streaming)
			case 14:
				playTrack(PlaybackMode.STREAM);
				getActivityTitleForAnalytics();
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38575");
				return true;

            // Pause
			case 16:
				if (isCurrentTrackActive())
					pausePlayback();

				return true;

            // Stop
			case 17:
				if (isPlaylistLoaded())
				{
					// Stop is sent whenever the service holds this playlist, even if it is on
					// another track of it.
					Intent stopIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}

				return true;

            // Rewind
			case 18:
				if (isPlaylistLoaded())
				{
					// Rewind seeks the service to 0 and clears the stored position of the
					// playlist's current item. That item can differ from the shown one, so the
					// seek bar resets only when the shown track is the active one.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
							audioCacheService.setIndex(currentItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
				}

				return true;

            // Download and Play
			case 11:
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(currentIndex);

					if (audioItem != null)
					{
						String artist = audioItem.title;
						// Each download-and-play gets a fresh request code for its pending intent,
						// which reopens this episode when the download finishes.
						int notificationID = RequestCodes.next();
						final PendingIntent pendingIntent = Podcast38575.createPendingIntent(this, playlist, currentIndex, artist, notificationID);
						String fileName = getCurrentFileUri();

						// With the cache service bound the download starts directly. Otherwise a
						// DOWNLOAD intent carries the same uri, autoplay flag and pending intent,
						// and the service starts itself to handle it.
						if (audioCacheService != null)
						{
							audioCacheService.startDownload(fileName, false, true, pendingIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", fileName);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(downloadIntent);
						}

						getActivityTitleForAnalytics();
						Analytics.logEvent("Podcast Episode", "Play", "Podcast38575");
						return true;
					}
				}

				return true;

            // Download
			case 12:
				String fileName = getCurrentFileUri();

				if (audioCacheService != null)
				{
					audioCacheService.download(fileName, false);
				}
				else
				{
					startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", fileName);
					startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(startServiceIntent);
				}

				return true;

            // Cancel Download
			case 13:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());

				return true;

            // Delete
			case 19:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
					return true;
				}
				else
				{
					startServiceIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					startServiceIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					startService(startServiceIntent);
					return true;
				}
		}

		return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast38575_activity_title);

		// The controls layout is put into the stub. NO_ID keeps the inflated root's own id instead
		// of giving it a new one.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();

			if (inflated == null)
				stub.setVisibility(View.GONE);
		}

		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);

		// The play, pause and buttons views open the context menu on long press; short clicks go
		// to the play and pause listeners.
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			registerForContextMenu(buttonsView);

		if (pageId == -1)
			pageId = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38575");

		// After recreation, the index saved under "Track" is restored, so onStart can load the
		// same episode.
		if (savedInstanceState != null)
		{
			currentIndex = savedInstanceState.getInt("Track");

			if (playlist != null)
			{
				if (currentIndex != -1)
					loadTrack(currentIndex);
			}
		}

		// With no restored index, the launching intent's TRACK_INDEX picks the episode; -1 there
		// means none.
		if (playlist != null && currentIndex == -1)
		{
			Intent intent = getIntent();

			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast38575_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

		// Volume keys adjust the music stream while this screen is showing, even when nothing is
		// playing.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 means the text colour comes from the toolbar theme until onToolbarSwatchReady
		// supplies one.
		applyTextColor(-1);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		// Without the cache service or a playlist, the menu shows only its title.
		if (audioCacheService == null || playlist == null)
			return;

		// A remote item not yet in the cache gets download, cancel and stream entries. Any other
		// case, including no item at all, gets the simpler play branch below.
		AudioItem item = playlist.getItem(currentIndex);

		if (item != null && item.isRemote() && !audioCacheService.isInCache(getCurrentFileUri()))
		{

			// Download entries need the static switch and a status that allows a new download.
			if (downloadEnabled && isDownloadable(getCurrentFileUri()))
			{
				addContextMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
				addContextMenuItem(menu, 12, R.string.audio_context_menu_download);
			}

			// Cancel is offered while the file is queued or downloading.
			if (isDownloadQueued(getCurrentFileUri()))
				addContextMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);

			boolean showPlayStream = false;

			if (audioCacheService != null)
			{
				CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUri());

				// Stream is offered only when the file is not already streaming, downloading,
				// downloaded, playing or paused; for example, NONE, QUEUED or ERROR allow it.
				showPlayStream = status != CacheItem.CacheStatus.STREAMING &&
						status != CacheItem.CacheStatus.DOWNLOADING &&
						status != CacheItem.CacheStatus.DOWNLOADED &&
						status != CacheItem.CacheStatus.PLAYING &&
						status != CacheItem.CacheStatus.PAUSED;
			}

			if (showPlayStream)
				addContextMenuItem(menu, 14, R.string.audio_context_menu_stream);

			// Pause and stop appear only when the service is on this exact track, playing, or
			// playing or paused for stop.
			if (isCurrentTrackActive() && audioService.isPlaying())
				addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);

			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
		}
		else
		{
			if (audioService != null)
			{
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);

				if (isCurrentTrackActive() && audioService.isPlaying())
					addContextMenuItem(menu, 16, R.string.audio_context_menu_pause);

				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addContextMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
			else
			{
				// With no service, isCurrentTrackActive is false, so the condition holds without
				// reaching audioService and Play is always offered.
				if (!isCurrentTrackActive() || !audioService.isPlaying())
					addContextMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		}

		// Rewind appears only once the seek bar has moved past 0.
		if (seekBar != null && seekBar.getProgress() > 0)
			addContextMenuItem(menu, 18, R.string.audio_context_menu_rewind);

		// audioCacheService is not null here, because the method returned earlier when it was.
		if (audioCacheService.isInCache(getCurrentFileUri()))
			addContextMenuItem(menu, 19, R.string.audio_context_menu_delete);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToCurrentItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// When sharing is on, the share item always shows in the toolbar with its icon; otherwise
		// it is removed.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);
			// A new launch switches to the manager's current playlist if it has one, and keeps the
			// old one otherwise.
			Playlist newPlaylist = Podcast38575_PlaylistManager.getCurrentPlaylist();

			if (newPlaylist != null)
				playlist = newPlaylist;

			// The episode changes only when the intent names an index; a missing extra keeps the
			// shown track.
			int index = intent.getIntExtra("TRACK_INDEX", -1);

			if (index != -1)
				loadTrack(index);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Intent intent;

		switch(item.getItemId())
		{
            // Stop
			case R.id.stop:
				if (isPlaylistLoaded())
					startService(new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class));

				return true;

            // Go to Current Track
			case R.id.goto_current_track:
				// Jumps to the playlist's current track; an index of -1 shows a toast instead.
				if (playlist != null)
				{
					int index = playlist.getCurrentIndex();

					if (index != -1)
					{
						loadTrack(index);
						return true;
					}
					else
					{
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
						return true;
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				return true;

            // Download
			case R.id.download:
				String fileName = getCurrentFileUri();

				if (audioCacheService != null)
				{
					audioCacheService.download(fileName, false);
				}
				else
				{
					Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", fileName);
					downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}

				return true;

            // Cancel Download
			case R.id.cancel_download:
				if (audioCacheService != null)
					audioCacheService.cancelDownload(getCurrentFileUri());

				return true;

            // Delete
			case R.id.delete:
				if (audioCacheService != null)
				{
					audioCacheService.deleteCachedFile(getCurrentFileUri());
				}
				else
				{
					Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFileUri());
					startService(deleteIntent);
				}

				return true;

            // Rewind to beginning of track
			case R.id.rewind:
				if (isPlaylistLoaded())
				{
					// Same rewind steps as context id 18.
					audioService.seekTo(0);

					if (audioCacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();

						if (currentItem != null)
							audioCacheService.setIndex(currentItem.uri, 0);
					}

					if (getSeekBar() != null)
					{
						if (isCurrentTrackActive())
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					return true;
				}

				return true;

            // Preferences
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;

            // Share
			case R.id.share:
				// Builds "title (album, album title, date) uri", dropping empty parts and their
				// commas, e.g. "Ep 5 (Show, Season 2)" followed by the uri. Without a playlist,
				// only the window title is shared. With a playlist but no item at the index, the
				// window title is kept.
				String messageText = "";
				String text = getTitle().toString();

				if (playlist != null)
				{
					AudioItem showItem = playlist.getItem(currentIndex);

					if (showItem != null)
					{
						String artist = showItem.title;
						String album = showItem.album;
						String albumTitle = showItem.album;
						String date = showItem.date;

						text = artist;

						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
						boolean hasDate = date != null && date.length() > 0;

						if (hasAlbum || hasAlbumTitle || hasDate)
						{
							text = text + " (";

							if (hasAlbum)
							{
								text = text + album;

								if (hasAlbumTitle)
									text = text + ", " + albumTitle;

								if (hasDate)
								{
									Date showDate = DateParser.parse(date);

									if (showDate != null)
										text = text + ", " + DateUtils.formatDateTime(this, showDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbumTitle)
							{
								text = text + albumTitle;

								if (hasDate)
								{
									Date showDate = DateParser.parse(date);

									if (showDate != null)
										text = text + ", " + DateUtils.formatDateTime(this, showDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date showDate = DateParser.parse(date);

								if (showDate != null)
									text = text + DateUtils.formatDateTime(this, showDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							text = text + ")";
						}

						messageText = text + " " + showItem.uri;
						text = messageText;
					}
				}

				// Sends plain text through the chooser, wrapped in the listening_to string, so the
				// receiving app chooses how to share it.
				intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, text));
				startActivity(intent);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Visibility is computed fresh each time the menu is prepared, so it stays right even when
		// updateMenuItems was not called.
		if (goToCurrentItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean thisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int index = playlist.getCurrentIndex();
				goToCurrentItem.setVisible(thisPlaylist && index != -1 && index != currentIndex);
			}
			else
			{
				goToCurrentItem.setVisible(false);
			}
		}

		// Here cancel is shown while the file is queued as well as while it is downloading.
		if (downloadEnabled && audioCacheService != null && playlist != null)
		{
			String fileName = getCurrentFileUri();
			AudioItem item = playlist.getItem(currentIndex);
			boolean canDownload = item != null && item.isRemote() && !audioCacheService.isInCache(fileName);

			if (downloadItem != null)
				downloadItem.setVisible(canDownload && isDownloadable(fileName));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload && isDownloadQueued(fileName));

			if (deleteItem != null)
				deleteItem.setVisible(item != null && item.isRemote() && audioCacheService.isInCache(getCurrentFileUri()));
		}
		else
		{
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
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle)
	{
		super.onSaveInstanceState(bundle);
		// Read back in onCreate to restore the shown episode.
		bundle.putInt("Track", currentIndex);
	}

	/**
	 * Order matters. The playlist and track are loaded first, then the play-mode preference is
	 * read. Next the services are bound and the receivers registered, and the seek bar is synced
	 * last with whatever is already available.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// The playlist is fetched only once, so a playlist adopted from the service or from
		// onNewIntent stays in place across restarts.
		if (playlist == null)
			playlist = Podcast38575_PlaylistManager.getCurrentPlaylist();

		if (playlist != null)
		{
			if (currentIndex != -1)
			{
				loadTrack(currentIndex);
			}
			else
			{
				Intent intent = getIntent();

				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

					if (trackIndex != -1)
						loadTrack(trackIndex);
				}
			}
		}

		playbackSource = PodcastPreferences.getDefaultPlayMode(this);

		// The playback service is only bound here, with auto-create. It is started later by
		// playTrack, so it does not keep running after unbind unless it has been told to play.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent bindIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
			bindIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			bindService(bindIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to Cache service
		if (!cacheServiceBound && !cacheServiceBindRequested)
		{
			// The cache service is started as well as bound, with BIND_IMPORTANT, so it keeps
			// running downloads after this activity unbinds.
			cacheServiceBindRequested = true;
			Intent startIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, cacheServiceConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheServiceBound && audioCacheService != null)
		{
			// When the cache service is already bound, onServiceConnected will not fire again, so
			// the two cache files are selected and loaded here instead.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.preloadFile("Podcast38575_cache.dat");
		}

		// Each receiver is registered only when its field is null. onStop unregisters it and nulls
		// the field, so every start registers each receiver exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();

			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();

			if (fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();

			if (audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
		}

		updateSeekBarState();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		// The cache is saved before the unbinds below clear audioCacheService, so stored positions
		// and statuses reach storage.
		AudioCacheService.saveCache(this, audioCacheService);

		// Unbinding on a pending request as well as on an established bind cancels binds that have
		// not connected yet. Both flags are then reset so onStart binds again.
		if (serviceBound || serviceBindRequested)
		{
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheServiceBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCacheService = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}

		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		// Clearing these makes later calls look the views up again.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		// -1 means no background colour, and the controls keep their layout colour. The text
		// colour is applied either way; -1 there falls back to the toolbar theme.
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);

			layout = (LinearLayout)findViewById(R.id.episode_header);

			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}

		applyTextColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Plays with the preferred mode and logs the play event.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			playTrack(playbackSource);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38575");
		}
	}

	private final class PauseClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	private class AudioServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// The binder holds a reference to the service. If that reference is already empty, the
			// connection is ignored and serviceBound stays false.
			audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();

			if (audioService == null)
				return;

			serviceBound = true;
			updateSeekBarState();

			if (playlist != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// The service's playlist is adopted when it matches, so both share one instance
				// and its current index. A different playlist is replaced only when it is not
				// preparing, playing or paused, so someone else's active playback continues. An
				// empty service gets this playlist.
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
					}
					else
					{
						AudioService.PlaybackState state = audioServicePlaylist.state;

						if (state != AudioService.PlaybackState.Preparing &&
							state != AudioService.PlaybackState.Playing &&
							state != AudioService.PlaybackState.Paused)
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}

				// The options menu is redrawn because Go to Current Track and the cache items
				// depend on the service.
				supportInvalidateOptionsMenu();

				// This compares the playlist's current index with the shown one, not the service's
				// index. The blink starts only when the service's current item is the same item.
				boolean isCurrentTrack = audioService != null && playlist.getCurrentIndex() == currentIndex;

				if (isCurrentTrack)
				{
					if (audioService != null)
					{
						// Blink the time while the service is paused on this episode
						if (audioService.state == AudioService.PlaybackState.Paused)
						{
							AudioItem item = playlist.getCurrentItem();

							if (item != null && item.isSameAs(audioService.getCurrentItem()))
								startBlinking();
						}
					}
				}
			}
			else
			{
				// With no playlist yet, the service's playlist is adopted only if its player type
				// is 2 and its owner matches this class, by exact name or by containing ownerName.
				// The adopted playlist's current track is then loaded.
				Playlist audioServicePlaylist = audioService.getPlaylist();

				if (audioServicePlaylist != null && audioServicePlaylist.size() > 0)
				{
					if (audioService.getPlayerType() == 2)
					{
						String className = getClass().getName();

						if (className.equals(audioServicePlaylist.ownerClassName) || className.contains(audioServicePlaylist.ownerName))
						{
							playlist = audioServicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		/**
		 * The service died or was killed; clearing the reference makes every later use skip until
		 * the next bind.
		 */
		public void onServiceDisconnected(ComponentName componentName)
		{
			serviceBound = false;
			audioService = null;
		}
	}

	private ServiceConnection audioServiceConnection = new AudioServiceConnection();

	private class AudioCacheServiceConnection implements ServiceConnection
	{
		public void onServiceConnected(ComponentName componentName, IBinder binder)
		{
			// cacheServiceBound is set even if the reference is empty; each later use still checks
			// audioCacheService for null.
			audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
			cacheServiceBound = true;

			if (audioCacheService != null)
			{
				// The general cache file is selected and the page's own cache file preloaded. The
				// LOADED broadcast for either name later refreshes the menus.
				audioCacheService.setCurrentFile("audio_cache.dat");
				audioCacheService.preloadFile("Podcast38575_cache.dat");

				if (playlist != null)
				{
					AudioItem item = playlist.getItem(currentIndex);

					if (item != null)
					{
						updateCacheStatus(item.uri);

						// The stored position is shown only when the service is not on this track,
						// because then the live position from the service takes precedence.
						boolean currentTrack = audioService != null &&
													   playlist.isSamePlaylist(audioService.getPlaylist()) &&
													   audioService.currentIndex == currentIndex;

						if (!currentTrack)
							restoreSavedProgress(item.uri);
					}

					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheServiceBound = false;
			audioCacheService = null;
		}
	}

	private ServiceConnection cacheServiceConnection = new AudioCacheServiceConnection();

	public class AudioServiceReceiver extends BroadcastReceiver
	{
		// Receives playback updates from the AudioService
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Check for correct action
			String action = intent.getAction();

			// State changes apply to the views only for player type 2, when the service's current
			// item is this playlist's current item and that is the shown index. Any other state
			// change, including one from another player, resets the seek bar, shows play and stops
			// blinking.
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");

				if (playerType == 2 &&
						playlist != null &&
						currentItem != null &&
						playlist.getCurrentIndex() == currentIndex &&
						currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// The state extra is an enum name such as Playing or Paused, converted with
					// valueOf.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					updatePlaybackButtons(playbackState == AudioService.PlaybackState.Playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						updateSeekBarState();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						stopBlinking();
						setStatusText(resolveCacheStatus(getCurrentFileUri(), CacheItem.CacheStatus.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();

						if (playlist != null)
						{
							AudioItem item = playlist.getItem(currentIndex);

							if (item != null)
							{
								boolean canDownload = item.isRemote() &&
															  (audioCacheService == null || !audioCacheService.isInCache(item.uri));

								if (canDownload)
									setStatusMessage(getString(R.string.buffering));
							}
						}
					}

					// After playback starts, Go to Current Track is rechecked, because the
					// playlist's current index may have moved.
					if (playbackState == AudioService.PlaybackState.Playing)
						updateGoToCurrentItem();
				}
				else
				{
					resetSeekBar();
					updatePlaybackButtons(false);
					stopBlinking();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				// Position updates apply only to the shown file. The value, in milliseconds, also
				// goes to the cache, so leaving and returning resumes from it.
				if (isCurrentFile(fileName))
				{
					int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
					}

					if (audioCacheService != null)
						audioCacheService.setIndex(fileName, position);
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Not interested in this
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action))
			{
				// The track has changed
				int index = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);

				// The service moved to another track; the episode view follows it unless that
				// index is already shown.
				if (index != currentIndex)
					loadTrack(index);
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action))
			{
				// A playback error shows the ERROR label only while the service is bound.
				if (audioService != null)
					setStatusText(CacheItem.CacheStatus.ERROR);
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Check for correct action
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");

				// Only loads of the two cache files this page uses refresh the menus.
				if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast38575_cache.dat")))
					updateMenuItems();
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
						updateMenuItems();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
							 "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// A finished download and an already-cached file are handled the same way: the
				// progress bar is hidden, the menus updated and DOWNLOADED shown.
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
					{
						hideDownloadProgress();
						updateMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);

						if (fileName != null && audioCacheService != null && playlist != null)
						{
							// -1 means the audio service is not playing or paused on this track. In
							// that case only the status is set, and the stored resume position is kept.
							int index = -1;

							if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
								index = audioService.getPosition();

							if (index != -1)
							{
								audioCacheService.setIndexAndStatus(fileName, index, CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{
								audioCacheService.setStatus(fileName, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
					{
						// The deleted message shows for 4.5 seconds. The delayed task then
						// replaces it with the playing or paused state, or with the cache status
						// when idle, and refreshes the menus.
						setStatusMessage(context.getString(R.string.status_deleted));

						if (handler != null)
						{
							handler.postDelayed(new Runnable()
							{
								public void run()
								{
									if (audioService != null)
									{
										if (audioService.isPlaying())
											setStatusText(CacheItem.CacheStatus.PLAYING);
										else if (audioService.isPaused())
											setStatusText(CacheItem.CacheStatus.PAUSED);
										else if (audioCacheService != null)
											setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}
									else if (audioCacheService != null)
									{
										setStatusText(audioCacheService.getStatus(getCurrentFileUri()));
									}

									updateMenuItems();
								}
							}, 4500);
						}

						// The toast confirms the deletion even after the status line has been
						// restored.
						Toast.makeText(Podcast38575_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
					{
						// A non-empty error text is shown inside the error_message string; without
						// one, the generic ERROR label is used.
						String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

						if (error != null && error.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, error));
						else
							setStatusText(CacheItem.CacheStatus.ERROR);

						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
					{
						String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");

						if (status != null)
						{
							// The status extra is a CacheStatus enum name, converted with valueOf
							// before it is shown.
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
							setStatusText(cacheStatus);
							updateMenuItems();
						}
					}
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Check for correct action
			String action = intent.getAction();

			if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
					{
						// Progress and size are byte counts. A size of 0 means the total is
						// unknown, so only the bytes so far are shown and the bar is left alone.
						long progress = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
						long size = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);

						if (size > 0)
						{
							setStatusMessage(TimeFormatter.formatByteProgress(context, progress, size, context.getString(R.string.downloading_x_of_y_bytesize)));
							// Both byte counts pass through the same conversion, so the bar's
							// maximum and progress stay in proportion.
							int downloaded = TimeFormatter.toProgressUnits(progress);
							int total = TimeFormatter.toProgressUnits(size);

							if (downloadProgress == null)
								downloadProgress = (ProgressBar)findViewById(R.id.download_progress);

							if (downloadProgress != null)
							{
								downloadProgress.setMax(total);
								downloadProgress.setProgress(downloaded);
								// The bar hides itself once the downloaded amount reaches the
								// total.
								downloadProgress.setVisibility(downloaded < total ? View.VISIBLE : View.GONE);
							}
						}
						else
						{
							setStatusMessage(TimeFormatter.formatSize(context, progress, context.getString(R.string.downloading_x_bytesize)));
						}

						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
					{
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");

				if (fileName != null && fileName.length() > 0)
				{
					String currentFileUri = getCurrentFileUri();

					if (fileName.equals(currentFileUri))
					{
						String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");

						if (error != null && error.length() > 0)
							setStatusMessage(context.getString(R.string.error_message, error));
						else
							setStatusText(CacheItem.CacheStatus.ERROR);

						hideDownloadProgress();
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Polls the service's position once per second. It reposts itself only while playing, so a
	 * pause updates once and then stops the loop.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean isThisPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
					boolean isCurrentTrack = isThisPlaylist && audioService.currentIndex == currentIndex;

					// Only the service's position on the shown track moves the seek bar; polling
					// continues on other tracks without changing the view.
					if (isCurrentTrack)
					{
						int position = audioService.getPosition();

						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick alternates the current time text between visible and invisible. INVISIBLE keeps
	 * the layout space, so nearby views do not shift.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
	{
		public void run()
		{
			if (currentTimeText == null)
				return;

			currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
			blinkVisible = !blinkVisible;
		}
	});
}
