package com.E.L.I.lab.dev3939.andapps101;

/** Anonymous class to process download result **/
final class Podcast38567$15 implements Downloader.DownloadListener
{
	final Podcast38567 podcast;
    final AudioItem item;

    Podcast38567$15(Podcast38567 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult)
    {
        // Only the podcast and item captured at construction are passed along with the result.
        podcast.onTrackInfoLoaded(item, downloadresult);
    }
	
	@Override
	public final void onDownloadError(String url, int errorCode)
	{
		switch ( errorCode )
        {
			// Codes other than -3 and -1 are ignored, and lastBadHtml keeps its previous value.
			default:
				break;
			case DownloadResult.ERROR_BAD_RESPONSE:
			case DownloadResult.ERROR_BAD_HTML:
				// Remember the failing URL for these error codes
				podcast.lastBadHtml = url;
				break;
        }
    }
}
