package com.E.L.I.lab.dev3939.andapps101;

/** 
 * Callback that removes the loading dialog, fills in the track info fields and shows the
 * track info dialog.
 */
final class Podcast38574$16 implements TrackInfoCallback {
    final /** synthetic */ Podcast38574 outer;
    final /** synthetic */ AudioItem item;
    
    Podcast38574$16(Podcast38574 this$0, AudioItem iAudioItem) {
        this.outer = this$0;
        this.item = iAudioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo iResult) {
        this.outer.removeDialog(3);
        Podcast38574.access$4700(this.outer);
        this.outer.trackTitle = item.title;
        // A null result still opens the dialog, with artist, album and genre blanked so no earlier
        // track's values remain.
        if (iResult == null) {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackGenre = "";
        } else {
            this.outer.trackArtist = iResult.artist;
            this.outer.trackAlbum = iResult.album;
            this.outer.trackGenre = iResult.genre;
        }
         // Fields are filled before showDialog(2) so the dialog shows this item's values.
         this.outer.trackComment = "";
         this.outer.trackLocation = item.location;
         Podcast38574.access$4500(this.outer);
         this.outer.trackInfoUpdated = true;
         Podcast38574.access$4900(this.outer);
         this.outer.showDialog(2);
    }
}
