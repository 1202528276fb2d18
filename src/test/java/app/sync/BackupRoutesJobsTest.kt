/*
 * Walks the backup settings and the list's pull-to-refresh as a user would, starting from
 * MainActivity's launcher intent under Robolectric. The helpers chain: launch routes Dropbox
 * requests to the test's DropboxServer, and openSettings clicks the side menu and builds the
 * SettingsActivity it started. openBackupDialog then opens the BackupDialog inside the settings
 * fragment, and signIn answers the single sign-in request with an account name. otherDevice
 * reaches the same server account with its own client, to check uploads and to seed remote files.
 */
package app.sync

import android.accounts.AccountManager
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.FragmentActivity
import app.canvas.PassHelper
import app.dialog.BackupDialog
import app.drive.DropboxSource
import app.drive.GoogleDriveSync
import com.dropbox.core.DbxRequestConfig
import com.dropbox.core.v2.DbxClientV2
import com.garvarix.passwallet.AppReset
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassTestHost
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.sdk.PassWalletManager
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.list.details.PassDetailsView
import com.garvarix.passwallet.ui.list.recycler.PassListViewHolder
import com.garvarix.passwallet.ui.list.recycler.PassSwipeView
import com.garvarix.passwallet.ui.main.MainActivity
import com.garvarix.passwallet.ui.main.dialog.TagsDialogFragment
import com.garvarix.passwallet.ui.settings.SettingsActivity
import com.garvarix.passwallet.ui.settings.SettingsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowActivity
import standin.DropboxServer
import standin.DropboxSignIn
import standin.GoogleApiServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.Duration

