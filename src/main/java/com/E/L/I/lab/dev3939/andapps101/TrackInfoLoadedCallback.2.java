package com.E.L.I.lab.dev3939.andapps101;

/**
 * A null trackInfo leaves artist, album and year empty instead of keeping the previous track's
 * values. Fields are filled before updateTrackInfoViews() so the views show this item.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Podcast38575 podcast;
    final AudioItem item;
    TrackInfoLoadedCallback(Podcast38575 podcast, AudioItem item) { this.podcast = podcast; this.item = item; }
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.resetTrackInfo();
        podcast.trackInfoTitle = item.title;
        if (trackInfo != null) {
            podcast.trackInfoArtist = trackInfo.artist;
            podcast.trackInfoAlbum = trackInfo.album;
            podcast.trackInfoYear = trackInfo.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.refreshTrackInfoDisplay();
        podcast.showDialog(2);
    }
}
