/*
 * Listens for a download for one audio item: on success the result goes to the activity's
 * showTrackInfo, and on error the message is kept as lastBadHtml only for bad-response or bad-HTML
 * codes.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38584$15
        implements Downloader.DownloadListener
{

    Podcast38584$15(Podcast38584 podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        podcast.showTrackInfo(item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        if (i == DownloadResult.ERROR_BAD_RESPONSE || i == DownloadResult.ERROR_BAD_HTML)
            podcast.lastBadHtml = s;
    }

    private final Podcast38584 podcast;
    private final AudioItem item;
}
