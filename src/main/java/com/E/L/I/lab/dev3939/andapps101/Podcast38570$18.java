package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class Podcast38570$18 implements Runnable {
	final Podcast38570 this$0;

	Podcast38570$18(final Podcast38570 this$0) {
		this.this$0 = this$0;
	}

	@Override
	public final void run() {
		// Closes dialog 3 first so the toast is not left behind an open dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
