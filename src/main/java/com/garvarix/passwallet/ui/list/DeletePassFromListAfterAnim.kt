/*
 * Runs after the removal animation: reports the selected pass removed at its position minus
 * currentPage, then resets currentPage to 0.
 */
package com.garvarix.passwallet.ui.list

internal class DeletePassFromListAfterAnim(
    private val fragment: PassListFragment,
    private val currentPosition: Int,
    private val itemsCount: Int
) : () -> Unit {
    override fun invoke() {
        fragment.onPassesRemoved(
            listOf(fragment.getSelectedPass()),
            currentPosition - fragment.currentPage,
            itemsCount
        )
        fragment.currentPage = 0
    }
}
