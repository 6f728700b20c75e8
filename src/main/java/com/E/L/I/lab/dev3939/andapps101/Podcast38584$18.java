/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38584$18
        implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast38584$18(Podcast38584 podcast)
    {
        this.podcast = podcast;
    }

    private final Podcast38584 podcast;
}
