/*
 * Builder for a Snackbar on the activity's content view. make creates the builder, each setter
 * returns the same object for chaining, and show builds the bar and shows it. One Snackbar is kept
 * in the companion and shared by all builders. Showing a new bar dismisses the previous one, and
 * isShowing and dismiss act on that shared bar.
 */
package snackbar

import android.app.Activity
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.garvarix.passwallet.R
import com.google.android.material.snackbar.Snackbar

/**
 * One message bar at a time at the bottom of the activity's content.
 */
class ErrorSnackbar private constructor(private val activity: Activity) {

    /**
     * Milliseconds, passed to Snackbar.make as an Int.
     */
    private var duration = 2000L
    private var withAction = false
    /**
     * 0 means no color resource, so show keeps the Snackbar's default background.
     */
    @ColorRes
    private var backgroundColor = 0
    private var text: CharSequence = ""

    fun asError(): ErrorSnackbar = apply { backgroundColor = R.color.colorError }

    fun setDuration(duration: Long): ErrorSnackbar = apply { this.duration = duration }

    fun setAction(action: Boolean): ErrorSnackbar = apply { withAction = action }

    fun setBackgroundColor(@ColorRes color: Int): ErrorSnackbar = apply { backgroundColor = color }

    fun setText(@StringRes textRes: Int): ErrorSnackbar = apply { text = activity.getString(textRes) }

    fun show() {
        // Without a content view, nothing is shown and the current bar stays.
        val root = activity.findViewById<View>(android.R.id.content) ?: return
        val snackbar = Snackbar.make(root, text, duration.toInt())
        if (backgroundColor != 0) {
            snackbar.view.setBackgroundColor(ContextCompat.getColor(activity, backgroundColor))
        }
        if (withAction) {
            // The OK action only dismisses the bar.
            snackbar.setAction(android.R.string.ok) { snackbar.dismiss() }
        }
        // The earlier bar is dismissed before the new one is recorded, so at most one is tracked.
        current?.dismiss()
        current = snackbar
        snackbar.show()
    }

    companion object {
        private var current: Snackbar? = null

        @JvmStatic
        fun make(activity: Activity): ErrorSnackbar = ErrorSnackbar(activity)

        @JvmStatic
        fun isShowing(): Boolean = current?.isShown == true

        @JvmStatic
        fun dismiss() {
            current?.dismiss()
            current = null
        }
    }
}
