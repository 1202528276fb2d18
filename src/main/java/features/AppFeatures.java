/*
 * Process-wide feature flags and configuration, held in static fields that are set through setters
 * and read through getters. The fields are plain statics with no synchronization, so values
 * written on one thread are not guaranteed to be seen on another. The two public flags can also be
 * changed directly by any code.
 */
package features;

public final class AppFeatures {
    public static boolean prettyPrintJson = false;
    public static boolean spoofStoreInDebug = false;

    private static String appKey = "";
    private static int platform;
    private static boolean playServicesAvailable;
    private static boolean googleDriveSupported;
    private static boolean encryptionDefault;
    private static String adUnitId;
    private static String facebookUrl;
    private static String twitterUrl;
    private static String customUrl;
    private static boolean testMode;
    private static boolean ratingEnabled;

    /**
     * Not instantiable, since all state is static.
     */
    private AppFeatures() {
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setPlatform(int value) {
        platform = value;
    }

    public static boolean isPlayServicesAvailable() {
        return playServicesAvailable;
    }

    public static void setPlayServicesAvailable(boolean value) {
        playServicesAvailable = value;
    }

    /**
     * Geofencing follows Play services availability; it has no flag of its own.
     */
    public static boolean isGeofencingEnabled() {
        return playServicesAvailable;
    }

    public static boolean isGoogleDriveSupported() {
        return googleDriveSupported;
    }

    public static void setGoogleDriveSupported(boolean value) {
        googleDriveSupported = value;
    }

    public static boolean isEncryptionDefault() {
        return encryptionDefault;
    }

    public static void setAdUnitId(String value) {
        adUnitId = value;
    }

    public static void setFacebookUrl(String value) {
        facebookUrl = value;
    }

    public static void setTwitterUrl(String value) {
        twitterUrl = value;
    }

    public static void setCustomUrl(String value) {
        customUrl = value;
    }

    public static void setTestMode(boolean value) {
        testMode = value;
    }

    public static void setRatingEnabled(boolean value) {
        ratingEnabled = value;
    }
}
