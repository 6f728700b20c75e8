/*
 * Fetches a SHOUTcast server's status page in the background and turns it into a DownloadResult.
 * doInBackground builds the page URL from the stream's scheme, host and port, reads the body and
 * hands it to parse, recording the url and an error code in fields. onPostExecute reports that
 * code when the result is null, then always delivers the result.
 */
package com.E.L.I.lab.dev3939.andapps101;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the status page of a SHOUTcast stream: /7.html at the root of the stream's server. Its
 * body is one line, "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,
 * bitrate,songtitle", and the song title may itself hold commas.
 */
final class MetadataFetchTask extends TrackInfoTask<String, DownloadResult> {

    /**
     * Used for both the connect and the read timeout, 15 seconds each.
     */
    private static final int TIMEOUT_MILLIS = 15000;
    /**
     * DOTALL lets the captured body span lines, since the reader appends a newline after each one.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Downloader.DownloadListener listener;
    private String url;
    /**
     * Set only on the paths that return null, and read by onPostExecute.
     */
    private int errorCode;

    MetadataFetchTask(Downloader.DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected DownloadResult doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the audio stream instead of the page to clients that are not browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try {
                String type = connection.getContentType();
                // A missing Content-Type passes; a non-200 status or any type not starting with
                // "text/" counts as a bad response.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK || (type != null && !type.startsWith("text/"))) {
                    errorCode = DownloadResult.ERROR_BAD_RESPONSE;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    page.append(line).append('\n');
                }
                reader.close();
                DownloadResult result = parse(page.toString());
                if (result == null) {
                    errorCode = DownloadResult.ERROR_BAD_HTML;
                }
                return result;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = DownloadResult.ERROR_IO;
            return null;
        }
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        if (result == null) {
            // The error comes before onDownloaded(null), in the order DownloadListener promises.
            listener.onDownloadError(url, errorCode);
        }
        listener.onDownloaded(result);
    }

    private static DownloadResult parse(String page) {
        Matcher body = BODY.matcher(page);
        // Uses the body's text if a body tag is found, else the whole page, strips tags, then
        // splits into at most seven fields so commas in the song title stay in the last one:
        // "5,1,10,100,4,128,A, B" gives the title "A, B".
        String[] fields = (body.find() ? body.group(1) : page).replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new DownloadResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
