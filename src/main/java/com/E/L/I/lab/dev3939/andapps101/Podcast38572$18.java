/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38572$18 implements Runnable {
    final Podcast38572 podcast;

    Podcast38572$18(Podcast38572 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
