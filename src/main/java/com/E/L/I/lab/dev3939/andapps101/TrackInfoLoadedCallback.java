package com.E.L.I.lab.dev3939.andapps101;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    private final Podcast38569 owner;
    private final AudioItem audioItem;
    TrackInfoLoadedCallback (Podcast38569 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }
    @Override
    public void onTrackInfoLoaded(TrackInfo info) {
        owner.removeDialog(3);

        owner.cancelDeferredUpdateDuration();
        owner.dialogTrackName = audioItem.name;

        // Without track info the fields start out empty
        if (info != null) {
            owner.dialogTitle = info.title;
            owner.dialogArtist = info.artist;
            owner.dialogAlbum = info.album;
        } else {
            owner.dialogTitle = "";
            owner.dialogArtist = "";
            owner.dialogAlbum = "";
        }

        owner.dialogComment = "";
        owner.dialogTrackUri = audioItem.uri;

        owner.deferUpdateDuration();

        owner.refreshTrackInfoDialog = true;
        owner.updateTrackInfoSnapshot();
        owner.showDialog(2);
    }
}
