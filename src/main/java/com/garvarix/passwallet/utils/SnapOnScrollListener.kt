/*
 * Keeps the last position found through the snap helper and calls the callback only when that
 * position changes. Depending on behavior, the check runs on every scroll step or each time
 * scrolling becomes idle.
 */
package com.garvarix.passwallet.utils

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Reports the position a [SnapHelper] snaps to, while scrolling or once the scroll settles.
 */
class SnapOnScrollListener(
    private val snapHelper: SnapHelper,
    private val onSnapPositionChange: ((Int) -> Unit)?,
    private val behavior: Behavior
) : RecyclerView.OnScrollListener() {

    enum class Behavior {
        NOTIFY_ON_SCROLL,
        NOTIFY_ON_SCROLL_STATE_IDLE
    }

    /**
     * Starting at NO_POSITION means the first position other than NO_POSITION triggers the
     * callback.
     */
    private var snapPosition = RecyclerView.NO_POSITION

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL) {
            notifyIfChanged(recyclerView)
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (behavior == Behavior.NOTIFY_ON_SCROLL_STATE_IDLE && newState == RecyclerView.SCROLL_STATE_IDLE) {
            notifyIfChanged(recyclerView)
        }
    }

    private fun notifyIfChanged(recyclerView: RecyclerView) {
        val position = snapHelper.findSnapPosition(recyclerView)
        // The stored position is updated even when the callback is null.
        if (position != snapPosition) {
            snapPosition = position
            onSnapPositionChange?.invoke(position)
        }
    }
}
