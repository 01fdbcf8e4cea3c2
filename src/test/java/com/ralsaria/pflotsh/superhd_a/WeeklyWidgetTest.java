/*
 * Tests the weekly widget under Robolectric. Each test binds a widget id to SuperHDWidget and
 * drives WeeklyWidgetConfigureActivity: a theme button, an optional place search, then the add
 * button. It then reads the header from the shadow AppWidgetManager's view and the rows from
 * WidgetService's factory, loaded on a separate thread. summary builds a synthetic forecast from a
 * temperature function, and the tests store it on DataServerRule under summaryPath, so each row's
 * values trace back to that function. The tests cover the day list and row click, theme colours, a
 * slow geocoder shadow, and the per-widget preference keys.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The weekly widget, configured for a place, lists that place's days from the summary. */
@RunWith(RobolectricTestRunner.class)
public class WeeklyWidgetTest {

    /** Bern and Lugano as the places database holds them. */
    static final float BERN_LAT = 46.9480f, BERN_LON = 7.4474f, LUGANO_LAT = 46.0037f, LUGANO_LON = 8.9511f;

    /**
     * Serves the stored summaries and logs each request as "METHOD /path status", which the
     * assertions search.
     */
    @Rule
    public DataServerRule server = new DataServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this manager, so bound ids and the views pushed to them can be read back
     * through shadowOf.
     */
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    /**
     * The summary answer: hourly entries from today's local midnight for eight days, sunny, no
     * precipitation, 20 % chance of rain, with the temperature in °C of each (day, hour).
     */
    static String summary(IntBinaryOperator temperature) {
        // Formats in UTC and appends the literal offset "+00:00", so every stamp is written as
        // UTC.
        SimpleDateFormat stamp = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        stamp.setTimeZone(TimeZone.getTimeZone("UTC"));
        StringBuilder models = new StringBuilder();
        StringBuilder common = new StringBuilder();
        for (int day = 0; day < 8; day++) {
            for (int hour = 0; hour < 24; hour++) {
                // Each entry starts from today's local midnight, adds the day and then sets the
                // hour, so ts is that local hour written in UTC. In a zone one hour ahead of UTC,
                // day 0 hour 0 is stamped 23:00 of the day before.
                Calendar time = Calendar.getInstance();
                time.set(Calendar.HOUR_OF_DAY, 0);
                time.set(Calendar.MINUTE, 0);
                time.set(Calendar.SECOND, 0);
                time.set(Calendar.MILLISECOND, 0);
                time.add(Calendar.DAY_OF_MONTH, day);
                time.set(Calendar.HOUR_OF_DAY, hour);
                String ts = stamp.format(time.getTime());
                // Both builders grow in lockstep, so the comma is empty only for the very first
                // entry of each array.
                String comma = models.length() == 0 ? "" : ",";
                models.append(comma).append("{\"ts\":\"").append(ts).append("\",\"mo\":\"WRFALPS\",\"su\":1.0,\"pr\":0,\"gu\":10}");
                int t = temperature.applyAsInt(day, hour);
                // The temperature goes into tl, and td is always five below it; a temperature of
                // 20 gives tl 20 and td 15.
                common.append(comma).append("{\"ts\":\"").append(ts).append("\",\"pop\":20,\"pop1\":10,\"pop10\":0,\"tl\":")
                        .append(t).append(",\"td\":").append(t - 5).append("}");
            }
        }
        // Each array holds 8 × 24 = 192 entries with matching stamps.
        return "{\"models1\":[" + models + "],\"common\":[" + common + "]}";
    }

    /** The request path of the summary for a place stored as floats, as the app prints it. */
    static String summaryPath(float latitude, float longitude) {
        // Widening the float to double prints the float's exact binary value rather than the short
        // decimal written in the source, so stored paths only match when built the same way.
        return "v01/combined/pflotshv2/coordinates/" + (double) latitude + "/" + (double) longitude;
    }

    /** A widget id bound to the provider, as the launcher does before it opens the configure screen. */
    static int bind(AppWidgetManager manager, Class<?> provider, int id) {
        // Binds through the shadow, since Robolectric has no launcher; configure needs the id
        // already bound to the provider.
        shadowOf(manager).bindAppWidgetId(id, new ComponentName(RuntimeEnvironment.getApplication(), provider));
        return id;
    }

