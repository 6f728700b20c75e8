/*
 * Tests the launcher and the way back to it. The Dashboard list must end with Email and Settings,
 * and clicking each must start the matching activity. MainScreen, declared here the way a podcast
 * screen declares itself, must reach Dashboard through the Up button, clearing the back stack
 * above it and finishing.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /** A main screen as the podcast screens declare it: its parent is R.array.activity_000_classes. */
    public static class MainScreen extends AndromoActivity {

        /**
         * A static checker, so every MainScreen instance shares it.
         */
        private static AndromoActivity.NavigationChecker navigationChecker = new AndromoActivity.NavigationChecker();

        @Override
        protected void setContentView() {
            setContentView(R.layout.dashboard);
        }

        @Override
        protected String getActivityTypeForAnalytics() {
            return "Podcast";
        }

        @Override
        protected String getActivityTitleForAnalytics() {
            return "Main";
        }

        @Override
        protected boolean isParentReachable() {
            // upFromMainScreenReturnsToLauncher requires this to be true before it presses Up.
            return navigationChecker.isReachable(this, "material");
        }

        @Override
        public String[] getParentClassNamesArray() {
            return getResources().getStringArray(R.array.activity_000_classes);
        }
    }

    @Test
    public void launcherListsEmailAndSettingsAndOpensEach() {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        int count = list.getAdapter().getCount();
        // The two rows are found from the end of the list, so the test holds however many entries
        // come before them.
        assertEquals("Email", list.getAdapter().getItem(count - 2));
        assertEquals("Settings", list.getAdapter().getItem(count - 1));

        // Email must start ACTION_SENDTO, and Settings the PodcastPreferences activity.
        shadowOf(list).performItemClick(count - 2);
        assertEquals(Intent.ACTION_SENDTO, shadowOf(dashboard).getNextStartedActivity().getAction());

        shadowOf(list).performItemClick(count - 1);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void upFromMainScreenReturnsToLauncher() {
        MainScreen screen = Robolectric.buildActivity(MainScreen.class).setup().get();
        assertTrue(screen.isParentReachable());

        // android.R.id.home is the item the Up button sends; the screen must report it handled.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(Dashboard.class.getName(), up.getComponent().getClassName());
        // FLAG_ACTIVITY_CLEAR_TOP is checked as a bit within the flags, so other flags may also be
        // set.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(screen.isFinishing());
    }
}
