package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38578$17 implements Runnable {
	final Podcast38578 podcast;
	final AudioItem item;

	Podcast38578$17(Podcast38578 paramPodcast, AudioItem paramAudioItem) {
		podcast = paramPodcast;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		// Same steps as the track-info callback, but all metadata fields are left blank.
		podcast.removeDialog(3);
		Podcast38578.access$4700(podcast);
		Podcast38578.access$4900(podcast);
		podcast.infoTitle = item.title;
		podcast.infoArtist = "";
		podcast.infoAlbum = "";
		podcast.infoGenre = "";
		podcast.infoComment = "";
		podcast.infoDescription = item.description;
		Podcast38578.access$4500(podcast);
		podcast.showingInfo = true;
		podcast.showDialog(2);
	}
}
