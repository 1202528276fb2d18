/*
 * Process-wide mutable default barcode size in pixels: 540 wide by 960 high.
 */
package com.garvarix.passwallet;

public class ScreenConfig {

    public static int barcodeWidth = 540;
    public static int barcodeHeight = 960;
}
