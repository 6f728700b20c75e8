/*
 * Shows the preferences from R.xml.podcast_prefs and keeps the summary of each list preference
 * equal to its selected entry. The DEFAULT_PLAY_MODE summary is set on resume. A shared-preference
 * listener, registered in onResume and removed in onPause, updates the summary of any list
 * preference the user changes while the screen is visible.
 */
package com.E.L.I.lab.dev3939.andapps101;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment
        extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        addPreferencesFromResource(R.xml.podcast_prefs);

        // Initialiser les préférences
        PreferenceInitializer.initialize(this);

        // Résoudre vers les préférences pour et update ocassionnelles
        playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Construire le subject (summary) des préférences qui ne peuvent le faire
        // automatiquement
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sp;
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sp != null) {
            sp.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Keys with no matching preference, and preferences that are not lists, are ignored.
        Preference connectionPref = findPreference(key);
        if (connectionPref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) connectionPref;
            connectionPref.setSummary(listPref.getEntry());
        }
    }
}
