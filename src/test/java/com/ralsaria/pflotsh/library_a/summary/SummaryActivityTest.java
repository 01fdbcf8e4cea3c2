/*
 * Runs the forecast screen end to end against DataServerRule, whose put registers response bodies
 * under request paths. forecast and entries build downloads from local hours of today, so rows and
 * hours in the assertions line up with the device's clock; PlaceGeocoder answers every reverse
 * lookup with Zürich. The tests start SummaryActivity in three ways: from the map's play button,
 * from a plain intent with coordinates, and from a long press on the map. The last test hands the
 * row tap's result back to the map and checks the layer drawn there. restore puts back the default
 * time zone that one test changes.
 */
package com.ralsaria.pflotsh.library_a.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.StormDetailActivity;
import com.ralsaria.pflotsh.superhd_a.DataServerRule;
import com.ralsaria.pflotsh.superhd_a.MainActivity;
import com.ralsaria.pflotsh.superhd_a.MapScreen;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.function.IntFunction;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The forecast of a place, from its starts on the map to the layer that a row tap shows there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = SummaryActivityTest.PlaceGeocoder.class)
public class SummaryActivityTest {

    /**
     * A full path appends latitude and longitude, as in SUMMARY + "47.366/8.55".
     */
    static final String SUMMARY = "v01/combined/pflotshv2/coordinates/";

    @Rule
    public DataServerRule server = new DataServerRule();

