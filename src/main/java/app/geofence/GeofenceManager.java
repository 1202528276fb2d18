/*
 * Keeps the app's geofences registered with Play Services, with each request holding at most 100
 * fences. Sets of up to 100 go straight to GeofenceRequester. Larger sets are sorted by distance
 * from the last location and cut to the nearest 99, then completed with a bounding fence whose
 * crossing rebuilds the set around the new position. One shared instance holds the pending, active
 * and queued fence lists and the flags. setGeofenceRequest admits one request at a time, and
 * setGeofenceQueued parks a later set until GeofenceRequester.finishRequest calls startQueued.
 * Results come back through onGeofencesAdded and onTransition, which strip the bounding id before
 * calling listeners and signalling the transitions service.
 */
package app.geofence;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import uk.co.obvetia.ravlib.platform.positioning.geofence.ReceiveTransitionsIntentService;

import uk.co.obvetia.ravlib.platform.ui.AppContext;
import com.garvarix.passwallet.utils.ListSorter;
import logging.Logger;
import app.download.DownloadResult;
import app.canvas.BackgroundTask;

public class GeofenceManager {

    /**
     * Created lazily by getInstance; GeofenceRequester reaches the manager only through that
     * accessor.
     */
    public static GeofenceManager instance = null;
    /**
     * Scales the bounding fence radius in createBoundingFence; setMinAccuracy only accepts values
     * in (0, 1].
     */
    public static float radiusMultiplier = 1.0f;
    /**
     * When true, onGeofencesAdded sends synthetic ENTER transitions for added fences whose centre
     * is already within their radius of the last known location.
     */
    public static boolean earlyCross = false;
    public final ArrayList<GeofenceListener> listeners = new ArrayList<>();
    /**
     * Set by stripBoundingId when the bounding fence is entered or exited; onTransition consumes
     * it to start a bounding box rebuild.
     */
    public boolean startupPending = false;
    /**
     * Registered only for the rebuild in updateBoundingBox, and removes itself on the first add
     * result or error it receives.
     */
    public GeofenceListener internalListener = new GeofenceListener() {
        @Override
        public void onFencesClipped(String[] clippedFences) {
        }

        @Override
        public void onDataRequested() {

        }

        @Override
        public void onError(DownloadResult geofenceError) {
            Logger.error("RavGeoFenceHelper", "updateBoundingBox geofenceError " + geofenceError.toString());
            removeListener(internalListener);
        }

        @Override
        public void onTransition(int transitionType, String[] geofenceIds) {

        }

        @Override
        public void onFencesAdded(String[] fenceIds, DownloadResult result) {
            Logger.debug("RavGeoFenceHelper", "updateBoundingBox geofenceAdded complete!");
            removeListener(internalListener);
        }
    };
    /**
     * True while a boot or bounding rebuild is outstanding. notifyService signals the transitions
     * service only when it is set, and clears it, so each pending rebuild gives one signal;
     * onTransition returns its negation.
     */
    public boolean transitionPending = false;
    /**
     * The bounding fence from the last clipped add, or null after a direct add of 100 or fewer
     * fences.
     */
    public FenceSpec boundingFence = null;
    public GeofenceRequester requester;
    public ArrayList<Geofence> geofences;
    /**
     * Copy of the specs last sent by doAddGeofences, bounding fence included; the early cross
     * distance checks use it.
     */
    public ArrayList<FenceSpec> activeFences;
    /**
     * The full unclipped set from the latest setGeofence. updateBoundingBox re-sends it, so
     * clipping can be redone around a new location without asking the app again.
     */
    public ArrayList<FenceSpec> pendingFences;
    /**
     * Guards setGeofenceRequest; cleared in onGeofencesAdded, or directly when Play Services is
     * unavailable.
     */
    public boolean requestActive = false;
    /**
     * Only the newest set waiting behind an active request is kept; a second queued call replaces
     * the first.
     */
    public ArrayList<FenceSpec> queuedFences = null;

