/*
 * Shows one pass as a flippable card. The front holds the pass image in a scroll view plus a
 * full-size barcode image, and the back holds a web view with the pass's rear HTML over its rear
 * bitmap; a ViewFlipper animates between the two. setPass keeps a clone of the pass and resets the
 * barcode, the visible side and the back content. The back is built lazily by prepareTicket before
 * a flip and torn down by releaseTicket. Showing the large barcode forces manual brightness mode
 * and full window brightness until restoreBrightness undoes it, while onStop recycles bitmaps and
 * onStart reloads the kept pass.
 */
package com.garvarix.passwallet.sdk.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.ViewFlipper;

import com.garvarix.passwallet.activity.anim.FlipAnimations;
import com.garvarix.passwallet.common.renderer.RenRect;
import com.garvarix.passwallet.sdk.SdkPass;

import logging.Logger;
import uk.co.obvetia.ravlib.platform.ui.AppContext;

/**
 * Component that display the selected pass.
 * Includes support for pass flip, and display of a large barcode.
 *
 */
public class PassView extends RelativeLayout implements View.OnTouchListener {

    private static String TAG = "PassView";
    private Context context = null;

    private View frontLayout = null;
    private View rearLayout = null;

    private View mainLayout = null;

    private View rearContent = null;
    FrameLayout rearContainer = null;
    /**
     * The back content layout is inflated once and reused; prepareTicket attaches it to
     * rearContainer and releaseTicket removes it.
     */
    RelativeLayout rearContentLayout = null;

    // PASS

    private ImageView frontImage;
    /**
     * Holds the zoomed barcode; toggleLargeBarcode switches it between VISIBLE and INVISIBLE.
     */
    private ImageView largeBarcodeImage;

    /**
     * The rear bitmap and the drawable wrapping it; releaseTicket drops the drawable and recycles
     * the bitmap.
     */
    private Bitmap rearBackground;
    private BitmapDrawable rearBackgroundDrawable;

    /**
     * Recycled in onStop, and in setPassFrontPreview when a new bitmap replaces it.
     */
    private Bitmap frontBitmap = null;

    private SdkPass pass = null;

    /**
     * True once the back content is built and attached; prepareTicket builds only while it is
     * false, and releaseTicket tears down only while it is true.
     */
    private boolean ticketPrepared = false;

    /**
     * Toggled in animateFlip before the animation plays, so it names the target face during the
     * animation.
     */
    boolean showingBack = false;

    private boolean showingLargeBarcode = false;

    /**
     * While true, animateFlip does nothing, so previews cannot be flipped.
     */
    private boolean showingPreview = false;

    private ViewFlipper flipper = null;

    private GestureDetector gestureDetector;

    private ScrollView detailScroll;

    private WebView rearWebView;

    /**
     * Cached large barcode sized to the barcode frame; it is cleared whenever a pass is loaded or
     * the view stops, so the next display regenerates it.
     */
    private Bitmap zoomedBarcode = null;

    /**
     * The large barcode fills this share of the frame in each direction; a 1000x600 frame gives a
     * 850x510 request.
     */
    private final float barcodeScale = 0.85f;
    /**
     * Starts true and is set again by onStop, so setPass reloads even an equal pass until onStart
     * finishes.
     */
    private boolean stopped = true;
    /**
     * When true, loading a pass turns a back-facing view to the front even if the pass is equal to
     * the current one.
     */
    private boolean forcePassFrontOnSet = true;

    /**
     * The mode and window brightness saved before the large barcode raised them; brightnessChanged
     * says whether restoreBrightness still has to put them back.
     */
    private boolean brightnessChanged = false;
    private int originalBrightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL;
    private float originalBrightness = 0.0f;

    /**
     * Layouts are found by name at runtime as layout_ticket_<name>; getIdentifier returns 0 when
     * no such resource exists.
     */
    private static int getLayoutResId(String name) {
        Context ctx = AppContext.getContext();
        int layoutId = ctx.getResources().getIdentifier("layout_ticket_" + name, "layout", ctx.getPackageName());
        return layoutId;
    }

