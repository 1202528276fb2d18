/*
 * Runs pass imports on one background thread that is fed by four priority queues of
 * DownloadRequest objects, where queue 0 is served first. For each task, runImport finds where the
 * zip data starts, then doImportAndVerify unzips the pass, moves it into a store folder, compares
 * it with passes already held, renders its images and records it in a PassStore. Progress,
 * per-task results and empty queues are reported to one ImportListener. Callers on other threads
 * enqueue tasks, set the render size or raise the cancelled flag, and the worker wakes through
 * wait and notify on this object. All access to the queues is synchronized on this object.
 */
package com.garvarix.passwallet.common;

import android.util.Log;

import com.garvarix.passwallet.common.PassbookController.DownloadRequest;
import com.garvarix.passwallet.common.PassbookController.LoadType;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.cache.FileUrls;
import app.canvas.AndroidBitmap;
import app.canvas.BackgroundTask;
import canvas.FileHeaderReader;
import app.canvas.PassHelper;
import app.canvas.ZipExtractor;
import app.crypto.EncryptionEngine;
import app.download.DownloadResult;
import app.text.LocalFile;
import logging.Logger;
import app.logging.CrashReporter;
import app.listener.PushSettingListener;
import app.layout.PassRenderer;
import files.BaseFile;
import uk.co.obvetia.ravlib.common.exception.NoStorageSpaceException;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

/**
 * The thread starts itself at the end of its constructor, so an instance starts working as soon as
 * it is built. It also serves as the PassRenderer progress listener while a pass is being drawn.
 */
public class PassImportRunnable extends Thread implements PassRenderer.ProgressListener {

	/**
	 * Every callback takes the priority or id of the current task, which lets the receiver tell
	 * concurrent imports apart. The completion and empty-queue callbacks are posted through
	 * BackgroundTask.postToHandler; the others are called directly on the import thread.
	 */
	public interface ImportListener {
		void onProgressUpdate(int taskPriority, int progress, int taskId);

		void onImportComplete(int priority, LoadResult result);

		void onQueueEmpty(int priority);

		void onPassLoaded(Pass pass, LoadType type, int taskId);

		void onRendered(int priority, int taskId, AndroidBitmap bitmap, Pass pass);
	}

	public final ImportListener listener;
	/**
	 * Array of priority queues. Queue 0 is served first.
	 */
	@SuppressWarnings("rawtypes")
	public final RavArrayList[] queues = new RavArrayList[4];
	/**
	 * Render size in pixels. A zero in either value means the size is not known yet, and
	 * waitForWork will not import until setDimensions or the constructor supplies both.
	 */
	public int width = 0, height = 0;
	/**
	 * These are static, so they are shared by every instance. When useCustomSize is set, each
	 * render also produces a grayscale image sized from customWidth and customHeight.
	 */
	public static boolean useCustomSize = false;
	public static int customWidth = Integer.MIN_VALUE;
	public static int customHeight = Integer.MIN_VALUE;
	/**
	 * Written only by the import thread. It is null between tasks, and currentTaskId and
	 * currentTaskTime return -1 while it is null.
	 */
	public DownloadRequest currentTask = null;
	/**
	 * Raised from outside to stop the current import. checkIfCancelled pushes the task back onto
	 * its queue, and waitForWork clears the flag after each cycle.
	 */
	public volatile boolean cancelled = false;
	public Pass currentPass = null;
	/**
	 * Last stage passed to setStage. The values run from 1 to 7, and each maps to a progress
	 * percentage.
	 */
	public int stage = 1;
	/**
	 * True only while the thread is blocked inside wait() in waitForWork.
	 */
	public boolean waiting = false;

	/**
	 * Reads the initial render size from Settings and creates the four empty queues before calling
	 * start(). If the screen size is zero, the thread stays idle until setDimensions is called.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
    public PassImportRunnable(ImportListener listener) {

		super();
		Logger.log("PassImportRunnable", "Creating PassImportRunnable");
		this.listener = listener;
		width = Settings.getInstance().getScreenWidth();
		height = Settings.getInstance().getScreenHeight();

		// Initialise priority queues.
		for (int i = 0; i < 4; i++) {
			queues[i] = new RavArrayList();
		}
		// Called last so that run() never sees an uninitialised queue or listener.
		start();
	}

	/**
	 * Called on the UI thread after an import has finished.
	 * 
	 * @param result
	 *            the LoadResult from a new pass import.
	 */
	private void notifyImportComplete(final int priority, final LoadResult result) {
		// result.toString() is called before the null check below, so result must be non-null.
		// onTaskComplete posts this call only when it has a result.
		Logger.info("PassImportRunnable", "notifyComplete : taskPriority=" + priority + " result=" + result.toString());
		Log.i("FCMIntentService", "importComplete: " + result);
		if (listener != null) {
			listener.onImportComplete(priority, result);
		}
	}

	/**
	 * Posted by onTaskComplete when the queue at the finished task's priority has no tasks left.
	 */
	private void notifyQueueEmpty(final int priority) {
		if (listener != null) {
			listener.onQueueEmpty(priority);
		}
	}

	/**
	 * Copies the import date, the push flags and the guid of the stored pass (passArray element 0)
	 * onto the newly loaded pass, so a re-import keeps its identity. It then either updates the
	 * pass in place or replaces the old entry in the store.
	 */
	public final void updateExistingPass(Pass pass, PassStore store, RavArrayListSerializable passArray, int result) {
		Pass existing = (Pass) passArray.get(0);
		pass.setDateImported(existing.getDateImported());
		pass.setPushSupported(existing.isPushSupported());
		pass.setPushRegistered(existing.isPushRegistered());
		pass.setPushEnabled(existing.isPushEnabled());
		pass.setGuid(existing.getGuid());
		if (existing.isUpdateNeeded() == false) {
			pass.clearUpdateNeeded();
		}
		// The update timestamps change only for results 2, 3 and 4. Result 5, a language change,
		// keeps the existing dates.
		if (result == 2 || result == 4 || result == 3) {
			pass.setDateUpdated(System.currentTimeMillis());
			pass.setPassesUpdatedSince(System.currentTimeMillis());
		}
		// If the webservice has changed - inform the listener.
		if (!pass.getWebServiceUrl().equals(existing.getWebServiceUrl())) {
			// The store listener is told only when the web service URL has changed and the
			// listener is enabled, passing both the old pass and the new one.
			PushSettingListener storeListener = PassHelper.getStoreListener();
			if (storeListener != null && storeListener.isEnabled()) {
				storeListener.passUpdateUrlChanged(existing, pass);
			}
		}
		// If the folder is the same, the store entry is updated in place. A different folder means
		// the new pass lives elsewhere, so the old entry is replaced.
		if (existing.getPassFolderPath().compareTo(pass.getPassFolderPath()) == 0) {
			store.updatePassInStore(pass);
		} else {
			store.replacePass(existing, pass);
		}
	}

