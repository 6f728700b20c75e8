/*
 * Callback that fills the podcast screen's track-info fields for one AudioItem and opens dialog 2
 * after removing dialog 3. Title and description always come from the item, while artist, album
 * and year come from the TrackInfo, or become empty strings when it is null.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38583$16 implements TrackInfoCallback
{

	final AudioItem item;
	final Podcast38583 podcast;

	Podcast38583$16(Podcast38583 podcast38583, AudioItem aaudioitem)
	{
		this.podcast = podcast38583;
		this.item = aaudioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		this.podcast.trackInfoTitle = this.item.title;
		if(trackinfo != null)
		{
			this.podcast.trackInfoArtist = trackinfo.artist;
			this.podcast.trackInfoAlbum = trackinfo.album;
			this.podcast.trackInfoYear = trackinfo.year;
		} else
		{
			this.podcast.trackInfoArtist = "";
			this.podcast.trackInfoAlbum = "";
			this.podcast.trackInfoYear = "";
		}
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfoViews();
		// showingTrackInfo is set before prepareTrackInfoDialog() and showDialog(2) run.
		this.podcast.showingTrackInfo = true;
		this.podcast.prepareTrackInfoDialog();
		this.podcast.showDialog(2);
	}
}
