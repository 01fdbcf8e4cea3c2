package com.ralsaria.pflotsh.library_a.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralsaria.pflotsh.library_a.MenuDataUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.IntFunction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The rules beneath the forecast screen: the download's hours into days and rows, and the units. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SummaryUtilsTest {

    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restore() {
        TimeZone.setDefault(this.zone);
        MenuDataUtils.metricUnits = true;
    }

    /** The rows that SummaryUtils hands on for a download as DownloadAndParseThread parses it. */
    static ArrayList<SummaryTableItem> rows(String json, double latitude, double longitude) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        HashMap<String, SummaryValue2[]> values = new HashMap<>();
        for (String key : object.keySet()) {
            values.put(key, new Gson().fromJson(object.get(key), SummaryValue2[].class));
        }
        SummaryUtils utils = new SummaryUtils();
        utils.latitude = latitude;
        utils.longitude = longitude;
        ArrayList<ArrayList<SummaryTableItem>> delivered = new ArrayList<>();
        utils.summaryDelegate = (items, appWidgetId) -> delivered.add(items);
        utils.summariesReadyV2(values);
        return delivered.get(0);
    }

    static SummaryTableItem find(ArrayList<SummaryTableItem> rows, int day, SummaryTableItem.Type type) {
        for (SummaryTableItem row : rows) {
            if (row.dayNum == day && row.type == type) {
                return row;
            }
        }
        throw new AssertionError("no " + type + " on day " + day);
    }

    /** Probabilities of 40/20/5 % with a temperature and dew point of entry k. */
    static IntFunction<String> common(IntFunction<String> temperatures) {
        return k -> "\"pop\":40,\"pop1\":20,\"pop10\":5," + temperatures.apply(k);
    }

    /** The temperature rows of a download from 2 h before local midnight of the given day on. */
    static ArrayList<SummaryTableItem> temperatureRows(int year, int month, int day) {
        SummaryUtils utils = new SummaryUtils();
        utils.tableItems = new ArrayList<>();
        utils.now = Calendar.getInstance();
        utils.now.clear();
        utils.now.set(year, month, day);
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long start = utils.now.getTimeInMillis() - 2 * 3600000L;
        StringBuilder b = new StringBuilder("[");
        for (int k = 0; k < 80; k++) {
            b.append(k == 0 ? "" : ",").append("{\"ts\":\"").append(format.format(new Date(start + k * 3600000L)))
                    .append("\",").append(common(i -> "\"tl\":" + i + ",\"td\":0").apply(k)).append("}");
        }
        utils.computeSummaryV2(new Gson().fromJson(b + "]", SummaryValue2[].class), 99);
        return utils.tableItems;
    }

    @Test
    public void utcStampsFallOnTheirLocalDayAndHourAcrossClockChanges() {
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Zurich"));
        // Entry k holds k °C (k*10 in the rows); entries 0 and 1 lie before the first day.
        ArrayList<SummaryTableItem> autumn = temperatureRows(2026, Calendar.OCTOBER, 24);
        for (SummaryTableItem row : autumn) {
            assertTrue(row.dayNum >= 0);
        }
        assertEquals(20, find(autumn, 0, SummaryTableItem.Type.HISTOGRAMS).getVal(0, 0));
        SummaryTableItem sunday = find(autumn, 1, SummaryTableItem.Type.HISTOGRAMS);
        assertEquals(260, sunday.getVal(0, 0));
        // 02:00 comes twice on the 25-hour day; its last hour is 22:00 UTC.
        assertEquals(290, sunday.getVal(0, 2));
        assertEquals(500, sunday.getVal(0, 23));
        assertEquals(510, find(autumn, 2, SummaryTableItem.Type.HISTOGRAMS).getVal(0, 0));

        ArrayList<SummaryTableItem> spring = temperatureRows(2027, Calendar.MARCH, 27);
        SummaryTableItem springSunday = find(spring, 1, SummaryTableItem.Type.HISTOGRAMS);
        assertEquals(270, springSunday.getVal(0, 1));
        assertEquals(999, springSunday.getVal(0, 2));
        assertEquals(280, springSunday.getVal(0, 3));
        assertEquals(480, springSunday.getVal(0, 23));
        assertEquals(490, find(spring, 2, SummaryTableItem.Type.HISTOGRAMS).getVal(0, 0));
    }

    @Test
    public void eachModelFillsItsOwnLineAndNamesItsModelForEightDays() {
        // The first model runs nine days, names WRFALPS only at its first entry and ICON00625 from
        // tomorrow on; the second has today only, without 05:00 and 06:00; the third is missing.
        String json = "{\"models1\":" + SummaryActivityTest.entries(216, k -> "\"mo\":"
                        + (k == 0 ? "\"WRFALPS\"" : k == 24 ? "\"ICON00625\"" : "null") + ",\"su\":0.95,\"gu\":" + (k % 24 == 12 ? 80 : 20))
                + ",\"models2\":" + SummaryActivityTest.entries(24, k -> k == 5 || k == 6 ? null : "\"mo\":\"ICON_D2\",\"su\":" + (k < 5 ? 0.5 : 0.95))
                + "}";
        ArrayList<SummaryTableItem> rows = rows(json, 47.366, 8.55);

        // Rows with no value above or below 0 are left out: a header, sun/cloud and gusts a day.
        assertEquals(24, rows.size());
        SummaryTableItem.Type[] order = {SummaryTableItem.Type.HEADER, SummaryTableItem.Type.SUNCLOUD, SummaryTableItem.Type.GUSTS};
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(i / 3, rows.get(i).dayNum);
            assertEquals(order[i % 3], rows.get(i).type);
            assertEquals(i < 3, rows.get(i).isShown);
            assertEquals(rows.get(i - i % 3 + 1).dayStr, rows.get(i).dayStr);
        }
        SummaryTableItem today = find(rows, 0, SummaryTableItem.Type.SUNCLOUD);
        assertTrue(today.hasSuperHD);
        assertEquals(2, today.getVal(0, 20));
        assertEquals(0, today.usedModel[0][20]);
        assertEquals(1, today.getVal(1, 4));
        // The missing hours take the nearest later hour of their own model.
        assertEquals(2, today.getVal(1, 5));
        assertEquals(2, today.getVal(1, 6));
        assertEquals(1, today.usedModel[1][5]);
        assertEquals(999, today.getVal(2, 0));
        SummaryTableItem tomorrow = find(rows, 1, SummaryTableItem.Type.GUSTS);
        assertFalse(tomorrow.hasSuperHD);
        assertEquals(11, tomorrow.usedModel[0][12]);
        assertEquals(2, tomorrow.getVal(0, 12));
        assertEquals(999, tomorrow.getVal(1, 12));
    }

    @Test
    public void aFallbackModelFillsOnlyTheHoursAfterItsRowsModel() {
        // In the first format ICON_D2 has sun from 00:00 to 11:00 today and tomorrow; ICON00625,
        // its fallback, has both whole days without sun.
        HashMap<String, SummaryValue[]> values = new HashMap<>();
        values.put("ICON_D2", new Gson().fromJson(SummaryActivityTest.entries(48, k -> k % 24 < 12 ? "\"data\":{\"sun\":0.95}" : null)
                .replace("\"ts\"", "\"timestamp\""), SummaryValue[].class));
        values.put("ICON00625", new Gson().fromJson(SummaryActivityTest.entries(48, k -> "\"data\":{\"sun\":0}")
                .replace("\"ts\"", "\"timestamp\""), SummaryValue[].class));
        ArrayList<ArrayList<SummaryTableItem>> delivered = new ArrayList<>();
        new SummaryUtils().processSummaryValues(values, null, (items, appWidgetId) -> delivered.add(items));
        SummaryTableItem tomorrow = find(delivered.get(0), 1, SummaryTableItem.Type.SUNCLOUD);
        assertEquals(2, tomorrow.getVal(1, 5));
        assertEquals(1, tomorrow.usedModel[1][5]);
        assertEquals(0, tomorrow.getVal(1, 12));
        assertEquals(11, tomorrow.usedModel[1][12]);
    }

    @Test
    public void imperialUnitsKeepFahrenheitAndTheColoursOfCelsius() {
        SummaryTableItem metric = find(rows("{\"common\":" + SummaryActivityTest.entries(24, common(k -> "\"tl\":20,\"td\":-10")) + "}", 47.366, 8.55),
                0, SummaryTableItem.Type.HISTOGRAMS);
        assertEquals(200, metric.getVal(0, 12));
        assertEquals(-100, metric.getVal(1, 12));
        int colour = metric.getTemperatureColor(20);

        MenuDataUtils.metricUnits = false;
        SummaryTableItem imperial = find(rows("{\"common\":" + SummaryActivityTest.entries(24, common(k -> "\"tl\":20,\"td\":-10")) + "}", 47.366, 8.55),
                0, SummaryTableItem.Type.HISTOGRAMS);
        assertEquals(680, imperial.getVal(0, 12));
        assertEquals(140, imperial.getVal(1, 12));
        assertEquals(colour, imperial.getTemperatureColor(68));
        imperial.getWeatherIcon(new ArrayList<>(List.of(imperial)));
        assertEquals(68, imperial.maxtemp, 0.01);
    }

    @Test
    public void sunTimesFollowTheZonesOffsetToTheMinute() {
        // New Delhi: India's clocks run half an hour ahead of a whole-hour zone at +05:00.
        String json = "{\"models1\":%s}";
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        SummaryTableItem whole = find(rows(String.format(json, SummaryActivityTest.entries(24, k -> "\"mo\":\"WRFALPS\",\"su\":1")), 28.61, 77.21),
                0, SummaryTableItem.Type.SUNCLOUD);
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        SummaryTableItem india = find(rows(String.format(json, SummaryActivityTest.entries(24, k -> "\"mo\":\"WRFALPS\",\"su\":1")), 28.61, 77.21),
                0, SummaryTableItem.Type.SUNCLOUD);
        // From 18:30 to 19:00 UTC the two zones' todays are a day apart, which moves the sun by under a minute.
        assertEquals(whole.sunrise + 0.5, india.sunrise, 0.02);
        assertEquals(whole.sunset + 0.5, india.sunset, 0.02);
    }

    @Test
    public void sunAfterCloudsOfTheSameLevelIsDrawnFromItsFirstHour() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // Tomorrow the first model has clouds (-2) until 05:00 and sun (2) from 06:00 on.
        String json = "{\"models1\":" + SummaryActivityTest.entries(24, 24, k -> "\"mo\":\"WRFALPS\","
                + (k < 30 ? "\"su\":0,\"ct\":30" : "\"su\":0.95")) + "}";
        GraphView view = new GraphView(RuntimeEnvironment.getApplication());
        view.summaryTableItem = find(rows(json, 0, 0), 1, SummaryTableItem.Type.SUNCLOUD);
        view.layout(0, 0, 240, 60);
        Bitmap bitmap = Bitmap.createBitmap(240, 60, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // At 06:30 on the first model's line: the sun's yellow.
        assertEquals(Color.argb(255, 255, 187, 16), bitmap.getPixel(65, 15));
    }

    @Test
    public void probabilitiesOfAnIncompleteDayEndWithALine() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        // The combined entries start six hours before today, so their 192 hours end at 17:00 on
        // the last day.
        String json = "{\"common\":" + SummaryActivityTest.entries(-6, 198, common(k -> "\"tl\":10,\"td\":5")) + "}";
        SummaryTableItem last = find(rows(json, 0, 0), 7, SummaryTableItem.Type.HISTOGRAM_PROB);
        assertEquals(17, last.getModelEnd(0));
        GraphView view = new GraphView(RuntimeEnvironment.getApplication());
        view.summaryTableItem = last;
        view.layout(0, 0, 230, 60);
        Bitmap bitmap = Bitmap.createBitmap(230, 60, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Above the 40 % area, at 18 of 23 hour steps across: darker than the night shading beside it.
        int darkest = 255;
        for (int x = 178; x <= 182; x++) {
            darkest = Math.min(darkest, Color.red(bitmap.getPixel(x, 5)));
        }
        assertTrue("no line at the end of the data", darkest < Color.red(bitmap.getPixel(186, 5)) - 32);
    }
}
