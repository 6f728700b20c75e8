package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38583$16 implements TrackInfoCallback
{

	final AudioItem item;
	final Podcast38583 this$0;

	Podcast38583$16(Podcast38583 podcast38583, AudioItem aaudioitem)
	{
		this.this$0 = podcast38583;
		this.item = aaudioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.item.title;
		// A null trackinfo clears artist, album and year to empty strings, so no values from an
		// earlier item remain.
		if(trackinfo != null)
		{
			this.this$0.trackInfoArtist = trackinfo.artist;
			this.this$0.trackInfoAlbum = trackinfo.album;
			this.this$0.trackInfoYear = trackinfo.year;
		} else
		{
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for this item.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		// showingTrackInfo is set before prepareTrackInfoDialog() and showDialog(2) run.
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
