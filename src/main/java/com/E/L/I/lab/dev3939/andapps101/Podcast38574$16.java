package com.E.L.I.lab.dev3939.andapps101;

/** 
 * Callback that removes the loading dialog, fills in the track info fields and shows the
 * track info dialog.
 */
final class Podcast38574$16 implements TrackInfoCallback {
    final Podcast38574 outer;
    final AudioItem item;
    
    Podcast38574$16(Podcast38574 podcast, AudioItem iAudioItem) {
        this.outer = podcast;
        this.item = iAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo iResult) {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year blanked so no earlier
        // track's values remain.
        if (iResult == null) {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        } else {
            this.outer.trackInfoArtist = iResult.artist;
            this.outer.trackInfoAlbum = iResult.album;
            this.outer.trackInfoYear = iResult.year;
        }
         // Fields are filled before showDialog(2) so the dialog shows this item's values.
         this.outer.trackInfoShoutcast = "";
         this.outer.trackInfoDescription = item.description;
         this.outer.updateTrackInfoViews();
         this.outer.showingTrackInfo = true;
         this.outer.prepareTrackInfoDialog();
         this.outer.showDialog(2);
    }
}
