package com.E.L.I.lab.dev3939.andapps101;

/**
 * Shows the same dialog as TrackInfoLoadCallback without track info, so artist, album and year are
 * always empty. prepareTrackInfoDialog() runs right after the reset, before the fields are filled.
 */
final class ShowTrackInfoRunnable implements Runnable
{
	final TrackInfoActivity podcast;
	final AudioItem item;

	ShowTrackInfoRunnable(TrackInfoActivity podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.prepareTrackInfoDialog();
		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		podcast.showDialog(2);
	}
}
