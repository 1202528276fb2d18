/*
 * Opens social profiles, store listings and other apps through intents, and works out which store
 * installed the running app. Every opening path goes through startViewUri, which tries a
 * scheme-specific URI and falls back to a web URI when starting the first activity throws. Store
 * detection stores its answer in installingStore, resolved lazily from the package manager's
 * installer name unless setInstallingStore has set it first. hasInstalledPackage keeps the
 * installed package list from its first call, so packages installed later are not seen. Both read
 * the global context from AppContext, so that context must be set before either runs.
 */
package uk.co.obvetia.ravlib.platform.thirdpartywrappers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import features.AppFeatures;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

import java.util.List;

public final class RavAppLauncher {
	public static enum AppStore {
		Unknown,
		GooglePlay,
		AmazonMarket
	};
	
	/**
	 * Null means not yet resolved; once getInstallingAppStore fills it, later calls reuse it until
	 * setInstallingStore replaces it, and setting null makes the next call resolve again.
	 */
	private static AppStore installingStore = null;
	/**
	 * Loaded on the first hasInstalledPackage call and never reloaded afterwards.
	 */
	private static List<PackageInfo> installedPackages = null;
	
	// Tries the app-specific URI first and falls back to the web URI
	private static void startViewUri(Context context, String appUri, String altUri) {
		// The catch takes any exception, such as no activity handling the scheme; if the fallback
		// start also throws, that exception reaches the caller.
		try {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
		} catch (Exception ex) {
			context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(altUri)));
		}
	}
	
	public static void openTwitterProfile(String twitterId, Activity activity) {
		startViewUri(activity, "twitter://user?user_id=" + twitterId, "https://m.twitter.com/?userid=" + twitterId);
	}

	public static void openFacebookProfile(String fbId, Activity activity) {
		startViewUri(activity, "fb://profile/" + fbId, "http://www.facebook.com/" + fbId);
	}
	
	public static void launchApp(Context cx, String packageName, Bundle extra) {
		PackageManager pm = cx.getPackageManager();
		try {
			// The package manager returns null when the package is not installed or has no launch
			// activity; throwing here sends that case into the same catch, so the call just prints
			// a stack trace and starts nothing.
			Intent it = pm.getLaunchIntentForPackage(packageName);
			if (it == null) {
				throw new PackageManager.NameNotFoundException();
			}
			it.addCategory(Intent.CATEGORY_LAUNCHER);
			// Extras are optional; a null bundle launches the app with none.
			if (extra != null) {
				it.putExtras(extra);
			}
			cx.startActivity(it);
			
		}
		catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public static void openOwnStoreListing(Activity activity) {
		openStoreListing(activity, activity.getPackageName());
	}
	
	public static void openStoreListing(Activity activity, String packageName) {
		startViewUri(activity, "market://details?id=" + packageName, "https://play.google.com/store/apps/details?id=" + packageName);
	}
	
	public static void openAmazonListing(Activity activity) {
		String packageName = activity.getPackageName();
		startViewUri(activity, "amzn://apps/android?p=" + packageName, "http://www.amazon.com/gp/mas/dl/android?p=" + packageName);
	}
	
	public static boolean isGooglePlayInstalled() {
		// True when either of the two package names is installed and the device is at API level
		// Froyo or higher.
		return hasInstalledPackage(new String[] { "com.google.market", "com.android.vending" }) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}
	
	public static boolean isAmazonInstalled() {
		return hasInstalledPackage(new String[] { "com.amazon.venezia" });
	}
	
	public static boolean isSamsungInstalled() {
		return hasInstalledPackage(new String[] { "com.sec.android.app.samsungapps" });
	}

	/**
	 * Unknown has no case, so it returns the empty string; a null store makes the enum switch
	 * throw NullPointerException.
	 */
	public static String packageNameFor(AppStore store) {
		String result = "";
		switch (store) {
		case GooglePlay:
			result = "com.android.vending";
			break;
		case AmazonMarket:
			result = "com.amazon.venezia";
			break;
		}
			
		return result;
	}
	
	public static void setInstallingStore(AppStore store) {
		installingStore = store;
	}
	
	/**
	 * Example: with the Play store package recorded as installer, the first call caches GooglePlay
	 * and later calls skip the lookup. When spoofStoreInDebug is set and the result is Unknown,
	 * GooglePlay is written back into installingStore, so the spoofed value also holds for later
	 * calls.
	 */
	public static AppStore getInstallingAppStore() {
		if (installingStore == null) {
			installingStore = resolveAppStore(AppContext.getContext(), AppContext.getContext().getPackageName());
			DebugLog.log("RavAppLauncher", "getInstallingAppStore " + installingStore);
		}
		if (AppFeatures.spoofStoreInDebug && installingStore == AppStore.Unknown) {
			installingStore = AppStore.GooglePlay;
			DebugLog.log("RavAppLauncher", "getInstallingAppStore debug spoofing store " + installingStore);
		}
		return installingStore;
	}
	
	private static AppStore resolveAppStore(Context context, String packageName) {
		AppStore retVal = AppStore.Unknown;

		PackageManager pm = context.getPackageManager();
		// Stays the empty string if the lookup throws, which falls through to the final else, logs
		// it and returns Unknown.
		String installer = "";
		try {
			installer = pm.getInstallerPackageName(packageName);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			DebugLog.logException("getInstallingAppStore: " + packageName, ex, "RavAppLauncher");
		}

		// The package manager returns null when it has no installer recorded for the package.
		if (installer == null) {
			retVal = AppStore.Unknown;
		}

		else if (installer.equals("com.android.vending") || installer.equals("com.google.market")) {
			retVal = AppStore.GooglePlay;
		}

		else if (installer.equals("com.amazon.venezia")) {
			retVal = AppStore.AmazonMarket;
		}

		else {
			DebugLog.log("RavAppLauncher", "Unknown market: " + installer); 
		}

		return retVal;
	}
	
	/**
	 * Returns true when any installed package's name equals any of the given names.
	 */
	private static boolean hasInstalledPackage(String[] packageNames) {
		if (installedPackages == null) {
			installedPackages = AppContext.getContext().getPackageManager().getInstalledPackages(0);
		}
		
		boolean hasIt = false;
		for (PackageInfo pi : installedPackages) {
			for (String name : packageNames) {
				if (pi.packageName.equals(name)) {
					hasIt = true;
					break;
				}
			}
		}

		return hasIt;
	}
}
