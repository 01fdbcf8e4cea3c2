// Stand-in for com.android.billingclient.api.Purchase (Google Play Billing, not available here):
// one purchase of one or more products. The stand-in billing client has no purchases, so main
// code never receives one.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;

        private PurchaseState() {
        }
    }

    private final String orderId;
    private final List<String> products;
    private final long purchaseTime;
    private final String purchaseToken;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String orderId, List<String> products, long purchaseTime, String purchaseToken,
                    int purchaseState, boolean acknowledged) {
        this.orderId = orderId;
        this.products = products;
        this.purchaseTime = purchaseTime;
        this.purchaseToken = purchaseToken;
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getOrderId() {
        return this.orderId;
    }

    public List<String> getProducts() {
        return this.products;
    }

    /** Milliseconds since the epoch. */
    public long getPurchaseTime() {
        return this.purchaseTime;
    }

    public String getPurchaseToken() {
        return this.purchaseToken;
    }

    /** One of PurchaseState. */
    public int getPurchaseState() {
        return this.purchaseState;
    }

    public boolean isAcknowledged() {
        return this.acknowledged;
    }
}
