// Stand-in for the billing client state listener of Google Play Billing (not available here).
package billing;

import com.android.billingclient.api.BillingResult;

public interface BillingConnectionListener {
    void onSetupFinished(BillingResult result);

    void onDisconnected();
}
