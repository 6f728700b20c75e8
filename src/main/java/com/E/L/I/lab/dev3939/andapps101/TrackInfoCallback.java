package com.E.L.I.lab.dev3939.andapps101;

/**
 * Receives the tags AssetInfoTask or StreamInfoTask read, on the UI thread.
 */
interface TrackInfoCallback {
    /** info is null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
