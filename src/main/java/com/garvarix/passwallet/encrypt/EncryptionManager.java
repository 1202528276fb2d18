/*
 * Runs one background job that encrypts or decrypts every pass of every store and then saves the
 * stores, reporting to registered callbacks. The start callbacks run on the caller's thread, and
 * the progress and finish callbacks run on the worker thread. The callback list is guarded by this
 * object's lock and copied before each round of notifications. The working flag is volatile, so
 * isWorking can be polled from any thread.
 */
package com.garvarix.passwallet.encrypt;

import com.garvarix.passwallet.common.PassSection;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;

import java.util.ArrayList;
import java.util.List;

import app.canvas.PassHelper;
import app.crypto.EncryptionEngine;

public class EncryptionManager {
	private static EncryptionManager instance;

	private final List<EncryptionCallback> callbacks = new ArrayList<>();
	private volatile boolean working = false;

	public static synchronized EncryptionManager getInstance() {
		if (instance == null) {
			instance = new EncryptionManager();
		}
		return instance;
	}

	public boolean isWorking() {
		return working;
	}

	public synchronized void registerCallback(EncryptionCallback callback) {
		// A callback registered twice is kept once, so it gets each event only once.
		if (!callbacks.contains(callback)) {
			callbacks.add(callback);
		}
	}

	public synchronized void unregisterCallback(EncryptionCallback callback) {
		callbacks.remove(callback);
	}

	/**
	 * Returns a copy made under the lock; the loops iterate this copy outside the lock, so a
	 * callback can unregister while being notified without a ConcurrentModificationException.
	 */
	private synchronized List<EncryptionCallback> callbacks() {
		return new ArrayList<>(callbacks);
	}

	public void encrypt() {
		start(true);
	}

	public void decrypt() {
		start(false);
	}

	// encrypts (or decrypts) every pass folder of every store, then saves the stores in the new format
	private void start(final boolean encrypt) {
		// Set before the thread starts, so isWorking is already true when the start callbacks run.
		working = true;
		for (EncryptionCallback callback : callbacks()) {
			if (encrypt) {
				callback.startEncryptingForeground();
			} else {
				callback.startDecryptingForeground();
			}
		}
		new Thread() {
			@Override
			public void run() {
				try {
					// The setting is stored before any pass is touched, so it holds the new mode
					// even if a later pass fails.
					Settings.getInstance().setEncryptData(encrypt);
					EncryptionEngine engine = EncryptionEngine.getInstance();
					PassbookController controller = PassbookController.getInstance();
					PassSection[] sections = PassHelper.getSections();
					// Holds one slot per section, in section order; getStoreByType may give null,
					// and null slots are skipped both when collecting passes and when saving.
					PassStore[] stores = new PassStore[sections.length];
					for (int i = 0; i < sections.length; i++) {
						stores[i] = controller.getStoreByType(sections[i].getId());
					}
					// All passes are collected first, so progress is a share of the total across
					// all stores.
					List<Pass> passes = new ArrayList<>();
					for (PassStore store : stores) {
						for (int i = 0; store != null && i < store.getPassCount(); i++) {
							passes.add(store.getPass(i));
						}
					}
					for (int i = 0; i < passes.size(); i++) {
						if (encrypt) {
							engine.encryptPass(passes.get(i));
						} else {
							engine.decryptPass(passes.get(i));
						}
						// Integer percent of passes done, e.g. 3 passes give 33, 66 and 100. With
						// no passes the loop body never runs, so there is no division by zero and
						// no progress call.
						int progress = (i + 1) * 100 / passes.size();
						for (EncryptionCallback callback : callbacks()) {
							if (encrypt) {
								callback.showEncryptingProgress(progress);
							} else {
								callback.showDecryptingProgress(progress);
							}
						}
					}
					// Stores are saved only after every pass is processed; an exception from any
					// pass skips all saves but still reaches the finally block.
					for (PassStore store : stores) {
						if (store != null) {
							store.saveToDisk();
						}
					}
				} finally {
					// Runs on success and on failure alike: working is cleared and the finish
					// callbacks fire, while any exception still propagates and ends the thread.
					working = false;
					for (EncryptionCallback callback : callbacks()) {
						if (encrypt) {
							callback.onEncryptionFinished();
						} else {
							callback.onDecryptionFinished();
						}
					}
				}
			}
		}.start();
	}
}
