/*
 * Extensions that attach a SnapHelper to a RecyclerView along with a SnapOnScrollListener, and
 * read the adapter position of the view the helper currently snaps to.
 */
package com.garvarix.passwallet.utils

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SnapHelper

/**
 * Returns RecyclerView.NO_POSITION when the RecyclerView has no layout manager or the helper finds
 * no snap view.
 */
fun SnapHelper.findSnapPosition(recyclerView: RecyclerView): Int =
    recyclerView.layoutManager?.let { layoutManager ->
        findSnapView(layoutManager)?.let {
            layoutManager.getPosition(it)
        }
    } ?: RecyclerView.NO_POSITION

fun RecyclerView.attachSnapHelper(
    snapHelper: SnapHelper,
    behavior: SnapOnScrollListener.Behavior = SnapOnScrollListener.Behavior.NOTIFY_ON_SCROLL,
    listener: ((Int) -> Unit)? = null
) {
    snapHelper.attachToRecyclerView(this)
    addOnScrollListener(SnapOnScrollListener(snapHelper, listener, behavior))
}

object RecyclerSnapKt {
    fun attachSnapHelperWithListener(recyclerView: RecyclerView, snapHelper: SnapHelper, onSnapPositionChange: (Int) -> Unit) =
        recyclerView.attachSnapHelper(snapHelper, listener = onSnapPositionChange)
}
