/*
 * Shows the settings screen inflated from the settings XML resource; PreferenceActivity saves each
 * change itself, so this class holds no saving code.
 */
package app.pelralor.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import app.pelralor.R;

/** The user's settings, kept in the default shared preferences that the services and loaders read. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
    }
}
