/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38577$18 implements Runnable {
    private final Podcast38577 podcast;
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast38577$18(Podcast38577 podcast) {
        this.podcast = podcast;
    }
}
