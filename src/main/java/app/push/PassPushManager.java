package app.push;

import android.annotation.SuppressLint;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.DictionaryJsonReader;
import app.cache.ObservableState;
import app.canvas.BackgroundTask;
import app.canvas.PassHelper;
import app.connectivity.ConnectivityChecker;
import app.download.DownloadResult;
import errors.ErrorLog;
import http.HttpResponse;
import http.RequestQueue;
import app.listener.PassUpdateProgressListener;
import app.listener.PushSettingListener;
import logging.Logger;
import http.RequestListener;
import app.request.PassRequest;
import app.request.PassTypeChangeRequest;
import app.request.RegisterPassRequest;
import app.request.RegistrationRequest;
import app.request.UnregisterPassRequest;
import app.result.UpdateResultCollector;
import queue.PassUpdateQueue;

import com.garvarix.passwallet.common.ISO8601DateParser;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.PassbookController;
import com.garvarix.passwallet.common.Settings;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.notification.remote.PushEngine;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.widget.particular.ParticularPassWidget;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Abstract base class for push updates of passes.
 *
 * Manages pass registration and deregistration with the push service and triggers
 * updates of passes by pass type.
 */
public abstract class PassPushManager implements PushSettingListener, PassStore.PassStoreInterface, RequestListener, ObservableState.StateListener
{
	public static final String TAG = "f";

	/**
	 * Shared by all managers and created lazily by getPushEngine.
	 */
	public static PushEngine pushEngine = null;

	/**
	 * Passes whose push flags changed and that wait to be saved by storeUpdater; flushUpdateQueue
	 * drains it.
	 */
	public final ArrayList pendingPasses = new ArrayList();
	public final PassStoreUpdater storeUpdater = new PassStoreUpdater();

	// the pass type identifiers that need to be updated
	public ArrayList<String> pendingPassTypes = new ArrayList<String>();
	/**
	 * Holds one list of web service URLs per pass type. Entries line up by index with
	 * updateTagsByPassType, and addUpdateUrl always appends to both together.
	 */
	public HashMap<String, ArrayList<String>> urlsByPassType = new HashMap<String, ArrayList<String>>();
	public HashMap<String, ArrayList<Long>> updateTagsByPassType = new HashMap<String, ArrayList<Long>>();
	/**
	 * Holds the tag most recently recorded for each pass type, either from a newly added URL or
	 * from a parsed change response.
	 */
	public HashMap<String, Long> lastUpdatedByPassType = new HashMap<String, Long>();
	/**
	 * Bit set of stores that have reported state 4; it is compared against
	 * PassHelper.getSectionFlags() and never cleared here.
	 */
	public int storeLoadFlags = 0;
	public PassUpdateQueue passUpdateQueue = null;
	/**
	 * Set when an enable could not run, for example when offline or after a failed registration.
	 * applyPendingChanges replays it as a forced enable.
	 */
	public boolean pendingEnable = false;
	/**
	 * Set when a pass type request fails with code -1. applyPendingChanges then re-sends the
	 * queued pass types.
	 */
	public boolean pendingTypeQueue = false;
	public int failureCount = 0;
	private static final int SDK_INT_UNINITIALIZED = 1;
	private static final int SDK_INT_UNSUPPORTED = 2;
	/**
	 * Static, so one setup failure marks cloud messaging unsupported for every manager; nothing
	 * here resets it.
	 */
	public static int setupState = SDK_INT_UNINITIALIZED;
	public boolean storeLoaded = false;

	/**
	 * Static, so only one PassStoreUpdater run is active across all managers at a time.
	 */
	public static boolean updateInProgress = false;
	/**
	 * Read once at construction; updatePushEnabled compares against it to skip repeated toggles.
	 */
	public boolean pushEnabled = Settings.getInstance().isPushEnabled();

	/**
	 * Gets the push engine instance, creating and initialising it on first use.
	 */
	public static PushEngine getPushEngine()
	{
		// The engine is created only while the push feature is on; otherwise this returns null, or
		// an instance created earlier, so callers must check the feature flag or null first.
		if (pushEngine == null && PushEngine.Companion.isEnabled())
		{
			pushEngine = new PushEngine();
			pushEngine.initialise();
		}

		return pushEngine;
	}

	public static boolean isPushActive()
	{
		// The feature flag is checked first because getPushEngine can return null when the feature
		// is off.
		return PushEngine.Companion.isEnabled() ? getPushEngine().pushEnabled : false;
	}

	/**
	 * Determines if a given pass should have a registration update triggered.
	 *
	 * @param aPass           The pass to check.
	 * @param anEnablingPush  If true, the given pass is controlling push updates and it needs to be enabled.
	 *
	 * @return  true if the given pass should have a registration update triggered.
	 */
	public static boolean needsRegistrationUpdate(Pass aPass, boolean anEnablingPush)
	{
		// True exactly when the wanted state differs from the registered state. For example,
		// enabling with the pass push-enabled but unregistered gives true (register), and
		// disabling while registered gives true (unregister).
		boolean needsUpdate = false;

		if (
			PushEngine.Companion.isEnabled()
					&& aPass.isPushSupported()
		)
		{
			// A pass only wants registration when push is being enabled and the pass itself has
			// push on.
			boolean controlsPushEnabled = anEnablingPush && aPass.isPushEnabled();

			boolean isRegistered = aPass.isPushRegistered();
			if (
				(
					controlsPushEnabled && !isRegistered
				) || (
					!controlsPushEnabled && isRegistered
				)
			)
			{
				needsUpdate = true;
			}
		}

		return needsUpdate;
	}

	/**
	 * Implements the bulk logic for enabling/disabling pass registrations.
	 */
	public static class BulkEnabler implements RequestListener
	{
		/**
		 * This is the number of passes expected to finish. processedCount must reach exactly this
		 * value for running to drop.
		 */
		public int onBulkEnableDone = 0;
		public int processedCount = 0;
		public boolean running = false;
		/**
		 * Set by finish and read by the loop in startBulkEnable2, which clears it again when it
		 * stops.
		 */
		public boolean cancelRequested = false;

		/**
		 * Gets if a bulk enabler is currently running.
		 *
		 * @return  true if a bulk enabler is currently running.
		 */
		public boolean isRunning()
		{
			return running;
		}