    /**
     * The requester and the lists are created only when AppContext supplies a context.
     */
    public GeofenceManager() {
        Context context = AppContext.get();
        if (context == null) {
            Logger.error("RavGeoFenceHelper", "RavGeoFenceManager - No context set");
        } else {
            requester = new GeofenceRequester(context);
            geofences = new ArrayList<>();
            activeFences = new ArrayList<>();
            pendingFences = new ArrayList<>();
        }
    }

    public static void setEnabled(boolean set) {
        earlyCross = set;
    }

    public static void updateBoundingBoxNow(GeofenceManager me) {
        me.updateBoundingBox();
    }

    public static void requestDataNow(GeofenceManager me) {
        me.requestData();
    }

    /**
     * Treats each point as a unit vector on a sphere. The sum is the dot product of the two
     * vectors, acos turns it into the central angle, and multiplying by earthRadius gives meters.
     * Identical points give a dot product of 1 and a distance of 0.
     */
    public static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
        double earthRadius = 6366000;

        lat1 = lat1 / 57.2940041824623d;
        lng1 = lng1 / 57.2940041824623d;
        lat2 = lat2 / 57.2940041824623d;
        lng2 = lng2 / 57.2940041824623d;

        // Rounding can push the dot product just past 1 or -1, where Math.acos returns NaN, so it
        // is clamped first.
        return (Math.acos(Math.max(-1.0, Math.min(1.0, (Math.cos(lat1) * Math.cos(lng1) * Math.cos(lat2) * Math.cos(lng2)) +
                (Math.cos(lat1) * Math.sin(lng1) * Math.cos(lat2) * Math.sin(lng2)) + (Math.sin(lat1) * Math.sin(lat2))))) * earthRadius);
    }

    public static synchronized GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }

    public static String locationProvider = LocationManager.PASSIVE_PROVIDER;

    /*
     * Returns the last known location, or null without the fine location permission
     */
    public static Location getLastLocation() {
        if (ContextCompat.checkSelfPermission(AppContext.get(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            LocationManager locationManager = (LocationManager) AppContext.get().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null) {
                // The provider comes from the static locationProvider, passive by default, so no
                // new fix is requested and the result is null when nothing is cached.
                Location lastLocation = locationManager.getLastKnownLocation(locationProvider);
                Logger.debug("RavGeoFenceHelper", "getLastLocatino returning " + lastLocation);
                return lastLocation;
            }
        }
        return null;
    }

    /**
     * Returns the latest expiry among the specs, or NEVER_EXPIRE as soon as any spec has it. An
     * empty list gives 0.
     */
    public static long maxExpiration(ArrayList<FenceSpec> geofences) {
        long expiry = 0;
        for (FenceSpec g : geofences) {
            // Checked before the maximum because NEVER_EXPIRE is a negative constant and would
            // otherwise lose to any positive expiry.
            if (g.getExpiration() == Geofence.NEVER_EXPIRE) {
                expiry = Geofence.NEVER_EXPIRE;
                break;
            }
            if (g.getExpiration() > expiry) {
                expiry = g.getExpiration();
            }
        }
        return expiry;
    }

    /**
     * Pairs each spec with its distance from location, sorts the pairs ascending and returns the
     * specs in that order in a new list. Without a location every distance is 0, so all specs
     * compare equal.
     */
    public static ArrayList<FenceSpec> sortByDistance(ArrayList<FenceSpec> geofences, Location location) {
        ArrayList<FenceDistance> list = new ArrayList<>();
        if (location == null) {
            Logger.debug("RavGeoFenceHelper", "no location, so add all fences");
        }

        for (int i = 0; i < geofences.size(); ++i) {
            double distance = 0.0;
            FenceSpec g = geofences.get(i);
            if (location != null)
                distance = distanceMeters(location.getLatitude(), location.getLongitude(), g.getLatitude(), g.getLongitude());
            list.add(new FenceDistance(g, distance));
        }
        ListSorter.sort(list, new FenceDistanceComparator());
        ArrayList<FenceSpec> results = new ArrayList<>();
        for (FenceDistance f : list) {
            results.add(f.fence);
        }
        return results;
    }

    /*
     * Allow the radius used for the bounding fence to be adjusted
     */
    public static void setMinAccuracy(float mult) {
        // Values outside (0, 1] are ignored; for example, 1.5 leaves the current multiplier in
        // place. The bounding fence can therefore shrink but not reach beyond the furthest kept
        // fence.
        if (mult > 0.0f && mult <= 1.0f) {
            radiusMultiplier = mult;
        }
    }

    /**
     * Listeners hear only real fence ids. When the bounding fence was crossed, a BackgroundTask
     * rebuilds the fences, and the method returns false while that rebuild is pending.
     */
    public boolean onTransition(int type, String[] fenceIds) {
        // remove our bounding fence from the transitioned ids
        String[] stripped = stripBoundingId(type, fenceIds, true);

        if (stripped.length != 0) {

            Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager transitionEvent " + type + " " + Arrays.toString(stripped));

            for (GeofenceListener listener : listeners) {
                listener.onTransition(type, stripped);
            }

            transitionPending = false;
        }

        /*
         * the bounding fence was crossed, so update the bounding box
         */
        if (startupPending) {
            Logger.debug("RavGeoFenceHelper", "Startup pending bounding box update");
            startupPending = false;
            transitionPending = true;
            // transitionPending stays true until the rebuilt set reaches onGeofencesAdded, which
            // calls notifyService.
            new BackgroundTask() {

                @Override
                public void onPreExecute() {

                }

                @Override
                public void onPostExecute(Object o) {

                }

                @Override
                public Object run() {
                    GeofenceManager.updateBoundingBoxNow(GeofenceManager.this);
                    return null;
                }
            }.execute();

        }

        return !transitionPending;
    }

    /**
     * With no stored set, the app is asked for data through onDataRequested. Otherwise
     * pendingFences are re-sent, which re-clips them around the current last location and places a
     * new bounding fence. If another request is active, setGeofenceRequest refuses this one.
     */
    public final void updateBoundingBox() {
        if (pendingFences.size() == 0) {
            Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager Updating bounding box (as that was transitioned) - Asking App for data");
            requestData();
        } else {
            Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager Updating bounding box (as that was transitioned) - Using existing data");
            addListener(internalListener);
            setGeofenceRequest(pendingFences);
        }
    }

    public synchronized void addListener(GeofenceListener listener) {
        // Null and duplicate listeners are ignored, so each listener is called once per event.
        if (!listeners.contains(listener) && listener != null) {
            listeners.add(listener);
        }
    }

    /*
     * Remove our bounding fence id from the list if present
     */
    public final String[] stripBoundingId(int transitionType, String[] geofenceIds, boolean checkForBounding) {
        int removeAt = -1;
        for (int i = 0; i < geofenceIds.length; ++i) {
            if (geofenceIds[i].equals("f464310c-1c7b-44b6-a5fa-df1a2442cc50")) {
                removeAt = i;
                break;
            }
        }
        if (removeAt == -1) {
            return geofenceIds;
        } else {
            String[] updated = new String[geofenceIds.length - 1];
            int dst = 0;
            for (int i = 0; i < geofenceIds.length; ++i) {
                if (i != removeAt) {
                    updated[dst++] = geofenceIds[i];
                }
            }
            if (checkForBounding) {
                if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER || transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                    startupPending = true;
                }
            }
            return updated;
        }
    }

    /**
     * Keeps the 99 nearest fences, appends a bounding fence sized to the furthest of them, and
     * sends those 100 to doAddGeofences.
     */
    public final void continueClippedAdd(ArrayList<FenceSpec> fences, Location location) {

        // geofences must be sorted for adding and clipping, as the clipping process removes values from fences
        // leaving you with sorted list
        fences = clipFences(fences, location);

        // add our bounding fence here, which will process our events
        fences.add(createBoundingFence(fences, location));

        Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager continueClippedAdd with " + fences.size() + " fences ");

        doAddGeofences(fences);

    }

    /**
     * The requester is told to replace everything registered, so the previous set, bounding fence
     * included, is removed before the new one is added.
     */
    public final void doAddGeofences(ArrayList<FenceSpec> fences) {

        Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager doAddGeofences with " + fences.size() + " fences " + Thread.currentThread().getName());

        // take a copy of the fences to compare with added results
        activeFences = (ArrayList<FenceSpec>) fences.clone();

        // geofences is rebuilt from scratch each time. Specs whose toGeofence returns null are
        // skipped, so fewer Geofence objects than activeFences entries can be sent.
        geofences.clear();
        for (FenceSpec g : fences) {
            Geofence geofence = g.toGeofence();
            if (geofence != null) {
                geofences.add(geofence);
            }
        }

        try {
            requester.addGeofences(geofences, true);
        } catch (UnsupportedOperationException usoe) {
            Logger.error("RavGeoFenceHelper", "RavGeoFenceManager add already requested error ");
            usoe.printStackTrace();
        }
    }

    /*
     * Adds the given fences; more than 100 are clipped around the last location
     */
    public void setGeofence(ArrayList<FenceSpec> fences) {
        Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager+ setGeofence " + fences.size() + " fences " + Thread.currentThread().getName());

        if (!checkPlayServices()) {
            // signal immediately
            notifyService();
            requestActive = false;
        } else {

            // Kept before clipping so that updateBoundingBox can later clip the full set around a
            // new location.
            pendingFences = (ArrayList<FenceSpec>) fences.clone();

            // Example: 150 fences are cut to the nearest 99 plus one bounding fence, while 100 or
            // fewer are sent as given with no bounding fence.
            if (fences.size() > 100) {
                Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager has " + fences.size() + " fences ");

                Location location = getLastLocation();
                Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager doing continueClippedAdd location " + location);
                continueClippedAdd(fences, location);

            } else {
                Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager doing doAddGeofences");

                boundingFence = null;
                doAddGeofences(fences);

            }

            Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager- setGeofence " + fences.size() + " fences ");
        }
    }

    /**
     * GeofenceRequester calls this with the request ids it sent, and with null on success or a
     * DownloadResult on failure. Listeners see the ids without the bounding fence.
     * checkForBounding is false, so registering the bounding fence is not taken as a crossing.
     */
    public void onGeofencesAdded(String[] fenceIds, DownloadResult success) {

        Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager - geofencesAdded " + Thread.currentThread().getName());

        fenceIds = stripBoundingId(Geofence.GEOFENCE_TRANSITION_ENTER, fenceIds, false);

        // Iterates a copy because internalListener removes itself inside onFencesAdded, which
        // would otherwise change the list during iteration.
        for (GeofenceListener listener : new ArrayList<>(listeners)) {
            listener.onFencesAdded(fenceIds, success);
        }

        if (earlyCross) {
            // Do some early cross checks
            Location location = getLastLocation();
            if (location == null) {
                Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager geofencesAdded has no last location, so can't send early cross events");
            } else {
                // trigger all in the fences as transitions, where they are within their radii
                ArrayList<String> added = new ArrayList<>();
                for (String s : fenceIds) {
                    added.add(s);
                }
                // now see which ones have been crossed
                ArrayList<FenceSpec> within = new ArrayList<>();
                // Only specs that were both sent and reported added are checked, and the bounding
                // id was stripped above, so it is not reported here. Example: a fence with a 200 m
                // radius whose centre is 150 m from the last fix is sent as ENTER.
                for (FenceSpec f : activeFences) {
                    if (added.contains(f.getId())) {
                        double distance = distanceMeters(f.getLatitude(), f.getLongitude(), location.getLatitude(), location.getLongitude());
                        if (distance < f.getRadius()) {
                            within.add(f);
                        }
                    }
                }
                // now we need to trigger this as a transition event
                Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager geofencesAdded sending early geofenceCross events for " + within.size() + " fences " + location.getLatitude() + " " + location.getLongitude() + " " + location.getProvider());
                fenceIds = new String[within.size()];
                for (int i = 0; i < within.size(); ++i) {
                    fenceIds[i] = within.get(i).getId();
                }
                for (GeofenceListener listener : listeners) {
                    listener.onTransition(Geofence.GEOFENCE_TRANSITION_ENTER, fenceIds);
                }
            }
        }

        // signal the service that the fences are in place
        notifyService();

        // Cleared after notifyService and before GeofenceRequester.finishRequest calls
        // startQueued, so a queued set can start at once.
        requestActive = false;

    }

    public FenceSpec getBoundingFence() {
        return boundingFence;
    }

    /**
     * Also stores the result in boundingFence, and returns null for an empty list.
     */
    public FenceSpec createBoundingFence(ArrayList<FenceSpec> fences, Location location) {

        boundingFence = null;
        if (fences.size() > 0) {
            if (location != null) {

                // the bounding fence reaches the furthest kept fence
                FenceSpec last = fences.get(fences.size() - 1);
                float distance = (float) distanceMeters(last.getLatitude(), last.getLongitude(), location.getLatitude(), location.getLongitude());

                distance *= radiusMultiplier;

                long expiry = maxExpiration(fences);
                boundingFence = new FenceSpec(
                        "f464310c-1c7b-44b6-a5fa-df1a2442cc50",
                        location.getLatitude(),
                        location.getLongitude(),
                        distance,
                        expiry,
                        Geofence.GEOFENCE_TRANSITION_EXIT);

                Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager - Bounding fence lat: " + location.getLatitude() + " lon: " + location.getLongitude() + " rad " + distance + " furthers " + last.getId());
            } else {
                // add our bounding fence here, which will process our events (at max radius
                boundingFence = new FenceSpec(
                        "f464310c-1c7b-44b6-a5fa-df1a2442cc50",
                        0,
                        0,
                        Float.MAX_VALUE,
                        Geofence.NEVER_EXPIRE,
                        Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);

                Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager - Bounding fence set to MAX as no location");
            }
        }

        return boundingFence;
    }

    /**
     * subList(99, size) needs at least 99 entries; setGeofence takes this path only for more than
     * 100 fences.
     */
    public ArrayList<FenceSpec> clipFences(ArrayList<FenceSpec> inputFenceList, Location location) {

        if (inputFenceList.size() > 0) {
            ArrayList<FenceSpec> clippedFences = sortByDistance(inputFenceList, location);

            // The view covers every fence after the 99 nearest. Clearing it below removes those
            // fences from clippedFences itself.
            List<FenceSpec> clippedFencesSubList = clippedFences.subList(99, clippedFences.size());

            // First tell the listeners which fences are clipped
            String[] clippedFenceIds = new String[clippedFencesSubList.size()];
            for (int i = 0; i < clippedFencesSubList.size(); ++i) {
                FenceSpec g = clippedFencesSubList.get(i);
                clippedFenceIds[i] = g.getId();
            }

            // Listeners learn the dropped ids before any add is sent.
            for (GeofenceListener listener : listeners) {
                listener.onFencesClipped(clippedFenceIds);
            }

            // Now remove any fences we couldn't request
            clippedFencesSubList.clear();

            return clippedFences;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Signals the transitions service once per pending boot or rebuild; nothing is sent when no
     * transition is pending.
     */
    public final void notifyService() {
        if (transitionPending) {
            transitionPending = false;
            Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager - notifying service " + Thread.currentThread().getName());
            ReceiveTransitionsIntentService.signalReady();
        }
    }

    /**
     * Marks a transition pending and asks the app for data through a BackgroundTask. It returns
     * false, the same value onTransition gives while a rebuild is pending.
     */
    public boolean onBoot() {
        Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager - onBoot.");

        transitionPending = true;

        new BackgroundTask() {

            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(Object o) {

            }

            @Override
            public Object run() {
                Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager - onBoot runnable, asking app for data " + Thread.currentThread().getName());
                GeofenceManager.requestDataNow(GeofenceManager.this);
                return null;
            }
        }.execute();

        return false;
    }

    public synchronized void removeListener(GeofenceListener listener) {
        listeners.remove(listener);
    }

    public void notifyError(DownloadResult geofenceError) {
        for (GeofenceListener geofenceListener : new ArrayList<>(listeners)) {
            geofenceListener.onError(geofenceError);
        }
    }

    public final void requestData() {
        Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager+ requestData from app " + Thread.currentThread().getName());
        for (GeofenceListener geofenceListener : listeners) {
            geofenceListener.onDataRequested();
        }
        Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager- requestData from app");
    }

    /*
     * When we complete, if there are any queued requests, start the next
     */
    public boolean startQueued() {
        // Returns false when a queued set was handed on, and true when nothing was waiting.
        if (queuedFences != null) {
            Logger.debug("RavGeoFenceHelper", "setGeofenceQueued starting queued request " + queuedFences);
            setGeofenceQueued(queuedFences);
            return false;
        }
        return true;
    }

    public final boolean checkPlayServices() {

        // On failure, listeners get onError, and setGeofence then clears requestActive itself
        // because no add result will come back.
        if (GooglePlayServicesUtil.isGooglePlayServicesAvailable(AppContext.get()) != ConnectionResult.SUCCESS) {
            notifyError(new DownloadResult(2, -100));
            return false;
        } else {
            Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager play_services_available");
            return true;
        }
    }

    /**
     * Synchronized with setGeofenceQueued, so requestActive is checked and set as one step.
     * Returns false, leaving the fences unsent, when a request is already active.
     */
    synchronized public boolean setGeofenceRequest(ArrayList<FenceSpec> fences) {

        // Only one request is processed at a time
        if (requestActive) {
            return false;
        } else {
            requestActive = true;
        }

        Logger.debug("RavGeoFenceHelper", "RavGeoFenceManager - setGeofence request with " + fences.size() + " fences " + Thread.currentThread().getName());

        setGeofence(fences);

        return true;
    }

    /**
     * Starts the set now when possible, and otherwise stores it as the only queued set. Starting
     * it clears any earlier queued set.
     */
    synchronized public void setGeofenceQueued(ArrayList<FenceSpec> fences) {

        boolean startingRequest = setGeofenceRequest(fences);

        queuedFences = null;

        if (!startingRequest) {
            Logger.debug("RavGeoFenceHelper", "setGeofenceQueued queuing ");
            queuedFences = fences;
        }
    }

    public static class FenceDistanceComparator implements Comparator<FenceDistance> {

        @Override
        public int compare(FenceDistance f1, FenceDistance f2) {
            return f1.compareDistance(f2);
        }
    }

    public static class FenceDistance {

        public FenceSpec fence;
        public double distance;

        public FenceDistance(FenceSpec f, double d) {
            fence = f;
            distance = d;
        }

        public int compareDistance(FenceDistance f) {
            // Orders by ascending distance. The difference is truncated to int, so for example
            // 10.2 m and 10.9 m compare equal.
            return (int) (distance - f.distance);
        }
    }

    /**
     * Receives clip reports, requests for the app to supply fences, errors, transitions with the
     * bounding id removed, and add results.
     */
    public interface GeofenceListener {
        void onFencesClipped(String[] geofenceIds);

        void onDataRequested();

        void onError(DownloadResult geofenceError);

        void onTransition(int transitionType, String[] fenceIds);

        void onFencesAdded(String[] fenceIds, DownloadResult success);
    }

}
