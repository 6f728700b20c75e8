/*
 * Removes dialog 3 from the activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable
{
	final Podcast38486 podcast;

	TrackInfoFailureRunnable(Podcast38486 podcast)
	{
		this.podcast = podcast;
	}


	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
