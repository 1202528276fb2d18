/*
 * Callback run after passes are moved out of the list: it looks up the pass at each key of
 * itemsMapToRemove in the adapter items, reports them removed with lastPosition, then resets
 * currentPage.
 */
package com.garvarix.passwallet.ui.list

internal class PassListFragmentMovePassFromListClosure(
    private val itemsMapToRemove: Map<Int, Boolean>,
    private val fragment: PassListFragment,
    private val lastPosition: Int,
    private val itemsCount: Int
) : () -> Unit {
    override fun invoke() {
        // Only the map keys are used; an entry becomes null when the adapter is null.
        val passesToRemove = itemsMapToRemove.map { it.key }
            .map { fragment.listAdapter?.getItems()?.get(it)?.pass }
        fragment.onPassesRemoved(
            passesToRemove,
            lastPosition,
            itemsCount
        )
        fragment.currentPage = 0
    }
}
