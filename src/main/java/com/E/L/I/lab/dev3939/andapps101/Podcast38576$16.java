/*
 * Receives track info for one captured audio item and fills the outer activity's track-info fields
 * from it, then removes dialog 3 and shows dialog 2; a null TrackInfo leaves artist, album and
 * year as empty strings.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38576$16 implements TrackInfoCallback {

            final Podcast38576 outer;
            final AudioItem item;

            Podcast38576$16(Podcast38576 outer, final AudioItem item) {
                this.outer = outer;
                this.item = item;
            }

            @Override
            public final void onTrackInfo(final TrackInfo trackInfo) {
                outer.removeDialog(3);
                outer.clearTrackInfo();
                // Title and description always come from the item, in both branches; only artist,
                // album and year depend on trackInfo.
                outer.trackInfoTitle = item.title;
                if (trackInfo != null) {
                    outer.trackInfoArtist = trackInfo.artist;
                    outer.trackInfoAlbum = trackInfo.album;
                    outer.trackInfoYear = trackInfo.year;
                } else {
                    // no TrackInfo - show only the item's own details
                    outer.trackInfoArtist = "";
                    outer.trackInfoAlbum = "";
                    outer.trackInfoYear = "";
                }
                outer.trackInfoShoutcast = "";
                outer.trackInfoDescription = item.description;
                // Views are refreshed before dialog 2 is prepared and shown.
                outer.updateTrackInfoViews();
                outer.showingTrackInfo = true;
                outer.prepareTrackInfoDialog();
                outer.showDialog(2);
            }
        }
