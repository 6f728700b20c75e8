/*
 * Wraps one startActivity call in a Runnable so it can be handed to AdManager.showInterstitial,
 * which runs it straight away.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity when run, e.g. after an interstitial.
 */
public class ActivityLauncher implements Runnable {

    private final Activity activity;

    private final Intent intent;

    public ActivityLauncher(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
