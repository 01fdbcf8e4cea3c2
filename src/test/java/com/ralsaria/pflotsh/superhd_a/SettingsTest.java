/*
 * Changes settings in the settings screen and checks the effect on the map's values, on wind
 * formatting, on place names and on favourite times. The helpers drive the Android lifecycle by
 * hand. openSettings starts settings from the drawer's intent after pausing and stopping the map,
 * and closeSettings destroys settings, then restarts and resumes the map. click finds a
 * preference's row by key in the fragment's list and taps it, and pick then taps an entry in the
 * dialog that opens. tap sends a down and an up touch at fractions of a view, and bubble reads the
 * overlay's value text by reflection.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.FavoritesActivity;
import com.ralsaria.pflotsh.library_a.MapsActivity;
import com.ralsaria.pflotsh.library_a.MenuDataUtils;
import androidx.preference.PreferenceManager;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.SearchActivity;
import com.ralsaria.pflotsh.library_a.SettingsActivity;

import java.lang.reflect.Field;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Settings changed in the settings screen take effect on the map screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest {

    @Rule
    public DataServerRule server = new DataServerRule();

    /** Starts the map as the launcher does, the location permission granted. */
    static ActivityController<MainActivity> launchMap() {
        // Grants the permission before setup, so the map has it from its first start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    /** Drawer Settings: the map goes to the background and the settings screen starts. */
    static ActivityController<SettingsActivity> openSettings(ActivityController<MainActivity> map) {
        // The drawer's start intent is reused to build the settings screen.
        Intent intent = SearchAndFavoritesTest.pickDrawerItem(map.get(), R.string.menuSettings).intent;
        map.pause().stop();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Taps the row of the preference with that key in the settings list. */
    static void click(SettingsActivity settings, String key) {
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListView list = fragment.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Only Preference items with that key match; every other row is passed over.
            if (list.getItemAtPosition(i) instanceof Preference && key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                // Taps through the list with a freshly built row view, and every row with the key
                // is tapped.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a list setting and picks its entry at that index in the dialog. */
    static void pick(SettingsActivity settings, String key, int index) {
        click(settings, key);
        // The index counts entries in the dialog's list, from 0.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Up in the settings screen: back to the map. */
    static void closeSettings(ActivityController<SettingsActivity> settings, ActivityController<MainActivity> map) {
        // Up only asks settings to close; the controllers then run the teardown, and the map's
        // return, that Android would otherwise run.
        settings.get().onSupportNavigateUp();
        settings.pause().stop().destroy();
        map.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean night(Activity screen) {
        // Compares only the night bits of uiMode and ignores the type bits.
        return (screen.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    /** Taps the screen at the given fractions of the view's width and height. */
    static void tap(Activity map, View overlay, float x, float y) {
        int[] at = new int[2];
        overlay.getLocationInWindow(at);
        // Window position plus the fraction of the size: a view at x 0 that is 400 wide gives 300
        // for 0.75.
        float px = at[0] + overlay.getWidth() * x;
        float py = at[1] + overlay.getHeight() * y;
        long now = SystemClock.uptimeMillis();
        map.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        // A down and an up at the same point, 50 ms apart, form a tap.
        map.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the value bubble that the map overlay shows. */
    static String bubble(View overlay) throws Exception {
        // infoText is a private field of the overlay's class, read by reflection; renaming that
        // field breaks this helper.
        Field text = overlay.getClass().getDeclaredField("infoText");
        text.setAccessible(true);
        return (String) text.get(overlay);
    }

    @Test
    public void imperialUnitsSwitchedOnShowInTheMapsValues() throws Exception {
        MainActivityStartTest.storeDefaultLayer(server);
        ActivityController<MainActivity> map = launchMap();
        View stormView = map.get().findViewById(R.id.stormView);
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.75f) != 0, 20000));

        ActivityController<SettingsActivity> settings = openSettings(map);
        // A single click switches imperial units on.
        click(settings.get(), MapsActivity.UNIT_TYPE_PREFERENCEKEY);
        closeSettings(settings, map);

        // The warm class of the frame is 15 to 20 °C.
        tap(map.get(), stormView, 0.75f, 0.5f);
        // 15 °C is 59 °F and 20 °C is 68 °F, by multiplying by 9/5 and adding 32.
        assertEquals("59°  –  68° F", bubble(stormView));
    }

    @Test
    public void darkModeSwitchedOnShowsAtOnceOnTheOpenScreens() {
        ActivityController<MainActivity> map = launchMap();
        ActivityController<SettingsActivity> settings = openSettings(map);
        assertFalse(night(settings.get()));

        // There is no restart between the click and the checks, yet both open screens already
        // report night mode.
        click(settings.get(), "com.ralsaria.pflotsh.darkmode");
        assertTrue(night(settings.get()));
        assertTrue(night(map.get()));
    }

    @Test
    public void eachWindUnitOfTheSettingsListFormatsTheMapsValuesInThatUnit() {
        ActivityController<MainActivity> map = launchMap();
        String[] entries = map.get().getResources().getStringArray(R.array.windUnitEntries);
        // 36 km/h in each unit, in list order: 36 / 3.6 = 10 m/s, 36 / 1.852 ≈ 19.4 kts, 5 on the
        // Beaufort scale, and 36 / 1.609 ≈ 22.4 mph.
        String[] kmh36 = {"36 km/h", "10 m/s", "19 kts", "5 Bft", "22 mph"};
        for (int i = 0; i < kmh36.length; i++) {
            ActivityController<SettingsActivity> settings = openSettings(map);
            pick(settings.get(), MapsActivity.WIND_PREFERENCEKEY, i);
            closeSettings(settings, map);
            // No unit is passed, so formatWindSpeed takes the one just picked from the stored
            // settings.
            assertEquals(kmh36[i], MenuDataUtils.formatWindSpeed(36.0, true));
            // Ties each expected suffix to the list entry at the same index.
            assertTrue(kmh36[i].endsWith(" " + entries[i]));
        }
    }

    /** The first place that a search for the text shows. */
    static String firstPlace(String query) {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) search.findViewById(R.id.search_src_text)).setText(query);
        ListView results = search.findViewById(R.id.listView);
        // Builds row 0's view from the adapter and reads its placeName label.
        return ((TextView) results.getAdapter().getView(0, null, results).findViewById(R.id.placeName)).getText().toString();
    }

    /** The time of the first stored favourite as the favourites screen shows it. */
    static String favoriteTime() {
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = favorites.findViewById(R.id.favoritesList);
        // Row 0 of the favourites list; the check below stores one favourite before calling this.
        return ((TextView) list.getChildAt(0).findViewById(R.id.favoriteTime)).getText().toString();
    }

    @Test
    @Config(qualifiers = "de")
    public void languageIsTheDevicesUntilOneIsChosenThenTheNextScreenShowsTheChosenOne() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(MapsActivity.FAVORITES_PREFERENCEKEY,
                "[{\"timestamp\":1797595200000,\"imageType\":\"TMP2m\",\"latitude\":47.4,\"longitude\":8.5,\"zoom\":9.0}]").commit();
        // With the de qualifier and no language chosen, names follow the device's language, so the
        // place shows as Genf.
        assertEquals("Genf", firstPlace("Genève"));
        assertTrue(favoriteTime(), favoriteTime().startsWith("18.12.2026"));

        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 0 of the language list; the screens built after this pick show Geneva and a
        // different date format.
        pick(settings.get(), "com.ralsaria.pflotsh.preferredlanguage", 0);
        assertEquals("Geneva", firstPlace("Genève"));
        assertTrue(favoriteTime(), favoriteTime().startsWith("Dec 18, 2026"));
    }
}
