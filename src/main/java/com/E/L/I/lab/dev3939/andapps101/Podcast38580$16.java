/*
 * Fills the podcast screen's track-info fields for one audio item from a TrackInfo result, then
 * swaps dialog 3 for dialog 2 to show them.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38580$16 implements TrackInfoCallback {
    final AudioItem item;
    final Podcast38580 podcast;

    Podcast38580$16(Podcast38580 podcast, AudioItem audioitem) {
        this.podcast = podcast;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this.podcast.removeDialog(3);
        this.podcast.clearTrackInfo();
        this.podcast.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year blank; title and
        // description always come from the item.
        if (trackinfo != null) {
            this.podcast.trackInfoArtist = (trackinfo.artist);
            this.podcast.trackInfoAlbum = (trackinfo.album);
            this.podcast.trackInfoYear = (trackinfo.year);
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = item.description;
        this.podcast.updateTrackInfoViews();
        // The flag is set and the dialog prepared only after the views are updated, just before it
        // is shown.
        this.podcast.showingTrackInfo = true;
        this.podcast.prepareTrackInfoDialog();
        this.podcast.showDialog(2);
    }
}
