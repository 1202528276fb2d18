/*
 * Keeps the geofence set in step with the stored passes of type 1, so the nearest-pass notifier
 * and widget can react when the device enters or leaves a pass location. setGeofences builds one
 * FenceSpec per location of each pass that needsFence accepts and queues the list on
 * GeofenceManager. The manager reports back through the GeofenceListener callbacks, which map
 * composite fence IDs back to passes. Store and settings changes go through refreshFencesThreaded,
 * which runs setGeofences on a BackgroundTask and folds overlapping requests into one rerun.
 * Background callers may block in ensureSdkReady until the pass store has loaded.
 */
package app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import uk.co.obvetia.ravlib.platform.ui.AppContext;

import com.garvarix.passwallet.sdk.listeners.PassStoreListener;

import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.sdk.PassWalletSdk;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.PassLocation;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;
import com.garvarix.passwallet.widget.NearestPassService;
import com.garvarix.passwallet.widget.NotificationLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import errors.ErrorLog;
import logging.Logger;
import app.download.DownloadResult;
import app.geofence.FenceSpec;
import app.geofence.GeofenceManager;
import app.canvas.BackgroundTask;

public class GeofenceUpdater implements GeofenceManager.GeofenceListener, PassStoreListener {
    private static final String TAG = "c";

    /**
     * Lazily created by getInstance; the constructor registers this object with GeofenceManager,
     * so creating a second one would double every callback.
     */
    private static GeofenceUpdater instance;


    /*
     * The order of the fences is encoded into the Ids using this seperator
     *
     */
    private static final String SEPS = "-";

    /**
     * Set by onBoot and never cleared here, so once true, initialise and onStoreStateChanged leave
     * fence setup to other code for the rest of the process.
     */
    private static boolean startedOnBoot;


    /**
     * The thread parked in waitForStoreLoad, or null when none is waiting; both static helpers
     * synchronize on this object, so the waiter and the waker share one monitor.
     */
    private static Thread waitingThread;

    /*
     * This holds a set of fences already entered
     * Removed when exited
     *
     */
    private final ArrayList<String> insideFenceIds = new ArrayList<>();

    /**
     * Registered only while a background thread waits in ensureSdkReady; any store-state change
     * that leaves pass type 1 enabled wakes that thread.
     */
    private PassStoreListener storeListener = new PassStoreListener() {

        @Override
        public void onPassStateChanged(int passType, SdkPass pass, PassState operation) {
        }

        @Override
        public void onStoreStateChanged(int type, StoreState operation) {
            if (PassWalletSdk.getInstance().isPassTypeEnabled(1)) {
                GeofenceUpdater.wakeWaitingThread();
            }
        }
    };

    /*
     * This list holds the last passes tracked when OOB is called
     * It is checked against the added list to see if there
     * was a real/true OOB
     */

    private ArrayList<SdkPass> outOfBoundsPasses = new ArrayList<>();

    /**
     * Passes that got fences on the last round, rebuilt from the IDs reported to onFencesAdded and
     * cleared at the start of each setGeofences.
     */
    private ArrayList<SdkPass> geofencePasses = new ArrayList<>();

    private boolean initialised = false;

