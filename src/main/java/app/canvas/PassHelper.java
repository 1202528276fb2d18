/*
 * A process-wide static registry that holds listener and push hooks, the primary and secondary
 * storage folders and the table of pass sections, and maps pass and transit types to Android
 * resource ids. setStoragePaths should run before getBaseDir is first called. getBaseDir picks the
 * primary folder if it is an existing directory, otherwise the secondary one, and keeps that
 * choice for the rest of the process. Section state lives in three linked statics, the array, an
 * OR of its ids and an id lookup table, which setPassSections rebuilds together.
 */
package app.canvas;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.util.Log;

import app.cache.FileUrls;
import app.text.LocalFile;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import com.garvarix.passwallet.common.PassSection;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.notification.remote.PushSubscription;
import com.garvarix.passwallet.utils.storage.StorageLocator;
import app.listener.PassListener;
import app.listener.PushSettingListener;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;

import uk.co.obvetia.ravlib.platform.porting.RavArrayList;

public class PassHelper {
	public static PassListener passListenerA;
	public static PassListener passListenerB;
	public static PushSettingListener storeListener;
	public static PushSubscription remoteNotifier;

	public static String primaryPath;
	public static String secondaryPath;

	// Main place where data is stored at any point in time
	public static String baseDir;

	/**
	 * Defaults to one section with id 1. This initializer must stay above sectionFlags and
	 * sectionsById, because static initializers run in textual order and both read this array.
	 */
	public static PassSection[] passSections = new PassSection[]{  
        new PassSection(1,"passes","")
	};

	/**
	 * Holds the bitwise OR of all section ids, so ids work as flags only when each is a distinct
	 * power of two. computeSectionFlags writes this field itself.
	 */
	public static int sectionFlags = computeSectionFlags();

	public static boolean debugEnabled = false;

	public static Hashtable<Integer,PassSection> sectionsById = buildSectionMap();

	public static String getTemplatePath() {
		return getBaseDir()+"template/";
	}

	public static boolean isExternalStorageDifferent() {
		return !getExternalDir().equalsIgnoreCase(getInternalDir() );
	}

	public static RavArrayList getStoragePaths() {
		RavArrayList paths = new RavArrayList();
		paths.add(AppContext.getContext().getFilesDir().getAbsolutePath());
		paths.add(getExternalDir());
		return paths;
	}

	public static boolean isStoragePath(String filePath) {
		boolean isSrc = false;
		RavArrayList paths = getStoragePaths();
		for (int i = 0; i < paths.size(); i++) {
			String path = (String) paths.get(i);
			// A path counts only when it starts with the internal or external files dir and
			// contains "zip" nowhere; for example ".../files/a.zip/x" is rejected even though its
			// prefix matches.
			if (filePath.startsWith(path) && !filePath.contains("zip")) {
				isSrc = true;
				break;
			}
		}
		return isSrc;
	}

	public static boolean isValidPassFolder(String pathName) {
		boolean isValid = false;
		if (pathName != null) {
			LocalFile path = new LocalFile(pathName);
			if (path.isDirectory() && path.exists()) {
				isValid = true;
			}
		}
		return isValid;
	}

	public static void createFolder(String pathName){
		LocalFile path = new LocalFile(pathName);
		path.makeDirs();

	}

	public static void setPassListenerA(PassListener passListener) {
		passListenerA = passListener;
	}

	public static void setRemoteNotifier(PushSubscription remoteNotifier) {
		PassHelper.remoteNotifier = remoteNotifier;
	}

	public static void setPassSections(PassSection[] passSections) {
		PassHelper.passSections = passSections;
		PassHelper.sectionsById = buildSectionMap();
		PassHelper.computeSectionFlags();
	}

	public static void setStoragePaths(String primaryPath, String secondaryPath) {
		// Either path may be left unset, since only non-null results get their folder created.
		// getBaseDir caches its first choice, so paths set after that call do not change the base
		// dir.
		PassHelper.primaryPath = FileUrls.addTrailingSlash(primaryPath);
		PassHelper.secondaryPath = FileUrls.addTrailingSlash(secondaryPath);
		if( PassHelper.primaryPath != null) PassHelper.createFolder(PassHelper.primaryPath);
		if( PassHelper.secondaryPath != null) PassHelper.createFolder(PassHelper.secondaryPath);

	}

	public static void setStoreListener(PushSettingListener storeListener) {
		PassHelper.storeListener = storeListener;
	}

	public static void setDebugEnabled(boolean debugEnabled) {
		PassHelper.debugEnabled = debugEnabled;
	}

	public static void setPassListenerB(PassListener passListener) {
		passListenerB = passListener;
	}

	public static boolean hasUpdateIcon() {
		// getUpdateIcon returns a boxed int that is 0 when the drawable exists in neither package,
		// because getIdentifier reports a missing name as 0.
		return 0 != (Integer)getUpdateIcon();
	}

	public static boolean isDebugEnabled(){
		return debugEnabled;
	}

	public static boolean isReady(){
        return true;
    }

	public static boolean isAvailable() {
		return true;
	}

	/**
	 * Example: ids 1 and 4 give 1 | 4 = 5, and an empty array gives 0.
	 */
	public static int computeSectionFlags() {
		sectionFlags = 0;
		for( PassSection s : passSections ) {
			sectionFlags |= s.getId();
		}
		return sectionFlags;
	}
    
    /**
     * If two sections share an id, the later one replaces the earlier in the table, while
     * computeSectionFlags still ORs both.
     */
    public static Hashtable<Integer,PassSection> buildSectionMap() {
        Hashtable<Integer,PassSection> map = new Hashtable<Integer,PassSection>();
        for( PassSection s : getSections() ) {
            map.put(s.getId(), s);
        }
        return map;
    }
	
