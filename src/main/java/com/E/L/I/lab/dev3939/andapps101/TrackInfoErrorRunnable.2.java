package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

/**
 * Removes the same dialog as the other track-info paths, then shows a long toast.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Podcast38575 podcast;
    TrackInfoErrorRunnable(Podcast38575 podcast) { this.podcast = podcast; }
    @Override
    public final void run() {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
