/*
 * Shows the app's settings screen. showValues reads every row from the shared Settings instance on
 * each onResume, and each click listener either writes its setting at once or opens a dialog with
 * a listener object built from this fragment. Options that need runtime permissions take two
 * steps: the wanted change is parked in pendingScan or pendingBluetoothSync, permissions are
 * requested under REQUEST_STORAGE or REQUEST_LOCATION, and onRequestPermissionsResult runs or
 * drops the parked change. The public methods apply those changes and expose the pending slots and
 * two checkboxes to code outside the fragment.
 */
package com.garvarix.passwallet.ui.settings

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.TextView
import androidx.core.content.ContextCompat
import app.dialog.BackupDialog
import app.dialog.MigrationDialog
import app.dialog2.ConfirmDialogFragment
import app.drive.DropboxSource
import app.drive.GoogleDriveSync
import app.sync.SyncEngine
import beacon.BeaconTracker
import com.afollestad.materialdialogs.MaterialDialog
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.gmail.GmailManager
import com.garvarix.passwallet.ui.base.BaseFragment
import com.garvarix.passwallet.ui.main.dialog.SelectThemeDialog
import com.garvarix.passwallet.utils.allGranted
import com.garvarix.passwallet.utils.share
import com.garvarix.passwallet.utils.storagePermissions
import com.garvarix.passwallet.widget.NearestPassService
import kotterknife.bindView

class SettingsFragment : BaseFragment() {

    companion object {
        /**
         * The request code tells onRequestPermissionsResult which parked change an answer belongs
         * to.
         */
        private const val REQUEST_STORAGE = 1
        private const val REQUEST_LOCATION = 2

        fun newInstance(): SettingsFragment = SettingsFragment()
    }

    private val themeView: TextView by bindView(R.id.settings_theme)
    private val backupView: TextView by bindView(R.id.settings_backup)
    private val gmailCheckbox: CompoundButton by bindView(R.id.settings_gmail)
    private val deviceScanView: TextView by bindView(R.id.settings_device_scan)
    private val pushCheckbox: CompoundButton by bindView(R.id.settings_push)
    private val notificationsView: TextView by bindView(R.id.settings_notifications)
    private val beaconCheckbox: CompoundButton by bindView(R.id.settings_beacons)
    private val nearestPassCheckbox: CompoundButton by bindView(R.id.settings_show_nearest_pass)
    private val migrationView: TextView by bindView(R.id.settings_migration)
    private val shareView: TextView by bindView(R.id.settings_share)

