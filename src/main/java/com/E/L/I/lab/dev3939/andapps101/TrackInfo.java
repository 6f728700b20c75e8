package com.E.L.I.lab.dev3939.andapps101;

import android.media.MediaMetadataRetriever;

/**
 * The tags read from an audio file. Any of them may be null or empty.
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String year;

    /** Reads the tags of the data source the retriever was set to. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
    }
}
