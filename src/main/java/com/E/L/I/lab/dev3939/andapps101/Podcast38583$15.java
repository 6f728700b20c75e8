/*
 * Listener that shows track info for one AudioItem once its download finishes; on a failed
 * download it keeps the message in lastBadHtml only for bad-response or bad-HTML errors.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38583$15 implements Downloader.DownloadListener
{

	final AudioItem item;
	final Podcast38583 podcast;

	Podcast38583$15(Podcast38583 podcast38583, AudioItem aaudioitem)
	{
		this.podcast = podcast38583;
		this.item = aaudioitem;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadresult)
	{
		this.podcast.showTrackInfo(this.item, downloadresult);
	}

	@Override
	public final void onDownloadError(String s, int i)
	{
		switch(i)
		{
		case 0:

			// fall through

		case DownloadResult.ERROR_IO: 
		default:
			return;

		case DownloadResult.ERROR_BAD_RESPONSE: 
		case DownloadResult.ERROR_BAD_HTML: 
			break;
		}
		
		this.podcast.lastBadHtml = s;
	}
}
