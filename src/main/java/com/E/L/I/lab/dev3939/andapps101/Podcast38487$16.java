package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38487$16 implements TrackInfoCallback
{
    final Podcast38487 podcast;
    final AudioItem item;

    Podcast38487$16(Podcast38487 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Dialog 3 is removed before dialog 2 is shown. showingTrackInfo is set only after every track
     * field is assigned.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        podcast.clearTrackInfo();
        podcast.trackInfoTitle = item.title; //title
        if (trackInfo != null)
        {
            podcast.trackInfoArtist = trackInfo.artist; //artist
            podcast.trackInfoAlbum = trackInfo.album; //album
            podcast.trackInfoYear = trackInfo.year; //year
        }
        else
        {
            // Blanked so a missing TrackInfo never leaves values from an earlier track.
            podcast.trackInfoArtist = ""; //artist
            podcast.trackInfoAlbum = ""; //album
            podcast.trackInfoYear = ""; //year
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description; //descrip
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.prepareTrackInfoDialog();
        podcast.showDialog(2);
    }
}
