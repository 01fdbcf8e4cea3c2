// Stand-in for the acknowledge-purchase parameters of Google Play Billing (not available here):
// the token of the purchase to acknowledge.
package billing;

public class AcknowledgeParams {
    final String purchaseToken;

    AcknowledgeParams(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String purchaseToken;

        public Builder setPurchaseToken(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public AcknowledgeParams build() {
            return new AcknowledgeParams(this.purchaseToken);
        }
    }
}
