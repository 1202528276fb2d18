/*
 * Keeps the local pass stores in step with cloud providers held in a shared list: it downloads
 * passes and their location JSON files from the remote Live and Archive folders, uploads local
 * ones, imports files dropped in an Auto-Import folder, and merges tag files. A sync starts in
 * requestLoad, which runs on a new thread, uploads the tags, and then either validates auto-import
 * or collects and runs downloads for the first source. Downloaded pass files go to the pass
 * controller, and its load callbacks (onPassLoaded, onPassError) count each result against
 * queuedCount. When no work is pending, either the attached queue is told the sync is complete or
 * runAllSources pushes local changes to every source. Counters, pending maps, the download queue
 * and flags are shared across the threads these methods start; only sendPassUpdates2 and the tag
 * upload thread synchronize on the engine.
 */
package app.sync;

import android.content.Context;
import android.util.Log;

import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.data.encrypt.BackupEncryption;
import com.garvarix.passwallet.data.tags.TagsManager;
import com.garvarix.passwallet.notification.local.SyncNotification;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.platform.RavIntHashMap;

import java.io.IOException;

import app.cache.FileUrls;
import app.canvas.AndroidBitmap;
import app.canvas.BackgroundTask;
import app.canvas.PassTagStore;
import app.crypto.EncryptionEngine;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import app.download.DownloadResult;
import app.listener.PassListener;
import app.listener.PassUpdateProgressListener;
import logging.Logger;
import queue.PassUpdateQueue;
import errors.ErrorLog;
import app.text.Guid;
import app.text.LocalFile;
import app.text.Text;

public class SyncEngine implements PassListener, PassbookController.ControllerListener, PassUpdateProgressListener {
	
	/**
	 * Remote folder names; the path forms below prefix them with "/" and are the paths passed to
	 * the provider.
	 */
	public static String liveFolder = "Live";
	public static String archiveFolder = "Archive";
	public static String tagsFolder = "Tags";
	
	public static String liveFolderPath = "/" + liveFolder;
	public static String archiveFolderPath = "/" + archiveFolder;
	public static String tagsFolderPath = "/" + tagsFolder;
	
	/**
	 * Both pass extensions are seven characters long, which is why collectDownloads and
	 * downloadPasses strip exactly 7 characters to get the base name.
	 */
	public static String pkpassExtension = ".pkpass";
	public static String qtpassExtension = ".qtpass";
	public static String pngExtension = ".png";
	public static String jsonExtension = ".json";
	/**
	 * Appended to a downloaded pass's base name to name the JSON file that downloadPasses writes
	 * into the pass folder; onPassLoaded looks for it to decide whether to merge.
	 */
	public static String tempJsonSuffix = "_temp.json";
	
	/**
	 * Refreshed when a pass changes and checked by collectDownloads, so a remote name found here
	 * is not queued as a new pass.
	 */
	public final PassTagStore tagCache = new PassTagStore();
	
	/**
	 * Maps the token returned by openPassFromUrl to the JSON revision of a downloaded pass; the
	 * load callbacks use it to recognise a sync download and remove the token once handled.
	 */
	public final RavIntHashMap pendingUpdates = new RavIntHashMap();
	/**
	 * Maps a load token to the Auto-Import file name it came from, so the loaded pass can be tied
	 * back to the remote file to delete.
	 */
	public final RavIntHashMap pendingImports = new RavIntHashMap();
	/**
	 * Filled with one ImportEntry for each Auto-Import pass that loaded, then walked by
	 * importPending to upload it.
	 */
	public final RavArrayListSerializable importedPasses = new RavArrayListSerializable();
	
	/**
	 * fileName is the name in the remote Auto-Import folder, deleted after a successful upload;
	 * passFolder is the local folder name, which importPending looks up under the live store
	 * directory.
	 */
	public class ImportEntry {
		
		public String fileName;
		public String passId;
		public String passFolder;
		public Pass pass;
		
		public ImportEntry(final String pFileName, final String pPassId, final String pPassFolder, final Pass pPass) {
			
			fileName = pFileName;
			passId = pPassId;
			passFolder = pPassFolder;
			pass = pPass;
			
		}
		
	}
	
	/**
	 * Remote pass file names already queued in the current sync; cleared in requestLoad, it keeps
	 * a name listed in both Live and Archive from being queued twice.
	 */
	public final RavArrayListSerializable processedNames = new RavArrayListSerializable();
	
	/**
	 * Created on first use by getNotification.
	 */
	public SyncNotification notification = null;
	
	/**
	 * Set at the start of each sync; when non-null, completion goes to onSyncComplete instead of
	 * runAllSources.
	 */
	public PassUpdateQueue callback;
	
	/**
	 * The pForce value of the latest requestLoad, handed back through onSyncComplete.
	 */
	public boolean forceFlag = false;
	
	/**
	 * True from the start of the sync thread until runAllSources has finished; requestLoad refuses
	 * to start while it is set and isWorking reports it.
	 */
	public boolean syncing = false;
	
	/**
	 * Set by cancelSync and reset at the start of each sync; it stops onPassLoaded handling and
	 * ends the download loop early.
	 */
	public boolean cancelled = false;
	
	/**
	 * As the constructor is called, remotePath receives the local file that the pass is written to
	 * and localPath the path on the provider; downloadPasses uses them in that way.
	 */
	public class DownloadTask {
		
		public String remotePath;
		public String localPath;
		public boolean downloadJson;
		public boolean downloadPass;
		/**
		 * Remote revision of the pass's JSON file, merged into the pass after download; an empty
		 * string when the listing had no JSON for the pass.
		 */
		public String revision;
		
		
		public DownloadTask(final String path, final String fullPath, final boolean json, final boolean pass, final String rev) {
			remotePath = path;
			localPath = fullPath;
			downloadJson = json;
			downloadPass = pass;
			revision = rev;
		}
		
	};
	
	/**
	 * Replaced at the start of each syncSourceFiles; its size is the total shown in download
	 * progress.
	 */
	public RavArrayListSerializable downloadQueue = new RavArrayListSerializable();
	/**
	 * queuedCount grows with each queued task and completedCount with each finished download or
	 * load; the sync ends only when the two match. expectedCount is the number of Auto-Import
	 * files and importedCount counts those that loaded or failed.
	 */
	public int queuedCount = 0;
	public int completedCount = 0;
	public int expectedCount = 0;
	public int importedCount = 0;
	/**
	 * True from the start of a sync until all downloads have been queued and run, so a load
	 * callback that arrives earlier cannot finish the sync while counts still look equal.
	 */
	public boolean busy = false;
	/**
	 * True while validateAutoImport is listing and downloading, so the load callbacks do not start
	 * importPending before expectedCount is final.
	 */
	public boolean loadingAutoImport = false;
	
	/**
	 * Holds CloudProvider instances; the tag and JSON uploads act only when exactly one source is
	 * registered.
	 */
	public final RavArrayListSerializable sources = new RavArrayListSerializable();
	
    /**
     * Created on the first getInstance call.
     */
    public static SyncEngine instance = null;
    
