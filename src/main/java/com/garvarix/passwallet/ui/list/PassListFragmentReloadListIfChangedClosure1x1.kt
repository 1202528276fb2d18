/*
 * Callback that refreshes the fragment's purchase state based on whether the list adapter is
 * empty.
 */
package com.garvarix.passwallet.ui.list

internal class PassListFragmentReloadListIfChangedClosure1x1(private val fragment: PassListFragment) : () -> Unit {
    override fun invoke() {
        fragment.updatePurchaseState(fragment.isAdapterEmpty())
    }
}
