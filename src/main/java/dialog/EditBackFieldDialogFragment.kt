/*
 * Opens the constructor edit dialog for back fields, passing the field map and a back flag as
 * arguments.
 */
package dialog

import androidx.core.os.bundleOf
import com.garvarix.passwallet.ui.main.dialog.ConstructorEditDialogFragment

class EditBackFieldDialogFragment : ConstructorEditDialogFragment() {

    companion object {
        fun newInstance(data: Map<String, Map<String, String>>): EditBackFieldDialogFragment =
            EditBackFieldDialogFragment().apply {
                // The outer map is copied into a HashMap so the Bundle can store it as
                // Serializable.
                arguments = bundleOf(KEY_DATA to HashMap(data), KEY_BACK to true)
            }
    }
}
