/*
 * Response that streams its body into a local file rather than memory. Its body field stays null
 * after completion, because onCompleted copies only byte-array streams.
 */
package http;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import app.cache.FileUrls;

public class FileResponse extends HttpResponse {

    public final String localPath;

    public FileResponse(String url, String localPath, RequestListener listener) {
        super(url, listener);
        this.localPath = localPath;
    }

    public String getLocalPath() {
        return localPath;
    }

    @Override
    public OutputStream openOutput() throws IOException {
        // FileOutputStream truncates any existing file at this location.
        return new FileOutputStream(FileUrls.fromFileUrl(localPath));
    }
}