    /**
     * Captured when the test instance is built, before any test can change the default zone, so
     * restore can undo the afternoon zone set below.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(this.zone);
    }

    /** The device's geocoder, which knows the place under every point as Zürich. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Only the locality is set, and the screen's title is expected to be exactly this
            // locality.
            Address address = new Address(Locale.GERMANY);
            address.setLocality("Zürich");
            return Collections.singletonList(address);
        }
    }

    /** Local midnight of today plus the given hours. */
    static Calendar today(int hours) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Clearing to local midnight first keeps the result on local hours; add rolls over days,
        // so today(36) is tomorrow at 12:00.
        c.add(Calendar.HOUR_OF_DAY, hours);
        return c;
    }

    /**
     * One entry an hour, hour k from today's local midnight on for k from first to first + count - 1,
     * with the fields that fields gives for k (none where it gives null).
     */
    static String entries(int first, int count, IntFunction<String> fields) {
        // Stamps are written as UTC with a literal +00:00, so local hour k becomes the UTC time of
        // that instant; in a zone at +02:00, today(0) is written as 22:00 of the day before.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder b = new StringBuilder();
        for (int k = first; k < first + count; k++) {
            // fields is called twice per hour, so it must give the same answer for the same k. A
            // null drops that hour, and a comma is written only between kept entries.
            if (fields.apply(k) != null) {
                b.append(b.length() == 0 ? "" : ",").append("{\"ts\":\"").append(format.format(today(k).getTime())).append("\",")
                        .append(fields.apply(k)).append("}");
            }
        }
        // With every hour dropped the result is "[]".
        return "[" + b + "]";
    }

    static String entries(int count, IntFunction<String> fields) {
        return entries(0, count, fields);
    }

    /**
     * Eight days, the same each day: sun in the first model, clouds in the second, overcast with
     * 1.5 mm at 06 in the third; snow at 03, gusts of 80 km/h at 12-15, muggy air at 15, fog at 07,
     * a thunderstorm at 18; 10 °C at midnight rising by 0.5 °C an hour, dew point 8 °C.
     */
    static String forecast() {
        // Each block has 192 entries, eight days of 24 hours, and k % 24 is the local hour. The
        // common temperature is 10 + (k % 24) / 2.0, which runs from 10.0 at 00 to 21.5 at 23.
        return "{\"models1\":" + entries(192, k -> "\"mo\":\"WRFALPS\",\"su\":0.95,\"sn\":" + (k % 24 == 3 ? 1.5 : 0)
                        + ",\"gu\":" + (k % 24 >= 12 && k % 24 < 16 ? 80 : 20))
                + ",\"models2\":" + entries(192, k -> "\"mo\":\"ICON_D2\",\"su\":0.5,\"ct\":70,\"dp\":" + (k % 24 == 15 ? 19 : 10)
                        + (k % 24 == 18 ? ",\"th\":\"thunderstorm\"" : ""))
                + ",\"models3\":" + entries(192, k -> "\"mo\":\"ECMWF\",\"su\":0.2,\"ct\":95,\"pr\":" + (k % 24 == 6 ? 1.5 : 0)
                        + (k % 24 == 7 ? ",\"fo\":\"fog\"" : ""))
                + ",\"common\":" + entries(192, k -> "\"pop\":40,\"pop1\":20,\"pop10\":5,\"td\":8,\"tl\":" + (10 + k % 24 / 2.0))
                + "}";
    }


    /** The row that the list shows at this position. */
    static SummaryTableItem row(ListView list, int position) {
        // Asks the adapter for a fresh row with no view to reuse and reads the item that its
        // GraphView holds, so positions off screen work too.
        View view = list.getAdapter().getView(position, null, list);
        return ((GraphView) view.findViewById(R.id.graph_view)).summaryTableItem;
    }

    static void assertRow(SummaryTableItem row, int day, SummaryTableItem.Type type) {
        assertEquals(day, row.dayNum);
        assertEquals(type, row.type);
    }

    /** Presses the view at (x, y) for a second. */
    static void longPress(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Both events share the down time t, and the second of idling between them lets the
        // long-press timeout fire before the up event.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playButtonShowsTheForecastOfThePlaceWithTodayOpen() throws Exception {
        server.put(SUMMARY + "47.366/8.55", forecast());
        MainActivity map = MapScreen.launch();
        map.findViewById(R.id.playButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The play button starts the screen for a result, and the test builds the activity from
        // that intent.
        Intent start = shadowOf(map).getNextStartedActivityForResult().intent;
        SummaryActivity screen = Robolectric.buildActivity(SummaryActivity.class, start).setup().get();
        ListView list = screen.findViewById(R.id.summary_list);
        // The list fills only after the download is handled, so the test polls for up to 10 s; on
        // timeout the message lists the requests the server saw.
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> list.getChildCount() > 0, 10000));

        assertEquals("Zürich", screen.getActionBar().getTitle());
        // Opening the screen also starts the info page with the summaryinfo extra.
        Intent info = shadowOf(screen).getNextStartedActivity();
        assertEquals(StormDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("summaryinfo", info.getStringExtra("com.ralsaria.pflotsh.stormDetailIntent"));

        // Today's header and its eight rows, then the closed headers of the seven days after it.
        assertEquals(16, list.getAdapter().getCount());
        // The date uses the default locale, as the screen's header does.
        assertEquals(new SimpleDateFormat("EE, dd. MMM", Locale.getDefault()).format(new Date()), row(list, 0).dayStr);
        // HEADER is the last type; the rows follow it in the order of the others.
        SummaryTableItem.Type[] types = SummaryTableItem.Type.values();
        for (int i = 0; i < 9; i++) {
            // (i + 8) % 9 maps position 0 to types[8], the header, and positions 1 to 8 to
            // types[0] to types[7], so exactly nine types are assumed.
            assertRow(row(list, i), 0, types[(i + 8) % 9]);
        }
        for (int day = 1; day < 8; day++) {
            // Day d's header sits at 8 + d, so day 7 is at 15, the last of the 16 rows.
            assertRow(row(list, 8 + day), day, SummaryTableItem.Type.HEADER);
        }
        SummaryTableItem sunCloud = row(list, 1);
        // getVal takes a model line and an hour. The first model's sun reads 2 at 09, the second's
        // clouds read -3, and the third reads 6 at 06, the hour with 1.5 mm.
        assertEquals(2, sunCloud.getVal(0, 9));
        assertEquals(-3, sunCloud.getVal(1, 9));
        assertEquals(6, sunCloud.getVal(2, 6));
        // Each line checks one hour that forecast() marks: snow at 03 in the first model, a
        // thunderstorm at 18 and muggy air at 15 in the second, gusts from 12 but not at 11, and
        // fog at 07 in the third.
        assertEquals(2, row(list, 2).getVal(0, 3));
        assertEquals(2, row(list, 3).getVal(1, 18));
        assertEquals(2, row(list, 4).getVal(1, 15));
        assertEquals(0, row(list, 5).getVal(0, 11));
        assertEquals(2, row(list, 5).getVal(0, 12));
        assertEquals(2, row(list, 6).getVal(2, 7));
        // Temperatures are kept in tenths: at 10:00 the temperature is 10 + 10 / 2.0 = 15 °C,
        // stored as 150, and the dew point of 8 °C is stored as 80.
        assertEquals(150, row(list, 7).getVal(0, 10));
        assertEquals(80, row(list, 7).getVal(1, 10));
        // The three probability lines keep the percentages 40, 20 and 5 as given.
        assertEquals(40, row(list, 8).getVal(0, 10));
        assertEquals(20, row(list, 8).getVal(1, 10));
        assertEquals(5, row(list, 8).getVal(2, 10));
        View screenView = screen.getWindow().getDecorView();
        // Drawing the whole window runs every row's drawing code once; no pixel is checked.
        screenView.draw(new Canvas(Bitmap.createBitmap(screenView.getWidth(), screenView.getHeight(), Bitmap.Config.ARGB_8888)));

        // A long press on a row shows the models' names; the info item opens the info page again.
        View second = list.getChildAt(1);
        // The press lands in the middle of the second visible child, in the list's coordinates.
        longPress(list, second.getWidth() / 2f, second.getTop() + second.getHeight() / 2f);
        // The child is fetched again after the press, and its graph must now be in nerd mode.
        assertTrue(((GraphView) list.getChildAt(1).findViewById(R.id.graph_view)).nerdMode);
        // A long press must not finish the screen the way a row tap does.
        assertFalse(screen.isFinishing());
        shadowOf(screen).clickMenuItem(R.id.action_info);
        assertEquals("summaryinfo", shadowOf(screen).getNextStartedActivity().getStringExtra("com.ralsaria.pflotsh.stormDetailIntent"));
    }

    @Test
    public void stormWarningShowsForAThunderstormThisAfternoon() throws Exception {
        // The clock shows 15:xx; the first model has a thunderstorm at 15:00 and 16:00 only.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks an offset that makes local time 15:xx. With utcHour 9 it is (42 % 24 - 12) = 6 h;
        // with utcHour 20 it is (31 % 24 - 12) = -5 h. The +36 keeps the operand positive, and the
        // -12 keeps the offset within -12 to +11 hours.
        TimeZone.setDefault(new SimpleTimeZone(((15 - utcHour + 36) % 24 - 12) * 3600000, "afternoon"));
        server.put(SUMMARY + "47.366/8.55", "{\"models1\":" + entries(24, k -> "\"mo\":\"WRFALPS\",\"su\":0.95"
                + (k == 15 || k == 16 ? ",\"th\":\"thunderstorm\"" : "")) + "}");
        // An installed app handles the storm links.
        ComponentName storm = new ComponentName("com.example.storm", "com.example.storm.StormActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("pflotshstorm");
        // The activity and its filter are both needed for a VIEW intent with the pflotshstorm
        // scheme to resolve.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(storm);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(storm, filter);

        Intent start = new Intent(RuntimeEnvironment.getApplication(), SummaryActivity.class)
                .putExtra("latitude", 47.366).putExtra("longitude", 8.55);
        SummaryActivity screen = Robolectric.buildActivity(SummaryActivity.class, start).setup().get();
        ListView list = screen.findViewById(R.id.summary_list);
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> list.getChildCount() > 0, 10000));
        // The warning is shown for a thunderstorm at the current and the next local hour.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.warning_layout).getVisibility());
    }

    @Test
    public void rowTapShowsItsLayerAtItsTimeOnTheMap() throws Exception {
        MainActivity map = MapScreen.launch();
        View mapView = map.mapFragment.getView();
        // The map starts the forecast for the pressed point, one third across and half down.
        longPress(mapView, mapView.getWidth() / 3f, mapView.getHeight() / 2f);
        Intent start = shadowOf(map).getNextStartedActivityForResult().intent;
        // The path is built from the started intent's own doubles, so it matches whatever
        // coordinates the map computed.
        server.put(SUMMARY + start.getDoubleExtra("latitude", 0) + "/" + start.getDoubleExtra("longitude", 0), forecast());
        // Tomorrow's first gusts come at 12:00; the map has the gusts layer from three hours before.
        Calendar noon = today(36);
        // The model run starts three hours before tomorrow's noon, in seconds; the fchours/3 in
        // the layer path matches that gap.
        long init = noon.getTimeInMillis() / 1000 - 3 * 3600;
        String series = MapScreen.series(init);
        // The series is served under noon's UTC key, and the raster under the run's UTC key.
        server.put("v01/metadata/modeltimeseries/WRF_GER/GUST10m/" + timeKey(noon.getTimeInMillis()), series);
        // One polygon in KML colour ff00ff00 (alpha, blue, green, red), which is pure green. It
        // spans 7 to 10° E and 46 to 49° N, which covers the 8.0/46.5/9.0/48.0 box in the path.
        server.put("v01/rasterlayermodel/WRF_GER/GUST10m/" + timeKey(init * 1000) + "/fchours/3/wms2/8.0/46.5/9.0/48.0/500/600/kml",
                "<kml><Document><Style id=\"g\"><PolyStyle><color>ff00ff00</color></PolyStyle></Style>"
                + "<Placemark><styleUrl>#g</styleUrl><name>80 to 100</name><coordinates>7.0,46.0 10.0,46.0 10.0,49.0 7.0,49.0 7.0,46.0</coordinates></Placemark>"
                + "</Document></kml>");

        SummaryActivity screen = Robolectric.buildActivity(SummaryActivity.class, start).setup().get();
        ListView list = screen.findViewById(R.id.summary_list);
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> list.getChildCount() > 0, 10000));
        // A tap on tomorrow's header opens its rows, a second one closes them.
        shadowOf(list).performItemClick(9);
        assertEquals(24, list.getAdapter().getCount());
        assertRow(row(list, 14), 1, SummaryTableItem.Type.GUSTS);
        shadowOf(list).performItemClick(9);
        assertEquals(16, list.getAdapter().getCount());
        // Reopens tomorrow so that position 14 is again its gusts row for the tap.
        shadowOf(list).performItemClick(9);
        shadowOf(list).performItemClick(14);

        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        assertEquals("GUST10m", result.getStringExtra("type"));
        // The result carries the layer's name and tomorrow's 12:00 as epoch milliseconds.
        assertEquals(noon.getTimeInMillis(), result.getLongExtra("timestamp", 0));

        // Hands the result back to the map, which then loads the layer served above.
        shadowOf(map).receiveResult(start, Activity.RESULT_OK, result);
        View stormView = map.findViewById(R.id.stormView);
        // Polls for up to 20 s until the storm view has a width and its middle pixel is green,
        // meaning the polygon was drawn there.
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> stormView.getWidth() > 0
                && Color.green(pixel(stormView)) > 200 && Color.red(pixel(stormView)) < 80, 20000));
        assertEquals(map.getString(R.string.boeen), ((TextView) map.findViewById(R.id.forecastText)).getText().toString());
        // The forecast text is R.string.boeen, and the time text names the requested 12:00.
        assertTrue(((TextView) map.findViewById(R.id.timeText)).getText().toString().contains("12:00"));
    }

    static String timeKey(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd/HHmm", Locale.US);
        // The key uses a year/month/day/hourminute layout in UTC, whatever the default zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** The colour that the view draws in its middle. */
    static int pixel(View view) {
        // createBitmap rejects a zero width, so callers check the view's width first; in the poll
        // above, the && ensures this.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 2, view.getHeight() / 2);
    }
}
