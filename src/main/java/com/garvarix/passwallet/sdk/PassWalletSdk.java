/*
 * Singleton entry point to the pass SDK, built on PassWalletManager; most methods forward to its
 * engine, which createEngine supplies as an SdkPassStore. getInstance creates the singleton if
 * needed and runs a one-time initialisation that starts the app and broadcasts an SDK_INITIALISED
 * intent locally. Listener callbacks are routed by listener type, and filterPasses selects a
 * bundle's passes by type or tag, an optional custom filter and, in context mode, whether a pass
 * has locations.
 */
package com.garvarix.passwallet.sdk;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garvarix.passwallet.sdk.listeners.PassWalletListener;
import com.garvarix.passwallet.sdk.listeners.PassStoreListener;
import com.garvarix.passwallet.sdk.listeners.PassWalletStoreListener;

import com.garvarix.passwallet.PassWalletApplication;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.data.pass.model.CustomPassFilter;
import com.garvarix.passwallet.data.tags.TagsManager;
import com.garvarix.passwallet.sdk.datatype.PassLocation;
import com.garvarix.passwallet.sdk.datatype.StoreState;

import java.util.ArrayList;

import logging.Logger;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import app.logging.CrashReporter;
import app.push.PassPushManager;
import app.result.UpdateResultCollector;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class PassWalletSdk extends PassWalletManager {

  public boolean sdkInitialised = false;

  /**
   * Holds the class lock while creating and initialising. Any exception is recorded with the crash
   * reporter, and null is returned instead of an instance.
   */
  public static PassWalletSdk getInstance() {
    synchronized (PassWalletSdk.class) {
      try {
        ensureInstance();
        notifyInitialised();
        return (PassWalletSdk) sInstance;
      } catch (Exception e) {
        CrashReporter.recordException2(e);
        e.printStackTrace();
      }
    }
    return null;
  }

  /**
   * Uses the single server as both the primary and the backup.
   */
  public static void createWithPrivateStorage(Context context, String appId, int passWidth, int passHeight,
                                            String server) {

    create(context, appId, passWidth, passHeight,
            server, server);
  }

  public static void create(Context context, String appId, int passWidth, int passHeight,
                                      String primaryServer, String backupServer) {
    // Only the first call configures. Later calls, or calls after getInstance has already created
    // the singleton, leave the existing configuration unchanged.
    if (sInstance == null) {
      ensureInstance();
      PassWalletSdk2.configure(context, appId, passWidth, passHeight,
              primaryServer, backupServer);
    }
  }

  public static boolean isReady() {
    return PassWalletManager.isReady()
            && (((PassWalletSdk) sInstance).sdkInitialised);
  }

  public static boolean hasInstance() {
    return sInstance != null;
  }

  public static synchronized void ensureInstance() {
    if (sInstance == null) {
      sInstance = new PassWalletSdk();
    }
  }

  public static void notifyInitialised() {
    // Requires sInstance to be set, as ensureInstance does. The flag is set only after triggerInit
    // returns, so an exception there leaves it false and the next call retries.
    if (!((PassWalletSdk) sInstance).sdkInitialised) {
      Logger.debug("STARTUP", "GetInstanceInit 1");
      PassWalletApplication.AppHelper.triggerInit();
      ((PassWalletSdk) sInstance).sdkInitialised = true;
      Logger.debug("STARTUP", "GetInstanceInit 2");
      String pkg = "com.garvarix.passwallet.sdk";
      // The action is the package prefix plus ".SDK_INITIALISED". It is sent through
      // LocalBroadcastManager, so only receivers inside this app get it.
      Intent intent = new Intent(pkg + ".SDK_INITIALISED");

      try {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(AppContext.get());
        if (lbm != null) {
          lbm.sendBroadcast(intent);
        }
      } catch (NullPointerException npe) {
        npe.printStackTrace();
      }
    }
  }

  @Override
  public SdkPass toSdkPass(Pass pass) {
    return engine.getOrCreateSdkPass(pass);
  }

  @Override
  public PassWalletSdk2 createEngine() {
    // The casts of engine to SdkPassStore in this class hold only while the engine is an
    // SdkPassStore like the one returned here.
    return new SdkPassStore();
  }

  public Pass toPass(SdkPass pass) {
    return engine.lookupPass(pass);
  }

  public SdkPass withPassUpdate(SdkPass pass, int index) {
    return engine.lookupPassAt(pass, index);
  }

  public void addPassWalletListener(PassStoreListener listener) {
    registerListener(listener);
  }

  @Override
  public void notifyPassChanged(PassWalletListener listener, int index, SdkPass pass, int state) {
    // Only a PassStoreListener receives pass changes, with the raw int state mapped to a PassState
    // by the engine. Other listener types are ignored.
    if (listener instanceof PassStoreListener) {
      ((PassStoreListener) listener).onPassStateChanged(index, pass, engine.toPassState(state));
    }
  }

  @Override
  public void notifyStoreState(PassWalletListener listener, int index, int state) {
    if (listener instanceof PassStoreListener) {
      ((PassStoreListener) listener).onStoreStateChanged(index, engine.toStoreState(state));
    } else if (listener instanceof PassWalletStoreListener) {
      // A PassWalletStoreListener gets only a LOADED notice, and only when the store is loaded.
      // The index and state are ignored for it.
      if (isStoreLoaded()) {
        ((PassWalletStoreListener) listener).onStoreStateChanged(StoreState.LOADED);
      }
    }
  }

  public void removePassWalletListener(PassStoreListener listener) {
    unregisterListener(listener);
  }

  @Override
  public void addStoreListener(PassWalletStoreListener listener) {
    Logger.warn("PassWalletSdkEx", "addStoreListener using PassWalletStoreListener rather than PassWalletStoreListenerEx");
    registerListener(listener);
  }

  @Override
  public void removeStoreListener(PassWalletStoreListener listener) {
    Logger.warn("PassWalletSdkEx", "removeStoreListener using PassWalletStoreListener rather than PassWalletStoreListenerEx");
    unregisterListener(listener);
  }

  public UpdateResultCollector updateResultCollector = null;

  public void setUpdateResultCollector(UpdateResultCollector collector) {
    updateResultCollector = collector;
  }

  public void loadPasses(boolean live, boolean archive) {
    // The live flag loads bundle 1 and the archive flag loads bundle 2. With both flags set,
    // bundle 1 is loaded first.
    if (live) {
      engine.loadPassesForType(1, true);
    }
    if (archive) {
      engine.loadPassesForType(2, true);
    }
  }

  // registers (or unregisters) each live pass's web service as its push setting says
  public void updatePushRegistrations() {
    PassPushManager.bulkEnabler.startBulkEnableAsync(PassPushManager.isPushActive());
  }

  public void loadPasses(RavArrayList responses) {
    ((SdkPassStore) engine).loadAllPasses(responses);
  }

  @Override
  public void ensureReady() {
    // Repeated calls do nothing once the initialised flag is set.
    notifyInitialised();
  }

  public ArrayList<SdkPass> getPasses(int bundleIndex) {
    return this.engine.listPasses(bundleIndex);
  }

  /**
   * Reads passes from the singleton's bundle passType and keeps a pass only if it clears three
   * checks in turn: the tag test, the custom filter and the location test. For example, tag 0
   * keeps every pass, tag 3 keeps passes whose type value is 3, and tag 7 keeps passes tagged 7 in
   * TagsManager or with type value 7. With inContextMode set, passes with no locations are then
   * dropped.
   */
  public RavArrayList filterPasses(int passType, int tag, CustomPassFilter customFilter, boolean inContextMode) {
    RavArrayList ret = new RavArrayList();
    for (SdkPass p : PassWalletSdk.getInstance().getPasses(passType)) {
      Boolean filterIn = true;
      // If the filter value is > 5 then we know its NOT a pass type
      // therefore we are trying to filter on tags
      if (tag > 5 && TagsManager.INSTANCE.hasTag(p.getTypeCode(), tag)) {
        filterIn = true;
      } else if (p.getPassType().getValue() == tag) {
        // its a passtype based filter
        filterIn = true;
      } else if (tag == 0) {
        filterIn = true;
      } else {
        filterIn = false;
      }
      // Should the generic/custom filter be applied?
      if (filterIn && customFilter != null) {
        filterIn = customFilter.matches(p);
      }
      // Filtering on location?
      if (filterIn) {
        ArrayList<PassLocation> locs = p.getLocations();
        if (inContextMode && (locs == null || locs.size() <= 0)) {
          filterIn = false;
        }
      }
      if (filterIn) {
        ret.add(p);
      }
    }
    return ret;
  }

  public SdkPass getPassById(String id) {
    // Looks up the Pass by folder name across all stores, then wraps it through toSdkPass.
    return toSdkPass(PassStore.findPassByFolderNameInAllStores(id));
  }

  public int getStoreCount(int bundleIndex) {
    return engine.getPassCount(bundleIndex);
  }

  public int[] getPassTypeCounts(int bundleIndex, boolean countNotLocationPasses) {
    // Returns six counts indexed by pass type ordinal. When the flag is true, only passes with at
    // least one location are counted.
    return ((SdkPassStore) engine).countPassesByType(bundleIndex, countNotLocationPasses);
  }

  public int getPassFlag(SdkPass pass, int index) {
    return engine.indexOfPass(pass, index);
  }

  public boolean isPassTypeEnabled(int bundleIndex) {
    return this.engine.isTypeEnabled(bundleIndex);
  }

  public void resetLastUpdate() {
    ((SdkPassStore) engine).clearLastUpdate();
  }

  public void markUpdated() {
    ((SdkPassStore) engine).touchLastUpdate();
  }

  public boolean refreshPassbook(boolean force) {
    // Only asks PassbookController whether loading is allowed, passing force through, and returns
    // that answer.
    return ((SdkPassStore) engine).refreshPassbook(force);
  }
}
