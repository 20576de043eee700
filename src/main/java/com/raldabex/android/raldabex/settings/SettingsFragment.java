package com.raldabex.android.raldabex.settings;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.raldabex.android.raldabex.R;

/**
 * General settings: app and system bars, connections and the app lock.
 */
public class SettingsFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every preference on this screen comes from the pref_general XML resource.
        addPreferencesFromResource(R.xml.pref_general);
    }
}