	public static int getSectionFlags(){
		return sectionFlags;
	}

	/**
	 * Only pass type -100 has a text. Any other type, or a string missing from both packages (id
	 * 0), returns null.
	 */
	public static String getExpiredText( int passType ){
		Context ctx = AppContext.getContext();
		Integer id = null;
		switch( passType ){
			case -100:
				id = getResourceId(ctx,"pass_has_expired","string");
				break;
		}
		String text = null;
		if( id != null && id != 0 ) {
			text = ctx.getString(id);
		}
		return text;
	}

	public static PushSubscription getRemoteNotifier() {
		return remoteNotifier;
	}

	public static PushSettingListener getStoreListener() {
		return storeListener;
	}

	public static PassListener getPassListenerA() {
		return passListenerA;
	}

	public static PassListener getPassListenerB() {
		return passListenerB;
	}

	public static String getPrimaryPath() {
		return primaryPath;
	}

	public static String getSecondaryPath() {
		return secondaryPath;
	}

	public static String getBaseDir() {
		// Computed once. primaryPath wins if it names an existing directory; otherwise
		// secondaryPath is used even if it is unset or missing.
		if( baseDir == null ) {
			if( isValidPassFolder(primaryPath)) {
				baseDir = primaryPath;
			} else {
				baseDir = secondaryPath;
			}
		}
		return baseDir;
	}

	public static String getInternalDir() {
		return AppContext.getContext().getFilesDir().getAbsolutePath();
	}

	public static String getExternalDir() {
		File dir = AppContext.getContext().getExternalFilesDir("");
		if(dir != null) {
			return dir.getAbsolutePath();
		}
		return AppContext.getContext().getFilesDir().getAbsolutePath();
	}

	/**
	 * With onlyDownload, the public Downloads directory is the only root; otherwise the
	 * deduplicated StorageLocator dirs are returned. Any Throwable on either route gives the
	 * single root "/mnt/".
	 */
	public static String[] getStorageRoots(boolean onlyDownload) {
		String[] paths = null;
		try {
			if (onlyDownload) {
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
				paths = new String[1];
				paths[0] = dir.getAbsolutePath();
			} else {
				paths = new String[getStorageFiles().size()];
				getStorageFiles().toArray(paths);
				Log.v("Environment", "storage: " + Arrays.toString(paths));
			}
		} catch (Throwable e) {
			paths = new String[]{"/mnt/"};
		}
		return paths;
	}

	public static HashSet<String> getStorageFiles() {

		HashSet<String> stringStream = new HashSet<String>();

		File[] files = StorageLocator.getStorageDirs();

		for (File f : files) {
			stringStream.add(f.getPath());
		}
		return stringStream;
	}
	
	/**
	 * Returns null for an id not in the table. getSectionIcon dereferences the result, so it must
	 * only get registered ids.
	 */
	public static PassSection getSection( int id ) {
		return sectionsById.get(id);
	}
	
	public static PassSection[] getSections() {
		return PassHelper.passSections;
	}

	public static Object getSectionIcon(int id) {
		return getSection(id).getIcon();
	}

	public static Object getUpdateIcon() {
		Context ctx = AppContext.getContext();
		return getResourceId(ctx, "pass_icon_update", "drawable");
	}

	public static Object getDefaultPassIcon() {
		Context ctx = AppContext.getContext();
		return getResourceId(ctx, "default_pass_icon", "drawable");
	}

	/**
	 * Example: type 2 with drawShadow gives "coupon_shadow". Types other than 1, 2 and 3 use
	 * "store_generic" plus the same suffix.
	 */
	public static Object getPassIconResource(int passType, boolean drawShadow) {
		String suffix = "";
		if( drawShadow ){
			suffix = "_shadow";
		}
		String iconName = "store_generic";
		switch( passType ){
			case 1: iconName = "boarding_pass"; break;
			case 2: iconName = "coupon"; break;
			case 3: iconName = "event_ticket"; break;
		}
		iconName += suffix;
		Context ctx = AppContext.getContext();
		return getResourceId(ctx, iconName, "drawable");
	}

	/**
	 * Returns null for a pass that is not a boarding pass or whose transit type is outside 1 to 5.
	 * The boxed id may be 0 if the drawable is missing.
	 */
	public static Object getTransitIcon(Pass pass) {
		Context ctx = AppContext.getContext();
		if (pass.isBoardingPass()) {
			int transitMode = pass.getStyleSpecificData().getTransitType();
			if( transitMode == 1 ) {
				return getResourceId(ctx, "transit_type_air", "drawable");
			} else if( transitMode == 2 ) {
				return getResourceId(ctx, "transit_type_train", "drawable");
			} else if( transitMode == 3 ) {
				return getResourceId(ctx, "transit_type_bus", "drawable");
			} else if( transitMode == 4 ) {
				return getResourceId(ctx, "transit_type_boat", "drawable");
			} else if( transitMode == 5 ) {
				return getResourceId(ctx, "transit_type_generic", "drawable");
			}
		}
		return null;
	}

	public static int getResourceId( Context ctx, String name, String type ) {
		return getResourceIdWithFallback(ctx.getResources(),name, type, ctx.getPackageName() );
	}

	/**
	 * Looks the name up in package2 first. Only a 0 result, meaning not found, triggers a second
	 * lookup in the fixed package below, and that lookup's result is returned as is.
	 */
	public static int getResourceIdWithFallback( Resources res, String name, String type, String package2 ) {
		int id = res.getIdentifier(name, type, package2 );
		if( id == 0 ){
			String pkg = "com.garvarix.passwallet";
			id = res.getIdentifier(name, type, pkg );
		}
		return id;
	}
}
