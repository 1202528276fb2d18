/*
 * Sets up the whole app when the process starts. onCreate prepares analytics, crash reporting, the
 * Rx error handler, fonts, the downloader thread pool and the push settings, then creates the pass
 * SDK on private or external storage depending on the stored migration state. It then calls
 * triggerInit, which runs initializeApp at most once (guarded by initStarted) to wire listeners,
 * controllers and services on the main thread. Separately, scheduleInit posts
 * startBackgroundTasks, which runs one BackgroundTask per process (guarded by backgroundInitDone)
 * to load passes, add sync sources and start the encryption service. Repositories are built only
 * when at least 100 MB is free and an SDK instance exists, so the lateinit repositories can stay
 * unset.
 */
package com.garvarix.passwallet

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.graphics.Point
import android.os.DeadObjectException
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.view.Display
import android.view.Surface
import android.view.WindowManager
import uk.co.obvetia.ravlib.platform.ui.AppContext
import app.autoimport.AutoImportEngine
import beacon.BeaconTracker
import app.canvas.BackgroundTask
import app.canvas.PassHelper
import files.BaseFile
import app.logging.CrashReporter
import app.crypto.EncryptionEngine
import app.download.PlatformDownloader
import features.AppFeatures
import app.text.LocalFile
import app.geofence.GeofenceManager
import com.garvarix.passwallet.sdk.listeners.ImageCallback
import app.drive.DropboxSource
import app.drive.GoogleDriveSync
import app.widget.GeofenceUpdater
import logging.Logger
import migration.DataMigration
import app.sync.SyncEngine
import update.EventSink
import app.result.UpdateResultCollector
import com.garvarix.passwallet.api.ApiClient
import com.garvarix.passwallet.api.ApiFactory
import com.garvarix.passwallet.common.PassSection
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.data.db.AppDatabase
import com.garvarix.passwallet.encrypt.EncryptionService
import com.garvarix.passwallet.data.panorama.PanoramaRepository
import com.garvarix.passwallet.data.partners.EligibilityManager
import com.garvarix.passwallet.data.partners.PartnersRepository
import com.garvarix.passwallet.data.partners.SeatmapManager
import com.garvarix.passwallet.data.pass.AssociatedAppsFinder
import com.garvarix.passwallet.data.pass.ImportPassRepository
import com.garvarix.passwallet.data.pass.MapRepository
import com.garvarix.passwallet.data.pass.PassRepository
import com.garvarix.passwallet.glide.AppGlideModule
import com.garvarix.passwallet.notification.local.PassNotificationBase
import com.garvarix.passwallet.notification.remote.PushEngine
import com.garvarix.passwallet.notification.remote.PushSubscription
import com.garvarix.passwallet.sdk.PassWalletManager
import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.utils.hasPermission
import com.garvarix.passwallet.widget.NearestPassService
import com.amplitude.api.Amplitude
import com.google.android.gms.common.GooglePlayServicesUtil
import com.google.firebase.analytics.FirebaseAnalytics
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.reactivex.plugins.RxJavaPlugins
import java.io.File
import java.util.concurrent.Executors

/**
 * Implements ImageCallback because initializeApp registers this object as an image listener on the
 * SDK store.
 */
class PassWalletApplication : Application(), ImageCallback {

    /**
     * Read only inside the background task: when true it sets up cloud messaging and push
     * registrations, and when false it resets the setup state in Settings.
     */
    var setupComplete = false
    /**
     * Overwritten by every checkLowStorage call, so isLowStorage reports the most recent check.
     */
    private var lowStorage = false
    private var initStarted = false
    private var backgroundInitDone = false

    /**
     * Created on the first background run and added as a listener on AutoImportEngine; the null
     * check keeps it from being added twice.
     */
    private var eventSink: EventSink? = null
    /**
     * Whether this is null also drives hasRepositories, so assigning it marks all repositories as
     * built.
     */
    var passRepository: PassRepository? = null
        private set
    var importPassRepository: ImportPassRepository? = null
        private set
    /**
     * The lateinit repositories are assigned only in initRepositories after the storage and store
     * checks pass, so reading one before then throws UninitializedPropertyAccessException.
     */
    lateinit var mapRepository: MapRepository
    lateinit var panoramaRepository: PanoramaRepository
    lateinit var partnersRepository: PartnersRepository
    lateinit var eligibilityManager: EligibilityManager
    lateinit var seatmapManager: SeatmapManager
    /**
     * Attached to the store only once, when it is still null inside initializeApp.
     */
    private var sessionCallback: UpdateResultCollector? = null

