/*
 * Receives track info for one audio item and shows it: dialog 3 is removed, the fields are cleared
 * and refilled, then the views are updated and dialog 2 is shown.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38584$16
        implements TrackInfoCallback
{

    Podcast38584$16(Podcast38584 podcast, AudioItem audioItem)
    {
        this.podcast = podcast;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title;
        // A null result still opens the dialog, only with artist, album and year left blank.
        if (trackinfo != null)
        {
            podcast.trackInfoArtist = trackinfo.artist;
            podcast.trackInfoAlbum = trackinfo.album;
            podcast.trackInfoYear = trackinfo.year;
        } else
        {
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

    private final Podcast38584 podcast;
    private final AudioItem item;
}
