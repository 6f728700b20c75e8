/*
 * Listens to a download for one audio item: a result goes to the podcast's showTrackInfo, a
 * bad-response or bad-HTML error records the URL in lastBadHtml, and other errors are ignored.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38571$15 implements Downloader.DownloadListener {

	final AudioItem item;
	final Podcast38571 podcast;

	Podcast38571$15(Podcast38571 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String url, int statusCode) {
		if (statusCode == DownloadResult.ERROR_BAD_RESPONSE
				|| statusCode == DownloadResult.ERROR_BAD_HTML) {
			podcast.lastBadHtml = url;
		}
	}
}
