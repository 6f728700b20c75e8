/*
 * Runnable that removes dialog 3 and shows a long toast saying that track info could not be
 * fetched.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38573$18 implements Runnable {
	final Podcast38573 podcast;
	Podcast38573$18(Podcast38573 podcast) {
		this.podcast = podcast;
	}
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
