package com.E.L.I.lab.dev3939.andapps101;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final Podcast38569 owner;
    TrackInfoErrorRunnable (Podcast38569 owner) {
        this.owner = owner;
    }
    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
