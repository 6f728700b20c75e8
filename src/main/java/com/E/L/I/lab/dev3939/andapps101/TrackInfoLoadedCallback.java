/*
 * When track info arrives, closes the owner's dialog with ID 3, fills the owner's track info
 * fields from the audio item and from the info when it is present, refreshes the views and shows
 * dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps101;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final TrackInfoActivity owner;
    private final AudioItem audioItem;
    TrackInfoLoadedCallback (TrackInfoActivity owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    @Override
    public void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);

        owner.clearTrackInfo();
        owner.trackInfoTitle = audioItem.title;

        // Without track info the fields start out empty
        if (info != null) {
            owner.trackInfoYear = info.year;
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
        } else {
            owner.trackInfoYear = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = audioItem.description;

        owner.updateTrackInfoViews();

        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
