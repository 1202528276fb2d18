/*
 * Reads a whole file, named by a LocalFile path, into a String, in UTF-8 unless a charset is
 * given. Any IOException, including a missing file or an unknown charset name, is printed and
 * gives null, so callers check for null instead of catching.
 */
package app.canvas;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import app.text.LocalFile;

public final class TextFiles {
    private TextFiles() {
    }

    public static String readText(String path) {
        return readText(path, "UTF-8");
    }

    public static String readText(String path, String charset) {
        try (InputStream in = new FileInputStream(new LocalFile(path).getFile())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            // Reads up to 8 KB at a time until read returns -1, and copies only the count actually
            // read.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString(charset);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String readAll(String path) {
        return readText(path);
    }
}
