/*
 * A single shared catalog of purchasable offers, with preferredSku resolving a requested SKU
 * against the fixed offer list.
 */
package com.garvarix.passwallet.data.purchase

class OfferCatalog private constructor() {
    class Offer(val sku: String)

    /**
     * Returns sku when an offer has it, and otherwise the first offer's SKU, e.g. both null and
     * "other" give "remove_ads".
     */
    fun preferredSku(sku: String?): String? = mOffers.firstOrNull { it.sku == sku }?.sku ?: mOffers.firstOrNull()?.sku

    companion object {
        @JvmField
        val mOffers = listOf(Offer("remove_ads"))

        private val catalog = OfferCatalog()

        fun instance() = catalog
    }
}
