/*
 * Shows one pass at a time with horizontal swiping through a list of cloned passes, plus a rear
 * side that lists associated apps and push and notification toggles. A swipe snapshots the current
 * front into a second image, swaps in the new pass and slides both images together, with
 * animations queued through runningAnimations and pendingAnimations. The prevVisible and swapping
 * flags block recalculateLayouts2 during a swap and set layoutDeferred so that releaseTicket
 * reruns it later. The view registers with PassManager in initViews and unregisters in
 * onDetachedFromWindow, and onPassStateChanged keeps the cloned list and the rear side in step
 * with store changes.
 */
package com.garvarix.passwallet.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.an;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.common.AppSettings;
import com.garvarix.passwallet.common.PassStore;
import com.garvarix.passwallet.common.dataobjects.AssociatedAppsItem;
import com.garvarix.passwallet.common.dataobjects.Pass;
import com.garvarix.passwallet.platform.RavArrayListSerializable;
import com.garvarix.passwallet.platform.pushservice.PushRegistration;
import com.garvarix.passwallet.sdk.PassManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.sdk.datatype.PassState;
import com.garvarix.passwallet.sdk.datatype.StoreState;
import com.garvarix.passwallet.sdk.listeners.PassStoreListener;
import com.garvarix.passwallet.sdk.view.PassView;
import com.garvarix.passwallet.widget.AdBarHelper;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;
import uk.co.obvetia.ravlib.platform.AppUtils;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.RavAppLauncher;

/**
 * Acts as its own touch listener, sending events to a GestureListener, and as a store listener, so
 * one instance holds both the gesture state and the pass list those events change.
 */
public class SwipablePassView extends PassView implements View.OnTouchListener, PassStoreListener
{
	private int darkGreyColor;
	private int blackColor;

	/**
	 * Both are created in initViews and drawn in dispatchDraw, one along the left edge of
	 * barcodeBounds and one along the right.
	 */
	android.support.v4.widget.h leftEdgeEffect,rightEdgeEffect;								

	/**
	 * Position of the shown pass in passList; -1 turns swiping off in setPassInfo, and
	 * onPassStateChanged lowers it when the shown pass is deleted.
	 */
	int passIndex;
	private Animation detailAnimation;
	private TranslateAnimation prevAnimation;
	private ImageView prevImage = null;
	/**
	 * Holds the old front while a swap animates; releaseTicket recycles it and sets it to null.
	 */
	private Bitmap snapshotBitmap = null;
	private ImageView detailImage = null;
	View buttonsView = null;
	private GestureDetector gestureDetector2 = null;
	private GestureListener gestureListener = null;

	/**
	 * Stays true until setPassArray runs; hasPassArray needs both this flag cleared and passList
	 * set.
	 */
	boolean notInPassArray = true;
	boolean canSwipe = true;
	private boolean prevVisible = false;
	private boolean swapping = false;
	boolean swapped = false;
	/**
	 * Filled with SdkPass.clone results in setPassArray; onPassStateChanged replaces or removes
	 * entries in place.
	 */
	ArrayList<SdkPass> passList = null;
	PassStore currentPassInfo = null;
	private ImageView fullBarcodeView = null;

	ScaledBitmap swipeListener = null;

	/**
	 * Set by recalculateLayouts2 to the button frame width by the view height, and read only by
	 * dispatchDraw.
	 */
	private Rect barcodeBounds = new Rect();

	/**
	 * Lazily filled package cache, cleared at the end of the associated-apps step of
	 * updateRearLayout so each refresh reads the installed packages again.
	 */
	List<ApplicationInfo> installedApps = null;

	/**
	 * pendingShowBack and recenterPending are set together by findActivity; the first is cleared
	 * in onFlipAnimationEnd and the second in resizeRearWebView.
	 */
	boolean pendingShowBack = false;
	boolean recenterPending = false;
	boolean refreshingRear = false;

	CompoundButton.OnCheckedChangeListener notificationsListener = new NotificationsToggleListener(this);
	CompoundButton.OnCheckedChangeListener pushListener = new PushToggleListener(this);

	/**
	 * enqueueAnimation starts a listener's animations only when runningAnimations is empty;
	 * otherwise the listener waits in pendingAnimations.
	 */
	ArrayList<PassAnimationListener> pendingAnimations = new ArrayList<PassAnimationListener>();
	ArrayList<PassAnimationListener> runningAnimations = new ArrayList<PassAnimationListener>();

	private boolean adsHidden = false;

	/**
	 * Kept in fields so that the same instances can later be removed from their view tree
	 * observers.
	 */
	ViewTreeObserver.OnGlobalLayoutListener rearLayoutListener = new RearLayoutListener(this);
	ViewTreeObserver.OnGlobalLayoutListener buttonsLayoutListener = new ButtonsLayoutListener(this);
	private ViewTreeObserver.OnGlobalLayoutListener topBarLayoutListener = new TopBarLayoutListener(this);

	/**
	 * Every constructor runs initViews after the superclass is built, so the child views and
	 * listeners are ready before any setter is called.
	 */
	public SwipablePassView(Context context)
	{
		super(context);
		initViews();
	}

