package es.renlavik.themes.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import es.renlavik.themes.R;

/**
 * The settings screen (R.xml.settings). A change of "showNavBar" sets
 * SimpleImageActivity.pendingNavBarChange, so that screen restarts with it on its next resume.
 */
public class NewSettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        // Set on any change, even a change back to the old value. Returning true lets the
        // preference store the new value.
        findPreference("showNavBar").setOnPreferenceChangeListener((preference, newValue) -> {
            SimpleImageActivity.pendingNavBarChange = true;
            return true;
        });
    }
}