    /**
     * Returns 0 for an unknown name, and findViewById then returns null.
     */
    private static int getViewResId(String name) {
        Context ctx = AppContext.getContext();
        int viewId = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
        return viewId;
    }

    public PassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PassView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public PassView(Context context) {
        super(context);
        init(context);
    }

    // called during constructor
    private void init(Context context) {
        // Inflates the three layouts without a parent, binds child views by resource name, and
        // adds the front and then the back to the flipper, so child 0 is the front and showNext
        // alternates between the two.
        this.context = context;

        LayoutInflater li = LayoutInflater.from(this.context);

        mainLayout = li.inflate(getLayoutResId("main"), null);
        frontLayout = li.inflate(getLayoutResId("front"), null);
        rearLayout = li.inflate(getLayoutResId("back"), null);

        rearContainer = (FrameLayout) rearLayout.findViewById(getViewResId("detail_webview_container"));

        frontImage = (ImageView) frontLayout.findViewById(getViewResId("detail_view"));
        largeBarcodeImage = (ImageView) frontLayout.findViewById(getViewResId("detail_large_barcode"));

        detailScroll = (ScrollView) frontLayout.findViewById(getViewResId("detail_scroll_container"));

        // The gesture listener receives this view, so gestures can act on it.
        gestureDetector = new GestureDetector(AppContext.getContext(), new PassGestureListener(this));

        flipper = (ViewFlipper) mainLayout.findViewById(getViewResId("detail_flipper"));
        // With auto-start off, the flipper changes face only on showNext.
        flipper.setAutoStart(false);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        flipper.addView(frontLayout, lp);
        flipper.addView(rearLayout, lp);
        addView(mainLayout, lp);
    }

    /**
     * This method sets the pass display to a preview.
     *
     * @param pass
     */
    public void setPassFrontPreview(SdkPass pass, Bitmap previewImage) {
        // The current bitmap is kept so it can be recycled once the preview copy replaces it.
        Bitmap oldBitmap = frontBitmap;
        showingPreview = true;
        // Recycles only when a pass was actually loaded and the bitmap changed. If the new pass
        // has no bitmap, the image view still shows the old one, so it is cleared before
        // recycling.
        if (setPassInternal(pass, previewImage) && oldBitmap != null && oldBitmap != frontBitmap) {
            if (frontBitmap == null) {
                frontImage.setImageBitmap(null);
            }
            oldBitmap.recycle();
        }
        frontLayout.requestLayout();
    }

    /**
     * returns - true if showing a preview instead of a Pass model.
     */
    public boolean isShowingPreview() {
        return showingPreview;
    }

    /**
     * This method sets the pass to be displayed.
     *
     * @param pass pass to display
     */
    public boolean setPass(SdkPass pass) {
        // Leaving preview mode first makes flipping possible again.
        showingPreview = false;
        return setPassInternal(pass, null);
    }

