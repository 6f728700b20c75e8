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
     * Dialog 3 is removed before dialog 2 is shown. hasTrackInfo is set only after every track
     * field is assigned.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        podcast.removeDialog(3);
        Podcast38487.access$4700(podcast);
        podcast.trackTitle = item.title; //title
        if (trackInfo != null)
        {
            podcast.trackArtist = trackInfo.artist; //artist
            podcast.trackAlbum = trackInfo.album; //album
            podcast.trackYear = trackInfo.year; //year
        }
        else
        {
            // Blanked so a missing TrackInfo never leaves values from an earlier track.
            podcast.trackArtist = ""; //artist
            podcast.trackAlbum = ""; //album
            podcast.trackYear = ""; //year
        }
        podcast.trackComment = "";
        podcast.trackDescription = item.description; //descrip
        Podcast38487.access$4500(podcast);
        podcast.hasTrackInfo = true;
        Podcast38487.access$4900(podcast);
        podcast.showDialog(2);
    }
}
