/*
 * An app-widget provider that inherits all of its behaviour from WidgetProvider.
 */
package com.garvarix.passwallet.widget;

public class LargeWidgetProvider extends WidgetProvider {

}
