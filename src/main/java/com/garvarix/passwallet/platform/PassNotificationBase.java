/*
 * Builds and posts the app's notifications through NotificationService: plain message
 * notifications, a progress notification that turns into a stacked message when it completes, a
 * pass header notification showing the pass's front image, and stacked inbox-style notifications.
 * Stacked notifications live in a static map keyed by notification id. The map is loaded lazily
 * from the private file "NotiBase.dat", which holds a version Integer followed by the serialized
 * map, and it is written back after each stacked add, clear or cancel, so
 * restoreStackedNotifications can rebuild them later. On API 16 and above the expanded styles are
 * built by looking up Notification.Builder, BigPictureStyle and InboxStyle methods by name; below
 * API 16 a RemoteViews layout is used instead. Progress state is kept in instance fields, so
 * setProgress has to run before updateProgress or completeProgress on the same instance.
 */
package com.garvarix.passwallet.platform;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.RemoteViews;

import com.garvarix.passwallet.PassWalletApplication;
import com.garvarix.passwallet.R;
import com.garvarix.passwallet.ui.main.MainActivity;
import com.garvarix.passwallet.activity.TicketDetailActivity;
import com.garvarix.passwallet.platform.images.ImageLoader;
import com.garvarix.passwallet.platform.utils.NotificationService;
import com.garvarix.passwallet.sdk.PassManager;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.widget.receivers.NotificationEventReceiver;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;

import uk.co.obvetia.product.ProductFlags;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

/**
 * Each instance keeps its own progress and pass header state, while the stacked-notification map
 * is static and shared by every instance.
 */
@SuppressLint("NewApi")
public class PassNotificationBase {


	/**
	 * Keeps and manages stacked notifications
	 */
	static HashMap<Integer, StackedNotification> stackedNotifications = null;

	// Notification that shows a progress bar
	Notification progressNotification;
	/**
	 * Below API 16 this object is reused across calls and only its ticker and views are refreshed;
	 * from API 16 on it is replaced on each call.
	 */
	private Notification headerNotification;
	/**
	 * progressMax and progressValue give the bar's range and position; a value equal to the max is
	 * treated as completion.
	 */
	int progressMax = 0;
	int progressValue = 0;
	/**
	 * Set by setProgress and used for every later update of the same progress run.
	 */
	int notificationId = 0;
	Context context = null;
	int iconResId = 0;

	/**
	 * Sets the default icon and loads the saved stacked notifications
	 */
	public PassNotificationBase(int notificationType)
	{
		// Captured once at construction and used as the source context for the intents built by
		// instance methods.
		context = AppContext.getContext();
		iconResId = R.drawable.ic_launcher;

		// The first instance triggers the file load; later calls return at once because the map is
		// no longer null.
		PassNotificationBase.loadStackedNotifications();
	}

	/**
	 * Locks and then unlocks the id through NotificationService, so the id ends up unlocked.
	 */
	protected final void refreshNotification(int notiId)
	{
		NotificationService.setLocked(notiId, true);
		NotificationService.setLocked(notiId, false);
	}

	/**
	 * Posts an ongoing (not swipe-dismissable) notification with the icon and msg in the
	 * notification_message layout; tapping it opens MainActivity.
	 */
	protected final void showNotification(String ticker, String msg, int notiId)
	{
		long when = System.currentTimeMillis();
		Notification notification = new Notification(iconResId, ticker, when);
		// FLAG_ONGOING_EVENT keeps the notification from being cleared by the user's swipe or
		// clear-all.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;

		RemoteViews view = new RemoteViews(AppContext.getContext().getPackageName(),	R.layout.notification_message);
		view.setImageViewResource(R.id.image, iconResId);
		view.setTextViewText(R.id.title, msg);

		notification.contentView = view;
		Intent intent = new Intent(context, MainActivity.class);
		// NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
		// replaces any existing task with a fresh MainActivity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Request code 0 with FLAG_CANCEL_CURRENT means each call cancels the earlier
		// PendingIntent for the same MainActivity intent and creates a new one.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
			intent, PendingIntent.FLAG_CANCEL_CURRENT  );

		notification.contentIntent = pendingIntent;

