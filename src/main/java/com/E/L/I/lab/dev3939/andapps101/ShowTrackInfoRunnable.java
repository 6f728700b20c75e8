package com.E.L.I.lab.dev3939.andapps101;

/**
 * Shows the same dialog as TrackInfoLoadCallback without track info, so artist, album and year are
 * always empty.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final Podcast38486 podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(Podcast38486 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Podcast38486.access$4700(podcast);
		Podcast38486.access$4900(podcast);
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		Podcast38486.access$4500(podcast);
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
