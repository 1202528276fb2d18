package com.garvarix.passwallet.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.notification.NotificationActionReceiver;
import com.garvarix.passwallet.notification.local.PassBeaconNotification;
import com.garvarix.passwallet.notification.local.PassNearestNotification;
import com.garvarix.passwallet.notification.local.PassNearestNotification.DismissedEntry;
import com.garvarix.passwallet.sdk.PassWalletSdk;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.PassLocation;
import com.garvarix.passwallet.utils.ListSorter;
import com.garvarix.passwallet.widget.lock.LockWidgetProvider;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import uk.co.obvetia.ravlib.platform.ui.AppContext;
import errors.ErrorLog;
import features.AppFeatures;
import app.canvas.BackgroundTask;
import helpers.DateFormatting;
import logging.Logger;
import app.widget.WidgetManager;
import app.widget.GeofenceUpdater;

/**
 * keep track of location and geofence notifications, which are mutually exclusive
 */
public class NotificationLogic {
    /**
     * the notifications currently shown, by notification id
     */
    public HashMap<Integer, NotificationEntry> notifications = new HashMap<>();

    /**
     * The free IDs.  Initially all the standard IDs.
     */
    public Vector<Integer> freeIds = new Vector<>();
    // pass id -> notification id for the location based notifications
    // this table is persisted and used on startup to keep those notifications in place
    public HashMap<Integer, Integer> locationIds = new HashMap<>();

    /**
     * pass id -> notification id for the geofence notifications
     */
    public HashMap<Integer, Integer> geofenceIds = new HashMap<>();

    /**
     * suppressed geofence notifications, pass id -> notification id
     */
    public HashMap<Integer, Integer> suppressedIds = new HashMap<>();

    // used to prevent us showing Nearest notifications immediately after
    // user has closed one of them using the X.
    public Vector<DismissedEntry> dismissed = new Vector<>();
    /**
     * Geofence dismissals. dismiss() also puts each one in dismissed. pruneDismissed expires only
     * dismissed, so an entry here stays until removeOutOfRangeGeofences or clearOutOfBounds
     * removes it.
     */
    public Vector<DismissedEntry> dismissedGeofences = new Vector<>();

    /**
     * One shared instance, so pruneDismissed can cancel a pending run with removeCallbacks before
     * posting a new one; at most one run is queued.
     */
    public Runnable pruneTask = new Runnable() {
        @Override
        public void run() {
            runPrune(NotificationLogic.this);
        }
    };

    /**
     * The first updateNotifications call clears this, and only then hides every nearest
     * notification and prunes dismissals.
     */
    public boolean firstUpdate = true;

    public NotificationLogic() {
        // Loading comes first so the free-id pool below can skip ids already restored into the
        // maps.
        load();

        // add in any ids that are not already used
        Collection<Integer> locIds = locationIds.values();
        Collection<Integer> geoIds = geofenceIds.values();

        // Ids 1000 to 1009 form the pool, so at most ten notifications exist at once. Example:
        // restored freeIds [1000, 1001] with locationIds holding 1003 give 1000, 1001, 1002, 1004
        // to 1009.
        for (int index = 0; index < 10; ++index) {
            if ((!freeIds.contains(1000 + index))
                    && (!locIds.contains(1000 + index))
                    && (!geoIds.contains(1000 + index)))
                freeIds.add(1000 + index);
        }

        // Widgets are rebuilt from the restored maps; refreshWidgets does nothing while
        // PassWalletSdk has no instance.
        refreshWidgets();
    }

    /**
     * Remove the passes that have an entry in the dismissed list.
     *
     * @param passes  the passes, changed in place
     * @param entries list of passes dismissed by X
     */
    public static void removeDismissed(ArrayList<SdkPass> passes, Vector<DismissedEntry> entries) {

        //remove clicked out of notify
        for (int index = passes.size() - 1; index >= 0; -- index) {
            // Walks backwards so a removal at index leaves the unvisited lower indices in place.
            // In this class a pass id is the pass's type code.
            SdkPass thisPass = passes.get(index);
            for (DismissedEntry toDismiss : entries) {
                if (toDismiss.getPassId() == thisPass.getTypeCode()) {
                    passes.remove(index);
                    // One matching entry is enough; without the break a second match would remove
                    // another element at the same index.
                    break;
                }
            }
        }


    }

    /**
     * Collect the pass ids in the map that are in neither of the pass lists.
     *
     * @param geofencePasses the geofence passes
     * @param nearestPasses  the nearest passes
     * @param ids            pass id -> notification id
     * @param list           OUT the pass ids not found
     */
    public static void collectStaleIds(
            ArrayList<SdkPass> geofencePasses,
            ArrayList<SdkPass> nearestPasses,
            HashMap<Integer, Integer> ids,
            ArrayList<Integer> list) {

        //first find in one list the other
        ArrayList<SdkPass> mergedGeofenceAndNearest = new ArrayList<SdkPass>();

        // The geofence passes come first. Nearest passes are added only when not already present
        // by equals, so a pass in both lists counts once.
        for (int index = 0; index < geofencePasses.size(); ++index) {
            mergedGeofenceAndNearest.add(geofencePasses.get(index));
        }
        for (int index = 0; index < nearestPasses.size(); ++index) {
            if (!mergedGeofenceAndNearest.contains(nearestPasses.get(index)))
                mergedGeofenceAndNearest.add(nearestPasses.get(index));

        }

        // Keys matching no pass in either list are added to list, which is appended to and never
        // cleared.
        collectMissingIds(mergedGeofenceAndNearest, ids, list);

    }

    /**
     * Collect the pass ids in the map that are not in the pass list.
     *
     * @param passes the passes
     * @param ids    pass id -> notification id
     * @param list   OUT the pass ids not found
     */
    public static void collectMissingIds(ArrayList<SdkPass> passes, HashMap<Integer, Integer> ids,
                                            ArrayList<Integer> list) {

        // Every key is checked, so an empty pass list collects all keys. list is only appended to,
        // so callers may share one list across several calls.
        for (Integer notificationKey : ids.keySet()) {
            boolean found = false;

            // see if still in the passes
            for (int index = 0; index < passes.size(); ++index) {
                if (passes.get(index).getTypeCode() == notificationKey) {
                    found = true;
                    break;
                }
            }

            if (!found)
                list.add(notificationKey);
        }
    }

