/*
 * Coordinates how passes are opened, downloaded, imported and rendered across one PassStore per
 * section returned by PassHelper.getSections(). Requests enter through the open and download
 * methods. At most one HTTP download runs at a time, tracked by downloadActive and activeRequest.
 * Other requests wait in four priority queues until checkForQueuedDownloads polls them. A
 * downloaded file is written to an import folder and reopened through openPassFileInternal, which
 * hands a pkpass path to the PassImportRunnable; its completion callback notifies the
 * ControllerListeners and pulls the next queued request. Nothing downloads or opens locally until
 * a screen size is known, and store health is tracked in bitmasks that runBackgroundPassChecks
 * uses to order recovery, graphics checks and re-rendering.
 */
package com.garvarix.passwallet.common;

import android.util.Log;

import app.autoimport.AutoImportEngine;
import files.BaseFile;
import app.cache.FileUrls;
import app.canvas.AndroidBitmap;
import app.canvas.BackgroundTask;
import canvas.FileWatcher;
import app.canvas.PassHelper;
import app.canvas.ZipExtractor;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import app.crypto.EncryptionEngine;
import app.download.DownloadResult;
import handler.PrimaryPassHandler;
import http.FileResponse;
import http.HttpResponse;
import http.RequestQueue;
import app.layout.PassRenderer;
import app.sync.SyncEngine;
import app.listener.PassListener;
import request.PassRequest;
import app.listener.PushSettingListener;
import locale.LocaleHelper;
import logging.Logger;
import http.RequestListener;
import queue.PassUpdateQueue;
import request.PassFileRequest;
import request.PassUrlRequest;
import restart.AppRestarter;
import app.text.Guid;
import app.text.LocalFile;
import android.widget.Toast;

import com.garvarix.passwallet.PassWalletApplication;
import com.garvarix.passwallet.R;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.common.renderer.RenRect;
import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;

