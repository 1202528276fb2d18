/*
 * Smooth-scrolls the list to openIndex, then registers a ScrollAndOpenListener that opens that
 * item's detail view once scrolling comes to rest.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.ui.list.recycler.PassListLayoutManager

internal class PassListFragmentScrollAndOpenClosure(
    private val layoutManager: PassListLayoutManager,
    private val fragment: PassListFragment,
    private val openIndex: Int
) : () -> Unit {
    override fun invoke() {
        layoutManager.smoothScrollToPosition(fragment.recyclerView, null, openIndex)
        // The listener is added after the scroll starts, and it removes itself at the first idle
        // state.
        fragment.recyclerView.addOnScrollListener(ScrollAndOpenListener(fragment, openIndex))
    }
}
