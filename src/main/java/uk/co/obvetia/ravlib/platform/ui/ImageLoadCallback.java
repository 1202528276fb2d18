/*
 * An interface with no methods, so implementing it adds no behaviour.
 */
package uk.co.obvetia.ravlib.platform.ui;

public interface ImageLoadCallback {
}
