/*
 * Background service that downloads a URI to a file or directory and reports each stage through
 * local broadcasts. A request intent's extras give the source, destination, Accept header, MIME
 * types to reject and an overwrite flag. onHandleIntent reads them on the IntentService worker
 * thread and calls download, which resolves the target file, holds a Wi-Fi lock and transfers
 * through HttpConnector with a ProgressTracker. Every broadcast carries the request's extras plus
 * its own. A cancel intent is handled in onStartCommand on the main thread instead: it sets shared
 * flags that the tracker returns to the transfer and that onHandleIntent checks once download
 * returns.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    public static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps101.FileDownloader.action.CANCEL";
    public static final String BROADCAST_CANCELLED = "com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_DOWNLOADED="com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_DOWNLOADING="com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_ERROR="com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_PROGRESS="com.E.L.I.lab.dev3939.andapps101.FileDownloader.broadcast.PROGRESS";
    public static final String EXTRA_ACCEPT_HEADER="com.E.L.I.lab.dev3939.andapps101.extra.ACCEPT_HEADER";
    public static final String EXTRA_ERROR_MESSAGE="com.E.L.I.lab.dev3939.andapps101.extra.ERROR_MESSAGE";
    public static final String EXTRA_FROM_URI="com.E.L.I.lab.dev3939.andapps101.extra.FROM_URI";
    public static final String EXTRA_OVERWRITE="com.E.L.I.lab.dev3939.andapps101.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES="com.E.L.I.lab.dev3939.andapps101.extra.PROGRESS_BYTES";
    public static final String EXTRA_TIMESTAMP="com.E.L.I.lab.dev3939.andapps101.extra.TIMESTAMP";
    public static final String EXTRA_TO_PATH="com.E.L.I.lab.dev3939.andapps101.extra.TO_PATH";
    public static final String EXTRA_TOTAL_BYTES="com.E.L.I.lab.dev3939.andapps101.extra.TOTAL_BYTES";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES="com.E.L.I.lab.dev3939.andapps101.extra.UNACCEPTABLE_MIME_TYPES";
    /**
     * Source URI and timestamp of the request onHandleIntent last started; volatile because
     * onStartCommand reads them on the main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Replaced for each download and kept in a field so that a cancel or onDestroy can flag the
     * transfer in progress.
     */
    ProgressTracker progressTracker;
    LocalBroadcastManager localBroadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Download the specified file to the specified location.
     */
    private File download(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent requestIntent) {
        // Returns the saved file on success or when an existing file is kept, and null for null
        // arguments or after an IOException, which is reported here by an error broadcast rather
        // than thrown.
        if (fromUri != null && toPath != null) {
            File savePath = new File(toPath);
            File saveFile;
            if (savePath.isDirectory()) {
                // The name is guessed from the URI alone, since no content disposition or MIME
                // type is passed.
                String filename = URLUtil.guessFileName(fromUri, null, null);

                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }

                saveFile = new File(savePath, filename);
            } else {
                saveFile = savePath;
            }

            // With overwrite false, an existing file is returned untouched, so onHandleIntent
            // still reports it as downloaded.
            if (overwrite || !saveFile.exists()) {
                WifiManager.WifiLock wifiLock = null;

                try {
                    // Hold a Wifi lock while the download is in progress.
                    WifiManager wManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    wifiLock = wManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                    if (wifiLock != null) {
                        // Not reference counted, so the one release in the finally block frees the
                        // lock.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If acquire throws UnsupportedOperationException, the trace is
                            // printed and the download proceeds without the lock.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException wo) {
                            wo.printStackTrace();
                        }
                    }

                    String toAbsolutePath = saveFile.getAbsolutePath();
                    // DOWNLOADING is sent before the connection opens and names the resolved
                    // absolute file, not the requested path, which may be a directory.
                    sendDownloadingBroadcast(fromUri, toAbsolutePath, requestIntent);
                    // The tracker gets its own copy of the request intent, so its progress
                    // broadcasts carry the same extras.
                    progressTracker = new ProgressTracker(fromUri, new Intent(requestIntent));
                    HttpURLConnection connection = HttpConnector.open(fromUri, acceptHeader, null, 30000, 60000);
                    if (connection != null) {
                        // Ensure valid response type, if applicable
                        if (unacceptableMimeTypes == null || !HttpConnector.isUnacceptable(connection, unacceptableMimeTypes)) {
                            HttpConnector.download(connection, saveFile, progressTracker);
                        } else {
                            // FileNotFoundException is an IOException, so a rejected content type
                            // lands in the catch below and goes out as an error broadcast.
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    return saveFile;
                } catch (IOException e) {
                    e.printStackTrace();
                    String errorMessage = e.getMessage();
                    sendErrorBroadcast(fromUri, errorMessage, requestIntent);
                } finally {
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
                
            } else {
                return saveFile;
            }
        }
        return null;
    }

    private void sendCancelledBroadcast(String fromUri, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            // The request's extras are copied first, so receivers get back what they sent; the
            // extras put afterwards replace any keys with the same names.
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent requestIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            broadcastIntent.putExtras(requestIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because onCreate runs before onStartCommand and onHandleIntent, both of
        // which send broadcasts.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // Flags the running transfer so the tracker reports cancellation at its next progress
        // callback.
        cancelled = true;
        if (progressTracker != null) {
            progressTracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent requestIntent) {
        // IntentService calls this on its worker thread, one queued request at a time. The URI and
        // timestamp are stored first so that a cancel arriving mid-download can be matched to this
        // request.
        fromUri = requestIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = requestIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = requestIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = requestIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = requestIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Overwrite defaults to true, so an existing file is replaced unless the caller sends
        // false.
        boolean overwrite = requestIntent.getBooleanExtra(EXTRA_OVERWRITE, true);
        if (fromUri != null && toPath != null) {
            File file = download(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, requestIntent);
            // Checked before the result, so a cancelled run yields CANCELLED rather than
            // DOWNLOADED even when download returned a file. A null file means download has
            // already sent ERROR.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, requestIntent);
                return;
            }
            if (file != null) {
                String toAbsolutePath = file.getAbsolutePath();
                sendDownloadedBroadcast(fromUri, toAbsolutePath, requestIntent);
            }
        } else {
            // A missing source or destination is reported as an error, and fromUri may be null in
            // that broadcast.
            String errorMessage = getString(R.string.error_invalid_parameters);
            sendErrorBroadcast(fromUri, errorMessage, requestIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Handled here on the main thread because passing the cancel on to the queue would
                // leave it waiting behind the download it targets.
                if (action.equals(ACTION_CANCEL)) {
                    String cancelledFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                    long cancelledTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                    boolean goAhead;
                    // A timestamp of 0 on either side skips the check. Otherwise a cancel stamped
                    // earlier than the running request is ignored: with the request at 5000, a
                    // cancel at 4000 has no effect, while one at 6000 goes ahead.
                    goAhead = (cancelledTimestamp == 0 || timestamp == 0 || cancelledTimestamp >= timestamp);
                    // A cancel without FROM_URI stops whatever is running. One with a URI must be
                    // non-empty, equal the current fromUri and pass the timestamp test.
                    if (cancelledFromUri == null || (cancelledFromUri.length() > 0 && cancelledFromUri.equals(fromUri) && goAhead)) {
                        cancelled = true;
                        if (progressTracker != null) {
                            progressTracker.cancelled = true;
                        }
                        sendCancelledBroadcast(fromUri, intent);
                        // stopSelf leads to onDestroy, which flags the tracker once more before
                        // the service ends.
                        stopSelf();
                    }
                    // A cancel is no download request: it is not queued for onHandleIntent.
                    return START_NOT_STICKY;
                }
            }
        }
        // All other intents are download requests, which IntentService queues for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A HttpConnector.ProgressListener which broadcasts download progress updates.
     */
    private final class ProgressTracker implements HttpConnector.ProgressListener{

        /**
         * Written from the main thread by a cancel or by onDestroy, and read during the transfer
         * in onProgress.
         */
        boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent requestIntent;

        ProgressTracker(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        @Override
        public final int getUpdateThreshold() {
            // The larger of 5% of the total and 2 MiB. For 100 MiB, 5% is 5,242,880 bytes, so
            // updates come every 5 MiB. For 10 MiB, 5% is 524,288, below the 2,097,152 floor, so
            // the floor applies.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, progressBytes, totalBytes, requestIntent);
            }
            // Returns true once cancelled, reporting that back to HttpConnector.download; no
            // progress broadcast is sent after that point.
            return cancelled;
        }

        private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent requestIntent) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PROGRESS);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                broadcastIntent.putExtras(requestIntent.getExtras());
            }
            broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
            broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
            broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
            localBroadcastManager.sendBroadcast(broadcastIntent);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes stays 0, so the threshold is the 2 MiB floor and
            // progress broadcasts report a total of 0.
            this.totalBytes = totalBytes;
        }
    }

}
