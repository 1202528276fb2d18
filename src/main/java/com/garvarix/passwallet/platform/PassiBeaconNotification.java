/*
 * Tracks which pass notifications are shown for nearby iBeacons, using a list of entries matched
 * in the latest scan and a list of user dismissals that is saved to disk. Each scan's results go
 * to onBeaconsDetected. It drops dismissals older than 24 hours and builds combined ids from the
 * detected beacons. It then matches those ids against each pass's beacons, records the device
 * location on the pass, and posts a notification for each newly matched pass/beacon pair that has
 * not been dismissed. Entries that were active but are no longer matched have their notification
 * cancelled, and the nearest-pass widget is told they are inactive. Notification ids are the sum
 * of the pass hash and the beacon id hash, so posting and cancelling must compute them the same
 * way.
 */
package com.garvarix.passwallet.platform;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.activity.TicketDetailActivity;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.backup.BackupManager;
import com.garvarix.passwallet.common.dataobjects.LocationDictionaryItem;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.platform.imaging.ImageLoader;
import com.garvarix.passwallet.platform.utils.NotificationService;
import com.garvarix.passwallet.sdk.PassManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.Beacon;
import com.garvarix.passwallet.sdk.datatype.PassLocation;
import com.garvarix.passwallet.widget.NearestPassService;
import com.garvarix.passwallet.widget.receivers.NotificationEventReceiver;
import com.radiusnetworks.ibeacon.IBeacon;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

/**
 * Single shared instance obtained through loadStackedNotifications; both entry lists live only on
 * that object.
 */
public final class PassiBeaconNotification extends PassNotificationBase {
    // ------------------------------------------------------------------------
    // Private constants
    // ------------------------------------------------------------------------

	private static final String LOGTAG = "PassiBeaconNotification";
    /**
     * Private app file holding an Integer marker of 1 followed by the serialized dismissed list;
     * the constructor reads in the same order saveDismissedEntries writes.
     */
    private static final String STACK_FILE_NAME = "PassiBeaconNotification.dat";

    // ------------------------------------------------------------------------
    // Private static members
    // ------------------------------------------------------------------------

    private static PassiBeaconNotification instance = null;

    // ------------------------------------------------------------------------
    // Private members
    // ------------------------------------------------------------------------

    private long lastScanTime = 0;

    /**
     * Entries matched in the latest scan; onBeaconsDetected replaces the whole list rather than
     * editing it.
     */
    public ArrayList<Entry> activeEntries = new ArrayList<PassiBeaconNotification.Entry>();
    /**
     * Dismissed pass/beacon pairs; lookups go through Entry.equals, which ignores the dismissal
     * time.
     */
    public ArrayList<Entry> dismissedEntries = new ArrayList<PassiBeaconNotification.Entry>();

    // =========================================================================
    // PassiBeaconNotification Constructors
    // =========================================================================

    private PassiBeaconNotification() {
        super(R.drawable.ic_launcher);

        // load
        try {
            // A missing file throws here and lands in the catch, so the first run starts with an
            // empty dismissed list.
            FileInputStream fileIn = AppContext.getContext().openFileInput(STACK_FILE_NAME);
            ObjectInputStream objectOut = new ObjectInputStream(fileIn);

            // The list is read only when the marker is 1; any other marker leaves the list empty.
            if ((Integer)objectOut.readObject() == 1) {
                dismissedEntries = (ArrayList<PassiBeaconNotification.Entry>)objectOut.readObject();
            }
            objectOut.close();
        }
        catch(Exception e) {
            // Every read failure is only logged, so a missing, corrupt or incompatible file never
            // stops the instance from being created.
            DebugLog.log(LOGTAG, e.toString());
        }

    }

    // =========================================================================
    // Public static methods
    // =========================================================================

    /**
     * Returns the shared instance, loading the dismissed entries from disk on first use.
     */
    public static PassiBeaconNotification loadStackedNotifications()
    {
        // The instance is created on the first call only, so the file is read once; later calls
        // return the same in-memory lists.
        if (instance == null) {
            instance = new PassiBeaconNotification();
        }

        return instance;
    }

    /**
     * Overwrites the whole file each time, so the file always mirrors the current dismissed list.
     */
    private void saveDismissedEntries() {
        // save
        try {

            FileOutputStream fileOut = AppContext.getContext().openFileOutput(STACK_FILE_NAME, Context.MODE_PRIVATE);
            ObjectOutputStream objectOut = new ObjectOutputStream(fileOut);
            objectOut.writeObject((Integer)1);
            objectOut.writeObject(dismissedEntries);
            objectOut.flush();
            objectOut.close();

        }
        catch(Exception e) {
            // A failed write is only logged; the in-memory list stays as it was.
            DebugLog.log(LOGTAG, e.toString());
        }

    }

