/*
 * Runs as a started, unbound Android service that receives pass-related intents and applies them
 * through the PassWalletManager singleton. onCreate initializes the manager with the application
 * context. onStart then passes each intent to dispatchAction, which routes by action to
 * pass-broadcast requests, pass add, update or delete, and timezone changes. Pass changes and
 * timezone handling need the store loaded; until it is, they register a PassWalletStoreListener
 * with the manager and finish the work from its callback. Pass intents sent by this package, or
 * carrying a pass type the manager does not allow, are dropped.
 */
package com.garvarix.passwallet.sdk;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener;
import com.garvarix.passwallet.sdk.listeners.PassWalletStoreListener;

import com.garvarix.passwallet.common.PassSection;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.sdk.datatype.ImportResult;
import com.garvarix.passwallet.sdk.datatype.PassLoadType;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;

import app.canvas.PassHelper;

import java.util.ArrayList;

import logging.Logger;

public class PassWalletSdkService extends Service {
    /**
     * Shared listener for deferred timezone handling that notifies the controller and unregisters
     * itself once the store is loaded. Because it is a single field and registerListener skips
     * duplicates, several timezone changes before loading register it only once, and the
     * controller is notified once.
     */
    public final PassWalletStoreListener storeListener = new PassWalletStoreListener() {
        @Override
        public void onPassChanged(SdkPass pass, PassState state) {
        }

        @Override
        public void onStoreStateChanged(StoreState state) {
            // Tests isStoreLoaded instead of the event's state, so whichever store event arrives
            // after loading completes triggers it.
            if (PassWalletManager.getInstance().isStoreLoaded()) {
                PassWalletManager.getInstance().removeStoreListener(storeListener);
                PassbookController.getInstance().onTimezoneChanged();
            }
        }
    };

    public final void processPassIntent(Intent intent) {
        // The pass arrives as a parcelled SdkPass under the "Pass" extra and the sender's package
        // name under "Origin".
        SdkPass pass = intent.getParcelableExtra("Pass");
        String senderPackageName = intent.getStringExtra("Origin");

        if (!shouldHandlePass(senderPackageName, pass))
            return;

        // ADD and UPDATE take the same import path; the import reads the intent's data URI, while
        // the parcelled pass serves only for filtering and logging.
        if (intent.getAction().equals("com.garvarix.passwallet.sdk.PASS_ADD")) {
            Logger.debug("PassWalletSdkService", "Got the ADD intent " + pass.getDisplayName() + " from " + senderPackageName);
            importPassFromIntent(intent);
        }

        if (intent.getAction().equals("com.garvarix.passwallet.sdk.PASS_UPDATE")) {
            Logger.debug("PassWalletSdkService", "Got the UPDATE intent " + pass.getDisplayName() + " from " + senderPackageName);
            importPassFromIntent(intent);
        }

        if (intent.getAction().equals("com.garvarix.passwallet.sdk.PASS_DELETE")) {
            Logger.debug("PassWalletSdkService", "Got the DELETE intent " + pass.getDisplayName() + " from " + senderPackageName);
            // Matches by serial number plus pass type id in each section's store and deletes each
            // local match, so a pass held in several stores is removed from each.
            String sn = pass.getSerialNumber();
            String ti = pass.getPassTypeId();
            for (PassSection section : PassHelper.getSections()) {
                Pass qp = PassbookController.getInstance().getStoreByType(section.getStoreType()).findPassByIdentifiers(sn, ti);
                if (qp != null) {
                    Logger.debug("PassWalletSdkService", "Deleting local pass " + qp.getFirstTitle());
                    PassWalletManager.getInstance().deletePass(qp, false);
                }
            }
        }
    }

    public final void handlePassesRequest(Intent intent) {
        Uri uri = intent.getData();
        // The requester's package name travels as the URI host; comparing it with getPackageName()
        // drops requests this app sent itself.
        String senderPackage = uri.getHost();

        // Requests sent by this package itself are ignored
        if (senderPackage.compareTo(getPackageName()) != 0) {
            @SuppressWarnings("unchecked")
            ArrayList<String> senderPassTypeIds = (ArrayList<String>) intent.getSerializableExtra("pti");
            // Only the exact hard-coded package string gets broadcast set to true; any other
            // sender gets false and is passed on as packageName.
            boolean isBroadcast = senderPackage.equals("com.garvarix.passwallet");
            Logger.debug("PassWalletSdkService", "Rx'd broadcast request for from " + senderPackage + " for " + senderPassTypeIds + " all " + isBroadcast);
            PassWalletManager.getInstance().broadcastPasses(senderPassTypeIds, isBroadcast, senderPackage);
        } else {
            Logger.debug("PassWalletSdkService", "Ignoring passes request broadcast request as from us.");
        }
    }

