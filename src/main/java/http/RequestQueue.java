/*
 * Process-wide queue that turns each HttpResponse into a platform download and routes the result
 * back. enqueue opens the request's output, starts a downloader and records it in a map keyed by
 * that downloader. The download callbacks remove the entry and release the downloader; if the
 * entry was still present, they fill in the response and call its listener. Cancelling only drops
 * map entries, so a download keeps running but its result is discarded.
 */
package http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.download.DownloadResult;
import app.download.PlatformDownloader;
import na.BaseDownloader;
import oa.DownloadListener;

public class RequestQueue implements DownloadListener {

    private static RequestQueue instance;

    /**
     * Every access is synchronized on the map itself.
     */
    private final Map<BaseDownloader, HttpResponse> active = new HashMap<>();

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    public void add(HttpResponse request) {
        enqueue(request);
    }

    public void enqueue(HttpResponse request) {
        OutputStream out;
        try {
            out = request.openOutput();
        } catch (IOException e) {
            // If the output cannot be opened, no download starts and the listener is told at once
            // on the calling thread.
            request.error = new DownloadResult(0, -7);
            request.getListener().onRequestFailed(request);
            return;
        }
        PlatformDownloader downloader = new PlatformDownloader(request.getUrl(), request.getRequestType(), out, this, false);
        downloader.requestHeaders = request.getHeaders();
        downloader.requestBody = request.getRequestBody();
        // The entry is registered before startRequest, so a callback that arrives immediately
        // still finds it.
        synchronized (active) {
            active.put(downloader, request);
        }
        downloader.startRequest();
    }

    public void cancel(HttpResponse request) {
        synchronized (active) {
            // Removes one entry mapped to this request. Its later callback then finds nothing and
            // skips the listener.
            active.values().remove(request);
        }
    }

    public void cancelAll(RequestListener listener) {
        synchronized (active) {
            // Drops every pending request whose listener is this same instance, compared by
            // identity.
            for (Iterator<HttpResponse> it = active.values().iterator(); it.hasNext(); ) {
                if (it.next().getListener() == listener) {
                    it.remove();
                }
            }
        }
    }

    @Override
    public void onDownloadComplete(BaseDownloader downloader) {
        finish(downloader, true);
    }

    @Override
    public void onDownloadFailed(BaseDownloader downloader) {
        finish(downloader, false);
    }

    private void finish(BaseDownloader downloader, boolean ok) {
        HttpResponse request;
        synchronized (active) {
            request = active.remove(downloader);
        }
        // The downloader is released even when its request was cancelled.
        downloader.release();
        // A cancelled request receives no callback at all.
        if (request == null) {
            return;
        }
        // The response fields are filled before the listener runs, so the listener can read them.
        request.onCompleted(downloader);
        if (ok) {
            request.getListener().onRequestFinished(request);
        } else {
            request.getListener().onRequestFailed(request);
        }
    }
}
