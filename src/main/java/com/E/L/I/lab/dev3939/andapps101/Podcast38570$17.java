package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38570$17 implements Runnable {
	final AudioItem		 val$a;
	final Podcast38570 this$0;

	Podcast38570$17(final Podcast38570 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void run() {
		// Fallback that shows only the item's title and description. Here prepareTrackInfoDialog
		// runs before the fields are set.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$a.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
