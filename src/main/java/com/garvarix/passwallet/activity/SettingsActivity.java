/*
 * Runs the settings screen on top of the default SharedPreferences, keeping them in step with
 * AppSettings. onCreate first copies the AppSettings values into the preference store and then
 * inflates the XML, so the widgets show the stored state; it then removes options that the device
 * or the product flags do not support. User changes come back two ways: checkbox clicks go through
 * onPreferenceTreeClick, which updates AppSettings and starts or stops services, and list changes
 * go through onSharedPreferenceChanged, which maps string values back to integer modes. The
 * activity is also the callback for Drive backup linking and for encryption progress, whose dialog
 * updates are posted only once a session has started or resumed.
 */
package com.garvarix.passwallet.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garvarix.passwallet.PassWalletApplication;
import com.garvarix.passwallet.R;
import com.garvarix.passwallet.common.AppSettings;
import com.garvarix.passwallet.common.backup.BackupManager;
import com.garvarix.passwallet.encrypt.EncryptionCallback;
import com.garvarix.passwallet.encrypt.EncryptionManager;
import com.garvarix.passwallet.encrypt.EncryptionService;
import com.garvarix.passwallet.ibeacon.BeaconService;
import com.garvarix.passwallet.platform.DriveBackupService;
import com.garvarix.passwallet.platform.LocalBackupSource;
import com.garvarix.passwallet.platform.PlayServicesHost;
import com.garvarix.passwallet.platform.UiThread;
import com.garvarix.passwallet.platform.pushservice.PushRegistration;
import com.garvarix.passwallet.sdk.PassManager;
import com.garvarix.passwallet.widget.NearestPassService;
import com.garvarix.passwallet.widget.WidgetUpdater;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Date;

import uk.co.obvetia.product.ProductFlags;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavTrackedPreferenceActivity;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;

public class SettingsActivity extends RavTrackedPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener, EncryptionCallback, PlayServicesHost
{
	/**
	 * Assigned in onCreate, and used to register and unregister this activity as the change
	 * listener.
	 */
	SharedPreferences preferences;
    /**
     * Parallel to backupEntryValues: the same index gives the label shown and the value stored.
     */
    private String[] backupEntries;
    private String[] backupEntryValues;
	DriveBackupService driveBackup;
    LocalBackupSource localBackupSource;
	BackupManager backupManager;
	ListPreference backupPreference;
	/**
	 * Holds the stored backup value, not the label, so isBackupNone can compare against the
	 * literal "None". It is also the text shown in the backup summary.
	 */
	String backupChoice = "None";
	/**
	 * Set when startSync hands off to a backup source. onBackupError and onBackupCancelled clear
	 * it.
	 */
	boolean syncPending = false;
	/**
	 * When this is true at onBackupLinked, a sync starts right after linking. All three backup
	 * callbacks clear it.
	 */
	boolean driveSignInPending = false;
    Dialog encryptWarningDialog = null;
    Dialog progressDialog = null;
    private EncryptionManager encryptionMonitor = null;
    /**
     * Set by onSessionStarted and onSessionResumed. Until then, progress and step callbacks are
     * dropped, while the done callbacks are always posted.
     */
    boolean resumed = false;

    /**
     * Disabled while an encryption run is in progress, and unchecked when the confirm dialog is
     * torn down in onPause.
     */
    CheckBoxPreference encryptCheckbox = null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		
		screenName = "SettingsActivity";
        // Registered in onResume and unregistered in onPause, so encryption callbacks reach this
        // activity only while it is in the foreground.
        encryptionMonitor = EncryptionManager.getInstance();
		
		// mirror the stored settings into the preference values
		final String keyPushEnabled = getResources().getString(R.string.settings_key_push_enabled);
		final boolean pushEnabled = PushRegistration.isPushEnabled();
		final boolean pushSupported = PushRegistration.isPushSupported();
		final boolean showNearestPass = AppSettings.getInstance().isShowNearestPass();
		final boolean vibrateNearestPass = AppSettings.getInstance().isVibrateNearestPass();
		final boolean ibeacons = AppSettings.getInstance().isIbeaconsEnabled();
		final boolean ibeaconLocations = AppSettings.getInstance().isIbeaconLocations();
        final boolean encryptData = AppSettings.getInstance().isEncryptData();
        final boolean groupPasses = AppSettings.getInstance().isGroupPasses();

