/*
 * Checks, under Robolectric, that PodcastListAdapter turns a playlist and a cache snapshot into
 * rows of a RecyclerView. The playlist holds two episodes. A stub cache reports the first URI as
 * downloading and any other URI as downloaded. Once layout has run, the test reads each row's
 * title, status, description and progress views, fires a click and a long press, and checks that
 * getItem returns null outside the list.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PodcastListAdapterTest {

    private static final String FIRST = "http://127.0.0.1/first.mp3";
    private static final String SECOND = "http://127.0.0.1/second.mp3";

    /**
     * Each callback appends the position it receives. JUnit builds a new instance for each test,
     * so both lists start empty.
     */
    private final List<Integer> clicked = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();

    @Test
    public void rowsFollowPlaylistAndCache() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The arrays are parallel, one entry per episode. The second description is empty, and the
        // test later expects that row's description view to be GONE.
        Playlist playlist = new Playlist.PlaylistExpander("test/list", "Test")
                .expand(new String[] {FIRST, SECOND}, new String[] {"One", "Two"},
                        new String[] {"First episode", ""}, new String[] {"url", "url"})
                .build();
        CacheSnapshot cache = new CacheSnapshot() {
            @Override
            public CacheItem.CacheStatus getStatus(String uri) {
                // Only FIRST is downloading. SECOND, like any other URI, is downloaded, which
                // gives the "Downloading" and "Downloaded" status texts asserted below.
                return FIRST.equals(uri) ? CacheItem.CacheStatus.DOWNLOADING : CacheItem.CacheStatus.DOWNLOADED;
            }

            @Override
            public int getIndex(String uri) {
                return -1;
            }
        };
        PodcastListAdapter adapter = new PodcastListAdapter(activity,
                position -> clicked.add(position),
                (menu, position) -> {
                    menus.add(position);
                    // The menu item uses group 12, takes the adapter position as its item id, and
                    // has order 0.
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                },
                playlist, cache, R.layout.podcast_list_row_podcast38485);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        activity.setContentView(recycler);
        // Idling the main looper runs the pending measure and layout passes, so the rows exist
        // before they are counted.
        shadowOf(Looper.getMainLooper()).idle();

        // The layout manager has room for both items, so each playlist entry appears as one child.
        assertEquals(2, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("One", text(first, R.id.title_text));
        assertEquals("Downloading", text(first, R.id.status_text));
        assertEquals(View.VISIBLE, first.findViewById(R.id.download_progress).getVisibility());
        assertEquals("Two", text(second, R.id.title_text));
        // Hidden because the second episode's description is the empty string.
        assertEquals(View.GONE, second.findViewById(R.id.description_text).getVisibility());
        assertEquals("Downloaded", text(second, R.id.status_text));
        assertEquals(View.GONE, second.findViewById(R.id.download_progress).getVisibility());

        // Each click should reach the listener with the adapter position of the row: the second
        // row gives 1 and the first gives 0.
        second.performClick();
        assertEquals(1, (int) clicked.get(0));
        first.performLongClick();
        assertEquals(0, (int) menus.get(0));

        // Index 2 equals the item count and -1 is below zero. The test expects null for both
        // rather than an exception.
        assertNull(adapter.getItem(2));
        assertNull(adapter.getItem(-1));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
