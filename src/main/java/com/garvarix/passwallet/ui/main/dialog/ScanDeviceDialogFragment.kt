/*
 * Shows a scan dialog where the user picks a scan source from a radio group and chooses whether to
 * also handle deleted items. On OK, the id of the checked radio button is looked up in two
 * parallel maps. One map gives the ScanType passed to the registered scan listener, together with
 * the checkbox state. The other gives the option logged to Analytics. Cancel only cancels the
 * dialog, and the OK handler shown here does not close it.
 */
package com.garvarix.passwallet.ui.main.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatRadioButton

import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.base.BaseDialogFragment
import com.garvarix.passwallet.utils.setVisible

import java.util.Locale

import kotterknife.bindView

class ScanDeviceDialogFragment : BaseDialogFragment() {

    enum class ScanType {
        ALL_STORAGE,
        SCAN,
        GMAIL,
        CONSTRUCTOR,
        TAKE_IMAGE_CARD,
        SCAN_PDF_IMAGE,
        ;
    }

    companion object

    private val titleBinding = bindView<TextView>(R.id.scan_title)
    private val cancelButtonBinding = bindView<Button>(R.id.scan_cancel)
    private val radioGroupBinding = bindView<RadioGroup>(R.id.scan_group)
    private val okButtonBinding = bindView<Button>(R.id.scan_ok)
    private val scanCameraButtonBinding = bindView<AppCompatRadioButton>(R.id.scan_camera)
    private val scanGmailButtonBinding = bindView<AppCompatRadioButton>(R.id.scan_gmail)
    private val scanDeletedButtonBinding = bindView<AppCompatCheckBox>(R.id.scan_deleted)

    private val title by titleBinding
    private val cancelButton by cancelButtonBinding
    private val radioGroup by radioGroupBinding
    private val okButton by okButtonBinding
    private val scanCameraButton by scanCameraButtonBinding
    private val scanGmailButton by scanGmailButtonBinding
    private val scanDeletedButton by scanDeletedButtonBinding

    private var onScanListener: ((ScanType, Boolean) -> Unit)? = null

    /**
     * Lookup goes through checkedRadioButtonId. An id that is not in the map, including the
     * no-selection value, falls back to ALL_STORAGE in onOkClicked.
     */
    private val scanTypesById = mapOf(
        R.id.scan_camera to ScanType.SCAN,
        R.id.scan_all to ScanType.ALL_STORAGE,
        R.id.scan_gmail to ScanType.GMAIL,
        R.id.constructor_card to ScanType.CONSTRUCTOR,
        R.id.take_image to ScanType.TAKE_IMAGE_CARD,
        R.id.scan_pdf_image to ScanType.SCAN_PDF_IMAGE,
    )

    /**
     * This must have the same keys as scanTypesById. Its fallback is DOWNLOADS rather than
     * ALL_STORAGE, and scan_camera maps to DOWNLOADS here but to SCAN above.
     */
    private val optionsById: Map<Int, Analytics.ScanDeviceOption> = mapOf(
        R.id.scan_camera to Analytics.ScanDeviceOption.DOWNLOADS,
        R.id.scan_all to Analytics.ScanDeviceOption.ALL,
        R.id.scan_gmail to Analytics.ScanDeviceOption.GMAIL,
        R.id.constructor_card to Analytics.ScanDeviceOption.CONSTRUCTOR,
        R.id.take_image to Analytics.ScanDeviceOption.TAKE_IMAGE_CARD,
        R.id.scan_pdf_image to Analytics.ScanDeviceOption.PDF
    )

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_scan, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        title.setTypeface(null, Typeface.BOLD)
        // Locale.ROOT keeps the uppercase result the same on every device locale, for example
        // where the letter i uppercases differently.
        title.text = title.text.toString().uppercase(Locale.ROOT)

        // The Gmail choice is shown or hidden according to the Gmail setting.
        scanGmailButton.setVisible(Settings.getInstance().isGmailEnabled)
        // The camera row's label is replaced at runtime with the barcode-scan string.
        scanCameraButton.text = getString(R.string.scan_barcode)

        setupClickListeners()

        isCancelable = true

        styleButton(cancelButton)
        styleButton(okButton)
    }

    fun setOnScanListener(listener: ((ScanType, Boolean) -> Unit)?) {
        this.onScanListener = listener
    }

    private fun setupClickListeners() {
        cancelButton.setOnClickListener(::onCancelClicked)
        okButton.setOnClickListener(::onOkClicked)
    }

    private fun onCancelClicked(view: View) {
        dialog?.cancel()
    }

    private fun onOkClicked(view: View) {
        // The checkbox is read once, so the listener and the analytics event receive the same
        // value.
        val deleteStrays = scanDeletedButton.isChecked

        // If no listener was set, nothing is started, but the analytics event below is still
        // logged.
        onScanListener?.invoke(
            scanTypesById[radioGroup.checkedRadioButtonId] ?: ScanType.ALL_STORAGE,
            deleteStrays
        )

        // Example: with no radio button checked, the listener receives ALL_STORAGE, while the
        // analytics event records DOWNLOADS.
        val scanOption: Analytics.ScanDeviceOption = optionsById[radioGroup.checkedRadioButtonId]
            ?: Analytics.ScanDeviceOption.DOWNLOADS

        Analytics.logScanDialog(scanOption, deleteStrays)
    }
}
