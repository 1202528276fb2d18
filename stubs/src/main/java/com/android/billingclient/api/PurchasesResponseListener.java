// Stand-in for Google Play Billing (com.android.billingclient:billing 4.x is not served here; it needs the Play
// Store app): a client that connects, answers a product query with the products asked for and ends each purchase
// flow unpaid (the user cancelled), so the app sees "not purchased"; only a test's own call hands it a purchase.
package com.android.billingclient.api;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult billingResult, java.util.List<Purchase> purchases);
}
