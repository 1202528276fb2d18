/*
 * Runs pass refreshes and pass opens as one batch and tells listeners about progress and the end.
 * Passes wait in waiting until startUpdate hands them to PassbookController through
 * redownloadPass; paths go to openPass. Each request id stays in openPasses until the controller
 * calls onPassLoaded or onPassError, and each such callback counts toward done out of total and
 * then calls checkFinished. The queue registers as a controller listener when work starts and
 * removes itself when a batch ends. Cloud syncs attach to the queue, and checkFinished holds back
 * the end of a refresh until they detach.
 */
package queue;

import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.dataobjects.Pass;

import java.util.HashMap;
import java.util.Map;

import app.canvas.AndroidBitmap;
import app.connectivity.ConnectivityChecker;
import app.download.DownloadResult;
import app.listener.PassListener;
import app.listener.PassUpdateProgressListener;
import logging.Logger;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class PassUpdateQueue implements PassbookController.ControllerListener, PassListener {
	/**
	 * Each listener is held once, under its own lock rather than the queue's, and listeners()
	 * copies the list before any callback runs.
	 */
	protected final RavArrayList items = new RavArrayList();
	/**
	 * Maps each controller request id to what was asked for: the old Pass for a refresh, or the
	 * path String for an open. onPassLoaded uses that type to decide whether to describe changes.
	 */
	private final HashMap<Integer, Object> openPasses = new HashMap<Integer, Object>();
	/**
	 * Passes accepted by updatePasses but not yet sent to the controller; startUpdate drains it.
	 */
	private final RavArrayList waiting = new RavArrayList();
	private final RavArrayList syncs = new RavArrayList();
	/**
	 * Progress is sent to listeners as (done, total). Both counters go back to 0 when a batch
	 * ends, on onReset, and when updatePasses is called without append while the queue is idle.
	 */
	private int total = 0;
	private int done = 0;
	/**
	 * Controller priority for the next startUpdate: 0 for immediate requests, otherwise 3. It is
	 * one value for the whole batch, so the latest updatePasses call sets it for every pass still
	 * waiting.
	 */
	private int priority = 3;
	private boolean cancelled = false;
	private boolean forceRefresh = false;
	private boolean importEnabled = true;
	// a sync handed its pass updates to this queue and waits for them to end
	private boolean syncUpdating = false;
	// a sync ran with this queue: its end is the end of this refresh
	private boolean synced = false;

	public void addListener(Object listener) {
		synchronized (items) {
			if (!items.contains(listener)) {
				items.add(listener);
			}
		}
	}

	public void removeListener(Object listener) {
		synchronized (items) {
			items.remove(listener);
		}
	}

	// downloads the given passes again from their web services; changed passes replace the stored ones
	public void updatePasses(RavArrayList passes, boolean immediate, boolean append) {
		synchronized (this) {
			// Example: with nothing in flight, updatePasses with 3 passes, one of them without a
			// pass URL, starts over at done 0 and total 2. With append, or while requests are
			// still open, total grows instead and progress keeps counting.
			if (!append && !isWorking()) {
				total = 0;
				done = 0;
			}
			// A new request lifts an earlier cancel.
			cancelled = false;
			priority = immediate ? 0 : 3;
			for (int i = 0; i < passes.size(); i++) {
				Pass pass = (Pass) passes.get(i);
				// Passes without a web service URL are neither queued nor counted.
				if (pass.getPassUrl() != null) {
					waiting.add(pass);
					total++;
				}
			}
		}
		startUpdate();
	}

	public void startUpdate() {
		PassbookController controller = PassbookController.getInstance();
		// Registering before any request is sent lets the controller's callbacks for these
		// requests reach this queue.
		controller.addListener(this);
		RavArrayList passes = new RavArrayList();
		// The waiting list is swapped out under the lock, so the redownloads are requested without
		// holding it.
		synchronized (this) {
			passes.addAll(waiting);
			waiting.clear();
		}
		// A cancel during this loop stops further requests; the rest of this batch has already
		// left waiting and is not requested.
		for (int i = 0; i < passes.size() && !cancelled; i++) {
			Pass pass = (Pass) passes.get(i);
			Logger.debug("PassUpdateQueue", "[UPDATE] requesting " + pass.getSerialNumber() + " " + pass.getPassTypeIdentifier());
			int id = controller.redownloadPass(pass, priority);
			synchronized (this) {
				openPasses.put(id, pass);
			}
		}
		// Ends the batch if no request is left open; an empty batch with nothing counted and no
		// sync is not reported as an end.
		checkFinished();
	}

	// refreshes every stored pass that has a web service
	@Override
	public boolean requestLoad(Object queue, boolean denotifyUser) {
		RavArrayList passes = new RavArrayList();
		PassStore store = PassbookController.getInstance().getPrimaryStore();
		// A missing primary store gives an empty list, so false is returned.
		for (int i = 0; store != null && i < store.getPassCount(); i++) {
			Pass pass = store.getPass(i);
			if (pass != null && pass.getPassUrl() != null) {
				passes.add(pass);
			}
		}
		// False tells the caller that no refresh started; onSyncComplete relies on it to release
		// the syncs itself.
		if (passes.size() == 0) {
			return false;
		}
		// Immediate priority; the counters start over unless requests are still open.
		updatePasses(passes, true, false);
		return true;
	}

	public boolean requestLoadPath(String path, boolean denotifyUser) {
		PassbookController.getInstance().addListener(this);
		synchronized (this) {
			// One path is one unit of progress, counted here before onPathFound requests it, just
			// as processResults counts its whole list first.
			total++;
		}
		onPathFound(path);
		return true;
	}

	@Override
	public synchronized boolean isWorking() {
		// An attached sync keeps the queue working even with no request open.
		return !openPasses.isEmpty() || !waiting.isEmpty() || !syncs.isEmpty();
	}

	public boolean isEnabled() {
		// False after a cancel even when imports are allowed.
		return importEnabled && !cancelled;
	}

	public boolean isImportEnabled() {
		return importEnabled;
	}

	public void setImportEnabled(boolean importEnabled) {
		this.importEnabled = importEnabled;
	}

	public boolean isUpdateEnabled() {
		return ConnectivityChecker.isConnected();
	}

	public boolean isCancelled() {
		return cancelled;
	}

	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		// Only passes not yet requested are dropped and taken off total; requests already open
		// still end through the controller callbacks and count toward done.
		if (cancelled) {
			synchronized (this) {
				total -= waiting.size();
				waiting.clear();
			}
			// Lets the batch end now if nothing is left open.
			checkFinished();
		}
	}

	public void setForceRefresh(boolean forceRefresh) {
		this.forceRefresh = forceRefresh;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<Integer, Object> openPasses() {
		return openPasses;
	}

	public void processResults(RavArrayList results, boolean update) {
		synchronized (this) {
			// All results are counted first, so progress shows the full size of the batch while
			// the opens are requested.
			total += results.size();
		}
		for (int i = 0; i < results.size() && !cancelled; i++) {
			onPathFound(results.get(i));
		}
		checkFinished();
	}

	public void onPathFound(Object path) {
		// Only String results are opened; anything else is skipped.
		if (path instanceof String) {
			int id = PassbookController.getInstance().openPass((String) path, 2);
			synchronized (this) {
				openPasses.put(id, path);
			}
		}
	}

	public boolean shouldCancel(Object pass, boolean isLimitError) {
		// Only the limit flag decides. onDownloadResult passes true for result code -7, which then
		// cancels the rest of the queue.
		return isLimitError;
	}

	public int getNewPassCount() {
		return 0;
	}

	public void onReset() {
		// Drops all request ids and queued passes without telling listeners; syncs, syncUpdating
		// and synced are kept.
		synchronized (this) {
			openPasses.clear();
			waiting.clear();
			total = 0;
			done = 0;
		}
		cancelled = false;
	}

	public void attach(Object sync) {
		synchronized (this) {
			if (!syncs.contains(sync)) {
				syncs.add(sync);
			}
			// With synced set, checkFinished reports the end even if the sync led to no pass
			// update and total and done stayed 0.
			synced = true;
		}
	}

	/**
	 * Example: attach(s), then onSyncComplete with 4 updatable passes. After the fourth callback,
	 * checkFinished gives s onUpdateComplete(1). Then detach(s) empties syncs, and this
	 * checkFinished resets the counters and tells the listeners.
	 */
	public void detach(Object sync) {
		synchronized (this) {
			syncs.remove(sync);
		}
		checkFinished();
	}

	// the cloud sync is done: the passes are updated from their web services, then the sync sends its changes
	public void onSyncComplete(Object result, boolean force) {
		synchronized (this) {
			syncUpdating = true;
		}
		// When requestLoad starts updates, the batch ends through startUpdate's checkFinished.
		// When no stored pass has a web service, nothing starts, so the waiting syncs are released
		// here.
		if (!requestLoad(result, force)) {
			checkFinished();
		}
	}

	public void onSyncFinished() {
		checkFinished();
	}

	@Override
	public void onPassLoaded(Pass pass, int loadType, int requestId) {
		Object source;
		synchronized (this) {
			// The id is removed first, so a repeated callback, or one for a request this queue did
			// not make, finds nothing and is ignored.
			source = openPasses.remove(requestId);
		}
		if (source == null) {
			return;
		}
		if (loadType == PassbookController.LoadType.toValue(PassbookController.LoadType.Updated)) {
			// Changes are described only for a refresh of a known Pass; an opened path gives an
			// empty text.
			String changes = source instanceof Pass ? pass.describeChanges((Pass) source) : "";
			Logger.debug("PassUpdateQueue", "[UPDATE] updated " + pass.getSerialNumber() + " changes '" + changes + "'");
			notifyDetail(changes, pass);
		}
		passDone();
	}

	@Override
	public void onPassError(DownloadResult error, int requestId) {
		onDownloadResult(error, requestId);
	}

	public void onDownloadResult(DownloadResult result, int requestId) {
		Object source;
		synchronized (this) {
			source = openPasses.remove(requestId);
		}
		if (source == null) {
			return;
		}
		Logger.debug("PassUpdateQueue", "[UPDATE] not updated: " + result);
		// If result is null, the limit flag is false.
		if (shouldCancel(source, result != null && result.getCode() == -7)) {
			setCancelled(true);
		}
		passDone();
	}

	@Override
	public void onPassRendered(int requestId, AndroidBitmap bitmap, Pass pass) {
	}

	@Override
	public void onProgress(int progress, int requestId) {
	}

	private void passDone() {
		int current;
		int count;
		synchronized (this) {
			// done and total are read together under the lock, so listeners get a matching pair
			// such as (2, 5).
			current = ++done;
			count = total;
		}
		for (Object listener : listeners()) {
			if (listener instanceof PassUpdateProgressListener) {
				((PassUpdateProgressListener) listener).onProgressUpdate(current, count);
			}
		}
		checkFinished();
	}

	private void notifyDetail(String changes, Pass pass) {
		for (Object listener : listeners()) {
			if (listener instanceof PassUpdateProgressListener) {
				((PassUpdateProgressListener) listener).onProgressDetail(changes, pass);
			}
		}
	}

	private void checkFinished() {
		Object[] updated = null;
		synchronized (this) {
			// A request still open or waiting means the batch goes on.
			if (!openPasses.isEmpty() || !waiting.isEmpty()) {
				return;
			}
			// End of the updates started by a sync. The syncs are told to go on, and the queue
			// keeps its counters and its controller listener until the syncs themselves end.
			if (syncUpdating) {
				syncUpdating = false;
				updated = syncs.toArray();
			} else if (!syncs.isEmpty() || total == 0 && done == 0 && !synced) {
				return;
			} else {
				total = 0;
				done = 0;
				synced = false;
			}
		}
		if (updated != null) {
			// the passes are updated: each waiting sync uploads its changes, then detaches
			for (Object sync : updated) {
				if (sync instanceof PassUpdateProgressListener) {
					((PassUpdateProgressListener) sync).onUpdateComplete(1);
				}
			}
			return;
		}
		// Normal end: the queue stops listening to the controller until startUpdate or
		// requestLoadPath registers it again.
		PassbookController.getInstance().removeListener(this);
		for (Object listener : listeners()) {
			if (listener instanceof PassUpdateProgressListener) {
				((PassUpdateProgressListener) listener).onUpdateComplete(1);
			}
		}
		// forceRefresh is cleared before requestLoad, so it leads to exactly one extra refresh of
		// the stored passes that have a web service.
		if (forceRefresh) {
			forceRefresh = false;
			requestLoad(null, false);
		}
	}

	private Object[] listeners() {
		// The snapshot is taken under the listener lock, so a callback may add or remove listeners
		// while they are being notified.
		synchronized (items) {
			return items.toArray();
		}
	}
}
