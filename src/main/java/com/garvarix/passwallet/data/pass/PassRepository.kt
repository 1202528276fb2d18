/*
 * Exposes the pass stores of the SDK to the UI as Rx streams and keeps them current by listening
 * for store, pass and sync events. The init block registers this object with the SDK, the
 * auto-import engine and the controller's state holder. Their callbacks then rebuild the menu
 * counts into menuState and forward each pass add or update to the subject of every matching
 * tracked list. Pass queries run only once store 1 has reported LOADED. A ready callback is held
 * until both store 1 and store 2 have loaded.
 */
package com.garvarix.passwallet.data.pass

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.core.content.FileProvider
import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener
import com.garvarix.passwallet.sdk.listeners.PassStoreListener
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.data.pass.model.CustomPassFilter
import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.data.tags.TagsManager
import com.garvarix.passwallet.sdk.provider.PassDataContentProvider
import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.ImportResult
import com.garvarix.passwallet.sdk.datatype.PassLoadType
import com.garvarix.passwallet.sdk.datatype.PassState
import com.garvarix.passwallet.sdk.datatype.SortOrder
import com.garvarix.passwallet.sdk.datatype.StoreState
import com.garvarix.passwallet.ui.main.menu.MenuEvent.PassEvent
import com.garvarix.passwallet.ui.main.menu.MenuEvent.ValueEvent
import app.listener.PassUpdateProgressListener
import io.reactivex.Completable
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import app.autoimport.AutoImportEngine
import app.sync.SyncEngine
import bus.RxBus
import app.logging.CrashReporter
import toast.SafeToast
import state.MenuState
import state.PassAdded
import state.PassChange
import state.PassUpdated
import scan.ScanData
import app.crypto.EncryptionEngine
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Store ids 1 and 2 are used throughout, and tag 0 acts as a match-all tag in queries and tracked
 * lists.
 */
