/*
 * Typed accessors over a settings store, one key per preference, where each getter supplies the
 * default used when the key is absent. getInstance creates one shared instance on first call. Most
 * setters write straight through. A few guard their input (list order range, privacy URL, first
 * pass time), and others delete the key for a sentinel value so that reading the absent key back
 * gives the same sentinel. Indexed keys are built by appending an index or a user name to a fixed
 * prefix.
 */
package com.garvarix.passwallet.common;

import app.canvas.SettingsStore;
import features.AppFeatures;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.sdk.SdkPass;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class Settings extends SettingsStore {
    public static Settings instance = null;

    /**
     * Created lazily on the first call and reused afterwards, so all callers share one instance.
     */
    public static Settings getInstance() {
        if (instance == null)
            instance = new Settings();
        return instance;
    }

    public int getAppTheme() {
        // An unset theme reads as 12, and setAppTheme stores any int without checks.
        return getInt("AppTheme", 12);
    }

    public void setAppTheme(int v) {
        putInt("AppTheme", v);
    }

    public boolean isImportGmail() {
        return getBoolean("ImportGmail", false);
    }

    public void setImportGmail(boolean v) {
        putBoolean("ImportGmail", v);
    }

    public long getLastImportGmailTime(String userName) {
        // Keyed per user by string concatenation, so each account keeps its own time; a null
        // userName gives the key suffix "null".
        return getLong("LastImportGmailTime" + userName, 0);
    }

    public void setLastImportGmailTime(long v, String userName) {
        putLong("LastImportGmailTime" + userName, v);
    }

    public boolean isFirstRun() {
        // Defaults to true, so an unset key reads as a first run until false is stored.
        return getBoolean("FirstRun", true);
    }

    public void setFirstRun(boolean v) {
        putBoolean("FirstRun", v);
    }

    public boolean isGmailEnabled() {
        // This toggle and the next two default to true when unset.
        return getBoolean("GmailEnabled", true);
    }

    public void setGmailEnabled(boolean v) {
        putBoolean("GmailEnabled", v);
    }

    public boolean isAirhelpEnabled() {
        return getBoolean("AirhelpEnabled", true);
    }

    public void setAirhelpEnabled(boolean v) {
        putBoolean("AirhelpEnabled", v);
    }

    public boolean isPushEnabled() {
        return getBoolean("PushEnabled", true);
    }

    public void setPushEnabled(boolean v) {
        putBoolean("PushEnabled", v);
    }

    /**
     * Stored under "PushRegistered2", the same key isPushRegistered reads, so the two must change
     * together.
     */
    public void setPushRegistered(boolean v) {
        putBoolean("PushRegistered2", v);
    }

    public boolean isPushRegistered() {
        return getBoolean("PushRegistered2", false);
    }

    // push setup (device registration) must run again
    public void resetSetupState() {
        setPushRegistered(false);
    }

    public int getMigrationVersion() {
        return getInt("MigrationVersion", 0);
    }

    public void setMigrationVersion(int v) {
        putInt("MigrationVersion", v);
    }

    public void setPushRegisteredAppVersion(String version) {
        putString("PushRegisteredAppVersion", version);
    }

    public int getScreenWidth() {
        return getInt("ScreenWidth", 0);
    }

    public int getScreenHeight() {
        return getInt("ScreenHeight", 0);
    }

    public void setScreenSize(int wight, int height) {
        // Width and height are separate keys, and both read as 0 until set.
        putInt("ScreenWidth", wight);
        putInt("ScreenHeight", height);
    }

    public int getListOrder() {
        return getInt("ListOrder", 2);
    }

    public void setListOrder(int v) {
        // Values outside 0 to 5 are ignored silently, leaving the previous order in place; the
        // default when unset is 2.
        if (v >= 0 && v <= 5)
            putInt("ListOrder", v);
    }

    public boolean isGroupPasses() {
        return getBoolean("GroupPasses", true);
    }

    public void setGroupPasses(boolean v) {
        putBoolean("GroupPasses", v);
    }

    public boolean isEncryptData() {
        // The default comes from AppFeatures, so an unset value follows whatever it reports at
        // read time.
        return getBoolean("EncryptData", AppFeatures.isEncryptionDefault());
    }

    public void setEncryptData(boolean v) {
        putBoolean("EncryptData", v);
    }

    public boolean isDevOptionsEnabled() {
        return getBoolean("DevOptionsEnabled", false);
    }

    /**
     * A one-way switch, since nothing in this class writes false to this key.
     */
    public void setDevOptionsEnabled() {
        putBoolean("DevOptionsEnabled", true);
    }

    public String getNotificationsUrl() {
        // This address and the two service addresses below fall back to a built-in default until a
        // setter stores another.
        return getString("NotificationsUrl", "https://push.service.example/");
    }

    public void setNotificationsUrl(String v) {
        putString("NotificationsUrl", v);
    }

    public String getApiUrl() {
        return getString("ApiUrl", "https://api.service.example/");
    }

    public void setApiUrl(String v) {
        putString("ApiUrl", v);
    }

    public String getPrivacyUrl() {
        return getString("PrivacyUrl", "http://service.example");
    }

    public void setPrivacyUrl(String v) {
        // Null or empty values are ignored, so the stored or default address stays.
        if (v != null && !v.isEmpty())
            putString("PrivacyUrl", v);
    }

    public String getSupportEmail() {
        return getString("SupportEmail", "support@helpdesk.example");
    }

    public void setSupportEmail(String v) {
        putString("SupportEmail", v);
    }

    public boolean isHelpShown() {
        return getBoolean("HelpShown", false);
    }

    public void setHelpShown(boolean v) {
        putBoolean("HelpShown", v);
    }

    public void setArchiveType(int v) {
        putInt("ArchiveType", v);
    }

    public int getArchiveType() {
        // Unset archive and live types both read as the Undefined pass type's value.
        return getInt("ArchiveType", SdkPass.PassType.Undefined.getValue());
    }

    public void setLiveType(int v) {
        putInt("LiveType", v);
    }

    public int getLiveType() {
        return getInt("LiveType", SdkPass.PassType.Undefined.getValue());
    }

    public String getBackup() {
        // An unset backup reads as the string None, not null.
        return getString("Backup", "None");
    }

    public void setBackup(String v) {
        putString("Backup", v);
    }

    public String getDeviceToken() {
        return getString("DeviceToken", "");
    }

    public void setDeviceToken(String s) {
        putString("DeviceToken", s);
    }

    public String getDeviceLibraryId() {
        return getString("DeviceLibraryId", "");
    }

    public void setDeviceLibraryId(String s) {
        putString("DeviceLibraryId", s);
    }

    public boolean isCompletePartners() {
        // Both partner flags default to true when unset.
        return getBoolean("completePartners", true);
    }

    public void setCompletePartners(boolean v) {
        putBoolean("completePartners", v);
    }

    public boolean isPartnersEnabled() {
        return getBoolean("PartnersEnabled", true);
    }

    public void setPartnersEnabled(boolean v) {
        putBoolean("PartnersEnabled", v);
    }

    public boolean isShowNearestPass() {
        return getBoolean("ShowNearestPass", false);
    }

    public void setShowNearestPass(boolean v) {
        putBoolean("ShowNearestPass", v);
    }

    public boolean isVibrateNearestPass() {
        return getBoolean("VibrateNearestPass", false);
    }

    public void setToken(String v) {
        putString("token", v);
    }

    public String getToken() {
        return getString("token", "");
    }

    public void setVibrateNearestPass(boolean v) {
        putBoolean("VibrateNearestPass", v);
    }

    public boolean isIBeacons() {
        return getBoolean("iBeacons", false);
    }

    public void setIBeacons(boolean v) {
        putBoolean("iBeacons", v);
    }

    public boolean isIBeaconLocations() {
        return getBoolean("iBeaconLocations", false);
    }

    public void setIBeaconLocations(boolean v) {
        putBoolean("iBeaconLocations", v);
    }

    public void setPassDeviceScan(int v) {
        putInt("PassDeviceScan", v);
    }

    public int getPassDeviceScan() {
        return getInt("PassDeviceScan", 0);
    }

    public void setPassDeviceScanIgnoreList(RavArrayList list) {
        putList("PassDeviceScanIgnoreList", list);
    }

    public RavArrayListSerializable getPassDeviceScanIgnoreList() {
        // Reads the list written by setPassDeviceScanIgnoreList under the same key.
        return getPassList("PassDeviceScanIgnoreList");
    }

    public boolean isAppReviewRequested() {
        return getBoolean("AppReviewRequested", false);
    }

    public void setAppReviewRequested(boolean v) {
        putBoolean("AppReviewRequested", v);
    }

    public void setIndexedUrl(int index, String v) {
        // A null URL removes the indexed key instead of storing it; index 3 uses the key "iu3".
        if (v == null)
            remove("iu" + index);
        else
            putString("iu" + index, v);
    }

    public void setWalletItemValue(int index, int v) {
        // Storing -1 deletes the key, and getWalletItemValue returns -1 for a missing key, so
        // storing -1 and clearing read back the same. Index 4 uses "wi4".
        if (v == -1)
            remove("wi" + index);
        else
            putInt("wi" + index, v);
    }

    public int getWalletItemValue(int index) {
        return getInt("wi" + index, -1);
    }

    public void setFirstPassAddTime(long v) {
        // Only the first non-zero time sticks: while the stored value is 0 a call writes v, and
        // every later call is ignored. A call with 0 leaves the value unset.
        if (getFirstPassAddTime() == 0)
            putLong("FirstPassAddTime", v);
    }

    public long getFirstPassAddTime() {
        return getLong("FirstPassAddTime", 0);
    }

    public boolean isReferrerChecked() {
        return getBoolean("ReferrerChecked", false);
    }

    /**
     * A one-way flag, since only true is ever written here.
     */
    public void setReferrerChecked() {
        putBoolean("ReferrerChecked", true);
    }

    public void setRenderingVersion(int v) {
        putInt("RenderingVersion", v);
    }

    public int getRenderingVersion() {
        return getInt("RenderingVersion", 0);
    }

    public void setSamplePassesLoaded() {
        // No accessor in this class reads this key back.
        putBoolean("Sample_passes_loaded", true);
    }

    public boolean isWasMainTutorialShown() {
        return getBoolean("WasMainTutorialShown", false);
    }

    public void setWasMainTutorialShown(boolean v) {
        putBoolean("WasMainTutorialShown", v);
    }

    public boolean isWasDetailsTutorialShown() {
        return getBoolean("WasDetailsTutorialShown", false);
    }

    public void setWasDetailsTutorialShown(boolean v) {
        putBoolean("WasDetailsTutorialShown", v);
    }

    public boolean isShowEligibilityAlert() {
        return getBoolean("ShowEligibilityAlert", true);
    }

    public void setShowEligibilityAlert(boolean v) {
        putBoolean("ShowEligibilityAlert", v);
    }

    public long getLastSplashDate() {
        return getLong("LastSplashDate", 0);
    }

    public void setLastSplashDate(long v) {
        putLong("LastSplashDate", v);
    }

    public void setCameraPermissionHelp(boolean v) {
        putBoolean("CameraPermissionHelp", v);
    }

    public boolean isCameraPermissionHelp() {
        return getBoolean("CameraPermissionHelp", false);
    }

    public void setStoragePermissionHelp(boolean v) {
        putBoolean("StoragePermissionHelp", v);
    }

    public boolean isStoragePermissionHelp() {
        return getBoolean("StoragePermissionHelp", false);
    }

    public int getTapToOpen() {
        return getInt("TapToOpen", 0);
    }

    public void setTapToOpen(int v) {
        putInt("TapToOpen", v);
    }

    /**
     * Stored by constant name under "storage_migration_state".
     */
    public enum StorageMigration {

        NONE, TO_PUBLIC, TO_PRIVATE;

        public static StorageMigration[] getAll() {
            // Returns a new array on each call, in the same order as values().
            return new StorageMigration[]{NONE, TO_PUBLIC, TO_PRIVATE};
        }

        public static StorageMigration fromName(String v) {
            // Matches the constant name case-insensitively. String.valueOf turns null into "null",
            // which matches no constant, so both null and unknown names return null.
            for (StorageMigration mode : StorageMigration.values())
                if (mode.getName().equalsIgnoreCase(String.valueOf(v)))
                    return mode;
            return null;
        }

        public String getName() {
            return name();
        }
    }

    public StorageMigration getStorageMigration() {
        // A missing or unrecognised stored name falls back to NONE.
        StorageMigration res = StorageMigration.fromName(getString("storage_migration_state", null));
        if (res == null)
            res = StorageMigration.NONE;
        return res;
    }

    public void setStorageMigration(StorageMigration v) {
        // v must not be null, since getName is called on it.
        putString("storage_migration_state", v.getName());
    }
}
