/*
 * An empty subclass whose widget behaviour all comes from BaseWidgetProvider.
 */
package com.garvarix.passwallet.widget;

import app.widget.BaseWidgetProvider;

public class ResizeWidgetProvider extends BaseWidgetProvider {
}
