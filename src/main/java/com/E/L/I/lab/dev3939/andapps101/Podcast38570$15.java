/*
 * Download listener bound to one podcast and item. Bad-response and bad-HTML errors keep their
 * text in lastBadHtml, other error codes are ignored, and a finished download goes to
 * showTrackInfo with the item.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38570$15 implements Downloader.DownloadListener {
	final Podcast38570 podcast;
	final AudioItem		 item;

	Podcast38570$15(final Podcast38570 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloadError(final String s, final int n) {
		if ( n==DownloadResult.ERROR_BAD_RESPONSE || n==DownloadResult.ERROR_BAD_HTML )
			this.podcast.lastBadHtml = s;
	}

	@Override
	public final void onDownloaded(final DownloadResult downloadResult) {
		this.podcast.showTrackInfo(this.item, downloadResult);
	}
}
