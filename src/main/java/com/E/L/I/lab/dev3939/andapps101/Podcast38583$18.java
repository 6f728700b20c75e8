/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38583$18 implements Runnable
{

	final Podcast38583 podcast;

	Podcast38583$18(Podcast38583 podcast38583)
	{
		this.podcast = podcast38583;
	}

	@Override
	public final void run()
	{
		this.podcast.removeDialog(3);
		Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
