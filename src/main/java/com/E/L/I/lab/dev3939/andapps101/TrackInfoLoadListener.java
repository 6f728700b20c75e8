/*
 * Callback that fills the Podcast38488 track info fields for one AudioItem from a TrackInfo
 * result, then shows dialog 2. Title and description always come from the item, and shoutcast is
 * always empty.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Podcast38488 outer;
	final AudioItem item;

	TrackInfoLoadListener(Podcast38488 podcast, AudioItem item) {
		outer = podcast;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		
		outer.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, so the dialog still opens
        // with the item's title and description.
        if(trackInfo != null) {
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
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
	}
}
