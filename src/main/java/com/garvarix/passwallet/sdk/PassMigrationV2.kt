/*
 * Moves the whole pass storage folder between PassHelper's external and internal directories and
 * then restarts the app. performMigration chooses the source and target from the requested
 * StorageMigration, pauses rendering, importing and auto-scanning, clears the cache, and starts a
 * migration whose result goes to a MigrationResultListener. start runs its work once, on a
 * BackgroundTask. That work checks that the source is a valid pass folder, differs from the
 * target, is not already running and fits in the target's free space. It then rewrites each Pass's
 * folder path in the primary store, copies the folder recursively, and puts the paths back if the
 * copy fails. Outcomes reach ProgressListeners as codes posted through BackgroundTask: 0 for
 * success, -8 for a failed copy and -7 for failed preconditions.
 */
package com.garvarix.passwallet.sdk

import android.app.Activity
import android.content.Intent
import app.autoimport.AutoImportEngine
import cache.CacheManager
import app.canvas.BackgroundTask
import app.canvas.PassHelper
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.sdk.datatype.ImportResult
import com.garvarix.passwallet.sdk.datatype.PassLoadType
import com.garvarix.passwallet.utils.FileUtils
import logging.Logger
import files.BaseFile
import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener
import app.logging.CrashReporter
import app.text.LocalFile
import java.io.File

/**
 * This class is used to migrate all passes from one folder to another
 *
 * @param from pass source folder to copy from
 * @param to target folder to copy to
 * */
internal class PassMigrationV2(from: String, to: String) : PassWalletImportListener {

    /**
     * This listener is going to receive migration status updates
     * */
    interface ProgressListener {

        /**
         * Zero means the migration has finished,
         * negative numbers are indicating error.
         * */
        fun onProgress(progress: Int)
    }

    /**
     * Set at construction and cleared by the first start call, so each instance runs its migration
     * at most once.
     */
    private var pending = false
    /**
     * Both folders get a trailing slash, so the prefix swap in updatePassFolders works on a folder
     * boundary; for example "/a/passes" becomes "/a/passes/".
     */
    private var fromFolder = if (from.endsWith("/")) from else "$from/"
    private var toFolder = if (to.endsWith("/")) to else "$to/"
    private val listeners = mutableListOf<ProgressListener>()
    private var running = false
    /**
     * Byte size of the source folder, measured in run only when the other preconditions hold, and
     * compared there against the target's free space.
     */
    private var sourceSize = 0L

    init {
        pending = true
    }

    companion object {
        private fun isDifferentPath(path1: String?, path2: String?): Boolean {
            // Any difference in the strings counts as a different path, and null on either side
            // gives false, which blocks the migration.
            return path1 != null && path2 != null && path1.compareTo(path2) != 0
        }

        fun performMigration(activity: Activity,
                             migrationType: Settings.StorageMigration,
                             onError: () -> Unit) {
            val externalPath = PassHelper.getExternalDir()
            val internalPath = PassHelper.getInternalDir()

            val from: String
            val to: String

            // Only TO_PRIVATE and TO_PUBLIC choose a direction; any other value returns before
            // anything is paused or cleared.
            when(migrationType) {
                Settings.StorageMigration.TO_PRIVATE -> {
                    from = externalPath
                    to = internalPath
                }
                Settings.StorageMigration.TO_PUBLIC -> {
                    from = internalPath
                    to = externalPath
                }
                else -> return
            }

            // Rendering, importing and the auto-import scan are all stopped and the cache is
            // cleared before the copy starts.
            val passbookController = PassbookController.getInstance()
            passbookController.flushRenderer()

            val passbook = passbookController.stateHolder
            passbook.isImportEnabled = false

            val scanner = AutoImportEngine.getInstance()
            scanner.finishScan(false)
            scanner.importing = false

            CacheManager.clear()

            val task = PassMigrationV2(from,to)
            // On success this relaunches the app from its launch intent: CLEAR_TOP,
            // finishAffinity, startActivity and then process exit. Nothing happens if the package
            // has no launch intent.
            task.addListener(MigrationResultListener(migrationType, from, {
                activity.packageManager.getLaunchIntentForPackage(activity.packageName)?.let {
                    // Set proper flags not only to reopen app's main activity, but also
                    // to prevent any previous activities from being opened.
                    it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)

                    // Close current activity and finish the whole app process
                    activity.finishAffinity()
                    activity.startActivity(it)
                    Runtime.getRuntime().exit(0)
                }
            }, onError))

            task.start()
        }

