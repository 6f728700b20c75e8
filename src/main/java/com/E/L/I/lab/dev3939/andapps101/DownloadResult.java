package com.E.L.I.lab.dev3939.andapps101;

/**
 * What a SHOUTcast server's status page (7.html) says about its stream, as MetadataFetchTask read it.
 * A status of 0 means the stream is offline.
 */
final class DownloadResult {
    /** The page came back but is not a status page. */
    static final int ERROR_BAD_HTML = -1;
    /** The request failed (no connection, timeout): worth trying again. */
    static final int ERROR_IO = -2;
    /** The server answered with another status than 200, or with something that is not a page. */
    static final int ERROR_BAD_RESPONSE = -3;

    private static final DownloadResult EMPTY = new DownloadResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    DownloadResult(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one result that stands for "no stream data"; callers compare it with ==. */
    static DownloadResult empty() {
        return EMPTY;
    }

    /** Never null: "" when the server plays no titled song. */
    String getSongTitle() {
        return songTitle;
    }
}
