/*
 * Displays one pass in a swipable view with a row of action buttons (update, map, flip, share,
 * delete, archive/live) and keeps that view in step with pass store events. The pass arrives as a
 * parcelable intent extra, optionally with a list of other passes or a pass-type filter. onResume
 * either binds the pass directly or re-imports it first when it needs recreating. Load results
 * come back through onPassLoaded and passLoadFailed, which clear the update state and rebind. A
 * single inflated buttons view is moved between the front and rear frames as the pass flips.
 * Temporary passes get an import bar instead of ads and have share and delete disabled.
 */
package com.garvarix.passwallet.activity;

import com.garvarix.passwallet.ui.main.MainActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcEvent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.garvarix.passwallet.DeviceConfig;
import com.garvarix.passwallet.PassWalletApplication;
import com.garvarix.passwallet.R;
import com.garvarix.passwallet.activity.rearscreen.TicketDetailRearScreenActivity;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.backup.BackupManager;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.offers.PassWalletAdOffer;
import com.garvarix.passwallet.offers.PassWalletAdOffersHelper;
import com.garvarix.passwallet.platform.files.ImageLoader;
import com.garvarix.passwallet.provider.PassWalletContentProvider;
import com.garvarix.passwallet.sdk.PassManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.SdkPass.PassType;
import com.garvarix.passwallet.sdk.datatype.ImportResult;
import com.garvarix.passwallet.sdk.datatype.PassLoadType;
import com.garvarix.passwallet.sdk.datatype.PassLocation;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;
import com.garvarix.passwallet.sdk.listeners.ImportPreviewListener;
import com.garvarix.passwallet.sdk.listeners.PassStoreListener;
import com.garvarix.passwallet.view.SwipablePassListener;
import com.garvarix.passwallet.view.SwipablePassView;
import com.garvarix.passwallet.widget.RatingAndUpgradeHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import uk.co.obvetia.product.MapConfiguration;
import uk.co.obvetia.product.ProductFlags;
import logging.Logger;
import uk.co.obvetia.ravlib.platform.porting.FileResult;
import uk.co.obvetia.ravlib.platform.porting.RavArrayList;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

/**
 * Handles its own button clicks, receives pass state changes as a PassStoreListener (added in
 * onCreate, removed in onDestroy) and gets swipe callbacks from passView.
 */
