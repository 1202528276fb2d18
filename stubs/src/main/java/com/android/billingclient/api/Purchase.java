// Stand-in for Google Play Billing (com.android.billingclient:billing 4.x is not served here; it needs the Play
// Store app): a client that connects, answers a product query with the products asked for and ends each purchase
// flow unpaid (the user cancelled), so the app sees "not purchased"; only a test's own call hands it a purchase.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class Purchase {
    private final String originalJson;
    private final String signature;

    public Purchase(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return field("purchaseToken");
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(originalJson);
            JSONArray list = json.optJSONArray("productIds");
            if (list != null) {
                for (int i = 0; i < list.length(); i++) {
                    skus.add(list.getString(i));
                }
            } else if (json.has("productId")) {
                skus.add(json.getString("productId"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return skus;
    }

    private String field(String name) {
        try {
            return new JSONObject(originalJson).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }
}
