/*
 * Track-info callback for one item: it removes dialog 3 and resets the podcast's fields, then
 * fills artist, album and year from the result or blanks them when it is null. Title and
 * description come from the item, and the views are refreshed before dialog 2 is shown.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38572$16 implements TrackInfoCallback {
    final Podcast38572 podcast;
    final AudioItem item;

    Podcast38572$16(Podcast38572 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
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
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