    public final void dispatchAction(Intent intent, int startId) {
        // A null intent gives nothing to dispatch, so it is ignored.
        if (intent == null)
            return;

        if (!PassWalletManager.isReady())
            PassWalletManager.getInstance().ensureReady();

        // Actions not matched below fall through with no effect, and so does the settings-download
        // action.
        String action = intent.getAction();
        if (action.equals("com.garvarix.passwallet.sdk.PASSWALLET_BROADCAST_PASSES")) {
            handlePassesRequest(intent);
        } else if (action.equals("com.garvarix.passwallet.sdk.PASS_ADD")
            || action.equals("com.garvarix.passwallet.sdk.PASS_UPDATE")
            || action.equals("com.garvarix.passwallet.sdk.PASS_DELETE")) {
            handlePassChangeIntent(intent);
        } else if (action.equals(Intent.ACTION_TIMEZONE_CHANGED)) {
            handleTimezoneChange();
        } else if (action.equals("com.garvarix.passwallet.sdk.SETTINGS_CHANGED__DOWNLOAD")) {
            // download settings changes need no handling here
        }
    }

    public final void handlePassChangeIntent(final Intent intent) {
        // A loaded store processes the intent at once. Otherwise a one-shot listener captures this
        // intent and replays it on the first LOADED state. Each deferred intent gets its own
        // listener, so all intents received before loading are replayed.
        if (PassWalletManager.getInstance().isStoreLoaded()) {
            processPassIntent(intent);
        } else {
            PassWalletManager.getInstance().addStoreListener(new PassWalletStoreListener() {
                @Override
                public void onPassChanged(SdkPass pass, PassState state) {
                }

                @Override
                public void onStoreStateChanged(StoreState state) {
                    if (state == StoreState.LOADED){
                        Logger.debug("PassWalletSdkService", "handlePassChangeIntent CONTINTUE");
                        // Unregisters before processing so the intent is handled once even if more
                        // LOADED events follow; removal during the callback works because the
                        // manager iterates over a copy of its list.
                        PassWalletManager.getInstance().removeStoreListener(this);
                        processPassIntent(intent);
                    }
                }
            });
        }
    }

    public final void handleTimezoneChange() {
        Logger.debug("PassWalletSdkService", "Rx'd broadcast for Timezone change");
        // Either notifies the controller now or defers through the shared storeListener until the
        // store reports loaded.
        if (PassWalletManager.getInstance().isStoreLoaded()) {
            PassbookController.getInstance().onTimezoneChanged();
        } else {
            PassWalletManager.getInstance().addStoreListener(storeListener);
        }
    }

    public final void importPassFromIntent(Intent intent) {
        // Only content URIs are imported, and other schemes are ignored without logging; the
        // comparison ignores case, so "CONTENT" also matches.
        if (intent.getScheme().compareToIgnoreCase("content") == 0) {
            try {
                String path = intent.getData().toString();
                Logger.debug("PassWalletSdkService", "Starting import from intent " + path);
                // The listener only logs the outcome; success or failure has no further effect in
                // this service.
                PassWalletManager.getInstance().importPassUrl(path, new PassWalletImportListener() {
                    @Override
                    public void onProgress(int dowloadProgress) {
                    }

                    @Override
                    public void onError(ImportResult result) {
                        Logger.debug("PassWalletSdkService", "Import from PassUpdateReceiver content provider failed " + result.getErrorCode());
                    }

                    @Override
                    public void onPassLoaded(final SdkPass pass, final PassLoadType type) {
                        Logger.debug("PassWalletSdkService", "Import from PassUpdateReceiver content provider succeeded for " + pass.getDisplayName());
                    }
                }, 2, false);
            } catch (Exception ex) {
                // Exceptions from reading the URI or starting the import are printed and
                // swallowed, so one bad intent does not abort onStart.
                ex.printStackTrace();
            }
        }
    }

    public boolean shouldHandlePass(String senderPackage, SdkPass pass) {
        // Self-sent broadcasts are rejected first; only a foreign sender reaches the pass-type
        // check, where an allowed type id gives true and any other gives false.
        String ourPackage = getPackageName();

        // Broadcasts sent by this package itself are ignored
        if (senderPackage.compareTo(ourPackage) != 0) {
            if (PassWalletManager.getInstance().hasPassType(pass.getPassTypeId())) {
                Logger.debug("PassWalletSdkService", "ACTION pass " + pass.getDisplayName() + " has typeId of " + pass.getPassTypeId());
                return true;
            } else {
                Logger.debug("PassWalletSdkService", "IGNORING pass as " + pass.getDisplayName() + " has typeId of " + pass.getPassTypeId());
            }
        } else {
            Logger.debug("PassWalletSdkService", "IGNORING pass as broadcast comes from us (" + ourPackage + ")");
        }
        return false;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        // Returning null means the service cannot be bound; it only handles intents delivered
        // through onStart.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.debug("STARTUP", "PassWalletSdkService onCreate+");
        try {
            // Passes the application context to the process-wide singleton rather than this
            // service; an IllegalArgumentException is caught so the service still finishes
            // creating.
            PassWalletManager.initialize(getApplicationContext());
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        Logger.debug("STARTUP", "PassWalletSdkService onCreate-");
    }

    @Override
    public void onStart(final Intent intent, final int startId) {
        // Wrapping the dispatch in try/catch keeps an exception from one intent from propagating
        // out of onStart.
        try {
            Logger.debug("STARTUP", "PassWalletSdkService onStart+ " + intent);
            dispatchAction(intent, startId);
            Logger.debug("STARTUP", "PassWalletSdkService onStart-");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
