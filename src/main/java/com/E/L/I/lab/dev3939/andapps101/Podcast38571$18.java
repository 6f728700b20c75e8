/*
 * Removes dialog 3 and shows the unable_to_get_track_info text as a long toast.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38571$18 implements Runnable {

	final Podcast38571 podcast;

	Podcast38571$18(Podcast38571 podcast) {
		this.podcast = podcast;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
