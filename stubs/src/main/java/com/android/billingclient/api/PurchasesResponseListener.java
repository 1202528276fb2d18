// Stand-in for Google Play Billing (com.android.billingclient:billing 4.x is not served here; it needs the Play
// Store app): a client that connects, finds no purchases and no products, so the app sees "not purchased".
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