    val isInitStarted: Boolean
        get() = initStarted

    override fun onCreate() {
        super.onCreate()
        instance = this
        AppContext.init(instance.applicationContext)
        // The handler runs on the main looper, and scheduleInit later uses it to post
        // startBackgroundTasks.
        BackgroundTask.setHandler(Handler(Looper.getMainLooper()))
        initFirebase()
        CrashReporter.log("Application onCreate")
        initRxErrorHandler()
        initAmplitude()
        initCalligraphy()
        LocalFile.appName = "PassWallet"
        LocalFile.debug = false
        // At most five downloads run at the same time; more are queued by the fixed pool.
        PlatformDownloader.setExecutor(Executors.newFixedThreadPool(5))
        initPushEngine()

        // The SDK receives the shorter and longer screen sides, so a 1920x1080 display gives min
        // 1080 and max 1920 in either orientation.
        val point = screenSize
        val min = Math.min(point.x, point.y)
        val max = Math.max(point.x, point.y)
        if (Settings.getInstance().isFirstRun() && Settings.getInstance().getStorageMigration() == Settings.StorageMigration.NONE) {
            Settings.getInstance().setStorageMigration(Settings.StorageMigration.TO_PRIVATE)
        }
        if (Settings.getInstance().getStorageMigration() == Settings.StorageMigration.TO_PRIVATE) {
            PassWalletSdk.createWithPrivateStorage(applicationContext, ".*", min, max, filesDirPath)
        } else {
            PassWalletSdk.create(applicationContext, ".*", min, max, externalApplicationFolder, filesDirPath)
        }
        migrateSettingsIfNeeded()
        if (AppFeatures.isPlayServicesAvailable()) {
            GeofenceManager.setMinAccuracy(0.8f)
            GeofenceManager.setEnabled(true)
        }
        EncryptionService.initialize()
        // Runs initializeApp on the main thread. initRepositories is already called from there, so
        // the call on the next line returns early if passRepository is set or storage is low.
        triggerInit()
        initRepositories()
    }

    /**
     * Calls getInstance first when hasInstance reports no SDK, then posts the background startup
     * to the main-thread handler.
     */
    fun scheduleInit() {
        if (!PassWalletSdk.hasInstance()) {
            PassWalletSdk.getInstance()
        }
        BackgroundTask.postToHandler { startBackgroundTasks() }
    }

    private fun initializeApp() {
        // The flag is set before any work starts, so a second call during or after setup does
        // nothing, even if a later step failed.
        if (!initStarted) {
            initStarted = true
            initRepositories()
            configureFlags()
            if (PushEngine.isEnabled()) {
                Settings.getInstance().setPushEnabled(true)
            }
            PassWalletManager.ensureStarted()

            // The result collector and the image listener are attached together, and only once.
            if (sessionCallback == null) {
                val store = PassWalletSdk.getInstance()
                sessionCallback = UpdateResultCollector()
                store?.setUpdateResultCollector(sessionCallback)
                store?.addImageListener(this)
            }

            PassbookController.getInstance().initialise()
            // Runs after PassbookController.initialise because the migration resets that
            // controller.
            migrateDataIfNeeded()
            PassHelper.setPassListenerB(SyncEngine.getInstance())
            PassHelper.setStoreListener(
                PushEngine.getInstance(buildApiClient(applicationContext, true))
            )
            PassHelper.setPassListenerA(AutoImportEngine.getInstance())
            PlatformDownloader.setVerifyMode(3)
            PlatformDownloader.setUserAgent("PassWallet/Android")
            // Clears the external temp folder on every startup, so nothing kept there survives a
            // restart.
            cleanTempFolder()
            // The geofence updater is started only when Play Services is available and fine
            // location has already been granted; otherwise this step is skipped with no retry
            // here.
            if (AppFeatures.isPlayServicesAvailable() && hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
                GeofenceUpdater.getInstance().initialise()
            }
            NearestPassService.setNotificationEnabled(Settings.getInstance().isShowNearestPass())
            NearestPassService.startRefreshThread()
            BeaconTracker.start()
            PassNotificationBase.createNotificationChannel()
        }
    }

