/*
 * Shows the track-info dialog for one item using only the item's title and description, with every
 * other track-info field blank, after removing dialog 3.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38577$17 implements Runnable {
    private final Podcast38577 podcast;
    private final AudioItem item;
    @Override
    public final void run() {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Here prepareTrackInfoDialog runs before the fields are filled, whereas the TrackInfo
        // callback prepares the dialog after setting them.
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoYear = podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast38577$17(Podcast38577 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }
}