    // =========================================================================
    // Public methods
    // =========================================================================

    public boolean isActiveFor(SdkPass pass) {
        // Matches on the pass hash alone, so an entry for any beacon of the pass counts as active.
        for (PassiBeaconNotification.Entry entry : activeEntries) {
            if (entry.getPassHash() == pass.getPassHash()) {
                return true;
            }
        }

        return false;
    }

    public void onBeaconsDetected(Collection<IBeacon> detectedBeacons, Location locationOfActivation) {
        ArrayList<Entry> _activeEntries = new ArrayList<PassiBeaconNotification.Entry>();

        // The cutoff is now minus 86,400,000 ms (24 hours).
        long away24hours = Calendar.getInstance().getTime().getTime() - (24 * 60 * 60 * 1000);
        // Walks backwards so remove(i) never shifts an element not yet visited; once its dismissal
        // expires, a pair can be shown again.
        for (int i = dismissedEntries.size() - 1; i >= 0; i--) {
            Entry entry = dismissedEntries.get(i);
            if (entry.getDismissedTime() < away24hours) {
                dismissedEntries.remove(i);
            }
        }

        if (detectedBeacons.size() > 0) {

            HashSet<String> detectedBeaconAuthentications = new HashSet<String>();

            try {
                for (IBeacon b : detectedBeacons)
                {
                    // The key is the lowercased, trimmed UUID, then major and minor, joined by
                    // underscores: UUID "ABC ", major 1 and minor 2 give "abc_1_2". It must equal
                    // Beacon.getCombinedId() exactly for a match.
                    String authId = b.getProximityUuid().toLowerCase().trim() + "_" + b.getMajor() + "_" + b.getMinor();

                    // The inner try keeps a logging failure from skipping the add to the set
                    // below.
                    try {
                        logging.Logger.verbose(LOGTAG, "[BEACON] detected beacon : " + authId);

                        HashMap<String, Object> params = new HashMap<String, Object>();
                        params.put("iBeaconCombinedID", authId);
                        params.put("iBeaconBluetoothAddress", b.getBluetoothAddress());
                        params.put("iBeaconProximityUuid", b.getProximityUuid());
                        params.put("iBeaconAccuracy", "" + b.getAccuracy());
                        params.put("iBeaconMajor", "" + b.getMajor());
                        params.put("iBeaconMinor", "" + b.getMinor());
                        params.put("iBeaconProximityUuid", b.getProximityUuid());
                        params.put("iBeaconRssi", "" + b.getRssi());
                        params.put("iBeaconTxPower", "" + b.getTxPower());
                        DebugLog.logEvent("iBeaconDetected", params);


                    }
                    catch(Exception e) {
                        DebugLog.logException(LOGTAG, e);
                    }

                    detectedBeaconAuthentications.add(authId);
                }

            }
            catch(Exception e) {
                // An exception here stops the loop, but ids already added are still matched.
                DebugLog.logException(LOGTAG, e);
            }

            if (detectedBeaconAuthentications.size() > 0) {
                ArrayList<SdkPass> notificationPasses = PassManager.getInstance().getPasses(1);
                for (SdkPass pass : notificationPasses) {

                    // Only the first matching beacon of each pass is used because of the break
                    // below, so each pass yields at most one entry per scan.
                    for (Beacon beacon : pass.getBeacons()) {
                        String beaconAuthentication = beacon.getCombinedId();

                        logging.Logger.verbose(LOGTAG, "[BEACON] pass beacon : " + beaconAuthentication);

                        if (detectedBeaconAuthentications.contains(beaconAuthentication)) {

                            logging.Logger.debug(LOGTAG, "[BEACON] pass matching beacon found : '" + beacon.getName() + "'");

                            // The location is recorded on every match, even when the pair is
                            // dismissed or already shown.
                            addLocationToPass(locationOfActivation, pass, beacon);

                            // Built from the same two hashes that dismiss uses, so the
                            // dismissed-list lookup works when the dismissal carried the same
                            // beacon id string.
                            Entry entry = new Entry(pass.getPassHash(), beacon.getId().hashCode());
                            // A dismissed pair is left out of the new list, so if it was showing,
                            // the cancel loop below removes its notification.
                            if (!dismissedEntries.contains(entry)) {
                                _activeEntries.add(entry);

                                // Only pairs that are newly active post a notification and update
                                // the widget; pairs already shown carry over without being posted
                                // again.
                                if(!activeEntries.contains(entry)) {
                                    NearestPassService.getInstance().setPassActive(pass.getPassHash(), true);
                                    showPassiBeaconNotification(pass, beacon);

                                }

                            }
                            else {
                                logging.Logger.debug(LOGTAG, "[BEACON] pass matching beacon found : '" + beacon.getName() + "' but not shown as already dismissed");
                            }

                            break;
                        }
                    }

                }

            }

        }

        // cancel notifications that were active but were not matched in this scan
        ArrayList<Integer> deactivatedPassHashes = new ArrayList<Integer>();
        // Cancels with the same pass-hash-plus-beacon-hash sum used when posting. When no beacons
        // were detected, the new list is empty and every active notification is cancelled.
        for (PassiBeaconNotification.Entry entry : activeEntries) {
            if (!_activeEntries.contains(entry)) {
                NotificationService.cancel(entry.mPassHash + entry.mBeaconHash, false);
                deactivatedPassHashes.add(entry.mPassHash);
            }
        }

        // save
        activeEntries = _activeEntries;
        // Saved on every scan because the expiry pass above may have pruned entries.
        saveDismissedEntries();

        // notify the nearest view widget of changes in the states
        for (Integer passHash : deactivatedPassHashes) {
            // Runs after the list swap, so the widget is told about each pair that left this scan.
            NearestPassService.getInstance().setPassActive(passHash, false);
        }

    }

