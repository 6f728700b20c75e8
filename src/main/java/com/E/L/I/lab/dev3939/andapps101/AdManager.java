package com.E.L.I.lab.dev3939.andapps101;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: it shows no ad. Loading a banner does nothing, and an
 * interstitial always runs the launcher it is given at once.
 */
public class AdManager {

    /**
     * The container may be null when the layout has no ad view.
     */
    public static void loadAd(Activity activity, LinearLayout container) {
    }

    /**
     * Runs the launcher at once; this is how the episode screens open.
     */
    public static void showInterstitial(Activity activity, Runnable launcher) {
        launcher.run();
    }

    public static void onRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
