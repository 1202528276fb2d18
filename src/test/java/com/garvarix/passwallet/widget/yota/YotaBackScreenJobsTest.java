/*
 * Imports a pass with the import set to render a 540×960 copy, then drives YotaWidgetProvider with
 * an update broadcast carrying the widget id and the pass. The test checks that the widget shows
 * the top of the rendered front image. Tapping the image must start
 * TicketDetailRearScreenActivity, which the test builds as a service from the started intent, and
 * which must show the whole front image. tearDown restores the import's custom-size flag and
 * clears the provider's static pass and bitmap, so no later test inherits them.
 */
package com.garvarix.passwallet.widget.yota;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.garvarix.passwallet.AppReset;
import com.garvarix.passwallet.R;
import com.garvarix.passwallet.activity.rearscreen.TicketDetailRearScreenActivity;
import com.garvarix.passwallet.common.PassImportRunnable;
import com.garvarix.passwallet.common.PassTestHost;
import com.garvarix.passwallet.sdk.PassWalletManager;
import com.garvarix.passwallet.sdk.SdkPass;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The Yota back-screen jobs, driven as the back-screen launcher drives them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class YotaBackScreenJobsTest {

    @Rule
    public AppReset reset = new AppReset();

    @After
    public void tearDown() {
        PassImportRunnable.useCustomSize = false;
        ReflectionHelpers.setStaticField(YotaWidgetProvider.class, "mSdkPass", null);
        ReflectionHelpers.setStaticField(YotaWidgetProvider.class, "mFrontBitmapRealSize", null);
    }

    @Test
    public void theBackScreenWidgetShowsThePassAndItsTapShowsItOnTheBackScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // a Yota phone has the import render each pass's greyscale copy at the back screen's size
        PassImportRunnable.useCustomSize = true;
        // The back screen's size, 540 wide by 960 high, at which the import renders the copy.
        PassImportRunnable.customWidth = 540;
        PassImportRunnable.customHeight = 960;
        PassWalletManager sdk = PassTestHost.start();
        File file = PassTestHost.pkpass(new File(app.getCacheDir(), "inbox"), "Y1.pkpass", PassTestHost.passJson("Y1", "Back Screen"), false);
        PassTestHost.Recorder recorder = new PassTestHost.Recorder();
        sdk.importPass(file.getAbsolutePath(), recorder);
        PassTestHost.await(recorder::isDone);
        SdkPass pass = recorder.pass;
        // The image the import rendered; both the widget and the back screen are compared against
        // it.
        Bitmap front = BitmapFactory.decodeFile(pass.getPass().getGeneratedMinimalPath());
        assertNotNull(front);

        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        int widgetId = shadowOf(widgets).createWidget(YotaWidgetProvider.class, R.layout.widget_rearscreen);
        // The update carries the widget id under the extra key the provider reads, and the pass
        // itself under "Pass".
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, YotaWidgetProvider.class)
                .putExtra("com.yotadevices.yotaphone.extras.WIDGET_ID", widgetId)
                .putExtra("Pass", pass));
        PassTestHost.await(() -> true);

        ImageView widgetImage = shadowOf(widgets).getViewFor(widgetId).findViewById(R.id.widget_rear_screen_main_image);
        Bitmap shown = ((BitmapDrawable) widgetImage.getDrawable()).getBitmap();
        // sameAs needs equal sizes, so the widget bitmap must be as wide as front. Its pixels must
        // also match front's top rows down to the widget's own height, so the widget shows front
        // cut from the top.
        assertTrue(shown.sameAs(Bitmap.createBitmap(front, 0, 0, front.getWidth(), shown.getHeight())));

        widgetImage.performClick();
        // The tap starts a service, not an activity, so it is found among the started services.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TicketDetailRearScreenActivity.class.getName(), started.getComponent().getClassName());

        TicketDetailRearScreenActivity backScreen = Robolectric.buildService(TicketDetailRearScreenActivity.class, started)
                .create().startCommand(0, 1).get();
        ImageView backImage = (ImageView) backScreen.findViewById(R.id.rearscreen_main_image);
        // Unlike the widget, the back screen shows the whole front image, uncut.
        assertTrue(((BitmapDrawable) backImage.getDrawable()).getBitmap().sameAs(front));
    }
}
