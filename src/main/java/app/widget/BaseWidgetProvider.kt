/*
 * Base home-screen widget provider that reacts to widget lifecycle events. Every callback
 * refreshes the WidgetManager singleton. Enabling and disabling also switch the NearestPassService
 * widget flag, and enabling logs a widget analytics event with 0.
 */
package app.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import com.garvarix.passwallet.analytics.Analytics
import com.garvarix.passwallet.widget.NearestPassService

abstract class BaseWidgetProvider : AppWidgetProvider() {

    override fun onDeleted(context: Context, appWidgetIds: IntArray) {
        WidgetManager.getInstance().refresh()
    }

    override fun onDisabled(context: Context) {
        WidgetManager.getInstance().refresh()
        NearestPassService.setWidgetEnabled(false)
        super.onDisabled(context)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)
        Analytics.logWidget(0)
        WidgetManager.getInstance().refresh()
        NearestPassService.setWidgetEnabled(true)
    }

    /**
     * The `appWidgetIds` argument is not used. Refresh runs before `updateWidgets`, and the update
     * applies to whatever widgets WidgetManager tracks.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        WidgetManager.getInstance().refresh()
        WidgetManager.getInstance().updateWidgets()
    }
}
