// Stand-in for the AltBeacon Android Beacon Library (org.altbeacon.beacon.BeaconManager). There is no
// Bluetooth scanning here: binding connects at once, and a test or run reports the beacons in range
// with reportBeaconsInRange (the device's part), which drives the monitor and range notifiers.
package org.altbeacon.beacon;

import android.app.Notification;
import android.content.Context;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class BeaconManager {
    private static BeaconManager instance;

    /**
     * Starts empty here, while the AltBeacon library's list begins with a parser for the AltBeacon
     * layout.
     */
    private final List<BeaconParser> beaconParsers = new ArrayList<>();
    private final List<BeaconConsumer> consumers = new ArrayList<>();
    private final List<MonitorNotifier> monitorNotifiers = new ArrayList<>();
    private final List<RangeNotifier> rangeNotifiers = new ArrayList<>();
    private final List<Region> monitoredRegions = new ArrayList<>();
    private final List<Region> insideRegions = new ArrayList<>();
    private final List<Region> rangedRegions = new ArrayList<>();
    private Notification foregroundServiceNotification;
    private int foregroundServiceNotificationId = -1;

    public static synchronized BeaconManager getInstanceForApplication(Context context) {
        if (instance == null) {
            instance = new BeaconManager();
        }
        return instance;
    }

    public List<BeaconParser> getBeaconParsers() {
        return beaconParsers;
    }

    public void bind(BeaconConsumer consumer) {
        if (!consumers.contains(consumer)) {
            consumers.add(consumer);
            consumer.onBeaconServiceConnect();
        }
    }

    public void unbind(BeaconConsumer consumer) {
        consumers.remove(consumer);
    }

    public void addMonitorNotifier(MonitorNotifier notifier) {
        monitorNotifiers.add(notifier);
    }

    public void addRangeNotifier(RangeNotifier notifier) {
        rangeNotifiers.add(notifier);
    }

    public void removeAllMonitorNotifiers() {
        monitorNotifiers.clear();
    }

    public void removeAllRangeNotifiers() {
        rangeNotifiers.clear();
    }

    public void startMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        monitoredRegions.add(region);
    }

    public void stopMonitoringBeaconsInRegion(Region region) throws RemoteException {
        monitoredRegions.remove(region);
        insideRegions.remove(region);
    }

    public void startRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
        rangedRegions.add(region);
    }

    public void stopRangingBeaconsInRegion(Region region) throws RemoteException {
        rangedRegions.remove(region);
    }

    /**
     * Ignored here; in the AltBeacon library this switches scanning to the background scan
     * periods.
     */
    public void setBackgroundMode(boolean backgroundMode) {
    }

    /**
     * The four scan-period setters store nothing, since scans happen only when
     * reportBeaconsInRange is called; the library uses these values to time its Bluetooth scan
     * cycles.
     */
    public void setForegroundScanPeriod(long p) {
    }

    public void setBackgroundScanPeriod(long p) {
    }

    public void setForegroundBetweenScanPeriod(long p) {
    }

    public void setBackgroundBetweenScanPeriod(long p) {
    }

    /**
     * Ignored here, so insideRegions lives only in memory; with persistence on, the library keeps
     * monitored region state across an app restart.
     */
    public void setRegionStatePersistenceEnabled(boolean enabled) {
    }

    public void enableForegroundServiceScanning(Notification notification, int notificationId) {
        foregroundServiceNotification = notification;
        foregroundServiceNotificationId = notificationId;
    }

    public void disableForegroundServiceScanning() {
        foregroundServiceNotification = null;
        foregroundServiceNotificationId = -1;
    }

    public Notification getForegroundServiceNotification() {
        return foregroundServiceNotification;
    }

    public int getForegroundServiceNotificationId() {
        return foregroundServiceNotificationId;
    }

    /** Reports one scan: these beacons are in range now, all others are not. */
    public void reportBeaconsInRange(Collection<Beacon> beacons) {
        for (Region region : new ArrayList<>(monitoredRegions)) {
            boolean inside = false;
            for (Beacon beacon : beacons) {
                inside |= region.matchesBeacon(beacon);
            }
            if (inside != insideRegions.contains(region)) {
                if (inside) {
                    insideRegions.add(region);
                } else {
                    insideRegions.remove(region);
                }
                for (MonitorNotifier notifier : new ArrayList<>(monitorNotifiers)) {
                    notifier.didDetermineStateForRegion(inside ? MonitorNotifier.INSIDE : MonitorNotifier.OUTSIDE, region);
                    if (inside) {
                        notifier.didEnterRegion(region);
                    } else {
                        notifier.didExitRegion(region);
                    }
                }
            }
        }
        for (Region region : new ArrayList<>(rangedRegions)) {
            List<Beacon> seen = new ArrayList<>();
            for (Beacon beacon : beacons) {
                if (region.matchesBeacon(beacon)) {
                    seen.add(beacon);
                }
            }
            for (RangeNotifier notifier : new ArrayList<>(rangeNotifiers)) {
                notifier.didRangeBeaconsInRegion(seen, region);
            }
        }
    }
}
