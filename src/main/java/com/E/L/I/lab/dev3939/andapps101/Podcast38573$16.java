/*
 * Track info callback that fills the Podcast38573 track info fields from the item and the returned
 * TrackInfo, refreshes the views, and then shows dialog 2 after removing dialog 3.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38573$16 implements TrackInfoCallback {
	final Podcast38573 podcast;
	final AudioItem item;
	Podcast38573$16(Podcast38573 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		this.podcast.trackInfoTitle = item.title;
		// A null trackInfo leaves artist, album and year empty; title and description always come
		// from the item.
		if (trackInfo != null) {
			this.podcast.trackInfoArtist = trackInfo.artist;
			this.podcast.trackInfoAlbum = trackInfo.album;
			this.podcast.trackInfoYear = trackInfo.year;
		} else {
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		this.podcast.updateTrackInfoViews();
		// The flag is set before the dialog is prepared and shown, and here prepareTrackInfoDialog
		// runs after the views are updated.
		this.podcast.showingTrackInfo = true;		
		this.podcast.prepareTrackInfoDialog();		
		this.podcast.showDialog(2);
	}
}
