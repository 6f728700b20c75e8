/*
 * Each family id listed in IDS runs the whole suite against its own Podcast<id> activity. setUp
 * serves that family's feed and some audio files, routes the JVM's HTTP through the server, and
 * binds every manifest service that is not an IntentService. Screens interact with the family only
 * through their views and menus, so each action is followed by pump(), which runs the main looper,
 * starts whatever services were requested and polls a condition until a deadline. tearDown
 * destroys every screen and service and clears the proxy properties, so that nothing carries over
 * into the next family's run.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Every job of a podcast screen family, driven through the screen's views, options menu, context menu
 * (group = action, item id = row position), broadcasts and services, against a loopback server that
 * answers for the podcast host (http://127.0.0.1:8000/...) as the HTTP proxy of the test JVM.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastFamilyTest {

    /** The families under test: each family helper adds its ids here. */
    private static final int[] IDS = {38573, 38485, 38486, 38487, 38488, 38567, 38569, 38571, 38572, 38568, 38570, 38583, 38585, 38575, 38584, 38582, 38574, 38576, 38577, 38578, 38579, 38580, 38581};

    private static final String P = "com.E.L.I.lab.dev3939.andapps101.";
    /**
     * Group ids for the context menu. context() sends one as the group, with the row position as
     * the item id.
     */
    private static final int SHARE = 4, TRACK_INFO = 6, DOWNLOAD = 12,
            CANCEL_DOWNLOAD = 13, PLAY = 15, REWIND = 18, DELETE = 19;

    /**
     * The "#" pattern prints the id without grouping, giving names such as Podcast38573 rather
     * than Podcast38,573.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0,number,#}")
    public static List<Object[]> ids() {
        List<Object[]> ids = new ArrayList<>();
        for (int id : IDS) {
            ids.add(new Object[] {id});
        }
        return ids;
    }

    private final int id;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * A copy-on-write list, so a broadcast can be added while progressOf is iterating without a
     * ConcurrentModificationException.
     */
    private final List<Intent> broadcasts = new CopyOnWriteArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private TestHttpServer server;
    /**
     * Incremented on each delivered start, so every onStartCommand gets a new start id.
     */
    private int startId;
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    private RecyclerView list;

    public PodcastFamilyTest(int id) {
        this.id = id;
    }

    @Before
    public void setUp() throws Exception {
        server = new TestHttpServer();
        server.put(feedPath(), feed("First episode", "Second episode"));
        // Each audio file is 4096 zero bytes, which is enough for downloads to report progress.
        server.put("/audio/1.wav", new byte[4096]);
        server.put("/audio/2.wav", new byte[4096]);
        for (int i = 1; i <= 3; i++) {
            server.put("/audio/episode-" + i + ".wav", new byte[4096]);
        }
        // The page whose body carries "Test Tone"; trackInfoShowsTheEpisodeAndTheLiveStream
        // expects that text in a live stream's info title.
        server.put("/7.html", "<html><body>1,1,5,100,2,128,Test Tone</body></html>");
        // Through the proxy, every http request of the JVM reaches the server whatever host it
        // names. An empty nonProxyHosts stops loopback addresses from bypassing the proxy, which
        // the JVM's default setting would allow.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(new URL(server.url("/")).getPort()));
        System.setProperty("http.nonProxyHosts", "");
        // Every data source reports 60 s with no preparation delay, so any episode URL can be
        // played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Downloads to the cache need write permission and mounted external storage.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Only download PROGRESS broadcasts are collected, and progressOf reads them.
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        bindServices();
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test's application: screens left registered would hear the next test.
        for (ActivityController<? extends Activity> screen : screens) {
            // Tests sometimes destroy a screen themselves, so only screens not yet destroyed are
            // taken down here.
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
        server.close();
    }

    @Test
    public void listsTheFeedsEpisodesAndLoadsTheSavedListOnTheNextStart() {
        // The first open reads the feed. The reopen below finds the feed replaced by HTML, so the
        // same titles can only come from the list saved the first time.
        open();
        assertEquals(listedTitles(), episodeTitles());
        assertFalse(refreshing());

        controller.pause().stop().destroy();
        server.put(feedPath(), "<html>the feed is gone</html>");
        open();
        assertEquals(listedTitles(), episodeTitles());
    }

    @Test
    public void refreshExpandsTheFeedAgain() {
        open();
        if (!expandable()) {
            // A list of plain episode URLs has nothing to refresh.
            assertFalse(refreshItem() != null && refreshItem().isVisible());
            return;
        }
        // The feed gains a third episode, which only a fresh expansion can bring into the list.
        server.put(feedPath(), feed("First episode", "Second episode", "Third episode"));
        assertTrue(screen.onOptionsItemSelected(refreshItem()));
        pump(() -> episodeTitles().size() == 3);
        assertEquals(List.of("First episode", "Second episode", "Third episode"), episodeTitles());
    }

    @Test
    public void brokenFeedLeavesTheListEmptyAndStopsTheRefresh() {
        server.put(feedPath(), "<html>not a feed</html>");
        if (!expandable()) {
            // No feed is read: the screen lists its episode URLs.
            open();
            assertEquals(listedTitles(), episodeTitles());
            return;
        }
        start();
        // The manager writes its status to shared preferences. The extra 300 ms shows that the
        // error status stays and is not overwritten by a later retry.
        pump(() -> "ERROR_EXPANDING".equals(managerStatus()));
        pump(() -> false, 300);
        assertEquals("ERROR_EXPANDING", managerStatus());
        // A list that never got an adapter also counts as empty.
        assertEquals(0, list.getAdapter() == null ? 0 : list.getAdapter().getItemCount());
        assertFalse(refreshing());
    }

    @Test
    public void playPauseAndStop() {
        open();
        AudioService audio = service(AudioService.class);
        context(PLAY, 0);
        pump(audio::isPlaying);
        assertEquals(item(0).uri, audio.getCurrentItem().uri);
        click(R.id.pause);
        pump(audio::isPaused);
        assertTrue(audio.isPaused());
        click(R.id.stop);
        pump(audio::isStopped);
        assertTrue(audio.isStopped());
    }

    @Test
    public void nextPreviousAndRewind() {
        open();
        AudioService audio = service(AudioService.class);
        context(PLAY, 0);
        pump(audio::isPlaying);
        click(R.id.next);
        pump(() -> item(1).uri.equals(audio.getCurrentItem().uri));
        assertEquals(item(1).uri, audio.getCurrentItem().uri);
        click(R.id.prev);
        pump(() -> item(0).uri.equals(audio.getCurrentItem().uri));
        assertEquals(item(0).uri, audio.getCurrentItem().uri);
        // Seek to 30 s, then rewind; any position below 30000 passes.
        audio.seekTo(30000);
        context(REWIND, 0);
        assertTrue(audio.getPosition() < 30000);
    }

    @Test
    public void repeatModesApplyAndAHandledShuffleChoiceApplies() {
        open();
        AudioService audio = service(AudioService.class);
        context(PLAY, 0);
        pump(audio::isPlaying);
        // The shuffle mode in force before the change, used later to compute the expected result.
        Playlist.ShuffleMode shuffle = audio.getShuffleMode();
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // The repeat indicator cycles on from the mode in force.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        // The option chosen is the opposite of the current mode. If the screen does not handle it,
        // the mode must stay unchanged. For example, from SEQUENTIAL with the option handled, the
        // expected mode is SHUFFLE.
        boolean toShuffle = shuffle != Playlist.ShuffleMode.SHUFFLE;
        boolean handled = screen.onOptionsItemSelected(new RoboMenuItem(toShuffle ? R.id.shuffle_mode_on : R.id.shuffle_mode_off));
        pump(() -> false, 100);
        assertEquals(!handled ? shuffle : toShuffle ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                audio.getShuffleMode());
    }

    @Test
    public void downloadWithProgressPlayFromTheCacheThenDelete() {
        open();
        AudioCacheService cache = service(AudioCacheService.class);
        AudioService audio = service(AudioService.class);
        String uri = item(0).uri;
        context(DOWNLOAD, 0);
        // Waits for the cache to list the URI before checking that its file exists on disk.
        pump(() -> cache.isInCache(uri));
        assertTrue(cache.isInCache(uri));
        assertTrue(new File(cache.getFilePath(uri)).exists());
        // At least one PROGRESS broadcast for this URI must have reported a non-zero byte count.
        assertTrue(progressOf(uri) > 0);

        context(PLAY, 0);
        pump(audio::isPlaying);
        // The same URI is now served from the cached file rather than streamed.
        assertTrue(audio.isPlayingFromCache());

        click(R.id.stop);
        context(DELETE, 0);
        pump(() -> !cache.isInCache(uri));
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void cancelStopsARunningDownload() {
        open();
        AudioCacheService cache = service(AudioCacheService.class);
        String uri = item(0).uri;
        // The episode's path is stalled with 3 << 20 (3145728) as the argument, so the download
        // can still be cancelled after its first progress is seen.
        server.stall(Uri.parse(uri).getPath(), 3 << 20);
        context(DOWNLOAD, 0);
        pump(() -> progressOf(uri) > 0);
        context(CANCEL_DOWNLOAD, 0);
        pump(() -> cache.getStatus(uri) == CacheItem.CacheStatus.CANCELLED);
        assertEquals(CacheItem.CacheStatus.CANCELLED, cache.getStatus(uri));
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void shareSendsTheEpisode() {
        open();
        context(SHARE, 0);
        // Without a Share item on the toolbar, the context action must start no activity.
        if (toolbarItem(R.id.share) == null) {
            // This screen has sharing switched off.
            assertNull(shadowOf(screen).getNextStartedActivity());
            return;
        }
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(item(0).uri));
        menu(R.id.share);
        assertEquals(Intent.ACTION_SEND, shadowOf(screen).getNextStartedActivity().getAction());
    }

    @Test
    public void trackInfoShowsTheEpisodeAndTheLiveStream() {
        open();
        // The metadata is keyed by the item's URI with an empty header map, matching how the
        // dialog is expected to look it up.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(item(0).uri, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Artist");
        context(TRACK_INFO, 0);
        pump(() -> trackInfoTitle().startsWith(item(0).title));
        assertEquals(item(0).title, trackInfoTitle());
        // The episode's tags are shown, except by the screens that show only the item's own text.
        boolean tagsShown = !List.of(38485, 38486, 38567, 38578).contains(id);
        assertEquals(tagsShown ? "Test Artist" : "",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        // Each live stream in the list gets its own fresh screen, and its info title must include
        // "Test Tone" from the served page.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            if (item(i).isLiveStream()) {
                // A fresh screen: Robolectric prepares a managed dialog only when it creates it.
                controller.pause().stop().destroy();
                open();
                context(TRACK_INFO, i);
                pump(() -> trackInfoTitle().contains("Test Tone"));
                assertTrue(trackInfoTitle().startsWith(item(i).title));
                assertTrue(trackInfoTitle().contains("Test Tone"));
            }
        }
    }

    @Test
    public void episodeScreenPlaysDownloadsDeletesAndShares() throws Exception {
        open();
        AudioService audio = service(AudioService.class);
        AudioCacheService cache = service(AudioCacheService.class);
        String uri = item(1).uri;
        Activity episode = episode(1);
        assertEquals(item(1).title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());

        episode.findViewById(R.id.play).performClick();
        pump(audio::isPlaying);
        assertEquals(uri, audio.getCurrentItem().uri);

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        String text = shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.contains(uri));
        // Null when the item's date does not parse, in which case the date check below is skipped.
        Date published = DateParser.parse(item(1).date);
        if (published != null && ((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.share) != null) {
            // Where the screen offers Share, a feed episode's date is in the text once.
            String date = DateUtils.formatDateTime(episode, published.getTime(),
                    DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
            assertTrue(text.contains(date));
            // The first and last index being equal means the date appears exactly once.
            assertEquals(text.indexOf(date), text.lastIndexOf(date));
        }

        episode.onOptionsItemSelected(new RoboMenuItem(R.id.download));
        pump(() -> cache.isInCache(uri));
        assertTrue(cache.isInCache(uri));
        // A downloaded episode offers Delete.
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(R.id.delete).isVisible());
        episode.onOptionsItemSelected(new RoboMenuItem(R.id.delete));
        pump(() -> !cache.isInCache(uri));
        assertFalse(cache.isInCache(uri));
    }

    @Test
    public void episodeScreenPlaysALiveStream() throws Exception {
        open();
        AudioService audio = service(AudioService.class);
        // The adapter's item is changed in place before the episode screen opens, so that screen
        // sees a stream.
        item(1).type = AudioItem.TrackType.STREAM;
        episode(1).findViewById(R.id.play).performClick();
        pump(audio::isPlaying);
        assertEquals(item(1).uri, audio.getCurrentItem().uri);
    }

    // --- the screen

    private String feedPath() {
        // For example, "/feeds/Podcast38573.xml" for family 38573.
        return "/feeds/Podcast" + id + ".xml";
    }

    /**
     * Item i gets the day "0" + (i + 1) and the enclosure audio/(i + 1).wav. Three titles give 01
     * to 03 October and 1.wav to 3.wav. A single digit after the "0" holds only for up to nine
     * titles.
     */
    private static String feed(String... titles) {
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><rss version=\"2.0\">"
                + "<channel><title>Test podcast</title>");
        for (int i = 0; i < titles.length; i++) {
            feed.append("<item><title>").append(titles[i]).append("</title><description>About ").append(titles[i])
                    .append("</description><pubDate>Wed, 0").append(i + 1).append(" Oct 2002 13:00:00 GMT</pubDate>")
                    .append("<enclosure url=\"http://127.0.0.1:8000/audio/").append(i + 1)
                    .append(".wav\" type=\"audio/wav\"/></item>");
        }
        return feed.append("</channel></rss>").toString();
    }

    private void start() {
        try {
            // setup() takes the activity through create, start and resume, and makes it visible.
            controller = Robolectric.buildActivity(Class.forName(P + "Podcast" + id).asSubclass(Activity.class))
                    .setup();
        } catch (ClassNotFoundException e) {
            // A missing Podcast<id> class fails the run as an assertion.
            throw new AssertionError(e);
        }
        // Recorded so that tearDown destroys it.
        screens.add(controller);
        screen = controller.get();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /** Starts the screen and waits for its list and its services. */
    private void open() {
        start();
        // Waits for at least two episodes and no refresh in progress, then a further fixed 300 ms
        // for late work.
        pump(() -> episodeTitles().size() >= 2 && !refreshing());
        pump(() -> false, 300);
    }

    /** Opens the episode screen from the row, as the list's click does. */
    private Activity episode(int position) throws Exception {
        // The row's click must start the screen's class name + "_Episode", which is then built
        // with that same intent.
        row(position).performClick();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertEquals(screen.getClass().getName() + "_Episode", intent.getComponent().getClassName());
        screens.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup());
        pump(() -> false, 300);
        return screens.get(screens.size() - 1).get();
    }

    private AudioItem item(int position) {
        return ((PodcastListAdapter) list.getAdapter()).getItem(position);
    }

    private List<String> episodeTitles() {
        List<String> titles = new ArrayList<>();
        // A missing adapter yields no titles, and live streams are left out.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            if (!item(i).isLiveStream()) {
                titles.add(item(i).title);
            }
        }
        return titles;
    }

    private View row(int position) {
        // Measuring and laying out the list at 480 × 1600 makes RecyclerView create view holders.
        // Without this, findViewHolderForAdapterPosition would find none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private void click(int viewId) {
        screen.findViewById(viewId).performClick();
        // With a supplier that is never true, pump becomes a fixed 100 ms wait that still runs the
        // looper and delivers started services.
        pump(() -> false, 100);
    }

    private boolean expandable() {
        return Playlist.isExpandable(app, array("types"), array("files"));
    }

    /** The feed's two episodes, or the titles of a list of plain episode URLs. */
    private List<String> listedTitles() {
        return expandable() ? List.of("First episode", "Second episode")
                : List.of(app.getResources().getStringArray(array("titles")));
    }

    private int array(String name) {
        // For example, "Podcast38573_track_types". getIdentifier returns 0 when no such array
        // exists.
        return app.getResources().getIdentifier("Podcast" + id + "_track_" + name, "array", app.getPackageName());
    }

    private boolean refreshing() {
        // A refresh counts as running while the refresh item's action view is expanded.
        return refreshItem() != null && refreshItem().isActionViewExpanded();
    }

    private MenuItem refreshItem() {
        return toolbarItem(R.id.refresh);
    }

    private MenuItem toolbarItem(int itemId) {
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(itemId);
    }

    private void menu(int itemId) {
        screen.onOptionsItemSelected(new RoboMenuItem(itemId));
        pump(() -> false, 100);
    }

    private void context(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        pump(() -> false, 100);
    }

    private String trackInfoTitle() {
        // An empty string when no dialog is showing, so callers can poll with startsWith and
        // contains.
        if (ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing()) {
            return "";
        }
        TextView title = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text);
        return title == null ? "" : title.getText().toString();
    }

    private String managerStatus() {
        // The per-family preferences file read here, Podcast<id>.PlaylistManager, with the key
        // STATUS, defaulting to "".
        return app.getSharedPreferences(P + "Podcast" + id + ".PlaylistManager", Context.MODE_PRIVATE)
                .getString("STATUS", "");
    }

    private long progressOf(String uri) {
        // The last matching broadcast wins, so this returns the latest byte count, or 0 if none
        // arrived.
        long bytes = 0;
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("PROGRESS") && uri.equals(intent.getStringExtra(P + "extra.FROM_URI"))) {
                bytes = intent.getLongExtra(P + "extra.PROGRESS_BYTES", 0);
            }
        }
        return bytes;
    }

    // --- the host: services bound and started as Android would

    private <S extends Service> S service(Class<S> serviceClass) {
        // Services are stored by class name, either when bound in setUp or when first started in
        // pump.
        return serviceClass.cast(services.get(serviceClass.getName()).get());
    }

    private void bindServices() throws Exception {
        // Reads the services declared in the manifest and skips any class that cannot be loaded.
        // IntentServices are left to pump, which builds them when they are started.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Class<? extends Service> serviceClass;
            try {
                serviceClass = Class.forName(info.name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (!IntentService.class.isAssignableFrom(serviceClass)) {
                Intent intent = new Intent(app, serviceClass);
                ServiceController<? extends Service> service = Robolectric.buildService(serviceClass, intent).create();
                services.put(info.name, service);
                // onBind is called once, and that one binder is registered for three actions.
                // Binding with any of those intents therefore returns the same instance that
                // service() hands to the tests.
                IBinder binder = service.get().onBind(intent);
                for (String action : new String[] {"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                            new Intent(P + action, null, app, serviceClass), new ComponentName(app, serviceClass), binder);
                }
            }
        }
    }

    private void pump(BooleanSupplier done) {
        // The default wait is 10 seconds.
        pump(done, 10000);
    }

    /** Runs the main looper and delivers started services until done or the time is up. */
    private void pump(BooleanSupplier done, long millis) {
        // A wall-clock deadline, since downloads and the HTTP server run on other threads.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            // Drains every queued service start. A service seen for the first time is built and
            // cached, and each start is delivered with a fresh start id.
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                String name = started.getComponent().getClassName();
                if (!services.containsKey(name)) {
                    try {
                        services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class),
                                started).create());
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                }
                services.get(name).withIntent(started).startCommand(0, ++startId);
            }
            // Checked after the looper and the starts have run, so a condition already met returns
            // after one pass.
            if (done.getAsBoolean()) {
                return;
            }
            try {
                // The 10 ms sleep lets other threads make progress. An interrupt ends the wait
                // early.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
    }
}
