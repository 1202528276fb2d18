/*
 * Hosts the settings screen and routes the Dropbox, Google Drive and Gmail sign-in results back to
 * their managers. onCreate puts SettingsFragment into the content view. onActivityResult hands
 * every result to handleActivityResult, which matches the request code. When sign-in is cancelled,
 * it resets the backup choice or the Gmail import setting. The Boolean it returns is discarded.
 */
package com.garvarix.passwallet.ui.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.gmail.GmailManager
import com.garvarix.passwallet.ui.base.BaseActivity
import app.drive.DropboxSource
import app.drive.GoogleDriveSync
import scan.ScanData

class SettingsActivity : BaseActivity() {

    private val settingsFragment = SettingsFragment.newInstance()

    companion object {

        fun createIntent(context: Context): Intent =
            Intent(context, SettingsActivity::class.java)
    }

    /**
     * Returns true for the three sign-in request codes and false for any other. For example, code
     * 7245 with a cancelled result sets backup to "None" and returns true.
     */
    private fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
        when (requestCode) {
            // Dropbox sign-in
            7245 -> {
                if (resultCode == RESULT_OK) {
                    DropboxSource.getInstance().handleSignInResult(data)
                } else {
                    Settings.getInstance().backup = "None"
                }
                true
            }
            // Google Drive sign-in
            7246 -> {
                if (resultCode == RESULT_OK) {
                    GoogleDriveSync.getInstance(this)
                        .handleSignInResult(this, data)
                } else {
                    Settings.getInstance().backup = "None"
                }
                true
            }
            // Gmail sign-in
            7247 -> {
                if (resultCode == RESULT_OK) {
                    // The callback is registered before handleSignInResult so it is in place when
                    // the outcome arrives. It clears itself first so it runs once. On success it
                    // turns on Gmail import, loads new messages and closes the activity.
                    GmailManager.instance.setSignInCallback {
                        GmailManager.instance.setSignInCallback(null)
                        if (it) {
                            Settings.getInstance().isImportGmail = true
                            GmailManager.instance.loadNewMessages(ScanData(false, false))
                            finish()
                        }
                    }
                    GmailManager.instance.handleSignInResult(this, data)
                } else {
                    Settings.getInstance().isImportGmail = false
                }
                true
            }
            else -> {
                false
            }
        }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        handleActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, settingsFragment)
            .commit()
    }
}
