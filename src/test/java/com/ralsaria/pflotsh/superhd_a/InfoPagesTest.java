/*
 * Launches the map screen on the stored default layer and waits until the first frame of its time
 * slider is ready. It then opens four StormDetailActivity pages in turn: the welcome page that the
 * first start opens by itself, the Info button's page, the drawer's About page and the info page
 * that SummaryActivity opens. Each page is found with MapScreen.started, which takes started
 * intents off the activity's queue until one for that class turns up. So each page has to be read
 * right after the action that starts it, before the next action adds more intents.
 */
package com.ralsaria.pflotsh.superhd_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.ralsaria.pflotsh.library_a.R;
import com.ralsaria.pflotsh.library_a.StormDetailActivity;
import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

/** The welcome page at the first start, the Info button, the drawer's About and the forecast's info. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class InfoPagesTest {

    @Rule
    public DataServerRule server = new DataServerRule();

    /** Opens the page the intent asks for. */
    static StormDetailActivity page(Intent intent) {
        // Fails here, with an assertion, when the action started no page of that class.
        assertNotNull(intent);
        // setup() takes the page through create, start and resume, so its texts are filled when it
        // returns.
        return Robolectric.buildActivity(StormDetailActivity.class, intent).setup().get();
    }

    @Test
    public void eachInfoPageShowsItsText() throws Exception {
        // init is the model run's start time in Unix seconds; the Info page later names the layer
        // by this time's key followed by the type.
        long init = MainActivityStartTest.storeDefaultLayer(server);
        MainActivity activity = MainActivityStartTest.launch();
        // The null check comes first because the slider's array may not exist yet; on a timeout
        // the message lists the server requests.
        assertTrue(server.requests().toString(), DataServerRule.waitUntil(() -> activity.mTimeView.imagesReady != null && activity.mTimeView.imagesReady[0], 30000));

        StormDetailActivity welcome = page(MapScreen.started(activity, StormDetailActivity.class));
        assertEquals(activity.getString(R.string.detail_welcome_title), MapScreen.text(welcome, R.id.detail_title));
        assertEquals(activity.getString(R.string.detail_welcome_text), MapScreen.text(welcome, R.id.detail_body));
        // Up closes the page.
        welcome.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(welcome.isFinishing());

        activity.findViewById(R.id.infoButton).performClick();
        StormDetailActivity info = page(MapScreen.started(activity, StormDetailActivity.class));
        assertEquals(activity.getString(R.string.detail_info_title), MapScreen.text(info, R.id.detail_title));
        String body = MapScreen.text(info, R.id.detail_body);
        assertTrue(body, body.contains(activity.getString(R.string.detail_info_type, "TMP2m")));
        assertTrue(body, body.contains(activity.getString(R.string.detail_info_layer, MainActivityStartTest.timeKey(init) + " TMP2m")));

        MapScreen.drawer(activity, R.string.menuAbout);
        StormDetailActivity about = page(MapScreen.started(activity, StormDetailActivity.class));
        assertEquals("Pflotsh SuperHD", MapScreen.text(about, R.id.detail_title));
        assertTrue(MapScreen.text(about, R.id.detail_body).startsWith("Version 3.7.6\n"));

        MapScreen.drawer(activity, R.string.menuSummary);
        Intent summaryIntent = MapScreen.started(activity, SummaryActivity.class);
        assertNotNull(summaryIntent);
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, summaryIntent).setup().get();
        // Runs what the summary queued on the main looper during its setup before its started
        // intents are read.
        shadowOf(Looper.getMainLooper()).idle();
        StormDetailActivity summaryInfo = page(MapScreen.started(summary, StormDetailActivity.class));
        assertEquals(activity.getString(R.string.detail_summaryinfo_title), MapScreen.text(summaryInfo, R.id.detail_title));
        assertEquals(activity.getString(R.string.detail_summaryinfo_text), MapScreen.text(summaryInfo, R.id.detail_body));
    }
}
