/*
 * Shows looked-up track info for one item: it removes dialog 3, clears and refills the podcast's
 * track-info fields, refreshes the views, prepares the dialog and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38571$16 implements TrackInfoCallback {

	final AudioItem item;
	final Podcast38571 podcast;

	Podcast38571$16(Podcast38571 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// With no lookup result, artist, album and year are left empty while the item's own title
		// and description still show.
		if (info != null) {
			podcast.trackInfoArtist = info.artist;
			podcast.trackInfoAlbum = info.album;
			podcast.trackInfoYear = info.year;
		} else {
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
