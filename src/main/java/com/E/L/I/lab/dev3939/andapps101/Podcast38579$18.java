/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * activity as the toast context.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38579$18 implements Runnable {
    final Podcast38579 podcast;

    Podcast38579$18(Podcast38579 podcast) {
        this.podcast = podcast;
    }

        /** Called when the track info could not be retrieved. */
        @Override
        public final void run() {
            podcast.removeDialog(3);
            Toast.makeText(podcast,
            		R.string.unable_to_get_track_info,
            		Toast.LENGTH_LONG).show();
        }
}
