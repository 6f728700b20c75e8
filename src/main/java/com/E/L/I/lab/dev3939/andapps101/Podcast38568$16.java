/*
 * Callback that fills the activity's track-info fields for one AudioItem from fetched TrackInfo,
 * then shows the dialog. A null info leaves artist, album and year as empty strings, while title
 * and description always come from the item.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38568$16 implements TrackInfoCallback {
   final Podcast38568 podcast;
   final AudioItem item;

   Podcast38568$16(Podcast38568 podcast, AudioItem item) {
      super();
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.podcast.removeDialog(3);
      // Cleared first so no field from an earlier track remains.
      this.podcast.clearTrackInfo();
      this.podcast.trackInfoTitle = this.item.title;
      if(info != null) {
         this.podcast.trackInfoArtist = info.artist;
         this.podcast.trackInfoAlbum = info.album;
         this.podcast.trackInfoYear = info.year;
      } else {
         this.podcast.trackInfoArtist = "";
         this.podcast.trackInfoAlbum = "";
         this.podcast.trackInfoYear = "";
      }

      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      this.podcast.updateTrackInfoViews();
      // showingTrackInfo is set only after every track field has been assigned.
      this.podcast.showingTrackInfo = true;
      this.podcast.prepareTrackInfoDialog();
      this.podcast.showDialog(2);
   }
}
