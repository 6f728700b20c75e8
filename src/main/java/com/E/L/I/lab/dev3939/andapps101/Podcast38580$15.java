/*
 * Listens for a download about one audio item: a result goes to the podcast screen to show track
 * info, and bad-response or bad-HTML errors keep the returned text in lastBadHtml; other error
 * codes are ignored.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38580$15 implements Downloader.DownloadListener {
    final AudioItem item;
    final Podcast38580 podcast;

    Podcast38580$15(Podcast38580 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        this.item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        this.podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        if (i == DownloadResult.ERROR_BAD_RESPONSE || i == DownloadResult.ERROR_BAD_HTML) {
            this.podcast.lastBadHtml = s;
        }
    }
}
