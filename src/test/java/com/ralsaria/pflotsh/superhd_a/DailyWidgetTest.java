package com.ralsaria.pflotsh.superhd_a;

import static com.ralsaria.pflotsh.superhd_a.WeeklyWidgetTest.BERN_LAT;
import static com.ralsaria.pflotsh.superhd_a.WeeklyWidgetTest.BERN_LON;
import static com.ralsaria.pflotsh.superhd_a.WeeklyWidgetTest.summary;
import static com.ralsaria.pflotsh.superhd_a.WeeklyWidgetTest.summaryPath;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.preference.PreferenceManager;
import com.ralsaria.pflotsh.library_a.summary.SummaryTableItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.function.IntPredicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The daily widget, configured for a place, draws that place's day; the arrows change the day. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DailyWidgetTest {

    static final int WIDTH = 320, HEIGHT = 120;

    @Rule
    public DataServerRule server = new DataServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    /** The colour in which the chart draws a temperature in °C. */
    private static int colour(double celsius) {
        return new SummaryTableItem().getTemperatureColor(celsius);
    }

    /** Binds the widget id with the size the launcher gives it, and configures it for the first place found for search, or "here". */
    private int addWidget(int id, String search) {
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, WIDTH);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, WIDTH);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, HEIGHT);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, HEIGHT);
        shadowOf(manager).setAllowedToBindAppWidgets(true);
        assertTrue(manager.bindAppWidgetIdIfAllowed(id, new ComponentName(context, SuperHDDailyWidget.class), size));

        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(DailyWidgetConfigureActivity.class, intent).setup().get();
        if (search != null) {
            activity.findViewById(R.id.specificLocationRadioButton).performClick();
            ((EditText) activity.findViewById(R.id.editText)).setText(search);
            ListView places = activity.findViewById(R.id.listView);
            places.performItemClick(places.getAdapter().getView(0, null, places), 0, places.getAdapter().getItemId(0));
        }
        activity.findViewById(R.id.save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return id;
    }

    private View widget(int id) {
        return shadowOf(manager).getViewFor(id);
    }

    private Bitmap chart(int id) {
        ImageView image = widget(id).findViewById(R.id.dailyWidgetImage);
        return image != null && image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
    }

    /** Whether the chart holds the colour (within a little antialiasing) in column x, or anywhere when x is -1. */
    private boolean draws(int id, int colour, int x) {
        return draws(id, pixel -> Math.abs(Color.red(pixel) - Color.red(colour)) + Math.abs(Color.green(pixel) - Color.green(colour))
                + Math.abs(Color.blue(pixel) - Color.blue(colour)) < 12, x);
    }

    private boolean draws(int id, IntPredicate colour, int x) {
        Bitmap chart = chart(id);
        if (chart == null) {
            return false;
        }
        for (int column = x < 0 ? 0 : x; column < (x < 0 ? chart.getWidth() : x + 1); column++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                if (colour.test(chart.getPixel(column, y))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The translucent red of the now line on the light background. */
    private static boolean nowLine(int pixel) {
        return Color.red(pixel) > 240 && Color.green(pixel) < 220 && Math.abs(Color.green(pixel) - Color.blue(pixel)) < 12;
    }

    private void click(int id, int view) {
        widget(id).findViewById(view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int dayNum(int id) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("com.ralsaria.superhd.dailywidget.daynum." + id, 0);
    }

    @Test
    public void configuredWidgetDrawsTodayAndTheNextDay() throws Exception {
        // Day d is 15 °C, 25 °C, 15 °C, ... so the two first days draw in different colours.
        server.put(summaryPath(BERN_LAT, BERN_LON), summary((day, hour) -> day % 2 == 0 ? 15 : 25));
        int id = addWidget(51, "Bern");

        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> draws(id, colour(15), -1), 20000));
        assertFalse(draws(id, colour(25), -1));
        assertTrue(draws(id, DailyWidgetTest::nowLine, -1));
        assertEquals(WIDTH, chart(id).getWidth());

        click(id, R.id.imageViewRightButton);
        assertTrue(DataServerRule.waitUntil(() -> draws(id, colour(25), -1), 20000));
        assertFalse(draws(id, colour(15), -1));
        assertFalse(draws(id, DailyWidgetTest::nowLine, -1));

        // A second widget, for "here", loads and draws its own place's day at 20 °C, not the first
        // one's, under its own title.
        server.put(summaryPath(47.36667f, 8.55f), summary((day, hour) -> 20));
        int here = addWidget(55, null);
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> draws(here, colour(20), -1), 20000));
        assertTrue(server.requests().contains("GET /" + summaryPath(47.36667f, 8.55f) + " 200"));
        assertFalse(draws(here, colour(15), -1) || draws(here, colour(25), -1));
        assertTitleIsTheDay(here);

        click(id, R.id.dailyWidgetImage);
        assertEquals(MainActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** The arrows stop at today and at the seventh day; deleting the widget removes its keys. */
    @Test
    public void arrowsKeepTheDayWithinTheData() throws Exception {
        server.put(summaryPath(BERN_LAT, BERN_LON), summary((day, hour) -> day == 7 ? 25 : 15));
        int id = addWidget(52, "Bern");
        assertTrue(DataServerRule.waitUntil(() -> draws(id, colour(15), -1), 20000));

        click(id, R.id.imageViewLeftButton);
        assertEquals(0, dayNum(id));
        for (int k = 0; k < 8; k++) {
            click(id, R.id.imageViewRightButton);
        }
        assertEquals(7, dayNum(id));
        assertTrue(DataServerRule.waitUntil(() -> draws(id, colour(25), -1), 20000));

        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .setComponent(new ComponentName(context, SuperHDDailyWidget.class))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        shadowOf(Looper.getMainLooper()).idle();
        for (String key : new String[] {"daynum", "lat", "lon", "name"}) {
            assertFalse(key, PreferenceManager.getDefaultSharedPreferences(context).contains("com.ralsaria.superhd.dailywidget." + key + "." + id));
        }
    }

    /** A widget whose place the geocoder does not name is titled with the day alone. */
    private void assertTitleIsTheDay(int id) {
        // The title is centred in bold 14 dp text; left of the day's own width the title band stays empty.
        Paint title = new Paint(Paint.ANTI_ALIAS_FLAG);
        title.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        title.setTextSize(14);
        String day = new SimpleDateFormat("EE, dd. MMM", Locale.getDefault()).format(new Date());
        int left = Math.round((WIDTH - title.measureText(day)) / 2);
        for (int x = 0; x < left - 2; x++) {
            for (int y = 0; y < 18; y++) {
                assertEquals(x + "," + y, Color.WHITE, chart(id).getPixel(x, y));
            }
        }
    }

    /** The curve's scale spans every hour of the day, the last one too, so no hour is drawn outside the chart. */
    @Test
    public void curveScaleHoldsTheLastHour() throws Exception {
        // Tomorrow (no shading of the past) stays at 20 °C and falls to 10 °C in its last hour.
        server.put(summaryPath(BERN_LAT, BERN_LON), summary((day, hour) -> day == 1 && hour == 23 ? 10 : 20));
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("com.ralsaria.superhd.dailywidget.daynum.53", 1).apply();
        int id = addWidget(53, "Bern");
        assertTrue(DataServerRule.waitUntil(() -> draws(id, colour(20), -1), 20000));

        // Halfway between hour 22 and hour 23 the last segment is drawn in the colour of its end.
        assertTrue(draws(id, colour(10), Math.round(22.5f * WIDTH / 23)));
    }
}
