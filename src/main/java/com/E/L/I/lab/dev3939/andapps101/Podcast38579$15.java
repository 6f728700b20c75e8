package com.E.L.I.lab.dev3939.andapps101;

/**
 * Forwards download results for one AudioItem to the Podcast38579 that started the download.
 */
final class Podcast38579$15 implements Downloader.DownloadListener {
    final Podcast38579 podcast;
    final AudioItem item;

    Podcast38579$15(Podcast38579 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

		/** Passes the downloaded result for the item on to the activity. */
        @Override
        public final void onDownloaded(DownloadResult result) {
        	this.podcast.showTrackInfo(this.item, result);
        }

		/** Keeps the message of a failed download for error codes -3 and -1. */
        @Override
        public final void onDownloadError(String message, int errorCode) {
        	// Any other error code leaves lastBadHtml unchanged.
        	if ((errorCode == DownloadResult.ERROR_BAD_RESPONSE) || (errorCode == DownloadResult.ERROR_BAD_HTML)) {
        		this.podcast.lastBadHtml = message;
        	}
        }
}