    /**
     * This method sets the pass to be displayed.
     *
     * @param pass pass to display
     * @param overrideFrontImage
     */
    private boolean setPassInternal(SdkPass pass, Bitmap overrideFrontImage) {
        // Returns true only when a pass was loaded: a null pass never is, and a pass equal to the
        // current one is reloaded only while stopped.
        boolean rc = false;
        if (pass != null) {
            boolean eq = this.pass == null ? false : (this.pass.equals(pass));
            if (!eq || stopped) {
                com.crashlytics.android.Crashlytics.log("setPass: null pass " + (this.pass == null) + " stopped " + stopped + " !eq " + (this.pass == null ? "" : !this.pass.equals(pass)));

                // The view keeps the object returned by SdkPass.clone, not the caller's object.
                this.pass = SdkPass.clone(pass);

                if (overrideFrontImage == null) {
                    frontBitmap = this.pass.getFrontBitmap();
                } else {
                    // The preview gets its own immutable copy, so the caller's previewImage stays
                    // with the caller.
                    Bitmap.Config config = overrideFrontImage.getConfig();
                    frontBitmap = overrideFrontImage.copy(config, false);
                }
                // The scroll view gets this view as its touch listener only once a front image
                // exists.
                if (frontBitmap != null) {
                    frontImage.setImageBitmap(frontBitmap);
                    detailScroll.setOnTouchListener(this);
                }

                // Closing the large barcode here also restores the brightness it raised.
                if (isShowingLargeBarcode()) {
                    toggleLargeBarcode();
                }

                if (getFullBarcodeFrame() != null) {
                    getFullBarcodeFrame().setImageBitmap(null);
                }
                // The zoomed barcode belongs to the previous pass and its size, so it is dropped.
                if (zoomedBarcode != null) {
                    zoomedBarcode.recycle();
                    zoomedBarcode = null;
                }
                // A back-facing view returns to the front when forced or when the pass differs; in
                // preview mode animateFlip ignores the request and showingBack stays true.
                if (showingBack && (forcePassFrontOnSet || !eq)){
                    flip();
                }
                // releaseTicket acts only while the front shows, so it discards the old back after
                // the flip above; ticketPrepared is cleared either way so the next flip rebuilds
                // the back.
                releaseTicket();
                ticketPrepared = false;
                rc = true;
            }
        }
        return rc;
    }

    public void setForcePassFrontOnSet(boolean forcePassFrontOnSet){
        this.forcePassFrontOnSet = forcePassFrontOnSet;
    }

    public boolean getForcePassFrontOnSet(){
        return forcePassFrontOnSet;
    }

   public void flip() {
       // Uses a 500 ms animation.
       animateFlip(500);
   }
    Animation.AnimationListener flipListener = new FlipAnimationListener(this);
    /**
     * Flip ticket from front to back (or vice versa)
     * @param millis The number of milliseconds to animate the flip.
     */
    @SuppressLint("NewApi")
    protected final void animateFlip(int millis) {

        if(!showingPreview) {
            // The large barcode is closed before flipping, which also restores brightness.
            if (showingLargeBarcode) {
                toggleLargeBarcode();
            }

            // Both faces get hardware layers for the animation on API levels above 11.
            if(Build.VERSION.SDK_INT > 11) {
                frontLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                rearLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }

            // Builds the back before the flag changes; !showingBack is true only when turning
            // toward the back.
            prepareTicket(!showingBack);

            // v1 is the face leaving and v2 the face arriving.
            View v1 = showingBack ? rearLayout : frontLayout;
            View v2 = showingBack ? frontLayout : rearLayout;

            showingBack = !showingBack;

            AnimationSet set1 = FlipAnimations.flipIn(v2, millis);
            AnimationSet set2 = FlipAnimations.flipOut(v1, millis);

            flipper.setInAnimation(set1);
            flipper.setOutAnimation(set2);

            flipper.showNext();
            set1.setAnimationListener(flipListener);
        }
    }

