package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38570$15 implements Downloader.DownloadListener {
	final Podcast38570 this$0;
	final AudioItem		 val$a;

	Podcast38570$15(final Podcast38570 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onDownloadError(final String s, final int n) {
		// Only codes -3 and -1 keep the text as lastBadHtml. Other errors are ignored.
		if ( n==DownloadResult.ERROR_BAD_RESPONSE || n==DownloadResult.ERROR_BAD_HTML )
			this.this$0.lastBadHtml = s;
	}

	@Override
	public final void onDownloaded(final DownloadResult downloadResult) {
		// Passes the result on with the item captured when this listener was made.
		this.this$0.showTrackInfo(this.val$a, downloadResult);
	}
}
