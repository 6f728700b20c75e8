/*
 * Fills the activity's track-info fields from a looked-up TrackInfo plus the item's own title and
 * description, refreshes the views, then swaps dialog 3 for dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class TrackInfoLoadCallback implements TrackInfoCallback
{
	final Podcast38486 podcast;
	final AudioItem item;

	TrackInfoLoadCallback(Podcast38486 podcast, AudioItem item)
	{
		this.podcast = podcast;
		this.item = item;
	}


	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.clearTrackInfo();
		podcast.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings.
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.artist;
			podcast.trackInfoAlbum = trackInfo.album;
			podcast.trackInfoYear = trackInfo.year;
		}
		else
		{
			podcast.trackInfoArtist = podcast.trackInfoAlbum = podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.description;
		podcast.updateTrackInfoViews();
		podcast.showingTrackInfo = true;
		// Runs only after all fields and views are updated, just before the dialog is shown.
		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
	}
}
