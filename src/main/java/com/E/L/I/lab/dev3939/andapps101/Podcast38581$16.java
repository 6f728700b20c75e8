/*
 * Callback that fills the outer object's track-info fields for one item, then refreshes the views
 * and shows dialog 2 after removing dialog 3.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38581$16 implements TrackInfoCallback {
  final Podcast38581 outer;
  final AudioItem item;

  Podcast38581$16(Podcast38581 podcast, AudioItem audioItem) {
    outer = podcast;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.trackInfoTitle = item.title;
    // A null trackInfo blanks artist, album and year; title and description always come from the
    // item.
    if (trackInfo != null) {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    // Runs after the fields and views are updated, just before the dialog is shown.
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
