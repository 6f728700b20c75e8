package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38580$16 implements TrackInfoCallback {
    final AudioItem val$item;
    final Podcast38580 this$0;

    Podcast38580$16(Podcast38580 podcast, AudioItem audioitem) {
        this.this$0 = podcast;
        this.val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed before dialog 2 is shown. Title and description always come from the
        // item.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.trackInfoTitle = val$item.title;
        if (trackinfo != null) {
            this.this$0.trackInfoArtist = (trackinfo.artist);
            this.this$0.trackInfoAlbum = (trackinfo.album);
            this.this$0.trackInfoYear = (trackinfo.year);
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
