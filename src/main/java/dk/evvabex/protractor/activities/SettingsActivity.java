package dk.evvabex.protractor.activities;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import dk.evvabex.protractor.R;

/**
 * The settings that SessionProvider reads; a change redraws through its listener.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen is built from the preferences XML, and each entry stores its own value when
        // changed.
        addPreferencesFromResource(R.xml.preferences);
    }
}