        private class MigrationResultListener(private val migrationType: Settings.StorageMigration,
                                              private val folder: String,
                                              private val onSuccess: () -> Unit,
                                              private val onError: () -> Unit)
            : PassMigrationV2.ProgressListener {
            /**
             * Zero stores the new storage setting, deletes `folder` (the migration source) and
             * then calls onSuccess; any other code, -7 or -8, goes to onError.
             */
            override fun onProgress(progress: Int) {
                if (progress == 0) {
                    Settings.getInstance().storageMigration = migrationType
                    BaseFile.deleteFolder(folder)
                    onSuccess.invoke()
                } else {
                    onError.invoke()
                }
            }
        }
    }

    override fun onProgress(progress: Int) {
        Logger.debug("ReversePassMigration", "Migration load progress $progress")
    }

    override fun onPassLoaded(pass: SdkPass?, type: PassLoadType?) {

    }

    override fun onError(result: ImportResult) {
        notifyListeners(0)
    }

    fun addListener(listener: ProgressListener) {
        listeners.add(listener)
    }

    fun getTargetSize() = LocalFile.getFreeSpace(toFolder)

    fun getSourceSize() = FileUtils.folderSize(File(fromFolder))

    /**
     * Listeners run inside the block posted through BackgroundTask, not on the caller's thread, in
     * the order they were added.
     */
    private fun notifyListeners(progress: Int) {
        BackgroundTask.postToHandler {
            listeners.forEach {
                it.onProgress(progress)
            }
        }
    }

    private fun onStart() {}

    /**
     * The defaults move paths from source to target, and the failure branches call this with the
     * arguments swapped to undo it. Only Pass entries are rewritten, and the store is saved
     * afterwards. For example, "/ext/passes/p1/" with from "/ext/passes/" and to "/int/passes/"
     * becomes "/int/passes/p1/".
     */
    private fun updatePassFolders(from: String = fromFolder, to: String = toFolder) {
        val passbook = PassbookController.getInstance().primaryStore
        passbook.releaseLock()
        passbook.passes.filterIsInstance<Pass>().forEach { pass ->
            val oldFolder = pass.passFolderPath
            val newFolder = oldFolder.replace(from, to)
            pass.setFolderPath(newFolder)
        }
        passbook.saveToDisk()
    }

    fun start() {
        // A second or later call returns here without doing anything.
        if (!pending) return
        pending = false

        object : BackgroundTask() {
            fun onComplete() {
            }

            fun onError(error: Any) {
            }

            override fun run() {
                val canMigrate = PassHelper.isValidPassFolder(fromFolder) && isDifferentPath(fromFolder, toFolder) && !this@PassMigrationV2.running
                if (canMigrate) {
                    sourceSize = getSourceSize()
                }

                // The source must be strictly smaller than the free space, so a 10 MB source with
                // exactly 10 MB free fails with -7.
                if (canMigrate && sourceSize < getTargetSize()) {
                    // Start moving all files from one folder to another
                    this@PassMigrationV2.running = true
                    // The store already points at the target while the copy runs; both failure
                    // branches below revert it.
                    updatePassFolders()

                    try {
                        // Existing target files are overwritten. Each file error is recorded and
                        // TERMINATE is returned, which makes copyRecursively stop and return false
                        // instead of throwing.
                        val copied = File(fromFolder).copyRecursively(File(toFolder), true) { _, exception ->
                            CrashReporter.recordException2(exception)
                            OnErrorAction.TERMINATE
                        }
                        if (copied) {
                            notifyListeners(0)
                        } else {
                            updatePassFolders(toFolder, fromFolder)
                            notifyListeners(-8)
                        }
                    } catch (e: Exception) {
                        // Exceptions thrown during the copy get the same handling as a false
                        // result: the paths are reverted and -8 is sent.
                        CrashReporter.recordException2(e)
                        updatePassFolders(toFolder, fromFolder)
                        notifyListeners(-8)
                    }
                } else {
                    onStart()
                    // Reached when preconditions fail or space is short; the store is untouched in
                    // this case.
                    notifyListeners(-7)
                }
            }

        }.execute()
    }
}
