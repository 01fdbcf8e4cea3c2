/*
 * Opens a station's StormDetailActivity with the station as JSON in an extra and checks the
 * history line that the page fills from the server's history answer. history builds the page,
 * waits until the line leaves its loading text and returns it. An empty data list and a station
 * the server has nothing for both end in the same no-data text. A PM10 station lists one line per
 * data entry.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.StormDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A station's detail page reads the history that the server answers for it. */
@RunWith(RobolectricTestRunner.class)
public class MeasurementHistoryTest {

    @Rule
    public DataServerRule server = new DataServerRule();

    /** The history line of the page that the map opens for a station, once it is filled. */
    static String history(String extra, String station) {
        // The extra's key is the package prefix plus the given name; the two names used here lead
        // to the OBSAPP and AIRPOL history paths.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StormDetailActivity.class)
                .putExtra("com.ralsaria.pflotsh." + extra, station);
        StormDetailActivity page = Robolectric.buildActivity(StormDetailActivity.class, intent).setup().get();
        TextView history = page.findViewById(R.id.detail_history);
        String loading = page.getString(R.string.detail_history_loading);
        // The wait's result is ignored: after a 10 s timeout the loading text is returned, and the
        // caller's assertion fails on it.
        DataServerRule.waitUntil(() -> !history.getText().toString().equals(loading), 10000);
        return history.getText().toString();
    }

    @Test
    public void aStationWithoutHistoryOrWithAnEmptyOneShowsNoData() throws Exception {
        server.put("v01/layer/OBSAPP/SYMBOLMULTI/history/EMPTY", "{\"data\":[]}");
        assertEquals("No history data available.",
                history("measurementDetailIntent", "{\"id\":\"EMPTY\",\"lat\":47.2,\"lon\":8.8,\"v\":{\"temperature\":3}}"));
        // the server has nothing for this station
        assertEquals("No history data available.",
                history("measurementDetailIntent", "{\"id\":\"GONE\",\"lat\":47.2,\"lon\":8.8,\"v\":{\"temperature\":3}}"));
    }

    @Test
    public void aPm10StationShowsItsPm10History() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        server.put("v01/layer/AIRPOL/PM10/history/P1",
                "{\"station\":\"P1\",\"data\":[{\"time\":" + (now - 3600) + ",\"PM10\":15},{\"time\":" + now + ",\"PM10\":17.5,\"temperature\":null}]}");
        String[] lines = history("measurementAirPollutionDetailIntent", "{\"id\":\"P1\",\"lat\":47.15,\"lon\":8.3,\"v\":{\"PM10\":17.5}}").split("\n");
        // There is a heading line, then one line per data entry, so two entries give 3 lines.
        assertEquals(3, lines.length);
        // 15 is shown with one decimal as 15.0, after two spaces and before the unit.
        assertTrue(lines[1], lines[1].endsWith("  PM10: 15.0 \u00B5g/m\u00B3"));
        // The line ends with the PM10 value, so the null temperature added nothing to it.
        assertTrue(lines[2], lines[2].endsWith("  PM10: 17.5 \u00B5g/m\u00B3"));
    }
}
