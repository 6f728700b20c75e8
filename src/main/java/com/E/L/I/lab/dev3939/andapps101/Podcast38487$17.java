package com.E.L.I.lab.dev3939.andapps101;

final class Podcast38487$17
    implements Runnable
{

    final Podcast38487 podcast;
    final AudioItem item;

    Podcast38487$17(Podcast38487 podcast, AudioItem item)
    {
        this.podcast = podcast;
        this.item = item;
    }

    /**
     * Same as the TrackInfo callback with no info, except access$4900 runs before the fields are
     * filled rather than after.
     */
    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        Podcast38487.access$4700(podcast);
        Podcast38487.access$4900(podcast);
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackComment = "";
        podcast.trackDescription = item.description;
        Podcast38487.access$4500(podcast);
        podcast.hasTrackInfo = true;
        podcast.showDialog(2);
    }
}
