/*
 * Computes the SHA-1 of a stream as 40 lowercase hex digits, either to compare a file's hash
 * case-insensitively with an expected one or to return it. Both go through digest, which reads in
 * chunks until end of stream or until length bytes; an IOException gives false or null.
 */
package hashing;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ValueMatcher {

    public static boolean matches(String path, String sha1) {
        try (InputStream in = new FileInputStream(path)) {
            // %040x restores the leading zeros that the BigInteger's number form drops.
            return String.format("%040x", new BigInteger(1, digest(in, -1))).equalsIgnoreCase(sha1);
        } catch (IOException e) {
            return false;
        }
    }

    public static String computeHash(InputStream in, int length) {
        try {
            return String.format("%040x", new BigInteger(1, digest(in, length)));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] digest(InputStream in, int length) throws IOException {
        MessageDigest sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        byte[] buffer = new byte[8192];
        int remaining = length;
        int read;
        // A negative length reads to end of stream; with length 10000 it asks for up to 8192
        // bytes, then up to the remaining 1808.
        while ((length < 0 || remaining > 0)
                && (read = in.read(buffer, 0, length < 0 ? buffer.length : Math.min(buffer.length, remaining))) != -1) {
            sha1.update(buffer, 0, read);
            remaining -= read;
        }
        return sha1.digest();
    }
}
