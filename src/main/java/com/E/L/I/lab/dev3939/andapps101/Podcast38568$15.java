package com.E.L.I.lab.dev3939.andapps101;

/**
 * Download callback tied to one AudioItem. Results go to Podcast38568.showTrackInfo together with
 * that item.
 */
final class Podcast38568$15 implements Downloader.DownloadListener {
   final Podcast38568 podcast;
   final AudioItem item;

   Podcast38568$15(Podcast38568 podcast, AudioItem item) {
      super();
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onDownloaded(DownloadResult result) {
      this.podcast.showTrackInfo(this.item, result);
   }

   @Override
   public final void onDownloadError(String message, int code) {
      // Only codes -3 and -1 keep the message in lastBadHtml. Any other code is ignored.
      if(code == DownloadResult.ERROR_BAD_RESPONSE || code == DownloadResult.ERROR_BAD_HTML) {
         this.podcast.lastBadHtml = message;
      }
   }
}
