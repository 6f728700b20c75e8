package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: no tracking service is used, events and screens are only
 * written to the log (android.util.Log).
 */
public class Analytics {

    private static final String TAG = "Analytics";

    /**
     * Any argument may be null.
     */
    public static void logEvent(String category, String action, String label) {
        Log.d(TAG, "event " + category + " / " + action + " / " + label);
    }

    public static void logScreen(Context context, String screenName) {
        Log.d(TAG, "screen " + screenName);
    }
}
