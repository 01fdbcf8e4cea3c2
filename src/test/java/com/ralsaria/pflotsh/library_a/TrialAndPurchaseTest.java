/*
 * Checks the trial counter and the purchase state on a running MainActivity, without going through
 * the drawer. freshStart launches the app, resets the stored use count to 0 and empties the
 * started-activity queue. The first test calls isPurchased directly to count uses, and the second
 * feeds purchases into onPurchasesUpdated as a billing callback would. The static
 * MapsActivity.purchased flag is shared by both tests and reset by unpaid after each.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.ralsaria.pflotsh.superhd_a.DataServerRule;
import com.ralsaria.pflotsh.superhd_a.MainActivity;
import com.ralsaria.pflotsh.superhd_a.MapScreen;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The trial's count of uses and the purchase state that the billing answers set. */
@RunWith(RobolectricTestRunner.class)
public class TrialAndPurchaseTest {

    @Rule
    public DataServerRule server = new DataServerRule();

    @After
    public void unpaid() {
        MapsActivity.purchased = false;
    }

    /** A started app whose trial counter is back at 0, as after a fresh install, and no page started yet. */
    private static MainActivity freshStart() {
        MainActivity activity = MapScreen.launch();
        // The reset comes after launch, so whatever start-up did to the counter is overwritten.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(MapsActivity.NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 0).commit();
        while (shadowOf(activity).getNextStartedActivity() != null) {
            continue;
        }
        return activity;
    }

    @Test
    public void twentyUsesAreFreeThenEachOpensThePurchasePage() throws Exception {
        MainActivity activity = freshStart();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        for (int use = 1; use <= 20; use++) {
            // Each of the 20 calls returns true and raises the stored count by one, so after call
            // n the count reads n.
            assertTrue("use " + use, activity.isPurchased());
            assertEquals(use, prefs.getInt(MapsActivity.NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 0));
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // No page is started during the free uses.
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A check without the page (as each time the map loads) refuses quietly.
        assertFalse(activity.isPurchased(false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The 21st use, this time with the page allowed, returns false and starts the purchase
        // page after the delay.
        assertFalse(activity.isPurchased());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("aboinfo", page.getStringExtra("com.ralsaria.pflotsh.stormDetailIntent"));
        // The count stays at 20, so refused uses are not counted.
        assertEquals(20, prefs.getInt(MapsActivity.NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 0));
    }

    @Test
    public void onlyAPurchasedPurchaseOfTheAppsSubscriptionUnlocks() throws Exception {
        MainActivity activity = freshStart();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putInt(MapsActivity.NR_OF_NOT_PURCHASED_TRIES_PREFERENCEKEY, 20).commit();
        String product = "com.ralsaria.pflotsh.superhd_a.subscription1y_a";
        long now = System.currentTimeMillis();

        // A purchase of another product must not unlock the app, even in state 1 as in the
        // unlocking call below.
        activity.onPurchasesUpdated(new BillingResult(0), List.of(new Purchase("1", List.of("com.example.other.subscription"), now, "t1", 1, true)));
        // A purchase that is still pending (state 2) is not paid yet.
        activity.onPurchasesUpdated(new BillingResult(0), List.of(new Purchase("2", List.of(product), now, "t2", 2, false)));
        // The user cancelled the billing flow.
        activity.onPurchasesUpdated(new BillingResult(1), List.of(new Purchase("3", List.of(product), now, "t3", 1, false)));
        // Idling runs anything the callbacks posted before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(MapsActivity.getPurchasedState());
        // With 20 uses stored and nothing bought, the quiet check refuses.
        assertFalse(activity.isPurchased(false));

        // Only this call, with result 0, the app's product and state 1, sets the purchased state.
        activity.onPurchasesUpdated(new BillingResult(0), List.of(new Purchase("4", List.of(product), now, "t4", 1, false)));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MapsActivity.getPurchasedState());
        assertTrue(activity.isPurchased());
        // Reading with default true proves that a purchase stores false under the alert key.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean(MapsActivity.SHOW_ABOINFO_ALERT_PREFERENCEKEY, true));
    }
}
