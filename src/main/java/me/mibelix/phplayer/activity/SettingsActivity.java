/*
 * Shows the preference screen from R.xml.preferences. The framework saves each change to the
 * default SharedPreferences itself, so no code here writes anything.
 */
package me.mibelix.phplayer.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import me.mibelix.phplayer.R;

/**
 * Sets "end_action" and "hardware_decoding" in the default SharedPreferences, which
 * PlayerActivity reads.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
