package com.E.L.I.lab.dev3939.andapps101;

/** 
 * Listener that forwards a download result to the activity and records the returned e-tag.
 */
final class Podcast38574$15 implements Downloader.DownloadListener {
    final Podcast38574 outer;
    final AudioItem item;
    
    Podcast38574$15(Podcast38574 podcast, AudioItem iAudioItem) {
        this.outer = podcast;
        this.item = iAudioItem;
    }

    @Override
    public final void onDownloaded(DownloadResult iDownloadResult) {
        this.outer.showTrackInfo(this.item, iDownloadResult);
    }

    @Override
    public final void onDownloadError(String iETag, int iETagMatch) {
        // Only match codes -1 and -3 store the new e-tag; any other code keeps outer.lastBadHtml
        // unchanged.
        switch (iETagMatch) {
            case DownloadResult.ERROR_BAD_HTML:
            case DownloadResult.ERROR_BAD_RESPONSE: {
                this.outer.lastBadHtml = iETag;
                break;
            }
        }
    }
}