    private final BroadcastReceiver sdkInitReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // One-shot: the receiver unregisters itself before calling initialise, which then
            // finds the SDK ready and does the real setup.
            if (intent.getAction().equals("com.garvarix.passwallet.sdk.SDK_INITIALISED")) {
                LocalBroadcastManager.getInstance(AppContext.getContext()).unregisterReceiver(sdkInitReceiver);
                initialise();
            }
        }
    };

    private GeofenceUpdater() {
        Logger.debug(TAG, "PwGeofenceUpdater()");
        GeofenceManager.getInstance().addListener(this);
    }


    /**
     * Only records the flag; the context argument is not used.
     */
    public static void onBoot(Context context) {
        startedOnBoot = true;
    }

    /**
     * Synchronizing on the waiting thread's monitor is required for notify to be legal. The field
     * is read twice, and the waiter clears it once it resumes; if that happens between the two
     * reads, synchronizing on null throws the NullPointerException caught below.
     */
    public static void wakeWaitingThread() {
        try {
            if (waitingThread != null) {
                synchronized (waitingThread) {
                    Logger.debug(TAG, "PwGeoforceUpdater NOTIFY ");
                    waitingThread.notify();
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
        }
    }

    /**
     * Must run on the thread stored in waitingThread: it holds that thread's monitor but calls
     * wait on Thread.currentThread(), which matches only because ensureSdkReady stores the current
     * thread first. With no stored thread it returns at once.
     */
    public static void waitForStoreLoad() {
        if (waitingThread != null) {
            synchronized (waitingThread) {
                try {
                    // The loop re-checks the store after every wake, so a notify for some other
                    // store change, or a spurious wake-up, puts the thread back to sleep.
                    while (!PassWalletSdk.getInstance().isPassTypeEnabled(1)) {
                        Logger.debug(TAG, "PwGeoforceUpdater WAIT " + Thread.currentThread().getName());
                        Thread.currentThread().wait();
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    public static GeofenceUpdater getInstance() {
        if (instance == null) {
            Logger.debug(TAG, "getInstance - creating");
            instance = new GeofenceUpdater();
        }
        return instance;
    }

    /*
     * On the main thread: true only if the SDK is ready and the store is loaded.
     * On other threads: blocks until the store has loaded, then returns true.
     *
     */
    private boolean ensureSdkReady() {
        boolean rc = true;
        // The main thread must never block, so there it only reports readiness. On any other
        // thread the method always returns true, once the store has loaded.
        if (Thread.currentThread().getName().contentEquals("main")) {
            if (!PassWalletSdk.isReady() || !PassWalletSdk.getInstance().isPassTypeEnabled(1)) {
                rc = false;
            }
        } else {
            if (!PassWalletSdk.isReady()) {
                Logger.debug(TAG, "initSdkAndBlockIfRequired, SDK not instantiated ");
            }
            PassWalletSdk sdk = PassWalletSdk.getInstance();
            // Repeats the setup in case the SDK came up after the ready-broadcast registration;
            // initialise does nothing once it has succeeded.
            initialise();

            if (sdk != null) {
                if (!sdk.isPassTypeEnabled(1)) {
                    sdk.addPassWalletListener(storeListener);
                    // The thread must be stored before waitForStoreLoad, which returns at once
                    // when waitingThread is null, and before any wake can arrive through
                    // storeListener.
                    waitingThread = Thread.currentThread();
                    Logger.debug(TAG, "initSdkAndBlockIfRequired, WAITING THREAD ON STORE LOAD");
                    waitForStoreLoad();
                    Logger.debug(TAG, "initSdkAndBlockIfRequired, RESUMING");
                    // The listener is never removed after the wait, so a later store change calls
                    // wakeWaitingThread, which does nothing while this field is null.
                    waitingThread = null;
                }
            }
        }
        return rc;
    }

    public void initialise() {
        // Runs at most once. If the SDK is not ready it registers for the ready broadcast and
        // leaves initialised false, so a later call or the broadcast retries.
        if (!initialised) {
            if (PassWalletSdk.isReady()) {
                initialised = true;
                startListeningToSdk();
                // We don't setup fences if just started on boot

                if (!startedOnBoot) {
                    Logger.debug(TAG, "initialise - NOT started on boot, so start listenting to geofences");
                    setGeofences();
                } else {
                    Logger.debug(TAG, "initialise - started on boot, so fences setup elsewhere");
                }
            } else {
                LocalBroadcastManager.getInstance(AppContext.getContext()).registerReceiver(sdkInitReceiver, new IntentFilter("com.garvarix.passwallet.sdk.SDK_INITIALISED"));
            }
        }
    }

    /**
     * Matches by isSameContent rather than equals, so an updated copy of a fenced pass still
     * counts as fenced.
     */
    private synchronized boolean isGeofencePass(SdkPass newPass) {
        Logger.debug(TAG, "isGeofencePass+");
        boolean rc = false;

        for (SdkPass pass : geofencePasses) {
            if (pass.isSameContent(newPass)) {
                rc = true;
                break;
            }
        }
        Logger.debug(TAG, "isGeofencePass-");
        return rc;
    }


    /*
     * True if there is no bounding fence, or if any of the pass
     * locations lies within it.
     *
     */
    private boolean isInBounds(SdkPass pass) {
        boolean inBounds = true;
        // Example: a bounding fence with radius 5000 and a pass location 4200 metres from its
        // centre makes the pass in bounds; if every location is 5000 or more away, the result is
        // false.
        FenceSpec boundingFence = GeofenceManager.getInstance().getBoundingFence();

        if (boundingFence != null) {
            inBounds = false;
            ArrayList<PassLocation> passLocations = pass.getLocations();
            for (PassLocation location : passLocations) {
                if (GeofenceManager.distanceMeters(
                        location.getLatitude(), location.getLongitude(),
                        boundingFence.getLatitude(), boundingFence.getLongitude())
                        < boundingFence.getRadius()) {
                    inBounds = true;
                    break;
                }
            }
        }
        return inBounds;
    }

    private boolean needsFence(SdkPass pass) {
        boolean currentlyNeedsFence;
        Date today = new Date();
        long now = today.getTime();


        Pass passData = PassWalletSdk.getInstance().toPass(pass);
        boolean hasContent = passData.hasContent();
        boolean noNotifications = passData.isNotificationsEnabled();

        boolean isExpired = passData.isExpired();

        // Passes the current time and the instant six hours earlier, using getRefreshInterval.
        boolean isRel = NotificationLogic.isInTimeWindow(pass, now, now - getRefreshInterval());
        boolean inBounds = isInBounds(pass);


        // All five conditions must hold; a pass with no locations still passes here but adds no
        // fences.
        currentlyNeedsFence = hasContent && noNotifications && !isExpired && isRel && inBounds;

        Logger.debug(TAG, "needPass: " + currentlyNeedsFence + "  SuppNot: " + hasContent + " NotEn: " + noNotifications + " Exp: " + isExpired +
                " RelOk: " + isRel + " InBounds: " + inBounds + " " + pass.getDisplayName());
        return currentlyNeedsFence;
    }


    /*
     * This combines the id of the pass
     * Plus a sub-id
     */
    private String buildFenceId(SdkPass pass, int locationIndex) {
        // Example: type code 42 and location index 1 give "42-1". parsePassId and parseFenceIndex
        // split on the last separator, so this format must stay in step with them.
        return pass.getTypeCode() + SEPS + locationIndex;
    }

    /**
     * Set when a refresh is asked for while refreshTask is running; onPostExecute then starts
     * exactly one more run, however many requests came in between.
     */
    private boolean refreshPending = false;

    private final BackgroundTask refreshTask = new BackgroundTask() {


        @Override
        public Object run() {
            setGeofences();
            return null;
        }

        @Override
        public void onPostExecute(Object result) {
            // The rerun is started from the completion callback, so it sees every store and
            // settings change made during the previous run.
            if (refreshPending) {
                refreshPending = false;
                refreshFencesThreaded();
            }
        }

        @Override
        public void onCancelled() {
        }
    };

    private void refreshFencesThreaded() {

        // Requests made before the store has loaded are dropped; onStoreStateChanged asks again
        // once the store reports LOADED.
        if (PassWalletSdk.isReady() && PassWalletSdk.getInstance().isPassTypeEnabled(1)) {
            if (refreshTask.isRunning()) {
                Logger.debug(TAG, "refreshFencesThreaded but busy, so will try again when complete");
                refreshPending = true;
            } else {
                Logger.debug(TAG, "refreshFencesThreaded starting");
                refreshTask.execute();
            }
        }
    }

    /*
     * Builds list of geo-locations
     */
    private synchronized void setGeofences() {
        ArrayList<FenceSpec> arrayList;
        if (PassWalletSdk.isReady() && PassWalletSdk.getInstance().isPassTypeEnabled(1)) {
            Logger.debug(TAG, "setGeofences - Clearing Added/Oob pass arrays");
            // Both lists are emptied before the manager replies, so onFencesAdded compares only
            // against clips reported after this point.
            geofencePasses.clear();
            outOfBoundsPasses.clear();

            if (needsFences()) {
                Logger.debug(TAG, "setGeofences - Setting fences (fences ARE needed)");
                arrayList = new ArrayList<>();

                ArrayList<SdkPass> sdkPasses = PassWalletSdk.getInstance().getPasses(1);

                for (SdkPass pass : sdkPasses) {

                    if (needsFence(pass)) {
                        addFences(arrayList, pass);

                    }
                }
                Logger.debug(TAG, "setGeofences - Setting an array of " + arrayList.size() + " fences ");
                // The list is handed over queued; results come back later through onFencesAdded,
                // onFencesClipped or onError.
                GeofenceManager.getInstance().setGeofenceQueued(arrayList);

            } else {
                Logger.debug(TAG, "setGeofences - Clearing all fences (fences not needed)");
                // With neither notifications nor the widget enabled, an empty list is queued so no
                // pass fences stay registered.
                arrayList = new ArrayList<>();
                GeofenceManager.getInstance().setGeofenceQueued(arrayList);

            }
        } else {
            // This will be called again if the store changes (or rather the pass list first loads)
            Logger.debug(TAG, "setGeofences - updateGeofencesIfNeeded - Passes not loaded - will try later");
        }
    }



    /*
     * Six hours; used as the look-back window when checking
     * whether a pass is relevant enough to need a fence.
     *
     */
    private long getRefreshInterval() {
        return 21600000;
    }

    /**
     * Either setting may turn fences on or off through needsFences, so a full rebuild is scheduled
     * off the calling thread.
     */
    public void onSettingsChanged() {
        Logger.debug(TAG, "PwGeofenceUpdater - settingChanged NOTIF " + NearestPassService.isNotificationEnabled() +
                " WID " + NearestPassService.isWidgetEnabled() + " BEACON " + Settings.getInstance().isIBeaconLocations());
        refreshFencesThreaded();
    }

    private void startListeningToSdk() {
        Logger.debug(TAG, "PwGeofenceUpdater - start listening to SDK");
        PassWalletSdk.getInstance().addPassWalletListener(this);
    }


    // =========================================================
    // GeofenceListener
    // =========================================================

    @Override
    public void onFencesClipped(String[] fenceIds) {
        Logger.debug(TAG, "geofenceOutOfBounds " + Arrays.toString(fenceIds) + " so removing any notifications for those");
        // Replaces rather than adds to the earlier list; onFencesAdded later removes from it every
        // pass that did get a fence.
        outOfBoundsPasses = passesForFences(fenceIds);
    }

    @Override
    public void onDataRequested() {
        Logger.debug(TAG, "dataRequest+ " + Thread.currentThread().getName());
        // The result is ignored: on the main thread setGeofences does its own readiness check and
        // logs a retry instead of building fences.
        ensureSdkReady();
        setGeofences();
        Logger.debug(TAG, "dataRequest- ");
    }

    @Override
    public void onError(DownloadResult error) {
        ErrorLog.error(TAG, "geofenceError - " + (error != null ? error.toString() : "null"));
    }

    @Override
    public void onTransition(int transition, String[] fenceIds) {

        Logger.debug(TAG, "geofenceCrossed+ ");
        // Continues even when the store is not ready; passesForFences may then find no passes, and
        // the notifier is called with an empty list.
        if (!ensureSdkReady()) {
            Logger.debug(TAG, "geofenceCrossed, NOT instantiated - thread " + Thread.currentThread().getName());
        }
        ArrayList<SdkPass> passes = passesForFences(fenceIds);
        String names = "";

        for (SdkPass pass : passes) {
            names += pass.getDisplayName() + ", ";
        }


        // 1 = entered, 2 = exited
        if (transition == 1) {
            Logger.debug(TAG, "geofenceCrossed ENTRY for " + names);
            // Track them
            for (int i = 0; i < fenceIds.length; i++) {
                // Fence IDs stay unique here, so a repeated entry event does not add a duplicate
                // that a single exit would leave behind.
                if (!insideFenceIds.contains(fenceIds[i])) {
                    insideFenceIds.add(fenceIds[i]);
                }
            }

            // Entry shows the passes and exit clears them; any other transition value changes
            // neither the tracked fences nor the notifier.
            NearestPassService.getNotifier().showGeofencePasses(passes);
            NearestPassService.requestWidgetRefresh();

        } else if (transition == 2) {
            Logger.debug(TAG, "geofenceCrossed EXIT for " + names);

            for (String fenceId : fenceIds) {
                if (insideFenceIds.contains(fenceId)) {
                    Logger.debug(TAG, "geofenceCrossed removing within  " + fenceId);
                    insideFenceIds.remove(fenceId);
                }
            }

            NearestPassService.getNotifier().clearOutOfBounds(passes);
            NearestPassService.requestWidgetRefresh();
        }
        Logger.debug(TAG, "geofenceCrossed-");
    }

    @Override
    public synchronized void onFencesAdded(String[] fenceIds, DownloadResult error) {
        Logger.debug(TAG, "geofenceAdded+ " + Arrays.toString(fenceIds));
        // Track the other passes added
        geofencePasses.clear();
        // IDs such as "42-0" and "42-1" fold into one pass, so this holds each fenced pass once.
        geofencePasses = passesForFences(fenceIds);

        if (outOfBoundsPasses.size() > 0) {
            Logger.debug(TAG, "geofenceAdded - there were " + outOfBoundsPasses.size() + " oob passes - checking for passes where no fences added");
            ArrayList<SdkPass> trueOobPasses = new ArrayList<>();
            for(SdkPass pass : outOfBoundsPasses) {
                // A clipped pass that got at least one fence again is not out of bounds; only
                // passes left with no fence have their notifications cleared.
                if (!geofencePasses.contains(pass)) {
                    Logger.debug(TAG, "geofenceAdded - no fences added for " + pass.getDisplayName());
                    trueOobPasses.add(pass);
                }
            }
            if (trueOobPasses.size() > 0) {
                Logger.debug(TAG, "geofenceAdded - notifying of true OOB passes -> " + trueOobPasses.size());
                 NearestPassService.getNotifier().clearOutOfBounds(trueOobPasses);
            }
        }
        Logger.debug(TAG, "geofenceAdded-");
    }

    // =========================================================
    // PassStoreListener
    // =========================================================


    @Override
    public void onStoreStateChanged(int type, StoreState operation) {
        // Only the load of pass type 1 matters; on a boot start the first fences are set up
        // elsewhere, as initialise also assumes.
        if (operation == StoreState.LOADED) {
            if (type == 1 && !startedOnBoot) {
                Logger.debug(TAG, "PwGeofenceUpdater - passStoreLoadState " + type);
                refreshFencesThreaded();
            }

        }
    }


    @Override
    public void onPassStateChanged(int type, SdkPass pass, PassState passState) {
        // Changes are ignored until the store is verified; the first fence set then comes from the
        // LOADED event.
        if (needsFences()) {
            boolean refreshNeeded = false;
            if (PassbookController.getInstance().isStoreVerified(1) && type == 1) {

                if (passState == PassState.DELETED) {
                    if (isGeofencePass(pass)) {
                        Logger.debug(TAG, "Geofence pass has been deleted - need refresh (" + pass.getDisplayName() + ")");
                        refreshNeeded = true;
                    }
                } else if (passState == PassState.ADDED) {
                    if (needsFence(pass)) {
                        Logger.debug(TAG, "Added pass has locations - need refresh (" + pass.getDisplayName() + ")");
                        refreshNeeded = true;
                    }
                } else if (passState == PassState.UPDATED) {
                    boolean newPassNeedsGeofence = needsFence(pass);
                    boolean wasGeofencePass = isGeofencePass(pass);
                    // A fenced pass that changed always gets a rebuild, since its locations or
                    // relevance may have moved. When it no longer qualifies, its notification and
                    // the widget are cleared at once rather than waiting for an exit event.
                    if (wasGeofencePass) {
                        if (!newPassNeedsGeofence) {
                            Logger.debug(TAG, "Geofence pass has been updated - don't want it any more (" + pass.getDisplayName() + ")");
                            refreshNeeded = true;
                            NearestPassService.getNotifier().removeNotification(pass.getTypeCode());
                            NearestPassService.requestWidgetRefresh();

                        } else {
                            refreshNeeded = true;
                            Logger.debug(TAG, "Geofence pass has been updated - need refresh (" + pass.getDisplayName() + ")");
                        }
                    } else {
                        if (newPassNeedsGeofence) {
                            Logger.debug(TAG, "Geofence pass has been updated - not a geo pass yet, but we need it (" + pass.getDisplayName() + ")");
                            refreshNeeded = true;
                        }
                    }
                }

                if (refreshNeeded) {
                    refreshFencesThreaded();
                }
            }
        } else {
            Logger.debug(TAG, "passStoreChanged - no need for locations - DO NOTHING");
        }
    }

    /**
     * Adds one fence per location, indexed from 0 in list order; the index is what
     * findFenceWithIndex later uses to pick the location back out.
     */
    private void addFences(ArrayList<FenceSpec> geofences, SdkPass pass) {

        ArrayList<PassLocation> passLocations = pass.getLocations();
        for (int i = 0; i < passLocations.size(); i++) {
            String id = buildFenceId(pass, i);
            PassLocation passLocation = passLocations.get(i);

            Logger.verbose(TAG, "addGeofence  (" + id + ")"
                    + pass.getDisplayName() + " " + passLocation.getLatitude()
                    + " " + passLocation.getLongitude()
                    + " " + pass.getRelevance());

            // Never expires; watches both entry (1) and exit (2)
            geofences.add(new FenceSpec(
                    id,
                    passLocation.getLatitude(),
                    passLocation.getLongitude(),
                    (float) pass.getRelevance(),
                    -1L,
                    3));

        }
    }


    /**
     * True when at least one consumer of fence events, the notification or the widget, is enabled.
     */
    private boolean needsFences() {
        return NearestPassService.isNotificationEnabled() ||
                NearestPassService.isWidgetEnabled();
    }

    /**
     * Fence IDs whose pass is not in the store, or has no SDK counterpart, are skipped, so the
     * result may be shorter than the input or empty.
     */
    private ArrayList<SdkPass> passesForFences(String[] fenceIds) {
        ArrayList<SdkPass> passes = new ArrayList<>();
        for (String fenceId : fenceIds) {
            int passId = parsePassId(fenceId);
            com.garvarix.passwallet.common.dataobjects.Pass storePass =
                    PassStore.findPassById(passId);
            if (storePass != null) {
                SdkPass sdkPass = PassWalletSdk.getInstance().getPassById(storePass.getGuid());
                // Dedup uses equals, so several fences of one pass produce a single entry.
                if (sdkPass != null && !passes.contains(sdkPass)) {
                    passes.add(sdkPass);
                }
            }
        }

        return passes;
    }

    /**
     * Splits on the last separator, so a negative type code also survives: "-5-0" yields -5. An ID
     * with no separator yields 0, and a non-numeric prefix throws NumberFormatException.
     */
    private int parsePassId(String compositeId) {
        int id = 0;
        int i = compositeId.lastIndexOf(SEPS);
        if (i != -1) {
            String idString = compositeId.substring(0, i);
            id = Integer.parseInt(idString);
        }
        return id;
    }

    /**
     * For "42-1" this returns 1; an ID with no separator yields -1, which findFenceWithIndex
     * treats as no location.
     */
    private int parseFenceIndex(String compositeId) {
        int locationIndex = -1;
        int i = compositeId.lastIndexOf(SEPS);
        if (i != -1) {
            int idStart = i + SEPS.length();
            String idString = compositeId.substring(idStart);
            locationIndex = Integer.parseInt(idString);
        }
        return locationIndex;
    }

    public PassLocation findFence(SdkPass pass) {
        return findFenceWithIndex(pass, null);
    }

    /**
     * Scans the fences the device is inside, in entry order, and returns the location of the first
     * one that belongs to this pass and whose index is within its location list. Example: inside
     * ["7-0", "12-2"] and a type-12 pass with three locations returns its third location, and
     * index 1 is reported.
     */
    public PassLocation findFenceWithIndex(SdkPass inputPass, Integer[] arrayIndex) {
        PassLocation foundLocation = null;
        if (insideFenceIds != null && inputPass != null) {
            int trackerIndex = 0;
            for (String fenceId : insideFenceIds) {
                int passId = parsePassId(fenceId);
                if (inputPass.getTypeCode() == passId) {
                    int locationIndex = parseFenceIndex(fenceId);

                    ArrayList<PassLocation> locs = inputPass.getLocations();
                    if (locationIndex >= 0 && locationIndex < locs.size()) {
                        foundLocation = locs.get(locationIndex);
                        // The caller opts in by passing a one-element array whose element is not
                        // null; the position in the inside list is then written into it.
                        if (arrayIndex != null && arrayIndex.length == 1 && arrayIndex[0] != null) {
                            arrayIndex[0] = trackerIndex;
                        }
                        break;
                    }
                }
                // The counter advances only for fences that do not match, so it equals the list
                // position of the match when the loop breaks.
                trackerIndex++;
            }
        }
        return foundLocation;
    }
}