		/**
		 * Cancels any currently running operation.
		 */
		public void finish()
		{
			RequestQueue.getInstance().cancelAll(this);
			// Moving processedCount to the target stops stray callbacks from cancelled requests
			// from ever matching it again.
			processedCount = onBulkEnableDone;

			if (isRunning())
			{
				cancelRequested = true;
				// The engine's pending request count is reset because the cancelled requests will
				// not decrement it.
				getPushEngine().resetPendingRequests();
			}

			running = false;
		}

		/**
		 * Starts enable/disable operations for passes.
		 * Runs in the background.
		 *
		 * @param aControllingPush  If true, passes that control push are enabled.
		 */
		public void startBulkEnableAsync(final boolean aControllingPush)
		{
			// A second start while a run is active is ignored. running is set only inside
			// startBulkEnable2 on the background thread.
			if (!running)
			{
				new BackgroundTask()
				{
					@Override
					public Object run()
					{
						// Exceptions are only printed, so a failed run may leave running true
						// until finish is called.
						try
						{
							runBulkEnable(BulkEnabler.this, aControllingPush);
						}

						catch (Exception e)
						{
							e.printStackTrace();
						}

						return null;
					}

					@Override
					public void onPostExecute(Object aResult)
					{
					}

					@Override
					public void onCancelled()
					{
					}
				}.execute();
			}
		}

		public static void runBulkEnable(BulkEnabler bulkEnabler, boolean anEnablingPush)
		{
			bulkEnabler.startBulkEnable2(anEnablingPush);
		}

		/**
		 * Implements enable/disable operations for passes.
		 *
		 * @param aControllingPush  If true, passes that control push are enabled.
		 */
		public final void startBulkEnable2(boolean aControllingPush)
		{
			PassStore passStore = PassbookController.getInstance().getPrimaryStore();

			// An empty store does nothing and leaves running false.
			if (passStore.getPassCount() > 0)
			{
				running = true;
				onBulkEnableDone = passStore.getPassCount();
				processedCount = 0;
				int requiredUpdates = 0;

				for (int i = 0; i < passStore.getPassCount(); i++)
				{
					// The total is re-read on every iteration, so the completion target follows
					// passes added or removed during the loop.
					onBulkEnableDone = passStore.getPassCount();

					Pass pass = passStore.getPass(i);
					if (pass != null)
					{
						// Cancellation is checked only for non-null passes and is consumed here so
						// the next run starts uncancelled.
						if (cancelRequested)
						{
							cancelRequested = false;
							break;
						}

						if (needsRegistrationUpdate(pass, aControllingPush))
						{
							// The pending count is raised before the request is queued, so the
							// response callback's decrement always has a matching increment.
							getPushEngine().incrementPendingRequests();
							String logMsg = "doStartBulkEnable - reg required for " + pass.getFirstTitle();
							Logger.verbose(TAG, logMsg);
							// Every pass is counted exactly once, either here directly or later in
							// onRequestFinished or onRequestFailed.
							if (syncPassRegistrationFor(pass, aControllingPush, BulkEnabler.this))
								requiredUpdates++;
							else
							{
								// This pass is already in the correct state.
								getPushEngine().decrementPendingRequests();
								markPassProcessed();
							}
						}
						else
						{
							String logMsg = "doStartBulkEnable - reg NOT required for " + pass.getFirstTitle();
							Logger.verbose(TAG, logMsg);
							markPassProcessed();
						}
					}
				}

				String changesNeededLogString = "startBulkEnable(" + aControllingPush + ") for " + requiredUpdates + " passes";
				Logger.verbose(TAG, changesNeededLogString);
			}
		}

		@Override
		public void onRequestFinished(HttpResponse aResponse)
		{
			// Finished and failed responses both count as processed, so a run completes even when
			// requests fail.
			getPushEngine().handleHttpRequestFinished(aResponse);
			getPushEngine().decrementPendingRequests();
			markPassProcessed();
		}

		@Override
		public void onRequestFailed(HttpResponse aResponse)
		{
			getPushEngine().handleHttpRequestFailed(aResponse);
			getPushEngine().decrementPendingRequests();
			markPassProcessed();
		}

		public final void markPassProcessed()
		{
			processedCount++;

			notifyProgress();

			// This is an equality test. Passes counted after finish, or a total that shrank below
			// the count, never clear running here.
			if (processedCount == onBulkEnableDone)
			{
				running = false;
			}
		}

		/**
		 * This is an empty hook called once for each processed pass.
		 */
		public final void notifyProgress()
		{
		}
	}
	/**
	 * There is one shared enabler, so all managers see the same running state.
	 */
	public static BulkEnabler bulkEnabler = new BulkEnabler();

	/**
	 * Accessor for the static tag.
	 *
	 * @return  The class tag.
	 */
	public static String getTag()
	{
		return TAG;
	}

	/**
	 * Modifies the static "update in progress" flag.
	 *
	 * @param aValue  The new value to set.
	 *
	 * @return The given value.
	 */
	public static boolean setUpdateInProgress(boolean aValue)
	{
		updateInProgress = aValue;
		return aValue;
	}

	/**
	 * Accessor for the pending passes list.
	 */
	public static ArrayList getPendingPasses(PassPushManager aPassPushManager)
	{
		return aPassPushManager.pendingPasses;
	}

	/**
	 * Processes all pending pass updates.
	 */
	public static void flushPendingPasses(PassPushManager aPassPushManager)
	{
		aPassPushManager.flushUpdateQueue();
	}

	/**
	 * Logs a push diagnostic message.
	 *
	 * @param aMessage  A string to output.
	 */
	public static void logPush(String aMessage)
	{
		Logger.info(TAG, "[PUSH] " + aMessage);
	}

	/**
	 * Enables push updates for the given pass.
	 *
	 * @param aPass The pass to enable.
	 *
	 */
	public static void enablePassPush(Pass aPass)
	{
		if (PushEngine.Companion.isEnabled())
			getPushEngine().syncPassRegistration(aPass, true);
	}

	/**
	 * Disables push updates for the given pass.
	 *
	 * @param aPass The pass to disable.
	 *
	 */
	public static void disablePassPush(Pass aPass)
	{
		if (PushEngine.Companion.isEnabled())
			getPushEngine().syncPassRegistration(aPass, false);
	}

	/**
	 * Syncs a pass registration for a Pass.
	 */
	public boolean syncPassRegistration(Pass aPass, boolean anEnablingPush)
	{
		return syncPassRegistrationFor(aPass, anEnablingPush, this);
	}

