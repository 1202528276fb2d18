/*
 * A flip runs in two halves, each taking flipDuration / 2: the visible side turns 90 degrees to
 * edge-on and hides, then the other side appears at -90 degrees and turns to 0. isBackSide changes
 * as soon as a flip starts, not when it ends. The camera distance is shared by all instances and
 * is applied in onFinishInflate, so init must run before a view is inflated to affect it.
 */
package com.garvarix.passwallet.ui.list.details

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

/** A card with two sides: the first child is the back, the second the front; [flipTheView] turns it over. */
class EasyFlipView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {

    var flipDuration = 400L

    var isBackSide = false
        private set

    val isFrontSide: Boolean
        get() = !isBackSide

    private val backLayout: View?
        get() = getChildAt(0)

    private val frontLayout: View?
        get() = getChildAt(1)

    override fun onFinishInflate() {
        super.onFinishInflate()
        backLayout?.visibility = View.INVISIBLE
        frontLayout?.visibility = View.VISIBLE
        // A large camera distance limits the perspective distortion of the 3D rotation; it is
        // applied once per view.
        listOfNotNull(backLayout, frontLayout).forEach { it.cameraDistance = cameraDistance }
    }

    fun flipTheView() {
        // Returns without changing anything unless both children exist.
        val hide = (if (isBackSide) backLayout else frontLayout) ?: return
        val show = (if (isBackSide) frontLayout else backLayout) ?: return
        isBackSide = !isBackSide
        listOf(hide, show).forEach {
            // Cancelling drops the end action of an unfinished half, and resetting the rotation
            // makes a quick second flip start from a flat state.
            it.animate().cancel()
            it.rotationY = 0f
        }
        hide.visibility = View.VISIBLE
        show.visibility = View.INVISIBLE
        hide.animate().rotationY(90f).setDuration(flipDuration / 2).withEndAction {
            hide.visibility = View.INVISIBLE
            hide.rotationY = 0f
            // The new side starts edge-on at -90 degrees and turns to 0, continuing the same
            // direction of rotation as the hidden side.
            show.rotationY = -90f
            show.visibility = View.VISIBLE
            show.animate().rotationY(0f).setDuration(flipDuration / 2)
        }
    }

    companion object {
        private var cameraDistance = 8000f

        /** Takes the camera distance of the flip from the screen density. */
        fun init(context: Context) {
            // E.g. a density of 2.75 gives 22000; views inflated before this call keep the old
            // value.
            cameraDistance = 8000f * context.resources.displayMetrics.density
        }
    }
}
