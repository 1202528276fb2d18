/*
 * Finds pass files on device storage in a background task and imports them one at a time through
 * PassbookController. startScan chooses the roots and starts PassScanTask, whose run walks each
 * root collecting .pkpass and .qtpass paths and drops ignored ones, and onPostExecute hands the
 * list to processResults. Paths reported through onPathFound are opened one by one: the first
 * opens right away and the rest wait in pendingPaths until handlePassLoadResult, which adds the
 * finished file to the scan ignore list and opens the next. After the last one, queued passes with
 * a web service URL are redownloaded unless push registered.
 */
package app.autoimport;

import com.garvarix.passwallet.analytics.Analytics;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.platform.RavArrayListSerializable;

import java.util.AbstractCollection;
import java.util.Date;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

import app.canvas.BackgroundTask;
import app.canvas.PassHelper;
import app.download.DownloadResult;
import errors.ErrorLog;
import logging.Logger;
import app.listener.PassUpdateProgressListener;
import queue.PassUpdateQueue;
import app.text.LocalFile;

public class AutoImportEngine extends PassUpdateQueue {
	/**
	 * Loaded passes that have a web service URL; redownloaded and cleared once pendingPaths runs
	 * empty, or just cleared when updates are disabled.
	 */
	public final RavArrayList passesToUpdate = new RavArrayList();
	/**
	 * Paths waiting while an opened pass is still in openPasses; taken from the front, so files
	 * open in the order they were found.
	 */
	public final RavArrayList pendingPaths = new RavArrayList();
	public static AutoImportEngine instance = null;
	/**
	 * One task reused for every scan; startScanTask starts it only when it is not already running.
	 */
	public PassScanTask scanTask = new PassScanTask();
	public boolean importing = false;
	/**
	 * Counts passes loaded with import flag 1; reset leaves it unchanged.
	 */
	public int newPassCount = 0;
	
	/**
	 * Listeners in items of this type get onStart when a scan's run begins, onUpdate when it
	 * finishes, and onStop from notifyListenersStopped.
	 */
	public static interface ImportListener extends PassUpdateProgressListener {
		public void onStart();
		public void onUpdate();
		public void onStop();
	}
	
	public class PassScanTask extends BackgroundTask {
		/**
		 * Roots to walk, set by startScanTask before execute; must be non-null when run starts,
		 * since run reads paths.length.
		 */
		public String[] paths;
		/**
		 * When true, run keeps every found path, with no ignore-list or storage-path filtering.
		 */
		public boolean skipFiltering = false;
		
		@Override
		public Object run() {
			// report started
			synchronized (items) {
				for (int i = 0; i < items.size(); ++i) {
					if (items.get(i) instanceof ImportListener) {
						((ImportListener)items.get(i)).onStart();
					}
				}
			}
			
			// do the work
			RavArrayList result = new RavArrayList();
			for (int i = 0; i < paths.length; ++i) {
				// Cancellation is checked between roots here and per file in scanRecursive, so a
				// root being walked stops at its next file.
				if (isCancelled()) {
					break;
				}
				scanDirectory(new LocalFile(paths[i]), result);
			}
			// A cancelled scan returns whatever it found so far, unfiltered.
			if (!isCancelled() && !skipFiltering) {
				removeIgnoredPaths(result);
			}
			return result;
		}
		
		public void setSkipFiltering(boolean skipFiltering) {
			this.skipFiltering = skipFiltering;
		}
		
		public void setPaths(String[] paths) {
			this.paths = paths;
		}
		
		@Override
		public void onCancelled() {
			Logger.debug("AutoImportEngine", "notifyCancelled");
			// The saved Boolean flags are unboxed into startScan; with either one null nothing
			// restarts, and a restart scans all storage roots because the path is null.
			if (lastCancelFlag != null && lastSettledFlag != null) {
				startScan(lastCancelFlag, lastSettledFlag, null);
			}
		}
		
