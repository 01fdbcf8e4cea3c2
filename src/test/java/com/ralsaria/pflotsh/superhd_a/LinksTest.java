/*
 * Opens MainActivity with VIEW links, as the system would, and checks where each link leads. An
 * https link ending in a layer code shows that layer. A pflotshsuperhd link with a layer, a UTC
 * time and coordinates shows that frame, composed from its PNG tiles, at that place. A forecast
 * link starts SummaryActivity with a position, once, and not again when the map resumes. open
 * first checks that the package manager resolves the link to MainActivity, so the manifest's link
 * filters are tested as well.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.library_a.MapsActivity;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Links open the app on a layer, on a time and place, or on the location forecast. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinksTest {

    @Rule
    public DataServerRule server = new DataServerRule();

    /** Starts the app with a link as the system does, the location permission granted. */
    static ActivityController<MainActivity> open(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
        // Fails when the manifest does not route this link to MainActivity.
        assertEquals(MainActivity.class.getName(), target.activityInfo.name);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCESS_FINE_LOCATION");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    static byte[] png(int color) {
        // A 512 by 512 tile in a single colour, encoded as PNG; the quality argument has no effect
        // on lossless PNG.
        Bitmap tile = Bitmap.createBitmap(512, 512, Bitmap.Config.ARGB_8888);
        tile.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        tile.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void aLayerLinkShowsThatLayer() throws Exception {
        FramesAndTimeTest.storeLayer(server, "TMP2m", MainActivityStartTest.ZURICH_BOX, FramesAndTimeTest.RED_BLUE, FramesAndTimeTest.BLUE_RED);
        FramesAndTimeTest.storeLayer(server, "TOTPREC", MainActivityStartTest.ZURICH_BOX, LayerPickerTest.GREEN, LayerPickerTest.GREEN);

        MainActivity activity = open("https://pflotsh.example/superhd/TOTPREC").get();

        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> LayerPickerTest.showsGreen(activity.findViewById(R.id.stormView)), 20000));
        assertEquals(activity.getString(R.string.niederschlagakku), ((TextView) activity.findViewById(R.id.forecastText)).getText().toString());
    }

    /**
     * The radar sweep layer has PNG tiles. Around 47.81° N 8.44° E the view at the start zoom
     * spans tiles 133-134 (west to east) and 29-30 (north to south) of level 7, each stored in its
     * own colour; the link asks for a frame ten minutes before the newest.
     */
    @Test
    public void aTimeAndPlaceLinkShowsThatFrameThereWithItsTilesInPlace() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        // Frames are five minutes apart: with now = 1000100, now % 300 is 200, so newest is 999900
        // and the linked time is 999300, two frames older.
        long newest = now - now % 300;
        long time = newest - 600;
        StringBuilder series = new StringBuilder("[");
        // There are 30 entries counting back from newest, each 300 s older than the one before, so
        // the linked time is the third entry.
        for (int k = 0; k < 30; k++) {
            series.append(k == 0 ? "" : ",").append("{\"t\":").append(newest - k * 300).append("}");
        }
        server.put("v01/metadata/timeseriesparam/SWEEP_V/FBG_5", series.append("]").toString());
        // Tiles are stored for the linked frame only, at level 7, with the column before the row
        // in the path.
        String tiles = "v01/rasterlayerparam/SWEEP_V/FBG_5/" + MainActivityStartTest.timeKey(time) + "/tiles/plate512a/7/";
        // Columns 133 and 134 run west to east and rows 29 and 30 run north to south, so each
        // colour marks one corner of the composed frame.
        server.put(tiles + "133/29", png(Color.RED));
        server.put(tiles + "134/29", png(Color.GREEN));
        server.put(tiles + "133/30", png(Color.BLUE));
        server.put(tiles + "134/30", png(Color.YELLOW));
        // Locale.US and UTC keep the link's time text the same whatever the machine's settings.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The link's segments are the layer code, the UTC time, the latitude and the longitude.
        MainActivity activity = open("pflotshsuperhd://RADARPR/" + format.format(new Date(time * 1000)) + "/47.81/8.44").get();
        // The map goes to the place three seconds after the link is taken.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        ImageView overlay = activity.findViewById(R.id.overlayView);
        // Waits for a BitmapDrawable with a bitmap in the overlay; on a timeout the message lists
        // the server requests.
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> overlay.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) overlay.getDrawable()).getBitmap() != null, 20000));
        Bitmap frame = ((BitmapDrawable) overlay.getDrawable()).getBitmap();
        // Points a tenth in from each corner fall inside one tile each: red at top left, green at
        // top right, blue at bottom left and yellow at bottom right.
        assertEquals(Color.RED, frame.getPixel(frame.getWidth() / 10, frame.getHeight() / 10));
        assertEquals(Color.GREEN, frame.getPixel(frame.getWidth() * 9 / 10, frame.getHeight() / 10));
        assertEquals(Color.BLUE, frame.getPixel(frame.getWidth() / 10, frame.getHeight() * 9 / 10));
        assertEquals(Color.YELLOW, frame.getPixel(frame.getWidth() * 9 / 10, frame.getHeight() * 9 / 10));
        Calendar shown = Calendar.getInstance();
        shown.setTimeInMillis(time * 1000);
        // The label is MapsActivity.formatCalendar applied to the linked time in the default time
        // zone.
        assertEquals(MapsActivity.formatCalendar(shown), ((TextView) activity.findViewById(R.id.timeText)).getText().toString());
        // The camera centre must be within 0.001 degrees of the link's coordinates.
        LatLng centre = activity.mMap.getCameraPosition().target;
        assertEquals(47.81, centre.latitude, 0.001);
        assertEquals(8.44, centre.longitude, 0.001);
    }

    @Test
    public void aForecastLinkOpensTheLocationForecastOnce() throws Exception {
        MainActivityStartTest.storeDefaultLayer(server);
        ActivityController<MainActivity> controller = open("pflotshsuperhd://forecast");
        // The condition is never met, so this only waits out the full second while the link is
        // handled.
        DataServerRule.waitUntil(() -> false, 1000);
        Intent forecast = null;
        // Drains every started intent and keeps the last one for SummaryActivity, skipping others
        // such as the welcome page.
        for (Intent started; (started = shadowOf(controller.get()).getNextStartedActivity()) != null; ) {
            if (SummaryActivity.class.getName().equals(started.getComponent().getClassName())) {
                forecast = started;
            }
        }
        assertNotNull(forecast);
        assertTrue(forecast.hasExtra("latitude") && forecast.hasExtra("longitude"));

        // Back from the forecast, the map screen resumes and stays.
        controller.pause().resume();
        DataServerRule.waitUntil(() -> false, 1000);
        // Null means nothing was started after the resume.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }
}
