package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38580$17 implements Runnable {
    final AudioItem val$item;
    final Podcast38580 this$0;

    Podcast38580$17(Podcast38580 podcast, AudioItem audioitem) {
        this.this$0 = podcast;
        this.val$item = audioitem;
    }

    @Override
    public final void run() {
        // Shows only the item's own title and description. Every other track field is cleared.
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = (val$item.title);
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = (val$item.description);
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
