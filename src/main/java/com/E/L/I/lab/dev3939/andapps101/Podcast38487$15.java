/*
 * Download listener for one item of a Podcast38487 activity. A successful result goes to
 * showTrackInfo for that item; on a bad-response or bad-HTML error the string is stored in
 * lastBadHtml, and other errors are ignored.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38487$15 implements Downloader.DownloadListener
{
    final Podcast38487 podcast;
    final AudioItem item;

    Podcast38487$15(Podcast38487 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadResult)
    {
        podcast.showTrackInfo(item, downloadResult);
    }

    @Override
    public final void onDownloadError(String s, int i)
    {
        if (i != DownloadResult.ERROR_BAD_RESPONSE && i != DownloadResult.ERROR_BAD_HTML)
            return;
        podcast.lastBadHtml = s;
    }
}
