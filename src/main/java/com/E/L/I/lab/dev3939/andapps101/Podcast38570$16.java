package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38570$16 implements TrackInfoCallback {
	final AudioItem		 val$a;
	final Podcast38570 this$0;

	Podcast38570$16(final Podcast38570 this$0, final AudioItem val$a) {
		this.this$0 = this$0;
		this.val$a = val$a;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		// The old dialog is removed and the fields are set before showDialog, so the dialog opens
		// with current values.
		this.this$0.removeDialog(3);
		this.this$0.clearTrackInfo();
		this.this$0.trackInfoTitle = this.val$a.title;

		// A null trackInfo clears artist, album and year. Title and description always come from
		// the item.
		if ( trackInfo!=null ) {
			this.this$0.trackInfoArtist = trackInfo.artist;
			this.this$0.trackInfoAlbum = trackInfo.album;
			this.this$0.trackInfoYear = trackInfo.year;
		}
		else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$a.description;
		this.this$0.updateTrackInfoViews();
		this.this$0.showingTrackInfo = true;
		this.this$0.prepareTrackInfoDialog();
		this.this$0.showDialog(2);
	}
}