	/**
	 * The folder is removed only for status 0 or 1, which covers a new pass or one not found in
	 * any store. A failed update therefore leaves the existing pass files in place. The returned
	 * code is always -2.
	 */
	public final LoadResult failVerification(int result, String passFolderPath, int taskId) {
		Logger.log("PassImportRunnable", "Verification of Pass manifest failed.");
		if (result == 1 || result == 0)
		{
			deletePassFolder(passFolderPath);
		}
		return new LoadResult(taskId, -2);
	}

	/**
	 * Checks for a specific URL being in one of our queues.
	 * 
	 * @param url
	 * @return true if it is
	 */
	@SuppressWarnings("unchecked")
    public boolean isQueued(final String url) {

		// Scans queues 0 to 3 under the lock and stops at the first request whose URL matches
		// exactly. The task that is currently running has already been removed from its queue, so
		// it is not found here.
		synchronized (this) {

			DownloadRequest next = null;
			boolean result = false;

			// The outer condition ends the scan once a match is found, and the inner break leaves
			// the current queue.
			for (int priority = 0; priority < 4 && !result; priority++) {
				for (int i = 0; i < queues[priority].size(); i++) {
					next = (DownloadRequest) queues[priority].get(i);
					if (next != null && url.compareTo(next.getUrl()) == 0) {
						result = true;
						break;
					}
				}
			}
			return result;
		}
	}
	/**
	 * Only peeks, because nextTask(false) leaves the task in its queue.
	 */
	public boolean hasPending() {
        DownloadRequest pending = nextTask(false);
        return pending != null;
    }

	/**
	 * Both values must be non-zero. For example, a width of 1080 with a height of 0 still counts
	 * as having no dimensions.
	 */
	public final boolean hasDimensions() {
		return width != 0 && height != 0;
	}

    /**
     * Delegates to PassHelper and checks the absolute path. deletePassFolder uses this as one of
     * its guards before deleting anything.
     */
    public final boolean isImportable(final LocalFile startFolder) {

		return PassHelper.isStoragePath(startFolder.getAbsolutePath2());
	}

	/**
	 * Compares only the last path segment, case-sensitively. A folder named "passes", "archive" or
	 * "template" is never deleted by deletePassFolder.
	 */
	public final boolean isSystemFolder(LocalFile startFolder) {

		String path = startFolder.getName();
		boolean result = path.equals("passes") || path.equals("archive") || path.equals("template");
		return result;
	}

	/**
	 * Busy while a task is running, or while any queue still holds a request.
	 */
	public boolean isBusy() {

		return currentTaskId() != -1 || hasPending();
	}

	/**
	 * Checks an exception and determines whether the thread should continue
	 * after it happens.
	 * 
	 * @param e
	 *            the Exception to process
	 * @return true if the thread should continue
	 */
	public boolean shouldContinueAfterError(final Exception e) {

		// As written, every error, and the null passed by run(), leads to another loop, so the
		// thread keeps serving until the process ends.
		return true;
	}

	/**
	 * Called when the current task has finished. Reports the result on the UI
	 * thread and removes the files of a failed import.
	 * 
	 * @param results
	 *            the LoadResult of the task.
	 */
	@SuppressWarnings("unchecked")
    public void onTaskComplete(final Object results) {
	    // Expects currentTask to be set, because its URL and priority identify both the result
	    // being reported and the queue that is checked for emptiness.
	    Logger.log("PassImportRunnable", "notifyComplete priority " + currentTask.getPriority());
		synchronized (this) {
			
			final LoadResult result = (LoadResult) results;
			final String url = currentTask.getUrl();
			final int taskPriority = currentTask.getPriority();

			if (currentTask != null) {
				String passName = result.getPass() != null ? result.getPass().getFirstTitle() : "";
				Logger.log("PassImportRunnable", "notifyComplete " + currentTask.getPriority() + " for " + url + " '" + passName + "'");
			}
			
			// Stage 7 falls to the default case of setStage, which reports 100%.
			setStage(7);
			
			if (result != null) {
				
				// The result is captured in final locals so the posted Runnable does not read
				// currentTask, which runImport resets to null right afterwards.
				BackgroundTask.postToHandler(new Runnable() {
					@Override
					public void run() {
						notifyImportComplete(taskPriority, result);
					}
				});
			}

			// Handle any errors that occurred during the import of this pass.
			if (result != null && result.getError() != null && url != null) {
				// On any error, the encrypted temp copy and the pass folder made from this URL are
				// both removed. deletePassFolder turns a file path into its parent folder.
				EncryptionEngine.getInstance().deleteTempFile(url);
				deletePassFolder(url);
			}

			final int curPriority = currentTask.getPriority();
			// The task has already been removed by nextTask(true), so a size of 0 means no other
			// request of the same priority is waiting.
			if (queues[curPriority].size() == 0) {
				BackgroundTask.postToHandler(new Runnable() {
					@Override
					public void run() {
						notifyQueueEmpty(curPriority);
					}
				});
			}
		}
	}
	
	/**
	 * Enqueue a task at a specified priority level.
	 * 
	 * @param dlTask
	 *            the task to load a pass from.
	 * @param priority
	 *            the priority of the task in the queue.
	 */
	public void enqueue(DownloadRequest dlTask, int priority) {

		// A priority outside 0 to 3 is dropped without error or callback.
		if (priority >= 0 && priority < 4) {

			dlTask.setPriority(priority);
			
			// Lock the queues whilst we add the new task.
			synchronized (this) {
				
				queues[priority].add(dlTask);
				// Wakes the import thread if it is blocked in waitForWork. Adding and notifying
				// under the same lock means the wake-up cannot be lost between its check and its
				// wait.
				notify();
			}
		}
	}

	/**
	 * Queues every path with a download type of 0.
	 */
	public void enqueueFiles(RavArrayListSerializable files, int priority) {
		enqueueFilesWithPriority(files, priority, 0);
	}

