// Stand-in for androidx.preference.PreferenceManager (AndroidX Preference, not available here).
// Returns the same default SharedPreferences file as android.preference.PreferenceManager.
package androidx.preference;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager {

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
