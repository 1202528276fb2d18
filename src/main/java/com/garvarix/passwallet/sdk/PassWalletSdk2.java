package com.garvarix.passwallet.sdk;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.garvarix.passwallet.common.PassImportRunnable;
import com.garvarix.passwallet.common.PassSection;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassStoreCallbacks;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Manifest;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.data.pass.model.generate.BasePass;
import com.garvarix.passwallet.data.pass.model.generate.CustomPass;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.platform.SdMediaReceiver;
import com.garvarix.passwallet.sdk.datatype.ImportResult;
import com.garvarix.passwallet.sdk.datatype.ImportStatus;
import com.garvarix.passwallet.sdk.datatype.PassLoadType;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.SortOrder;
import com.garvarix.passwallet.sdk.datatype.StoreState;
import com.garvarix.passwallet.sdk.listeners.ImportPreviewListener;
import com.garvarix.passwallet.sdk.provider.PassDataContentProvider;
import com.garvarix.passwallet.utils.JsonFileReader;
import com.garvarix.passwallet.widget.particular.ParticularPassWidget;

import com.google.gson.Gson;

import app.listener.PassUpdateProgressListener;

import app.canvas.AndroidBitmap;
import app.canvas.BackgroundTask;
import app.canvas.PassHelper;
import app.canvas.PassStore2;
import app.canvas.ZipExtractor;

import com.garvarix.passwallet.sdk.listeners.ImageCallback;
import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener;
import com.garvarix.passwallet.sdk.listeners.PassWalletBulkUpdateListener;
import apikey.ApiKeyRequest;
import http.RequestQueue;
import http.HttpResponse;
import http.RequestListener;
import logging.Logger;
import errors.ErrorLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import media.MediaWatcher;
import app.download.DownloadResult;
import app.text.LocalFile;
import hashing.ValueMatcher;
import files.BaseFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

/**
 * Internal SDK class for interfacing with the PassWalletSdk.
 *
 */