		@Override
		public void onPostExecute(Object result) {
			// report update
			synchronized (items) {
				for (int i = 0; i < items.size(); ++i) {
					if (items.get(i) instanceof ImportListener) {
						((ImportListener)items.get(i)).onUpdate();
					}
				}
			}
			
			// processResults runs only when run returned a list; listeners get onUpdate either
			// way.
			if (result != null) {
				RavArrayList list = (RavArrayList)result;
				AutoImportEngine.this.processResults(list, AutoImportEngine.this.isUpdateEnabled());
			}
		}
		
		public void scanDirectory(LocalFile dir, RavArrayList result) {
			scanDirectoryAtLevel(dir, result, 0);
		}
		
		public void scanDirectoryAtLevel(LocalFile dir, RavArrayList result, int level) {
			scanRecursive(dir, dir, result, level);
		}
		
		/**
		 * rootDir stays fixed through the recursion and is used only for the symlink test and the
		 * error report; dir is the folder being listed.
		 */
		public void scanRecursive(LocalFile rootDir, LocalFile dir, RavArrayList result, int level) {
			Logger.debug("AutoImportEngine", "scanForPasses : level=" + level + " directory=" + dir.getAbsolutePath2());
			// Levels 0 through 64 are listed; a 65th nested level is reported to ErrorLog and
			// skipped instead of recursing further.
			if (level > 64) {
				ErrorLog.report("ScanImportEngine stack overflow avoided", rootDir.getAbsolutePath2() + " - " + dir.getAbsolutePath2(), "AutoImportEngine");
				return;
			}
			
			try {
				LocalFile[] files = null;
				// A StackOverflowError from listFiles leaves files null, so this folder is
				// skipped; other exceptions reach the outer catch and end this folder's walk.
				try {
					files = dir.listFiles();
				}
				catch (StackOverflowError ex) {
					ex.printStackTrace();
				}
				if (files != null) {
					int count = files.length;
					for (int i = 0; i < count; ++i) {
						LocalFile f = files[i];
						if (isCancelled()) {
							break;
						}
						
						if (f.isDirectory()) {
							if (f.isSymlink()) {
								String abs = f.getAbsolutePath2().toLowerCase();
								String canon = f.getCanonicalPath().toLowerCase();
								Logger.debug("AutoImportEngine", "scanForPasses : level=" + level + " [symlink] abs=" + abs + " canon=" + canon);
								
								// only follow links that lead outside the root being scanned
								String rootDirPath = rootDir.getAbsolutePath2().toLowerCase();
								// A link is skipped only when both its own path and its target lie
								// under the root, compared lowercased. With root /sdcard,
								// /sdcard/a pointing to /sdcard/b is skipped, while /sdcard/ext
								// pointing to /mnt/ext is followed because its canonical path
								// leaves the root.
								if (!abs.startsWith(rootDirPath) || !canon.startsWith(rootDirPath)) {
									scanRecursive(rootDir, f, result, level + 1);
								}
							}
							else {
								scanRecursive(rootDir, f, result, level + 1);
							}
						}
						else {
							String name = f.getName();
							if (name != null && name.length() > 0) {
								int dotIndex = name.lastIndexOf('.');
								// dotIndex > 0 skips names with no dot and names whose only dot is
								// first, such as .pkpass; only the last dot counts, so
								// a.zip.pkpass matches, and Ticket.PKPASS matches after
								// lowercasing.
								if (dotIndex > 0) {
									String ext = name.substring(dotIndex).toLowerCase();
									if (ext.compareTo(".pkpass") == 0 || ext.compareTo(".qtpass") == 0) {
										result.add(f.getAbsolutePath2());
									}
								}
							}
						}
					}
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}				
		}
		
		public void removeIgnoredPaths(RavArrayList result) {
			AbstractCollection ignoreList = Settings.getInstance().getPassDeviceScanIgnoreList();
			
			// Walking from the end means remove(i) shifts only entries already checked; a cancel
			// stops filtering midway and leaves the rest unfiltered.
			for (int i = result.size() - 1; i >= 0 && !isCancelled(); --i) {
				String path = (String)result.get(i);
				if (ignoreList.contains(path)) {
					Logger.debug("AutoImportEngine", "Removing ignored pass " + path);
					result.remove(i);
				}
				else if (PassHelper.isStoragePath(path)) {
					Logger.debug("AutoImportEngine", "Removing app-folder pass " + path);
					result.remove(i);
				}
			}
		}
	}

