package com.ralsaria.pflotsh.library_a;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Common base of the library's screens: each starts in the language saved in the preferences.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }
}
