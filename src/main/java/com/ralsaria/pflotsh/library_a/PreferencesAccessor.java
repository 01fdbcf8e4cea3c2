package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The app's one preference store: the default SharedPreferences, which the settings screen writes
 * and every other screen and widget reads.
 */
public abstract class PreferencesAccessor {

    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
