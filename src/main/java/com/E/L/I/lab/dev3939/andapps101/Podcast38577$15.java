package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38577$15 implements MetadataFetchTask.DownloadListener {
    private final Podcast38577 podcast;
    private final AudioItem item;
    @Override
    public final void onResult(final DownloadResult result) {
        Podcast38577.showTrackInfo(podcast, item, result);
    }
    
    @Override
    public final void onFailure(final String failedUrlOrPlaylist, final int scode) {
        // Only codes -1 and -3 record the failed URL or playlist in lastBadHtml; other codes are
        // ignored.
        switch (scode) {
            case -1:
            case -3:
                podcast.lastBadHtml = failedUrlOrPlaylist;
                break;
        }
    }

    Podcast38577$15(Podcast38577 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
}
