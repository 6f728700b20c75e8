package com.E.L.I.lab.dev3939.andapps101;

/**
 * Holds the listener MetadataFetchTask reports a stream's status page to.
 */
final class Downloader {

    interface DownloadListener {
        /** Runs on the UI thread with the page read, or null when it failed (after onDownloadError). */
        void onDownloaded(DownloadResult result);

        /** Runs on the UI thread before onDownloaded(null): the stream URL and a DownloadResult.ERROR_* code. */
        default void onDownloadError(String url, int errorCode) {
        }
    }
}
