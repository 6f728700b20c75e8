/*
 * Fills the podcast's track-info fields from the item and the received TrackInfo, then removes
 * dialog 3 and shows dialog 2 with the refreshed views.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38585$16 implements TrackInfoCallback {
    final Podcast38585 podcast;
    final AudioItem item;

    Podcast38585$16(final Podcast38585 podcast2, final AudioItem item2) {
        podcast = podcast2;
        item = item2;
    }

    @Override
    public final void onTrackInfo(final TrackInfo listener) {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null TrackInfo blanks artist, album and year, so no field keeps a value from an
        // earlier item.
        if (listener != null) {
            podcast.trackInfoArtist = listener.artist;
            podcast.trackInfoAlbum = listener.album;
            podcast.trackInfoYear = listener.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // Views are refreshed from the fields just set, before the dialog is prepared and shown.
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