    private void showPassiBeaconNotification(SdkPass pass, Beacon beacon) {
        // Plain int addition, which wraps on overflow. The same value is the request code of both
        // pending intents, so each pair gets its own pending intents.
        int notificationId = pass.getPassHash() + beacon.getId().hashCode();
        try {
            String beaconName = beacon.getName();
            String beaconId = beacon.getId();
            Context context = AppContext.getContext();
            if (pass == null) {
                DebugLog.log("PassNotificationBase", "Unable to show notification for null pass");
                DebugLog.reportError("PassNotificationBase - showPassHeaderiBeaconNotificationJellyBeanPlus",
                        "Unable to show notification for null pass", "PassNotificationBase");
                return;
            }

            String iconPath = pass.getIconPath();
            PlatformImage icon;
            // A null or empty icon path just means no large icon.
            if (iconPath != null && iconPath.length() > 0) {
                icon = ImageLoader.loadImage(iconPath);
            } else {
                icon = null;
            }

            // Null texts become empty strings, so the builder never receives null.
            String info = beaconName == null ? "" : beaconName;
            String title = pass.getTitleText() == null ? "" : pass.getTitleText();
            String description = pass.getDescriptionText() == null ? "" : pass.getDescriptionText();
            String extraText = pass.getExtraText() == null ? "" : pass.getExtraText();

            Bitmap frontBitmap = pass.getFrontBitmap();
            // With no front graphic, nothing is posted and the caller still counts the pair as
            // active, so it is not retried until it leaves and re-enters a scan.
            if (frontBitmap == null) {
                String message = "Unable to show notification for pass " + title + " as has no front graphic";
                DebugLog.log("PassNotificationBase", message);
                DebugLog.reportError("PassNotificationBase - showPassHeaderiBeaconNotificationJellyBeanPlus",
                        message, "PassNotificationBase");
                return;
            }

            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentTitle(title).setContentText(description)
                    .setSmallIcon(R.drawable.notification_ibeacon).setContentInfo(info)
                    .setWhen(System.currentTimeMillis());
            PassNotificationBase.applyExtraText(builder, extraText);
            if (icon != null && icon.getNativeImage() != null) {
                builder.setLargeIcon((Bitmap) icon.getNativeImage());
            }

            // scale the pass front graphic to the notification's maximum height
            float maxHeight = context.getResources().getDimension(R.dimen.notification_max_height);
            // The canvas has the bitmap's width and the notification's maximum height (truncated
            // to int). Drawing at the top-left cuts off any part of a taller bitmap below that
            // height.
            PlatformImage picture = new PlatformImage(frontBitmap.getWidth(), (int) maxHeight);
            picture.drawBitmap(frontBitmap, 0, 0);
            // The bitmap is recycled as soon as it has been copied and must not be used
            // afterwards.
            frontBitmap.recycle();
            Notification notification = PassNotificationBase.buildBigPictureNotification(builder, (Bitmap) picture.getNativeImage());

            Intent intent = new Intent(appContext, TicketDetailActivity.class);
            intent.putExtra("Pass", pass);
            intent.putExtra("FromNotification", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with this request code, so
            // tapping opens the pass with fresh extras.
            notification.contentIntent = PendingIntent.getActivity(appContext, notificationId, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            // Fires when the notification is deleted and carries the pass and beacon id string,
            // the same inputs dismiss takes.
            Intent dismissIntent = new Intent(appContext, NotificationEventReceiver.class);
            dismissIntent.setAction("com.garvarix.passwallet.IBEACON_NOTIFICATION_DISMISSED");
            dismissIntent.putExtra("pass", pass);
            dismissIntent.putExtra("beacon", beaconId);
            notification.deleteIntent = PendingIntent.getBroadcast(appContext, notificationId, dismissIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationService.show(notificationId, notification, false,
                    NotificationService.EReason.EPassBeacon);
        }
        catch(Exception e) {
            e.printStackTrace();
            // Errors are reported, not rethrown, so one failing pass does not abort the rest of
            // the scan.
            DebugLog.reportError("PassNotificationBase - showPassiBeaconNotification",
                    "showPassiBeaconNotification error for pass " + (pass == null ? "null" : pass.getTitleText())
                    + " exception " + e.getMessage(),
                    "PassNotificationBase");
        }
    }

    /**
     * Looks up the stored pass by guid and adds the fix only if it is more than 20 m from every
     * stored location and its accuracy is 25 m or better. A stored point 15 m away blocks the add,
     * and so does a fix with 30 m accuracy.
     */
    private static void addLocationToPass(Location loc, SdkPass pass, Beacon beacon) {
        PassStore passStore = PassStore.getInstance(1);
        Pass ticket = passStore.getPassByGuid(pass.getGuid());

        boolean shouldUpdate = false;

        if(ticket != null)
        {
            if (loc != null) {
                // only record the location if no stored one is within 20 m and the fix is accurate to 25 m
                boolean addLocation = true;
                for (LocationDictionaryItem loc2 : ticket.getLocations()) {
                    // Temporary Location used only to measure distance.
                    Location location = new Location("");
                    location.setLatitude(loc2.getLatitude());
                    location.setLongitude(loc2.getLongitude());

                    float distance = loc.distanceTo(location);
                    if (distance <= 20.0f) {
                        addLocation = false;
                        break;
                    }
                }

                if (addLocation && (loc.getAccuracy() <= 25.0f)) {
                    ticket.addLocation(LocationDictionaryItem.fromPassLocation(new PassLocation(loc.getLatitude(), loc.getLongitude(), loc.getAltitude(), beacon.getName(), 1, (new java.util.Date()).getTime())));
                    shouldUpdate = true;
                }
            }

            if(shouldUpdate) {
                // The pass is saved and backed up only when a location was actually added.
                passStore.updatePass(ticket);

                //backup header
                BackupManager.getInstance().backupPass(ticket, 1);
            }

        }

    }

    /**
     * Records a dismissal but neither cancels the notification nor touches activeEntries. The next
     * scan leaves the dismissed pair out of the new list, which cancels the notification.
     */
    public void dismiss(SdkPass pass, String beaconId) {
        Entry entry = new Entry(pass.getPassHash(), beaconId.hashCode());
        entry.setDismissedTime(Calendar.getInstance().getTime().getTime());
        // A pair already dismissed keeps its original time, so its 24-hour window is not restarted
        // and nothing is written.
        if (!dismissedEntries.contains(entry)) {
            dismissedEntries.add(entry);
            saveDismissedEntries();
        }
    }

    // ------------------------------------------------------------------------
    // Active notification handling
    // ------------------------------------------------------------------------

    public void saveStackedNotifications()
    {
        // Cancels every active notification and empties the list; the next scan therefore posts
        // every matched, non-dismissed pair again. The dismissed list is neither changed nor
        // saved.
        for (Entry entry : activeEntries) {
            NotificationService.cancel(entry.mPassHash + entry.mBeaconHash, false);
        }
        activeEntries.clear();
    }

    // =========================================================================
    // Inner classes
    // =========================================================================

    public static class Entry implements Serializable {
        /**
         * Fixed so that stored dismissal files keep deserializing as this class.
         */
        private static final long serialVersionUID = -3927685080382524316L;

        int mPassHash = 0;
        int mBeaconHash = 0;
        /**
         * Stays 0 for entries built during a scan; only dismissed entries get a real time.
         */
        private long mDismissedTime = 0;

        public Entry(int passHash, int beaconHash) {
            mPassHash = passHash;
            mBeaconHash = beaconHash;
        }

        public int getPassHash() {
            return mPassHash;
        }

        public void setDismissedTime(long dismissedTime) {
            mDismissedTime = dismissedTime;
        }

        public long getDismissedTime() {
            return mDismissedTime;
        }

        /**
         * Equality uses the two hashes and ignores the dismissal time, which is what the list
         * lookups rely on.
         */
        public boolean equals(Object o) {
            if (o instanceof Entry) {
                return mBeaconHash == ((Entry)o).mBeaconHash && mPassHash == ((Entry)o).mPassHash;
            }
            else {
                return false;
            }
        }

    }

}
