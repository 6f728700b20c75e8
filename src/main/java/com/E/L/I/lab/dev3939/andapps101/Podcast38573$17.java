/*
 * Runnable that shows track info built from the AudioItem alone, with artist, album, year and
 * shoutcast left empty, and then shows dialog 2 after removing dialog 3.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38573$17 implements Runnable {
	final Podcast38573 podcast;
	final AudioItem item;
	Podcast38573$17(Podcast38573 podcast, AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}
	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		// Unlike the TrackInfo callback, this prepares the dialog before the fields are set and
		// the views updated.
		this.podcast.prepareTrackInfoDialog();				
		this.podcast.trackInfoTitle = item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = item.description;
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;		
		this.podcast.showDialog(2);
	}
}
