/*
 * Hosts the main screen: a pager with the live list, the archive and the map, a side menu that
 * drives it, and the imports started from here. The pager's pages come from pageFactories, and
 * each page gets the pageData entry at the same index; pageFragment finds a page again by
 * comparing against that entry. onCreate subscribes to RxBus list states and events and to the
 * repository's menu state, then waits for the lock observable before handling the launch intent.
 * Intents, scan results and permission results lead to importPass, importBoardingPass or openPass,
 * and each successful import ends by opening the pass on the live page. listEmpty and the current
 * page together decide the empty view, and pendingImport is kept across the storage permission and
 * Gmail sign-in round trips.
 */
package com.garvarix.passwallet.ui.main

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import app.dialog2.ConfirmDialogFragment
import barcode.BarcodeEncoder
import bus.RxBus
import com.garvarix.passwallet.PassWalletApplication
import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.gmail.GmailManager
import com.garvarix.passwallet.data.pass.model.generate.BoardingPass
import com.garvarix.passwallet.data.pass.model.TrackedData
import com.garvarix.passwallet.data.purchase.AdRemovalController
import com.garvarix.passwallet.sdk.PassMigrationV2
import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.ImportResult
import com.garvarix.passwallet.sdk.datatype.PassLoadType
import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener
import com.garvarix.passwallet.ui.base.BaseActivity
import com.garvarix.passwallet.ui.base.BaseFragment
import com.garvarix.passwallet.ui.camera.constructor.ConstructorActivity
import com.garvarix.passwallet.ui.camera.create.CreatePassActivity
import com.garvarix.passwallet.ui.camera.scan.ScanFragment
import com.garvarix.passwallet.ui.camera.scan.ScanResult
import com.garvarix.passwallet.ui.list.PassListFragment
import com.garvarix.passwallet.ui.list.recycler.ListEvent
import com.garvarix.passwallet.ui.list.recycler.ListState
import com.garvarix.passwallet.ui.main.dialog.ScanDeviceDialogFragment
import com.garvarix.passwallet.ui.main.menu.MenuAction
import com.garvarix.passwallet.ui.main.menu.ProgressView
import com.garvarix.passwallet.ui.main.menu.SideMenuView
import com.garvarix.passwallet.ui.settings.SettingsActivity
import com.garvarix.passwallet.ui.views.DeactivatableViewPager
import com.garvarix.passwallet.utils.allGranted
import com.garvarix.passwallet.utils.isValidUrl
import com.garvarix.passwallet.utils.requestPermissionsThen
import com.garvarix.passwallet.utils.setVisible
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import scan.ScanData

/**
 * The main screen: the live list, the archive and the map as pages, the side menu,
 * the import progress bar, and the imports started from here (file, barcode, device, Gmail).
 */
class MainActivity : BaseActivity() {

    /**
     * Ordinals double as pager positions: LIVE_PASSES_PAGE is 0, ARCHIVED_PASSES_PAGE is 1 and
     * MAP_PAGE is 2, in the same order as pageFactories, and onPageSelected maps a position back
     * through values(). SETTINGS_PAGE has ordinal 3, past the pager's three positions, so it never
     * stands for a page.
     */
    enum class Pages {
        LIVE_PASSES_PAGE,
        ARCHIVED_PASSES_PAGE,
        MAP_PAGE,
        SETTINGS_PAGE
    }

    /**
     * Scan data waiting to be handed to the repository by startStorageScan. It is cleared there,
     * when the storage permission is denied, and when a Gmail sign-in comes back without
     * RESULT_OK.
     */
    var pendingImport: ScanData? = null
    /**
     * Backs the "keep" checkbox in updateEligibility's dialog. It starts as true, and the checkbox
     * callback writes each change back here, so the next dialog opens with the last choice.
     */
    var eligibilityChecked = true

    /**
     * Both repositories may be null. Every use goes through ?., so subscriptions and calls are
     * skipped when no repository exists.
     */
    private val passRepository by lazy(PassRepositoryProvider)
    private val importRepository by lazy(ImportRepositoryProvider)

