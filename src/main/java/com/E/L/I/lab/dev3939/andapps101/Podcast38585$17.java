/*
 * Shows the track-info dialog with only the item's title and description, blanking artist, album,
 * year and shoutcast.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38585$17 implements Runnable {
    final Podcast38585 podcast;
    final AudioItem item;

    Podcast38585$17(final Podcast38585 podcast2, final AudioItem item2) {
        podcast = podcast2;
        item = item2;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Unlike the TrackInfo callback, the dialog is prepared here before the fields are set.
        podcast.prepareTrackInfoDialog();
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
