/*
 * Walks from a fresh main screen through the side menu into Settings and its Gmail box, expecting
 * a pass attached to a mail to be imported. A GoogleApiServer object is set as GmailManager's
 * transport and holds one message with a .pkpass attachment. The test builds SettingsActivity from
 * the intent the main screen started, answers the account request with an account name, then waits
 * until store 1 holds the pass and the pass manager is idle.
 */
package com.garvarix.passwallet.ui.settings

import android.accounts.AccountManager
import android.app.Activity
import android.content.Intent
import android.view.View
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.gmail.GmailManager
import com.garvarix.passwallet.ui.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.GoogleApiServer
import java.io.File

/** The Gmail import box of Settings, reached from the side menu on a fresh start. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsGmailJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()

    private fun await(done: () -> Boolean) = PassTestHost.awaitClock { done() }

    @Test
    fun theGmailBoxSignsInAndImportsThePassAttachments() {
        val server = GoogleApiServer()
        // GmailManager.transport is set statically, so Gmail requests from this test go to
        // `server`.
        GmailManager.transport = server
        val pass = PassTestHost.pkpass(File(context.cacheDir, "inbox"), "G1.pkpass", PassTestHost.passJson("G1", "G1"), false)
        // The message is dated an hour back (3,600,000 ms) and carries one attachment whose bytes
        // are the pass file.
        server.addMessage("me@example.com", System.currentTimeMillis() - 3_600_000L, "Your ticket", mapOf("ticket.pkpass" to pass.readBytes()))
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, MainActivity::class.java.name)
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        await { PassbookController.getInstance().areAllStoresVerified() }

        main.findViewById<View>(R.id.sidemenu_settings)!!.performClick()
        // The settings click is captured by the shadow, not run; SettingsActivity is built from
        // that captured intent.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        await { settings.findViewById<View>(R.id.settings_gmail) != null }
        settings.findViewById<View>(R.id.settings_gmail)!!.performClick()

        // Drains started-for-result requests until one has code 7247; if none does, the sequence
        // ends on null and first() throws.
        val request = generateSequence { shadowOf(settings).nextStartedActivityForResult }.first { it.requestCode == 7247 }
        // Answers that request with RESULT_OK and an account name, as an account chooser returns
        // it.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@example.com"))

        // Both must hold: one pass in store 1 and the pass manager no longer busy, so the import
        // is complete before it is checked.
        await { PassStore.getStore(1).passCount == 1 && !PassbookController.getInstance().passManager.isBusy }
        assertEquals("G1", PassStore.getStore(1).getPass(0).serialNumber)
        assertTrue(Settings.getInstance().isImportGmail)
    }
}
