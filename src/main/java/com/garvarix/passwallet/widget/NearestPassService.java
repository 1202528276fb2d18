/*
 * Chooses one pass to show on the home-screen widget and in the nearby-pass notification, trying
 * first a pass whose location is in range of the device, then one whose relevant date is closest
 * to now, then one that lapsed within the last year. Location fixes from MyLocationListener (only
 * when geofencing is off), store events and intents all lead to showNearestPass, directly or
 * through requestWidgetRefresh, which runs refreshTask in the background and folds overlapping
 * requests into one extra run. The process-wide state lives in static fields: the chosen pass, the
 * enable flags and a refresh timer on a shared Handler. The chosen pass's guid is also saved in
 * the "sp nearest" preferences so restoreSavedPass can resume it. Initialisation needs the SDK:
 * onCreate runs runInit at once when it is ready, otherwise after a 5 second delay, and
 * initializeNearestPass then runs once per process when store 1 is loaded.
 */
package com.garvarix.passwallet.widget;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.notification.local.PassNotificationBase;
import com.garvarix.passwallet.sdk.PassWalletSdk;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.PassLocation;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;
import com.garvarix.passwallet.utils.ListSorter;

import app.canvas.BackgroundTask;
import app.widget.GeofenceUpdater;
import app.widget.WidgetManager;
import logging.Logger;
import errors.ErrorLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import features.AppFeatures;
import com.garvarix.passwallet.sdk.listeners.PassStoreListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class NearestPassService extends Service implements PassStoreListener {
    /**
     * Pairs a pass with one ranking key: a distance in metres or a millisecond offset from now to
     * the pass's relevant date. The key that is not used is set to -1.
     */
    public static class PassDistance {
        public double distance;
        public SdkPass pass;
        public long dateDiff;

        public PassDistance(SdkPass aPass, double aDistance) {
            this(aPass, aDistance, -1);
        }

        /**
         * Java picks the overload from the argument type: a long argument lands here and a double
         * lands on the distance constructor. So Long.MAX_VALUE in getRelevantPassesSorted becomes
         * a date offset that sorts after every real date.
         */
        public PassDistance(SdkPass aPass, long aDateDiff) {
            this(aPass, -1, aDateDiff);
        }

        public PassDistance(SdkPass aPass, double aDistance, long aDateDiff) {
            pass = aPass;
            distance = aDistance;
            dateDiff = aDateDiff;
        }

        /**
         * Lets past and future dates be ranked by closeness to now. For example, offsets of -2 h
         * and +3 h become 2 h and 3 h, so the pass two hours in the past sorts first.
         */
        public long getAbsDateDiff() {
            return Math.abs(dateDiff);
        }
    }

    /**
     * Orders PassDistance entries in ascending order of the key chosen by aSortType: signed date
     * offset (1), distance (2) or absolute date offset (3).
     */
    public static class PassComparator implements Comparator<PassDistance> {
        private final int passSort;
        private static final int SORT_DISTANCE = 2;
        private static final int SORT_DIFF = 1;
        private static final int SORT_ABSDIFF = 3;

        public PassComparator(int aSortType) {
            passSort = aSortType;
        }

        @Override
        public int compare(PassDistance p1, PassDistance p2) {
            // The long date subtractions are done before the result is widened to double. Only the
            // sign of the result is used.
            double difference = 0;
            if (passSort == SORT_ABSDIFF) {
                difference = p1.getAbsDateDiff() - p2.getAbsDateDiff();
            } else if (passSort == SORT_DIFF) {
                difference = p1.dateDiff - p2.dateDiff;
            } else if (passSort == SORT_DISTANCE) {
                difference = p1.distance - p2.distance;
            } else {
                // An unknown sort type is logged and leaves difference at 0, which the return
                // below turns into 1.
                ErrorLog.error("NearestPassService", "DEVELOPER ERROR with compare");
            }
            // Never returns 0. Equal keys give 1, the same as a larger first key.
            return difference < 0 ? -1 : 1;
        }
    }

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that first
     * loads this class. scheduleRefresh keeps at most one refreshRunnable queued on it.
     */
    private static Handler handler = new Handler();
    /**
     * The pass last chosen for the widget. updateWidgetPass compares a new choice against it and
     * replaces it only when the choice has changed.
     */
    private static SdkPass currentPass;
    /**
     * Created on first use by getNotifier and then reused for every notification call.
     */
    private static NotificationLogic notifier = null;
    /**
     * Re-runs the whole choice off the main path. If requestWidgetRefresh was called while a run
     * was in progress, onPostExecute starts exactly one more run. Any number of requests during
     * one run therefore cost one extra pass rather than one each.
     */
    private static BackgroundTask refreshTask = new BackgroundTask() {
        @Override
        public Object run() {
            showNearestPassOrNothing(true);
            return null;
        }

        @Override
        public void onPostExecute(Object arg) {
            if (isRefreshPending()) {
                setRefreshPending(false);
                requestWidgetRefresh();
            }
        }

        @Override
        public void onCancelled() {
        }
    };
    /**
     * Set by requestWidgetRefresh when refreshTask is busy, and cleared by refreshTask when it
     * replays the request.
     */
    private static boolean refreshPending = false;
    /**
     * The widget flag and the notification flag below each gate stopping the service: a setter
     * stops it only when the other flag is also off.
     */
    private static boolean widgetEnabled;
    private static boolean notificationEnabled;
    /**
     * Guards initializeNearestPass so that its start-up work runs once per process.
     */
    private static boolean initialized;
    /**
     * Set by onStart and cleared by stopServiceIfIdle, so stopService is issued once for each
     * start.
     */
    private static boolean serviceStarted;
    /**
     * A non-null listener marks that startLocationUpdates has already run for this instance.
     */
    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * The timer target that scheduleRefresh posts. It re-evaluates the pass once the relevant-date
     * boundary computed by computeRefreshDelay is reached.
     */
    private static Runnable refreshRunnable = () -> {
        Logger.verbose("NearestPassService", "Widget self-refresh Runnable");
        requestWidgetRefresh();
    };
    /**
     * The common-form Pass last shown. onPassChanged compares a deleted pass against it by
     * reference.
     */
    private static Pass displayedPass = null;
    /**
     * Time in milliseconds of the last fix that was acted on. It starts at 0, so the first fix is
     * always accepted.
     */
    private long lastLocationTime = 0;

    private class MyLocationListener implements LocationListener {
        @Override
        public void onLocationChanged(Location aLoc) {
            Calendar lCalendar = Calendar.getInstance();
            // Whole seconds since the last accepted fix. A fix 30 s later gives 30 and is dropped;
            // one 61 s later gives 61 and is processed. A fix exactly 60 s later is also dropped,
            // because the test is strictly greater.
            int lLocationTriggerTimeInSeconds = (int) ((lCalendar.getTimeInMillis() - lastLocationTime) / 1000);
            if (lLocationTriggerTimeInSeconds > 60) {
                // The timestamp is stored before the work starts, so fixes that arrive during a
                // slow evaluation still fall inside the 60 second window.
                lastLocationTime = lCalendar.getTimeInMillis();
                String text = "new location trigger for location [" + aLoc.getLongitude() + "," + aLoc.getLatitude() + "]";
                Log.i("NearestPassService", text);
                showNearestPassFor(aLoc, true, true);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d("NearestPassService", "onProviderDisabled " + provider);
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d("NearestPassService", "onProviderEnabled " + provider);
        }

        @Override
        public void onStatusChanged(String provider, int status,
                                    Bundle extras) {
        }
    }

    /**
     * Does nothing in the background. Its only job is to call runInit for this instance after the
     * 5000 ms delay that onCreate sets when the SDK is not yet ready.
     */
    private BackgroundTask initTask = new BackgroundTask() {
        @Override
        public Object run() {
            return null;
        }

        @Override
        public void onPostExecute(Object arg) {
            runInitFromTimer(NearestPassService.this);
        }

        @Override
        public void onCancelled() {
        }
    };

    /**
     * Becomes true at the end of runInit, but only when the SDK instance is non-null. onStart uses
     * it to force init before handling the first action intent.
     */
    private boolean initDone = false;

    public NearestPassService() {
        Logger.debug("STARTUP", "NearestPassService creation");
    }

    public static NotificationLogic getNotifier() {
        if (notifier == null) {
            notifier = new NotificationLogic();
        }
        return notifier;
    }

    /**
     * Forwards the dismissal with the flag saying whether the notification came from a location
     * match.
     */
    private static void dismissedNotification(SdkPass aPass, boolean aWasLocationBased) {
        getNotifier().dismiss(aPass, aWasLocationBased);
    }

    /**
     * Returns -1 when there is no position, which is the same value used for a pass with no
     * location in range.
     */
    static double distanceToLocation(SdkPass aPass, Location aPos) {
        double distance = -1;
        if (aPos != null) {
            distance = passDistanceAt(aPass, aPos.getLatitude(), aPos.getLongitude(), aPos.getAccuracy());
        }
        return distance;
    }

    /**
     * The same search as findClosestPassDistance, without reporting which location matched.
     */
    public static double passDistanceAt(SdkPass aPass, double aLatitude, double aLongitude, double aAccuracy) {
        return findClosestPassDistance(aPass, aLatitude, aLongitude, aAccuracy, null);
    }

    // return the distance to the closest location that is not further than its max distance
    // then return the location in aClosestPassLocArray
    // if there aren't any near locations then return -1
    static double findClosestPassDistance(SdkPass aPass, double aLatitude, double aLongitude, double aAccuracy, ArrayList<PassLocation> aClosestPassLocArray) {
        // The pass's relevance is used as the range in metres. With a relevance of 0 no location
        // can ever match, because an adjusted distance of 0 is not below 0.
        double maxDist = aPass.getRelevance();
        ArrayList<PassLocation> locArray = aPass.getLocations();
        double shortestDist = -1;
        PassLocation shortestLoc = null;
        if (locArray != null) {
            for (int i = 0; i < locArray.size(); i++) {
                PassLocation loc = locArray.get(i);
                double latitude = loc.getLatitude();
                double longitude = loc.getLongitude();
                double distance = sphericalDistance(aLatitude, aLongitude, latitude, longitude);
                double adjustedDistance = distance - aAccuracy; // subtract this as this is inaccuracy
                // A distance within the fix's accuracy clamps to 0. The negated test also clamps
                // NaN to 0.
                if (!(adjustedDistance > 0)) {
                    adjustedDistance = 0;
                }
                // The range test uses the accuracy-adjusted distance, but the raw distance is what
                // gets stored and returned. For example, distance 250, accuracy 100 and relevance
                // 200 give an adjusted 150, which is in range, and 250 is returned.
                if (adjustedDistance < maxDist) {
                    // The first in-range location, or any later one that is strictly closer,
                    // replaces the current best. On equal distances the earlier location is kept.
                    if ((shortestLoc == null) || ((distance < shortestDist))) {
                        shortestDist = distance;
                        shortestLoc = loc;
                    }
                }
            }
        }
        // The caller's list is changed only when a match exists. With no match it is left exactly
        // as it was passed in.
        if (shortestLoc != null) {
            if (aClosestPassLocArray != null) {
                aClosestPassLocArray.clear();
                aClosestPassLocArray.add(shortestLoc);
            }
        }
        return shortestDist;
    }

    public static ArrayList<PassDistance> getNearbyPasses(Location aPos,
                                                          ArrayList<SdkPass> aPasses, long aTimeNow, long aRelDateEnd) {
        ArrayList<PassDistance> lPassesNearby = new ArrayList<PassDistance>();
        // A null position returns an empty list, which makes findNearestPassAt fall through to the
        // date-based steps.
        if (aPos != null) {
            for (int i = 0; i < aPasses.size(); i++) {
                SdkPass p = aPasses.get(i);
                long relDate = p.getRelevantDate().getTime();
                // From findNearestPassAt, aRelDateEnd is now minus six hours. A pass whose
                // relevant date passed more than six hours ago is therefore ignored even when it
                // is close by.
                if ((relDate == 0) || (relDate >= aRelDateEnd)) { // only future or no relevant date
                    double dist = distanceToLocation(p, aPos);
                    // -1 means none of the pass's locations is in range.
                    if (dist != -1) {
                        lPassesNearby.add(new PassDistance(p, dist));
                    }
                }
            }
            // sort by distance
            ListSorter
                    .sort(lPassesNearby, new PassComparator(PassComparator.SORT_DISTANCE));
            // When the two closest passes share exactly the same distance, for example several
            // passes tied to one venue, the distance cannot decide. All passes at that distance
            // are then ranked by how close their relevant date is to now.
            if (lPassesNearby.size() >= 2) {
                PassDistance firstPD = lPassesNearby.get(0);
                PassDistance secondPD = lPassesNearby.get(1);
                double firstDistance = firstPD.distance;
                double secondDistance = secondPD.distance;
                if (firstDistance == secondDistance) {
                    ArrayList<SdkPass> lPassesNow = new ArrayList<SdkPass>(); // all passes with the same distance
                    for (int i = 0; i < lPassesNearby.size(); i++) {
                        PassDistance lPD = lPassesNearby.get(i);
                        if (lPD.distance == firstDistance) {
                            lPassesNow.add(lPD.pass);
                        }
                    }
                    lPassesNearby.clear();
                    // Dateless passes are kept, with the offset Long.MAX_VALUE, so they rank after
                    // dated ones. The rebuilt entries carry date offsets and a distance of -1;
                    // callers use only the order of .pass.
                    lPassesNearby = getRelevantPassesSorted(lPassesNow, aTimeNow, aRelDateEnd, Long.MAX_VALUE, true);
                }
            }
        }
        return lPassesNearby;
    }

    /**
     * Uses the spherical law of cosines: the acos term is the central angle in radians, and
     * multiplying by the radius gives metres. Identical points give a cosine of 1 and a distance
     * of 0.
     */
    public static double sphericalDistance(double aLatStart, double aLongStart,
                                           double aLatEnd, double aLongEnd) {
        // calculates the shortest distance over earths surface between two points
        final double DEGREESPERRAD = 57.2940041824623;
        final int RADIUSOFEARTH = 6366000; // in metres
        double StartLat = aLatStart / DEGREESPERRAD; // convert to Radians
        double StartLong = aLongStart / DEGREESPERRAD;
        double EndLat = aLatEnd / DEGREESPERRAD;
        double EndLong = aLongEnd / DEGREESPERRAD;
        // Rounding can push the cosine slightly outside [-1, 1], for example for identical or
        // nearly opposite points. Math.acos would then return NaN, so the clamp keeps the result
        // finite.
        return (RADIUSOFEARTH * Math.acos(Math.max(-1.0, Math.min(1.0, (Math.cos(StartLat)
                * Math.cos(StartLong) * Math.cos(EndLat) * Math.cos(EndLong))
                + (Math.cos(StartLat) * Math.sin(StartLong) * Math.cos(EndLat) * Math
                .sin(EndLong)) + Math.sin(StartLat) * Math.sin(EndLat)))));
    }

    /**
     * Collects passes whose non-zero relevant date lies in the inclusive range [aRelDateStart,
     * aRelDateEnd], keyed by relevant date minus now, which is negative for the past. When
     * aDateless is true, other passes are kept with the largest offset. The list is sorted by
     * absolute offset. For example, at 12:00 with a start of 06:00, passes at 10:00 (-2 h) and
     * 15:00 (+3 h) come out with 10:00 first.
     */
    static ArrayList<PassDistance> getRelevantPassesSorted(
            ArrayList<SdkPass> aPasses, long aTimeNow, long aRelDateStart,
            long aRelDateEnd, boolean aDateless) {
        Logger.debug("NearestPassService","getRelevantDateOrderedPasses : aTimeNow=" + aTimeNow + " "
                + new Date(aTimeNow).toString());
        Logger.debug("NearestPassService","getRelevantDateOrderedPasses : aRelDateStart=" + aTimeNow
                + " " + new Date(aRelDateStart).toString());
        Logger.debug("NearestPassService","getRelevantDateOrderedPasses : aRelDateEnd=" + aTimeNow
                + " " + new Date(aRelDateEnd).toString());
        ArrayList<PassDistance> result = new ArrayList<>();
        for (int i = 0; i < aPasses.size(); i++) {
            SdkPass p = aPasses.get(i);
            long relDate = p.getRelevantDate().getTime();
            // A relevant date of 0 counts as no date at all.
            if ((relDate != 0) && (relDate >= aRelDateStart)
                    && (relDate <= aRelDateEnd)) {
                // there is a relevant date
                result.add(new PassDistance(p, relDate - aTimeNow));
            } else if (aDateless) {
                result.add(new PassDistance(p, Long.MAX_VALUE));
            }
        }
        logPasses(result, "pre-sort");
        ListSorter.sort(result,
                new PassComparator(PassComparator.SORT_ABSDIFF));
        logPasses(result, "post-sort");
        return result;
    }

    /**
     * Removes any queued refreshRunnable first, so only one timer is pending at a time. A delay of
     * -1 leaves no timer. The computed delay is returned.
     */
    public static long scheduleRefresh(ArrayList<PassDistance> aDateOrderedPasses, Date aTimeNow) {
        long timeUntilRefresh = computeRefreshDelay(aDateOrderedPasses, aTimeNow);
        handler.removeCallbacks(refreshRunnable);
        if (timeUntilRefresh != -1) {
            handler.postDelayed(refreshRunnable, timeUntilRefresh);
        }
        return timeUntilRefresh;
    }

    /**
     * Expects the list ordered by closeness to now. For example, at 12:00 with the first pass at
     * 14:00 and the next later one at 18:00, the refresh falls midway at 16:00, a delay of 4 h. A
     * null or empty list returns -1.
     */
    private static long computeRefreshDelay(ArrayList<PassDistance> aDateOrderedPasses, Date aTimeNow) {
        long latestDate = -1;
        // if passes coming up, setup next time of day check
        if ((aDateOrderedPasses != null) && (aDateOrderedPasses.size() > 0)) {
            PassDistance pd = aDateOrderedPasses.get(0);
            latestDate = pd.pass.getRelevantDate().getTime();
            long delay = -1;
            // Looks only for a strictly later absolute date. Entries with the same or an earlier
            // date than the first one are skipped.
            for (int i = 1; i < aDateOrderedPasses.size(); i++) {
                PassDistance pi = aDateOrderedPasses.get(i);
                long dateToUse = pi.pass.getRelevantDate().getTime();
                if (dateToUse > latestDate) {
                    // refresh half way to the next later relevant date
                    delay = latestDate + ((dateToUse - latestDate) / 2);
                    delay -= aTimeNow.getTime();
                    Logger.verbose("NearestPassService", "Queuing Widget refresh in " + (delay / 1000) + " seconds as middle time");
                    break;
                }
            }
            // Without a later pass, the refresh is set six hours after the first pass's date. This
            // matches the six-hour window in findNearestPassAt, when that pass stops counting as
            // current. A first date of 14:00 at 12:00 gives a delay of 8 h. A first date of 0
            // leaves -1 and no timer.
            if (delay == -1) {
                if (latestDate != 0) {
                    // include 6 hour offset
                    delay = latestDate + (60 * 60 * 6 * 1000) - aTimeNow.getTime();
                    Logger.verbose("NearestPassService", "Queuing Widget refresh in " + (delay / 1000) + " seconds as when gets out of date");
                } else {
                    Logger.verbose("NearestPassService", "No relevant time on pass " + pd.pass.getDisplayName() + " so no auto-refresh timer set.");
                }
            }
            return delay;
        }
        return latestDate;
    }

    private static SdkPass findNearestPass(Location aLoc) {
        Calendar cal = Calendar.getInstance();
        Date timeNow = cal.getTime();
        // Evaluates against the current time and every pass of type 1 from the SDK.
        ArrayList<SdkPass> passes = PassWalletSdk.getInstance().getPasses(1);
        return findNearestPassAt(aLoc, timeNow, passes);
    }

    /**
     * Tries three steps in turn, and the first one that yields a pass wins: a nearby pass, a pass
     * closest in date from six hours ago onward, and a pass lapsed within the last 365 days. Any
     * exception is logged, reported, and results in null.
     */
    private static SdkPass findNearestPassAt(Location aCurrCo, Date aTimeNow,
                                             ArrayList<SdkPass> aPassArray) {
        try {
            // Returns before any timer is scheduled, so a refresh already queued stays in place.
            if ((aPassArray == null) || (aPassArray.size() == 0)) {
                // nothing to match with
                return null;
            }
            Logger.debug("NearestPassService","getNearestPass : aPassArray.size=" + aPassArray.size());
            if (aCurrCo != null)
                Logger.debug("NearestPassService","getNearestPass : location=" + aCurrCo.toString());
            if (aTimeNow != null)
                Logger.debug("NearestPassService","getNearestPass : timeNow=" + aTimeNow.toString());
            SdkPass result = null;
            Logger.debug("NearestPassService","getNearestPass : passArray.length=" + aPassArray.size());
            Date timeNowAdjusted = new Date(aTimeNow.getTime());
            // Lets a pass stay current for six hours after its relevant date, and it is used as
            // the lower bound for both the nearby step and the coming-up step.
            timeNowAdjusted.setTime(timeNowAdjusted.getTime() - 1000 * 60 * 60 * 6); // adjust time by 6 hours
            Logger.debug("NearestPassService","getNearestPass : timeNowAdjusted=" + timeNowAdjusted.toString());
            if (aCurrCo != null) {
                Date locDate = new Date(aCurrCo.getTime());
                Logger.debug("NearestPassService","Provider of dist " + aCurrCo.getProvider() + " " + aCurrCo.getLatitude() + " "
                        + aCurrCo.getLongitude() + " acc " + aCurrCo.getAccuracy()
                        + " timestamp of location " + locDate);
            }
            // first try to match against any nearby location
            ArrayList<PassDistance> passesNearby = getNearbyPasses(aCurrCo, aPassArray,
                    aTimeNow.getTime(), timeNowAdjusted.getTime());
            logPasses(passesNearby, "getNearestPass : nearbyPasses");
            if ((passesNearby != null) && (passesNearby.size() > 0)) {
                // use first and nearest
                result = passesNearby.get(0).pass;
            }
            // Runs only when nothing nearby was picked, which always includes the case of no
            // location. So a nearby match leaves any existing refresh timer untouched.
            if ((result == null) || (aCurrCo == null)) {
                // now see if any coming up
                ArrayList<PassDistance> passesComingUp = getRelevantPassesSorted(
                        aPassArray, aTimeNow.getTime(), timeNowAdjusted.getTime(),
                        Long.MAX_VALUE, false);
                logPasses(passesComingUp, "getNearestPass : passesComingUp");
                if ((passesComingUp != null) && (passesComingUp.size() > 0)) {
                    // use nearest and first
                    result = passesComingUp.get(0).pass;
                }
                // Runs even when the list is empty, which cancels any pending timer without
                // queuing a new one.
                scheduleRefresh(passesComingUp, aTimeNow);
            }
            if (result == null) {
                // now see if any out of date within the last year
                ArrayList<PassDistance> passesLapsed = getRelevantPassesSorted(
                        aPassArray, aTimeNow.getTime(), aTimeNow.getTime() - 1000L * 60 * 60 * 24 * 365,
                        aTimeNow.getTime(), false);
                logPasses(passesLapsed, "getNearestPass : passesComingUp2");
                if ((passesLapsed != null) && (passesLapsed.size() > 0)) {
                    // use nearest and first
                    result = passesLapsed.get(0).pass;
                }
            }
            return result;
        } catch (Exception ex) {
            ErrorLog.error("NearestPassService", ex.toString());
            ErrorLog.report("Crash", ex.toString(), "NearestPassService");
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Checks the enabled providers from the last to the first and returns the first cached fix
     * found, or null when none has one.
     */
    public static Location getLastKnownLocation() {
        LocationManager lLocationManager = (LocationManager) AppContext
                .get().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lLocationManager.getProviders(true);
        Location lLocation = null;
        for (int i = providers.size() - 1; i >= 0; i--) {
            lLocation = lLocationManager.getLastKnownLocation(providers.get(i));
            if (lLocation != null)
                break;
        }
        return lLocation;
    }

    /**
     * Handles the two actions this class sends. A dismissal without an eventTargetClass extra
     * carries the pass and a location flag; one whose class is PassNotificationBase carries an id
     * and removes a stacked notification instead. An update ensures the notifier exists and queues
     * a refresh. It is reached from onStart, or directly from sendIntent when geofencing is on.
     */
    public static void handleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                Logger.debug("NearestPassService", "NearestPassService handleIntent " + intent);
                if (action.equals("com.garvarix.passwallet.NOTIFICATION_DISMISSED")) { // notification dismissed
                    Class eventClass = (Class) intent.getSerializableExtra("eventTargetClass");
                    if (eventClass == null) {
                        SdkPass pass = intent.getParcelableExtra("pass");
                        boolean wasLocationBased = intent.getBooleanExtra("locationBased", false);
                        if (pass != null) {
                            Logger.debug("NearestPassService", "Pass notification for " + pass.getDisplayName() + " dismissed");
                            dismissedNotification(pass, wasLocationBased);
                        }
                    } else if (eventClass == PassNotificationBase.class) {
                        int currentEventId = intent.getIntExtra("id", -1);
                        PassNotificationBase.Companion.removeStacked(currentEventId);
                    }
                } else if (action.equals("com.garvarix.passwallet.NOTIFICATION_UPDATE")) {
                    // The call is made only for its side effect of creating the notifier before
                    // the refresh uses it.
                    getNotifier();
                    requestWidgetRefresh();
                }
            }
        }
    }

    public static Pass getDisplayedPass() {
        return displayedPass;
    }

    private static void setDisplayedPass(Pass aDisplayedPass) {
        displayedPass = aDisplayedPass;
    }

    public static boolean isRefreshPending() {
        return refreshPending;
    }

    /**
     * Returns the value just assigned.
     */
    public static boolean setRefreshPending(boolean aRefreshPending) {
        return refreshPending = aRefreshPending;
    }

    public static void applyWidgetSetting() {
        setWidgetEnabled(WidgetManager.getInstance().hasWidgets(true));
    }

    /**
     * Starts refreshTask, or marks a replay when it is already running, so at most one evaluation
     * runs at a time.
     */
    public static void requestWidgetRefresh() {
        if (refreshTask.isRunning()) {
            // already queued - so defer
            setRefreshPending(true);
        } else {
            refreshTask.execute();
        }
    }

    /**
     * Acts only on a real change. Turning the widget on sends an update action. Turning it off
     * stops the service only when notifications are also off. For example, widget on to off with
     * notifications on gives isChanged true but safeToDisable false, so the service keeps running.
     */
    public static void setWidgetEnabled(boolean isEnabled) {
        boolean isChanged = (isEnabled != widgetEnabled);
        boolean safeToEnable = isEnabled && isChanged;
        boolean safeToDisable = !isEnabled && isChanged && !notificationEnabled;
        // The flag is stored before the update action is sent, so a refresh handled straight away
        // through handleIntent already sees the widget as enabled.
        widgetEnabled = isEnabled;
        if (safeToEnable) {
            sendAction("com.garvarix.passwallet.NOTIFICATION_UPDATE");
        }
        if (isChanged) {
            notifyWidgetHost();
        }
        if (safeToDisable) {
            stopServiceIfIdle();
        }
    }

    /**
     * Has an effect only when geofencing is enabled; otherwise the call does nothing.
     */
    private static void notifyWidgetHost() {
        if (AppFeatures.isGeofencingEnabled()) {
            GeofenceUpdater.getInstance().onSettingsChanged();
        }
    }

    private static void stopServiceIfIdle() {
        if (serviceStarted) {
            serviceStarted = false;
            Context context = AppContext.get();
            context.stopService(new Intent(context, NearestPassService.class));
        }
    }

    /**
     * Mirrors setWidgetEnabled. Unlike enabling, disabling clears every notification on every
     * call, even when the flag was already off.
     */
    public static void setNotificationEnabled(boolean isEnabled) {
        boolean isChanged = (isEnabled != notificationEnabled);
        boolean safeToEnable = isEnabled && isChanged;
        boolean safeToDisable = !isEnabled && isChanged && !widgetEnabled;
        notificationEnabled = isEnabled;
        if (safeToEnable) {
            sendAction("com.garvarix.passwallet.NOTIFICATION_UPDATE");
        } else if (!isEnabled) {
            getNotifier().clearAll();
        }
        if (isChanged) {
            notifyWidgetHost();
        }
        if (safeToDisable) {
            stopServiceIfIdle();
        }
    }

    public static boolean isWidgetEnabled() {
        return widgetEnabled;
    }

    public static boolean isNotificationEnabled() {
        return notificationEnabled;
    }

    /**
     * Evaluates for the given location; a non-null aShowHidden lets a change vibrate.
     */
    public static void showNearestPassFor(Location aCurrCo, boolean aShowHidden, boolean aUpdateCurrent) {
        showNearestPass(aCurrCo, aShowHidden, aUpdateCurrent);
    }

    /**
     * Chooses the pass, updates the widget, and then lets the notifier show passes near the same
     * location. Exceptions are only printed, so one failed evaluation leaves the earlier widget
     * state in place.
     */
    private static void showNearestPass(Location aCurrCo, boolean aShowHidden, boolean aUpdateCurrent) {
        try {
            SdkPass pass = findNearestPass(aCurrCo);
            if (pass != null) {
                Logger.debug("NearestPassService", "setWidgetAndNotification guid=" + pass.getGuid());
            }
            updateWidgetPass(pass, aShowHidden, aUpdateCurrent);
            getNotifier().showNearbyPasses(aCurrCo);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * With no passes in the primary store, evaluates without a location, with vibration allowed.
     */
    public static void showNearestPassOrNothing(boolean aShowHidden) {
        try {
            Logger.debug("NearestPassService", "showNearestPassOrNothing");
            if (PassbookController.getInstance().getPrimaryStore().getPassCount() > 0) {
                showNearestPass(getLastKnownLocation(), aShowHidden, true);
            } else {
                showNearestPass(null, true, false);
            }
        } catch (Exception ex) {
            showNearestPass(null, false, false);
        }
    }

    /**
     * Records the chosen pass, redraws and possibly vibrates only when the choice differs from
     * currentPass.
     */
    public static void updateWidgetPass(SdkPass pass, boolean aShowHidden, boolean aUpdateCurrent) {
        String lPassGuid = "";
        boolean passChanged = false;
        if (pass != null) {
            // If store type 1 is not ready, nothing is shown. Instead a listener is registered
            // that reruns initialisation once store 1 reports LOADED and passes pass changes on to
            // dispatchPassChanged.
            if (!PassWalletSdk.getInstance().isPassTypeEnabled(1)) {
                Logger.debug("NearestPassService", "ShowPass aborted as trying to show " + pass.getDisplayName() + " when still loading");
                // may be calling before started - so do again when things start
                PassStoreListener lListener = new PassStoreListener() {
                    @Override
                    public void onStoreStateChanged(int storeId, StoreState storeState) {
                        if ((storeId == 1)
                                && (storeState == StoreState.LOADED)) {
                            Logger.debug("NearestPassService", "Store load complete - trying to show Widget again..");
                            initializeFromStore();
                        }
                    }

                    @Override
                    public void onPassStateChanged(int storeId, SdkPass aPass, PassState revision) {
                        dispatchPassChanged(storeId, aPass, revision);
                    }
                };
                PassWalletSdk.getInstance().addPassWalletListener(lListener);
                return;
            }
            lPassGuid = pass.getGuid();
        }

        // The guid is saved before the comparison on every call, including calls that do not
        // change the pass. An empty guid stands for no pass, and restoreSavedPass reads it that
        // way.
        Context lContext = AppContext.get();
        SharedPreferences lSp = lContext.getSharedPreferences("sp nearest",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor lEdit = lSp.edit();
        lEdit.putString("nearestPass", lPassGuid);
        lEdit.apply();
        SdkPass prevPass = currentPass;
        // A null previous pass always counts as a change, even when the new pass is also null. So
        // null to null still redraws the widget with no pass.
        if (prevPass == null) {
            passChanged = true;
        }
        if (pass == null) {
            if (prevPass != null) {
                passChanged = true;
            }
        } else {
            if (prevPass == null) {
                passChanged = true;
            } else if (!prevPass.isSameContent(pass)) {
                passChanged = true;
            }
        }
        if (passChanged) {
            // if pass changed then update the widget
            setNearestPassAndWidget(pass, aUpdateCurrent);
            // Vibration needs either the widget to be on, or notifications to be on both globally
            // and for this pass.
            boolean anythingEnabled = false;
            if (pass != null) {
                Pass commonPass = PassWalletSdk.getInstance().toPass(pass);
                if (commonPass != null) {
                    anythingEnabled = widgetEnabled || (notificationEnabled && commonPass.isNotificationsEnabled());
                }
            }

            if (Settings.getInstance().isVibrateNearestPass() && aShowHidden && (pass != null) && canVibrate() && anythingEnabled) {
                // currentPass still holds the previous pass at this point, because it is replaced
                // below. A vibration therefore happens only when the type code differs from the
                // previous pass or there was none.
                if ((currentPass == null) || (currentPass.getTypeCode() != pass.getTypeCode())) {
                    ((Vibrator) AppContext.get().getSystemService(Context.VIBRATOR_SERVICE)).vibrate(new long[]{0,
                            500, 500, 500, 500}, -1);
                }
            }
            currentPass = pass;
        }
    }

    /**
     * Silent ringer mode returns false, which blocks the vibration.
     */
    private static boolean canVibrate() {
        AudioManager lAudioManager = ((AudioManager) AppContext.get().getSystemService(Context.AUDIO_SERVICE));
        int ringerMode = lAudioManager.getRingerMode();
        return ((ringerMode == AudioManager.RINGER_MODE_VIBRATE) || (ringerMode == AudioManager.RINGER_MODE_NORMAL));
    }

    private static void setNearestPassAndWidget(SdkPass aPass,
                                                boolean aSetCurrent) {
        // displayedPass is set before WidgetManager draws, so getDisplayedPass already returns the
        // new pass while the widget updates.
        Pass lDisplayedPass = aPass != null ? PassWalletSdk.getInstance().toPass(aPass) : null;
        setDisplayedPass(lDisplayedPass);
        WidgetManager.getInstance().showPass(aPass);
    }

    public static void refreshNotificationSetting(Context aContext) {
        boolean isEnabled = Settings.getInstance().isShowNearestPass();
        setNotificationEnabled(isEnabled);
    }

    /**
     * Re-applies the current flag. When it is on nothing changes; when it is off all notifications
     * are cleared again.
     */
    public static void reapplyNotificationSetting() {
        setNotificationEnabled(notificationEnabled);
    }

    /**
     * Restores the saved guid into currentPass and displayedPass without drawing anything. A
     * missing or unknown guid gives null for both. initializeNearestPass then draws it.
     */
    private static void restoreSavedPass() {
        Context context = AppContext.get();
        SharedPreferences lSp = context.getSharedPreferences("sp nearest", Context.MODE_PRIVATE);
        String s = lSp.getString("nearestPass", "");
        SdkPass pass = null;
        if (!s.equals("")) {
            pass = PassWalletSdk.getInstance().getPassById(s);
        }
        setDisplayedPass(pass != null ? PassWalletSdk.getInstance().toPass(pass) : null);
        currentPass = pass;
        Logger.debug("NearestPassService", "First run, so trying to resume pass " + (pass == null ? "null" : pass.getDisplayName()));
    }

    /**
     * Builds an explicit intent for this service with the given action and hands it to sendIntent.
     */
    private static void sendAction(String aAction) {
        Context t = AppContext.get();
        Intent intent = new Intent(t, NearestPassService.class);
        if (aAction != null) {
            intent.setAction(aAction);
        }
        sendIntent(t, intent);
    }

    /**
     * When geofencing is enabled the intent is handled at once in this process and no service is
     * started. Otherwise the service is started from a copy of the intent: as a foreground service
     * on Android O and later, which is why onStartCommand calls startForeground.
     */
    public static void sendIntent(Context t, Intent intent) {
        if (AppFeatures.isGeofencingEnabled()) {
            handleIntent(intent);
        } else {
            Intent i2 = new Intent(intent);
            i2.setClass(t, NearestPassService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                androidx.core.content.ContextCompat.startForegroundService(t, i2);
            } else {
                t.startService(i2);
            }
        }
    }

    /**
     * Runs applyWidgetSetting on a new thread rather than the caller's.
     */
    public static void startRefreshThread() {
        Thread thread = new Thread(() -> applyWidgetSetting());
        thread.start();
    }

    private static void runInitFromTimer(NearestPassService service) {
        service.runInit();
    }

    /**
     * Runs once per instance. It listens to the network and passive providers, when enabled, with
     * a minimum of 60000 ms and 10 m between updates. It returns without registering if neither
     * fine nor coarse location permission is granted.
     */
    private void startLocationUpdates() {
        if (locationListener == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationListener = new MyLocationListener();

            List<String> providers = locationManager.getProviders(true);
            if (providers != null && providers.size() > 0) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 60000, 10, locationListener);
                }
                if (providers.contains(LocationManager.PASSIVE_PROVIDER)) {
                    locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 10, locationListener);
                }
            }
        }
    }

    /**
     * Matches startLocationUpdates: nothing is removed if no listener was created.
     */
    private void stopLocationUpdates() {
        if ((locationManager != null) && (locationListener != null))
            locationManager.removeUpdates(locationListener);
    }

    /**
     * Returning null means the service cannot be bound; it is used only through start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Inits at once when the SDK is ready, otherwise after 5 s through initTask. If an action
     * intent arrives first, onStart runs init, and runInit cancels the delayed task.
     */
    @Override
    public void onCreate() {
        Logger.debug("STARTUP", "NearestPassService onCreate+");
        if (PassWalletSdk.isReady()) {
            Logger.debug("STARTUP", "NearestPassService SDK ready, init now");
            runInit();
        } else {
            Logger.debug("STARTUP", "NearestPassService setting timer to delay init");
            initTask.executeDelayed(5000);
        }
        super.onCreate();
        Logger.debug("STARTUP", "NearestPassService creation-");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug("NearestPassService", "NearsetPassService onDestroy");
        // Uses the same geofencing test as runInit, so updates are removed only when they were
        // requested.
        if (!AppFeatures.isGeofencingEnabled()) {
            stopLocationUpdates();
        }
        PassWalletSdk.getInstance().removePassWalletListener(this);
    }

    /**
     * Called by the default onStartCommand. Each action intent makes sure init has run before it
     * is handled. A null intent, as from a system restart, stops the service when geofencing is
     * on, because the service is not needed then.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Logger.debug("NearestPassService", "NearestPassService ON START " + intent);
        serviceStarted = true;
        if (intent != null) {
            if (intent.getAction() != null) {
                if (!initDone) {
                    Logger.debug("STARTUP", "NearestPassService do runinit now - needed");
                    runInit();
                }
                Logger.debug("STARTUP", "NearestPassService onStart " + intent);
                handleIntent(intent);
            }
        } else if (AppFeatures.isGeofencingEnabled()) {
            Logger.debug("NearestPassService", "NearestPassService onStart asking to Stop self as not needed ");
            stopSelf();

        }
        super.onStart(intent, startId);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and later the service must enter the foreground soon after
        // startForegroundService. This happens before super, which goes on to call onStart.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createNotificationChannel();
            Notification notification = new NotificationCompat.Builder(this, "NearestPassService")
                    .setContentTitle(getString(R.string.nearby_widget_name)).setSmallIcon(R.drawable.ic_widget_notification)
                    .build();
            startForeground(1, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = "NearestPassService";
            CharSequence name = getString(R.string.nearby_widget_name);
            // Low importance keeps the ongoing service notification from making a sound. Creating
            // a channel that already exists changes nothing.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Synchronized because onCreate, the delayed initTask and onStart can each call it. Cancelling
     * initTask first stops the delayed init from running again. If store 1 is not loaded yet,
     * onStoreStateChanged finishes the job when it reports LOADED.
     */
    private synchronized void runInit() {
        Logger.debug("STARTUP", "NearestPassService runInit()+");
        initTask.cancel(); // cancel any in process so that doesn't recur
        if (!AppFeatures.isGeofencingEnabled()) {
            startLocationUpdates();
        }
        WidgetManager.getInstance().initialize();
        PassWalletSdk pwSdk = PassWalletSdk.getInstance();
        if (pwSdk != null) {
            pwSdk.addPassWalletListener(this);
            if (pwSdk.isPassTypeEnabled(1)) {
                // loaded already so lets go
                initializeNearestPass();
            }
            initDone = true;
            Logger.debug("STARTUP", "NearestPassService runInit()-");
        }
    }

    /**
     * The flag is set before the work starts, so a failure part way through is not retried. The
     * saved pass is drawn first and may vibrate; notifications for the last known location are
     * shown; then a full evaluation replaces the pass if a better one exists.
     */
    public static void initializeNearestPass() {
        try {
            if (!initialized) {
                initialized = true;
                restoreSavedPass();
                updateWidgetPass(currentPass, true, false);
                getNotifier().showNearbyPasses(getLastKnownLocation());
                showNearestPassOrNothing(true);
            }
        } catch (Exception ex) {
            ErrorLog.error("NearestPassService", ex.toString());
            ErrorLog.report("Crash", ex.toString(), "NearestPassService");
            ex.printStackTrace();
        }
    }

    public static void initializeFromStore() {
        initializeNearestPass();
    }

    public static void dispatchPassChanged(int storeId, SdkPass aPass, PassState aRevision) {
        onPassChanged(storeId, aPass, aRevision);
    }

    /**
     * Applies only to store 1 once it is verified. A deleted pass clears the widget if it is the
     * displayed one and drops its notification. An updated pass redraws the widget when it matches
     * currentPass and refreshes its notification when shown. Every handled change, of any state,
     * ends with a full refresh request.
     */
    public static void onPassChanged(int aStoreId, SdkPass aChangedPass, PassState aPassState) {
        if (PassbookController.getInstance().isStoreVerified(1)
                && (aStoreId == 1)) {
            Pass newCommonPass = PassWalletSdk.getInstance().toPass(aChangedPass);
            if (aPassState == PassState.DELETED) {
                if (newCommonPass == NearestPassService.getDisplayedPass()) {
                    updateWidgetPass(null, true, true);
                }
                NearestPassService.getNotifier().removeForPass(aChangedPass);
            } else if (aPassState == PassState.UPDATED) {
                if ((currentPass != null) && currentPass.isSameContent(aChangedPass)) {
                    setNearestPassAndWidget(aChangedPass, false);
                }
                if (NearestPassService.getNotifier().isNotified(aChangedPass)) {
                    NearestPassService.getNotifier().refreshPass(aChangedPass);
                }
            }
            requestWidgetRefresh();

        }
    }

    /**
     * The same LOADED trigger as the listener registered in updateWidgetPass; initialized keeps a
     * second call from doing anything.
     */
    @Override
    public void onStoreStateChanged(int storeId, StoreState storeState) {
        if ((storeId == 1)
                && (storeState == StoreState.LOADED)) {
            initializeNearestPass();
        }
    }

    @Override
    public void onPassStateChanged(int aStoreId, SdkPass aPass, PassState aRevision) {
        onPassChanged(aStoreId, aPass, aRevision);
    }

    // Used for debugging to give summary of what passes are where
    private static void logPasses(ArrayList<PassDistance> aPasses, String aAnnotation) {
        if (aPasses != null) {
            double distance;
            long dateDiff;
            String future;
            Logger.debug("NearestPassService", aAnnotation + ".size=" + aPasses.size());
            for (int i = 0; i < aPasses.size(); i++) {
                PassDistance lPassDistance = aPasses.get(i);
                distance = lPassDistance.distance;
                dateDiff = lPassDistance.dateDiff;
                // Entries keyed by distance carry dateDiff -1, and a zero offset also gives
                // "past".
                future = dateDiff > 0 ? "future" : "past";
                Logger.verbose("NearestPassService", aAnnotation + "[" + i + "]" + " distance="
                        + distance + " dateDiff=" + dateDiff + " "
                        + new Date(lPassDistance.getAbsDateDiff()).toString() + " "
                        + future + " title=" + lPassDistance.pass.getDisplayName()
                        + " relevantDate=" + lPassDistance.pass.getRelevantDate());
            }
        }
    }
}
