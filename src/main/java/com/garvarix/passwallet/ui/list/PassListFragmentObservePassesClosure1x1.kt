/*
 * Pushes a new pass list into the adapter: it drops the item animator so the update is not
 * animated, clears pending inserts, and runs ObservePassesFinished when the adapter is done.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.sdk.SdkPass

internal class PassListFragmentObservePassesClosure1x1(
    private val fragment: PassListFragment,
    private val passes: List<SdkPass>,
    private val trackedData: TrackedData
) : () -> Unit {
    override fun invoke() {
        fragment.recyclerView.itemAnimator = null
        fragment.pendingInserts.clear()
        // If listAdapter is null, nothing is updated and ObservePassesFinished never runs.
        fragment.listAdapter?.updatePasses(
            passes,
            ObservePassesFinished(
                fragment,
                trackedData
            )
        )
    }
}
