package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38583$17 implements Runnable
{

	final AudioItem item;
	final Podcast38583 podcast;

	Podcast38583$17(Podcast38583 podcast38583, AudioItem aaudioitem)
	{
		this.podcast = podcast38583;
		this.item = aaudioitem;
	}

	@Override
	public final void run()
	{
		// This fills the same fields as the null trackinfo path in Podcast38583$16, but
		// prepareTrackInfoDialog() runs before the title is set.
		this.podcast.removeDialog(3);
		this.podcast.clearTrackInfo();
		this.podcast.prepareTrackInfoDialog();
		this.podcast.trackInfoTitle = this.item.title;
		this.podcast.trackInfoArtist = "";
		this.podcast.trackInfoAlbum = "";
		this.podcast.trackInfoYear = "";
		this.podcast.trackInfoShoutcast = "";
		this.podcast.trackInfoDescription = this.item.description;
		this.podcast.updateTrackInfoViews();
		this.podcast.showingTrackInfo = true;
		this.podcast.showDialog(2);
	}
}
