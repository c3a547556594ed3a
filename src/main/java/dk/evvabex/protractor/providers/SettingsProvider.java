package dk.evvabex.protractor.providers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Gives access to the settings that the settings screen writes.
 */
public class SettingsProvider {

    private Context c;

    public SettingsProvider(Context context) {
        c = context;
    }

    public SharedPreferences getDefault() {
        // Looked up on each call. These are the same preferences the settings screen writes.
        return PreferenceManager.getDefaultSharedPreferences(c);
    }
}
