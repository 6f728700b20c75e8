/*
 * Listens for one track's download. A completed result is handed to showTrackInfo together with
 * the item given at construction. A failure with a bad-HTML or bad-response code records the
 * failing URL or playlist in lastBadHtml, and every other error code is ignored.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38577$15 implements Downloader.DownloadListener {
    private final Podcast38577 podcast;
    private final AudioItem item;
    @Override
    public final void onDownloaded(final DownloadResult result) {
        podcast.showTrackInfo(item, result);
    }
    
    @Override
    public final void onDownloadError(final String failedUrlOrPlaylist, final int scode) {
        switch (scode) {
            case DownloadResult.ERROR_BAD_HTML:
            case DownloadResult.ERROR_BAD_RESPONSE:
                podcast.lastBadHtml = failedUrlOrPlaylist;
                break;
        }
    }

    Podcast38577$15(Podcast38577 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
}
