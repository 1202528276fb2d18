/*
 * Runs the wallet's main screen: a pager of tabs (live list, optional map, archive list) inside a
 * sliding side menu. onCreate builds the tabs, restores the last tab and filter, and registers for
 * scan and sync updates. onContentReady then adds the side menu fragment, subscribes to pass-store
 * events and posts start-up work. Store, pass, import, scan and sync callbacks then refresh the
 * visible tab, the side menu counts and the welcome dialog. Tab positions sit in static fields
 * that other code reads, and side-section expansion is kept in button tags, written to shared
 * preferences on pause and read back when the menu is ready.
 */
package com.garvarix.passwallet.activity;

import java.util.List;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garvarix.passwallet.PassWalletApplication;
import com.garvarix.passwallet.R;
import com.garvarix.passwallet.common.AppSettings;
import com.garvarix.passwallet.common.AppState;
import com.garvarix.passwallet.common.backup.BackupManager;
import com.garvarix.passwallet.common.dataobjects.Pass;
import app.listener.PassUpdateProgressListener;
import com.garvarix.passwallet.common.scan.ScanImporter;
import com.garvarix.passwallet.common.sync.SyncManager;
import com.garvarix.passwallet.fragment.SideMenuFragment;
import com.garvarix.passwallet.platform.DriveBackupService;
import com.garvarix.passwallet.platform.ImportMessages;
import com.garvarix.passwallet.platform.LocalBackupSource;
import com.garvarix.passwallet.platform.UiThread;
import com.garvarix.passwallet.sdk.PassManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.SdkPass.PassType;
import com.garvarix.passwallet.sdk.datatype.ImportResult;
import com.garvarix.passwallet.sdk.datatype.PassLoadType;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;
import com.garvarix.passwallet.sdk.listeners.PassWalletImportListener;
import com.garvarix.passwallet.sdk.listeners.PassStoreListener;
import com.garvarix.passwallet.view.MapTabView;
import com.garvarix.passwallet.view.PassListView;
import com.garvarix.passwallet.view.SideMenuViewPager;
import com.garvarix.passwallet.widget.AdsManager;

import org.zeroxlab.widget.AnimationLayout;

import uk.co.obvetia.product.ProductFlags;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavAppLauncher;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavAppLauncher.AppStore;
import uk.co.obvetia.ravlib.platform.ui.AppContext;
import uk.co.obvetia.ravlib.platform.ui.RavApplication;
import uk.co.obvetia.ravlib.platform.ui.ShareUtils;

/**
 * The activity acts as its own listener for update progress, import progress and errors, and pass
 * and store events, and implements the layout's b interface through h, i and j near the end of the
 * class.
 */
public class MainActivityBase extends PassActivityBase implements PassUpdateProgressListener, PassWalletImportListener, PassStoreListener, org.zeroxlab.widget.b
{
	// tab index are set in onCreate (-1 not shown)
	public static int mapTabIndex = 1;
	/**
	 * Archive position: 2 when the map tab exists, 1 when it does not.
	 */
	public static int archiveTabIndex = 2;
	/**
	 * Tab titles in pager order, built in onCreate to match the two indices above.
	 */
	public static String [] tabTitles = null;

	// hash of the bundled test pass; a wallet holding only this pass counts as empty
	private static final int testPassHash = Pass.computeHash("pass.garvarix.test","1M0oTROLqUG1tgTyJBbFP");

	SideMenuViewPager pager;
	private TabPagerAdapter pagerAdapter;
	MapTabView mapView;
	AnimationLayout sideMenuLayout;
	/**
	 * Filter last applied by showTab; onSaveInstanceState writes its int value under LastFilter so
	 * onCreate can restore it.
	 */
	private PassType passFilter = PassType.Undefined;
	
	/**
	 * Passed to startActivityForResult for barcode scans and matched in onActivityResult; detail
	 * activity results use 123 instead.
	 */
	public int scanRequestCode = 145;

	/**
	 * Cleared by restoreSideMenuState when none of the five pass-type strings has text. While
	 * false, sections never expand, expand buttons are hidden and showTab adds no type suffix to
	 * the title. Nothing in this class sets it back to true.
	 */
	private boolean hasPassTypes = true;

	// these are used to check user defined settings
	private String syncService = "None";
	/**
	 * Set when startSync hands the work to a backup service.
	 */
	boolean syncPending = false;

	/**
	 * Becomes true on the first welcome attempt made while started, whether or not a dialog
	 * appears, and blocks every later attempt for this instance.
	 */
	private boolean welcomeShown = false;

	/**
	 * Built lazily by onProgress; dismissed and nulled at progress 100, on a loaded pass or on an
	 * import error, so a fresh one is built for the next import.
	 */
	protected AlertDialog progressDialog = null;
	/**
	 * The welcome dialog; kept so dismissWelcomeDialog can close it once the wallet no longer
	 * qualifies.
	 */
	protected AlertDialog helpDialog = null;

	boolean usingImageView = true;
	/**
	 * Follows onStart and onStop; showWelcomeDialog only shows a dialog while it is true.
	 */
	private boolean started = false;
	/**
	 * Records a welcome request made while stopped, so onStart can replay it.
	 */
	private boolean welcomePending = false;
	/**
	 * Every side menu refresh in this class checks this flag first, so counts and sections are
	 * left untouched until it is true.
	 */
	boolean sideMenuReady = false;

	/**
	 * Handlers for the welcome dialog buttons, made once per instance.
	 */
	private View.OnClickListener scanAllClickListener = new ScanAllClickListener(this);
	private View.OnClickListener negativeClickListener = new NegativeClickListener(this);
	// used to check when the main view has been laid out
	ViewTreeObserver.OnGlobalLayoutListener layoutListener = new MainLayoutListener(this);

	/**
	 * Guid of the top list item taken from saved state. restoreTopItem applies it on each resume;
	 * null means nothing to restore.
	 */
	private String topLiveItemGuid = null;
	private String topArchItemGuid = null;

	public MainActivityBase()
	{
		// Set in the constructor so the base class has its tag before onCreate runs.
		tag = "MainActivityBase";
	}

