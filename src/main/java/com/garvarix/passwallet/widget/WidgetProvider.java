/*
 * Forwards app-widget lifecycle callbacks to the shared WidgetManager singleton, which is told to
 * refresh on every callback except options changes. On update it is also told to redraw. When the
 * first instance of a provider is enabled or the last one disabled, the widget flag on
 * NearestPassService is switched on or off. Concrete subclasses only give these same callbacks
 * their own provider class.
 */
package com.garvarix.passwallet.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.widget.WidgetManager;
import logging.Logger;

public abstract class WidgetProvider extends AppWidgetProvider
{
    private static final String TAG = "WidgetProvider";

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        Logger.d(TAG, "[WIDGET] onEnabled");

        WidgetManager.getInstance().refresh();

        NearestPassService.setWidgetEnabled(true);

    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Logger.d(TAG, "[WIDGET] onDeleted");

        WidgetManager.getInstance().refresh();
    }

    @Override
    public void onDisabled(Context context) {
        Logger.d(TAG, "[WIDGET] onDisabled");


        WidgetManager.getInstance().refresh();

        // The service flag is cleared before the base class finishes its own disable handling.
        NearestPassService.setWidgetEnabled(false);

        super.onDisabled(context);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        Logger.d(TAG, "[WIDGET] onUpdate");

        WidgetManager.getInstance().refresh();
        // The redraw is requested only after the refresh, so it runs on the state just re-read.
        WidgetManager.getInstance().updateWidgets();
    }

    @SuppressLint("NewApi")
    @Override
    public void onAppWidgetOptionsChanged(Context context,
                                          AppWidgetManager appWidgetManager, int appWidgetId,
                                          Bundle newOptions) {
        Logger.d(TAG, "[WIDGET] onAppWidgetOptionsChanged");

        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.d(TAG, "[WIDGET] onReceive");

        // The base onReceive dispatches the broadcast to the matching callback above, so each
        // callback's log line follows this one.
        super.onReceive(context, intent);
    }

}