	/**
	 * downloadPriority is stored in the request's attempts field. removeTasksByType later matches
	 * on that same field.
	 */
	public void enqueueFilesWithPriority(RavArrayListSerializable files, int priority, int downloadPriority) {

		if (priority >= 0 && priority < 4) {
			for (int i = 0; i < files.size(); i++) {
				String url = (String) files.get(i);
				DownloadRequest dlTask = new DownloadRequest(url);
				// Each file gets its own request, enqueued one at a time, so each enqueue also
				// sends its own notify.
				dlTask.setAttempts(downloadPriority);
				enqueue(dlTask, priority);
			}
		}
	}

	/**
	 * Remove queued tasks of the given type.
	 * 
	 * @param downloadType
	 */
	@SuppressWarnings("unchecked")
    public void removeTasksByType(final int downloadType) {

		synchronized (this) {

			if (currentTask != null) {
				Logger.log("PassImportRunnable", "Active " + currentTask.getUrl() + " " + currentTask.getAttempts());
			}

			for (int i = 0; i < 4; i++) {

				// Walks each queue backwards, so removing index j does not shift the entries still
				// to be checked. The running currentTask is not in any queue and is not touched.
				for (int j = queues[i].size() - 1; j >= 0; j--) {

					DownloadRequest request = (DownloadRequest) queues[i].get(j);
					if (request != null && request.getAttempts() == downloadType) {
						queues[i].remove(j);
					}
				}
			}
		}
	}

	/**
	 * Check if we should pause the importing current task.
	 * 
	 * @return true if the import should be halted for a higher priority task.
	 */
	@SuppressWarnings("unchecked")
	public final boolean checkIfCancelled() {
		// When the flag is set, the current task is put back at the head of its own queue, so it
		// runs again before later tasks of the same priority. Callers then return null, and
		// runImport skips the completion report.
		boolean cancelled = isCancelled();

		if (cancelled && currentTask != null) {

			// Push the task back on to the queue so that
			// we can restart it when we have processed the
			// others on the queue.
			synchronized (this) {
				queues[currentTask.getPriority()].add(0, currentTask);
				Logger.log("PassImportRunnable", "checkIfCancelled re-queueing " + currentTask.getUrl());
			}
		}
		return cancelled;
	}

	/**
	 * Directories are rebuilt under the target folder and walked depth-first. Files are copied one
	 * by one, and both handles are released after each copy.
	 */
	public final void copyFolderRecursive(final LocalFile targetParentFolder, final LocalFile currentSrcFile) throws IOException {

		if (currentSrcFile.isDirectory()) {
			LocalFile newFolder = new LocalFile(targetParentFolder.getAbsolutePath2() + "/" + currentSrcFile.getName() + "/");
			newFolder.makeDirs();
			LocalFile[] subfiles = currentSrcFile.listFiles();
			for (LocalFile subfile : subfiles) {
				copyFolderRecursive(newFolder, subfile);
			}
		} else {
			LocalFile newFile = new LocalFile(targetParentFolder.getAbsolutePath2() + "/" + currentSrcFile.getName());
			newFile.copyFrom(currentSrcFile);

			// ensure we release and remove the individual file
			newFile.release();
			currentSrcFile.release();
		}
	}

    /**
     * Moves a pass folder to its store location, copying it when a rename
     * fails.
     *
     * @param startFolderPath
     * @return the new folder path ending in "/"
     * @throws IOException
     */
	public final String moveToStore(final String startFolderPath) throws IOException {

		// Store type 4 marks a folder under the temp path, which goes to the controller's temp
		// output folder. Any other folder is matched to its store by path and name, and a folder
		// of that name is built there.
		final LocalFile startFolder = new LocalFile(startFolderPath);
		String startFolderName = startFolder.getName();
		// Store type 4 is used for folders below the temp folder
		int storeType;
		if (startFolderPath.startsWith(PassbookController.getInstance().getTempFolderPath())) {
		    storeType = 4;
		} else {
		    storeType = PassStore.getStoreForPath(startFolderPath, startFolderName).getStoreType();
		}
		final LocalFile targetFolder;
		if (storeType != 4) {
		    targetFolder = PassbookController.getInstance().buildStoreFolder(storeType, startFolderName);
		} else {
		    targetFolder = PassbookController.getInstance().getTempOutputFolder(true);
		}
		final LocalFile targetParentFolder = new LocalFile(targetFolder.getParentPath());
		final String startPath = startFolder.getAbsolutePath2();
		final String endPath = targetParentFolder.getAbsolutePath2();

		// If the folder already sits at the target, nothing is moved and the same path comes back
		// with a trailing "/".
		if (startPath.contentEquals(endPath) == false) {
		    // A rename is tried first. If it fails, the contents are copied into the target folder
		    // and the source folder is then deleted recursively.
		    if (startFolder.moveTo(targetParentFolder)) {
		        Logger.log("PassImportRunnable", "Rename OK of " + startPath + " to " + endPath);
		    } else {
		        Logger.log("PassImportRunnable", "Rename FAILED of " + startPath + " to " + endPath + " so doing full copy");
		        targetParentFolder.makeDirs();
		        LocalFile[] subfiles = startFolder.listFiles();
		        for (LocalFile subfile : subfiles) {
		            copyFolderRecursive(targetParentFolder, subfile);
		        }
		        targetParentFolder.getAbsolutePath2();
		        BaseFile.deleteRecursively(startFolder);
		    }
		}
		// The returned path always ends in "/", which Pass.loadFromFolder and deletePassFolder
		// receive as they stand.
		return targetParentFolder.getAbsolutePath2() + "/";

	}