        // These writes come before addPreferencesFromResource so the inflated preferences pick up
        // the persisted values instead of their XML defaults.
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = preferences.edit();
		
		editor.putBoolean(keyPushEnabled, pushEnabled);
		editor.putBoolean(getResources().getString(R.string.settings_key_show_nearest_pass), showNearestPass);
		editor.putBoolean(getResources().getString(R.string.settings_key_vibrate_nearest_pass), vibrateNearestPass);
		editor.putBoolean(getResources().getString(R.string.settings_key_ibeacons), ibeacons);
		editor.putBoolean(getResources().getString(R.string.settings_key_ibeaconlocations), ibeaconLocations);

        //define watch import init value
        final String keyWatchImport = getResources().getString(R.string.settings_watch_import_key);
        String valWatch;
        int watchMode = AppSettings.getInstance().getWatchImportMode();
        // Maps the watch mode to its stored key: 0 is none, 1 is silent, 2 is show. Any other
        // number falls back to silent, so mode 7 is shown as silent. onSharedPreferenceChanged
        // does the reverse mapping.
        switch (watchMode) {
            case 0: {
                valWatch = getString(R.string.settings_watch_import_none_key);
            }break;
            case 1: {
                valWatch = getString(R.string.settings_watch_import_silent_key);
            }break;
            case 2: {
                valWatch = getString(R.string.settings_watch_import_show_key);
            }break;
            default: {
                valWatch = getString(R.string.settings_watch_import_silent_key);
            }
        }
        editor.putString(keyWatchImport, valWatch);
        editor.putBoolean(getResources().getString(R.string.settings_key_encrypt_data), encryptData);

        editor.putBoolean(getResources().getString(R.string.settings_group_passes), groupPasses);

        // The synchronous commit puts the values in place before the listener is registered and
        // the XML is inflated. Because of this order, these mirroring writes do not trigger
        // onSharedPreferenceChanged.
        editor.commit();
		
		// Load the preferences from an XML resource
		preferences.registerOnSharedPreferenceChangeListener(this);
		addPreferencesFromResource(R.xml.preferences);
		
