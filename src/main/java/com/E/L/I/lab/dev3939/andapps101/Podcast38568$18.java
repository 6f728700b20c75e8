/*
 * Runnable that removes dialog 3 and shows a long toast from the unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38568$18 implements Runnable {
   final Podcast38568 podcast;

   Podcast38568$18(Podcast38568 podcast) {
      super();
      this.podcast = podcast;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
