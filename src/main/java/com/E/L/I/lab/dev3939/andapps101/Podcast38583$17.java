package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38583$17 implements Runnable
{

	final AudioItem item;
	final Podcast38583 this$0;

	Podcast38583$17(Podcast38583 podcast38583, AudioItem aaudioitem)
	{
		this.this$0 = podcast38583;
		this.item = aaudioitem;
	}

	@Override
	public final void run()
	{
		// This fills the same fields as the null trackinfo path in Podcast38583$16, but
		// prepareTrackInfoDialog() runs before the title is set.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.item.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
