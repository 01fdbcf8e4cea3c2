/*
 * Drives the app end to end under Robolectric against DataServerRule. It launches MainActivity
 * with a default layer and a GPS fix, then walks the observation dialogs from the drawer so the
 * app posts a report. It then checks the report the server stored, and checks that the report is
 * drawn in the middle of the storm view. The pick and press helpers idle the main looper after
 * each click, so the dialog a click opens is already showing before the next lookup.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.R;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** A weather report picked in the drawer's sheets goes to the server and comes back on the observations layer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeatherReportTest {

    /**
     * A new rule comes with each test instance. Its store directory is where the posted report is
     * read from, and its request log is printed when a wait fails.
     */
    @Rule
    public DataServerRule server = new DataServerRule();

    /** The device knows where it is. */
    static void locateDevice(Context context, double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the shadow's last known GPS fix is set and no updates are sent, so the app sees
        // this position only when it reads the last known location.
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    private static void pick(ListView list, int position) {
        // The clicked view is passed as null and the id equals the position; idling afterwards
        // runs the posted work, so the next dialog is already shown.
        list.performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void press(int button) {
        // Acts on whichever alert dialog was shown last, so call it only once the dialog to press
        // is the newest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSentReportComesBackFromTheServerAndIsDrawn() throws Exception {
        MainActivityStartTest.storeDefaultLayer(server);
        MainActivity activity = MainActivityStartTest.launch();
        locateDevice(activity, 47.3769, 8.5417);
        View stormView = activity.findViewById(R.id.stormView);
        // Waits up to 20 s for a non-zero pixel at 0.25, so the map has drawn before the drawer is
        // used.
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.25f) != 0, 20000));

        MapScreen.drawer(activity, R.string.menuObservation);
        press(DialogInterface.BUTTON_POSITIVE);
        ListView types = ShadowDialog.getLatestDialog().findViewById(R.id.observationList);
        assertEquals(activity.getString(R.string.obs_p), label(types, 2));
        pick(types, 2);
        Dialog precipitation = ShadowDialog.getLatestDialog();
        ListView kinds = precipitation.findViewById(R.id.observationList);
        Set<String> labels = new HashSet<>();
        for (int i = 0; i < kinds.getAdapter().getCount(); i++) {
            // Set.add returns false on a repeat, so any label listed twice fails here and names
            // itself in the message.
            assertTrue("twice: " + label(kinds, i), labels.add(label(kinds, i)));
        }
        assertEquals(activity.getString(R.string.obs_p1), label(kinds, 0));
        pick(kinds, 0);
        press(DialogInterface.BUTTON_POSITIVE);

        File reports = new File(server.store, "reports/observations.jsonl");
        // Waits up to 10 s for the server to write the report file; on failure the message lists
        // the requests it received.
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> reports.length() > 0, 10000));
        String report = new String(Files.readAllBytes(reports.toPath()));
        // These are plain substring checks, so each value must follow its key directly; a space
        // after a colon would fail them.
        assertTrue(report, report.contains("\"lat\":47.3769") && report.contains("\"lon\":8.5417") && report.contains("\"code\":\"p1\""));

        // The answer switches the map to the observations layer, whose query brings the report
        // back; it is drawn with its icon where the device is, the middle of the map.
        Bitmap icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.obs_p1);
        int colour = icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> near(MainActivityStartTest.pixel(stormView, 0.5f), colour), 20000));
    }

    /** The same colour, drawn nearly opaque (reports fade with their age). */
    private static boolean near(int drawn, int colour) {
        // Alpha must exceed 0xf0 and each channel may differ by at most 4. For example, drawn
        // (250, 100, 102, 98) against (255, 100, 100, 100) passes, while an alpha of exactly 0xf0
        // fails.
        return Color.alpha(drawn) > 0xf0 && Math.abs(Color.red(drawn) - Color.red(colour)) <= 4
                && Math.abs(Color.green(drawn) - Color.green(colour)) <= 4 && Math.abs(Color.blue(drawn) - Color.blue(colour)) <= 4;
    }

    private static String label(ListView list, int position) {
        // Builds a fresh row from the adapter instead of reading a child of the list, so it works
        // even when the list has not been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.itemLabel)).getText().toString();
    }
}
