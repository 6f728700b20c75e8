package com.E.L.I.lab.dev3939.andapps101;

/**
 * Same fields as TrackInfoLoadedCallback but with no looked-up info; here
 * refreshTrackInfoDisplay() runs right after the reset, before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable {
    final Podcast38575 podcast;
    final AudioItem item;
    ShowTrackInfoRunnable(Podcast38575 podcast, AudioItem item) { this.podcast = podcast; this.item = item; }
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.refreshTrackInfoDisplay();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
