/*
 * Drives place search and favourites from a running map screen against the test data server. Each
 * check stores layer data, launches the map and waits until the storm view has drawn. It then
 * opens the child screen, feeds that screen's result back to the map, and reads the camera, pixels
 * and labels that follow. pickDrawerItem opens the drawer and taps an item by its title, returning
 * the start request the map recorded. The child screen is then built from that request's intent.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Calendar;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.library_a.FavoritesActivity;
import com.ralsaria.pflotsh.library_a.MapsActivity;
import androidx.preference.PreferenceManager;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.SearchActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/** Place search and favourites, each started from the map screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchAndFavoritesTest {

    /**
     * Fresh data server for each check: put adds a response at a server path, and the store
     * directory is read back in the favourites check.
     */
    @Rule
    public DataServerRule server = new DataServerRule();

    /** Opens the drawer with the menu button, picks the item of that title and closes the drawer. */
    static ShadowActivity.IntentForResult pickDrawerItem(Activity map, int title) {
        map.findViewById(R.id.menuButton).performClick();
        // The drawer's list is taken to be the first child of the navigation view.
        ListView items = (ListView) ((android.view.ViewGroup) map.findViewById(R.id.navigationView)).getChildAt(0);
        for (int i = 0; i < items.getCount(); i++) {
            // Every row whose text equals the title is tapped, because there is no break, so
            // duplicate titles would each be tapped.
            if (items.getItemAtPosition(i).toString().equals(map.getString(title))) {
                shadowOf(items).performItemClick(i);
            }
        }
        ((DrawerLayout) map.findViewById(R.id.drawerLayout)).closeDrawers();
        shadowOf(Looper.getMainLooper()).idle();
        // The start request the tapped item made, or null if it made none.
        return shadowOf(map).getNextStartedActivityForResult();
    }

    /**
     * Path prefixes for the TMP2m series metadata and the TMP2m KML layer; a time key and a
     * forecast path follow each one.
     */
    static final String SERIES = "v01/metadata/modeltimeseries/WRF_GER/TMP2m/";
    static final String KML = "v01/rasterlayermodel/WRF_GER/TMP2m/";

    @Test
    public void searchedPlaceMovesTheMapThereWithAMarker() throws Exception {
        long init = MainActivityStartTest.storeDefaultLayer(server);
        // Empty KML for forecast hours 4 and 5 in the box from 5.5 to 7.0 east and 45.5 to 47.0
        // north, which holds the searched place, so those frames draw no polygons.
        for (int hours = 4; hours <= 5; hours++) {
            server.put(KML + MainActivityStartTest.timeKey(init) + "/fchours/" + hours + "/wms2/5.5/45.5/7.0/47.0/500/600/kml", "<kml><Document></Document></kml>");
        }
        MainActivity map = MainActivityStartTest.launch();
        View stormView = map.findViewById(R.id.stormView);
        // Waits up to 20 s for the first frame to put any colour at the 0.25 point of the view.
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.25f) != 0, 20000));

        ShadowActivity.IntentForResult started = pickDrawerItem(map, R.string.menuSearch);
        // Built from the intent the map started, so the search screen gets whatever extras the map
        // put in it.
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) search.findViewById(R.id.search_src_text)).setText("Genf");
        shadowOf((ListView) search.findViewById(R.id.listView)).performItemClick(0);
        assertTrue(search.isFinishing());
        // Hands the search result back to the map as the system would on return.
        shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        LatLng target = map.mMap.getCameraPosition().target;
        assertEquals(46.2044, target.latitude, 1e-4);
        assertEquals(6.1432, target.longitude, 1e-4);
        // The centre pixel turns red once the map shows its marker at the place.
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.5f) == Color.RED, 5000));
    }

    @Test
    public void pickedFavoriteShowsItsTimeLayerAndCamera() throws Exception {
        long init = MainActivityStartTest.storeDefaultLayer(server);
        // init is in seconds, so this is the time eight hours after it, in milliseconds.
        long time = (init + 8 * 3600) * 1000;
        // Rounded down to ten minutes, so a now of 1000 gives 600; the TMP2m series is read from
        // the store under that time.
        long now = System.currentTimeMillis() / 1000;
        // The RH2m series for the favourite's time reuses the content of that TMP2m series file.
        server.put("v01/metadata/modeltimeseries/WRF_GER/RH2m/" + MainActivityStartTest.timeKey(init + 8 * 3600),
                new String(Files.readAllBytes(new File(server.store, SERIES + MainActivityStartTest.timeKey(now - now % 600)).toPath()), StandardCharsets.UTF_8));
        // One polygon from 5.0 to 6.0 east, west of the place. KML colours run alpha, blue, green,
        // red, so ff00ff00 is opaque green.
        server.put("v01/rasterlayermodel/WRF_GER/RH2m/" + MainActivityStartTest.timeKey(init) + "/fchours/8/wms2/5.0/45.0/8.0/48.0/500/600/kml",
                "<kml><Document><Style id=\"moist\"><PolyStyle><color>ff00ff00</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#moist</styleUrl><name>60 to 70</name><coordinates>5.0,45.0 6.0,45.0 6.0,48.0 5.0,48.0 5.0,45.0</coordinates></Placemark>"
                + "</Document></kml>");
        // commit writes the favourite at once, so it is stored before the map and the favourites
        // screen start.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(MapsActivity.FAVORITES_PREFERENCEKEY,
                "[{\"timestamp\":" + time + ",\"imageType\":\"RH2m\",\"latitude\":46.2044,\"longitude\":6.1432,\"zoom\":8.0}]").commit();
        MainActivity map = MainActivityStartTest.launch();
        View stormView = map.findViewById(R.id.stormView);
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.25f) != 0, 20000));

        map.findViewById(R.id.favoritesButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, started.intent).setup().get();
        shadowOf((ListView) favorites.findViewById(R.id.favoritesList)).performItemClick(0);
        // Tapping a favourite finishes its screen.
        assertTrue(favorites.isFinishing());
        shadowOf(map).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(favorites).getResultIntent());
        // The expected label is built from a calendar in the default time zone at the favourite's
        // time.
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(time);

        // The frame of the favourite's layer and time in its camera's box: the humidity polygon
        // west of the place, and the marker at the centre.
        assertTrue(DataServerRule.waitUntil(() -> Color.green(MainActivityStartTest.pixel(stormView, 0.25f)) > 200, 10000));
        assertEquals(Color.RED, MainActivityStartTest.pixel(stormView, 0.5f));
        assertEquals(map.getString(R.string.humidity), ((TextView) map.findViewById(R.id.forecastText)).getText().toString());
        assertEquals(MapsActivity.formatCalendar(shown), ((TextView) map.findViewById(R.id.timeText)).getText().toString());
    }
}
