package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38567$16 implements TrackInfoCallback
{
	final Podcast38567 podcast;
    final AudioItem item;

    Podcast38567$16(Podcast38567 podcast1, AudioItem audioitem)
    {
        podcast = podcast1;
        item = audioitem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
        podcast.removeDialog(3);
        Podcast38567.access$4700(podcast);
        podcast.trackTitle = item.title;
        // With no track info, artist, album and year are blanked so values from an earlier track
        // are not shown.
        if (trackinfo != null)
        {
            podcast.trackArtist = trackinfo.artist;
            podcast.trackAlbum = trackinfo.album;
            podcast.trackYear = trackinfo.year;
        } else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // The Shoutcast field is always cleared for these items.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        Podcast38567.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast38567.access$4900(podcast);
        podcast.showDialog(2);
    }
}
