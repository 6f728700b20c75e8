/*
 * Handles the download result for one AudioItem on behalf of a Podcast38488: a success opens its
 * track info dialog, and some failures keep the response text.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class TrackDownloadListener implements Downloader.DownloadListener {
	final Podcast38488 outer;
	final AudioItem item;

	TrackDownloadListener(Podcast38488 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void onDownloaded(DownloadResult downloadResult) {
        outer.showTrackInfoDialog(item, downloadResult);
    }
    

	@Override
    public final void onDownloadError(String response, int statusCode) {
        // Only these two error codes store the response in lastBadHtml; any other code is ignored.
        if(statusCode == DownloadResult.ERROR_BAD_RESPONSE || statusCode == DownloadResult.ERROR_BAD_HTML) {
        	outer.lastBadHtml = response;
        }
    }
}
