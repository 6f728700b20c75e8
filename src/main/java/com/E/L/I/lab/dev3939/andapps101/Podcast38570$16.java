package com.E.L.I.lab.dev3939.andapps101;

/**
 * Track-info callback that fills the podcast's track-info fields from the item and the TrackInfo,
 * blanking the artist, album and year when it is null. It then refreshes the views, marks the info
 * as showing, prepares dialog 2 and shows it after removing dialog 3.
 */
final class Podcast38570$16 implements TrackInfoCallback {
	final AudioItem		 item;
	final Podcast38570 podcast;

	Podcast38570$16(final Podcast38570 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;

		if ( trackInfo!=null ) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		}
		else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		// The Shoutcast field is blank on both paths.
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(2);
	}
}
