/*
 * Sets horizontal gaps around list items. The first item gets the full spacing on its left, the
 * last gets it on its right, and every other side gets half, so two neighbours add up to one full
 * gap. With spacing 16 the outer edges are 16 and the inner gaps are 8 + 8 = 16.
 */
package com.garvarix.passwallet.ui.list.details

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class PassDetailsSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        super.getItemOffsets(outRect, view, parent, state)

        parent.adapter?.let { adapter ->
            val max = adapter.itemCount
            val viewPosition = parent.getChildAdapterPosition(view)
            when (viewPosition) {
                0 -> {
                    outRect.left = spacing
                }
                else -> {
                    // Integer division: with an odd spacing such as 15 each half is 7, so inner
                    // gaps come to 14.
                    outRect.left = spacing / 2
                }
            }
            when (viewPosition) {
                (max - 1) -> {
                    outRect.right = spacing
                }
                else -> {
                    outRect.right = spacing / 2
                }
            }
        }
    }
}
