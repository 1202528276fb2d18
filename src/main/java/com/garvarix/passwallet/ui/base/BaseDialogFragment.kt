/*
 * Subclasses call styleButton on each button and configureDialog once the dialog exists; the style
 * itself is set in onCreate, before the dialog is built.
 */
package com.garvarix.passwallet.ui.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.garvarix.passwallet.R
import com.garvarix.passwallet.utils.resolveThemeAttributeData

/**
 * Base class of the app's dialogs: a plain window (no title) holding the dialog's own layout,
 * buttons in the theme's accent colour.
 */
abstract class BaseDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Theme 0 keeps the default dialog theme and only removes the title. This call has effect
        // only before onCreateDialog runs, which is why it sits in onCreate.
        setStyle(STYLE_NO_TITLE, 0)
    }

    fun styleButton(button: Button) {
        // The accent colour is resolved from the current context's theme, so it follows any theme
        // overlay on the dialog.
        button.setTextColor(requireContext().theme.resolveThemeAttributeData(R.attr.colorAccent))
        setupMinWidth(button)
    }

    fun setupMinWidth(button: Button) {
        // Both TextView's minWidth and View's minimumWidth are set, because each one feeds into
        // the button's measured width.
        val minWidth = resources.getDimensionPixelSize(R.dimen.dialog_button_min_width)
        button.minWidth = minWidth
        button.minimumWidth = minWidth
    }

    fun configureDialog() {
        // Does nothing if the dialog or its window does not exist yet.
        dialog?.window?.run {
            // A transparent window background lets the layout's own background shape the dialog;
            // the window spans the full width and is as tall as its content.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    /**
     * The view created in onCreateView; it is null before that and after the view is destroyed.
     */
    fun getDialogView(): View? = view
}