	/**
	 * Saved scan flags that onCancelled restarts with; reset sets both back to null.
	 */
	public Boolean lastCancelFlag = null; 
	public Boolean lastSettledFlag = null;

	/**
	 * Creates the shared engine on the first call; later calls return that same object.
	 */
	public static AutoImportEngine getInstance() {
		if (instance == null) {
			instance = new AutoImportEngine();
		}
		return instance;
	}

	// scans the given path, or all storage roots when no path is given
	public final void startScan(boolean cancelFalse, boolean settledResults, String path) {
		String[] roots;
		if (path != null) {
			roots = new String[1];
			roots[0] = path;
		}
		else {
			// cancelFalse is passed only to getStorageRoots, while settledResults becomes the
			// task's skipFiltering flag.
			roots = PassHelper.getStorageRoots(cancelFalse);
		}
		
		startScanTask(roots, settledResults);
	}

	public void startScanTask(String[] roots, boolean skipFiltering) {
		// A request made while a scan runs is dropped, not queued, so its roots and flag are lost.
		if (!scanTask.isRunning()) {
			scanTask.setPaths(roots);
			scanTask.setSkipFiltering(skipFiltering);
			scanTask.execute();
		}
	}
	
	/**
	 * Does nothing when the engine is disabled; otherwise resets, then calls startUpdate only when
	 * updates are enabled and the scan was cancelled.
	 */
	public void finishScan(boolean cancelled) {
		if (isEnabled()) {
			reset();
			
			if (isUpdateEnabled() && cancelled) {
				startUpdate();
			}
		}
	}
	
	/**
	 * Listeners hear onStop first, then the task is cancelled and the queues cleared, and onReset
	 * runs last on the cleared state; listeners are told only when enabled, but state is cleared
	 * either way.
	 */
	public final void reset() {
		if (isEnabled()) {
			notifyListenersStopped();
		}
		
		// reset state
		lastCancelFlag = null;
		lastSettledFlag = null;
		
		if (scanTask.isRunning()) {
			scanTask.cancel();
		}
		importing = false;
		pendingPaths.clear();
		passesToUpdate.clear();
		
		onReset();
	}
	
	public final void notifyListenersStopped() {
		synchronized(items) {
			for (int i = 0; i < items.size(); ++i) {
				if (items.get(i) instanceof ImportListener) {
					((ImportListener)items.get(i)).onStop();
				}
			}
		}
	}
	
	public final void trackPassFile(String path) {
		// The engine adds itself as controller listener before each open; handlePassLoadResult
		// removes it once no paths are pending.
		PassbookController.getInstance().addListener(this);
		int id = PassbookController.getInstance().openPass(path, 2);
		// The returned id maps to the path so result callbacks can tell this engine's opens from
		// others and find the file to ignore.
		openPasses().put(id, path);
		Logger.debug("AutoImportEngine", "openPassFileAndTrack " + path);
	}
	
