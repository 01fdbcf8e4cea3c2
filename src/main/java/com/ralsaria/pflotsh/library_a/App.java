package com.ralsaria.pflotsh.library_a;

import android.app.Application;
import android.app.UiModeManager;
import android.os.Build;

/**
 * The application: applies the dark-mode preference at start and whenever the settings change it.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        applyNightMode();
    }

    public void applyNightMode() {
        boolean dark = PreferencesAccessor.get(this).getBoolean("com.ralsaria.pflotsh.darkmode", false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ((UiModeManager) getSystemService(UI_MODE_SERVICE)).setApplicationNightMode(dark ? UiModeManager.MODE_NIGHT_YES : UiModeManager.MODE_NIGHT_NO);
        }
    }
}
