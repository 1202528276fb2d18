package com.garvarix.passwallet.ui.list

internal class DeletePassFromListAfterAnim(
    private val fragment: PassListFragment,
    private val currentPosition: Int,
    private val itemsCount: Int
) : () -> Unit {
    override fun invoke() {
        fragment.addLoadedPasses(
            listOf(fragment.selectedPass),
            currentPosition - fragment.currentPage,
            itemsCount
        )
        fragment.currentPage = 0
    }
}
