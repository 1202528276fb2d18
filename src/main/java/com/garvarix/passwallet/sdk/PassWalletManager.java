/*
 * Keeps one process-wide manager that hands pass creation, import, export, deletion, sorting and
 * broadcasting to a PassWalletSdk2 engine, and relays engine store events to registered listeners.
 * Fields initialize before the constructor body runs, so lock, the listener list, storeCallback
 * and engine all exist when the constructor gives storeCallback to the engine. Engine events reach
 * storeCallback, which converts them and calls each registered listener that is a
 * PassWalletStoreListener. The static entry points share sInstance: getInstance creates it lazily,
 * initialize attaches a context only on that first creation, and ensureStarted reinitialises the
 * engine on each call.
 */
package com.garvarix.passwallet.sdk;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.Nullable;

import com.garvarix.passwallet.sdk.listeners.ImageCallback;
import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener;
import com.garvarix.passwallet.sdk.listeners.PassWalletListener;
import com.garvarix.passwallet.sdk.listeners.PassWalletStoreListener;
import com.garvarix.passwallet.sdk.listeners.PassWalletBulkUpdateListener;

import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassStoreCallbacks;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.sdk.datatype.SortOrder;

import java.util.ArrayList;

public class PassWalletManager {
    /**
     * Set lazily by getInstance; once set, the static methods reuse the same instance.
     */
    public static PassWalletManager sInstance = null;
    /**
     * Guards the listener list for registration, removal and event delivery; Java monitors are
     * reentrant, so a listener can unregister itself from inside a callback on the same thread.
     */
    public final Object lock = new Object();
    public final ArrayList<PassWalletListener> listeners = new ArrayList<>();
    /**
     * Receives store and pass events from the engine once the constructor registers it, and relays
     * them to the listeners registered at that moment.
     */
    public final PassStore.PassStoreInterface storeCallback = new PassStore.PassStoreInterface() {
        @Override
        public void onStoreStateChanged(int storeType, int event) {
            synchronized (lock) {
                // Iterating over a clone lets a listener add or remove listeners during its
                // callback, as the service's one-shot listeners do, without a
                // ConcurrentModificationException on the live list.
                for (PassWalletListener listener : (ArrayList<PassWalletListener>) listeners.clone()) 
                    notifyStoreState(listener, storeType, event);
            }
        }

        @Override
        public void onPassChanged(int storeType, Pass pass, int event) {
            synchronized (lock) {
                // Converted once, before the loop, so each listener receives the same SdkPass for
                // this event.
                SdkPass sdkPass = toSdkPass(pass);
                for (PassWalletListener listener : (ArrayList<PassWalletListener>) listeners.clone()) 
                    notifyPassChanged(listener, storeType, sdkPass, event);
            }
        }
    };
    /**
     * Initialized after storeCallback because fields initialize in declaration order; the
     * constructor body then runs with both already set.
     */
    public PassWalletSdk2 engine = createEngine();

    /**
     * Static pass-through to PassWalletSdk2.configure that needs no manager instance.
     */
    public static void insertPassRecord(Context context, String url, int bgId, int bgTextId, String date, String json) {
        PassWalletSdk2.configure(context, url, bgId, bgTextId, date, json);
    }

    /**
     * Unlike initialize, this reinitialises the engine on each call and creates the singleton
     * first if needed.
     */
    public static void ensureStarted() {
        if (sInstance == null)
            sInstance = PassWalletManager.getInstance();
        sInstance.engine.reinitialise();
    }

    public static PassWalletManager getInstance() {
        // The singleton is a PassWalletSdk; creating it runs this class's constructor, which
        // registers storeCallback with the new engine.
        if (sInstance == null)
            sInstance = new PassWalletSdk();
        return sInstance;
    }

    public static void initialize(Context context) {
        // Only the call that creates the singleton attaches the context; if getInstance or
        // ensureStarted created it earlier, or initialize already ran, no context is attached
        // here.
        if (sInstance == null) {
            sInstance = PassWalletManager.getInstance();
            sInstance.attachContext(context);
        }
    }

    public static boolean isReady() {
        // Null-safe chain: false before the singleton exists, when it has no engine, or while the
        // engine reports that it is not initialised.
        return sInstance != null && sInstance.engine != null && sInstance.engine.isInitialised();
    }

    public PassWalletManager() {
        if (PassWalletSdk2.isSdkInitialised())
            engine.reinitialise();

        // Each manager instance registers its own storeCallback, so events are relayed to that
        // instance's listener list.
        engine.setStoreListener(storeCallback);
    }

    public boolean isSyncing() {
        return engine.hasPassbookData();
    }

