/*
 * Runnable that shows dialog 2 for one AudioItem using only the item's own title and description,
 * with artist, album, year and shoutcast set to empty strings.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class TrackInfoFallbackTask implements Runnable {
	final Podcast38488 outer;
	final AudioItem item;

	TrackInfoFallbackTask(Podcast38488 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void run() {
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
        
    	// The flag is set before showDialog(2) is called.
    	outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
