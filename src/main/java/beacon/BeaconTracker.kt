/*
 * Runs beacon detection for stored passes as one process-wide tracker, driven by the SDK store
 * state and a user setting. The companion's start goes through the helper, which checks Bluetooth
 * LE support and the setting. Only when store 1 is enabled and holds a pass with beacons does it
 * bind the single tracker instance to the beacon library. Once the library service connects,
 * location updates begin and monitoring of a wildcard region starts; entering it starts ranging,
 * and each ranged set that differs from the last one is handed, with the last location, to the
 * pass beacon notification. A store listener starts or tears down this chain as passes change, and
 * the shared started flag keeps setup and destroy from running twice.
 */
package beacon

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import uk.co.obvetia.ravlib.platform.ui.AppContext
import com.garvarix.passwallet.sdk.listeners.PassStoreListener
import com.garvarix.passwallet.R
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.notification.local.PassBeaconNotification
import com.garvarix.passwallet.sdk.PassWalletSdk
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.sdk.datatype.PassState
import com.garvarix.passwallet.sdk.datatype.StoreState
import logging.Logger
import org.altbeacon.beacon.Beacon
import org.altbeacon.beacon.BeaconConsumer
import org.altbeacon.beacon.BeaconManager
import org.altbeacon.beacon.BeaconParser
import org.altbeacon.beacon.MonitorNotifier
import org.altbeacon.beacon.RangeNotifier
import org.altbeacon.beacon.Region

// Tracks iBeacons of the stored passes and reports ranged beacons together with the last known location.
class BeaconTracker : BeaconConsumer {

    /**
     * Set by setupBeaconManager and nulled by destroy; every use goes through a safe call, so
     * callbacks arriving after destroy do nothing with it.
     */
    private var beaconManager: BeaconManager? = null
    private var locationManager: LocationManager? = null
    /**
     * Written only by the location listener and sent with every ranging report; it stays null
     * until the first fix arrives, and destroy does not clear it.
     */
    private var lastLocation: Location? = null
    private var locationListener: LocationListener? = null

    /**
     * The last reported ranged set. It is always touched under its own lock because ranging
     * callbacks and region exit both rewrite it. Comparing against it suppresses repeat reports of
     * an unchanged set.
     */
    private val beacons: MutableList<Beacon> = arrayListOf()

    /**
     * This is the RangeNotifier: each ranging cycle's result goes to onBeaconsRanged together with
     * this tracker.
     */
    private val regionListener = RangeNotifier { beacons, region ->
        onBeaconsRanged(this, beacons, region)
    }

    /**
     * This is the MonitorNotifier: entering the wildcard region starts ranging and leaving it
     * stops ranging, so ranging only runs while some beacon is being seen.
     */
    private val rangeListener: MonitorNotifier = object : MonitorNotifier {
        override fun didDetermineStateForRegion(state: Int, region: Region) {
            helper.logBeacon("I have just switched from seeing/not seeing iBeacons: state=$state region=$region")
        }

        override fun didEnterRegion(region: Region) {
            helper.logBeacon("didEnterRegion : region=$region")
            onRegionEntered()
        }

        override fun didExitRegion(region: Region) {
            helper.logBeacon("didExitRegion : region=$region")
            onRegionExited()
        }
    }

    /**
     * Called by the beacon library when unbinding; the connection is forced non-null, so a null
     * argument throws.
     */
    override fun unbindService(connection: ServiceConnection?) {
        val context = AppContext.get()
        context.unbindService(connection!!)
    }

