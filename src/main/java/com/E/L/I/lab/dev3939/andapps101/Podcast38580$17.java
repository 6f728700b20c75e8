/*
 * Shows the track-info dialog for an item using only its title and description, with every other
 * field blank; unlike the TrackInfo callback it prepares the dialog before filling the fields.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38580$17 implements Runnable {
    final AudioItem item;
    final Podcast38580 podcast;

    Podcast38580$17(Podcast38580 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        this.item = audioitem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.prepareTrackInfoDialog();
        this.podcast.trackInfoTitle = (item.title);
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = (item.description);
        this.podcast.updateTrackInfoViews();
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
