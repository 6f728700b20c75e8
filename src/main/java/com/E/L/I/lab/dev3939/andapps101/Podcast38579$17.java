/*
 * Shows track info built only from the playlist item's title and description, with artist, album,
 * year and shoutcast blanked. It matches the null-metadata path in Podcast38579$16, except that
 * prepareTrackInfoDialog runs before the fields are filled.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38579$17 implements Runnable {
    final Podcast38579 podcast;
    final AudioItem item;

    Podcast38579$17(Podcast38579 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

        /** Shows the track info taken from the playlist item only. */
        @Override public final void run() {
        	podcast.removeDialog(3);
        	podcast.clearTrackInfo();
        	podcast.prepareTrackInfoDialog();
            podcast.trackInfoTitle = item.title; // use track title from playlist.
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
