/*
 * Runnable that removes an open dialog and shows a long toast saying the track info could not be
 * fetched.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38578$18 implements Runnable {
	final Podcast38578 podcast;

	Podcast38578$18(Podcast38578 owner) {
		podcast = owner;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
