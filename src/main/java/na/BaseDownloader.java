/*
 * Holds the state of one HTTP request and its response for a subclass that performs the request in
 * startRequest. The subclass hands the response body to readResponse, which gunzips it when
 * compressed is set, copies it to outStream and counts the bytes. The outcome goes to the listener
 * through handleResult or handleError, and release closes outStream.
 */
package na;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import app.download.DownloadResult;
import http.HttpHeader;
import oa.DownloadListener;

public abstract class BaseDownloader {

    public static boolean useUriCreate = false;

    public String url;
    public final int requestType;
    public final OutputStream outStream;
    public final DownloadListener listener;
    public final boolean compressed;

    public Vector<HttpHeader> requestHeaders;
    public byte[] requestBody;

    public DownloadResult result;
    public int responseCode;
    public String contentType;
    public final Vector<HttpHeader> headers = new Vector<>();
    public int byteCount;

    public BaseDownloader(String url, int requestType, OutputStream outStream, DownloadListener listener, boolean compressed) {
        this.url = url;
        this.requestType = requestType;
        this.outStream = outStream;
        this.listener = listener;
        this.compressed = compressed;
    }

    public abstract void startRequest();

    public int getTimeout() {
        return 30000;
    }

    public Vector getRequestHeaders() {
        return requestHeaders;
    }

    public byte[] getRequestBody() {
        return requestBody;
    }

    public int getByteCount() {
        return byteCount;
    }

    public int readResponse(InputStream in) throws IOException {
        InputStream source = compressed ? new GZIPInputStream(in) : in;
        byte[] buffer = new byte[8192];
        int read;
        while ((read = source.read(buffer)) != -1) {
            outStream.write(buffer, 0, read);
            byteCount += read;
        }
        outStream.flush();
        // Returns the status code the subclass stored, not the number of bytes copied.
        return responseCode;
    }

    public void handleResult() {
        listener.onDownloadComplete(this);
    }

    public void handleError(Integer code) {
        // A result set earlier is kept; otherwise a null or zero code becomes -2, so null gives
        // code -2 while 404 stays 404.
        if (result == null) {
            result = new DownloadResult(1, code != null && code != 0 ? code : -2);
        }
        listener.onDownloadFailed(this);
    }

    public void release() {
        try {
            outStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