import uk.co.obvetia.ravlib.common.exception.NoStorageSpaceException;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class PassbookController implements RequestListener, PassImportRunnable.ImportListener, PassStore.PassStoreInterface, FileWatcher.Listener {

    /**
     * Static list of ControllerListener objects shared by every instance. Each add, remove and
     * notify loop synchronizes on the list itself, so a listener added during a notification waits
     * until that loop ends.
     */
    public static RavArrayListSerializable listeners = new RavArrayListSerializable();
    /**
     * Receivers of the store change and store state events that this controller gets from each
     * PassStore and forwards through onPassChanged and onStoreStateChanged.
     */
    public static RavArrayListSerializable storeListeners = new RavArrayListSerializable();

    /**
     * Lazily created by getInstance. ensurePassStores reads this field when it registers a
     * listener on each new store, so stores built before it is set do not get this controller as
     * their listener.
     */
    public static PassbookController instance = null;

    /**
     * Load queue consulted by isBusy and checkBusy; it is separate from the download queues below.
     */
    public final PassUpdateQueue stateHolder = new PassUpdateQueue();
    /**
     * A width or height of zero means the size is still unknown, and hasScreenSize then returns
     * false. Both values start from Settings in the constructor and are replaced by
     * updateScreenSize.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Static, so request ids stay unique across instances. nextRequestId pre-increments it, so the
     * first id handed out is 1, and -1 is left free as the "assign one for me" value that callers
     * pass.
     */
    public static int requestCounter = 0;
    /**
     * Import queue built in the constructor with this controller as its listener. It reports back
     * through onQueueEmpty, onImportComplete and onProgressUpdate.
     */
    public PassImportRunnable passManager = null;

    /**
     * Scheduled by updateScreenSize 15 000 ms after a size change. Its work is renderAllSizes,
     * which redraws the large and small icons of sections 1 to 5; the completion and cancel hooks
     * deliberately do nothing.
     */
    public BackgroundTask refreshTask = new BackgroundTask() {

        @Override
        public void onPostExecute(Object result) {
        }

        @Override
        public void onCancelled() {
        }

        @Override
        public Object run() {
            renderAllSizes();
            return null;
        }
    };

    // takes the first request from the highest priority queue that has one
    public final DownloadRequest poll() {
        // Queue index 0 is the highest priority, so the first non-empty queue in index order wins
        // and its head is removed. For example, with sizes [0, 2, 1, 0] the head of queue 1 is
        // returned and queue 1 drops to one entry. When every queue is empty the result is null.
        // The log line reads indexes 0 to 3, which matches the four queues the constructor builds.
        DownloadRequest req = null;
        int counter = 0;
        while (counter < downloadQueues.length) {
            RavArrayListSerializable deque = downloadQueues[counter];
            int size = deque.size();
            if (size > 0) {
                req = (DownloadRequest) deque.get(0);
                deque.remove(0);
                break;
            }
            ++counter;
        }

        Logger.debug("PassController", "Controller DL queue POP " + downloadQueues[0].size() + " " + downloadQueues[1].size() + " " + downloadQueues[2].size() + " " + downloadQueues[3].size() + " " + (req == null ? "" : req.getUrl()) + " ");
        return req;
    }

    /**
     * When set, the next onImportComplete clears this flag instead of calling
     * checkForQueuedDownloads, so the chain of queued downloads skips one advance.
     */
    public static boolean importPending = false;
    /**
     * A deferred open or download. The longer constructors chain down to the four-argument or
     * URL-only form and then overwrite one more field each. Defaults are requestId -1 (assign
     * later), timestamp -1, priority 3 (the lowest queue), not immediate and not local.
     */
    public static class DownloadRequest {

        public String url;
        public boolean local = false;
        public int requestId = -1;
        public Pass pass = null;
        public int attempts = 0;
        public long timestamp = -1;
        public boolean immediate = false;
        /**
         * Used directly as an index into downloadQueues by addRequest, so it must stay within 0 to
         * 3.
         */
        public int priority = 3;

        public int getAttempts() {
            return attempts;
        }

        public void setAttempts(int attempts) {
            this.attempts = attempts;
        }

        public DownloadRequest(String url, int requestId, Pass pass, long timestamp, boolean immediate) {
            this(url, requestId, pass, timestamp);
            this.immediate = immediate;
        }

        public DownloadRequest(String url, int requestId, Pass pass, long timestamp, boolean immediate, int priority) {
            this(url, requestId, pass, timestamp, immediate);
            this.priority = priority;
        }

        public DownloadRequest(String url, int requestId, Pass pass, long timestamp, boolean immediate, int priority, boolean isLocal) {
            this(url, requestId, pass, timestamp, immediate, priority);
            this.local = isLocal;
        }

        public DownloadRequest(String url, int requestId, Pass pass, long timestamp, boolean immediate, boolean isLocal) {
            this(url, requestId, pass, timestamp, immediate);
            this.local = isLocal;
        }

        /**
         * Leaves requestId at -1 and pass null, so the open path assigns a fresh request id and
         * treats the request as a plain file open.
         */
        public DownloadRequest(String url, int priority, boolean isLocal) {
            this(url);
            this.priority = priority;
            this.local = isLocal;
        }

        public DownloadRequest(String url, int requestId, Pass pass, long timestamp) {
            this.url = url;
            this.requestId = requestId;
            this.pass = pass;
            this.timestamp = timestamp;
        }

        public DownloadRequest(String url) {
            this.url = url;
        }

        public int getRequestId() {
            return requestId;
        }

        public long getTimestamp() {
            return timestamp;
        }

        public boolean isImmediate() {
            return immediate;
        }

        public Pass getPass() {
            return pass;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public String getUrl() {
            return url;
        }

        public boolean isLocal() {
            return local;
        }

    }

    /**
     * Appends to the tail of the queue for the request's priority, so requests of equal priority
     * are served first in, first out.
     */
    public final void enqueueDownload(DownloadRequest request) {
        addRequest(request, false);
    }

    /**
     * With front set, the request becomes the next one poll returns from that priority level. It
     * still waits behind any higher-priority queue that has entries.
     */
    public final void addRequest(DownloadRequest request, boolean front) {
        if (front) {
            downloadQueues[request.getPriority()].add(0, request);
        } else {
            downloadQueues[request.getPriority()].add(request);
        }

        Logger.warn("PassController", "Controller DL queue ADD " + downloadQueues[0].size() + " " + downloadQueues[1].size() + " " + downloadQueues[2].size() + " " + downloadQueues[3].size() + " " + request.getUrl());
    }

    /**
     * Advances the download chain by one request. It runs after each import completes and after a
     * screen size update. When every queue is empty, the background store checks run instead. A
     * request with no URL is failed at once and the method recurses to the next request; the
     * recursion ends when poll returns null. Local paths go to the open path, and everything else
     * goes to startPassDownload, which may queue the request again if another download is still
     * active.
     */
    public final void checkForQueuedDownloads() {
        Logger.debug("PassController", "checkForQueuedDownloads ");
        DownloadRequest req = poll();
        if (req == null) {
            runBackgroundPassChecks();
            return;
        }

        String url = req.getUrl();
        int requestId = req.getRequestId();
        Pass pass = req.getPass();
        if (url == null) {
            notifyError(new DownloadResult(1, -3), requestId);
            checkForQueuedDownloads();
            return;
        } else if (BaseFile.isLocalPath(url)) {
            openPassFromRequest(req);
        } else {
            startPassDownload(url, requestId, pass, req.getPriority(), req.isLocal());
        }
    }

    /**
     * Set once the import type 2 queue reports empty, or when rerenderOutdatedPasses finds nothing
     * to do. runBackgroundPassChecks will not start re-rendering again after that.
     */
    public boolean initialChecksDone = false;

    /**
     * Set at the start of rerenderOutdatedPasses so that repeated runBackgroundPassChecks calls do
     * not enqueue the same re-render batch twice.
     */
    public boolean reimportStarted = false;

    /**
     * Import type 1 marks the end of a store recovery. The store's bit moves from corruptStores to
     * verifiedStores, listeners get state 2 and then state 4, recoveryStore resets to 0, and the
     * checks run again so the next corrupt store, or normal start-up, can proceed. For example,
     * with corruptStores 6 and recoveryStore 2, corruptStores becomes 4 and verifiedStores gains
     * 2.
     */
    @Override
    public void onQueueEmpty(int aImportType) {
        Logger.debug("PassController", "importSetComplete " + aImportType);

        if (aImportType == 1) {
            corruptStores &= ~recoveryStore;
            verifiedStores |= recoveryStore;
            onStoreStateChanged(recoveryStore, 2);
            onStoreStateChanged(recoveryStore, 4);
            recoveryStore = 0;
            runBackgroundPassChecks();
        }

        if (aImportType == 2) {
            initialChecksDone = true;
        }
    }

    /**
     * Gathers pkpass paths of outdated passes from every section's store, using the bucket order
     * of collectOutdatedPasses. It removes type 1 tasks from the import queue, drops paths that
     * are already queued, tells the user and enqueues the rest. When nothing is outdated, the
     * initial checks are marked done immediately. getStoreByType throws if the stores have not
     * been built yet.
     */
    public final void rerenderOutdatedPasses() {
        reimportStarted = true;
        RavArrayListSerializable list = new RavArrayListSerializable();
        for (PassSection section : PassHelper.getSections()) {
            collectOutdatedPasses(list, getStoreByType(section.getId()));
        }

        int count = list.size();
        if (count > 0) {

            passManager.removeTasksByType(1);

            // Walks backwards so that removing an entry does not shift the indexes still to be
            // visited.
            for (int loop = count - 1; loop >= 0; loop--) {
                String path = (String) list.get(loop);
                if (passManager.isQueued(path)) {
                    Logger.warn("PassController", "Not re-rendering pass as already queued " + path);
                    list.remove(loop);
                }
            }

            Toast.makeText(AppContext.get(), R.string.reimporting_message, 1).show();
            Settings.getInstance().setHelpShown(true);

            // The import queue receives the reverse of the collection order; for example [h1, l1,
            // r1] is enqueued as [r1, l1, h1].
            Collections.reverse(list);

            passManager.enqueueFilesWithPriority(list, 2, 1);
        } else {

            initialChecksDone = true;
        }
    }

    /**
     * Renders the large icon at screen size and then the small icon at the default renderer size
     * for one section.
     */
    public void renderBothSizes(int section) {
        renderPassFile(section, true);
        renderPassFile(section, false);
    }

    /**
     * Fetched once from PassHelper and cached. A null result is not cached, so the next call asks
     * again.
     */
    public PassListener getPrimaryHandler() {
        if (primaryHandler == null) {
            primaryHandler = PassHelper.getPassListenerB();
        }
        return primaryHandler;
    }

    /**
     * Same lazy caching as getPrimaryHandler, but using the other PassHelper listener.
     */
    public final PassListener getSecondaryHandler() {
        if (secondaryHandler == null) {
            secondaryHandler = PassHelper.getPassListenerA();
        }
        return secondaryHandler;
    }

    /**
     * Only a handler of type PrimaryPassHandler can be refreshed; any other handler type is left
     * untouched.
     */
    public void notifyPrimaryHandler() {
        PassListener handler = getPrimaryHandler();
        if (handler instanceof PrimaryPassHandler) {
            ((PrimaryPassHandler) handler).refresh();
        }
    }

    /**
     * Removes the template folder and everything under it. An IOException is only printed, so a
     * partial delete can leave files behind.
     */
    public void clearTempFolder() {
        LocalFile temp = new LocalFile(PassHelper.getTemplatePath());
        if (temp.exists()) {
            try {
                BaseFile.deleteRecursively(temp.getFile());

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a path of the form temp/<millis>/<millis>.zip under the encryption temp directory;
     * for example, millis 1000 gives ".../temp/1000/1000.zip". Only the directory is created. The
     * returned handle points at a zip file that does not exist yet, and two calls in the same
     * millisecond share one folder.
     */
    public LocalFile createTempFolder() {
        long time = System.currentTimeMillis();

        String path = PassbookController.getInstance().getTempFolderPath() + time + "/";
        String file_path = path + time + ".zip";

        LocalFile tempFolder = new LocalFile(path);
        if (!tempFolder.exists()) {
            tempFolder.makeDirs();
        }

        LocalFile fileToWrite = new LocalFile(file_path);

        tempFolder.release();

        return fileToWrite;
    }

    /**
     * Normalises a folder path to the file URL of its pkpass.pass entry. For example, "/a/b" and
     * "/a/b/" both become the file URL form of "/a/b/pkpass.pass".
     */
    public static String getPkpassPath(String aPath) {
        String result;

        if (!aPath.endsWith("/")) {
            aPath = aPath + "/";
        }
        result = aPath + "pkpass.pass";
        result = FileUrls.toFileUrl(result);
        return result;
    }

    /**
     * Large icons use the current screen size; small ones use the width and height of
     * PassRenderer's default rectangle. The section picks both the output path and the icon
     * resource.
     */
    public final void renderPassFile(int sctionId, boolean big) {
        int width = screenWidth;
        int height = screenHeight;
        if (!big) {
            RenRect rect = PassRenderer.Companion.createDefaultRect();
            width = rect.getWidth();
            height = rect.getHeight();
        }

        writeRenderedPass(big ? Pass.getLargeImagePath(sctionId) : Pass.getSmallImagePath(sctionId), PassHelper.getPassIconResource(sctionId, big), width, height);
    }

    /**
     * The static dispatch helpers below are the bodies that the notify methods post to each
     * listener, so every callback runs inside the posted task and not on the caller's thread.
     */
    public static void dispatchRender(ControllerListener listener, int sectionId, AndroidBitmap bitmap, Pass pass) {
        listener.onPassRendered(sectionId, bitmap, pass);
    }

    /**
     * Posted by onRendered after the per-listener dispatches, so the bitmap is released only after
     * those posts are queued.
     */
    public static void closeRenderer(AndroidBitmap bitmap) {
        bitmap.release();
    }

    // drops the queued re-renders (type 1, see rerenderOutdatedPasses)
    public void flushRenderer() {
        passManager.removeTasksByType(1);
    }

    /**
     * Forwards one store content change to a single store listener.
     */
    public static void dispatchStoreChange(PassStore.PassStoreInterface l, int storeType, Pass pass, int changeType) {
        l.onPassChanged(storeType, pass, changeType);
    }

    public static void dispatchLoadState(PassStore.PassStoreInterface l, int storeType, int state) {
        l.onStoreStateChanged(storeType, state);
    }

    /**
     * Converts the LoadType to its integer value because ControllerListener.onPassLoaded takes an
     * int.
     */
    public static void dispatchLoadComplete(ControllerListener listener, Pass pass, LoadType loadType, int requestId) {
        listener.onPassLoaded(pass, LoadType.toValue(loadType), requestId);
    }

    public static void dispatchError(ControllerListener listener, DownloadResult error, int requestId) {
        listener.onPassError(error, requestId);
    }

    public static void dispatchProgress(ControllerListener listener, int progress, int requestId) {
        listener.onProgress(progress, requestId);
    }

    /**
     * Each listener gets its own posted task, and every lambda captures the final arguments. An
     * exception while posting for one listener is printed and does not stop the rest. The same
     * pattern is used by notifyError and notifyLoadComplete.
     */
    public final void notifyProgress(final int progress, final int requestId) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.count(); i++) {
                final ControllerListener listener = (ControllerListener) listeners.get(i);
                try {
                    BackgroundTask.runOnUiThread(() -> dispatchProgress(listener, progress, requestId), listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Delivers a failed result for a request id to every controller listener, one post per
     * listener.
     */
    public final void notifyError(final DownloadResult error, final int requestId) {
        synchronized (listeners) {
            for (int i = 0; i < listeners.count(); i++) {
                final ControllerListener listener = (ControllerListener) listeners.get(i);
                try {
                    BackgroundTask.runOnUiThread(() -> dispatchError(listener, error, requestId), listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Delivers a loaded pass and its load type to every controller listener.
     */
    public final void notifyLoadComplete(final Pass pass, final LoadType loadType, final int requestId) {
        Logger.debug("safeNotifyLoadComplete", "aLoadType: " + loadType);
        synchronized (listeners) {
            for (int i = 0; i < listeners.count(); i++) {
                final ControllerListener listener = (ControllerListener) listeners.get(i);
                try {
                    BackgroundTask.runOnUiThread(() -> dispatchLoadComplete(listener, pass, loadType, requestId), listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Cache-hit path of openPassFileInternal: the pass is reported as LoadType.Same without any
     * import.
     */
    private void notifyInstantLoad(final Pass pass, final int requestId) {
        Logger.debug("PassController", "Notifying of insta-load of pass " + pass.getFirstTitle());
        notifyLoadComplete(pass, LoadType.Same, requestId);
    }

    /**
     * Order of set-up: read the saved screen size, make sure each section's store directory
     * exists, create the import queue, record the current language, start the file watcher, build
     * the four download queues, then create the cache. The queues and the cache exist only after
     * the constructor returns, so nothing called earlier in it can use them.
     */
    public PassbookController() {
        Logger.debug("RavThread", "PassbookController construct");
        Settings settings = Settings.getInstance();
        screenWidth = settings.getScreenWidth();
        screenHeight = settings.getScreenHeight();

        for (PassSection section : PassHelper.getSections()) {
            ensureFolder(getStoreDirectory(section.getId()));
        }

        if (passManager == null) {
            passManager = new PassImportRunnable(this);
        }

        currentLanguage = LocaleHelper.currentLanguage();

        if (fileWatcher == null) {
            fileWatcher = new FileWatcher(this);
            fileWatcher.start();
        }

        // Four queues, indexed by DownloadRequest priority: 0 is served first and 3, the default,
        // last.
        downloadQueues = new RavArrayListSerializable[4];
        for (int loop = 0; loop < 4; loop++) {
            downloadQueues[loop] = new RavArrayListSerializable();
        }

        // Create passbook cache
        passCache = new PassCache();
    }

    /**
     * On first run the whole base directory is deleted and recreated, so any files already there
     * are lost. The flag is then cleared, and the stores are ensured on every call.
     */
    public static void checkFirstRun() {
        if (Settings.getInstance().isFirstRun()) {
            Logger.debug("PassController", "createPassStores - detected First run");
            LocalFile passFolder = new LocalFile(PassHelper.getBaseDir());

            if (passFolder.exists()) {
                BaseFile.deleteFolder(passFolder);
            }

            if (passFolder.makeDirs()) {
                Logger.debug("PassController", "createPassStores - recreated folder ok - " + PassHelper.getBaseDir());
            }
            passFolder.release();
            Settings.getInstance().setFirstRun(false);
        }
        ensurePassStores();
    }

    // reloads the queued stores one after another, verifying each when its reload completes
    public static class StoreSyncTask extends BackgroundTask {

        /**
         * Shared work list. run reloads the head store, and onPostExecute removes and verifies
         * that same store before starting again. Stores are therefore reloaded and verified
         * strictly one at a time, in section order: reload A, verify A, reload B, and so on.
         */
        public RavArrayListSerializable queue;

        public StoreSyncTask(RavArrayListSerializable queue) {
            this.queue = queue;
        }

        @Override
        public void onPostExecute(Object result) {
            if (queue.size() > 0) {
                PassStore ps = (PassStore) queue.remove(0);
                ps.verifyStore2();
            }

            if (queue.size() > 0) {
                execute();
            }
        }


        @Override
        public Object run() {
            if (queue.size() > 0) {
                PassStore ps = (PassStore) queue.get(0);
                ps.reloadStore();
            }

            return null;
        }

        @Override
        public void onCancelled() {

        }
    }

    /**
     * Does nothing once passStores exists. Otherwise it builds one store per section, in section
     * order, so that array index i matches sections[i] as getStoreByType expects. It creates each
     * store folder, registers the current instance as listener, and starts the sequential reload
     * and verify task.
     */
    public static void ensurePassStores() {

        if (passStores == null) {
            RavArrayListSerializable queue = new RavArrayListSerializable();
            PassSection[] sections = PassHelper.getSections();
            passStores = new PassStore[sections.length];
            for (int loop = 0; loop < sections.length; loop++) {
                PassStore store = new PassStore(sections[loop].getId());
                LocalFile folder = new LocalFile(getStoreDirectory(sections[loop].getId()));
                if (!folder.exists()) {
                    folder.makeDirs();

                }
                folder.release();

                store.addListener(instance);
                passStores[loop] = store;
                queue.add(store);
            }
            new StoreSyncTask(queue).execute();
        }
    }

    /**
     * Builds the same per-section store array without listeners or the reload task and with
     * auto-recovery off. If the stores already exist, nothing changes.
     */
    public void loadPassStores() {

        Log.v("loadPassStoresSync", "mPassStores: " + passStores);

        if (passStores == null) {

            PassSection[] sections = PassHelper.getSections();
            passStores = new PassStore[sections.length];
            for (int loop = 0; loop < sections.length; loop++) {
                PassStore store = new PassStore(sections[loop].getId());
                LocalFile folder = new LocalFile(getStoreDirectory(sections[loop].getId()));
                if (!folder.exists()) {
                    folder.makeDirs();

                }
                folder.release();

                Log.v("folder", "folder: " + folder);

                passStores[loop] = store;
                store.setAutoRecover(false);
            }
        }
    }

    /**
     * A pass subfolder is the store directory plus the GUID and a trailing slash.
     */
    public static String getStoreSubfolder(int store, String guid) {
        String path = getStoreDirectory(store) + guid + "/";
        return path;
    }

    /**
     * Returns null when no section has this id; otherwise the section folder under the base
     * directory, in directory URL form.
     */
    public static String getStoreDirectory(int store) {
        PassSection section = PassHelper.getSection(store);
        if (section != null) {
            return FileUrls.toDirectoryUrl(PassHelper.getBaseDir() + section.getFolderName());
        }
        return null;
    }

    /**
     * Counterpart of getStoreDirectory under the encryption temp directory, which is where stores
     * live when data encryption is on.
     */
    public static String getInternalStoreDirectory(int store) {
        String result = null;
        PassSection section = PassHelper.getSection(store);
        if (section != null) {
            result = FileUrls.toDirectoryUrl(EncryptionEngine.getTempDirectory() + "/" + section.getFolderName());
        }
        return result;
    }

    /**
     * Creates the folder and its parents if absent and always releases the handle.
     */
    public final void ensureFolder(String path) {
        LocalFile folder = new LocalFile(path);
        if (!folder.exists()) {
            folder.makeDirs();
        }
        folder.release();
    }

    /**
     * A request id of -1 tells startPassDownload to assign a fresh one.
     */
    public int requestPassDownload(final String url, int aPriority, boolean aLocal) {
        return startPassDownload(url, -1, null, aPriority, aLocal);
    }

    /**
     * Plain open: new request id, no timestamp (-1), not immediate, not local.
     */
    public int openPass(final String url, int aPriority) {
        return openPassWithModified(url, -1, -1, false, aPriority);
    }

    public int openPassWithModified(String url, int anID, long modified, boolean immediate, int aPriority) {
        return openPassFileInternal(url, anID, modified, immediate, aPriority, false);
    }

    public int openPassFileWithFlag(final String url, int aPriority, boolean aLocal) {
        return openPassFileInternal(url, -1, -1, false, aPriority, aLocal);
    }

    public int openPassFromUrl(String aUrl) {
        DownloadRequest req = new DownloadRequest(aUrl);
        return openPassFromRequest(req);
    }

    /**
     * Unpacks a queued request so a deferred open keeps its original id, timestamp, priority and
     * local flag.
     */
    public int openPassFromRequest(DownloadRequest aRequest) {
        return openPassFileInternal(aRequest.getUrl(), aRequest.getRequestId(), aRequest.getTimestamp(), aRequest.isImmediate(), aRequest.getPriority(), aRequest.isLocal());
    }

    public PassImportRunnable getPassManager() {
        return passManager;
    }

    /**
     * Central open path. A cache hit reports the pass asynchronously and returns. Otherwise, once
     * the screen size is known, the file is located: passes already inside a store are used in
     * place, and others are copied into a fresh import folder. The pass folder is then enqueued on
     * the import queue. Without a screen size the request is parked in the download queues. The
     * request id is returned in every case, including failures, which are reported to the
     * listeners.
     */
    public int openPassFileInternal(final String url, int anID, long modified, boolean immediate, int aPriority, boolean localImport) {
        Logger.debug("PassController", "Controller openPassFile");
        if (anID == -1) {
            anID = nextRequestId();
        }
        int requestId = anID;
        // look in passbook cache
        Pass pass = passCache.getPass(url);
        // The pass is delivered through BackgroundTask.postToHandler, after this method has
        // already returned the id to the caller.
        if (pass != null) {
            BackgroundTask.postToHandler(() -> notifyInstantLoad(pass, requestId));
            return requestId;
        } else {
            // register request to bypass cache
            passCache.queueLoad(url, requestId);
            // Requests parked here are released when updateScreenSize calls
            // checkForQueuedDownloads.
            if (hasScreenSize()) {
                Logger.debug("PassController", "Starting local open of pass: " + url);

                String path = FileUrls.toFileUrl(url);

                // look for pass in any primary store
                boolean primary = false;
                PassSection[] sections = PassHelper.getSections();
                for (PassSection section : sections) {
                    // A path counts as already in a primary store only when it starts with a store
                    // directory and contains no "zip" anywhere, so a zip file under a store
                    // directory is still copied out first.
                    if (path.startsWith(PassbookController.getStoreDirectory(section.getId())) && !path.contains("zip")) {
                        primary = true;
                        break;
                    }
                }

                // look for an internal pass
                if (!primary) {
                    for (PassSection section : sections) {
                        if (path.startsWith(PassbookController.getInternalStoreDirectory(section.getId()))) {
                            primary = true;
                            break;
                        }
                    }
                }

                LocalFile importFolder;
                // Both sides are forced to file URL form so the prefix check compares like with
                // like.
                String importPath = toFileUrl(getTempFolderPath());
                boolean isInImportFolder = toFileUrl(path).startsWith(importPath);

                // a pass outside the stores is copied into an import folder first
                if (!primary && (!localImport || !isInImportFolder)) {
                    // Copying happens unless the pass is in a store, or it is a local import
                    // already in the import temp folder. For example, a local import at
                    // temp/x/pkpass.pass is used where it is.
                    LocalFile remoteFile = new LocalFile(path);
                    importFolder = null;
                    try {
                        importFolder = acquireImportFolder(localImport);
                        importFolder.copyFrom(remoteFile);
                    } catch (IOException t) {
                        t.printStackTrace();
                        int error = -5;
                        if (importFolder != null) {
                            BaseFile.deleteFile(importFolder.getParentPath());
                            importFolder.release();
                        }

                        if (t instanceof NoStorageSpaceException) {
                            error = -7;
                        }

                        notifyError(new DownloadResult(0, error), requestId);
                        checkForQueuedDownloads();
                        importFolder = null;
                    }
                    remoteFile.release();
                } else {
                    importFolder = new LocalFile(path);
                }

                if (importFolder != null) {
                    // The parent path is the pass folder, and getPkpassPath rebuilds the
                    // pkpass.pass URL inside it. updateState(2) sends 10 % progress before the
                    // import is queued.
                    String pkpass = importFolder.getParentPath();
                    importFolder.release();
                    updateState(2, true, requestId);
                    Log.i("FCMIntentService", "requestImport");
                    passManager.enqueue(new DownloadRequest(getPkpassPath(pkpass), anID, null, modified, immediate, localImport), aPriority);
                }
            } else // await screen dimensions
            {
                // Stored in file URL form so that a later checkForQueuedDownloads sends it through
                // the local-path branch.
                final String urlPath = FileUrls.toFileUrl(url);
                Logger.debug("PassController", "openPassFile QUEUED " + urlPath + " dim " + hasScreenSize());
                enqueueDownload(new DownloadRequest(urlPath, anID, null, modified, immediate, aPriority));
            }
            return requestId;
        }
    }

    /**
     * Writes the stream into a fresh import folder and then opens it like any local file. The
     * stream is closed in every case. When storage runs out, a new request id is allocated just to
     * carry the -7 error, the queue advances, and that id is returned.
     */
    public int importPassStream(InputStream aStream, int aPriority, boolean local) {
        int result = -1;
        LocalFile write_state = null;
        try {
            write_state = acquireImportFolder(local);

            write_state.writeStream(aStream);
        } catch (NoStorageSpaceException e) {
            result = nextRequestId();
            notifyError(new DownloadResult(0, -7), result);
            checkForQueuedDownloads();
        } finally {
            if (aStream != null) {
                try {
                    aStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // result is still -1 only when the write did not fail with out-of-space, so only then is
        // the written file opened.
        if ((write_state != null) && (result == -1)) {
            String path = write_state.getAbsolutePath2();
            write_state.release();

            result = openPassFromRequest(new DownloadRequest(path, aPriority, local));
        }
        return result;
    }

    /**
     * Synchronized on this instance while the counter is static; all callers shown here go through
     * the singleton.
     */
    public final synchronized int nextRequestId() {
        return ++requestCounter;
    }

    /**
     * Supplying the pass makes startPassDownload refresh it in place with a file request instead
     * of a fresh URL import.
     */
    public int redownloadPass(final Pass pass, int aPriority) {
        String url = pass.getPassUrl();
        Logger.info("PassController", "[UPDATE] priority=" + aPriority + " url=" + url);
        return startPassDownload(url, -1, pass, aPriority, false);
    }

    /**
     * Starts a download now or queues it. A lower number means a higher priority. If the active
     * download's priority number is greater than the new one, the active request is cancelled and
     * put back at the tail of its own queue, with timestamp -1 and not immediate. For example,
     * active 3 and new 1 cancels the active request, while active 1 and new 3 queues the new one.
     */
    public final int startPassDownload(final String url, int anID, Pass pass, int priority, boolean aLocal) {
        Logger.debug("PassController", "Controller downloadPass " + url + " " + downloadQueues[0].size() + " " + downloadQueues[1].size() + " " + downloadQueues[2].size() + " " + downloadQueues[3].size());
        Log.i("FCMIntentService", "downloadPass: " + url);
        if (anID == -1) {
            anID = nextRequestId();
        }
        int requestId = anID;

        // Only URL and file requests expose a priority. Any other active type leaves
        // activePriority at -1 and is never pre-empted. A file request is re-queued with local set
        // to false.
        if (downloadActive && activeRequest != null) {
            int activePriority = -1;
            int activeRequestId = 0;
            Pass activePass = null;
            boolean activeLocal = false;
            if (activeRequest instanceof PassUrlRequest) {
                activePriority = ((PassUrlRequest) activeRequest).getPriority();
                activeRequestId = ((PassUrlRequest) activeRequest).getRequestId();
                activeLocal = ((PassUrlRequest) activeRequest).isLocal();
            } else if (activeRequest instanceof PassFileRequest) {
                activePriority = ((PassFileRequest) activeRequest).getPriority();
                activeRequestId = ((PassFileRequest) activeRequest).getRequestId();
                activePass = ((PassFileRequest) activeRequest).getPass();
            }

            // this request is higher priority - cancel other one
            // lower priority determined by having a higher number (0 is highest value)
            if (activePriority != -1 && activePriority > priority) {
                RequestQueue.getInstance().cancel(activeRequest);
                Logger.debug("PassController", "Cancelling request " + activeRequest.getUrl() + " " + activePriority);
                // re-queue the cancelled request
                enqueueDownload(new DownloadRequest(activeRequest.getUrl(), activeRequestId, activePass, -1, false, activePriority, activeLocal));

                // Clearing both fields lets the new request take the slot straight away in the
                // block below.
                activeRequest = null;
                downloadActive = false;
            }
        }

        // The slot is claimed before the request is built, so a nested call made during set-up
        // sees the download as active.
        if (hasScreenSize() && !downloadActive) {
            downloadActive = true;
            Logger.debug("PassController", "Starting pass download: " + url);
            updateState(2, true, requestId);


            // With no pass, the URL is fetched as a new import. With a pass, the file is fetched
            // into a new GUID folder in that pass's internal store area.
            if (pass == null) {
                activeRequest = new PassUrlRequest(url, this, anID, priority, aLocal);

            } else {
                // discover which store owns pass if any
                int store = PassStore.getStoreTypeFromPass(pass);
                // Store type 3 is not downloaded: the slot is released, and onImportComplete
                // reports error -8 and advances the queue.
                if (store == 3) {
                    downloadActive = false;
                    activeRequest = null;
                    onImportComplete(0, new LoadResult(requestId, -8));
                    return requestId;
                } else {
                    // The parent folder is created before the request is enqueued so the response
                    // has a place to land.
                    LocalFile mTempFile = getInternalStoreFolder(store);

                    LocalFile folder = new LocalFile(mTempFile.getParentPath());
                    folder.makeDirs();

                    activeRequest = new PassFileRequest(pass, FileUrls.toFileUrl(mTempFile.getAbsolutePath2()),
                            this, anID, priority);

                    folder.release();
                    mTempFile.release();
                }
            }

            RequestQueue.getInstance().enqueue(activeRequest);
        } else {
            // Reached when the screen size is unknown or another download still holds the slot;
            // the request keeps its id and priority.
            Logger.debug("PassController", "downloadPass QUEUED " + url);
            enqueueDownload(new DownloadRequest(url, requestId, pass, -1, false, priority, aLocal));
        }
        return requestId;
    }

    /**
     * Prepares the bitmap once and posts one dispatch per listener, passing aRequestId as the
     * first callback argument. A release of the bitmap is posted afterwards through the handler,
     * and all of this happens under the listeners lock.
     */
    @Override
    public void onRendered(int aStoreType, int aRequestId, AndroidBitmap aBitmap, Pass aPass) {
        synchronized (listeners) {
            aBitmap.prepare();
            for (int loop = 0; loop < listeners.count(); loop++) {
                final ControllerListener listener = (ControllerListener) listeners.get(loop);
                try {
                    BackgroundTask.runOnUiThread(() -> dispatchRender(listener, aRequestId, aBitmap, aPass), listener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            BackgroundTask.postToHandler(() -> closeRenderer(aBitmap));
        }
    }

    /**
     * Persists the size and passes it to the import queue. When PassHelper is available, it clears
     * the five cache folders, recreates the template folder and schedules the icon refresh. It
     * always ends by polling the download queue, which releases requests parked while the size was
     * unknown.
     */
    public void updateScreenSize(int altWidth, int altHeight) {
        Logger.debug("PassController", "setScreenDimensions: " + altWidth + " " + altHeight);
        Settings.getInstance().setScreenSize(altWidth, altHeight);
        screenWidth = altWidth;
        screenHeight = altHeight;
        passManager.setDimensions(altWidth, altHeight);
        if (PassHelper.isAvailable()) {
            clearStoreFolders();
            ensureInboxFolder();
            refreshTask.executeDelayed(15000);
        }

        checkForQueuedDownloads();
    }

    /**
     * Empties the cache folders for the fixed ids 1 to 5.
     */
    public final void clearStoreFolders() {
        BaseFile.clearFolder(Pass.getCacheFolder(1));
        BaseFile.clearFolder(Pass.getCacheFolder(2));
        BaseFile.clearFolder(Pass.getCacheFolder(3));
        BaseFile.clearFolder(Pass.getCacheFolder(4));
        BaseFile.clearFolder(Pass.getCacheFolder(5));
    }

    /**
     * Only maps states to progress: state 2 sends 10 %, and every other state sends 100 %. For
     * example, updateState(7, true, id) reports 100 %. With notify false only the log line runs.
     */
    public final void updateState(int state, boolean notify, int requestId) {
        Logger.debug("PassController", "Controller updateState " + state);

        if (notify) {
            if (state != 2) {
                notifyProgress(100, requestId);
            } else {
                notifyProgress(10, requestId);
            }
        }
    }

    public PassCache passCache = null;

    /**
     * The first call builds the controller, which creates folders and starts the file watcher.
     */
    public static PassbookController getInstance() {
        if (instance == null) {
            Logger.warn("PassController", "sInstance is null, creating...");
            instance = new PassbookController();
        }

        return instance;
    }

    /**
     * Regenerates list images of passes whose list image file is missing.
     */
    public class GraphicsChecker {
        /**
         * Scans every section's store. If nothing is missing, graphicsRefreshDone is set
         * synchronously and the caller goes on in the same call. Otherwise images are rebuilt in a
         * background task, and its completion sets the flag and re-runs the background checks.
         */
        public void checkLargeListGraphics() {
            RavArrayList list = new RavArrayList();
            for (PassSection section : PassHelper.getSections()) {
                checkForStalePasses(PassbookController.this.getStoreByType(section.getId()), list);
            }
            if (list.size() == 0) {
                graphicsRefreshDone = true;
            } else {
                // update image cache outside UI thread
                new BackgroundTask() {
                    @Override
                    public void onPostExecute(Object result) {
                        graphicsRefreshDone = true;
                        runBackgroundPassChecks();
                    }

                    @Override
                    public void onCancelled() {

                    }

                    @Override
                    public Object run() {
                        // Uses the saved screen size from Settings, not this controller's fields.
                        int width = Settings.getInstance().getScreenWidth();
                        int height = Settings.getInstance().getScreenHeight();
                        for (int loop = 0; loop < list.size(); loop++) {
                            Pass pass = (Pass) list.get(loop);
                            Logger.debug("PassController", "checkLargeListGraphics " + loop + "/" + list.size() + " " + pass.getFirstTitle());
                            pass.generatePassListBitmap(width, height);
                            PassStore store = PassStore.getStoreForPass(pass);
                            if (store != null) {
                                store.updatePassInStore(pass);
                            }
                        }
                        return null;
                    }
                }.execute();
            }


        }

        /**
         * Sorts the store before walking it by index, so passes are visited in sorted order. The
         * existence test goes through EncryptionEngine.exists.
         */
        public final void checkForStalePasses(PassStore store, RavArrayList list) {
            store.sortPasses();
            for (int j = 0; j < store.getPassCount(); j++) {
                Pass pass = store.getPass(j);
                String path = pass.getListPath();
                LocalFile file = new LocalFile(path);
                if (!EncryptionEngine.exists(path)) {
                    list.add(pass);
                }
                file.release();
            }
        }

    }

    /**
     * Set with activeRequest when a download starts; cleared on finish, failure, pre-emption and
     * the store type 3 shortcut.
     */
    public boolean downloadActive = false;

    public HttpResponse activeRequest = null;

    /**
     * Bitmask of store ids reported corrupt. The masks only keep stores apart if store ids are
     * distinct bit values such as 1, 2 and 4.
     */
    public int corruptStores = 0;

    /**
     * Id of the single store being recovered, or 0 when no recovery is running.
     */
    public int recoveryStore = 0;

    /**
     * Bitmask of store ids that have passed verification or recovery; reset clears it.
     */
    public int verifiedStores = 0;

    /**
     * Four FIFO lists indexed by priority, built in the constructor.
     */
    public RavArrayListSerializable[] downloadQueues = null;

    public PassListener primaryHandler = null;

    public PassListener secondaryHandler = null;

    /**
     * Static and parallel to PassHelper.getSections(): entry i belongs to section i.
     */
    public static PassStore passStores[] = null;

    /**
     * Set when the list image check finishes or is skipped; rerenderOutdatedPasses waits for it.
     */
    public boolean graphicsRefreshDone = false;

    public GraphicsChecker graphicsChecker = null;


    public FileWatcher fileWatcher = null;

    public String currentLanguage = "";

    /**
     * Set by writeRenderedPass when an icon was redrawn at new dimensions; nothing in this class
     * clears it.
     */
    public static boolean reloadPending = false;
    public Pass pendingPass = null;
    /**
     * Read by isLoadingAllowed to choose the handler refresh path in checkBusy.
     */
    public boolean forceRefresh = false;
    /**
     * Makes sure the push setting is applied only once, on the first background check after all
     * stores are verified.
     */
    public boolean initialised = false;

    /**
     * Handles first-run cleanup and starts store creation.
     */
    public void initialise() {
        checkFirstRun();
    }

    public SyncEngine syncEngine = null;

    public void setSyncEngine(SyncEngine engine) {
        syncEngine = engine;
    }

    /**
     * Registers the sync engine as an ordinary controller listener, so setSyncEngine must be
     * called first. Adding it twice has no effect because addListener skips duplicates.
     */
    public void setSyncEnabled(boolean enabled) {
        if (enabled) {
            addListener(syncEngine);
        } else {
            removeListener(syncEngine);
        }
    }

    // reloads the stores from disk, e.g. after a data migration
    public void reset() {
        // Only the verification bits are cleared, not corruptStores. ensurePassStores then
        // rebuilds every store and reloads and verifies them one after another.
        verifiedStores = 0;
        passStores = null;
        ensurePassStores();
    }

    /**
     * Works in the base-directory temp folder and returns a handle to its pkpass.pass entry. With
     * clear set, each direct child of that folder is deleted first.
     */
    public LocalFile getTempOutputFolder(boolean clear) {
        String path = FileUrls.toDirectoryUrl(getTempPath());
        String file_path = PassbookController.getPkpassPath(path);

        LocalFile temp = new LocalFile(path);
        if (clear) {
            // listFiles is called whether or not the folder exists, so the folder must already
            // exist when clear is requested.
            LocalFile files[] = temp.listFiles();
            for (LocalFile fileToDelete : files) {
                fileToDelete.deleteFile();
            }
        }

        return new LocalFile(file_path);
    }

    /**
     * Temp folder under the encryption temp directory. It is used for imports and bundle unpacking
     * and differs from getTempPath.
     */
    public String getTempFolderPath() {
        String path = EncryptionEngine.getTempDirectory() + "/" + "temp" + "/";
        return path;
    }

    /**
     * Temp folder under the base pass directory, used by getTempOutputFolder.
     */
    public String getTempPath() {
        String path = PassHelper.getBaseDir() + "temp/";
        return path;
    }

    public final boolean hasScreenSize() {
        return ((screenWidth != 0) && (screenHeight != 0));
    }

    /**
     * Does nothing while PassHelper reports unavailable; otherwise it renders both icon sizes for
     * sections 1 to 5.
     */
    public void renderAllSizes() {
        if (PassHelper.isAvailable()) {
            renderBothSizes(1);
            renderBothSizes(2);
            renderBothSizes(3);
            renderBothSizes(4);
            renderBothSizes(5);
        }
    }

    /**
     * Creation errors are printed and ignored, so callers carry on even if the folder could not be
     * made.
     */
    public final void ensureInboxFolder() {

        LocalFile planeFolder = new LocalFile(PassHelper.getTemplatePath());


        if (!planeFolder.exists()) {
            try {
                planeFolder.makeDirs();
            } catch (Exception t) {
                t.printStackTrace();
            }
        }
        planeFolder.release();
    }

    /**
     * Runs the start-up checks in a fixed order. Nothing happens without a screen size. A corrupt
     * store blocks everything else until it is recovered. After that, all stores must be verified
     * and app initialisation must have started before the one-time push setting, the list image
     * check and the outdated pass re-render run. It is re-entered from many callbacks, so each
     * step is guarded by its own flag.
     */
    public final void runBackgroundPassChecks() {
        Logger.debug("PassController", "Controller startBackgroundPassChecks already done? " + initialChecksDone);
        if (hasScreenSize()) {
            // a corrupt store is recovered before anything else
            if (corruptStores != 0) {
                // Recovers only the first corrupt store in section order, one at a time.
                // onQueueEmpty calls back in when that recovery finishes, and the next corrupt
                // store is handled then.
                PassSection[] sections = PassHelper.getSections();
                for (PassSection section : sections) {
                    int store = section.getId();
                    if (isStoreCorrupt(store)) {
                        if (!isStoreRecovering(store)) {
                            startCorruptionRecovery(store);
                        }
                        return;
                    }
                }
                // Corrupt bits that match no section also stop the checks here.
                return;
            }

            // Requires every section's bit in verifiedStores; a single unverified store holds back
            // everything below.
            if (areAllStoresVerified() && PassWalletApplication.AppHelper.getInstance().isInitStarted()) {
                if (!initialised) {
                    boolean enable = Settings.getInstance().isPushEnabled();
                    PushSettingListener l = PassHelper.getStoreListener();
                    if (l != null && l.isEnabled()) {
                        l.setPushEnabled(enable, true);
                    }
                    initialised = true;
                }

                // Outside debug mode the image check is skipped and marked done. Once a checker
                // exists, later calls wait for its background task to set the flag.
                if (PassHelper.isDebugEnabled() && !graphicsRefreshDone) {
                    if (graphicsChecker == null) {
                        graphicsChecker = new GraphicsChecker();
                        graphicsChecker.checkLargeListGraphics();
                    }
                } else {
                    graphicsRefreshDone = true;
                }

                // Re-rendering starts only once graphics are done, and at most once until
                // reimportStarted is cleared.
                if (graphicsRefreshDone && !initialChecksDone && !reimportStarted) {
                    rerenderOutdatedPasses();
                }
            }
        }
    }

    /**
     * Fans each store change out to the store listeners, one post per listener, holding both this
     * controller's lock and the list lock.
     */
    @Override
    public synchronized void onPassChanged(int aStoreType, final Pass aPass, final int aChangeType) {
        synchronized (storeListeners) {
            for (int i = 0; i < storeListeners.count(); i++) {
                final PassStore.PassStoreInterface l = (PassStore.PassStoreInterface) storeListeners.get(i);
                try {
                    BackgroundTask.runOnUiThread(() -> dispatchStoreChange(l, aStoreType, aPass, aChangeType), l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Same fan-out pattern as onPassChanged, for store load states; it is also called directly
     * with states 2 and 4 after recovery and verification.
     */
    @Override
    public synchronized void onStoreStateChanged(final int aStoreType, final int aState) {
        Logger.debug("RavThread", "onStoreLoadState(" + PassStore.StoreType.fromValue(aStoreType) + ", " + PassStore.PassStoreInterface.LoadState.fromValue(aState) + ") + mStoreListener.size=" + storeListeners.size());
        synchronized (storeListeners) {
            for (int i = 0; i < storeListeners.count(); i++) {
                final PassStore.PassStoreInterface l = (PassStore.PassStoreInterface) storeListeners.get(i);
                try {
                    BackgroundTask.runOnUiThread(() -> dispatchLoadState(l, aStoreType, aState), l);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Walks the sorted store from its last pass to its first and sorts each eligible pass into at
     * most one bucket, the first whose test fails: header, then language, then render. For
     * example, a pass missing its background with a stale language goes only into the header
     * bucket. The results are appended to the caller's list with all header paths first, then
     * language paths, then render paths.
     */
    public void collectOutdatedPasses(RavArrayListSerializable serializable, PassStore store) {
        RavArrayListSerializable oldHeader = new RavArrayListSerializable();
        RavArrayListSerializable oldLanguage = new RavArrayListSerializable();
        RavArrayListSerializable oldRender = new RavArrayListSerializable();

        store.sortPasses();
        for (int loop = store.getPassCount() - 1; loop >= 0; loop--) {
            Pass pass = store.getPass(loop);

            // Passes whose isCreateTypeZero check fails are never re-rendered here.
            if (!pass.isCreateTypeZero()) {
                continue;
            }

            // A missing generated background needs the same full rework as a date incompatibility.
            if (!pass.isDateCompatible() || isPassMissing(pass)) {
                oldHeader.add(getPkpassPath(pass.getPassFolderPath()));
                Logger.warn("PassController", "  getOutdatedPassList HEADER " + pass.getGuid() + " " + pass.getFirstTitle());
            } else if (pass.getRenderedLanguage() == null || !pass.isRenderedLanguageCurrent()) {
                // A pass with no recorded rendered language counts as having the wrong language.
                oldLanguage.add(getPkpassPath(pass.getPassFolderPath()));
                Logger.warn("PassController", "  getOutdatedPassList LANG " + pass.getGuid() + " " + pass.getFirstTitle());
            } else if (!pass.isRenderUpToDate()) {
                oldRender.add(getPkpassPath(pass.getPassFolderPath()));
                Logger.warn("PassController", "  getOutdatedPassList Not up to date " + pass.getGuid() + " " + pass.getFirstTitle());
            }
        }
        // store items by order of updating
        serializable.addAll(oldHeader);
        serializable.addAll(oldLanguage);
        serializable.addAll(oldRender);

    }

    /**
     * A pass is missing when its generated background file is absent; the pass record itself is
     * not checked.
     */
    public static boolean isPassMissing(Pass pass) {
        return !new LocalFile(pass.getGeneratedBgPath()).exists();
    }

    /**
     * A timezone change reuses the outdated pass scan, which catches passes that fail
     * isDateCompatible.
     */
    public void onTimezoneChanged() {
        Logger.debug("PassController", "Reported TZ change - check for passes to re-render");
        rerenderOutdatedPasses();

    }

    /**
     * A language change restarts the app instead of re-rendering passes in place.
     */
    @Override
    public void onLanguageChanged(String aNewLanguage) {
        Logger.debug("PassController", "Language changed - was '" + currentLanguage + "' now '" + aNewLanguage + "'.  Closing app");
        AppRestarter.restart();
    }

    /**
     * recoveryStore is set before recovery starts, so isStoreRecovering already reports true if
     * the checks run again during recovery.
     */
    public final void startCorruptionRecovery(int store) {
        Logger.debug("PassController", "startCorruptionRecovery for store type " + store);
        recoveryStore = store;
        getStoreByType(store).recoverCorruptedStore();
    }

    /**
     * Only logs; no import data is recorded here.
     */
    public final void trackImport(Pass pass) {
        Log.v("trackImport", "trackImport");
    }

    /**
     * Store type 1 is the primary store; onRequestFinished checks it, together with type 2, when a
     * refresh download lands.
     */
    public PassStore getPrimaryStore() {
        return getStoreByType(1);
    }

    public PassStore getSecondaryStore() {
        return getStoreByType(2);
    }

    public boolean hasSecondaryHandler() {
        return (getSecondaryHandler() != null && getSecondaryHandler().isWorking());
    }

    /**
     * Finds the index of the section with this id and returns the store at the same index. For
     * example, with section ids [1, 2, 4], type 4 gives passStores[2]. The result is null when no
     * section matches or the array is shorter. If the stores were never built, the
     * NullPointerException is printed and thrown again to the caller.
     */
    public PassStore getStoreByType(int aType) {
        PassStore ret = null;

        try {
            PassSection[] sections = PassHelper.getSections();
            if (passStores == null) throw new NullPointerException("mPassStores is null");
            for (int i = 0; i < sections.length; i++) {
                if (sections[i].getId() == aType && passStores.length > i) {
                    ret = passStores[i];
                    break;
                }
            }
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            throw npe;
        }

        return ret;
    }

    /**
     * ORs the store id into the corrupt mask and re-runs the checks, which start recovery if no
     * other store is recovering.
     */
    public void onStoreCorruptionDetected(int aStoreId) {
        Logger.debug("RavThread", "storeCorruptionDetected " + aStoreId);
        corruptStores |= aStoreId;
        runBackgroundPassChecks();
    }

    /**
     * Marks the store verified and tells store listeners it reached state 4. Once every section's
     * bit is set, the next background check can move past verification.
     */
    public void onStoreVerified(int aStoreId) {
        Logger.debug("RavThread", "storeVerifyComplete " + aStoreId);
        verifiedStores |= aStoreId;
        onStoreStateChanged(aStoreId, 4);
    }

    /**
     * Final step for every request, whether it came from the import queue, an HTTP failure or the
     * store type 3 shortcut. Progress goes to 100 %, then the listeners get either the pass or an
     * error. A result with neither pass nor error is reported as -8. The download chain then
     * advances unless importPending asks to skip one step.
     */
    @Override
    public void onImportComplete(int aImportType, LoadResult aResult) {
        Logger.debug("PassController", "importComplete " + aImportType + " ok => " + (aResult.getPass() != null) + " " + aResult);
        updateState(7, true, aResult.getRequestId());
        DownloadResult err = aResult.getError();
        Pass pass = aResult.getPass();
        if (err == null) {
            if (pass != null) {
                notifyLoadComplete(pass, aResult.getLoadType(), aResult.getRequestId());
                trackImport(pass);
            } else {
                // Progress is completed before the error so listeners can close any progress
                // display for this request.
                notifyProgress(100, aResult.getRequestId());
                notifyError(new DownloadResult(0, -8), aResult.getRequestId());
            }
        } else {
            notifyProgress(100, aResult.getRequestId());
            notifyError(err, aResult.getRequestId());
        }
        // Called with notify false, so this only writes a log line.
        updateState(1, false, 0);
        if (importPending) {
            importPending = false;
        } else {
            checkForQueuedDownloads();
        }

    }

    /**
     * Only queue 0 forwards progress, and its third argument goes out as the request id of
     * notifyProgress.
     */
    @Override
    public void onProgressUpdate(int aQueue, int aPercent, int aLoadType) {
        Logger.debug("RavThread", "importProgress " + aQueue + " pc " + aPercent);
        if (aQueue == 0) {
            notifyProgress(aPercent, aLoadType);
        }

    }

    /**
     * Busy when either handler reports it is working or the state holder is working; a handler
     * that has not been created does not count.
     */
    public boolean isBusy() {
        return (getPrimaryHandler() != null && getPrimaryHandler().isWorking()) ||
                (getSecondaryHandler() != null && getSecondaryHandler().isWorking()) || stateHolder.isWorking();
    }

    /**
     * The loop stops at the first unverified store. With no sections at all the result is true.
     */
    public boolean areAllStoresVerified() {
        boolean result = true;
        PassSection[] sections = PassHelper.getSections();
        for (int loop = 0; loop < sections.length & result; loop++) {
            int store = sections[loop].getId();
            result &= isStoreVerified(store);
        }
        return result;
    }

    public boolean isStoreVerified(int aStore) {
        return ((aStore & verifiedStores) != 0);
    }

    public boolean isStoreCorrupt(int aStore) {
        return ((aStore & corruptStores) != 0);
    }

    public final boolean isStoreRecovering(int aStore) {
        return ((aStore & recoveryStore) != 0);
    }

    /**
     * Duplicate adds are ignored, so each listener gets each event once.
     */
    public void addListener(ControllerListener l) {
        synchronized (listeners) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    /**
     * Returns whether the listener was present; only one occurrence can exist because adds skip
     * duplicates.
     */
    public boolean removeListener(ControllerListener l) {
        boolean ret = false;
        synchronized (listeners) {
            int index = listeners.indexOf(l);
            if (index != -1) {
                listeners.remove(index);
                ret = true;
            }
        }
        return ret;
    }

    /**
     * Like addListener, a store listener already in the list is not added again.
     */
    public void addStoreListener(PassStore.PassStoreInterface l) {
        synchronized (storeListeners) {
            if (!storeListeners.contains(l)) {
                storeListeners.add(l);
            }
        }
    }

    /**
     * The list holds Integer request ids, and matching queued requests are removed from all four
     * priority queues.
     */
    public void removeQueuedDownloads(RavArrayList aNames) {
        for (int loop = 0; loop < downloadQueues.length; loop++) {
            cancelStoreIds(aNames, loop);
        }
    }

    /**
     * Indexes one queue by request id, then removes the requests whose ids appear in the list.
     * When several queued requests share an id, the later put wins. For example, queue ids [5, 7,
     * 5] and list [5] remove only the request at index 2, because indexOf then finds that same
     * object.
     */
    public final void cancelStoreIds(RavArrayList stores, int queue_id) {
        Hashtable deque = new Hashtable<>();
        for (int loop = 0; loop < downloadQueues[queue_id].size(); loop++) {
            Integer storeId = new Integer(((DownloadRequest) downloadQueues[queue_id].get(loop)).getRequestId());
            deque.put(storeId, downloadQueues[queue_id].get(loop));
        }

        for (int loop = 0; loop < stores.size(); loop++) {
            Integer storeId = (Integer) stores.get(loop);
            DownloadRequest request = (DownloadRequest) deque.get(storeId);
            if (request != null) {
                int foundAt = downloadQueues[queue_id].indexOf(request);
                if (foundAt != -1) {
                    downloadQueues[queue_id].remove(foundAt);
                }
            }
        }
    }

    /**
     * Reports whether the import queue is busy, not whether a download is running.
     */
    public boolean isSyncing() {
        return passManager.isBusy();
    }

    public boolean isLoadingAllowed(boolean denotifyUser) {
        return checkBusy(forceRefresh, null, denotifyUser);
    }

    /**
     * Always false while busy. Otherwise: a given URL asks the state holder to load that path; a
     * refresh with a primary handler lets the handler drive the state holder; in all other cases a
     * plain load is requested.
     */
    public final boolean checkBusy(boolean refresh, String urlToOpen, boolean denotifyUser) {
        boolean result = false;
        if (!isBusy()) {
            if (urlToOpen != null) {
                result = stateHolder.requestLoadPath(urlToOpen, denotifyUser);
            } else if (refresh && getPrimaryHandler() != null) {
                result = getPrimaryHandler().requestLoad(stateHolder, denotifyUser);
            } else {
                result = stateHolder.requestLoad(null, denotifyUser);
            }
        }
        return result;
    }

    public PassUpdateQueue getStateHolder() {
        return stateHolder;
    }

    /**
     * A failed HTTP request frees the download slot first, then maps the error and ends through
     * onImportComplete, which reports it and advances the queue.
     */
    @Override
    public void onRequestFailed(HttpResponse aError) {
        DownloadResult err = aError.getError();
        Logger.error("PassController", "httpRequestFailed : err = " + (err == null ? "null" : err.toString()));

        int requestId = ((PassRequest) aError).getRequestId();
        downloadActive = false;
        activeRequest = null;

        // Status 304 keeps its own code inside the result, and 500 is mapped to -2; any other
        // failure keeps the request's own error, which may be null.
        if (aError.getStatusCode() == 304) {
            err = new DownloadResult(1, aError.getStatusCode());
        } else if (aError.getStatusCode() == 500) {
            err = new DownloadResult(1, -2);
        }

        // Clean up any temp files that we might have created before returning.
        if (aError instanceof FileResponse) {
            // Deletes the whole folder that held the partial download, not just the file.
            FileResponse object = (FileResponse) aError;
            LocalFile file = new LocalFile(object.getLocalPath());

            LocalFile folder = new LocalFile(file.getParentPath());
            BaseFile.deleteFolder(folder);
            folder.release();

            file.release();
        }

        onImportComplete(0, new LoadResult(requestId, err));
    }

    /**
     * The slot is freed first so the next download can start. A file request succeeds only if its
     * pass is still in the primary or secondary store. A URL response is written to an import
     * folder, or, for a pkpasses bundle, to a temp zip. A written pass is reopened with the same
     * request id, priority, local flag and the response timestamp, and the import completion then
     * advances the queue. A bundle is unpacked and handed to AutoImportEngine to scan.
     */
    @Override
    public void onRequestFinished(HttpResponse aResponse) {
        downloadActive = false;
        activeRequest = null;
        long modified = aResponse.getTimestamp();
        PassRequest passRequest = (PassRequest) aResponse;
        int requestId = passRequest.getRequestId();

        boolean success_state = false;
        LocalFile result = null;
        LocalFile tempFolder = null;
        boolean isLocal = false;
        if (aResponse instanceof PassFileRequest) {
            PassFileRequest request = (PassFileRequest) aResponse;
            String filename = request.getPass().getPkpassFileName();
            result = new LocalFile(request.getLocalPath());

            // The pass may have been deleted while its refresh was downloading, and then the
            // downloaded copy is discarded with error -5.
            boolean existsInPrimary = (getPrimaryStore() != null && getPrimaryStore().hasPass(filename));
            boolean existsInSecondary = (getSecondaryStore() != null && getSecondaryStore().hasPass(filename));
            if (existsInSecondary || existsInPrimary) {
                success_state = true;
            } else {
                BaseFile.deleteFile(result.getParentPath());
                onImportComplete(0, new LoadResult(requestId, -5));
                result = null;
                success_state = false;
            }
        } else {
            try {
                PassUrlRequest request = (PassUrlRequest) aResponse;

                // a pkpasses bundle is saved to a temporary folder and unzipped
                String contentType = request.getContentType();
                // Only the bundle content type takes the zip path; every other response is treated
                // as a single pass.
                if (contentType != null && contentType.equalsIgnoreCase("application/vnd.apple.pkpasses")) {
                    tempFolder = createTempFolder();
                    if (tempFolder != null) {
                        tempFolder.writeBytes(aResponse.getBody());
                        success_state = true;
                    }
                } else {
                    // A local request gets the local import folder, and its flag is carried into
                    // the reopen below.
                    result = acquireImportFolder(request.isLocal());
                    isLocal = request.isLocal();
                    if (result != null) {
                        result.writeBytes(aResponse.getBody());
                        success_state = true;
                    }
                }

            } catch (NoStorageSpaceException e) {
                // Out-of-space is reported as -7; other IOExceptions are reported as -5.
                onImportComplete(0, new LoadResult(requestId, -7));
                success_state = false;
            } catch (IOException e) {
                e.printStackTrace();
                onImportComplete(0, new LoadResult(requestId, -5));
                success_state = false;
            }
        }

        // For a file request, result is the downloaded file inside the internal store folder, so
        // the reopen treats it as an internal pass and does not copy it.
        if ((result != null) && success_state) {
            String aPath = result.getAbsolutePath2();
            result.release();
            Log.i("FCMIntentService", "openPassFile");
            openPassFromRequest(new DownloadRequest(aPath, requestId, null, modified, false,
                    passRequest.getPriority(), isLocal));
        }


        if ((tempFolder != null) && success_state) {

            String path = tempFolder.getAbsolutePath2();
            tempFolder.release();

            // Extracts into the zip's own folder, deletes the zip, then scans that folder for
            // passes; progress is reported as complete for the bundle request.
            ZipExtractor extractor = new ZipExtractor();
            extractor.extract(path, tempFolder.getParentPath());
            tempFolder.deleteFile();
            notifyProgress(100, ((PassUrlRequest) aResponse).getRequestId());
            AutoImportEngine.getInstance().startScanTask(new String[]{tempFolder.getParentPath()}, true);
        }
    }

    /**
     * Skips everything while PassHelper is unavailable. A missing file is rendered. An existing
     * file is re-rendered only when both target dimensions are positive and differ from the stored
     * image; for example, a stored 720x1280 icon with a 1080x1920 target is redrawn and sets
     * reloadPending.
     */
    public synchronized void writeRenderedPass(String path, Object mask, int w, int h) {

        if (!PassHelper.isAvailable()) {
            return;
        }
        LocalFile pass_outputfile = new LocalFile(path);
        boolean exists = pass_outputfile.exists();

        if (!exists) {
            ensureInboxFolder();
            renderPassBitmap(path, mask, w, h);
        }

        pass_outputfile.release();

        // re-render when the existing image has other dimensions
        if (exists && w > 0 && h > 0) {
            // The image size is read from the file header into a two-element array: width first,
            // then height.
            int[] size = new int[2];
            AndroidBitmap.readImageSize(path, size);
            int actual_w = size[0];
            int actual_h = size[1];
            if (w != actual_w || h != actual_h) {
                renderPassBitmap(path, mask, w, h);
                reloadPending = true;
            }
        }

    }

    /**
     * Loads the icon resource, scales it to the target size and frees the source before writing. A
     * failed write is only printed, and the scaled bitmap is freed either way.
     */
    public void renderPassBitmap(String path, Object mask, int w, int h) {
        AndroidBitmap aBitmap = AndroidBitmap.loadFromSettings(mask);
        AndroidBitmap tempBitmap = aBitmap.scaled(w, h);
        aBitmap.recycle();
        try {
            // The first argument selects the output format; 80 is the quality passed to the
            // encoder.
            tempBitmap.compressTo(1, 80, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        tempBitmap.recycle();
    }

    /**
     * Returns a handle to a pkpass.pass file that does not yet exist and makes sure its parent
     * folder exists. A non-local import retries random store type 1 folders until the path is
     * unused; a local import takes a single random folder for type 4, which resolves under the
     * temp folder.
     */
    public LocalFile acquireImportFolder(boolean local) throws NoStorageSpaceException {
        LocalFile result;
        String parentPath;
        if (!local) {
            result = null;
            do {
                if (result != null) {
                    result.release();
                }
                result = getRandomFolder(1);
                parentPath = result.getParentPath();
            }
            while (result.exists());
        } else {
            result = getRandomFolder(4);
            parentPath = result.getParentPath();
        }
        // makeDirs alone is not trusted: the folder is checked afterwards, and its absence is
        // reported as a lack of storage space.
        LocalFile temp = new LocalFile(parentPath);
        temp.makeDirs();
        if (!temp.exists()) {
            throw new NoStorageSpaceException();
        }
        temp.release();
        return result;
    }

    /**
     * Same scheme as acquireImportFolder using store type 6, always retrying until a fresh path is
     * found.
     */
    public LocalFile acquireTempFolder() throws NoStorageSpaceException {
        LocalFile result = null;
        String parentPath;
        do {
            if (result != null) {
                result.release();
            }
            result = getRandomFolder(6);
            parentPath = result.getParentPath();
        }
        while (result.exists());
        LocalFile temp = new LocalFile(parentPath);
        temp.makeDirs();
        if (!temp.exists()) {
            throw new NoStorageSpaceException();
        }
        temp.release();
        return result;
    }

    /**
     * Uses the fixed per-store folder for type 5 rather than a GUID folder, then creates its
     * parent in the same way.
     */
    public LocalFile acquireStoreImportFolder(boolean local) throws NoStorageSpaceException {
        LocalFile result = null;
        String parentPath;
        do {
            if (result != null) {
                result.release();
            }
            result = getImportFolder(5, local);
            parentPath = result.getParentPath();
        }
        while (result.exists());
        LocalFile temp = new LocalFile(parentPath);
        temp.makeDirs();
        if (!temp.exists()) {
            throw new NoStorageSpaceException();
        }
        temp.release();
        return result;
    }

    public void setForceRefresh(boolean refresh) {
        forceRefresh = refresh;
    }

    /**
     * Type 4 resolves under the temp folder path; any other type resolves to the section folder
     * under the encryption temp directory. Either way the GUID folder's pkpass.pass URL is
     * returned.
     */
    public LocalFile buildInternalStoreFolder(int storeType, String guid) {
        String path = null;
        String folderName = guid;
        if (storeType != 4) {
            PassSection section = PassHelper.getSection(storeType);
            path = EncryptionEngine.getTempDirectory() + "/" + section.getFolderName() + "/" + folderName;
        } else {
            path = getTempFolderPath() + folderName;
        }

        String result = getPkpassPath(path);
        return new LocalFile(result);
    }

    /**
     * External counterpart of buildInternalStoreFolder: the GUID folder is placed under the
     * section's store directory for every type except 4.
     */
    public LocalFile buildStoreFolder(int storeType, String guid) {
        String path = null;
        String folderName = guid;

        if (storeType != 4) {
            PassHelper.getSection(storeType);
            path = getStoreSubfolder(storeType, folderName);
        } else {
            path = getTempFolderPath() + folderName;
        }

        String result = getPkpassPath(path);
        return new LocalFile(result);
    }

    /**
     * Section-level pkpass.pass path in the internal area, with no GUID folder.
     */
    public LocalFile getInternalFolderForStore(int storeType) {
        String path = null;
        PassSection section = PassHelper.getSection(storeType);
        path = EncryptionEngine.getTempDirectory() + "/" + section.getFolderName();
        String result = getPkpassPath(path);
        return new LocalFile(result);
    }

    /**
     * A new GUID is made on each call, so two calls never share a folder.
     */
    public final LocalFile getInternalStoreFolder(int storeType) {
        return buildInternalStoreFolder(storeType, Guid.create().toHexString());
    }

    /**
     * pkpass.pass directly inside the section's external store directory.
     */
    public LocalFile getExternalStoreFolder(int storeType) {
        String url = getStoreDirectory(storeType);
        String result = getPkpassPath(url);
        return new LocalFile(result);
    }

    /**
     * With data encryption on, the GUID folder is internal; otherwise it is in the external store,
     * so the same type can land in either area depending on the setting.
     */
    public LocalFile getRandomFolder(int storeType) {
        LocalFile path;
        if (Settings.getInstance().isEncryptData()) {
            Logger.debug("PassImportRunnable", "getRandomFolder Using INTERNAL folder as encyption enabled");
            path = getInternalStoreFolder(storeType);
        } else {
            Logger.debug("PassImportRunnable", "getRandomFolder Using EXTERNAL folder as encyption DISABLED");
            path = getRandomStoreFolder(storeType);
        }
        Log.v("PassImportRunnable", "pkpass.pass aFolder: " + path.getAbsolutePath2());

        return path;
    }

    /**
     * The internal area is used only when encryption is on and the import is local; every other
     * combination uses the external store directory.
     */
    public LocalFile getImportFolder(int storeType, boolean local) {
        LocalFile desired_folder = null;

        if (Settings.getInstance().isEncryptData() && local) {
            Logger.debug("PassImportRunnable", "getRandomFolder Using INTERNAL folder as encyption enabled");
            desired_folder = getInternalFolderForStore(storeType);
        } else {
            Logger.debug("PassImportRunnable", "getRandomFolder Using EXTERNAL folder as encyption DISABLED");
            desired_folder = getExternalStoreFolder(storeType);
        }

        return desired_folder;
    }

    /**
     * Returns the section folder itself, without a pkpass.pass entry, following the same
     * encryption choice as getRandomFolder.
     */
    public String getImportFolderPath(int storeType) {

        String path = null;
        if (Settings.getInstance().isEncryptData()) {
            Logger.debug("PassImportRunnable", "getRandomFolder Using INTERNAL folder as encyption enabled");
            PassSection section = PassHelper.getSection(storeType);
            path = EncryptionEngine.getTempDirectory() + "/" + section.getFolderName();
        } else {
            Logger.debug("PassImportRunnable", "getRandomFolder Using EXTERNAL folder as encyption DISABLED");
            path = PassbookController.getStoreDirectory(storeType);
        }

        return path;
    }

    /**
     * A fresh GUID folder in the external store area.
     */
    public final LocalFile getRandomStoreFolder(int storeType) {
        String guid = Guid.create().toHexString();
        return buildStoreFolder(storeType, guid);
    }

    public final String toFileUrl(String path) {
        return !path.startsWith("file://") ? "file://" + path : path;
    }

    /**
     * Callbacks delivered by the notify methods; each call arrives in its own posted task.
     */
    public static interface ControllerListener {
        void onPassError(DownloadResult aError, int aLoadType);

        void onPassLoaded(Pass aPass, int aLoadType, int aRequestId);

        void onPassRendered(int aRequestId, AndroidBitmap aData, Pass aPass);

        void onProgress(int aProgress, int aLoadType);
    }

    /**
     * The integer values are what onPassLoaded sends to listeners and what fromValue reads back.
     */
    public static enum LoadType {
        Undefined(0),
        New(1),
        Updated(2),
        Same(3),
        UpdatedRender(4),
        DifferentLanguage(5),
        Temp(6),;

        public static int toValue(LoadType lt) {
            return lt.mValue;
        }

        public static LoadType[] getAllTypes() {
            return new LoadType[]{LoadType.Undefined, LoadType.New, LoadType.Updated, LoadType.Same, LoadType.UpdatedRender, LoadType.DifferentLanguage, LoadType.Temp};
        }

        /**
         * Unknown values fall back to Undefined; for example, 9 gives Undefined.
         */
        public static LoadType fromValue(int aIntValue) {
            LoadType result = LoadType.Undefined;
            for (LoadType aLoadType : LoadType.values()) {
                if (aIntValue == aLoadType.mValue) {
                    result = aLoadType;
                    break;
                }
            }
            return result;
        }

        private LoadType(int aValue) {
            mValue = aValue;
        }

        private final int mValue;
    }

    /**
     * Forwards a load reported by the import side to every controller listener.
     */
    @Override
    public void onPassLoaded(Pass aPass, LoadType aLoadtype, int aRequestId) {
        notifyLoadComplete(aPass, aLoadtype, aRequestId);
    }

}
