package com.E.L.I.lab.dev3939.andapps101;

// implement the Downloader.DownloadListener interface
final class Podcast38582$15 implements Downloader.DownloadListener {
   
   final Podcast38582 podcast;
	final AudioItem item;

   Podcast38582$15(Podcast38582 podcast, AudioItem audioItem)
   {
		this.podcast = podcast;
		
		item = audioItem;
   }

   // Called when the background download task has completed
   @Override
   public final void onDownloaded(DownloadResult result)
   {
      // Uses the item captured at construction, so the result is shown for the track the download
      // was started for.
      podcast.showTrackInfo(item, result);
   }
   
   // Called when the download fails; the message is kept for codes -3 and -1
   @Override
   public final void onDownloadError(String errorMessage, int responseCode)
   {
			// Any other response code is ignored and leaves lastBadHtml unchanged.
			if ((responseCode == DownloadResult.ERROR_BAD_RESPONSE) || 
				 (responseCode == DownloadResult.ERROR_BAD_HTML)) {
				podcast.lastBadHtml = errorMessage;
			} 
   }

}
