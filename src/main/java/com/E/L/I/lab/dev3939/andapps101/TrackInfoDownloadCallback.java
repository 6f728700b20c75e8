/*
 * Passes a finished download for one audio item to the activity's showTrackInfo, and on error
 * keeps the reason text in lastBadHtml.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class TrackInfoDownloadCallback implements Downloader.DownloadListener
{
	final Podcast38486 podcast;
	final AudioItem item;

	TrackInfoDownloadCallback(Podcast38486 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult result)
	{
		podcast.showTrackInfo(item, result);
	}


	@Override
	public final void onDownloadError(String reason, int errorCode)
	{
		// Any other error code leaves lastBadHtml unchanged and shows nothing.
		switch (errorCode)
		{
		case DownloadResult.ERROR_BAD_HTML:
			podcast.lastBadHtml = reason;
			break;
		case DownloadResult.ERROR_BAD_RESPONSE:
			podcast.lastBadHtml = reason;
			break;
		}
	}
}
