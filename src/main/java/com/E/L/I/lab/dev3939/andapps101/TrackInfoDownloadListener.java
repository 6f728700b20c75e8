package com.E.L.I.lab.dev3939.andapps101;

// Receives the download result for a track
final class TrackInfoDownloadListener implements TrackInfoDownloader.DownloadListener {
    private final Podcast38569 owner;
    private final AudioItem audioItem;
    TrackInfoDownloadListener (Podcast38569 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    @Override
    public void onDownloadResult (DownloadResult downloadResult) {
        // owner will take care of handling the download result
        owner.onHandleDownloadResult(audioItem, downloadResult);
    }
    /**
     * Any other error code is ignored and leaves failedDownloadUrl unchanged.
     */
    @Override
    public void onDownloadError(String url, int errorCode) {
        // Only error codes -3 and -1 are remembered
        switch (errorCode) {
            case -3:
            case -1:
                owner.failedDownloadUrl = url;
        }
    }
}
