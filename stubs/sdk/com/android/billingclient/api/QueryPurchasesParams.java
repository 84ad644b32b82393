// Stand-in for Google Play Billing's QueryPurchasesParams.
package com.android.billingclient.api;

public class QueryPurchasesParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /** Every product here is an in-app product. */
        public Builder setProductType(String productType) {
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams();
        }
    }
}
