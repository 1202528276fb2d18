/*
 * Zero-argument callback that calls the share utility with the activity captured when it was
 * built.
 */
package com.garvarix.passwallet.ui.settings

import androidx.fragment.app.FragmentActivity
import com.garvarix.passwallet.utils.share

internal class SettingsFragmentOnRequestPermissionsResultClosure(private val activity: FragmentActivity) :
    Function0<Unit> {

    override fun invoke() {
        share(activity)
    }
}
