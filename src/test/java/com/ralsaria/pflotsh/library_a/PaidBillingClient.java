/*
 * A Robolectric shadow that replaces two of BillingClient's query methods. Any product query gets
 * one subscription with one offer and one pricing phase at PRICE, and any purchase query gets one
 * purchased item of that product. Each answer is posted to the main looper rather than given at
 * once, so a listener runs only after the query call has returned, once the test lets that looper
 * run.
 */
package com.ralsaria.pflotsh.library_a;

import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryProductDetailsParams;

import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import billing.PurchaseQueryParams;

/**
 * Tests only: the billing stand-in of a user who has bought the app's subscription. It knows the
 * product with its price and answers one purchase of it; everything else stays the stand-in's.
 * Use with @Config(shadows = PaidBillingClient.class, instrumentedPackages = "com.android.billingclient.api").
 */
@Implements(BillingClient.class)
public class PaidBillingClient {

    /**
     * The product id that both answers use.
     */
    static final String PRODUCT = "com.ralsaria.pflotsh.superhd_a.subscription1y_a";
    static final String PRICE = "CHF 12.00";

    @Implementation
    protected void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        ProductDetails product = new ProductDetails(PRODUCT, List.of(new ProductDetails.SubscriptionOfferDetails("freetrial", "offer-token",
                new ProductDetails.PricingPhases(List.of(new ProductDetails.PricingPhase(PRICE))))), null);
        // Response code 0 is BillingClient's OK code, and the query params are ignored.
        new Handler(Looper.getMainLooper()).post(() -> listener.onProductDetailsResponse(new BillingResult(0), List.of(product)));
    }

    @Implementation
    protected void queryPurchasesAsync(PurchaseQueryParams params, PurchasesResponseListener listener) {
        // Stamped with the current time, so any check on its age sees a fresh purchase.
        Purchase purchase = new Purchase("order-1", List.of(PRODUCT), System.currentTimeMillis(), "purchase-token",
                Purchase.PurchaseState.PURCHASED, true);
        new Handler(Looper.getMainLooper()).post(() -> listener.onQueryPurchasesResponse(new BillingResult(0), List.of(purchase)));
    }
}
