package com.E.L.I.lab.dev3939.andapps101;

import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PreferenceInitializer {

    /**
     * Stores the default value of every preference in R.xml.podcast_prefs that has none yet.
     */
    public static void initialize(PreferenceFragmentCompat fragment) {
        PreferenceManager.setDefaultValues(fragment.getContext(), R.xml.podcast_prefs, false);
    }
}
