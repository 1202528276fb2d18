/*
 * Callback run once the adapter has loaded passes: it opens any pending pass, starts watching
 * store updates for the tracked data, then refreshes purchase state from whether the adapter is
 * empty.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.data.pass.model.TrackedData

internal class ObservePassesFinished(
    private val fragment: PassListFragment,
    private val trackedData: TrackedData
) : () -> Unit {
    override fun invoke() {
        fragment.openPendingPass()
        fragment.observeStoreUpdate(trackedData)
        fragment.updatePurchaseState(fragment.isAdapterEmpty())
    }
}
