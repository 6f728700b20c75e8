package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38578$15 implements Downloader.DownloadListener {
	final Podcast38578 podcast;
	final AudioItem item;

	Podcast38578$15(Podcast38578 paramPodcast, AudioItem paramAudioItem) {
		podcast = paramPodcast;
		item = paramAudioItem;
	}

	@Override
	public final void onDownloaded(DownloadResult paramDownloadResult) {
		// Passes the download result to the podcast together with the item it belongs to.
		podcast.showTrackInfo(item, paramDownloadResult);
	}

	@Override
	public final void onDownloadError(String paramString, int paramInt) {
		// Only status codes -3 and -1 store the message; all other codes are ignored.
		if ((paramInt == DownloadResult.ERROR_BAD_RESPONSE) || (paramInt == DownloadResult.ERROR_BAD_HTML))
			podcast.lastBadHtml = paramString;
	}
}
