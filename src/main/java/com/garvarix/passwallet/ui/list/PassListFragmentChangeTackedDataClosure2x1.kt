/*
 * Rebuilds the list for new tracked data: it empties the adapter, tells it settings changed, sets
 * its filter from the widget flag, resets the recycler, then observes passes again.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.data.pass.model.TrackedData

internal class PassListFragmentChangeTackedDataClosure2x1(
    private val fragment: PassListFragment,
    private val trackedData: TrackedData
) : () -> Unit {
    override fun invoke() {
        // If listAdapter is null, these three calls are skipped, but the reset and observePasses
        // still run.
        fragment.listAdapter?.clear()
        fragment.listAdapter?.settingChanged()
        fragment.listAdapter?.setFilterEnabled(trackedData.isWidget)
        fragment.recyclerView.resetList()
        fragment.observePasses(trackedData)
    }
}
