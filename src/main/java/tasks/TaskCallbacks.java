/*
 * Hooks for a background task: run is required, and the other three default to doing nothing.
 */
package tasks;

public interface TaskCallbacks {

    Object run();

    default void onPreExecute() {
    }

    default void onPostExecute(Object result) {
    }

    default void onCancelled() {
    }
}
