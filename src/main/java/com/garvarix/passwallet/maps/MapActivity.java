/*
 * Abstract type over the Google Maps MapActivity, adding no members.
 */
package com.garvarix.passwallet.maps;

public abstract class MapActivity extends com.google.android.maps.MapActivity {

}