    public void notifyStoreState(PassWalletListener listener, int storeType, int event) {
        // Listeners of other PassWalletListener types are skipped without notice; the engine
        // converts the raw event int into a StoreState.
        if (listener instanceof PassWalletStoreListener) 
            ((PassWalletStoreListener)listener).onStoreStateChanged(engine.toStoreState(event));
    }

    public void notifyPassChanged(PassWalletListener listener, int storeType, SdkPass sdkPass, int event) {
        // Uses the same type filter as notifyStoreState; here the engine converts the event int
        // into a PassState.
        if (listener instanceof PassWalletStoreListener) 
            ((PassWalletStoreListener)listener).onPassChanged(sdkPass, engine.toPassState(event));
    }

    public Pass createPass(String url, @Nullable Bitmap thumb, @Nullable Bitmap banner, @Nullable Bitmap list, @Nullable Bitmap plain, @Nullable Bitmap idrow, @Nullable Bitmap strip, @Nullable Bitmap waffle, @Nullable String json, int type) {
        return engine.createPassFromImages(url, thumb, banner, list, plain, idrow, strip, waffle, json, type);
    }

    /**
     * Same as unregisterListener, so removing a listener that was never added has no effect.
     */
    public void removeStoreListener(PassWalletStoreListener listener) {
        unregisterListener(listener);
    }

    public void configure(boolean enable, boolean showIcon) {
        engine.setMediaWatch(enable, showIcon);
    }

    public void setSortOrder(SortOrder order) {
        engine.sortPasses(order);
    }

    public boolean isSorting() {
        return engine.savePassbook();
    }

    public void addUpdateListener(PassWalletBulkUpdateListener listener) {
        engine.addBulkListener(listener);
    }

    public void addImageListener(ImageCallback listener) {
        engine.addPassListener(listener);
    }

    public void updatePass(Pass pass, PassStoreCallbacks.PassLoadCallback callback) {
        engine.packPass(pass, callback);
    }

    public void attachContext(Context context) {
        // Skipped when createEngine produced null.
        if (engine != null)
            engine.initialiseFromSettings(context);
    }

    /**
     * Called from the field initializer of engine, so an override in a subclass runs before that
     * subclass's own fields are initialized.
     */
    public PassWalletSdk2 createEngine() {
        return new PassWalletSdk2();
    }

    /**
     * Goes through registerListener, so adding the same listener twice keeps a single entry.
     */
    public void addStoreListener(PassWalletStoreListener listener) {
        registerListener(listener);
    }

    public void broadcastPasses(ArrayList<String> passTypeIds, boolean broadcast, String packageName) {
        engine.broadcastAllPasses(passTypeIds, broadcast, packageName);
    }

    public SdkPass toSdkPass(Pass pass) {
        return engine.getOrCreateSdkPass(pass);
    }

    public void deletePass(Pass pass, boolean inactive) {
        engine.deletePass(pass, inactive);
    }

    public void deleteSdkPass(SdkPass pass) {
        engine.deleteAndBroadcastPass(pass);
    }

    public void registerListener(PassWalletListener listener) {
        // contains uses equals, so a listener equal to one already registered is not added again,
        // and the list never holds duplicates.
        synchronized (lock) {
            if (!listeners.contains(listener)) 
                listeners.add(listener);
        }
    }

    public void unregisterListener(PassWalletListener listener) {
        synchronized (lock) {
            // Does nothing when the listener is not registered.
            listeners.remove(listener);
        }
    }

    public boolean hasPassType(String idType) {
        return engine.isPassTypeAllowed(idType);
    }

    public boolean isStoreLoaded() {
        // The service treats true from engine.allTypesEnabled() as the store being loaded, and it
        // holds back pass intents until then.
        return engine.allTypesEnabled();
    }

    public void ensureReady() {
    }

    public int getPassCount() {
        return engine.getPassCount(1);
    }

    public void importPass(String passObject, PassWalletImportListener callback) {
        engine.importPass2(passObject, callback);
    }

    public void importPassUrl(String url, final PassWalletImportListener callback, int flags, boolean post) {
        // The engine always receives false as its final argument here, and callers cannot change
        // it.
        engine.importFromUri(url, callback, flags, post, false);
    }

    public void createPassWithImages(String indonesian, @Nullable Bitmap thumb, @Nullable Bitmap banner, int type, PassWalletImportListener callback) {
        engine.createPassFromJson(indonesian, thumb, banner, type, callback);
    }

    public void exportPass(String url, @Nullable Bitmap thumb, @Nullable Bitmap banner, @Nullable Bitmap list, @Nullable Bitmap plain, @Nullable Bitmap idrow, @Nullable Bitmap strip, @Nullable Bitmap waffle, @Nullable String json, int type, PassWalletImportListener callback) {
        engine.exportQtPass(url, thumb, banner, list, plain, idrow, strip, waffle, json, type, callback);
    }
}
