/*
 * Scroll listener for the details list: when scrolling stops with the first fully visible item at
 * scrollTargetPosition, it makes the details menu clickable, expands the details sheet and resets
 * the target to 0.
 */
package com.garvarix.passwallet.ui.list

import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetBehavior

class ScrollStateListener(private val fragment: PassListFragment) : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        val layoutManager = fragment.detailsLayoutManager
        // With no layout manager the position reads as 0, so a target of 0 still matches on idle.
        val currentPos = layoutManager?.findFirstCompletelyVisibleItemPosition() ?: 0
        // Once the list has come to rest on the target position, expand the details sheet
        if (newState == RecyclerView.SCROLL_STATE_IDLE && currentPos == fragment.scrollTargetPosition) {
            fragment.detailsMenuView.canClick = true
            fragment.detailsBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
            fragment.scrollTargetPosition = 0
        }
    }
}
