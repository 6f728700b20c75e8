package com.E.L.I.lab.dev3939.andapps101;

/**
 * Used when no track info is available. Shows the same dialog with the item's title and
 * description and empty artist, album and year.
 */
final class Podcast38568$17 implements Runnable {
   final Podcast38568 this$0;
   final AudioItem val$item;

   Podcast38568$17(Podcast38568 podcast, AudioItem item) {
      super();
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      this.this$0.clearTrackInfo();
      this.this$0.prepareTrackInfoDialog();
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
