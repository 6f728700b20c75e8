package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38580$15 implements Downloader.DownloadListener {
    final AudioItem val$item;
    final Podcast38580 this$0;

    Podcast38580$15(Podcast38580 podcast, AudioItem audioitem) {
        this.this$0 = podcast;
        this.val$item = audioitem;
    }

    @Override
    public final void onDownloaded(DownloadResult downloadresult) {
        this.this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    public final void onDownloadError(String s, int i) {
        // Only codes -3 and -1 keep the returned text. Other codes are ignored.
        if (i == DownloadResult.ERROR_BAD_RESPONSE || i == DownloadResult.ERROR_BAD_HTML) {
            this.this$0.lastBadHtml = s;
        }
    }
}
