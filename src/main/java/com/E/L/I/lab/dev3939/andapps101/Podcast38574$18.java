package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

/** 
 * Removes the loading dialog and reports that the track info couldn't be fetched.
 */
final class Podcast38574$18 implements Runnable {
    final Podcast38574 outer;
    
    Podcast38574$18(Podcast38574 podcast) {
        this.outer = podcast;
    }

    /**
     * Only the loading dialog is removed; track fields stay as they were and no info dialog opens.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
