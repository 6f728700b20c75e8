package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38578$16 implements TrackInfoCallback {
	final Podcast38578 podcast;
	final AudioItem item;

	Podcast38578$16(Podcast38578 paramPodcast, AudioItem paramAudioItem) {
		podcast = paramPodcast;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {
		// Removes dialog 3 before dialog 2 is shown below.
		podcast.removeDialog(3);
		Podcast38578.access$4700(podcast);
		podcast.infoTitle = item.title;
		// Without track info the fields are set to empty strings, so values from a previous item
		// are not shown.
		if (paramTrackInfo != null) {
			podcast.infoArtist = paramTrackInfo.artist;
			podcast.infoAlbum = paramTrackInfo.album;
			podcast.infoGenre = paramTrackInfo.genre;
		} else {
			podcast.infoArtist = "";
			podcast.infoAlbum = "";
			podcast.infoGenre = "";
		}
		// Comment is always cleared, and description always comes from the item, not the track
		// info.
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		Podcast38578.access$4500(podcast);
		podcast.showingInfo = true;
		Podcast38578.access$4900(podcast);
		podcast.showDialog(2);
	}
}
