/*
 * Shows an error dialog whose title and text come from string resources, built by the fragment's
 * getSimpleDialog. NoOpAction is its button action.
 */
package com.garvarix.passwallet.ui.settings

import android.content.Context
import com.garvarix.passwallet.R

internal class MigrationErrorAction(private val fragment: SettingsFragment,
                                    private val context: Context) : Function0<Unit> {

    override fun invoke() {
        val title = context.getString(R.string.migration_error_dialog_title)
        val content = context.getString(R.string.migration_error_dialog_content)

        fragment.getSimpleDialog(title, content, NoOpAction)?.show()
    }
}
