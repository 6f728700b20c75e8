/*
 * An IntentService that loads, expands and saves a playlist on its worker thread and reports each
 * outcome as a local broadcast. Each action records its progress through setStatus, which keeps it
 * in a field and also writes it to shared preferences under "STATUS", so the static queries can
 * read it from any ContextWrapper. The loaded or expanded playlist is kept in a static field, and
 * EXPAND and SAVE take their input from it, so a LOAD or setLoadedPlaylist must come before them.
 * A CANCEL intent is caught in onStartCommand, which sets a flag, asks any running loader or
 * expander to stop and then stops the service.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread, which is why the fields both sides touch are volatile.
 */
public class Podcast38581_PlaylistManager extends IntentService {

   /**
    * broadcastError and the PLAYLIST_NOT_LOADED broadcast send this value, so setStatus must run
    * before them for receivers to see the right cause.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   /**
    * Set only by a CANCEL intent in onStartCommand, and checked by the LOAD and EXPAND handlers.
    */
   private volatile boolean cancelled;
   /**
    * Assigned in onCreate, so every broadcast depends on onCreate having run first.
    */
   private android.support.v4.content.LocalBroadcastManager broadcastManager;   

   // Utility to create an intent that will be handled by this class
   static Intent createLoadIntent(Context context, String fileName) {
      // Example: createLoadIntent(ctx, "list") gives a LOAD intent for this service with FILENAME
      // "list" and MAX_AGE_MILLISECS 0.
      Intent loadIntent =
         new Intent(
            "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.LOAD", null,
            context, Podcast38581_PlaylistManager.class);
      loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", fileName);
      // set maximum age of 0 so the playlist will always be loaded
      loadIntent.putExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

      return loadIntent;
   }

   // Most recently loaded or expanded playlist
   private static Playlist loadedPlaylist = null;
        
   /**
    * Held in fields rather than locals so that onStartCommand and onDestroy, on another thread,
    * can cancel the running loader or expander.
    */
   private volatile Playlist.PlaylistLoader storage;
   private volatile Playlist.PlaylistExpander expander;
   
   /**
    * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. On cancel
    * no status is set here (the caller sets CANCELLED_LOADING); a failure gives ERROR_LOADING.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
      // Stays null for every outcome except a fresh load, so the caller can only tell the outcomes
      // apart through the status.
      Playlist playlist = null;
      storage = new Playlist.PlaylistLoader();
      if (storage != null) {
         try {
            // The time is taken before loading, so the time spent loading does not add to the
            // playlist's age.
            long currentTimeInMilliseconds = System.currentTimeMillis();
                     
            storage.load(this, fileName); // load playlist specified by fileName

            // if loading was neither cancelled nor failed
            if (!storage.isCancelled() && !storage.hasFailed()) {
            
               // Example: now 1,000,000 and timestamp 900,000 give an age of 100,000; with the
               // default maximum of 86,400,000 the playlist is fresh, with 50,000 it is stale, and
               // with 0 (createLoadIntent) it is never stale.
               long playlistAgeInMillisecs = currentTimeInMilliseconds - storage.timestamp;

               // A positive maximum age marks the playlist stale when its age is negative
               // or greater than that maximum
               if ((0 < maxAgeMillisecs) &&
                   ((playlistAgeInMillisecs < 0) ||
                    (playlistAgeInMillisecs > maxAgeMillisecs))) {

                  // A stale playlist is not built, so null is returned and the caller broadcasts
                  // PLAYLIST_NOT_LOADED with status STALE.
                  setStatus(PlaylistStatus.STALE);
               }
               else {
                  playlist = storage.createPlaylist(this);

                  setStatus(PlaylistStatus.FRESH);

                  // hand the loaded playlist to the audio service
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
            else if (storage.hasFailed()) {
               // When the loader was cancelled instead, neither branch runs and the status stays
               // LOADING until the caller changes it.
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException fnf) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // get NOT_FOUND and not ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }   
      return playlist;
   }

   // Reads the status last stored in the shared preferences, or UNKNOWN if none was stored
   static PlaylistStatus readStatus(ContextWrapper context) {
      // Returned when the preferences hold no "STATUS" entry yet, for example before the service
      // has ever run.
      PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

      SharedPreferences prefs = context.getSharedPreferences(
								  "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager", 
								  Context.MODE_PRIVATE);
      // valueOf throws IllegalArgumentException for a string that is not a constant name;
      // setStatus only ever stores name() values.
      if ((prefs != null) && (prefs.contains("STATUS"))) {
				newStatus =
					PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return newStatus;
   }

   /**
    * Returns the prefix shared by the action names of this service.
    */
   public static String getActionPrefix() {
      // Every action and broadcast name in this class starts with this prefix, for example the
      // prefix followed by "action.LOAD".
      return "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.";
   }
   
