/*
 * Shows the track-info dialog for one audio item using only its title and description, with every
 * other field blank.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38584$17
        implements Runnable
{

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        // Here the dialog is prepared before the fields are set, whereas the TrackInfoCallback
        // version prepares it after updating the views.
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

    Podcast38584$17(Podcast38584 podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        this.item = audioItem;
    }

    private final Podcast38584 podcast;
    private final AudioItem item;
}
