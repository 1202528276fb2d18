/*
 * Runs an Android service that watches for Bluetooth LE beacons on behalf of stored passes and
 * keeps a location listener for beacon notifications. Static methods decide from device BLE
 * support, the beacon setting and whether any pass carries beacons, then start or stop the service
 * through the app context, with isStarted recording that request. Each start command first handles
 * notification-dismiss intents, then registers for location updates once. When the beacon library
 * connects, the monitor and range notifiers are installed; stopRanging also pushes an empty beacon
 * list to the stacked notifications.
 */
package com.garvarix.passwallet.ibeacon;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;

import com.garvarix.passwallet.common.AppSettings;
import com.garvarix.passwallet.platform.PassNotificationBase;
import com.garvarix.passwallet.platform.PassiBeaconNotification;
import com.garvarix.passwallet.sdk.PassManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.listeners.PassStoreListener;
import com.radiusnetworks.ibeacon.IBeacon;
import com.radiusnetworks.ibeacon.IBeaconConsumer;
import com.radiusnetworks.ibeacon.IBeaconManager;
import com.radiusnetworks.ibeacon.MonitorNotifier;
import com.radiusnetworks.ibeacon.RangeNotifier;
import com.radiusnetworks.ibeacon.Region;
import logging.Logger;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class BeaconService extends Service implements IBeaconConsumer {

	/**
	 * Set by startService right after requesting the start and cleared by stopUpdates, so it
	 * records a requested start rather than a confirmed running instance.
	 */
	static boolean isStarted = false;

    private static boolean beaconsEnabled = false;
	/**
	 * Created once by getPassListener and reused, so the object added in startUpdates is the same
	 * one disable later removes.
	 */
	private static PassStoreListener passListener = null;
    /**
     * Set in onCreate and cleared in onDestroy.
     */
    private static BeaconService instance = null;

	/**
	 * Makes onStartCommand call initialize only on the first start of this service instance.
	 */
	private boolean initialized = false;
    Handler handler = new Handler();
	
	// Location tracking
    Location lastLocation = null;
	private LocationManager locationManager;
	private LocationListener locationListener = null;
	
	// Beacon tracking
	private IBeaconManager beaconManager = IBeaconManager.getInstanceForApplication(this);
	/**
	 * Stored beacon set that sameBeacons compares against; it is also the lock that method holds.
	 */
	Collection<IBeacon> beacons = new ArrayList<IBeacon>();
	
	/**
	 * Both notifiers receive this service and are installed on the manager in
	 * onIBeaconServiceConnect.
	 */
	private MonitorNotifier monitorNotifier = new BeaconMonitorNotifier(this);
	private RangeNotifier rangeNotifier = new BeaconRangeNotifier(this);
	
	public BeaconService() {
		Logger.debug("BeaconService", "[BEACON] BeaconService creation");
	}
	
	@Override
	public void onCreate() {
		Logger.debug("BeaconService", "[BEACON] BeaconService onCreate+");
		instance = this;
        handler = new Handler();
		super.onCreate();
		Logger.debug("BeaconService", "[BEACON] BeaconService creation-");
	}

	/**
	 * The null check on locationListener keeps a second call from registering twice. initialized
	 * becomes true even when no provider is enabled or both location permissions are denied, so
	 * this instance never retries; in that case the listener exists but receives no updates.
	 */
	private synchronized void initialize() {
		Logger.debug("BeaconService", "[BEACON] BeaconService runInit()+");
		if(locationListener == null) {
			locationListener = new BeaconLocationListener(this);
			locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
			
		    List<String> providers = locationManager.getProviders(true);
		    // getProviders(true) lists only enabled providers, and either the fine or the coarse
		    // permission is enough.
		    if((providers != null) && (providers.size() > 0) && (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
		    		|| checkSelfPermission(android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
		    	// Register for network and passive location updates
		    	if(providers.contains(LocationManager.NETWORK_PROVIDER)) {
		    		// At most one update per 60*1000 = 60000 ms and only after moving at least 10
		    		// meters.
		    		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60*1000L, 10.0f, locationListener);
		    	}
		    	if(providers.contains(LocationManager.PASSIVE_PROVIDER)) {
		    		locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60*1000L, 10.0f, locationListener);
		    	}
			}
		}
		this.initialized = true;
		Logger.debug("BeaconService", "[BEACON] BeaconService runInit()-");
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.debug("BeaconService", "[BEACON] onStartCommand : flags=" + flags + " startId" + startId);
        if (intent != null) {
            final String action = intent.getAction();
            Logger.debug("BeaconService", "[BEACON] onStartCommand : action=" + action);

            // Intents with no action take this branch; dismiss intents carry an action and skip
            // it.
            if (action == null) {
                beaconManager.a(this);
            } else {
                // Without eventTargetClass, both the pass and beacon extras must be present to
                // dismiss; with PassNotificationBase as the class, the notification is cancelled
                // by id, which defaults to -1 when missing. Any other class is ignored.
                if (action.equals("com.garvarix.passwallet.IBEACON_NOTIFICATION_DISMISSED")) {
                    Class clazz = (Class) intent.getSerializableExtra("eventTargetClass");
                    if (clazz == null) {
                        SdkPass pass = intent.getParcelableExtra("pass");
                        String beaconUUID = intent.getStringExtra("beacon");
                        Logger.debug("BeaconService", "[BEACON] onStartCommand : beaconUUID=" + beaconUUID);
                        if ((pass != null) && (beaconUUID != null)) {
                            Logger.debug("BeaconService", "[BEACON] onStartCommand : Pass notification for '" + pass.getTitleText() + "' dismissed");
                            PassiBeaconNotification.loadStackedNotifications().dismiss(pass, beaconUUID);
                        }
                    } else if (clazz == PassNotificationBase.class) {
                        int notificationId = intent.getIntExtra("id", -1);
                        PassNotificationBase.cancelNotification(notificationId);
                    }
                }
                Logger.debug("BeaconService", "[BEACON] BeaconService onStart " + intent);
            }
        }

        // Runs after intent handling and also when the intent is null.
        if (!initialized) {
            Logger.debug("BeaconService", "[BEACON] BeaconService do runinit now - needed");
            initialize();
        }
        Logger.debug("BeaconService", "[BEACON] onStart");

        // The system will not recreate the service after killing it; it comes back only through
        // another startService.
        return START_NOT_STICKY;
    }
    
    @Override
    public void onTaskRemoved(Intent rootIntent) {
    	// Clean up if user swipes app from app manager
    	if(isStarted) {
     		BeaconService.stopUpdates();
    	}
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		// Binding is refused; the service is used only through start and stop.
		return null;
	}
	
	@Override
	public final void onIBeaconServiceConnect() {
		beaconManager.setRangeNotifier(this.rangeNotifier);
		beaconManager.setMonitorNotifier(this.monitorNotifier);
		try {
			// The region has only an id and null identifiers, which the library treats as
			// wildcards matching any beacon; the same id string is used in every region call here.
			beaconManager.c(new Region("com.garvarix.passwallet.ibeacon.BeaconService", null, null, null));
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	
	/**
	 * Failures are logged and swallowed, so callers are not told ranging did not change.
	 */
	public final void startRanging() {
		try {
			beaconManager.a(new Region("com.garvarix.passwallet.ibeacon.BeaconService", null, null, null));
		} catch (RemoteException e) {
			DebugLog.logException("BeaconService", e);
			e.printStackTrace();
		}
	}
	
	public final void stopRanging() {
		try {
			beaconManager.b(new Region("com.garvarix.passwallet.ibeacon.BeaconService", null, null, null));
            // Sits inside the try, so the notifications are cleared only if the manager call did
            // not throw.
            PassiBeaconNotification.loadStackedNotifications().onBeaconsDetected(new ArrayList<IBeacon>(), lastLocation);
		} catch (RemoteException e) {
			DebugLog.logException("BeaconService", e);
			e.printStackTrace();
		}
	}
	
    /**
     * Order-insensitive: compares sizes, then checks each stored beacon has an equal one in the
     * argument. Example: stored {A, A} and given {A, B} have size 2 and each A is found, so the
     * result is true.
     */
    final boolean sameBeacons(Collection<IBeacon> beacons) {
        // Only the stored collection's monitor is held; the argument is read without a lock.
        synchronized (this.beacons) {
            Collection<IBeacon> our_beacons = this.beacons;
            boolean set_equality = true;
        
            if (our_beacons.size() != beacons.size()) {
                set_equality = false;
            } else {
            
        
                beacons_loop:
                for (IBeacon beacon : our_beacons){
                    boolean beacon_found = false;
                    for (IBeacon thisBeacon : beacons){
                        if (thisBeacon.equals(beacon)) {
                            beacon_found = true;
                            break;
                        }
                    }
                
                    if (!beacon_found) { // Different set of Beacons
                        set_equality = false;
                        break beacons_loop;
                    }
                }
            }
            return set_equality;
        }
    }
	
	@Override
	public void onDestroy() {
        super.onDestroy();
		beaconManager.b(this);
        instance = null;

		try {
			beaconManager.d(new Region("com.garvarix.passwallet.ibeacon.BeaconService", null, null, null));
		} catch (Exception e) {
            e.printStackTrace();
		}
		// Both are null unless initialize ran, in which case updates are removed.
		if(locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		Logger.debug("BeaconService", "onDestroy");
	}

    /**
     * Both the BLE hardware feature and the user's beacon setting are required.
     */
    private static boolean canEnableBeacons() {
        Context context = AppContext.getContext();
		boolean bHasBTLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
		boolean bSettingOn = AppSettings.getInstance().isBeaconSettingOn();

		Logger.debug("BeaconService", "[BEACON] enableBeacons : HasBTLE=" + bHasBTLE);
		Logger.debug("BeaconService", "[BEACON] enableBeacons : SettingOn=" + bSettingOn);
        return bHasBTLE && bSettingOn;
    }

    /**
     * The disable branch also unregisters the pass listener, not just the service.
     */
    public static void enableIfRequired() {
		if (canEnableBeacons()) {
            Logger.debug("BeaconService", "[BEACON] enableIfRequired : enabling beacon service.");
			enable();
		}
		else {
            Logger.debug("BeaconService", "[BEACON] enableIfRequired : disabling beacon service.");
			disable();
		}
	} 

    /**
     * Unlike enableIfRequired, a refusal here leaves any running service and listener untouched.
     */
    public static void startIfAllowed() {
        if (canEnableBeacons()) {
            BeaconService.startUpdates();
        }
    }
    
  
    /**
     * Stacked notifications are saved even when no start was recorded.
     */
    static void stopUpdates() {
		Logger.debug("BeaconService", "[BEACON] stopUpdates : isStarted=" + isStarted);
		if (isStarted) {
	    	isStarted = false;
	    	Context context = AppContext.getContext();
	    	context.stopService(new Intent(context, BeaconService.class));
		}
		PassiBeaconNotification.loadStackedNotifications().saveStackedNotifications();
    }
    
    /**
     * startService is asynchronous, so isStarted becomes true before the service is actually
     * created.
     */
    static void startService() {
        Context context = AppContext.getContext();
        context.startService(new Intent(context, BeaconService.class));
        isStarted = true;
    }
            
	/**
	 * Does nothing if a start is already recorded. Otherwise the service starts only when source 1
	 * is available and some pass has beacons, but the pass listener is added either way.
	 */
	private static void startUpdates() {
        Logger.debug("BeaconService", "[BEACON] startUpdates : isStarted=" + isStarted);
		if (!isStarted) {
			PassManager passManager = PassManager.getInstance();
			if (passManager.isSourceAvailable(1) && hasBeaconPasses()) {
		    	startService();
			}
			passManager.addListener(getPassListener());
		}
    }
	
	private static PassStoreListener getPassListener() {
		if (passListener == null) {
			passListener = new PassBeaconListener();
		}
		return passListener;
	}

    /*
     *  Verification if has passes with beacons.
     */
    public static boolean hasBeaconPasses() {
        // Uses the same source 1 that startUpdates checks.
        List<SdkPass> passes = PassManager.getInstance().getPasses(1);
        for (SdkPass pass : passes) {
            // Returns on the first pass with any beacon; an empty pass list gives false.
            if(pass.getBeacons().size() > 0) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Checks only BLE support, not the beacon setting, unlike canEnableBeacons.
	 */
	public static void enable() {
        Context context = AppContext.getContext();
        boolean bHasBTLE = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        if (bHasBTLE) {
		    startUpdates();
        } else {
            Logger.debug("BeaconService", "[BEACON] can't enable, device not compatible!");
        }
	}
	
	public static void disable() {
		// Removes the shared listener first, then stops the service and saves notifications.
		PassManager.getInstance().removeListener(getPassListener());
        stopUpdates();
	}

}
