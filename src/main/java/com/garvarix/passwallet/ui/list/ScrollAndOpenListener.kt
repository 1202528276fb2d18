/*
 * One-shot scroll listener that unregisters itself when the list goes idle and then opens the
 * detail view for openIndex.
 */
package com.garvarix.passwallet.ui.list

import androidx.recyclerview.widget.RecyclerView

class ScrollAndOpenListener(
    private val fragment: PassListFragment,
    private val openIndex: Int
) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        super.onScrollStateChanged(recyclerView, newState)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // Removing it before the toggle stops later idle states from opening the item again.
            recyclerView.removeOnScrollListener(this)
            fragment.toggleDetailedView(openIndex)
        }
    }
}
