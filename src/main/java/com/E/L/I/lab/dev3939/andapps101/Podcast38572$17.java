/*
 * Runnable that shows track info for one item without looked-up details: it removes dialog 3 and
 * resets the fields, blanks artist, album, year and shoutcast, and takes title and description
 * from the item before showing dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38572$17 implements Runnable {
    final Podcast38572 podcast;
    final AudioItem item;

    Podcast38572$17(Podcast38572 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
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
