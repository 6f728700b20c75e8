/*
 * Runnable that removes dialog 3 from a Podcast38488 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	final Podcast38488 outer;

	TrackInfoErrorTask(Podcast38488 podcast) {
		outer = podcast;
	}

	@Override
	public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
