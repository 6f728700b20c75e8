package com.E.L.I.lab.dev3939.andapps101;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP helpers: open a URL with redirects followed, check its content type, and download its body.
 */
final class HttpConnector {

    /**
     * Told of the total size and of progress; onProgress returns true to cancel.
     */
    interface ProgressListener {
        int getUpdateThreshold();

        boolean onProgress(long progressBytes);

        void setTotalBytes(long totalBytes);
    }

    private static final int MAX_REDIRECTS = 5;

    /**
     * Never returns null. Redirects are followed here, also from http to https, which
     * HttpURLConnection does not do itself. A status of 400 or more throws, 404 as
     * FileNotFoundException. etag, when not null, is sent as If-None-Match.
     */
    static HttpURLConnection open(String url, String accept, String etag, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        URL target = new URL(url);
        for (int redirects = 0; ; redirects++) {
            URLConnection urlConnection = target.openConnection();
            if (!(urlConnection instanceof HttpURLConnection)) {
                throw new IOException("Not an HTTP URL: " + target);
            }
            HttpURLConnection connection = (HttpURLConnection) urlConnection;
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (etag != null) {
                connection.setRequestProperty("If-None-Match", etag);
            }
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            if ((code / 100 == 3) && (location != null)) {
                connection.disconnect();
                if (redirects >= MAX_REDIRECTS) {
                    throw new IOException("Too many redirects: " + url);
                }
                target = new URL(target, location);
            } else if (code >= 400) {
                String message = code + " " + connection.getResponseMessage() + ": " + target;
                connection.disconnect();
                if (code == 404) {
                    throw new FileNotFoundException(message);
                }
                throw new IOException(message);
            } else {
                return connection;
            }
        }
    }

    /**
     * True when the Content-Type, lower-cased and without parameters, is one of mimeTypes.
     */
    static boolean isUnacceptable(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Copies the body to "to.part" and renames it to "to" once complete, so no partial file ever
     * sits under the final name. The total is 0 when unknown. A cancel through onProgress deletes
     * the partial file and returns normally; an IOException deletes it and is rethrown.
     */
    static void download(HttpURLConnection connection, File to, ProgressListener listener) throws IOException {
        File part = new File(to.getPath() + ".part");
        listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
        InputStream in = null;
        OutputStream out = null;
        boolean complete = false;
        try {
            in = connection.getInputStream();
            out = new FileOutputStream(part);
            byte[] buffer = new byte[8192];
            long progress = 0;
            long reported = 0;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                progress += count;
                if (progress - reported >= listener.getUpdateThreshold()) {
                    reported = progress;
                    if (listener.onProgress(progress)) {
                        return;
                    }
                }
            }
            out.close();
            out = null;
            // Reported once more at the end, so progress bars reach their maximum.
            if (listener.onProgress(progress)) {
                return;
            }
            if (!part.renameTo(to)) {
                throw new IOException("Unable to rename " + part + " to " + to);
            }
            complete = true;
        } finally {
            // Quietly, so a cancel still returns normally.
            closeQuietly(out);
            closeQuietly(in);
            if (!complete) {
                part.delete();
            }
            connection.disconnect();
        }
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

}
