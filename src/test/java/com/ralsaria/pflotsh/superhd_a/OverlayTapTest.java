package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.StormDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The radar overlays of the store are drawn over the map, and a tap on one opens its detail
 * page. The superhd menu's layers are model layers; the overlays come with the layer code "radar",
 * which the app keeps as the chosen layer from an earlier start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OverlayTapTest {

    static final LatLng STORM_P2 = new LatLng(47.32, 8.6);
    static final LatLng LIGHTNING = new LatLng(47.45, 8.75);
    static final LatLng STATION = new LatLng(47.2, 8.8);
    static final LatLng FLOOD = new LatLng(47.6, 8.375);

    @Rule
    public DataServerRule server = new DataServerRule();

    /**
     * Stores the radar layer's frames (series and a KML over the west of the view) and, for the
     * frame's hour and the next, a storm, a lightning strike, a flood warning and a weather station.
     */
    void storeRadarLayer() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long init = now - now % 3600 - 3 * 3600;
        String series = MapScreen.series(init);
        String kml = "<kml><Style id=\"w\"><PolyStyle><color>ff00ff00</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#w</styleUrl><name>10 to 15</name><coordinates>7.0,46.0 8.25,46.0 8.25,49.0 7.0,49.0 7.0,46.0</coordinates></Placemark></kml>";
        String storm = "[{\"lat\":47.30,\"lon\":8.55,\"lat_p2\":" + STORM_P2.latitude + ",\"lon_p2\":" + STORM_P2.longitude
                + ",\"forecast_lat\":47.40,\"forecast_lon\":8.75,\"intensity\":\"heavy\",\"movement_degree\":\"45\",\"movement_kmh\":\"30\","
                + "\"warntext_headline_en\":\"Severe thunderstorm\",\"warntext_long_en\":\"Hail up to 3 cm\"}]";
        String lightning = "[{\"lat\":" + LIGHTNING.latitude + ",\"lon\":" + LIGHTNING.longitude + ",\"t\":1,\"a\":-12.5,\"c\":2,\"d\":\"20240501 12:34:56\"}]";
        String stations = "{\"obslist\":[{\"id\":\"ZRH\",\"name\":\"Zurich Fluntern\",\"lat\":" + STATION.latitude + ",\"lon\":" + STATION.longitude
                + ",\"v\":{\"temperature\":12.3,\"windSpeed\":10}}]}";
        for (int hours = 4; hours <= 5; hours++) {
            String frame = MainActivityStartTest.timeKey(init + hours * 3600);
            server.put("v01/metadata/modeltimeseries/WRF_GER/radar/" + frame, series);
            server.put("v01/rasterlayermodel/WRF_GER/radar/" + MainActivityStartTest.timeKey(init) + "/fchours/" + hours + "/wms2/"
                    + MainActivityStartTest.ZURICH_BOX + "/500/600/kml", kml);
            server.put("v01/layer/STORMSCH_RAW/" + frame + "/wms2/2.6/43.6/12.5/49.6", storm);
            server.put("v01/layer/FLOODWARNCH/" + frame + "/wms2/3.6/42.34/16.8/55.8",
                    "[{\"warning_level\":2,\"polygon\":[{\"lat\":47.55,\"lon\":8.3},{\"lat\":47.65,\"lon\":8.375},{\"lat\":47.55,\"lon\":8.45}]}]");
            server.put("v01/layer/BLITZSIEMENS_RAW/" + frame + "/wms2/0/40/10/50", lightning);
            // Stations are asked for at the current hour.
            server.put("v01/layer/OBSAPP/SYMBOLMULTI/" + MainActivityStartTest.timeKey(init + (hours - 1) * 3600) + "/wms2/8/46/9/48", stations);
        }
        for (long t = now; t <= now + 600; t += 600) {
            server.put("v01/metadata/modeltimeseries/WRF_GER/radar/" + MainActivityStartTest.timeKey(t - t % 600), series);
        }
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("com.example.pflotsh.selectedtype", "radar").commit();
    }

    /** Starts the app on the radar layer and waits for its first frame. */
    MainActivity start() throws Exception {
        storeRadarLayer();
        MainActivity activity = MainActivityStartTest.launch();
        View stormView = activity.findViewById(R.id.stormView);
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.05f) != 0, 20000));
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // the welcome page of the first start
        }
        return activity;
    }

    /**
     * Pans the map a little, as often as it takes to load the overlays (the first pan asks for the
     * frame's time series again), until the storm shows.
     */
    void panUntilTheStormShows(MainActivity activity) {
        View stormView = activity.findViewById(R.id.stormView);
        boolean shown = false;
        for (int pan = 0; pan < 3 && !shown; pan++) {
            drag((View) stormView.getParent(), 160, 200, pan % 2 == 0 ? 24 : -24);
            shown = DataServerRule.waitUntil(() -> drawnNear(activity, stormView, STORM_P2, Color.rgb(213, 0, 0)), 8000);
        }
        assertTrue(server.requests().toString(), shown);
    }

    MainActivity startAndPanUntilTheStormShows() throws Exception {
        MainActivity activity = start();
        panUntilTheStormShows(activity);
        return activity;
    }

    @Test
    public void stormAndLightningAreDrawnAndATapOnTheStormOpensItsPage() throws Exception {
        MainActivity activity = startAndPanUntilTheStormShows();
        View stormView = activity.findViewById(R.id.stormView);

        // The strike, which may come a moment after the storm, is 2 age classes old: a yellow square.
        assertTrue(server.requests().toString(),
                DataServerRule.waitUntil(() -> drawnNear(activity, stormView, LIGHTNING, 0xFFFFFD38), 5000));

        tapAt(activity, STORM_P2);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertNotNull(page);
        StormDetailActivity detail = Robolectric.buildActivity(StormDetailActivity.class, page).setup().get();
        assertEquals("Severe thunderstorm", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
        String body = ((TextView) detail.findViewById(R.id.detail_body)).getText().toString();
        assertTrue(body, body.startsWith("Hail up to 3 cm\n") && body.contains("heavy"));
    }

    @Test
    public void aTapOnAStationOpensItsValuesAndItsDownloadedHistory() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server.put("v01/layer/OBSAPP/SYMBOLMULTI/history/ZRH",
                "{\"data\":[{\"time\":" + (now - 3600) + ",\"temperature\":11.0,\"rainRate\":0.4},{\"time\":" + now + ",\"temperature\":12.3}]}");
        MainActivity activity = startAndPanUntilTheStormShows();
        // the station's label: a light circle with its temperature
        View stormView = activity.findViewById(R.id.stormView);
        assertTrue(DataServerRule.waitUntil(() -> drawnNear(activity, stormView, STATION, Color.WHITE), 5000));

        tapAt(activity, STATION);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertNotNull(page);
        StormDetailActivity detail = Robolectric.buildActivity(StormDetailActivity.class, page).setup().get();
        assertEquals("Zurich Fluntern", ((TextView) detail.findViewById(R.id.detail_title)).getText().toString());
        String values = ((TextView) detail.findViewById(R.id.detail_body)).getText().toString();
        assertTrue(values, values.contains("Temperature: 12.3") && values.contains("Wind: 10 km/h"));
        TextView history = detail.findViewById(R.id.detail_history);
        assertTrue(DataServerRule.waitUntil(() -> history.getText().toString().startsWith("History\n"), 10000));
        String[] lines = history.getText().toString().split("\n");
        assertEquals(3, lines.length);
        assertTrue(lines[1], lines[1].contains("Temperature: 11.0") && lines[1].contains("Rain: 0.4 mm/h"));
        assertTrue(lines[2], lines[2].contains("Temperature: 12.3") && !lines[2].contains("Rain"));
    }

    @Test
    public void aValueShownBeforeTheOverlaysCameOpensNoFloodPageWhenTheyCome() throws Exception {
        MainActivity activity = start();
        tapAt(activity, FLOOD);
        panUntilTheStormShows(activity);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** Whether the view draws the colour within 3 pixels of the place. */
    static boolean drawnNear(MainActivity activity, View view, LatLng place, int color) {
        Point p = activity.mMap.getProjection().toScreenLocation(place);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                if ((bitmap.getPixel(p.x + dx, p.y + dy) | 0xFF000000) == (color | 0xFF000000)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** A finger tap on the map at the place, through the views laid over it. */
    static void tapAt(MainActivity activity, LatLng place) {
        Point p = activity.mMap.getProjection().toScreenLocation(place);
        View layers = (View) activity.findViewById(R.id.stormView).getParent();
        long t = SystemClock.uptimeMillis();
        layers.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p.x, p.y, 0));
        layers.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p.x, p.y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A one-finger drag by dx pixels. */
    static void drag(View view, float x, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int k = 1; k <= 4; k++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, MotionEvent.ACTION_MOVE, x + dx * k / 4, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
    }
}