class PassRepository(
    private val context: Context,
    private val sdk: PassWalletSdk
) : PassUpdateProgressListener, PassWalletImportListener, PassStoreListener {
    // every list on screen tracks the changes of its own store (a list tracking again replaces its older stream)
    private val trackedLists = java.util.concurrent.CopyOnWriteArrayList<Pair<TrackedData, BehaviorSubject<PassChange>>>()
    /**
     * Holds at most one waiting callback; a later setReadyCallback replaces it, and it is cleared
     * once invoked.
     */
    private var pendingCallback: ((Boolean) -> Unit)? = null
    /**
     * Set only in onStoreStateChanged on LOADED and never reset here, so the ready check fires at
     * most once per waiting callback.
     */
    private var liveLoaded = false
    private var archiveLoaded = false
    private val syncManager = AutoImportEngine.getInstance()
    private val passbookController = PassbookController.getInstance()
    private val compositeDisposable = CompositeDisposable()
    /**
     * A BehaviorSubject, so each new subscriber gets the last MenuState at once; the first value
     * is pushed from init.
     */
    val menuState = BehaviorSubject.create<MenuState>()!!
    /**
     * Starts at UNINIT and receives only the states of store 1, which is what getPasses waits on.
     */
    private val storeStateSubject = BehaviorSubject.createDefault(StoreState.UNINIT)
    val liveCountSubject = BehaviorSubject.create<Int>()!!
    val archiveCountSubject = BehaviorSubject.create<Int>()!!
    /**
     * -1 means no hint is pending. onScanResult stores the pass count of store 1, and the hint
     * shows only if that count was 0.
     */
    private var tapHintCount = -1
    /**
     * Seeded from Settings and rewritten together with the persisted value in saveSortIndex.
     */
    private var liveCount = Settings.getInstance().liveType
    private var archiveCount = Settings.getInstance().archiveType
    fun isRefreshing() = sdk.isSyncing

    /**
     * One-shot listener added by onScanResult; on completion it unregisters itself, then starts a
     * full refresh if no sync is running.
     */
    val syncListener = object : PassUpdateProgressListener {
        override fun onProgressDetail(dupName: String, existingPass: Pass) {
        }

        override fun onProgressUpdate(
            newCount: Int,
            totalCount: Int
        ) {
        }

        override fun onUpdateComplete(storeId: Int) {
            syncManager.removeListener(this)
            refresh()
        }
    }

    private var mDataPageSize = 6

    /**
     * Emits only when the queried size differs from the adapter's count, e.g. 5 passes against an
     * adapter of 4 emits, 4 against 4 emits nothing; a change that keeps the size is not emitted.
     */
    fun reloadIfChanged(trackedData: TrackedData, adaptersCount: Int): Observable<List<SdkPass>> {
        return fetchTracked(trackedData)
            .subscribeOn(Schedulers.io())
            .filter { currentPasses ->
                val isListChanged = (currentPasses.size != adaptersCount)
                isListChanged
            }
    }

    fun getPasses(trackedData: TrackedData): Observable<List<SdkPass>> {
        // If store 1 is already loaded, the query is returned directly without waiting.
        val isLoaded = storeStateSubject.value == StoreState.LOADED
        if (isLoaded) {
            return fetchTracked(trackedData)
        }

        // The subject replays its current value, and every later LOADED of store 1 passes the
        // filter, so each one triggers a fresh query.
        return storeStateSubject
            .filter { storeState -> storeState == StoreState.LOADED }
            .flatMap { storeState -> fetchTracked(trackedData) }
    }

    fun loadPasses(
        storeId: Int,
        tagId: Int,
        customFilter: CustomPassFilter?,
        locationOnly: Boolean
    ): Observable<List<SdkPass>> {
        // The query runs lazily on each subscription, on whatever scheduler the subscriber uses.
        return Observable.fromCallable {
            queryPasses(tagId, storeId, customFilter, locationOnly)
        }
    }

    fun fetchTracked(trackedData: TrackedData): Observable<List<SdkPass>> {
        // listId is passed as the store id and passType as the tag id, matching the parameter
        // order of loadPasses.
        return loadPasses(
            trackedData.listId,
            trackedData.passType,
            trackedData.customFilter,
            trackedData.locationOnly
        )
    }

    private fun queryPasses(
        passTag: Int,
        storeId: Int,
        customFilter: CustomPassFilter?,
        locationOnly: Boolean
    ): List<SdkPass> {
        // Tag ids above 5 that no longer exist fall back to 0
        val normalizedPassTag = if (passTag <= 5) {
            passTag
        } else {
            // Tags 0 to 5 are kept without lookup; above that, e.g. tag 9 is kept only if
            // TagsManager still lists it, otherwise the query uses tag 0.
            val isValidTag = TagsManager.getTags().find { it.id == passTag } != null
            if (isValidTag) passTag else 0
        }
        val filtered = sdk.filterPasses(
            storeId,
            normalizedPassTag,
            customFilter,
            locationOnly
        )
        // Each element is cast to SdkPass, so an element of another type throws
        // ClassCastException.
        return filtered.asSequence()
            .map { it as SdkPass }
            .toList()
    }

    fun trackPassChanges(trackedData: TrackedData): Observable<PassChange> {
        val tracked = Pair(trackedData, BehaviorSubject.create<PassChange>())
        // An entry with an equal TrackedData is dropped first, so one list never receives events
        // twice.
        trackedLists.removeAll { it.first == trackedData }
        trackedLists.add(tracked)
        // Removing this exact pair means disposing an older stream cannot remove a newer one for
        // the same TrackedData, since their subjects differ.
        return tracked.second.doOnDispose { trackedLists.remove(tracked) }
    }

    /**
     * Runs its side effects immediately on call, not on subscription. These are the toast, the
     * copy to sync sources and the analytics event; the Single only carries the result.
     */
    fun movePass(sdkPass: SdkPass?): Single<SdkPass> {
        sdkPass ?: return Single.error(Exception("Empty pass"))

        val pass = sdkPass.pass
        val isPassLive = PassStore.getStoreTypeFromPass(pass) == 1
        // Toggles 1 to 2 and 2 to 1; any other store type is treated as not in store 1 and moves
        // to 1.
        val newStoreType = if (isPassLive) 2 else 1

        val updatePass = sdk.withPassUpdate(sdkPass, newStoreType)
        val messageRes = if (isPassLive) {
            R.string.pass_move_archive
        } else {
            R.string.pass_move_live
        }
        SafeToast.makeText(context, messageRes, Toast.LENGTH_LONG).show()

        SyncEngine.getInstance().copyPassToSources(pass, newStoreType)

        val action = if (isPassLive) {
            Analytics.PassTap.ARCHIVE
        } else {
            Analytics.PassTap.UNARCHIVE
        }
        Analytics.logPassTap(action)
        return Single.just(updatePass)
    }

    fun refreshCounts() {
        // These locals shadow the liveCount and archiveCount fields, which are not touched here.
        val liveCount = sdk.getStoreCount(1)
        val archiveCount = sdk.getStoreCount(2)
        val isSyncing = sdk.isSyncing
        val hasSecondaryHandler = PassbookController.getInstance().hasSecondaryHandler()

        // Per-type counts for store 2, and for store 1 without and with the second flag, are
        // passed as separate MenuState arguments.
        val counts = sdk.getPassTypeCounts(1, false)
        val countArchive = sdk.getPassTypeCounts(2, false)
        val countLabels = sdk.getPassTypeCounts(1, true)

        val menuState = MenuState(
            liveCount, archiveCount,
            !isSyncing, hasSecondaryHandler, counts, countArchive, countLabels
        )

        this.menuState.onNext(menuState)
    }

    /**
     * Writes to one fixed file name under the cache, so each call overwrites the previous image.
     * The authority must match a FileProvider declared for the app, or getUriForFile throws
     * IllegalArgumentException, which is not caught here.
     */
    fun saveImage(activity: Activity, image: Bitmap): Uri? {
        var imagePath: File? = File(activity.cacheDir, "images")
        @Suppress("SameParameterValue")
        return try {
            imagePath?.mkdirs()
            val file = File(imagePath, "shared_image.png")
            val stream = FileOutputStream(file)
            // PNG is lossless, so the quality value 90 is ignored by Bitmap.compress.
            image.compress(Bitmap.CompressFormat.PNG, 90, stream)
            stream.flush()
            stream.close()
            FileProvider.getUriForFile(
                activity,
                "com.garvarix.passwallet.provider.PassWalletContentProvider",
                file
            )
        } catch (ex: IOException) {
            ex.printStackTrace()
            null
        }
    }

    /**
     * Only store ids 1 and 2 are handled; any other id changes nothing.
     */
    fun saveSortIndex(storeId: Int, count: Int) {
        if (storeId == 1) {
            liveCountSubject.onNext(count)
            liveCount = count
            Settings.getInstance().liveType = count
        }

        if (storeId == 2) {
            archiveCountSubject.onNext(count)
            archiveCount = count
            Settings.getInstance().archiveType = count
        }
    }

    fun exportPass(activity: Activity, sdkPass: SdkPass?): Single<Uri> {
        sdkPass ?: return Single.error(Exception("Empty pass"))

        val pass = sdk.toPass(sdkPass)
        // Passes created from the server are shared as their logo image instead of a pass file.
        if (pass.isCreatedFromServer) {
            return Single.fromCallable {
                saveImage(activity, sdkPass.logoImage)
            }
        }

        // An encrypted file is decrypted to a temporary copy and shared by that file's name; if
        // the copy is missing, the result is an error Single.
        val isEncrypted = EncryptionEngine.isEncrypted(pass.pkpassPath)
        val shareUri = if (isEncrypted) {
            val filename = PassDataContentProvider.getImageName(sdkPass)
            val decryptedFile =
                EncryptionEngine.getInstance().decryptToTempFile(pass.pkpassPath, filename)
            if (decryptedFile.exists()) {
                Uri.parse(PassDataContentProvider.getFileUri(decryptedFile.name))
            } else {
                null
            }
        } else {
            val passUri = PassDataContentProvider.getPassUri(sdkPass)
            Uri.parse(passUri)
        }

        return shareUri?.let {Single.just(shareUri)} ?: Single.error(Exception("share shareUri = null"))
    }

    /**
     * Answers at once if both stores are loaded; otherwise the check runs when the second store
     * reports LOADED.
     */
    fun setReadyCallback(callback: (Boolean) -> Unit) {
        if (liveLoaded && archiveLoaded) {
            callback(isEmptyAndIdle())
        } else {
            pendingCallback = callback
        }
    }

    /**
     * True only when stores 1 and 2 together hold 0 passes and the controller is not syncing.
     */
    fun isEmptyAndIdle(): Boolean =
        sdk.getStoreCount(1) +
                sdk.getStoreCount(2) == 0 &&
                !PassbookController.getInstance().isSyncing

    fun applySortOrder(sortOrder: SortOrder): Completable {
        return Completable.fromCallable {
            sdk.setSortOrder(sortOrder)
        }.subscribeOn(Schedulers.io())
    }

    /**
     * The count is recorded before the scan starts, so onUpdateComplete can tell an import into an
     * empty store 1.
     */
    fun onScanResult(scanData: ScanData) {
        tapHintCount = PassStore.getStore(1).passCount
        syncManager.startScan(false, scanData.isImport, scanData.path)
        syncManager.addListener(syncListener)
        refreshCounts()
    }

    fun onRefresh() {
        if (sdk.isSyncing) {
            // During a running sync, this only flags a forced refresh on the state holder rather
            // than starting a new one.
            PassbookController.getInstance().stateHolder.setForceRefresh(true)
        }
        refreshCounts()
    }

    fun getStoreType(sdkPass: SdkPass): Int {
        val pass = sdk.toPass(sdkPass)
        // Falls back to 3 when the pass belongs to no known store.
        return PassStore.getStoreForPass(pass)?.storeType ?: 3
    }

    fun refresh(): Boolean {
        if (sdk.isSyncing) {
            val message = R.string.sync_already_running
            SafeToast.makeText(context, message, Toast.LENGTH_LONG).show()
            return false
        }

        // Returns true only when refreshPassbook(true) reports a started refresh; only then is the
        // SDK marked as updated.
        val isStarted = sdk.isSyncing.not()
                && sdk.refreshPassbook(true)
        if (isStarted) {
            sdk.markUpdated()
            return true
        }

        return false
    }

    fun deletePass(sdkPass: SdkPass?) {
        sdkPass ?: return
        // The pass is deleted before toPass is called; its tags are removed only when a pass comes
        // back.
        sdk.deleteSdkPass(sdkPass)
        val pass = sdk.toPass(sdkPass)
        pass?.let {
            SyncEngine.getInstance().removePassTags(pass)
        }
    }

    //Listeners
    init {
        // This init runs after all property initializers above, so menuState and the subjects
        // exist before the first refreshCounts.
        sdk.addPassWalletListener(this)
        syncManager.addListener(this)
        passbookController.stateHolder.addListener(this)
        refreshCounts()
    }

    override fun onProgressDetail(name: String, pass: Pass) {

    }

    override fun onProgressUpdate(
        newCount: Int,
        totalCount: Int
    ) {
        refreshCounts()
    }

    override fun onUpdateComplete(storeId: Int) {
        // The bus event is posted before the counts are rebuilt.
        RxBus.post(ValueEvent(15))
        refreshCounts()

        // Show the "tap to open" hint at most three times, after an import into an empty live store
        val shownCount = Settings.getInstance().tapToOpen
        // E.g. tapToOpen 2, tapHintCount 0, store 1: the toast shows, tapToOpen becomes 3 and the
        // pending flag resets, so later completions skip it.
        if (shownCount < 3 && tapHintCount == 0 && storeId == 1) {
            SafeToast.makeText(context, R.string.tap_to_open, Toast.LENGTH_LONG).show()
            Settings.getInstance().tapToOpen = shownCount + 1
            tapHintCount = -1
        }
    }

    override fun onError(status: ImportResult) {
    }

    override fun onPassLoaded(pass: SdkPass, loadType: PassLoadType) {
    }

    override fun onProgress(percentage: Int) {
    }

    override fun onQueueEmpty(storeId: Int) {

    }

    override fun onStoreStateChanged(storeId: Int, storeState: StoreState?) {
        refreshCounts()

        if (storeId == 1) {
            // A null state refreshes counts but leaves the subject unchanged; other stores never
            // reach it.
            storeState?.let { storeStateSubject.onNext(it) }
        }

        if (storeState == StoreState.LOADED) {
            if (storeId == 1) {
                liveLoaded = true
            }
            if (storeId == 2) {
                archiveLoaded = true
            }
            // The waiting callback is invoked once, then cleared, so later LOADED events find
            // nothing to call.
            if (archiveLoaded && liveLoaded) {
                pendingCallback?.invoke(isEmptyAndIdle())
                pendingCallback = null
            }

            val storeCount = sdk.getStoreCount(storeId)
            CrashReporter.log("passesCount store: $storeId = $storeCount")
        }
    }

    /**
     * A tracked list matches when its listId equals storeId and its passType equals the pass's
     * type or is 0. ADDED sends the store flag with the pass; UPDATED sends the pass; other states
     * are ignored.
     */
    override fun onPassStateChanged(storeId: Int, pass: SdkPass, passState: PassState) {
        refreshCounts()

        val passType = pass.getPassType().value
        var hasSubject = false

        for ((tracked, passChangeSubject) in trackedLists) {
            val isStoreType = storeId == tracked.listId
            val isSameType =
                tracked.passType == passType || tracked.passType == 0

            if (isStoreType && isSameType) {
                if (passState == PassState.ADDED) {
                    val flag = sdk.getPassFlag(pass, storeId)
                    passChangeSubject.onNext(PassAdded(flag, pass))
                } else if (passState == PassState.UPDATED) {
                    passChangeSubject.onNext(PassUpdated(pass))
                    hasSubject = true
                }
            }
        }
        // One PassEvent is posted per call, and only if at least one tracked list received an
        // update.
        if (hasSubject) {
            RxBus.post(PassEvent(pass))
        }
    }

}
