// Stand-in for Google Play Billing (com.android.billingclient:billing 4.x is not served here; it needs the Play
// Store app): a client that connects, answers a product query with the products asked for and ends each purchase
// flow unpaid (the user cancelled), so the app sees "not purchased"; only a test's own call hands it a purchase.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    final List<String> skus;
    final String type;

    private SkuDetailsParams(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private List<String> skus;
        private String type;

        public Builder setSkusList(List<String> skus) {
            this.skus = skus;
            return this;
        }

        public Builder setType(String type) {
            this.type = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(skus, type);
        }
    }
}