    /**
     * The views are found lazily on first access, so they must not be touched before
     * setContentView in onCreate. If the layout lacks an id, !! throws at that point.
     */
    private val drawerLayout by lazy { findViewById<DrawerLayout>(R.id.drawer_layout)!! }
    private val sideMenuView by lazy { findViewById<SideMenuView>(R.id.side_menu)!! }
    private val pager by lazy { findViewById<DeactivatableViewPager>(R.id.main_pager)!! }
    private val progressView by lazy { findViewById<ProgressView>(R.id.progress_view)!! }
    private val emptyView by lazy { findViewById<View>(R.id.empty_view)!! }
    private val menuToggle by lazy { findViewById<View>(R.id.menu_toggle)!! }

    /**
     * Built lazily from the application context rather than the activity, the first time scanGmail
     * or a sign-in result needs it.
     */
    private val gmail by lazy { GmailManager(applicationContext) }
    /**
     * Attached in onCreate with the callback that shows or hides "remove ads", and released in
     * onDestroy.
     */
    private val purchaseController = AdRemovalController()
    private val disposables = CompositeDisposable()

    /**
     * The index is the pager position. The list size sets both the adapter's count and the
     * offscreen page limit.
     */
    private val pageFactories: List<() -> BaseFragment> =
        listOf(PassListTabFactory, SecondPassListTabFactory, MapTabFactory)
    /**
     * One entry per page, at the same index as pageFactories. The live and map entries share list
     * id 1 and differ only in locationOnly.
     */
    private val pageData = listOf(
        TrackedData(1),
        TrackedData(2),
        TrackedData(1, locationOnly = true)
    )

    /**
     * Last emptiness reported for the list. It only takes effect while the live page is showing,
     * as decided in updateEmptyView.
     */
    private var listEmpty = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // setContentView has to come before the setup calls, because they resolve the lazy views.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setupSideMenu()
        setupPager()

        // The callback covers later purchase changes. The next line sets the current state
        // straight away, so the menu is correct before any callback arrives.
        purchaseController.attach(this) { purchased -> sideMenuView.setRemoveAdsVisible(!purchased) }
        sideMenuView.setRemoveAdsVisible(!purchaseController.isPurchased)

