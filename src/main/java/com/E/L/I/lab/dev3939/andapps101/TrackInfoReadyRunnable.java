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

        owner.cancelDeferredUpdateDuration();
        owner.updateTrackInfoSnapshot();

        owner.dialogTrackName = audioItem.name;
        owner.dialogTitle = "";
        owner.dialogArtist = "";
        owner.dialogAlbum = "";

        owner.dialogComment = "";
        owner.dialogTrackUri = audioItem.uri;

        owner.deferUpdateDuration();

        owner.refreshTrackInfoDialog = true;
        owner.showDialog(2);
    }
}
