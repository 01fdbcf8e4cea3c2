// Stand-in for the acknowledge-purchase listener of Google Play Billing (not available here).
package billing;

import com.android.billingclient.api.BillingResult;

public interface AcknowledgeListener {
    void onAcknowledgePurchaseResponse(BillingResult result);
}
