package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

// implement the Runnable interface
final class Podcast38582$18 implements Runnable {
   
   final Podcast38582 podcast;

   Podcast38582$18(Podcast38582 podcast)
   {
		this.podcast = podcast;
   }

   // Closes the dialog and tells the user the track information could not be retrieved
   @Override
   public final void run()
   {
      podcast.removeDialog(3);

		// This runnable must run on a thread with a Looper, such as the UI thread, for the Toast
		// to show.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
