/*
 * Download listener tied to one Podcast38573 and one AudioItem: a finished download is handed with
 * the item to showTrackInfo, and a failure keeps the returned HTML in lastBadHtml, but only for
 * the two codes handled.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38573$15 implements Downloader.DownloadListener {
	final Podcast38573 podcast;
	final AudioItem item;
	Podcast38573$15(Podcast38573 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onDownloaded(DownloadResult result) {
		this.podcast.showTrackInfo(this.item, result);
	}
	@Override
	public final void onDownloadError(String badHtml, int value) {
		// Keep the returned HTML for these failure codes
		switch (value) {
			// Both cases share one store; any other code leaves the earlier lastBadHtml in place.
			case DownloadResult.ERROR_BAD_RESPONSE:
			case DownloadResult.ERROR_BAD_HTML:
				this.podcast.lastBadHtml = badHtml;
				break;
		}
	}
}
