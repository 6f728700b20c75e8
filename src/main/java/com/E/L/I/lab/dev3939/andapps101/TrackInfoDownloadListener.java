package com.E.L.I.lab.dev3939.andapps101;

// Receives the download result for a track
final class TrackInfoDownloadListener implements Downloader.DownloadListener {
    private final TrackInfoActivity owner;
    private final AudioItem audioItem;
    TrackInfoDownloadListener (TrackInfoActivity owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    @Override
    public void onDownloaded (DownloadResult downloadResult) {
        // owner will take care of handling the download result
        owner.showTrackInfo(audioItem, downloadResult);
    }
    /**
     * Any other error code is ignored and leaves lastBadHtml unchanged.
     */
    @Override
    public void onDownloadError(String url, int errorCode) {
        // Only error codes -3 and -1 are remembered
        switch (errorCode) {
            case DownloadResult.ERROR_BAD_RESPONSE:
            case DownloadResult.ERROR_BAD_HTML:
                owner.lastBadHtml = url;
        }
    }
}
