/*
 * Marker interface with no methods; implementing it adds no behaviour by itself.
 */
package com.garvarix.passwallet.sdk.listeners;

public interface ImageCallback {
}