	public SwipablePassView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	public SwipablePassView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initViews();
	}

	/**
	 * Draws the children first and then the two edge objects over them. The left one is drawn in a
	 * canvas turned -90° about the bottom-left corner of barcodeBounds, and the right one in a
	 * canvas turned 90° about the top-right corner. Each object is skipped when its a() returns
	 * true, and if either a(canvas) returns true then an.b(this) is called.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas)
	{
		super.dispatchDraw(canvas);

		boolean needsInvalidate = false;
		if(!leftEdgeEffect.a())
		{
	        final int restoreCount = canvas.save();

	        canvas.translate(barcodeBounds.left, barcodeBounds.bottom);
	        canvas.rotate(-90.f, 0, 0);

	        // Height is passed before width because the canvas is turned a quarter turn, so its x
	        // axis runs along the vertical edge.
	        leftEdgeEffect.a(barcodeBounds.height(), barcodeBounds.width());

	        if (leftEdgeEffect.a(canvas))
	            needsInvalidate = true;
	        canvas.restoreToCount(restoreCount);
		}

		if(!rightEdgeEffect.a())
		{
	        final int restoreCount = canvas.save();

	        canvas.translate(barcodeBounds.right, barcodeBounds.top);
	        canvas.rotate(90.f, 0, 0);

	        rightEdgeEffect.a(barcodeBounds.height(), barcodeBounds.width());

	        if (rightEdgeEffect.a(canvas))
	            needsInvalidate = true;
	        canvas.restoreToCount(restoreCount);
		}

        if (needsInvalidate)
            an.b(this);
	}

	/**
	 * May be null; every call into the listener checks for null first.
	 */
	public void setSwipablePassListener(ScaledBitmap listener)
	{
		swipeListener = listener;
	}

	/**
	 * The colours cached here are used by setToggle for its labels. The PassManager registration
	 * made here is undone in onDetachedFromWindow.
	 */
	private void initViews()
	{
		prevImage = (ImageView) findViewById(R.id.pass_detail_prev);
		detailImage = (ImageView) findViewById(R.id.detail_view);
		gestureListener = new GestureListener(this);
		gestureDetector2 = new GestureDetector(getContext(), gestureListener);
		PassManager.getInstance().addListener(this);

		darkGreyColor = getResources().getColor(R.color.dark_grey);
		blackColor = getResources().getColor(R.color.black);

		// View groups skip their own drawing by default, so this flag is cleared to have the view
		// drawn.
		setWillNotDraw(false);

		leftEdgeEffect = new android.support.v4.widget.h(getContext());
		rightEdgeEffect = new android.support.v4.widget.h(getContext());
	}

	/**
	 * Builds a new list from clones rather than keeping the caller's list. An empty input still
	 * makes hasPassArray true, with a size of 0.
	 */
	public void setPassArray(ArrayList<SdkPass> passArray)
	{
		passList = new ArrayList<SdkPass>();
		for(SdkPass next : passArray)
			passList.add(SdkPass.clone(next));
		notInPassArray = false;
	}

	/**
	 * Swiping is only ever turned off here, for index -1 or a pass type id of 1; only setCanSwipe
	 * can turn it back on.
	 */
	public final void setPassInfo(PassStore curPassInfo, int posInList)
	{
		currentPassInfo = curPassInfo;
		passIndex = posInList;
		if(passIndex == -1 || PassManager.getInstance().getPassTypeId(currentPassInfo.getPassId()) == 1) setCanSwipe(false);
	}

	public void setCanSwipe(boolean canSwipe)
	{
		this.canSwipe = canSwipe;
	}

	/**
	 * Clears the image before recycling the bitmap, so the view never holds a recycled bitmap. Any
	 * layout skipped while the swap was on screen then runs with existsAlready false.
	 */
	public final void releaseTicket()
	{
		prevImage.setVisibility(View.GONE);
		prevImage.setImageDrawable(null);
		if(snapshotBitmap != null) snapshotBitmap.recycle();
		snapshotBitmap = null;
		prevVisible = false;

		if(layoutDeferred)
			recalculateLayouts2(false);
	}

	/**
	 * Showing the snapshot sets prevVisible again, so recalculateLayouts2 keeps deferring until
	 * releaseTicket.
	 */
	public final void restoreBrightness()
	{
		prevImage.setVisibility(View.VISIBLE);
		prevVisible = true;
		swapping = false;
		swapped = false;
	}

	/**
	 * Swaps to newPass and animates the change. If an earlier swap is still visible or running, it
	 * is cut short first: its queued and running animations are dropped, both images stop, the
	 * snapshot is released and swapped is set. For left, the new front uses in_left and the old
	 * snapshot slides one full width to the right. Otherwise it uses in_right and the snapshot
	 * slides one width to the left. Both animations take 300 ms and share one
	 * PassAnimationListener.
	 */
	public final synchronized void swapToPass(SdkPass newPass, boolean left)
	{
		Logger.d("SwipablePassView", "Swipe from " + getPass().getTitleText() + " to " + newPass.getTitleText());
		com.crashlytics.android.Crashlytics.log("swapToPass " + left);

		if(prevVisible || swapping)
		{
			pendingAnimations.clear();

			detailImage.clearAnimation();
			prevImage.clearAnimation();

			releaseTicket();
			swapped = true;
			if(swapping)
				if(runningAnimations.size() > 0)
					runningAnimations.clear();
		}

		swapping = true;
		// The snapshot must be taken before setPass, or it would capture the new pass instead of
		// the old one.
		snapshotBitmap = getFrontBitmap();
		prevImage.setImageBitmap(snapshotBitmap);

		setPass(newPass);

		if(left)
		{
			detailAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.in_left);

			// With values relative to the image itself, 0 to 1.0 moves it by exactly its own
			// width; for example a 720 px wide image ends 720 px to the right.
			prevAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.f,
					Animation.RELATIVE_TO_SELF, 1.f,
					Animation.ABSOLUTE, 0.f, 
					Animation.ABSOLUTE, 0.f);
		}
		else
		{
			detailAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.in_right);

			prevAnimation = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.f,
					Animation.RELATIVE_TO_SELF, -1.f,
					Animation.ABSOLUTE, 0.f, 
					Animation.ABSOLUTE, 0.f);
		}
		// The incoming front keeps its end position after the animation, while the outgoing
		// snapshot does not.
		detailAnimation.setFillAfter(true);
		detailAnimation.setDuration(300);

		prevAnimation.setFillAfter(false);
		prevAnimation.setDuration(300);

		PassAnimationListener singleAnimListener = new PassAnimationListener(this, detailAnimation, prevAnimation);
		detailAnimation.setAnimationListener(singleAnimListener);
		prevAnimation.setAnimationListener(singleAnimListener);
		enqueueAnimation(singleAnimListener);
	}

	/**
	 * The rear layout listener is added before the superclass builds the ticket, so the layout
	 * passes that follow are observed. The rear contents are refreshed only when colorFront is
	 * true.
	 */
	@Override
	protected final void prepareTicket(boolean colorFront)
	{
		getRearLayout().getViewTreeObserver().addOnGlobalLayoutListener(rearLayoutListener);

		super.prepareTicket(colorFront);

		if(colorFront)
			updateRearLayout();
	}

	/**
	 * Rebuilds the rear side in three steps, each of which fetches the rear layout again:
	 * associated apps, then the push toggle, then the notifications toggle. After that it sets
	 * spacer visibility from the three flags. For example, push true and notifications false shows
	 * the spacer and switch_container, and hides internal_divider and spacer_text. It ends with
	 * recalculateLayouts2(true) because row heights may have changed.
	 */
	private void updateRearLayout()
	{
		Pass p = PassManager.getInstance().getPass(getPass());

		// The same type id 1 that turns swiping off; the toggles below are only enabled for this
		// type.
		boolean isEventTicket = PassStore.getTypeId(p) == 1;

		refreshingRear = true;

		View rearLayout;

		boolean associated = false, push = false, notifications = false, spacerMid = false;

		rearLayout = getRearLayout();
		if(rearLayout != null)
		{
			loadInstalledApps();
			RavArrayListSerializable associatedApps = filterAssociatedApps(p.getAssociatedApps());
			// When the pass lists no usable apps, a fallback list is taken from a fixed table
			// keyed by pass type identifier and filtered the same way; an unknown identifier gives
			// an empty list.
			if(associatedApps == null || associatedApps.getCount() == 0)
			{
				associatedApps = new RavArrayListSerializable();
				final String passID = p.getPassTypeIdentifier();
				if(passID.equals("pass.com.renfe.Renfe-Abonos"))
				{
					associatedApps.add(new AssociatedAppsItem("Renfe", "com.renfe.renfe.mobi", ""));
					associatedApps.add(new AssociatedAppsItem("RenfeTicket", "com.renfe.wsm", ""));
					associatedApps.add(new AssociatedAppsItem("Renfe", "com.mo2o.renfe", ""));
				}
				else if(passID.equals("pass.entradascom"))
				{
					associatedApps.add(new AssociatedAppsItem("entradas.com", "com.entradas.portalandroid", ""));
				}
				else if(passID.equals("pass.com.wizzair.WizzAirApp.BoardingCard"))
				{
					associatedApps.add(new AssociatedAppsItem("Wizz Air", "com.wizzair.WizzAirApp", ""));
				}
				else if(passID.equals("pass.com.lufthansa.mbp"))
				{
					associatedApps.add(new AssociatedAppsItem("Lufthansa", "com.lufthansa.android.lufthansa", "com.lufthansa.android.lufthansa"));
					associatedApps.add(new AssociatedAppsItem("Lufthansa Quartett", "com.iapps.lhquartett.activities", ""));
					associatedApps.add(new AssociatedAppsItem("Lufthansa Wishing Stars", "com.lh.wunschhimmel", ""));
				}
				else if(passID.equals("pass.germanwings.boardingpass"))
				{
					associatedApps.add(new AssociatedAppsItem("Germanwings", "com.germanwings.android", ""));
				}
				else if(passID.equals("pass.com.ticketea.eticket"))
				{
					associatedApps.add(new AssociatedAppsItem("ticketea CheckPoint", "com.ticketea.checkpoint", ""));
				}
				else if(passID.equals("pass.booking.swiss.com"))
				{
					associatedApps.add(new AssociatedAppsItem("SWISS", "com.yoc.swiss.swiss", ""));
				}
				associatedApps = filterAssociatedApps(associatedApps);
				associated = associatedApps.getCount() > 0;
			}
			LinearLayout layoutAssociatedApps = (LinearLayout)rearLayout.findViewById(R.id.layout_associated);
			// For each item, packages that are installed from either store field, without
			// duplicates, each get an open row; if none are installed, one store row is made from
			// the package for the current store. The flag ends true if any row was added as
			// visible.
			if(associatedApps.getCount() > 0)
			{
				associated = false;
				layoutAssociatedApps.removeAllViews();
				for(int i = 0; i < associatedApps.getCount(); ++i)
				{
					if(!(associatedApps.get(i) instanceof AssociatedAppsItem)) continue;
					AssociatedAppsItem item = (AssociatedAppsItem)associatedApps.get(i);
					String linkText = item.getName();
					String storeAppLink = item.getPackageName(RavAppLauncher.getAppStore());

					final ArrayList<String> deeplinkIds = new ArrayList<String>();
					if(item.getGooglePlayPackage() != null && item.getGooglePlayPackage().length() > 0 && getLayoutResId(item.getGooglePlayPackage()))
						deeplinkIds.add(item.getGooglePlayPackage());
					if(item.getAmazonPackage() != null && item.getAmazonPackage().length() > 0 && getLayoutResId(item.getAmazonPackage())
							&& !deeplinkIds.contains(item.getAmazonPackage()))
						deeplinkIds.add(item.getAmazonPackage());

					if(deeplinkIds.size() > 0)
						for(String installedLink : deeplinkIds)
							associated |= addAssociatedApp(installedLink, "", p, layoutAssociatedApps);
					else
						associated |= addAssociatedApp(storeAppLink, linkText, p, layoutAssociatedApps);
				}
			}

			// The list and its spacer are hidden when no visible row was added.
			layoutAssociatedApps.setVisibility(associated ? View.VISIBLE : View.GONE);

			findViewById(R.id.app_list_spacer).setVisibility(associated ? View.VISIBLE : View.GONE);

			installedApps = null;
		}

		rearLayout = getRearLayout();
		if(rearLayout != null)
		{
			// With no push support at all, push stays false and the row is hidden. A type-1 pass
			// with a registered device gets an enabled toggle only if the pass supports push. Any
			// other pass gets a disabled toggle, and its row is shown when the pass supports push.
			if(PushRegistration.isSupported())
			{
				if(isEventTicket && PushRegistration.isRegistered())
				{
					if(!p.isPushSupported())
					{
						push = false;
						setToggle(R.id.toggle_push, false, false, R.id.label_push, pushListener);
					}
					else
					{
						push = true;
						setToggle(R.id.toggle_push, true, p.isPushEnabled(), R.id.label_push, pushListener);
					}
				}
				else
				{
					push = p.isPushSupported();
					setToggle(R.id.toggle_push, false, false, R.id.label_push, pushListener);
				}
			}
			rearLayout.findViewById(R.id.layout_push).setVisibility(push ? View.VISIBLE : View.GONE);
		}

		rearLayout = getRearLayout();
		if(rearLayout != null)
		{
			// The row is shown whenever the pass supports notifications; the toggle is enabled
			// only for a type-1 pass while notifications are on for the whole app.
			if(p.isNotificationsSupported())
			{
				if(isEventTicket)
				{
					if(AppSettings.getInstance().isNotificationsEnabled())
					{
						setToggle(R.id.toggle_notifications, true, p.isNotificationsEnabled(), R.id.label_notifications, notificationsListener);
					}
					else
					{
						setToggle(R.id.toggle_notifications, false, false, R.id.label_notifications, notificationsListener);
					}
				}
				else
				{
					setToggle(R.id.toggle_notifications, false, false, R.id.label_notifications, notificationsListener);
				}
				notifications = true;
			}
			rearLayout.findViewById(R.id.layout_notifications).setVisibility(notifications ? View.VISIBLE : View.GONE);
		}

		spacerMid = push || notifications;

		getRearLayout().findViewById(R.id.spacer).setVisibility(spacerMid ? View.VISIBLE : View.GONE);

		getRearLayout().findViewById(R.id.switch_container).setVisibility((spacerMid || associated) ? View.VISIBLE : View.GONE);

		getRearLayout().findViewById(R.id.internal_divider).setVisibility(push && notifications ? View.VISIBLE : View.GONE);

		getRearLayout().findViewById(R.id.spacer_text).setVisibility(notifications ? View.VISIBLE : View.GONE);

		refreshingRear = false;

		recalculateLayouts2(true);
	}

	/**
	 * Any failure gives an empty list, so lookups report the package as not installed instead of
	 * throwing.
	 */
	private void loadInstalledApps()
	{
		// Cache the list of installed applications
		try
		{
			installedApps = getContext().getPackageManager().getInstalledApplications(0);
		}
		catch(Exception e)
		{
			installedApps = new ArrayList<ApplicationInfo>();
			DebugLog.logException("SwipablePassView", e);
		}
	}

	/**
	 * Returns true only if an installed application has exactly this package name; it scans the
	 * cache in order and loads it on first use.
	 */
	private boolean getLayoutResId(String name)
	{
		if(installedApps == null)
			loadInstalledApps();

		for(ApplicationInfo info : installedApps)
			if(info.packageName.equals(name))
				return true;
		return false;
	}

	/**
	 * Adds one row for the package and returns whether that row is visible. A null or empty name
	 * adds nothing and returns false. An installed package gets an open button with its own label,
	 * icon and AppOpenListener. A package that is not installed gets a view button bound to the
	 * current store when that store is available. Otherwise the row is still added but disabled
	 * and hidden, and the method returns false.
	 */
	private boolean addAssociatedApp(String storeAppLinkName, String linkText, Pass p, LinearLayout layoutAssociatedApps)
	{
		boolean flag = false;
		if(storeAppLinkName != null && storeAppLinkName.length() != 0)
		{
			RelativeLayout relativeLayout = (RelativeLayout)inflate(getContext(), R.layout.rear_associated_app_view, null);
			ImageView imageIcon = (ImageView) relativeLayout.findViewById(R.id.image_icon_associated);
			TextView textView1 = (TextView) relativeLayout.findViewById(R.id.label_associated_name);
			Button buttonOpen = (Button) relativeLayout.findViewById(R.id.button_open_associated);
			if(getLayoutResId(storeAppLinkName))
			{
				flag = true;
				buttonOpen.setText(getResources().getString(R.string.app_open));
				textView1.setText(AppUtils.getAppName(getContext(), storeAppLinkName));
				try
				{
					Drawable drawableIcon = getContext().getPackageManager().getApplicationIcon(storeAppLinkName);
					imageIcon.setImageDrawable(drawableIcon);
				}
				catch(PackageManager.NameNotFoundException namenotfoundexception)
				{
					namenotfoundexception.printStackTrace();
				}
				buttonOpen.setOnClickListener(new AppOpenListener(this, p, storeAppLinkName));
			}
			else
			{
				buttonOpen.setText(getResources().getString(R.string.app_view));
				textView1.setText(storeAppLinkName);
				if(isGooglePlayAvailable())
				{
					flag = true;
					bindAppButton(p, relativeLayout, storeAppLinkName, linkText, RavAppLauncher.AppStore.GooglePlay);
				}
				else if(isAmazonAvailable())
				{
					flag = true;
					bindAppButton(p, relativeLayout, storeAppLinkName, linkText, RavAppLauncher.AppStore.AmazonMarket);
				}
				else
				{
					flag = false;
					buttonOpen.setEnabled(false);
					imageIcon.setImageDrawable(null);
					relativeLayout.setVisibility(View.GONE);
				}
			}
			layoutAssociatedApps.addView(relativeLayout);
		}
		return flag;
	}

	/**
	 * A store counts as available only when it is the configured store and its own app is
	 * installed; the same holds for the Amazon check below.
	 */
	private static boolean isGooglePlayAvailable()
	{
		return(RavAppLauncher.getAppStore() == RavAppLauncher.AppStore.GooglePlay && RavAppLauncher.isGooglePlayInstalled());
	}

	private static boolean isAmazonAvailable()
	{
		return(RavAppLauncher.getAppStore() == RavAppLauncher.AppStore.AmazonMarket && RavAppLauncher.isAmazonInstalled());
	}

	/**
	 * Keeps only AssociatedAppsItem entries that either have a package for the available store or
	 * have an installed package in either field. For example, an item with only an Amazon package
	 * is dropped while Google Play is the store and the package is not installed.
	 */
	private RavArrayListSerializable filterAssociatedApps(RavArrayListSerializable associatedApps)
	{
		RavArrayListSerializable filteredList = new RavArrayListSerializable();
		for(int i = 0; i < associatedApps.size(); ++i)
		{
			if(!(associatedApps.get(i) instanceof AssociatedAppsItem))
				continue;

			AssociatedAppsItem appItem = (AssociatedAppsItem)associatedApps.get(i);
			boolean isAssociatedAppAdded = false;

			// compare store package to available stores
			if(isGooglePlayAvailable() && appItem.getGooglePlayPackage() != null && appItem.getGooglePlayPackage().length() > 0)
				isAssociatedAppAdded = true;
			else if(isAmazonAvailable() && appItem.getAmazonPackage() != null && appItem.getAmazonPackage().length() > 0)
				isAssociatedAppAdded = true;

			// otherwise keep apps that are already installed
			 if(!isAssociatedAppAdded &&
					((appItem.getGooglePlayPackage() != null && appItem.getGooglePlayPackage().length() > 0 && getLayoutResId(appItem.getGooglePlayPackage())) ||
					(appItem.getAmazonPackage() != null && appItem.getAmazonPackage().length() > 0 && getLayoutResId(appItem.getAmazonPackage()))))
				isAssociatedAppAdded = true;

			if(isAssociatedAppAdded)
				filteredList.add(appItem);
		}

		return filteredList;
	}

	/**
	 * Uses the store app's icon with the caller's link text. A non-empty referrer such as abc
	 * becomes &referrer=abc, but only when Google Play is the available store.
	 */
	private void bindAppButton(final Pass p, RelativeLayout layout, final String packageName, final String storeAppLinkName, final RavAppLauncher.AppStore appStore)
	{
		Button buttonOpen = (Button) layout.findViewById(R.id.button_open_associated);
		ImageView imageIcon = (ImageView)layout.findViewById(R.id.image_icon_associated);
		TextView textView1 = (TextView)layout.findViewById(R.id.label_associated_name);
		try
		{
			String storeAppName = RavAppLauncher.getStorePackageName(appStore);
			Drawable dIcon = getContext().getPackageManager().getApplicationIcon(storeAppName);
			imageIcon.setImageDrawable(dIcon);
			textView1.setText(storeAppLinkName);
		}
		catch(PackageManager.NameNotFoundException namenotfoundexception)
		{
			namenotfoundexception.printStackTrace();
		}

		final String referrerTrackingCode;
		if(isGooglePlayAvailable() && p.getReferrer() != null && p.getReferrer().length() > 0)
			referrerTrackingCode = "&referrer=" + p.getReferrer();
		else
			referrerTrackingCode = "";

		buttonOpen.setOnClickListener(new AppViewListener(this, appStore, packageName, referrerTrackingCode));
	}

	/**
	 * Acts only on the front side: it sets both pending flags and starts a flip with
	 * animateFlip(0); resizeRearWebView later recentres the front, and onFlipAnimationEnd finishes
	 * the pending step.
	 */
	public final void findActivity()
	{
		if(!isShowingBack())
		{
			recenterPending = true;
			pendingShowBack = true;
			animateFlip(0);
		}
	}

	/**
	 * Handles either a ToggleButton or, from API 14 on, a Switch; any other view type leaves the
	 * toggle untouched. The label is black when the toggle is enabled and dark grey when it is
	 * disabled.
	 */
	@SuppressLint("NewApi")
	private void setToggle(int toggleId, boolean enabled, boolean checked, int labelId, CompoundButton.OnCheckedChangeListener listener)
	{
		View rearLayout = getRearLayout();
		View toggle = rearLayout.findViewById(toggleId);
		if(toggle instanceof ToggleButton)
		{
			ToggleButton toggleButton = (ToggleButton)(toggle);
			toggleButton.setEnabled(enabled);
			toggleButton.setChecked(checked);
			toggleButton.setOnCheckedChangeListener(listener);
		}
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && toggle instanceof Switch)
		{
			Switch toggleButton = (Switch)(toggle);
			toggleButton.setEnabled(enabled);
			toggleButton.setChecked(checked);
			toggleButton.setOnCheckedChangeListener(listener);
		}

		TextView label = (TextView)rearLayout.findViewById(labelId);
		if(label != null)
		{
			if(enabled)
				label.setTextColor(blackColor);
			else
				label.setTextColor(darkGreyColor);
		}
	}

	/**
	 * Scrolls down by one container height, and only while the front is shown.
	 */
	public final void scrollFrontDown()
	{
		if(!isShowingBack())
		{
			View frontLayout = getFrontLayout();
			if(frontLayout != null)
			{
				ScrollView detailScrollContainer = (ScrollView)frontLayout.findViewById(R.id.detail_scroll_container);
				if(detailScrollContainer != null)
				{
					detailScrollContainer.scrollBy(0, detailScrollContainer.getHeight());
				}
			}
		}
	}

	/**
	 * Synchronized along with swapToPass so a check and the start that follows cannot interleave.
	 * It always starts the animations held in the detailAnimation and prevAnimation fields, which
	 * are the ones set by the latest swap.
	 */
	private synchronized void enqueueAnimation(PassAnimationListener singleAnimListener)
	{
		if(runningAnimations.size() == 0)
		{
			runningAnimations.add(singleAnimListener);
			detailImage.startAnimation(detailAnimation);
			prevImage.startAnimation(prevAnimation);
		}
		else
		{
			pendingAnimations.add(singleAnimListener);
		}
	}

	/**
	 * Events the gesture detector does not consume go to this view's own onTouchEvent, not to v.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		boolean result = gestureDetector2.onTouchEvent(event);
		if(!result)
			return super.onTouchEvent(event);

		return result;
	}

	/**
	 * Runs after the superclass has changed the state. Ads are shown only when the large barcode
	 * is now hidden and setAdsHidden has not been given true; for example, opening the large
	 * barcode always hides the ads.
	 */
	@Override
	public void toggleLargeBarcode()
	{
		super.toggleLargeBarcode();

		Context c = getContext();
		boolean toggleTo = !isShowingLargeBarcode() && !adsHidden;

		if(c instanceof Activity)
		{
			AdBarHelper.setAdsVisible(toggleTo, (Activity) c);
		}

		if(swipeListener != null)
			swipeListener.onLargeBarcodeToggled(isShowingLargeBarcode());
	}

	/**
	 * Passing true keeps ads hidden on every later barcode toggle.
	 */
	public void setAdsHidden(boolean visibility)
	{
		adsHidden = visibility;
	}

	@Override
	protected ImageView getFullBarcodeFrame()
	{
		return fullBarcodeView != null ? fullBarcodeView : super.getFullBarcodeFrame();
	}

	public void setFullScreenBarcodeView(ImageView fullBarcodeView)
	{
		this.fullBarcodeView = fullBarcodeView;
	}

	/**
	 * Adds the front bitmap's height minus the barcode bottom to getSpaceBelowPass. For example,
	 * 800 - 600 + 100 = 300. Without a barcode rectangle or front bitmap it returns
	 * Integer.MAX_VALUE.
	 */
	public int getSpaceBelowBarcode()
	{
		Rect barcodeRect = getPass().getBarcodeRect();
		Bitmap frontBitmap = getFrontBitmap();
		int spaceBelowBarcode = (barcodeRect == null || frontBitmap == null) ? Integer.MAX_VALUE : frontBitmap.getHeight() - barcodeRect.bottom;
		// No barcode: unlimited space, avoid overflowing the sum
		if(spaceBelowBarcode == Integer.MAX_VALUE)
			return spaceBelowBarcode;
		return(spaceBelowBarcode + getSpaceBelowPass());
	}

	/**
	 * Gives parent_layout height minus the front bitmap height minus the container top, for
	 * example 1200 - 800 - 150 = 250. It can be negative, and it is 0 without a bitmap.
	 */
	public int getSpaceBelowPass()
	{
		int passView = 0;
		Bitmap frontBitmap = getFrontBitmap();
		if(frontBitmap != null)
		{
			View parentLayout = findViewById(R.id.parent_layout);
			int passHeight = frontBitmap.getHeight();
			passView = parentLayout.getHeight() - passHeight - getContainer().getTop();
		}
		return passView;
	}

	@Override
	public void onFlipAnimationStart()
	{
		super.onFlipAnimationStart();

		if(swipeListener != null)
			swipeListener.onFlipStart();
	}

	/**
	 * A pending show-back is finished only when the flip ends on the front; if the flip ends on
	 * the back, the flag stays set for a later flip.
	 */
	@Override
	public final void onFlipAnimationEnd()
	{
		super.onFlipAnimationEnd();

		if(swipeListener != null)
			swipeListener.onFlipEnd();

		if(pendingShowBack)
		{
			if(!isShowingBack())
			{
				recalculateLayouts2(true);
				pendingShowBack = false;
			}
		}
	}

	/**
	 * Requires a non-null view. It stays INVISIBLE but keeps its space until recalculateLayouts2
	 * sees a non-zero height and shows it; the listener is removed on detach.
	 */
	public void setButtons(View buttonsView)
	{
		this.buttonsView = buttonsView;
		this.buttonsView.setVisibility(View.INVISIBLE);
		this.buttonsView.getViewTreeObserver().addOnGlobalLayoutListener(buttonsLayoutListener);
	}

	/**
	 * Adds padding and, for RelativeLayout parameters, margins, counting only visible views. For
	 * example, paddings of 4+4 and margins of 8+8 give 24, and a null or hidden view gives 0.
	 */
	private static int getVerticalMargins(View view)
	{
		int margins = 0;
		if(view != null && view.getVisibility() == View.VISIBLE)
		{
			margins += view.getPaddingTop() + view.getPaddingBottom();
			ViewGroup.LayoutParams viewLayout = view.getLayoutParams();
			if(viewLayout != null && viewLayout instanceof RelativeLayout.LayoutParams)
			{
				RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams)viewLayout;
				margins += rlParams.topMargin + rlParams.bottomMargin;
			}
		}
		return margins;
	}

	/**
	 * A new preview can change the front height, so the layout is worked out again.
	 */
	@Override
	public void setPassFrontPreview(SdkPass pass, Bitmap previewBitmap)
	{
		super.setPassFrontPreview(pass, previewBitmap);
		recalculateLayouts2(true);
	}

	/**
	 * Always returns false. When a recentre is pending, it sets the top padding to (h - passH -
	 * adbarH/2) / 2, for example (1000 - 600 - 50) / 2 = 175. It then stretches detail_webview to
	 * fill frontLayout. When the measured parts already reach the frame height, the web view
	 * becomes MATCH_PARENT. Otherwise it grows by the gap; for example, frame 900, total 700 and
	 * web view 400 give 600. The web view is only resized once it has content and a height.
	 */
	@Override
	protected final boolean resizeRearWebView(View frontLayout)
	{
		if(frontLayout != null)
		{
			if(recenterPending)
			{
				recenterPending = false;
				int h = getHeight();
				int passH = frontLayout.getHeight();
				int adbarH = 0;
				View topBar = findTopBar(R.id.top_bar);
				if(topBar != null && topBar.getVisibility() != View.GONE && AdBarHelper.isAdsEnabled())
					adbarH = topBar.getHeight();
				int calcPassTop = (h - passH - adbarH / 2) / 2;
				setPadding(getPaddingLeft(), calcPassTop, getPaddingRight(), getPaddingBottom());
			}

			int newFrameH = frontLayout.getHeight();

			int bgImageHeight = 0;
			Drawable background = frontLayout.getBackground();
			if(background != null && background instanceof BitmapDrawable)
			{
				BitmapDrawable bgDrawable = (BitmapDrawable) background;
				if(bgDrawable.getBitmap() != null)
					bgImageHeight = bgDrawable.getBitmap().getHeight();
			}

			WebView detailWebview = (WebView)frontLayout.findViewById(R.id.detail_webview);
			View switchContainer = frontLayout.findViewById(R.id.switch_container);
			View spacer = frontLayout.findViewById(R.id.spacer);
			if(detailWebview != null && switchContainer != null && spacer != null && detailWebview.getContentHeight() > 0 && detailWebview.getHeight() > 0)
			{
				int buttonHeight = 0;
				if(switchContainer.getVisibility() == View.VISIBLE)
					buttonHeight = switchContainer.getHeight() + getVerticalMargins(switchContainer);

				int spacerHeight = 0;
				if(spacer.getVisibility() == View.VISIBLE)
					spacerHeight = spacer.getHeight() + getVerticalMargins(spacer);

				int separatorHeight = (int) ((getVerticalMargins(frontLayout) + getResources().getDimension(R.dimen.detailed_rear_line_height)));
				int detailWebViewHeight = detailWebview.getHeight() + getVerticalMargins(detailWebview);

				int totalHeight = (buttonHeight + spacerHeight + separatorHeight + detailWebViewHeight);

				if(totalHeight >= newFrameH)
				{
					if(detailWebview.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT)
					{
						detailWebview.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
					}
				}
				else
				{
					int detailHeight = detailWebViewHeight + (newFrameH - totalHeight);
					detailWebview.getLayoutParams().height = detailHeight;
					if(detailWebViewHeight != detailHeight)
						detailWebview.requestLayout();
				}

				Logger.e("SwipablePassView", "onRearFrameLayout bgImageHeight" + bgImageHeight + "  buttonHeight " + buttonHeight + " contentsH " + totalHeight + " frameHeight " + newFrameH + " parentPadding " + separatorHeight + " spacerHeight " + spacerHeight);
			}
		}

		return false;
	}

	/**
	 * Starts at -1, so the first measured bar height always counts as a change.
	 */
	int lastTopBarHeight = -1;
	boolean layoutDeferred = false;
	/**
	 * Returns true only when a pass is present and the sizing below is reached. It defers during a
	 * swap, and it stops when the back is shown or when the detail view is under 100 px tall and
	 * so not laid out yet. If the top bar height changed, the bar listener is removed and added
	 * again so only one copy stays registered. If the height is unchanged, positive and
	 * existsAlready is false, the listener is removed and the method stops.
	 */
	private boolean recalculateLayouts2(boolean existsAlready)
	{
		View detailView;
		View frontLayout;
		if(prevVisible || swapping)
		{
			layoutDeferred = true;
			return false;
		}
		else
			layoutDeferred = false;

		if(isShowingBack())
			return false;

		detailView = findViewById(R.id.detail_view);

		int detailH = detailView.getHeight();
		int h = getHeight();

		if(detailH < 100)
			return false;

		if(!isShowingBack())
		{
			frontLayout = getFrontLayout();
			ScrollView sv = (ScrollView)frontLayout.findViewById(R.id.detail_scroll_container);
			// The minimum height lets the front scroll container fill the whole view height.
			sv.setMinimumHeight(h);
		}

		int adbarH = 0;
		View topBar = findTopBar(R.id.top_bar);
		if(topBar != null && topBar.getVisibility() != View.GONE && AdBarHelper.isAdsEnabled())
		{
			adbarH = topBar.getHeight();
			if(adbarH != lastTopBarHeight)
			{
				topBar.getViewTreeObserver().removeGlobalOnLayoutListener(topBarLayoutListener);
				topBar.getViewTreeObserver().addOnGlobalLayoutListener(topBarLayoutListener);
			}
			else if(adbarH > 0 && !existsAlready)
			{
				topBar.getViewTreeObserver().removeGlobalOnLayoutListener(topBarLayoutListener);
				return false;
			}
			lastTopBarHeight = adbarH;
		}

		if(getPass() != null)
		{
			int buttonsH = buttonsView.getHeight();

			((RelativeLayout.LayoutParams)getLayoutParams()).topMargin = 0;
			RelativeLayout buttonsFrame = (RelativeLayout) findViewById(R.id.button_frame_front);
			((RelativeLayout.LayoutParams)buttonsFrame.getLayoutParams()).topMargin = 0;

			// Buttons with no height yet are not measured, so the padding waits for a later pass
			// triggered by buttonsLayoutListener.
			if(buttonsH != 0)
			{
				int calcPassTop;
				if(h - detailH >= buttonsH)
				{
					// For example, h 1000, detail 600, ad bar 100 and buttons 120 give (1000 - 600
					// - 50 - 120) / 2 = 115. The slack is then 1000 - 115 - 600 - 120 = 165, which
					// pushes the buttons down to the bottom.
					calcPassTop = (h - detailH - adbarH / 2 - buttonsH) / 2;
					setPadding(getPaddingLeft(), calcPassTop, getPaddingRight(), getPaddingBottom());
					barcodeBounds.set(0, 0, buttonsFrame.getWidth(), h);

					RelativeLayout buttonFrameFront = (RelativeLayout) findViewById(R.id.button_frame_front);
					int slack = h - calcPassTop - detailH - buttonsH;
					if(slack < 0)
						slack = 0;
					buttonFrameFront.setPadding(buttonFrameFront.getPaddingLeft(), slack, buttonFrameFront.getPaddingRight(), buttonFrameFront.getPaddingBottom());

					Logger.e("SwipablePassView", "recalculateLayouts(" + existsAlready + ") BUTT CH passH " + detailH + " totalH " + h + " adH " + adbarH + " calcAdH " + lastTopBarHeight + " buttH " + buttonsH + " passTop " + calcPassTop + " slack "+ slack);
				}
				else
				{
					Logger.e("SwipablePassView", "recalculateLayouts(" + existsAlready + ") NO PADD passH " + detailH + " totalH " + h + " adH " + adbarH + " calcAdH " + lastTopBarHeight + " buttH " + buttonsH);
				}

				if(buttonsView.getVisibility() != View.VISIBLE)
				{
					buttonsView.setVisibility(View.VISIBLE);
				}
			}
			else
			{
				Logger.e("SwipablePassView", "recalculateLayouts(" + existsAlready + ") NO BUTT passH " + detailH + " totalH " + h + " adH " + adbarH + " calcAdH " + lastTopBarHeight + " buttH ");
			}
			return true;
		}
		return false;
	}

	/**
	 * Walks up the ancestors and searches each one's subtree, so the nearest ancestor that
	 * contains the id wins; null if none does.
	 */
	private View findTopBar(int topBarId)
	{
		for(ViewParent next = getParent(); next != null; next = next.getParent())
		{
			if(next instanceof View)
			{
				View topBar = ((View)next).findViewById(topBarId);
				if(topBar != null)
				{
					return topBar;
				}
			}
		}
		return null;
	}

	@Override
	protected final boolean shouldResizeRear()
	{
		return false;
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		PassManager.getInstance().removeListener(this);
		View topBar = findTopBar(R.id.top_bar);
		if(topBar != null)
			topBar.getViewTreeObserver().removeGlobalOnLayoutListener(topBarLayoutListener);
		if(buttonsView != null)
			buttonsView.getViewTreeObserver().removeGlobalOnLayoutListener(buttonsLayoutListener);
	}

	@Override
	public final void onStoreStateChanged(int id, StoreState newState)
	{
	}

	/**
	 * A change to any other pass only updates its clone in passList; the loop runs backwards so
	 * removing and re-inserting at i stays correct. For the shown pass, the rear side is refreshed
	 * if visible. On deletion, the entry is removed; for example, in [A, B, C] at index 1,
	 * deleting B leaves [A, C] at index 0 and flings onward. Removing the last pass leaves the
	 * index unchanged and does not fling.
	 */
	@Override
	public final void onPassStateChanged(int id, SdkPass passChanged, PassState newState)
	{
		if(getPass() == null || !getPass().passTypeAndSerialMatch(passChanged))
		{
			if(hasPassArray())
			{
				// There are some changes of pass information.
				// So synchronize inner array with this changes.
				for(int i = passList.size() - 1; i >= 0; --i)
				{
					if(passList.get(i).passTypeAndSerialMatch(passChanged))
					{
						passList.remove(i);
						passList.add(i, SdkPass.clone(passChanged));
					}
				}
			}

			return;
		}

		if(isShowingBack())
			updateRearLayout();

		if(hasPassArray() && passList.size() > passIndex)
		{
			SdkPass curPassInList = passList.get(passIndex);
			int curPassTypeIdInList = PassStore.getTypeId(PassManager.getInstance().getPass(curPassInList));
			if(newState == PassState.DELETED && curPassTypeIdInList == id)
			{
				// The changed pass we are seeing is actually what is in the list, so remove it.
				for(int i = passList.size() - 1; i >= 0; --i)
				{
					if(passList.get(i).passTypeAndSerialMatch(getPass()))
					{
						passList.remove(i);
						if(passList.size() > 0)
						{
							passIndex--;
							gestureListener.fling(-1, 0);
						}
						return;
					}
				}
			}
		}
	}

	/**
	 * Both conditions matter: notInPassArray is cleared only by setPassArray, which also sets
	 * passList.
	 */
	public final boolean hasPassArray()
	{
		return passList != null && !notInPassArray;
	}

	/**
	 * @return number of passes in the pass list
	 */
	public int getPassArraySize()
	{
		return passList != null ? passList.size() : 0;
	}
}
