/*
 * Drives the app past its free uses and checks where the drawer's Summary item leads, once unpaid
 * and once with a purchase. startPastTheTrial stores a use count of 20 before launch, idles the
 * main looper and drains the started-activity queue, so each test sees only the intents that its
 * own steps start. openForecast then picks the drawer item and idles past the app's delay. Both
 * tests share the static MapsActivity.purchased flag, and unpaid resets it after each test.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.ralsaria.pflotsh.library_a.summary.SummaryActivity;
import com.ralsaria.pflotsh.superhd_a.DataServerRule;
import com.ralsaria.pflotsh.superhd_a.MainActivity;
import com.ralsaria.pflotsh.superhd_a.MapScreen;

import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Past the 20 free uses a gated action (here the forecast) opens the subscription page, unless billing says paid. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SubscriptionTest {

    @Rule
    public DataServerRule server = new DataServerRule();

    @After
    public void unpaid() {
        // The flag is static and outlives a test in the same JVM, so a paid state left here could
        // reach the unpaid test.
        MapsActivity.purchased = false;
    }

    /** The user has used the 20 free uses, then starts the app. */
    static MainActivity startPastTheTrial() {
        // commit writes before launch, so the first check after start already reads 20 uses.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putInt(MapsActivity.NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 20).commit();
        MainActivity activity = MapScreen.launch();
        // Leaves out the pages of the start (welcome, and the purchase page once billing has
        // answered that nothing is bought).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // Each call takes one started intent off the queue, and the loop only stops when the queue
        // is empty.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        return activity;
    }

    /** The drawer's Summary (the forecast for the device's place); the page it opens, after the 500 ms the app waits. */
    static void openForecast(MainActivity activity) {
        MapScreen.drawer(activity, R.string.menuSummary);
        // Idling 600 ms covers the 500 ms wait with room to spare; idling less would leave the
        // page unstarted and the next intent null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    @Test
    public void pastTheTrialTheForecastOpensThePurchasePage() throws Exception {
        MainActivity activity = startPastTheTrial();
        openForecast(activity);
        // Exactly one start is expected: the detail page with the aboinfo extra, and nothing after
        // it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(StormDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("aboinfo", intent.getStringExtra("com.ralsaria.pflotsh.stormDetailIntent"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Building the page from the very intent the app started shows what the user would see;
        // setup runs create, start and resume.
        StormDetailActivity page = Robolectric.buildActivity(StormDetailActivity.class, intent).setup().get();
        assertEquals(page.getString(R.string.detail_abo_alert), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        String body = MapScreen.text(page, R.id.detail_body);
        assertTrue(body, body.startsWith(page.getString(R.string.detail_abo_not_licensed)));
        assertTrue(body, body.endsWith(page.getString(R.string.detail_abo_no_price)));
        // The button finishes the page with RESULT_OK, and receiveResult then hands that result to
        // the main activity by hand.
        page.findViewById(R.id.detail_button).performClick();
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        // Buy goes to the billing stand-in, which answers as for a user who has bought nothing.
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MapsActivity.getPurchasedState());
    }

    @Test
    @Config(shadows = PaidBillingClient.class, instrumentedPackages = "com.android.billingclient.api")
    public void withTheSubscriptionPaidTheForecastOpensPastTheTrial() throws Exception {
        MainActivity activity = startPastTheTrial();
        // Billing answers arrive later than the launch, so the test polls for up to 10000 ms
        // before opening the forecast; opening it earlier could still reach the purchase page.
        assertTrue(DataServerRule.waitUntil(MapsActivity::getPurchasedState, 10000));
        openForecast(activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(SummaryActivity.class.getName(), intent.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // MapScreen.started takes the StormDetailActivity intent that the Subscription item
        // started.
        MapScreen.drawer(activity, R.string.menuSubscription);
        StormDetailActivity page = Robolectric.buildActivity(StormDetailActivity.class,
                MapScreen.started(activity, StormDetailActivity.class)).setup().get();
        String body = MapScreen.text(page, R.id.detail_body);
        assertTrue(body, body.startsWith(page.getString(R.string.detail_abo_licensed)));
        assertTrue(body, body.endsWith(page.getString(R.string.detail_abo_price, PaidBillingClient.PRICE)));
        // With a licence the page hides its buy button entirely.
        assertEquals(View.GONE, page.findViewById(R.id.detail_button).getVisibility());
    }
}
