/*
 * Starts removing one pass from the list: it asks the card above to load its image, locks
 * scrolling, then animates the removal and hands off to DeletePassFromListAfterAnim once the
 * animation ends.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.ui.list.recycler.ListItem
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder

internal class PassListFragmentDeletePassFromListClosure(
    private val currentPosition: Int,
    private val fragment: PassListFragment,
    private val itemsCount: Int,
    private val pass: ListItem
) : () -> Unit {
    override fun invoke() {
        // Position 0 has no card above it, so the image load is skipped.
        if (currentPosition > 0) {
            (fragment.recyclerView.findViewHolderForAdapterPosition(currentPosition - 1) as? PassListViewHolder)?.loadImageIfInactive(
                true
            )
        }
        fragment.layoutManager?.setScrollEnabled(false)
        // The map key is the position minus currentPage, so position 5 with currentPage 2 gives
        // key 3; the value is the pass's grouped flag.
        PassListAnimations.animateRemove(
            fragment.recyclerView,
            itemsCount,
            mapOf((currentPosition - fragment.currentPage) to pass.isGrouped),
            DeletePassFromListAfterAnim(
                fragment,
                currentPosition,
                itemsCount
            )
        )
    }
}
