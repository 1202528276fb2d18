/*
 * Keeps one shared manager that draws a pass image into every placed widget of the six providers
 * in PROVIDERS. update replaces the notified list with geofence passes followed by location
 * passes, then redraws; showPass sets the fallback pass, then redraws. Each redraw picks a pass
 * and builds RemoteViews for each widget id in the provider's layout. Its tap intent opens that
 * pass or, when there is no image, the main screen. refresh caches the widget count that
 * hasWidgets reads.
 */
package app.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.location.Location;
import android.widget.RemoteViews;

import com.garvarix.passwallet.R;
import com.garvarix.passwallet.sdk.SdkPass;
import com.garvarix.passwallet.ui.main.MainActivity;
import com.garvarix.passwallet.widget.FullScreenWidgetProvider;
import com.garvarix.passwallet.widget.LargeWidgetProvider;
import com.garvarix.passwallet.widget.MediumWidgetProvider;
import com.garvarix.passwallet.widget.ResizeWidgetProvider;
import com.garvarix.passwallet.widget.SmallWidgetProvider;
import com.garvarix.passwallet.widget.lock.LockWidgetProvider;

import java.util.ArrayList;

import app.canvas.AndroidBitmap;
import app.crypto.EncryptionEngine;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

/**
 * Draws the nearest-pass home widgets: the pass with a notification (geofence first), else the
 * nearest pass. Tapping a widget opens that pass.
 */
public class WidgetManager {

    private static final Class<?>[] PROVIDERS = {
            SmallWidgetProvider.class, MediumWidgetProvider.class, LargeWidgetProvider.class,
            FullScreenWidgetProvider.class, ResizeWidgetProvider.class, LockWidgetProvider.class};

    private static WidgetManager instance;

    /**
     * Read and written only inside synchronized (notifiedPasses) blocks, so the clear-and-refill
     * in update is never seen half done.
     */
    private final ArrayList<SdkPass> notifiedPasses = new ArrayList<>();
    /**
     * Drawn only while notifiedPasses is empty, and null until showPass sets it.
     */
    private SdkPass nearestPass;
    /**
     * Cached by refresh; hasWidgets reads it without recounting unless recount is true.
     */
    private int widgetCount;

    public static synchronized WidgetManager getInstance() {
        if (instance == null) {
            instance = new WidgetManager();
        }
        return instance;
    }

    public static void update(ArrayList<SdkPass> geofencePasses, ArrayList<SdkPass> locationPasses, Location location) {
        WidgetManager manager = getInstance();
        // The lock covers only the list swap; the redraw runs after release and takes the lock
        // again to read the list.
        synchronized (manager.notifiedPasses) {
            manager.notifiedPasses.clear();
            manager.notifiedPasses.addAll(geofencePasses);
            manager.notifiedPasses.addAll(locationPasses);
        }
        manager.updateWidgets();
    }

    /**
     * The pass image sized for a widget: at most the screen width, grey when faded.
     */
    public static Bitmap createWidgetImage(int widgetType, Bitmap image, boolean faded) {
        int maxWidth = AppContext.get().getResources().getDisplayMetrics().widthPixels;
        int width = Math.min(image.getWidth(), maxWidth);
        // The aspect ratio is kept in integer math, at least 1: a 2000×600 image on a
        // 1080-pixel-wide screen gives width 1080 and height 600*1080/2000 = 324.
        int height = Math.max(1, image.getHeight() * width / image.getWidth());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        if (faded) {
            ColorMatrix grey = new ColorMatrix();
            // Saturation 0 maps every colour to its grey level when the scaled image is drawn.
            grey.setSaturation(0);
            paint.setColorFilter(new ColorMatrixColorFilter(grey));
        }
        new Canvas(result).drawBitmap(Bitmap.createScaledBitmap(image, width, height, true), 0, 0, paint);
        return result;
    }

    public void initialize() {
        // Counts first, so hasWidgets(false) is right straight away, then draws.
        refresh();
        updateWidgets();
    }

    /**
     * Counts the nearest-pass widgets on the home screens.
     */
    public void refresh() {
        Context context = AppContext.get();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int count = 0;
        for (Class<?> provider : PROVIDERS) {
            count += appWidgetManager.getAppWidgetIds(new ComponentName(context, provider)).length;
        }
        widgetCount = count;
    }

    public boolean hasWidgets(boolean recount) {
        if (recount) {
            refresh();
        }
        return widgetCount > 0;
    }

    public void showPass(SdkPass pass) {
        nearestPass = pass;
        updateWidgets();
    }

    public void updateWidgets() {
        updateWidgets(PROVIDERS);
    }

    /**
     * Draws the widgets of these providers.
     */
    public void updateWidgets(Class<?>... providers) {
        SdkPass pass;
        synchronized (notifiedPasses) {
            // With notified passes [A, B], A is drawn, so a geofence pass beats any location pass;
            // with none, nearestPass is drawn, and it may be null.
            pass = notifiedPasses.isEmpty() ? nearestPass : notifiedPasses.get(0);
        }
        Context context = AppContext.get();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        for (Class<?> provider : providers) {
            for (int appWidgetId : appWidgetManager.getAppWidgetIds(new ComponentName(context, provider))) {
                AppWidgetProviderInfo info = appWidgetManager.getAppWidgetInfo(appWidgetId);
                RemoteViews views = new RemoteViews(context.getPackageName(),
                        info != null ? info.initialLayout : R.layout.widget_pass);
                Intent intent;
                // Both a null pass and no bitmap from EncryptionEngine lead to the launcher icon
                // and the plain main intent.
                AndroidBitmap image = pass != null ? EncryptionEngine.getBitmap(pass.getImagePath()) : null;
                if (image != null) {
                    Bitmap bitmap = (Bitmap) image.getNativeBitmap();
                    views.setImageViewBitmap(R.id.widget_main_image, createWidgetImage(0, bitmap, false));
                    // createWidgetImage has already drawn a copy, so the source bitmap is recycled
                    // and the views keep only the copy.
                    bitmap.recycle();
                    intent = MainActivity.Companion.createPassIntent(context, pass.getTypeCode(), false);
                } else {
                    views.setImageViewResource(R.id.widget_main_image, R.drawable.ic_launcher);
                    intent = MainActivity.Companion.createIntent(context, null, false, null);
                }
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The widget id as request code gives each widget its own PendingIntent, so
                // FLAG_UPDATE_CURRENT replaces only this widget's intent instead of one shared by
                // all widgets.
                views.setOnClickPendingIntent(R.id.widget_main_image, PendingIntent.getActivity(context, appWidgetId, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                appWidgetManager.updateAppWidget(appWidgetId, views);
            }
        }
    }
}