/** The backup choices of the settings screen and the refresh control, from the launcher as a user reaches them. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackupRoutesJobsTest {

    @get:Rule
    val reset = AppReset()

    private val context = RuntimeEnvironment.getApplication()
    private val dropbox = DropboxServer()
    /**
     * The access token is the sign-in prefix plus the account name, and the server keys its files
     * by it. Both dropbox.paths and otherDevice use this value to reach the account the app signed
     * into.
     */
    private val bob = DropboxSignIn.TOKEN_PREFIX + "bob@example.com"

    private fun await(done: () -> Boolean) = PassTestHost.awaitClock { done() }

    private fun launch(): MainActivity {
        // Set before the activity is built, so the Dropbox source sends its requests to this
        // test's server from the first sync.
        DropboxSource.requestor = dropbox
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName(context, MainActivity::class.java.name)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Returns only once every pass store reports verified, so each test starts from loaded
        // stores.
        await { PassbookController.getInstance().areAllStoresVerified() }
        return activity
    }

    private fun importPass(serial: String, type: String = "pass.com.example.test"): Pass {
        // Swaps the pass type identifier inside the generated JSON. For example, importPass("T2",
        // "pass.com.example.other") gives a pass of a second type.
        val json = PassTestHost.passJson(serial, serial).replace("pass.com.example.test", type)
        val file = PassTestHost.pkpass(File(context.cacheDir, "inbox"), "$serial.pkpass", json, false)
        val recorder = PassTestHost.Recorder()
        PassWalletManager.getInstance().importPass(file.absolutePath, recorder)
        // The import counts as done only when the recorder reports it and the pass manager is
        // idle. The pass is then found by serial and type in any store.
        await { recorder.isDone && !PassbookController.getInstance().passManager.isBusy }
        return PassStore.findPassByIdentifiersInAllStores(serial, type)
    }

    // Side menu -> Settings, as MainActivity starts it
    private fun openSettings(main: MainActivity): SettingsActivity {
        main.findViewById<View>(R.id.sidemenu_settings)!!.performClick()
        // nextStartedActivity takes the intent MainActivity started off the queue, and the
        // settings screen is built from that same intent.
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The settings fragment's view must exist before its controls can be clicked.
        await { fragment(settings).view != null }
        return settings
    }

    /**
     * first() throws if no SettingsFragment is attached.
     */
    private fun fragment(settings: FragmentActivity): SettingsFragment =
        settings.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().first()

    // Settings -> Backup: the dialog with the stored choice checked
    private fun openBackupDialog(settings: SettingsActivity): View {
        settings.findViewById<View>(R.id.settings_backup)!!.performClick()
        // The dialog is a child of the settings fragment, so it is looked up in that fragment's
        // childFragmentManager; its view exists only once the fragment has been created.
        await { fragment(settings).childFragmentManager.fragments.filterIsInstance<BackupDialog>().firstOrNull()?.view != null }
        return fragment(settings).childFragmentManager.fragments.filterIsInstance<BackupDialog>().first().requireView()
    }

    // The sign-in screens the app opened since the last look
    private fun signInRequests(settings: SettingsActivity): List<ShadowActivity.IntentForResult> =
        generateSequence { shadowOf(settings).nextStartedActivityForResult }.filter { it.requestCode >= 0 }.toList()

    // The sign-in screen the app opened answers with the account
    private fun signIn(settings: SettingsActivity, account: String) {
        // signInRequests drains the queue of started activities until it returns null, keeping
        // those with a non-negative request code. single() then demands exactly one request since
        // the last look, and a later call sees only newer ones.
        val request = signInRequests(settings).single()
        // Answers with RESULT_OK and the account name under AccountManager.KEY_ACCOUNT_NAME.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account))
    }

    /**
     * Returns the settings activity so a test can reopen the backup dialog on it.
     */
    private fun chooseDropbox(main: MainActivity): SettingsActivity {
        val settings = openSettings(main)
        openBackupDialog(settings).findViewById<View>(R.id.settings_backup_dropbox)!!.performClick()
        signIn(settings, "bob@example.com")
        return settings
    }

    // another device of the same account, through its own Dropbox client
    private fun otherDevice() = DbxClientV2(DbxRequestConfig.newBuilder("other").withHttpRequestor(dropbox).build(), bob)

    /**
     * Downloads a remote file through the other client and decodes its bytes as UTF-8.
     */
    private fun remoteText(path: String): String {
        val out = ByteArrayOutputStream()
        otherDevice().files().download(path).download(out)
        return out.toString("UTF-8")
    }

    /**
     * The live page is the PassListFragment with list id 1 and no custom filter; first throws if
     * none is attached.
     */
    private fun livePage(activity: FragmentActivity): PassListFragment =
        activity.supportFragmentManager.fragments.filterIsInstance<PassListFragment>()
            .first { it.trackedData?.listId == 1 && it.trackedData?.customFilter == null }

    @Test
    fun choosingDropBoxSignsInAndBacksUpThePasses() {
        val main = launch()
        val pass = importPass("S1")

        chooseDropbox(main)

        // The pass lands at /Live/ plus its file name. The wait also needs an idle engine before
        // the link state and the stored choice are read.
        await { dropbox.paths(bob).contains("/Live/" + pass.pkpassFileName) && !SyncEngine.getInstance().isWorking }
        assertTrue(DropboxSource.getInstance().isLinked)
        // This option is stored as the string "DropBox".
        assertEquals("DropBox", Settings.getInstance().backup)
    }

    @Test
    fun theRefreshControlSyncsTheBackup() {
        val main = launch()
        chooseDropbox(main)
        // The sync started by the sign-in must end before the remote tag file is seeded, so only
        // the refresh below can bring that tag in.
        await { !SyncEngine.getInstance().isWorking && DropboxSource.getInstance().isLinked }
        // the other device of the account has a tag this one lacks
        otherDevice().files().uploadBuilder("/Tags/tags.json")
            .uploadAndFinish(ByteArrayInputStream("[{\"id\":42,\"title\":\"Travel\"}]".toByteArray()))

        // The refresh control is the PassSwipeView with id progress_image_view inside the live
        // page.
        val swipe = livePage(main).requireView().findViewById<PassSwipeView>(R.id.progress_image_view)!!
        // Needs a laid-out, enabled control, because with width 0 the pull below would be a
        // distance of 0.
        await { swipe.isEnabled && swipe.width > 0 }
        // Pulls twenty widths, for example 2000 for a 100-pixel-wide view, and then triggerRefresh
        // starts the refresh.
        swipe.onPull(swipe.width * 20f)
        swipe.triggerRefresh()

        // The seeded tag, id 42 titled Travel, must show up locally and the sync must end.
        await { TagsManager.getTags().any { it.title == "Travel" } && !SyncEngine.getInstance().isWorking }
    }

    @Test
    fun choosingGoogleDriveSignsInAndSyncsAtOnce() {
        val drive = GoogleApiServer()
        // Drive requests go through this transport, set before the launch.
        GoogleDriveSync.transport = drive
        val main = launch()
        val pass = importPass("S1")
        val settings = openSettings(main)

        openBackupDialog(settings).findViewById<View>(R.id.settings_backup_drive)!!.performClick()
        signIn(settings, "carol@example.com")

        // The Drive server is checked by file name, without any /Live/ folder.
        await { drive.driveFileNames("carol@example.com").contains(pass.pkpassFileName) && !SyncEngine.getInstance().isWorking }
        assertTrue(GoogleDriveSync.getInstance(context).isLinked)
    }

    // the pass's details -> add a tag, as PassListJobsTest does
    private fun tagPass(main: MainActivity, live: PassListFragment, serial: String, title: String): TagsManager.Tag {
        // Clicks the row whose bound pass has the given serial; first throws if no laid-out row
        // has it.
        val list = live.recyclerView
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { (list.getChildViewHolder(it) as PassListViewHolder).boundPass?.serialNumber == serial }.performClick()
        await { live.getDetailsView()?.pass?.serialNumber == serial }
        live.getDetailsView()!!.dispatchAction(PassDetailsView.Action.AddTag)
        await { live.parentFragmentManager.fragments.filterIsInstance<TagsDialogFragment>().firstOrNull()?.view != null }
        val dialog = live.parentFragmentManager.fragments.filterIsInstance<TagsDialogFragment>().first().requireView()
        dialog.findViewById<EditText>(R.id.tags_edit_text)!!.setText(title)
        dialog.findViewById<Button>(R.id.tags_ok)!!.performClick()
        await { live.parentFragmentManager.fragments.none { it is TagsDialogFragment } }
        // Back leaves the details view, and idling the main looper for 1000 ms runs the work
        // posted after the dialog closed, before the tag is looked up.
        main.onBackPressed()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        // The tag is found by title, so the titles in one test must differ.
        return TagsManager.getTags().first { it.title == title }
    }

    @Test
    fun tagsAddedToTwoPassesInARowBothReachTheBackup() {
        // the passes are there before this launch of the main screen, as PassListJobsTest starts it
        DropboxSource.requestor = dropbox
        // Built without the launcher intent; the passes imported here exist before the launch
        // below, and this first activity is torn down before that launch.
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        await { PassbookController.getInstance().areAllStoresVerified() }
        // two kinds of pass, which the list shows apart, not as one group
        val passes = listOf(importPass("T1"), importPass("T2", "pass.com.example.other"))
        first.pause().stop().destroy()
        val main = launch()
        chooseDropbox(main)
        // Both pass files must reach the server before any tag is added.
        await { !SyncEngine.getInstance().isWorking && passes.all { dropbox.paths(bob).contains("/Live/" + it.pkpassFileName) } }

        val live = livePage(main)
        // Two rows, because the two pass types keep the passes apart.
        await { live.recyclerView.childCount == 2 }
        val tags = listOf(tagPass(main, live, "T1", "Night crossing"), tagPass(main, live, "T2", "Day return"))

        await {
            // Tag ids appear quoted in tags_map.json, so an id 7 is searched for as "7" with its
            // quotes. Both files are downloaded again on each poll, so the wait ends only when
            // both tags are in both files.
            dropbox.paths(bob).contains("/Tags/tags_map.json") && tags.all { remoteText("/Tags/tags_map.json").contains("\"${it.id}\"") }
                && remoteText("/Tags/tags.json").let { it.contains("Night crossing") && it.contains("Day return") }
        }
    }

    @Test
    fun reopenedTheBackupDialogKeepsTheChoiceAndDropBoxAfterGoogleDriveLeavesOnlyDropBoxAndNoneLeavesNone() {
        GoogleDriveSync.transport = GoogleApiServer()
        val main = launch()
        val settings = openSettings(main)
        openBackupDialog(settings).findViewById<View>(R.id.settings_backup_drive)!!.performClick()
        signIn(settings, "carol@example.com")
        await { GoogleDriveSync.getInstance(context).isLinked && !SyncEngine.getInstance().isWorking }

        // reopened, the dialog keeps the choice and asks for no sign-in
        val dialog = openBackupDialog(settings)
        // An empty list shows that reopening the dialog started no sign-in; reading it also drains
        // the queue before the Dropbox choice below.
        assertEquals(listOf<ShadowActivity.IntentForResult>(), signInRequests(settings))
        // This option is stored as the string "Google Drive".
        assertEquals("Google Drive", Settings.getInstance().backup)
        dialog.findViewById<View>(R.id.settings_backup_dropbox)!!.performClick()
        signIn(settings, "bob@example.com")
        await { DropboxSource.getInstance().isLinked && !SyncEngine.getInstance().isWorking }
        assertFalse(GoogleDriveSync.getInstance(context).isLinked)
        // Choosing Dropbox unlinks Drive and leaves the Dropbox source as the engine's only
        // source.
        assertEquals(listOf<Any>(DropboxSource.getInstance()), SyncEngine.getInstance().sources.toList())

        openBackupDialog(settings).findViewById<View>(R.id.settings_backup_none)!!.performClick()
        // Choosing None removes every source; the wait ends once hasSources is false.
        await { !SyncEngine.getInstance().hasSources() }
        // the links are kept in preferences, which a restart reads
        assertFalse(DropboxSource.getInstance().isLinked)
        assertFalse(GoogleDriveSync.getInstance(context).isLinked)
        assertEquals("None", Settings.getInstance().backup)
    }

    @Test
    fun aDropBoxSignInAnsweredWithNoAccountLeavesNone() {
        val main = launch()
        val settings = openSettings(main)
        openBackupDialog(settings).findViewById<View>(R.id.settings_backup_dropbox)!!.performClick()
        val request = signInRequests(settings).single()
        // RESULT_OK with no account name in the result leaves the choice at None, with no link and
        // no source.
        shadowOf(settings).receiveResult(request.intent, Activity.RESULT_OK, Intent())

        assertEquals("None", Settings.getInstance().backup)
        assertFalse(DropboxSource.getInstance().isLinked)
        assertFalse(SyncEngine.getInstance().hasSources())
    }

    @Test
    fun aFreshInstallRestoredFromDropBoxEndsItsSyncAndBacksUpAPassAddedAfter() {
        // the account's backup, as an earlier install left it
        val main = launch()
        importPass("R1")
        val settings = chooseDropbox(main)
        await { !SyncEngine.getInstance().isWorking && dropbox.paths(bob).any { it.startsWith("/Live/") } }
        // Choosing None after the first upload stops syncing before the local wipe.
        openBackupDialog(settings).findViewById<View>(R.id.settings_backup_none)!!.performClick()
        // a fresh install: no passes, nothing synced yet, as BackupJobsTest makes one
        PassHelper.getBaseDir().let { base -> File(base).listFiles()!!.forEach { it.deleteRecursively() } }
        context.getSharedPreferences("syncedPasses", Context.MODE_PRIVATE).edit().clear().commit()
        SyncEngine.getInstance().initTags()
        PassTestHost.reload()
        assertEquals(0, PassbookController.getInstance().getStoreByType(1).passCount)
        // Fetched now so the same control can be pulled after the restore.
        val swipe = livePage(main).requireView().findViewById<PassSwipeView>(R.id.progress_image_view)!!

        // the sync threads print the exceptions they catch
        val printed = ByteArrayOutputStream()
        // The previous System.err is kept and put back in finally, so a failing wait still
        // restores it.
        val err = System.err
        // Auto-flush is on, so each printed line reaches the buffer at once.
        System.setErr(PrintStream(printed, true))
        val engine = SyncEngine.getInstance()
        try {
            chooseDropbox(main)
            // The restore ends when one pass is back, the engine is idle and every downloaded pass
            // has been opened.
            await { PassbookController.getInstance().getStoreByType(1).passCount == 1 && !engine.isWorking && engine.pendingUpdates.isEmpty() }
        } finally {
            System.setErr(err)
        }
        // A SyncEngine stack frame in the captured output means a sync thread caught and printed
        // an exception during the restore; the message shows that output.
        assertFalse(printed.toString(), printed.toString().contains("at app.sync.SyncEngine."))
        // A pass added after the restore must be uploaded by the next refresh.
        val added = importPass("R2")
        await { swipe.isEnabled && swipe.width > 0 }
        swipe.onPull(swipe.width * 20f)
        swipe.triggerRefresh()

        await { dropbox.paths(bob).contains("/Live/" + added.pkpassFileName) && !engine.isWorking }
    }
}
