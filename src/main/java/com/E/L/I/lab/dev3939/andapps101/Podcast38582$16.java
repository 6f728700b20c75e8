package com.E.L.I.lab.dev3939.andapps101;

// implement the TrackInfoCallback interface
final class Podcast38582$16 implements TrackInfoCallback {
   
   final Podcast38582 podcast;
	final AudioItem item;

   Podcast38582$16(Podcast38582 podcast, AudioItem audioItem)
   {
		this.podcast = podcast;
		
		item = audioItem;
   }

  // Called with the retrieved track information, or null if none was retrieved
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
			
      podcast.removeDialog(3);

		// The strings are cleared first and then every field is reassigned, so nothing from a
		// previously shown track remains.
		podcast.clearTrackInfo();
		// The title and description always come from the item, even when trackInfo is null.
		podcast.trackInfoTitle = item.title;

		// without track information the fields are shown as empty strings
		if (trackInfo != null) {
			 podcast.trackInfoArtist = trackInfo.artist;
			 podcast.trackInfoAlbum = trackInfo.album;
			 podcast.trackInfoYear = trackInfo.year;
		}
		else {
			 podcast.trackInfoArtist = "";
			 podcast.trackInfoAlbum = "";
			 podcast.trackInfoYear = "";
		}

		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;

		podcast.updateTrackInfoViews();

		podcast.showingTrackInfo = true;

		podcast.prepareTrackInfoDialog();
		podcast.showDialog(2);
		
	} 
}
