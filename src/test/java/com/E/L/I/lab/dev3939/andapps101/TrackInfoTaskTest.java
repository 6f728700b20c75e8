/*
 * Tests MetadataFetchTask and StreamInfoTask against a loopback TestHttpServer that is started
 * fresh for each test and closed afterwards. The shared listener records what it receives into
 * calls in arrival order: a DownloadResult for a success, or the URL followed by the error code
 * for a failure. fetch waits for the background task and then idles the main looper, so every
 * callback queued there has run before the assertions read calls.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    private TestHttpServer server;
    /**
     * Entries are a DownloadResult, or a URL followed by an Integer error code, or whatever a
     * callback passes, including null.
     */
    private final List<Object> calls = new ArrayList<>();
    private final Downloader.DownloadListener listener = new Downloader.DownloadListener() {
        @Override
        public void onDownloaded(DownloadResult result) {
            calls.add(result);
        }

        @Override
        public void onDownloadError(String url, int errorCode) {
            calls.add(url);
            calls.add(errorCode);
        }
    };

    @Before
    public void startServer() throws Exception {
        server = new TestHttpServer();
    }

    @After
    public void stopServer() {
        server.close();
    }

    private void fetch(String streamUrl) throws Exception {
        // The timeout on get makes a hung task fail the test after 10 seconds instead of blocking
        // it.
        new MetadataFetchTask(listener).execute(streamUrl).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void readsTheStatusPageOfTheStreamServer() throws Exception {
        // The page is served under /7.html, while the stream URL is /stream.mp3 on the same host
        // and port, so the task is expected to derive the status page path from the stream's
        // server. The body's fields map in order to current listeners 12, status 1, peak 40, max
        // 100, unique 9 and bitrate 128. Everything after the sixth comma is the title.
        server.put("/7.html", "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head>"
                + "<body>12,1,40,100,9,128,Band - Song, live</body></html>");
        fetch(server.url("/stream.mp3"));

        assertEquals(1, calls.size());
        DownloadResult result = (DownloadResult) calls.get(0);
        assertEquals(12, result.currentListeners);
        assertEquals(1, result.status);
        assertEquals(40, result.peakListeners);
        assertEquals(100, result.maxListeners);
        assertEquals(9, result.uniqueListeners);
        assertEquals(128, result.bitrate);
        // The comma inside "Song, live" survives, so only the first six commas act as separators.
        assertEquals("Band - Song, live", result.getSongTitle());
    }

    @Test
    public void aPageThatIsNotAStatusPageIsBadHtml() throws Exception {
        server.put("/7.html", "<html><body>It works!</body></html>");
        String stream = server.url("/live");
        fetch(stream);

        // The expected sequence is the error callback's URL and ERROR_BAD_HTML, then onDownloaded
        // with a null result.
        assertEquals(3, calls.size());
        assertEquals(stream, calls.get(0));
        assertEquals(DownloadResult.ERROR_BAD_HTML, calls.get(1));
        assertNull(calls.get(2));
    }

    @Test
    public void aFailingUrlIsABadResponse() throws Exception {
        // Nothing is put on the server, so the status page request gets a 404.
        String stream = server.url("/live");
        fetch(stream);

        assertEquals(3, calls.size());
        assertEquals(stream, calls.get(0));
        assertEquals(DownloadResult.ERROR_BAD_RESPONSE, calls.get(1));
        assertNull(calls.get(2));
    }

    @Test
    public void streamInfoTaskHandsTheTagsToItsCallback() throws Exception {
        String url = server.url("/episode1.mp3");
        // The shadow retriever returns these tags for this exact data source string, so the server
        // never has to serve the file.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Host");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Show");
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

        // The callback adds the TrackInfo to the same calls list, so it is the first and only
        // entry.
        new StreamInfoTask(info -> calls.add(info)).execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("Episode One", info.title);
        assertEquals("The Host", info.artist);
        assertEquals("The Show", info.album);
        assertEquals("2019", info.year);
    }
}
