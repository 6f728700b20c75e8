/*
 * Runnable that shows the track-info dialog for one AudioItem with only its title and description,
 * leaving artist, album, year and shoutcast empty.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38568$17 implements Runnable {
   final Podcast38568 podcast;
   final AudioItem item;

   Podcast38568$17(Podcast38568 podcast, AudioItem item) {
      super();
      this.podcast = podcast;
      this.item = item;
   }

   @Override
   public final void run() {
      this.podcast.removeDialog(3);
      this.podcast.clearTrackInfo();
      // Here the dialog is prepared before the fields are filled.
      this.podcast.prepareTrackInfoDialog();
      this.podcast.trackInfoTitle = this.item.title;
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
      this.podcast.trackInfoShoutcast = "";
      this.podcast.trackInfoDescription = this.item.description;
      this.podcast.updateTrackInfoViews();
      this.podcast.showingTrackInfo = true;
      this.podcast.showDialog(2);
   }
}
