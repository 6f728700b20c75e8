package com.E.L.I.lab.dev3939.andapps101;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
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
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The host for the README: starts the launcher under Robolectric and prints its rows, then opens
 * one row and prints what that screen shows. It plays the Android host and no more: it binds the
 * app's services and delivers the intents the app starts them with.
 * Run: mvn -q test -Dtest=AppRunner [-Dscreen=Podcast38573] [-Dwait=3000]
 * Without -Dscreen it opens Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    private final Application app = RuntimeEnvironment.getApplication();

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    private int startId;

    @Test
    public void run() throws Exception {
        bindServices();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        ListView list = (ListView) dashboard.findViewById(R.id.dashboard_list);
        System.out.println("== " + dashboard.getTitle());
        int row = -1;
        String wanted = app.getString(R.string.options_menu_preferences);
        String screen = System.getProperty("screen");
        if (screen != null && !screen.isEmpty()) {
            String className = screen.contains(".") ? screen : app.getPackageName() + "." + screen;
            wanted = AppUtils.getActivityName(app, AppUtils.getActivityIndex(app, className));
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            System.out.println("  " + list.getAdapter().getItem(i));
            if (list.getAdapter().getItem(i).equals(wanted)) {
                row = i;
            }
        }
        assertTrue("no launcher row for " + (screen != null ? screen : wanted), row >= 0);

        shadowOf(list).performItemClick(row);
        Intent intent = shadowOf(dashboard).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        long deadline = System.currentTimeMillis() + Long.getLong("wait", 3000);
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
                start(started);
            }
            Thread.sleep(100);
        }
        System.out.println("== " + activity.getTitle());
        print(activity.getWindow().getDecorView());
    }

    /** Creates each declared service that can be bound and answers binds to it with its binder. */
    private void bindServices() throws Exception {
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            Class<? extends Service> serviceClass;
            try {
                serviceClass = Class.forName(info.name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                continue;
            }
            Intent intent = new Intent(app, serviceClass);
            ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
            services.put(info.name, controller);
            IBinder binder = controller.get().onBind(intent);
            if (binder != null) {
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                        new ComponentName(app, serviceClass), binder);
            }
        }
    }

    private void start(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        if (controller == null) {
            controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            services.put(name, controller);
        }
        controller.withIntent(intent).startCommand(0, ++startId);
    }

    private static void print(View view) {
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
