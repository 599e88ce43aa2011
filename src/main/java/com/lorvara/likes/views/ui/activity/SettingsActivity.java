/*
 * Shows the preference screen inflated from the preferences XML resource; PreferenceActivity
 * stores each change in the default shared preferences.
 */
package com.lorvara.likes.views.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.lorvara.likes.views.R;

/** The settings screen: the refresh interval. */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