   /**
    * Lets callers supply the base playlist for EXPAND and SAVE without running a LOAD.
    */
   static void setLoadedPlaylist(Playlist loadedPlaylist) {
      Podcast38581_PlaylistManager.loadedPlaylist = loadedPlaylist;
   }
   
   private void savePlaylist(Playlist playlistToSave, String fileName) {
      // A null or empty file name, or no playlist, ends in ERROR_SAVING before any storage is
      // touched.
      if ((playlistToSave == null) || (fileName == null) || ("".equals(fileName))) {
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					// Use the status to allow the calling method to disambiguate the error
					broadcastError(fileName, null);
      } else {
					// Allow the status to be used to update the user interface while the playlist
					// is being saved.
					setStatus(PlaylistStatus.SAVING);
					// The loader is built around the playlist to save and replaces any loader from
					// an earlier load; onDestroy leaves it alone while the status is SAVING.
					storage = new Playlist.PlaylistLoader(playlistToSave);
					if (storage == null) {
						  return;
					}
					try {
						  storage.save(this, fileName);
						  // SAVED is set only once save returns without an exception.
						  setStatus(PlaylistStatus.SAVED);   

						  Intent intent = new Intent();

						  intent.setAction(
									  "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_SAVED");
						  intent.addCategory(Intent.CATEGORY_DEFAULT);
						  intent.putExtra(
                      "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                      fileName);

						  broadcastManager.sendBroadcast(intent);
					}
					catch (IOException ioe) {
						  ioe.printStackTrace();
						  setStatus(PlaylistStatus.ERROR_SAVING);
						  
						  // Use the status to allow the calling method to disambiguate the error
						  broadcastError(fileName, null);
					}
      }
   }

   
   /**
    * Updates the field first, then commits to the preferences, so readStatus from another context
    * sees the new value as soon as this returns.
    */
   private void setStatus(PlaylistStatus newStatus) {
   
      status = newStatus;
      
      SharedPreferences prefs = getSharedPreferences(
									 "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager", 
									 Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor prefsEditor = prefs.edit();
         if (prefsEditor != null) {
            prefsEditor.putString("STATUS", newStatus.name());
            // commit writes synchronously, unlike apply, so the stored status is not behind the
            // field.
            prefsEditor.commit();
         }
      }
   }

   /**
    * Sends the ERROR broadcast with the current status, plus the file name and playlist id only
    * when they are not null.
    */
   private void broadcastError(String fileName, String playlistId) {
   
      Intent intent = new Intent();

      intent.setAction(
         "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(
         "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS",
         status.name());
      
      if (fileName != null) {         
         intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME", fileName);
      }

      if (playlistId != null) {
         intent.putExtra(
            "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      broadcastManager.sendBroadcast(intent);
   }

	/**
	 * Returns whatever LOAD, EXPAND or setLoadedPlaylist last stored, or null if none has yet.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * These queries read the stored status rather than the field, so they work from any component
	 * without a reference to the service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * True while a LOAD or EXPAND intent is being handled, since those handlers set the status
	 * first.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.LOADING) ||
				 (currentStatus == PlaylistStatus.EXPANDING);
	}

	/**
	 * True during SAVE or EXPAND; EXPAND can go on to SAVING when saving after expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus currentStatus = readStatus(context);
		
		return (currentStatus == PlaylistStatus.SAVING) ||
				 (currentStatus == PlaylistStatus.EXPANDING);
	}

   public Podcast38581_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Podcast38581_PlaylistManager");
    }

   @Override
   public void onCreate()  {
      super.onCreate();
      
      // LocalBroadcastManager delivers the broadcasts only to receivers registered inside this
      // app's process.
      broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy() {
      // A loader used for saving is not cancelled here, so a save in progress keeps running.
      if (status != PlaylistStatus.SAVING) {
          if (storage != null) {
            if (storage.isRunning() || storage.isPending()) {
               // Cancelling the loader is done by setting its state directly rather than through a
               // method call.
               storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
         }
      }
          
      if ((expander != null) && (expander.isRunning() || expander.isPending())) {
         expander.cancel();
      }

        super.onDestroy();
    }    

   @Override
   protected void onHandleIntent(Intent intent) {
      
      // A null intent is ignored.
      if (intent != null) {
         final String action = intent.getAction();
         
         if (
            "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.LOAD".equals(action)) {
            
            // Set before the extras are read, so isLoadingOrExpanding is true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            
            final String fileName =
               intent.getStringExtra(
                  "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");

            // Defaults to one day when no maximum age is given
            final long maxAgeMillisecs =
               intent.getLongExtra(
                  "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.MAX_AGE_MILLISECS",
                  86400000L);
            
            // An empty name is rejected here; a missing extra gives null and takes the same path.
            if ((fileName == null) || ("".equals(fileName))) {
               setStatus(PlaylistStatus.ERROR_LOADING);
               
               // Use the status to allow the calling method to disambiguate the error
               broadcastError(fileName, null);
            }
            else {
               // Runs loadPlaylist on the worker thread; a CANCEL arriving meanwhile sets the flag
               // and the loader's state checked next.
               Playlist result = loadPlaylist(fileName, maxAgeMillisecs);
                
               // If loading has not been cancelled, report the result
               if (!cancelled && ((storage == null) || !storage.isCancelled()) &&
                   ((expander == null) || !expander.isCancelled())) {

                  // The static field is set before PLAYLIST_LOADED is sent, so receivers calling
                  // getLoadedPlaylist get the new playlist.
                  if (result != null) {
                     if (result != null) {
                        final Intent broadcastIntent = new Intent();

                        broadcastIntent.setAction(
                           "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        
                        // keep the loaded playlist in the static variable
                        loadedPlaylist = result;

                        broadcastIntent.putExtra(
                           "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                           fileName);
                        broadcastIntent.putExtra(
                           "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID",
                           result.id);
                           
                        broadcastManager.sendBroadcast(broadcastIntent);
                     }
                  }
                  else {
                     // The status from loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) travels in
                     // the STATUS extra.
                     final Intent broadcastIntent = new Intent();

                     broadcastIntent.setAction(
                        "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.STATUS",
                        status.name());
                     broadcastIntent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME",
                        fileName);

                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
               }
               else {
                  // Reached when the cancel flag or the loader or expander reports cancellation,
                  // even if a playlist was loaded.
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  
                  // Use the status to allow the calling method to disambiguate the error
                  broadcastError(fileName, null);
               }
            }
         }
         else if (
            "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.EXPAND".equals(action)) {
            // EXPAND builds a new playlist from the loaded one plus four string arrays from
            // resources.
            setStatus(PlaylistStatus.EXPANDING);
            
            // Read into a local once so the expansion uses the same base even if the static field
            // changes.
            final Playlist basePlaylist = loadedPlaylist;
            
            if (basePlaylist != null) {
               
               // Kept for the error broadcasts sent after expansion.
               String baseId = basePlaylist.id;

               // Resource ids of the string arrays the expanded playlist is built from
               final int filesResourceId =
                  intent.getIntExtra(
                     "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILES_RES_ID", 0);
               final int titlesResourceId =
                  intent.getIntExtra(
                     "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TITLES_RES_ID", 0);
               final int descriptionsResourceId =
                  intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               final int trackTypesResourceId =
                  intent.getIntExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               final String fileName =
                  intent.getStringExtra(
                     "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");

               boolean saveAfterExpanding = false;
               
               // Only an empty string disables saving; a null name still lets the flag be read,
               // and savePlaylist then reports ERROR_SAVING.
               if (!"".equals(fileName)) {
                  saveAfterExpanding =
                     intent.getBooleanExtra("com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
               }
               
               Playlist result = null;
              
               // A cancel that arrived before expansion ends here without building anything.
               if (cancelled) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  
                  // Use the status to allow the calling method to disambiguate the error
                  broadcastError(null, basePlaylist.id);
                  return;
               }
               else if (result == null) {
                  Resources resources;
                  if (((basePlaylist != null) &&
                       (resources = getResources()) != null)) {
                     // Stored in the field before expanding so a CANCEL in onStartCommand can
                     // reach it.
                     expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);

                     if (expander != null) {
                        // The four arrays are read by the resource ids from the intent and passed
                        // to expand in the same order.
                        String[] files = resources.getStringArray(filesResourceId);
                        String[] titles = resources.getStringArray(titlesResourceId);
                        String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                                                     
                        result =
                           expander.expand(files, titles, descriptions, trackTypes).build();
                     }
                  }
               }
               
               // Cancellation is checked before the result, so a cancelled expansion is reported
               // as such even if it produced a playlist.
               if ((expander != null) && expander.isCancelled()) {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  
                  // Use the status to allow the calling method to disambiguate the error
                  broadcastError(null, baseId);
               }
               else if (result != null) {
                  // The audio service is given the base playlist, not the expanded result.
                  setStatus(PlaylistStatus.EXPANDED);
                  
                  // Tell the audio service about the expansion
                  AudioService.onPlaylistExpanded(basePlaylist);

                  if (result != null) {
                     final Intent broadcastIntent = new Intent();

                     broadcastIntent.setAction(
                        "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     
                     // the static variable now refers to the expanded playlist
                     loadedPlaylist = result;

                     // The broadcast carries the id of the expanded playlist, which may differ
                     // from the base id sent in the error paths.
                     broadcastIntent.putExtra(
                        "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.PLAYLIST_ID",
                        result.id);
                           
                     broadcastManager.sendBroadcast(broadcastIntent);
                  }
                  
                  // Saving comes after the EXPANDED broadcast, so receivers see EXPANDED before
                  // the status moves to SAVING.
                  if (saveAfterExpanding) {
                     savePlaylist(result, fileName);
                  }
               }
               else {

                  // Reached when no resources or expander were available, so the result stayed
                  // null.
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                     
                  // Use the status to allow the calling method to disambiguate the error
                  broadcastError(null, baseId);
               }
            }
            else {
                                 // With no loaded playlist the error broadcast carries neither a
                                 // file name nor a playlist id.
                                 setStatus(PlaylistStatus.ERROR_EXPANDING);
               
               // Use the status to allow the calling method to disambiguate the error
               broadcastError(null, null);
            }
         }
         else if (
            "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set here and again inside savePlaylist unless its arguments are rejected.
            setStatus(PlaylistStatus.SAVING);
            
            // SAVE always writes the static playlist; the intent supplies only the file name.
            final Playlist playlistToSave = loadedPlaylist;
            
            final String fileName =
               intent.getStringExtra(
                  "com.E.L.I.lab.dev3939.andapps101.PlaylistManager.extra.FILENAME");
            
            savePlaylist(playlistToSave, fileName);
         }
         else if (
            "com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.CANCEL".equals(action)) {
            // cancelling is handled in onStartCommand()
         }
      }
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread before the intent is queued, so a CANCEL takes
      // effect while an earlier intent is still being handled.
      if ((intent != null) && 
          ("com.E.L.I.lab.dev3939.andapps101.Podcast38581.PlaylistManager.action.CANCEL".
              equals(intent.getAction()))) {

         cancelled = true;

            // Ask any running load or expansion to stop
            if (storage != null) {
               storage.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
               expander.cancel();
            }
            
            // Stopping the service leads to onDestroy, which checks the loader and expander again.
            stopSelf();
         }
      // The CANCEL intent is still passed on and queued, and onHandleIntent does nothing with it.
      return super.onStartCommand(intent, flags, startId);
   }

}
