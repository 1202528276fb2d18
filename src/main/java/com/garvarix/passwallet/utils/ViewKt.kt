/*
 * Extension helpers for views and fragments. They cover visibility toggles, click handling with a
 * debounce, layout size changes, inflation, soft keyboard control, editor submit handling and fade
 * animations. The fade helpers are built on the visibility helpers, so a hidden view here is GONE
 * rather than INVISIBLE.
 */
package com.garvarix.passwallet.utils

import android.content.Context
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.setDisplayed(displayed: Boolean) = setVisible(displayed)

fun View.setVisibleOrInvisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.INVISIBLE
}

/**
 * Reads true only for VISIBLE, so INVISIBLE and GONE both read false. Writing false sets GONE.
 */
var View.isVisible: Boolean
    get() = visibility == View.VISIBLE
    @JvmName("setIsVisible")
    set(value) = setVisible(value)

fun View.onClick(action: () -> Unit) = setOnClickListener { action() }

fun View.setDebouncedClickListener(action: () -> Unit) {
    // Captured by this one listener, so each view keeps its own timer. Starting at 0 lets the
    // first click through.
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        // Clicks within 500 ms of the last accepted one are dropped. For example, clicks at 1000
        // and 1300 ms run the action once. Rejected clicks do not move the window.
        if (now - lastClick >= 500L) {
            lastClick = now
            action()
        }
    }
}

fun View.setSize(width: Int, height: Int) {
    // Changing the params in place and then reassigning them makes the view request a new layout.
    // The view must already have layout params.
    layoutParams = layoutParams.also {
        it.width = width
        it.height = height
    }
}

fun View.setWidth(width: Int) = setSize(width, layoutParams.height)

/**
 * The defaults are read from the current params at call time, so passing only one dimension keeps
 * the other.
 */
fun View.setLayoutSize(width: Int = layoutParams.width, height: Int = layoutParams.height) = setSize(width, height)

/**
 * Passes the group as the parent so its layout params apply. Because attachToRoot is false, the
 * caller adds the view.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int): View =
    LayoutInflater.from(context).inflate(layoutRes, this, false)

fun View.showKeyboard() {
    requestFocus()
    val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
}

fun Fragment.hideKeyboard() {
    // Does nothing when the fragment has no view, for example before onCreateView or after its
    // view is destroyed.
    val view = view ?: return
    val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
    imm?.hideSoftInputFromWindow(view.windowToken, 0)
}

fun EditText.setOnSubmitListener(action: () -> Unit) {
    // Consumes only the Done action. Other actions return false, so default editor handling still
    // runs.
    setOnEditorActionListener { _, actionId, _ ->
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            action()
            true
        } else false
    }
}

fun View.isDisplayed(): Boolean = visibility == View.VISIBLE

fun View.animateShow(duration: Long) {
    // Cancelling stops a running fade-out, and a cancelled animation's end action does not run, so
    // the view is not set GONE after this show.
    animate().cancel()
    // Alpha is reset to 0 only when the view is not already visible. A show that interrupts a
    // fade-out therefore rises from the current alpha instead of jumping to 0.
    if (!isVisible) alpha = 0f
    setVisible(true)
    animate().alpha(1f).setDuration(duration).start()
}

fun View.animateHide(duration: Long) {
    animate().cancel()
    // The view becomes GONE only when the fade completes. If the fade is cancelled, the view stays
    // visible at its partial alpha.
    animate().alpha(0f).setDuration(duration).withEndAction { setVisible(false) }.start()
}
