// Stand-in for com.android.billingclient.api.ProductDetailsResponseListener (Google Play Billing,
// not available here).
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, List<ProductDetails> productDetailsList);
}
