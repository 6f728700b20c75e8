/*
 * Tests the building, saving and loading of Playlist. PlaylistExpander turns podcast feeds served
 * by TestHttpServer into episodes and must build null when a feed cannot be read. PlaylistLoader
 * must save a playlist to a file and read back the same items, mode and index. The file also
 * checks which resource lists count as expandable, and checks DateParser on both date formats
 * feeds use.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The first item has a relative enclosure, a H:MM:SS duration and its own author. The second
     * has an absolute enclosure, a duration in plain seconds and no author, so it falls back to
     * the channel's author.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>The Show</title><itunes:author>Channel Host</itunes:author>"
            + "<item><title>Second</title><description>Newest one</description>"
            + "<pubDate>Wed, 02 Oct 2002 13:00:00 GMT</pubDate>"
            + "<enclosure url=\"/audio/2.mp3\" type=\"audio/mpeg\"/>"
            + "<itunes:duration>1:02:03</itunes:duration><itunes:author>Guest</itunes:author></item>"
            + "<item><title>First</title><pubDate>Tue, 01 Oct 2002 13:00:00 GMT</pubDate>"
            + "<enclosure url=\"http://127.0.0.1:1/audio/1.mp3\"/><itunes:duration>95</itunes:duration></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void expandReplacesFeedWithItsEpisodesInFeedOrder() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String feedUrl = server.put("/feed.xml", FEED);
            // One podcast feed and one stream. The feed is replaced by its two episodes and the
            // stream is kept, giving 3 items.
            Playlist playlist = new Playlist.PlaylistExpander("Podcast1/list", "List")
                    .expand(new String[] {feedUrl, "http://127.0.0.1:1/live"}, new String[] {"Feed", "Live"},
                            new String[] {"", "Radio"}, new String[] {"podcast", "stream"})
                    .build();

            assertEquals(3, playlist.size());
            AudioItem second = playlist.getItem(0);
            assertEquals("Second", second.title);
            assertEquals("Newest one", second.description);
            assertEquals("Wed, 02 Oct 2002 13:00:00 GMT", second.date);
            // The relative "/audio/2.mp3" is resolved against the feed's URL.
            assertEquals(server.url("/audio/2.mp3"), second.uri);
            // 1:02:03 is 1 × 3600 + 2 × 60 + 3 = 3723 seconds.
            assertEquals(3723, second.duration);
            assertEquals("Guest", second.artist);
            assertEquals("The Show", second.album);
            assertTrue(second.isDownloadable());
            AudioItem first = playlist.getItem(1);
            assertEquals("First", first.title);
            assertEquals(95, first.duration);
            // The item has no itunes:author, so the channel's "Channel Host" is used.
            assertEquals("Channel Host", first.artist);
            assertTrue(playlist.getItem(2).isLiveStream());
            // The owner name is the part of the id "Podcast1/list" before the slash.
            assertEquals("Podcast1", playlist.ownerName);
        }
    }

    @Test
    public void feedThatCannotBeFetchedOrReadLeavesNoPlaylist() throws Exception {
        try (TestHttpServer server = new TestHttpServer()) {
            String[] texts = {""};
            String[] podcast = {"podcast"};
            // One-element arrays are used, so the same texts array serves for both titles and
            // descriptions.
            Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("P/l", "");
            // The path was never put on the server, so the fetch fails and build() returns null.
            assertNull(missing.expand(new String[] {server.url("/missing.xml")}, texts, texts, podcast).build());

            String page = server.put("/page.html", "<html><body>Not a feed</body></html>");
            Playlist.PlaylistExpander notRss = new Playlist.PlaylistExpander("P/l", "");
            // The page is fetched but is not RSS, so build() again returns null.
            assertNull(notRss.expand(new String[] {page}, texts, texts, podcast).build());
        }
    }

    @Test
    public void onlyListsWithAFeedAreExpandable() {
        // Expandability is decided from a list's track-type and file resources: the 38573 list
        // qualifies and the 38577 list does not.
        assertTrue(Playlist.isExpandable(context, R.array.Podcast38573_track_types, R.array.Podcast38573_track_files));
        assertFalse(Playlist.isExpandable(context, R.array.Podcast38577_track_types, R.array.Podcast38577_track_files));
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        // Fields are set directly on the context-based expander before any tracks are added.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = "Podcast38577/podcast_playlist_1015392_57219_38577";
        expander.itemClassName = "com.E.L.I.lab.dev3939.andapps101.Podcast38577_Episode";
        expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist saved = expander.addTracks(context, R.array.Podcast38577_track_files,
                R.array.Podcast38577_track_titles, R.array.Podcast38577_track_descriptions,
                R.array.Podcast38577_track_types).build();
        // A date, a duration and a current index are set so that the round trip also covers values
        // the resources do not supply.
        saved.getItem(1).date = "Tue, 01 Oct 2002 13:00:00 GMT";
        saved.getItem(1).duration = 2;
        saved.setCurrentIndex(1);
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(saved);
        saver.save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.createPlaylist(context);

        // The save timestamp must survive the round trip unchanged.
        assertEquals(saver.timestamp, loader.timestamp);
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.ownerClassName, loaded.ownerClassName);
        assertEquals("Podcast38577", loaded.ownerName);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(3, loaded.size());
        for (int i = 0; i < saved.size(); i++) {
            AudioItem a = saved.getItem(i), b = loaded.getItem(i);
            assertEquals(a.uri, b.uri);
            assertEquals(a.title, b.title);
            assertEquals(a.description, b.description);
            assertEquals(a.date, b.date);
            assertEquals(a.duration, b.duration);
            assertEquals(a.artist, b.artist);
            assertEquals(a.type, b.type);
        }

        // A file that was never saved must fail with FileNotFoundException.
        try {
            new Playlist.PlaylistLoader().load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void dateParserReadsRfc822AndRfc3339() {
        // All four strings name the same instant, 13:00 UTC on 2 October 2002. "15:00 +0200" and
        // "08:00 -05:00" both convert to it, and the ".5" fraction adds 500 ms.
        assertEquals(1033563600000L, DateParser.parse("Wed, 02 Oct 2002 13:00:00 GMT").getTime());
        assertEquals(1033563600000L, DateParser.parse("Thu, 02 Oct 2002 15:00:00 +0200").getTime());
        assertEquals(1033563600500L, DateParser.parse("2002-10-02T08:00:00.5-05:00").getTime());
        assertEquals(1033563600000L, DateParser.parse("2002-10-02T13:00:00Z").getTime());
        assertNull(DateParser.parse("yesterday"));
    }
}
