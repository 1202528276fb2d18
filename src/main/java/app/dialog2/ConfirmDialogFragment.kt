/*
 * Shows a confirmation dialog with a title, a body text, positive and negative buttons and an
 * optional checkbox. The nested Builder collects the texts and callbacks, and `show` copies them
 * onto a new fragment before showing it. `onViewCreated` then binds those values to the inflated
 * views and hides any title, button or checkbox whose text is null or empty. Button clicks go to
 * the supplied listener if there is one, and otherwise close the dialog. Checkbox changes go to
 * the change callback.
 */
package app.dialog2

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.fragment.app.FragmentManager
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.ViewUtils
import kotterknife.bindView

class ConfirmDialogFragment : BaseDialogFragment() {

    /**
     * Int overloads resolve the string through the builder's context at call time, so the resource
     * must exist then. Calling a setter again overwrites the earlier value, and nothing reaches a
     * dialog until `show`.
     */
    class Builder(private val context: Context) {

        private var title: String? = null
        private var content: String? = null
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var positiveListener: ((ConfirmDialogFragment) -> Unit)? = null
        private var negativeListener: ((ConfirmDialogFragment) -> Unit)? = null
        private var checkboxText: String? = null
        private var checked: Boolean = false
        private var checkedChangeListener: ((Boolean) -> Unit)? = null

        fun setTitle(@StringRes textRes: Int): Builder {
            this.title = context.getString(textRes)
            return this
        }

        fun setTitle(title: CharSequence): Builder {
            this.title = title.toString()
            return this
        }

        fun setContent(@StringRes textRes: Int): Builder {
            this.content = context.getString(textRes)
            return this
        }

        fun setContent(content: CharSequence): Builder {
            this.content = content.toString()
            return this
        }

        fun setPositiveText(@StringRes textRes: Int): Builder {
            this.positiveText = context.getString(textRes)
            return this
        }

        fun setPositiveText(positiveText: CharSequence): Builder {
            this.positiveText = positiveText.toString()
            return this
        }

        fun setNegativeText(@StringRes textRes: Int): Builder {
            this.negativeText = context.getString(textRes)
            return this
        }

        fun setPositiveListener(listener: ((ConfirmDialogFragment) -> Unit)?): Builder {
            this.positiveListener = listener
            return this
        }

        fun setNegativeListener(listener: ((ConfirmDialogFragment) -> Unit)?): Builder {
            this.negativeListener = listener
            return this
        }

        /**
         * Unlike the other setters this returns Unit, so it ends a call chain. Non-empty text here
         * is what later makes the checkbox visible.
         */
        fun setCheckbox(
            @StringRes textRes: Int,
            isChecked: Boolean,
            onChanged: (Boolean) -> Unit,
        ) {
            this.checkboxText = context.getString(textRes)
            this.checked = isChecked
            this.checkedChangeListener = onChanged
        }

        /**
         * A null manager returns null without creating a fragment. Otherwise every collected value
         * is copied onto the new fragment before `show`, so `onViewCreated` finds them already
         * set.
         */
        fun show(manager: FragmentManager?): ConfirmDialogFragment? {
            if (manager == null) {
                return null
            }
            val dialog = ConfirmDialogFragment()
            dialog.title = title
            dialog.content = content
            dialog.positiveText = positiveText
            dialog.negativeText = negativeText
            dialog.positiveListener = positiveListener
            dialog.negativeListener = negativeListener
            dialog.checkboxText = checkboxText
            dialog.checkedChangeListener = checkedChangeListener
            dialog.checked = checked
            // An IllegalStateException from `show` is only logged under the same tag, and the
            // fragment is still returned even though it was not shown. Other exceptions propagate
            // to the caller.
            try {
                dialog.show(manager, "AppDialogFragment")
            } catch (e: IllegalStateException) {
                Log.e("AppDialogFragment", e.toString())
            }
            return dialog
        }
    }

    /**
     * These mirror the Builder fields and are written only by `Builder.show`. A null or empty text
     * hides the matching view, except `content`.
     */
    private var title: String? = null
    private var content: String? = null
    private var positiveText: String? = null
    private var negativeText: String? = null
    private var positiveListener: ((ConfirmDialogFragment) -> Unit)? = null
    private var negativeListener: ((ConfirmDialogFragment) -> Unit)? = null
    private var checkboxText: String? = null
    private var checked: Boolean = false
    private var checkedChangeListener: ((Boolean) -> Unit)? = null

    /**
     * These delegates resolve against the layout inflated in `onCreateView`, so they are read only
     * from `onViewCreated` onward.
     */
    private val titleTextView: TextView by bindView(R.id.title)
    private val contentTextView: TextView by bindView(com.garvarix.passwallet.R.id.content)
    private val positiveButton: Button by bindView(com.garvarix.passwallet.R.id.positive)
    private val negativeButton: Button by bindView(com.garvarix.passwallet.R.id.negative)
    private val checkbox: AppCompatCheckBox by bindView(androidx.appcompat.R.id.checkbox)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(com.garvarix.passwallet.R.layout.dialog_general, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        titleTextView.setTypeface(null, Typeface.BOLD);
        // Listeners are attached before the texts and checked state are applied. If `setChecked`
        // below changes the box's state, `onCheckedChanged` fires with that initial value.
        setupListeners()
        setupMinWidth(positiveButton)
        setupMinWidth(negativeButton)

        titleTextView.setText(title)
        contentTextView.setText(content)
        positiveButton.setText(positiveText)
        negativeButton.setText(negativeText)
        checkbox.setText(checkboxText)
        checkbox.setChecked(checked)

        // Null or "" hides the title, either button or the checkbox. The content view is never
        // hidden, even when its text is empty.
        ViewUtils.setVisible(titleTextView, title.isNullOrEmpty().not())
        ViewUtils.setVisible(positiveButton, positiveText.isNullOrEmpty().not())
        ViewUtils.setVisible(negativeButton, negativeText.isNullOrEmpty().not())
        ViewUtils.setVisible(checkbox, checkboxText.isNullOrEmpty().not())
    }

    private fun setupListeners() {
        negativeButton.setOnClickListener(::onNegativeClick)
        positiveButton.setOnClickListener(::onPositiveClick)
        checkbox.setOnCheckedChangeListener(::onCheckedChanged)
    }

    /**
     * If a listener is set, it receives the fragment and the dialog stays open unless the listener
     * dismisses it. With no listener, the click just dismisses.
     */
    private fun onNegativeClick(view: View) {
        if (negativeListener != null) {
            negativeListener?.invoke(this)
        } else {
            dismiss()
        }
    }

    /**
     * Same rule as the negative button: a set listener replaces the automatic dismiss.
     */
    private fun onPositiveClick(view: View) {
        if (positiveListener != null) {
            positiveListener?.invoke(this)
        } else {
            dismiss()
        }
    }

    /**
     * Only the new state is forwarded; the button argument is ignored.
     */
    private fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        checkedChangeListener?.invoke(isChecked)
    }

}
