// Stand-in for the query-purchases parameters of Google Play Billing (not available here): the
// product type ("subs" or "inapp") whose purchases are asked for.
package billing;

public class PurchaseQueryParams {
    final String productType;

    PurchaseQueryParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private String productType;

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public PurchaseQueryParams build() {
            return new PurchaseQueryParams(this.productType);
        }
    }
}
