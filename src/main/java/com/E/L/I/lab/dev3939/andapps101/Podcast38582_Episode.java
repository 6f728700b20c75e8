/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two bound services, an audio player and an audio cache. onStart loads the playlist, shows the
 * requested track, binds both services and registers three local broadcast receivers; onStop saves
 * the cache, unbinds both and unregisters the receivers. User actions on the play and pause
 * buttons, the options and context menus and the seek bar either call a bound service object
 * directly or send it an intent through startService. The services report back through broadcasts
 * that update the seek bar, status text, download progress and menu items. The shared state is
 * playlist plus trackIndex: most helpers reach the shown episode through getCurrentFile, and
 * service updates are applied only when they match it.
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

public class Podcast38582_Episode extends AndromoActivity {
	/**
	 * Receives the audio service's broadcasts and applies them only when they concern the episode
	 * on screen. It is registered in onStart and unregistered in onStop, so it runs only while the
	 * activity is started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
								
			if ("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED".equals(action)) {
				String stateValue = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATE");
				int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps101.extra.CURRENT_ITEM");
					
				// A state change counts for this screen only when all of these hold: it comes from
				// player type 2, the playlist's current index is the shown track, and the
				// broadcast item is the playlist's current item. Any other state falls to the else
				// branch, which makes the controls look stopped.
				if (playerType == 2 && 
					playlist != null && item != null &&
					playlist.getCurrentIndex() == trackIndex &&
					item.isSameAs(playlist.getCurrentItem())) {
					// PlaybackState.valueOf throws if the STATE extra is null or is not the exact
					// name of an enum constant, so the sender must put the constant's name.
					PlaybackState playbackState = PlaybackState.valueOf(stateValue);

					updateControls(playbackState == PlaybackState.Playing);
					
					if (playbackState == PlaybackState.Playing) {
						syncSeekBar();
						startBlink();
						// resolveStatus prefers the cache's own status for the file. A downloaded
						// episode therefore keeps its cache label while it plays, and PLAYING is
						// shown only when the cache has NONE for it.
						showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused) {
						// Paused is the only state in this chain that stops the blink on the
						// elapsed time. Playing, Stopped and Preparing all start it.
						stopBlink();
						showStatus(CacheStatus.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped) {
						resetSeekBar();
						startBlink();
						showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing) {
						startBlink();
						
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(trackIndex);
							
							// Buffering is shown only for a downloadable item that is not yet
							// cached, or when the cache service is not bound. A cached file or a
							// non-downloadable stream keeps the status set earlier.
							if ((currentItem != null) &&
								currentItem.isDownloadable() &&
								((audioCacheService == null) || (!audioCacheService.isInCache(currentItem.uri)))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					
					if (playbackState == PlaybackState.Playing) {
						updateMenuVisibility();
					}
				}
				else {
					// A state from another player, another track or another item leaves this
					// screen looking stopped: the bar is at zero, the play button is shown and the
					// time blinks.
					resetSeekBar();
					updateControls(false);
					startBlink();
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED".equals(action)) {
				String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
				
				// isCurrentFile rejects null and empty names. A position for another file, or one
				// arriving while no item is shown and getCurrentFile returns "", is ignored.
				if (isCurrentFile(filename)) {
					int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_POSITION", 0);
					
					if (getSeekBar() != null) {
						// Positions are in milliseconds. This matches the seek bar max, which is
						// set from the service duration in syncSeekBar or from item.duration *
						// 1000 in showTrack.
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					
					if (audioCacheService != null) {
						// Saving the position as the file's cache index lets restoreProgress and
						// syncSeekBar put the bar back at this point when the episode is shown
						// again while the service is on another track.
						audioCacheService.setIndex(filename, seekPosition);
					}
				}
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// The now-playing text is not shown on this screen.
			}
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED".equals(action)) {
				// -1 is the value when the extra is missing. showTrack is called only for an index
				// different from the one already shown, so a repeated TRACK_CHANGED does not
				// redraw the screen.
				int currentTrack = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", -1);
				
				if (currentTrack != trackIndex) {
					showTrack(currentTrack);
				}
			}	
			else if ("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the audio service is bound. After onStop has
				// nulled audioService the broadcast changes nothing.
				if (audioService != null) {
					showStatus(CacheStatus.ERROR);
				}
			}
		}
	};
	
	/**
	 * Follows the cache service's broadcasts for the shown episode's file, keeping the status
	 * text, the download progress bar and the download, cancel and delete menu items in step with
	 * the cache.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED".equals(action)) {
    			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILENAME");
    			
    			if (filename != null) {
    				// Only these two names trigger a menu refresh. They are the files passed to
    				// setCurrentFile and preloadFile in the cache connection and in onStart.
    				if (filename.equals("audio_cache.dat") ||
    					filename.equals("Podcast38582_cache.dat")) {
    					updateCacheMenus();
    				}
    			}
    		}
    		else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING".equals(action)) {
    			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
    			
    			// This check, repeated in each branch below, rejects null, empty and other-episode
    			// URIs, so events for other downloads leave this screen untouched.
    			if ((fromUri != null) && 	
    				(fromUri.length() > 0) &&
    				fromUri.equals(getCurrentFile())) {
    				updateCacheMenus();
    			}
    		}
    		else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				 "com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
    			
    			if ((fromUri != null) && 	
    				(fromUri.length() > 0) &&
    				fromUri.equals(getCurrentFile())) {
    				hideDownloadProgress();
    				updateCacheMenus();
    				showStatus(CacheStatus.DOWNLOADED);
    				
    				if ((audioCacheService != null) && (playlist != null)) {
    					// A position of -1 means the player is not playing or paused on this track.
    					// Then only the status is written, and any stored position is left as it is.
    					int position = (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) ?
    						audioService.getPosition() : -1;
    					
    					if (position != -1) {
    						audioCacheService.setIndexAndStatus(fromUri, position, CacheStatus.DOWNLOADED);
    					}
    					else {
    						audioCacheService.setStatus(fromUri, CacheStatus.DOWNLOADED);
    					}
    				}
    			}
    		}
    		else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
    			
    			if ((fromUri != null) && 	
    				(fromUri.length() > 0) &&
    				fromUri.equals(getCurrentFile())) {
    				// The deleted message is shown right away. The delayed task below replaces it
    				// after 4500 ms with the playback status, or with the cache status when
    				// nothing is playing or paused.
    				setStatusMessage(context.getString(R.string.status_deleted));
    				
    				if (handler != null) {
	    	    		handler.postDelayed(new Runnable() {
	        	        	@Override 
	        	        	public void run() {
	        	        		// The services are read again when the task runs rather than
	        	        		// captured now, because onStop may have unbound and nulled them
	        	        		// during the 4.5 s wait.
	        	        		if (audioService != null) {
	        	        			if (audioService.isPlaying()) {
	        	        				showStatus(CacheStatus.PLAYING);
	        	        			}
	        	        			else if (audioService.isPaused()) {
	        	        				showStatus(CacheStatus.PAUSED);
	        	        			}
	        	        			else {
	        	        				// When the service is neither playing nor paused, the
	        	        				// cache status of the current file is shown. With no cache
	        	        				// service bound, the deleted message stays.
	        	        				if (audioCacheService != null) {
		        	        				showStatus(audioCacheService.getStatus(getCurrentFile()));
	        	        				}
	        	        			}
	        	        		}
	        	        		else {
	        	        			if (audioCacheService != null) {
	        	        				showStatus(audioCacheService.getStatus(getCurrentFile()));
	        	        			}
	        	        		}
	        	        		
	        	        		// The menus are refreshed after the delay as well, so Delete
	        	        		// disappears and Download reappears once the new status is shown.
	        	        		updateCacheMenus();
	        	        	}
	    	    		}, 4500);
    				}
    				
    				Toast.makeText(Podcast38582_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
    			}
    		}
    		else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
    			
    			if ((fromUri != null) && 	
    				(fromUri.length() > 0) &&
    				fromUri.equals(getCurrentFile())) {
    				// A cancelled download shows CANCELLED, and canDownload accepts that status,
    				// so the download menu item can come back.
    				showStatus(CacheStatus.CANCELLED);
    				updateCacheMenus();
    			}
    		}
    		else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
    			
    			if ((fromUri != null) && 	
    				(fromUri.length() > 0) &&
    				fromUri.equals(getCurrentFile())) {
    				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    
    		        // A non-empty error text from the cache is inserted into the error_message
    		        // format. Without one, the generic ERROR label is shown.
    		        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
    		        }
    		        else {
    		        	showStatus(CacheStatus.ERROR);
    		        }
                    
                    updateCacheMenus();
    			}
    		}
    		else if ("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    			String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FILE");
    			
    			// STATUS_CHANGE names the file in the FILE extra, not FROM_URI, and it passes
    			// through the same null, empty and current-file checks.
    			if ((filename != null) && (filename.length() > 0) &&
    				filename.equals(getCurrentFile())) {
	    			String statusValue = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.STATUS");
	    			
	    			if (statusValue != null) {
		    			// valueOf throws for a name that is not a CacheStatus constant. A null
		    			// STATUS extra is already skipped by the check above.
		    			CacheStatus status = CacheStatus.valueOf(statusValue);
						
						showStatus(status);
		                updateCacheMenus();
	    			}
    			}
    		}
		}
	};
	
	/**
	 * Shows download progress for the shown episode from the file downloader's broadcasts, using
	 * the status text and the download_progress bar.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		
    		if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS".equals(action)) {
    			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
    			
    			if ((fromUri != null) && 	
    				(fromUri.length() > 0) &&
    				fromUri.equals(getCurrentFile())) {
    				long progressBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES", 0);
    		        long totalBytes = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES", 0);
    		        
    		        // With a known total, the status shows bytes of total and the bar is sized in
    		        // units from TimeFormatter.toProgressUnits. With a total of 0 or less, only
    		        // the bytes received so far are shown and the bar is not touched.
    		        if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(
                        	context,
                        	progressBytes, 
                        	totalBytes, 
                        	context.getString(R.string.downloading_x_of_y_bytesize)));
                        
                        int progressUnits = TimeFormatter.toProgressUnits(progressBytes);
                        int maxUnits = TimeFormatter.toProgressUnits(totalBytes);

                        if (downloadProgress == null) {
                            // The bar is looked up lazily and cached. If the layout has no
                            // download_progress view, the broadcast still updates the text and the
                            // menus.
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        		                    		
                        if (downloadProgress != null) {
                        	downloadProgress.setMax(maxUnits);
                        	downloadProgress.setProgress(progressUnits);
                        	// The bar hides itself once progress units reach max units, so a
                        	// finished download does not leave a full bar on screen before
                        	// DOWNLOADED arrives.
                        	downloadProgress.setVisibility(
                        		(progressUnits < maxUnits) ? View.VISIBLE : View.GONE);
                        }
                    }
                    else {
    		        	setStatusMessage(TimeFormatter.formatSize(
                            context, 
                            progressBytes,
                            context.getString(R.string.downloading_x_bytesize)));
    		        }
    		        
    		        updateCacheMenus();
    			}
    		}
    		else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED".equals(action)) {
    			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
    			
    			if ((fromUri != null) && 	
    				(fromUri.length() > 0) &&
    				fromUri.equals(getCurrentFile())) {
    				// On cancel, the bar is hidden and the menus are refreshed, as in the cache's
    				// DOWNLOADED handler.
    				showStatus(CacheStatus.CANCELLED);
    				hideDownloadProgress();
    				updateCacheMenus();
    			}
    		}
    		else if ("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR".equals(action)) {
    			String fromUri = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI");
    			
    			if ((fromUri != null) && (fromUri.length() > 0) &&
    				fromUri.equals(getCurrentFile())) {
    				String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE");
                    
    		        // As in the cache receiver, a non-empty error text from the downloader is
    		        // shown in the error_message format; otherwise the ERROR label is used.
    		        if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
    		        }
    		        else {
    		        	showStatus(CacheStatus.ERROR);
    		        }
    		        
    		        hideDownloadProgress();
					updateCacheMenus();
    			}
    		}
		}
	};
	
	/**
	 * Plays the shown episode in the mode read from preferences in onStart and logs a Play
	 * analytics event. It is set on the play button in onCreate, and on the buttons container by
	 * updateControls while nothing plays.
	 */
	private final class PlayClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View source) {
			playEpisode(playbackMode);
			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast38582");
		}
	};
	
	/**
	 * Pauses only when the service is on this playlist and track, because pausePlayback checks
	 * that. It is set on the pause button and, while playing, on the buttons container.
	 */
	private final class PauseClickListener implements android.view.View.OnClickListener {
		@Override
		public void onClick(View source) {
			pausePlayback();
		}
	};
	
	/**
	 * Static, so one value gates the download items for every instance. onPrepareOptionsMenu and
	 * onCreateContextMenu read it, and nothing shown here changes it.
	 */
	private static boolean downloadsAllowed = true;
    
    /**
     * One checker is shared by all instances. isParentReachable uses it with the "material" key to
     * decide whether the parent screen can be navigated to.
     */
    private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();
	
    @Override
    protected boolean getHandleCustomWindowColor() {
    	return false;
    }
    
    @Override
    protected boolean isToolbarEnabled() {
    	return true;
    }
    
    @Override
    protected boolean isDetailActivity() {
		return true;
	}
    
    @Override
    protected boolean isParentReachable() {
    	return navigationChecker.isReachable(this, "material"); 
    }
    
    @Override
    public String[] getParentClassNamesArray() {
    	// The parent class names come from the activity_000_classes string array resource.
    	return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast38582_activity_title);
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }
    
    /**
     * Set only by the two service connections, and nulled on disconnect and in onStop. Every use
     * is null-checked, because clicks and broadcasts can arrive before binding completes or after
     * onStop.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
       
    /**
     * Local broadcasts stay inside the app process. The three receivers below are registered with
     * this manager in onStart and unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Each receiver field is non-null exactly while its receiver is registered. onStart creates
     * and registers one only when its field is null, and onStop unregisters it and nulls the
     * field, so repeated starts never register twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * These views are looked up lazily by the helpers that use them. onStop clears statusView and
     * seekBar so the next start looks them up again.
     */
    private ProgressBar downloadProgress;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView statusView;
    
    /**
     * Set when bindService is called for the audio service, before the connection arrives. This
     * stops onStart from binding a second time, and lets onStop unbind even if onServiceConnected
     * never ran.
     */
    private boolean audioServiceBindRequested;
    /**
     * Plays the same role for the cache service. It is set when onStart starts and binds the cache
     * service, and cleared in onStop after unbinding.
     */
    private boolean audioCacheStarted;
    
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    
    /**
     * The options menu items are captured in onCreateOptionsMenu. They stay null until the menu is
     * first created, and every method that updates them checks for that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    /**
     * The playlist being browsed. It comes from Podcast38582_PlaylistManager, or from the service
     * once it connects and holds the same list, so both sides then share one instance.
     */
    private Playlist playlist;
    
    /**
     * -1 means not set yet. onCreate fills it from AppUtils.getActivityIndex, and showTrack passes
     * it to AppUtils.getActivityName to build the analytics category.
     */
    int accentColor = -1;
    private int toolbarColor;
    /**
     * Colour for the play and pause icons and the five info texts. applyToolbarColor replaces it
     * with the given colour or the toolbar theme's text colour, and this starting value stays when
     * neither is available.
     */
    private int controlColor = -536870913;
    /**
     * Index in playlist of the shown episode; -1 means none yet. showTrack changes it only when
     * the playlist returns an item for the new index, and onSaveInstanceState stores it under
     * "Track".
     */
    private int trackIndex = -1;

    /**
     * When true, onCreateOptionsMenu forces the share item into the toolbar with its icon. When
     * false, it removes the share item.
     */
    private boolean shareVisible = true;
    private boolean audioServiceBound;
    private boolean audioCacheBound;
    /**
     * The blink phase. Each BlinkTimer tick shows the current time when this is true and hides it
     * when false, then flips it, so the time shows on alternate ticks.
     */
    private boolean blinkVisible;
    
    /**
     * The default mode until onStart reads PodcastPreferences.getDefaultPlayMode. In playEpisode,
     * STREAM plays an uncached file over the network, and any other mode downloads it first.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    
    /**
     * Created with the activity on the main thread, so posted tasks run there. It is used for the
     * delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
        
    private Podcast38582_Episode.PlayClickListener playClickListener = new Podcast38582_Episode.PlayClickListener();
    private Podcast38582_Episode.PauseClickListener pauseClickListener = new Podcast38582_Episode.PauseClickListener();
	
	/**
	 * Looks the seek bar up once and caches it. Callers check the result for null and then use the
	 * seekBar field directly.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		
		return seekBar;
	}
	
	/**
	 * Uses the cache's status for filename unless the cache has none. Example: the cache says
	 * DOWNLOADED and newStatus is PLAYING, so DOWNLOADED is returned. With no cache service bound,
	 * or with NONE in the cache, newStatus is returned.
	 */
	private CacheStatus resolveStatus(String filename, CacheStatus newStatus) {
		CacheStatus status = (audioCacheService != null) ?
			audioCacheService.getStatus(filename) : 
			CacheStatus.NONE;
		
		return (status != CacheStatus.NONE) ? status : newStatus;
	}
	
	private void applyToolbarColor(int color) {
		// -1 asks for the toolbar theme's text colour. If the theme has no toolbar_theme
		// attribute, controlColor keeps its earlier value and that value is applied below.
		if (color == -1) {
			int resourceId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			
			if (resourceId != 0) {
				color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resourceId));
				
				controlColor = color;
			}
		}
		else {
			controlColor = color;
		}
		
		// Each view is optional in the layout. Missing ones are skipped, so the same code works
		// for layouts with fewer controls.
		ImageView buttonView = (ImageView)findViewById(R.id.play);
		
		if (buttonView != null) {
			// SRC_IN keeps the icon's shape and replaces its colour with controlColor.
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		buttonView = (ImageView)findViewById(R.id.pause);
		
		if (buttonView != null) {
			buttonView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = (TextView)findViewById(R.id.time_current);
		
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		
		textView = (TextView)findViewById(R.id.status_text);
		
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		
		textView = (TextView)findViewById(R.id.time_total);
		
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		
		textView = (TextView)findViewById(R.id.track_text);
		
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
		
		textView = (TextView)findViewById(R.id.date_text);
		
		if (textView != null) {
			textView.setTextColor(controlColor);
		}
	}
	
	/**
	 * Starts the audio service so it keeps running after unbinding, then binds it if it is not
	 * bound yet. When it is already bound, the seek bar is synced at once; otherwise
	 * onServiceConnected syncs it on arrival.
	 */
	private void startPlayback(Intent intent) {
		startService(intent);
		
		if (!audioServiceBound) {
			audioServiceBindRequested = true;
    		
    		bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			syncSeekBar();
		}
	}
	
	/**
	 * Adds the item only when the menu has no item with that id, so each id appears at most once.
	 * Group and order are both 0.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		MenuItem downloadMenu = menu.findItem(id);
	    
	    if (downloadMenu == null) {
	    	menu.add(0, id, 0, titleId);
	    }
	}
	
	/**
	 * Shows a cache or playback status label in the status text. STOPPED and READY clear the text
	 * instead of showing a label.
	 */
	private void showStatus(CacheStatus status) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
	    
		if (statusView != null) {
			if ((status == CacheStatus.STOPPED) || (status == CacheStatus.READY)) {
				statusView.setText("");
			}
			else {
				statusView.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Starts the shown episode with the chosen mode. Local files and live streams play at once. A
	 * downloadable file plays from the cache if it is there, streams in STREAM mode, and otherwise
	 * starts a download. Each play path saves the seek position as the cache index before sending
	 * PLAY.
	 */
	private void playEpisode(PlaybackMode playbackMode) {
		// Nothing happens without a playlist, or when the playlist rejects trackIndex, for example
		// -1 before any track is shown.
		if (!((playlist != null) && playlist.isValidIndex(trackIndex))) {
			return;
		}
		
		// The bound service receives this playlist before the PLAY intent, so TRACK_INDEX refers
		// to it. If the service is not bound yet, onServiceConnected may hand it the playlist
		// instead.
		if ( audioService != null) {
    		audioService.setPlaylist(playlist);
    		audioService.playerType = 2;
    		audioService.setAutoPlay(true);
		}
    	
		AudioItem item = playlist.getItem(trackIndex);
		
		if (item != null) {
	    	// Local files and live streams need no cache, so they play at once even when the cache
	    	// service is not bound.
	    	if (item.isLocalFile() || item.isLiveStream()) {
	    		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
	    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
	    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
	    		
	    		// The bar's current position becomes the start point. Example: a bar at 65000
	    		// sends SEEK_TO 65000 and stores 65000 as the file's cache index.
	    		int seekPosition = getSeekPosition();
	    		
	    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
	    		
	    		if (audioCacheService != null) {
	    			audioCacheService.setIndex(item.uri, seekPosition);
	    		}
	    		
	    		showStatus(CacheStatus.PLAYING);
				
				startPlayback(intent);
	    	}
	    	else if (!item.isLiveStream() && item.isDownloadable()) {
				// Past this point the file needs the cache to play. Without a bound cache service
				// the user gets a toast and nothing starts.
				if (audioCacheService == null) {
		    		Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
		    		
		    		return;
				}
				
	    		if (audioCacheService.isInCache(item.uri))
	    		{
	    			Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
		    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
		    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
		    		
		    		int seekPosition = getSeekPosition();
		    		
		    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
		    		
		    		audioCacheService.setIndex(item.uri, seekPosition);
		    		
		    		// Shows STREAMING when the service is already on this file and reports
		    		// streaming; otherwise it shows PLAYING, since the file is in the cache.
		    		showStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && 
		    			audioService.isStreaming() ? CacheStatus.STREAMING : CacheStatus.PLAYING);
					
					startPlayback(intent);
	    		}
	    		else {
					if (playbackMode == PlaybackMode.STREAM) {
						Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.TRACK_INDEX", trackIndex);
			    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			    		
			    		int seekPosition = getSeekPosition();
			    		
			    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.SEEK_TO", seekPosition);
			    		
			    		audioCacheService.setIndex(item.uri, seekPosition);
			    		
			    		// For a file not in the cache, this shows PLAYING only when the service is
			    		// on this file and playing from the cache; otherwise it shows STREAMING.
			    		showStatus((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && 
		    				audioService.isPlayingFromCache() ? CacheStatus.PLAYING : CacheStatus.STREAMING);
						
						startPlayback(intent);
					}
					else if (canDownload(item.uri)) {
						String filename = item.uri;
						
						if ((filename != null) && (filename.length() > 0)) {
							if (StorageUtils.isExternalStorageAvailable()) {
								audioCacheService.setIndex(item.uri, getSeekPosition());
								
						    	// The seek position is stored before the download starts. A false
						    	// result from download means it did not start, and a toast says
						    	// so.
						    	boolean started = audioCacheService.download(filename, true);
						    	
						    	if (!started) {
						    		Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						    	}
							}
							else {
								Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
							}
						}
					}
	    		}
	    	}
		}
	}
	
	/**
	 * Swaps the visibility of the play and pause buttons, and points the buttons container at the
	 * matching listener so tapping the area acts like the visible button.
	 */
	private void updateControls(boolean playing) {
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		
		if (buttonsView != null) {
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		
		if (playButton != null) {
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		
		if (pauseButton != null) {
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}
	
	/**
	 * Example: CANCELLED, ERROR or NONE returns true, while QUEUED, DOWNLOADING, DOWNLOADED or
	 * PLAYING returns false. Without a cache service the answer is always false.
	 */
	private boolean canDownload(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(filename);
		
		return (status != CacheStatus.QUEUED) &&
			(status != CacheStatus.DOWNLOADING) &&
			(status != CacheStatus.DOWNLOADED) &&
			(status != CacheStatus.PLAYING);
	}
	
	/**
	 * Fills the screen for one playlist item: title, track position, date, description, status,
	 * total time, saved progress, menus and controls. It then applies the service's current
	 * playback state and logs a Show Track event.
	 */
	private void showTrack(int trackIndex) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				// trackIndex changes only when getItem returns an item, so a null result leaves
				// the previous episode shown and nothing else is touched.
				this.trackIndex = trackIndex;
				
				String showTitle = item.title;
				String text = item.description;
				String track = "";
				String date = "";
				
				if ((item.date != null) && (item.date.length() > 0)) {
					// A parseable date is shown relative to now, abbreviated and rounded to
					// minutes. An unparseable date is shown as its raw string, and an empty or
					// null one hides the date view.
					Date parsedDate = DateParser.parse(item.date);
		        	Date now = new Date();

		        	if (parsedDate != null) {
		        		date = DateUtils.getRelativeTimeSpanString(
		    				parsedDate.getTime(), 
		    				now.getTime(), 
		    				DateUtils.MINUTE_IN_MILLIS, 
		    				DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
		        	}
		        	else {
		        		date = item.date;
		        	}
				}
			    
			    TextView titleText = (TextView)findViewById(R.id.title_text);
			    
			    if (titleText != null) {
			    	titleText.setText(showTitle);
			    }
	        	
	        	TextView trackText = (TextView)findViewById(R.id.track_text);
	        	
			    if ((this.trackIndex != -1) && (playlist != null)) {
			    	// The track text is 1-based. Index 0 in a 12-item playlist passes 1 and 12 to
			    	// the x_of_y format.
			    	track = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			    	
			    	if (trackText != null) {
				    	trackText.setText(track);
				    	trackText.setVisibility(View.VISIBLE);
			    	}
			    }
			    else {
			    	if (trackText != null) {
			    		trackText.setVisibility(View.GONE);
			    	}
			    }
			    
				TextView dateText = (TextView)findViewById(R.id.date_text);
	        	
			    if (date != null && date.length() > 0) {
			    	if (dateText != null) {
				    	dateText.setText(date);
				    	dateText.setVisibility(View.VISIBLE);
			    	}
			    }
			    else {
			    	if (dateText != null) {
			    		dateText.setVisibility(View.GONE);
			    	}
			    }
			    
				TextView descView = (TextView)findViewById(R.id.description_text);

				if (descView != null) {
					descView.setText((text == null) ? getString(R.string.no_description) : text);
				}
				
				// artistText is always empty here, so the else branch runs and hides the artist
				// heading, line and text.
				String artistText = "";
				TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistText2 = (TextView)findViewById(R.id.artist_text);

				if (artistText.length() > 0) {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.VISIBLE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					
					if (artistText2 != null) {
						artistText2.setText(artistText);
						artistText2.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingText != null) {
						artistHeadingText.setVisibility(View.GONE);
					}
					
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					
					if (artistText2 != null) {
						artistText2.setVisibility(View.GONE);
					}
				}
				
				String filename = item.uri;
				CacheStatus status = CacheStatus.NONE;
				
				// refreshStatus shows the cache status first. The playback-state block below may
				// replace it when the service is bound.
				refreshStatus(filename);
				
				status = (audioCacheService != null) ?
					audioCacheService.getStatus(filename) : 
					CacheStatus.NONE;
					
				// The progress bar stays only while the shown file is DOWNLOADING, so moving to
				// another track hides a bar left from the previous file.
				if (status != CacheStatus.DOWNLOADING) {
			        hideDownloadProgress();
			    }
				
				// item.duration is in seconds and the bar works in milliseconds. Example: 1800 s
				// sets the bar max to 1800000. With a duration of 0 or less, the max and total
				// time keep their earlier values.
				if (item.duration > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.duration));
					
					if (getSeekBar() != null) {
						seekBar.setMax(item.duration * 1000);
					}
				}
				
				// Moves the bar to the file's saved cache index when it is above 0. syncSeekBar,
				// called below for a playing service, overrides it with the live position.
				restoreProgress(item.uri);
				
				updateMenuVisibility();
		        updateCacheMenus();
		        					
				// Mirrors the STATE_CHANGED handling, so a newly shown track reflects the bound
				// service's current state without waiting for a broadcast.
				if (audioService != null) {
					updateControls(audioService.isPlaying());
					
					PlaybackState s = audioService.getState();
					
					if (s == PlaybackState.Playing) { 
						syncSeekBar();
                        startBlink();
                        showStatus(resolveStatus(getCurrentFile(), CacheStatus.PLAYING));
					} else if (s == PlaybackState.Paused) {
						stopBlink();
						showStatus(CacheStatus.PAUSED);
					} else if (s == PlaybackState.Stopped) {
			        	resetSeekBar();
			        	startBlink();
			        	showStatus(resolveStatus(getCurrentFile(), CacheStatus.STOPPED));
			        } else if (s == PlaybackState.Preparing) {
			        	startBlink();
						
						if (playlist != null) {
							AudioItem currentItem = playlist.getItem(this.trackIndex);
							
							if ((currentItem != null) &&
								currentItem.isDownloadable() &&
								((audioCacheService == null) || (!audioCacheService.isInCache(currentItem.uri)))) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
			        }
				}
		    	
				getActivityTitleForAnalytics();
				
				// The analytics category embeds the activity name found from accentColor, and the
				// label is the episode title.
				Analytics.logEvent(
			    	"Podcast (" + AppUtils.getActivityName(this, accentColor) + ")",
					"Show Track", showTitle);
			}
		}
	}
	
	/**
	 * True when the bound service holds this playlist, whatever track it is on.
	 * isCurrentTrackPlaying also requires the service's index to equal trackIndex. Neither checks
	 * whether audio is actually playing.
	 */
	private boolean isPlaylistPlaying() {
		return 
			(audioService != null) && 
			(playlist != null) && 
			playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * True while the file waits in the queue or is downloading. onPrepareOptionsMenu and the
	 * context menu use it to offer Cancel.
	 */
	private boolean isQueued(String filename) {
		if (audioCacheService == null) {
			return false;
		}
		
		CacheStatus status = audioCacheService.getStatus(filename);
		
		return (status == CacheStatus.QUEUED) || (status == CacheStatus.DOWNLOADING);
	}
	
	private boolean isCurrentTrackPlaying() {
		return 
			(audioService != null) && 
			(playlist != null) && 
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			(audioService.currentIndex == trackIndex);
	}
	
	/**
	 * An empty name never matches, because getCurrentFile returns "" when no item is shown and the
	 * length check rejects "" first.
	 */
	private boolean isCurrentFile(String filename) {
		return 
			(filename != null) && 
			(filename.length() > 0) && 
			filename.equals(getCurrentFile());
	}
	
	/**
	 * Acts only when the service is on this playlist and track. The cache marks the file PAUSED,
	 * and then PAUSE is sent as a started-service intent rather than a call on the bound service.
	 */
	private void pausePlayback() {
		if (!((audioService != null) && 
			  (playlist != null) &&
			  playlist.isSamePlaylist(audioService.getPlaylist()) &&
			  (audioService.currentIndex == trackIndex))) {
	    	return;
	    }
	    
	    if (audioCacheService != null) {
	    	audioCacheService.setStatus(getCurrentFile(), CacheStatus.PAUSED);
	    }
	    
	    Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
	    
	    startService(intent);
	}
	
	private void setStatusMessage(String message) {
		if (statusView == null) {
			statusView = (TextView)findViewById(R.id.status_text);
		}
		
		if (statusView != null) {
			statusView.setText(message);
		}
	}
	
	/**
	 * Returns the bar position in milliseconds, or 0 when the layout has no seek bar.
	 */
	private int getSeekPosition() {
		return (getSeekBar() != null) ? seekBar.getProgress() : 0;
	}
	
	private void refreshStatus(String filename) {
		if (audioCacheService != null) {
			showStatus(audioCacheService.getStatus(filename));
		}
	}
	
	/**
	 * Returns the shown item's uri. This uri is the key for every cache lookup. Returns "" when
	 * there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFile() {
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			
			if (item != null) {
				return item.uri;
			}
		}
		
		return "";
	}
	
	/**
	 * An index of 0 or less means no saved position, and the bar and time are then left as they
	 * were.
	 */
	private void restoreProgress(String filename) {
		if (audioCacheService != null) {
			int index = audioCacheService.getIndex(filename);
			
			if (index > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(index);
					
					setCurrentTime(TimeFormatter.formatMillis(index));
				}
			}
		}
	}
	
	/**
	 * Hides the download bar, looking it up first if needed. It is called when a download ends or
	 * when another file is shown.
	 */
	private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
        }
        		                    		
        if (downloadProgress != null) {
        	downloadProgress.setVisibility(View.GONE);
        }
	}
	
	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}
	
	/**
	 * The go-to-track item is visible when the service is bound, a track is shown, the service
	 * holds this playlist, and the playlist's current index is not the shown one. The options menu
	 * is invalidated only when that visibility changes.
	 */
	private void updateMenuVisibility() {
    	if (gotoTrackItem != null) {
	    	boolean visible = gotoTrackItem.isVisible();
	    	boolean newValue;
	    	
	    	newValue = 
	    		(audioService != null) &&
	    		(trackIndex != -1) &&
	    		this.isPlaylistPlaying() &&
	    		!((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
	    	
	    	if (visible != newValue) {
	    		gotoTrackItem.setVisible(newValue);
	    		supportInvalidateOptionsMenu();
	    	}
    	}
    }
	
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}
	
	/**
	 * Recomputes the download, cancel and delete items from the cache state of the shown file, and
	 * invalidates the options menu once, only when something changed.
	 */
	private void updateCacheMenus() {
		boolean changed = false;
		
		if ((audioCacheService != null) && (playlist != null)) {
			String filename = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			boolean newValue;
			
			// A file can be cached only when it is downloadable and not already in the cache.
			// Download and Cancel both depend on this.
			boolean cacheable = (item != null) &&
				item.isDownloadable() &&
				(!audioCacheService.isInCache(filename));
			
			if (downloadItem != null) {
				newValue = cacheable && canDownload(filename);
		    	boolean visible = downloadItem.isVisible();
		    	
		    	if (visible != newValue) {
		    		downloadItem.setVisible(newValue);
		    		changed = true;
		    	}
			}
			
			if (cancelDownloadItem != null) {
		    	boolean visible = cancelDownloadItem.isVisible();
		    	
		    	// Cancel shows here only while the cache reports DOWNLOADING. onPrepareOptionsMenu
		    	// uses isQueued, which also includes QUEUED.
		    	newValue = cacheable && 
		    		(audioCacheService != null) && 
		    		(audioCacheService.getStatus(filename) == CacheStatus.DOWNLOADING);
		    	
		    	if (visible != newValue) {
		    		cancelDownloadItem.setVisible(newValue);
		    		changed = true;
		    	}
			}
			
			if (deleteItem != null) {
		    	boolean visible = deleteItem.isVisible();
		    	
				// Delete shows only for a downloadable item whose file is in the cache.
				newValue = (item != null) && item.isDownloadable() &&
		    		audioCacheService.isInCache(getCurrentFile());
		    	
		    	if (visible != newValue) {
		    		deleteItem.setVisible(newValue);
		    		changed = true;
		    	}
			}
		}
		else {
			// Without a cache service or a playlist, all three cache items are hidden.
			if ((downloadItem != null) && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				changed = true;
			}
			
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			
			if ((deleteItem != null) && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				changed = true;
			}
		}
		
		// Invalidating only on change avoids rebuilding the menu on every progress broadcast.
		if (changed) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Moves the bar to the start and shows "0:00". It is used for the Stopped state and for states
	 * that belong to another track.
	 */
	private void resetSeekBar() {
    	if (getSeekBar() != null) {
    		seekBar.setProgress(0);
    	}
    	
    	setCurrentTime("0:00");
    }
	
	/**
	 * Brings the bar, the times and the controls in line with the bound service. For the service's
	 * own prepared track it uses the live duration and position; otherwise it uses the cache's
	 * saved index. It also installs the drag listener that seeks and saves positions.
	 */
	private void syncSeekBar() {
    	// The bar is looked up afresh on every call. The method ends early when the layout lacks a
    	// bar or the service is not bound, and onServiceConnected calls it again once the service
    	// is bound.
    	seekBar = (SeekBar)findViewById(R.id.seekbar);
		
		if (seekBar == null || audioService == null) {
			return;
		}
		
		boolean playlistsIdentical = ((playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
		boolean trackIdentical = playlistsIdentical && (audioService.currentIndex == trackIndex);
        
    	// Live values are used only when the service has prepared media and is on this playlist
    	// and track. Otherwise the service's duration and position belong to something else.
    	if (audioService.isPrepared() && trackIdentical) {
    		seekBar.setMax(audioService.getDuration());
    		
    		int position = audioService.getPosition();
    		
    		if (position > 0) {
    			seekBar.setProgress(position);
    			
    			setCurrentTime(TimeFormatter.formatMillis(position));
    		}
    		else {
    			seekBar.setProgress(0);
    			
    			setCurrentTime("0:00");
    		}
    		
    		int duration = audioService.getDuration();
    		
    		if (duration > 0) {
    			setTotalTime(TimeFormatter.formatMillis(duration));
    		}
    		else {
    			setTotalTime("0:00");
    		}
    		
    		// Starts the one-second position loop only while playing. positionUpdater reposts
    		// itself as long as playback continues.
    		if (audioService.isPlaying()) {
    			seekBar.postDelayed(positionUpdater, 1000);
    		}
        }
    	else {
    		// The service is on another track or is not prepared, so the bar shows the file's
    		// saved cache index, or 0 when none is saved or the cache is not bound.
    		AudioItem currentItem = (playlist != null) ? playlist.getItem(trackIndex) : null;
    		
    		if ((audioCacheService != null) && (currentItem != null)) {
    			int position = audioCacheService.getIndex(currentItem.uri);
    			
        		if (position > 0) {
        			seekBar.setProgress(position);
        			
        			setCurrentTime(TimeFormatter.formatMillis(position));
        		}
        		else {
        			seekBar.setProgress(0);
        			
        			setCurrentTime("0:00");
        		}
    		}
    		else {
    			seekBar.setProgress(0);
    		}
    	}
        
        // The listener is replaced on each sync. Only onProgressChanged does any work.
        seekBar.setOnSeekBarChangeListener(
        	new SeekBar.OnSeekBarChangeListener() {
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar) {
	            }
	            
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar) {
	            }
	            
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            	// Only drags by the user are handled, so setProgress calls from this class
	            	// never seek the player back. The player seeks only when it is on this
	            	// playlist and track, but the new position is always saved for the shown file.
	            	if (fromUser && (audioService != null)) {
	            		boolean trackIdentical = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	            		
	            		if (trackIdentical && audioService.currentIndex == trackIndex) {
		                	audioService.seekTo(progress);
	            		}
	            		
	                	setCurrentTime(TimeFormatter.formatMillis(progress));
	                	
	                	if (audioCacheService != null) {
	                		audioCacheService.setIndex(getCurrentFile(), progress);
	                	}
	            	}
	            }
        	});
        
        // The pause button shows only when the service plays this exact track.
        boolean playing = audioService.isPlaying() && trackIdentical;
        
        updateControls(playing);
    }
	
	private void stopBlink() {
        // Stopping the timer leaves the time view in whichever visibility the last tick set.
        if (blinker != null) {
            blinker.stop();
        }
    }
	
	private void startBlink() {
        // Does nothing until currentTimeView has been looked up by setCurrentTime, and it forces
        // the time visible when the blink starts.
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.start();
            
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
	
	/**
	 * Each tick toggles the elapsed-time view between visible and invisible using blinkVisible,
	 * which gives the blinking time shown while stopped or preparing.
	 */
	private BlinkTimer blinker = new BlinkTimer(
		new Runnable() {
            @Override
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(
                        blinkVisible ?
                            View.VISIBLE :
                            View.INVISIBLE);

                    blinkVisible = !blinkVisible;
                }
            }
        });
	
	/**
	 * Refreshes the bar and time from the service once a second. It reposts itself only while
	 * playing, so pausing or stopping ends the loop.
	 */
	private Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
        	if ((seekBar == null) || (audioService == null)) {
        		return;
        	}
        	
            // While paused it refreshes once without reposting, because only isPlaying leads to
            // another post.
            if (audioService.isPlaying() || audioService.isPaused()) {
            	boolean playlistsIdentical = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean trackIdentical = playlistsIdentical && (audioService.currentIndex == trackIndex);
	            
	            // Positions from another playlist or track are not shown, but the loop keeps
	            // running while the service plays.
	            if (trackIdentical) {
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
	            	seekBar.postDelayed(positionUpdater, 1000);
	            }
            }
        }
	};
	
	/**
	 * Runs when the audio service binds. It stores the service and syncs the seek bar. Then it
	 * either adopts the service's playlist when this screen has none, or reconciles the two
	 * playlists and gives the service this one when that does not interrupt other playback.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	@SuppressWarnings("rawtypes")
			ServiceBinder audioService = (ServiceBinder)binder;
            
    		// The service instance is taken from the binder's serviceReference. If that yields
    		// null, the method returns without marking the service bound.
    		Podcast38582_Episode.this.audioService = (AudioService)audioService.serviceReference.get();
    		
    		if (Podcast38582_Episode.this.audioService == null)
    			return;
    		
    		audioServiceBound = true;
    		
    		syncSeekBar();
    		
    		// With no playlist yet, this screen adopts the service's playlist, but only for a
    		// non-empty list with player type 2.
    		if (playlist == null) {
    			Playlist currentList = Podcast38582_Episode.this.audioService.getPlaylist();
    			
    			if ((currentList != null) && 
    				(currentList.size() > 0) &&
    				Podcast38582_Episode.this.audioService.getPlayerType() == 2) {
    				String listClass = Podcast38582_Episode.this.getClass().getName();
    				
    				// The list must belong to this screen: its ownerClassName equals this class
    				// name, or this class name contains its ownerName.
    				if (listClass.equals(currentList.ownerClassName) || listClass.contains(currentList.ownerName)) { 
	    				playlist = currentList;
	    				
	    				showTrack(playlist.getCurrentIndex());
    				}
    			}
    		}
    		else {
				Playlist currentPlaylist = Podcast38582_Episode.this.audioService.getPlaylist();
				boolean currentPlaylistEmpty = (currentPlaylist == null) || (currentPlaylist.size() == 0);
    			
				if (!currentPlaylistEmpty) {
    				// For the same list, the service's instance is used so both sides read the
    				// same current index and state.
    				if (playlist.isSamePlaylist(currentPlaylist)) {
	    				playlist = currentPlaylist;
    				}
    				else {
    					// A different list in the service is replaced only when its state is not
    					// Preparing, Playing or Paused, so showing this screen does not cut off
    					// another playlist's playback.
    					PlaybackState currentState = currentPlaylist.state;
    					
    					if ((currentState != PlaybackState.Preparing) &&
    						(currentState != PlaybackState.Playing) &&
    						(currentState != PlaybackState.Paused)) {
				    		Podcast38582_Episode.this.audioService.setPlaylist(playlist);
				    		Podcast38582_Episode.this.audioService.playerType = 2;
    					}
    				}
    			}
				else {
					Podcast38582_Episode.this.audioService.setPlaylist(playlist);
		    		Podcast38582_Episode.this.audioService.playerType = 2;
				}
    			
    			// The menu is rebuilt, since the go-to-track and cache items depend on the service
    			// that has just become available.
    			supportInvalidateOptionsMenu();
    			
    			// When the service is paused on this track, the blink is stopped so the paused
    			// time shows steadily.
    			if ((Podcast38582_Episode.this.audioService != null) &&
    				 (playlist.getCurrentIndex() == trackIndex) &&
    				 (Podcast38582_Episode.this.audioService.state == PlaybackState.Paused)) {
    				AudioItem item = playlist.getCurrentItem();
    				
    				if ((item != null) && item.isSameAs(Podcast38582_Episode.this.audioService.getCurrentItem())) {
    					stopBlink();
    				}
    			}
    		}
        }

        // Called when the service connection is lost. It clears the bound flag and the reference
        // so later calls fall back to their null paths; audioServiceBindRequested stays set.
        @Override
        public void onServiceDisconnected(ComponentName className) {
        	Podcast38582_Episode.this.audioServiceBound = false;
        	Podcast38582_Episode.this.audioService = null;
        }
    };
	
	/**
	 * Runs when the cache service binds. It selects and preloads the cache files, shows the shown
	 * file's status, restores its saved position when the player is elsewhere, and refreshes the
	 * cache menus.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
        	@SuppressWarnings("rawtypes")
			ServiceBinder cacheService = (ServiceBinder)binder;
            
    		Podcast38582_Episode.this.audioCacheService = (AudioCacheService)cacheService.serviceReference.get();
    		Podcast38582_Episode.this.audioCacheBound = true;
    		
    		if (Podcast38582_Episode.this.audioCacheService != null) {
        		// audio_cache.dat becomes the current cache file and Podcast38582_cache.dat is
        		// preloaded. The LOADED receiver refreshes the menus when either finishes loading.
        		Podcast38582_Episode.this.audioCacheService.setCurrentFile("audio_cache.dat");
        		
    			Podcast38582_Episode.this.audioCacheService.preloadFile("Podcast38582_cache.dat");
        		
        		if (playlist != null) {
    				AudioItem item = playlist.getItem(trackIndex);
        			
        			if (item != null) {
	            		refreshStatus(item.uri);
	            		
						boolean trackIdentical = 
							   (audioService != null) && 
							   playlist.isSamePlaylist(audioService.getPlaylist()) &&
							   (audioService.currentIndex == trackIndex);  
	            		
						// The saved index is restored only when the player is not on this track.
						// For the playing track, syncSeekBar shows the live position instead.
						if (!trackIdentical) {
							restoreProgress(item.uri);
						}
        			}
        			
        			updateCacheMenus();
        		}
    		}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        	Podcast38582_Episode.this.audioCacheBound = false;
        	Podcast38582_Episode.this.audioCacheService = null;
        }
    };
                			
	@Override
	protected void setContentView() {
    	setContentView(R.layout.audio_episode_main);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        
    	broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Podcast38582_activity_title);
        
		// The episode controls are inflated into the music_controls stub. If inflation returns
		// null, the stub is hidden.
		ViewStub musicStub = (ViewStub)findViewById(R.id.music_controls);
		
		if (musicStub != null) {
			musicStub.setLayoutResource(R.layout.episode_controls);
			// NO_ID makes the inflated root keep its own id instead of taking the stub's id.
			musicStub.setInflatedId(View.NO_ID);
			
			View view = musicStub.inflate();
			
			if (view == null) {
				musicStub.setVisibility(View.GONE);
			}
		}
   	 	
   	 	if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
        
   	 	if (playButton != null) {
	        playButton.setOnClickListener(playClickListener);
	        
	        // Long-pressing a control opens the context menu built in onCreateContextMenu.
	        registerForContextMenu(playButton);
   	 	}
   	 	
   	 	if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
   	 	
   	 	if (pauseButton != null) {
   	 		pauseButton.setOnClickListener(pauseClickListener);
   	 		
   	 		registerForContextMenu(pauseButton);
   	 	}
   	 	
   	 	if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
   	 	
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
   	 	
		if (accentColor == -1) {
			accentColor = AppUtils.getActivityIndex(this, "com.E.L.I.lab.dev3939.andapps101.Podcast38582");
		}
		
		if (savedInstanceState != null) {
			// The restored index is shown by onStart, which loads the playlist and calls showTrack
			// when trackIndex is not -1.
			trackIndex = savedInstanceState.getInt("Track");
			
			if ((playlist != null) && (trackIndex != -1)) {
				showTrack(trackIndex);
			}
		}
		
        if ((playlist != null) && (trackIndex == -1)) {
        	Intent intent = getIntent();

        	if (intent != null) {
        		int index = intent.getIntExtra("TRACK_INDEX", -1);
        		
        		playlist = Podcast38582_PlaylistManager.getCurrentPlaylist();
        		
        		showTrack(index);
        	}
        }

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        
        // The hardware volume keys change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // -1 asks applyToolbarColor for the toolbar theme's text colour. onToolbarSwatchReady may
        // later apply a colour taken from the toolbar.
        applyToolbarColor(-1);
    }
    
    /**
     * Loads the playlist and shows the saved or requested track, reads the play mode, binds both
     * services once each, registers the three receivers and syncs the seek bar. onStop undoes the
     * binding and the registration.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        if (playlist == null) {
        	playlist = Podcast38582_PlaylistManager.getCurrentPlaylist();
        }
        
        if (playlist != null) {
        	if (trackIndex != -1) {
        		showTrack(trackIndex);
        	}
        	else {
	        	Intent intent = getIntent();
	
	        	if (intent != null) {
	        		int index = intent.getIntExtra("TRACK_INDEX", -1);
	        		
	        		// On a first start, TRACK_INDEX from the launching intent picks the episode;
	        		// -1 leaves the screen empty.
	        		if (index != -1) {
	        			showTrack(index);
	        		}
	        	}
	        }
        }
    	
        playbackMode = PodcastPreferences.getDefaultPlayMode(this);
        
    	// Binds only when not bound and no bind is pending. The START intent is only bound here,
    	// not started; PLAY through startPlayback also starts the service.
    	if (!(audioServiceBound || audioServiceBindRequested)) {
    		audioServiceBindRequested = true;
    		
    		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.START", null, getApplicationContext(), AudioService.class);
    		
    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.PLAYER_TYPE", 2);
			
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    	}
    	
    	// The cache service is started as well as bound, so it keeps running after onStop unbinds.
    	// BIND_IMPORTANT raises the priority of the bound service.
    	if (!audioCacheBound && !audioCacheStarted) {
    		audioCacheStarted = true;
    		
    		Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
    		
    		startService(intent);
    		
    		bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    	}
    	else if (audioCacheBound) {
    		if (audioCacheService != null) {
        		audioCacheService.setCurrentFile("audio_cache.dat");
        		
    			audioCacheService.preloadFile("Podcast38582_cache.dat");
    		}
    	}
    	
    	if (audioServiceReceiver == null) {
	    	IntentFilter f = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.broadcast.STATE_CHANGED");
	    	
	    	f.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.NOW_PLAYING_TEXT_CHANGED");
	    	f.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.POSITION_CHANGED");
	    	f.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.TRACK_CHANGED");
	    	f.addAction("com.E.L.I.lab.dev3939.andapps101.broadcast.ERROR");
	    	f.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	audioServiceReceiver = new AudioServiceReceiver();
	
	    	if (audioServiceReceiver != null) {
	    		broadcastManager.registerReceiver(audioServiceReceiver, f);
	    	}
    	}
    	
    	if (downloaderReceiver == null) {
	    	IntentFilter f = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED");
	    	
	    	f.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS");
	    	f.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED");
	    	f.addAction("com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR");
	    	f.addCategory(Intent.CATEGORY_DEFAULT);
	    	
	    	downloaderReceiver = new FileDownloaderReceiver();
	    	
	    	if (downloaderReceiver != null) {
	    		broadcastManager.registerReceiver(downloaderReceiver, f);
	    	}
    	}
        
        if (cacheReceiver == null) {
	        IntentFilter f = new IntentFilter("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADED");

	        f.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.STATUS_CHANGE");
	        f.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.LOADED");
	        f.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DOWNLOADING");
	        f.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ALREADY_IN_CACHE");
	        f.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.DELETED");
	        f.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.CANCELLED");
	        f.addAction("com.E.L.I.lab.dev3939.andapps101.AudioCache.broadcast.ERROR");
	        f.addCategory(Intent.CATEGORY_DEFAULT);

	        cacheReceiver = new AudioCacheServiceReceiver();

	        if (cacheReceiver != null) {
	        	broadcastManager.registerReceiver(cacheReceiver, f);
	        }
        }
        
        // If the audio service is not bound yet this returns early, and onServiceConnected syncs
        // again later.
        syncSeekBar();
    }
    
    /**
     * Saves the cache, unbinds whatever was bound or requested, unregisters the receivers and
     * drops the cached status and seek bar views, so that onStart rebuilds everything.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
		// saveCache runs before the unbind below, while audioCacheService still holds the bound
		// service.
		AudioCacheService.saveCache(this, audioCacheService);

        if (audioServiceBound || audioServiceBindRequested) {
            unbindService(playerConnection);

            audioServiceBound = false;
            audioServiceBindRequested = false;
            audioService = null;
        }
        
        if (audioCacheBound || audioCacheStarted) {
        	unbindService(cacheConnection);

        	audioCacheBound = false;
        	audioCacheStarted = false;
        	audioCacheService = null;
        }
        
    	if (audioServiceReceiver != null) {
        	broadcastManager.unregisterReceiver(audioServiceReceiver);
    		audioServiceReceiver = null;
    	}
    	
    	if (downloaderReceiver != null) {
    		broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}
        
        if (cacheReceiver != null) {
        	broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        
        // Views cached before the stop are dropped so the next start looks them up again.
        statusView = null;
        seekBar = null;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    public void onBackPressed() {
        // finish is called before the default back handling closes the screen.
        finish();
        
        super.onBackPressed();
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Stores the shown index under "Track", which onCreate reads back into trackIndex.
        outState.putInt("Track", trackIndex);
    }
	
	@Override
	protected void onPause() {
        super.onPause();
    }
	
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /**
     * Reuses this screen for a new episode request. The manager's current playlist replaces the
     * held one when it exists, and a TRACK_INDEX other than -1 is shown.
     */
    @Override
    protected void onNewIntent(Intent intent) {
    	if (intent != null) {
    		setIntent(intent);
    		
    		Playlist currentPlaylist = Podcast38582_PlaylistManager.getCurrentPlaylist();
    		
    		if (currentPlaylist != null) {
    			playlist = currentPlaylist;
    		}
    		
    		int index = intent.getIntExtra("TRACK_INDEX", -1);
    		
    		if (index != -1) {
    			showTrack(index);
    		}
    	}
    }
    
    @Override
    public void onDelayedAdLoad() {
    	super.onDelayedAdLoad();
    	
    	AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
    
    @Override
    protected void onToolbarSwatchReady(int rgbColor, int argbColor) {
    	// -1 in rgbColor leaves the backgrounds alone. The argb value still goes to
    	// applyToolbarColor, where -1 means the theme's text colour.
    	if (rgbColor != -1) {
    		toolbarColor = rgbColor;
    		
    		LinearLayout lookAheadLayout = (LinearLayout)findViewById(R.id.music_controls);
			
			if (lookAheadLayout != null) {
				lookAheadLayout.setBackgroundColor(toolbarColor);
			}
			
			lookAheadLayout = (LinearLayout)findViewById(R.id.episode_header);
			
			if (lookAheadLayout != null) {
				lookAheadLayout.setBackgroundColor(toolbarColor);
			}
    	}
    	
    	applyToolbarColor(argbColor);
    }
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
        
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		// The four items are kept for later updates from the receivers and helpers, which must
		// handle them being null until this runs.
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
       
		if (shareVisible) {
			MenuItem item = menu.findItem(R.id.share);
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
        }
		
		return super.onCreateOptionsMenu(inflater, menu, true);
    }
		
	/**
	 * Sets the go-to-track and cache items each time the menu is shown, from the current playlist,
	 * service and cache state. Cache items show only when downloadsAllowed is set and the cache
	 * service is bound.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
	
				int index = playlist.getCurrentIndex();
				
				// Example: the service holds this playlist with current index 3 while track 5 is
				// shown, so the item is visible. With index -1 or 5 it is hidden.
				gotoTrackItem.setVisible(playlistIsPlaying && (index != -1) && (index != trackIndex));
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		if (downloadsAllowed && (audioCacheService != null) && (playlist != null)) {
			String currentFile = getCurrentFile();
			AudioItem item = playlist.getItem(trackIndex);
			
			boolean addOrDeleteVisible = 
				(item != null) && 
				item.isDownloadable() &&
				(audioCacheService != null ? !audioCacheService.isInCache(currentFile) : false);
			
			if (downloadItem != null) {
				downloadItem.setVisible(addOrDeleteVisible && canDownload(currentFile));
			}
			
			if (cancelDownloadItem != null) {
				// Cancel shows for a file that is queued or downloading, provided it is
				// downloadable and not yet in the cache.
				cancelDownloadItem.setVisible(addOrDeleteVisible && isQueued(currentFile));
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible((item != null) && item.isDownloadable() && ((audioCacheService != null) && audioCacheService.isInCache(getCurrentFile())));
			}
		}
		else {
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}
        
    /**
     * Handles the toolbar actions. Share builds a text intent and falls through to startActivity
     * at the end. Every other case returns on its own, either sending a command to a service or
     * opening the preferences.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	
        switch (item.getItemId()) {
        	case R.id.share:
        		String message =  "";
        		String appName = getTitle().toString();
        		
        		if (playlist != null) {
        			AudioItem audioItem = playlist.getItem(trackIndex);
        			
        			if (audioItem != null) {
    					String name = audioItem.title;
    					String date = audioItem.date;
    					String artist = audioItem.artist;
    					String album = audioItem.album;
    					boolean hasArtist = (artist != null) && (artist.length() > 0);
    					boolean hasAlbum = (album != null) && (album.length() > 0);
    					boolean hasDate = (date != null) && (date.length() > 0);
    					
    					// Example: title T, artist A, album B and a parseable date give "T (A, B,
    					// date) uri". If only the date is set and it cannot be parsed, the text is
    					// "T () uri".
    					if (hasArtist || hasAlbum || hasDate) {
    						name += " (";
    						
    						if (hasArtist) {
    			        		name += artist;
    			        		
    			        		if (hasAlbum) {
    			        			name += ", " + album;
    			        		}
    			        		
			        			if (hasDate) {
	    							Date parsedDate = DateParser.parse(date);
	    							
	    		        			if (parsedDate != null) {
	    		        				name += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
	    		        					DateUtils.FORMAT_ABBREV_ALL |
	    			        				DateUtils.FORMAT_SHOW_DATE);
	    		        			}
	    						}
    		        		}
    						else if (hasAlbum) {
    							name += album;
    							
    		        			if (hasDate) {
	    							Date parsedDate = DateParser.parse(date);
	    							
	    		        			if (parsedDate != null) {
	    		        				name += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), 
			        		    		  	DateUtils.FORMAT_ABBREV_ALL |
				        		          	DateUtils.FORMAT_SHOW_DATE);
	    		        			}
	    						}
    						}
    						else if (hasDate) {
    							Date parsedDate = DateParser.parse(date);
	    							
	    		        		if (parsedDate != null) {	
    		        				name += DateUtils.formatDateTime(this, parsedDate.getTime(), 
			        		    		DateUtils.FORMAT_ABBREV_ALL |
				        		        DateUtils.FORMAT_SHOW_DATE);
    		        			}
    						}
    						
    						name += ")";
    					}
    					
    					name += " ";
    					
    					name += audioItem.uri;
        				
        				message = name;
        			}
        			
        			// With a playlist, the message replaces the app title as the listening_to
        			// argument. It is "" when no item is at trackIndex.
        			appName = message;
        		}
        		
        		intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, appName));
	    		
        		break;
        	case R.id.stop:
        		// STOP is sent only when the service holds this playlist, even if it is on another
        		// track.
        		if (isPlaylistPlaying()) {
		    		intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		    		
		    		startService(intent);
        		}
        		
    			return true;
        	case R.id.download:
        		// When the cache is bound, download is called directly with false; otherwise an
        		// intent starts the cache service with AUTOPLAY false.
        		if (audioCacheService != null) {
        	    	audioCacheService.download(getCurrentFile(), false);
        		}
        		else {
        			intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
            		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
            		
            		startService(intent);
        		}
        		
        		return true;
        	case R.id.cancel_download:
        		if (audioCacheService != null) {
        			audioCacheService.cancelDownload(getCurrentFile());
        		}
        		 		
        		return true;
        	case R.id.delete:
        		if (audioCacheService != null) {
        			audioCacheService.deleteCachedFile(getCurrentFile());
        		}
        		else {
        			intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
            		
            		startService(intent);
        		}
        		
        		return true;
        	case R.id.rewind:
        		// Rewinds the service's current track and saves 0 as its cache index. The bar
        		// resets only when that track is the one shown.
        		if (isPlaylistPlaying()) {
        			audioService.seekTo(0);
        			
        			if (audioCacheService != null) {
        				if (playlist != null) {
        		    		AudioItem currentItem = playlist.getCurrentItem();
        		    		
        		    		if (currentItem != null) {
        		    			audioCacheService.setIndex(currentItem.uri, 0);
        		    		}
        				}
        			}
        			
        			if ((getSeekBar() != null) &&
        				isCurrentTrackPlaying()) {
        				seekBar.setProgress(0);
        				
            			setCurrentTime("0:00");
        			}
        		}
        		
    			return true;
        	case R.id.goto_current_track:
        		if (playlist != null) {
        			// Jumps to the playlist's current track, or shows a toast when the playlist
        			// has none or is missing.
        			int index = playlist.getCurrentIndex();

	        		if (index != -1) {
	        			showTrack(index);
	        		}
	        		else {
	        			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	        		}
	        	}
	        	else {
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        	}
        		return true;
        	case R.id.preferences:
        		 intent = new Intent(this, PodcastPreferences.class);
        		 
        		 startActivity(intent);
        		 return true;
        	default:
        		return super.onOptionsItemSelected(item);
        }

        // Only the share case reaches here, by break, and it launches the ACTION_SEND intent built
        // above.
        startActivity(intent);
        return true;
    }
    
	/**
	 * Builds the long-press menu from numeric ids: 11 download and play, 12 download, 13 cancel,
	 * 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Nothing is added unless both
	 * the cache service and the playlist are available.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		if (menu == null) {
			return;
		}
		
	    menu.setHeaderTitle(R.string.audio_context_menu_title);
	    
	    if ((audioCacheService != null) && (playlist != null)) {
	    	AudioItem item = playlist.getItem(trackIndex);
			
			// For a downloadable file not yet in the cache, the menu offers the download and
			// stream choices. Any other file gets the plain play, pause and stop choices in the
			// else branch.
			if ((item != null) && item.isDownloadable() && 
				!audioCacheService.isInCache(getCurrentFile())) {
				if (downloadsAllowed && canDownload(getCurrentFile())) {
					addMenuItem(menu, 11, 
						R.string.audio_context_menu_download_and_play);
					
					addMenuItem(menu, 12, 
						R.string.audio_context_menu_download);
				}
					
				if (isQueued(getCurrentFile())) {		
					addMenuItem(menu, 13, 
						R.string.audio_context_menu_cancel_download);
				}

				CacheStatus status;
				
				// Streaming is offered only when the cache status is none of STREAMING,
				// DOWNLOADING, DOWNLOADED, PLAYING or PAUSED. The assignment inside the condition
				// lets the later tests reuse the status.
				boolean playable = 
					(audioCacheService != null) &&
					((status = audioCacheService.getStatus(getCurrentFile())) != CacheStatus.STREAMING) && 
					(status != CacheStatus.DOWNLOADING) &&
					(status != CacheStatus.DOWNLOADED) &&
					(status != CacheStatus.PLAYING) &&
					(status != CacheStatus.PAUSED);
				
				if (playable) {
					addMenuItem(menu, 14, 
						R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, 16, 
		    			R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, 17, 
		    			R.string.audio_context_menu_stop);
				}
			}
			else {
				if (audioService == null) {
					// With no service bound, isCurrentTrackPlaying is false and && stops there, so
					// Play is always offered in this branch.
					if ((isCurrentTrackPlaying() && audioService.isPlaying()) == false) {
						addMenuItem(menu, 15, 
							R.string.audio_context_menu_play);
					}
				}
				else {
					if ((isCurrentTrackPlaying() && audioService.isPlaying()) == false) {
						addMenuItem(menu, 15, 
							R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrackPlaying() && audioService.isPlaying()) {
						addMenuItem(menu, 16, 
			    			R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
						addMenuItem(menu, 17, 
			    			R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind is offered once the bar has moved past 0.
			if ((seekBar != null) && (seekBar.getProgress() > 0)) {
				addMenuItem(menu, 18, 
	    			R.string.audio_context_menu_rewind);
			}
			
			if (audioCacheService.isInCache(getCurrentFile())) {
				addMenuItem(menu, 19, 
					R.string.audio_context_menu_delete);
			}
		}
	}
	
	/**
	 * Carries out the context menu choices by their ids. Download and delete fall back to intents
	 * when the cache service is not bound; play, stream, stop, pause and rewind go through the
	 * same helpers as the buttons and options menu.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Intent intent;
    	
	    switch (item.getItemId()) {
	    	case 11:
	    		if (playlist != null) {
		    		AudioItem audioItem = playlist.getItem(trackIndex);
		    		
		    		if (audioItem != null) {
		    			// A fresh request code keeps this play PendingIntent separate from others
		    			// built for the same intent. The cache uses it to start playback when the
		    			// download finishes.
		    			int requestCode = RequestCodes.next();	
			    		PendingIntent playIntent = Podcast38582.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
			    		
			    		if (audioCacheService != null) {
			    			audioCacheService.startDownload(getCurrentFile(), false, true, playIntent);
			    		}
			    		else {
			    			intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
				    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", true);
				    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY_INTENT", playIntent);
				    		
				    		startService(intent);
			    		}
			    		
			    		getActivityTitleForAnalytics();
			    		
			    		Analytics.logEvent("Podcast Episode", "Play", "Podcast38582");
		    		}
	    		}
	    		
	    		return true;
	    	case 12:
	    		if (audioCacheService != null) {
	    			audioCacheService.download(getCurrentFile(), false);
	    		}
	    		else {
	    			intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
		    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.AUTOPLAY", false);
		    		
		    		startService(intent);
	    		}
	    		
	    		return true;
	    	case 13:
	    		if (audioCacheService != null) {
	    			audioCacheService.cancelDownload(getCurrentFile());
	    		}
	    		
	    		return true;
	    	case 15:
	    		// 15 plays in the preference mode, while 14 always streams, whatever the
	    		// preference.
	    		playEpisode(playbackMode);
	    		
	    		getActivityTitleForAnalytics();
				
				Analytics.logEvent("Podcast Episode", "Play", "Podcast38582");
	    		
	    		return true;
	    	case 14:
	    		playEpisode(PlaybackMode.STREAM);
    			
    			getActivityTitleForAnalytics();
    			
    			Analytics.logEvent("Podcast Episode", "Play", "Podcast38582");
	    		
	    		return true;
	    	case 17:
	    		if (isPlaylistPlaying()) {
		    		intent = new Intent("com.E.L.I.lab.dev3939.andapps101.audio.action.STOP", null, getApplicationContext(), AudioService.class);
		    		
		    		startService(intent);
	    		}
	    		
	    		return true;
	    	case 16:
	    		// Pause acts only when the service is on this playlist and track.
	    		if (isCurrentTrackPlaying()) {
	    			pausePlayback();
	    		}
	    		
	    		return true;
	    	case 18:
	    		if (isPlaylistPlaying()) {
		    		// Same rewind as the options menu: the service's current track goes back to 0,
		    		// and the shown bar resets only when it is that track.
		    		audioService.seekTo(0);
		    		
		    		if (audioCacheService != null) {
		    			if (playlist != null) {
		        			AudioItem currentItem = playlist.getCurrentItem();
		        			
		        			if (currentItem != null) {
		        				audioCacheService.setIndex(currentItem.uri, 0);
		        			}
		    			}
	        		}
	    			
		    		if ((getSeekBar() != null) && isCurrentTrackPlaying()) {
		    			seekBar.setProgress(0);
		    			
		    			setCurrentTime("0:00");
		    		}
	    		}
	    		
	    		return true;
	    	case 19:
	    		if (audioCacheService != null) {
	    			audioCacheService.deleteCachedFile(getCurrentFile());
	    		}
	    		else {
	    			intent = new Intent("com.E.L.I.lab.dev3939.andapps101.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		    		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI", getCurrentFile());
		    		
		    		startService(intent);
	    		}
	    		
	    		return true;
	    }
	    
	    return super.onContextItemSelected(item);
	}
}
