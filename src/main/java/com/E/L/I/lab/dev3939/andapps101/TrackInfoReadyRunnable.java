/*
 * Shows dialog 2 on the owner with only the audio item's title and description, leaving year,
 * artist, album and the shoutcast field empty, after closing dialog 3 and clearing the earlier
 * track info.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class TrackInfoReadyRunnable implements Runnable {
    private final Podcast38569 owner;
    private final AudioItem audioItem;
    TrackInfoReadyRunnable (Podcast38569 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    @Override
    public void run() {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        // Unlike TrackInfoLoadedCallback, this prepares the dialog before the fields are filled.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = audioItem.title;
        owner.trackInfoYear = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