    /**
     * Run prune.
     */
    public static void runPrune(NotificationLogic nl) {
        nl.pruneDismissed();
    }

    /**
     * Remove the dismissed entries that belong to any of these passes.
     *
     * @param passes  the passes
     * @param entries the entries
     */
    public static void clearDismissedPasses(ArrayList<SdkPass> passes, Vector<DismissedEntry> entries) {
        // iterate backwards on the dismissed list, so we can delete safely
        for (int index = entries.size() - 1; index >= 0; --index) {
            // The backwards walk keeps unvisited indices valid after a removal. Entries are
            // matched by type code against every pass given.
            DismissedEntry dismissedPass = entries.get(index);
            for (SdkPass pass : passes) {
                if (dismissedPass.getPassId() == pass.getTypeCode()) {
                    Logger.debug("SJC", "clearDismissedPasses for " + pass.getDisplayName());

                    entries.remove(index);
                }
            }
        }
    }

    /**
     * True when any key equals the pass's type code; the values are ignored.
     */
    public static boolean containsPassId(SdkPass pass, HashMap<Integer, Integer> ids) {
        for (Integer id : ids.keySet()) {
            if (id.intValue() == pass.getTypeCode()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Text shown with a notification. For geofences it is the label of the matching fence, else of
     * the pass location nearest to loc, else of the single pass location when loc is null; several
     * locations and no loc give an empty reason. Otherwise it is the relevant date as "date,
     * time".
     */
    public static String getReason(SdkPass pass, boolean isGeofence, Location loc) {
        String reason = "";

        if (isGeofence) {
            boolean showReason = true;

            PassLocation passLoc = null;

            // The fence lookup runs only with geofencing on; otherwise passLoc stays null and the
            // location fallbacks below apply.
            if (AppFeatures.isGeofencingEnabled()) {
                passLoc = GeofenceUpdater.getInstance().findFence(pass);
                Logger.debug("PwGeofenceUpdater", "getReasonForShowingPass using Geofence returned " + passLoc);

            }

            // Only the first entry that findClosestPassDistance puts in locations is used. An
            // empty result leaves passLoc null and the reason empty.
            if ((passLoc == null) && (loc != null)) {
                //have no reason so get reason from passloc when the location notification show
                //this pass, get reason from that pass loc.
                ArrayList<PassLocation> locations = new ArrayList<>();

                NearestPassService.findClosestPassDistance(
                        pass,
                        loc.getLatitude(),
                        loc.getLongitude(),
                        loc.getAccuracy(),
                        locations);

                if (locations.size() > 0)
                    passLoc = locations.get(0);
            }
            // With no location to measure from, a single pass location is unambiguous; with
            // several, the reason is left out.
            if ((passLoc == null) && (loc == null)) {
                ArrayList<PassLocation> locations = pass.getLocations();

                if (locations.size() == 1)
                    passLoc = locations.get(0);
                else
                    showReason = false;
            }

            if (showReason)
                reason = (passLoc != null)
                        ? passLoc.getLabel()
                        : "";

            Logger.debug("PwGeofenceUpdater", "getReasonForShowingPass string  " + reason);
        } else {
            Calendar calPass = Calendar.getInstance();
            // Time-based reasons need a relevant date, because Calendar.setTime does not accept
            // null.
            Date relDate = pass.getRelevantDate();
            calPass.setTime(relDate);
            String dateText = DateFormatting.formatDate(calPass, 2, false);
            String timeText = DateFormatting.formatTime(
                    calPass,
                    2, false);
            reason = dateText + ", " + timeText;
        }

        return reason;
    }

    /**
     * Boarding passes are in the window when within 2 hours either side of startTime,
     * other passes when at or after endTime.  Passes without a date are always in.
     *
     * @param pass       the pass
     * @param startTime  the reference time for boarding pass scheduling
     * @param endTime    the earliest time for non-boarding pass scheduling
     * @return True if yes
     */
    public static boolean isInTimeWindow(SdkPass pass, long startTime, long endTime) {
        // depending on the type of the pass
        long passTime = pass.getRelevantDate().getTime();

        // The boarding window is [startTime − 2 h, startTime + 2 h). 2 h is 7,200,000 ms, which
        // fits in int arithmetic. A relevant time of 0 means no date and is always in.
        // getRelevantDate must not return null here.
        boolean boardingPassAndInRange = (pass.getPassType() == SdkPass.PassType.BoardingPass) && ((passTime == 0) || ((passTime >= startTime - (1000 * 60 * 60 * 2)) && (passTime < startTime + (1000 * 60 * 60 * 2))));
        // Non-boarding passes only need to be at or after endTime. nearbyPeriod passes startTime −
        // 1 h, so a pass dated up to an hour ago still counts.
        boolean nonboardingPass = (pass.getPassType() != SdkPass.PassType.BoardingPass) && ((passTime == 0) || (passTime >= endTime));

        return boardingPassAndInRange || nonboardingPass;
    }

    /*
        this will cancel last alarm and reschedule with this amount of
         time. so if already have the wrong time scheduled, it will be cancelled and reschedules
         period is in milliseconds.
       */
    public static void scheduleAlarm(long period) {

        // period is measured from now on the wall clock; for example, 900,000 ms fires fifteen
        // minutes after this call.
        Calendar cal = Calendar.getInstance();
        long currentTime = cal.getTimeInMillis();
        long time = currentTime + period;
        Context context = AppContext.get();

        Intent intent = new Intent(context, NotificationActionReceiver.class);
        intent.setAction("com.garvarix.passwallet.NOTIFICATION_UPDATE");
        // Request code 100 with this action and receiver identifies the one update alarm, so
        // cancel below matches any earlier PendingIntent built the same way.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 100, intent, PendingIntent.FLAG_MUTABLE);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //this will cancel last alarm and reschedule with this amount of time. so if already have the wrong time scheduled,
        //it will be cancelled and reschedules
        am.cancel(pendingIntent);
        // RTC_WAKEUP can wake the device. set() is inexact on newer Android versions, so delivery
        // may come late.
        am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);

    }

    /**
     * clear all the state in the Logic class - clean memory and store
     */
    public void clearAll() {
        // Hiding comes first. suppressedIds and both dismissal lists are not cleared and are
        // written by save().
        PassNearestNotification.Companion.getInstance().hideAll();

        geofenceIds.clear();
        locationIds.clear();
        notifications.clear();
        resetFreeIds();

        save();
    }

    /**
     * Remove all notifications associated with this pass.
     *
     * @param pass the pass
     */
    public final void removeNotificationFor(SdkPass pass) {
        removeNotification(pass.getTypeCode());
    }

    /**
     * Remove the nearest notification associated with this pass Id.
     *
     * @param passId the pass Id
     */
    public void removeNotification(Integer passId) {
        // Stops at the first map that holds the pass, so a pass in both maps keeps its geofence
        // entry. Saves only when something was removed.
        if (removeFromMap(passId, locationIds) || removeFromMap(passId, geofenceIds))
            save();
    }

    /**
     * Reset the free IDs - reset it to all of them
     */
    public final void resetFreeIds() {
        // Callers also clear the id maps, so no entry still owns any of these ids.
        freeIds.clear();

        for (int index = 0; index < 10; ++index)
            freeIds.add(1000 + index);
    }

    /**
     * Reset the stored state
     */
    public void resetState() {
        // unstore our state
        locationIds.clear();
        // notifications and suppressedIds are left as they are. load() calls this when the state
        // file cannot be read.
        geofenceIds.clear();
        dismissed.clear();
        dismissedGeofences.clear();

        resetFreeIds();
    }

    /**
     * save our storable state
     */
    public void save() {
        // The layout is version 1, then locationIds, freeIds, dismissed, dismissedGeofences,
        // geofenceIds. load() reads in exactly this order, so both must change together.
        // notifications and suppressedIds are not written.
        try {
            FileOutputStream outStream = AppContext.get().openFileOutput(getFileName(),
                    Context.MODE_PRIVATE);
            ObjectOutputStream outData = new ObjectOutputStream(outStream);

            outData.writeObject(new Integer(1));

            outData.writeObject(locationIds);
            outData.writeObject(freeIds);
            outData.writeObject(dismissed);
            outData.writeObject(dismissedGeofences);
            outData.writeObject(geofenceIds);

            outData.flush();
            outData.close();
        } catch (Exception e) {
            // A failed write is only reported; the in-memory state is unchanged.
            ErrorLog.report("NotificationLogic", e.toString());
        }
    }

    public final void updateWidgets(ArrayList<SdkPass> geofenceNotifications, ArrayList<SdkPass> locationNotifications, Location location) {
        WidgetManager.update(geofenceNotifications, locationNotifications, location);
    }

    /**
     * doze or not
     *
     * @param suppress if true, clear notification until out of scope.
     */
    public void updateSuppressed(int passId, boolean suppress) {
        // Only geofence notifications can be suppressed. The id is remembered, but
        // removeNotification returns it to the free pool, which may hand it out again.
        if (suppress) {
            Integer notificationId = geofenceIds.get(passId);
            if (notificationId != null) {
                suppressedIds.put(passId, notificationId);
                removeNotification(passId);
            }
        } else {
            if (suppressedIds.get(passId) != null) {
                // A pass that findPass cannot resolve is simply dropped from suppressedIds.
                SdkPass pass = findPass(passId);

                if (pass != null) {
                    ArrayList<SdkPass> passes = new ArrayList<>();
                    passes.add(pass);
                    // suppressedIds still holds the pass here, so showPassNotifications treats it
                    // as not new and posts it with a fresh id and isNew false. It is removed from
                    // suppressedIds only afterwards.
                    showPassNotifications(passes, true, null);
                }

                suppressedIds.remove(passId);
            }
        }
    }


    /**
     * Show notifications for the passes reported by the geofences.
     *
     * @param geoPasses passes to show notification based on geofence.
     */
    public void showGeofencePasses(
            ArrayList<SdkPass> geoPasses) {

        // The text is built only for the debug log.
        String text = "";
        for (SdkPass p : geoPasses) {
            text += p.getDisplayName() + ", ";
        }
        Logger.debug("PwGeofenceUpdater", "NotificationLogic - showNotificationGeofencePasses " + text);

        //the location has no effect here
        scheduleNotifications(null,
                PassWalletSdk.getInstance().getPasses(1),
                geoPasses,

                Calendar.getInstance().getTime());
    }

    /**
     * Show notifications for the passes near the location.
     *
     * @param location Location which we show notification based on Radius.
     */
    public void showNearbyPasses(
            Location location) {

        //nearby with location
        scheduleNotifications(location,
                PassWalletSdk.getInstance().getPasses(1),
                null,
                Calendar.getInstance().getTime());
    }

    /**
     * Handle LBS check.
     *
     * @param location Then input location.
     */
    public void scheduleNotifications(
            Location location,
            ArrayList<SdkPass> allPasses,
            ArrayList<SdkPass> geoPasses,
            Date currentDate) {
        // allPasses is filtered in place. A null geoPasses means there was no geofence event.
        Logger.debug("NotificationLogic", "Location " + location);

        // With the setting off, nothing is updated and no alarm is set.
        if (!Settings.getInstance().isShowNearestPass()) {
            Logger.debug("NotificationLogic", "NOT showing notifications as setting disabled");

            return;
        }

        //remove passes that are not to be shown in widget
        for (int index = allPasses.size() - 1; index >= 0; --index) {
            // Walks backwards for in-place removal. The caller's list loses passes with
            // notifications turned off; passes that toPass cannot map stay in.
            Pass currentPass = PassWalletSdk.getInstance().toPass(allPasses.get(index));

            if (currentPass != null)
            {
                if (!currentPass.isNotificationsEnabled()) {
                    allPasses.remove(index);
                }
            }
        }

        ArrayList<SdkPass> nearestPasses = new ArrayList<SdkPass>();

        // Fills nearestPasses with the date-based passes and returns the delay until that set next
        // changes.
        long eventTimeout = nextEventPeriod(currentDate, allPasses, nearestPasses);
        long nearestTimeout;

        // There are three cases. Geofences reported passes; or geofencing is off and distance from
        // location decides; or geofencing is on with no geofence event, and only passes already in
        // geofenceIds are checked again.
        if (AppFeatures.isGeofencingEnabled() && (geoPasses != null)) {
            // make a copy
            ArrayList<SdkPass> toUpdateNearest = (ArrayList<SdkPass>) geoPasses.clone();
            // pick the geofence passes that should trigger notifications
            nearestTimeout = nearbyPeriod(null, geoPasses, toUpdateNearest, currentDate.getTime());

            Logger.debug("PwGeofenceUpdater", "Setting nearby notifications from GEO period " + nearestTimeout);

            updateNotifications(
                    toUpdateNearest,
                    nearestPasses,
                    location);
        } else if (!AppFeatures.isGeofencingEnabled()) {
            ArrayList<SdkPass> toUpdateNearest = new ArrayList<SdkPass>();

            //OLD method by distance from Location
            nearestTimeout = nearbyPeriod(location, allPasses, toUpdateNearest, currentDate.getTime());
            Logger.debug("PwGeofenceUpdater", "Setting nearby notifications from LOCATION period " + nearestTimeout);

            //for dismissted geofence pass in the list, if it's out of the bound, remove it from the list.
            removeOutOfRangeGeofences(location);

            updateNotifications(
                    toUpdateNearest,
                    nearestPasses,
                    location);
        } else {
            // no geofence crossed: the geofence passes notified now stay, the date passes are updated
            HashMap<Integer, SdkPass> passMap = new HashMap<>();

            for (SdkPass pass : allPasses)
                passMap.put(pass.getTypeCode(), pass);

            ArrayList<SdkPass> toUpdateNearest = new ArrayList<SdkPass>();
            // Passes missing from allPasses, such as ones just filtered out, drop out here.
            // updateNotifications then removes their notifications as stale.
            nearestTimeout = nearbyPeriod(null, selectPasses(geofenceIds.keySet(), passMap), toUpdateNearest, currentDate.getTime());

            updateNotifications(
                    toUpdateNearest,
                    nearestPasses,
                    location);
        }

        // Long.MAX_VALUE means nothing is pending, and zero or negative sets no alarm. Example:
        // 1,800,000 and Long.MAX_VALUE give an alarm in thirty minutes.
        long timeout = Math.min(eventTimeout, nearestTimeout);

        if ((timeout != Long.MAX_VALUE) && (timeout > 0)) {
            Logger.debug("NotificationLogic", "Setting timer to go off in " + (timeout / 1000) + " seconds (" + eventTimeout + "," + nearestTimeout + ")");
            scheduleAlarm(timeout);
        }
    }

    /**
     * Show a pass notification now.
     *
     * @param pass         the pass to show notification
     * @param notificationId either passed in id or allocated id
     * @param isNew        whether this is a new notification
     * @param isGeofence   true for a geofence notification, false for a time based one
     * @param reason       the text to show, or null to keep the previous one
     */
    public void showNotification(
            SdkPass pass,
            int notificationId,
            boolean isNew,
            boolean isGeofence,
            String reason) {

        // notifications records what each id last showed, so unchanged content is not posted
        // again.
        NotificationEntry entry = notifications.get(notificationId);
        boolean needToShow = true;

        if (entry != null) {
            // When an entry exists, a different pass with a null reason posts with the stored
            // reason. Otherwise a null reason, or one equal to the stored reason, skips posting,
            // even for a different pass.
            if (!pass.isSamePass(entry.pass) &&
                    (reason == null)) {
                // pass has changed, so use the old reason
                reason = entry.reason;
            } else if ((reason == null) || reason.equals(entry.reason)) {
                needToShow = false;
            }
        }

        if (needToShow) {
            notifications.put(notificationId,
                    new NotificationEntry(notificationId, pass, reason));

            postNotification(pass, notificationId, isNew, isGeofence, reason);
        }
    }

    /**
     * passes may be null. isGeofence chooses the map the pass is stored in and how getReason
     * works; location is read only for geofence reasons.
     */
    public final void showPassNotifications(ArrayList<SdkPass> passes, boolean isGeofence, Location location) {
        if (passes == null) {
            return;
        }

        for (SdkPass pass : passes) {
            Integer passId = pass.getTypeCode();

            // if pass is being shown in a BLE notification, don't add a notification since we can
            // potentially suppress if the BLE notification is shown
            if (PassBeaconNotification.Companion.getInstance().isShowing(pass))
            {
                Logger.debug("NotificationLogic", "showPassNotification for pass " + pass.getDisplayName() + " not adding notification as already showing Beacon notification for that pass");
                continue;
            }


            String reason = getReason(pass, isGeofence, location);
            Logger.debug("NotificationLogic", "showPassNotification notification for " + pass.getDisplayName() + " reason: " + reason);


            boolean isNew = false;
            HashMap<Integer, Integer> ids
                    = (isGeofence)
                    ? geofenceIds
                    : locationIds;

            //no matter it's geofence update it or location update it.
            isNew = (!geofenceIds.containsKey(passId)) && (!locationIds.containsKey(passId)) && (!suppressedIds.containsKey(passId));

            // A pass is new only if it is in none of the three maps, so a pass moving between
            // geofence and location keeps its notification id.
            if (isNew) {
                // pollNotificationId returns -1 when all ten ids are in use.
                int notificationId = pollNotificationId();

                showNotification(pass,
                        notificationId, isNew, isGeofence, reason);

                ids.put(passId, notificationId);
            } else {
                Integer notificationId = null;
                // A geofence id takes precedence over a location id when the pass has both.
                Integer locationNotifyId = locationIds.get(passId);
                notificationId = geofenceIds.get(passId);
                if (notificationId == null) {
                    notificationId = locationNotifyId;
                }

                Integer suppressedId = suppressedIds.get(passId);

                // Reached when the pass is only in suppressedIds.
                if (notificationId == null) {
                    // the suppressed id has gone back to the free list, so take a fresh one
                    notificationId = pollNotificationId();
                }

                showNotification(pass,
                        notificationId, false, isGeofence, reason);

                // The id is stored under the current kind only; any entry in the other map is left
                // in place.
                ids.put(passId, notificationId);
            }
        }
    }

    /**
     * Update list of notifications that might be posted for this set of geofence passes.
     *
     * @param geoPasses Geofence passes
     * @param nearestPasses all the event and generic passes
     * @param location The location
     */
    public synchronized void updateNotifications(
            ArrayList<SdkPass> geoPasses,
            ArrayList<SdkPass> nearestPasses,
            Location location) {

        // Dismissed passes are removed first, so they take no part in the overlap rules below.
        // Both lists are changed in place.
        removeDismissed(geoPasses, dismissedGeofences);
        removeDismissed(nearestPasses, dismissed);

        //remove common passes between Geofence and Location based methods in the Location list
        for (int index = nearestPasses.size() - 1; index >= 0; --index) {
            // Overlap rules for the nearest list: event tickets leave it when they are also
            // geofence passes or have any location; generic passes stay; other types leave it only
            // when they are also geofence passes.
            SdkPass pass = (SdkPass) nearestPasses.get(index);

            if (pass.getPassType() == SdkPass.PassType.EventTicket) {
                if (!geoPasses.contains(pass)) {
                    // see if geofence
                    boolean isGeofence = pass.getLocations().size() > 0;

                    if (isGeofence) {
                        nearestPasses.remove(index);
                    }
                } else {
                    nearestPasses.remove(index);
                }
            } else if (pass.getPassType() == SdkPass.PassType.Generic) {
                // generic passes stay in the nearest list here
                ;
            } else {
                if (geoPasses.contains(pass)) {
                    nearestPasses.remove(index);
                }
            }
        }

        // drop dated generic passes from the geofence list unless they are also nearest
        for (int index = geoPasses.size() - 1; index >= 0; --index) {
            // A generic pass in both lists is kept only as a geofence pass. A generic pass only in
            // the geofence list is dropped when its relevant date is non-zero.
            SdkPass pass = (SdkPass) geoPasses.get(index);

            if (pass.getPassType() == SdkPass.PassType.Generic) {

                if (!nearestPasses.contains(pass)) {
                    if ((pass.getRelevantDate() != null) && (pass.getRelevantDate().getTime() > 0)) {
                        geoPasses.remove(index);
                    }
                } else {
                    nearestPasses.remove(pass);
                }
            }
        }

        // One list serves both passes below and is never cleared. An id seen twice just reaches
        // removeFromMap a second time and finds nothing.
        ArrayList<Integer> toRemove = new ArrayList<>();

        // First pass: passes in neither list lose their notification.
        collectStaleIds(geoPasses, nearestPasses, geofenceIds, toRemove);
        collectStaleIds(geoPasses, nearestPasses, locationIds, toRemove);

        for (Integer toDie : toRemove) {
            removeNotification(toDie);
        }

        // find and remove ones for passes no longer in the list
        collectMissingIds(geoPasses, geofenceIds, toRemove);
        // Second pass: a pass that moved from one list to the other loses its entry in the old
        // map, and showPassNotifications below gives it a new one.
        collectMissingIds(nearestPasses, locationIds, toRemove);

        // remove any notifications for passes no longer there
        for (Integer toDie : toRemove) {
            removeNotification(toDie);
        }

        // clear all notifications on the first update and prune the dismissals
        if (firstUpdate) {
            // notifications is not persisted, so after startup every kept pass is posted again
            // below under its restored id.
            firstUpdate = false;
            PassNearestNotification.Companion.getInstance().hideAll();
            pruneDismissed();
        }

        // always remove notification from the nearest if the associated geofence notification exists.
        for (Integer passId : geofenceIds.keySet()) {
            if (locationIds.get(passId) != null) {
                //already in notification by geofence, so drop the location one
                locationIds.remove(passId);
            }
        }

        // Geofence passes are shown first and get the location for their reason. Date-based ones
        // get null because their reason comes from the relevant date.
        showPassNotifications(geoPasses, true, location);
        showPassNotifications(nearestPasses, false, null);

        // Widgets get the lists after all the filtering above.
        updateWidgets(geoPasses, nearestPasses, location);

        // always store our state, so can restore it on startup
        save();
    }

    /**
     * Check dismissals, and pass removal.
     *
     * @param location Reference location.
     */
    public void removeOutOfRangeGeofences(
            Location location) {
        // A dismissed geofence entry ends when its pass is gone or the location is outside all its
        // areas. With a null location only the first rule applies.
        boolean changed = false;

        // remove any dismissed passes that are no longer around at all,
        // or that we have moved away from
        for (int index = dismissedGeofences.size() - 1; index >= 0; --index) {
            SdkPass pass = findPass(dismissedGeofences.get(index).getPassId());

            if ((pass == null)) {
                dismissedGeofences.remove(index);

                changed = true;
            } else {
                if (location == null) {
                    continue;
                }

                if (!isOutsideArea(pass, location)) {
                    continue;
                }

                dismissedGeofences.remove(index);

                changed = true;
            }


        }

        if (changed) {
            save();
        }
    }

    /**
     * Remove any old dismissal that are older than 15 minutes and work out
     * another time for that.
     */
    public final void pruneDismissed() {
        Calendar now = Calendar.getInstance();
        long nowTime = now.getTime().getTime();
        // Dismissals last fifteen minutes, which is 900,000 ms. Only dismissed is pruned;
        // dismissedGeofences is not touched.
        long lastTime = nowTime - (1000 * 60 * 15);
        long earliest = Long.MAX_VALUE;

        for (int index = dismissed.size() - 1; index >= 0; --index) {
            DismissedEntry de = dismissed.get(index);

            if (de.getTime() < lastTime) {
                dismissed.remove(index);
            } else {
                if (de.getTime() < earliest) {
                    earliest = de.getTime();
                }
            }
        }

        // Always saved, even when nothing was pruned.
        save();

        // With no entries left, a pruneTask already queued stays in place.
        if (earliest != Long.MAX_VALUE) {
            // find how long until its due and set a timeout to clear it
            BackgroundTask.getHandler().removeCallbacks(pruneTask);
            // The next run is set for when the oldest remaining entry expires. Example: an entry
            // from ten minutes ago gives 300,000 ms.
            long delay = (earliest + (1000 * 60 * 15)) - nowTime;

            // delay is at least 0 because kept entries are no older than fifteen minutes; at 0
            // nothing is posted.
            if (delay > 0)
                BackgroundTask.getHandler().postDelayed(pruneTask, delay);
        }
    }

    /**
     * Remove the notifications for those passed that are not in bounds.
     *
     * @param passes Passes.
     */
    public void clearOutOfBounds(ArrayList<SdkPass> passes) {
        // The text is built only for the debug log.
        String text = "";
        for (SdkPass p : passes) {
            text += p.getDisplayName() + ", ";
        }
        Logger.debug("PwGeofenceUpdater", "clearOutOfBOundsPasses " + text);


        // Leaving the area ends the dismissals, so these passes can notify again later. Any
        // notification still held is then removed.
        clearDismissedPasses(passes, dismissedGeofences);
        clearDismissedPasses(passes, dismissed);

        for (SdkPass pass : passes) {
            if (isNotified(pass)) {
                removeNotificationFor(pass);
            }
        }

    }

    /**
     * Load in our stored state if any
     */
    public void load() {
        // A missing file, any other read error, or a bad cast all end in resetState(). A version
        // other than 1 reads nothing more and leaves the fields as they were.
        try {
            FileInputStream inData = AppContext.get().openFileInput(getFileName());
            ObjectInputStream inStream = new ObjectInputStream(inData);
            Integer version;

            if ((version = (Integer) inStream.readObject()) == 1) {

                locationIds = (HashMap<Integer, Integer>) inStream.readObject();
                freeIds = (Vector<Integer>) inStream.readObject();
                dismissed = (Vector<DismissedEntry>) inStream.readObject();
                dismissedGeofences = (Vector<DismissedEntry>) inStream.readObject();
                geofenceIds = (HashMap<Integer, Integer>) inStream.readObject();
            }

            inStream.close();
        } catch (Exception e) {
            ErrorLog.report("NotificationLogic", e.toString());
            // empty state if not there
            resetState();
        }
    }

    /**
     * Remove from a map by Id
     *
     * @param passId the pass Id we are removing
     * @param ids  the Ids structure we are removing from
     */
    public final boolean removeFromMap(Integer passId, HashMap<Integer, Integer> ids) {
        // Returns true when the pass was mapped. The id is hidden, unmapped, returned to the pool
        // once, and removed from notifications.
        Integer notification = ids.get(passId);
        if (notification != null) {
            int notificationId = notification;

            PassNearestNotification.Companion.getInstance().hideNotification(notificationId);
            ids.remove(passId);

            // always put it back into the free list
            if (!freeIds.contains(notification))
                freeIds.add(notificationId);

            // notification is the boxed id, which matches the key type of notifications.
            notifications.remove(notification);
        }

        return notification != null;
    }

    /**
     * Post the notification for the pass.
     */
    public void postNotification(SdkPass pass, int baseId, boolean isNew, boolean isGeofence, String reason) {
        PassNearestNotification.Companion.getInstance().showPassHeaderNotification(pass, baseId, isNew, isGeofence, reason);
    }

    /**
     * The result follows the order of passIds; ids with no pass in allPasses are skipped.
     */
    public final ArrayList<SdkPass> selectPasses(
            Collection<Integer> passIds,
            HashMap<Integer, SdkPass> allPasses) {

        ArrayList<SdkPass> result = new ArrayList<>();

        for (Integer passId : passIds) {
            SdkPass pass = allPasses.get(passId);

            if (pass != null)
                result.add(pass);
        }
        return result;
    }

    /**
     * Get the name of the file where we are storing our state
     *
     * @return The file name.
     */
    public String getFileName() {
        // Fixed name in app-private storage; changing it means load() no longer finds previously
        // saved state.
        return "PassNearestNotification.dat";
    }

    /**
     * Finds the set of nearby passes that are in the time window, sorted by distance.
     *
     * @param loc      the reference location
     * @param passList the pass list
     * @param upcoming OUT the upcoming passes that will occur
     * @param startTime  start time
     * @param endTime    end time
     * @return how long until any are due
     */
    public long findNearby(Location loc, ArrayList<SdkPass> passList, ArrayList<NearestPassService.PassDistance> upcoming, long startTime, long endTime) {
        //output the closest passes
        upcoming.clear();
        long nextEventTimeout = Long.MAX_VALUE;

        // Without a location and with geofencing off, nothing can be measured: upcoming stays
        // empty and Long.MAX_VALUE is returned.
        if ((loc != null) || (AppFeatures.isGeofencingEnabled())) {
            for (int passInd = 0; passInd < passList.size(); passInd++) {
                SdkPass thisPass = passList.get(passInd);

                long passTime = thisPass.getRelevantDate().getTime();

                if (isInTimeWindow(thisPass, startTime, endTime)) {
                    double distance = distanceTo(thisPass, loc);

                    // -1 marks a pass as not nearby.
                    if (distance != -1) {
                        upcoming.add(new NearestPassService.PassDistance(thisPass, distance));

                        // also work out when to re-evaluate this pass. We might as well combine the logic
                        if (passTime != 0) {
                            // The delay is until the pass leaves the window: passTime − startTime,
                            // plus 2 h for boarding passes or 1 h for others. Example: a boarding
                            // pass at now + 30 min gives 9,000,000 ms.
                            passTime = passTime - ((startTime - ((thisPass.getPassType() == SdkPass.PassType.BoardingPass) ? (1000 * 60 * 60 * 2) : (1000 * 60 * 60))));  // 2 hours before for boarding pass, 1 hour for other

                            if (passTime < nextEventTimeout) {
                                nextEventTimeout = passTime;
                            }
                        }
                    }
                }
            }

            // sort
            ListSorter.sort(upcoming, new NearestPassService.PassComparator(2));

        }

        return nextEventTimeout;

    }

    /**
     * Finds the set of nearby passes,
     * removing dismissed geofence passes first.
     *
     * @param loc           the reference location
     * @param allPasses
     * @param nearbyToTimer
     * @return how long until any are due
     */
    public long nearbyPeriod(Location loc, ArrayList<SdkPass> allPasses, ArrayList<SdkPass> nearbyToTimer, long currentTimeMilli) {
        nearbyToTimer.clear();

        long startTime = currentTimeMilli;
        // endTime is one hour before now; see isInTimeWindow.
        long endTime = startTime - (1000 * 60 * 60);

        // The clone keeps the caller's list unchanged. nearbyToTimer is cleared first, so it must
        // not be allPasses. Only geofence dismissals apply here; date dismissals apply in
        // nextEventPeriod.
        ArrayList<SdkPass> tryPasses = (ArrayList<SdkPass>) allPasses.clone();

        // remove dismissed
        removeDismissed(tryPasses, dismissedGeofences);

        ArrayList<NearestPassService.PassDistance> upcoming = new ArrayList<>();
        long nextEventTimeout = findNearby(loc, tryPasses, upcoming, startTime, endTime);

        // re-pack it if need to
        if (upcoming.size() > 0) {
            for (int index = 0; index < upcoming.size(); ++index) {
                nearbyToTimer.add(upcoming.get(index).pass);
            }
        }

        return nextEventTimeout;
    }

    /**
     * find a free ID to use
     *
     * @return a free Id (or -1 if there isn't one)
     */
    public final int pollNotificationId() {
        // Takes ids from the front. removeFromMap returns ids to the back, so recently freed ids
        // are reused last.
        int id = -1;

        if (freeIds.size() > 0) {
            id = freeIds.get(0);
            freeIds.remove(0);
        }

        return id;
    }

    /**
     * Find the passes whose date is near the current time.
     *
     * @param currentDate        the current time
     * @param allPasses          the pass list
     * @param eventNotifications OUT the passes to notify about
     * @return how long until any are due
     */
    public long nextEventPeriod(Date currentDate, ArrayList<SdkPass> allPasses, ArrayList<SdkPass> eventNotifications) {
        // The upcoming window is now ± 1 h; the future window is after now + 1 h up to now + 24 h.
        // Any upcoming pass means all upcoming passes are notified; otherwise only the first
        // future pass is.
        eventNotifications.clear();

        // find nearest event or generic pass - look backwards and forwards an hour
        ArrayList<SdkPass> tryPasses = (ArrayList<SdkPass>) allPasses.clone();
        // remove dismissed
        removeDismissed(tryPasses, dismissed);

        // which pass is closest to this time?
        Date timeBefore = new Date(currentDate.getTime() - (1000 * 60 * 60));
        Date timeAfter = new Date(currentDate.getTime() + (1000 * 60 * 60));
        // look ahead 1 day too
        Date timeFuture = new Date(currentDate.getTime() + (1000 * 60 * 60 * 24));

        ArrayList<NearestPassService.PassDistance> upcomingPasses = NearestPassService.getRelevantPassesSorted(tryPasses, currentDate.getTime(), timeBefore.getTime(), timeAfter.getTime(), false);
        ArrayList<NearestPassService.PassDistance> futurePasses = NearestPassService.getRelevantPassesSorted(tryPasses, currentDate.getTime(), timeAfter.getTime() + 1, timeFuture.getTime(), false);  // + 1 because if timeAfter == futurePass time, will be in both lists


        long nextEventTimeout = Long.MAX_VALUE;
        // pick the one the required +/- time from us
        if (upcomingPasses.size() > 0) {
            NearestPassService.PassComparator comp = new NearestPassService.PassComparator(1);
            ListSorter.sort(upcomingPasses, comp);

            for (int index = 0; index < upcomingPasses.size(); ++index) {
                eventNotifications.add(upcomingPasses.get(index).pass);
            }
        } else if (futurePasses.size() > 0) {
            eventNotifications.add(futurePasses.get(0).pass);
        }

        if (upcomingPasses.size() > 0) {
            NearestPassService.PassComparator comp = new NearestPassService.PassComparator(1);
            ListSorter.sort(upcomingPasses, comp);

            // work out when the pass will expire its upcoming state
            long date = upcomingPasses.get(0).pass.getRelevantDate().getTime();

            // Delay until the first upcoming pass, after sorting, is an hour old and leaves the
            // window. Example: a pass dated 20 minutes ago gives 2,400,000 ms.
            nextEventTimeout = (date - (currentDate.getTime() - (1000 * 60 * 60)));

        }
        if (futurePasses.size() > 0) {
            NearestPassService.PassComparator comp = new NearestPassService.PassComparator(1);
            ListSorter.sort(futurePasses, comp);

            // work out when the pass will make sense
            long date = futurePasses.get(0).pass.getRelevantDate().getTime();
            // Delay until the first future pass comes within an hour. Example: a pass in 5 h gives
            // 14,400,000 ms.
            long timeout = date - currentDate.getTime() - (1000 * 60 * 60);

            if (timeout < nextEventTimeout)
                nextEventTimeout = timeout;

        }

        // nearest generic pass in the "don't show upcoming" case
        if ((upcomingPasses.size() == 0) && (futurePasses.size() == 0)) {
            // find the first pass from now on
            ArrayList<NearestPassService.PassDistance> possibles = NearestPassService.getRelevantPassesSorted(tryPasses, currentDate.getTime(), currentDate.getTime(), Long.MAX_VALUE, false);

            // show generics a day in advance
            final long SHOW_ADVANCE_TIME = (1000 * 60 * 60 * 24);
            if (possibles.size() > 0) {
                // Delay until one day before the next pass from now. Example: a pass in 3 days
                // gives 172,800,000 ms.
                long timeout = (possibles.get(0).pass.getRelevantDate().getTime() - currentDate.getTime()) - SHOW_ADVANCE_TIME;

                if (timeout < nextEventTimeout)
                    nextEventTimeout = timeout;
            }
        }

        return nextEventTimeout;
    }

    /**
     * In geofencing mode the value is a fence index from findFenceWithIndex, not a distance, and
     * loc is unused. Otherwise it is distanceToLocation truncated to int.
     */
    public final double distanceTo(SdkPass pass, Location loc) {
        int distance;

        if (AppFeatures.isGeofencingEnabled()) {
            // if we have selected by Geofences, it goes off based on that, showing the ones that should be in the list
            // so we can work out if we are nearby by using the index they put in
            Integer[] index = new Integer[1];
            // Stays -1 unless findFenceWithIndex sets it; findNearby treats -1 as not nearby.
            index[0] = -1;
            GeofenceUpdater.getInstance().findFenceWithIndex(pass, index);

            distance = index[0];

            Logger.debug("NotificationLogic", "isNearby GEO " + distance + " for pass " + pass.getDisplayName());

        } else {
            distance = (int) NearestPassService.distanceToLocation(pass, loc);
            Logger.debug("NotificationLogic", "isNearby LOC dist " + distance + " for pass " + pass.getDisplayName());

        }


        return distance;
    }

    /**
     * True if the location is not within range of any of the pass's locations.
     */
    public boolean isOutsideArea(SdkPass pass, Location location) {
        boolean rv = true;

        ArrayList<PassLocation> locations = pass.getLocations();
        // A null location list or null location counts as outside, and so does an empty list.
        if (locations == null || location == null) return rv;

        for (PassLocation oneLoc : locations) {
            double dDistMetres = NearestPassService.sphericalDistance(oneLoc.getLatitude(), oneLoc.getLongitude(),
                    location.getLatitude(), location.getLongitude());

            // Inside means within the relevance plus three times the fix accuracy. Example:
            // relevance 100 and accuracy 20 give a 160 m radius.
            if (dDistMetres < pass.getRelevance() + (3 * location.getAccuracy())) {
                rv = false;
                break;
            }
        }

        return rv;
    }

    /*
       check the location and geofence maps to see if the pass is there
     */
    public boolean isNotified(SdkPass pass) {
        boolean result = containsPassId(pass, locationIds) || containsPassId(pass, geofenceIds);

        return result;
    }

    /**
     * Find a pass by its store id
     *
     * @param passSqlId the pass id
     * @return The pass object.
     */
    public SdkPass findPass(int passSqlId) {
        // removeOutOfRangeGeofences treats a null result as the pass being gone.
        Pass insidePass = PassStore.findPassById(passSqlId);

        SdkPass pass = PassWalletSdk.getInstance().toSdkPass(insidePass);
        return pass;
    }

    /**
     * Remove the notifications for this pass.
     *
     * @param pass the pass object
     */
    public void removeForPass(SdkPass pass) {
        removeNotificationFor(pass);
    }


    /**
     * Add the pass to the dismissed list and remove its notification.
     *
     * @param pass       Pass which need dismiss
     * @param isGeofence true to also add it to the dismissed geofence list
     */
    public void dismiss(SdkPass pass, boolean isGeofence) {
        DismissedEntry de = new DismissedEntry(
                pass.getTypeCode(),
                Calendar.getInstance().getTime().getTime());

        // A geofence dismissal goes into both lists, so it also blocks the date-based path. The
        // entry in dismissed expires after fifteen minutes; the one in dismissedGeofences does
        // not.
        if (isGeofence) {
            dismissedGeofences.add(de);
            dismissed.add(de);
        } else {
            dismissed.add(de);
        }

        // might need to put in later dismissals
        pruneDismissed();

        // remove it from the notification bar
        removeNotificationFor(pass);
        refreshWidgets();
    }

    /**
     * Refresh an individual pass.
     *
     * @param pass the pass that has been updated
     */
    public void refreshPass(SdkPass pass) {
        // A null reason keeps the stored reason; if the entry holds the same pass,
        // showNotification posts nothing. The geofence id is checked first.
        Integer geofenceId = geofenceIds.get(pass.getTypeCode());
        if (geofenceId != null)
            showNotification(pass, geofenceId, true, true, null);
        else {
            Integer locationId = locationIds.get(pass.getTypeCode());
            if (locationId != null)
                showNotification(pass, locationId, true, false, null);
        }
    }

    /**
     * Update our Nearest Pass widgets so they reflect the user's current wallet's contents.
     */
    public final void refreshWidgets() {
        // Widgets are built from the current maps without a new evaluation, with a null location.
        if (PassWalletSdk.getInstance() != null) {
            ArrayList<SdkPass> allSdkPasses = PassWalletSdk.getInstance().getPasses(1);

            HashMap<Integer, SdkPass> passMap = new HashMap<>();

            for (SdkPass pass : allSdkPasses)
                passMap.put(pass.getTypeCode(), pass);

            // find the relevant passes
            ArrayList<SdkPass> geoPasses = selectPasses(geofenceIds.keySet(), passMap);
            ArrayList<SdkPass> nearby = selectPasses(locationIds.keySet(), passMap);

            // update, but don't fill up with things from nearest
            updateWidgets(geoPasses, nearby, null);

            LockWidgetProvider widget = LockWidgetProvider.getInstance();
            if (widget != null)
                widget.refresh();
        }
    }

    /**
     * The Class NotificationEntry.
     */
    public static class NotificationEntry {

        /**
         * The notification id.
         */
        public int notificationId;

        /**
         * The pass.
         */
        public SdkPass pass;

        /**
         * The reason.
         */
        public String reason;

        /**
         * Instantiates a new notification entry.
         *
         * @param id1 the notification id
         * @param pass1 the pass
         * @param reason1 the reason
         */
        public NotificationEntry(int id1, SdkPass pass1, String reason1) {
            notificationId = id1;
            pass = pass1;
            reason = reason1;
        }


    }
}
