/*
 * Lets the user pick one of three backup targets from radio buttons and hands the chosen name back
 * to the caller. The Drive option is shown only when the feature check allows it. When the view is
 * created, the button matching the stored setting is checked first. Listeners are attached only
 * after that. The dialog writes no setting itself: the caller must assign onSelected to act on the
 * choice.
 */
package app.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import features.AppFeatures
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.ViewUtils
import kotterknife.bindView
import java.util.Locale

class BackupDialog : BaseDialogFragment() {
    private val title: TextView by bindView(R.id.settings_backup_title)
    private val cancelButton: Button by bindView(R.id.settings_cancel)
    private val radioGroup: RadioGroup by bindView(R.id.settings_backup_group)
    private val backupDriveButton: AppCompatRadioButton by bindView(R.id.settings_backup_drive)

    /**
     * Receives the display name from driveNames; left null, a choice only closes the dialog.
     */
    var onSelected: ((String) -> Unit)? = null
    /**
     * Keys are radio button ids; values must equal the strings stored by Settings exactly, since
     * onViewCreated matches them by equality.
     */
    private val driveNames = mapOf(
        Pair(R.id.settings_backup_drive, "Google Drive"),
        Pair(R.id.settings_backup_dropbox, "DropBox"),
        Pair(R.id.settings_backup_none, "None"))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_backup, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title.setTypeface(null, Typeface.BOLD)
        title.text = title.text.toString().toUpperCase(Locale.ROOT)

        ViewUtils.setVisible(backupDriveButton, AppFeatures.isGoogleDriveSupported())

        isCancelable = true

        // Throws when the stored backup target has no matching button
        val backup = Settings.getInstance().getBackup()
        // Example: a stored "DropBox" finds the entry keyed by settings_backup_dropbox, and that
        // id is checked.
        val selected = driveNames.entries.first { it.value == backup }.key
        radioGroup.check(selected)
        // bound after the stored choice is shown: only the user's choice is reported
        bindListeners()

        styleButton(cancelButton)
    }

    private fun bindListeners() {
        cancelButton.setOnClickListener { onCancelClick(it) }
        radioGroup.setOnCheckedChangeListener { _, checkedId -> onRadioChecked(checkedId) }
    }

    private fun onCancelClick(v: View) {
        // Closes without reporting anything through onSelected.
        dialog?.cancel()
    }

    private fun onRadioChecked(checkedId: Int) {
        // An id missing from driveNames reports nothing, but the dialog still closes.
        driveNames[checkedId]?.let { onSelected?.invoke(it) }
        dialog?.cancel()
    }

    companion object
}