    /**
     * Tears down only while the front shows, so a visible back is never emptied. It detaches the
     * content and the layout listener, recycles the rear bitmap, blanks the web view and requests
     * garbage collection.
     */
    private void releaseTicket() {
        if (ticketPrepared && !showingBack) {
            rearBackgroundDrawable = null;
            if (rearBackground != null) {
                rearBackground.recycle();
                rearBackground = null;
            }

            if (rearContainer != null) {
                rearContainer.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
                rearContainer.setBackgroundDrawable(null);
                rearContainer.removeView(rearContentLayout);

            }

            rearContent = null;

            ticketPrepared = false;

            rearWebView.loadUrl("about:blank");

            System.gc();
            System.gc();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The gesture detector gets the event first; events it does not consume go to the scroll
        // view so it still scrolls.
        boolean rc = gestureDetector.onTouchEvent(event);
        if (!rc) {
            rc = detailScroll.onTouchEvent(event);
        }

        return rc;
    }

    /**
     * Allow this view to handle barcode touch events. If the action was
     * performed, return true, otherwise return false (meaning the event wasn't
     * handled.)
     */
    public final boolean handleBarcodeTouch(MotionEvent event) {
        // While the large barcode is showing, any touch closes it; otherwise the touch must fall
        // inside the pass's barcode rect. The result is true whenever the pass has a barcode and
        // the touch is accepted.
        boolean result = false;
        if (pass != null && pass.hasBarcode()) {
            if (!showingLargeBarcode) {
                // if the barcode bounding box includes the event, and the
                // pointer count is greater than 0, then the touch event hit
                // the barcode. A missing bounding box accepts any touch.

                // this is adjusted for any scroll frame.
                Rect r = pass.getBarcodeRect();
                if (event.getPointerCount() > 0) {
                    // The rect is in unscrolled coordinates, so the scroll offset is added; a
                    // touch at y=100 with scrollY 300 is tested at y=400.
                    int yVal = (int) (event.getY() + detailScroll.getScrollY());
                    if (r != null && !r.contains((int) event.getX(), (int) yVal)) {
                        return false;
                    }
                } else {
                    return false;
                }
            }

            // This still counts as handled when toggleLargeBarcode changes nothing because the
            // pass is voided or expired.
            toggleLargeBarcode();

            result = true;
        }

        return result;
    }
    protected Bitmap getFrontBitmap() {
        return frontBitmap;
    }

    protected View getContainer() {
        return detailScroll;
    }

    /**
     * Inflates the back layout once, loads the pass's rear HTML into its web view and sizes
     * rearContainer to the rear bitmap. If the layout has no web view, the bare layout is returned
     * before any HTML or background is set.
     */
    protected View getRearContent() {
        if (rearContentLayout == null) {
            LayoutInflater li = LayoutInflater.from(context);
            rearContentLayout = (RelativeLayout) li.inflate(getLayoutResId("back_content"), null);
        }

        String html = pass.getRearHtml(true);

        RelativeLayout l = rearContentLayout;
        if (rearWebView == null) {
            WebView webview = (WebView) l.findViewById(getViewResId("detail_webview"));

            if (webview == null) {
                return rearContentLayout;
            }

            rearWebView = webview;
        }
        rearWebView.setWebViewClient(new RearWebViewClient(this));
        rearWebView.setBackgroundColor(Color.LTGRAY);
        rearWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        rearWebView.setBackgroundColor(Color.LTGRAY);
        rearWebView.getSettings().setJavaScriptEnabled(false);

        // getRearBackgroundDrawable wraps the bitmap only when no drawable is cached;
        // releaseTicket clears both.
        rearBackground = pass.getRearBitmap();
        if (rearBackground != null) {
            BitmapDrawable bd = getRearBackgroundDrawable();
            // With CLAMP on the Y axis, the bitmap's edge row is stretched instead of the image
            // repeating vertically.
            bd.setTileModeY(Shader.TileMode.CLAMP);
            rearContainer.setBackgroundDrawable(bd);
            // The container takes the bitmap's pixel size, so a 640x900 bitmap gives a 640x900
            // container.
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rearContainer.getLayoutParams();
            lp.width = rearBackground.getWidth();
            lp.height = rearBackground.getHeight();
            rearContainer.setLayoutParams(lp);
        }

        return rearContentLayout;
    }

    /**
     * Subclasses can return false to make resizeRearWebView a no-op.
     */
    protected boolean shouldResizeRear() {
        return true;
    }
    protected BitmapDrawable getRearBackgroundDrawable() {
        if (rearBackgroundDrawable == null) {
            rearBackgroundDrawable = new BitmapDrawable(rearBackground);
        }
        return rearBackgroundDrawable;
    }
    /**
     * releaseTicket unregisters this listener from rearContainer.
     */
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new RearLayoutListener(this);

    /**
     * Acts only when turning to the back and the back is not yet prepared; repeat calls do nothing
     * until releaseTicket or a pass load clears ticketPrepared.
     */
    public void prepareTicket(boolean toBack) {
        if (toBack && !ticketPrepared) {
            rearContent = getRearContent();

            rearContainer.removeAllViews();
            rearContainer.addView(rearContent, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            ticketPrepared = true;
        }
    }

    /**
     * Stretches the web view to the container's inner height when it is shorter, and returns
     * whether it did. Example: a container 900 high with 20 top and 20 bottom padding gives 860,
     * so a 500-high web view becomes 860. A web view of height 0, not yet laid out, is left alone.
     */
    protected boolean resizeRearWebView(View v) {
        boolean resized = false;
        if (shouldResizeRear()) {
            int actualHeight = 0;

            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) rearContainer.getLayoutParams();
            // Padding is subtracted only when the container has layout params.
            if (lp != null){
                actualHeight += rearContainer.getPaddingTop() + rearContainer.getPaddingBottom();
            }

            int iHeight = rearContainer.getHeight() - actualHeight;
            int wvHeight = rearWebView.getHeight();
            if (wvHeight > 0 && wvHeight < iHeight) {
                lp = (RelativeLayout.LayoutParams)rearWebView.getLayoutParams();
                lp.width = LayoutParams.MATCH_PARENT;
                lp.height = iHeight;
                rearWebView.requestLayout();
                resized = true;
            }
        }

        return resized;
    }
    
    /**
     * Toggle the Large Barcode display.
     */
    public void toggleLargeBarcode() {
        // Nothing happens for a voided or expired pass. If no zoomed barcode can be built, the
        // state stays unchanged.
        if (!pass.isVoided() && !pass.isExpired()) {

            if (zoomedBarcode == null) {
                // Before layout the frame is 0x0, so the request would be 0x0.
                RenRect parentDims = getParentDims();
                // Give some padding in the brightness view
                int adjustWidth  = (int) (parentDims.getWidth() * barcodeScale);
                int adjustHeight = (int) (parentDims.getHeight() * barcodeScale);

                zoomedBarcode = pass.getZoomedBarcode(adjustWidth, adjustHeight, false);
            }

            if (zoomedBarcode != null) {
                showingLargeBarcode = !showingLargeBarcode;

                if (showingLargeBarcode) {
                    getFullBarcodeFrame().setImageBitmap(zoomedBarcode);
                    getFullBarcodeFrame().setVisibility(View.VISIBLE);

                    try {
                        // The mode is saved before manual mode is forced; if it cannot be read,
                        // the previously saved value is used.
                        originalBrightnessMode = Settings.System.getInt(AppContext.getContext().getContentResolver(),
                                Settings.System.SCREEN_BRIGHTNESS_MODE);
                    } catch (Settings.SettingNotFoundException e) {
                        e.printStackTrace();
                    }
                    // Without permission to write this setting, setScreenBrightnessMode only logs
                    // a warning.
                    setScreenBrightnessMode(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);

                    // Full brightness is applied only when an owning activity is found, and only
                    // then is brightnessChanged set, so restoreBrightness acts only in that case.
                    Activity activity = findActivity();
                    if (activity != null) {
                        originalBrightness = setWindowBrightness(activity, 1.0f);
                        brightnessChanged = true;
                    }
                } else {
                    // Resets the front image before hiding the barcode frame.
                    frontImage.setImageBitmap(frontBitmap);

                    getFullBarcodeFrame().setVisibility(View.INVISIBLE);
                    restoreBrightness();
                }
            }
        }
    }

    public ImageView getFullBarcodeFrame() {
        return largeBarcodeImage;
    }

    protected RenRect getParentDims() {
        RenRect rs = new RenRect();
        rs.setWidth(getFullBarcodeFrame().getWidth());
        rs.setHeight(getFullBarcodeFrame().getHeight());
        return rs;
    }

    /**
     * Return whether the barcode is largetly displayed or not.
     */
    public boolean isShowingLargeBarcode() {
        return showingLargeBarcode;
    }

    public boolean isShowingBack() {
        return showingBack;
    }

    public SdkPass getPass() {
        return pass;
    }

    /**
     * Restores brightness, closes the large barcode, clears image views before recycling their
     * bitmaps, and releases the back if the front shows. The pass itself is kept so onStart can
     * reload it.
     */
    public void onStop() {
        stopped = true;

        // Both this call and the toggle below check brightnessChanged, so the settings are
        // restored only once.
        restoreBrightness();
        if (isShowingLargeBarcode()) {
            toggleLargeBarcode();
        }
        if (frontImage != null) {
            frontImage.setImageBitmap(null);
        }
        if (frontBitmap != null) {
            frontBitmap.recycle();
            frontBitmap = null;
        }
        if (getFullBarcodeFrame() != null) {
            getFullBarcodeFrame().setImageBitmap(null);
        }
        if (zoomedBarcode != null) {
            zoomedBarcode.recycle();
            zoomedBarcode = null;
        }
        releaseTicket();
    }

    /**
     * setPass reloads the kept pass because stopped is still true; with no pass it does nothing.
     * The back is rebuilt if it was showing, and only then is the view marked started.
     */
    public void onStart() {
        setPass(pass);
        prepareTicket(isShowingBack());
        stopped = false;
    }

    /**
     * Empty by default; subclasses may override these flip hooks.
     */
    public void onFlipAnimationStart() {

    }

    public void onFlipAnimationEnd() {

    }

    protected View getFrontLayout() {
        return frontLayout;
    }

    public View getRearLayout() {
        return rearLayout;
    }

    /**
     * Brightness is restored if the view leaves the window while the large barcode is up.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        restoreBrightness();
    }

    private void restoreBrightness() {
        if (brightnessChanged) {
            Activity activity = findActivity();
            if (activity != null) {
                setScreenBrightnessMode(originalBrightnessMode);
                setWindowBrightness(activity, originalBrightness);
                brightnessChanged = false;
            }
        }
    }

    /**
     * Walks up the parent chain and returns the context of the first View parent whose context is
     * an Activity. Only parents are checked, so a view with no parent yields null and brightness
     * is left alone.
     */
    private Activity findActivity() {
        ViewParent view = getParent();
        while (view != null && !(view instanceof Activity)) {
            if (view instanceof View) {
                Context context = ((View) view).getContext();
                if (context != null && context instanceof Activity) {
                    return (Activity) context;
                }
            }
            view = view.getParent();
        }

        return (Activity) view;
    }

    /**
     * Writes the global brightness mode; a SecurityException is logged as a warning and otherwise
     * ignored.
     */
    private void setScreenBrightnessMode(int autoMode) {
        try {
            Settings.System.putInt(AppContext.getContext().getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, autoMode);

        } catch (SecurityException e) {
            // If we don't have permission to update the brightness, then we
            // cannot alter the brightness.
            Logger.warn(TAG, e.toString());
        }
    }

    /**
     * Sets the window brighness to the value specified and returns the previous
     * value.
     *
     * @return float previous brightess value
     * @param Activity activity to set
     * @param float lfBrightness brightness value
     */
    private static float setWindowBrightness(Activity activity, float lfBrightness) {
        /**
         * Set preferences for screen brightness
         */

        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // The old value is returned for restoreBrightness, and any negative request is stored as
        // exactly -1.
        float lfPrevBrightness = lp.screenBrightness;

        /**
         * A negative number for this value always uses the current system
         * setting for screen brightness (as specified by the user via the menu
         * in the Settings app).
         */

        if (lfBrightness < 0.0f) {
            lp.screenBrightness = -1.0f;

        } else {
            lp.screenBrightness = lfBrightness;
        }

        activity.getWindow().setAttributes(lp);
        return (lfPrevBrightness);
    }
}
