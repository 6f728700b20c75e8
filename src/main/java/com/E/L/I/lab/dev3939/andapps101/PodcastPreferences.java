/*
 * Hosts the podcast settings screen: it inflates a layout, puts a PodcastPreferencesFragment in
 * its content container, and turns the toolbar into an action bar whose up button closes the
 * screen. getDefaultPlayMode lets other code read the chosen playback mode from the default shared
 * preferences. The start and stop callbacks report the screen to Analytics and AdManager.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

    protected Toolbar toolbar;

    /**
     * Falls back to STREAM when the key is absent; a stored value that is not a PlaybackMode name
     * makes valueOf throw IllegalArgumentException.
     */
    public static PlaybackMode getDefaultPlayMode(Context context) {
        PlaybackMode result = PlaybackMode.STREAM;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        if (sp != null) {
            result = PlaybackMode.valueOf(sp.getString("DEFAULT_PLAY_MODE", PlaybackMode.STREAM.name()));
        }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // replace, rather than add, keeps a single fragment in the container when onCreate runs
        // again after recreation.
        android.support.v4.app.Fragment f = new PodcastPreferencesFragment();
        getSupportFragmentManager()
            .beginTransaction()
            .replace(R.id.podcast_pref_content, f)
            .commit();

        // Set toolbar to what should be an action bar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        // Configure the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Up closes this activity instead of navigating to a parent; the call still falls
            // through to the superclass.
            case android.R.id.home:
                PodcastPreferences.this.finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();

        Analytics.logScreen(this, "Podcast Settings");
    }

    @Override
    protected void onStop() {
        super.onStop();

        AdManager.onActivityStopped(this);
    }
}
