/*
 * Recolors the title text of SortDialogFragment's sort-type rows as a DiscreteRecyclerView
 * scrolls. While scrolling, the row at position gets topColor and the row at otherPosition gets
 * bottomColor. Either row whose item equals the first sideMenuTitleIds string gets selectedColor
 * instead. When scrolling settles, the selected row is set to defaultColor.
 */
package com.garvarix.passwallet.ui.main.dialog

import androidx.recyclerview.widget.RecyclerView
import com.garvarix.passwallet.ui.widget.discretescrollview.DiscreteRecyclerView

class ItemColorListener(
    private val topColor: Int,
    private val bottomColor: Int,
    private val items: List<String>,
    private val fragment: SortDialogFragment,
    private val selectedColor: Int,
    private val defaultColor: Int
):
    DiscreteRecyclerView.OnItemScrollListener {

    override fun onItemScrollStart(currentItemHolder: RecyclerView.ViewHolder, position: Int) {
    }

    /**
     * Replaces whatever color the last scroll-progress pass left on the settled row.
     */
    override fun onItemSelected(currentItemHolder: RecyclerView.ViewHolder, position: Int) {
        (currentItemHolder as SortDialogFragment.SortAdapter.SortTypeViewHolder).titleView.setTextColor(
            defaultColor
        )
    }

    override fun onScrollProgress(
        fraction: Float,
        position: Int,
        otherPosition: Int,
        holder: RecyclerView.ViewHolder?,
        holder1: RecyclerView.ViewHolder?
    ) {
        (holder as? SortDialogFragment.SortAdapter.SortTypeViewHolder)?.titleView?.setTextColor(
            topColor
        )
        (holder1 as? SortDialogFragment.SortAdapter.SortTypeViewHolder)?.titleView?.setTextColor(
            bottomColor
        )
        // This runs after the plain colors so that it overrides them. If the fragment has no
        // context, the string lookup yields null and the comparison is false.
        if (items[position] == fragment.context?.getString(SortDialogFragment.sideMenuTitleIds.first())) {
            (holder as? SortDialogFragment.SortAdapter.SortTypeViewHolder)?.titleView?.setTextColor(
                selectedColor
            )
        }
        if (items[otherPosition] == fragment.context?.getString(SortDialogFragment.sideMenuTitleIds.first())) {
            (holder1 as? SortDialogFragment.SortAdapter.SortTypeViewHolder)?.titleView?.setTextColor(
                selectedColor
            )
        }
    }
}
