/*
 * Track-info callback for one audio item that replaces an open dialog with the track-info dialog
 * filled from the result.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38578$16 implements TrackInfoCallback {
	final Podcast38578 podcast;
	final AudioItem item;

	Podcast38578$16(Podcast38578 owner, AudioItem audioItem) {
		podcast = owner;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null result leaves artist, album and year empty while title and description still come
		// from the item; views are refreshed before the dialog is shown.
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
