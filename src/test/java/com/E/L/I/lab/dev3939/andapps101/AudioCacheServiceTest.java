/*
 * Exercises AudioCacheService against a local TestHttpServer. The worker services the cache starts
 * are taken off Robolectric's started-service queue and run by hand. A receiver records each local
 * broadcast as its action suffix, subject and status, so tests can check both order and counts.
 * Each test starts from a fresh service on the same cache file, and tearDown clears the registered
 * map so no test sees the previous one's state.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.E.L.I.lab.dev3939.andapps101.CacheItem.CacheStatus;

/** AudioCacheService as the screens use it, with its worker services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String P = "com.E.L.I.lab.dev3939.andapps101.";
    private static final String EXTRA = P + "extra.";
    private static final String CACHE_FILE = "audio_cache.dat";

    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * The subject is FROM_URI, else FILE, else FILENAME, so download, save and load broadcasts all
     * record what they concern. For example, a STATUS_CHANGE carrying FROM_URI <uri> and STATUS
     * DOWNLOADING is stored as "STATUS_CHANGE <uri> DOWNLOADING".
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String about = intent.hasExtra(EXTRA + "FROM_URI") ? intent.getStringExtra(EXTRA + "FROM_URI")
                : intent.hasExtra(EXTRA + "FILE") ? intent.getStringExtra(EXTRA + "FILE") : intent.getStringExtra(EXTRA + "FILENAME");
            String status = intent.getStringExtra(EXTRA + "STATUS");
            events.add(action.substring(action.lastIndexOf('.') + 1) + " " + about + (status != null ? " " + status : ""));
        }
    };
    private TestHttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Increases across every worker run in a test, as start ids from the system would.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Makes external storage read as mounted read-write for the whole test.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new TestHttpServer();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.STATUS_CHANGE");
        filter.addAction(P + "AudioCache.broadcast.SAVED");
        filter.addAction(P + "AudioCache.broadcast.LOADED");
        filter.addAction(P + "FileDownloader.broadcast.CANCELLED");
        // A broadcast carrying CATEGORY_DEFAULT matches only a filter that lists that category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        startCache();
    }

    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        server.close();
    }

    @Test
    public void downloadsTwoEpisodes() throws Exception {
        String first = server.put("/episode1.mp3", "first episode");
        String second = server.put("/episode2.mp3", "second episode");
        download(first, second);
        assertEquals("first episode", new String(Files.readAllBytes(new File(cache.getFilePath(first)).toPath())));
        assertEquals("second episode", new String(Files.readAllBytes(new File(cache.getFilePath(second)).toPath())));
        assertTrue(cache.isInCache(first) && cache.isInCache(second));
        // indexOf gives -1 for a missing event, so this check fails unless both events were sent
        // with DOWNLOADING first.
        int downloading = events.indexOf("STATUS_CHANGE " + first + " DOWNLOADING");
        assertTrue(downloading >= 0 && downloading < events.indexOf("STATUS_CHANGE " + first + " DOWNLOADED"));

        // A cached episode is not fetched again, and the service leaves the foreground.
        assertTrue(cache.download(first, false));
        assertEquals(CacheStatus.READY, cache.getStatus(first));
        assertTrue(nextStarted(FileDownloader.class) == null && shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void notFoundEndsInErrorWithoutFile() throws Exception {
        String missing = server.url("/missing.mp3");
        cache.download(missing, false);
        runServices(FileDownloader.class);
        waitFor(() -> cache.getStatus(missing) == CacheStatus.ERROR);
        String path = cache.getFilePath(missing);
        // Neither the finished file nor its .part file may be left behind.
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        String uri = server.put("/episode3.mp3", "third episode");
        // Keeps the server's one handler busy, so the download waits for its answer until the
        // cancel is in.
        HttpURLConnection blocker = (HttpURLConnection) new URL(server.put("/big", new byte[32 << 20])).openConnection();
        // getResponseCode returns once the headers arrive. The 32 MiB body (32 << 20 bytes) is
        // left unread.
        assertEquals(200, blocker.getResponseCode());
        cache.download(uri, false);
        ServiceController<FileDownloader> downloader = runServices(FileDownloader.class);
        // Waiting for DOWNLOADING makes the cancel hit a running download instead of a queued one.
        waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADING);
        cache.cancelDownload(uri);
        // The cancel reaches the worker as another start request, handed to the same instance that
        // is still downloading.
        downloader.withIntent(nextStarted(FileDownloader.class)).startCommand(0, ++startId);
        downloader.destroy();
        // Disconnecting ends the blocking transfer, so the waiting download can get its answer and
        // finish as cancelled.
        blocker.disconnect();
        // One CANCELLED from the cancel request, one when the running download ends.
        waitFor(() -> Collections.frequency(events, "CANCELLED " + uri) == 2);
        assertEquals(CacheStatus.CANCELLED, cache.getStatus(uri));
        String path = cache.getFilePath(uri);
        assertFalse(new File(path).exists() || new File(path + ".part").exists());
    }

    @Test
    public void deleteRemovesDownloadedFile() throws Exception {
        String uri = server.put("/episode4.mp3", "fourth episode");
        download(uri);
        File file = new File(cache.getFilePath(uri));
        assertTrue(cache.deleteCachedFile(uri));
        // After the delete, the status goes back to READY.
        waitFor(() -> cache.getStatus(uri) == CacheStatus.READY);
        assertFalse(file.exists() || cache.isInCache(uri));
    }

    @Test
    public void savedMapLoadsAgainWithFlagsAndPositions() throws Exception {
        String kept = server.url("/kept.mp3");
        String played = server.url("/played.mp3");
        // Only kept is flagged to stay cached. played gets only a playback position, so it should
        // reload with its position but not as cached.
        cache.setKeepCached(kept, true);
        cache.setIndex(kept, 61000);
        cache.setIndex(played, 5000);
        AudioCacheService.saveCache(cache, cache);
        runServices(AudioCacheSaver.class);
        waitFor(() -> events.contains("SAVED " + CACHE_FILE));

        // A new process: nothing registered, and a screen marks a track before the load ends.
        controller.destroy();
        AudioCacheService.registerCacheMap(CACHE_FILE, null);
        startCache();
        // This status is set before the loader runs, so the assertion below checks that loading
        // the saved map does not overwrite it.
        cache.setStatus(kept, CacheStatus.PLAYING);
        runServices(AudioCacheLoader.class);
        waitFor(() -> events.contains("LOADED " + CACHE_FILE));
        assertTrue(cache.isInCache(kept) && !cache.isInCache(played));
        assertEquals(61000, cache.getIndex(kept));
        assertEquals(5000, cache.getIndex(played));
        assertEquals(CacheStatus.PLAYING, cache.getStatus(kept));
    }

    private void startCache() {
        // Builds a new instance each time, which is how the restart in
        // savedMapLoadsAgainWithFlagsAndPositions acts as a new process.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.setCurrentFile(CACHE_FILE);
    }

    private void download(String... uris) throws Exception {
        // Every download is queued before the worker runs, so one FileDownloader instance gets all
        // the requests in order.
        for (String uri : uris) {
            assertTrue(cache.download(uri, false));
        }
        runServices(FileDownloader.class);
        for (String uri : uris) {
            waitFor(() -> cache.getStatus(uri) == CacheStatus.DOWNLOADED);
        }
    }

    /** Hands every request the cache service started for this worker service to one instance. */
    private <S extends android.app.Service> ServiceController<S> runServices(Class<S> service) {
        ServiceController<S> worker = Robolectric.buildService(service).create();
        // The loop drains every queued request for this service before returning the worker, so
        // the caller can still send it more.
        for (Intent request = nextStarted(service); request != null; request = nextStarted(service)) {
            worker.withIntent(request).startCommand(0, ++startId);
        }
        return worker;
    }

    private Intent nextStarted(Class<?> service) {
        Intent intent;
        // Started intents for other services are taken off the queue and dropped, so a later call
        // cannot see them.
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(service.getName()));
        return intent;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The wait fails after 10 seconds, and the failure message lists the events recorded so
        // far.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out " + events, System.currentTimeMillis() < end);
            Thread.sleep(5);
            // Idling the main looper delivers broadcasts and posted work between polls, so the
            // condition can change.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
