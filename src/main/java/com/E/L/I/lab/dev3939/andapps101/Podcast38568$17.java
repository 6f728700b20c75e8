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
      Podcast38568.access$4700(this.this$0);
      Podcast38568.access$4900(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackYear = "";
      this.this$0.trackExtraInfo = "";
      this.this$0.trackDescription = this.val$item.description;
      Podcast38568.access$4500(this.this$0);
      this.this$0.trackInfoReady = true;
      this.this$0.showDialog(2);
   }
}