    /**
     * A scan option waiting for storage permission, or null when nothing waits.
     */
    private var pendingScan: Int? = null
    /**
     * Action to run once location permission is granted; it is cleared when permission is refused.
     */
    private var pendingBluetoothSync: (() -> Unit)? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_settings, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setListeners()
    }

    /**
     * Runs on every resume, so the rows also reflect changes made while the fragment was paused.
     */
    override fun onResume() {
        super.onResume()
        showValues()
    }

    private fun showValues() {
        val settings = Settings.getInstance()
        gmailCheckbox.isChecked = settings.isImportGmail
        pushCheckbox.isChecked = settings.isPushEnabled
        beaconCheckbox.isChecked = settings.isIBeacons
        nearestPassCheckbox.isChecked = settings.isShowNearestPass
        backupView.text = getString(R.string.settings_backup_value, settings.backup)
        // The stored option is clamped to 0..2 so it always indexes one of the three names; for
        // example, a stored 5 shows the third name.
        deviceScanView.text = getString(R.string.settings_device_scan_value, scanOptionNames()[settings.passDeviceScan.coerceIn(0, 2)])
    }

    /**
     * Indices match stored passDeviceScan values: 0 is nothing, 1 downloads, 2 all, and
     * applyScanOption treats 0 as needing no permission.
     */
    private fun scanOptionNames(): Array<String> = arrayOf(
        getString(R.string.settings_device_scan_option_nothing),
        getString(R.string.settings_device_scan_option_downloads),
        getString(R.string.settings_device_scan_option_all)
    )

    private fun setListeners() {
        notificationsView.setOnClickListener {
            ConfirmDialogFragment.Builder(requireContext())
                .setTitle(R.string.settings_notifications_title)
                .setContent(R.string.settings_notifications_confirm)
                .setPositiveText(R.string.option_yes)
                .setNegativeText(R.string.option_no)
                .setPositiveListener(SettingsFragmentSetListenersClosure1x1(this))
                .setNegativeListener(SettingsFragmentSetListenersClosure1x2)
                .show(childFragmentManager)
        }
        pushCheckbox.setOnClickListener {
            val enabled = pushCheckbox.isChecked
            // The click has already flipped the box, so it is flipped back to keep the stored
            // state until the dialog's listener acts; enabled holds the state the user asked for.
            pushCheckbox.isChecked = !enabled
            ConfirmDialogFragment.Builder(requireContext())
                .setTitle(R.string.settings_push_title)
                .setContent(if (enabled) R.string.settings_push_confirm_on else R.string.settings_push_confirm_off)
                .setPositiveText(R.string.option_yes)
                .setNegativeText(R.string.option_no)
                .setPositiveListener(SettingsFragmentSetListenersClosure1x3(this, enabled))
                .setNegativeListener(SettingsFragmentSetListenersClosure1x4)
                .show(childFragmentManager)
        }
        themeView.setOnClickListener {
            val dialog = SelectThemeDialog()
            dialog.setOnThemeSelectedListener(SettingsFragmentSetListenersClosure3x1x1(dialog, this))
            dialog.show(childFragmentManager, "SelectThemeDialog")
        }
        deviceScanView.setOnClickListener {
            val listener = SettingsFragmentSetListenersClosure4x1(this)
            // The stored option is pre-checked, and picking an item closes the dialog and passes
            // its index to the listener object.
            AlertDialog.Builder(requireContext())
                .setTitle(R.string.settings_device_scan_title)
                .setSingleChoiceItems(scanOptionNames(), Settings.getInstance().passDeviceScan) { dialog, which ->
                    dialog.dismiss()
                    listener(which)
                }
                .show()
        }
        backupView.setOnClickListener {
            val dialog = BackupDialog()
            dialog.onSelected = SettingsFragmentSetListenersClosure5x1(this)
            dialog.show(childFragmentManager, "BackupDialog")
        }
        // Turning the box on only starts the Gmail sign-in, while turning it off clears the
        // setting directly.
        gmailCheckbox.setOnClickListener {
            if (gmailCheckbox.isChecked) {
                GmailManager(requireContext().applicationContext).startSignIn(requireActivity())
            } else {
                Settings.getInstance().isImportGmail = false
            }
        }
        // Turning beacons off needs no permission. Turning them on enables them at once if fine
        // location is held; otherwise the box is unchecked, enabling is parked and the permission
        // is requested.
        beaconCheckbox.setOnClickListener {
            if (!beaconCheckbox.isChecked) {
                Settings.getInstance().setIBeacons(false)
            } else if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                enableBluetoothSync()
            } else {
                beaconCheckbox.isChecked = false
                setPendingSync(SettingsFragmentSetListenersClosure10x1(this))
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION)
            }
        }
        nearestPassCheckbox.setOnClickListener {
            // The stored value, not the box, is passed to NearestPassService.
            Settings.getInstance().setShowNearestPass(nearestPassCheckbox.isChecked)
            NearestPassService.setNotificationEnabled(Settings.getInstance().isShowNearestPass())
        }
        migrationView.setOnClickListener {
            val dialog = MigrationDialog()
            dialog.onMigrationSelected = SettingsFragmentInitMigrationViewClosure1x1(this)
            dialog.show(childFragmentManager, "MigrationDialog")
        }
        shareView.setOnClickListener { share(requireActivity()) }
    }

    /**
     * Returns null when the fragment has no context. The dialog is built but not shown, so the
     * caller must show it; OK hands action to the click listener object.
     */
    fun getSimpleDialog(title: String, content: String, action: () -> Unit): MaterialDialog? {
        val context = context ?: return null
        return MaterialDialog(context)
            .title(text = title)
            .message(text = content)
            .positiveButton(android.R.string.ok, click = SettingsFragmentGetSimpleDialogDialogDialogClosure1x1x1(action))
    }

    fun setPendingScanOption(option: Int?) {
        pendingScan = option
    }

    fun setPendingSync(sync: (() -> Unit)?) {
        pendingBluetoothSync = sync
    }

    fun getBeaconCheckboxOf(): CompoundButton = beaconCheckbox

    fun getPushCheckboxOf(): CompoundButton = pushCheckbox

    /**
     * The setting is stored before the beacon tracker is started.
     */
    fun enableBluetoothSync() {
        Settings.getInstance().setIBeacons(true)
        BeaconTracker.start()
    }

    /**
     * Stores the theme and then recreates the hosting activity, which is skipped when the fragment
     * has no activity.
     */
    fun applyThemeOf(theme: Int) {
        Settings.getInstance().appTheme = theme
        activity?.recreate()
    }

    /**
     * Option 0 applies without permission, while the others need both storage permissions. For
     * example, option 2 without write permission is parked in pendingScan and the permissions are
     * requested; the rows refresh only when an option is applied.
     */
    fun applyScanOption(option: Int) {
        val granted = storagePermissions().all {
            ContextCompat.checkSelfPermission(requireContext(), it) == PackageManager.PERMISSION_GRANTED
        }
        if (option == 0 || granted) {
            SettingsFragmentScanChangedClosure(Settings.getInstance(), option, this).invoke()
            showValues()
        } else {
            setPendingScanOption(option)
            requestPermissions(storagePermissions(), REQUEST_STORAGE)
        }
    }

    fun onBackupSourceChosen(type: String) {
        Settings.getInstance().backup = type
        // one backup at a time, as BackupDialog offers: the source chosen before is unlinked
        SyncEngine.getInstance().clearSources(requireContext())
        // Only these two type strings start a sign-in; any other type is still stored and shown,
        // with sources cleared.
        when (type) {
            "Google Drive" -> GoogleDriveSync.getInstance(requireContext()).startSignIn(requireActivity())
            "DropBox" -> DropboxSource.getInstance().startSignIn(requireActivity())
        }
        backupView.text = getString(R.string.settings_backup_value, type)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // allGranted is false for an empty result array, which Android delivers when a request is
        // interrupted, so an interrupted request drops the parked change.
        val granted = allGranted(grantResults)
        when (requestCode) {
            REQUEST_STORAGE -> {
                val option = pendingScan
                // Applies the change as applyScanOption would; pendingScan stays set after success
                // and is cleared only on refusal or a missing option.
                if (granted && option != null) {
                    SettingsFragmentScanChangedClosure(Settings.getInstance(), option, this).invoke()
                    showValues()
                } else {
                    setPendingScanOption(null)
                }
            }
            REQUEST_LOCATION -> {
                // On a grant the parked action runs and stays stored; on refusal it is dropped.
                if (granted) pendingBluetoothSync?.invoke() else setPendingSync(null)
            }
        }
    }
}
