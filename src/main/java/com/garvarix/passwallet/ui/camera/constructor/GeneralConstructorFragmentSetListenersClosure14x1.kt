/*
 * Turns off the camera-permission help flag in Settings, then starts the scan activity for result
 * with request code 457; the intent is null when the fragment has no activity.
 */
package com.garvarix.passwallet.ui.camera.constructor

import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.ui.camera.scan.ScanActivity as ConstructorScanActivity

internal class GeneralConstructorFragmentSetListenersClosure14x1(
    private val fragment: GeneralConstructorFragment
) : () -> Unit {
    override fun invoke() {
        Settings.getInstance().setCameraPermissionHelp(false)
        val activity = fragment.getActivity()
        fragment.startActivityForResult(
            if (activity != null) ConstructorScanActivity.createIntent(activity) else null,
            457
        )
    }
}
