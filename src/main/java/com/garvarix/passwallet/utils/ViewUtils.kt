/*
 * Static wrappers, callable from Java through @JvmStatic, over the View calls setVisible,
 * isVisible and inflate, plus 200 ms alpha fades and a padding setter that keeps left and right
 * padding.
 */
package com.garvarix.passwallet.utils

import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes

object ViewUtils {

    @JvmStatic
    fun setVisible(view: View, visible: Boolean) = view.setVisible(visible)

    @JvmStatic
    fun isVisible(view: View): Boolean = view.isVisible

    @JvmStatic
    fun inflate(parent: ViewGroup, @LayoutRes layoutRes: Int): View = parent.inflate(layoutRes)

    @JvmStatic
    fun fadeIn(view: View) {
        // Cancelling stops a running fade-out, whose end action is then skipped, so it cannot hide
        // the view after this fade-in starts.
        view.animate().cancel()
        if (!view.isVisible) view.alpha = 0f
        view.setVisible(true)
        view.animate().alpha(1f).setDuration(200L).start()
    }

    @JvmStatic
    fun fadeOut(view: View) {
        view.animate().cancel()
        view.animate().alpha(0f).setDuration(200L).withEndAction { view.setVisible(false) }.start()
    }

    @JvmStatic
    fun setPadding(view: View, top: Int = view.paddingTop, bottom: Int = view.paddingBottom) =
        view.setPadding(view.paddingLeft, top, view.paddingRight, bottom)
}