		// remove all push related UI items from activity if push registration is not supported
		final PreferenceScreen screen = getPreferenceScreen();
		final Preference cb = screen.findPreference(keyPushEnabled);
		cb.setDefaultValue(pushEnabled);
		// Without push support, the push checkbox is removed from its category. Its stored value
		// stays in the preferences.
		if (!pushSupported)
		{
			final String keyCategoryTitle = getResources().getString(R.string.settings_title_cat);
			final PreferenceCategory categoryTitle = (PreferenceCategory)screen.findPreference(keyCategoryTitle);
			categoryTitle.removePreference(cb);
		}
		// remove all ibeacons UI items from activity if Bluetooth LE is not supported
		final Preference preferenceIbeacons = screen.findPreference(getResources().getString(R.string.settings_key_ibeacons));
		// Without Bluetooth LE, only the beacon toggle is removed. The beacon-locations toggle
		// stays on screen.
		if(!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)){
			final String keyCategoryTitle = getResources().getString(R.string.settings_title_notifications_key);
			final PreferenceCategory category = (PreferenceCategory)screen.findPreference(keyCategoryTitle);
			category.removePreference(preferenceIbeacons);
        }

        encryptCheckbox = (CheckBoxPreference)findPreference(getString(R.string.settings_key_encrypt_data));

        driveBackup = DriveBackupService.getInstance();
		// Makes this activity the Drive service's callback, so its link, error, cancel and Play
		// Services results come back to the methods below.
		driveBackup.callback = this;

        localBackupSource = LocalBackupSource.getInstance();
		backupManager = BackupManager.getInstance();
		
		// The "None" label is localized, but its stored value is always the literal "None", which
		// isBackupNone and the backup callbacks rely on.
		if (ProductFlags.isDriveBackupSupported())
		{
			backupEntries = new String[] { this.localBackupSource.getName(), "Google Drive", getString(R.string.backup_none) };
			backupEntryValues = new String[] { this.localBackupSource.getName(), "Google Drive", "None" };
		}
		else
		{
            backupEntries = new String[] { this.localBackupSource.getName(), getString(R.string.backup_none) };
            backupEntryValues = new String[] { this.localBackupSource.getName(), "None" };
		}
		
		backupPreference = (ListPreference)screen.findPreference(getResources().getString(R.string.settings_key_backup));
		backupPreference.setEntries(backupEntries);
		backupPreference.setEntryValues(backupEntryValues);
        backupChoice = AppSettings.getInstance().getBackupChoice();
        backupPreference.setValue(backupChoice);
		// The listener gets this activity, so it can reach the backup fields and methods here.
		backupPreference.setOnPreferenceChangeListener(new BackupChoiceListener(this));

        int deviceScanMode = AppSettings.getInstance().getDeviceScanMode();
        ListPreference deviceScanPreference = (ListPreference)screen.findPreference(getResources().getString(R.string.settings_key_device_scan));
        // Drops the "nothing" label by comparing each entry with that label; only the entries
        // change, not the entry values. For example, [Nothing, Downloads, All] becomes [Downloads,
        // All]. If no label matches, the loop stops once the shorter array is full, and the last
        // entry is left out.
        if (!ProductFlags.isNothingScanSupported()) {
            CharSequence[] existignEntries = deviceScanPreference.getEntries();
            CharSequence[] neededEntries = new CharSequence[existignEntries.length - 1];
            for (int i = 0, k = 0; i < existignEntries.length; i++) {
                if (!existignEntries[i].equals(getResources().getString(R.string.settings_device_scan_option_nothing))) {
                    neededEntries[k++] = existignEntries[i];
                }
                if (k == neededEntries.length) {
                    break;
                }
            }
            deviceScanPreference.setEntries(neededEntries);
        }
        // Maps the scan mode to a value: 1 is downloads, 2 is all, 0 is nothing. When "nothing" is
        // unsupported, mode 0 is turned into downloads and saved as 1. Other numbers leave the
        // list value untouched.
        switch (deviceScanMode) {
            case 1: {
                deviceScanPreference.setValue(getString(R.string.settings_device_scan_value_downloads));
            }break;
            case 2: {
                deviceScanPreference.setValue(getString(R.string.settings_device_scan_value_all));
            }break;
            case 0: {
                if (ProductFlags.isNothingScanSupported()) {
                    deviceScanPreference.setValue(getString(R.string.settings_device_scan_value_nothing));
                } else {
                    deviceScanPreference.setValue(getString(R.string.settings_device_scan_value_downloads));
                    AppSettings.getInstance().setDeviceScanMode(1);
                }
            }break;
        }
		
		// Runs last so the summaries reflect the values set above.
		updateSummaries();
	}

	/**
	 * Rebuilds the summaries of the four list preferences. It runs after creation and after every
	 * preference change.
	 */
	private void updateSummaries()
	{
		setSummaryFor(R.string.settings_key_list_type, R.string.settings_list_type_desc);
        setSummaryFor(R.string.settings_key_backup, R.string.settings_backup_desc);
        setSummaryFor(R.string.settings_key_device_scan, R.string.settings_device_scan_desc);
        setSummaryFor(R.string.settings_watch_import_key, R.string.settings_watch_import_desc);
	}
	
	/**
	 * Builds the summary as the description, a CRLF, and then the current value in the
	 * settings_current_value format. It returns early if the key, the screen or the preference is
	 * missing. A setting id the switch does not know leaves the current value empty.
	 */
	private void setSummaryFor(int settingResourceId, int summaryResourceId)
	{
		String key = getResources().getString(settingResourceId);
		if (key == null) return;
		
		PreferenceScreen screen = getPreferenceScreen();
		if (screen == null) return;
		
		Preference preference = screen.findPreference(key);
		if (preference == null) return;
		
		String summary = this.getString(summaryResourceId);
		summary += "\r\n";
		String current = "";
		switch (settingResourceId)
		{
			case R.string.settings_key_list_type:
				final String defaultVal = getString(R.string.settings_list_type_options_values_image);
				// Any value other than the image value is shown as the text layout.
				final String value = preferences.getString(getString(R.string.settings_key_list_type), defaultVal);
				if (value.equals(defaultVal))
				{
					current = getString(R.string.settings_list_type_image);
				}
				else
				{
					current = getString(R.string.settings_list_type_text);
				}
				break;
				
			case R.string.settings_key_backup:
				// Shows the raw stored value, so no backup appears as "None" rather than the
				// localized label.
				current = this.backupChoice;
				break;

            case R.string.settings_key_device_scan:
                // The empty default, or any unknown value, leaves the current value blank.
                String scanMode = preferences.getString(getString(R.string.settings_key_device_scan), "");
                if (scanMode.equals(getString(R.string.settings_device_scan_value_downloads)))
                    current = getString(R.string.settings_device_scan_option_downloads);
                else if (scanMode.equals(getString(R.string.settings_device_scan_value_all)))
                    current = getString(R.string.settings_device_scan_option_all);
                else if (scanMode.equals(getString(R.string.settings_device_scan_value_nothing)))
                    current = getString(R.string.settings_device_scan_option_nothing);
                break;
            case R.string.settings_watch_import_key:
                // Reads AppSettings rather than the preferences. This is correct after a change
                // only because onSharedPreferenceChanged updates AppSettings before calling
                // updateSummaries.
                int wearImportMode = AppSettings.getInstance().getWatchImportMode();
                if (wearImportMode == 0)
                    current = getString(R.string.settings_watch_import_none_label);
                else if (wearImportMode == 1)
                    current = getString(R.string.settings_watch_import_silent_label);
                else if (wearImportMode == 2)
                    current = getString(R.string.settings_watch_import_show_label);
                break;
		}

        summary += getString(R.string.settings_current_value, current);
		preference.setSummary(summary);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with the registration in onCreate.
		preferences.unregisterOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();

        // Pairs with stopTracking and activityStopped in onStop.
        DebugLog.startTracking(this);
        DebugLog.dispatch();
        RavApplication.activityStarted();
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();

        DebugLog.stopTracking(this);
        RavApplication.activityStopped();
	}
	
	/**
	 * By the time this runs, a checkbox has already saved its new state, so each branch reads the
	 * new value from preferences and pushes it into AppSettings or a service. It then defers to
	 * the superclass, except for one early return.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference)
	{
		boolean res = false;
		
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String keyPushEnabled = getResources().getString(R.string.settings_key_push_enabled);
		final String keyShowNearestPass = getResources().getString(R.string.settings_key_show_nearest_pass);
		final String keyVibrateNearestPass = getResources().getString(R.string.settings_key_vibrate_nearest_pass);
		final String keyBeaconsEnabled = getResources().getString(R.string.settings_key_ibeacons);
		final String keyLocationsEnabled = getResources().getString(R.string.settings_key_ibeaconlocations);
        final String keyEncryptionEnabled = getResources().getString(R.string.settings_key_encrypt_data);
        final String keyGroupPasses = getResources().getString(R.string.settings_group_passes);

		// A compareTo result of 0 means the key strings are equal.
		if (preference.getKey().compareTo(keyPushEnabled) == 0)
		{
			final boolean enable = preferences.getBoolean(keyPushEnabled, false);

			PushRegistration.setPushEnabled(enable);
		}
		else if (preference.getKey().compareTo(keyShowNearestPass) == 0)
		{
			final boolean show = preferences.getBoolean(keyShowNearestPass, true);
			
			AppSettings.getInstance().setShowNearestPass(show);
			// Vibrate stays usable while showing is on, or while the service is still running.
			getPreferenceScreen().findPreference(getResources().getString(R.string.settings_key_vibrate_nearest_pass)).setEnabled(show || NearestPassService.isRunning());
			
			if(show){
				NearestPassService.setRunning(true);
			} else {
				NearestPassService.setRunning(false);
			}
		}
		else if (preference.getKey().compareTo(keyVibrateNearestPass) == 0)
		{
			final boolean vibrate = preferences.getBoolean(keyVibrateNearestPass, true);
			
			AppSettings.getInstance().setVibrateNearestPass(vibrate);
		}
		else if (preference.getKey().compareTo(keyBeaconsEnabled) == 0)
		{
			final boolean beaconsEnabled = preferences.getBoolean(keyBeaconsEnabled, true);
			
			if(beaconsEnabled){
				boolean bluetoothAvailable = false;
				// getDefaultAdapter gives null on devices without Bluetooth. The resulting
				// exception is caught, and bluetoothAvailable stays false.
				try{
					BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
					
					bluetoothAvailable = bluetoothAdapter.isEnabled();
				} catch( Exception e ){
					DebugLog.logException("SettingsActivity", e);
				}
				
				// Asks the user to turn Bluetooth on with request code 345, which onActivityResult
				// skips. Beacons are enabled whatever the user answers, and the early return skips
				// the superclass call and returns false.
				if(!bluetoothAvailable){
					startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE) , 345);
					AppSettings.getInstance().setIbeaconsEnabled(true);
					BeaconService.enable();
					return res;
				} else {
					AppSettings.getInstance().setIbeaconsEnabled(true);
					BeaconService.enable();
				}
			} else {
				BeaconService.disable();
				AppSettings.getInstance().setIbeaconsEnabled(false);
			}
		}
		else if (preference.getKey().compareTo(keyLocationsEnabled) == 0)
		{
			final boolean locationsEnabled = preferences.getBoolean(keyLocationsEnabled, true);
			
			AppSettings.getInstance().setIbeaconLocations(locationsEnabled);
			// The refresh runs on its own thread, off the UI thread.
			new Thread(new LocationRefresher(this)).start();
			
			if (ProductFlags.isWidgetSupported())
			{
				WidgetUpdater.getInstance().refresh();
			}
		}
        else if (preference.getKey().compareTo(keyEncryptionEnabled) == 0) {
            boolean enable = preferences.getBoolean(keyEncryptionEnabled, false);

            // Enabling only shows a confirm dialog that cannot be cancelled; the checkbox is
            // already checked. Disabling turns encryption off in AppSettings at once, opens the
            // progress dialog in decrypt mode, and starts EncryptionService with extra 2.
            // startEncryption uses extra 1.
            if (enable) {
                encryptWarningDialog = new AlertDialog.Builder(this)
                        .setCancelable(false)
                        .setTitle(R.string.settings_encrypt_data_title)
                        .setMessage(R.string.encryption_warning)
                        .setPositiveButton(R.string.option_yes, new EncryptYesListener(this))
                        .setNegativeButton(R.string.option_no, new EncryptNoListener(this)).create();

                encryptWarningDialog.show();
            }
            else {
                AppSettings.getInstance().setEncryptData(false);
                // Resets the bar to 0, because the dialog may be reused from an earlier run.
                showProgressDialog(false);
                ((ProgressBar)progressDialog.findViewById(R.id.progress_bar)).setProgress(0);
                Intent intent = new Intent(RavApplication.getAppContext(), EncryptionService.class);
                intent.putExtra("encryption", 2);
                RavApplication.getAppContext().startService(intent);
            }
        }
        else if (preference.getKey().compareTo(keyGroupPasses) == 0) {
            boolean groupPasses = preferences.getBoolean(keyGroupPasses, false);
            AppSettings.getInstance().setGroupPasses(groupPasses);
        }

		res = super.onPreferenceTreeClick(preferenceScreen, preference);
		
		return res;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();

        // Registers before checking isEncrypting, so a run already in progress keeps the checkbox
        // disabled and cannot be started twice.
        encryptionMonitor.register(this);
        if (encryptionMonitor.isEncrypting() && encryptCheckbox != null) encryptCheckbox.setEnabled(false);
		
		// Unlike the click handler, this check uses service availability rather than the show
		// setting.
		getPreferenceScreen().findPreference(getResources().getString(R.string.settings_key_vibrate_nearest_pass)).setEnabled(NearestPassService.isAvailable() || NearestPassService.isRunning());
		
		new ResumeChecker(this).check();
		
		((PassWalletApplication)getApplication()).setActivity(this);
	}

	/**
	 * Compares the stored value, not the localized label.
	 */
	public final boolean isBackupNone()
	{
        return (this.backupChoice.equals("None"));
	}
	
	/**
	 * Takes one of two paths. With no backup chosen, or a backup already busy, it needs an active
	 * network and then updates all passes, unless an update is already running. Otherwise it marks
	 * a sync as pending and syncs the first registered backup: the local source directly, or Drive
	 * through sign-in. Only the first path checks connectivity.
	 */
	@SuppressWarnings("deprecation")
	final void startSync()
	{
		final ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean connectionExists = false;
		
		if(connectivityManager != null){
			final NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
			if(activeNetwork != null){
				if(activeNetwork.isConnected()){
					connectionExists = true;
				}
			}
		}
		
		if(isBackupNone() || backupManager.isBusy() ){
			if(!connectionExists){
				PassActivityBase.showMessage(this, R.string.err_no_network, 0);
			} else {
				if(PassManager.getInstance().isUpdating()){
					PassActivityBase.showMessage(this, R.string.sync_already_running, 0);
				} else {
					PassManager.getInstance().updateAllPasses();
					
					// Records the time only if the update actually started.
					if(PassManager.getInstance().isUpdating()){
						saveLastUpdateTime();
					}				
				}
			}
		} else {
			this.syncPending = true;

            // Expects backupManager to hold at least one backup.
            if (backupManager.getBackup(0).getName().equals(LocalBackupSource.getInstance().getName())) {
                localBackupSource.sync();
            }
            else {
                String backupName = backupManager.getBackup(0).getName();
                DriveBackupService.getInstance();
                if (backupName.equals("Google Drive")) {
                    this.driveBackup.signIn();
                }
			}
		}
	}
	
	/**
	 * Stores the current epoch time in milliseconds in a separate private preferences file, under
	 * the given file name and key.
	 */
	final void saveLastUpdateTime()
	{
		final SharedPreferences pref = this.getSharedPreferences("sp swipey pass activity", Context.MODE_PRIVATE );
		final SharedPreferences.Editor editor = pref.edit();
		
		final long currentTime = (new Date()).getTime();
		
		editor.putLong("sp last update", currentTime);
		editor.commit();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// Code 345 is the Bluetooth enable request. Every other result, including the Play
		// Services code 7247, is passed to the Drive service.
		if(requestCode != 345){
			DriveBackupService.getInstance().handleActivityResult(requestCode, resultCode, data);
		}			
	}

	/**
	 * Turns list values back into AppSettings integers: list type 0 for image and 1 for text, scan
	 * mode 1, 2 or 0, watch import 0, 1 or 2. An unknown value leaves the mode unchanged. The
	 * device scan and watch import keys are expected to be present, since their default is null.
	 * Summaries are rebuilt for any key, including checkbox keys.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key)
	{
		final Resources resources = getResources();
		
		if (resources.getString(R.string.settings_key_list_type).equals(key))
		{
			final String defaultVal = getString(R.string.settings_list_type_options_values_image);
			String value = preferences.getString(key, defaultVal);

			final boolean set = value.equals(defaultVal);
			
			AppSettings.getInstance().setListType(set ? 0 : 1);
		} else if (resources.getString(R.string.settings_key_device_scan).equals(key)) {
            String value = preferences.getString(key, null);
            if (value.equals(resources.getString(R.string.settings_device_scan_value_downloads))) {
                AppSettings.getInstance().setDeviceScanMode(1);
            } else if (value.equals(resources.getString(R.string.settings_device_scan_value_all))) {
                AppSettings.getInstance().setDeviceScanMode(2);
            } else if (value.equals(resources.getString(R.string.settings_device_scan_value_nothing))) {
                AppSettings.getInstance().setDeviceScanMode(0);
            }
        } else if (resources.getString(R.string.settings_watch_import_key).equals(key)) {
            String value = preferences.getString(key, null);
            if (value.equals(resources.getString(R.string.settings_watch_import_none_key))) {
                AppSettings.getInstance().setWatchImportMode(0);
            } else if (value.equals(resources.getString(R.string.settings_watch_import_silent_key))) {
                AppSettings.getInstance().setWatchImportMode(1);
            } else if (value.equals(resources.getString(R.string.settings_watch_import_show_key))) {
                AppSettings.getInstance().setWatchImportMode(2);
            }
        }
        updateSummaries();
	}

	/**
	 * Saves Drive as the choice and attaches it to the backup manager. If a sign-in was pending,
	 * startSync now takes the backup path because the choice is no longer "None".
	 */
	@Override
	public final void onBackupLinked()
	{
        this.backupChoice = "Google Drive";
        backupPreference.setValue(backupChoice);
        AppSettings.getInstance().setBackupChoice(backupChoice);
		
		backupManager.attachDrive(this.driveBackup);
		
		if(this.driveSignInPending){
			this.startSync();
		}
		
		this.driveSignInPending = false;
	}

	/**
	 * Falls back to no backup and shows the message. If a sync was pending, it cancels the pass
	 * update and still records the time if an update is running.
	 */
	@Override
	public final void onBackupError(String message)
	{
        this.backupChoice = "None";
        AppSettings.getInstance().setBackupChoice(backupChoice);
        backupPreference.setValue(backupChoice);
		PassActivityBase.showMessage(this, message, 0);
		
		if(this.syncPending){
			PassManager.getInstance().cancelUpdate(true);
			if(PassManager.getInstance().isUpdating()){
				saveLastUpdateTime();
			}
			this.syncPending = false;
		}
		
		this.driveSignInPending = false;
	}

	@Override
	public final void onBackupCancelled()
	{
		this.driveSignInPending = false;
		this.syncPending = false;
		
		backupPreference.setValue(this.backupChoice);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public final void onPlayServicesError(int connectionResult, int requestCode)
	{
		// Uses request code 7247, so the result reaches onActivityResult and is forwarded to the
		// Drive service.
		GooglePlayServicesUtil.getErrorDialog(connectionResult, this, 7247).show();
	}

	@Override
	public final void launchIntent(Intent intent, int requestCode)
	{
		// Every launch uses the fixed code 7247, so its result goes to the Drive branch of
		// onActivityResult.
		startActivityForResult(intent, 7247);
	}

	@Override
	public void onPause() {
		super.onPause();

        // The dialog is dropped here, and showProgressDialog builds a new one the next time it is
        // needed.
        if (progressDialog != null) {
            progressDialog.cancel();
            progressDialog = null;
        }
        encryptionMonitor.unregister(this);
        // A confirm dialog still open on pause counts as a "no". Unchecking the box saves false,
        // so encryption stays off.
        if (encryptWarningDialog != null && encryptWarningDialog.isShowing()) {
            encryptWarningDialog.dismiss();
            encryptWarningDialog = null;
            encryptCheckbox.setChecked(false);
        }
	}

    public final void startEncryption() {
        // Shows the dialog in encrypt mode and resets the bar to 0, then starts EncryptionService
        // with extra 1.
        showProgressDialog(true);
        ((ProgressBar)progressDialog.findViewById(R.id.progress_bar)).setProgress(0);
        Intent intent = new Intent(RavApplication.getAppContext(), EncryptionService.class);
        intent.putExtra("encryption", 1);
        RavApplication.getAppContext().startService(intent);
    }

    /**
     * Show the progress Dialog
     * @param mode is <b>true</b> for encryption and <b>false</b> for decryption
     */
    public final Dialog showProgressDialog(boolean mode) {
        // Builds a dialog that cannot be cancelled once and reuses it until onPause clears it.
        // Each call only updates the message for the mode, and the dialog is returned.
        if (progressDialog == null) {
            LayoutInflater inflater =
                    (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View messageScrollView = inflater.inflate(R.layout.dialog_progress, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(messageScrollView);
            builder.setCancelable(false);

            progressDialog = builder.create();
            progressDialog.show();
        }

        ((TextView)progressDialog.findViewById(R.id.progress_message)).setText(getString(mode ? R.string.encrypting_data : R.string.decrypting_data));

        return progressDialog;
    }

    @Override
    public final void onProgressUpdate(int progress) {
        // Dropped until a session has started or resumed; otherwise the update is handed to
        // UiThread for the dialog.
        if (resumed) {
            UiThread.post(new ProgressUpdater(this, progress));
        }
    }

    @Override
    public final void onEncryptionDone() {
        // Posted even before a session has started, unlike the progress and step updates.
        UiThread.post(new EncryptionDoneNotifier(this));
    }

    @Override
    public final void onStepChanged(int step) {
        if (resumed) {
            UiThread.post(new StepUpdater(this, step));
        }
    }

    @Override
    public final void onDecryptionDone() {
        UiThread.post(new DecryptionDoneNotifier(this));
    }

    @Override
    public final void onSessionStarted() {
        resumed = true;
    }

    @Override
    public final void onSessionResumed() {
        resumed = true;
    }
}
