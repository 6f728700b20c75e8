/*
 * Runs separate Robolectric checks on several small classes that share no state. One test expects
 * the mail helper to start a mailto SENDTO intent, and another expects the preference screen to
 * round-trip the default play mode. A third reads Glide's decode format through reflection, a
 * fourth renders the scrim layout to a bitmap and samples pixels, and the last checks that the
 * RecyclerView subclass drops its adapter when it leaves the window.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class StandaloneFilesTest {

    @Test
    public void emailComposesMailtoWithAddressAndSubject() {
        Application app = RuntimeEnvironment.getApplication();
        new Email31363().runIntent(app);

        // Robolectric records activities started from the application, so the intent can be
        // inspected without anything handling it.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto", intent.getData().getScheme());
        // EXTRA_EMAIL holds an array of addresses; here it must contain exactly the single
        // configured address.
        assertArrayEquals(new String[] { app.getString(R.string.Email31363_address) },
                intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.Email31363_subject), intent.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void playModeChoiceIsReadBack() {
        PodcastPreferences activity = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        // Idling lets the activity's fragment transaction complete, so the fragment can be found
        // by its container id.
        shadowOf(Looper.getMainLooper()).idle();
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // Before any choice is stored, both the summary and getDefaultPlayMode are expected to
        // fall back to streaming.
        assertEquals("Stream", playMode.getSummary().toString());
        assertEquals(PlaybackMode.STREAM, PodcastPreferences.getDefaultPlayMode(activity));

        // ListPreference.setValue persists the string, so getDefaultPlayMode should read DOWNLOAD
        // back from the stored enum name.
        playMode.setValue(PlaybackMode.DOWNLOAD.name());

        assertEquals(PlaybackMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));
        assertEquals(playMode.getEntry(), playMode.getSummary());
    }

    @Test
    public void glideAppliesConfiguration() throws Exception {
        // getDecodeFormat is reached through getDeclaredMethod and setAccessible instead of a
        // normal call.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        getDecodeFormat.setAccessible(true);
        // Glide.get builds the singleton for the application. The test expects the configured
        // format to be PREFER_ARGB_8888.
        assertEquals(DecodeFormat.PREFER_ARGB_8888,
                getDecodeFormat.invoke(Glide.get(RuntimeEnvironment.getApplication())));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimIsDrawnOverInsets() {
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build());
        // The top inset is 10 and the bottom inset is 20, with no left or right inset.
        layout.fitSystemWindows(new Rect(0, 10, 0, 20));
        layout.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));

        // In a 100-pixel-tall view, y=5 lies in the top band 0..10 and y=90 in the bottom band
        // 80..100, so both are red. y=50 is outside every inset and stays transparent.
        assertEquals(Color.RED, bitmap.getPixel(50, 5));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 50));
        assertEquals(Color.RED, bitmap.getPixel(50, 90));
    }

    @Test
    public void detachingRecyclerViewDropsAdapter() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DetachingRecyclerView recyclerView = new DetachingRecyclerView(activity);
        // Attaching the view to the activity first makes the later removal a real detach from the
        // window.
        activity.setContentView(recyclerView);
        recyclerView.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 1;
            }
        });

        ((ViewGroup) recyclerView.getParent()).removeView(recyclerView);

        assertNull(recyclerView.getAdapter());
    }
}