    /**
     * The tag cache is loaded before any sync can use it.
     */
    public SyncEngine() {
    	super();
    	initTags();
    }

    public static SyncEngine getInstance() {
        if (instance == null) {
            instance = new SyncEngine();
        }
        return instance;
    }
    
    public void initTags() {
    	tagCache.load();
    }
    
	/**
	 * A finished update leads straight to pushing local changes to every source.
	 */
	@Override
	public void onUpdateComplete(int passNumber) {
		runAllSources();
	}
    
	/**
	 * Works only with a single source. If the remote tags file exists, it is downloaded into a new
	 * GUID-named temp directory and merged into the local list before the local file is uploaded,
	 * so remote tags are kept and not overwritten; a metadata failure is treated as no remote file
	 * and the upload still runs. The map file follows the same steps.
	 */
	public void uploadTagsFile() {
		if (sources.size() == 1) {
			final CloudProvider source = (CloudProvider) sources.get(0);
			final TagsManager tagsManager = TagsManager.INSTANCE;
			LocalFile localTagsFile = new LocalFile(tagsManager.getTagsFilePath());
			final String remoteTagsFilePath = tagsFolderPath + tagsManager.getTagsFileName();
			FileMetadata meta = null;
			try {
				meta = source.getMetadata(remoteTagsFilePath);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (meta != null) {
				final LocalFile remoteTempDirectory = new LocalFile(EncryptionEngine.getTempDirectory() + "/" + Guid.create().toHexString() + "/");
				remoteTempDirectory.makeDirs();
				final LocalFile tempFile = new LocalFile(remoteTempDirectory.getAbsolutePath2() + "/" + tagsManager.getTagsFileName());
				if (source.download(tempFile, remoteTagsFilePath)) {
					tagsManager.mergeTagsFromFile(tempFile.getAbsolutePath2());
					}
				}
			if (localTagsFile.exists()) {
				source.upload(localTagsFile, remoteTagsFilePath);
			}
			uploadMapTags();
			}
		}
	
	/**
	 * Same download-merge-upload order as uploadTagsFile, applied to the tag map file.
	 */
	public void uploadMapTags() {
			if (sources.size() == 1) {
				final CloudProvider source = (CloudProvider) sources.get(0);
				final TagsManager tagsManager = TagsManager.INSTANCE;
				final String remoteFilePath = tagsFolderPath + tagsManager.getMapFileName();
				Log.d("devcpp", "upload map tags FROM: " + remoteFilePath);
				LocalFile localTagsFile = new LocalFile(tagsManager.getMapFilePath());
				FileMetadata meta = null;
				try {
					meta = source.getMetadata(remoteFilePath);
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (meta != null) {
					final LocalFile remoteTempDirectory = new LocalFile(EncryptionEngine.getTempDirectory() + "/" + Guid.create().toHexString() + "/");
					remoteTempDirectory.makeDirs();
					final LocalFile tempFile = new LocalFile(remoteTempDirectory.getAbsolutePath2() + "/" + tagsManager.getMapFileName());
					if (source.download(tempFile, remoteFilePath)) {
						tagsManager.mergeMapFromFile(tempFile.getAbsolutePath2());
						}
					}
				if (localTagsFile.exists()) {
					source.upload(localTagsFile, remoteFilePath);
				}
				
			}
			
		}
		
    /**
     * Runs on the handler thread that validateAutoImport posts to; the token returned by
     * openPassFromUrl is stored with the Auto-Import name so onPassLoaded or onPassError can
     * recognise this load.
     */
    private void queueImport(final LocalFile pFile, final String pFileName) {
        Logger.info("SyncEngine", "Adding " + pFile.getAbsolutePath2() + " to import list");
        pendingImports.putValue(PassbookController.getInstance().openPassFromUrl(FileUrls.toFileUrl(pFile.getAbsolutePath2())), pFileName);
    }
	
    /**
     * Same as queueImport, but the token is stored with the task's JSON revision so onPassLoaded
     * can merge it once the pass has loaded.
     */
    private void queueUpdate(final LocalFile pFile, final DownloadTask pTask) {
        Logger.info("SyncEngine", "Adding " + pFile.getAbsolutePath2() + " to import list");
        pendingUpdates.putValue(PassbookController.getInstance().openPassFromUrl(FileUrls.toFileUrl(pFile.getAbsolutePath2())), pTask.revision);
    }
	
	/**
	 * Each source is disconnected with the given context before the list is emptied.
	 */
	public void clearSources(final Context context) {
		
		for (int n = sources.size() - 1; n >= 0; n--) {
			
			final CloudProvider source = (CloudProvider) sources.get(n);
			source.disconnect(context);
			
		}
		
		sources.clear();
		
	}
	
	/**
	 * Duplicates are ignored, so a source is synced once per pass through the list.
	 */
	public void addSource(final CloudProvider pSource)  {
		if (sources.contains(pSource) == false) {
			sources.add(pSource);
		}
	}
	
	public CloudProvider getSource(final int pIndex) {
		return (CloudProvider) sources.get(pIndex);
	}

	public void removeSource(final CloudProvider pSource) {
		
		final int index = sources.indexOf(pSource);
		if (index != -1) {
			sources.remove(index);
		}
		
	}
	
	public boolean hasSources() {
		return sources.size() > 0;
	}
	
	/**
	 * Does nothing unless the source is ready. The folder is rebuilt from the store directory for
	 * the pass type plus the last name of the pass's folder path, and every plain or encrypted
	 * pass file in it is uploaded along with its JSON and image.
	 */
	public final void uploadPassFiles(final Pass pPass, final int pPassType, final CloudProvider pSource) {

		if (pSource.isReady()) {
			
			final LocalFile passDir = new LocalFile(PassbookController.getStoreDirectory(pPassType)+"/"+new LocalFile(pPass.getPassFolderPath()).getName());
			final LocalFile[] files = passDir.listFiles();
			
			for (final LocalFile file : files) {
				if (file.getName().equals("pkpass.pass")) {
					uploadPass(pSource, pPassType, pPass, file, true);
				}
				else if (file.getName().equals("pkpass.pass" + EncryptionEngine.getEncryptedSuffix())) {
					uploadPass(pSource, pPassType, pPass, file, true);
				}
			}
			
		}
		
	}
	
	/**
	 * Runs on the calling thread: the tag cache is refreshed first, then the pass is uploaded to
	 * each registered source in order.
	 */
	public void onPassChanged(final Pass pPass, final int pPassType) {
		
		tagCache.refreshPass(pPass);
		
		for (int n = 0; n < sources.size(); n++) {
			final CloudProvider source = (CloudProvider) sources.get(n);
			uploadPassFiles(pPass, pPassType, source);
		}
		
	}

	@Override
	public void onProgressDetail(final String pName, final Pass pPass) {}

	// the tag set changed: the backup gets the tags and their map at once; the remote tags merge into the
	// list in the sync (uploadTagsFile), not here, while the tag dialog that changed them reads that list
	@Override
	public void notifyChanged(final Pass pPass, final boolean pForce) {
		final Thread tagsThread = new Thread() {
			@Override
			public void run() {
				synchronized (SyncEngine.this) {
					final LocalFile localTagsFile = new LocalFile(TagsManager.INSTANCE.getTagsFilePath());
					if (sources.size() == 1 && localTagsFile.exists()) {
						((CloudProvider) sources.get(0)).upload(localTagsFile, tagsFolderPath + TagsManager.INSTANCE.getTagsFileName());
					}
					uploadMapTags();
				}
			}
		};
		tagsThread.start();
	}

	public void removePassTags(final Pass pPass) {
		tagCache.removePass(pPass);
	}
	
	/**
	 * The token decides the path: a pending update merges and counts the download, a pending
	 * import records the pass for importPending, and any other load of pass type 1 is treated as a
	 * local change and uploaded on a new thread.
	 */
	@Override
	public void onPassLoaded(final Pass pPass, final int pPassType, final int pUpdateToken) {
		
		Logger.info("SyncEngine", "passbookLoadComplete(" + pPass.getFirstTitle() + ", " + pPassType + ", " + pUpdateToken + ")");
		
		if (cancelled) {
			return;
		}

		if (pendingUpdates.containsKey(pUpdateToken)) {
			
			// merge the downloaded revision into the pass when its data file is present
			
			final LocalFile dbFolder = new LocalFile(pPass.getPassFolderPath());
			
			final LocalFile[] dbFolderFiles = dbFolder.listFiles();
			
			// The temp JSON file, plain or encrypted, exists only when downloadPasses also fetched
			// the JSON, so the revision is merged and the store updated only in that case.
			for (final LocalFile dbFile : dbFolderFiles) {
				if (dbFile.getName().equals(pPass.getTempJsonPath()) ||
					dbFile.getName().equals(pPass.getTempJsonPath() + EncryptionEngine.getEncryptedSuffix())) {
					pPass.mergeLocations((String) pendingUpdates.getValue(pUpdateToken));
					final PassStore store = PassStore.getStoreForPass(pPass);
					store.updatePassInStore(pPass);
				}
			}
			
			// The download is counted whether or not a JSON file was merged, so a pass without
			// JSON still lets completedCount reach queuedCount.
			pendingUpdates.remove(Integer.valueOf(pUpdateToken));
			completedCount++;
			getNotification().updateDownloadProgress(completedCount, downloadQueue.size());
			
			// All three tests must hold: for example, with three tasks queued and busy already
			// cleared, the third load makes completedCount 3, which equals queuedCount, and the
			// map is empty.
			if (pendingUpdates.isEmpty() && !busy && completedCount == queuedCount) {
				if (callback == null) {
					// the downloaded passes are in their stores now: the sync sends its changes
					runAllSources();
				} else {
					getNotification().hide();
					callback.onSyncComplete(null, forceFlag);
				}
			}
			
		} else if (pendingImports.containsKey(pUpdateToken)) {
			
			// The entry keeps the Auto-Import file name for deleting the remote file later,
			// together with the pass's file name, its folder name and the pass itself.
			importedCount++;
			importedPasses.add(new ImportEntry((String)pendingImports.getValue(pUpdateToken), pPass.getPkpassFileName(),
			new LocalFile(pPass.getPassFolderPath()).getName(), pPass));
			
			pendingImports.remove(Integer.valueOf(pUpdateToken));
			// The total is twice expectedCount because loading fills the first half and uploading
			// in importPending the second; with four files, the third load shows 3 of 8.
			getNotification().updateImportProgress(importedCount, (expectedCount * 2));
			
			// importPending starts when every expected file has loaded or failed, unless
			// validateAutoImport is still listing; in that case it checks the count itself when it
			// ends.
			if (importedCount == expectedCount && !loadingAutoImport) {
				importPending();
			}
			
		} else if (pPassType == 1) {
			final Pass pass = pPass;
			final Thread passChangeThread = new Thread() {
				@Override
				public void run() {
					// A store type of 3 is not uploaded and is logged as an error instead.
					if (PassStore.getStoreTypeFromPass(pass) != 3) {
						SyncEngine.getInstance().onPassChanged(pass, PassStore.getStoreTypeFromPass(pass));
					} else {
						ErrorLog.error("getStoreTypeFromPass", "store not found", "SyncEngine");
					}
				}
			};
			passChangeThread.start();
		}
		
	}
	
	/**
	 * Counts a failed load the same way as a finished one, so a broken download or import still
	 * lets the sync or import reach its end.
	 */
	@Override
	public void onPassError(final DownloadResult pResult, final int pUpdateToken) {
		if (pendingUpdates.containsKey(pUpdateToken)) {
			
			pendingUpdates.remove(Integer.valueOf(pUpdateToken));
			completedCount++;
			getNotification().updateDownloadProgress(completedCount, downloadQueue.size());
			
			if (pendingUpdates.isEmpty() && !busy && completedCount == queuedCount) {
				if (callback != null) {
					callback.onSyncComplete(null, forceFlag);
				} else {
					runAllSources();
				}
			}
			
		} else if (pendingImports.containsKey(pUpdateToken)) {
			
			importedCount++;
			pendingImports.remove(Integer.valueOf(pUpdateToken));
			getNotification().updateImportProgress(importedCount, (expectedCount * 2));
			
			if (importedCount == expectedCount && !loadingAutoImport) {
				importPending();
			}
			
		}
	}

	@Override
	public void onPassRendered(final int pIndex, final AndroidBitmap pBitmap, final Pass pPass) {
	}

	@Override
	public void onProgress(final int pCurrent, final int pTotal) {
		
	}
	
	@Override
	public void onProgressUpdate(final int pPasses, final int pTotalPasses) {
		
	}
	
	/**
	 * Only acts while a sync runs: setting cancelled stops further loads and downloads, and
	 * runAllSources then pushes local changes and clears syncing before two notifications are
	 * hidden by id.
	 */
	public void cancelSync() {
		
		if (isWorking()) {
			cancelled = true;
			runAllSources();
			getNotification().hideNotification(16);
			getNotification().hideNotification(15);
		}
		
	}
	
	/**
	 * Runs on a new thread: for each source it sends local changes and then calls finishSync, and
	 * only after every source is done does it clear syncing and notify and detach the callback.
	 */
	public void runAllSources() {
		
		final Thread updateSourcesThread = new Thread() {
			
			@Override
			public void run() {
				
				for (int n = 0; n < sources.size(); n++) {
					
					final CloudProvider source = (CloudProvider) sources.get(n);
					sendPassUpdates2(source);
					source.finishSync();
					
				}
				
				syncing = false;
				
				if (callback != null) {
					callback.onSyncFinished();
					if (callback != null) {
						callback.detach(SyncEngine.this);
					}
				}
				
			}
			
		};
		
		updateSourcesThread.start();
		
	}
	
	/**
	 * On a new thread each imported pass is uploaded to every source, and its Auto-Import file is
	 * deleted from a source only if the upload to that source succeeded. If a sync is running,
	 * each source's files are then synced, busy is cleared, and the sync ends the same way
	 * requestLoad ends it.
	 */
	public final void importPending() {
		
		final Thread importThread = new Thread() {
			
			@Override
			public void run() {
				
				final int importCount = importedPasses.size();
				for (int i = 0; i < importCount; i++) {
					
					final ImportEntry entry = (ImportEntry) importedPasses.get(i);
					// Imports are read from the live store directory (type 1), the same pass
					// directory that validateAutoImport downloads them into.
					final LocalFile liveFile = new LocalFile(PassbookController.getStoreDirectory(1) + "/" + entry.passFolder + "/pkpass.pass");
					for (int n = 0; n < sources.size(); n++) {
						
						final CloudProvider source = (CloudProvider) sources.get(n);
						if (uploadPass(source, 1, entry.pass, liveFile, true)) {
							source.delete("/Auto-Import/" + entry.fileName);
						}
						
					}
					
					// Second half of the import progress: with expectedCount 4, the first entry (i
					// = 0) shows 5 of 8.
					getNotification().updateImportProgress(expectedCount + i + 1, expectedCount * 2);
					
				}
				
				// Sets the bar to full even when fewer passes loaded than were expected.
				getNotification().updateImportProgress(expectedCount * 2, expectedCount * 2);
				
				if (syncing) {
					
					if (sources.size() > 0) {
						
			        	for (int n = 0; n < sources.size(); n++) {
			        		
	    					final CloudProvider source = (CloudProvider) sources.get(n);
	    					syncSourceFiles(source);
	    					
			        	}
			        	
					}
						
						busy = false;
						
						if (completedCount == queuedCount) {
							if (callback != null) {
								callback.onSyncComplete(null, forceFlag);
							} else {
								runAllSources();
							}
						}
						
					}

				
			}
			
		};
		
		importThread.start();
		
	}
	
	/**
	 * Needs exactly one source and a local JSON file. When the remote JSON's revision differs from
	 * the one stored on the pass, the remote copy is downloaded first and merged, so the upload
	 * that follows does not overwrite remote changes; the revision string returned by the upload
	 * is then stored on the pass.
	 */
	public void uploadJson(final Pass pass, final int pStoreType) {
		
		Logger.info("SyncEngine", "upload json for " + pass.getFirstTitle());
		
        final String localDbFilePath = pass.getPassFolderPath() + pass.getLocationsJsonPath();
			
		final LocalFile localDbFile = new LocalFile(localDbFilePath);
		
		if (!EncryptionEngine.exists(localDbFile.getAbsolutePath2())) {
			return;
		} else if (sources.size() != 1) {
			return;
		}
		
		final CloudProvider source = (CloudProvider) sources.get(0);
		
		final String remoteFileName;
		
		if(pStoreType == 1) {
			remoteFileName = liveFolderPath + "/" + pass.getLocationsJsonPath();
		} else {
			remoteFileName = archiveFolderPath + "/" + pass.getLocationsJsonPath();
		}

		FileMetadata meta = null;
		
		try {
			meta = source.getMetadata(remoteFileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A missing remote file, or a failure to read its metadata, skips the download and goes
		// straight to the upload.
		if (meta != null && meta.getRevision().equals(pass.getExtraRevision()) == false) {
			Logger.info("SyncEngine", "We don't have the latest revision, so download before upload");
			final LocalFile userFile = new LocalFile(pass.getPassFolderPath() + pass.getTempJsonPath());
			
			final LocalFile remoteTempDirectory = new LocalFile(EncryptionEngine.getTempDirectory()+"/" + Guid.create().toHexString() + "/");
			remoteTempDirectory.makeDirs();
			
			final LocalFile tempFile = new LocalFile(remoteTempDirectory.getAbsolutePath2() + "/" + pass.getTempJsonPath());
			boolean success = source.download(tempFile, remoteFileName);
			
			if (success) {
			
				// With encryption on, the downloaded copy is encrypted and its encrypted form is
				// copied to the pass's temp JSON path; the plain temp file is deleted in the
				// finally block whether or not the copy worked.
				if (Settings.getInstance().isEncryptData()) {
					try {
						EncryptionEngine.getInstance().encryptFile(tempFile);
						final LocalFile encryptedFile = new LocalFile(userFile.getAbsolutePath2() + EncryptionEngine.getEncryptedSuffix());
						encryptedFile.copyFrom(new LocalFile(tempFile.getAbsolutePath2() + EncryptionEngine.getEncryptedSuffix()));
					} catch (Exception e) {
						e.printStackTrace();
						success = false;
					} finally {
						EncryptionEngine.getInstance().deleteTempFile(tempFile.getAbsolutePath2());
					}
				} else {
					try {
						userFile.copyFrom(tempFile);
					} catch (IOException e) {
						e.printStackTrace();
						success = false;
					}
				}
				
				// The merge runs only after the copy succeeded, using the revision from the remote
				// metadata.
				if (success) {
					Logger.info("SyncEngine", "merging json revision " + meta.getRevision());
					pass.mergeLocations(meta.getRevision());
				}
				
			}
			
		}
        
		// An encrypted JSON is decrypted to a temp file for the upload and the temp file is
		// removed afterwards; both branches store the upload result as the pass's extra revision.
		if (EncryptionEngine.isEncrypted(localDbFile.getAbsolutePath2())) {
				
			final LocalFile dbFile = EncryptionEngine.getInstance().decryptToTempFile(localDbFile.getAbsolutePath2(), localDbFile.getName());
			final String remoteJsonPath = source.upload(EncryptionEngine.resolveFile(dbFile.getAbsolutePath2()), getFolderPath(pStoreType) + pass.getLocationsJsonPath());
			
			EncryptionEngine.getInstance().deleteTempFile(dbFile.getAbsolutePath2());
			
			pass.setExtraRevision(remoteJsonPath);
			
		} else {

			final String dbFileURl = source.upload(EncryptionEngine.resolveFile(localDbFile.getAbsolutePath2()),
					getFolderPath(pStoreType) + pass.getLocationsJsonPath());
				
			pass.setExtraRevision(dbFileURl);
		}
		
	}
	
	/**
	 * Store type 1 maps to "/Live/" and any other type to "/Archive/".
	 */
	public final String getFolderPath(final int pStoreType) {
		
		return pStoreType == 1 ? liveFolderPath+"/" : archiveFolderPath+"/";
		
	}
	
	/**
	 * Resets the import counters and lists "/Auto-Import", keeping only .pkpass and .qtpass
	 * entries. Each one is downloaded as pkpass.pass into its own GUID folder under the live pass
	 * directory, and queueImport is posted to the handler thread. A failed download lowers
	 * expectedCount so that importedCount can still reach it.
	 */
	public final void validateAutoImport(final CloudProvider source) {
		
		loadingAutoImport = true;
		int downloadedCount = 0;
		
		try {
			
			expectedCount = 0;
			importedCount = 0;
			
			pendingImports.clear();
			importedPasses.clear();
			
			final FileMetadata metadata = source.getMetadata("/Auto-Import");
			
			if (metadata != null) {
				final RavArrayListSerializable autoImportContents = metadata.getContents();
				
				final RavArrayListSerializable fileNames = new RavArrayListSerializable();
				
				for (int i = 0; i < autoImportContents.count(); i++) {
					final FileMetadata file = (FileMetadata) autoImportContents.get(i);
					if (file.getName().endsWith(pkpassExtension) || file.getName().endsWith(qtpassExtension)) {
						fileNames.add(file);
					}
				}
				
				expectedCount = fileNames.size();
				
				if (fileNames.size() > 0) {
					getNotification().hide();
					getNotification().showImportStarted(expectedCount * 2, source.getName());
				}
				
				for (int i = 0; i < fileNames.size(); i++) {
					
					final FileMetadata file = (FileMetadata) fileNames.get(i);
					final String filePath = file.getName();
										
					if ((filePath.endsWith(pkpassExtension) || 
							filePath.endsWith(qtpassExtension))) {
					
						final LocalFile fileTempDirectory = new LocalFile(EncryptionEngine.getPassDirectory(1)+"/"+Guid.create().toHexString()+"/");
						fileTempDirectory.makeDirs();
						
						final String fileDirectoryPath = fileTempDirectory.getAbsolutePath2();
						// Avoids a double slash when the directory path already ends with one.
						final String fileName = fileDirectoryPath.endsWith("/") ? "pkpass.pass" : "/pkpass.pass";
						final LocalFile localFile = new LocalFile(fileDirectoryPath + fileName);
						boolean success = source.download(localFile, "/Auto-Import/" + filePath);
						
						if (success) {
							downloadedCount++;
							BackgroundTask.postToHandler(() -> queueImport(localFile, filePath));
						} else {
							expectedCount--;
							getNotification().showDownloadFailed(source.getName());
						}
						
					}
					
				}
				
			}
			
			// With the flag cleared, the callbacks may start importPending from now on; if every
			// load has already arrived, or nothing was expected (0 equals 0), it is started here
			// instead, so the sync still continues to the file sync.
			loadingAutoImport = false;
			
			if (importedCount == expectedCount) {
				importPending();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			getNotification().hide();
			expectedCount = downloadedCount;
			loadingAutoImport = false;
			if (importedCount == expectedCount) {
				importPending();
			}
		}
		
	}
	
	public final SyncNotification getNotification() {
		
		if (notification == null) {
			notification = createNotification();
		}
		
		return notification;
		
	}
	
	public final SyncNotification createNotification() {
		return new SyncNotification();
	}
	
	/**
	 * Synchronized on the engine. A map of remote name to modified time is built from the Archive
	 * listing and then the Live listing, so a name present in both keeps the Live time. Candidates
	 * from both local stores are collected against it and uploaded; any exception is logged and
	 * the notification hidden.
	 */
	public synchronized void sendPassUpdates2(final CloudProvider pSource) {
		
		DebugLog.debug("SyncEngine", "sendPassUpdates(" + pSource.getName() + ")");
		
		try {
			
			getNotification().onSyncStarted(pSource.getName());
			
			RavArrayListSerializable uploadPasses = new RavArrayListSerializable();
			RavArrayListSerializable liveFiles = new RavArrayListSerializable();
			RavArrayListSerializable archiveFiles = new RavArrayListSerializable();
			final FileMetadata liveMetadata = pSource.getMetadata(liveFolderPath);
			if (liveMetadata != null) {
				liveFiles = liveMetadata.getContents();
			}
			final FileMetadata archiveMetadata = pSource.getMetadata(archiveFolderPath);
			if (archiveMetadata != null) {
				archiveFiles = archiveMetadata.getContents();
			}
			
			// Keyed by file name only, so a name found in either remote folder counts as present
			// remotely.
			final java.util.HashMap<String, Long> fileMap = new java.util.HashMap<String, Long>();
			
			if (archiveFiles != null) {
				for (int i = 0; i < archiveFiles.size(); i++) {
					fileMap.put(((FileMetadata)archiveFiles.get(i)).getName(), ((FileMetadata)archiveFiles.get(i)).getModifiedTime());
				}
			}
			if (liveFiles != null) {
				for (int i = 0; i < liveFiles.size(); i++) {
					fileMap.put(((FileMetadata)liveFiles.get(i)).getName(), ((FileMetadata)liveFiles.get(i)).getModifiedTime());
				}
			}
			
			final PassbookController controller = PassbookController.getInstance();
			final PassStore liveStore  = controller.getStoreByType(1);
			final PassStore archiveStore  = controller.getStoreByType(2);
			
			uploadPasses.addAll(collectSyncCandidates(liveStore, fileMap));
			uploadPasses.addAll(collectSyncCandidates(archiveStore, fileMap));
			
			getNotification().hide();
			uploadPasses(pSource, uploadPasses);
			
		} catch (final Exception e) {
			e.printStackTrace();
			getNotification().hide();
		}
		
	}
	
	/**
	 * includePassFile false means only the JSON and image are uploaded for the pass; shouldSync
	 * false marks a directory with nothing to send.
	 */
	public class SyncCandidate {
		public LocalFile file;
		public Pass pass;
		public boolean includePassFile;
		public boolean shouldSync;
		
		public SyncCandidate(final LocalFile pFile,
				final Pass pPass,
				final boolean pIncludePassFile,
				final boolean pShouldSync) {
			
			file = pFile;
			pass = pPass;
			includePassFile = pIncludePassFile;
			shouldSync = pShouldSync;
			
		}
	}
	
	/**
	 * Each pass directory in the store's folder is checked. A directory that does not qualify at
	 * first is checked a second time when PassNotifier.shouldUpload approves it, and kept only if
	 * that second check qualifies.
	 */
	public final RavArrayListSerializable collectSyncCandidates(final PassStore pStore, final java.util.HashMap<String, Long> pFileMap) {
		
		final String storePath = PassbookController.getStoreDirectory(pStore.getStoreType());
		final LocalFile [] directories = new LocalFile(storePath).listFiles();
		
		final RavArrayListSerializable syncCandidates = new RavArrayListSerializable();
		
		for (final LocalFile localFile : directories) {
			
			SyncCandidate candidate = findUploadCandidate(pStore, localFile, localFile.listFiles(), pFileMap);
			
			if (candidate.shouldSync) {
				
				syncCandidates.add(candidate);
				
			} else {
				
				final PassNotifier notifier = new PassNotifier();
				
				if (notifier.shouldUpload(pStore, localFile)) {
					candidate = findUploadCandidate(pStore, localFile, localFile.listFiles(), pFileMap);
					if (candidate.shouldSync) {
						syncCandidates.add(candidate);
						}
					}
				
				}
			
			}
		
		return syncCandidates;
		
	}
	
	/**
	 * Scans the directory for pkpass.pass or its encrypted form. A pass whose file name is missing
	 * remotely becomes a full upload. A pass whose file name is present uploads only its JSON, and
	 * only when a local JSON exists and the remote JSON is missing or the pass's extra data is
	 * dirty; otherwise the scan stops with no candidate.
	 */
	public final SyncCandidate findUploadCandidate(final PassStore pStore,
			final LocalFile pFile,
			final LocalFile [] pFiles,
			final java.util.HashMap<String, Long> pFileMap) {
		
			for (final LocalFile file : pFiles) {
				
				// an encrypted pass file is handled under its name without the encryption suffix
				boolean encryptedTemp = file.getName().equals("pkpass.pass" + EncryptionEngine.getEncryptedSuffix());
				final LocalFile tempFile = encryptedTemp ? new LocalFile(file.getAbsolutePath2().substring(0, file.getAbsolutePath2().length() - EncryptionEngine.getEncryptedSuffix().length())) : (file);
				if (tempFile.getName().equals("pkpass.pass") || encryptedTemp) {
					
					String dir = pFile.getAbsolutePath2();
					// findPassByPath is given the directory with a trailing slash.
					dir = dir.endsWith("/") ? dir : (dir + "/");
					
					final Pass pass = pStore.findPassByPath(dir);
					pass.saveLocations();
					
						if (pFileMap.containsKey(pass.getPkpassFileName())) {
							
							boolean shouldUpload = false;
							
							final LocalFile regularDbFile = new LocalFile(pass.getPassFolderPath() + pass.getLocationsJsonPath());
							final LocalFile encryptedDbFile = new LocalFile(pass.getPassFolderPath() + pass.getLocationsJsonPath() + EncryptionEngine.getEncryptedSuffix());
							
							if (regularDbFile.exists() || encryptedDbFile.exists()) {
							
								if (pFileMap.containsKey(pass.getLocationsJsonPath())) {
									final long updateTime = pFileMap.get(pass.getLocationsJsonPath()).longValue();
									Logger.warn("SyncEngine", "update time test " + updateTime + " < " + pass.isExtraDirty());
									if (pass.isExtraDirty()) {
										Logger.warn("SyncEngine", "Uploading " + pFile.getName() + " as it has extra data that has since been updated");
										shouldUpload = true;
									} else {
										Logger.warn("SyncEngine", "not uploading " + pFile.getName());
									}
								} else {
									Logger.warn("SyncEngine", "Uploading " + pFile.getName() + " as it has extra data that does not exist");
									// For example, a remote pass file with no remote JSON while a
									// local JSON exists gives SyncCandidate(tempFile, pass, false,
									// true).
									shouldUpload = true;
								}
								
							}
							
							if (shouldUpload) {
								
								return new SyncCandidate(tempFile, pass, false, true);
								
							} else {
								break;
							}
							
						} else {
							return new SyncCandidate(tempFile, pass, true, true);
						}
					
				}
				
			}
			
			// No pass file was found, or an existing remote pass needed no upload.
			return new SyncCandidate(null, null, false, false);
		
	}
	
	/**
	 * Stops at the first source that is not ready, store type of 3 or failed upload, and shows a
	 * failure; progress counts as i + 1 of the list size. Any non-runtime throwable is wrapped in
	 * a RuntimeException after the notification is hidden.
	 */
	public final void uploadPasses(final CloudProvider pSource, final RavArrayListSerializable pUploadPasses) {
		
		if (pUploadPasses.size() > 0) {
			getNotification().showUploadStarted(pUploadPasses.size(), pSource.getName());
		}
		
		try {
			for (int i = 0; i < pUploadPasses.size(); i++) {

				if (pSource.isReady()) {
					final SyncCandidate candidate = (SyncCandidate) pUploadPasses.get(i);
					final int storeType = PassStore.getStoreTypeFromPass(candidate.pass);
					if (storeType == 3) {
						getNotification().showUploadFailed(pSource.getName());
						break;
					} else if (uploadPass(pSource, storeType, candidate.pass, candidate.file, candidate.includePassFile)) {
						getNotification().updateUploadProgress(i+1, pUploadPasses.size(), pSource.getName());
					} else {
						getNotification().showUploadFailed(pSource.getName());
						break;
					}
				} else {
					getNotification().showUploadFailed(pSource.getName());
					break;
				}
				
			}
		} catch (RuntimeException ex) {
			getNotification().hide();
			ex.printStackTrace();
			throw ex;
		} catch (Throwable ex) {
			getNotification().hide();
			ex.printStackTrace();
			throw new RuntimeException(ex);
			}
		
	}
	
	public void copyPassToSources(final Pass pPass, final int pPassType) {
		
		final Thread copyThread = new Thread() {
			
			@Override
			public void run() {
				
				for (int n = 0; n < sources.size(); n++) {
					
					final CloudProvider source = (CloudProvider) sources.get(n);
					copyPassToSource(pPass, pPassType, source);
					
				}
				
			}
			
		};
		
		copyThread.start();
		
	}
	
	/**
	 * For pass type 1 the copy goes from Archive to Live, and for any other type from Live to
	 * Archive; despite their names, liveFolders holds the source folder and archiveFolders the
	 * target. The image, pass and JSON are copied in that order, and the first failure skips the
	 * copies after it.
	 */
	public final void copyPassToSource(final Pass pPass, final int pPassType, final CloudProvider pSource) {

		if (pSource.isReady()) {
			
			String liveFolders;
			String archiveFolders;
			
			if (pPassType == 1) {
				liveFolders = archiveFolderPath+"/";
				archiveFolders = liveFolderPath+"/";
			} else {
				liveFolders = liveFolderPath+"/";
				archiveFolders = archiveFolderPath+"/";
			}

			try {
				pSource.copy(liveFolders + pPass.buildPassFileNameWithSuffix(pngExtension), archiveFolders + pPass.buildPassFileNameWithSuffix(pngExtension));
				pSource.copy(liveFolders+pPass.getPkpassFileName(), archiveFolders+pPass.getPkpassFileName());
				pSource.copy(liveFolders+pPass.getLocationsJsonPath(), archiveFolders+pPass.getLocationsJsonPath());
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * Whether the pass file is encrypted decides decryption for the pass, JSON and image alike.
	 * The return value is true only when every attempted pass and JSON upload returned a non-null
	 * result; the image upload does not affect it. The JSON upload result is stored on the pass as
	 * its extra revision.
	 */
	public final boolean uploadPass(final CloudProvider pSource, final int pStoreType, final Pass pPass, LocalFile liveFile, final boolean pSendPassFile) {
		
		final boolean isEncrypted = EncryptionEngine.isEncrypted(liveFile.getAbsolutePath2());
		Logger.info("SyncEngine", "uploading " + pPass.getFirstTitle() + " Include pass in upload? - " + pSendPassFile);
		
		boolean returnVal= true;
		
		if (pSendPassFile) {
		
			liveFile = isEncrypted ?
				(EncryptionEngine.getInstance().decryptToTempFile(liveFile.getAbsolutePath2(), liveFile.getName())) :
				(liveFile);
	        
	        String passFileName;
	        // Passes of this MIME type are stored remotely with the .qtpass suffix; all others use
	        // the pkpass file name.
	        if (pPass.getMimeType().equalsIgnoreCase("application/com.passwallet.qtpass")) {
	        	passFileName = pPass.buildPassFileNameWithSuffix(".qtpass");
	        } else {
	        	passFileName = pPass.getPkpassFileName();
	        }
		
		
			final String passFile = pSource.upload(liveFile, getFolderPath(pStoreType) + passFileName);
			returnVal = passFile != null;
			
		}
		
        final String dbFilePath = pPass.getPassFolderPath() + pPass.getLocationsJsonPath();
			
		final LocalFile dbFile = new LocalFile(dbFilePath);
			
		if (EncryptionEngine.exists(dbFilePath)) {
				
			final LocalFile uploadFile = isEncrypted ?
					(EncryptionEngine.getInstance().decryptToTempFile(dbFilePath, pPass.getLocationsJsonPath())) :
					(dbFile);
					
			final String dbFileURl = pSource.upload(uploadFile, getFolderPath(pStoreType) + pPass.getLocationsJsonPath());
					
			returnVal = dbFileURl != null && returnVal;
			
			pPass.setExtraRevision(dbFileURl);
			
		}
        
		final LocalFile imgFile = new LocalFile(pPass.getGeneratedBgPath());
		
		pSource.upload(isEncrypted ?
				(EncryptionEngine.getInstance().decryptToTempFile(imgFile.getAbsolutePath2(), imgFile.getName())) :
				(imgFile), getFolderPath(pStoreType) + pPass.buildPassFileNameWithSuffix(pngExtension));
		
        // After an encrypted upload the backup directory is removed.
        if (isEncrypted) {
        	BackupEncryption.Companion.getInstance().removeBackupDirectory();
        }
        
        return returnVal;
        
	}
	
	/**
	 * For each remote .pkpass or .qtpass entry, the base name must split on "_" into three parts
	 * whose last part equals combinedHash of the first two. Unknown names get a new temp folder
	 * and a full download, with the JSON included when "<base>.json" is listed. Known passes get a
	 * JSON-only download when their local JSON is missing or its revision differs.
	 */
	public final void collectDownloads(final RavArrayListSerializable fileList, final String rootPath,
			final PassStore pStore, final CloudProvider pSource) {
		
		for (int j = 0; j < fileList.size(); j++) {
			
			final FileMetadata metadata = ((FileMetadata) fileList.get(j));
			final String passName = metadata.getName();
			
			if ((passName.endsWith(pkpassExtension) || 
					passName.endsWith(qtpassExtension))) {
			
				// For example, "abc_Ticket_123.pkpass" loses its 7-character extension to give
				// "abc_Ticket_123", which splits into "abc", "Ticket" and "123".
				final Text temp = new Text(passName.substring(0, passName.length() - 7));
				final String [] details = temp.split("_");
				// the name must consist of three parts separated by '_', the last one being
				// a checksum of the first two; passes failing this check are not downloaded
				if (3 == details.length) {
					final String tonIdHex = details[0];
					final String passNameFromFile = details[1];
					final String checksum = details[2];
					if (checksum.compareTo("" + Pass.combinedHash(tonIdHex,passNameFromFile)) == 0) {
						final PassbookController controller = PassbookController.getInstance();
						final PassStore liveStore  = controller.getStoreByType(1);
						final PassStore archiveStore  = controller.getStoreByType(2);
					
						// don't process file if it's already in the cache or the download queue
						if (!liveStore.hasPass(passName) && !archiveStore.hasPass(passName) &&
								!tagCache.contains(passName) && !processedNames.contains(passName)) {
							
							final String tempDirectory = EncryptionEngine.getPassDirectory(pStore.getStoreType()) + Guid.create().toHexString() + "/";
								
							new LocalFile(tempDirectory).makeDirs();
						
							final FileMetadata jsonMetadata = new FileMetadata();
							jsonMetadata.setName(temp.toString() + jsonExtension);
							// contains and indexOf rely on FileMetadata.equals matching this
							// probe, which carries only the name.
							if (fileList.contains(jsonMetadata)) {
								downloadQueue.add((new DownloadTask(tempDirectory + "pkpass.pass", rootPath + passName, true, true, ((FileMetadata) fileList.get(fileList.indexOf(jsonMetadata))).getRevision())));
							} else {
								downloadQueue.add((new DownloadTask(tempDirectory + "pkpass.pass", rootPath + passName, false, true, "")));
							}
						
							processedNames.add(passName);
							queuedCount++;
						} else {
						
							Pass passCache = null;
							
							// If the pass is in both stores, the archive copy is the one used.
							if (liveStore.hasPass(passName)) {
								passCache = liveStore.findPassByIdentifiers(passNameFromFile, tonIdHex);
							}
							if (archiveStore.hasPass(passName)) {
								passCache = archiveStore.findPassByIdentifiers(passNameFromFile, tonIdHex);
							}
							
							if (passCache != null) {
								passCache.saveLocations();
							
							final FileMetadata jsonMetadata = new FileMetadata();
							jsonMetadata.setName(temp.toString() + jsonExtension);
							jsonMetadata.setRevision(metadata.getRevision());
							
							if (fileList.contains(jsonMetadata)) {
								
								final FileMetadata preexistingFileMetadata = ((FileMetadata) fileList.get(fileList.indexOf(jsonMetadata)));
								
								final LocalFile localFile = new LocalFile(passCache.getPassFolderPath() + passCache.getLocationsJsonPath());
								
								// The JSON is fetched again when the local file is missing or the
								// listed revision differs from the one stored on the pass.
								if (!localFile.exists() || !preexistingFileMetadata.getRevision().equals(passCache.getExtraRevision())) {
								
									final LocalFile remoteDirectory = new LocalFile(passCache.getPassFolderPath());
									remoteDirectory.makeDirs();
								
									// downloadPass is false, and the target is inside the existing
									// pass folder, so downloadPasses can later find the pass by
									// that folder and merge the revision.
									downloadQueue.add((new DownloadTask(passCache.getPassFolderPath() + "pkpass.pass", rootPath + passName, true, false, preexistingFileMetadata.getRevision())));
								
									processedNames.add(passName);
									queuedCount++;
								}
							}
							}
						}
					}
				}
			}
		}
		
	}
	
	/**
	 * For each task the pass is downloaded if requested, then the JSON into "<base>_temp.json"
	 * next to it. A downloaded pass is posted to the handler to load and is counted when it loads;
	 * a JSON-only task is merged and counted here. A failure is counted and its file and folder
	 * deleted. Returns true if any task succeeded; cancellation returns the result so far.
	 */
	public final boolean downloadPasses(final CloudProvider pSource) {
		
		if (downloadQueue.size() > 0) {
			getNotification().showDownloadStarted(downloadQueue.size(), pSource.getName());
		}
		
		boolean result = false;
		
		for (int i = 0; i < downloadQueue.size(); i++) {
			
			if (cancelled) {
				return result;
			}
			
			final DownloadTask task = (DownloadTask) downloadQueue.get(i);
			
			Logger.info("SyncEngine", "Downloading " + i + " of " + downloadQueue.size() + " - DL Pass : " + task.downloadPass + ", DL Json : " + task.downloadJson);
			
			final LocalFile file = new LocalFile(task.remotePath);
			
			boolean success = true; 
			if (task.downloadPass) {
				// success reflects only the pass download; the result of the JSON download that
				// follows is not checked.
				success = pSource.download(file, task.localPath);
			}
			
			if (success && task.downloadJson) {
				
				final String pkpassFile = task.localPath;
				if (pkpassFile.endsWith(pkpassExtension)) {
				
					final String[] strSplitFile = pkpassFile.split("/");
					// For example, "/Live/abc_Ticket_123.pkpass" yields
					// "abc_Ticket_123_temp.json", while the remote JSON read is
					// "/Live/abc_Ticket_123.json".
					final String strPkPassTmpUrl = strSplitFile[strSplitFile.length-1].substring(0,strSplitFile[strSplitFile.length-1].length()-7) + tempJsonSuffix;
					// Removing "pkpass.pass" from the local target leaves its folder, where the
					// JSON is written.
					final String strTmpPath = task.remotePath.replace("pkpass.pass", "");
					final LocalFile jsonFile = new LocalFile(strTmpPath+strPkPassTmpUrl);
				
					pSource.download(jsonFile, task.localPath.substring(0,task.localPath.indexOf(pkpassExtension))+jsonExtension);
				}
				if (pkpassFile.endsWith(qtpassExtension)) {
					final String[] strSplitFile = pkpassFile.split("/");
					final String strPkPassTmpUrl = strSplitFile[strSplitFile.length-1].substring(0,strSplitFile[strSplitFile.length-1].length()-7) + tempJsonSuffix;
					final String strTmpPath = task.remotePath.replace("pkpass.pass", "");
					final LocalFile jsonFile = new LocalFile(strTmpPath+strPkPassTmpUrl);
				
					pSource.download(jsonFile, task.localPath.substring(0,task.localPath.indexOf(qtpassExtension))+jsonExtension);
				}
			}
			
			if (success) {
				
				Logger.info("SyncEngine", "Download " + i + " of " + downloadQueue.size() + " success");
				
				result |= true;
				
				if (task.downloadPass) {
					BackgroundTask.postToHandler(() -> queueUpdate(file, task));
				} else {
					
					
					final PassbookController controller = PassbookController.getInstance();
					final PassStore liveStore  = controller.getStoreByType(1);
					final PassStore archiveStore  = controller.getStoreByType(2);
					
					Pass pass = null;
					
					// The pass is found by its folder, live store first and archive second.
					final String passRemoteDirectory = task.remotePath.replace("pkpass.pass", "");
					
					pass = liveStore.findPassByPath(passRemoteDirectory);
					if (pass != null) {
						Logger.info("SyncEngine", "Merging Json revision : " + task.revision);
						pass.mergeLocations(task.revision);
						liveStore.updatePassInStore(pass);
					} else {
						pass = archiveStore.findPassByPath(passRemoteDirectory);
						if (pass != null) {
							Logger.info("SyncEngine", "Merging Json revision : " + task.revision);
							pass.mergeLocations(task.revision);
							archiveStore.updatePassInStore(pass);
						}
					}
					
					completedCount++;
				}
				
			} else {
				
				Logger.info("SyncEngine", "Download " + i + " of " + downloadQueue.size() + " fail");
				
				completedCount++;
		        getNotification().updateDownloadProgress(completedCount, downloadQueue.size());
		        
				result |= false;
				getNotification().showDownloadFailed(pSource.getName());
				file.deleteFile();
				// The failed file and its folder are deleted; a path with no slash leaves the
				// folder alone.
				final int separatorIndex = task.remotePath.lastIndexOf('/');
				if (separatorIndex != -1) {
					final LocalFile remoteDirectory = new LocalFile(task.remotePath.substring(0, separatorIndex));
					remoteDirectory.deleteFile();
					remoteDirectory.release();
				}
				
			}
			
			file.release();
			
		}
		
		return result;
		
	}
	
	/**
	 * Reports only the syncing flag, so it stays true until runAllSources has finished.
	 */
	@Override
	public boolean isWorking() {
		
		return syncing;
		
	}
	
	/**
	 * A fresh queue is built from the Live listing into the live store and from the Archive
	 * listing into the archive store, then run. The notification is hidden in the finally block,
	 * and an exception returns false.
	 */
	public final boolean syncSourceFiles(final CloudProvider pSource) {
		
		try {
			
			downloadQueue = new RavArrayListSerializable();
			
			final PassbookController controller = PassbookController.getInstance();
			final PassStore liveStore  = controller.getStoreByType(1);
			final PassStore archiveStore  = controller.getStoreByType(2);
			
			final FileMetadata liveListing = pSource.getMetadata(liveFolderPath);
			
			if (liveListing != null) {
			
				final RavArrayListSerializable liveList = liveListing.getContents();
				
				if (liveList != null) {
					final String rootPath = liveFolderPath + "/";
					collectDownloads(liveList, rootPath, liveStore, pSource);
				}
				
			}
			
			final FileMetadata archiveListing = pSource.getMetadata(archiveFolderPath);
			
			if (archiveListing != null) {
				
				final RavArrayListSerializable liveList = archiveListing.getContents();
				
				if (liveList != null) {
					final String rootPath = archiveFolderPath + "/";
					collectDownloads(liveList, rootPath, archiveStore, pSource);
				}
				
			}
			
			return downloadPasses(pSource);
			
		} catch (final Exception e) {
			
			e.printStackTrace();
			
		} finally {
			getNotification().hide();
		}
		
		return false;
		
	}
	
	/**
	 * Refuses, returning false, while a sync runs or sync downloads are still waiting to load.
	 * Otherwise the new thread sets syncing, attaches the queue, resets the per-sync counters and
	 * syncs the first source only, while runAllSources later uploads to every source.
	 */
	@Override
	public boolean requestLoad(final Object pCallback, final boolean pForce) {
		
		final PassUpdateQueue queue = (PassUpdateQueue) pCallback;
		
		if (!syncing && pendingUpdates.isEmpty()) {
			
			forceFlag = pForce;
			final Thread syncThread = new Thread() {
				
				@Override
				public void run() {
					
					syncing = true;
					
					if (queue != null) {
						queue.attach(SyncEngine.this);
					}
					callback = queue;
					
					// Counters and names are reset for this sync before any download is queued.
					processedNames.clear();
					completedCount = 0;
					queuedCount = 0;
					
                    busy = true;
					cancelled = false;
					
					if (sources.size() > 0) {
						
						final CloudProvider source = (CloudProvider) sources.get(0);
						source.prepare();
						
						if (source.isAutoImportEnabled()) {
							getNotification().showAutoImportSyncStarted(source.getName());
							uploadTagsFile();
							validateAutoImport(source);
						} else {
							getNotification().showFileSyncStarted(source.getName());
							uploadTagsFile();
							syncSourceFiles(source);
							busy = false;
							// When nothing was queued, 0 equals 0 and the sync ends at once; a
							// cancelled sync with matching counts goes to runAllSources even when
							// a callback is set.
							if (callback != null && completedCount == queuedCount && !cancelled) {
								callback.onSyncComplete(null, pForce);
							} else if (completedCount == queuedCount) {
								// else the last downloaded pass to load runs the sources (onPassLoaded)
								runAllSources();
							}
						}
						
					} else {
						
						// With no sources the sync ends at once.
						if (callback != null) {
							callback.onSyncComplete(null, pForce);
						} else {
							runAllSources();
						}
						
					}
					
				}
				
			};
			
			syncThread.start();
			
			return true;
			
		}
		
		return false;
		
	}
	
}