	/**
	 * Syncs a pass registration for a Pass.
	 *
	 * @param aPass           The pass to sync.
	 * @param anEnablingPush  Indicates if the the pass is trying to trigger updates.
	 *
	 * @return If true, the Pass has been processed.
	 */
	public static boolean syncPassRegistrationFor(Pass aPass, boolean anEnablingPush, RequestListener aRequestListener)
	{
		// Returns true only when a register or unregister request was queued. The request's
		// listener then reports completion.
		boolean passProcessed = false;

		if (
			PushEngine.Companion.isEnabled()
				&& aPass.isPushSupported()
		)
		{
			boolean controlsPushEnabled = anEnablingPush && aPass.isPushEnabled();

			boolean isRegistered = aPass.isPushRegistered();

			if (controlsPushEnabled && !isRegistered)
			{
				registerPassForUpdates(aPass, aRequestListener);
				// The enabled flag is set when the request is queued, not when the response
				// arrives.
				aPass.setPushEnabled(true);
				passProcessed = true;
			}
			else if (!controlsPushEnabled && isRegistered)
			{
				unregisterPassForUpdates(aPass, aRequestListener);
				passProcessed = true;
			}
			else
			{
				// This pass is already in the correct state.
				String logMsg = "pass already in correct state - " + aPass.getFirstTitle() + " (" + aPass.getWebServiceUrl() + ")";
				Logger.verbose(TAG, logMsg);
			}
		}

		return passProcessed;
	}

	/**
	 * Applies an enable/disable of push on the push engine.
	 *
	 * @param aPushEnabled  If true, push is enabled.  Otherwise, it is disabled.
	 */
	public static void applyPushEnabled(boolean aPushEnabled)
	{
		getPushEngine().setPushEnabled(aPushEnabled, false);
	}

	/**
	 * Alerts this object that the user is applying an enable/disable update.
	 *
	 * @param aPushEnabled  If true, push is enabled.  Otherwise, it is disabled.
	 * @param aForced       If true, the change is applied even if the enable state is not changing.
	 */
	@Override
	public void setPushEnabled(boolean aPushEnabled, boolean aForced)
	{
		// The setting is stored even when the push feature is off, so it applies once the feature
		// is available.
		Settings.getInstance().setPushEnabled(aPushEnabled);

		if (PushEngine.Companion.isEnabled())
		{
			Logger.debug(TAG, "setPushEnabled " + aPushEnabled + " forced " + aForced);
			updatePushEnabled(aPushEnabled, aForced);
		}
		else
		{
			// With the feature off, only the flag on an engine created earlier is mirrored, and no
			// registrations change.
			PushEngine engine = getPushEngine();
			if (engine != null)
				engine.pushEnabled = aPushEnabled;
		}
	}

	/**
	 * Starts registering push notifications for a pass.
	 *
	 * @param aPass           The pass to register.
	 * @param aListener       The listener for request completion.
	 */
	public static void registerPassForUpdates(Pass aPass, RequestListener aListener)
	{
		String logString = "registerPassForUpdates - " + aPass.getFirstTitle() + " (" + aPass.getWebServiceUrl() + ")";
		Logger.debug(TAG, logString);
		RegisterPassRequest aRequest = new RegisterPassRequest(aPass, aListener);
		RequestQueue.getInstance().add(aRequest);
	}

	/**
	 * Starts unregistering push notifications for a pass.
	 *
	 * @param aPass       The pass to unregister.
	 * @param aListener   The listener for request completion.
	 */
	public static void unregisterPassForUpdates(Pass aPass, RequestListener aListener)
	{
		String logString = "unregisterPassForUpdates - " + aPass.getFirstTitle() + " (" + aPass.getWebServiceUrl() + ")";
		Logger.debug(TAG, logString);
		UnregisterPassRequest request = new UnregisterPassRequest(aPass, aListener);
		RequestQueue.getInstance().add(request);
	}

	/**
	 * Callback invoked when a pass update has produced its result.
	 */
	public interface EndCallback
	{
		void end();
	}

	/**
	 * Responder that runs as a background task for storing updated pass data.
	 */
	public class PassStoreUpdater extends BackgroundTask
	{
		public ArrayList<Pass> passes = new ArrayList<Pass>();

		public PassStoreUpdater()
		{
		}

		@Override
		public void onCancelled()
		{
		}

		@Override
		public void onPostExecute(Object aResult)
		{
			// The flag is cleared before flushing, so passes queued during this run start a new
			// run instead of waiting.
			setUpdateInProgress(false);

			if (getPendingPasses(PassPushManager.this).size() > 0)
			{
				flushPendingPasses(PassPushManager.this);
			}
		}

		public void startUpdating(ArrayList<Pass> anArray)
		{
			Logger.verbose(getTag(), "PassStoreUpdater - start updating " + anArray.size() + " passes");
			// A copy is needed because flushUpdateQueue clears pendingPasses right after this
			// call.
			passes = (ArrayList<Pass>)anArray.clone(); // 'clone' returns a shallow copy
			execute();
		}

		@Override
		public Object run()
		{
			RavArrayList primaryPasses = new RavArrayList();
			RavArrayList secondaryPasses = new RavArrayList();

			for (int i = 0; i< passes.size(); i++)
			{
				Pass pass = passes.get(i);
				int store = PassStore.getStoreTypeFromPass(pass);
				// Only store types 1 and 2 are saved; passes of any other type are dropped from
				// this run.
				if (store == 1)
				{
					primaryPasses.add(pass);
				}
				else if (store == 2)
				{
					secondaryPasses.add(pass);
				}
			}

			PassbookController passbookController = PassbookController.getInstance();
			// replaceAllPasses is called only with a non-empty list, so a store with no changed
			// passes is left untouched.
			if (primaryPasses.size() > 0)
			{
				passbookController.getPrimaryStore().replaceAllPasses(primaryPasses);
			}
			if (secondaryPasses.size() > 0)
			{
				passbookController.getSecondaryStore().replaceAllPasses(secondaryPasses);
			}

			return null;
		}
	}