        // The cast in subscribe relies on PassItemFilter letting only ListState values through;
        // any other type would throw ClassCastException there.
        RxBus.publisher
            .filter(PassItemFilter)
            .map(IdentityMapper)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onListState(it as ListState) }
            .addTo(disposables)

        RxBus.listen<ListEvent>()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onListEvent(it) }
            .addTo(disposables)

        // Menu state from the repository is applied on the main thread. Nothing is subscribed when
        // there is no repository.
        passRepository?.menuState
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe { sideMenuView.applyMenuState(it) }
            ?.addTo(disposables)

        markLaunched()

        // take(1) runs onUnlocked only for the first value that passes BooleanIdentity, and later
        // lock changes are ignored. savedInstanceState == null marks a fresh start, so an activity
        // recreated from saved state does not handle its launch intent again.
        getLockObservable()
            .filter(BooleanIdentity)
            .take(1)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe { onUnlocked(savedInstanceState == null) }
            .addTo(disposables)

        // These are exclusive branches: while storage is low, the dialog shows and the
        // private-folder migration is not started in this launch.
        if (PassWalletApplication.instance.isLowStorage) {
            ConfirmDialogFragment.Builder(this)
                .setTitle(R.string.low_storage_title)
                .setContent(R.string.low_storage_message)
                .setPositiveText(android.R.string.ok)
                .setPositiveListener(DialogDismissAction(true, this))
                .show(supportFragmentManager)
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
            Settings.getInstance().getStorageMigration() == Settings.StorageMigration.NONE
        ) {
            // Shared storage is out of reach from Android 11: passes move to the app's private folder
            PassMigrationV2.performMigration(this, Settings.StorageMigration.TO_PRIVATE, EmptyMigrationAction)
        }
    }

    /**
     * Runs once per activity instance, after the lock observable has let a value through.
     */
    private fun onUnlocked(firstStart: Boolean) {
        // The repository reports through this callback whether the list is empty; that value goes
        // into setListEmpty.
        passRepository?.setReadyCallback { empty -> setListEmpty(empty) }
        // Eligibility is checked only when the application reports that its repositories exist.
        if (PassWalletApplication.instance.hasRepositories) {
            PassWalletApplication.instance.eligibilityManager.checkAndShow(EligibilityResultListener(this))
        }
        if (firstStart) {
            handleIntent(intent)
        }
    }

    /**
     * Unlike the launch intent, a new intent is handled at once, without waiting for the lock
     * observable.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the one that first
        // started the activity.
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onStart() {
        super.onStart()
        // The progress view is subscribed only while the activity is visible, between onStart and
        // onStop.
        progressView.subscribe()
    }

    override fun onStop() {
        progressView.unsubscribe()
        super.onStop()
    }

    override fun onDestroy() {
        // clear disposes every subscription made in onCreate and in importBoardingPass, including
        // the bus and lock ones, so no callback reaches a destroyed activity.
        disposables.clear()
        purchaseController.release()
        super.onDestroy()
    }

    override fun getSnackbarView(): View? = menuToggle

    override fun getMenuToggleView(): View? = menuToggle

    override fun getPurchaseInfo(): AdRemovalController = purchaseController

    private fun setupPager() {
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getCount(): Int = pageFactories.size

            // The adapter calls getItem only when it has no fragment for that position. Each new
            // page gets the TrackedData at its index, which pageFragment later matches on.
            override fun getItem(position: Int): Fragment =
                pageFactories[position].invoke().also { it.trackedData = pageData[position] }
        }
        // every page keeps its view while it lives: the pages look their views up once (bindView)
        pager.offscreenPageLimit = pageFactories.size - 1
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Positions 0 to 2 map to the first three Pages entries.
                sideMenuView.selectPage(Pages.values()[position])
                // Only the live page can show the empty view, so every page change re-evaluates
                // it.
                updateEmptyView()
                // The selected page is told its own tracked data again. Nothing is sent if
                // pageFragment has not found the fragment yet.
                pageFragment(position)?.let { page ->
                    page.trackedData?.let { page.onTrackedDataChanged(it) }
                }
            }
        })
    }

    /**
     * Searches every fragment in the activity's manager for the page whose trackedData equals
     * pageData[position]. For example, position 0 looks for the fragment holding TrackedData(1).
     * It returns null before the adapter has created that page.
     */
    private fun pageFragment(position: Int): BaseFragment? =
        supportFragmentManager.fragments
            .filterIsInstance<BaseFragment>()
            .firstOrNull { it.trackedData == pageData[position] }

    private fun setupSideMenu() {
        // Page actions only move the pager; its page listener then updates the menu selection and
        // the empty view. The other actions open screens, links or the purchase flow, and the
        // drawer is closed after any action.
        sideMenuView.onMenuItemClicked = { action ->
            when (action) {
                is MenuAction.LiveSelected -> pager.currentItem = Pages.LIVE_PASSES_PAGE.ordinal
                is MenuAction.ArchiveSelected -> pager.currentItem = Pages.ARCHIVED_PASSES_PAGE.ordinal
                is MenuAction.MapSelected -> pager.currentItem = Pages.MAP_PAGE.ordinal
                MenuAction.SettingsClicked -> startActivity(SettingsActivity.createIntent(this))
                MenuAction.RemoveAdsClicked -> purchaseController.startPurchase()
                MenuAction.RateClicked -> openUrl(PassWalletApplication.getStoreUrl())
                MenuAction.ShareClicked -> shareApp()
                MenuAction.PrivacyClicked -> openUrl(getString(R.string.privacy_url))
                MenuAction.VersionClicked -> sendFeedback()
            }
            closeDrawerIfOpen()
        }
    }

    fun openSideMenu() {
        drawerLayout.openDrawer(GravityCompat.START)
    }

    /**
     * Returns true only when it actually closed the drawer, so a caller can tell whether the
     * action was used up.
     */
    fun closeDrawerIfOpen(): Boolean {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return true
        }
        return false
    }

    /**
     * Loading does not change listEmpty: the empty view is hidden while loading and recomputed
     * from listEmpty when loading stops.
     */
    private fun onListState(state: ListState) {
        when (state) {
            is ListState.Empty -> setListEmpty(true)
            is ListState.Selected -> setListEmpty(false)
            is ListState.Loading -> if (state.isLoading) emptyView.setVisible(false) else updateEmptyView()
        }
    }

    /**
     * The pager is disabled while a pass's details are shown and enabled again when they are
     * hidden. Other events are ignored here.
     */
    private fun onListEvent(event: ListEvent) {
        when (event) {
            is ListEvent.EmptyChanged -> setListEmpty(event.isEmpty)
            ListEvent.DetailsShown -> pager.isEnabled = false
            ListEvent.DetailsHidden -> pager.isEnabled = true
            else -> {}
        }
    }

    private fun setListEmpty(empty: Boolean) {
        listEmpty = empty
        updateEmptyView()
    }

    /**
     * The empty view shows only when the list is empty and page 0 is selected. For example, with
     * listEmpty true and the archive page (1) selected it stays hidden, and it appears once the
     * live page is selected again.
     */
    private fun updateEmptyView() {
        emptyView.setVisible(listEmpty && pager.currentItem == Pages.LIVE_PASSES_PAGE.ordinal)
    }

    // A pass opened from a file manager, a mail or a browser
    private fun handleIntent(intent: Intent?) {
        // An ACTION_VIEW intent is taken as a pass to import, and any extras on it are ignored. It
        // returns even when the intent carries no data.
        intent ?: return
        if (intent.action == Intent.ACTION_VIEW) {
            intent.data?.let { importPass(it) }
            return
        }
        // A notification link and a pass id in the same intent are both acted on: the link opens
        // first, then the pass. The default 0 is never used, because hasExtra is checked first.
        intent.getStringExtra(KEY_NOTIFICATION_LINK)?.let { openUrl(it) }
        if (intent.hasExtra(KEY_PASS_ID)) {
            openPass(intent.getIntExtra(KEY_PASS_ID, 0), intent.getBooleanExtra(KEY_OPEN_ANIMATED, false))
        }
    }

    /**
     * Switches to the live page first, so the pass opens on the page that holds it. If that page's
     * fragment is not found, nothing else happens.
     */
    private fun openPass(passId: Int, animated: Boolean) {
        pager.currentItem = Pages.LIVE_PASSES_PAGE.ordinal
        val page = pageFragment(Pages.LIVE_PASSES_PAGE.ordinal) as? PassListFragment ?: return
        // Once the list's listeners are attached, the open request goes out on the bus. Before
        // that, the id and animation flag are stored on the fragment for it to use later.
        if (page.listenersAttached) {
            RxBus.post(ListEvent.OpenPass(passId, animated))
        } else {
            page.setOpenPassAnimated(animated)
            page.setPendingOpenPassId(passId)
        }
    }

    /**
     * Tapped files default to the TAP source; a link read from a barcode passes BARCODE_LINK.
     */
    private fun importPass(uri: Uri, source: Analytics.PassSource = Analytics.PassSource.TAP) {
        val listener = object : PassWalletImportListener {
            override fun onPassLoaded(pass: SdkPass, loadType: PassLoadType) {
                Analytics.logPassAdded(pass.pass, source)
                // runOnUiThread runs the UI work at once when already on the main thread and posts
                // it otherwise. The pass is opened by its typeCode.
                runOnUiThread { openPass(pass.typeCode, false) }
            }

            override fun onError(result: ImportResult) {
                runOnUiThread { showErrorAlert(R.string.import_failed) }
            }

            // Progress reports are not shown from here.
            override fun onProgress(percentage: Int) {}
        }
        PassWalletSdk.getInstance().importPass(uri.toString(), listener)
    }

    /**
     * The pass is created through the import repository, and its result is handled on the main
     * thread. Nothing happens when there is no import repository. The subscription joins
     * disposables, so it is dropped when the activity is destroyed.
     */
    private fun importBoardingPass(boardingPass: BoardingPass) {
        importRepository?.createBoardingPassObservable(boardingPass)
            ?.observeOn(AndroidSchedulers.mainThread())
            ?.subscribe({ pass ->
                Analytics.logPassAdded(pass.pass, Analytics.PassSource.BARCODE_BOARDING)
                openPass(pass.typeCode, false)
            }, { showErrorAlert(R.string.import_failed) })
            ?.addTo(disposables)
    }

    /**
     * The callback is set before sign-in starts. A sign-in result without RESULT_OK clears it
     * again in onActivityResult, along with pendingImport.
     */
    fun scanGmail() {
        gmail.setSignInCallback(GmailScanHandler(gmail, this))
        gmail.startSignIn(this)
    }

    fun startConstructor() {
        // When this request returns, the repository is refreshed whatever the result code is, so a
        // cancelled constructor refreshes too.
        startActivityForResult(ConstructorActivity.createIntent(this, null, null), CONSTRUCTOR_REQUEST)
    }

    fun scanCode() {
        // When the grant comes back through onRequestPermissionsResult with CAMERA_PERMISSION, a
        // new ScanCodeAction runs.
        requestPermissionsThen(this, this, arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION, ScanCodeAction(this))
    }

    fun startStorageScan() {
        // The pending data goes to the repository at most once; clearing it afterwards makes a
        // second call do nothing.
        pendingImport?.let { passRepository?.onScanResult(it) }
        pendingImport = null
    }

    fun showScanDeviceDialog() {
        val dialog = ScanDeviceDialogFragment()
        dialog.setOnScanListener(ScanDeviceTypeHandler(dialog, this))
        // The tag lets the fragment manager find this dialog again.
        dialog.show(supportFragmentManager, "ScanDeviceDialogFragment")
    }

    fun updateEligibility(show: Boolean) {
        val builder = ConfirmDialogFragment.Builder(this)
            .setTitle(R.string.eligibility_alert_title)
            .setContent(R.string.eligibility_alert_message)
            .setPositiveText(android.R.string.ok)
            .setPositiveListener(EligibilityAcceptListener(this))
        // The checkbox appears only when show is true. It starts from eligibilityChecked and
        // writes each change back to it.
        if (show) {
            builder.setCheckbox(R.string.eligibility_alert_keep, eligibilityChecked) { eligibilityChecked = it }
        }
        builder.show(supportFragmentManager)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Both scan request codes share one path. A cancelled scan or a missing result intent
            // is ignored.
            SCAN_CODE_REQUEST, SCAN_PDF_REQUEST -> if (resultCode == RESULT_OK && data != null) {
                onScanResult(ScanFragment.getResult(data))
            }
            GMAIL_SIGN_IN_REQUEST -> if (resultCode == RESULT_OK) {
                gmail.handleSignInResult(this, data)
            } else {
                gmail.setSignInCallback(null)
                pendingImport = null
            }
            CONSTRUCTOR_REQUEST -> passRepository?.onRefresh()
        }
    }

    /**
     * The branches are tried in order, so a value with an http or https scheme is treated as a
     * link even if it would also parse as a boarding pass.
     */
    private fun onScanResult(result: ScanResult) {
        when (result) {
            is ScanResult.Success -> {
                val value = result.value.trim()
                val uri = Uri.parse(value)
                // The scheme test ignores case, so "HTTPS" counts. Plain text with no scheme gives
                // a null scheme, which matches neither, so isLink is false.
                val isLink = uri.scheme.equals("http", true) || uri.scheme.equals("https", true)
                // The boarding pass is parsed from the untrimmed value, while the link check uses
                // the trimmed one.
                val boardingPass = BoardingPass.fromBarcodeData(BarcodeEncoder(result.value, result.format))
                when {
                    isLink && value.isValidUrl() -> {
                        Analytics.logBarcodeScanResult(result.format, Analytics.BarcodeType.LINK)
                        importPass(uri, Analytics.PassSource.BARCODE_LINK)
                    }
                    // This branch is reached by an http(s) value that fails isValidUrl.
                    isLink -> {
                        Analytics.logBarcodeScanResult(result.format, Analytics.BarcodeType.BAD_LINK)
                        showErrorAlert(R.string.scan_bad_link)
                    }
                    boardingPass != null -> {
                        Analytics.logBarcodeScanResult(result.format, Analytics.BarcodeType.BOARDING)
                        importBoardingPass(boardingPass)
                    }
                    else -> {
                        Analytics.logBarcodeScanResult(result.format, Analytics.BarcodeType.OTHER)
                        // Anything not recognised opens the create screen, with the whole scan
                        // result passed as an extra.
                        startActivity(Intent(this, CreatePassActivity::class.java).putExtra(CreatePassActivity.ARG_SOURCE_DATA, result))
                    }
                }
            }
            ScanResult.NoCamera -> showErrorAlert(R.string.scan_no_camera)
            ScanResult.NoCameraPermission -> showErrorAlert(R.string.scan_no_camera_permission)
            ScanResult.NoVisionApi -> showErrorAlert(R.string.scan_no_vision_api)
            ScanResult.NoVisionApiLowStorage -> showErrorAlert(R.string.scan_no_vision_api_low_storage)
            is ScanResult.NoGoogleApi -> showErrorAlert(R.string.scan_no_google_api)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // On any denial, a storage request drops pendingImport and a camera request simply stops.
        // When every permission is granted, the action for that request runs again.
        if (!allGranted(grantResults)) {
            if (requestCode == STORAGE_PERMISSION) pendingImport = null
            return
        }
        when (requestCode) {
            STORAGE_PERMISSION -> ScanDeviceConfirmAction(this).invoke()
            CAMERA_PERMISSION -> ScanCodeAction(this).invoke()
        }
    }

    private fun openUrl(url: String) {
        try {
            // Uri.parse does not validate the text. When no app can handle the URI, startActivity
            // throws ActivityNotFoundException, and an alert is shown instead.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: android.content.ActivityNotFoundException) {
            showErrorAlert(R.string.no_app_for_link)
        }
    }

    private fun shareApp() {
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, PassWalletApplication.getStoreUrl()))
        // The chooser always lets the user pick the app to share with.
        startActivity(Intent.createChooser(intent, getString(R.string.side_menu_share)))
    }

    private fun sendFeedback() {
        // If the package lookup fails, the version falls back to an empty string and the subject
        // is still sent.
        val version = try {
            packageManager.getPackageInfo(packageName, 0).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            ""
        }
        // ACTION_SENDTO with a mailto URI is handled only by email apps; when none is installed,
        // the same alert as openUrl is shown.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_email)))
            .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_subject, version))
        try {
            startActivity(intent)
        } catch (e: android.content.ActivityNotFoundException) {
            showErrorAlert(R.string.no_app_for_link)
        }
    }

    companion object {
        private const val KEY_PASS_ID = "pass_id"
        private const val KEY_OPEN_ANIMATED = "open_animated"
        private const val KEY_NOTIFICATION_LINK = "notification_link"

        /**
         * Permission codes and activity request codes arrive through separate callbacks, and
         * within each callback the codes are distinct.
         */
        private const val CAMERA_PERMISSION = 1
        private const val STORAGE_PERMISSION = 3
        private const val SCAN_CODE_REQUEST = 457
        private const val SCAN_PDF_REQUEST = 467
        private const val CONSTRUCTOR_REQUEST = 1023
        private const val GMAIL_SIGN_IN_REQUEST = 7247

        /**
         * A null passId leaves out KEY_PASS_ID, so handleIntent opens no pass. KEY_OPEN_ANIMATED
         * is always set, and the link extra is added only when it is non-null.
         */
        fun createIntent(
            context: Context,
            passId: Int?,
            openAnimated: Boolean = false,
            notificationLink: String? = null
        ): Intent = Intent(context, MainActivity::class.java).apply {
            passId?.let { putExtra(KEY_PASS_ID, it) }
            putExtra(KEY_OPEN_ANIMATED, openAnimated)
            notificationLink?.let { putExtra(KEY_NOTIFICATION_LINK, it) }
        }

        // Opened from a home-screen widget: a task of its own
        fun createPassIntent(context: Context, passId: Int, openAnimated: Boolean): Intent =
            createIntent(context, passId, openAnimated)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
    }
}
