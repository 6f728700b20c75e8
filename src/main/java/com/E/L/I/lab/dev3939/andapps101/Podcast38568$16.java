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
      this.this$0.clearTrackInfo();
      this.this$0.trackInfoTitle = this.val$item.title;
      // With no info, artist, album and year become empty strings, so they never stay null or keep
      // the previous track's values.
      if(info != null) {
         this.this$0.trackInfoArtist = info.artist;
         this.this$0.trackInfoAlbum = info.album;
         this.this$0.trackInfoYear = info.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.updateTrackInfoViews();
      // showingTrackInfo is set only after every track field has been assigned.
      this.this$0.showingTrackInfo = true;
      this.this$0.prepareTrackInfoDialog();
      this.this$0.showDialog(2);
   }
}
