package com.E.L.I.lab.dev3939.andapps101;

/**
 * Sets the same values as a null TrackInfo in Podcast38576$16, but prepareTrackInfoDialog runs before the
 * fields are set.
 */
final class Podcast38576$17 implements Runnable {

            final Podcast38576 outer;
            final AudioItem item;

            Podcast38576$17(Podcast38576 outer, final AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            @Override
            public final void run() {
                outer.removeDialog(3);
                outer.clearTrackInfo();
                outer.prepareTrackInfoDialog();
                   // no track info available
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
