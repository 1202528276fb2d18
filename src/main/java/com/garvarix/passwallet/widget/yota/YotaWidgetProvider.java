/*
 * Draws a rear-screen widget showing one pass image, and keeps that pass in static fields shared
 * by every instance and call. The pass is set either by sendWidgetUpdateNotification or by a
 * "Pass" extra arriving in onReceive. Update, visibility and notification broadcasts all lead to
 * onUpdate, which calls drawWidget once per widget ID. drawWidget sizes the image from the
 * launcher's widget options, crops it to fit, and attaches a click intent that carries the pass.
 * When there is no pass, or demo mode is on, it shows a static splash image instead.
 */
package com.garvarix.passwallet.widget.yota;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.activity.rearscreen.TicketDetailRearScreenActivity;
import com.garvarix.passwallet.sdk.SdkPass;

import logging.Logger;
import uk.co.obvetia.ravlib.platform.thirdpartywrappers.DebugLog;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

@TargetApi(19)
public class YotaWidgetProvider extends AppWidgetProvider {

    private static final String TAG = YotaWidgetProvider.class.getSimpleName();

    /**
     * The pass we display and get info from.
     */
    private static SdkPass mSdkPass = null;
    /**
     * drawWidget compares this to the current pass by GUID, ignoring case, to decide whether to
     * reload the front bitmap; while it is null the bitmap is reloaded on every draw.
     */
    private static SdkPass mLastUpdatedSdkPass = null;
    /**
     * Full-size front image of the current pass; drawWidget derives both the scaling and the crop
     * from its width and height.
     */
    private static Bitmap mFrontBitmapRealSize = null;

    @Override
    public void onEnabled(Context context) {
        Logger.d(TAG, "[YOTA] onEnabled");
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        Logger.d(TAG, "[YOTA] onDeleted");
    }

    @Override
    public void onDisabled(Context context) {
        Logger.d(TAG, "[YOTA] onDisabled");
        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        if (mSdkPass != null) {
            Logger.d(TAG, "[YOTA] onUpdate - mSdkPass.guid=" + mSdkPass.getPass().getGuid());
            Logger.d(TAG, "[YOTA] onUpdate - mSdkPass.titleText=" + mSdkPass.getDisplayName());
        } else {
            Logger.d(TAG, "[YOTA] onUpdate - mSdkPass is null");
        }

        // Get widget IDs
        if (appWidgetIds == null) {
            // onReceive passes null when the intent has no widget-ID extra, so in that case every
            // instance of this provider class is redrawn.
            ComponentName thisWidget = new ComponentName(context, getClass());
            appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);
        }

