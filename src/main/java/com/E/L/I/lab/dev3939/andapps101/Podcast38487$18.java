/*
 * Runnable for when track info cannot be obtained: it removes dialog 3 and shows a long toast with
 * the unable_to_get_track_info message.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38487$18
    implements Runnable
{

    final Podcast38487 podcast;

    Podcast38487$18(Podcast38487 podcast)
    {
        this.podcast = podcast;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast toast = Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
        toast.show();
    }
}
