/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38567$18 implements Runnable
{

    final Podcast38567 podcast;

    Podcast38567$18(Podcast38567 podcast1)
    {
        podcast = podcast1;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
