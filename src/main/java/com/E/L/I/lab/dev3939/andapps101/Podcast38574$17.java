package com.E.L.I.lab.dev3939.andapps101;

/** 
 * Removes the loading dialog and shows the track info dialog with only the item's own details.
 */
final class Podcast38574$17 implements Runnable {
    final /** synthetic */ Podcast38574 outer;
    final /** synthetic */ AudioItem item;
    
    Podcast38574$17(Podcast38574 this$0, AudioItem iAudioItem) {
        this.outer = this$0;
        this.item = iAudioItem;
    }

    /**
     * Used when no track info is available; fills the same fields as the callback so the dialog
     * shows only the item's title and location.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Podcast38574.access$4700(this.outer);
        Podcast38574.access$4900(this.outer);
        // Clear any fetched track info:
        this.outer.trackTitle = item.title;
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackGenre = "";
        this.outer.trackComment = "";
        this.outer.trackLocation = item.location;
        Podcast38574.access$4500(this.outer);
        this.outer.trackInfoUpdated = true;
        this.outer.showDialog(2);
    }
}
