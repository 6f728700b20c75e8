package com.E.L.I.lab.dev3939.andapps101;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: sets the content view, the toolbar and the Up action. A detail screen
 * goes Up by finishing; a main screen goes Up to the first reachable class of
 * getParentClassNamesArray().
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen has a parent it can go Up to. It keeps no activity.
     */
    public static class NavigationChecker {

        /**
         * True when an entry of the screen's parent class names is an activity of this app other
         * than the screen itself.
         */
        public boolean isReachable(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }
    }

    /**
     * Called inside onCreate right after super.onCreate; sets the screen's layout.
     */
    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * Ads are not shown, so nothing calls this after the ad delay.
     */
    public void onDelayedAdLoad() {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of the parent activities, for the Up action.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isParentReachable() {
        return false;
    }

    /**
     * No palette is extracted from the toolbar, so this is not called by the base.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable() || isDetailActivity());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.logScreen(this, getActivityTitleForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdManager.onActivityStopped(this);
    }

    /**
     * Sets the screen title, which the toolbar shows.
     */
    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called last by the screens' onCreateOptionsMenu(Menu) after they inflated their own menu.
     * No common items exist, so nothing is added.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                Class<?> parentClass = getParentClass(this);
                if (parentClass != null) {
                    Intent intent = new Intent(this, parentClass);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The first of the activity's parent class names that loads, is not the activity's own class
     * and is declared in the manifest; null when there is none.
     */
    private static Class<?> getParentClass(AndromoActivity activity) {
        for (String className : activity.getParentClassNamesArray()) {
            if (className == null || className.isEmpty()) {
                continue;
            }
            try {
                Class<?> parentClass = Class.forName(className);
                if (parentClass != activity.getClass()) {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, parentClass), 0);
                    return parentClass;
                }
            } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                // Not an activity of this app; try the next name.
            }
        }
        return null;
    }
}
