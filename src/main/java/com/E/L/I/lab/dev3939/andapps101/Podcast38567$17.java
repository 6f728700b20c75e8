/*
 * Runnable that opens the track-info dialog for an audio item without any looked-up details. Only
 * the item's title and description are filled in, and every other track-info field is set empty.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38567$17 implements Runnable
{

    final Podcast38567 podcast;
    final AudioItem item;

    Podcast38567$17(Podcast38567 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.prepareTrackInfoDialog();
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        // The views are refreshed only after all six fields are set, so they show this item's
        // values.
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