	/**
	 * Reads the volatile flag directly; checkIfCancelled is the variant that also re-queues the
	 * task.
	 */
	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	/**
	 * Deletes the image files generated for a pass.
	 * 
	 * @param pass
	 *            The pass to delete the images for
	 */
	public final void deleteCouponFiles(Pass pass) {

		// Removes both variants of each generated image, as returned for false and true, plus the
		// manifest. A path that comes back null is skipped by deleteFile.
		deleteFile(pass.getStripImagePath(false));
		deleteFile(pass.getStripImagePath(true));
		deleteFile(pass.getBackgroundImagePath(false));
		deleteFile(pass.getBackgroundImagePath(true));
		deleteFile(pass.getLogoImagePath(false));
		deleteFile(pass.getLogoImagePath(true));
		deleteFile(pass.getThumbnailImagePath(false));
		deleteFile(pass.getThumbnailImagePath(true));
		deleteFile(pass.getFooterImagePath(false));
		deleteFile(pass.getFooterImagePath(true));
		deleteFile(pass.getManifestPath());
	}
	/**
	 * The path is resolved through EncryptionEngine. A null path or an unresolved file is skipped
	 * without error.
	 */
	public final void deleteFile(String path) {
		if (path != null) {
			LocalFile dstFile = EncryptionEngine.resolveFile(path);
			if (dstFile != null) {
				dstFile.deleteFile();
			}
		}
	}
	/**
	 * Delete a pass folder so that we don't get left with passes that could not
	 * be read.
	 * 
	 * @param path
	 */
	public final void deletePassFolder(final String path) {

		// For a file path, the parent folder is deleted instead. Deletion happens only when the
		// folder lies under the base directory, passes the storage check and is not a system
		// folder, so a path outside these rules is left alone.
		Logger.log("PassImportRunnable", "Deleting pass folder " + path);

		if (path != null) {
			LocalFile file = new LocalFile(path);
			if (file.exists()) {
				// For example, ".../passes/abc/pass.pkpass" becomes ".../passes/abc", and that
				// folder is only deleted if it also passes the checks below.
				if (file.isDirectory() == false) {
					String parentPath = file.getParentPath();
					file.release();
					file = new LocalFile(parentPath);
				}

				String baseDirPath = PassHelper.getBaseDir();

				// All three checks must hold. Stopping a base-level folder such as "passes" from
				// being deleted keeps every stored pass from being wiped out.
				if (file.getAbsolutePath2().startsWith(baseDirPath) && isImportable(file) && isSystemFolder(file) == false) {
					BaseFile.deleteRecursively(file);
					file.release();
				}

			}
			file.release();
		}
	}

