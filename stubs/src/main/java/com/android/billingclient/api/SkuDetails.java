// Stand-in for Google Play Billing (com.android.billingclient:billing 4.x is not served here; it needs the Play
// Store app): a client that connects, finds no purchases and no products, so the app sees "not purchased".
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getPrice() {
        return json.optString("price");
    }

    public String getPriceCurrencyCode() {
        return json.optString("price_currency_code");
    }
}