    private fun startBackgroundTasks() {
        // Runs at most once per process, however often scheduleInit is called.
        if (!backgroundInitDone) {
            backgroundInitDone = true
            object : BackgroundTask() {
                override fun onPostExecute(result: Any?) {}

                override fun onPreExecute() {}

                override fun run(): Any? {
                    try {
                        AssociatedAppsFinder.initialize(instance)
                        val store = PassWalletSdk.getInstance()
                        store?.loadPasses(true, true)
                        configureControllers(this@PassWalletApplication)
                        // initRepositories may have skipped creating the repositories, because of
                        // low storage or a missing store, so the refresh is guarded.
                        if (this@PassWalletApplication::partnersRepository.isInitialized) {
                            partnersRepository.refresh()
                        }
                        if (eventSink == null) {
                            eventSink = EventSink()
                            AutoImportEngine.getInstance().addListener(eventSink)
                        }
                        EncryptionEngine.getInstance().start()
                        // The service receives 1 in the encryption extra when data encryption is
                        // enabled and 2 when it is not.
                        val service = Intent(AppContext.get(), EncryptionService::class.java)
                        if (Settings.getInstance().isEncryptData()) {
                            service.putExtra("encryption", 1)
                        } else {
                            service.putExtra("encryption", 2)
                        }
                        AppContext.get().startService(service)

                        if (setupComplete) {
                            val engine = PushEngine.getInstance(buildApiClient(applicationContext, true))
                            engine?.setupCloudMessaging()
                            store?.updatePushRegistrations()
                        } else {
                            Settings.getInstance().resetSetupState()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return null
                }
            }.execute()
        }
    }

    private fun initAmplitude() {
        Amplitude.getInstance()
            .initialize(this, getString(R.string.amplitude_key))
            .enableForegroundTracking(this)
    }

    private fun initCalligraphy() {
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath("fonts/roboto_regular.ttf")
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
    }

    // Low storage means less than 100 MB free on the external files volume, or the internal one when it is unavailable
    private fun checkLowStorage(): Boolean {
        val externalDir = getExternalFilesDir(null)
        val statFs = StatFs((externalDir ?: filesDir).path)
        // The block size is multiplied by the available block count before the integer division,
        // so 4096-byte blocks times 25600 blocks gives 104857600 bytes, which is 100 MB and not
        // low.
        val freeMegs = statFs.blockSizeLong * statFs.availableBlocksLong / 1048576
        lowStorage = freeMegs < 100
        return lowStorage
    }

    private fun migrateDataIfNeeded() {
        val freshInstall = Settings.getInstance().isFirstRun()
        val migrationVersion = Settings.getInstance().getMigrationVersion()
        // Runs only for existing installs still at version 0. Storing the current version
        // afterwards means it never repeats, and fresh installs skip it entirely.
        if (!freshInstall && migrationVersion == 0) {
            DataMigration().migrate()
            PassbookController.getInstance().reset()
            AppGlideModule.clearCache(this)
            Settings.getInstance().setMigrationVersion(DataMigration.currentVersion())
        }
    }

    private fun initFirebase() {
        val instance = FirebaseAnalytics.getInstance(this)
        instance.setAnalyticsCollectionEnabled(true)
    }

    private fun initRepositories() {
        // Low storage leaves every repository unset, and hasRepositories stays false.
        if (checkLowStorage()) {
            return
        }

        val store = PassWalletSdk.getInstance()
        val sharedPrefPassImport = getSharedPreferences(
            "PassImportActBase.dat", Context.MODE_PRIVATE
        )

        // Needs an SDK instance. The hasRepositories check stops a repeated call from replacing
        // repositories that are already built.
        if (store != null && !hasRepositories) {

            val db = AppDatabase.getInstance(this)

            passRepository = PassRepository(this, store)
            importPassRepository = ImportPassRepository(this, store, sharedPrefPassImport)
            mapRepository = MapRepository()
            val apiClient = buildApiClient(this)
            panoramaRepository = PanoramaRepository(this, apiClient, db)
            panoramaRepository.load()
            partnersRepository = PartnersRepository(apiClient, db)
            partnersRepository.load()
            eligibilityManager = EligibilityManager(apiClient)
            seatmapManager = SeatmapManager(apiClient)
        }
    }

    private fun initRxErrorHandler() {
        RxJavaPlugins.setErrorHandler { throwable ->
            CrashReporter.report(throwable)
            throwable.printStackTrace()
        }
    }

    /**
     * Only an explicit false selects apiUrl, so both true and null use notificationsUrl. Either
     * base gets exactly one trailing slash: a base ending in api becomes api/, and one ending in
     * api/ stays unchanged.
     */
    fun buildApiClient(context: Context, notifications: Boolean? = false): ApiClient {
        val main = Settings.getInstance()
        val baseUrl: String
        if (notifications == false) {
            baseUrl = if (main.apiUrl.endsWith("/")) main.apiUrl
            else main.apiUrl + "/"
        } else {
            baseUrl = if (main.notificationsUrl.endsWith("/")) main.notificationsUrl
            else main.notificationsUrl + "/"
        }
        val retrofit = ApiFactory(context, baseUrl, main).create()
        return ApiClient(retrofit, main)
    }

    val hasRepositories: Boolean
        get() = passRepository != null

    val isLowStorage: Boolean
        get() = lowStorage

    private fun migrateSettingsIfNeeded() {
        var useDropbox: Boolean
        // useDropbox actually holds the Play Services result, and an exception from the check
        // counts as unavailable.
        try {
            useDropbox = isPlayServicesAvailable()
        } catch (e: Exception) {
            e.printStackTrace()
            useDropbox = false
        }

        AppFeatures.setPlayServicesAvailable(useDropbox)
        if (AppFeatures.isPlayServicesAvailable()) {
            GeofenceUpdater.getInstance()
        }
    }

    private fun initPushEngine() {
        // Registers the pass sections and the push notifier. The notifications URL gets the same
        // trailing-slash handling as in buildApiClient.
        PassHelper.setPassSections(
            arrayOf(
                PassSection(1, "passes", ""),
                PassSection(2, "archive", "archive"),
                PassSection(5, "zip", "zip"),
                PassSection(6, "constructor", "constructor")
            )
        )
        val baseUrl = Settings.getInstance().notificationsUrl
        PassHelper.setRemoteNotifier(
            PushSubscription(
                "YOUR_SENDER_ID",
                if (baseUrl.endsWith("/")) Settings.getInstance().notificationsUrl
                else Settings.getInstance().notificationsUrl + "/"
            )
        )
        PassHelper.setDebugEnabled(true)
        AppFeatures.setPlatform(1)
    }

    private fun cleanTempFolder() {
        BaseFile.clearFolder(getTempFolder())
    }

    val externalApplicationFolder: String
        get() = PassHelper.getExternalDir()

    /**
     * Creates the files directory when it is missing and returns its absolute path.
     */
    val filesDirPath: String
        get() {
            val filesDir = AppContext.get().filesDir
            File(filesDir.absolutePath).mkdirs()
            return filesDir.absolutePath
        }

    @SuppressWarnings("deprecation")
    private fun getRotation(display: Display): Int {
        return display.rotation
    }

    private val screenSize: Point
        get() {
            val result = Point()
            val context = applicationContext
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val width = display.width
            val height = display.height
            val rotation = getRotation(display)
            // Without a hardware keyboard the sides are ordered so that x is at most y, so
            // 1920x1080 becomes x 1080 and y 1920. With a keyboard, only rotations of 90 or 270
            // degrees swap width and height.
            if (context.resources.configuration.keyboard == Configuration.KEYBOARD_NOKEYS) {
                // Without a hardware keyboard the size is reported in portrait orientation
                if (width <= height) {
                    result.x = width
                    result.y = height
                } else {
                    result.x = height
                    result.y = width
                }
            } else {
                when (rotation) {
                    Surface.ROTATION_0, Surface.ROTATION_180 -> {
                        result.x = width
                        result.y = height
                    }
                    else -> {
                        result.x = height
                        result.y = width
                    }
                }
            }
            return result
        }

    companion object AppHelper {
        private val logTag = AppHelper::class.java.simpleName

        /**
         * Incremented on every activity resume and decremented only while above zero, so it never
         * goes negative.
         */
        private var openCount: Int = 0

        /**
         * Fetched once and then reused. If the fetch fails it stays null, and the next
         * hasInstalledPackage call tries again.
         */
        private var installedPackages: List<PackageInfo>? = null

        lateinit var instance: PassWalletApplication
            private set

        fun onAllClosed() {}

        fun onActivityResumed() {
            openCount = openCount + 1
        }

        fun decrementOpenCount() {
            if (openCount > 0) {
                openCount = openCount - 1
                // onAllClosed runs when the count drops from 1 to 0, and its body is empty.
                if (openCount < 1) {
                    onAllClosed()
                }
            }
        }

        fun getStoreUrl(): String =
            "https://play.google.com/store/apps/details?id=${AppContext.get().packageName}"

        fun getTempFolder(): String = PassHelper.getExternalDir() + "/temp/"

        fun hasPlayStore(): Boolean =
            hasInstalledPackage(arrayOf("com.google.market", "com.android.vending"))

        /**
         * Play Services reports success as 0, so any other status counts as unavailable.
         */
        fun isPlayServicesAvailable(): Boolean =
            GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppContext.get()) == 0

        /**
         * Returns true if any installed package matches any name in the array. The break only
         * leaves the inner loop, so the outer loop scans the rest of the list without changing the
         * result. If the list could not be fetched, the answer is false.
         */
        fun hasInstalledPackage(packages: Array<String>): Boolean {
            var result = false
            if (installedPackages == null) {
                try {
                    installedPackages = AppContext.get().packageManager.getInstalledPackages(0)
                } catch (e: DeadObjectException) {
                    Logger.error(logTag, "DeadObjectException: ${e.message}")
                } catch (e: Exception) {
                    Logger.error(logTag, e.message)
                }
            }
            if (installedPackages != null) {
                for (p in installedPackages!!) {
                    for (packageName in packages) {
                        if (p.packageName == packageName) {
                            result = true
                            break
                        }
                    }
                }
            }
            return result
        }

        /**
         * Always returns true, and needs instance to be set, so it can only run after onCreate has
         * assigned it.
         */
        fun triggerInit(): Boolean {
            instance.initializeApp()
            return true
        }

        fun configureControllers(context: Context) {
            // Google Drive support follows Play Services availability. Each sync source is added
            // only when the supported check and its own isEnabled check both pass.
            AppFeatures.setGoogleDriveSupported(isPlayServicesAvailable())
            val controller = PassbookController.getInstance()
            val dropboxSource = DropboxSource.getInstance()
            val syncEngine = SyncEngine.getInstance()
            if (dropboxSource.isEnabled()) {
                syncEngine.addSource(dropboxSource)
            }
            if (AppFeatures.isGoogleDriveSupported()) {
                val googleDriveSource = GoogleDriveSync.getInstance(context)
                if (googleDriveSource.isEnabled()) {
                    syncEngine.addSource(googleDriveSource)
                }
            }
            controller.setSyncEngine(syncEngine)
            controller.setSyncEnabled(true)
            // a refresh syncs the backup first, then updates the passes
            controller.setForceRefresh(true)
        }

        /**
         * Called from initializeApp, so these flags are set once per process and override any
         * earlier values.
         */
        fun configureFlags() {
            AppFeatures.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
            AppFeatures.setFacebookUrl("https://www.facebook.com/example.page")
            AppFeatures.setTwitterUrl("https://twitter.com/example_page")
            AppFeatures.setCustomUrl("")
            AppFeatures.setTestMode(false)
            AppFeatures.setRatingEnabled(true)
        }
    }

}
