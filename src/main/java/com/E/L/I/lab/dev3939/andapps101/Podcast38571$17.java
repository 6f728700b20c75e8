/*
 * Shows track info built only from the item's title and description, with artist, album, year and
 * shoutcast left empty; unlike the lookup callback, it prepares the dialog before filling the
 * fields.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38571$17 implements Runnable {

	final AudioItem item;
	final Podcast38571 podcast;

	Podcast38571$17(Podcast38571 podcast, AudioItem audioItem) {
		this.podcast = podcast;
		item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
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
