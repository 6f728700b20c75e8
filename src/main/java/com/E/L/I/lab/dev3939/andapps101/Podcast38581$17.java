package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38581$17 implements Runnable {
  final Podcast38581 outer;
  final AudioItem item;

  Podcast38581$17(Podcast38581 podcast, AudioItem audioItem) {
    outer = podcast;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Same result as a null TrackInfo in Podcast38581$16, except prepareTrackInfoDialog runs before the
    // fields are set.
    outer.removeDialog(3);
    outer.clearTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
