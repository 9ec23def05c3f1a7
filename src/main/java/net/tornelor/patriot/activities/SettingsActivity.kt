package net.tornelor.patriot.activities

import android.os.Bundle
import android.preference.PreferenceActivity
import net.tornelor.patriot.R

/**
 * Stores the hub's address and access token in the default SharedPreferences, where
 * config/Preferences.kt reads them.
 */
class SettingsActivity : PreferenceActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addPreferencesFromResource(R.xml.preferences)
    }
}
