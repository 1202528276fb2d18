/*
 * Edits one labelled field in a dialog. newInstance packs the field map and a logo flag into the
 * arguments, and onViewCreated fills two text boxes from the map's "data" entry. OK builds a new
 * map with the same "key" and the edited label and value, and sends it to the target fragment's
 * onActivityResult under KEY_DATA. newInstance does not set KEY_BACK, so the multi-line layout
 * appears only when the arguments carry that flag.
 */
package com.garvarix.passwallet.ui.main.dialog

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.os.bundleOf
import com.garvarix.passwallet.R
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.setVisible
import kotterknife.bindView

open class ConstructorEditDialogFragment : BaseDialogFragment() {

    private val titleView: TextView by bindView(R.id.edit_field_title)
    private val labelEdit: EditText by bindView(R.id.edit_field_label)
    private val valueEdit: EditText by bindView(R.id.edit_field_value)
    private val cancelButton: Button by bindView(R.id.edit_field_cancel)
    private val okButton: Button by bindView(R.id.edit_field_ok)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_edit_field, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureDialog()
        val args = requireArguments()
        // The cast throws when KEY_DATA is missing, while a missing "data" entry only leaves both
        // boxes empty.
        val map = args.getSerializable(KEY_DATA) as Map<*, *>
        val data = map["data"] as Map<*, *>?
        val isLogo = args.getBoolean(KEY_LOGO)

        // KEY_BACK takes precedence over the logo flag when both are set.
        titleView.setText(when {
            args.getBoolean(KEY_BACK) -> R.string.constructor_edit_back_field_title
            isLogo -> R.string.constructor_edit_logo_title
            else -> R.string.constructor_edit_field_title
        })
        if (args.getBoolean(KEY_BACK)) {
            valueEdit.isSingleLine = false
            valueEdit.minLines = 3
        }
        // A logo has only a value, so the label box is hidden and OK sends an empty label.
        labelEdit.setVisible(!isLogo)
        labelEdit.setText(data?.get("label") as String?)
        valueEdit.setText(data?.get("value") as String?)

        cancelButton.setOnClickListener { dismiss() }
        okButton.setOnClickListener {
            val result = hashMapOf(
                "key" to map["key"],
                "data" to hashMapOf(
                    "label" to if (isLogo) "" else labelEdit.text.toString(),
                    "value" to valueEdit.text.toString()
                )
            )
            // Without a target fragment no result is delivered, but the dialog still closes;
            // Cancel sends nothing.
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, Intent().putExtra(KEY_DATA, result))
            dismiss()
        }
    }

    companion object {
        internal const val KEY_DATA = "KEY_DATA"
        internal const val KEY_BACK = "KEY_BACK"
        private const val KEY_LOGO = "KEY_LOGO"

        fun newInstance(data: Map<String, Map<String, String>>, isLogo: Boolean): ConstructorEditDialogFragment =
            ConstructorEditDialogFragment().apply {
                // Copying into a HashMap gives bundleOf a Serializable value to store.
                arguments = bundleOf(KEY_DATA to HashMap(data), KEY_LOGO to isLogo)
            }
    }
}
