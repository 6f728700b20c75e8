/*
 * Runnable that shows the item's title and description alone: it removes dialog 3, clears and
 * prepares the track-info dialog, blanks the other fields, refreshes the views and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38570$17 implements Runnable {
	final AudioItem		 item;
	final Podcast38570 podcast;

	Podcast38570$17(final Podcast38570 podcast, final AudioItem item) {
		this.podcast = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		this.podcast.prepareTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
