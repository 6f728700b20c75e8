/*
 * Handles the download started for one audio item: a successful result goes to the podcast's
 * track-info dialog, and a bad response or bad HTML keeps the returned HTML on the podcast.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38585$15 implements Downloader.DownloadListener {
    final Podcast38585 podcast;
    final AudioItem item;

    Podcast38585$15(final Podcast38585 podcast2, final AudioItem audioItemToDo) {
        this.podcast = podcast2;
        this.item = audioItemToDo;
    }

    @Override
    public final void onDownloaded(final DownloadResult result) {
        this.podcast.showTrackInfoDialog(this.item, result);
    }

    @Override
    public final void onDownloadError(final String html, final int reason) {
        // Any other error reason is ignored, so lastBadHtml keeps its earlier value.
        switch (reason) {
            case DownloadResult.ERROR_BAD_RESPONSE:
            case DownloadResult.ERROR_BAD_HTML:
                this.podcast.lastBadHtml = html;
                break;
        }
    }
}
