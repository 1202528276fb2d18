// Stand-in for Google Play Billing (com.android.billingclient:billing 4.x is not served here; it needs the Play
// Store app): a client that connects, finds no purchases and no products, so the app sees "not purchased".
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {
    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder setSkusList(List<String> skus) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams();
        }
    }
}
