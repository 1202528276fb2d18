/*
 * Callbacks through which RequestQueue reports each request's success or failure.
 */
package http;

public interface RequestListener {
    void onRequestFinished(HttpResponse response);

    void onRequestFailed(HttpResponse response);
}
