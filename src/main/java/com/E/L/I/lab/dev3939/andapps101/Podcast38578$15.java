/*
 * Download callback bound to one audio item; a finished download goes to the owner's
 * showTrackInfo.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38578$15 implements Downloader.DownloadListener {
	final Podcast38578 podcast;
	final AudioItem item;

	Podcast38578$15(Podcast38578 owner, AudioItem audioItem) {
		podcast = owner;
		item = audioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult result) {
		podcast.showTrackInfo(item, result);
	}

	@Override
	public final void onDownloadError(String message, int errorCode) {
		// Only bad-response and bad-HTML errors keep their message in lastBadHtml; other codes are
		// ignored.
		if ((errorCode == DownloadResult.ERROR_BAD_RESPONSE) || (errorCode == DownloadResult.ERROR_BAD_HTML))
			podcast.lastBadHtml = message;
	}
}
