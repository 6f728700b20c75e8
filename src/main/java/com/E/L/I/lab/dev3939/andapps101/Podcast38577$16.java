/*
 * Fills the track-info fields of Podcast38577 for one audio item from a TrackInfo result, then
 * removes dialog 3 and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38577$16 implements TrackInfoCallback {
    private final Podcast38577 podcast;
    private final AudioItem item;
    @Override
    public final void onTrackInfo(final TrackInfo info) {
        // All fields are filled before updateTrackInfoViews and showDialog, so the dialog shows
        // the new values.
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // The Shoutcast text is always cleared here, and the description always comes from the
        // item rather than from TrackInfo.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }

    Podcast38577$16(Podcast38577 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
}