        NotificationService.show(notiId, notification, false);
	}

	public static void lockNotification(int notiId)
	{
		NotificationService.setLocked(notiId, true);
	}

	public static void unlockNotification(int notiId)
	{
		NotificationService.setLocked(notiId, false);
	}



	/**
	 * Posts msg under the stacked id 4 with no expanded message.
	 */
	protected final void showStackedNotification(String ticker, String msg, int notiId)
	{
		showStackableNotification(ticker, msg, null, 4);
	}


	/**
	 * Only id 4 on API 16 or later is merged into a stacked notification; any other id, or an
	 * older platform, gets a single notification from buildNotification. For example, notiId 7 on
	 * API 21 takes the simple path and is not saved to the file.
	 */
	protected final void showStackableNotification(String ticker, String msg, String expandedMsg, int notiId)
	{
		//Show simple android notification for android pre JB


		// or when specific notification is required
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN ||
				notiId != 4 )
		{
			buildNotification(ticker, msg, expandedMsg, notiId, iconResId, true);
			return;
		}

		//show stacked notification for android JB and further
		// Load stacked Submit notifications
		if ( stackedNotifications == null )
		        PassNotificationBase.loadStackedNotifications();

		// A missing entry means no stacked notification exists yet for this id, so a fresh one is
		// made with the app name as its expanded title.
		StackedNotification not = null;
		{
			not = stackedNotifications.get(notiId);
			int id = 0;
			long when = 0;

			id = this.iconResId;
			when = System.currentTimeMillis();

			String expandedTitleText = null;
			// If this notification had no data - load new otherwhise keep old details
			if ( not == null )
			{
				expandedTitleText = PassWalletApplication.getInstance().getResources().getString(R.string.app_name);
				not = new StackedNotification(notiId);
			    not.setExpandedTitleText(expandedTitleText);
				not.setIconResId(R.drawable.ic_launcher);
			}

			// Ticker and time always take the newest values, while earlier lines are kept and the
			// new message is added to them.
			not.setTickerText(ticker);
			not.setWhen(when);
           	not.addLine(msg, expandedMsg);
           	// A single space is non-empty, so buildInboxNotification still sets a summary on the
           	// inbox style.
           	not.setSummaryText(" ");
		}

		// onlyIfVisible false lets the ticker be set, so the new message is announced.
		Notification notification = PassNotificationBase.buildStackedNotification(not, false);
		Context context = AppContext.getContext();
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
			intent, PendingIntent.FLAG_CANCEL_CURRENT  );

		notification.contentIntent = pendingIntent;

		NotificationService.show(notiId, notification, false);
		// Stored under the entry's own id and saved at once, so the file always reflects the
		// latest stacked lines.
		stackedNotifications.put(not.getNotificationId(), not);
		saveStackedNotifications();
	}


	/**
	 * Builds a RemoteViews notification that opens MainActivity when tapped. It unlocks and posts
	 * it only when fSetNotification is true; either way the notification is returned, so callers
	 * can also post it themselves.
	 */
	private static Notification buildNotification(String ticker, String msg, String expandedMsg, int notId, int iconResId, boolean fSetNotification)
	{
		long when = System.currentTimeMillis();
		Notification notification = new Notification(iconResId, ticker, when);

		RemoteViews view = new RemoteViews(AppContext.getContext().getPackageName(),	R.layout.notification_message);
		view.setImageViewResource(R.id.image, iconResId);
		view.setTextViewText(R.id.title, msg);

		notification.contentView = view;
		Context context = AppContext.getContext();
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
			intent, PendingIntent.FLAG_CANCEL_CURRENT  );

		notification.contentIntent = pendingIntent;

		// The body view is shown only for a non-empty expanded message; otherwise the layout's
		// default visibility for body is left unchanged.
		if ( expandedMsg != null && expandedMsg.length() > 0 )
		{
			view.setViewVisibility(R.id.body, View.VISIBLE);
			view.setTextViewText(R.id.body, expandedMsg);
		}
        if ( fSetNotification )
        {
			// Unlocked first so that NotificationService.show is called with the id unlocked.
			NotificationService.setLocked(notId, false);
            NotificationService.show(notId, notification, false);
        }

		return notification;

	}

    /**
     * Shows a notification for one pass, using a RemoteViews image layout below API 16 and a
     * BigPictureStyle built from the pass's front bitmap from API 16 on. Tapping opens
     * TicketDetailActivity with the pass, and dismissing broadcasts NOTIFICATION_DISMISSED to
     * NotificationEventReceiver.
     */
    public final void showPassHeaderNotification(SdkPass pass, int notId,
            boolean fShowTicker, boolean fLocationBased, String reason) {
        try {
            // Below API 16 the existing header notification is reused and only its ticker text is
            // updated.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // Previous code used on APIs < 16.
                if (headerNotification == null) {
                    long when = System.currentTimeMillis();
                    headerNotification = new Notification(iconResId,
                            pass.getTitleText(), when);
                } else
                    headerNotification.tickerText = pass.getTitleText();

                // Clearing tickerText keeps the update quiet when the caller asks for no ticker.
                if (!fShowTicker) {
                    headerNotification.tickerText = null;
                }

                RemoteViews view = new RemoteViews(AppContext.getContext()
                        .getPackageName(), R.layout.notification_pass_image);

                // The image comes from the pass data's image path through ImageLoader; if no
                // bitmap is loaded, the ticket view keeps its layout default.
                ScaledBitmap hpb = ImageLoader.loadImage(PassManager.getInstance().getPassData(pass)
                        .getImagePath());
                if (hpb != null && hpb.getBitmap() != null)
                    view.setImageViewBitmap(R.id.ticket, (Bitmap) hpb.getBitmap());

                headerNotification.contentView = view;

                // Reason labels are toggled only when the product flag is on; otherwise both views
                // keep their layout visibility.
                if (ProductFlags.showReasonLabels) {
                    if (fLocationBased) {
                        view.setViewVisibility(R.id.reason_location,
                                View.VISIBLE);
                        view.setViewVisibility(R.id.reason_upcoming, View.GONE);
                    } else {
                        view.setViewVisibility(R.id.reason_upcoming,
                                View.VISIBLE);
                        view.setViewVisibility(R.id.reason_location, View.GONE);
                    }
                }

                Intent intent = new Intent(this.context,
                        TicketDetailActivity.class);
                // The pass and a FromNotification marker travel as extras so the detail activity
                // can tell where it was opened from.
                intent.putExtra("Pass", pass);
                intent.putExtra("FromNotification", true);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Using notId as the request code gives each header id its own PendingIntent, so
                // FLAG_CANCEL_CURRENT replaces only the intent of that id.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this.context, notId, intent, PendingIntent.FLAG_CANCEL_CURRENT);

                headerNotification.contentIntent = pendingIntent;

                Intent delIntent = new Intent(this.context,
                        NotificationEventReceiver.class);
                // The delete intent carries the pass and whether it was location based, so the
                // receiver can react to a user dismissal.
                delIntent
                        .setAction("com.garvarix.passwallet.NOTIFICATION_DISMISSED");
                delIntent.putExtra("pass", pass);
                delIntent.putExtra("locationBased", fLocationBased);
                PendingIntent deletePI = PendingIntent.getBroadcast(
                        this.context, notId, delIntent,
                        PendingIntent.FLAG_CANCEL_CURRENT);
                headerNotification.deleteIntent = deletePI;
                NotificationService.show(notId, headerNotification, false,
                        NotificationService.EReason.EPassMostRelevant);
            } else {
                // Code for APIs 16 and onwards (utilises Android 4.1 functionality)
                Context context = AppContext.getContext();

                // A null pass is logged and nothing is posted.
                if (pass == null) {
                    DebugLog.log("PassNotificationBase",
                            "Unable to show notification for null pass");
                    DebugLog.logEvent("PassNotificationBase - showPassHeaderNotification", "Unable to show notification for null pass", "PassNotificationBase");
                } else {
                    // The small icon reflects the trigger: location icon when location based,
                    // upcoming icon otherwise.
                    int smallIconId = R.drawable.notification_location;
                    if (!fLocationBased)
                        smallIconId = R.drawable.notification_upcoming;

                    ScaledBitmap largeIconScaled = null;

                    String iconPath = pass.getIconPath();
                    // The large icon is loaded only for a non-empty icon path; a failed load
                    // leaves no large icon.
                    if (iconPath != null && iconPath.length() > 0) {
                        largeIconScaled = ImageLoader.loadImage(iconPath);
                    }

                    // Null reason and null pass texts become empty strings before they reach the
                    // builder.
                    if (reason == null)
                        reason = "";

                    String passTitle = "";
                    if (pass.getTitleText() != null)
                        passTitle = pass.getTitleText();

                    String passDescription = "";
                    if (pass.getDescriptionText() != null)
                        passDescription = pass.getDescriptionText();

                    String passExtra = "";
                    if (pass.getExtraText() != null)
                        passExtra = pass.getExtraText();

                    Bitmap sourceHeaderBitmap = pass.getFrontBitmap();
                    // Without a front bitmap there is nothing for the big picture, so the event is
                    // logged and no notification is shown.
                    if (sourceHeaderBitmap == null) {
                        String msg = "Unable to show notification for pass "
                                + (passTitle)
                                + " as has no front graphic";
                        DebugLog.log("PassNotificationBase", msg);
                        DebugLog.logEvent("PassNotificationBase - showPassHeaderNotification", msg, "PassNotificationBase");
                    } else {
                        Notification.Builder notificationBuilder = new Notification.Builder(
                                context);
                        notificationBuilder
                                .setContentTitle(passTitle)
                                .setContentText(passDescription)
                                .setSmallIcon(smallIconId)
                                .setContentInfo(reason)
                                .setWhen(System.currentTimeMillis());

                        // Sub text is set through reflection
                        PassNotificationBase.setSubText(notificationBuilder, passExtra);

                        if (largeIconScaled != null && largeIconScaled.getBitmap() != null)
                            notificationBuilder.setLargeIcon((Bitmap) largeIconScaled.getBitmap());

                        // The header bitmap takes the source width and the notification_max_height
                        // dimension as its height, and the source is drawn at the origin. A source
                        // taller than that height is cut off at the bottom.
                        float height = context.getResources().getDimension(
                                R.dimen.notification_max_height);
                        ScaledBitmap headerBitmap = new ScaledBitmap(sourceHeaderBitmap.getWidth(), (int) height);
                        headerBitmap.drawBitmap(sourceHeaderBitmap, 0, 0);
                        // The source returned by getFrontBitmap is recycled once it has been drawn
                        // and must not be used again after this line.
                        sourceHeaderBitmap.recycle();

                        // Returns null if any reflective step fails; the field access that follows
                        // then throws, and the outer catch logs it.
                        headerNotification = PassNotificationBase
                                .buildBigPictureNotification(notificationBuilder, (Bitmap) headerBitmap.getBitmap());

                        if (!fShowTicker) {
                            headerNotification.tickerText = null;
                        }

                        // The same tap and dismiss intents as the pre-16 path, keyed by notId.
                        Intent intent = new Intent(this.context,
                                TicketDetailActivity.class);
                        intent.putExtra("Pass", pass);
                        intent.putExtra("FromNotification", true);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        PendingIntent pendingIntent = PendingIntent
                                .getActivity(this.context, notId, intent,
                                        PendingIntent.FLAG_CANCEL_CURRENT);

                        headerNotification.contentIntent = pendingIntent;

                        Intent delIntent = new Intent(this.context,
                                NotificationEventReceiver.class);
                        delIntent
                                .setAction("com.garvarix.passwallet.NOTIFICATION_DISMISSED");
                        delIntent.putExtra("pass", pass);
                        delIntent.putExtra("locationBased", fLocationBased);
                        PendingIntent deletePI = PendingIntent.getBroadcast(this.context, notId,
                                delIntent, PendingIntent.FLAG_CANCEL_CURRENT);
                        headerNotification.deleteIntent = deletePI;
                        NotificationService.show(notId, headerNotification, false,
                                NotificationService.EReason.EPassMostRelevant);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from either path lands here; the stack trace is printed and an event
            // is logged with the pass title, or "null" when there is no pass.
            e.printStackTrace();
            DebugLog.logEvent(
                    "PassNotificationBase - showPassHeaderNotification",
                    "showPassHeaderNotification error for pass "
                            + (pass == null ? "null" : pass.getTitleText())
                            + " exception " + e.getMessage(),
                    "PassNotificationBase");
        }

    }

	/**
	 * Starts a progress notification
	 * @param ticker
	 * @param msg
	 * @param progress2 maximum progress value
	 * @param notId
	 */
	protected final void setProgress(String ticker, String msg, int progress2, int notId)
	{
		// Starts a run: for example setProgress(t, m, 10, id) sets max 10 and value 0 and shows
		// 0/10. With progress2 equal to 0, value already equals max, so the call goes straight to
		// the completion message.
		progressMax = progress2;
		progressValue = 0;
		notificationId = notId;
		showProgressNotification(ticker, msg);
	}

	protected final void updateProgress(String msg, int progress)
	{
		// A null ticker means updates change only the bar and text.
		progressValue = progress;
		showProgressNotification(null, msg);

	}

	protected final void completeProgress(String ticker, String msg)
	{
		// Forcing the value to the max makes showProgressNotification take its completion branch.
		progressValue = progressMax;
		showProgressNotification(ticker, msg);
	}


	private void showProgressNotification(String ticker, String msg)
	{
		// On completion the progress id is locked and a stacked message is posted under id 4 in
		// place of a full bar. With max 10, updateProgress(m, 5) draws 5/10, and completeProgress
		// then sends m to the stacked notification.
		if ( progressValue == progressMax )
		{
			NotificationService.setLocked(notificationId, true);
			showStackableNotification(ticker, msg, null, 4);
			return;
		}

		// One Notification object is reused for the whole run, so each update replaces its content
		// view.
		if (progressNotification == null)
		{
			long when = System.currentTimeMillis();
			progressNotification = new Notification(iconResId, ticker, when);
			progressNotification.flags |= Notification.FLAG_ONGOING_EVENT;
		}

		// The view is rebuilt each time from the notification_progress layout with the current max
		// and value; the indeterminate flag is false.
		RemoteViews view = new RemoteViews(AppContext.getContext().getPackageName(),	R.layout.notification_progress);
		view.setProgressBar(R.id.progress_bar, progressMax, progressValue, false);
		view.setTextViewText(R.id.title, msg);
		view.setImageViewResource(R.id.image, iconResId);
		view.setViewVisibility(R.id.progress_bar_wrap, View.VISIBLE);

		progressNotification.contentView = view;
		Intent intent = new Intent(context, MainActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
			Intent.FLAG_ACTIVITY_CLEAR_TASK);

		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
			intent, PendingIntent.FLAG_CANCEL_CURRENT  );

		progressNotification.contentIntent = pendingIntent;

		NotificationService.show(notificationId, progressNotification, true);

		if ( progressValue == progressMax )
			progressNotification = null;
	}



	/**
	 * Looks up Notification.Builder.setSubText by name and invokes it with text. Each listed
	 * failure is printed and swallowed, leaving the builder without sub text.
	 */
	static void setSubText(Notification.Builder notificationBuilder,
			String text) {
		Class<?> builderClass;
		try {
			builderClass = Class
					.forName("android.app.Notification$Builder");
			Method setSubTextMethod = builderClass.getMethod("setSubText",
					new Class[] { CharSequence.class });
			setSubTextMethod.invoke(notificationBuilder, text);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Wraps the builder in BigPictureStyle, sets the picture and builds, all through methods found
	 * by name. Each listed checked failure returns null; other unchecked exceptions reach the
	 * caller.
	 */
	static Notification buildBigPictureNotification(
			Notification.Builder notificationBuilder,
			Bitmap largePictureBitmap) {
		Notification notification = null;
		Class<?> expandableNotificationClass;
		try {
			expandableNotificationClass = Class
					.forName("android.app.Notification$BigPictureStyle");
			Constructor<?> expandableNotificationConstructor = expandableNotificationClass
					.getDeclaredConstructor(new Class<?>[] { Notification.Builder.class });
			Object expandableNotificationBuilder = expandableNotificationConstructor
					.newInstance(notificationBuilder);
			Method bigPictureMethod = expandableNotificationClass
					.getMethod("bigPicture",
							new Class[] { Bitmap.class });
			bigPictureMethod.invoke(expandableNotificationBuilder,
					largePictureBitmap);
			Method buildMethod = expandableNotificationClass.getMethod(
					"build", new Class[] {});
			notification = (Notification) buildMethod.invoke(
					expandableNotificationBuilder, new Object[] {});
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			notification = null;
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			notification = null;
		} catch (IllegalAccessException e) {
			e.printStackTrace();
			notification = null;
		} catch (InvocationTargetException e) {
			e.printStackTrace();
			notification = null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			notification = null;
		} catch (InstantiationException e) {
			e.printStackTrace();
			notification = null;
		}
		return notification;
	}

	/**
	 * Builds the final notification from the prepared builder. With fewer than two lines the plain
	 * build is used, and with two or more InboxStyle lists every line. Any exception yields null.
	 */
	private static Notification buildInboxNotification(Notification.Builder notificationBuilder,
			StackedNotification stackedNotification) {
		Notification notification = null;
		if (stackedNotification.getLines().size() < 2) {
			// Show without expanded style
			try {
				Class<?> builderClass = Class
						.forName("android.app.Notification$Builder");
				Method buildMethod = builderClass.getMethod("build", new Class[] {});
				notification = (Notification) buildMethod.invoke(
						notificationBuilder, new Object[] {});
			} catch (Exception ex) {
				ex.printStackTrace();
				notification = null;
			}
		} else {
			try {
				Class<?> expandableNotificationClass = Class
						.forName("android.app.Notification$InboxStyle");
				Constructor<?> expandableNotificationConstructor = expandableNotificationClass
						.getDeclaredConstructor(new Class<?>[] { Notification.Builder.class });
				Object expandableNotificationBuilder = expandableNotificationConstructor
						.newInstance(new Object[] { notificationBuilder });
				Method setBigContentTitleMethod = expandableNotificationClass
						.getMethod("setBigContentTitle", new Class[] { CharSequence.class });
				setBigContentTitleMethod.invoke(expandableNotificationBuilder,
						stackedNotification.getExpandedTitleText());

				// The summary is set only when it is non-empty; the single space set by
				// showStackableNotification passes this check.
				if ( stackedNotification.getSummaryText() != null &&
						stackedNotification.getSummaryText().length() > 0 )
				{
					Method setSummaryTextMethod = expandableNotificationClass
							.getMethod("setSummaryText", new Class[] { CharSequence.class });
					setSummaryTextMethod.invoke(expandableNotificationBuilder,
							stackedNotification.getSummaryText());
				}

				Method addLineMethod = expandableNotificationClass.getMethod(
						"addLine", new Class[] { CharSequence.class });
				// Lines are listed in stored order, newest first. For example, a line titled
				// "Saved" with body "Pass A" becomes a bold "Saved" followed by "Pass A". Null
				// parts become empty strings.
				for (int i = 0; i < stackedNotification.getLines().size(); i++) {
					String boldTitle = "<b>"
							+ (stackedNotification.getLineTitle(i) == null ? ""
									: stackedNotification.getLineTitle(i))
							+ "</b> ";
					String content = (stackedNotification.getLineBody(i) == null ? ""
							: stackedNotification.getLineBody(i));
					// Html.fromHtml applies the bold tags, and any markup inside titles or bodies
					// is parsed as HTML as well.
					CharSequence cs = Html.fromHtml(boldTitle + content);
					addLineMethod.invoke(expandableNotificationBuilder, cs);
				}

				Method buildMethod = expandableNotificationClass.getMethod(
						"build", new Class[] {});
				notification = (Notification) buildMethod.invoke(
						expandableNotificationBuilder, new Object[] {});
			} catch (Exception ex) {
				ex.printStackTrace();
				notification = null;
			}
		}
		return notification;
	}

	private static Notification buildStackedNotification(StackedNotification stackedNotification, boolean onlyIfVisible)
	{
		Notification notification = null;
		Context context = PassWalletApplication.getInstance();
		Resources res = context.getResources();

		if ( Build.VERSION.SDK_INT < 16 )
		{
			notification = PassNotificationBase.buildNotification(stackedNotification.getTickerText(),
									stackedNotification.getLineTitle(0),
									stackedNotification.getLineBody(0),
									stackedNotification.getNotificationId(),
									R.drawable.ic_launcher, false);
		}
		else
		{
			Notification.Builder builder = new Notification.Builder(PassWalletApplication.getInstance());
			// setWhen is called twice, and the later call with the current time is the one that
			// takes effect.
			builder
			.setContentTitle(stackedNotification.getLineTitle(0))
			.setWhen(stackedNotification.getWhen())
			.setContentText(stackedNotification.getLineBody(0))
			.setLargeIcon(BitmapFactory.decodeResource(res, stackedNotification.getIconResId()))
			.setWhen(System.currentTimeMillis());

			// The restore path passes true, so reposted notifications come back without a ticker.
			if ( !onlyIfVisible )
			{
				builder.setTicker(stackedNotification.getTickerText());
			}

			// The count badge appears only when more than one line is stacked, for example 3 for
			// three saved messages.
			if ( stackedNotification.getLines().size() > 1 )
				builder.setNumber(stackedNotification.getLines().size());

			builder.setSmallIcon(stackedNotification.getIconResId());
			notification = PassNotificationBase.buildInboxNotification(builder, stackedNotification);
		}


		// eventTargetClass and id let the receiver tie a dismissal back to this class and stacked
		// entry; the request code is the entry's id, so each entry keeps its own delete
		// PendingIntent.
		Intent intent = new Intent(context, NotificationEventReceiver.class);
		intent.setAction("com.garvarix.passwallet.NOTIFICATION_DISMISSED");
		intent.putExtra("eventTargetClass", PassNotificationBase.class);
		intent.putExtra("id", stackedNotification.getNotificationId());
		PendingIntent deletePI = PendingIntent.getBroadcast(context, stackedNotification.getNotificationId(), intent,
				PendingIntent.FLAG_CANCEL_CURRENT);
		notification.deleteIntent = deletePI;
		return notification;
	}


	/**
	 * Empties the saved stacked map and rewrites the file; posted notifications are not removed
	 * here.
	 */
	public static void clearAllNotifications()
	{
		PassNotificationBase.loadStackedNotifications();
		PassNotificationBase.stackedNotifications.clear();
		saveStackedNotifications();

	}

	/**
	 * Reads the map only when it is still null. The file must begin with version Integer 1; any
	 * exception, such as a missing file on first run or a class mismatch, is logged and replaced
	 * by an empty map.
	 */
	private static void loadStackedNotifications()
	{
	    if ( PassNotificationBase.stackedNotifications == null )
        {
            try
            {
                FileInputStream s_oFileInputStream = null;
                ObjectInputStream s_oOjbectInputStream = null;
                // The file is in the app's private storage and is opened by name through the
                // application context.
                s_oFileInputStream = AppContext.getContext().openFileInput("NotiBase.dat");
                s_oOjbectInputStream = new ObjectInputStream(s_oFileInputStream);

                Integer ver = (Integer)s_oOjbectInputStream.readObject();
                if ( ver.intValue() == 0x01 )
                    PassNotificationBase.stackedNotifications = (HashMap<Integer, PassNotificationBase.StackedNotification>)s_oOjbectInputStream.readObject();

                s_oOjbectInputStream.close();
            }
            catch (Exception ex)
            {
            	DebugLog.log("PassNotificationBase",
                        ex.toString() );
                PassNotificationBase.stackedNotifications = new HashMap<Integer, PassNotificationBase.StackedNotification>();
            }
        }
	}

	/**
	 * Rebuilds and reposts every saved stacked notification with onlyIfVisible true, so none of
	 * them shows a ticker.
	 */
	public static void restoreStackedNotifications()
	{
	    PassNotificationBase.loadStackedNotifications();

	    if ( PassNotificationBase.stackedNotifications != null )
        {
            for (  StackedNotification sn : PassNotificationBase.stackedNotifications.values() )
            {
            	Notification notification =  PassNotificationBase.buildStackedNotification(sn, true);
            	NotificationService.show(sn.getNotificationId(), notification, false);
            }
        }
	}

	/**
	 * Does nothing if the map was never loaded. Otherwise it overwrites the private file with
	 * version 1 and then the map, the same layout loadStackedNotifications expects.
	 */
	private static void saveStackedNotifications()
	{
		if ( PassNotificationBase.stackedNotifications == null )
			return;

		try
		{
		    FileOutputStream s_oFileOutputStream = null;
            ObjectOutputStream s_oObjectOutputStream = null;

            s_oFileOutputStream =  AppContext.getContext().openFileOutput("NotiBase.dat", Context.MODE_PRIVATE);
            s_oObjectOutputStream = new ObjectOutputStream(s_oFileOutputStream);

            s_oObjectOutputStream.writeObject(new Integer(0x01)); //version
		    s_oObjectOutputStream.writeObject(PassNotificationBase.stackedNotifications);

		    s_oObjectOutputStream.flush();
		    s_oObjectOutputStream.close();

		}
		catch (Exception ex)
		{
		    // Write failures are only logged, so the file can lag behind the in-memory map.
		    DebugLog.log("PassNotificationBase",
                    ex.toString() );
		}
	}

	/**
	 * Removes a stacked entry from the saved state and rewrites the file; -1 is ignored and no
	 * posted notification is cancelled here.
	 */
	public static void cancelNotification(int notId)
	{
		if ( notId == -1 )
			return;

		if ( PassNotificationBase.stackedNotifications == null )
			PassNotificationBase.loadStackedNotifications();

		PassNotificationBase.stackedNotifications.remove(Integer.valueOf(notId));

		saveStackedNotifications();
	}



	/**
	 * Serializable record of one stacked notification, holding its display texts, time, icon, id
	 * and message lines; it is saved as part of the map in NotiBase.dat.
	 */
	public static class StackedNotification implements Serializable
	{
		/**
		 * A fixed UID lets saved maps deserialize across builds as long as the fields stay
		 * compatible; an incompatible change makes the load fail and fall back to an empty map.
		 */
		private static final long serialVersionUID = 4398234891567896475L;
		String mExpandedTitleText;
	    int mIconResId;
	    long mWhen;
	    int mNotId;
	    String mSummaryText;
	    String mTickerText;

	    /**
	     * Lines are ordered newest first because addLine inserts at index 0.
	     */
	    ArrayList<Data> mLines = new ArrayList<Data>();

	    public StackedNotification(int id)
	    {
	        mNotId = id;
	    }

	    public final CharSequence getSummaryText()
	    {
	    	return mSummaryText;
	    }

	    public final void setSummaryText(String summaryText)
	    {
	    	mSummaryText = summaryText;
	    }

	    public final int getIconResId()
	    {
	        return mIconResId;
	    }

	    public final String getLineTitle(int line)
	    {
	        if ( line >= 0 && line < mLines.size() )
	            return mLines.get(line).mTitle;
	        else
	            return " ";
	    }

	    /**
	     * The same range rule as getLineTitle: outside the list a single space is returned.
	     */
	    public final String getLineBody(int line)
	    {
	        if ( line >= 0 && line < mLines.size() )
	            return mLines.get(line).mBody;
	        else
	            return " ";
	    }

	    public final long getWhen()
	    {
	        return mWhen;
	    }

	    /**
	     * Boxed to Integer so it can be used directly as the map key.
	     */
	    public final Integer getNotificationId()
	    {
	        return mNotId;
	    }

	    public final CharSequence getExpandedTitleText()
	    {
	        return mExpandedTitleText;
	    }

	    public final void setExpandedTitleText(String expandedTitleText)
	    {
	        mExpandedTitleText = expandedTitleText;
	    }

	    public final void setWhen(long when)
	    {
	        mWhen = when;
	    }

	    public final void setIconResId(int iconResId)
	    {
	        mIconResId =  R.drawable.ic_launcher;
	    }

	    /**
	     * Returns the live list, so any change made by a caller alters what is saved.
	     */
	    public final ArrayList<Data> getLines()
	    {
	        return mLines;
	    }

	    public final void addLine(String title, String body)
	    {
	    	// Prepending keeps index 0 as the latest message, which the collapsed view shows.
	    	mLines.add(0, new Data(title, body));
	    }

	    public final void setTickerText(String ticker)
	    {
	    	mTickerText = ticker;
	    }

	    public final String getTickerText()
	    {
	        return mTickerText;
	    }

	    /**
	     * One title and body pair; its own serialVersionUID keeps saved lines readable together
	     * with the enclosing record.
	     */
	    static class Data implements Serializable
	    {
	    	private static final long serialVersionUID = 612946754791049705L;

	        public Data(String title, String body)
	        {
	            mTitle = title;
	            mBody = body;
	        }

	        public String mTitle;
	        public String mBody;
	    }
	}
}
