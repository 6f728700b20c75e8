package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38571$15 implements DownloadManager.DownloadListener {

	final AudioItem item;
	final Podcast38571 podcast;

	Podcast38571$15(Podcast38571 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onLoaded(DownloadResult result) {
		Podcast38571.showTrackInfo(podcast, item, result);
	}

	@Override
	public final void onError(String url, int statusCode) {
		// Only codes -3 and -1 record the URL. Every other error code is ignored.
		if (statusCode == -3
				|| statusCode == -1) {
			podcast.lastBadHtml = url;
		}
	}
}
