/*
 * Forwards the chosen SortOrder and item index unchanged to the fragment's sortPasses.
 */
package com.garvarix.passwallet.ui.list

import com.garvarix.passwallet.sdk.datatype.SortOrder

internal class PassListFragmentShowSortByDialogClosure(private val fragment: PassListFragment) : (SortOrder, Int) -> Unit {
	override fun invoke(sortOrder: SortOrder, which: Int) = fragment.sortPasses(sortOrder, which)
}
