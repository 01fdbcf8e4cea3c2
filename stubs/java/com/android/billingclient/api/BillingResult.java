// Stand-in for com.android.billingclient.api.BillingResult (Google Play Billing, not available
// here): the response code of a billing call (see BillingClient.BillingResponseCode).
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    public BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return this.responseCode;
    }
}
