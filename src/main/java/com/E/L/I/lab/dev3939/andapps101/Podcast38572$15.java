/*
 * Download listener for one audio item: a finished download goes to the podcast's showTrackInfo
 * with the item, and for bad-response or bad-HTML errors the HTML is kept in lastBadHtml, while
 * other error codes are ignored.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38572$15 implements Downloader.DownloadListener {
    final Podcast38572 podcast;
    final AudioItem item;

    Podcast38572$15(Podcast38572 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult) {
        podcast.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String html, int errorCode) {
        switch (errorCode) {
            case DownloadResult.ERROR_BAD_RESPONSE: 
            case DownloadResult.ERROR_BAD_HTML: {
                podcast.lastBadHtml = html;
            }
        }
    }
}
