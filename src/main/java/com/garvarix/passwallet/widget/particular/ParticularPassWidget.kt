/*
 * Home-screen widget provider that shows one chosen pass per widget instance. updateAll loads the
 * primary pass store on an IO thread. Then, on the main thread, it matches each widget id's saved
 * value against each pass's computeHash. A match is drawn by bindPassToWidget; otherwise a tap
 * opens the configure screen for that widget. Settings holds the per-widget value and image path:
 * they are written when a pass is bound and reset when the widget is deleted. PassUpdateReceiver
 * triggers the same refresh.
 */
package com.garvarix.passwallet.widget.particular

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.widget.RemoteViews

import com.garvarix.passwallet.R
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.common.PassSection
import com.garvarix.passwallet.common.PassStore
import com.garvarix.passwallet.common.PassbookController
import com.garvarix.passwallet.common.Settings
import com.garvarix.passwallet.common.dataobjects.Pass
import com.garvarix.passwallet.sdk.PassWalletManager
import com.garvarix.passwallet.sdk.SdkPass
import com.garvarix.passwallet.ui.list.PassListWidgetConfigureActivity
import com.garvarix.passwallet.ui.main.MainActivity

import uk.co.obvetia.ravlib.platform.ui.AppContext
import app.crypto.EncryptionEngine
import app.canvas.PassHelper
import app.widget.WidgetManager
import io.reactivex.rxjava3.core.Single
import io.reactivex.rxjava3.schedulers.Schedulers
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers

/**
 * Implementation of App Widget functionality.
 */
class ParticularPassWidget : AppWidgetProvider() {

    /**
     * The given ids are not used; every instance of this provider is refreshed through updateAll.
     * A null context skips the refresh.
     */
    override fun onUpdate(context: Context?, appWidgetManager: AppWidgetManager?, appWidgetIds: IntArray?) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        context?.let {
            updateAll(it)
        }
    }

    override fun onEnabled(context: Context?) {
        super.onEnabled(context)
        Analytics.logWidget(1)
    }

    /**
     * For each removed widget, resets its stored pass value to -1 and clears its image path so no
     * stale binding stays in Settings.
     */
    override fun onDeleted(context: Context?, appWidgetIds: IntArray?) {
        super.onDeleted(context, appWidgetIds)
        appWidgetIds?.forEach { appWidgetId ->
            Settings.getInstance().setWalletItemValue(appWidgetId, -1)
            Settings.getInstance().setIndexedUrl(appWidgetId, null)
        }
    }

    companion object {

        /**
         * Fire and forget: the Disposable is dropped, hence the suppression. On error the stack
         * trace is printed and no widget is touched.
         */
        @SuppressLint("CheckResult")
        fun updateAll(context: Context) {
            loadPasses()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { store, error ->
                    if (error != null) {
                        error.printStackTrace()
                        return@subscribe
                    }
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    val componentName = ComponentName(context, ParticularPassWidget::class.java)
                    val appWidgetIds = appWidgetManager.getAppWidgetIds(componentName)
                    val settings = Settings.getInstance()
                    // Each widget id is handled on its own. An id whose saved value matches no
                    // pass's hash gets the configure click target instead of an image.
                    appWidgetIds.forEach { appWidgetId ->
                        val walletItemValue = settings.getWalletItemValue(appWidgetId)
                        // The first pass whose computeHash equals the saved value wins, and later
                        // matches are ignored.
                        val wallet = store!!.passes.firstOrNull {
                            (it as Pass).computeHash() == walletItemValue
                        }
                        if (wallet is Pass) {
                            // Wraps the store's pass in an SdkPass, the form bindPassToWidget
                            // takes.
                            val pass = SdkPass().also {
                                it.pass = wallet
                            }
                            bindPassToWidget(context, appWidgetId, pass)
                        } else {
                            bindConfigureIntent(context, appWidgetId)
                        }
                    }
                }
        }

        /**
         * Returns early when the id has no widget info. typeCode and imagePath are saved before
         * the image is loaded, so they are written even when the bitmap is null and the widget
         * view is left unchanged.
         */
        fun bindPassToWidget(context: Context, appWidgetId: Int, pass: SdkPass) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)?: return
            Settings.getInstance().setWalletItemValue(appWidgetId, pass.typeCode)
            Settings.getInstance().setIndexedUrl(appWidgetId, pass.imagePath)
            val widgetImage = EncryptionEngine.getBitmap(pass.imagePath)
            if (widgetImage != null) {
                val views = RemoteViews(context.packageName, appWidgetInfo.initialLayout)
                views.setImageViewBitmap(
                    R.id.widget_main_image,
                    WidgetManager.createWidgetImage(
                        1,
                        widgetImage.nativeBitmap as Bitmap,
                        false
                    )
                )
                (widgetImage.nativeBitmap as Bitmap).recycle()
                // Tapping the image opens this pass in MainActivity, identified by its typeCode.
                val intent = MainActivity.createPassIntent(
                    AppContext.getContext(),
                    pass.typeCode,
                    false
                )
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Putting the intent's own URI into data makes intents for different widgets
                // differ under filterEquals, so their PendingIntents do not merge. The widget id
                // as request code separates them further.
                intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
                // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent
                // instead of keeping the old ones.
                val pendingIntent = PendingIntent.getActivity(
                    AppContext.getContext(), appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
                views.setOnClickPendingIntent(R.id.widget_main_image, pendingIntent)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }

        /**
         * Builds a fresh view from the widget's initial layout with no image set. Its only click
         * target is the configure screen for this widget id.
         */
        private fun bindConfigureIntent(context: Context, appWidgetId: Int) {
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val appWidgetInfo = appWidgetManager.getAppWidgetInfo(appWidgetId)?: return
            val views = RemoteViews(context.packageName, appWidgetInfo.initialLayout)
            val intent = PassListWidgetConfigureActivity.createIntent(AppContext.getContext(), appWidgetId)
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            intent.data = Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME))
            val pendingIntent = PendingIntent.getActivity(AppContext.getContext(), appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            views.setOnClickPendingIntent(R.id.widget_main_image, pendingIntent)
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }

        /**
         * Emits the fully initialised primary store from an IO thread; callers pick the thread
         * they observe on.
         */
        fun loadPasses(): Single<PassStore> {
            return Single.fromCallable { initPassStore() }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Lighter path: it only reloads the stores, skipping section setup and initialise.
         */
        fun reloadPasses(): Single<PassStore> {
            return Single.fromCallable { reloadPassStore() }
                .subscribeOn(Schedulers.io())
        }

        private fun initPassStore(): PassStore {
            // Order: the manager is started, the sections are registered, then the controller is
            // initialised, and only after that is primaryStore read.
            PassWalletManager.ensureStarted()
            PassHelper.setPassSections(
                arrayOf(
                    PassSection(1, "passes", ""),
                    PassSection(2, "archive", "archive"),
                    PassSection(5, "zip", "zip"),
                    PassSection(6, "constructor", "constructor")
                )
            )
            PassbookController.getInstance().initialise()
            return PassbookController.getInstance().primaryStore
        }

        private fun reloadPassStore(): PassStore {
            PassWalletManager.ensureStarted()
            PassbookController.getInstance().loadPassStores()
            return PassbookController.getInstance().primaryStore
        }
    }
}