        // Draw widgets
        for (int appWidgetId : appWidgetIds) {
            drawWidget(context, appWidgetManager, appWidgetId);
        }
    }

    private void drawWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        // Each draw builds a fresh RemoteViews and pushes it whole, so nothing from an earlier
        // draw is carried over.
        RemoteViews ownerView = new RemoteViews(context.getPackageName(), R.layout.widget_rearscreen);

        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        for (String key : options.keySet()) {
            Logger.d(TAG, "[YOTA] drawWidget [" + appWidgetId + "] : key=" + key + ", value=" + options.get(key).toString());
        }

        // A missing demo-mode option counts as false, so when no option is set the pass is drawn
        // normally.
        boolean optionDemoMode = options.getBoolean("bslauncher.widget.demomode", false);
        Logger.d(TAG, "[YOTA] drawWidget [" + appWidgetId + "] : optionDemoMode=" + optionDemoMode);

        //
        // In demo mode show generic intro
        //
        if (mSdkPass != null && optionDemoMode == false) {

            //
            // Load front bitmap only if passes have changed
            //
            if (mLastUpdatedSdkPass == null || mSdkPass.getPass().getGuid().equalsIgnoreCase(mLastUpdatedSdkPass.getPass().getGuid()) == false) {

                // The bitmap is read from the pass's generated minimal image path and stored
                // statically for the scaling below.
                String frontMinimalBitmapFileName = mSdkPass.getPass().getGeneratedMinimalPath();
                Logger.d(TAG, "[YOTA] drawWidget [" + appWidgetId + "] mSdkPass.frontBitmapMinimalFilename=" + mSdkPass.getPass().getGeneratedMinimalPath());

                Bitmap frontBitmap = TicketDetailRearScreenActivity.loadBitmap(frontMinimalBitmapFileName);
                mFrontBitmapRealSize = frontBitmap;
            }

            int widgetHeight = 0;

            // Size option mapping: 1 or 2 gives 169, 0 gives 449, 8 gives 673, and anything else,
            // including a missing option (-1), gives 112.
            int optionWidgetSize = options.getInt("bslauncher.widget.size", -1);

            switch (optionWidgetSize) {
                case 1:
                case 2:
                    widgetHeight = 169;
                    break;
                case 0:
                    widgetHeight = 449;
                    break;
                case 8:
                    widgetHeight = 673;
                    break;
                default:
                    widgetHeight = 112;
            }// switch

            Logger.d(TAG, "[YOTA] drawWidget [" + appWidgetId + "] widgetHeight=" + widgetHeight);

            // The image is scaled to a width of 475. For example, a 950×1796 bitmap gives a
            // scaling of 0.5 and a scaled height of 898.
            double widthScaling = (((double) 475) / mFrontBitmapRealSize.getWidth());
            Logger.d(TAG, "[YOTA] drawWidget [" + appWidgetId + "] scaling=" + widthScaling);

            int scaledImageHeight = (int) ((double) mFrontBitmapRealSize.getHeight() * widthScaling);
            Logger.d(TAG, "[YOTA] drawWidget [" + appWidgetId + "] scaledImageHeight=" + scaledImageHeight);

            if (scaledImageHeight > widgetHeight) {
                // The share of the source height that fits. With the 898 scaled height and size
                // option 0 (height 449), this is 0.5, so the top 898 of the 1796 source rows are
                // kept.
                double portionToKeep = ((double) widgetHeight / scaledImageHeight);
                Logger.d(TAG, "[YOTA] drawWidget [" + appWidgetId + "] portionToKeep=" + portionToKeep);

                // The crop starts at the top-left corner and keeps the full width, so only the
                // bottom of the image is cut off.
                Bitmap croppedBitmap = Bitmap.createBitmap(mFrontBitmapRealSize, 0, 0, mFrontBitmapRealSize.getWidth(), (int) ((double) mFrontBitmapRealSize.getHeight() * portionToKeep));
                ownerView.setImageViewBitmap(R.id.widget_rear_screen_main_image, croppedBitmap);
            } else {
                ownerView.setImageViewBitmap(R.id.widget_rear_screen_main_image, mFrontBitmapRealSize);
            }

            //
            // Set click handler
            //
            Logger.d(TAG, "[YOTA] drawWidget [" + appWidgetId + "] setting click handler");

            // Tapping the image sends the current pass plus a rear-screen marker to
            // TicketDetailRearScreenActivity.
            Intent intent = new Intent(AppContext.get(), TicketDetailRearScreenActivity.class);
            if (mSdkPass != null) {
                intent.putExtra("Pass", mSdkPass);
            }

            intent.putExtra("FromRearScreenWidget", true);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // PendingIntent matching compares the intent data but not its extras, so setting the
            // data to the intent's own URI form keeps intents whose URI forms differ from
            // collapsing into one PendingIntent under request code 0.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            PendingIntent launchIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            ownerView.setOnClickPendingIntent(R.id.widget_rear_screen_main_image, launchIntent);

        } else {
            // The splash image gets no click handler.
            ownerView.setImageViewResource(R.id.widget_rear_screen_main_image, R.drawable.splash_pass);
        }

        // Update widget
        appWidgetManager.updateAppWidget(appWidgetId, ownerView);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        Logger.d(TAG, "[YOTA] onAppWidgetOptionsChanged");

        // Only the widget whose options changed is redrawn, and the base implementation is not
        // called.
        drawWidget(context, appWidgetManager, appWidgetId);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Every exception in this method is logged and swallowed, so a failed draw never
        // propagates out of the broadcast.
        try {
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = null;

            String action = intent.getAction();
            Logger.d(TAG, "[YOTA] onReceive : action=" + action);

            Bundle extras = intent.getExtras();

            // A widget-ID extra narrows the redraw to that single widget. Without it, onUpdate
            // falls back to every instance.
            if (extras != null && extras.containsKey("com.yotadevices.yotaphone.extras.WIDGET_ID")) {
                appWidgetIds = new int[1];
                appWidgetIds[0] = extras.getInt("com.yotadevices.yotaphone.extras.WIDGET_ID");
                Log.d(TAG, "[YOTA] onReceive : appWidgetId=" + appWidgetIds[0]);
            }

            // A present "Pass" extra always replaces the stored pass, even when it unparcels to
            // null, which makes later draws show the splash.
            if (extras != null && extras.containsKey("Pass")) {
                mSdkPass = extras.getParcelable("Pass");
                Log.d(TAG, "[YOTA] onReceive : mSdkPass=" + (mSdkPass == null ? "null" : mSdkPass.getPass().getGuid()));
            }

            // All three actions are handled the same way and are compared ignoring case. Other
            // actions still reach the base class below.
            if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equalsIgnoreCase(action)) {
                Log.d(TAG, "[YOTA] onReceive : calling onUpdate");
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else if ("com.yotadevices.yotaphone.action.APPWIDGET_VISIBILITY_CHANGED".equalsIgnoreCase(action)) {
                Log.d(TAG, "[YOTA] onReceive : calling onUpdate");
                onUpdate(context, appWidgetManager, appWidgetIds);
            } else if ("com.yotadevices.yotaphone.action.APPWIDGET_NOTIFICATION".equalsIgnoreCase(action)) {
                Log.d(TAG, "[YOTA] onReceive : calling onUpdate");
                onUpdate(context, appWidgetManager, appWidgetIds);
            }

            // The standard AppWidgetProvider dispatch still runs afterwards on the same intent.
            super.onReceive(context, intent);
        } catch (Exception e) {
            e.printStackTrace();
            DebugLog.logException(TAG, e);
        }
    }

    /**
     * The pass is stored statically before any broadcast goes out, so the resulting onReceive
     * calls draw this pass. isNewPass only travels as an extra.
     */
    public static void sendWidgetUpdateNotification(final Context context, final SdkPass sdkPass, final boolean isNewPass) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        ComponentName thisWidget = new ComponentName(context, YotaWidgetProvider.class);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

        //
        // Store the pass
        //
        mSdkPass = sdkPass;

        //
        //	Navigate through widget IDs and notify corresponding widgets that update is needed
        //
        if (appWidgetIds != null) {
            for (int appWidgetId : appWidgetIds) {
                Log.d(TAG, "sendWidgetUpdateNotification : appWidgetId=" + appWidgetId);

                // Get options for this widget id
                Bundle appWidgetOptions = appWidgetManager.getAppWidgetOptions(appWidgetId);

                if (appWidgetOptions != null) {
                    Log.d(TAG, "sendWidgetUpdateNotification : appWidgetOptions=" + appWidgetOptions.toString());

                    // Check the widget display state
                    int optionWidgetDisplay = appWidgetOptions.getInt("bslauncher.widget.display", 1);
                    Log.d(TAG, "sendWidgetUpdateNotification : optionWidgetDisplay=" + optionWidgetDisplay);

                    // Only widgets whose display option is 0 get a broadcast; a missing option
                    // counts as 1 and is skipped.
                    if (optionWidgetDisplay == 0) {
                        //
                        // Update widget to request visibility
                        //
                        Intent requestWidgetVisibilityIntent = new Intent();
                        requestWidgetVisibilityIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                        requestWidgetVisibilityIntent.putExtra("bslauncher.widget.display", -1);
                        requestWidgetVisibilityIntent.putExtra("bslauncher.widget.demomode", false);
                        requestWidgetVisibilityIntent.putExtra("com.yotadevices.yotaphone.extras.WIDGET_ID", appWidgetId);
                        requestWidgetVisibilityIntent.putExtra("IsNewPass", isNewPass);

                        // The broadcast carries no "Pass" extra, so onReceive keeps the pass
                        // stored above and redraws only this widget ID.
                        context.sendBroadcast(requestWidgetVisibilityIntent);
                    }
                }
            }
        }
    }
}
