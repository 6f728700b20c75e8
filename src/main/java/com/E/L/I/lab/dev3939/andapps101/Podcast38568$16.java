package com.E.L.I.lab.dev3939.andapps101;

/**
 * Fills the track fields of Podcast38568 from the info found for one item, then replaces dialog 3
 * with dialog 2.
 */
final class Podcast38568$16 implements TrackInfoCallback {
   final Podcast38568 this$0;
   final AudioItem val$item;

   Podcast38568$16(Podcast38568 podcast, AudioItem item) {
      super();
      this.this$0 = podcast;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.this$0.removeDialog(3);
      Podcast38568.access$4700(this.this$0);
      this.this$0.trackTitle = this.val$item.title;
      // With no info, artist, album and year become empty strings, so they never stay null or keep
      // the previous track's values.
      if(info != null) {
         this.this$0.trackArtist = info.artist;
         this.this$0.trackAlbum = info.album;
         this.this$0.trackYear = info.year;
      } else {
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
         this.this$0.trackYear = "";
      }

      this.this$0.trackExtraInfo = "";
      this.this$0.trackDescription = this.val$item.description;
      Podcast38568.access$4500(this.this$0);
      // trackInfoReady is set only after every track field has been assigned.
      this.this$0.trackInfoReady = true;
      Podcast38568.access$4900(this.this$0);
      this.this$0.showDialog(2);
   }
}
