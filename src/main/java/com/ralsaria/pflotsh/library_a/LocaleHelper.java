/*
 * Stores the chosen language code in default shared preferences and builds a Context whose
 * resources use that locale. Both public entry points end in updateLocale, which also sets the JVM
 * default locale and reapplies night mode, so callers must use the returned Context.
 */
package com.ralsaria.pflotsh.library_a;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

import java.util.Locale;

public abstract class LocaleHelper {
    public static String getPreferredLanguage(Context context) {
    	// Falls back to the defaultLanguage string resource when nothing is saved.
    	return(PreferenceManager.getDefaultSharedPreferences(context).getString("com.ralsaria.pflotsh.preferredlanguage",context.getString(R.string.defaultLanguage)));
    }
 
    private static void savePreferredLanguage(Context context, String preferredLanguage) {
        // commit() writes synchronously, so the value is stored before setLanguage builds the new
        // context.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("com.ralsaria.pflotsh.preferredlanguage",preferredLanguage).commit();
    }
 
    public static Context applySavedLocale(Context context) {
        return updateLocale(context, getPreferredLanguage(context));
    }
 
    public static Context setLanguage(Context context, String preferredLanguage) {
        savePreferredLanguage(context,preferredLanguage);
        return updateLocale(context, preferredLanguage);
    }
  
    private static Context updateLocale(Context context, String preferredLanguage) {
        Locale locale = new Locale(preferredLanguage); // "en" for English, etc
        Locale.setDefault(locale);
        Resources res = context.getResources();
        // Works on a copy so the existing resources' configuration is not modified.
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        App.applyNightMode(context, config);
        return context.createConfigurationContext(config);
    }
}