	/**
	 * Clears the registration flags of all passes in the primary store.
	 */
	public void resetPassUpdateFlags()
	{
		// Any exception, such as a null pass, ends the loop early and leaves the remaining passes
		// unchanged.
		try
		{
			PassStore primaryStore = PassbookController.getInstance().getPrimaryStore();
			int passCount = primaryStore.getPassCount();

			if (passCount > 0)
			{
				for (int i = 0; i < passCount; i++)
				{
					Pass pass = primaryStore.getPass(i);
					pass.setPushRegistered(false);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Gets the list of update tags for a given pass type.
	 *
	 * @param aPassType  The pass type to return.
	 *
	 * @return The list of update tags for a given pass type.
	 */
	public final ArrayList<Long> getUpdateTags(String aPassType)
	{
		ArrayList<Long> updateTags = updateTagsByPassType.get(aPassType);
		// A missing type gets a new list that is not put into the map. Changes to it are lost
		// unless the caller stores it, as addUpdateUrl does.
		if (updateTags == null)
			updateTags = new ArrayList<Long>();
		return updateTags;
	}

	/**
	 * Accessor for the list of update URL's by the given pass type.
	 *
	 * @param aPassType  The pass type for which to find update URL's
	 *
	 * @return The list of update URL's by the given pass type.
	 */
	public final ArrayList<String> getUrls(String aPassType)
	{
		ArrayList<String> urls = urlsByPassType.get(aPassType);
		if (urls == null)
			urls = new ArrayList<String>();
		return urls;
	}

	/**
	 * Attempts to process any pending updates
	 */
	public final void applyPendingChanges()
	{
		// Nothing is replayed offline. The pending flags stay set until a later call finds a
		// connection.
		if (ConnectivityChecker.isConnected())
		{
			if (pendingEnable)
			{
				boolean pushEnabled = Settings.getInstance().isPushEnabled();
				// The flag is cleared before the call, so a new failure during the replay can set
				// it again.
				pendingEnable = false;
				setPushEnabled(pushEnabled, true);
			}

			if (pendingTypeQueue)
			{
				pendingTypeQueue = false;
				processPassTypeQueue();
			}
		}
	}

	/**
	 * Handles application of an enable/disable click on the push enable button.
	 *
	 * @param aPushEnabled  If true the user has enabled push.
	 * @param aForced       If true, pass enable/disable is applied even if the enable state is not changing.
	 */
	@SuppressLint("CheckResult")
	public void updatePushEnabled(boolean aPushEnabled, boolean aForced)
	{
		// The forced path is used by replays, because pushEnabled was already updated when the
		// first attempt went offline.
		if (pushEnabled != aPushEnabled || aForced)
		{
			// The field changes before the connectivity check, so an offline toggle is recorded
			// and replayed later from Settings.
			pushEnabled = aPushEnabled;

			if (ConnectivityChecker.isConnected())
			{
				// Runs the cloud messaging setup, then restarts the bulk enable if push was switched on.
				createSetupObservable().
					subscribeOn(Schedulers.io()).
					subscribe((aBoolean, aThrowable) -> onEnableComplete(aPushEnabled, aBoolean, aThrowable));
			}
			else
			{
				pendingEnable = true;
			}
		}
	}

	/**
	 * Handles pass type update changes.
	 *
	 * @param aRequest  The pass type update request that triggered the listener.
	 */
	public final void handlePassTypeChangeResponse(PassTypeChangeRequest aRequest)
	{
		// The bytes are decoded with the platform default charset.
		String result = new String(aRequest.getResponseData());

		RavArrayList passList = new RavArrayList();
		JSONObject jsonObject = null;
		RavArrayListSerializable serialNumbers = null;
		long lastUpdated = 0;
		String passTypeIdentifier = aRequest.getPassTypeIdentifier();

		logPush("PassTypeChangeRequest response = " + result);
		try
		{
			jsonObject = new JSONObject(result);
			// A missing or unreadable lastUpdated gives 0.
			lastUpdated = parseLastUpdated(jsonObject);

			if (jsonObject.has("serialNumber"))
			{
				serialNumbers = DictionaryJsonReader.getStringList(jsonObject, "serialNumber");
			}
			else if (jsonObject.has("serialNumbers"))
			{
				serialNumbers = DictionaryJsonReader.getStringList(jsonObject, "serialNumbers");
			}
			else
			{
				// A response without either serial key records nothing, not even lastUpdated.
				return;
			}

			lastUpdatedByPassType.put(passTypeIdentifier, lastUpdated);
			// the next request to this web service asks only for passes changed since
			int urlIndex = getUrls(passTypeIdentifier).indexOf(aRequest.getWebServiceUrl());
			// The index check proves the tag list came from the map, so the set below writes into
			// the stored list.
			if (urlIndex >= 0 && urlIndex < getUpdateTags(passTypeIdentifier).size())
			{
				getUpdateTags(passTypeIdentifier).set(urlIndex, lastUpdated);
			}
			for (int i = 0; i< serialNumbers.size(); i++)
			{
				String serial = (String)serialNumbers.get(i);
				// Serial numbers that match no pass in any store are skipped.
				Pass updatedPass = PassStore.findPassByIdentifiersInAllStores(serial, passTypeIdentifier);
				if (updatedPass != null)
				{
					passList.add(updatedPass);
					logPush("updating pass : serial=" + serial + " title='" + updatedPass.getFirstTitle() + "'");
				}
			}

			if (passList.size() > 0)
			{
				// This uses whichever passUpdateQueue is current, which the latest updatePassType
				// or onPassStoreLoaded replaced.
				passUpdateQueue.updatePasses(passList, false, false);
				passList.clear();
			}
		}

		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Handles the outcome of a device registration request.
	 *
	 * @param aRegistered        If true, the device is registered.
	 * @param aRequestSucceeded  If true, the request finished and pending changes are applied;
	 *                           otherwise the enable is retried later.
	 */
	public void handleRegistrationResult(boolean aRegistered, boolean aRequestSucceeded)
	{
		if (aRequestSucceeded)
		{
			applyPendingChanges();
		}
		else
		{
			// A failed registration is retried as a forced enable on the next applyPendingChanges.
			pendingEnable = true;
		}
	}

	public final void processPassTypeQueue()
	{
		if (pendingPassTypes.size() > 0)
		{
			Logger.debug(TAG, "processPassTypeIdentifierQueue - starting pending updates");
			// The queue is swapped out first because notifyPassType can call queuePassType again.
			// Requeued types land in the new list, so this loop always ends.
			ArrayList<String> queue = pendingPassTypes;
			pendingPassTypes = new ArrayList<String>();
			while (queue.size() > 0)
			{
				String passType = queue.get(0);
				queue.remove(0);
				// The empty id is not null, so notifyPassStatus is still called for each queued
				// type.
				updatePassType(passType, "", () -> noOp());
			}
		}
	}

	public static void noOp(){}

	public void updatePassType(String aPassTypeIdentifier, @Nullable final String notificationId, final EndCallback endCallback)
	{
		if (notificationId != null)
		{
			notifyPassStatus(notificationId, "DELIVERED");
		}

		// Each call replaces the queue, so listeners added to the previous queue no longer receive
		// updates.
		passUpdateQueue = new PassUpdateQueue();

		final UpdateResultCollector updateResultCollector = new UpdateResultCollector();

		passUpdateQueue.addListener(new PassUpdateProgressListener()
		{
			@Override
			public void onProgressUpdate(int aCurrent, int aTotal)
			{
				Log.i("FCMIntentService", "onProgressUpdate: aTotal " + aTotal);
			}

			@Override
			public void onProgressDetail(String aUuid, Pass aPass)
			{
				Log.i("FCMIntentService", "onProgressDetail: " + aUuid);
				SdkPass sdkPass = new SdkPass();
				sdkPass.setPass(aPass);

				if (notificationId != null && aUuid != null && !aUuid.isEmpty())
				{
					notifyPassStatus(notificationId, "NOTIFICATION_CREATED");
				}

				updateResultCollector.addResult(aUuid, sdkPass, notificationId);
				// endCallback runs once for each updated pass, not once per pass type.
				endCallback.end();
			}

			@Override
			public void onUpdateComplete(int aResult)
			{
				if(notificationId != null)
				{
					notifyPassStatus(notificationId, "PROCESSED");
				}
				Log.i("FCMIntentService", "onUpdateComplete: " + aResult);
			}
		});

		notifyPassType(aPassTypeIdentifier);
	}

	/**
	 * Loads the pass store, then updates the given pass type.
	 *
	 * @param aPassTypeIdentifier  The pass type identifier to update.
	 * @param notificationId       The notification id whose status is reported.
	 * @param endCallback          Called when an updated pass has been processed.
	 */
	@SuppressLint("CheckResult")
	public void loadStoresAndUpdatePassType(String aPassTypeIdentifier, String notificationId, EndCallback endCallback)
	{
		PassPushManager self = this;
		// Store loading is observed on the main thread, so onPassStoreLoaded runs there.
		ParticularPassWidget.Companion.loadPasses().
			observeOn(io.reactivex.rxjava3.android.schedulers.AndroidSchedulers.mainThread()).
			subscribe((store, aError) -> self.onPassStoreLoaded(notificationId, endCallback, aPassTypeIdentifier, store, aError));
	}

	private void onPassStoreLoaded(String notificationId, EndCallback endCallback, String aPassTypeIdentifier, PassStore store, Throwable aError)
	{
		Log.i("FCMIntentService", "loadStores: " + store);
		// An error is only printed. Processing continues whenever a store was still delivered.
		if (aError != null)
		{
			aError.printStackTrace();
		}
		logPush("passStore: " + store);
		if (store == null)
		{
			return;
		}
		passUpdateQueue = new PassUpdateQueue();
		UpdateResultCollector updateResultCollector = new UpdateResultCollector();
		passUpdateQueue.addListener(new PassUpdateListener(this, notificationId, updateResultCollector, endCallback));
		// URLs are recorded before notifyPassType reads them. After the first load this call does
		// nothing.
		handleStoreLoadComplete();
		notifyPassType(aPassTypeIdentifier);
	}

	/**
	 * Notifies the given pass type that it needs to update.
	 *
	 * @param aPassTypeIdentifier  The pass type identifier to update.
	 */
	public final void notifyPassType(String aPassTypeIdentifier)
	{
		// getUrls never returns null. A type with no known URLs sends no request and is not
		// queued.
		ArrayList<String> updateUrls = getUrls(aPassTypeIdentifier);
		ArrayList<Long> updateTags = getUpdateTags(aPassTypeIdentifier);

		// Requests are only sent once all stores are verified; otherwise the pass type is queued.
		if (
			updateUrls != null &&
				PassbookController.getInstance().areAllStoresVerified()
		)
		{
			for (int i = 0; i < updateUrls.size(); i++)
			{
				String url = updateUrls.get(i);
				// A URL without a stored tag is requested with 0.
				long tag = 0;

				if (updateTags != null && updateTags.size() > i)
				{
					tag = updateTags.get(i).longValue();
				}

				if (url.length() > 0)
				{
					PassTypeChangeRequest aRequest = new PassTypeChangeRequest(tag, aPassTypeIdentifier, url, this);
					RequestQueue.getInstance().add(aRequest);
				}
			}
		}
		else
		{
			// Unverified stores defer the type until handleStoreLoadComplete or
			// applyPendingChanges processes the queue.
			queuePassType(aPassTypeIdentifier);
		}
	}

	/**
	 * Adds an update listener for pass processing.
	 *
	 * @param aListener  The update listener to use.
	 */
	public void addListener(PassUpdateProgressListener aListener)
	{
		// passUpdateQueue is null until initialise, updatePassType or onPassStoreLoaded creates
		// it.
		passUpdateQueue.addListener(aListener);
	}

	/**
	 * Records the update URL of the given pass if one is available.
	 *
	 * @param aPass  The pass to register.
	 */
	public final void addUpdateUrls(Pass aPass)
	{
		String passTypeIdentifier = aPass.getPassTypeIdentifier();
		String url = aPass.getWebServiceUrl();
		long tag = aPass.getPassesUpdatedSince();

		// A non-null web service URL is expected here; empty URLs are skipped.
		if (url.length() > 0)
		{
			addUpdateUrl(passTypeIdentifier, url, tag);
		}
		else
		{
			Logger.verbose(TAG, "Ignoring zero length URL for " + aPass.getFirstTitle());
		}
	}

	/**
	 * Adds an update path for a given pass type identifier and URL.
	 *
	 * @param aPassTypeIdentifier  The pass type for which to add an update URL.
	 * @param aUrl                 The update URL to add to the list.
	 * @param anUpdateTag          The update tag stored with the URL.
	 */
	public final void addUpdateUrl(String aPassTypeIdentifier, String aUrl, long anUpdateTag)
	{
		ArrayList<String> urls = this.getUrls(aPassTypeIdentifier);
		ArrayList<Long> updateTags = this.getUpdateTags(aPassTypeIdentifier);

		Logger.verbose(TAG, "addUpdateUrlsFromPassType, aPassTypeIdentifier " + aPassTypeIdentifier + " aUrl " + aUrl);

		// add to the list, if not yet there
		if (!urls.contains(aUrl))
		{
			urls.add(aUrl);
			updateTags.add(anUpdateTag);
			urlsByPassType.put(aPassTypeIdentifier, urls);
			updateTagsByPassType.put(aPassTypeIdentifier, updateTags);
			lastUpdatedByPassType.put(aPassTypeIdentifier, anUpdateTag);
		}
	}

	/**
	 * Queues a pass type identifier for update notification.
	 *
	 * @param aPassTypeIdentifier  The pass type identifier to add to the list.
	 */
	public final void queuePassType(String aPassTypeIdentifier)
	{
		if (!pendingPassTypes.contains(aPassTypeIdentifier))
		{
			pendingPassTypes.add(aPassTypeIdentifier);
		}
	}

	/**
	 * Handles pass registration when it has been added to the given store.
	 *
	 * @param aStore           The store to process.
	 * @param aPass            The pass being processed.
	 */
	public final void registerNewPass(int aStore, Pass aPass)
	{
		// Only passes of store 1 with a web service URL are registered.
		if (
			isPushActive()					&&
			aStore == 1 &&
			aPass.isPushSupported()		&&
			aPass.isPushEnabled()
			&& aPass.getWebServiceUrl() != null
			&& !aPass.getWebServiceUrl().isEmpty()
		)
		{
			syncPassRegistration(aPass, true);
		}
	}

	/**
	 * Records the result of a register/unregister request on the pass and saves changed passes.
	 *
	 * @param aPass           The pass for which a result has occurred.
	 * @param aRegistering    If true, this request is for registration. Otherwise, it is for unregistration.
	 * @param aSuccess        If true, the operation completed successfully.
	 * @param aStatusCode     The response status code.
	 */
	public final void onRegistrationResponse(Pass aPass, boolean aRegistering, boolean aSuccess, int aStatusCode)
	{
		Logger.trace(TAG, "updatePassRegistration pass '" + aPass.getFirstTitle() + "' Register: " + aRegistering + " RequestSucceeded: " + aSuccess + " StatusCode: " + aStatusCode);
		PassStore.getStoreForPass(aPass);
		boolean pushUpdateRequired = false;

		boolean isNotOurPass = isNotFoundStatus(aStatusCode);

		// Any response other than 404, including a failure, marks the pass as push-supported
		// again.
		if (aPass.isPushSupported() != !isNotOurPass)
		{
			aPass.setPushSupported(!isNotOurPass);
			pushUpdateRequired = true;
		}

		// a not found status clears both the push and the registration flag
		if (isNotOurPass)
		{
			// The setters' results are combined, so a save is queued only when some flag actually
			// changed.
			pushUpdateRequired |= aPass.setPushEnabled(false);
			pushUpdateRequired |= aPass.setPushRegistered(false);
		}
		else if (aSuccess)
		{
			pushUpdateRequired |= aPass.setPushRegistered(aRegistering);
		}
		else
		{
			// A failed register or unregister clears the registered flag, so a later sync treats
			// the pass as unregistered.
			pushUpdateRequired |= aPass.setPushRegistered(false);
		}

		if (pushUpdateRequired)
		{
			pendingPasses.add(aPass);
			flushUpdateQueue();
		}
	}

	public final boolean isNotFoundStatus(int statusCode)
	{
		// Failures with codes -2 and -3 are mapped to 404 before they reach here.
		return statusCode == 404;
	}

	/**
	 * Unregisters a pass that has been deleted.
	 *
	 * @param aPass  The pass that has been removed.
	 */
	public final void removePassRegistration(Pass aPass)
	{
		unregisterPassForUpdates(aPass, this);
	}

	/**
	 * Gets the time of the last pass update modification for a pass type.
	 *
	 * @param aResult The result JSONObject to be processed.
	 *
	 * @return The time of the last pass update modification for a pass type.
	 */
	public final long parseLastUpdated(JSONObject aResult)
	{
		long result = 0;

		if (aResult.has("lastUpdated"))
		{
			// Numbers and numeric strings are taken as they are, for example 12345 or "12345" both
			// give 12345. Only a value that reads as 0 and is a string is then parsed as an ISO
			// 8601 date, giving epoch milliseconds. Unparseable text leaves 0.
			result = aResult.optLong("lastUpdated");
			Object obj = aResult.opt("lastUpdated");

			if (result == 0 && obj instanceof String)
			{
				String dateString = aResult.optString("lastUpdated");

				if (dateString != null)
				{
					try
					{
						java.util.Date date = ISO8601DateParser.parse(dateString);
						result = date.getTime();
					}

					catch (Exception e)
					{
						/* no-op */
					}
				}
			}
		}

		return result;
	}

	/**
	 * Schedules the updating of all pending passes.
	 */
	public final void flushUpdateQueue()
	{
		if (!updateInProgress)
		{
			if (pendingPasses.size() > 0)
			{
				// The flag is set before starting, and PassStoreUpdater.onPostExecute clears it.
				// Passes arriving in between wait in pendingPasses.
				updateInProgress = true;
				storeUpdater.startUpdating(pendingPasses);
				pendingPasses.clear();
			}
		}
	}

	/**
	 * Implementation of store listener interface.
	 *
	 * @param aStore     The store that was changed
	 * @param aPass      The pass that was changed.
	 * @param aChangeId  The type of change.
	 */
	@Override
	public void onPassChanged(int aStore, Pass aPass, int aChangeId)
	{
		switch (aChangeId)
		{
			// This only logs, so a pass replaced by an update keeps its server registration.
			case 5 : // deleted for update
			{
				String message = "onStoreChange - DELETE_FOR_UPDATE " + aPass.getFirstTitle();
				Logger.debug(TAG, message);
				break;
			}

			case 1 : // deleted
			{
				Logger.debug(TAG, "onStoreChange - DELETE " + aPass.getFirstTitle());

				// Only registered passes send an unregister request.
				if (aPass.isPushRegistered())
				{
					removePassRegistration(aPass);
				}

				break;
			}

			case 2 : // registers if needed and records the update URL
			{
				registerNewPass(aStore, aPass);
				addUpdateUrls(aPass);
				break;
			}

			case 0 : // added
			{
				Logger.debug(TAG, "onStoreChange - ADD " + aPass.getFirstTitle());
				registerNewPass(aStore, aPass);
				addUpdateUrls(aPass);
				break;
			}

			case 3 : // records the update URL only
			{
				addUpdateUrls(aPass);
				break;
			}
		}
	}

	/**
	 * Records the update URLs of all passes in the primary store once, then processes queued pass types.
	 */
	public final void handleStoreLoadComplete()
	{
		Logger.debug(TAG, "handleStoreLoadComplete: " + storeLoaded);
		Log.i("FCMIntentService", "handleStoreLoadComplete: " + storeLoaded);

		// The body runs once per manager. storeLoaded is never reset here, so later loads neither
		// rescan URLs nor process the queue again.
		if (!storeLoaded)
		{
			storeLoaded = true;

			PassStore passStore = PassbookController.getInstance().getPrimaryStore();
			Logger.debug(TAG, "handleStoreLoadComplete count: " + passStore.getPassCount());
			for (int i = 0; i<passStore.getPassCount(); i++)
			{
				Pass pass = passStore.getPass(i);
				addUpdateUrls(pass);
			}

			processPassTypeQueue();
		}
	}

	/**
	 * Implementation of store load state response.
	 */
	@Override
	public void onStoreStateChanged(int aStore, int aState)
	{
		Logger.debug(TAG, "onStoreLoadState - " + aStore + " state " + aState);

		if (aState == 4)
		{
			// Completes only once every store of the section flags has reported state 4.
			storeLoadFlags |= aStore;
			if ((storeLoadFlags & PassHelper.getSectionFlags()) == PassHelper.getSectionFlags())
			{
				handleStoreLoadComplete();
			}
		}
	}

	/**
	 * Applies pending changes when the state becomes active.
	 *
	 * @param anActive  If true, pending changes are applied.
	 */
	@Override
	public void onStateChanged(boolean anActive)
	{
		if (anActive)
		{
			applyPendingChanges();
		}
	}

	public static void onEnableComplete(boolean anEnabled, Boolean aVal, Throwable e)
	{
		// The existing run is stopped and restarted only after a successful setup. Disabling push
		// stops a run but starts no unregistration here.
		if (e == null && aVal)
		{
			if (bulkEnabler.isRunning())
			{
				bulkEnabler.finish();
			}

			if (anEnabled)
			{
				bulkEnabler.startBulkEnableAsync(true);
			}
		}
	}


	/**
	 * Implementation of <code>RequestListener</code> response (does not imply success)
	 */
	@Override
	public void onRequestFinished(HttpResponse aResponse)
	{
		handleHttpRequestFinished(aResponse);
	}

	/**
	 * Implementation of <code>RequestListener</code> failure.
	 *
	 * @param aResponse  The request that failed.
	 */
	@Override
	public void onRequestFailed(HttpResponse aResponse)
	{
		handleHttpRequestFailed(aResponse);
	}

	/**
	 * Handles the response from an HTTP request.
	 *
	 * @param aResponse  The HTTP response.
	 */
	public void handleHttpRequestFinished(HttpResponse aResponse)
	{
		int httpStatus = aResponse.getStatusCode();

		if (aResponse instanceof PassTypeChangeRequest)
		{
			switch (httpStatus)
			{
				case HttpURLConnection.HTTP_OK :  // 200
				{
					handlePassTypeChangeResponse((PassTypeChangeRequest)aResponse);
					break;
				}

				case HttpURLConnection.HTTP_NO_CONTENT :  // 204
				{
					Logger.trace(TAG, "doHttpRequestFinished PassTypeChangeRequest 204 (no changes/matching passes)");
					break;
				}

				default :
				{
					Logger.warn(TAG, "doHttpRequestFinished PassTypeChangeRequest unexpected code " + aResponse.getStatusCode());
					break;
				}
			}
		}

		else if (aResponse instanceof PassRequest)
		{
			PassRequest passRequest = (PassRequest)aResponse;
			Pass pass = passRequest.getPass();

			if (aResponse instanceof RegisterPassRequest)
			{
				if (httpStatus == HttpURLConnection.HTTP_OK || httpStatus == HttpURLConnection.HTTP_CREATED)  // 200 or 201
				{
					// Registration updates the flags, records the URL for change polling, and
					// triggers a redownload if the pass is out of date.
					onRegistrationResponse(pass, true, true, aResponse.getStatusCode());
					addUpdateUrls(pass);
					if (pass.isUpdateNeeded())
					{
						PassbookController.getInstance().redownloadPass(pass, 3);
					}
				}
				else
				{
					Logger.warn(TAG, "doHttpRequestFinished RegisterPassRequest unexpected code " + aResponse.getStatusCode());
				}
			}

			else if (aResponse instanceof UnregisterPassRequest)
			{
				// Only 200 counts as a successful unregister; other codes are logged and leave the
				// flags unchanged.
				if (httpStatus == HttpURLConnection.HTTP_OK) //200
				{
					onRegistrationResponse(pass, false, true, aResponse.getStatusCode());
				}
				else
				{
					Logger.warn(TAG, "doHttpRequestFinished UnregisterPassRequest unexpected code " + aResponse.getStatusCode());
				}
			}
		}

		else if (aResponse instanceof RegistrationRequest)
		{
			RegistrationRequest registrationRequest = (RegistrationRequest)aResponse;
			if (registrationRequest.isRegistered() && registrationRequest.hasDeviceDetails())
			{
				String deviceToken = registrationRequest.getDeviceToken();
				String deviceLibraryId = registrationRequest.getDeviceLibraryId();
				logPush("doHttpRequestFinished : deviceToken=" + (deviceToken == null ? "null" : "<hidden>"));
				logPush("doHttpRequestFinished : deviceLibraryId=" + deviceLibraryId);

				Settings.getInstance().setDeviceLibraryId(registrationRequest.getDeviceLibraryId());
				Settings.getInstance().setDeviceToken(registrationRequest.getDeviceToken());
			}

			// The failure count is reset on both finished and failed registration responses.
			failureCount = 0;
			Settings.getInstance().setPushRegistered(registrationRequest.isRegistered());
			if (registrationRequest.isRegistered())
			{
				// Record app version that was registered.
				logPush("doHttpRequestFinished : registration complete, storing registered app version.");
				Settings.getInstance().setPushRegisteredAppVersion("2.01.29");
			}
			// Subclasses are told first; handleRegistrationResult may then replay pending changes.
			onRegistrationChanged(registrationRequest.isRegistered());
			handleRegistrationResult(registrationRequest.isRegistered(), true);
		}

	}

	/**
	 * Abstract method that is signaled when this client has been added/removed as a subscriber.
	 *
	 * @param aSuccess  If true, the device is registered.
	 */
	public abstract void onRegistrationChanged(boolean aSuccess);

	/**
	 * Handles HTTP failures; pass types and enables that failed with code -1 are retried later.
	 *
	 * @param aResponse  The response for which to check
	 */
	public void handleHttpRequestFailed(HttpResponse aResponse)
	{
		if (aResponse instanceof PassTypeChangeRequest)
		{
			PassTypeChangeRequest passTypeRequest = (PassTypeChangeRequest)aResponse;
			Logger.warn(TAG, "httpRequestFailed - PassTypeChangeRequest returned " + aResponse.getStatusCode());
			// Only code -1 in domain 1 queues the type for retry; other failures drop it.
			if(hasResponseCode(aResponse.getError(), -1))
			{
				queuePassType(passTypeRequest.getPassTypeIdentifier());
				pendingTypeQueue = true;
			}
		}
		else if (aResponse instanceof PassRequest)
		{
			PassRequest passRequest = (PassRequest)aResponse;
			Pass passDetails = passRequest.getPass();
			int httpStatus = aResponse.getStatusCode();

			// codes -2 and -3 are handled like a not found status
			if (
				hasResponseCode(aResponse.getError(), -2) ||
					hasResponseCode(aResponse.getError(), -3)
			)
			{
				httpStatus = 404;
			}

			if (aResponse instanceof RegisterPassRequest)
			{
				Logger.warn(TAG, "httpRequestFailed - RegisterPassRequest returned " + aResponse.getStatusCode());
				onRegistrationResponse(passDetails, true, false, httpStatus);
			}
			else if (aResponse instanceof UnregisterPassRequest)
			{
				Logger.warn(TAG, "httpRequestFailed - UnregisterPassRequest returned " + aResponse.getStatusCode());
				onRegistrationResponse(passDetails, false, false, httpStatus);
			}

			// A -1 failure of a single pass sets a forced re-enable, which later re-syncs every
			// pass.
			if (hasResponseCode(aResponse.getError(), -1))
			{
				pendingEnable = true;
			}
		}
		else if (aResponse instanceof RegistrationRequest)
		{
			RegistrationRequest registrationRequest = (RegistrationRequest)aResponse;
			// A failed registration never increases failureCount here.
			failureCount = 0;
			handleRegistrationResult(registrationRequest.isRegistered(), false);
		}
	}

	/**
	 * Checks a download result for status 1 with the given code.
	 *
	 * @param aResponse      The response for which to check.
	 * @param aResponseCode  The error code to check against the response.
	 *
	 * @return true  is the response contains the given response code.
	 */
	public final boolean hasResponseCode(DownloadResult aResponse, int aResponseCode)
	{
		boolean hasResponseCode = false;

		if (aResponse != null)
		{
			// Only domain 1 matches. A null result never matches.
			hasResponseCode = aResponse.getDomain() == 1 && aResponse.getCode() == aResponseCode;
		}

		return hasResponseCode;
	}

	/**
	 * Unregisters the old pass and then registers the new one, whether or not the unregister succeeded.
	 *
	 * @param oldPass  The pass with the previous update URL.
	 * @param newPass  The pass with the new update URL.
	 */
	@Override
	public void passUpdateUrlChanged(Pass oldPass, Pass newPass)
	{
		// The new pass is registered whether the unregister finishes or fails. The old pass's
		// flags are not updated from this response.
		UnregisterPassRequest request = new UnregisterPassRequest(oldPass, new RequestListener() {
			@Override
			public void onRequestFinished(HttpResponse aResponse)
			{
				Logger.debug(getTag(), "passUpdateUrlChanged - unregister of " + oldPass.getFirstTitle() + " (" + oldPass.getWebServiceUrl() + ") OK." +
					"  Register new path. (" + newPass.getWebServiceUrl() + ")");
				// This manager is the listener, so the new registration result goes through
				// handleHttpRequestFinished.
				RegisterPassRequest aRequest = new RegisterPassRequest(newPass, PassPushManager.this);
				RequestQueue.getInstance().add(aRequest);
			}

			@Override
			public void onRequestFailed(HttpResponse aResponse)
			{
				RegisterPassRequest aRequest = new RegisterPassRequest(newPass, PassPushManager.this);
				RequestQueue.getInstance().add(aRequest);
			}
		});
		RequestQueue.getInstance().add(request);
	}

	@SuppressLint("CheckResult")
	public void initialise()
	{
		Logger.debug(TAG, "initialise");

		// The queue is created first so listeners and responses have a target before setup
		// completes.
		passUpdateQueue = new PassUpdateQueue();
		ObservableState.getInstance().addListener(this );
		PassPushManager self = this;

		// Setup runs on the io scheduler and the result is handled on the main thread.
		createSetupObservable().
			subscribeOn(Schedulers.io()).
			observeOn(AndroidSchedulers.mainThread()).
			subscribe((b1, e1) -> self.onStoreLoaded(b1, e1));
	}

	private void onStoreLoaded(Boolean v, Throwable aError)
	{
		// The store listener is added only after setup succeeded. If stores are still loading,
		// onStoreStateChanged completes the load later.
		if(aError == null && v.booleanValue() == true)
		{
			//noinspection ConstantConditions
			PassbookController.getInstance().addStoreListener(this);
			if (PassbookController.getInstance().areAllStoresVerified()){
				Logger.debug(TAG, "storeLoadComplete");
				handleStoreLoadComplete();
			}
		}
	}

	@SuppressLint("CheckResult")
	public final Single<Boolean> createSetupObservable()
	{
		PassPushManager self = this;
		return Single.fromCallable(() -> self.attemptSetupCloudMessaging());
	}

	private Boolean attemptSetupCloudMessaging()
	{
		// Exceptions other than these two propagate through the Single to the subscriber as an
		// error.
		boolean isSetupComplete = true;

		try
		{
			setupCloudMessaging();
		}

		catch (UnsupportedOperationException e)
		{
			// Cloud messaging is not available in this build.
			setupState = SDK_INT_UNSUPPORTED;
			isSetupComplete = false;
		}

		catch (SecurityException e)
		{
			ErrorLog.report("attemptSetupCloudMessaging", e, TAG);
			setupState = SDK_INT_UNSUPPORTED;
			isSetupComplete = false;
		}

		return isSetupComplete;
	}

	/**
	 * Abstract method for version-specific setup of cloud messaging clients.
	 */
	public abstract void setupCloudMessaging();

	/**
	 * Reports the processing status of a push notification.
	 *
	 * @param id      the notification id
	 * @param status  the status this will be reported with
	 */
	public abstract void notifyPassStatus(@NonNull String id, String status);

}
