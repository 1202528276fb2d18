/*
 * Holds image bytes; getBytes returns the same array it was given, not a copy.
 */
package uk.co.obvetia.ravlib.common.download;

public class ImageData {
    private final byte[] bytes;

    public ImageData(byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }
}
