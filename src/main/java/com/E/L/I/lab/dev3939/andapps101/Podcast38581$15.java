/*
 * Download listener bound to one audio item: a successful result goes to the outer object's
 * showTrackInfo, and error HTML is kept only for bad content.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38581$15 implements Downloader.DownloadListener {
  final Podcast38581 outer;
  final AudioItem item;

  Podcast38581$15(Podcast38581 podcast, AudioItem audioItem) {
    outer = podcast;
    item = audioItem;
  }

  @Override
  public final void onDownloaded(DownloadResult result) {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onDownloadError(String html, int code) {
    // ERROR_IO, 0 and any unlisted code return early; only ERROR_BAD_HTML and ERROR_BAD_RESPONSE
    // fall out of the switch to store the HTML.
    switch (code) {
      case DownloadResult.ERROR_IO:
      case 0:
      default:
        return;
      case DownloadResult.ERROR_BAD_HTML:
      case DownloadResult.ERROR_BAD_RESPONSE:
    }
    outer.lastBadHtml = html;
  }
}
