package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list setting that stores its chosen entry value as an int, for the settings that the app
 * reads with getInt (a plain ListPreference stores a String there).
 */
public class IntListPreference extends ListPreference {

    public IntListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        return persistInt(Integer.parseInt(value));
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        return getSharedPreferences().contains(getKey()) ? String.valueOf(getPersistedInt(0)) : defaultReturnValue;
    }
}
