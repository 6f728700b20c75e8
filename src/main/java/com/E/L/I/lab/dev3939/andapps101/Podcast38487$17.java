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
     * Same as the TrackInfo callback with no info, except prepareTrackInfoDialog runs before the fields are
     * filled rather than after.
     */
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
        podcast.updateTrackInfoViews();
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }
}
