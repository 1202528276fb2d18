/*
 * Base for a request and its response in one object. Subclasses supply the headers, request type,
 * request body and output stream, which RequestQueue uses to start a download. When the download
 * ends, onCompleted copies the status, content type, result, body and Last-Modified time from the
 * downloader before the listener is called.
 */
package http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import app.download.DownloadResult;
import na.BaseDownloader;

public abstract class HttpResponse {

    public final String url;
    public final RequestListener listener;

    public byte[] body;
    public int statusCode;
    public String contentType;
    public DownloadResult error;
    /**
     * -1 means no parsable Last-Modified header was seen.
     */
    public long timestamp = -1;

    public HttpResponse(String url, RequestListener listener) {
        this.url = url;
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public RequestListener getListener() {
        return listener;
    }

    public Vector<HttpHeader> getHeaders() {
        return null;
    }

    /**
     * The default request type is passed unchanged to the downloader.
     */
    public int getRequestType() {
        return 1;
    }

    public byte[] getRequestBody() {
        return null;
    }

    /**
     * Buffers in memory by default, so onCompleted can copy the bytes into body.
     */
    public OutputStream openOutput() throws IOException {
        return new ByteArrayOutputStream();
    }

    public byte[] getBody() {
        return body;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getContentType() {
        return contentType;
    }

    public DownloadResult getError() {
        return error;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void onCompleted(BaseDownloader downloader) {
        statusCode = downloader.responseCode;
        contentType = downloader.contentType;
        error = downloader.result;
        // Only in-memory outputs fill body. File outputs leave it null.
        if (downloader.outStream instanceof ByteArrayOutputStream) {
            body = ((ByteArrayOutputStream) downloader.outStream).toByteArray();
        }
        // If the header repeats, the last one wins. Only the first value of each is parsed.
        for (HttpHeader header : downloader.headers) {
            if (header.getName().equalsIgnoreCase("Last-Modified")) {
                try {
                    // Date.parse reads the header text as epoch milliseconds. Text it cannot parse
                    // throws IllegalArgumentException, which resets the timestamp to -1.
                    timestamp = Date.parse((String) ((List) header.getValue()).get(0));
                } catch (IllegalArgumentException e) {
                    timestamp = -1;
                }
            }
        }
    }
}
