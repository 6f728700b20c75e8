/*
 * Removes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38585$18 implements Runnable {
    final Podcast38585 podcast;

    Podcast38585$18(Podcast38585 podcast2) {
        podcast = podcast2;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