	/**
	 * Unzips, stores, verifies and renders a pass file.
	 * 
	 * @param taskId
	 * @param taskFolder
	 *            the pass file
	 * @param order
	 *            the offset of the zip data in the file
	 * @param local
	 *            true if a pass that is not found should be treated as new
	 * @return the LoadResult, or null if the import was cancelled or aborted
	 */
	public Object doImportAndVerify(final int taskId, final LocalFile taskFolder, int order, boolean local) {
		// Works in order: strip any header, unzip, optionally encrypt, move into a store folder,
		// then load the pass. Next it finds the status against the stored passes, renders, and
		// records the result in the store. A cancellation at any checkpoint returns null with the
		// task re-queued. Failures give a LoadResult with a negative code, and the finally block
		// always removes the temp copy and releases the semaphore on the matched pass.
		Logger.log("PassImportRunnable", " doImportAndVerifyPassFolder " + taskFolder.getAbsolutePath2());
		LoadResult loadResult = null;
		String taskFolderPath = taskFolder.getParentPath();
		RavArrayListSerializable passesWithSameGuid = new RavArrayListSerializable();
		// When the zip data does not start at the beginning a copy without the header is used
		LocalFile processingFile = null;
		LocalFile tempFile = null;
		try {
			if (order > 0) {
				Logger.log("PassImportRunnable", "Pass file has PK starting at " + order + " so using temporary file");
				// tempFile keeps the copy so the finally block can delete it, whatever path the
				// method leaves by.
				processingFile = new LocalFile(taskFolder.getAbsolutePath2() + ".tmp");
				tempFile = processingFile;
				try {
					processingFile.copyFromSkipping(taskFolder, order);
				} finally {
					taskFolder.release();
				}
			} else {
				processingFile = taskFolder;
			}

			Logger.log("PassImportRunnable", " doUnzip newPassFile " + processingFile.getAbsolutePath2());
			// A non-null DownloadResult means extraction failed. The files are unzipped into the
			// folder that holds the processing file, which is the same folder as taskFolderPath.
			DownloadResult unzipResult = unzipPass(processingFile);
			if (unzipResult != null) {
				return handleFailedUnzip(unzipResult, processingFile);
			}

			// Encryption is done before the move, so the store only ever receives the encrypted
			// form when the setting is on.
			if (Settings.getInstance().isEncryptData()) {
				EncryptionEngine.getInstance().encryptDirectory(taskFolderPath);
			}
			// Take the files and put into their storebased folder
			taskFolderPath = moveToStore(taskFolderPath);

			// This is the first cancellation checkpoint, placed after the files are unzipped and
			// moved.
			if (checkIfCancelled()) {
				Logger.log("PassImportRunnable", "CANCELLED - return post-peek");
				return null;
			}

			// A folder that does not load as a pass skips all the store work, and the method ends
			// with loadResult still null. runImport turns that into -3 unless the task was
			// cancelled.
			Pass passObject = Pass.loadFromFolder(taskFolderPath);
			if (passObject != null) {
				currentPass = passObject;
				Logger.debug("PassImportRunnable", "Read pass " + passObject.getFirstTitle());
				// findStatus stops at the first store that holds a match, and findDuplicate adds
				// at most one pass before breaking. This list therefore holds zero or one pass.
				int result = findStatus(passObject, passesWithSameGuid);
				// The matched stored pass is locked for the rest of the import, and the lock is
				// released in the finally block.
				if (passesWithSameGuid.size() > 0) {
					((Pass) passesWithSameGuid.get(0)).acquireSemaphore();
					// A different web service URL clears the push registration, so the new pass
					// has to register again.
					if (!((Pass) passesWithSameGuid.get(0)).getWebServiceUrl().equals(passObject.getWebServiceUrl())) {
						passObject.setPushRegistered(false);
					}
				}
				// A local pass that was not found is imported as new without a store
				if (local && result == 1) {
					// Status 6 means a local file that matched nothing. It skips store selection,
					// does not fail for a missing store, and does not match markImported or
					// updateExistingPass below.
					result = 6;
				}
				PassStore store;
				if (result != 6) {
					if (passesWithSameGuid.size() > 0) {
						store = PassStore.getStoreForPass((Pass) passesWithSameGuid.get(0));
					} else {
						store = PassStore.getStoreForPass(passObject);
					}
				} else {
					store = null;
				}
				// With no store for a pass that needs one, the result is -8. Folder contents are
				// removed only for status 0 or 1, so an existing pass's files are kept.
				if (store == null && result != 6) {
					if (result == 1 || result == 0) {
						deletePassFolder(taskFolderPath);
					}
					loadResult = new LoadResult(taskId, -8);
					passObject = null;
				} else if (result == 3) {
					passObject = handleDuplicate(passObject, store, passesWithSameGuid, taskFolderPath);
					loadResult = new LoadResult(taskId, passObject, result);
				} else {
					if (checkIfCancelled()) {
						Logger.log("PassImportRunnable", "CANCELLED - return post-unzip");
						return null;
					}

					if (unzipResult != null) {
						handleFailedUnzip(unzipResult, processingFile);
					} else {
						if (checkIfCancelled()) {
							Logger.log("PassImportRunnable", "CANCELLED - return pre-verify");
							return null;
						}
						setStage(4);
					}

					// A pass without a manifest file fails verification, which returns -2.
					if (passObject.hasManifestFile()) {
						Logger.debug("PassImportRunnable", "Verified pass " + passObject.getFirstTitle());

						// Records the timestamp of the request that delivered this file, or -1
						// when no task is current.
						passObject.setDateServerLastModified(currentTaskTime());
						setStage(5);

						if (result != 3) {
							// We process this pass further - generate background etc.
							int renderWidth = width;
							// In portrait, the size is used as it is. In landscape the height is
							// made taller than the width: for example, 1000 x 600 gives 1000 /
							// 0.6804734 = 1469.56, so the render is 1000 x 1469.
							int renderHeight = height;
							// Get landscape render size
							if (renderWidth > renderHeight) {
								renderHeight = (int) (renderWidth / 0.6804734f);
							}

							// For an updated manifest, the listener hears about the pass before
							// rendering, with the LoadType Updated.
							if (result == 2) {
								listener.onPassLoaded(passObject, LoadType.Updated, taskId);
							}

							boolean ok;
							// A custom-size render first draws the grayscale copy at the size from
							// computeScreenSize, then the normal render.
							if (useCustomSize) {
								int[] dims = PassRenderer.Companion.computeScreenSize(customWidth, customHeight);
								ok = renderWithCustomSize(passObject, renderWidth, renderHeight, useCustomSize, dims);
							} else {
								ok = renderCoupon(passObject, renderWidth, renderHeight);
							}
							// When rendering fails, the pass is dropped from the store's cache.
							// Where there is no store, which is status 6, there is nothing to
							// drop.
							if (ok == false && store != null) {
								store.removeCachedPass(passObject);
							}

							// Both a cancel and a render failure return null. Only a cancel
							// re-queues the task, and runImport reports -3 for the failure case.
							if (checkIfCancelled() || !ok) {
								Logger.log(
										"PassImportRunnable",
										"ABORTING COUPON CREATION FOR  " + passObject.getFirstTitle() + " cancelled: " + checkIfCancelled()
												+ " failed:" + !ok);

								return null;
							}
						} else {
							Logger.debug("PassImportRunnable", "Same so NOT creating background for " + passObject.getFirstTitle());
						}

						// Status 1 adds the pass to the store with the current time. Statuses 2, 4
						// and 5 merge it with the stored pass through updateExistingPass.
						if (result == 1) {
							markImported(passObject, store);
						} else if (result != 2 && result != 4 && result != 5) {
							if (result == 3) {
								passObject = handleDuplicate(passObject, store, passesWithSameGuid, taskFolderPath);
							}
						} else {
							updateExistingPass(passObject, store, passesWithSameGuid, result);
						}

						loadResult = new LoadResult(taskId, passObject, result);
					} else {
						loadResult = failVerification(result, taskFolderPath, taskId);
						passObject = null;
					}
				}
				// The generated images are removed once the pass is recorded, and only when
				// PassHelper reports that it is ready.
				if (PassHelper.isReady() && passObject != null) {
					// Delete the background images here.
					deleteCouponFiles(passObject);
				}
			}
		} catch (NoStorageSpaceException e) {
			// Each failure deletes the folder that taskFolderPath points to at the time it
			// happens: the unzip folder before the move, the store folder after it.
			loadResult = new LoadResult(taskId, -7);
			deletePassFolder(taskFolderPath);
			CrashReporter.recordException2(e);
		} catch (Exception e) {
			CrashReporter.recordException2(e);
			// Any other exception is recorded and reported as -3.
			loadResult = new LoadResult(taskId, -3);
			deletePassFolder(taskFolderPath);
		} finally {
			// The copy without the header exists only when order was above 0.
			if (tempFile != null) {
				Logger.log("PassImportRunnable", "Deleting temp file " + tempFile.getAbsolutePath2());
				tempFile.deleteFile();
				tempFile.release();
			}

			try {
				// This is wrapped in its own try so that a failure while releasing cannot hide the
				// result or replace it.
				if (passesWithSameGuid.size() > 0) {
					((Pass) passesWithSameGuid.get(0)).releaseSemaphore();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		currentPass = null;
		return loadResult;
	}

	/**
	 * Returns -1 when no task is running, and this -1 is used as the id in progress calls made
	 * between tasks.
	 */
	public final int currentTaskId() {
		return currentTask != null ? currentTask.getRequestId() : -1;
	}

	/**
	 * handleDuplicate treats -1 as meaning no timestamp is available and leaves the stored date
	 * unchanged.
	 */
	public final long currentTaskTime() {
		return currentTask != null ? currentTask.getTimestamp() : -1L;
	}
	
	/**
	 * Takes the highest-priority task off its queue and imports it. A result always comes back
	 * through onTaskComplete, except when the import was cancelled and the task was re-queued.
	 * currentTask is cleared in the finally block, whatever path the method ends by.
	 */
	public final void runImport() {
		Logger.log("PassImportRunnable", "Starting import...");

		// Get the next task and remove it from its queue.
		currentTask = nextTask(true);

		try {
			// A null task only happens if the queues were emptied between the check in waitForWork
			// and this removal.
			if (currentTask != null) {

				String url = currentTask.getUrl();
				LoadResult result = null;

				Logger.log("PassImportRunnable", "Importing " + url);

				LocalFile taskFolder = new LocalFile(url);
				String fileName = taskFolder.getAbsolutePath2();
				int order = 0;
				
				// With encryption on, a file that sits under a store directory is first placed in
				// the internal folder of that store. Encrypted files are decrypted there and plain
				// ones are copied, and the import then continues from the copy.
				if (Settings.getInstance().isEncryptData()) {
		             PassSection[] sections = PassHelper.getSections();
		             String passName = "";
		             boolean hasStore = false;
		             int storeType = 0;
		             for (PassSection section : sections) {
		                  String storeDir = PassbookController.getStoreDirectory(section.getStoreType());
		                  // The first section whose store directory prefixes the URL wins, and the
		                  // name of the file's parent folder becomes the pass name.
		                  if (url.startsWith(storeDir)) {
		                       LocalFile storeSubfolder = new LocalFile(taskFolder.getParentPath());
		                       passName = storeSubfolder.getName();
		                       hasStore = true;
		                       storeType = section.getStoreType();
		                       break; // Found a store, exit the loop
		                  }
		             }

                    if (hasStore) {
                        // Decrypt or copy the file into the internal store folder of its store
			             {
			                  try {
			                       LocalFile dstFolder = PassbookController.getInstance().buildInternalStoreFolder(storeType, passName);
			                       LocalFile dstParentFolder = new LocalFile(dstFolder.getParentPath());
			                       dstParentFolder.makeDirs();
			                       String targetFilePath = dstParentFolder.getAbsolutePath2() + "/" + taskFolder.getName();
			                       LocalFile targetFile = new LocalFile(targetFilePath);
			                       
			                       if (EncryptionEngine.isEncrypted(taskFolder.getAbsolutePath2())) {
			                            EncryptionEngine.getInstance().decryptFile(
			                                      EncryptionEngine.resolveFile(taskFolder.getAbsolutePath2()), targetFile.getAbsolutePath2());
			                       } else {
			                            targetFile.copyFrom(EncryptionEngine.resolveFile(taskFolder.getAbsolutePath2()));
			                       }
			                       // Reassigning url, fileName and taskFolder makes the header
			                       // scan and the import read the copy. If the copy throws, the
			                       // original file is used instead.
			                       url = targetFile.getAbsolutePath2();
			                       fileName = url;
			                       taskFolder = targetFile;
			                  } catch (Exception e) {
			                       CrashReporter.recordException2(e);
			                       e.printStackTrace();
			                  }
			             }
			        }
				}

				if (taskFolder.exists()) {	
					// A zero-length file is rejected with -6 before any read.
					if (taskFolder.getLength() == 0) {
						result = new LoadResult(currentTaskId(), -6);
					}
					else {
						// We're asked to load a pass.
						byte[] header = new byte[256];
						// Reads at most 256 bytes. Fewer than 3 bytes read leaves order at -1, and
						// the pass is rejected with -4.
						int length = FileHeaderReader.readHeader(fileName, header);
						order = -1;
						if (length > 2) {
							for (int i = 0; i < length - 1; i++) {
								// Finds the first "PK" pair. For example, the bytes "abPK" give
								// order 2, so a file with a 2-byte header can still be imported.
								if (header[i] == 'P' && header[i + 1] == 'K') {
									// is zip file
									order = i;
									break;
								}
							}
						}
						
						final boolean invalidPass = -1 == order; 
						if (!invalidPass) 
						{
							// isLocal decides whether a pass that matches nothing becomes status 6
							// instead of 1.
							result = (LoadResult) doImportAndVerify(currentTaskId(), taskFolder, order, currentTask.isLocal());
							Logger.log("PassImportRunnable", "import of " + url + " " + result);
						}
						else	{
							result = new LoadResult(currentTaskId(), -4);
						}
					}
				} else {
					Logger.log("PassImportRunnable", "PATH DOES NOT EXIST " + url);
					// The missing file's folder is deleted unless that folder's parent is the base
					// directory, which keeps top-level folders in place.
					result = new LoadResult(currentTaskId(), -5);
					LocalFile parentFolder = new LocalFile(taskFolder.getParentPath());
					String parentUrl = FileUrls.toFileUrl(parentFolder.getParentPath());
					parentFolder.release();

					String basePath = PassHelper.getBaseDir();
					String baseUrl = FileUrls.toFileUrl(basePath);
					// The two paths are compared as file URLs, so both sides are converted the
					// same way first.
					if (baseUrl.compareTo(parentUrl) != 0) {
						deletePassFolder(taskFolder.getParentPath());
					}
				}
				taskFolder.release();

				Log.i("FCMIntentService", "doImportTask: " + result);
				// A null result means either a cancel or an abort. Only a cancel skips the report,
				// because checkIfCancelled has already put the task back on its queue.
				if (result != null) {
					onTaskComplete(result);
				} else if (!isCancelled()) {
					LoadResult ioresult = new LoadResult(currentTaskId(), -3);
					onTaskComplete(ioresult);
				}
			} else {
				Logger.log("PassImportRunnable", "ERROR - tried to run with nothing in the array");
			}
		} catch (OutOfMemoryError e) {
			// An out-of-memory error while importing is reported as -3, so the thread stays alive
			// to take the next task.
			onTaskComplete(new LoadResult(currentTaskId(), -3));
		} finally {
			currentTask = null;
		}
	}
	
	
	/**
	 * Reports stage 3, which is 20%, then releases the file handle before the extractor opens the
	 * same path. The files are extracted into the file's own folder.
	 */
	public final DownloadResult unzipPass(LocalFile processingFile) {
		setStage(3);
		ZipExtractor imageNameFilter = new ImageNameFilter();
		String filePath = processingFile.getAbsolutePath2();
		String folderPath = processingFile.getParentPath();
		processingFile.release();
		// Returns null on success. A new ImageNameFilter is created for each pass, so the list of
		// images already kept starts empty every time.
		DownloadResult result = imageNameFilter.extract(filePath, folderPath);
		return result;
	}

	/**
	 * Import thread main loop. Blocks waiting on the notify interface until
	 * new tasks are queued up.
	 */
	@Override
	public void run() {
		try {
         // shouldContinueAfterError(null) serves as the loop condition. Each cycle either imports
         // one task or blocks until notified.
         while (shouldContinueAfterError(null)) {
             try {
                 waitForWork();
             } catch (Exception e) {
                 if (!shouldContinueAfterError(e)) {
                     break;
                 }
                 e.printStackTrace();
             }
         }
		} catch (Exception e) {
			e.printStackTrace();
		}
		Logger.log("PassImportRunnable", "IMPORT THREAD HAS EXITED can " + cancelled + " inter true");
	}

	/**
	 * A plain render with no grayscale copy; -1 is passed for the unused custom size.
	 */
	public boolean renderCoupon(final Pass pass, int width, int height) {
		return renderCouponWithSize(pass, width, height, false, -1, -1);
	}
	/**
	 * size must hold at least two values, taken as the custom width and height.
	 */
	public boolean renderWithCustomSize(Pass pass, int width, int height, boolean custom, int[] size) {
		return renderCouponWithSize(pass, width, height, custom, size[0], size[1]);
	}
	
	public boolean renderCouponWithSize(Pass pass, int width, int height, boolean custom, int w, int h) {
		PassRenderer pr = new PassRenderer();
        pr.setProgressListener(this);
		// Generate the custom size grayscale image first
        if (custom) {
            // The custom render is called with true as its last argument, while the main render
            // passes false. When the custom render comes back null, it is skipped and the main
            // render still runs.
            AndroidBitmap thumb = pr.renderPassSafely(pass, w, h, true);
            if (thumb != null) {
                thumb.prepare();

                // The grayscale copy is written to the pass's minimal path. Both bitmaps are
                // released whether the write succeeds or not.
                AndroidBitmap thumbGray = thumb.toGrayscale();
                EncryptionEngine.writeThumbnail(thumbGray, 1, 80, pass.getGeneratedMinimalPath());
                thumb.release();
                thumbGray.release();
            }
        }
        boolean ok = false;
        // Render and write it out.
        final AndroidBitmap passBitmap = pr.renderPassSafely(pass, width, height, false);
        // The result of the method is the result of writing this bitmap to the background path. A
        // null render deletes the pass folder and returns false.
        if (passBitmap != null) {
            passBitmap.prepare();
            if (listener != null) {
                // The listener receives the bitmap before it is written and released, so it must
                // not keep the bitmap after the call returns.
                listener.onRendered(currentTask.getPriority(), currentTaskId(), passBitmap, pass);
            }
            ok = EncryptionEngine.writeThumbnail(passBitmap, 1, 80, pass.getGeneratedBgPath());
            if (PassHelper.isDebugEnabled()) {
                pass.saveListImages(pr, passBitmap);
            }
            // The pass image is saved when PassHelper asks for updated icons, or when the pass has
            // no icon path yet.
            if (PassHelper.hasUpdateIcon() || pass.getIconPath() == null) {
            	pass.saveImage(pr);
            }
            passBitmap.release();
			// store the rendering version so we can see if reprocessing is required.
			pass.setRenderedVersion(PassRenderer.Companion.getRenderingVersion());

		} else {
            // Removing the folder here means a pass that cannot be drawn does not remain in
            // storage.
            deletePassFolder(pass.getPassFolderPath());
		}
        // The listener is detached so this renderer no longer reports progress for this thread.
        pr.setProgressListener(null);
		return ok;

	}
	
	
	/**
	 * Imports one task when both work and a size are present; otherwise it waits for a notify. The
	 * condition is checked again under the lock, so a request queued between the two checks is not
	 * missed. The cancelled flag is cleared after every cycle, imported or not.
	 */
	public final void waitForWork() throws InterruptedException {

		if (hasPending() && hasDimensions()) {
			// Load pass from next task.
			runImport();
		} else {
			if (hasPending() == false) {
				Logger.log("PassImportRunnable", "Import thread is now IDLE.  Waiting for requests...");
			}
			if (hasDimensions() == false) {
				Logger.log("PassImportRunnable", "Import thread waiting for view dimensions...");
			}
			synchronized (this) {
				// After wait() returns, the method goes back to run(), which calls it again, so a
				// spurious wake-up simply leads to another check.
				if (!(hasPending() && hasDimensions())) {
					waiting = true;
					wait();
					waiting = false;
				}
			}
		}

		synchronized (this) {
			cancelled = false;
		}
	}

    /**
     * Sets the render size once it is known and wakes the thread. Ignored
     * when a size is already set.
     * 
     * @param newWidth
     *            the width
     * @param newHeight
     *            the height
     */
    public void setDimensions(final int newWidth, final int newHeight) {

        // Only the first complete size is accepted. Once both values are non-zero, later calls are
        // ignored.
        if (hasDimensions() == false) {
            Logger.log("PassImportRunnable", "Setting Import dims " + newWidth + " x " + newHeight);
            width = newWidth;
            height = newHeight;

            synchronized (this) {
                // Wakes the thread if it was waiting only for dimensions.
                notify();
            }
        }
    }

	/**
	 * Sets the importing step and reports progress to UI
	 *
	 * @param newStage
	 *            the stage number, 1 to 7
	 */
	public final void setStage(int newStage) {
		// Progress values are 2 to 10, 3 to 20, 4 to 30 and 5 to 40. Every other stage, such as 1
		// or 7, reports 100.
		stage = newStage;
		switch (newStage) {
			case 2: {
				reportProgress(10);
			} break;
			case 3: {
				reportProgress(20);
			} break;
			case 4: {
				reportProgress(30);
			} break;
			case 5: {
				reportProgress(40);
			} break;
			default:
				reportProgress(100);
		}
	}
	
	/**
	 * Uses currentTask's priority, so a task must be running whenever progress is reported.
	 */
	public final void reportProgress(final int progress) {
		if (listener != null) {
			listener.onProgressUpdate(currentTask.getPriority(), progress, currentTaskId());
		}
	}

    @Override
    public void onProgress(int progress) {
        // Rendering covers the progress from 40 to 100
        int newProgress = ((int) (progress * 0.6)) + 40;
        reportProgress(newProgress);
    }

	/**
	 * Looks for the pass in a store. Results: 1 not found, 2 manifest
	 * differs, 3 duplicate, 4 unchanged, 5 language differs.
	 */
	@SuppressWarnings("unchecked")
	public final int findDuplicate(final Pass passObject, PassStore store, RavArrayListSerializable passesWithSameGuid) {
		// Checks one store only and stops at the first pass with the same identity. A match is
		// added to passesWithSameGuid, which the caller later locks and merges with.
		int result = 1;
		for (int i = 0; i < store.getPassCount(); i++){
			Pass foundPass = store.getPass(i);
			if(foundPass.isSamePassIdentity(passObject)){
				// A pass whose createType is 2 is always treated as a duplicate, without comparing
				// manifests.
				if (passObject.createType == 2){
					// is same and always replaced
					result = 3;
					passesWithSameGuid.add(foundPass);							
				}
				else {											
					// The stored rendering counts as current only when its version equals the
					// renderer's current version.
					boolean isRenderCurrent = foundPass.getRenderedVersion() == PassRenderer.Companion.getRenderingVersion();
					
					boolean sameManifest = passObject.hasSameManifestAs(foundPass);
					String oldLang = foundPass.getRenderedLanguage();
					String newLang = passObject.getCurrentLanguage();

					boolean sameLanguage = false;
					// A stored pass with no rendered language never counts as the same language.
					// With an equal manifest it therefore gives status 5, and a re-render.
					if (oldLang != null && newLang.equals(oldLang)) {
						sameLanguage = true;
					}
					if (sameManifest) { 
						if (sameLanguage == false) {
							result = 5;
						} else if (isRenderCurrent && sameLanguage && foundPass.needsRender() && !PassbookController.isPassMissing(passObject)) {
							result = 3;
						} else {
							result = 4;
						}
					} else {
						// A different manifest always gives status 2, whatever the language.
						result = 2;
					}
					passesWithSameGuid.add(foundPass);							
				}
				// Only the first identity match is used, even if a store holds more than one.
				break;
			}
		}
		return result;
	}

	public final int findStatus(Pass passObject, RavArrayListSerializable passesWithSameGuid) {
        PassbookController ctrl = PassbookController.getInstance();
        PassSection[] sections = PassHelper.getSections();
        int result = 1;
        // Searches the stores in section order and stops at the first that returns anything other
        // than 1. Status 1 therefore means the pass was found in none of them.
        for (int i = 0; i < sections.length && 1 == result; i++) {
            PassStore store = ctrl.getStoreByType(sections[i].getStoreType());
            result = findDuplicate(passObject, store, passesWithSameGuid); 
        }
        return result;
    }

    /**
     * Builds the failure result from the extractor's DownloadResult, records it, and removes the
     * folder that holds the processing file.
     */
    public final LoadResult handleFailedUnzip(DownloadResult result, LocalFile processingFile) {
       if (result != null) {
            CrashReporter.recordException2(new Exception("handleFailedUnzip: " + result.getMessage() + " code: " + result.getCode()));

       }
        LoadResult fail = new LoadResult(currentTaskId(), result);
        // Passing a file path makes deletePassFolder delete the parent folder, which is where the
        // pass was being unzipped.
        deletePassFolder(processingFile.getAbsolutePath2());
        return fail;
    }

	/**
	 * Sets the import date to the current time before the store receives the pass.
	 */
	public final void markImported(Pass passObject, PassStore store) {
		passObject.setDateImported(System.currentTimeMillis());			
		store.addPass(passObject);
	}

	/**
	 * Replaces the new pass with the stored one when a match exists. The new folder is deleted
	 * unless both passes share a folder, so the stored files survive. With no match, the new pass
	 * is returned unchanged.
	 */
	public final Pass handleDuplicate(Pass passObject, PassStore store, RavArrayListSerializable passesWithSameGuid, String taskFolderPath) {
		if (passesWithSameGuid.count() > 0) {
			Pass pass = (Pass) passesWithSameGuid.get(0);
			
			// Deleting when the folders are the same would remove the stored pass's own files.
			if (pass.getPassFolderPath().compareTo(passObject.getPassFolderPath()) != 0) {
				Logger.log("PassImportRunnable", "Deleting duped pass. " + passObject.getPassFolderPath());
				deletePassFolder(taskFolderPath);
			}
			else {
				Logger.log("PassImportRunnable", "NOT Deleting duped pass as it's in the same folder " + passObject.getPassFolderPath());
			}
			// The server date is refreshed only when the task has a timestamp, which means it is
			// not -1.
			if (currentTaskTime() != -1L) {
				pass.setDateServerLastModified(currentTaskTime());
				store.updatePassInStore(pass);
			}
			Logger.log("PassImportRunnable", "and returning existing dupe pass. " + pass.getPassFolderPath());
			passObject = pass;
		}
		return passObject;
	}

	/**
	 * Atomically grab and possibly remove the next task from a queue. If remove
	 * is false the task stays in the queue.
	 * 
	 * @param priority
	 * @param remove
	 * @return the found DownloadRequest object
	 */
	@SuppressWarnings("unchecked")
    public final DownloadRequest peekOrPollTask(int priority, boolean remove) {
		// Synchronized so that peeking and removing cannot interleave with enqueue or with the
		// re-queue in checkIfCancelled.
		synchronized (this) {
			DownloadRequest task = null;
			if (queues[priority].size() > 0) {
				task = (DownloadRequest) queues[priority].get(0);
				if (remove) {
					// Removing index 0 keeps the queue first in, first out. checkIfCancelled
					// inserts at index 0 so that a re-queued task comes out first.
					queues[priority].remove(0);
				}
			}
			return task;
		}
	}

	@SuppressWarnings("unchecked")
    public final DownloadRequest nextTask(boolean remove) {

		// Checks priorities 0 to 3 and returns the head of the first non-empty queue. The lock
		// here is re-entered by peekOrPollTask.
		synchronized (this) {
			DownloadRequest next = null;
			for (int priority = 0; priority < 4 && next == null; priority++) {
				next = peekOrPollTask(priority, remove);
			}
			return next;
		}
	}

	/**
	 * Chooses which zip entries are extracted. At the root, it drops "signature" and picks one
	 * density variant of each PNG or JPG name. Entries in subfolders are kept only when their path
	 * stays inside the extraction folder.
	 */
	public class ImageNameFilter extends ZipExtractor {

		// Lower-case image names without the @2x suffix that have been kept
		public final List<String> imgFiles = new ArrayList<String>();

		public boolean use2xFiles = true;

		public ImageNameFilter() {
			super();
			// 2x images are preferred unless the renderer reports a low-density screen.
			use2xFiles = !PassRenderer.Companion.isLowDensity();
		}

		@Override
		public boolean shouldExtract(String entryName) {
			String lower = entryName.toLowerCase();
			// A root entry has neither '/' nor '\' in its name. Any other entry goes through the
			// isInsideFolder check.
			boolean validFolder = lower.contains("/") == false && lower.contains("\\") == false;
			boolean result;

			if (validFolder) {
				// A root entry named "signature", in any case, is never extracted.
				if (lower.compareToIgnoreCase("signature") == 0){
					result = false;
				}
				else {
					boolean validImageType = lower.endsWith(".png") || lower.endsWith(".jpg");
					if (validImageType) {
						int pos = lower.indexOf(".");
						String imgName = lower.substring(0, pos);
						String noRetinaName = imgName.replace("@2x", "");
						boolean isRetinaPass = imgName.contains("@2x");
						result = !imgFiles.contains(noRetinaName);
						// A name is recorded only when the entry's density matches the preferred
						// one. A non-preferred variant therefore never blocks the preferred one
						// that comes after it.
						if (use2xFiles == isRetinaPass) {
							imgFiles.add(noRetinaName);
						}
					} else {
						result = true;
					}
				}
			} else {
				result = isInsideFolder(entryName);
			}
			return result;
		}

		// Entries in sub folders must not leave the folder they are extracted to
		private boolean isInsideFolder(String entryName) {
			String normalized = entryName.replace('\\', '/');
			// Backslashes are treated as separators first. A leading "/" or any ".." segment is
			// refused, so "a/../../x" is rejected while "a/b.png" is accepted.
			if (normalized.startsWith("/")) {
				return false;
			}
			for (String segment : normalized.split("/")) {
				if (segment.equals("..")) {
					return false;
				}
			}
			return true;
		}
	}

}
