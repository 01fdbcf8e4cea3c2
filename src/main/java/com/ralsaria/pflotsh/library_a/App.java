package com.ralsaria.pflotsh.library_a;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open screens, so that a change of the dark-mode preference shows on
 * all of them at once.
 */
public class App extends Application {

    private final List<Activity> screens = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                App.this.screens.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                App.this.screens.remove(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    /**
     * Starts the open screens whose night mode differs from the preference again; each takes the
     * night mode into its configuration.
     */
    public void applyNightMode() {
        for (Activity screen : new ArrayList<>(this.screens)) {
            Configuration config = new Configuration(screen.getResources().getConfiguration());
            applyNightMode(this, config);
            if (config.uiMode != screen.getResources().getConfiguration().uiMode) {
                screen.recreate();
            }
        }
    }

    /** Sets the configuration's night mode from the dark-mode preference. */
    public static void applyNightMode(Context context, Configuration config) {
        boolean dark = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("com.ralsaria.pflotsh.darkmode", false);
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | (dark ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
    }
}
