/*
 * Runs load, expand and save requests for a playlist on the IntentService worker thread, one
 * intent at a time, and reports each outcome as a local broadcast. Progress is kept as a
 * PlaylistStatus that is held in a field and also committed to private shared preferences, so the
 * static isLoading, isExpanding and isSaving checks can read it from any component. The playlist
 * being worked on lives in a static field: LOAD and EXPAND replace it on success, and EXPAND and
 * SAVE read it. CANCEL is caught in onStartCommand on the main thread, which flags the running
 * loader or expander and stops the service.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38570_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name in this class begins with this string, though each one is
	 * written out in full rather than built from it.
	 */
	public static String getActionPrefix() {
        return "com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.";
    }

	/**
	 * Process-wide playlist that EXPAND expands and SAVE writes; it is replaced only when a LOAD
	 * or EXPAND succeeds, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Last status passed to writeStatus; broadcastError and the not-loaded broadcast copy it, and
	 * onDestroy reads it on the main thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Loader and expander of the latest request; they stay set after the request ends, and
	 * onStartCommand and onDestroy reach them from the main thread to cancel work the worker
	 * thread is doing.
	 */
	private volatile Playlist.PlaylistLoader storage = null;
	private volatile Playlist.PlaylistExpander expander = null;
	/**
	 * Set by a CANCEL intent and checked by LOAD and EXPAND; once set it stays set for this
	 * service instance.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Falls back to UNKNOWN when no status has been stored yet; it needs no running service
	 * because writeStatus commits every change.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager", Context.MODE_PRIVATE);
		if (null != prefs) {
			if (prefs.contains("STATUS")) {
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;				
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expansion both
	 * checks return true.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * A max age of 0 turns off the staleness test in loadPlaylist, so a file of any age is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.action.LOAD", null, context, Podcast38570_PlaylistManager.class);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
		loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return loadIntent;
	}	
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);		
	}
	
	@Override
	public void onDestroy() {
		// an unfinished save is left to complete
		if (status != PlaylistStatus.SAVING && storage != null && (storage.isPending() || storage.isRunning())) {
			storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();		
	}
	
	/**
	 * The field is set first and the preference is committed synchronously, so static readers see
	 * the new value once this returns; broadcastError sends the field, so callers must write the
	 * status before broadcasting.
	 */
	private void writeStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager",	Context.MODE_PRIVATE);
		if (null != prefs) {
			SharedPreferences.Editor e = prefs.edit();
			if (null != e) {
				e.putString("STATUS", newStatus.name());
				e.commit();
			}
		}
	}
	
	/**
	 * Filename and playlist ID are attached only when non-null; receivers learn the kind of
	 * failure from the STATUS extra.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent result = new Intent();
		result.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) {
			result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
		}
		if (null != playlistID) {
			result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		}
		broadcastManager.sendBroadcast(result);
	}
	
	public Podcast38570_PlaylistManager() {
		super("Podcast38570_PlaylistManager");
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
	 * status goes SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING and an error
	 * broadcast if save throws IOException. The status stays SAVING for the whole blocking save,
	 * which is what makes onDestroy leave the loader alone.
	 */
	private void savePlaylist(Playlist pl, String filename) {
		if (pl == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		writeStatus(PlaylistStatus.SAVING);
		storage = new Playlist.PlaylistLoader(pl);
		if (null != storage) {
			try {
				storage.save(this, filename);
				writeStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(result);
			} catch(IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. Cancel leaves
	 * the status at LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if (null == storage) {
			return null;
		}
		try {
			// The time is taken before loading, so a slow read does not add to the file's age.
			long now = System.currentTimeMillis();
			storage.load(this, filename);
			// A cancelled load returns null without touching the status; onHandleIntent then turns
			// it into CANCELLED_LOADING.
			if (storage.isCancelled() || storage.hasFailed()) {
				if (storage.hasFailed()) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// Example: maxAge 1000 and a timestamp 1500 ms before now give age 1500, so the result
			// is STALE; a timestamp later than now gives a negative age and is stale too, while a
			// maxAge of 0 or less skips the test.
			long age = now - storage.timestamp;
			if (maxAge > 0 && (age < 0 || age > maxAge)) {
				writeStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = storage.createPlaylist(this);
			writeStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist before the caller's cancel check, so it can be
			// told of a list that is then reported as cancelled.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			writeStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			writeStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null == intent) {
			return;
		}
		String filename = "";
		String action  = null;
		action = intent.getAction();
		if ("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.action.LOAD".equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
			// The 86400000 ms default applies only when the extra is missing; createLoadIntent
			// always supplies 0.
			long maxAge = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
			if (null == filename || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// This check also runs after a successful load, so a late CANCEL still ends in
			// CANCELLED_LOADING and leaves currentPlaylist unchanged; expander here may be left
			// over from an earlier EXPAND.
			if (cancelled || (null != storage && storage.isCancelled()) || (null != expander && expander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (null != playlist) {
				if (null != playlist) {
					Intent result = new Intent();
					result.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.broadcast.PLAYLIST_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					Podcast38570_PlaylistManager.currentPlaylist = playlist;
					result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
					result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(result);
				}
			} else {
				// Reached for NOT_FOUND, STALE or ERROR_LOADING among others; the STATUS extra
				// tells receivers which.
				Intent result = new Intent();
				result.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
				result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(result);
			}			
		} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.action.EXPAND".equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			// Copied to a local so the whole expansion works on one list even if currentPlaylist
			// is replaced meanwhile.
			Playlist currentPlayList = currentPlaylist;
			if (null != currentPlayList) {
				String playlistID = currentPlayList.id;
				// Each resource ID defaults to 0 when absent and is read below with
				// getStringArray.
				int filesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResID = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
				// Because an empty string never equals null, a missing filename still enables
				// saving when the flag is set, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveAfterExpanding = (false == "".equals(filename) && intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));	
				if (cancelled) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				} else if (null != currentPlayList) {
					Resources res = getResources();
					if (res != null) {
						expander = new Playlist.PlaylistExpander(currentPlayList.id, currentPlayList.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesResID);
							String[] trackTitles = res.getStringArray(titlesResID);
							String[] trackDescriptions = res.getStringArray(descriptionsResID);
							String[] trackTypes = res.getStringArray(trackTypesResID);
							// The current list's id, title, description, link, author and image
							// URL are handed to the expander along with the four string arrays.
							expander.description = currentPlayList.description;
							expander.link = currentPlayList.link;
							expander.author = currentPlayList.author;
							expander.imageUrl = currentPlayList.imageUrl;
							playlist = expander.expand(files, trackTitles, trackDescriptions, trackTypes)
									.build();
						}
					}
				}
				// A cancel during expansion is reported even when build produced a list, and
				// currentPlaylist then stays as it was.
				if (null != expander && expander.isCancelled()) {
					writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistID);
					return;
				}
				if (null != playlist) {
					writeStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the list that was expanded, while currentPlaylist and
					// the broadcast take the newly built one.
					AudioService.onPlaylistExpanded(currentPlayList);
					if (null != playlist) {
						Intent result = new Intent();
						result.setAction("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast38570_PlaylistManager.currentPlaylist = playlist;
						result.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(result);
					}
					// The save runs after the PLAYLIST_EXPANDED broadcast, so receivers see the
					// expansion before SAVED or ERROR_SAVING.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				} else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistID);
				}
			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.action.SAVE".equals(action)) {
			// SAVE writes whatever currentPlaylist holds at this moment; when it is null,
			// savePlaylist reports ERROR_SAVING.
			writeStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME"));
		} else if ("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.action.CANCEL".equals(action)) {
		} 	
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (null != intent) {
			if ("com.E.L.I.lab.dev3939.andapps101.Podcast38570.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (null != storage) {
					storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;					
				}
				if (null != expander) {
					expander.cancel();
				}
				stopSelf();
			}
			
		}		
		return super.onStartCommand(intent, flags, startId);
	}

}