	public void handlePassLoadResult(boolean error, Pass pass, int importFlag, int id, DownloadResult errorInfo) {
		boolean isLimitError = false;
        // Only a result in domain 0 with code -7 is treated as the limit case; a null errorInfo,
        // as passed from onPassLoaded, never is.
        if (errorInfo != null && errorInfo.getDomain() == 0) {
        	if (errorInfo.getCode() == -7) {
        		isLimitError = true;
            }
        }
		
		// unless the pass limit was hit, put the opened file on the scan ignore list
		// so it is not imported again
		Integer idInteger = new Integer(id);
		if (openPasses().containsKey(idInteger)) {
			Object source = openPasses().get(idInteger);
			if (source instanceof String && !isLimitError) {
				String filePath = (String)source;
				// The list is read, extended and written back whole so the setting is saved with
				// the new path.
				RavArrayListSerializable ignoreList = Settings.getInstance().getPassDeviceScanIgnoreList();
				ignoreList.add(filePath);
				Settings.getInstance().setPassDeviceScanIgnoreList(ignoreList);
			}
		}
		
		// Removing the id as each result arrives lets openPasses empty, so onPathFound can again
		// open a path directly.
		openPasses().remove(idInteger);
		
		// open the next pending pass
		if (pendingPaths.size() > 0) {
			// One pending path is opened per finished result, so files open one after another.
			String pathToImport = (String)pendingPaths.get(0);
			pendingPaths.remove(0);
			trackPassFile(pathToImport);
		}
		else {
			// stop listening to the controller
			PassbookController.getInstance().removeListener(this);
			
			// start any pending pass updates
			startUpdate();
			
		 	// With updates disabled the queued passes are dropped without a redownload.
		 	if (!isUpdateEnabled()) {
				passesToUpdate.clear();
			}
			else {
				for (int i = 0; i < passesToUpdate.size(); ++i) {
					Pass pass2 = (Pass)passesToUpdate.get(i);
					Logger.debug("AutoImportEngine", pass2.getFirstTitle() + " " + pass2.getGuid() + " Updated " + new Date(pass2.getDateUpdated()) + " Imported " + new Date(pass2.getDateImported()));
					
					// push registered passes will already have been updated
					if (pass2.isPushRegistered()) {
						Logger.debug("AutoImportEngine", "NOT Requesting background import of " + pass2.getFirstTitle() + " " + pass2.getGuid() + " as push registered (so will already have been updated)");
					}
					else {						
						Logger.debug("AutoImportEngine", "Requesting background import of " + pass2.getFirstTitle() + " " + pass2.getGuid() + " ");
						PassbookController.getInstance().redownloadPass(pass2, 3);
					}
				}
				passesToUpdate.clear();
			}
		}
	}
	
	@Override
	public void onPassLoaded(Pass pass, int importFlag, int id) {
		Integer idInt = new Integer(id);
		// Loads for ids this engine did not open are ignored.
		if (openPasses().containsKey(idInt)) {
			// Flag 1 counts as new; flags 2 and 3 only log, and other values do neither.
			if (importFlag == 1) {
				newPassCount++;
				Logger.debug("AutoImportEngine", "passbookLoadComplete " + pass.getFirstTitle() + " is NEW pass");
			}
			else if (importFlag == 3 || importFlag == 2) {
				Logger.debug("AutoImportEngine", "passbookLoadComplete " + pass.getFirstTitle() + " is not new");
			}
			
			if (pass.getWebServiceUrl() != null) {
				// clear the update flag before queueing the pass for update after the scan
				pass.clearUpdateNeeded();
				
				passesToUpdate.add(pass);
				Logger.debug("AutoImportEngine", "passbookLoadComplete " + pass.getFirstTitle() + " queued for later update - GUID " + pass.getGuid());
			}
			else {
				Logger.debug("AutoImportEngine", "passbookLoadComplete " + pass.getFirstTitle() + " won't be updated as null WebService URL");
			}
			
			// A null errorInfo means a successful load always puts the file on the ignore list and
			// moves to the next pending path before Analytics logs it.
			handlePassLoadResult(true, pass, 1, id, null);
			
			Analytics.INSTANCE.logPassAdded(pass, Analytics.PassSource.SCAN);
		}	
	}
	
	@Override
	public boolean shouldCancel(Object pass, boolean isLimitError) {
		// Returns isEnabled whatever the pass or limit flag.
		return isEnabled();
	}
	
	@Override
	public int getNewPassCount() {
		return newPassCount;
	}
	
	@Override
	public void onDownloadResult(DownloadResult result, int id) {
		Integer idInt = new Integer(id);
		// A download result for one of this engine's ids ends that open the same way a load does,
		// with its errorInfo deciding the ignore list.
		if (openPasses().containsKey(idInt)) {
			handlePassLoadResult(false, null, 0, id, result);
		}
	}
	
	@Override
	public void onPathFound(Object object) {
		if (object instanceof String) {
			String path = (String)object;
			
			// keep track of the passes we opened ids for
			if (openPasses().size() == 0) {
				trackPassFile(path);
			}
			else {
				// queue the path until the passes being opened are done
				pendingPaths.add(path);
			}
		}
	}
}
