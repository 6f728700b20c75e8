/*
 * Runnable that shows the track-info dialog for one item with only its title and description, all
 * other fields empty.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38578$17 implements Runnable {
	final Podcast38578 podcast;
	final AudioItem item;

	Podcast38578$17(Podcast38578 owner, AudioItem audioItem) {
		podcast = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		// Unlike Podcast38578$16, this prepares the dialog before the fields are filled.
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
