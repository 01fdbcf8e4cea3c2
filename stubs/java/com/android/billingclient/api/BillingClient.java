// Stand-in for com.android.billingclient.api.BillingClient (Google Play Billing, not available
// here). There is no billing service behind it, so it answers as for a user who has bought
// nothing: the connection is set up (OK), each product asked for is known but has no offer (OK,
// so no price), there are no purchases (OK, empty list), a billing flow cannot start (SERVICE_UNAVAILABLE, and
// the purchases-updated listener hears the same with no purchases), and there is nothing to
// acknowledge (ITEM_NOT_OWNED). Every answer reaches its listener later on the main thread.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import billing.AcknowledgeListener;
import billing.AcknowledgeParams;
import billing.BillingConnectionListener;
import billing.PurchaseQueryParams;
import billing.PurchaseUpdateListener;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final PurchaseUpdateListener purchaseUpdateListener;
    private boolean ready;

    BillingClient(PurchaseUpdateListener purchaseUpdateListener) {
        this.purchaseUpdateListener = purchaseUpdateListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchaseUpdateListener listener;

        public Builder setListener(PurchaseUpdateListener listener) {
            this.listener = listener;
            return this;
        }

        /** Pending purchases are accepted; with no purchases at all this changes nothing. */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(this.listener);
        }
    }

    public void startConnection(final BillingConnectionListener listener) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BillingClient.this.ready = true;
                listener.onSetupFinished(new BillingResult(BillingResponseCode.OK));
            }
        });
    }

    public boolean isReady() {
        return this.ready;
    }

    public void endConnection() {
        this.ready = false;
    }

    public void queryProductDetailsAsync(final QueryProductDetailsParams params, final ProductDetailsResponseListener listener) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ProductDetails> products = new ArrayList<ProductDetails>();
                for (QueryProductDetailsParams.Product product : params.productList) {
                    products.add(new ProductDetails(product.productId, null, null));
                }
                listener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK), products);
            }
        });
    }

    public void queryPurchasesAsync(PurchaseQueryParams params, final PurchasesResponseListener listener) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK), new ArrayList<Purchase>());
            }
        });
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult result = new BillingResult(BillingResponseCode.SERVICE_UNAVAILABLE);
        if (this.purchaseUpdateListener != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    BillingClient.this.purchaseUpdateListener.onPurchasesUpdated(result, null);
                }
            });
        }
        return result;
    }

    public void acknowledgePurchase(AcknowledgeParams params, final AcknowledgeListener listener) {
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(new BillingResult(BillingResponseCode.ITEM_NOT_OWNED));
            }
        });
    }
}
