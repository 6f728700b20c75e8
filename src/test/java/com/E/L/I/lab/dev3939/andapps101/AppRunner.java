/*
 * Host overrides Robolectric's Instrumentation shadow so that service starts and binds reach real
 * service instances. It keeps one instance per class, created on first use and held in a static
 * map. run then builds the launcher, prints each row and clicks the row whose text matches the
 * wanted screen. It builds the activity that click started, lets the main looper run for the wait
 * period and prints every visible text in its window.
 */
package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInstrumentation;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host for the README: starts the launcher under Robolectric and prints its rows, then opens
 * one row and prints what that screen shows. It plays the Android host and no more: Host below
 * creates the app's services on demand, answers binds with their binder and delivers the intents
 * they are started with.
 * Run: mvn -q test -Dtest=AppRunner [-Dscreen=Podcast38573] [-Dwait=3000]
 * Without -Dscreen it opens Settings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRunner.Host.class)
public class AppRunner {

    @Implements(Instrumentation.class)
    public static class Host extends ShadowInstrumentation {

        /**
         * Keyed by class name. A class that cannot be loaded is stored as null, so the lookup is
         * not retried and the shadow's default handling applies to it.
         */
        private static final Map<String, Service> services = new HashMap<>();

        /**
         * Shared by all services, so each onStartCommand gets a new, increasing start id.
         */
        private static int startId;

        @Override
        protected ServiceConnectionDataWrapper getServiceConnectionDataWrapper(Intent intent) {
            // The binder the real service returns from onBind becomes the one the
            // ServiceConnection receives.
            Service service = service(intent);
            if (service == null) {
                return super.getServiceConnectionDataWrapper(intent);
            }
            return new ServiceConnectionDataWrapper(intent.getComponent(), service.onBind(intent));
        }

        @Override
        protected ComponentName startService(Intent intent) {
            // onStartCommand is posted to the main looper instead of called inline, so it runs
            // after the caller returns. The superclass still records the intent, so
            // getNextStartedService sees it.
            new Handler(Looper.getMainLooper()).post(() -> {
                Service service = service(intent);
                if (service != null) {
                    service.onStartCommand(intent, 0, ++startId);
                }
            });
            return super.startService(intent);
        }

        private static Service service(Intent intent) {
            // An implicit intent names no class, so it gets no service here.
            if (intent.getComponent() == null) {
                return null;
            }
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                try {
                    // create runs onCreate once. Later binds and starts for the same class reuse
                    // that instance.
                    services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent)
                            .create().get());
                } catch (ClassNotFoundException e) {
                    services.put(name, null);
                }
            }
            return services.get(name);
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        System.out.println("== " + dashboard.getTitle());
        int row = -1;
        String wanted = app.getString(R.string.options_menu_preferences);
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            // A bare name is taken as relative to the app's package. The wanted row text is what
            // AppUtils gives for that activity's index.
            String className = screen.contains(".") ? screen : app.getPackageName() + "." + screen;
            wanted = AppUtils.getActivityName(app, AppUtils.getActivityIndex(app, className));
        }
        // The loop does not stop at a match, so every row is printed and, when several rows match,
        // the last one is opened.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
            if (list.getAdapter().getItem(i).equals(wanted)) {
                row = i;
            }
        }
        assertTrue("no launcher row for " + (screen != null ? screen : wanted), row >= 0);

        shadowOf(list).performItemClick(row);
        // The click only records the started intent, so the test builds that activity itself from
        // it.
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        // The main looper runs in 100 ms steps while real time also passes, so work posted from
        // other threads has time to arrive. With the default 3000 ms this is about 30 rounds.
        long deadline = System.currentTimeMillis() + Long.getLong("wait", 3000);
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view) {
        // A hidden view skips its whole subtree. The toolbar is skipped because its title is
        // already printed from getTitle.
        if (!view.isShown() || view instanceof Toolbar) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
