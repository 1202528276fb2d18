/*
 * Lets the user choose whether pass data should live in public external storage or private app
 * storage. The stored migration direction is pre-checked, falling back to public. The current data
 * location is measured through PassMigrationV2. Each option whose volume has less free space than
 * that data is disabled, and every option shows "data size / free space". OK reports the checked
 * direction through onMigrationSelected and closes; Cancel only closes. No migration is performed
 * here.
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
import app.canvas.PassHelper
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.sdk.PassMigrationV2
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.FileSizeUtils
import kotterknife.bindView
import java.io.File
import java.util.Locale

class MigrationDialog : BaseDialogFragment() {
    private val title: TextView by bindView(R.id.settings_migration_title)
    private val cancelButton: Button by bindView(R.id.settings_migration_cancel)
    private val okButton: Button by bindView(R.id.settings_migration_ok)
    private val radioGroup: RadioGroup by bindView(R.id.settings_migration_group)
    private val publicButton: AppCompatRadioButton by bindView(R.id.public_storage)
    private val privateButton: AppCompatRadioButton by bindView(R.id.private_storage)
    private val publicDetails: TextView by bindView(R.id.public_storage_details)
    private val privateDetails: TextView by bindView(R.id.private_storage_details)

    /**
     * Receives the checked direction; the caller is responsible for acting on it.
     */
    var onMigrationSelected: ((Settings.StorageMigration) -> Unit)? = null
    /**
     * Only these two directions have buttons; any other stored value finds no match.
     */
    private val storageByButtonId = mapOf(
        Pair(R.id.private_storage, Settings.StorageMigration.TO_PRIVATE),
        Pair(R.id.public_storage, Settings.StorageMigration.TO_PUBLIC))

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_settings_migration, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title.setTypeface(null, Typeface.BOLD)
        title.text = title.text.toString().toUpperCase(Locale.ROOT)

        bindClicks()
        isCancelable = true

        val selectedStorage = Settings.getInstance().getStorageMigration()
        // Example: stored TO_PRIVATE checks private_storage; a value with no button checks
        // public_storage.
        val selectedId = storageByButtonId.firstNotNullOfOrNull { if (it.value == selectedStorage) it.key else null } ?: R.id.public_storage
        radioGroup.check(selectedId)

        styleButton(cancelButton)
        styleButton(okButton)

        val publicDirPath = PassHelper.getExternalDir()
        val privateDirPath = PassWalletApplication.instance.filesDirPath

        // Sizes and detail texts are skipped when the fragment has no context.
        context?.run {
            // With TO_PUBLIC stored, the public directory is the measured source and private is
            // the destination; any other value swaps them.
            val sourcePath = if (selectedStorage == Settings.StorageMigration.TO_PUBLIC) publicDirPath else privateDirPath
            val destPath = if (selectedStorage == Settings.StorageMigration.TO_PUBLIC) privateDirPath else publicDirPath
            val migration = PassMigrationV2(sourcePath, destPath)

            // Private free space is read from this context's files directory, not from
            // privateDirPath.
            val freePrivate=File(getFilesDir().absoluteFile.toString()).freeSpace
            val freePublic=File(publicDirPath).freeSpace
            val sourceSize = migration.getSourceSize()

            // Each side is tested alone, the source side included. Example: data 500 MB, private
            // free 300 MB, public free 2 GB disables only private.
            if (freePrivate < sourceSize) privateButton.isEnabled = false
            if (freePublic < sourceSize) publicButton.isEnabled = false

            privateDetails.text = FileSizeUtils.formatSize(sourceSize) + " / " + FileSizeUtils.formatSize(freePrivate)
            publicDetails.text = FileSizeUtils.formatSize(sourceSize) + " / " + FileSizeUtils.formatSize(freePublic)
        }
    }

    private fun bindClicks() {
        cancelButton.setOnClickListener { onCancelClick(it) }
        okButton.setOnClickListener { onOkClick(it) }
    }

    private fun onCancelClick(view: View) {
        dialog?.cancel()
    }


    private fun onOkClick(view: View) {
        // checkedRadioButtonId is -1 when nothing is checked, so the lookup is null and nothing is
        // reported.
        storageByButtonId[radioGroup.checkedRadioButtonId]?.let { onMigrationSelected?.invoke(it) }
        dialog?.cancel()
    }

    companion object
}
