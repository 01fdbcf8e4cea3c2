package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.library_a.MapsActivity;
import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.TimeView;

import java.lang.reflect.Field;
import java.util.Calendar;

import com.google.android.gms.maps.CameraUpdateFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The time slider shows the frame the user picks, with its time, also after a pan. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FramesAndTimeTest {

    /** The view one degree east of the start view: all of it lies east of the KMLs' split at 8.55° E. */
    static final String EAST_BOX = "9.0/46.5/10.0/48.0";

    @Rule
    public DataServerRule server = new DataServerRule();

    /** A KML of two areas split at 8.55° E; colours are KML's aabbggrr. */
    static String kml(String west, String east) {
        return "<kml><Document>"
                + "<Style id=\"w\"><PolyStyle><color>" + west + "</color></PolyStyle></Style>"
                + "<Style id=\"e\"><PolyStyle><color>" + east + "</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#w</styleUrl><name>1 to 2</name><coordinates>7.0,46.0 8.55,46.0 8.55,49.0 7.0,49.0 7.0,46.0</coordinates></Placemark>"
                + "<Placemark><styleUrl>#e</styleUrl><name>2 to 3</name><coordinates>8.55,46.0 11.0,46.0 11.0,49.0 8.55,49.0 8.55,46.0</coordinates></Placemark>"
                + "</Document></kml>";
    }

    static final String RED_BLUE = kml("ff0000ff", "ffff0000");
    static final String BLUE_RED = kml("ffff0000", "ff0000ff");

    /**
     * Stores a layer of the WRF_GER model: the hourly series of a run 3 h before this hour under
     * each time key the app asks for (now, ten minutes on, the hours of the first frames and the
     * hour before them), and the KML of lead hours 3 to 7 for the box, evenKml for even hours and
     * oddKml for odd ones.
     */
    static long storeLayer(DataServerRule server, String code, String box, String evenKml, String oddKml) throws Exception {
        long now = System.currentTimeMillis() / 1000;
        long init = now - now % 3600 - 3 * 3600;
        String series = MapScreen.series(init);
        for (long t : new long[] {now, now + 600, init + 3 * 3600, init + 4 * 3600, init + 5 * 3600}) {
            server.put("v01/metadata/modeltimeseries/WRF_GER/" + code + "/" + MainActivityStartTest.timeKey(t - t % 600), series);
        }
        for (int hours = 3; hours <= 7; hours++) {
            server.put("v01/rasterlayermodel/WRF_GER/" + code + "/" + MainActivityStartTest.timeKey(init) + "/fchours/" + hours
                    + "/wms2/" + box + "/500/600/kml", hours % 2 == 0 ? evenKml : oddKml);
        }
        return init;
    }

    /** Touches the slider where the given dot is the first within reach (neighbouring dots overlap). */
    static void tapFrame(TimeView timeView, int index) throws Exception {
        Field positions = TimeView.class.getDeclaredField("positions");
        Field radius = TimeView.class.getDeclaredField("radius");
        positions.setAccessible(true);
        radius.setAccessible(true);
        float x = ((float[]) positions.get(timeView))[index] + radius.getFloat(timeView) - 1;
        float y = timeView.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        timeView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        timeView.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        DataServerRule.waitUntil(() -> false, 200);
    }

    /** Starts the app on the default layer and waits until its first two frames are loaded. */
    static MainActivity startWithTwoFrames() {
        MainActivity activity = MainActivityStartTest.launch();
        View stormView = activity.findViewById(R.id.stormView);
        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.25f) != 0 && activity.mTimeView.imagesReady[1], 20000));
        return activity;
    }

    @Test
    public void pickingTheNextFrameShowsItsMapAndTime() throws Exception {
        storeLayer(server, "TMP2m", MainActivityStartTest.ZURICH_BOX, RED_BLUE, BLUE_RED);
        MainActivity activity = startWithTwoFrames();
        View stormView = activity.findViewById(R.id.stormView);
        int west = MainActivityStartTest.pixel(stormView, 0.25f);
        int east = MainActivityStartTest.pixel(stormView, 0.75f);
        Calendar first = (Calendar) activity.getPflotshImageForIndex(0).currentTime.clone();
        Calendar next = (Calendar) first.clone();
        next.add(Calendar.HOUR_OF_DAY, 1);
        TextView label = activity.findViewById(R.id.timeText);

        tapFrame(activity.mTimeView, 1);

        assertEquals(MapsActivity.formatCalendar(next), label.getText().toString());
        assertEquals(east, MainActivityStartTest.pixel(stormView, 0.25f));
        assertEquals(west, MainActivityStartTest.pixel(stormView, 0.75f));

        // Back on the first frame, the rewind arrow, touched at its centre on the screen, steps back one hour.
        tapFrame(activity.mTimeView, 0);
        SettingsTest.tap(activity, activity.findViewById(R.id.rewindButton), 0.5f, 0.5f);
        Calendar before = (Calendar) first.clone();
        before.add(Calendar.HOUR_OF_DAY, -1);

        assertTrue(DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.25f) == east, 15000));
        assertEquals(MapsActivity.formatCalendar(before), label.getText().toString());
    }

    @Test
    public void aFramePickedBeforeAPanIsLoadedAndShownForTheNewView() throws Exception {
        storeLayer(server, "TMP2m", MainActivityStartTest.ZURICH_BOX, RED_BLUE, BLUE_RED);
        storeLayer(server, "TMP2m", EAST_BOX, RED_BLUE, BLUE_RED);
        MainActivity activity = startWithTwoFrames();
        View stormView = activity.findViewById(R.id.stormView);
        TextView label = activity.findViewById(R.id.timeText);
        tapFrame(activity.mTimeView, 1);
        String frameTime = label.getText().toString();
        int frameEast = MainActivityStartTest.pixel(stormView, 0.75f);

        LatLng centre = activity.mMap.getCameraPosition().target;
        activity.mMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(centre.latitude, centre.longitude + 1.0)));

        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> MainActivityStartTest.pixel(stormView, 0.25f) == frameEast, 15000));
        assertEquals(frameTime, label.getText().toString());
    }
}
