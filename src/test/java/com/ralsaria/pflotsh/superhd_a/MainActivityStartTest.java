package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;


import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The launcher starts the app, which shows the default layer's frame from the server and its times. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityStartTest {

    /** The box of the start view around Zurich, in the app's model-layer URLs. */
    static final String ZURICH_BOX = "8.0/46.5/9.0/48.0";

    @Rule
    public DataServerRule server = new DataServerRule();

    /** Stores the default layer (TMP2m of the WRF_GER model): its time series and one KML frame. */
    static long storeDefaultLayer(DataServerRule server) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long init = now - now % 3600 - 3 * 3600;
        String series = MapScreen.series(init);
        // A new view asks at the time of the frame it shows: the next full hour (also when the
        // start crosses an hour) or a later one.
        for (long t = now; t <= now + 3 * 3600; t += 600) {
            server.put("v01/metadata/modeltimeseries/WRF_GER/TMP2m/" + timeKey(t - t % 600), series);
        }
        String kml = "<kml><Document>"
                + "<Style id=\"cold\"><PolyStyle><color>ff0000ff</color></PolyStyle></Style>"
                + "<Style id=\"warm\"><PolyStyle><color>ffff0000</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#cold</styleUrl><name>10 to 15</name><coordinates>7.0,46.0 8.55,46.0 8.55,49.0 7.0,49.0 7.0,46.0</coordinates></Placemark>"
                + "<Placemark><styleUrl>#warm</styleUrl><name>15 to 20</name><coordinates>8.55,46.0 10.0,46.0 10.0,49.0 8.55,49.0 8.55,46.0</coordinates></Placemark>"
                + "</Document></kml>";
        // The frame shown first is the first full hour after now; the next hour covers a start
        // that crosses an hour.
        for (int hours = 4; hours <= 5; hours++) {
            server.put("v01/rasterlayermodel/WRF_GER/TMP2m/" + timeKey(init) + "/fchours/" + hours + "/wms2/" + ZURICH_BOX + "/500/600/kml", kml);
        }
        return init;
    }

    static String timeKey(long seconds) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000));
    }

    /** Starts MainActivity as the launcher does, the location permission granted. */
    static MainActivity launch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    @Test
    public void startShowsTheDefaultLayerFrameAndTheTimeSlider() throws Exception {
        storeDefaultLayer(server);
        MainActivity activity = launch();
        View stormView = activity.findViewById(com.ralsaria.pflotsh.library_a.R.id.stormView);
        TextView label = activity.findViewById(com.ralsaria.pflotsh.library_a.R.id.timeText);

        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> pixel(stormView, 0.25f) != 0, 20000));
        int left = pixel(stormView, 0.25f);
        int right = pixel(stormView, 0.75f);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 80);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 80);
        // The series has 44 hourly frames from now on; the slider counts them as future images
        // beside the current one.
        assertEquals(45, activity.mTimeView.imagesReady.length);
        assertTrue(label.getText().toString().length() > 0);
    }

    /** The colour that the view draws at the given fraction of its width, in its middle row. */
    static int pixel(View view, float x) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel((int) (view.getWidth() * x), view.getHeight() / 2);
    }
}
