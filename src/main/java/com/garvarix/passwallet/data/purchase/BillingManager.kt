/*
 * Wraps the Play BillingClient for in-app products. Construction starts the connection, and a
 * successful setup calls onInitialized and restores owned purchases. Restored purchases and
 * purchase-flow results both go through onPurchasesUpdated, which verifies each signature with the
 * joined public key and acknowledges the purchase. It reports each acknowledged purchase to the
 * PurchaseListener on the main thread. SKU queries wait for a connection through runWhenConnected,
 * and the last launched SkuDetails is kept for analytics.
 */
package com.garvarix.passwallet.data.purchase

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.garvarix.passwallet.analytics.Analytics
import java.io.IOException

/**
 * Wrapper over the Play [BillingClient]. It connects, queries and launches
 * in-app purchases, verifies and acknowledges them, and reports the results
 * to a [PurchaseListener].
 */
class BillingManager(
    context: Context,
    private val listener: PurchaseListener,
) : PurchasesUpdatedListener {

    /**
     * Registers this object as the PurchasesUpdatedListener, so results of launchBillingFlow
     * arrive in onPurchasesUpdated.
     */
    private var billingClient: BillingClient? = BillingClient.newBuilder(context)
        .enablePendingPurchases()
        .setListener(this)
        .build()

    /**
     * Set only by a setup result of OK and cleared when the service disconnects.
     */
    private var connected = false
    /**
     * Kept from the latest launchPurchase and never cleared, so later results, including restored
     * ones, are logged against it.
     */
    private var lastSkuDetails: com.android.billingclient.api.SkuDetails? = null

    // Base64 public key used to verify purchase signatures, stored in parts.
    private val publicKeyParts = arrayOf(
        "YOUR_BASE64_PUBLIC_KEY_PART_1",
        "YOUR_BASE64_PUBLIC_KEY_PART_2",
        "YOUR_BASE64_PUBLIC_KEY_PART_3",
        "YOUR_BASE64_PUBLIC_KEY_PART_4",
    )

    private val purchases = ArrayList<Purchase>()

    /**
     * Runs only if setup returns OK; no other setup result triggers a retry here.
     */
    init {
        connect { listener.onInitialized(); queryPurchases() }
    }

    val isConnected: Boolean get() = connected

    fun disconnect() {
        // After the client is nulled, every billingClient?. call in this class becomes a no-op.
        if (billingClient != null && isConnected) {
            billingClient?.endConnection()
            billingClient = null
        }
    }

    /** Runs [callback] now if connected, otherwise once the connection has been set up. */
    fun runWhenConnected(callback: () -> Unit) {
        // Each call made while disconnected starts a new connection attempt, and the callback runs
        // only if that setup succeeds.
        if (connected) callback() else connect(callback)
    }

    /**
     * Parts are joined in array order with no separator.
     */
    fun getPublicKey(): String = publicKeyParts.joinToString("")

    /**
     * Queries the details of [sku] and launches the Play purchase flow for it.
     */
    fun launchPurchase(activity: Activity, sku: String) {
        // Queries the product type "inapp". A non-OK response or an empty list ends silently, and
        // only the first returned SkuDetails is used.
        querySkuDetailsAsync("inapp", listOf(sku)) { result, skuList ->
            if (result.responseCode != BillingResponseCode.OK || skuList.isNullOrEmpty()) return@querySkuDetailsAsync
            lastSkuDetails = skuList.first()
            val flowParams = BillingFlowParams.newBuilder().setSkuDetails(skuList.first()).build()
            billingClient?.launchBillingFlow(activity, flowParams)
        }
    }

    private fun postPurchasesResult(result: BillingResult, list: MutableList<Purchase>) {
        // Hands the result to the main thread and sends restored purchases through the same
        // verify-and-acknowledge path as new ones.
        Handler(Looper.getMainLooper()).post {
            purchases.clear()
            onPurchasesUpdated(result, list)
        }
    }

    fun queryPurchases() {
        billingClient?.queryPurchasesAsync("inapp") { result, list ->
            if (result.responseCode == BillingResponseCode.OK) {
                postPurchasesResult(result, list)
            } else {
                listener.onError("Got an error response trying to query in-app purchases")
            }
        }
    }

    /**
     * The query is sent only after a connection exists, and the result is passed to the given
     * listener unchanged.
     */
    fun querySkuDetailsAsync(
        itemType: String,
        skuList: List<String>,
        listener: SkuDetailsResponseListener,
    ) {
        runWhenConnected {
            val params = SkuDetailsParams.newBuilder().apply {
                setSkusList(skuList)
                setType(itemType)
            }
            billingClient?.querySkuDetailsAsync(params.build()) { result, list ->
                listener.onSkuDetailsResponse(result, list)
            }
        }
    }

    private fun connect(callback: () -> Unit) {
        // Setup results other than OK are ignored, so connected stays false and the callback is
        // dropped.
        billingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    connected = true
                    callback()
                }
            }

            override fun onBillingServiceDisconnected() { connected = false }
        })
    }

    /**
     * Only IOException is turned into false; other exceptions from verify reach the caller.
     */
    private fun verifyPurchase(signedData: String, signature: String): Boolean {
        return try {
            BitmapHolder.verify(getPublicKey(), signedData, signature)
        } catch (e: IOException) {
            Log.e("Security", "Got an exception trying to validate a purchase: $e")
            false
        }
    }

    private fun notifyPurchase(purchase: Purchase) {
        listener.onPurchasesReady(listOf(purchase))
    }

    override fun onPurchasesUpdated(result: BillingResult, list: MutableList<Purchase>?) {
        val responseCode = result.responseCode
        when {
            // An OK result with a null list does not match here and falls through to the else
            // branch.
            responseCode == BillingResponseCode.OK && list != null -> {
                for (purchase in list) {
                    val signedData = purchase.originalJson
                    val signature = purchase.signature
                    // A purchase whose signature fails verification is skipped without
                    // acknowledgement or any report.
                    if (verifyPurchase(signedData, signature)) {
                        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken).build()
                        billingClient?.acknowledgePurchase(acknowledgeParams) { ack ->
                            if (ack.responseCode == BillingResponseCode.OK) {
                                // Each acknowledged purchase is reported as a one-element list, so
                                // listeners see purchases one at a time.
                                Handler(Looper.getMainLooper()).post { notifyPurchase(purchase) }
                            } else {
                                Log.d(
                                    BILLING_TAG,
                                    "onPurchasesUpdated() - acknowledgePurchase() failed: ${ack.responseCode}"
                                )
                            }
                        }
                    }
                }
                // Logged once per call while details are remembered, whatever the number of
                // purchases that were verified.
                lastSkuDetails?.let { Analytics.logPurchase(it, true) }
            }
            responseCode == BillingResponseCode.USER_CANCELED -> {
                listener.onError("onPurchasesUpdated() - user cancelled the purchase flow")
                lastSkuDetails?.let { Analytics.logPurchase(it, false) }
                Log.d(BILLING_TAG, "onPurchasesUpdated() - user cancelled the purchase flow: $responseCode  $lastSkuDetails")
            }
            else -> {
                listener.onError("onPurchasesUpdated() got unknown resultCode: $responseCode  $lastSkuDetails")
                // The message is used only for the analytics event, which is sent only after a
                // purchase has been launched.
                val message = when (responseCode) {
                    BillingResponseCode.SERVICE_DISCONNECTED -> "Play Store service is not connected now"
                    BillingResponseCode.FEATURE_NOT_SUPPORTED -> "Requested feature is not supported by Play Store on the current device."
                    BillingResponseCode.SERVICE_UNAVAILABLE -> "Network connection is down"
                    BillingResponseCode.BILLING_UNAVAILABLE -> "Billing API version is not supported for the type requested"
                    BillingResponseCode.ITEM_UNAVAILABLE -> "Requested product is not available for purchase"
                    BillingResponseCode.DEVELOPER_ERROR -> "The application was not correctly signed or properly set up for In-app Billing in Google Play"
                    BillingResponseCode.ERROR -> "Fatal error during the API action"
                    BillingResponseCode.ITEM_ALREADY_OWNED -> "Failure to purchase since item is already owned"
                    BillingResponseCode.ITEM_NOT_OWNED -> "Failure to consume since item is not owned"
                    else -> "Got unknown Error with resultCode: $responseCode"
                }
                if (lastSkuDetails != null) Analytics.logPurchaseError(message)
            }
        }
    }

    /**
     * onInitialized follows a successful setup, onPurchasesReady gets one acknowledged purchase
     * per call on the main thread, and onError gets a text description of a failed query or flow.
     */
    interface PurchaseListener {
        fun onInitialized()
        fun onPurchasesReady(purchases: List<Purchase>)
        fun onError(error: String)
    }

    companion object {
        private const val BILLING_TAG = "BillingHelper"
    }
}
