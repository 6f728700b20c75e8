/*
 * Runs one MediaMetadataRetriever lookup off the UI thread and hands the TrackInfo it builds, or
 * null on failure, to the callback in onPostExecute.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file given by its http(s) URL or its local path.
 */
final class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    private final TrackInfoCallback callback;

    StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        String uri = uris[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // A remote URL goes through the overload that also takes request headers, here an
            // empty map; anything else is passed on as a local path.
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