    /** Configures the widget: the theme button, and "somewhere" with the first place found for search, or "here". */
    private Activity configure(int id, int themeButton, String search) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // setup() takes the activity through create, start and resume, so its views exist before
        // the clicks.
        Activity activity = Robolectric.buildActivity(WeeklyWidgetConfigureActivity.class, intent).setup().get();
        activity.findViewById(themeButton).performClick();
        if (search != null) {
            activity.findViewById(R.id.placeSearchRadioSomewhere).performClick();
            ((EditText) activity.findViewById(R.id.superhd_widget_search)).setText(search);
            ListView places = activity.findViewById(R.id.superhd_widget_place);
            // The search results must already fill the list when setText returns, because row 0 is
            // clicked straight away.
            places.performItemClick(places.getAdapter().getView(0, null, places), 0, places.getAdapter().getItemId(0));
        }
        activity.findViewById(R.id.superhd_widget_add_button).performClick();
        // Runs the work posted by the add button, such as the widget update, before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** The list's factory as WidgetService gives it to the host, loaded as the host loads it. */
    private RemoteViewsService.RemoteViewsFactory loadRows(int id) throws InterruptedException {
        Intent intent = new Intent(context, WidgetService.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // Puts the intent's own URI in its data, so intents for different widget ids stay distinct
        // under filterEquals, which ignores extras.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        int requests = server.requests().size();
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(WidgetService.class).onGetViewFactory(intent);
        // WidgetService's own first load runs on the main thread: it must not download.
        assertEquals(requests, server.requests().size());
        factory.onCreate();
        Thread host = new Thread(factory::onDataSetChanged);
        host.start();
        // Waits at most 20 s; a load that takes longer returns the factory unfinished and the
        // later asserts fail.
        host.join(20000);
        return factory;
    }

    private View row(RemoteViewsService.RemoteViewsFactory factory, int position) {
        // Inflates the RemoteViews into a real view with a throwaway parent, so its text and
        // colours can be read.
        return factory.getViewAt(position).apply(context, new FrameLayout(context));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int textColor(View view, int id) {
        return ((TextView) view.findViewById(id)).getCurrentTextColor();
    }

    @Test
    public void configuredWidgetListsThePlacesDays() throws Exception {
        // Day d runs from 10+d °C at night to 15+d °C from noon.
        server.put(summaryPath(BERN_LAT, BERN_LON), summary((day, hour) -> 10 + day + (hour >= 12 ? 5 : 0)));
        // Each test binds its own id, here 41.
        int id = bind(manager, SuperHDWidget.class, 41);

        Activity activity = configure(id, R.id.superhd_widget_theme_dark, "Bern");
        // RESULT_OK is what tells the host the configuration was accepted.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        View widget = shadowOf(manager).getViewFor(id);
        assertEquals("Bern", text(widget, R.id.superhd_widget_toolbar_title));

        RemoteViewsService.RemoteViewsFactory factory = loadRows(id);
        assertTrue(server.requests().toString(), server.requests().contains("GET /" + summaryPath(BERN_LAT, BERN_LON) + " 200"));
        // Eight rows, one for each day of the summary.
        assertEquals(8, factory.getCount());
        SimpleDateFormat dayFormat = new SimpleDateFormat("EE, dd. MMM", Locale.getDefault());
        Calendar day = Calendar.getInstance();
        for (int d = 0; d < 8; d++) {
            View row = row(factory, d);
            assertEquals(dayFormat.format(day.getTime()), text(row, R.id.weekly_row_day));
            // Night hours give the minimum and noon onward the maximum: for d = 3, hours 0–11 give
            // 13 and hours 12–23 give 18, so the row shows "13°" and "18°".
            assertEquals((10 + d) + "°", text(row, R.id.weekly_row_min));
            assertEquals((15 + d) + "°", text(row, R.id.weekly_row_max));
            // The dark theme chosen above writes white day labels.
            assertEquals(Color.WHITE, textColor(row, R.id.weekly_row_day));
            day.add(Calendar.DAY_OF_MONTH, 1);
        }

        // A row click sends the list's template, which the provider answers by opening the app.
        ((PendingIntent) widget.findViewById(R.id.weeklyForecastListView).getTag()).send();
        shadowOf(Looper.getMainLooper()).idle();
        // The activity started by the provider's answer is recorded by the application's shadow.
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Each theme colours the header and the rows alike. */
    @Test
    public void themesColourHeaderAndRows() throws Exception {
        server.put(summaryPath(47.36667f, 8.55f), summary((day, hour) -> 20));
        int id = bind(manager, SuperHDWidget.class, 42);
        configure(id, R.id.superhd_widget_theme_default, null);
        // The factory is loaded once; after each reconfiguration below, the row is read again
        // without another onDataSetChanged, so its colour comes from getViewAt alone.
        RemoteViewsService.RemoteViewsFactory factory = loadRows(id);

        // Each entry holds the theme button, the expected root background and the expected text
        // colour; for example, dark gives a black background and white text.
        int[][] themes = {
                {R.id.superhd_widget_theme_default, Color.WHITE, Color.rgb(70, 70, 70)},
                {R.id.superhd_widget_theme_dark, Color.BLACK, Color.WHITE},
                {R.id.superhd_widget_theme_transparent, Color.TRANSPARENT, Color.WHITE},
                {R.id.superhd_widget_theme_light, Color.TRANSPARENT, Color.BLACK}};
        for (int[] theme : themes) {
            configure(id, theme[0], null);
            View widget = shadowOf(manager).getViewFor(id);
            assertEquals(theme[1], ((ColorDrawable) widget.findViewById(R.id.superhd_widget_root).getBackground()).getColor());
            assertEquals(theme[2], textColor(widget, R.id.superhd_widget_toolbar_title));
            assertEquals(theme[2], textColor(widget, R.id.superhd_widget_toolbar_date));
            View row = row(factory, 0);
            assertEquals(theme[2], textColor(row, R.id.weekly_row_day));
            assertEquals(theme[2], textColor(row, R.id.weekly_row_max));
        }
    }

    /** The device's geocoder on a slow network: it names every point Zürich once the test lets its answer through. */
    @Implements(Geocoder.class)
    public static class SlowGeocoder {
        /**
         * Static with a count of one, so once counted down, every later lookup in this class
         * answers at once.
         */
        static final CountDownLatch answer = new CountDownLatch(1);

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) throws Exception {
            // Without the countdown the lookup fails after 3 s with an IOException, as a network
            // timeout would.
            if (!answer.await(3, TimeUnit.SECONDS)) {
                throw new IOException("timed out");
            }
            Address address = new Address(Locale.GERMANY);
            address.setLocality("Zürich");
            return Collections.singletonList(address);
        }
    }

    /** A slow place lookup holds up neither the update nor the header, which names the place once the answer comes. */
    @Test
    @Config(shadows = SlowGeocoder.class)
    public void slowPlaceLookupDoesNotHoldUpTheUpdate() throws Exception {
        int id = bind(manager, SuperHDWidget.class, 46);
        // configure returns while the lookup is still held, so the update must not wait for it.
        configure(id, R.id.superhd_widget_theme_default, null);
        SlowGeocoder.answer.countDown();
        // The name may only appear after the answer is released, so the header has to be redrawn
        // once the lookup ends; the test allows 5 s.
        assertTrue(DataServerRule.waitUntil(() -> "Zürich".equals(text(shadowOf(manager).getViewFor(id), R.id.superhd_widget_toolbar_title)), 5000));
    }

    /** Each widget keeps its own place; "here" follows the app's location; deleting removes only that widget's keys. */
    @Test
    public void placeKeysBelongToTheirWidget() throws Exception {
        server.put(summaryPath(BERN_LAT, BERN_LON), summary((day, hour) -> 5));
        server.put(summaryPath(LUGANO_LAT, LUGANO_LON), summary((day, hour) -> 25));
        server.put(summaryPath(47.3769f, 8.5417f), summary((day, hour) -> 15));
        // These stored coordinates are what the "here" widget follows, served with a constant 15
        // °C.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putFloat("latitude", 47.3769f).putFloat("longitude", 8.5417f).apply();
        int bern = bind(manager, SuperHDWidget.class, 43);
        int lugano = bind(manager, SuperHDWidget.class, 44);
        int here = bind(manager, SuperHDWidget.class, 45);
        configure(bern, R.id.superhd_widget_theme_default, "Bern");
        configure(lugano, R.id.superhd_widget_theme_default, "Lugano");
        configure(here, R.id.superhd_widget_theme_default, null);

        // The system's periodic update redraws all three headers in one pass; the geocoder finds no name here.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setComponent(new ComponentName(context, SuperHDWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {bern, lugano, here}));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bern", text(shadowOf(manager).getViewFor(bern), R.id.superhd_widget_toolbar_title));
        assertEquals("Lugano", text(shadowOf(manager).getViewFor(lugano), R.id.superhd_widget_toolbar_title));
        assertEquals("", text(shadowOf(manager).getViewFor(here), R.id.superhd_widget_toolbar_title));
        // A constant temperature per place (5, 25 and 15 °C) shows which place's summary each
        // widget loaded.
        assertEquals("5°", text(row(loadRows(bern), 0), R.id.weekly_row_max));
        assertEquals("25°", text(row(loadRows(lugano), 0), R.id.weekly_row_max));
        assertEquals("15°", text(row(loadRows(here), 0), R.id.weekly_row_max));

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, SuperHDWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, bern));
        shadowOf(Looper.getMainLooper()).idle();
        for (String key : new String[] {"lat", "lon", "name"}) {
            // Keys follow "com.example.superhd.weeklywidget.<key>.<id>", so for widget 43 the name
            // is stored under "com.example.superhd.weeklywidget.name.43".
            assertFalse(key, PreferenceManager.getDefaultSharedPreferences(context).contains("com.example.superhd.weeklywidget." + key + "." + bern));
            assertTrue(key, PreferenceManager.getDefaultSharedPreferences(context).contains("com.example.superhd.weeklywidget." + key + "." + lugano));
        }
    }
}
