/*
 * Keeps the ad banner in step with a stored ad-removal flag and starts the in-app purchase that
 * sets it. attach looks up the banner, sets its first visibility and creates a BillingManager
 * whose listener receives acknowledged purchases. checkOffers matches their SKUs against
 * OfferCatalog.mOffers, and savePurchased writes the flag and calls the attached callback. Every
 * banner change goes through showAdLayout, which shows ads only if the caller asks for them and
 * shouldShowAds still allows it.
 */
package com.garvarix.passwallet.data.purchase

import android.app.Activity
import android.content.Context
import android.util.Log
import android.view.View
import uk.co.obvetia.ravlib.platform.ui.AppContext
import com.android.billingclient.api.Purchase
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import uk.co.obvetia.ravlib.platform.ads.AdvertHolderView

/**
 * Shows or hides the ad banner depending on whether ad removal has been
 * purchased, and starts that purchase through a [BillingManager].
 */
class AdRemovalController {

    /**
     * Created only in attach, and only when the activity has an ad_layout view; null before attach
     * and after release.
     */
    private var billingManager: BillingManager? = null
    /**
     * Cleared by release, after which refreshAd, hideAd, startPurchase and setAdEnabled do
     * nothing.
     */
    private var activity: Activity? = null
    private var adLayout: View? = null
    /**
     * Last value given to setAdEnabled; starts false, so refreshAd hides the banner until
     * setAdEnabled(true) has been called.
     */
    private var showAds = false
    private var callback: ((Boolean) -> Unit)? = null

    /**
     * Read fresh from preferences on each access and false when never written, so an apply() in
     * savePurchased is seen by the next read.
     */
    val isPurchased: Boolean
        get() = AppContext.get()
            .getSharedPreferences("AMHelper", Context.MODE_PRIVATE)
            .getBoolean("A", false)

    fun attach(activity: Activity, onPurchasedChanged: ((Boolean) -> Unit)?) {
        this.activity = activity
        this.callback = onPurchasedChanged
        this.adLayout = activity.findViewById(R.id.ad_layout)
        adLayout?.let {
            it.visibility = if (shouldShowAds()) View.VISIBLE else View.GONE
            // Billing is not set up at all when the layout has no ad_layout view, so purchases are
            // neither restored nor startable then.
            createBillingManager(activity)
        }
    }

    fun release() {
        billingManager?.disconnect()
        billingManager = null
        activity = null
    }

    fun refreshAd() {
        activity?.let { showAdLayout(showAds, it) }
    }

    fun hideAd() {
        activity?.let { showAdLayout(false, it) }
    }

    /**
     * Starts the purchase of the SKU given by [OfferCatalog.preferredSku];
     * the billing listener stores the result and notifies [callback].
     */
    fun startPurchase() {
        // Returns without doing anything when the catalog has no preferred SKU.
        val preferredSku = OfferCatalog.instance().preferredSku(null) ?: return
        activity?.let { billingManager?.launchPurchase(it, preferredSku) }
    }

    /** Sets whether ads are enabled and updates the banner. */
    fun setAdEnabled(enabled: Boolean) {
        // For example, enabled = true, not purchased and not complete partners gives true && true,
        // so the banner is shown.
        val completePartners = Settings.getInstance().isCompletePartners
        showAds = enabled
        activity?.let { showAdLayout(enabled && !completePartners, it) }
    }

    fun shouldShowAds(): Boolean =
        !isPurchased && !Settings.getInstance().isCompletePartners

    // ---- Internals ---------------------------------------------------

    private fun createBillingManager(activity: Activity) {
        billingManager = BillingManager(
            activity,
            object : BillingManager.PurchaseListener {
                override fun onInitialized() { /* no-op */ }

                override fun onPurchasesReady(purchases: List<Purchase>) {
                    // Once the flag is true, later purchase reports are ignored, so the flag is
                    // never cleared here.
                    if (!isPurchased) {
                        checkOffers(purchases)
                        // Runs after checkOffers so shouldShowAds reads the flag that
                        // savePurchased has just written.
                        showAdLayout(shouldShowAds(), activity)
                    }
                }

                override fun onError(error: String) {
                    Log.v("billingManager", "onError: $error")
                }
            }
        )
    }

    /**
     * Sets the flag if any SKU of any given purchase is an offer SKU. For example, offers "x" and
     * "y" with a purchase holding "y" give true, and a purchase holding only "z" gives false.
     */
    private fun checkOffers(purchases: List<Purchase>) {
        val offers = OfferCatalog.mOffers
        val offerSkuList = ArrayList<String>(offers.size)
        for (offer in offers) offerSkuList.add(offer.sku)
        var purchased = false
        for (purchase in purchases) {
            for (sku in purchase.skus) {
                if (offerSkuList.contains(sku)) purchased = true
            }
        }
        savePurchased(purchased)
    }

    private fun savePurchased(purchased: Boolean) {
        AppContext.get()
            .getSharedPreferences("AMHelper", Context.MODE_PRIVATE)
            .edit().putBoolean("A", purchased).apply()
        // The callback receives the same value that was stored, including false.
        callback?.invoke(purchased)
    }

    private fun showAdLayout(show: Boolean, activity: Activity) {
        // Any exception from the lookup or from showAdvert is printed and ignored, leaving the
        // banner as it was.
        try {
            val advert = activity.findViewById<AdvertHolderView?>(R.id.ad_layout)
            // A true request still shows nothing once ad removal is purchased or complete partners
            // is set.
            advert?.showAdvert(activity, show && shouldShowAds())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    companion object {
        private val TAG = AdRemovalController::class.java.name
    }
}
