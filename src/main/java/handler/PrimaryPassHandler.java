/*
 * Declares one no-argument refresh callback for implementers to provide.
 */
package handler;

public interface PrimaryPassHandler {
    void refresh();
}
