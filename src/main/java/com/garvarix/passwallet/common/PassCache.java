/*
 * Remembers which pass each imported file produced, so an unchanged file can be found again
 * without reprocessing. queueLoad records a pending PassFileEntry by request id. When the
 * controller reports the load, the entry is filled from the pass and, if valid, stored by path,
 * and the whole map is written back as a JSON array under "Data". getPass compares the file's
 * last-modified time with the stored timestamp, then either looks the pass up in the stores or
 * drops the stale entry.
 */
package com.garvarix.passwallet.common;

import app.canvas.AndroidBitmap;
import app.canvas.SettingsStore;
import app.crypto.EncryptionEngine;
import app.download.DownloadResult;
import app.text.LocalFile;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.common.dataobjects.PassFileEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;
import uk.co.obvetia.ravlib.platform.porting.RavHashMap;

public class PassCache implements PassbookController.ControllerListener, PassStore.PassStoreInterface {
    /**
     * Serialises the path-to-entry map into one JSON string inside a named settings store.
     */
    public class PassDataStorage extends SettingsStore {
        public PassDataStorage() {
            super("com.garvarix.passwallet.common.ImportSettings");
        }

        public RavHashMap loadPasses()
        {
            RavHashMap passes = new RavHashMap();
            String json = getString("Data", null);
            if (json != null)
            {
                // On a parse failure the map holds whatever entries were read before the
                // exception, possibly none. Entries sharing a path keep the later one.
                try {
                    JSONArray jArray = new JSONArray(json);
                    for (int i = 0; i < jArray.length(); i++)
                    {
                        JSONObject jo = jArray.getJSONObject(i);
                        PassFileEntry entry = new PassFileEntry(jo);
                        passes.put(entry.getPath(), entry);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
            return passes;
        }

        public void savePasses(RavHashMap passList)
        {
            RavArrayList keys = passList.getKeys();
            RavArrayList passes = new RavArrayList();
            for(int f=0;f<keys.count();f++)
            {
                PassFileEntry entry = (PassFileEntry)passList.get((String)keys.get(f));
                passes.add(entry);
            }

            putPassList("Data", passes);
        }

        public void putPassList(String key, RavArrayList list) {
            JSONArray jArray = new JSONArray();
            for(int f=0;f<list.size();f++)
            {
                PassFileEntry o = (PassFileEntry)list.get(f);
                // An entry whose toJson fails is skipped rather than aborting the whole save.
                try {
                    JSONObject ob = o.toJson();
                    jArray.put(ob);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            putString(key, jArray.toString());
        }
    }


    /**
     * Pending loads keyed by request id; an entry is filled in on success and removed on error.
     */
    public final RavHashMap requests = new RavHashMap();
    /**
     * Maps file path to PassFileEntry, and loadCache replaces it wholesale.
     */
    public RavHashMap passCache = new RavHashMap();
    public final PassDataStorage storage = new PassDataStorage();

    public boolean initialized = false;

    //request to load/process pass
    public void queueLoad(String filePath, int requestId) {
        ensureInitialized();
        // Initialisation runs first so that the listener which completes this request is
        // registered.
        requests.putAt(requestId, new PassFileEntry(filePath));
    }

    @Override
    public void onPassLoaded(Pass pass, int loadType, int requestId) {
        PassFileEntry entry = (PassFileEntry)requests.getAt(requestId);
        if (entry != null) {
            entry.setFromPass(pass);
            if (entry.isValid()) {
                passCache.put(entry.getPath(), entry);
                saveCache();
            }
        }
    }

    public final void ensureInitialized() {
        // The flag is set before loading, so re-entry during registration does nothing. Loading
        // comes before registration because loadCache replaces passCache and would discard entries
        // added by an earlier callback.
        if (!initialized) {
            initialized = true;
            loadCache();
            PassbookController.getInstance().addListener(this);
            PassbookController.getInstance().addStoreListener(this);
        }
    }

    public final void loadCache() {
        passCache = storage.loadPasses();
    }

    //Request latest version and date of passd
    //See if we have this version in the cache
    public Pass getPass(String passZippedPath) {
        ensureInitialized();

        // Resolves the path through EncryptionEngine and falls back to a plain LocalFile when that
        // returns null.
        LocalFile uri = EncryptionEngine.resolveFile(passZippedPath);
        if(uri==null)
            uri = new LocalFile(passZippedPath);

        long currentFileEntryTimestamp = uri.getLastModified();

        PassFileEntry entry = (PassFileEntry)passCache.get(passZippedPath);
        if (entry != null) {
            // Only an exact timestamp match counts; any change, earlier or later, removes the
            // entry, saves the map and returns null.
            if (entry.getTimestamp() == currentFileEntryTimestamp) {
                return PassStore.findPassInAllStores(entry.getPassTypeIdentifier(), entry.getSerialNumber());
            }
            else {
                passCache.remove(passZippedPath);
                saveCache();
            }
        }

        return null;
    }

    public final void saveCache() {
        storage.savePasses(passCache);
    }

    @Override
    public void onPassRendered(int requestId, AndroidBitmap result, Pass pass) {
    }

    @Override
    public void onProgress(int requestId, int percent) {
    }

    @Override
    public void onStoreStateChanged(int store, int state) {
    }

    @Override
    public void onPassChanged(int storeType, Pass pass, int changeType) {
        // Only change type 1 is handled. Every cached entry whose serial number and type
        // identifier match the pass is removed, and storage is written once if any entry was.
        if (changeType == 1) {
            boolean wasChanged = false;
            RavArrayList arr = passCache.getKeys();
            for (int index = 0; index < arr.count(); index++) {
                PassFileEntry entry = (PassFileEntry)passCache.get(arr.get(index));
                if (pass.matchesSerialAndType(entry.getSerialNumber(), entry.getPassTypeIdentifier())) {
                    passCache.remove(arr.get(index));
                    wasChanged = true;
                }
            }
            if (wasChanged) {
                saveCache();
            }
        }
    }

    @Override
    public void onPassError(DownloadResult res, int requestId) {
        // Drops the pending request so that a failed load leaves nothing to cache; the cache
        // itself is untouched.
        PassFileEntry entry = (PassFileEntry)requests.getAt(requestId);
        if (entry != null) {
            requests.remove(requestId);
        }
    }
}