public class PassWalletSdk2 implements PassbookController.ControllerListener, PassStore.PassStoreInterface, PassUpdateProgressListener,
        SdMediaReceiver.MediaAvailabilityListener, RequestListener
{
    public static SdkConfig config;

    public boolean initialised;

    public SdMediaReceiver mediaReceiver = null;
    public boolean primaryMediaWatched = false;
    public boolean backupMediaWatched = false;

    public final Object listenerLock = new Object();
    public final ArrayList<PassWalletBulkUpdateListener> bulkListeners = new ArrayList<>();
    public final ArrayList<ImageCallback> passListeners = new ArrayList<>();
    public final HashMap<String, SdkPass> passCache = new HashMap<>();

    /**
     * Keyed by the id the controller returns for each import. Access is synchronized on the map
     * itself.
     */
    public final HashMap<Integer, PendingImport> pendingImports = new HashMap<>();

    /** Passes which have been deleted quietly noting the pass as a reference */
    public final ArrayList<Pass> quietlyDeletedPasses = new ArrayList<>();

    public ArrayList<SdkPass>[] passesByType = null;

    /** List of pass types that has been approved for the current key */
    public RavArrayList allowedPassTypes = new RavArrayList();

    public PassStore.PassStoreInterface storeListener = null;
    /**
     * Bits are the section ids whose store has loaded; they are set in onStoreStateChanged.
     */
    public int supportedTypesMask = 0;

    public int bundleImportCount = 0;

    public static class SdkConfig
    {
        public String apiKey;
        public int passWidth, passHeight;
        public String primaryLocation;
        public String backupLocation;

        public SdkConfig(String apiKey, int passWidth, int passHeight, String primaryLocation, String backupLocation)
        {
            this.apiKey = apiKey;
            this.passWidth = passWidth;
            this.passHeight = passHeight;
            this.primaryLocation = primaryLocation;
            this.backupLocation = backupLocation;
        }
    }

    //**********************************************************************************
    // PUBLIC STATIC METHODS ---------------------------------------------------
    //**********************************************************************************

    public static boolean isSdkInitialised()
    {
        return config != null;
    }

    /**
     * Stores the configuration used by a later reinitialise call.
     *
     * @param context           : the current instance of app Context.
     * @param apiKey            : the API key previously obtained from registration.
     * @param passWidth         : device width in pixels.
     * @param passHeight        : device height in pixels.
     * @param primaryLocation   : storage location on device which is the primary location
     *                          for passbook storage (typically on bulk storage if available).
     * @param backupLocation    : the storage location on device which is the backup location
     *                          (for when primary is removed).
     */
    public static void configure(final Context context, final String apiKey, final int passWidth, final int passHeight,
                                 final String primaryLocation, final String backupLocation) {

        // new Handler() binds to the looper of the calling thread, which must have one.
        // ensureMainHandler later keeps this handler instead of a main-looper one.
        AppContext.setContext(context.getApplicationContext());
        BackgroundTask.setHandler(new Handler());
        // Only the config is stored here. isSdkInitialised reports true from now on even though
        // initialise has not run.
        config = new SdkConfig(apiKey, passWidth, passHeight, primaryLocation, backupLocation);
    }

    /**
     * Maps a subsystem error to an import result.
     *
     * @param result : Error result
     */
    public final ImportResult toImportError(final DownloadResult result) {

        ImportResult error;

        if (result != null) {
            // Domain 1 is network, 0 is file and 2 is location, and the code is kept in every
            // result. Unlisted network codes become ERR_HTTP and unlisted file codes ERR_GENERAL.
            // A null result gives ERR_GENERAL with code 0.
            switch (result.getDomain()) {
                // Network domain.
                case 1:
                    switch (result.getCode()) {
                        case -1:
                            error = new ImportResult(ImportStatus.ERR_NO_NETWORK, result.getCode());
                            break;

                        case -2:
                            error = new ImportResult(ImportStatus.ERR_CONNECTION_LOST, result.getCode());
                            break;

                        case -3:
                            error = new ImportResult(ImportStatus.ERR_BAD_URL, result.getCode());
                            break;

                        case -5:
                        case -4:
                            error = new ImportResult(ImportStatus.ERR_INVALID_STREAM, result.getCode());
                            break;

                        case -6:
                            error = new ImportResult(ImportStatus.ERR_URL_NOT_AVAILABLE, result.getCode());
                            break;

                        default:
                            error = new ImportResult(ImportStatus.ERR_HTTP, result.getCode());
                            break;

                    }
                    break;

                // File domain.
                case 0:
                    switch (result.getCode()) {
                        case -5:
                            error = new ImportResult(ImportStatus.ERR_PASS_OPEN_FAILED, result.getCode());
                            break;

                        case -2:
                            error = new ImportResult(ImportStatus.ERR_CORRUPT_PASS, result.getCode());
                            break;

                        case -7:
                            error = new ImportResult(ImportStatus.ERR_OUT_OF_STORAGE, result.getCode());
                            break;

                        case -6:
                        case -4:
                        case -3:
                        case -1:
                            error = new ImportResult(ImportStatus.ERR_INVALID_PASS, result.getCode());
                            break;

                        default:
                            error = new ImportResult(ImportStatus.ERR_GENERAL, result.getCode());
                            break;
                    }
                    break;

                case 2:
                    ErrorLog.log("PassWalletSdk", "RavError.DOMAIN_LOCATION error \n" + result.toString());
                    error = new ImportResult(ImportStatus.ERR_GENERAL, result.getCode());
                    break;

                default:
                    ErrorLog.log("PassWalletSdk", "Unknown domain error \n" + result.toString());
                    error = new ImportResult(ImportStatus.ERR_GENERAL, result.getCode());
                    break;
            }
        } else {
            ErrorLog.log("PassWalletSdk", "Error is null");
            error = new ImportResult(ImportStatus.ERR_GENERAL, 0);
        }


        return error;
    }


    public static void notifyNewPass(final PassWalletImportListener listener, final Pass pass) {
        listener.onPassLoaded(new SdkPass(pass), PassLoadType.NEW);
    }

    public static void notifySamePass(final PassWalletImportListener listener, final Pass pass) {
        listener.onPassLoaded(new SdkPass(pass), PassLoadType.SAME);
    }

    public final void putPendingImport(final int pId, final PassWalletImportListener listener, final boolean broadcast) {
        synchronized (pendingImports) {
            // A second import with the same id replaces the earlier entry. Entries are removed
            // only by onPassLoaded and onPassError.
            pendingImports.put(pId, new PendingImport(listener, broadcast));
        }
    }

    public StoreState toStoreState(final int state) {
        // Unlisted codes, including 0, stay UNINIT.
        StoreState storeState = StoreState.UNINIT;

        switch (state) {
            case 3:
                storeState = StoreState.LOADING;
                break;
            case 4:
                storeState = StoreState.LOADED;
                break;
            case 1:
                storeState = StoreState.RECOVERING;
                break;
            case 2:
                storeState = StoreState.RECOVERED;
                break;
        }

        return storeState;
    }

    public boolean savePassbook() {
        return PassbookController.getInstance().isLoadingAllowed(true);
    }

    //**********************************************************************************
    // ENUM METHODS ------------------------------------------------------------
    //**********************************************************************************

    /**
     * Translates controller PASS_ result codes to a value from the PassState enum.
     *
     * @param state   : the integer state to translate, from the Controller class result codes
     *                starting with PASS_.
     */
    @SuppressWarnings("WeakerAccess")
    public PassState toPassState(final int state) {
        switch (state) {
            // Codes 1 and 5 both mean DELETED.
            case 0:
                return PassState.ADDED;

            case 1:
            case 5:
                return PassState.DELETED;

            case 2:
                return PassState.UPDATED;

            case 3:
                return PassState.LOADED;

            default: return PassState.UNDEFINED;
        }
    }

    //**********************************************************************************
    // CONSTRUCTOR -------------------------------------------------------------
    //**********************************************************************************

    /**
     * Constructor
     */
    public PassWalletSdk2() {
        super();

        initialised = false;

        final PassSection[] sections = PassHelper.getSections();
        // One list per section, in getSections order. indexOfType positions index this array, and
        // each list is also its own lock.
        passesByType = new ArrayList[sections.length];
        for (int i = 0; i < sections.length; ++i) {
            passesByType[i] = new ArrayList<>();
        }
    }

    /**
     * Utility method for checking initialisation given values.
     */
    public void checkInitParams(final Context hostContext, final String apiKey, final int passWidth, final int passHeight,
                                final String primary, final String backup) {

        // Each failing check overwrites errorReason, so only the last failure is reported. apiKey
        // is not checked.
        String errorReason = null;

        if (hostContext == null) {
            errorReason = "SDK initialise checks failed - invalid context " + hostContext;
        }
        if (passWidth <= 0 || passHeight <= 0) {
            errorReason = "SDK initialise checks failed - invalid pass dimensions (" + passWidth + "," + passHeight + ")";
        }
        if (primary == null || primary.length() == 0) {
            errorReason = "SDK initialise checks failed - invalid primary location (" + primary + ")";
        }

        if (errorReason != null) {
            ErrorLog.log("PassWalletSdk", errorReason);
            throw(new IllegalArgumentException(errorReason));
        }

        // Problems with the backup location only log warnings; initialisation continues.
        if (backup != null) {
            if (backup.startsWith("/data/data") && primary.startsWith("/data/data")) {
                Log.w("PassWalletSdk", "PassWalletSdk.initialise(..) - Expects the primary and backup locations to be different storage devices (backup on internal, primary on bulk storage).");
            } else if (!backup.startsWith("/data/data") && primary.startsWith("/data/data")) {
                Log.w("PassWalletSdk", "PassWalletSdk.initialise(..) - Expects the backup location on internal storage and primary location on bulk storage).");
            } else if (!backup.startsWith("/data/data")) {
                Log.w("PassWalletSdk", "PassWalletSdk.initialise(..) - Expects the backup location to be on device's internal storage.");
            }
        }
    }

    /**
     * Loads passes from the controller into local data structures, and returns them.
     *
     * @param type        : type code to use for loading passes.
     * @param forceReload : flag; if set the cached list for the type is reloaded from the store.
     */
    public ArrayList<SdkPass> loadPassesForType(final int type, final boolean forceReload) {

        final PassSection[] sections = PassHelper.getSections();


        for (int pos = 0; pos < sections.length; ++pos) {
            PassSection section = sections[pos];
            if (section.getId() == type) {
                ArrayList<SdkPass> list;

                // Get the store.

                final PassStore2 store = PassbookController.getInstance().getStoreByType(section.getId());

                // If it's null, return an empty list.

                if (store == null) {
                    // A missing store yields a fresh empty list, and the cached list for the type
                    // keeps whatever it held.
                    list = new ArrayList<>();
                } else if (forceReload) {
                    // Reload the cached list for this type.

                    synchronized (passesByType[pos]) {
                        // The cached list is rebuilt in store order while its lock is held;
                        // getPassAt and getPassCount take the same lock.
                        passesByType[pos].clear();

                        RavArrayListSerializable passList = store.getPasses();

                        for (int k = 0; k < passList.count(); ++k) {
                            final Pass pass = (Pass) passList.get(k);
                            passesByType[pos].add(getOrCreateSdkPass(pass));
                        }
                        // The shared cached list itself is returned, so the filtering below also
                        // prunes it. After a forced reload the cache holds only passes of approved
                        // types.
                        list = passesByType[pos];
                    }
                } else {
                    // Cloned so the loop below never works on the store's own list. This path
                    // leaves passesByType untouched.
                    final ArrayList<Pass> listRef = (ArrayList<Pass>) store.getPasses().clone();
                    list = new ArrayList<>();
                    for (int k = 0; k < listRef.size(); ++k) {
                        list.add(getOrCreateSdkPass(listRef.get(k)));
                    }
                    listRef.clear();
                }
                // Remove the ones whose pass type is not approved.

                for (int k = list.size() - 1; k >= 0; --k) {
                    // Walking backwards lets remove(k) run without skipping the element that
                    // slides into place.
                    SdkPass item = list.get(k);

                    if (item == null) {
                        list.remove(k);
                    } else if (!isPassTypeAllowed(item.getPassTypeId())) {
                        list.remove(k);
                    }
                }
                return list;
            }
        }

        // A type that matches no section gives an empty list.
        return new ArrayList<>();
    }

    /**
     * Utility methods for getting passes grouped by their type.
     *
     * @param type    : the type for which pass list is needed.
     */
    @SuppressWarnings("WeakerAccess")
    public ArrayList<SdkPass> listPasses(final int type) {
        return loadPassesForType(type, false);
    }

    @SuppressWarnings("WeakerAccess")
    public void requestApiKey() {

        final AltSettings settings = AltSettings.getInstance();

        // Load saved list of passes approved by PassWallet

        synchronized (allowedPassTypes) {
            // The saved list takes effect at once, so type checks work before the server replies.
            // storeApiKeyTypes replaces it when the request succeeds.
            allowedPassTypes = settings.getPassTypes();
        }

        // Perform the request to the back-end to update the list

        final ApiKeyRequest req = new ApiKeyRequest(this);
        RequestQueue.getInstance().add(req);
    }

    /**
     * Keyed by passKey, so one SdkPass instance exists per type identifier and serial number. An
     * existing wrapper is kept and only its Pass is swapped when the content differs. That keeps
     * indexOf and contains working on the same object and lets holders of the wrapper see updates.
     * A null pass returns null and touches nothing.
     */
    public SdkPass getOrCreateSdkPass(final Pass p) {

        SdkPass pass = null;

        if (p != null) {
            pass = passCache.get(passKey(p));

            if (pass == null) {
                pass = new SdkPass(p);
                passCache.put(passKey(p), pass);
            } else {
                if (pass.getPass().isSameContent(p)) {
                    // Ignore.
                } else {
                    pass.setPass(p);
                }
            }
        }

        return pass;
    }

    public void deletePass(final Pass pass, final boolean broadcast) {
        // Retrieve the store for access.
        final PassStore store = PassStore.getStoreForPass(pass);

        if (store != null) {

            // If it wasn't flagged to broadcast, add the pass to a quiet list to be handled silently.

            if (!broadcast) {
                // Queued before removePass, so the entry is already present when the change
                // callback for this removal reaches onPassChanged. A pass with no store is neither
                // queued nor removed.
                quietlyDeletedPasses.add(pass);
            }

            store.removePass(pass);
        }
    }

    /**
     * Deletes a pass and broadcasts the deletion.
     *
     * @param sdkPass ref to the SdkPass that wraps the Pass structure we've loaded.
     */
    @SuppressWarnings("unused")
    public void deleteAndBroadcastPass(final SdkPass sdkPass) {
        deleteSdkPass(sdkPass, true);
    }

    /**
     * Deletes a pass, broadcasting the deletion only if requested.
     *
     * @param sdkPass ref to the SdkPass that wraps the Pass structure we've loaded.
     * @param broadcast flag set to true if the deletion should be broadcast.
     */
    public void deleteSdkPass(final SdkPass sdkPass, final boolean broadcast) {
        deletePass(lookupPass(sdkPass), broadcast);
    }

    public final void packPasses(List<String> filePaths, String newFileName, PassStoreCallbacks.PassLoadCallback callback){
        ZipExtractor zipExtractor = new ZipExtractor();
        zipExtractor.zipFiles(filePaths, newFileName, callback);
    }

    public synchronized void reinitialise()
    {
        // synchronized, so two threads cannot both see initialised false and initialise twice.
        // Does nothing unless configure has run.
        if (!initialised && config != null) {
            Context context = AppContext.getContext();
            SdkConfig config = PassWalletSdk2.config;
            initialise(context, config.apiKey, config.passWidth, config.passHeight, config.primaryLocation, config.backupLocation);
        }
    }

    public String getDisplayName(@NonNull Context context, @NonNull Uri uri) {
        final String scheme = uri.getScheme();
        if (scheme == null || !scheme.equals("content")) {
            throw new RuntimeException("Only scheme content:// is accepted");
        }

        String name = null;

        final String[] projection = {
                "_data",
                "_display_name",
                "_size"};
        final Cursor cursor =
                context.getContentResolver().query(uri, projection, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                int index;

                index = cursor.getColumnIndex("_display_name");
                if (index != -1) {
                    name = cursor.getString(index);
                }

                if (index == -1 || name == null) {
                    index = cursor.getColumnIndex("_data");
                    if (index != -1) {
                        name = cursor.getString(index);

                    }
                }
            }
        } finally {
            // The cursor is closed on every path, including when a column read throws.
            if (cursor != null) {
                cursor.close();
            }
        }

        name = name == null ? uri.getLastPathSegment() : name;

        return name;
    }

    public final String computeFileHash(String filePath){
        File file;
        InputStream in = null;
        String md5str = null;

        file = new File(filePath);

        // A missing file returns null. Optional images that were never written reach the manifest
        // as null hashes this way.
        if (file.exists()) {
            try {
                in = new BufferedInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            // The length is cast to int, so it is exact only for files under 2 GiB.
            int fileLength = (int) file.length();

            md5str = ValueMatcher.computeHash(in, fileLength);

            try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Left-pad the hash with zeros to 40 characters.
            if (md5str.length() < 40) {
                StringBuilder filler = new StringBuilder();
                for (int i = 0; i < 40 - md5str.length(); ++i) {
                    filler.append("0");
                }
                // Shorter hashes are left-padded with '0' to 40 characters; a 32-character result
                // gets 8 zeros in front. Longer results are kept as they are.
                md5str = filler + md5str;
            }
        }
        return md5str;
    }

    //**********************************************************************************
    // ACCESSOR METHODS --------------------------------------------------------
    //**********************************************************************************


    /**
     * Returns the SdkPass at the given position in the array.
     *
     * @param pos   : position in the array.
     * @param type  : code for the section type to get passes from
     */
    @SuppressWarnings("WeakerAccess")
    public SdkPass getPassAt(final int pos, final int type) {

        final int idx;

        SdkPass pass = null;
        if ((idx = indexOfType(type)) != -1) {

            // Synchronise whilst accessing the array list.

            synchronized(passesByType[idx]) {
                // An out-of-range position or an unknown type gives null.
                if (pos >= 0 && pos < (passesByType[idx]).size()) {
                    pass = (passesByType[idx]).get(pos);
                }
            }
        }
        return pass;
    }

    /**
     * Returns the number of passes of the specified type in the internal array.
     *
     * @param type   : section code for which to count passes.
     */
    public int getPassCount(final int type) {

        int result = 0;

        final int idx = indexOfType(type);

        // An unknown type counts as 0.
        if (idx == -1) {
            // NO OP.
        } else {
            synchronized (passesByType[idx]) {
                result = (passesByType[idx]).size();
            }
        }

        return result;
    }

    //**********************************************************************************
    // IMPORT METHODS ----------------------------------------------------------
    //**********************************************************************************

    /**
     * Imports every pass contained in a bundle of passes.
     *
     * @param uri : uri to the .pkpasses file.
     * @param callback : callback instance.
     */
    public final void importBundle(final Uri uri, final PassWalletImportListener callback) {

        InputStream is = null;

        try {

            long time = System.currentTimeMillis();

            // The millisecond timestamp names both the working folder and the zip inside it, which
            // keeps each bundle's files apart.
            final String filesPath = PassbookController.getInstance().getTempFolderPath() + time + "/";
            final String filePathNameZip = filesPath + time + ".zip";


            LocalFile file = new LocalFile(filesPath);
            if (!file.exists()) {
                file.makeDirs();
            }

            // Open a new input stream to the URI we've been given to consume this operation.
            is = AppContext.getContext().getContentResolver().openInputStream(uri);
            LocalFile zipFile = new LocalFile(filePathNameZip);
            zipFile.writeStream(is);
            zipFile.release();

            ZipExtractor zipExtractor = new ZipExtractor();
            zipExtractor.extract(filePathNameZip, filesPath);

            // delete the zip file
            zipFile.deleteFile();

            // The zip was deleted above, so listing the folder sees only extracted entries. Any
            // name containing ".pkpass" is taken, and each one is imported with broadcast on,
            // flags 0 and no forced update.
            LocalFile[] listOfFiles = file.listFiles();
            final ArrayList<LocalFile> bundleFiles = new ArrayList<>();

            for (LocalFile item : listOfFiles) {
                if(item.getName().contains(".pkpass")) {
                    bundleFiles.add(item);
                }
            }

            // Only successful loads are counted and onError is ignored. The bundle callback
            // therefore fires once, with the last loaded pass and type BUNDLE, and only when every
            // file in the bundle has loaded. An empty bundle never calls back.
            bundleImportCount = 0;
            for(LocalFile passFile: bundleFiles) {
                importPass2(passFile.getAbsolutePath2(), new PassWalletImportListener () {
                    @Override
                    public void onProgress(int percent) {}

                    @Override
                    public void onError(ImportResult error) {}

                    @Override
                    public void onPassLoaded(SdkPass pass, PassLoadType passLoadType) {
                        bundleImportCount ++;
                        if (bundleImportCount == bundleFiles.size()) {
                            callback.onPassLoaded(pass, PassLoadType.BUNDLE);
                        }
                    }
                });
            }

            file.release();

        } catch (IOException e) {
            // IO failures are only printed; the callback is not told.
            e.printStackTrace();
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Called from importPass on encountering a content URI.
     *
     * @param uri : Resource to load pass from.
     * @param listener : listener for import callbacks.
     * @param flags : flags to affect import method.
     * @param broadcast : flag set to true if the pass should broadcast.
     * @param forceUpdate : if set overrides any existing passes based on matching identifiers.
     */
    public final void importFromContentUri(final Uri uri, final PassWalletImportListener listener, final int flags, final boolean broadcast, final boolean forceUpdate) {

        // A display name ending in ".pkpasses" is a bundle and goes through importBundle, which
        // ignores flags, broadcast and forceUpdate.
        if (getDisplayName(AppContext.getContext().getApplicationContext(), uri).endsWith(".pkpasses")) {
            importBundle(uri, listener);
            return;
        }
        InputStream is;

        try {
            // Get the application context to open a pipeline to the reference of the URI provided.

            is = AppContext.getContext().getContentResolver().openInputStream(uri);

            // When the resolver returns no stream, nothing is queued and the listener is never
            // called.
            if (is != null) {
                final int pImport = PassbookController.getInstance().importPassStream(is, flags, forceUpdate);
                putPendingImport(pImport, listener, broadcast);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            final String stringUri = e.toString().trim();

            // Fall back to importing the storage path named in the exception as a file.

            if (stringUri.contains("/storage/") && stringUri.endsWith(".pkpass")) {
                int position = stringUri.indexOf("/storage/");
                String uri1 = stringUri.substring(position, stringUri.length());

                if (!uri1.startsWith("file://")) {
                    uri1 = "file://" + uri1;
                }
                importPass2(uri1, listener);
            } else {
                ErrorLog.logException("Import from ContentProvider failed", e, "PassWalletSdk");
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules a download or open operation to be performed for the given pass.  If the pass is already available and the callback is non-null then it
     * will be notified for SAME or NEW respectively.
     *
     * @param passUrl           : url to load pass from.
     * @param importCallback    : callback to be called upon completion / error.
     */
    @SuppressWarnings({"WeakerAccess", "JavaDoc"})
    public void importPass2(String passUrl, final PassWalletImportListener importCallback) {
        // Shorthand for importFromUri with flags 0, broadcast on and no forced update.
        importFromUri(passUrl, importCallback, 0, true, false);
    }

    /**
     * Schedules a download or open operation to be performed for the given pass URL.  If the pass is already available and the callback is non-null then it
     * will be notified for SAME or NEW respectively.
     *
     * @param passUrl           : url to load pass from; this can be either a file path or `http` url
     * @param importCallback    : callback to be called upon completion / error.
     * @param flags             : operation flags.
     * @param broadcast         : flag set to true if the pass should broadcast.
     * @param forceUpdate       : flag set to true to force an update if the pass exists with matching identifiers.
     */
    @SuppressWarnings("WeakerAccess")
    public void importFromUri(String passUrl, final PassWalletImportListener importCallback, final int flags, final boolean broadcast, final boolean forceUpdate) {

        int pImport = 0;

        // Null or empty input reports ERR_BAD_URL straight away.
        if (passUrl != null && passUrl.length() != 0) {

            Uri uri = Uri.parse(passUrl);

            // If we don't have a URI here, retry but add file scheme.

            if (uri == null) {
                passUrl = "file" + passUrl;
                uri = Uri.parse(passUrl);
            }

            if (uri == null) {
                if (importCallback != null) {
                    importCallback.onError(new ImportResult(ImportStatus.ERR_BAD_URL, 0));
                }

                return;
            }

            // Scheme matching is case-insensitive, and a missing scheme means file.
            String scheme = uri.getScheme();

            // If no scheme is specified, default to a file.

            if (scheme == null) {
                scheme = "file";
            }

            // Lower case for consideration before switch.

            scheme = scheme.toLowerCase();

            switch (scheme) {

                case "content":
                    importFromContentUri(uri, importCallback, flags, broadcast, forceUpdate);
                    break;

                case "file":
                    // The original string, not the parsed Uri, goes to the controller.
                    pImport = PassbookController.getInstance().openPassFileWithFlag(passUrl, flags, forceUpdate);
                    // The returned id is the key that later onProgress, onPassLoaded,
                    // onPassRendered and onPassError calls use to find this listener.
                    putPendingImport(pImport, importCallback, broadcast);
                    break;

                case "http":
                case "https":
                    pImport = PassbookController.getInstance().requestPassDownload(passUrl, flags, forceUpdate);
                    putPendingImport(pImport, importCallback, broadcast);
                    break;

                // An unknown scheme is only logged; the listener gets no callback.
                default:
                    // Log and ignore an unrecognised URI scheme.
                    ErrorLog.log("PassWalletSdk", "importPass(" + passUrl + ") has unrecognised scheme of '" + scheme + "'");
                    break;
            }
        } else {
            if (importCallback != null) {
                importCallback.onError(new ImportResult(ImportStatus.ERR_BAD_URL, 0));
            }
        }
    }


    public void createPassFromJson(String jsonString, @Nullable Bitmap frontBitmap, @Nullable Bitmap backBitmap,
                                   int createType, final PassWalletImportListener importCallback) {
        try {
            JSONObject jsonObject = JsonFileReader.readJson(jsonString);

            if (jsonObject != null) {
                Pass pass = new Pass(jsonObject, true);

                Pass passByIdentifiers = PassStore.findPassByIdentifiersInAllStores(pass.getSerialNumber(), pass.getPassTypeIdentifier());

                if (passByIdentifiers != null) {
                    // An existing pass with the same serial number and type identifier is reported
                    // as SAME, and nothing is written. Callbacks are posted to the BackgroundTask
                    // handler, so the listener runs on that handler's thread.
                    BackgroundTask.postToHandler(() -> notifySamePass(importCallback, passByIdentifiers));
                    return;
                }

                LocalFile importFolder = PassbookController.getInstance().acquireImportFolder(false);
                pass.setFolderPath(importFolder.getParentPath());
                pass.setDateImported(System.currentTimeMillis());
                pass.createType = createType;
                pass.setPushEnabled(false);
                pass.setPushSupported(false);
                // The folder path was taken before release and is used afterwards to write
                // pass.json.
                importFolder.release();

                LocalFile passJson = new LocalFile(importFolder.getParentPath() + "pass.json");
                passJson.writeText(jsonString);

                // Front and back images are written only as a pair; one alone is dropped.
                if (frontBitmap != null && backBitmap != null) {
                    new AndroidBitmap(frontBitmap).compressTo(2, 100, pass.getFrontBitmapPath());
                    new AndroidBitmap(backBitmap).compressTo(2, 100, pass.getBackBitmapPath());
                }

                int screenWidth = Settings.getInstance().getScreenWidth();
                int screenHeight = Settings.getInstance().getScreenHeight();

                // Rendered before the pass is added to the store.
                new PassImportRunnable(null).renderCoupon(pass, screenWidth, screenHeight);

                PassStore store = PassStore.getStore(1);
                store.addPass(pass);

                BackgroundTask.postToHandler(() -> notifyNewPass(importCallback, pass));
            }
        } catch (IOException | JSONException e) {
            // Read or parse failures are only printed; the listener is not told.
            e.printStackTrace();
        }
    }

    public void exportQtPass(String jsonString, @Nullable Bitmap frontBitmap, @Nullable Bitmap backBitmap,
                             @Nullable Bitmap iconBitmap, @Nullable Bitmap logoBitmap, @Nullable Bitmap logo2xBitmap,
                             @Nullable Bitmap stripBitmap, @Nullable Bitmap strip2xBitmap, @Nullable String folderPath,
                             int createType, final PassWalletImportListener importCallback) {
        try {
            JSONObject jsonObject = JsonFileReader.readJson(jsonString);

            if (jsonObject != null) {
                Pass pass = createPassFromImages(jsonString, frontBitmap, backBitmap, iconBitmap, logoBitmap, logo2xBitmap,
                        stripBitmap, strip2xBitmap, folderPath, createType);

                List<String> files = new ArrayList<>();
                if (pass != null) {
                    files.add(pass.getManifestPath());
                }
                files.add(pass.getPassJsonPath());
                files.add(pass.getIconPath());
                if (pass.getLogoImagePath(false) != null) {
                    files.add(pass.getLogoImagePath(false));
                }
                if (pass.getStripImagePath(false) != null) {
                    files.add(pass.getStripImagePath(false));
                }
                if (pass.getBackBitmapPath() != null) {
                    files.add(pass.getBackBitmapPath());
                }
                if (pass.getFrontBitmapPath() != null) {
                    files.add(pass.getFrontBitmapPath());
                }

                LocalFile tmpFolder = PassbookController.getInstance().acquireStoreImportFolder(false);

                PassStoreCallbacks.PassLoadCallback callback = new PassStoreCallbacks.PassLoadCallback() {
                    // The error argument is not examined. The temporary pass folder is deleted and
                    // the packed ".qtpass", named after the organisation, is imported in every
                    // case.
                    @Override public void onLoaded(final String pName, final DownloadResult error) {
                        BaseFile.delete(pass.getPassFolderPath());
                        importPass2(tmpFolder.getParentPath() + pass.getOrganizationName() + ".qtpass", importCallback);
                    }

                };

                packPasses(files, tmpFolder.getParentPath() + pass.getOrganizationName() + ".qtpass", callback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public int indexOfPass(final SdkPass pass, final int type) {
        // Precondition: type must match a section, since the index is used without testing for -1.
        int idx = indexOfType(type);
        synchronized(passesByType[idx]) {
            return(passesByType[idx]).indexOf(pass);
        }
    }

    //**********************************************************************************
    // INITIALIZATION METHODS --------------------------------------------------------
    //**********************************************************************************

    /**
     * Sets up the SDK (initialisation based on provided values).
     *
     * @param context           : the context associated with the current activity (used to derive file paths).
     * @param apiKey            : API key issued by PassWallet.
     * @param deviceWidth       : device width in pixels.
     * @param deviceHeight      : device height in pixels.
     * @param primaryStore      : the storage location on the device to be used as the primary location.
     * @param backupLocation    : the storage location on the device to be used as the backup location.
     */
    public void initialise(final Context context, final String apiKey, final int deviceWidth, final int deviceHeight, final String primaryStore, final String backupLocation) {


        // Throws an IllegalArgumentException if the parameters are invalid.
        checkInitParams(context, apiKey, deviceWidth, deviceHeight, primaryStore, backupLocation);

        // Set the context used to derive file paths and what not.
        AppContext.setContext(context.getApplicationContext());


        // Commit values to settings.

        AltSettings settings = AltSettings.getInstance();
        // checkInitParams above throws before any setting or listener is touched. Settings are
        // committed before requestApiKey, which reads the saved pass types from the same settings.
        settings.setApiKey(apiKey);
        settings.setPassSize(deviceWidth, deviceHeight);
        settings.setLocations(primaryStore, backupLocation);

        requestApiKey();

        // Ensure we have a handler for background tasks.
        ensureMainHandler(new Handler(Looper.getMainLooper()));

        // Set the storage paths and watch for media changes (insertions and removals).
        setStoragePaths(primaryStore, backupLocation);

        // Set a reference to the current instance of the passbook controller we can use to call public methods.

        final PassbookController instance = PassbookController.getInstance();

        // Set the dimensions.
        setPassbookDimensions(deviceWidth, deviceHeight);


        // Listeners go on after storage and dimensions are set, and initialised is set last. An
        // exception before this point leaves initialised false, so reinitialise can try again.
        instance.addListener(this);
        instance.addStoreListener(this);

        // Add a listener to the static State Holder (passbook controller) to monitor for progress;

        instance.getStateHolder().addListener(this);

        // Initialisation flagged as complete.
        this.initialised = true;
    }

    public void initialiseFromSettings(final Context hostContext) {
        // Set the context used to derive file paths and what not.
        AppContext.setContext(hostContext.getApplicationContext());


        // Read the values stored in settings.
        AltSettings settings = AltSettings.getInstance();

        String apiKey = settings.getApiKey();
        int passWidth = settings.getPassWidth();
        int passHeight = settings.getPassHeight();
        String primaryStore = settings.getLocationPrimary();
        String backupStore = settings.getLocationBackup();

        // If the stored values fail checkInitParams, this throws and the log line below is not
        // written.
        initialise(hostContext, apiKey, passWidth, passHeight, primaryStore, backupStore);

        ErrorLog.log("PassWalletSdk", "Initialised OK from settings");
    }

    //**********************************************************************************
    // INTERFACE IMPLEMENTATION ------------------------------------------------
    //**********************************************************************************

    /**
     * Callback for bulk import progress; forwards it to the bulk listeners.
     *
     * @param dataRead  : amount of data read.
     * @param total     : total amount of data to read.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public void onProgressUpdate(final int dataRead, final int total) {
        synchronized(bulkListeners) {
            for (int k = 0; k < bulkListeners.size(); ++k) {
                bulkListeners.get(k).onProgressUpdate(dataRead, total);
            }
        }
    }

    /**
     * Callback interface called when loading is complete (failed loads do not raise this event).
     *
     * @param pass      : the pass that was loaded.
     * @param type      : type of load (if the pass is new/updated, etc).
     * @param pId       : the PID of the requester (used to find the listener who made the original request).
     */
    @Override
    public void onPassLoaded(final Pass pass, final int type, final int pId) {

        // Runs before the listener lookup, so the cache holds the newest content even when nobody
        // is waiting on this pId.
        SdkPass sdkPass = getOrCreateSdkPass(pass);

        // A pass whose type identifier is not approved still reaches the cache above, but the
        // requester gets ERR_PASS_TYPE_IDENTIFIER_NOT_SUPPORTED instead of the pass.
        final PassWalletImportListener listener = getPendingListener(pId);
        if (listener != null) {
            // Check for allowed types before notifying the listener.

            if (isPassTypeAllowed(pass.getPassTypeIdentifier())) {
                Logger.d("PassWalletSdk", "passbookLoadComplete for pass " + pass.getFirstTitle() + " notifying as supported type");

                listener.onPassLoaded(sdkPass, toPassLoadType(type));
            } else {
                Logger.d("PassWalletSdk", "passbookLoadComplete for pass " + pass.getFirstTitle() + " BUT NOT NOTIFYING AS " + pass.getPassTypeIdentifier() + " not allowed");


                listener.onError(new ImportResult(ImportStatus.ERR_PASS_TYPE_IDENTIFIER_NOT_SUPPORTED, 0));
            }
        }

        // Both flags must be read before the entry is removed below. Afterwards isBroadcastEnabled
        // would report true and hasPendingImport false for every pId. A load with no pending
        // entry, such as one the controller started itself, therefore broadcasts.
        final boolean fBroadcastPass = isBroadcastEnabled(pId);
        final boolean fPendingTest = hasPendingImport(pId);

        // Remove from the list of pending imports.

        removePendingImport(pId);

        if (fBroadcastPass) {
            switch(type) {

                // Code 1 is reported to the listener as NEW. No state broadcast goes out for it
                // here, and the update-needed flag is cleared only when the load answered a
                // request made through this class.
                case 1: {
                    if (fPendingTest) {
                        pass.clearUpdateNeeded();
                        pass.getPassUrl();
                    }
                    break;
                }

                // Codes 2 and 4 broadcast UPDATED. Code 5 is also reported to the listener as
                // UPDATED, but it falls to the default and is not broadcast.
                case 2:
                case 4: {

                    // Broadcast the resulting state change.

                    broadcastStateChange(sdkPass, PassState.UPDATED);
                    break;
                }

                default:
                    // no op
                    break;
            }
        } else {
            Logger.d("PassWalletSdk", "NOT Broadcasting for " + pass.getFirstTitle() + " as was flagged to not broadcast in import request");
        }
    }

    /**
     * Accessor for the initialised flag.
     */
    @SuppressWarnings("WeakerAccess")
    public boolean isInitialised() {
        return initialised;
    }

    /**
     * Check how the primary and backup storage devices are performing (removed / etc).
     *
     * @param event : the event that occurred on the media.
     * @param devicePath : the absolute file path to the device.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    public void onMediaEvent(final MediaEvent event, final String devicePath) {
        final String baseDir = PassHelper.getBaseDir();

        if (event == MediaEvent.MediaEjected) {

            // Check for the primary path being ejected;
            // if set to watch the primary and receiving an ejection of same; stop.

            if (primaryMediaWatched && baseDir.startsWith(devicePath)) {
                // The base folder counts as being on the device when its path starts with
                // devicePath.
                MediaWatcher.stop();
            }
        } else if (event == MediaEvent.MediaMounted) {

            // Only start if the primary device was mounted while running from secondary storage.

            if (backupMediaWatched &&
                    PassHelper.getPrimaryPath().startsWith(devicePath) &&
                    PassHelper.getSecondaryPath().compareTo(baseDir) == 0) {
                // Restarts only while the base folder is exactly the secondary path and the
                // mounted device holds the primary path.
                MediaWatcher.start();
            }

        } else if (event == MediaEvent.MediaUnavailable) {
            if (primaryMediaWatched && baseDir.startsWith(devicePath)) {
                MediaWatcher.start();
            }
        }
    }

    /**
     * Utility method for checking for an existing PendingImport.
     *
     * @param pId : PID of the import request that was previously created.
     */
    @SuppressWarnings("JavaDoc")
    public final boolean hasPendingImport(final int pId) {
        synchronized(pendingImports) {
            return pendingImports.get(pId) != null;
        }
    }

    public boolean allTypesEnabled()
    {
        // True only once every section's store has reached state 4; with no sections it is true.
        boolean enabled = true;
        for (final PassSection section : PassHelper.getSections())
        {
            enabled &= isTypeEnabled(section.getId());
        }

        return enabled;
    }

    /**
     * Event raised when an API call is finished.
     * @param response
     */
    @Override
    public void onRequestFinished(HttpResponse response) {
        Logger.d("PassWalletSdk", "httpRequestFinished");

        if (response instanceof ApiKeyRequest) {
            final ApiKeyRequest req = (ApiKeyRequest) response;

            if (req.isSuccessful()) {
                storeApiKeyTypes(req.getPassTypes());
            } else {
                Logger.d("PassWalletSdk", "httpRequestFinished for API KEY request, but parse failed");
            }
        }
    }

    @SuppressWarnings("WeakerAccess")
    public boolean isTypeEnabled(final int code) {
        // A code of 0 is never enabled. A code with several bits counts as enabled if any one of
        // them has loaded.
        return (code & supportedTypesMask) != 0;
    }

    /**
     * Callback for store state changes; reloads the passes of the type once its store has loaded.
     *
     * @param state : the progress state code from the store.
     */
    @Override
    public void onStoreStateChanged(final int type, final int state) {
        // State 4 is the code toStoreState maps to LOADED. The cache is reloaded before the type's
        // bit is set, so by the time isTypeEnabled reports the type, its cached list has been
        // rebuilt.
        if (state == 4) {
            loadPassesForType(type, true);
            // Section ids are used as bit flags here. Bits are only ever added, never cleared.
            supportedTypesMask |= type;
        }

        // Forward to the store listener, if any.

        PassStore.PassStoreInterface storeListener = this.storeListener;
        // The field was read once into a local, so a concurrent setStoreListener(null) cannot
        // clear it between the check and the call.
        if (storeListener != null) {
            storeListener.onStoreStateChanged(type, state);
        }
    }

    /*
    Checks if the pass type identifier provided in a pass is on the list allowed by the
    PassWallet API key.  If this is false, on importing / updating a pass, we won't load it.
     */
    public boolean isPassTypeAllowed(final String typeIdentifier) {

        // Exact, case-sensitive match. A null identifier or an empty list gives false.
        boolean isAllowed = false;

        if (typeIdentifier != null) {
            synchronized (allowedPassTypes) {
                for (final Object item: allowedPassTypes) {
                    if (item == null) continue;
                    if (typeIdentifier.compareTo((String) item) == 0) isAllowed = true;
                    if (isAllowed) break;
                }
            }
        }

        return isAllowed;
    }

    /*
    Callback for updates to the PassWallet store, when an individual pass details are changed,
     */
    @Override
    public void onProgressDetail(final String msg, final Pass pass) {
        synchronized (bulkListeners) {
            // The wrapper is built once, and the same instance goes to every listener.
            final SdkPass sdkPass = getOrCreateSdkPass(pass);

            for (int k = 0; k < bulkListeners.size(); ++k) {
                Log.i("FCMIntentService", "mBulkListeners.get(i).onProgressDetail onProgressDetail: " + msg);

                bulkListeners.get(k).onProgressDetail(msg, sdkPass);

            }
        }

    }

    public boolean hasPassbookData() {
        return PassbookController.getInstance().isBusy();
    }


    /*
    Callback method; notifies listeners when a pass finishes rendering.
     */
    @Override
    public void onPassRendered(final int iId, final AndroidBitmap bitmap, final Pass pass) {
        final SdkPass sdkPass = getOrCreateSdkPass(pass);

        final PassWalletImportListener listener = getPendingListener(iId);

        // Only ImportPreviewListener requesters receive the rendered front. The pending entry
        // stays until the load or error callback removes it.
        if (listener instanceof ImportPreviewListener) {
            if (isPassTypeAllowed(pass.getPassTypeIdentifier())) {
                Logger.d("PassWalletSdk", "passbookPassBmpGenerated for pass " + pass.getFirstTitle() + " notifying as supported type");

                ((ImportPreviewListener) listener).onPreviewEvent(ImportPreviewListener.Event.PassFrontRendered, sdkPass, bitmap.getNativeBitmap());
            } else {
                Logger.d("PassWalletSdk", "passbookPassBmpGenerated for pass " + pass.getFirstTitle() + " BUT " + pass.getPassTypeIdentifier() + " not allowed");
            }
        }
    }

    /*
    Callback from UI for pass changes, such as deletions and updates.
     */
    @Override
    public void onPassChanged(final int type, final Pass pass, final int state) {
        // Nothing here runs, not even the cache reload, until a store listener is set.
        if (storeListener != null) {

            final PassState passState = toPassState(state);

            loadPassesForType(type, true);

            this.storeListener.onPassChanged(type, pass, state);

            // Fire off an intent for a deletion.

            if (state == 1) {
                // State 1 is the only code handled as a deletion here. Code 5 also maps to DELETED
                // but gets no broadcast or cache removal. Passes queued by deletePass with
                // broadcast false are matched by equals and consumed once.
                if (quietlyDeletedPasses.contains(pass)) {

                    // Log the silent deletion, and remove the pass from the silent list.

                    Logger.d("PassWalletSdk", "Quietly deleting " + pass.getFirstTitle() + " without broadcast");
                    quietlyDeletedPasses.remove(pass);
                } else {
                    // getOrCreateSdkPass may put the pass back into the cache, so the cache
                    // removal has to come after it.
                    broadcastStateChange(getOrCreateSdkPass(pass), passState);
                }

                // Remove the pass from the cache.
                passCache.remove(passKey(pass));
            }
        }
    }

    /**
     * Returns the Pass wrapped by the given SdkPass.
     *
     * @param sdkPass   : the SdkPass whose pass is looked up.
     * @return          : Pass instance, or null if not found.
     */
    public Pass lookupPass(final SdkPass sdkPass) {

        if (sdkPass == null) {
            Logger.w("PassWalletSdk", "lookupPass - Attempting to look up a null SdkPass.  Not necessarily a problem, but logging incase things go wrong after this.");
            return null;
        }

        final Pass pass = sdkPass.getPass();
        // A null inner pass is logged with a stack trace but still returned as null.
        if (pass == null) {
            ErrorLog.log("PassWalletSdk", "lookupPass - trying to look up pass " + sdkPass.getDisplayName() + " (hash " + sdkPass.getTypeCode() + ") returned null.  THIS SHOULD NOT HAPPEN.");
            try {
                throw new Exception("ShowCallStackException");
            } catch (final Exception e) {
                e.printStackTrace();
            }
        }

        return pass;
    }

    public final HashMap<String, Map<String, Map<String, String>>> buildPlaceholderFields() {
        // Shape: field key, then "data", then label and value, both "-".
        HashMap<String, Map<String, Map<String, String>>> fields = new HashMap<>();

        HashMap<String, Map<String, String>> primaryField = new HashMap<>();
        HashMap<String, String> data = new HashMap<>();
        data.put("label", "-");
        data.put("value", "-");
        primaryField.put("data", data);

        fields.put("primarytext", primaryField);

        HashMap<String, Map<String, String>> logoField = new HashMap<>();
        HashMap<String, String> data1 = new HashMap<>();
        data1.put("label", "-");
        data1.put("value", "-");
        logoField.put("data", data1);

        fields.put("logoText", logoField);

        return fields;
    }

    /**
     * Called by interface methods when the pass indicates an error condition.
     *
     * @param error : error details.
     * @param pId   : PID of the pending import.
     */
    @Override
    @SuppressWarnings("NullableProblems")
    public void onPassError(final DownloadResult error, final int pId) {
        final PassWalletImportListener listener = getPendingListener(pId);

        if (listener != null) {
            // A null error maps to ERR_GENERAL with code 0.
            listener.onError(toImportError(error));
        }
        // Removed even when no listener was registered.
        removePendingImport(pId);
    }

    /**
     * Moves a pass to the store of the given type.
     *
     * @param pass      : pass to be moved.
     * @param type      : type of the store the pass is moved to.
     */
    public SdkPass lookupPassAt(final SdkPass pass, final int type) {
        // This moves the pass to the store of the given type. The wrapper comes from the cache, so
        // an already cached pass keeps its SdkPass instance.
        final Pass _pass = PassStore.movePassToStore(lookupPass(pass), type);
        return getOrCreateSdkPass(_pass);
    }

    @Override
    public void onProgress(final int progress, final int pId) {
        final PassWalletImportListener listener = getPendingListener(pId);
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    @Nullable
    public Pass createPassFromImages(String jsonString, @Nullable Bitmap frontBitmap, @Nullable Bitmap backBitmap,
                                 @Nullable Bitmap iconBitmap, @Nullable Bitmap logoBitmap, @Nullable Bitmap logo2xBitmap,
                                 @Nullable Bitmap stripBitmap, @Nullable Bitmap strip2xBitmap, @Nullable String folderPath,
                                 int createType) {
        try {
            JSONObject jsonObject = JsonFileReader.readJson(jsonString);

            if (jsonObject != null) {
                Pass pass = new Pass(jsonObject, true);

                Pass passByIdentifiers = PassStore.findPassByIdentifiersInAllStores(pass.getSerialNumber(), pass.getPassTypeIdentifier());

                // An existing pass with the same identifiers is returned as is, and no files are
                // written for it.
                if (passByIdentifiers != null) {
                    return passByIdentifiers;
                }

                LocalFile importFolder;
                if (folderPath == null ) {
                    importFolder = PassbookController.getInstance().acquireTempFolder();
                } else {
                    importFolder = new LocalFile(folderPath);
                }

                pass.setFolderPath(importFolder.getParentPath());
                pass.setDateImported(System.currentTimeMillis());
                pass.createType = createType;
                pass.setPushEnabled(false);
                pass.setPushSupported(false);
                importFolder.release();

                LocalFile passJson = new LocalFile(importFolder.getParentPath() + "pass.json");

                // The old pass.json, and below the old manifest.json, are deleted before writing,
                // so the new text fully replaces them.
                passJson.deleteFile();
                passJson.writeText(jsonString);

                String iconImagePath = pass.getPassFolderPath() + "icon.png";
                String stripImagePath = pass.getPassFolderPath() + "strip.png";
                String strip2xImagePath = pass.getPassFolderPath() + "strip@2x.png";
                String logoImagePath = pass.getPassFolderPath() + "logo.png";
                String logo2xImagePath = pass.getPassFolderPath() + "logo@2x.png";
                String frontBitmapPath = pass.getPassFolderPath() + "front_bitmap.jpeg";
                String backBitmapPath = pass.getPassFolderPath() + "back_bitmap.jpeg";

                if (frontBitmap != null && backBitmap != null) {
                    new AndroidBitmap(frontBitmap).compressTo(2, 100, frontBitmapPath);
                    new AndroidBitmap(backBitmap).compressTo(2, 100, backBitmapPath);
                }

                if (stripBitmap != null) {
                    new AndroidBitmap(stripBitmap).compressTo(1, 100, stripImagePath);
                }

                if (strip2xBitmap != null) {
                    new AndroidBitmap(strip2xBitmap).compressTo(1, 100, strip2xImagePath);
                }

                if (logoBitmap != null) {
                    new AndroidBitmap(logoBitmap).compressTo(1, 100, logoImagePath);
                }

                if (logo2xBitmap != null) {
                    new AndroidBitmap(logo2xBitmap).compressTo(1, 100, logo2xImagePath);
                }

                if (iconBitmap != null) {
                    new AndroidBitmap(iconBitmap).compressTo(1, 100, iconImagePath);
                }

                // Hashes are taken only after every image is written. Images not supplied give
                // null hashes.
                String passJsonHash = computeFileHash(passJson.getAbsolutePath2());
                String iconImageHash = computeFileHash(iconImagePath);
                String stripImageHash = computeFileHash(stripImagePath);
                String strip2xImageHash = computeFileHash(strip2xImagePath);
                String logoImageHash = computeFileHash(logoImagePath);
                String logo2xImageHash = computeFileHash(logo2xImagePath);
                String frontBitmapPathHash = computeFileHash(frontBitmapPath);
                String backBitmapPathHash = computeFileHash(backBitmapPath);

                String jsonString1 = new Gson().toJson(CustomPass.Companion.fromHashResources(passJsonHash,
                        iconImageHash, stripImageHash, strip2xImageHash, logoImageHash, logo2xImageHash, frontBitmapPathHash, backBitmapPathHash));

                LocalFile manifest = new LocalFile(importFolder.getParentPath() + "manifest.json");
                manifest.deleteFile();
                manifest.writeText(jsonString1);

                pass.mManifest = Manifest.fromJsonString(jsonString1);

                return pass;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure gives null.
        return null;
    }

    /**
     * Notification that a bulk complete has run; this means all queued passes for bulk import finished, so we can
     * fire the notification to listeners.
     *
     * @param store : the primary key of the PassStore which is the target of the import.
     */
    @Override
    public void onUpdateComplete(final int store) {
        synchronized(bulkListeners) {
            for (int k = 0; k < bulkListeners.size(); ++k) {
                bulkListeners.get(k).onUpdateComplete();
            }
        }
    }

    //**********************************************************************************
    // UTILITY METHODS ---------------------------------------------------------
    //**********************************************************************************

    /**
     * Maintains a key for the passCache.
     * @param pass      : reference of the Pass object to look up in the cache.
     */
    public final String passKey(final Pass pass) {
        // For type "pass.demo" and serial "42" the key is "pass.demo_42". A null part is
        // concatenated as the text "null".
        return pass.getPassTypeIdentifier() + "_" + pass.getSerialNumber();
    }

    /**
     * Interface method called on HTTP failure, or connection failure.
     *
     * @param response   : response from the service.
     */
    @Override
    public void onRequestFailed(final HttpResponse response) {
        Logger.d("PassWalletSdk", "httpRequestFailed");

        if (response instanceof ApiKeyRequest) {
            Logger.d("PassWalletSdk", "httpRequestFailed for API KEY failed with HTTP resp " + response.getStatusCode());
        }
    }

    /**
     * Removes pending operation for the given PID.
     * @param pId   : PID to remove.
     */
    public final void removePendingImport(final int pId) {
        synchronized (pendingImports) {
            pendingImports.remove(pId);
        }
    }

    /**
     * Utility method to return the pending listener for a specified PID.
     *
     * @param pId   : the PID we are looking up.
     * @return      : the PassWalletImportListener reference, or NULL if not found.
     */
    public final PassWalletImportListener getPendingListener(final int pId) {
        PassWalletImportListener listener = null;

        synchronized(pendingImports) {
            final PendingImport pending = pendingImports.get(pId);
            if (pending != null) {
                listener = pending.listener;
            }
        }

        return listener;
    }

    /**
     * Retrieves a flag from internal storage identifying if an operation made with this PID has broadcast upon completion or not.  If there is no
     * pending operation for the PID, this will broadcast.
     *
     * @param pId   : the operation PID.
     * @return      : true if the operation was flagged to broadcast.
     */
    public final boolean isBroadcastEnabled(final int pId) {
        synchronized(pendingImports) {
            final PendingImport pi = pendingImports.get(pId);
            // With no entry the answer is true, so loads nobody requested through this class are
            // broadcast.
            return (pi != null) ? pi.broadcast : true;
        }
    }

    /**
     * Utility method for translating the controller's load type code into a type for the listener callback.
     *
     * @param fImported : load type code from the controller.
     */
    public final PassLoadType toPassLoadType(final int fImported) {

        // Codes 2, 4 and 5 all report UPDATED, and 6 reports TEMP.
        switch (fImported) {
            case 1:
                return PassLoadType.NEW;

            case 2:
            case 4:
            case 5:
                return PassLoadType.UPDATED;

            case 3:
                return PassLoadType.SAME;

            case 6:
                return PassLoadType.TEMP;

            default:
                return PassLoadType.UNDEFINED;
        }
    }

    public final void storeApiKeyTypes(final ArrayList<String> types) {
        synchronized (allowedPassTypes) {
            // A successful reply replaces the whole list and persists it. An empty reply leaves
            // every pass type disallowed.
            allowedPassTypes.clear();

            for (final String type : types) {
                allowedPassTypes.add(type);
            }

            AltSettings.getInstance().addPassType(allowedPassTypes);
        }
    }

    //**********************************************************************************
    // LISTENER METHODS --------------------------------------------------------
    //**********************************************************************************

    /**
     * Adds a listener to set of passbook bulk listeners. Note this only happens when the listener is not
     * already registered.
     *
     * @param listener  : PassWalletBulkUpdateListener reference.
     */
    @SuppressWarnings("WeakerAccess")
    public void addBulkListener(final PassWalletBulkUpdateListener listener) {
        addListenerOnce(bulkListeners, listener);
    }

    /**
     * Convenience method for setting media watch flags.
     *
     * @param primary   : flag set to true to watch primary storage devices.
     * @param backup    : flag set to true to watch backup storage devices.
     */
    public void setMediaWatch(final boolean primary, final boolean backup) {
        primaryMediaWatched = primary;
        backupMediaWatched = backup;
    }

    /**
     * Adds a listener to set of passbook pass listeners. Note this only happens when the listener is not
     * already registered.
     *
     * @param listener  : ImageCallback reference.
     */
    @SuppressWarnings("unused")
    public void addPassListener(final ImageCallback listener) {
        addListenerOnce(passListeners, listener);
    }

    /**
     * Sets the handler used for background tasks, only if none is set yet.
     *
     * @param handler        : handler to set as parameter.
     */
    @SuppressWarnings("JavaDoc")
    public void ensureMainHandler(final Handler handler) {
        // An existing handler is kept; configure sets one first when it runs.
        if (BackgroundTask.getHandler() == null) {
            BackgroundTask.setHandler(handler);
        }
    }

    /**
     * Adds a listener to a set of passbook listeners making sure not to replicate callbacks.
     */
    public final void addListenerOnce(final ArrayList listenerList, final Object listener) {
        synchronized(listenerLock) {
            // Duplicates are judged by equals.
            if (!listenerList.contains(listener)) {
                listenerList.add(listener);
            }
        }
    }

    public void packPass(Pass pass, PassStoreCallbacks.PassLoadCallback callback) {
        try {
            final LocalFile localFile = new LocalFile(pass.getPkpassPath());
            String passFilesPath = localFile.getParentPath();
            final LocalFile passJson = new LocalFile(passFilesPath + "pass.json");
            // A placeholder pass.json is written only when none exists, using the "-" label and
            // value fields from buildPlaceholderFields.
            if (!passJson.exists()) {
                BasePass basePass = CustomPass.Companion.fromGeneralConstructor(null,pass.getBackgroundColor(),
                        pass.getLabelColor(), pass.getForegroundColor(),buildPlaceholderFields(), pass.getSerialNumber(),
                        pass.getPassTypeIdentifier(), 2);

                String passJsonString = new Gson().toJson(basePass);

                passJson.writeText(passJsonString);
                passJson.release();
            }

            String iconImagePath = pass.getPassFolderPath() + "icon.png";
            String stripImagePath = pass.getPassFolderPath() + "strip.png";
            String strip2xImagePath = pass.getPassFolderPath() + "strip@2x.png";
            String logoImagePath = pass.getPassFolderPath() + "logo.png";
            String logo2xImagePath = pass.getPassFolderPath() + "logo@2x.png";
            String frontBitmapPath = pass.getPassFolderPath() + "front_bitmap.jpeg";
            String backBitmapPath = pass.getPassFolderPath() + "back_bitmap.jpeg";

            // The manifest is rebuilt from the files as they are now, after pass.json exists, so
            // its hashes match what gets packed.
            String passJsonHash = computeFileHash(passJson.getAbsolutePath2());
            String iconImageHash = computeFileHash(iconImagePath);
            String stripImageHash = computeFileHash(stripImagePath);
            String strip2xImageHash = computeFileHash(strip2xImagePath);
            String logoImageHash = computeFileHash(logoImagePath);
            String logo2xImageHash = computeFileHash(logo2xImagePath);
            String frontBitmapPathHash = computeFileHash(frontBitmapPath);
            String backBitmapPathHash = computeFileHash(backBitmapPath);

            String manifestJson1 = new Gson().toJson(CustomPass.Companion.fromHashResources(passJsonHash,
                    iconImageHash, stripImageHash, strip2xImageHash, logoImageHash, logo2xImageHash, frontBitmapPathHash, backBitmapPathHash));

            LocalFile manifestJson = new LocalFile(passFilesPath + "manifest.json");
            manifestJson.deleteFile();
            manifestJson.writeText(manifestJson1);

            pass.mManifest = Manifest.fromJsonString(manifestJson1);

            List<String> files = new ArrayList<>();
            files.add(pass.getManifestPath());
            files.add(pass.getPassJsonPath());
            files.add(pass.getIconPath());
            if (pass.getLogoImagePath(false) != null) {
                files.add(pass.getLogoImagePath(false));
            }
            if (pass.getStripImagePath(false) != null) {
                files.add(pass.getStripImagePath(false));
            }
            if (pass.getBackBitmapPath() != null) {
                files.add(pass.getBackBitmapPath());
            }
            if (pass.getFrontBitmapPath() != null) {
                files.add(pass.getFrontBitmapPath());
            }

            // The archive is written next to the pass files as "pkpass.pass".
            packPasses(files, passFilesPath + "pkpass.pass", callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //**********************************************************************************
    // SETTINGS METHODS --------------------------------------------------------
    //**********************************************************************************

    /**
     * Updates the dimensions used in PassbookController.
     *
     * @param width     : width in pixels.
     * @param height    : height in pixels.
     */
    @SuppressWarnings({"WeakerAccess", "JavaDoc"})
    public void setPassbookDimensions(final int width, final int height) {
        PassbookController.getInstance().updateScreenSize(width, height);
    }

    /**
     * Utility to find the index of an array list keyed from the specified type.
     *
     * @param type  : Section type for which to obtain the index,
     * @return      : the index of this section to use as an index within the passesByType[] array.
     */
    public final int indexOfType(final int type) {
        final PassSection[] sections = PassHelper.getSections();

        int idx = -1;
        for (int pos = 0; pos < sections.length; ++pos) {
            if (sections[pos].getId() == type) {
                idx = pos;
                break;
            }
        }
        return idx;
    }

    /**
     * Sets the primary and backup storage locations and watches both for media changes.
     *
     * @param primaryUrl : the URL string to use for primary storage.
     * @param backup     : the URL string to be used for backup storage (or null).
     */
    @SuppressWarnings("JavaDoc")
    public void setStoragePaths(final String primaryUrl, final String backup) {
        PassHelper.setStoragePaths(primaryUrl, backup);

        // One receiver watches both paths. The getters run after setStoragePaths, so they return
        // the new locations.
        mediaReceiver = new SdMediaReceiver(this);
        mediaReceiver.watch(PassHelper.getPrimaryPath());
        mediaReceiver.watch(PassHelper.getSecondaryPath());
    }

    /**
     * Broadcasts a pass add event for the loaded passes.
     *
     * @param types             : pass type identifiers to broadcast when not broadcasting all passes.
     * @param broadcastAll      : if set to true every pass is broadcast regardless of type.
     * @param packageName       : optional; package to limit the broadcast to.
     */
    public void broadcastAllPasses(final ArrayList<String> types, final boolean broadcastAll, final String packageName) {
        Logger.d("PassWalletSdk", "Broadcasting all passes ");

        for (final ArrayList<SdkPass> list: this.passesByType) {
            // Each list's own lock is held for the whole walk, so getPassAt and getPassCount wait
            // for it.
            synchronized(list) {
                for (int k = 0, len = list.size(); k < len; ++k) {
                    final SdkPass pass = list.get(k);

                    // Unless broadcasting everything, broadcast only those passes with type items in the list.
                    if (!broadcastAll) {
                        for (int item = 0; item < types.size(); ++item) {
                            // A pass is broadcast once per matching entry in types, so a repeated
                            // identifier sends it twice. types may be null only when broadcastAll
                            // is true.
                            if (pass.getPassTypeId().equals(types.get(item))) {
                                broadcastPass("com.garvarix.passwallet.sdk.PASS_ADD", pass, packageName);
                            }
                        }
                    }

                    // Else, we're to broadcast everything, regardless of type.
                    else {
                        broadcastPass("com.garvarix.passwallet.sdk.PASS_ADD", pass, packageName);
                    }
                }
            }
        }
    }


    public void setStoreListener(PassStore.PassStoreInterface storeListener) {
        this.storeListener = storeListener;
    }

    /**
     * Generates the broadcast event for the provided pass.
     *
     * @param broadcastId       : ID of the broadcast.
     * @param pass              : pass to build broadcast for.
     * @param packageName       : optional; used to target inter-application packageName.
     */
    public final void broadcastPass(final String broadcastId, final SdkPass pass, final String packageName) {
        // A null id sends nothing. broadcastStateChange relies on this for the states it does not
        // broadcast.
        if (broadcastId != null) {
            final Intent intent = new Intent();

            intent.setAction(broadcastId);
            intent.putExtra("Pass", pass);
            intent.putExtra("Origin", AppContext.getContext().getPackageName());

            intent.addCategory("com.garvarix.passwallet.sdk");

            if (packageName != null) {
                Logger.d("PassWalletSdk", "broadcastPass broadcasting " + pass.getDisplayName() + " to ONLY " + packageName);
                intent.setPackage(packageName);
            } else {
                Logger.d("PassWalletSdk", "broadcastPass broadcasting " + pass.getDisplayName() + " to all");
            }

            intent.setData(Uri.parse(PassDataContentProvider.getPassUri(pass)));
            // Receivers must hold the SEND permission. packageName, when given, limits delivery to
            // that package.
            AppContext.getContext().sendBroadcast(intent, "com.garvarix.passwallet.sdk.SEND");
        }
    }

    /**
     * Broadcasts a state change for the given pass.
     *
     * @param pass      : pass for which to create a broadcast event.
     * @param state     : state that triggered the broadcast.
     */
    public final void broadcastStateChange(final SdkPass pass, final PassState state) {
        Logger.d("PassWalletSdk", "Broadcasting event " + state + " for pass " + pass.getDisplayName());

        String broadcastId;
        switch(state) {

            case ADDED:     broadcastId = "com.garvarix.passwallet.sdk.PASS_ADD";                   break;
            case DELETED:   broadcastId = "com.garvarix.passwallet.sdk.PASS_DELETE";                break;
            case UPDATED:
                // Widgets are refreshed before the UPDATE broadcast goes out.
                ParticularPassWidget.Companion.updateAll(AppContext.getContext());
                broadcastId = "com.garvarix.passwallet.sdk.PASS_UPDATE";
                break;

            // Other states are not broadcast.
            default:        broadcastId = null;                                                         break;
        }

        broadcastPass(broadcastId, pass, null);
    }

    public int toSortCode(SortOrder sortOrder){
        // Orders without a case below map to 0.
        int code = 0;

        switch (sortOrder) {
            case SORT_ALPHA_DES:
                code = 1;
                break;
            case SORT_RELEVANT_NEWEST:
                code = 2;
                break;
            case SORT_RELEVANT_OLDEST:
                code = 3;
                break;
            case SORT_IMPORT_NEWEST:
                code = 4;
                break;
            case SORT_IMPORT_OLDEST:
                code = 5;
                break;
            default:
                break;
        }
        return code;
    }
    /**
     * Sorts the passes currently held in the relative data structure.
     */
    public void sortPasses(SortOrder sortOrder) {
        try {
            int currentSort = Settings.getInstance().getListOrder();
            // Nothing happens when the order is unchanged. Otherwise the setting is changed, the
            // stores are saved, and then every section's cache is reloaded in the new order.
            if (toSortCode(sortOrder) != currentSort) {
                Settings.getInstance().setListOrder(toSortCode(sortOrder));
                PassStore.saveAllStores();
                final PassSection[] sections = PassHelper.getSections();
                for (PassSection section : sections) {
                    loadPassesForType(section.getId(), true);
                }
            }
        } catch (Exception e) {
            ErrorLog.log("PassWalletSdk", "sortPasses error");
            e.printStackTrace();
        }
    }

    /**
     * Pending operation; an instance of this class is created for every call to importPass.
     */
    public class PendingImport {
        /**
         * May be null; every lookup of the listener checks for that. broadcast is read by
         * isBroadcastEnabled.
         */
        public PassWalletImportListener listener;
        public boolean broadcast;

        public PendingImport(final PassWalletImportListener listener, final boolean broadcast) {
            this.listener = listener;
            this.broadcast = broadcast;
        }
    }

}
