package com.E.L.I.lab.dev3939.andapps101;

// implement the Runnable interface
final class Podcast38582$17 implements Runnable {
   
   final Podcast38582 podcast;
	final AudioItem item;

   Podcast38582$17(Podcast38582 podcast, AudioItem audioItem)
   {
		this.podcast = podcast;
		
		item = audioItem;
   }

   // Shows the track info dialog with only the item's title and description
   @Override
   public final void run()
   {
      // Gives the same fields as onTrackInfo(null), but prepareTrackInfoDialog runs before the fields are
      // filled in.
      podcast.removeDialog(3);
				
		podcast.clearTrackInfo();

		podcast.prepareTrackInfoDialog();

		podcast.trackInfoTitle = item.title;
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";

		podcast.trackInfoDescription = item.description;

		podcast.updateTrackInfoViews();

		podcast.showingTrackInfo = true;

		podcast.showDialog(2);
   }
}