    /**
     * Invoked by the library after bind connects, which is why location updates and notifiers are
     * set up here rather than in setupBeaconManager. The notifiers are added before monitoring
     * starts so the first monitoring callback already has a receiver.
     */
    override fun onBeaconServiceConnect() {
        initLocationListener()
        beaconManager?.addMonitorNotifier(rangeListener)
        beaconManager?.addRangeNotifier(regionListener)
        try {
            // A region with all identifiers null matches every beacon the parsers recognise. The
            // same unique id is reused in every start and stop call so they all refer to one
            // region.
            beaconManager?.startMonitoringBeaconsInRegion(Region(UNIQUE_ID, null, null, null))
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun getApplicationContext(): Context {
        return AppContext.get()
    }

    override fun bindService(intent: Intent?, connection: ServiceConnection?, flags: Int): Boolean {
        // Returns false without calling bindService when either argument is null.
        return intent != null && connection != null && AppContext.get().bindService(intent, connection, flags)
    }

    /**
     * Only API 26 and later need a channel; creating it again with the same id on each setup only
     * updates its name and description.
     */
    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name: CharSequence = "PassWallet iBeacon Channel"// The user visible name of the channel.
            val description = context.getString(R.string.beacon_detection_description)
            val channel = NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW)
            channel.description = description
            channel.enableLights(false)
            channel.enableVibration(false)
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)
        }
    }

    /**
     * Compares under the list lock so a concurrent region exit cannot clear the list in the middle
     * of the comparison.
     */
    private fun isSameBeacons(beacons: Collection<Beacon>): Boolean {
        synchronized(this.beacons) {
            return helper.sameBeacons(this.beacons, beacons)
        }
    }

    /**
     * Reverses setupBeaconManager: it stops monitoring, runs the exit path, removes both notifiers
     * and unbinds. An exception anywhere in that chain skips the remaining steps, including
     * nulling beaconManager, but location updates are still removed afterwards.
     */
    fun destroy() {
        try {
            val region = Region(UNIQUE_ID, null, null, null)
            beaconManager?.stopMonitoringBeaconsInRegion(region)
            // Runs before the notifiers are removed, so ranging stops and an empty set is reported
            // while the tracker is still wired up.
            onRegionExited()
            beaconManager?.removeAllRangeNotifiers()
            beaconManager?.removeAllMonitorNotifiers()
            beaconManager?.unbind(instance)
            beaconManager?.disableForegroundServiceScanning()
            beaconManager = null
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        locationListener?.let { locationListener ->
            locationManager?.removeUpdates(locationListener)
        }
        // Clearing it lets the next onBeaconServiceConnect build and register a fresh listener.
        locationListener = null
        helper.logBeacon("onDestroy")
    }

    private fun initLocationListener() {
        // The listener is created and registered once per start.
        if (locationListener == null) {
            locationListener = object : LocationListener {
                override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {}
                override fun onProviderEnabled(provider: String) {
                    helper.logBeacon("onProviderEnabled $provider")
                }

                override fun onProviderDisabled(provider: String) {
                    helper.logBeacon("onProviderDisabled $provider")
                }

                override fun onLocationChanged(location: Location) {
                    lastLocation = location
                }
            }
            val context = AppContext.get()
            locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            val providers = locationManager?.getProviders(true)
            // Updates are only requested when at least one enabled provider exists. With neither
            // location permission granted, the method returns before the start log, and the
            // listener is left created but unregistered.
            if (providers != null && providers.isNotEmpty()) {
                if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(
                        AppContext.get(),
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) != PackageManager.PERMISSION_GRANTED
                ) {
                    // TODO: Consider calling
                    //    Activity#requestPermissions
                    // here to request the missing permissions, and then overriding
                    //   public void onRequestPermissionsResult(int requestCode, String[] permissions,
                    //                                          int[] grantResults)
                    // to handle the case where the user grants the permission. See the documentation
                    // for Activity#requestPermissions for more details.
                    return
                }
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    // Updates come at most every 60000 ms and only after 10 m of movement. Network
                    // and passive providers can both be registered with this one listener, and
                    // each writes lastLocation.
                    locationManager?.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10F, locationListener!!)
                }
                if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager?.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 10F, locationListener!!)
                }
            }
        }
        helper.logBeacon("BeaconService runInit()-")
    }

    private fun setupBeaconManager() {
        val context = AppContext.get()
        createNotificationChannel(context)

        val contentText = context.getString(R.string.beacon_detection_description)
        val builder = NotificationCompat.Builder(context, CHANNEL_ID).setContentTitle(context.getString(R.string.beacon_detection_title)).setSmallIcon(R.drawable.ic_ibeacon_servicenotif).setContentText(contentText)
        val notification = builder.build()
        // The library manager is an application-wide singleton, so repeated setups reconfigure the
        // same object.
        beaconManager = BeaconManager.getInstanceForApplication(AppContext.get())
        beaconManager?.let { manager ->
            manager.setBackgroundMode(true)

            // Each cycle scans for 2000 ms and then waits 10000 ms, in both modes, so ranged
            // results arrive roughly once per 12 s cycle.
            manager.setForegroundScanPeriod(2000)
            manager.setBackgroundScanPeriod(2000)

            manager.setForegroundBetweenScanPeriod(10000)
            manager.setBackgroundBetweenScanPeriod(10000)

            // Region state is not restored across restarts, so the region's state is determined
            // afresh.
            manager.setRegionStatePersistenceEnabled(false)

            // Enables foreground scans and prevents the service from being killed
            manager.enableForegroundServiceScanning(notification, 122)

            // The layout string tells the library which advertisement frames to turn into Beacon
            // objects; it is appended on every setup call.
            manager.beaconParsers
                .add(BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"))
            // Binding is asynchronous; onBeaconServiceConnect runs later, once the scanning
            // service is up.
            manager.bind(instance)

            // Update the notification
            (AppContext.get().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(manager.foregroundServiceNotificationId, manager.foregroundServiceNotification)
        }
    }

    /**
     * Ranging uses the same wildcard region as monitoring, so every recognised beacon in range is
     * reported.
     */
    private fun onRegionEntered() {
        try {
            beaconManager?.startRangingBeaconsInRegion(Region(UNIQUE_ID, null, null, null))
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    private fun onRegionExited() {
        try {
            beaconManager?.stopRangingBeaconsInRegion(Region(UNIQUE_ID, null, null, null))
            synchronized(beacons) {
                beacons.clear()
            }
            // The empty set is reported directly, without the isSameBeacons check, so every exit
            // produces a report.
            PassBeaconNotification.getInstance().onBeaconsRanged(arrayListOf(), lastLocation)
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    class BeaconHelper {

        /**
         * Linear membership test that uses Beacon equality, not identity.
         */
        fun containsBeacon(
            beacon: Beacon,
            beacons: Collection<Beacon>,
        ): Boolean {
            beacons.forEach {
                if (it == beacon) return true
            }
            return false
        }

        /**
         * Removes the store listener before stopping, so store events cannot restart beacons after
         * disable.
         */
        fun disable() {
            // Notify SDK that we are no longer listening for store updates
            PassWalletSdk.getInstance()?.removePassWalletListener(storeListener)
            // Make sure to stop any outstanding updates ...
            stopUpdates()
        }

        fun enable() {
            // Make sure the device supports iBeacons
            if (AppContext.get().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                // Start all updates
                startUpdates()
            } else {
                logBeacon("can't enable, device not compatible!")
            }
        }

        /**
         * Both Bluetooth LE support and the user setting must be true; for example, a BLE device
         * with the setting off returns false, and enableIfRequired then disables.
         */
        fun isEnabled(): Boolean {
            val deviceSupportsIBeacons = AppContext.get().packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
            val iBeaconsSetting = Settings.getInstance().isIBeacons
            logBeacon("enableBeacons : HasBTLE=$deviceSupportsIBeacons")
            logBeacon("enableBeacons : SettingOn=$iBeaconsSetting")
            return deviceSupportsIBeacons && iBeaconsSetting
        }

        fun enableIfRequired() {
            if (helper.isEnabled()) {
                logBeacon("enableIfRequired : enabling beacon service.")
                helper.enable()
            } else {
                logBeacon("enableIfRequired : disabling beacon service.")
                helper.disable()
            }
        }

        /**
         * Queries store 1 and stops at the first pass with a non-empty beacon list; a null SDK, or
         * a store with no such pass, yields false.
         */
        fun hasPassBeacons(): Boolean {
            PassWalletSdk.getInstance()?.getPasses(1)?.let {
                for (pass in it) {
                    val beacons = pass.getBeacons()
                    if (beacons.isNotEmpty()) {
                        return true
                    }
                }
            }
            return false
        }

        /**
         * Needs equal sizes and every element of the first collection found in the second. For
         * example, {A,B} against {B,A} is true regardless of order, while {A,B} against {A} fails
         * on size before any lookup.
         */
        fun sameBeacons(
            beacons: Collection<Beacon>,
            other: Collection<Beacon>,
        ): Boolean {
            if (beacons.size == other.size) {
                beacons.forEach {
                    if (!containsBeacon(it, other)) {
                        return false
                    }
                }
                return true
            }
            return false
        }

        fun logBeacon(msg: String) {
            Logger.log(tag, "[BEACON] $msg")
        }

        fun notifyPassBeacons(pass: SdkPass) {
            // Send message to beacon service so we cancel any outstanding notifications
            if (pass.getBeacons().isNotEmpty()) {
                PassBeaconNotification.getInstance().cancelPassNotifications(pass)
            }
        }

        /**
         * started is set right away even though binding finishes later, so repeated store events
         * do not run setup again.
         */
        fun startBeacons() {
            instance.setupBeaconManager()
            started = true
        }

        /**
         * cancelAllEntries runs even when nothing was started, so disabling always clears the
         * notification entries.
         */
        fun stopUpdates() {
            logBeacon("stopUpdates : isStarted=$started")
            if (started) {
                started = false
                instance.destroy()
            }
            PassBeaconNotification.getInstance().cancelAllEntries()
        }

        fun startUpdates() {
            logBeacon("startUpdates : isStarted=$started")
            // When already started nothing happens, and the store listener is not added again.
            if (!started) {
                val sdk = PassWalletSdk.getInstance() ?: return
                // If store 1 is not enabled, only the listener is added, and onStoreStateChanged
                // starts beacons once the store reports LOADED.
                val loaded = sdk.isPassTypeEnabled(1)
                logBeacon("startUpdates : loaded=$loaded")
                if (loaded) {
                    val hasBeacons = hasPassBeacons()
                    logBeacon("startUpdates : hasBeacons=$hasBeacons")
                    if (hasBeacons) {
                        // In case we missed it ...
                        startBeacons()
                    }
                }
                // Subscribe to store changes so we update beacon updates
                sdk.addPassWalletListener(storeListener)
            }
        }

    }

    companion object {
        /**
         * The single tracker behind every helper call; the library binds and unbinds this object,
         * so setup and destroy must act on the same instance.
         */
        private val instance = BeaconTracker()
        /**
         * Process-wide flag set by startBeacons and cleared by stopUpdates; both store callbacks
         * read it to choose between starting and stopping.
         */
        private var started = false
        private val tag = BeaconTracker::class.java.simpleName
        private const val UNIQUE_ID = "com.garvarix.passwallet.ibeacon.BeaconService"
        private const val CHANNEL_ID = "PassWallet iBeacon"

        val helper: BeaconHelper = BeaconHelper()

        /**
         * Can be called repeatedly, since startUpdates returns early once started.
         */
        fun start() {
            helper.enableIfRequired()
        }

        private val storeListener = object : PassStoreListener {
            override fun onStoreStateChanged(
                storeId: Int,
                aState: StoreState,
            ) {
                // Only store 1 is handled, matching the id used by startUpdates and
                // hasPassBeacons.
                if (storeId != 1) {
                    return
                }
                if (aState == StoreState.LOADED) {
                    // Make sure the store is loaded before trying to start the beacon update logic
                    if (!started && helper.hasPassBeacons()) {
                        helper.startBeacons()
                    }
                }
            }

            override fun onPassStateChanged(
                storeId: Int,
                pass: SdkPass,
                state: PassState,
            ) {
                Log.v("passStoreChanged", "storeId: $storeId state: $state")
                if (storeId != 1) {
                    return
                }
                // While running, a deleted pass has its beacon notifications cancelled, and the
                // chain is torn down once no pass with beacons is left. While stopped, any pass
                // change that leaves a pass with beacons starts it.
                if (started) {
                    if (state == PassState.DELETED) {
                        helper.notifyPassBeacons(pass)
                    }
                    // Stop when no pass with beacons is left
                    if (!helper.hasPassBeacons()) {
                        helper.stopUpdates()
                    }
                } else {
                    if (helper.hasPassBeacons()) {
                        helper.startBeacons()
                    }
                }
            }
        }

        private fun onBeaconsRanged(
            beaconTracker: BeaconTracker,
            beacons: Collection<Beacon>,
            region: Region?,
        ) {
            // Only a changed set is copied and reported. For example, ranging {A,B} twice reports
            // once; then {A} replaces the list and reports again. The comparison and the
            // replacement take the lock separately.
            if (!beaconTracker.isSameBeacons(beacons)) {
                synchronized(beaconTracker.beacons) {
                    beaconTracker.beacons.clear()
                    beaconTracker.beacons.addAll(beacons)
                }
                PassBeaconNotification.getInstance().onBeaconsRanged(beacons, beaconTracker.lastLocation)
            }
        }

    }

}
