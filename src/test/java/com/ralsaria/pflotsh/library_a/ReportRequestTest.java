/*
 * Starts a local HTTP server that records each request body and answers with the text in answer.
 * It points the app at that server through the pflotsh.server system property, and it restores the
 * property and the default locale after each test. Requests are sent on other threads, so bodies
 * polls until enough have arrived. The tests parse the recorded form bodies and recompute the
 * SHA-256 signature to compare with auth.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.preference.PreferenceManager;
import com.google.android.gms.maps.model.LatLng;
import com.ralsaria.pflotsh.superhd_a.MainActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The weather report and the observations query as the report server gets them: form fields,
 * UTC time, numbers with a dot in any locale, and the signature over them; and a report's
 * answer frees its download slot.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportRequestTest {

    private HttpServer server;
    private final List<String> bodies = new ArrayList<>();
    /**
     * The reply to every request; the second test changes it between batches.
     */
    private String answer = "{\"result\":[]}";
    private Locale locale;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the property.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The handler runs on the server's threads while the test polls, so the list is shared
            // under its own lock.
            synchronized (this.bodies) {
                this.bodies.add(body);
            }
            byte[] reply = this.answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        });
        this.server.start();
        System.setProperty("pflotsh.server", "http://127.0.0.1:" + this.server.getAddress().getPort());
        // Saved so stopServer can undo the Locale.setDefault a test makes.
        this.locale = Locale.getDefault();
    }

    @After
    public void stopServer() {
        Locale.setDefault(this.locale);
        System.clearProperty("pflotsh.server");
        this.server.stop(0);
    }

    private List<String> bodies(int count) throws InterruptedException {
        // Polls every 20 ms for up to 10 seconds; on timeout it returns what arrived, so the
        // caller's assertion shows the short count. It returns a copy, so later arrivals do not
        // change the list the caller holds.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (this.bodies) {
                if (this.bodies.size() >= count) {
                    return new ArrayList<>(this.bodies);
                }
            }
            Thread.sleep(20);
        }
        synchronized (this.bodies) {
            return new ArrayList<>(this.bodies);
        }
    }

    /** A map view from 46.9/7.6 to 48.2/9.3 whose activity is only its context. */
    private static MapData view(String udid) {
        // get() without setup: the activity exists but is never shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).get();
        // commit writes synchronously, so the UDID is in place before any request reads it.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString(MapsActivity.UDID_PREFERENCEKEY, udid).commit();
        MapData mapData = new MapData(null, "observations", new LatLng(48.2, 9.3), new LatLng(46.9, 7.6), 320, 470, 0);
        mapData.activity = activity;
        return mapData;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String field : body.split("&")) {
            int equals = field.indexOf('=');
            // Splits at the first '=' and keeps values as sent, without URL decoding.
            fields.put(field.substring(0, equals), field.substring(equals + 1));
        }
        return fields;
    }

    private static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            // Two lowercase hex digits per byte, 64 characters in all.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void reportAndQueryAreSignedFormsInUtcWithDecimalPoints() throws Exception {
        // German uses a decimal comma, so dotted numbers below show the request formats them
        // independently of the locale.
        Locale.setDefault(Locale.GERMANY);
        MapData mapData = view("abcdefghijkl");
        // The answers must not reach the map view, which has no screen.
        mapData.cancelled = true;
        Calendar time = Calendar.getInstance(TimeZone.getTimeZone("Europe/Zurich"));
        // 14:34:56 in Zurich summer time is two hours ahead of UTC, so the query must send
        // 12:34:56.
        time.set(2024, Calendar.MAY, 1, 14, 34, 56);
        mapData.currentTime = time;
        long before = System.currentTimeMillis();
        MenuDataUtils.requestObservation(47.3769, 8.5417, "p1", "abcdefghijkl", mapData);
        Map<String, String> report = form(bodies(1).get(0));
        MenuDataUtils.requestQuery(mapData);
        Map<String, String> query = form(bodies(2).get(1));

        assertEquals("[type, lat, lon, time, code, uuid, auth]", report.keySet().toString());
        assertEquals("observation", report.get("type"));
        // Six decimals: 47.3769 becomes 47.376900.
        assertEquals("47.376900", report.get("lat"));
        assertEquals("8.541700", report.get("lon"));
        assertEquals("p1", report.get("code"));
        assertEquals("abcdefghijkl", report.get("uuid"));
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date sent = utc.parse(report.get("time"));
        // The report carries the send time, not currentTime; the format drops milliseconds, so the
        // lower bound is cut to a whole second.
        assertTrue(report.get("time"), sent.getTime() >= before / 1000 * 1000 && sent.getTime() <= System.currentTimeMillis());
        // The signature hashes the fixed prefix followed by type, lat, lon, time and uuid, joined
        // without separators.
        assertEquals(sha256("Plotshobservation47.3769008.541700" + report.get("time") + "abcdefghijkl"), report.get("auth"));

        // The whole-degree box around the view: south and west rounded down, north and east up.
        assertEquals("[type, lat, lon, lat1, lon1, time, secs, uuid, auth]", query.keySet().toString());
        assertEquals("query", query.get("type"));
        // 46.9 gives 46, 7.6 gives 7, 48.2 gives 49 and 9.3 gives 10.
        assertEquals("46", query.get("lat"));
        assertEquals("7", query.get("lon"));
        assertEquals("49", query.get("lat1"));
        assertEquals("10", query.get("lon1"));
        assertEquals("2024-05-01 12:34:56", query.get("time"));
        // 10800 seconds is three hours.
        assertEquals("10800", query.get("secs"));
        assertEquals("abcdefghijkl", query.get("uuid"));
        // The query signature covers type, lat, lon, time and uuid only, leaving out lat1, lon1
        // and secs.
        assertEquals(sha256("Plotshquery467" + "2024-05-01 12:34:56" + "abcdefghijkl"), query.get("auth"));
    }

    @Test
    public void everyReportAnswerFreesItsDownloadSlot() throws Exception {
        // A confirmation, a confirmation whose result is null, and an error page that is no JSON.
        String[] answers = {"{\"result\":\"Report stored\"}", "{\"result\":null}", "<html><body>Service unavailable</body></html>"};
        MapData mapData = view("abcdefghijkl");
        for (int a = 0; a < answers.length; a++) {
            // Every report of this batch gets this text as its answer.
            this.answer = answers[a];
            // More reports than there are download slots: each must be sent.
            for (int i = 0; i < 8; i++) {
                MenuDataUtils.requestObservation(47.3769, 8.5417, "t", "abcdefghijkl", mapData);
            }
            // The totals are cumulative, 8, 16 and then 24 bodies; a batch that stalls leaves the
            // count short when bodies times out.
            assertEquals(this.answer, 8 * (a + 1), bodies(8 * (a + 1)).size());
        }
    }
}
