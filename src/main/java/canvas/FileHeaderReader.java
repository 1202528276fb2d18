/*
 * Reads at most buffer.length bytes from the start of a file given as a file URL and returns how
 * many bytes were read. The count is smaller at end of file, and it is 0 if the file cannot be
 * opened.
 */
package canvas;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.cache.FileUrls;

public class FileHeaderReader {

    public static int readHeader(String path, byte[] buffer) {
        int total = 0;
        try (InputStream in = new FileInputStream(FileUrls.fromFileUrl(path))) {
            int read;
            // The loop is needed because a single read may return fewer bytes than asked for.
            while (total < buffer.length && (read = in.read(buffer, total, buffer.length - total)) != -1) {
                total += read;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total;
    }
}