public class TicketDetailActivity extends PassImportActivityBase implements
	View.OnClickListener, PassStoreListener, SwipablePassListener {

	/**
	 * Set only when Beam is supported and the device returns an adapter; otherwise it stays null.
	 */
	NfcAdapter nfcAdapter;
	/**
	 * The pass currently shown. It is replaced on swipe, load completion, preview, store moves and
	 * state changes, and it is handed back to the caller in finish.
	 */
	SdkPass pass = null;

	/**
	 * True from an update tap until onPassLoaded or passLoadFailed. It blocks repeated update
	 * requests and lets updateButtons restart the spinner.
	 */
	private boolean updating = false;
	/**
	 * Set after a share copy is made, so the next onResume deletes the share files once the
	 * sending app has run.
	 */
	private boolean pendingShare = false;
	/**
	 * When true, exitToMain opens MainActivity instead of doing the default back navigation.
	 */
	private boolean fromWidgetOrNotification = false;
	/**
	 * If true, a successful pass update will cause a pass changes dialog to be shown.
	 */
	private boolean awaitingUpdateSummary = false;
	/**
	 * If true, the pass being loaded is part if a temporary import and will not be saved in the repository.
	 */
	private boolean isTempPass = false;
	/**
	 * Calls back into this activity through SwipablePassListener for swipes and button hiding.
	 */
	SwipablePassView passView = null;
	/**
	 * Inflated once in onCreate and then re-parented by swapButtonFrame; it is never recreated.
	 */
	private View buttonsView;

	// 1 = live store, 2 = archive store
	private int storeType = 1;
	/**
	 * When not Undefined, the view's pass array is every pass of this type in storeType, and
	 * onPassStateChanged refreshes it.
	 */
	private PassType passFilterType = PassType.Undefined;
	View parentLayout;

	/**
	 * While false, updateViews adds layoutListener and hides passView; layoutListener sets it back
	 * to false when it removes itself.
	 */
	boolean layoutObserverAdded;

    /**
     * Receives notifications about the Yota rear screen.
     */
    private final BroadcastReceiver rearScreenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the support-query action triggers a show here, although this receiver is also
            // registered for the mirror action.
            if ("yotaphone.intent.action.IS_BS_SUPPORTED".equals(intent.getAction())) {
                doShowOnRearScreen();
            }
        }

    };

    /**
     * Mirrors the pass on each broadcast, but only once passView holds a pass.
     */
    private final BroadcastReceiver rearScreenMirrorReceiver= new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (passView != null && passView.getPass() != null) {
                doShowOnRearScreen();
            }
        }

    };
	
	/**
	 * showingBack and showPassHash carry restored state until a matching pass is bound, then both
	 * are cleared so later binds behave normally.
	 */
	private boolean showingBack;
	private Integer showPassHash = null;

	/**
	 * The offer shown in the back-press dialog; whichever of the three offer listeners fires
	 * consumes it and sets it to null.
	 */
	PassWalletAdOffer pendingOffer = null;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logTag = "TicketDetailActivity";
		setContentView(R.layout.activity_ticket_view);
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent because swapButtonFrame attaches it to a frame later.
		buttonsView = inflater.inflate(R.layout.ticket_detail_buttons, null);
		// A weight sum of 6 gives each of the six buttons an equal share; updateButtons lowers it
		// to 5 when the map button is removed.
		try {
			((LinearLayout) buttonsView).setWeightSum(6);
		} catch (Exception e) {
			DebugLog.logException("TicketDetailActivity", e);
		}
		passView = (SwipablePassView) findViewById(R.id.pass_view);
		passView.setSwipablePassListener(this);
		passView.setFullScreenBarcodeView(
				(ImageView)findViewById(R.id.detail_large_barcode_pw));
		passView.setButtons(buttonsView);
		
		parentLayout = findViewById(R.id.parent_layout);

		Intent intent = getIntent();
		// Either flag makes back return to MainActivity.
		fromWidgetOrNotification = intent.getBooleanExtra("FromWidget", false)
				|| intent.getBooleanExtra("FromNotification", false);
		// Must be read before shouldShowAds, which depends on it.
		isTempPass = intent.getBooleanExtra("IsTemp", false);

		// Show ads unless the pass is a temporary import
		if (shouldShowAds()) {
			ProductFlags.refresh();
			RatingAndUpgradeHelper.init(this);
		} else
			passView.setAdsHidden(true);

		PassWalletApplication.getInstance();
		// Paired with removePassListener in onDestroy.
		PassManager.getInstance().addPassListener(this);

		if (isBeamSupported()) {
			nfcAdapter = NfcAdapter.getDefaultAdapter(this);
			if (nfcAdapter != null) {
				// attach callback which returns data for nfc transmit
				NfcAdapter.CreateNdefMessageCallback callback = new NfcAdapter.CreateNdefMessageCallback() {
					@Override
					public NdefMessage createNdefMessage(NfcEvent event) {
						// Reads the pass field when the transmit happens, so Beam sends whichever
						// pass is shown at that moment.
						return (NdefMessage) createBeamMessage(PassManager.getInstance().toStorePass(pass));
					}
				};
				nfcAdapter.setNdefPushMessageCallback(callback, this);
			}
		}
		setParentView(R.id.parent_layout);
		registerRearScreenReceivers();
	}

	/**
	 * Beam needs API level 14 (ICE_CREAM_SANDWICH). Below that level no adapter is fetched and
	 * createBeamMessage returns null.
	 */
	static boolean isBeamSupported() {
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH);
	}

	/**
	 * Builds the Beam message: the barcode as MIME and text records (when present),
	 * followed by a store link and an application record.
	 */
	private static Object createBeamMessage(Pass pass) {
		// Stays null when Beam is unsupported.
		Object message = null;
		if (isBeamSupported()) {
			NdefRecord barcodeRecord = null;
			if (isBeamSupported() && pass != null && pass.getBarcodeMessage() != null) {
				String barcode = pass.getBarcodeMessage();
				// The MIME record carries the raw barcode text as UTF-8, with an empty record id.
				barcodeRecord = new NdefRecord(NdefRecord.TNF_MIME_MEDIA,
						"application/vnd.com.garvarix.passwallet.barcode".getBytes(),
						new byte[0], barcode.getBytes(Charset.forName("UTF-8")));
			}
			NdefRecord storeRecord = NdefRecord.createUri("http://play.google.com/store/apps/details?id=com.garvarix.passwallet&feature=beam");
			// An external-type record of type android.com:pkg is an Android Application Record; it
			// makes the receiving device open this package.
			NdefRecord appRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, new String("android.com:pkg").getBytes(),
					new byte[0], new String("com.garvarix.passwallet").getBytes());
			if (barcodeRecord != null) {
				String text = pass.getBarcodeMessage();
				byte[] languageBytes = Locale.getDefault().getLanguage().getBytes(Charset.forName("US-ASCII"));
				byte[] textBytes = text.getBytes(Charset.forName("UTF-8"));
				// Text record payload: status byte (language length), language code, text
				char status = (char) (languageBytes.length + 0);
				// For example, "en" plus a 10-byte barcode needs 2 + 1 + 10 = 13 bytes.
				byte[] payload = new byte[languageBytes.length + 1 + textBytes.length];
				payload[0] = (byte) status;
				System.arraycopy(languageBytes, 0, payload, 1, languageBytes.length);
				System.arraycopy(textBytes, 0, payload, languageBytes.length + 1, textBytes.length);
				NdefRecord textRecord = new NdefRecord(NdefRecord.TNF_WELL_KNOWN, NdefRecord.RTD_TEXT, new byte[0], payload);
				// Records are ordered barcode MIME, barcode text, store link, then application
				// record.
				message = new NdefMessage(new NdefRecord[] { barcodeRecord, textRecord, storeRecord, appRecord });
			} else {
				// Without a barcode only the store link and the application record are sent.
				message = new NdefMessage(new NdefRecord[] { storeRecord, appRecord });
			}
		}
		return message;
	}

	/**
	 * Shows the current pass on the Yota rear screen.
	 */
	private void doShowOnRearScreen() {
		Logger.info("TicketDetailActivity", "[YOTA] doShowOnRearScreen");
		Bundle bundle = new Bundle();
		// Sends the pass field, which onPassSwiped keeps equal to the view's pass.
		bundle.putParcelable("Pass", pass);
		bundle.putBoolean("FromDetail", true);
		Intent intent = new Intent(AppContext.getContext(), TicketDetailRearScreenActivity.class);
		intent.putExtras(bundle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
		// The rear-screen component is started with startService and gets the pass through the
		// bundle extras.
		startService(intent);
		Toast.makeText(AppContext.getContext(), getString(R.string.flip_popup_default_title),
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Registers the Yota rear screen receivers.
	 */
	private void registerRearScreenReceivers() {
		// Runs only on rear-screen devices; onPause unregisters both receivers under the same
		// check.
		if (DeviceConfig.isYotaPhone) {
                Logger.debug("TicketDetailActivity", "[YOTA] registerReceiverRearscreenMirroring");
                @SuppressWarnings("unused")
                IntentFilter backscreenFilter = new IntentFilter("yotaphone.intent.action.IS_BS_SUPPORTED");
                IntentFilter frontscreenMirrorFilter = new IntentFilter("yotaphone.intent.action.P2B");
                // rearScreenReceiver gets both the support-query and mirror actions, and only the
                // former makes it act.
                registerReceiver(rearScreenReceiver,new IntentFilter("yotaphone.intent.action.IS_BS_SUPPORTED"));
                registerReceiver(rearScreenReceiver,new IntentFilter("yotaphone.intent.action.P2B"));
                registerReceiver(rearScreenMirrorReceiver,frontscreenMirrorFilter);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedBundleInstanceState) {
		super.onRestoreInstanceState(savedBundleInstanceState);

		if (savedBundleInstanceState != null) {
			showingBack = savedBundleInstanceState.getBoolean("ShowingBack");
			// getInt returns 0 when the key is absent, so showPassHash is non-null after any
			// restore.
			showPassHash = savedBundleInstanceState.getInt("ShowPassHash");
			offerAlreadyShown = savedBundleInstanceState.getBoolean("AlreadyShownOffer");
			if (passView != null) {
				SdkPass currentPass = passView.getPass();
				Pass p = PassStore.findPassByHash(showPassHash.intValue());
				// If the view already holds the saved pass, the saved side is applied now and the
				// pending state cleared, so bindPass sets passes normally.
				if (currentPass != null && p != null && p.getPassHash() == currentPass.getPassHash()) {
					if (showingBack)
						passView.findActivity();
					showPassHash = null;
					showingBack = false;
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedBundleInstanceState) {
		super.onSaveInstanceState(savedBundleInstanceState);
		
		// The hash and side are saved only when the view holds a pass. The offer flag is always
		// saved so a shown offer is not shown again after recreation.
		if (passView != null) {
			SdkPass currentPass = passView.getPass();
			if (currentPass != null) {
				savedBundleInstanceState.putInt("ShowPassHash", currentPass.getPassHash());
				savedBundleInstanceState.putBoolean("ShowingBack", passView.isShowingBack());
			}
		}
		savedBundleInstanceState.putBoolean("AlreadyShownOffer", offerAlreadyShown);
	}

	@Override
	protected final void setupAdLayout() {
		super.setupAdLayout();
		// The import bar is refreshed every time the ad layout is set up; the ad loads only for
		// passes that are not temporary.
		updateImportBarVisibility();

		if (shouldShowAds())
			loadAd();
	}

	/**
	 * The import bar and the ad area are never both visible: temporary passes get the bar, others
	 * get the ad layout.
	 */
	private void updateImportBarVisibility() {
		if (isTempPass) {
			findViewById(R.id.importBar).setVisibility(View.VISIBLE);
			findViewById(R.id.ad_layout).setVisibility(View.GONE);
		} else {
			findViewById(R.id.importBar).setVisibility(View.GONE);
			findViewById(R.id.ad_layout).setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Click handler bound from the layout. It imports the temporary pass into the store, shows a
	 * toast with its title and closes; finish returns the pass to the caller.
	 */
	public void onImport(View v) {
		if (isTempPass && pass != null) {
			PassManager.getInstance().importTempPass(pass);
			Toast.makeText(this, getString(R.string.progress_imported_ok,pass.getTitleText()), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	public void onCancel(View v) {
		// For a pass that is not temporary this does nothing.
		if (isTempPass) {
			finish();
		}
	}

	@Override
	public void onResume() {

		super.onResume();
		registerRearScreenReceivers();

		// A share started earlier has handed the file off, so the copies are removed on return.
		if (pendingShare) {
			ImageLoader.getInstance();
			ImageLoader.clearShareFiles();
			pendingShare = false;
		}

		// Runs on every resume, so a pass changed elsewhere is rebound when the screen comes back.
		loadPassIfNeeded();
	}

	@Override
	protected final boolean shouldShowAds() {
		return !isTempPass;
	}
	
	/**
	 * The intent is read only while no pass is held, so later resumes rebind the current, possibly
	 * swiped, pass. Nothing is done while an import is in progress. A pass that needs recreating
	 * is re-imported, and onPassLoaded binds the result.
	 */
	private void loadPassIfNeeded() {
		if (pass == null)
			readIntentExtras();
		if (!importInProgress && pass != null) {
			if (!pass.needsRecreating())
				bindPass();
			else
				PassManager.getInstance().reimportPass(pass, this);
		}
	}

	/**
	 * Returns false when the intent has no "Pass" extra; the pass list or filter is still applied
	 * in that case. With no extras, storePosition is -1 and storeType is 1, the live store.
	 */
	private boolean readIntentExtras() {
		boolean bOk = true;
		Intent intent = getIntent();

		SdkPass parcelPass = (SdkPass) intent.getParcelableExtra("Pass");
		int storePosition = intent.getIntExtra("storeposition", -1);
		storeType = intent.getIntExtra("storetype", 1);
		
		int f = intent.getIntExtra("passFilter", PassType.Undefined.getValue());

		if (parcelPass != null) {
			pass = parcelPass;
			boolean passOpenedFromMap = intent.getBooleanExtra("FromMap", false);
			boolean passOpenedFromList = intent.getBooleanExtra("FromList", false);
			boolean passOpenedFromNotification = intent.getBooleanExtra("FromNotification", false);
			boolean passOpenedFromWidget = intent.getBooleanExtra("FromWidget", false);
			boolean passOpenedFromTempImport = intent.getBooleanExtra("FromTempImport", false);
			
			// Logs an analytics event for any of the listed sources. Exceptions and errors from
			// logging are caught so they cannot stop the screen from opening.
			if (passOpenedFromList||passOpenedFromMap||passOpenedFromNotification||passOpenedFromWidget||passOpenedFromTempImport) {
                try {
                    HashMap<String, String> eventParames = new HashMap<String, String>();
                    eventParames.put("passTypeIdentifier", pass.getPassTypeIdentifier());
                    DebugLog.logEvent("passOpened", eventParames); 
                    Logger.verbose("passOpened", "passOpened - "+eventParames); 
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
			}
			
            // A notification open logs both passOpened and notifcationClicked.
            if (passOpenedFromNotification) {
                try {
                    HashMap<String, String> eventParames = new HashMap<String, String>();
                    eventParames.put("passTypeIdentifier", pass.getPassTypeIdentifier());
                    DebugLog.logEvent("notifcationClicked", eventParames); 
                    Logger.verbose("notifcationClicked", "notifcationClicked - "+eventParames); 
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Error e) {
                    e.printStackTrace();
                }
                
            }
			
			PassStore store = PassStore.getStore(storeType);
			
			
			// Tells the view which store and position the pass comes from.
			passView.setPassInfo(store, storePosition);

		} else
			bOk = false;

		// An explicit pass list takes precedence; the type filter is applied only when
		// intent_passes is absent.
		if (intent.hasExtra("intent_passes")) {
			ArrayList<SdkPass> passes = (ArrayList<SdkPass>) intent.getSerializableExtra("intent_passes");
			 passView.setPassArray(passes);
		} else {
			passFilterType = PassType.fromValue(f);
			if (passFilterType != PassType.Undefined) {
				RavArrayList passes = PassManager.getInstance().getPasses(storeType,passFilterType);  
				setPassesFromList(passes);
			}
		}
		return bOk;
	}

	/**
	 * Copies the RavArrayList into the ArrayList<SdkPass> that setPassArray takes. Each element
	 * must be an SdkPass, or the cast throws.
	 */
	private void setPassesFromList(RavArrayList passes) {
		 ArrayList<SdkPass> allPasses = new ArrayList<SdkPass>();
		 for (int i = 0; i < passes.size(); i++) {
			 allPasses.add((SdkPass) passes.get(i));
		 }
		 passView.setPassArray(allPasses);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Read before handleImportIntent and updateImportBarVisibility so the import bar matches
		// the new intent.
		isTempPass = intent.getBooleanExtra("IsTemp", false);
		
		// Import intents are handled by the base class. Any other intent replaces the old one, so
		// readIntentExtras sees it, and a load runs only if it carries a Pass extra.
		if (!handleImportIntent(intent)) {
			setIntent(intent);
			if (readIntentExtras())
				loadPassIfNeeded();
		}

		updateImportBarVisibility();
	}

	@Override
	public void onStop() {
		super.onStop();

		// passView's start and stop follow the activity lifecycle.
		passView.onStop();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Uses the same condition as registerRearScreenReceivers, so unregistering happens only
		// where registering did.
		if (DeviceConfig.isYotaPhone) {
			Logger.debug("TicketDetailActivity", "[YOTA] unregisterReceiverRearscreenMirroring");
			unregisterReceiver(rearScreenReceiver);
			unregisterReceiver(rearScreenMirrorReceiver);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

		passView.onStart();
	}
	
	/**
	 * With no pending restored state, the pass is set directly. Otherwise it is set only when it
	 * matches the saved hash, or when it is a temporary pass found in no store. In that case the
	 * saved side is reapplied and the pending state cleared. When neither holds, the view keeps
	 * its pass but updateViews still runs.
	 */
	private void bindPass() {
		if (showPassHash == null) {
			passView.setPass(pass);
		} else {
			Pass currentPass = PassStore.findPassByHash(showPassHash.intValue());
			boolean untempting = pass != null && currentPass != null &&	currentPass.getPassHash() == pass.getPassHash();
			boolean firstSetAsTemp = pass != null && currentPass == null && isTempPass;
			if (untempting || firstSetAsTemp) {
				// Turning off the forced front before setPass keeps the restored back side; it is
				// forced on again afterwards.
				if (showingBack)
					passView.setForcePassFrontOnSet(false);
				passView.setPass(pass);
				if (showingBack)
					passView.findActivity();
				showPassHash = null;
				showingBack = false;
				passView.setForcePassFrontOnSet(true);
			}
		}
		updateViews();
	}

	@Override
	public void passPreviewEvent(ImportPreviewListener.Event event, SdkPass newPass, Object previewData) {
		// Only a rendered front bitmap is shown; other events or data are ignored. The preview
		// becomes the current pass, and isShowingPreview keeps the buttons disabled meanwhile.
		if (previewData != null && previewData instanceof Bitmap && event == ImportPreviewListener.Event.PassFrontRendered) {
			passView.setPassFrontPreview(newPass, (Bitmap)previewData);
			pass = newPass;
			updateViews();
			hideProgress();
		}
	}

	private void updateViews() {
		// On the first bind passView is hidden until layoutListener has placed and refreshed the
		// buttons after layout.
		if (!layoutObserverAdded) {
			parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			passView.setVisibility(View.INVISIBLE);
		}

		// in both portrait and landscape modes, put the backside button frame
		// in the correct place
		swapButtonFrame();

		updateButtons();
		parentLayout.requestLayout();

		// pass must be non-null here. The guid of the shown pass is published through the static
		// currentGuid.
		currentGuid = pass.getGuid();

	}

	/**
	 * Static, so it is shared by every instance and readable from other classes through
	 * getCurrentGuid. It is set on bind and on swipe.
	 */
	static private String currentGuid = null;

	public static String getCurrentGuid() {
		return currentGuid;
	}

	public static void clearCurrentGuid(String guid) {
		currentGuid = null;
	}

	/**
	 * Does nothing while pass is null. Update, map, flip and archive/live need only that no
	 * preview is showing; share and delete also need a pass that is not temporary. Update further
	 * needs a web service URL and a pass in the live store (type 1).
	 */
	private void updateButtons() {
		if (pass != null) {
			// Buttons are disabled while the pass view shows a preview
			boolean enableReadOnlyButtons = !passView.isShowingPreview();
			boolean	enableReadWriteButtons = enableReadOnlyButtons && !isTempPass;

			// If the pass does not have a server URL or not live then disable updating.
			Pass storePass = PassManager.getInstance().toStorePass(pass);
			boolean canUpdate = storePass.getWebServiceUrl() != null;
			if (PassStore.getStoreType(storePass) != 1)
				canUpdate = false;

			// Restart the update animation if an update is in progress
			stopUpdateAnimation();
			if (updating && canUpdate) startUpdateAnimation();
			
			// Update button
			setButtonState(R.id.detail_update, canUpdate && enableReadOnlyButtons, false);
			
			// With maps turned off, the map button is removed and the weight sum drops to 5 so the
			// remaining five buttons share the row.
			if (ProductFlags.getMapConfiguration() == MapConfiguration.NO_MAPS) {
				ImageButton showMipMapButton = (ImageButton) buttonsView.findViewById(R.id.detail_show_map);
				showMipMapButton.setVisibility(View.GONE);
				if (buttonsView instanceof LinearLayout) {
					((LinearLayout) buttonsView).setWeightSum(5);
				}
			} else {
				// Map button
				PassManager.getInstance().toStorePass(pass);
				ArrayList<PassLocation> locations = pass.getLocations();
				// The map is enabled only when the pass has at least one location and maps are
				// enabled.
				boolean showMap = locations != null && locations.size() > 0 && ProductFlags.isMapEnabled(); 
				setButtonState(R.id.detail_show_map, showMap && enableReadOnlyButtons, false);
			}
			// Flip button
			setButtonState(R.id.detail_flip, enableReadOnlyButtons, passView.isShowingBack());

			// Read-write buttons
			setButtonState(R.id.detail_share, enableReadOnlyButtons && enableReadWriteButtons, false);
			setButtonState(R.id.detail_delete, enableReadOnlyButtons && enableReadWriteButtons, false);
			
			// Shows the archive icon when the pass is in the live store (type 1) and the live icon
			// otherwise; the button is disabled when the pass is in no store.
			PassStore store = PassStore.getStoreForPass(PassManager.getInstance().toStorePass(pass));
			
			if (store != null) {
				setButtonState(R.id.detail_archive_live, 
						enableReadOnlyButtons ,
						store.getType() == 1);
			} else {
				setButtonState(R.id.detail_archive_live, 
						false,
						false);
			}
		}
	}

	/**
	 * Sets the enabled state and icon of a button.
	 * @param id - Button identifier
	 * @param enabled - true for enabled, false for disabled
	 * @param flag - selects the alternative icon of the flip and archive/live buttons
	 */
	private void setButtonState(int id, boolean enabled, boolean flag) {

		ImageButton modifyButton = (ImageButton) buttonsView.findViewById(id);

		modifyButton.setOnClickListener(this);

		int buttonIcon = 0;
		
		switch (id) {
		
		case R.id.detail_delete:
			buttonIcon = R.drawable.button_delete;
			break;
		case R.id.detail_archive_live:
			if (flag)
				buttonIcon = R.drawable.button_archive;
			else
				buttonIcon = R.drawable.button_live;
			break;
		case R.id.detail_share:
			buttonIcon = R.drawable.button_share;
			break;
		case R.id.detail_update:
			buttonIcon = R.drawable.button_update;
			break;
		case R.id.detail_show_map:
			buttonIcon = R.drawable.button_map;
			break;
		case R.id.detail_flip:
			if (flag)
				buttonIcon = R.drawable.button_back;
			else
				buttonIcon = R.drawable.button_flip;
		}
		

		if (buttonIcon != 0) {
			modifyButton.setImageResource(buttonIcon);

			if (enabled) {
				modifyButton.setAlpha(255);
			} else {
				modifyButton.setAlpha(90);
			}
		}
		modifyButton.setEnabled(enabled);
	}

	private void hideButtons() {
		buttonsView.setVisibility(View.GONE);
	}

	private void showButtons() {
		// State is refreshed before the buttons are shown because a swipe may have changed the
		// pass.
		updateButtons();
		buttonsView.setVisibility(View.VISIBLE);
	}

	private void startUpdateAnimation() {
		View updateView = buttonsView.findViewById(R.id.detail_update);
		// Pivots at the button centre (0.5 of its own size) for one full turn.
		RotateAnimation rotate = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		// Use a linear interpolator so the animation moves at a constant speed
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(Animation.INFINITE);
		rotate.setRepeatMode(Animation.RESTART);
		// One turn every 4000 ms, repeating until stopUpdateAnimation clears it.
		rotate.setDuration(4000);
		updateView.startAnimation(rotate);
	}

	private void stopUpdateAnimation() {
		View updateView = buttonsView.findViewById(R.id.detail_update);
		updateView.clearAnimation();
	}


	@Override
	public void finish() {
		// Return the displayed pass to the caller
		Intent intent = new Intent();
		intent.putExtra("detail activity pass", pass);
		setResult(Activity.RESULT_OK, intent);
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		PassManager.getInstance().removePassListener(this);
		// Also drops the import listener alongside the pass listener.
		PassManager.getInstance().removeImportListener(this);
		System.gc();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (passView != null)
			passView.scrollFrontDown();
		return false;
	}

	/**
	 * Called after moveToStore. It checks which store the pass actually ended up in: on a match it
	 * shows the move toast and notifies BackupManager, otherwise it shows the failure toast. A
	 * destination other than 1 or 2 also fails.
	 */
	private void movePass(SdkPass toMove, int dest) {
		Pass moveTarget = PassManager.getInstance().toStorePass(toMove);
		if(PassStore.getStoreType(moveTarget) == dest) {
			String text = "";
			if(dest == 2) text = getString(R.string.pass_move_archive);
			else if(dest == 1) text = getString(R.string.pass_move_live);
			else {
				Toast.makeText(this, getString(R.string.pass_move_failed), Toast.LENGTH_SHORT).show();
				return;
			}
			Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
			BackupManager.getInstance().onPassMoved(moveTarget,dest);
		}
		else Toast.makeText(this, getString(R.string.pass_move_failed), Toast.LENGTH_SHORT).show();
	}

	/**
	 * Back first unflips the pass, then closes the large barcode, and only then considers an offer
	 * before leaving. An offer dialog appears only when offers are enabled, the pass type has an
	 * offer, none was shown yet and its remaining count is positive. The early return keeps the
	 * screen open until a dialog button, each of which finishes, is chosen.
	 */
	@Override
	public void onBackPressed() {
		if (passView.isShowingBack()) {
			passView.flip();
			return;
		} else if (passView.isShowingLargeBarcode()) {
			passView.toggleLargeBarcode();
			return;
		} else if (RatingAndUpgradeHelper.shouldShowOffers()) {
			// We check to see if we should show in-app offers
			// If so then either return if we have shown one - or show it!
			
			boolean returnEarly = false;
			
			// Get current passtypeidentifier
			
			if (pass != null) {
				String passtype = pass.getPassTypeIdentifier();
				
				// get the offer
				
				PassWalletAdOffer offer = PassWalletAdOffersHelper.getInstance().getOffer(passtype);
				if (offer != null && !offerAlreadyShown) {
					if (PassWalletAdOffersHelper.getRemainingShowCount(offer)>0 ) {
						// if offer is defined and we have not shown it, then show it
						returnEarly = true;
						
						if (pass !=null) {
							pendingOffer = offer;
							AlertDialog.Builder builder = new AlertDialog.Builder(this);
							builder.setMessage(getString(R.string.offer_message, pass.getOrganizationName()));
							builder.setPositiveButton(getString(R.string.option_yes),offerYesListener);
							builder.setNeutralButton(getString(R.string.option_not_now), offerLaterListener);
							builder.setNegativeButton(getString(R.string.option_no_thanks), offerNoListener);
							AlertDialog alert = builder.create();
							alert.show();
						}
					} else
					{
						returnEarly = false;
					}
					// Recorded whenever an offer exists and none was shown yet, even when the
					// count is zero and no dialog appears.
					PassWalletAdOffersHelper.recordOfferShown(offer);
				}
				
				if (offerAlreadyShown) {
					Logger.debug("InAppOffers","Offer already shown so not showing again");
				}
				
				if (returnEarly)
					return;
			}
		}

		exitToMain();

	}

	/**
	 * Leaves the detail screen, returning to the main screen when opened from a widget or notification.
	 */
	final void exitToMain() {
		if (fromWidgetOrNotification) {
			Intent i = new Intent(getApplicationContext(), MainActivity.class);
			startActivity(i);
			finish();
		} else
			try { super.onBackPressed(); }
			catch (IllegalStateException e) { DebugLog.logException("TicketDetailActivity", e); }
	}

	/**
	 * Both dialog buttons share this listener, and only the positive button deletes. The view then
	 * updates through onPassStateChanged.
	 */
	DialogInterface.OnClickListener deleteDialogListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface anInterface, int i) {
			if (i == DialogInterface.BUTTON_POSITIVE) {
				PassManager.getInstance().deletePass(passView.getPass());
			}
		}
	};

	@Override
	protected final void onPassLoaded(SdkPass resultPass, PassLoadType resultPassLoadType) {
		stopUpdateAnimation();
		updating = false;

        
		if (pass != null && pass.passTypeAndSerialMatch(resultPass) && awaitingUpdateSummary) {
			// Update pass change dialog
			String changesSummary = resultPass.getChangeSummaryText(pass);
			if (changesSummary.length() > 0) {
				new AlertDialog.Builder(this).setTitle(R.string.detailed_pass_updated_title).setMessage(changesSummary)
						.setPositiveButton(android.R.string.ok, null).create().show();
			} else if (resultPassLoadType == PassLoadType.SAME)
				Toast.makeText(this, getString(R.string.detailed_pass_no_updates), Toast.LENGTH_LONG).show();
		}
		
		pass = resultPass;
		bindPass();
	}

	@Override
	public void passLoadComplete(SdkPass resultPass, PassLoadType resultPassLoadType) {
		super.passLoadComplete(resultPass, resultPassLoadType);
		// Cleared after the base handling has run.
		awaitingUpdateSummary = false;
	}

	/**
	 * Sends the pass with the pkpass MIME type, the uri as EXTRA_STREAM and read permission
	 * granted. The text is the body, a blank line, the signature, a line break and the store info.
	 * If no app can handle it, the exception is only printed.
	 */
	private void sharePass(Uri fileN) {
		Uri uri = fileN;

		Intent intent = new Intent();

		Resources res = getResources();

		String subject = res.getString(R.string.pass_share_subject, pass.getTitleText());
		String body = res.getString(R.string.pass_share_body, pass.getTitleText());
		String sign = res.getString(R.string.pass_share_sig,res.getString(R.string.app_name));
		String storeInfo = res.getString(R.string.pass_share_stores);
		intent.setData(uri);
		intent.setAction(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body + " \r\n\r\n " + sign + " \r\n " + storeInfo);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.setType("application/vnd.apple.pkpass");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.detail_delete:
			new AlertDialog.Builder(this).setMessage(getString(R.string.menu_delete_prompt)).setPositiveButton(R.string.option_yes, deleteDialogListener)
					.setNegativeButton(R.string.option_no, deleteDialogListener).create().show();

			break;
		case R.id.detail_archive_live:
			// Toggles between live (1) and archive (2); the pass is replaced by moveToStore's
			// result before movePass checks it. Any other store type does nothing.
			int storeType = PassStore.getStoreType(PassManager.getInstance().toStorePass(pass)); 
			if (storeType == 1) {
				pass = PassManager.getInstance().moveToStore(pass, 2);
				movePass(pass, 2);
			}
			else if (storeType == 2) {
				pass = PassManager.getInstance().moveToStore(pass, 1);
				movePass(pass, 1);
			}
			break;
		case R.id.detail_share:
			// If the pass file is not on disk, the content provider's pass URI is shared.
			// Otherwise the file is copied under a share name and that copy is shared, and
			// pendingShare makes onResume delete the copies. If the copy fails, nothing is shared.
			Pass archivePass = PassManager.getInstance().toStorePass(pass); 
			if (!ImageLoader.exists(archivePass.getFilePath())) {
				sharePass(Uri.parse(PassWalletContentProvider.getPassUri(pass)));
			} else {
				FileResult shareFile = ImageLoader.getInstance().copyForShare(archivePass.getFilePath(), PassWalletContentProvider.getShareFileName(pass));
				if (shareFile.isSuccess()) {
					sharePass(Uri.parse(PassWalletContentProvider.getFileUri(shareFile
							.file.getName())));
					pendingShare = true;
				}
			}
			break;
		case R.id.detail_update: {
			// Taps are ignored while an update is running; the spinner runs until the load
			// callbacks stop it.
			if (!updating) {
				updating = true;
				awaitingUpdateSummary = true;
				PassManager.getInstance().updatePass(pass, this);
				startUpdateAnimation();
			}
			break;
		}
		case R.id.detail_show_map: {
			Intent intent = new Intent(TicketDetailActivity.this, PassDetailMapActivity.class);
			// The map screen receives the pass under the key "hashsendtomap".
			intent.putExtra("hashsendtomap", pass);
			TicketDetailActivity.this.startActivity(intent);
			break;
		}
		case R.id.detail_flip:
			passView.flip();
			// move the buttons to the side now shown
			swapButtonFrame();
			break;
		default:
			Logger.warn("TicketDetailActivity","Unknown button id=" + id);
			break;
		}
	}

	/**
	 * Moves the buttons into the frame of the side currently shown (front/back). Just re-attaches the same UI component to a different layout
	 */
	private void swapButtonFrame() {
		RelativeLayout frameRear = (RelativeLayout) findViewById(R.id.button_frame_rear);
		RelativeLayout frameFront = (RelativeLayout) findViewById(R.id.button_frame_front);

		// we are showing the back - move the button frame out of the front and into the back
		if (passView.isShowingBack()) {
			frameFront.removeView(buttonsView);
			frameRear.removeView(buttonsView);
			frameFront.setVisibility(View.GONE);
			frameRear.addView(buttonsView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			frameRear.setVisibility(View.VISIBLE);
		} else {
			frameRear.removeView(buttonsView);
			frameFront.removeView(buttonsView);
			frameRear.setVisibility(View.GONE);
			frameFront.addView(buttonsView, new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
			frameFront.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void passLoadFailed(ImportResult result) {
		super.passLoadFailed(result);
		stopUpdateAnimation();
		awaitingUpdateSummary = false;
		updating = false;
	}

	@Override
	public final void onPassStateChanged(int listId, SdkPass pass, PassState state) {
		if (this.pass != null && this.pass.passTypeAndSerialMatch(pass) && state != PassState.DELETED) {
			SdkPass currentPass = passView.getPass();
			if (currentPass != null && currentPass.passTypeAndSerialMatch(pass)) {
				this.pass = pass;
				bindPass();
			}
			
			// Close detail view if there is no pass to display
			if (passView.hasPassArray() && passView.getPassArraySize() == 0) {
				finish();
			}
		}
		if (passFilterType != PassType.Undefined && pass.getPassType() == passFilterType) {
			RavArrayList passes = PassManager.getInstance().getPasses(storeType,passFilterType);
			setPassesFromList(passes);
		}
	}

	@Override
	public final void onStoreStateChanged(int listId, StoreState state) {
	}

	/** Fixes layout of front back pass buttons on loading. */
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			if (passView.getVisibility() == View.INVISIBLE) {
				swapButtonFrame();
				updateButtons();
				passView.setVisibility(View.VISIBLE);
				parentLayout.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
				layoutObserverAdded = false;
			}
		}
	};

	@Override
	public final void onSwipeStarted() {
		// onPassSwiped shows the buttons again after the swipe.
		hideButtons();
	}

	@Override
	public final void onPassSwiped() {
		if (passView.getPass() != null && passView.getPass() != pass) {
			SdkPass swipedPass = passView.getPass();
			// Fire an analytics event for this pass type swiped
            try {
                HashMap<String, String> eventParames = new HashMap<String, String>();
                eventParames.put("passTypeIdentifier", swipedPass.getPassTypeIdentifier());
                DebugLog.logEvent("passSwipedTo", eventParames); 
                Logger.verbose("passSwipedTo", "passSwipedTo - "+eventParames); 
            } catch (Exception e) {
                e.printStackTrace();
            } catch (Error e) {
                e.printStackTrace();
            }
		}
		
        pass = passView.getPass();
        showButtons();

        currentGuid = pass.getGuid();

	}

	@Override
	public final void onHideButtons(boolean flag) {
		if (flag)
			hideButtons();
		else
			showButtons();
	}

	/**
	 * Starts the screen with only a "Pass" extra, so it opens in the live store with position -1,
	 * no pass list and no filter.
	 */
	public static void launch(Context fromContext, Pass pass) {
		Intent intent = new Intent(fromContext, TicketDetailActivity.class);
		Bundle b = new Bundle();
		b.putParcelable("Pass", PassManager.getInstance().toSdkPass(pass));
		intent.putExtras(b);
		fromContext.startActivity(intent);
	}
	
	/**
	 * Called when the user accepts the offer.
	 */
	private DialogInterface.OnClickListener offerYesListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface anInterface, int i) {
			if (pendingOffer != null) {
				PassWalletAdOffersHelper.getInstance().acceptOffer(TicketDetailActivity.this, pendingOffer);
				pendingOffer = null;
			}
			finish();
		}
	};

	/**
	 * Set only by the "not now" listener or by restored state, and checked in onBackPressed before
	 * an offer is shown.
	 */
	boolean offerAlreadyShown = false;
	
	/**
	 * Called when the user postpones the offer.
	 */
	private DialogInterface.OnClickListener offerLaterListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface anInterface, int i) {
			if (pendingOffer != null) {
				PassWalletAdOffersHelper.getInstance().postponeOffer(pendingOffer);
				pendingOffer = null;
				offerAlreadyShown = true;
			}
			finish();
		}
	};

	/**
	 * Called when user declines option in offers dialog
	 */
	private DialogInterface.OnClickListener offerNoListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface anInterface, int i) {
			if (pendingOffer != null) {
				PassWalletAdOffersHelper.getInstance().declineOffer(pendingOffer);
				pendingOffer = null;
			}
			finish();
		}
	};

}