	// retrieve singleton SDK; null if it could not be created.
	static PassManager getSdk() {
		// Null is returned, after logging, when getInstance throws; callers below use the result
		// without checking.
		PassManager sdk = null;
		
		try {		
			sdk = PassManager.getInstance();
		}
		catch (Exception e)
		{
			DebugLog.log("MainActivity", "Sdk init exception caught - logging");        
			DebugLog.log("MainActivity", e.toString());
			e.printStackTrace();
			DebugLog.logException("App start failure", e, "MainActivity");
		}
		
		return sdk;
	}
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Start-up runs inside one try, so any exception is logged and the activity continues with
		// whatever was built before it.
		try
		{
			// Tab to open: 0 (live) unless saved state holds LastView.
			int pagerModel = 0;
			super.onCreate(savedInstanceState);
			// The window feature must be requested before setContentView, or the platform rejects
			// it.
			requestWindowFeature(Window.FEATURE_NO_TITLE);	        
			setContentView(R.layout.activity_main);
			tag = "MainActivityBase";
	
			// A sided menu is displayed to access main menu functions
			sideMenuLayout = (AnimationLayout) findViewById(R.id.animation_layout);
			// The activity gets the layout's callbacks through the b interface (h, i and j below).
			sideMenuLayout.setListener(this);
					
			// if maps are not supported, get rid of the Map tab
			if (ProductFlags.isMapSupported())
			{
				tabTitles = new String [] { getString(R.string.tab_title_live), getString(R.string.tab_title_map), getString(R.string.tab_title_archive) };	        
			}
			else
			{
				// Without a map the archive moves up to position 1, giving tabs live and archive.
				// The fields are static, so both are set again on each creation.
				mapTabIndex = -1;
				archiveTabIndex = 1;
				tabTitles = new String [] { getString(R.string.tab_title_live), getString(R.string.tab_title_archive) };	        
			}
					
			pager = (SideMenuViewPager) sideMenuLayout.findViewById(R.id.pager);
			pagerAdapter = new TabPagerAdapter(this);
			pager.setOffscreenPageLimit(0);	     
			pager.setAdapter(pagerAdapter);
			pager.setSideMenuLayout(sideMenuLayout);

			// restore state if available
			int filterId = PassType.Undefined.getValue();
			// Saved state exists only after recreation, such as a rotation; first launch keeps the
			// defaults above.
			if (savedInstanceState != null)
			{
				topLiveItemGuid = savedInstanceState.getString("TopLiveListItemGuid");
				topArchItemGuid = savedInstanceState.getString("TopArchListItemGuid");
				pagerModel = savedInstanceState.getInt("LastView", 0);
				filterId = savedInstanceState.getInt("LastFilter", PassType.Undefined.getValue());
			}
			
			ProductFlags.initialise();
			AdsManager.init(this);
			
			PassWalletApplication.initialise();
			AppSettings app = AppSettings.getInstance();
			usingImageView = app.isUsingImageView();
			syncService = app.getSyncService();

			// keep the scan import completed state so the scan complete dialog is not shown again after an orientation change
			if (savedInstanceState != null)
			{
				// Restored before any scan callback can fire, so a finished scan is not reported
				// twice after recreation.
				boolean scanImportCompleted = savedInstanceState.getBoolean("ScanImportCompleted", false);
				ScanImporter.getInstance().setScanImportCompleted(scanImportCompleted);
			}
			
			// The saved int is mapped back to a PassType and stored in the shared PassFilterState
			// before showTab picks the page. On first launch this is tab 0 with Undefined, so the
			// title gets no suffix.
			PassType filter = PassType.fromValue(filterId);
			PassFilterState.getInstance().setFilter(filter);
			showTab(pagerModel, filter);
				
			// Paired with registerForUpdates(false) in onDestroy.
			registerForUpdates(true);			// register self for scan and sync updates
	
			initialiseLayout(R.id.activity_main_layout);
		}
		catch (Exception e)
		{
			DebugLog.log("MainActivity", "Startup exception caught - logging");        
			DebugLog.log("MainActivity", e.toString());
			e.printStackTrace();
			DebugLog.logException("App start failure", e, "MainActivity");
		}
	}
	
	@Override
	protected final void onContentReady()
	{
		super.onContentReady();
		
		SideMenuFragment sideMenuFragment = new SideMenuFragment();
		sideMenuFragment.setListener(new SideMenuListener(this));
		fragmentManager.a().a(R.id.animation_layout_sidebar, sideMenuFragment, "sidemenu").b();
		
		PassManager passManager = PassManager.getInstance();
		passManager.addPassEventListener(this);
		if (passManager.isStoreLoaded(1)) refreshLiveTab();
		if (passManager.isStoreLoaded(2)) refreshArchiveTab();
		if (passManager.isStoreLoadComplete())
		{
			showWelcomeDialog();
		}
		
		// start-up tasks run after a short delay
		InitialLoadRunnable startupTasks = new InitialLoadRunnable(this);
		// Start-up tasks run 500 ms later on the side menu layout's queue, after content is ready.
		sideMenuLayout.postDelayed(startupTasks, 500);
		
		// refresh the current list tab
		int current = pager.getCurrentItem();
		PassListView tabView = null;
		if (current == 0) tabView = (PassListView) pager.findViewById(0);
		else if (current == archiveTabIndex) tabView = (PassListView) pager.findViewById(archiveTabIndex);
		if (tabView != null) tabView.reloadList();
	}

	private void refreshLiveTab()
	{
		View current = pager.findViewById(pager.getCurrentItem());
		if (current != null)
		{
			if (current instanceof PassListView)
			{
				((PassListView) current).refresh();
			}
			else if (current instanceof MapTabView)
			{
				((MapTabView) current).refresh();
			}
		} 
		refreshSideMenuIfReady();
		// retry after a short delay when the live store is still empty
		if (getSdk().getPassCount(1) == 0)
		{
			sideMenuLayout.postDelayed(new StartupRetryRunnable(this), 500);
		}
		PassWalletApplication.onLiveStoreLoaded();
	}

	private void refreshArchiveTab()
	{
		View current = pager.findViewById(pager.getCurrentItem());
		if (current != null && current instanceof PassListView)
		{
			PassListView tabView = (PassListView) current;
			tabView.refresh();
		}
		
		refreshSideMenuIfReady();
		PassWalletApplication.onArchiveStoreLoaded();
	}
	
	private void registerForUpdates(boolean enable)
	{
		ScanImporter sf = ScanImporter.getInstance();
		SyncManager sm = AppState.getInstance().getSyncManager();
		if (enable)
		{
			sf.addListener(this);
			sm.addListener(this);
		}
		else
		{
			sf.removeListener(this);
			sm.removeListener(this);
		}
	}

	@Override
	public void onBackPressed()
	{
		if (sideMenuLayout.a())
		{
			sideMenuLayout.e();
			return;
		}
		
		if (pager != null)
		{
			if (pager.isSwipeable()) 
			{
				try {
					super.onBackPressed();
				} catch (IllegalStateException ex )
				{
					DebugLog.logError("MainActivity", ex);
				}
			}
			else
			{
				pager.setSwipeable(true);
				View navbar = findViewById(R.id.navbar);
				if (navbar != null) navbar.setVisibility(View.VISIBLE);
			}
		}
	}
	
	public static void showScanErrorDialog(final Activity activity, final DialogInterface.OnClickListener negativeListener)
	{
		String title = activity.getString(R.string.msg_scan_err_title);
		String msg = activity.getString(R.string.msg_scan_err_body);
		
		if (title.length() > 0 && msg.length() > 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(title);
			builder.setMessage(msg);
			builder.setPositiveButton(android.R.string.ok, negativeListener);
			
			AlertDialog d = builder.create();
			d.show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		try {
			super.onActivityResult(requestCode, resultCode, data);

			// results of Google Drive requests are handled by the drive service
			DriveBackupService.getInstance().handleActivityResult(requestCode, resultCode, data);
			
			// 123 is the detail activity's result: the pass it returns becomes the selection in
			// the current list tab.
			if (requestCode == 123)		// request code used for detail activity
			{
				// currently only applies to list views, not to the map tab.
				int current = pager.getCurrentItem();
				PassListView tabView;
				if (current == 0) tabView = (PassListView) pager.findViewById(0);
				else if (current == archiveTabIndex) tabView = (PassListView) pager.findViewById(archiveTabIndex);
				else tabView = null;

				if (tabView != null && data != null) 
				{
					tabView.setListSelection((SdkPass) data.getParcelableExtra("detail activity pass"));
				}            
			}
			else if (requestCode == scanRequestCode && resultCode == RESULT_OK)
			{
				// Text decoded by the scanner app.
				String contents = data.getStringExtra("SCAN_RESULT");
		 
				if(contents != null)
				{
					// The text is trimmed and parsed as a URI. Only a scheme of http or https,
					// compared ignoring case, opens TicketDetailActivity with FromBarcodeScan set;
					// for example HTTPS with any host passes. Plain text, a missing scheme or any
					// other scheme shows the scan error dialog instead. A null result does
					// nothing.
					String validatedContents = contents.trim();
					Uri uri = Uri.parse(validatedContents);
					String s = uri.getScheme();
					
					// a web address is opened as a pass download
					if ((s != null) && ((s.compareToIgnoreCase("http") == 0) || (s.compareToIgnoreCase("https") == 0)))
					{
						Intent menuIntent = new Intent(this, TicketDetailActivity.class);
						menuIntent.setAction(Intent.ACTION_VIEW);	
						menuIntent.putExtra("FromBarcodeScan", true);
						menuIntent.setData(Uri.parse(validatedContents));
						
						startActivity(menuIntent);
					}
					else
					{
						showScanErrorDialog(this, null);
					}
				}  	
			}
		} catch (ActivityNotFoundException e) {
			// ignored
		} catch (Exception e) {
			// ignored
		}
	}

	@Override
	protected final boolean hasSideMenu()
	{
		return true;
	}    
	
	public final boolean isAccountNone()
	{
		return syncService.equals("None");
	}
	
	private void startSync(boolean userRequested)
	{
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Connectivity matters only in the second branch; an account sync is attempted whatever
		// the network state.
		boolean isConnectionAvailable = connectivityManager != null && connectivityManager.getActiveNetworkInfo() != null && connectivityManager.getActiveNetworkInfo().isConnected();
		
		if (!isAccountNone() && !BackupManager.getInstance().isRunning())
		{
			syncPending = true;
			if (syncService.equals(LocalBackupSource.getInstance().getServiceName()))
			{
				LocalBackupSource.getInstance().sync();
			}
			else
			{
				DriveBackupService.getInstance();
				if (syncService.equals("Google Drive"))
				{
					DriveBackupService.getInstance().sync();
				}
			}
		}
		else if (!isConnectionAvailable && userRequested)
		{
			Toast.makeText(this, R.string.err_no_network, Toast.LENGTH_SHORT).show();
		}
		else if (!getSdk().isUpdating() && getSdk().prepareUpdate(userRequested))
		{
			getSdk().startUpdate();
		}
	}
					
	@Override
	protected void onStart() 
	{
		super.onStart();
		
		// Set before the pending check, because showWelcomeDialog shows nothing unless started is
		// true.
		started = true;
		DebugLog.startSession(this);
		DebugLog.sessionStarted();
		
		RavApplication.activityStarted();

		if (welcomePending) showWelcomeDialog();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();

		started = false;
		DebugLog.endSession(this);
		
		RavApplication.activityStopped();

		System.gc();
		System.gc();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// the sync service may have been changed in settings, so check on every resume
		try
		{
			// Read again on every resume so a service changed in settings is used at once.
			syncService = AppSettings.getInstance().getSyncService();
			
			new ResumeTask(this).start();
			
			// With tab views already in the pager the refresh runs now; otherwise layoutListener
			// waits for the first layout.
			if (pager.getChildCount() > 0)
			{
				refreshTabs();
			} else
			{
				pager.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
			}
			
			refreshSideMenuIfReady();
		}
		catch (Exception e)
		{
			DebugLog.logError("MainActivity", e);
		}    	
	}

	private void refreshSideMenuIfReady()
	{
		if (sideMenuReady)
		{
			updateSideMenuItems();
			restoreSideMenuState();	           
		}
	}

	final void refreshTabs()
	{		  
		// Change image view setting if it has changed
		if (usingImageView != AppSettings.getInstance().isUsingImageView())
		{
			usingImageView = AppSettings.getInstance().isUsingImageView();
			
			PassListView tabViewX = (PassListView) pager.findViewById(0);
			PassListView tabViewA = (PassListView) pager.findViewById(archiveTabIndex);
			if (tabViewA != null) tabViewA.setUsingImageView(usingImageView);
			if (tabViewX != null) tabViewX.setUsingImageView(usingImageView);
		}
		
		restoreTopItem(0, topLiveItemGuid);
		restoreTopItem(archiveTabIndex, topArchItemGuid);
	
		// With no map, mapTabIndex is -1, which equals View.NO_ID, so findViewById returns null
		// and the map step is skipped.
		View mapTab = pager.findViewById(mapTabIndex);
		if (mapTab != null)
		{
			((MapTabView) mapTab).resumeMap();
		}
		
		TabView tabView = getCurrentTabView();
		if (tabView != null ) tabView.resume();
		
		TicketDetailActivity.clearCurrentGuid(null);
	}
	
	private void restoreTopItem(int tabNdx, String topItemGuid)
	{
		View tabView = pager.findViewById(tabNdx);
		if (tabView != null && topItemGuid != null)
		{
			((PassListView) tabView).setTopItemGuid(topItemGuid);
		}    		
	}
	
	@Override
	public void onPause()
	{
		// Pauses the current tab and the map, then saves side menu state for restoreSideMenuState.
		// The open flag stored is the layout's a() && !b(), and each section's expanded flag is
		// read from its button tag.
		super.onPause();

		TabView tabView = getCurrentTabView();
		if (tabView != null) tabView.pause();

		// stop the map
		View mapTab = pager.findViewById(mapTabIndex);
		if (mapTab != null)
		{  
			((MapTabView) mapTab).pauseMap();
		}
		
		// save the side menu state for the next start
		SharedPreferences prefs = getSharedPreferences("sp swipey pass activity", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean("LastSideMenuOpened", sideMenuLayout.a() && !sideMenuLayout.b());
		editor.putBoolean("LastSideMenuLiveExpanded", isSideButtonExpanded(R.id.sidemenu_title_live));
		editor.putBoolean("LastSideMenuMapsExpanded", isSideButtonExpanded(R.id.sidemenu_title_map));
		editor.putBoolean("LastSideMenuArchExpanded", isSideButtonExpanded(R.id.sidemenu_title_arch));
		// commit writes synchronously, so the values are stored before onPause returns.
		editor.commit();
	}
	
	// the expanded state is kept in the tag of the section's expand button
	private boolean isSideButtonExpanded(int titleId)
	{
		// The tag is the Boolean set by setSideItemsExpanded. A missing view or button, or a tag
		// that is not a Boolean, gives false, so a section never toggled counts as collapsed.
		boolean result = false;
		View buttonView = findViewById(titleId);
		if (buttonView != null)
		{
			View expandButton = buttonView.findViewById(R.id.side_button_expand);
			if (expandButton != null)
			{
				Object expandedResult = expandButton.getTag();
				if (expandedResult != null && expandedResult instanceof Boolean) 
				{
					result = (Boolean) expandedResult;
				}
			}
		}
		return result;
	}
	
	final void restoreSideMenuState()
	{
		SharedPreferences prefs = getSharedPreferences("sp swipey pass activity", Activity.MODE_PRIVATE);
		
		boolean pendingMenuOpen = prefs.getBoolean("LastSideMenuOpened", false);
		boolean live = prefs.getBoolean("LastSideMenuLiveExpanded", false);
		boolean map = prefs.getBoolean("LastSideMenuMapsExpanded", false);
		boolean arch = prefs.getBoolean("LastSideMenuArchExpanded", false);

		setSideTitleIcon(R.id.sidemenu_title_live, R.drawable.sidebar_live);
		setSideTitleIcon(R.id.sidemenu_title_map, R.drawable.sidebar_map);
		setSideTitleIcon(R.id.sidemenu_title_arch, R.drawable.sidebar_archive);
		
		// One non-empty type string keeps hasPassTypes true; all five empty clears it.
		if (!(isStringNonEmpty(R.string.side_menu_coupon) || isStringNonEmpty(R.string.side_menu_event) ||
						isStringNonEmpty(R.string.side_menu_boarding) || isStringNonEmpty(R.string.side_menu_generic) ||
						isStringNonEmpty(R.string.side_menu_store)))
		{
			hasPassTypes = false;
		}
		setSideItemsExpanded(R.id.sidemenu_title_live, R.id.sidemenu_items_live, live && hasPassTypes);
		setSideItemsExpanded(R.id.sidemenu_title_map, R.id.sidemenu_items_map, map && hasPassTypes);
		setSideItemsExpanded(R.id.sidemenu_title_arch, R.id.sidemenu_items_arch, arch && hasPassTypes);
				
		// if no pass types, get rid of the expand buttons
		if (!hasPassTypes)
		{
			setExpandButtonVisible(R.id.sidemenu_title_live, false);
			setExpandButtonVisible(R.id.sidemenu_title_map, false);
			setExpandButtonVisible(R.id.sidemenu_title_arch,false);
		}

		// Remove-ads needs ads showing, a build for that store, and the product flag.
		setSideViewVisible (R.id.sidemenu_remove_ads, AdsManager.isShowingAds() && RavAppLauncher.getAppStore() == AppStore.GooglePlay && ProductFlags.isRemoveAdsSupported());
		setSideViewVisible (R.id.sidemenu_settings, isStringNonEmpty(R.string.menu_settings));
		setSideViewVisible(R.id.sidemenu_attido_advert, isStringNonEmpty(R.string.side_menu_attido_advert));
		// Rating also needs at least three passes; see canRateThisApp.
		setSideViewVisible(R.id.sidemenu_rate_this_app, canRateThisApp());
		setSideViewVisible(R.id.sidemenu_share, canShareThisApp());
		setSideViewVisible(R.id.sidemenu_facebook, isStringNonEmpty(R.string.side_menu_facebook));
		setSideViewVisible(R.id.sidemenu_twitter, isStringNonEmpty(R.string.side_menu_twitter));
		setSideViewVisible(R.id.sidemenu_twitter, isStringNonEmpty(R.string.side_menu_twitter));
		// Group titles show when at least one of their items could show.
		setSideViewVisible(R.id.sidemenu_social_title, isStringNonEmpty(R.string.side_menu_twitter) || isStringNonEmpty(R.string.side_menu_facebook));  
		setSideViewVisible(R.id.sidemenu_share_title, canRateThisApp() || canShareThisApp());
				
		if (pendingMenuOpen)
		{
			sideMenuLayout.setSidebarOpen(true);
			updateSideMenuCounts();
		}
	}

	@Override
	public void onDestroy()
	{
		// Listeners are removed in reverse of their registration, every tab view is destroyed and
		// the list emptied, and the map reference is dropped before the base class finishes.
		getSdk().removePassEventListener(this);
		getSdk().removeImportListener(this);
		
		registerForUpdates(false);

		TabPagerAdapter adapter = this.pagerAdapter;
		for (TabView tabView : adapter.tabViews) tabView.destroy();
		adapter.tabViews.clear();
	
		mapView = null;
		
		super.onDestroy();
	}
   
	private TabView getCurrentTabView()
	{
		int current = pager.getCurrentItem();
		View tabView = null;
		if (current == 0) 
		{
			tabView = pager.findViewById(0);
		}
		else if (current == archiveTabIndex) 
		{
			tabView = pager.findViewById(archiveTabIndex);
		}
		else if ( current == mapTabIndex) 
		{
			tabView = pager.findViewById(mapTabIndex);
		}
		return (TabView) tabView;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Like back, the menu key turns swiping back on and shows the navbar. Returning false
		// keeps the options menu from showing, so the activity_main menu inflated below is never
		// displayed.
		if (! pager.isSwipeable())
		{ 
			pager.setSwipeable(true);
			View navbar = findViewById(R.id.navbar);
			if (navbar != null) navbar.setVisibility(View.VISIBLE);
		}	        
		
		// the menu key toggles the side menu instead of showing the options menu
		sideMenuLayout.c();
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public void onProgress(int progress)
	{
		if (progressDialog == null)
		{
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View layout = inflater.inflate(R.layout.dialog_progress, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(layout);

			progressDialog = builder.create();
			progressDialog.show();
		}
		
		if (progressDialog != null)
		{
			TextView messageText;
			messageText = (TextView)progressDialog.findViewById(R.id.progress_message);
			messageText.setText(getString(R.string.help_dialog_importing));
			ProgressBar bar = (ProgressBar) progressDialog.findViewById(R.id.progress_bar);
			bar.setProgress(progress);
			if (progress == 100)
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	@Override
	public void onPassLoaded(SdkPass pass, PassLoadType loadType)
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		dismissWelcomeDialog();
	}

	@Override
	public final void onPassStateChanged(int sourceTabIndex, SdkPass pass,  PassState passState)
	{
		View tabView = null;
		if (sourceTabIndex == 1) tabView = findViewById(0);
		else if (sourceTabIndex == 2) tabView = findViewById(archiveTabIndex);
		if (tabView != null && tabView instanceof PassListView)
		{
			((PassListView) tabView).refresh();	
		}
		
		// update side menu with count of each type of pass
		if ((passState == PassState.ADDED || passState == PassState.DELETED || passState == PassState.LOADED) && sideMenuReady)
		{
			updateSideMenuItems();
		}
		dismissWelcomeDialog();
	}
	
	// called when the sdk load of a store changes state
	@Override
	public final void onStoreStateChanged(int sourceTabIndex, StoreState state)
	{
		if (sourceTabIndex == 1)
		{
			if (getSdk().isStoreLoaded(1)) refreshLiveTab();
		}
		if (sourceTabIndex == 2)
		{
			if (getSdk().isStoreLoaded(2)) refreshArchiveTab();
		}
		if (getSdk().isStoreLoadComplete())
		{
			showWelcomeDialog();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) 
	{
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("ScanImportCompleted", ScanImporter.getInstance().isScanImportCompleted());
		
		PassListView tabView = (PassListView) pager.findViewById(0);
		if (tabView != null && tabView.getListItemCount() > 0 ) 
		{
			savedInstanceState.putString("TopLiveListItemGuid", tabView.getTopItemGuid());
		}
		View archiveView = pager.findViewById(archiveTabIndex);
		if (archiveView != null && archiveView instanceof PassListView)
		{
			PassListView archiveTab = (PassListView) archiveView;
			if (archiveTab.getListItemCount() > 0 ) 
			{
				savedInstanceState.putString("TopArchListItemGuid", archiveTab.getTopItemGuid());
			}
		}
		
		savedInstanceState.putInt("LastView", pager.getCurrentItem());
		savedInstanceState.putInt("LastFilter", passFilter.getValue());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	// shows the welcome dialog once; deferred until the activity has started
	private boolean showWelcomeDialog()
	{
		boolean shown = false;
		PassManager sdk = getSdk();
		if (!welcomeShown)
		{
			if (started)
			{
				welcomePending = false;
				int liveCount = sdk.getPassCount(1);
				int archiveCount = sdk.getPassCount(2);
				if (liveCount + archiveCount == 1 && (liveCount != 1 || sdk.getPass(0, 1).getPassHash() != testPassHash) && archiveCount == 1)
				{
					sdk.getPass(0, 2).getPassHash();
				}
				if (shouldShowWelcome())
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					View layout = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.help_dialog, null);
					builder.setView(layout);
					helpDialog = builder.create();
					layout.findViewById(R.id.buttonNegative).setOnClickListener(negativeClickListener);
					layout.findViewById(R.id.buttonScanAll).setOnClickListener(scanAllClickListener);
					// A breadcrumb in the crash reporter, so a failing show has context.
					com.crashlytics.android.Crashlytics.log("showHelp actFinish " + isFinishing() + " act " + this + " started " + started);
					try
					{
						helpDialog.show();
						shown = true;
					}
					catch (Exception e)
					{
						// On failure the dialog reference is cleared so dismissWelcomeDialog will
						// not touch it; it still counts as shown.
						helpDialog = null;
						DebugLog.logException("showHelp Exception ", e, "MainActivity");
						shown = true;
					}
				}
				welcomeShown = true;
			}
			else
			{
				com.crashlytics.android.Crashlytics.log("Setting pending welcome dialog");
				welcomePending = true;
			}
		}
		return shown;
	}

	// the welcome dialog is wanted while the wallet is empty or holds only the test pass
	private boolean shouldShowWelcome()
	{
		PassManager sdk = getSdk();
		int liveCount = sdk.getPassCount(1);
		int archiveCount = sdk.getPassCount(2);
		int total = liveCount + archiveCount;
		boolean noPasses = total == 0;
		boolean onlyTestPass = total == 1 && (liveCount == 1 && sdk.getPass(0, 1).getPassHash() == testPassHash
				|| archiveCount == 1 && sdk.getPass(0, 2).getPassHash() == testPassHash);
		return (noPasses || onlyTestPass) && !((PassWalletApplication) getApplicationContext()).isWelcomeDisabled()
				&& !AppState.getInstance().isImportPending() && !isFinishing();
	}

	private void dismissWelcomeDialog()
	{
		if (helpDialog != null && !shouldShowWelcome())
		{
			helpDialog.dismiss();
			helpDialog = null;
		}
	}

	@Override
	public void onError(ImportResult result)
	{
		if (progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
		
		Toast.makeText(this, ImportMessages.getMessage(result), Toast.LENGTH_LONG).show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		// super runs first. A long press of the menu key is consumed by returning true; a short
		// press keeps super's result.
		boolean result = super.onKeyDown(keyCode, event);
		if (keyCode==KeyEvent.KEYCODE_MENU) 
		{
			if (event.isLongPress())
			{
				// suppress the default long press behaviour
				result = true;
			}
		}
		
		return result;
	}

	private boolean canRateThisApp()
	{
		PassManager sdkMain = PassManager.getInstance();
		int count = sdkMain.getPassCount(1) +  sdkMain.getPassCount(2);
		return isStringNonEmpty(R.string.side_menu_rate_this_app) &&
			count >= 3 &&
			((RavAppLauncher.isGooglePlayInstalled() && RavAppLauncher.getAppStore() == AppStore.GooglePlay) || (RavAppLauncher.isAmazonStoreInstalled() && RavAppLauncher.getAppStore() == AppStore.AmazonMarket));
	}
	
	private boolean canShareThisApp()
	{
		return isStringNonEmpty(R.string.side_menu_share_this_app) &&
			isStringNonEmpty(R.string.side_menu_share_text) &&
			(RavAppLauncher.getAppStore() == AppStore.GooglePlay || RavAppLauncher.getAppStore() == AppStore.AmazonMarket);
	}
	
	private boolean isStringNonEmpty(int id)
	{
		return getString(id).length() > 0;
	}
	
	private void setExpandButtonVisible(int titleId, boolean visible)
	{
		View view = findViewById(titleId);
		if (view != null)
		{
			View button = view.findViewById(R.id.side_button_expand);
			if (button != null)
			{
				button.setVisibility(visible ? View.VISIBLE : View.GONE);
			}
		}
	}
	
	private void setSideTitleIcon(int titleId, int iconId)
	{
		View titleView = sideMenuLayout.findViewById(titleId);
		if (titleView != null)
		{ 
			TextView textView = (TextView) titleView.findViewById(R.id.side_title);
			if (textView != null)
			{
				textView.setCompoundDrawablesWithIntrinsicBounds(iconId, 0, 0, 0);
			}
		}
	}

	public void onSideSubItemClick(View v)
	{
		if (!(v instanceof TextView)) return;

		// the parent identifies the section that was clicked
		View title = (View) v.getParent();
		int titleId = title.getId();
		int selectedType = -1;
		if (titleId == R.id.sidemenu_items_live) selectedType = 0;
		else if (titleId == R.id.sidemenu_items_map) selectedType = mapTabIndex;
		else if (titleId == R.id.sidemenu_items_arch) selectedType = archiveTabIndex;

		PassType filter = PassType.Undefined;
		int id = v.getId();
		if (id == R.id.side_button_coupon) 
		{
			filter = PassType.Coupon;
		}
		else if (id == R.id.side_button_event) 
		{
			filter = PassType.EventTicket;
		}
		else if (id == R.id.side_button_boarding) 
		{
			filter = PassType.BoardingPass;
		}
		else if (id == R.id.side_button_generic) 
		{
			filter = PassType.Generic;
		}
		else if (id == R.id.side_button_store) 
		{
			filter = PassType.StoreCard;
		}
		
		if (selectedType != -1) showTab(selectedType, filter);

		sideMenuLayout.c();
	}

	public void onSideItemClick(View v)
	{
		// the parent identifies the section that was clicked
		View title = (View) v.getParent();
		switch (title.getId())
		{
			case R.id.sidemenu_title_live:
				showTab(0, PassType.Undefined);
				break;    
			case R.id.sidemenu_title_map:
				showTab(mapTabIndex, PassType.Undefined);
				break;    
			case R.id.sidemenu_title_arch:
				showTab(archiveTabIndex, PassType.Undefined);
				break;            		
			default:
				break;
		}
	}
	
	protected final void showTab(int tabIndex, PassType filter)
	{    		
		passFilter = filter;
		
		String title;
		if (tabIndex == 0) 
		{
			title = getString(R.string.tab_title_live);
		}
		else if (tabIndex == mapTabIndex) 
		{ 
			title = getString(R.string.tab_title_map);	
		}
		else if (tabIndex == archiveTabIndex) 
		{
			title = getString(R.string.tab_title_archive);
		}
		else  { title = ""; }
		
		ImageButton updateButton = (ImageButton) findViewById(R.id.navbar_right_button);
		if (updateButton != null)
		{
			if (tabIndex == mapTabIndex) 
			{       		
				updateButton.setImageResource(R.drawable.nav_filter_button);
			}
			else
			{
				updateButton.setImageResource(R.drawable.nav_sort_button);
			}
		}
		
		pager.selectPage(tabIndex, false);

		TextView navTitle = (TextView) findViewById(R.id.navbar_title);
		if (hasPassTypes) 
		{
			if (passFilter == PassType.BoardingPass) title += " (" + getString(R.string.side_menu_boarding) + ")";
			if (passFilter == PassType.Coupon) title += " (" + getString(R.string.side_menu_coupon) + ")";
			if (passFilter == PassType.EventTicket) title += " (" + getString(R.string.side_menu_event) + ")";
			if (passFilter == PassType.Generic) title += " (" + getString(R.string.side_menu_generic) + ")";
			if (passFilter == PassType.StoreCard) title += " (" + getString(R.string.side_menu_store) + ")"; 
		}
		if (navTitle != null) navTitle.setText(title);

		View tabView = pager.findViewById(tabIndex);
		if (tabView != null && tabView instanceof TabView) 
		{
			((TabView) tabView).setPassFilter(filter);
		}
		sideMenuLayout.e();
	}
	
	public void onSideItemButtonClick(View v)
	{
		// the parent identifies the section that was clicked
		View title = (View) v.getParent();
		switch (title.getId())
		{
			case R.id.sidemenu_title_live:
				toggleSideSection(R.id.sidemenu_title_live, R.id.sidemenu_items_live, 1);
				break;    
			case R.id.sidemenu_title_map:
				toggleSideSection(R.id.sidemenu_title_map, R.id.sidemenu_items_map, 1);
				break;    
			case R.id.sidemenu_title_arch:
				toggleSideSection(R.id.sidemenu_title_arch, R.id.sidemenu_items_arch, 2);
				break;            		
			default:
				break;
		}
	}
	
	private void toggleSideSection(int titleId, int itemsId, int tabIndex)
	{
		boolean buttonToggle;
		buttonToggle = ! isSideButtonExpanded(titleId);
		setSideItemsExpanded(titleId, itemsId, buttonToggle);
	}
	
	private void setSideItemsExpanded(int titleId, int itemsId, boolean expanded)
	{
		View titleView = sideMenuLayout.findViewById(titleId);
		if (titleView != null)
		{ 
			View itemsView = sideMenuLayout.findViewById(itemsId);
			if (itemsView != null)
			{
				// change the icon image and animate the items
				ImageButton button = (ImageButton) titleView.findViewById(R.id.side_button_expand);
				if (button != null)
				{
					// The tag is set before counts refresh, so updateSideButton already sees the
					// section as expanded and shows its counters.
					button.setTag(expanded);
				}
				if (expanded == false)
				{
					// disable the hidden sub option buttons
					setSideButtonsClickable(false, itemsId);
					
					button.setImageResource(R.drawable.sidebar_expand);
					Animation a = new ScaleAnimation(1, 1, 1, 0);
					itemsView.setAnimation(a);
					a.setDuration(150);
					a.setFillBefore(true);
					a.setFillAfter(true);
					itemsView.startAnimation(a);                        
					itemsView.setVisibility(View.VISIBLE);
					a.setAnimationListener(new CollapseAnimationListener(this, itemsView));
				}
				else
				{
					// re-enable sub buttons
					setSideButtonsClickable(true, itemsId);
					
					button.setImageResource(R.drawable.sidebar_collapse);
					
					if (sideMenuReady) updateSideMenuItems();
						
					Animation a = new ScaleAnimation(1, 1, 0, 1);
					itemsView.setAnimation(a);
					a.setDuration(150);
					a.setFillBefore(true);
					a.setFillAfter(true);
					itemsView.startAnimation(a);
					a.setAnimationListener(new ExpandAnimationListener(this, itemsView));
				}		
			}
		}
	}
	
	private void updateSideMenuItems()
	{
		updateSideSection(R.id.sidemenu_title_live, R.id.sidemenu_items_live, R.string.tab_title_live, 1);
		updateSideSection(R.id.sidemenu_title_map, R.id.sidemenu_items_map, R.string.tab_title_map, 1);
		updateSideSection(R.id.sidemenu_title_arch, R.id.sidemenu_items_arch, R.string.tab_title_archive, 2);
	}

	private void updateSideSection(int titleId, int itemsId, int titleTextId, int count)
	{
		int[] total = PassManager.getInstance().getPassTypeCounts(count, itemsId == R.id.sidemenu_items_map);	
		
		updateSideButton(titleId, itemsId, R.id.side_button_coupon, R.string.side_menu_coupon, total[PassType.Coupon.ordinal()]);
		updateSideButton(titleId, itemsId, R.id.side_button_event, R.string.side_menu_event, total[PassType.EventTicket.ordinal()]);
		updateSideButton(titleId, itemsId, R.id.side_button_boarding, R.string.side_menu_boarding, total[PassType.BoardingPass.ordinal()]);
		updateSideButton(titleId, itemsId, R.id.side_button_generic, R.string.side_menu_generic, total[PassType.Generic.ordinal()]);
		updateSideButton(titleId, itemsId, R.id.side_button_store, R.string.side_menu_store, total[PassType.StoreCard.ordinal()]);
		
		// sum the totals
		int itotal =0;
		for (int i=0 ;i<total.length;i++) itotal += total[i];
		
		View titleView = sideMenuLayout.findViewById(titleId);
		if (titleView != null)
		{
			TextView titleLabel = (TextView) titleView.findViewById(R.id.side_title);
			if (titleLabel != null)
			{		        	
				titleLabel.setText(getString(titleTextId) + " (" + itotal + ")");
			}
		}
		
		setExpandButtonVisible(titleId, itotal > 0);
	}
	
	private void setSideButtonsClickable(boolean clickable, int itemsId)
	{
		View itemsView = findViewById(itemsId);
		if (itemsView != null)
		{
			itemsView.findViewById(R.id.side_button_coupon).setClickable(clickable);
			itemsView.findViewById(R.id.side_button_event).setClickable(clickable);
			itemsView.findViewById(R.id.side_button_boarding).setClickable(clickable);
			itemsView.findViewById(R.id.side_button_generic).setClickable(clickable);
			itemsView.findViewById(R.id.side_button_store).setClickable(clickable);
		}
	}
	
	private void updateSideButton(int titleId, int itemsId, int viewId, int titleTextId, int filterCount)
	{
		View itemsView = findViewById(itemsId);
		if (itemsView != null)
		{
			TextView countView = (TextView) itemsView.findViewById(viewId);
			if (countView != null)
			{				
				boolean anyAvailable = filterCount > 0;
				String label = AppContext.get().getString(titleTextId) + " (" + filterCount + ")";
				// hide counters while the section is collapsed
				if (anyAvailable) 
					anyAvailable = isSideButtonExpanded(titleId);

				countView.setText(label);
				countView.setVisibility(anyAvailable ? View.VISIBLE : View.GONE);
			}
		}
	}

	private void setSideViewVisible(int viewId, boolean visible)
	{
		View view = sideMenuLayout.findViewById(viewId);
		if (view != null)
		{
			view.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	final void updateSideMenuCounts()
	{	    	
		if (sideMenuReady)
		{
			int current = pager.getCurrentItem();
			int total = PassManager.getInstance().getPassCount(1)+ PassManager.getInstance().getPassCount(2);
			
			AppState appState = AppState.getInstance();
			boolean up = total > 0 && !getSdk().isUpdating();
			boolean stop = total > 0 && appState.isUpdating();
			boolean scan = !getSdk().isUpdating();
			boolean stopScan = appState.isScanning();
			
			setSideViewVisible(R.id.sidemenu_scan_barcode, RavAppLauncher.getAppStore() == AppStore.GooglePlay && RavAppLauncher.isGooglePlayInstalled());
			
			setSideViewVisible(R.id.sidemenu_update_all, isStringNonEmpty(R.string.menu_update_all) && up);
			setSideViewVisible(R.id.sidemenu_stop_update_all, isStringNonEmpty(R.string.menu_stop_update_all) && stop);

			setSideViewVisible(R.id.sidemenu_scan_device, isStringNonEmpty(R.string.menu_scan_device) && scan);
			setSideViewVisible(R.id.sidemenu_stop_scan_device, isStringNonEmpty(R.string.dialog_scan_stop) && stopScan);

			// map section only when the map tab exists
			setSideViewVisible(R.id.sidemenu_title_map, mapTabIndex != -1);       
					
			sideMenuLayout.invalidate();
	
			updateSideMenuItems();
		}
	}
	
	// required to open or close the menu
	public void onShowSideMenu(View v)
	{
		// if keyboard is showing, hide it.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (this.getCurrentFocus() != null)
		{
			imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}	
		
		if (sideMenuReady)
		{
			updateSideMenuItems();
			sideMenuLayout.c();
		}       
	}
	
	public void onRateThisApp(View view)
	{
		sideMenuLayout.e();
		switch (RavAppLauncher.getAppStore())
		{
			case GooglePlay:
				RavAppLauncher.rateOnGooglePlay(this);
				break;
			case AmazonMarket:
				RavAppLauncher.rateOnAmazon(this);
				break;
			default:
				break;
		}
	}

	public void onShareThisApp(View view)
	{
		sideMenuLayout.e();
		String appName = PassWalletApplication.getAppName();
		if (appName.length() > 0)
		{
			ShareUtils.shareText(String.format(getString(R.string.side_menu_share_text), appName), this);
		}	
	}

	public void onFollowOnTwitter(View view)
	{
		sideMenuLayout.e();
		RavAppLauncher.followOnTwitter("TWITTER_ACCOUNT_ID", this);
	}
	
	public void onFindOnFacebook(View view) 
	{
		sideMenuLayout.e();
		RavAppLauncher.openFacebookPage("FACEBOOK_PAGE_ID", this);
	}

	public void onShowAttido(View view)
	{
		sideMenuLayout.e();
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.developer-site.example/?source=pw")));
	}
	
	public void onSettings(View view)
	{
		sideMenuLayout.e();
		
		Intent menuIntent = new Intent(AppContext.get(), SettingsActivity.class);
		startActivity(menuIntent);
	}
	
	public void onRemoveAdverts(View view)
	{
		sideMenuLayout.e();
		AdsManager.purchaseRemoveAds();
	}
	
	public void onScanDevice(View view)
	{
		sideMenuLayout.e();
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dialog_scan_title_2));
		String [] items;
		
		// while a scan is running a stop option is added
		if (ScanImporter.getInstance().isScanning())
		{
			items = new String [] { getString(R.string.dialog_scan_downloads), getString(R.string.dialog_scan_device), getString(R.string.dialog_scan_stop) };
		}
		else
		{
			items = new String [] { getString(R.string.dialog_scan_downloads), getString(R.string.dialog_scan_device) };
		}
		
		builder.setSingleChoiceItems(items, -1, new ScanDeviceListener(this));
		builder.setNegativeButton(getString(R.string.option_cancel), new CancelClickListener(this));
		AlertDialog alert = builder.create();
		alert.show();
		updateSideMenuCounts();
	}
	
	public void onStopScanDevice(View v)
	{
		sideMenuLayout.e();
		ScanImporter.getInstance().stopScan(true);
		updateSideMenuCounts();
	}

	// scan a two d barcode; offer the store page of a scanner app if none can be started
	public void onScanBarcode(View v)
	{
		boolean success = startScanForResult("com.google.zxing.client.android.SCAN");
		if (!success && RavAppLauncher.getAppStore() == AppStore.GooglePlay && RavAppLauncher.isGooglePlayInstalled())
		{
			RavAppLauncher.showAppInStore(this, "com.google.android.apps.unveil");
		}

		sideMenuLayout.e();
	}
	
	private boolean startScanForResult(String extra)
	{
		boolean success = false;
		if (isActivityAvailable(extra))
		{
			try 
			{
				startActivityForResult(new Intent(extra), scanRequestCode);
				success = true;
			}
			catch (SecurityException e) 
			{
				DebugLog.log("MainActivity", e.toString());        
				DebugLog.logException("Crash", e, "MainActivity");
				e.printStackTrace();
			}	        
		}
		return success;
	}
	
	private boolean isActivityAvailable(String action)
	{
		boolean result = false;

		try
		{
			Intent intent = new Intent(action);
			List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
			result = list.size() > 0;
		}
		catch (ActivityNotFoundException e)
		{
			result = false;
		}
		catch (Exception e)
		{
			result = false;
		}
		
		return result;
	}
	
	public void onUpdateAll(View v)
	{
		if (getSdk().isUpdating())
		{
			Toast.makeText(this, R.string.sync_already_running, Toast.LENGTH_SHORT).show();
		}
		else
		{
			sideMenuLayout.e();
			startSync(true);                  
			updateSideMenuCounts();
		}
	}

	public void onStopUpdateAll(View v)
	{
		if (getSdk().isUpdating())
		{
			sideMenuLayout.e();
			AppState.getInstance().getSyncManager().stopSync();
			updateSideMenuCounts();
		}
	}	

	public void onRightNavButton(View v)
	{
		if (pager.getCurrentItem() == mapTabIndex)
		{
			if (mapView != null)
			{
				mapView.showFilterDialog();
			}
		}
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.sortby_title));
			String [] items = new String [] { getString(R.string.sortby_az), getString(R.string.sortby_za),
											  getString(R.string.sortby_rel_newest), getString(R.string.sortby_rel_oldest),
											  getString(R.string.sortby_imp_newest), getString(R.string.sortby_imp_oldest) };
			
			builder.setSingleChoiceItems(items, AppSettings.getInstance().getOrderByIndex(), new SortClickListener(this));
			builder.setNegativeButton(getString(R.string.option_cancel), new SortCancelListener(this));
			AlertDialog alert = builder.create();
			alert.show();	
		}
	}

	@Override
	public final void h()
	{
		// older devices need the map refreshed
		if (Build.VERSION.SDK_INT < 13 && pager.getCurrentItem() == mapTabIndex && mapView != null)
		{     	
			pager.post(new ArchiveRefreshRunnable(this));
		}			
	}

	@Override
	public final void i()
	{
		updateSideMenuCounts();
	}

	@Override
	public final boolean j()
	{
		sideMenuLayout.e();
		return true;
	}

	@Override
	public final void onProgressDetail(String ref, Pass pass) 
	{
	}

	@Override
	public final void onProgressUpdate(int current, int total)
	{
	}

	@Override
	public final void onUpdateComplete(int result)
	{
		UiThread.post(new RefreshRunnable(this));
	}
}
