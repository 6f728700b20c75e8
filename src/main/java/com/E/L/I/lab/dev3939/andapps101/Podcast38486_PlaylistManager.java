/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * reporting each outcome through local broadcasts. Progress is kept as a PlaylistStatus, both in a
 * field and in shared preferences, so the static isLoading, isSaving and isExpanding checks can
 * read it from any context. The static currentPlaylist links the actions: a successful LOAD or
 * EXPAND replaces it, and EXPAND and SAVE work on it, so one of those (or setCurrentPlaylist) must
 * come first. CANCEL is acted on in onStartCommand on the main thread, which flags and stops the
 * loader or expander that the worker is using.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast38486_PlaylistManager extends IntentService
{
	/**
	 * Volatile because the worker thread writes it while onDestroy on the main thread reads it.
	 */
	private volatile PlaylistStatus	                status;
	/**
	 * Replaced by every load and every save, so a cancel hits whichever of the two ran last.
	 */
	private volatile Playlist.PlaylistLoader	    loader;
	private volatile Playlist.PlaylistExpander	    expander;
	/**
	 * Static so it outlives the service instance, which stops once its queue is empty; it is null
	 * until a load, an expand or setCurrentPlaylist sets it.
	 */
	private static Playlist			                currentPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
	 */
	private             LocalBroadcastManager	    broadcastManager;
    /**
     * Only ever set to true, so after a CANCEL every later LOAD or EXPAND handled by this same
     * instance reports itself cancelled.
     */
    private volatile boolean cancelled;
    
	public Podcast38486_PlaylistManager()
	{
		super("Podcast38486_PlaylistManager");
		// Held in memory only; nothing is written to shared preferences until setStatus is first
		// called.
		this.status = PlaylistStatus.UNKNOWN;
	}
    
	/**
	 * A max age of 0 turns the age check in loadPlaylist off; an intent that lacks this extra gets
	 * the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(final Context context, final String  filename)
	{
		Intent intent = new Intent(Podcast38486_PlaylistManager.getActionPrefix() + "action.LOAD", null,
		                           context, Podcast38486_PlaylistManager.class);
        
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
    
	/**
	 * Returns null unless the playlist passes the age check, leaving status STALE, NOT_FOUND or
	 * ERROR_LOADING. If the loader is cancelled without throwing, status stays at the
	 * caller's LOADING. The loader is kept in a field so onStartCommand and onDestroy can cancel
	 * it.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs)
	{
		loader = new Playlist.PlaylistLoader();
        
		Playlist playlist = null;
		if (null != loader)
		{
		    try
		    {
		        // The time is taken before loading, so the age is measured from when the load
		        // started.
		        final long nowMillis = System.currentTimeMillis();
                
		        loader.load(this, filename);
                
		        if (!loader.isCancelled() && !loader.hasFailed())
				{
					// For example, a timestamp 3600000 ms before now with the one-day limit of
					// 86400000 is accepted, while a timestamp in the future gives a negative age
					// and is STALE unless the limit is 0 or less.
					final long playlistAgeMillis = nowMillis - loader.timestamp;
					if ((maxAgeMillisecs <= 0) || ((playlistAgeMillis >= 0) && (playlistAgeMillis <= maxAgeMillisecs)))
						{
							playlist = loader.createPlaylist(this);
							setStatus(PlaylistStatus.FRESH);
                            
					        // AudioService hears of the playlist before onHandleIntent sends the
					        // PLAYLIST_LOADED broadcast.
					        AudioService.onPlaylistLoaded(playlist);
						}
					else
						setStatus(PlaylistStatus.STALE);
				}
				else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
            }
		    
		    catch (final FileNotFoundException e)
		    { setStatus(PlaylistStatus.NOT_FOUND); }
            
		    catch (final IOException e)
		    {
		        e.printStackTrace();
		        setStatus(PlaylistStatus.ERROR_LOADING);
		    }
		}
        
		return playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet; a stored string that is not a
	 * PlaylistStatus name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final android.content.ContextWrapper resolver)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
		// The preferences name is the action prefix without its trailing dot, the same name that
		// setStatus writes to.
		final String sharedPrefsName = Podcast38486_PlaylistManager.getActionPrefix().substring(0, Podcast38486_PlaylistManager.getActionPrefix().length() - 1);
		final SharedPreferences sharedPrefs = resolver.getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		if ((null != sharedPrefs) && sharedPrefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        
		return status;
	}
    
	public static String getActionPrefix()
	{
		// The trailing dot is required: the shared-preferences name is built by cutting off the
		// last character.
		return "com.E.L.I.lab.dev3939.andapps101.Podcast38486.PlaylistManager.";
	}
    
	static void setCurrentPlaylist(final Playlist playlist)
	{ currentPlaylist = playlist; }
    
	/**
	 * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
	 * playlist is wrapped in a loader and saved, ending with SAVED and a PLAYLIST_SAVED broadcast,
	 * or with ERROR_SAVING and an error broadcast if an IOException is thrown.
	 */
	private void savePlaylist(final Playlist playlist, final String filename)
	{
		if ((null == playlist) || (null == filename) || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
            
			return;
		}
        
		setStatus(PlaylistStatus.SAVING);
        
		loader = new Playlist.PlaylistLoader(playlist);
		if (null == loader)
			return;
        
		try
		{
		    loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
            
			final Intent outBroadcastIntent = new Intent();
			outBroadcastIntent.setAction(Podcast38486_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
			outBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			outBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(outBroadcastIntent);
            
			return;
	    }
        
		catch (final IOException e) { e.printStackTrace(); }
        
		// Reached only when save threw an IOException, because the success path returns early.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the in-memory status first and then writes it with commit, which blocks until the
	 * write is done, so a readStatus call made after this returns sees the new value.
	 */
	private void setStatus(final PlaylistStatus status)
	{
		this.status = status;
        
		final String sharedPrefsName = Podcast38486_PlaylistManager.getActionPrefix().substring(0, Podcast38486_PlaylistManager.getActionPrefix().length() - 1);
		final SharedPreferences sharedPrefs = getSharedPreferences(sharedPrefsName, Context.MODE_PRIVATE);
		if (null != sharedPrefs)
		{
			final SharedPreferences.Editor sharedPrefsEditor = sharedPrefs.edit();
			if (null != sharedPrefsEditor)
			{
				sharedPrefsEditor.putString("STATUS", status.name());
				sharedPrefsEditor.commit();
			}
		}
	}
    
	/**
	 * The broadcast carries the current status, so setStatus has to be called first to tell
	 * receivers which failure happened; the filename and playlist id extras are left out when they
	 * are null.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent outErrorBroadcastIntent = new Intent();
        
		outErrorBroadcastIntent.setAction(Podcast38486_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		outErrorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		outErrorBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
		if (null != filename) outErrorBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
		if (null != playlistId) outErrorBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(outErrorBroadcastIntent);
	}
    
	static Playlist getCurrentPlaylist()
	{ return (currentPlaylist); }
    
	static boolean isExpanding(final android.content.ContextWrapper resolver)
	{ return (PlaylistStatus.EXPANDING == readStatus(resolver)); }
    
	static boolean isLoading(final android.content.ContextWrapper resolver)
	{
		final PlaylistStatus status = readStatus(resolver);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return ((PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status));
	}
    
	static boolean isSaving(final android.content.ContextWrapper resolver)
	{
		final PlaylistStatus status = readStatus(resolver);
		return ((PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status));
	}
    
	@Override public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
	@Override public void onDestroy()
	{
		// While status is SAVING the loader is left alone; otherwise a pending or running loader
		// is marked CANCELLED.
		if ((PlaylistStatus.SAVING != status) && (null != loader) && (loader.isRunning() || loader.isPending()))
		{
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
        
		if ((null != expander) && (expander.isPending() || expander.isRunning()))
			expander.cancel();
        
		super.onDestroy();
	}
    
	/**
	 * Handles one action per intent: LOAD, EXPAND or SAVE. Each branch sets its in-progress status
	 * first and ends with exactly one success or error broadcast.
	 */
	@Override protected void onHandleIntent(final Intent intent)
	{
		if (null == intent)
			return;
        
		final String intentAction = intent.getAction();
		if ((Podcast38486_PlaylistManager.getActionPrefix() + "action.LOAD").equals(intentAction))
		{
			setStatus(PlaylistStatus.LOADING);
            
			final String  filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
			// defaults to one day
			final long maxAgeMillisecs = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            
			// A missing or empty filename fails before any loader is created.
			if ((null == filename) || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
            
			final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
            
			// Cancellation is checked even when a playlist was loaded, so a cancel overrides FRESH
			// with CANCELLED_LOADING. An expander cancelled earlier on this instance also counts
			// here.
			if (cancelled || ((null != loader) && loader.isCancelled()) || ((null != expander) && expander.isCancelled()))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
            
			if (null != playlist)
			{
				if (null != playlist)
				{
					final Intent outBroadcastIntent = new Intent();
                    
					outBroadcastIntent.setAction(Podcast38486_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
					outBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    
					// Set before the broadcast, so receivers that call getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = playlist;
                    
					outBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
					outBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(outBroadcastIntent);
				}
                
				return;
			}
            
			// The status sent here is the reason loadPlaylist gave for the failure, such as STALE,
			// NOT_FOUND or ERROR_LOADING.
			final Intent outErrorBroadcastIntent = new Intent();
            
			outErrorBroadcastIntent.setAction(Podcast38486_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			outErrorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			outErrorBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS", status.name());
			outErrorBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(outErrorBroadcastIntent);
            
			return;
		}
        
		// Builds a new playlist from the current one plus four string-array resources whose ids
		// come from the extras. An extra that is left out gives 0, and getStringArray throws
		// Resources.NotFoundException for that id.
		if ((Podcast38486_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(intentAction))
		{
			setStatus(PlaylistStatus.EXPANDING);
            
			final Playlist basePlaylist = currentPlaylist;
			if (null != basePlaylist)
			{
				final String playlistId = basePlaylist.id;
				final int filesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                
				Playlist newPlaylist = null;
                
				String  filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
                
				// A null filename passes this test, so the save still runs and savePlaylist
				// reports ERROR_SAVING.
				final boolean saveAfterExpanding = (intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && !"".equals(filename));
                
				// A CANCEL flagged before this point stops the expand before any resources are
				// read.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, basePlaylist.id);
					return;
				}
				else if (null != basePlaylist)
				{
					final Resources res = getResources();
					if (null != res)
					{
						expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
						if (null != expander)
						{
							final String[]  filenamesArray = res.getStringArray(filesResId);
							final String[] titlesArray = res.getStringArray(titlesResId);
							final String[] descriptionsArray = res.getStringArray(descriptionsResId);
							final String[]  trackTypesArray = res.getStringArray(trackTypesResId);
                            
							expander.title = (basePlaylist.title);
							expander.author = (basePlaylist.author);
							expander.description = (basePlaylist.description);
							expander.category = (basePlaylist.category);
							newPlaylist = expander.expand(filenamesArray, titlesArray, descriptionsArray, trackTypesArray).build();
						}
					}
				}
                
				// The expander may be cancelled from onStartCommand while expand runs, so this is
				// checked again before the result is used.
				if ((null != expander) && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError((String)null, playlistId);
					return;
				}
                
				if (null != newPlaylist)
				{
					setStatus(PlaylistStatus.EXPANDED);
                
					// AudioService is given the base playlist, not the expanded one.
					AudioService.onPlaylistExpanded(basePlaylist);
                    
					if (null != newPlaylist)
					{
						final Intent outBroadcastIntent = new Intent();
                        
						outBroadcastIntent.setAction(Podcast38486_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
						outBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
						// Replaced before the broadcast, so receivers can read the expanded
						// playlist at once.
						currentPlaylist = newPlaylist;
                        
						outBroadcastIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
						broadcastManager.sendBroadcast(outBroadcastIntent);
					}
                    
					// Saving moves the status on from EXPANDED through SAVING to SAVED or
					// ERROR_SAVING.
					if (saveAfterExpanding)
					{
						savePlaylist(newPlaylist, filename);
						return;
					}
                    
					return;
				}
                
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError((String)null, playlistId);
				return;
			}
            
			// There was no current playlist to expand, so the error carries neither a filename nor
			// an id.
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError((String)null, (String)null);
            
			return;
		}
        
		if ((Podcast38486_PlaylistManager.getActionPrefix() + "action.SAVE").equals(intentAction))
		{
			// savePlaylist sets SAVING again, or sets ERROR_SAVING when the playlist or filename
			// is missing.
			setStatus(PlaylistStatus.SAVING);
            
			final Playlist playlist = currentPlaylist;
			final String  filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
            
			savePlaylist(playlist, filename);
            
			return;
		}
        
		// cancelling is handled in onStartCommand
		if ((Podcast38486_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intentAction))
			;
	}
    
	/**
	 * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
	 * waiting behind queued work. The CANCEL intent is still passed to super, which queues it, and
	 * onHandleIntent then does nothing with it.
	 */
	@Override public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		if ((null != intent) && ((Podcast38486_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(intent.getAction())))
		{
			cancelled = true;
			if (null != loader)
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            
			if (null != expander)
				expander.cancel();
            
			stopSelf();
		}
        
		return super.onStartCommand(intent, flags, startId);
	}

}
