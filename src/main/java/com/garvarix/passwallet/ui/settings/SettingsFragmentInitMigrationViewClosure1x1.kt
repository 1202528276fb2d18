/*
 * Runs the given storage migration through PassMigrationV2, but only while the fragment still has
 * a context. It needs a non-null baseActivity and passes a MigrationErrorAction for failures.
 */
package com.garvarix.passwallet.ui.settings

import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.sdk.PassMigrationV2

internal class SettingsFragmentInitMigrationViewClosure1x1(private val fragment: SettingsFragment) :
    Function1<Settings.StorageMigration, Unit> {

    override fun invoke(migration: Settings.StorageMigration) {
        fragment.context?.let {
            PassMigrationV2.performMigration(fragment.baseActivity!!, migration, MigrationErrorAction(fragment, it))
        }
    }
}
