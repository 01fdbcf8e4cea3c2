/*
 * Shows the app's preference screen and reacts when dark mode is switched. onCreate colors the
 * action bar title, puts a fragment built from the preferences resource in place of the content
 * view, and registers a listener on the default shared preferences. When the dark-mode key
 * changes, the listener asks the App instance to apply the night mode right away; onDestroy
 * removes the listener again.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import androidx.appcompat.app.ActionBar;

import androidx.preference.PreferenceManager;

public class SettingsActivity extends BaseActivity {

    /**
     * Kept in a field so the same instance can be unregistered in onDestroy; shared preferences
     * hold change listeners only weakly, so a listener with no other reference could be dropped.
     */
    SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled( true );
        SpannableString title = new SpannableString(getString(R.string.settingsTitle));
        // The span covers the whole title text, so every character takes the theme's text color.
        title.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textColor)), 0, title.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        actionBar.setTitle(title);

        // Display the fragment as the main content.
        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();

        // Theme hook
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only this key triggers a theme change; changes to any other preference are
                // ignored here.
                if (key.equals("com.ralsaria.pflotsh.darkmode")) {
                    App app = (App)SettingsActivity.this.getApplication();
                    app.applyNightMode();
                }
            }
        };
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(prefsListener);

    }

    @Override
    protected void onDestroy() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
