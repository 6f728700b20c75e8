package com.E.L.I.lab.dev3939.andapps101;

/** 
 * Removes the loading dialog and shows the track info dialog with only the item's own details.
 */
final class Podcast38574$17 implements Runnable {
    final Podcast38574 outer;
    final AudioItem item;
    
    Podcast38574$17(Podcast38574 podcast, AudioItem iAudioItem) {
        this.outer = podcast;
        this.item = iAudioItem;
    }

    /**
     * Used when no track info is available; fills the same fields as the callback so the dialog
     * shows only the item's title and description.
     */
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.clearTrackInfo();
        this.outer.prepareTrackInfoDialog();
        // Clear any fetched track info:
        this.outer.trackInfoTitle = item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
