/*
 * Receives the metadata lookup for one playlist item and fills the activity's track-info fields:
 * the title and description always come from the playlist item, and artist, album and year come
 * from the result, or are blank when it is null. The shoutcast field is always cleared. It then
 * removes dialog 3, marks track info as showing and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38579$16 implements TrackInfoCallback {
    final Podcast38579 podcast;
    final AudioItem item;

    Podcast38579$16(Podcast38579 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

            /** Sets the current track info. */
            @Override
            public final void onTrackInfo(TrackInfo trackInfo) {
            	podcast.removeDialog(3);
                podcast.clearTrackInfo();
                podcast.trackInfoTitle = item.title; // use track title from playlist.
                if (trackInfo != null) {
	                podcast.trackInfoArtist = trackInfo.artist;
	                podcast.trackInfoAlbum = trackInfo.album;
	                podcast.trackInfoYear = trackInfo.year;
                } else {
                	// no metadata available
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
