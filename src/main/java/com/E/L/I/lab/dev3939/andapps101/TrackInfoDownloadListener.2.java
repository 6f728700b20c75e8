package com.E.L.I.lab.dev3939.andapps101;

/**
 * Hands a finished download to the activity for this item; any other error code is dropped with no
 * change.
 */
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    final Podcast38575 podcast;
    final AudioItem item;
    TrackInfoDownloadListener(Podcast38575 podcast, AudioItem item) { this.podcast = podcast; this.item = item; }
    @Override
    public final void onDownloadComplete(DownloadResult result) { podcast.showTrackInfo(item, result); }
    @Override
    public final void onDownloadError(String extra, int result) {
        // Only these two error codes keep the reported text
        if ((result == -3) || (result == -1)) {
            podcast.lastBadHtml = extra;
        }
    }
}
