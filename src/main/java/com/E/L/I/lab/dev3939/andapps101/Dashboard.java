/*
 * Shows a launcher list whose first rows open the screens named in R.array.app_screen_classes,
 * followed by an email row and a settings row. onCreate fills screenClasses and the row labels in
 * step, and onItemClick maps a tapped position back onto screenClasses, so the two lists must stay
 * aligned.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: one row per podcast screen of R.array.app_screen_classes, then a row for Email
 * and one for Settings.
 */
public class Dashboard extends AndromoActivity implements AdapterView.OnItemClickListener {

    /**
     * Loaded screen classes in row order: a row whose position is below the size opens the class
     * at that position.
     */
    private final List<Class<?>> screenClasses = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        List<String> rows = new ArrayList<>();
        String[] classNames = getResources().getStringArray(R.array.app_screen_classes);
        for (int i = 0; i < classNames.length; i++) {
            try {
                // Class.forName throws before either list grows, so a missing class adds nothing
                // to either list; the label still uses the array index i, not the row position.
                screenClasses.add(Class.forName(classNames[i]));
                rows.add(AppUtils.getActivityName(this, i));
            } catch (ClassNotFoundException e) {
                // No such class: no row.
            }
        }
        rows.add(getString(R.string.dashboard_email));
        rows.add(getString(R.string.options_menu_preferences));

        ListView list = (ListView) findViewById(R.id.dashboard_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Example: with three classes loaded, positions 0 to 2 open screens, 3 sends email and 4
        // opens settings.
        if (position < screenClasses.size()) {
            Intent intent = new Intent(this, screenClasses.get(position));
            // The screen intent is passed to AdManager.showInterstitial inside an ActivityLauncher
            // instead of being started directly.
            AdManager.showInterstitial(this, new ActivityLauncher(this, intent));
        } else if (position == screenClasses.size()) {
            new Email31363().runIntent(this);
        } else {
            startActivity(new Intent(this, PodcastPreferences.class));
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.dashboard);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }
}
